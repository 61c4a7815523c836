/*
 * Runs one print spooler worker per logical printer port. It is a Callable that, each time a token
 * is queued with addJob, prints every file in its own spool folder and deletes each file once it
 * has been fully sent. Each file is read whole and split on HardwareManager.delimiter into blocks,
 * and it is printed only when its last block reads EOF. The blocks go to a serial device, a
 * Bluetooth socket, a TCP socket, USB_Print, or the ElitePrinter and AxeptPrinter singletons,
 * chosen from the resolved address. Failed passes raise an error count; above two, printing moves
 * to a fallback address from HardwareManager.routeMaps, and a PrinterErrorEvent is posted
 * periodically.
 */
package me.torvilix.epos.hardware.printing;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import android_serialport_api.SerialPort;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.SocketFactory;

import me.torvilix.epos.ESCUtil;
import me.torvilix.epos.HardwareManager;
import me.torvilix.epos.SettingUtils;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.hardware.BluetoothUtil;
import me.torvilix.epos.hardware.axept.AxeptPrinter;
import me.torvilix.epos.hardware.eliteprinter.ElitePrinter;
import me.torvilix.epos.hardware.weight.USB_Print;
import me.torvilix.epos.ui.UIManager;
import me.torvilix.epos.utils.LogUtils;

import org.greenrobot.eventbus.EventBus;

public class PrintQueueHandler implements Callable {

    /**
     * Static, so every handler instance shares it. It holds the device addresses currently being
     * written to, and call waits while another handler holds the same address.
     */
    private static final Vector<String> workings = new Vector<>();
    public String port = null;
    /**
     * Counts failed passes. Only the outer catch in call increments it; a printed file resets it,
     * and so does reaching a multiple of ERROR_WAIT_COUNT.
     */
    public AtomicInteger errors = new AtomicInteger(0);
    /**
     * Counts consecutive passes that found the spool folder empty. Once it exceeds 2, the handler
     * stops re-queuing itself and waits for an outside addJob call.
     */
    public AtomicInteger doubleCheck = new AtomicInteger(0);
    public AtomicInteger ttlSleep = new AtomicInteger(0);
    String TAG = "PQH";
    /**
     * Holds wake-up tokens whose content is ignored. call clears the queue after each take, so
     * many addJob calls made before a pass produce a single pass.
     */
    BlockingQueue jobs = new ArrayBlockingQueue(100);
    BluetoothAdapter btAdapter = null;
    BluetoothDevice device = null;
    /**
     * Holds the blocks of the file being printed; each read replaces it with the result of split.
     */
    List<byte[]> toWrite = new ArrayList<>();
    HashMap<String, String> routeMaps;
    HashMap<String, String> ports;
    /**
     * Sets how many errors pass between PrinterErrorEvent posts in call.
     */
    private int ERROR_WAIT_COUNT = 50;

    private boolean NEW_TICKET_PRINTER = true;
    private int SLEEP = 2000;
    private File folder = null;
    private File errorFolder = null;
    private BluetoothSocket btsocket;
    private SerialPort mPort;
    private Socket socket;
    /**
     * Used when a network address has no ":port" part.
     */
    private final int SOCKET_PORT = 9100;
    private final int cnter = 0;
    private final boolean checkPaperOut = false;
    private final int ticketBaudRate = 115200;
    private final boolean needCheck = false;
    /**
     * Counts bytes written since the last pause in writeOutput, to pace small blocks.
     */
    long total_bytes_wrote = 0;

    /**
     * port is the logical port name and picks the spool folder /sdcard/spooler/<port>. ports maps
     * logical names to device addresses. mkdir creates only one level, so the parent folder is
     * created first.
     */
    public PrintQueueHandler(String port, HashMap<String, String> ports) {
        this.port = port;

        File folder = new File("/sdcard/spooler");
        if (!folder.exists()) {
            boolean rt = folder.mkdir();
            Log.e("PJM", " folder " + folder.getAbsolutePath() + " created " + rt);
        }

        this.folder = new File("/sdcard/spooler/" + port);
        Log.e("PJM", " folder " + this.folder.getAbsolutePath() + " exsits " + this.folder.exists());

        if (!this.folder.exists()) {
            boolean rt = this.folder.mkdir();
            Log.e("PJM", " folder " + this.folder.getAbsolutePath() + " crated " + rt);
        }


        this.errorFolder = new File("/sdcard/spooler/error/");
        if (!this.errorFolder.exists())
            this.errorFolder.mkdir();

        try {

            // If the setting cannot be read, the default of 50 is used.
            ERROR_WAIT_COUNT = SettingUtils.getInstance().getSetting("PQERRCOUNT", Long.valueOf(50));
        } catch (Exception e) {
            ERROR_WAIT_COUNT = 50;
        }


        try {

            // CHUNK_SIZE is declared further down with an initializer of 1024. Field initializers
            // run before this constructor body, so the value set here wins.
            CHUNK_SIZE = SettingUtils.getInstance().getSetting("LPCHUNKSIZE", Long.valueOf(1024));
        } catch (Exception e) {
            CHUNK_SIZE = 1024;
        }


        NEW_TICKET_PRINTER = SettingUtils.getInstance().getSetting("WWLTICKETNEW", true);

        this.ports = ports;


    }

    @Override
    public Object call() throws Exception {
        String workingPort = null;
        String myPort = null;
        String sameWorkingPort = null;
        // myPort is this handler's own device address. The routeMaps entry supplies a fallback
        // logical port (first) and a header text (second) that is printed only on the fallback. If
        // the entry is missing, the lookup throws, workingPort stays null and no rerouting
        // happens.
        try {
            myPort = ports.get(port);
            String k = HardwareManager.routeMaps.get(port).first;
            sameWorkingPort = HardwareManager.routeMaps.get(port).second;

            if (k != null) {
                workingPort = ports.get(k);
            } else {
                sameWorkingPort = "";
            }

        } catch (Exception e) {
            sameWorkingPort = "";
        }


        while (true) {
            try {

                // Blocks until a token arrives. The clear drops any extra tokens, because one pass
                // already scans the whole folder.
                jobs.take();
                jobs.clear();
                toPrints.clear();
                ttlSleep.set(0);
                toPrints.addAll(Arrays.asList(folder.listFiles()));

                // File ordering compares path names, so files print in lexicographic name order;
                // for example "a10" sorts before "a2".
                Collections.sort(toPrints);

                Log.e(TAG, " port" + port + " got " + toPrints.size() + " files");

                if (toPrints.size() == 0) {
                    doubleCheck.incrementAndGet();
                } else {
                    doubleCheck.getAndSet(0);
                }
                // Each pass starts on the handler's own address.
                String realWorkingPort = myPort;
                for (int i = 0; i < toPrints.size(); i++) {


                    File f = toPrints.get(i);
                    Log.e("PJM", "file to write " + f.getAbsolutePath());

                    try {

                        // After three failed passes, each file is sent to the fallback address.
                        // With the default ERROR_WAIT_COUNT of 50, counts from 3 to 49 only
                        // reroute. At 50 an event is posted and the count returns to 0.
                        if (errors.get() > 2) {
                            if (workingPort != null && !realWorkingPort.equalsIgnoreCase(workingPort)) {
                                realWorkingPort = workingPort;
                            }

                            Log.e("PJM", "error count " + errors.get() + "/" + ERROR_WAIT_COUNT);

                            if (errors.get() % ERROR_WAIT_COUNT == 0) {
                                errors.set(0);
                                EventBus.getDefault().post(new PrinterErrorEvent(1));
                            }


                        }

                        Log.e(TAG, "working Port is " + f.getName() + " " + workings.size() + " " + realWorkingPort);
                        // Polls once a second. After 15 busy checks it throws a plain Exception,
                        // which the catch below rethrows. The pass then ends and the outer catch
                        // counts one error.
                        if (workings.contains(realWorkingPort)) {
                            // wait up to 15 seconds for the port to be released, then give up
                            int sleptCount = 0;
                            while (true) {
                                try {
                                    Thread.sleep(1000);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if (workings.contains(realWorkingPort)) {
                                    int x = ++sleptCount;
                                    if (x >= 15)
                                        throw new Exception();
                                } else {
                                    break;
                                }
                            }
                        }


                        // Claims the address, then waits one second before writing.
                        workings.add(realWorkingPort);
                        Thread.sleep(1000);
                        // The header text is passed only when the chosen address is the fallback
                        // one, so prints on the handler's own printer get no header.
                        writeFileToPort(f, realWorkingPort, realWorkingPort.equalsIgnoreCase(workingPort) ? sameWorkingPort : "");
                        // back to the main port after a successful print
                        workings.remove(realWorkingPort);
                        realWorkingPort = myPort;
                        // A printed file clears the error count. The next file starts again on the
                        // handler's own address.
                        errors.getAndSet(0);
                        workings.remove(myPort);
                    } catch (FileNotFoundException e) {
                        try {
                            deleteFile(f);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "error " + e.getMessage());
                        throw e;
                    } finally {
                        workings.remove(realWorkingPort);
                    }

                }

                // Re-queues a pass until three empty scans in a row. For example, after the third
                // empty scan doubleCheck is 3 and the handler idles until someone calls addJob.
                if (doubleCheck.get() <= 2) {
                    addJob();
                }

            } catch (Exception e) {

                Thread.sleep(2000);
                errors.incrementAndGet();
                addJob();
            }
        }
    }

    /**
     * add throws IllegalStateException on a full queue, hence the check first. Losing a token is
     * harmless because one token triggers a scan of the whole folder.
     */
    public void addJob() {
        if (jobs.remainingCapacity() > 0)
            jobs.add("");
    }

    /**
     * "USB" and "AXEPT" hand the whole file to their printer singletons, which skips the EOF
     * check, the paper check and the header. Every other address goes through the raw byte path.
     */
    public void writeFileToPort(File f, String port, String workingPort) throws Exception {
        if (port.equalsIgnoreCase("USB")) {
            ElitePrinter.getInstance().print(f);
            return;
        }
        if (port.equalsIgnoreCase("AXEPT")) {
            AxeptPrinter.getInstance().print(f);
            return;
        }
        _writeFileToPort(f, port, workingPort);
    }


    private int CHUNK_SIZE = 1024;

    /**
     * The third parameter carries the header text chosen in call, not an address. The file is
     * deleted only after every block, the feed and the cut have been written.
     */
    public void _writeFileToPort(File f, String port, String workingPort) throws Exception {
        OutputStream os = null;
        InputStream is = null;


        byte[] fileByteArray = null;
        FileInputStream fis = null;

        try {
            toWrite.clear();

            int cnter = 0;

            int loopCounter = 0;
            boolean fileReady = false;
            // cnter counts read or parse failures, up to 10. loopCounter counts complete reads
            // that lacked the EOF marker, up to 5, taken one second apart.
            while (cnter < 10) {
                try {
                    fis = new FileInputStream(f);
                    // The whole file is read into one array sized by the file length.
                    fileByteArray = new byte[(int) f.length()];
                    fis.read(fileByteArray);
                    while (true) {
                        try {
                            // An empty file throws inside this loop. The catch below then finds no
                            // delimiter and throws again, which the outer catch counts as a failed
                            // read.
                            if (fileByteArray.length > 0) {
                                toWrite = split(fileByteArray, HardwareManager.delimiter);
                                break;
                            } else {
                                throw new FileNotFoundException();
                            }
                        } catch (Exception e) {
                            // drop everything before the next delimiter and split again
                            int splitPostion = indexOf(fileByteArray, HardwareManager.delimiter);

                            // split throws when a partial delimiter match runs past the end of the
                            // array. This code then drops everything before the first delimiter
                            // and retries. Once the array starts with the delimiter, a later
                            // failure lands here and first drops 3 bytes.
                            if (splitPostion == 0) {
                                fileByteArray = Arrays.copyOfRange(fileByteArray, 3, fileByteArray.length);
                                splitPostion = indexOf(fileByteArray, HardwareManager.delimiter);
                            }

                            if (splitPostion >= 0 && splitPostion < fileByteArray.length) {
                                fileByteArray = Arrays.copyOfRange(fileByteArray, splitPostion, fileByteArray.length);

                            } else {
                                throw new FileNotFoundException();
                            }
                        }
                    }

                    // split always returns at least one block, so the last one exists. It must
                    // read EOF (case ignored), which marks the file as completely written.
                    byte[] eof = toWrite.get(toWrite.size() - 1);

                    String eofStr = new String(eof);
                    if (eofStr.equalsIgnoreCase("EOF")) {
                        toWrite.remove(toWrite.size() - 1);
                        fileReady = true;
                        break;
                    }

                    // file is not completely written yet, wait and read it again
                    loopCounter++;
                    // Gives up after the fifth read without EOF; fileReady stays false.
                    if (loopCounter >= 5) {
                        break;
                    }
                    fis.close();
                    Thread.sleep(1000);
                } catch (Exception e) {
                    cnter++;
                } finally {

                    if (fis != null) {
                        try {
                            fis.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // An unfinished or unreadable file is reported as FileNotFoundException, so call
            // deletes it.
            if (!fileReady) {
                throw new FileNotFoundException();
            }

            String myPort = port;
            int myBaudRate = 115200;
            // The address prefix picks the transport: "/dev" is a serial device at 115200 baud,
            // "bt" or "BT" is Bluetooth, and "usb" leaves both streams null so writeOutput uses
            // USB_Print. Anything else is TCP.
            if (port.startsWith("/dev")) {
                mPort = new SerialPort(new File(myPort), myBaudRate, 0);
                os = mPort.getOutputStream();
                is = mPort.getInputStream();
            } else if (port.startsWith("bt") || port.startsWith("BT")) {
                // The adapter and device are looked up once and cached in fields. A new socket is
                // opened for each file.
                if (btAdapter == null) {
                    btAdapter = BluetoothUtil.getBTAdapter();
                    device = BluetoothUtil.getDevice(btAdapter);
                }
                btsocket = BluetoothUtil.getSocket(device);
                os = btsocket.getOutputStream();
                is = btsocket.getInputStream();
            } else if (port.startsWith("usb")) {

            } else {
                // "host" uses port 9100. "host:9101" uses 9101. A port part that does not parse
                // falls back to 9100.
                int socketPort = SOCKET_PORT;
                String socketIp = myPort;
                String[] kk = myPort.split(":");
                if (kk.length > 1) {
                    socketIp = kk[0];
                    try {
                        socketPort = Integer.parseInt(kk[1]);
                    } catch (Exception ex) {
                    }
                }
                SocketFactory factory = SocketFactory.getDefault();
                socket = factory.createSocket();
                // Reads wait at most 5 seconds, and the connect waits at most 2 seconds.
                socket.setSoTimeout(5000);
                Log.e("PJM", "connecting socket " + socketIp + ":" + socketPort);
                socket.connect(new InetSocketAddress(socketIp, socketPort), 2000);
                os = socket.getOutputStream();
                is = socket.getInputStream();
            }

            // Only serial and TCP connections get a paper check; Bluetooth and USB skip it.
            if (mPort != null || socket != null) {
                boolean checkPaperOut = true;
                // this.port is the logical port name, not the address parameter.
                if (ePOSApplication.WWL_MODE && this.port.endsWith("LP2") && os != null) {

                    // Sends the GS r 1 status request and polls every 100 ms. It gives up after 21
                    // empty polls, about 2.1 seconds. A reply clears checkPaperOut, so the general
                    // check below is skipped.
                    os.write("\u001dr\1".getBytes());
                    int waitTime = 0;
                    boolean timeout = false;
                    while (true) {
                        if (is.available() == 0) {
                            Thread.sleep(100);
                            waitTime++;
                        } else {
                            checkPaperOut = false;
                            break;
                        }
                        if (waitTime > 20) {
                            timeout = true;
                            break;
                        }
                    }
                    int result = 0;
                    // On timeout result stays 0, which the test below rejects, so the alert is
                    // shown and the print fails.
                    if (!timeout) {
                        result = is.read();

                    }
                    Log.e(TAG, this.port + "result " + result);


                    if (result == 0x1e) {
                        Log.e(TAG, "NO PAPER OR PAPER END!!");
                    }
                    if (result == 0x12) {
                        Log.e(TAG, "HAS PAPER!!");
                    }

                    Log.e(TAG, "result is " + result);
                    // Only 0xa2 and 0xa0 pass. Every other reply, including the 0x12 logged above,
                    // fails.
                    if (result == 0xa2 ||
                            result == 0xa0
                    ) {
                        Log.e(TAG, "HAS PAPER it is ok!");

                    } else {
                        UIManager.alertUI("TICKET PAPER OUT", 5000);
                        throw new Exception("NO PAPER");
                    }
                }
                // Kiosk mode skips this check. The wait allows 201 empty polls of 100 ms, about 20
                // seconds. On timeout the printer is reinitialised and asked again before the
                // throw.
                if (checkPaperOut && !ePOSApplication.KIOSK_MODE) {
                    if (os != null) {
                        os.write(ESCUtil.TRANSMIT_DLE_ROLL_PAPER_SENSOR_STATUS);
                        int waitTime = 0;
                        while (true) {


                            if (is.available() == 0) {
                                Thread.sleep(100);
                                waitTime++;
                            } else {
                                break;
                            }
                            if (waitTime > 200) {
                                Log.e("TOREMOVE", "sleeping ");
                                os.write(ESCUtil.HW_INIT);
                                os.write(ESCUtil.TRANSMIT_DLE_ROLL_PAPER_SENSOR_STATUS);
                                throw new Exception("TIMEOUT");
                            }
                        }
                        int result = is.read();


                        if (result == 0x1e) {
                            System.out.println("NO PAPER OR PAPER END!!");
                        }
                        if (result == 0x12) {
                            System.out.println("HAS PAPER!!");
                        }


                        // Only these three reply bytes let the print go ahead.
                        if (result == 0xb2 ||
                                result == 0xc0 ||
                                result == 0x12
                                ) {

                        } else {
                            throw new Exception("NO PAPER");
                        }
                    }
                }
            }
            Log.e(TAG, "checking " + this.port + " " + myPort);
            // Prints the header centred, using GS ! to change the character size and then reset
            // it, followed by two blank lines.
            if (workingPort != null && workingPort.length() > 0) {
                writeOutput(os, ESCUtil.alignCenter());
                writeOutput(os, "\u001d!\21".getBytes());
                writeOutput(os, (workingPort + "\n").getBytes());
                writeOutput(os, "\u001d!\0".getBytes());
                writeOutput(os, "\n\n".getBytes());
            }
            // Each block is written separately. A failed block ends the write, and the file stays
            // spooled for the next pass.
            SLEEP = 500;
            for (int i = 0; i < toWrite.size(); i++) {

                byte[] toPrint = toWrite.get(i);
                try {

                    writeOutput(os, toPrint);


                } catch (Exception e) {
                    Log.e(TAG, "write error 2 " + e.getMessage());
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    throw e;
                }

            }

            // Nine line feeds move the print past the cutter, then GS V 1 cuts.
            byte[] LF = "\n\n\n\n\n\n\n\n\n".getBytes();

            writeOutput(os, LF);
            writeOutput(os, "\u001dV\1".getBytes());

            deleteFile(f);


        } catch (Exception e) {
            Log.e(TAG, "write error 3 " + e.getMessage());
            throw e;
        } finally {
            // Closes everything and nulls the connection fields. Otherwise the test before the
            // paper check would see a stale serial port or socket on the next file.
            if (fis != null) {
                fis.close();
            }
            if (is != null) {
                is.close();
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (mPort != null) {
                try {
                    mPort.close();
                    mPort = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (socket != null) {

                try {
                    socket.close();
                    socket = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            if (btsocket != null) {
                try {
                    btsocket.close();
                    btsocket = null;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

    }

    /**
     * Sends one block. Write failures are printed and rethrown unchecked. Empty blocks are skipped,
     * and a null stream routes the block to USB_Print.
     */
    private void writeOutput(OutputStream os, byte[] toPrint) {
        try {

            if (toPrint.length == 0)
                return;

            if (os == null) {
                USB_Print.getInstance().sendMessageToPoint(toPrint);
            } else {

                Log.e("HKHK", "to write " + toPrint.length);

                // Blocks longer than CHUNK_SIZE are sent chunk by chunk, with a 100 ms pause after
                // each chunk. Shorter blocks add to total_bytes_wrote.
                if (toPrint.length > CHUNK_SIZE) {
                    byte[][] allChunks = splitChunks(toPrint);
                    for (int i1 = 0; i1 < allChunks.length; i1++) {
                        os.write(allChunks[i1]);

                        try {
                            total_bytes_wrote = 0;
                            Thread.sleep(100);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }


                    }
                } else {
                    os.write(toPrint);

                    total_bytes_wrote += toPrint.length;
                    Log.e("HKHK", "total lines wrote " + total_bytes_wrote);

                    // Pauses 500 ms once 256 bytes have built up. For example, three 100-byte
                    // blocks reach 300 and trigger the pause, and the count restarts at 0.
                    if (total_bytes_wrote >= 256) {
                        try {
                            Thread.sleep(500);
                            total_bytes_wrote = 0;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }


            }

        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }


    }


    /**
     * Tries the delete up to four times, 200 ms apart. If all four fail, the file is renamed into
     * the error folder with a millisecond timestamp suffix, and one last delete is tried if the
     * rename fails. Errors are only logged.
     */
    private void deleteFile(File f) {
        int counter = 0;
        try {
            while (true) {
                boolean deleted = f.delete();
                LogUtils.e(TAG, "delete result " + deleted);
                if (deleted) {
                    break;
                }
                try {
                    Thread.sleep(200);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                counter++;
                if (counter > 3) {
                    break;
                }
            }


            if (counter > 3) {

                String newName = errorFolder.getAbsolutePath() + "/" + f.getName() + "-" + (System.currentTimeMillis() + "");
                boolean rrCode = f.renameTo(new File(newName));

                if (!rrCode) {
                    f.delete();
                }

            }
        } catch (Exception ex) {
            LogUtils.e(TAG, "delete error is " + ex);
        }
    }

    /**
     * With 2500 bytes and CHUNK_SIZE 1024, ceil(2.44) gives 3 chunks of 1024, 1024 and 452 bytes.
     */
    private byte[][] splitChunks(byte[] data) {
        // get length
        int len = data.length;
        // number of elements
        int chunkCount = (int) Math.ceil((((double) len) / CHUNK_SIZE));
        // byte array
        byte[][] b = new byte[chunkCount][];

        int currentPost = 0;
        // loop each element
        for (int i = 0; i < chunkCount; i++) {
            // last chunk is shorter than CHUNK_SIZE
            if (currentPost + CHUNK_SIZE > data.length) {
                // create array of the remaining length
                b[i] = new byte[data.length - currentPost];
                // copy remaining bytes
                System.arraycopy(data, currentPost, b[i], 0, data.length - currentPost);
            } else {
                b[i] = new byte[CHUNK_SIZE];
                System.arraycopy(data, currentPost, b[i], 0, CHUNK_SIZE);
            }
            currentPost += CHUNK_SIZE;
        }
        return b;
    }


    /**
     * Returns the first index where pattern starts in data, or -1. A pattern longer than data
     * gives -1 without any comparison.
     */
    public int indexOf(byte[] data, byte[] pattern) {
        for (int i = 0; i < data.length - pattern.length + 1; i++) {
            boolean IndexFounded = true;

            for (int j = 0; j < pattern.length; j++)
                if (data[i + j] != pattern[j]) {
                    IndexFounded = false;
                    break;
                }

            if (IndexFounded)
                return i;
        }
        return -1;
    }

    /**
     * Does not check bounds: pos plus the pattern length must not pass the end of input, or an
     * ArrayIndexOutOfBoundsException is thrown.
     */
    public boolean isMatch(byte[] pattern, byte[] input, int pos) {
        for (int i = 0; i < pattern.length; i++) {
            if (pattern[i] != input[pos + i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the pieces between delimiters, plus everything after the last delimiter. With the
     * one-byte pattern "|", "A|B|EOF" gives "A", "B" and "EOF", and a trailing delimiter gives an
     * empty final piece.
     */
    public List<byte[]> split(byte[] input, byte[] pattern) {
        List<byte[]> l = new LinkedList<>();
        int blockStart = 0;
        for (int i = 0; i < input.length; i++) {
            if (isMatch(pattern, input, i)) {
                l.add(Arrays.copyOfRange(input, blockStart, i));
                blockStart = i + pattern.length;
                i = blockStart;
            }
        }
        l.add(Arrays.copyOfRange(input, blockStart, input.length));
        return l;
    }


    /**
     * Holds the sorted spool files of the current pass; it is refilled at the start of every pass.
     */
    private final List<File> toPrints = new ArrayList<>();
}
