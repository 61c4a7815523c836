/*
 * Sends a spool file to the USB printer. The file is read whole, cut into blocks at
 * HardwareManager.delimiter and checked to end with an EOF block. Each remaining non-empty block
 * then goes out through USB_Print in file order. Any failure throws before the file is deleted, so
 * the file stays on disk.
 */
package me.torvilix.epos.hardware.eliteprinter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.torvilix.epos.HardwareManager;
import me.torvilix.epos.hardware.weight.USB_Print;

/**
 * The "USB" printer port: sends a spool file (blocks between HardwareManager.delimiter, ending in
 * "EOF") to the USB printer, then feeds and cuts.
 */
public class ElitePrinter {

    private static ElitePrinter instance;

    public static ElitePrinter getInstance() {
        if (instance == null) {
            instance = new ElitePrinter();
        }
        return instance;
    }

    public void print(File f) throws Exception {
        byte[] data = new byte[(int) f.length()];
        try (FileInputStream in = new FileInputStream(f)) {
            if (in.read(data) != data.length) throw new IOException("short read " + f);
        }
        List<byte[]> blocks = split(data, HardwareManager.delimiter);
        // Only a file whose last block reads EOF, in any letter case, counts as complete; anything
        // else throws and keeps the file.
        if (blocks.isEmpty() || !"EOF".equalsIgnoreCase(new String(blocks.get(blocks.size() - 1)))) {
            throw new IOException("spool file not complete " + f);
        }
        blocks.remove(blocks.size() - 1);
        for (byte[] block : blocks) {
            if (block.length > 0 && !USB_Print.getInstance().sendMessageToPoint(block)) {
                throw new IOException("USB printer not reached");
            }
        }
        USB_Print.getInstance().sendMessageToPoint("\n\n\n\n\n\u001dV\1".getBytes());
        f.delete();
    }

    /**
     * With delimiter "|", "A||B|EOF" gives A, an empty block, B and EOF, and a delimiter at the
     * very end adds a trailing empty block. Setting i to start - 1 lets the scan resume right
     * after a delimiter, so matches never overlap.
     */
    private static List<byte[]> split(byte[] input, byte[] pattern) {
        List<byte[]> blocks = new ArrayList<>();
        int start = 0;
        for (int i = 0; i <= input.length - pattern.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(input, i, i + pattern.length), pattern)) {
                blocks.add(Arrays.copyOfRange(input, start, i));
                start = i + pattern.length;
                i = start - 1;
            }
        }
        blocks.add(Arrays.copyOfRange(input, start, input.length));
        return blocks;
    }
}
