package com.valrefen.upp.standin;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for a UPP card reader (payment terminal) reached over IP: it listens on 127.0.0.1 and
 * answers the UPP frames that UppIpDevice sends (STX, two-digit id and '.', payload, ETX, LRC; every
 * good frame is ACKed). Each answer is made from the request and from the reader's own state:
 * its variables and configuration (read and written by the POS), the files written to it, and the
 * card that is presented to it ({@link #presentCard}). On a chip sale it approves when the host's
 * result code (tag 8A) is "00" and declines otherwise. Card data leaves it encrypted (AES with the
 * reader's own key), like a real reader's does.
 */
public final class UppReaderStandIn implements Closeable {

    private static final byte STX = 2;
    private static final byte ETX = 3;
    private static final byte ACK = 6;
    private static final char FS = 0x1C;
    private static final char GS = 0x1D;
    private static final byte[] READER_KEY = "stand-in key 16b".getBytes(StandardCharsets.US_ASCII);

    /** How a presented card is read. */
    public enum Entry { SWIPE, CHIP }

    private final ServerSocket server;
    private final Thread thread;
    private final Map<String, String> config = new ConcurrentHashMap<>();
    private final Map<Integer, String> variables = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private volatile OutputStream out;
    private volatile Socket client;
    private volatile boolean running = true;

    private volatile String pan = "4761739001010119";
    private volatile String expiry = "2812";
    private volatile String cardHolder = "TEST/CARDHOLDER";
    private volatile Entry entry = Entry.SWIPE;

    private ByteArrayOutputStream fileData;
    private String fileName;
    private int fileGroup;
    private String amountCents = "0";
    private int transactionCounter;

    public UppReaderStandIn() throws IOException {
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        variables.put(253, "UNIFIED PAYMENT PLATFORM");
        variables.put(810, "KSN_0=FFFF9876543210E00001\nKSN_4=FFFF9876543210E00002\nKCV_M0=3F4A21");
        // The reader's own settings: card data encrypted (security 91.1 = 2), chip on (19.1),
        // swipe and chip but no tap (8.1), no ads (10.1), English of one language (7.2, 7.3),
        // app on demand (7.15), no barcode device (15.1), country 840 (7.44).
        setConfig(91, 1, "2");
        setConfig(19, 1, "1");
        setConfig(8, 1, "0");
        setConfig(10, 1, "0");
        setConfig(7, 2, "1");
        setConfig(7, 3, "1");
        setConfig(7, 15, "1");
        setConfig(7, 44, "840");
        setConfig(15, 1, "0");
        thread = new Thread(this::serve, "upp-reader-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** A configuration value of the reader (block, index), as the POS reads and writes it. */
    public void setConfig(int block, int index, String value) {
        config.put(block + "." + index, value);
    }

    /** The card that the next card read finds. */
    public void presentCard(Entry entry, String pan, String expiryYymm) {
        this.entry = entry;
        this.pan = pan;
        this.expiry = expiryYymm;
    }

    /** A file written to the reader (decoded), or null. */
    public byte[] getFile(String name) {
        return files.get(name);
    }

    /** Ids of the messages received, in order, for example "07" for a unit data request. */
    public List<String> getReceivedIds() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    @Override
    public void close() throws IOException {
        running = false;
        server.close();
        Socket current = client;
        if (current != null) {
            current.close();
        }
    }

    private void serve() {
        while (running) {
            try (Socket socket = server.accept()) {
                client = socket;
                out = socket.getOutputStream();
                readFrames(socket.getInputStream());
            } catch (IOException e) {
                // connection closed: wait for the next one
            }
        }
    }

    private void readFrames(InputStream in) throws IOException {
        ByteArrayOutputStream frame = null;
        int b;
        boolean wantLrc = false;
        while ((b = in.read()) >= 0) {
            if (wantLrc) {
                byte[] f = frame.toByteArray();
                int lrc = 0;
                for (int i = 1; i < f.length; i++) {
                    lrc ^= f[i];
                }
                wantLrc = false;
                if (((lrc ^ b) & 0xFF) == 0) {
                    write(new byte[]{ACK});
                    try {
                        handle(new String(f, 1, f.length - 2, StandardCharsets.ISO_8859_1));
                    } catch (RuntimeException e) {
                        // a request the reader cannot read: it answers nothing, like a real one
                        System.err.println("UPP reader stand-in: cannot handle request: " + e);
                    }
                } else {
                    write(new byte[]{0x15});
                }
                frame = null;
            } else if (b == STX) {
                frame = new ByteArrayOutputStream();
                frame.write(b);
            } else if (frame != null) {
                frame.write(b);
                wantLrc = b == ETX;
            }
        }
    }

    private synchronized void write(byte[] bytes) throws IOException {
        out.write(bytes);
        out.flush();
    }

    private void send(String id, String payload) throws IOException {
        byte[] body = (id + "." + payload).getBytes(StandardCharsets.ISO_8859_1);
        byte[] f = new byte[body.length + 3];
        f[0] = STX;
        System.arraycopy(body, 0, f, 1, body.length);
        f[body.length + 1] = ETX;
        byte lrc = 0;
        for (int i = 1; i < f.length - 1; i++) {
            lrc ^= f[i];
        }
        f[f.length - 1] = lrc;
        write(f);
    }

    private void handle(String message) throws IOException {
        if (message.equals("x")) {
            return; // heartbeat: the ACK is the answer
        }
        String id = message.substring(0, 2);
        String p = message.substring(3);
        received.add(id);
        switch (id) {
            case "00": // offline / idle screen
                send("00", p);
                break;
            case "07":
                send("07", join("STANDIN", "UPPSTANDIN", "12345678", "65536", "262144", "", "0101", "1.2.0",
                        "15.0.12", "0200", "0300", "80", "0", "98765432", "", "", "", "", "", "", "", "", "", "1",
                        "3.2", "", ""));
                break;
            case "08":
                send("08", join("12", "0", "1", "0", "3", "7", "UPPSTANDIN", "12345678", "1.2.0", "15.0.12",
                        "0100", "0200", "0300", "0400", "65536", "262144", "010124", "0", "OK", "UPP", "STANDIN",
                        "0101", "98765432", "3.2"));
                break;
            case "15": // soft reset: no answer
                break;
            case "28":
                writeVariable(p);
                break;
            case "29":
                readVariable(Integer.parseInt(p.substring(0, 8)));
                break;
            case "60":
                for (String entryText : p.split(String.valueOf(FS))) {
                    String[] parts = entryText.split(String.valueOf(GS), 3);
                    config.put(Integer.parseInt(parts[0]) + "." + Integer.parseInt(parts[1]), parts.length > 2 ? parts[2] : "");
                }
                send("60", "2");
                break;
            case "61":
                readConfig(p);
                break;
            case "62":
                fileWrite(p);
                break;
            case "63":
                send("63", files.containsKey(p.split(String.valueOf(FS))[0]) ? "0" : "1");
                break;
            case "13":
                amountCents = p;
                if (chipSaleWaitingForAmount) {
                    chipSaleWaitingForAmount = false;
                    sendEmv("03", chipTags(false));
                }
                break;
            case "04":
                send("04", "0");
                break;
            case "20":
                signature(p);
                break;
            case "23":
            case "41":
                cardRead(id, p);
                break;
            case "24":
                formEntry(p);
                break;
            case "33":
                emv(p);
                break;
            case "42":
            case "77":
            case "94":
                send(id, "0");
                break;
            default:
                break;
        }
    }

    private static String join(String... fields) {
        return String.join(String.valueOf(FS), fields);
    }

    private void readVariable(int varId) throws IOException {
        String value = variables.get(varId);
        if (value == null && varId == 202) {
            value = new SimpleDateFormat("MMddyy", Locale.US).format(new Date());
        }
        send("29", (value == null ? "6" : "2") + "0" + String.format(Locale.US, "%06d", varId) + (value == null ? "" : value));
    }

    private void writeVariable(String p) throws IOException {
        int varId = Integer.parseInt(p.substring(1, 8));
        variables.put(varId, p.substring(8));
        if (p.charAt(0) == '1') {
            send("28", "20" + String.format(Locale.US, "%06d", varId));
        }
    }

    private void readConfig(String p) throws IOException {
        StringBuilder sb = new StringBuilder("2");
        String[] requests = p.split(String.valueOf(FS));
        for (int i = 0; i < requests.length; i++) {
            String[] parts = requests[i].split(String.valueOf(GS));
            String value = config.get(Integer.parseInt(parts[0]) + "." + Integer.parseInt(parts[1]));
            sb.append(i == 0 ? "" : String.valueOf(FS)).append(parts[0]).append(GS).append(parts[1]).append(GS)
                    .append(value == null ? "" : value);
        }
        send("61", sb.toString());
    }

    /**
     * Record type, '8' (8-bit encoding), 2-digit record group, "0000", unpack and fast-download
     * flags, the file name and FS on the first record, then the data (control bytes escaped as
     * 0x10, byte + 0x40). Groups must come in order; a fast download is answered on its last
     * record only.
     */
    private void fileWrite(String p) throws IOException {
        char record = p.charAt(0);
        if (record == '9') {
            fileData = null;
            send("62", "9");
            return;
        }
        int group = Integer.parseInt(p.substring(2, 4));
        boolean fast = p.charAt(9) == '1';
        String data = p.substring(10);
        if (record == '0' || record == '1') {
            int fs = data.indexOf(FS);
            fileName = data.substring(0, fs);
            data = data.substring(fs + 1);
            fileData = new ByteArrayOutputStream();
        } else if (fileData == null || group != fileGroup % 99 + 1) {
            send("62", "1");
            return;
        }
        fileGroup = group;
        byte[] raw = data.getBytes(StandardCharsets.ISO_8859_1);
        for (int i = 0; i < raw.length; i++) {
            fileData.write(raw[i] == 0x10 && i + 1 < raw.length ? raw[++i] - 0x40 : raw[i]);
        }
        boolean last = record == '0' || record == '3';
        if (last) {
            files.put(fileName, fileData.toByteArray());
        }
        if (last || !fast) {
            send("62", "0");
        }
    }

    /** Customer's choice on a form with buttons: on the tip prompt the smallest percentage. */
    private void formEntry(String p) throws IOException {
        String[] fields = p.split(String.valueOf(FS));
        if (fields[0].startsWith("TIPPRMPT")) {
            char pressed = '1';
            int best = Integer.MAX_VALUE;
            for (String field : fields) {
                if (field.matches("Bbtn[123],\\d+%")) {
                    int percent = Integer.parseInt(field.substring(6, field.length() - 1));
                    if (percent < best) {
                        best = percent;
                        pressed = field.charAt(4);
                    }
                }
            }
            send("24", "0" + pressed);
        }
    }

    /**
     * Signature of one zig-zag stroke, 5 strokes of 20 dots wide and as tall as the requested
     * height, stored in signature variables 700.. (200 bytes each); the answer tells how many.
     */
    private void signature(String p) throws IOException {
        int height = Integer.parseInt(p.split(String.valueOf(FS))[0]);
        StringBuilder sig = new StringBuilder();
        sig.append((char) 0x60);
        int lastY = 0;
        for (int i = 0; i <= 5; i++) {
            int y = i % 2 == 0 ? 0 : height - 1;
            appendPoint(sig, i == 0 ? 0 : 20, y - (i == 0 ? 0 : lastY));
            lastY = y;
        }
        sig.append((char) 0x70);
        int blocks = (sig.length() + 199) / 200;
        for (int i = 0; i < blocks; i++) {
            variables.put(700 + i, sig.substring(i * 200, Math.min(sig.length(), (i + 1) * 200)));
        }
        send("20", "0" + blocks);
    }

    private static void appendPoint(StringBuilder sb, int dx, int dy) {
        int vx = dx < 0 ? dx + 512 : dx;
        int vy = dy < 0 ? dy + 512 : dy;
        sb.append((char) (0x20 + ((vx >> 3) & 0x3F)));
        sb.append((char) (0x20 + ((vy >> 3) & 0x3F)));
        sb.append((char) (0x20 + (((vx & 7) << 3) | (vy & 7))));
    }

    private void cardRead(String id, String p) throws IOException {
        String readers = p.substring(p.lastIndexOf(FS) + 1);
        if (entry == Entry.CHIP && readers.contains("S")) {
            send(id, "0S");
        } else {
            String masked = pan.substring(0, 6) + "******" + pan.substring(pan.length() - 4);
            send(id, "0M" + "%B" + masked + "^" + cardHolder + "^" + expiry + "?" + FS + ";" + masked + "=" + expiry + "?" + FS
                    + onGuardData("101"));
        }
    }

    /**
     * Card data as the reader sends it: first six and last four of the PAN, PAN length, Luhn
     * result, expiry, service code, language, cardholder name, then '1' 'B', the key serial
     * number, the track 2 encrypted, the PAN encrypted, no second block, and the language digit.
     */
    private String onGuardData(String serviceCode) {
        String track2 = pan + "=" + expiry + serviceCode + "00000000";
        String encTrack = encrypt(track2);
        String encPan = encrypt(pan);
        return pan.substring(0, 6) + pan.substring(pan.length() - 4) + String.format(Locale.US, "%02d", pan.length())
                + (luhn(pan) ? '1' : '0') + expiry + serviceCode + "0"
                + String.format(Locale.US, "%02d", cardHolder.length()) + cardHolder
                + "1B" + "FFFF9876543210E0000" + String.format(Locale.US, "%05d", ++transactionCounter)
                + String.format(Locale.US, "%02d", encTrack.length()) + encTrack
                + String.format(Locale.US, "%02d", encPan.length()) + encPan + "00" + "1";
    }

    private static String encrypt(String text) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(READER_KEY, "AES"));
            StringBuilder sb = new StringBuilder();
            for (byte b : cipher.doFinal(text.getBytes(StandardCharsets.US_ASCII))) {
                sb.append(String.format("%02X", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static boolean luhn(String digits) {
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            int d = digits.charAt(digits.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            }
            sum += d;
        }
        return sum % 10 == 0;
    }

    private volatile boolean chipSaleWaitingForAmount;

    /** EMV sub-messages: 00 start, 10 tags wanted, 04 host answer, 09 resume or set tags. */
    private void emv(String p) throws IOException {
        String sub = p.substring(0, 2);
        switch (sub) {
            case "00":
                send("33", "00.0000" + FS);
                sendEmv("02", chipTags(true));
                chipSaleWaitingForAmount = true;
                break;
            case "10":
                sendEmv("10", chipTags(false));
                break;
            case "09":
                send("33", "09.0000" + FS);
                break;
            case "04": {
                String arc = tagText(p, "8A");
                boolean approve = "00".equals(arc);
                Map<String, String> tags = new LinkedHashMap<>();
                tags.put("1003", "a" + (approve ? "A" : "D"));
                tags.put("9F27", "h" + (approve ? "40" : "00"));
                tags.put("8A", "a" + (arc == null ? "Z3" : arc));
                sendEmv("05", tags);
                send("19", "0200" + "00" + "R");
                break;
            }
            default:
                break;
        }
    }

    /** The value of a tag "T<id>:<len>:a<text>" or "...:h<hex>" in a request, as text, or null. */
    private static String tagText(String p, String hexId) {
        for (String field : p.split(String.valueOf(FS))) {
            if (field.toUpperCase(Locale.US).startsWith("T" + hexId + ":")) {
                int start = field.indexOf(':', field.indexOf(':') + 1) + 1;
                String value = field.substring(start + 1);
                if (field.charAt(start) != 'h') {
                    return value;
                }
                StringBuilder text = new StringBuilder();
                for (int i = 0; i + 1 < value.length(); i += 2) {
                    text.append((char) Integer.parseInt(value.substring(i, i + 2), 16));
                }
                return text.toString();
            }
        }
        return null;
    }

    private void sendEmv(String type, Map<String, String> tags) throws IOException {
        StringBuilder sb = new StringBuilder(type + ".0000" + FS);
        for (Map.Entry<String, String> tag : tags.entrySet()) {
            String value = tag.getValue();
            int len = value.charAt(0) == 'h' ? (value.length() - 1) / 2 : value.length() - 1;
            sb.append('T').append(tag.getKey()).append(':').append(String.format("%02x", len)).append(':')
                    .append(value).append(FS);
        }
        send("33", sb.toString());
    }

    /** The chip card's data for this sale; the cryptogram is a digest of amount, PAN and counter. */
    private Map<String, String> chipTags(boolean started) {
        Map<String, String> tags = new LinkedHashMap<>();
        tags.put("4F", "hA0000000031010");
        tags.put("84", "hA0000000031010");
        tags.put("50", "aSTANDIN CREDIT");
        tags.put("5F20", "a" + cardHolder);
        tags.put("5F24", "h" + expiry + "31");
        tags.put("5F30", "h0201");
        tags.put("5F34", "h01");
        tags.put("5F36", "h02");
        tags.put("9F07", "hFF00");
        tags.put("9F0B", "a" + cardHolder);
        tags.put("9F1E", "a12345678");
        tags.put("FF1F", "a" + onGuardData("201"));
        if (!started) {
            String amount = String.format(Locale.US, "%012d", Long.parseLong(amountCents));
            tags.put("9F02", "h" + amount);
            tags.put("9F36", "h" + String.format(Locale.US, "%04X", transactionCounter));
            tags.put("9F26", "h" + digest(amount + pan + transactionCounter));
            tags.put("9F27", "h80");
            tags.put("9A", "h" + new SimpleDateFormat("yyMMdd", Locale.US).format(new Date()));
        }
        return tags;
    }

    private static String digest(String text) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.US_ASCII));
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 8; i++) {
                sb.append(String.format("%02X", d[i]));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
