package me.torvilix.epos.standin;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;

/**
 * Stand-in for an ESC/POS network receipt or kitchen printer (raw TCP, as on port 9100). It
 * listens on 127.0.0.1 at a port (the app's printer setting, e.g. LP1 = "127.0.0.1:PORT"),
 * appends every byte it gets to a file, and answers the status requests a printer answers:
 * DLE EOT n (real-time status; for n = 4, the roll paper sensor: 0x12, paper present) and
 * GS r 1 (paper sensor status, paper present: 0xa0, as the ticket printer of the WWL mode gives it, with
 * the paper end and near end bits clear). One connection at a time, as a printer.
 */
public final class PrinterStandIn implements Closeable {

    private final ServerSocket server;
    private final File output;
    private final Thread thread;
    private volatile boolean running = true;

    public PrinterStandIn(int port, File output) throws IOException {
        this.output = output;
        this.server = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
        this.thread = new Thread(this::serve, "printer-stand-in-" + getPort());
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public File getOutput() {
        return output;
    }

    /** All that was printed so far, as text in the given charset. */
    public String printed(Charset charset) throws IOException {
        if (!output.exists()) return "";
        return new String(java.nio.file.Files.readAllBytes(output.toPath()), charset);
    }

    private void serve() {
        while (running) {
            try (Socket socket = server.accept();
                 InputStream in = socket.getInputStream();
                 OutputStream answer = socket.getOutputStream();
                 FileOutputStream file = new FileOutputStream(output, true)) {
                ByteArrayOutputStream pending = new ByteArrayOutputStream();
                int b;
                while ((b = in.read()) >= 0) {
                    file.write(b);
                    pending.write(b);
                    byte[] p = pending.toByteArray();
                    int n = p.length;
                    if (n >= 3 && p[n - 3] == 0x10 && p[n - 2] == 0x04) {
                        answer.write(p[n - 1] == 4 ? 0x12 : 0x16);
                        answer.flush();
                        pending.reset();
                    } else if (n >= 3 && p[n - 3] == 0x1d && p[n - 2] == 'r' && (p[n - 1] == 1 || p[n - 1] == '1')) {
                        answer.write(0xa0);
                        answer.flush();
                        pending.reset();
                    } else if (n > 16) {
                        // keep only the last bytes, enough to see a status request
                        byte[] tail = new byte[2];
                        System.arraycopy(p, n - 2, tail, 0, 2);
                        pending.reset();
                        pending.write(tail, 0, 2);
                    }
                }
                file.flush();
            } catch (IOException e) {
                if (!running) return;
            }
        }
    }

    @Override
    public void close() throws IOException {
        running = false;
        server.close();
    }

    /** Runs a printer stand-in: PrinterStandIn PORT FILE. */
    public static void main(String[] args) throws Exception {
        PrinterStandIn p = new PrinterStandIn(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("printer stand-in on 127.0.0.1:" + p.getPort() + " writing to " + p.getOutput());
        p.thread.join();
    }
}
