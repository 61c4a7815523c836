package com.valrefen.upp.file;

import com.valrefen.logger.Logger;
import com.valrefen.poilib.PoiLibFailureException;
import com.valrefen.poilib.util.Base64;
import com.valrefen.poilib.util.ByteBuilder;
import com.valrefen.poilib.util.ByteScanner;
import com.valrefen.poilib.util.ImmutableByteBuffer;
import com.valrefen.upp.UppConstants;
import com.valrefen.upp.UppMessage;
import com.valrefen.upp.UppMessageId;
import com.valrefen.upp.UppPayloadBuilder;

/**
 * Reads a file from the device one block at a time. Each call to getNextRequestMessagePayload is
 * answered by one parseResponseMessage, and getFinalResponse only works once the last block has
 * been parsed.
 */
public class FileContentsHelper {

    /**
     * Status codes are ASCII digit characters, compared against the first byte of the response
     * data.
     */
    private static final int FILE_FOUND_STATUS = '0';
    private static final int FILE_NOT_FOUND_STATUS = '1';
    private static final int ERROR_WITH_BASE64_CONVERSION = '2';
    private static final int FORMAT_ERROR = '3';

    public static final String RBA_HOST_PREFIX = "/HOST/";
    public static final String FILE_MANIFEST_WITH_CHECKSUMS = "manifestcrc.txt";

    private final String filename;
    private final boolean addHostPrefix;
    private final boolean convertToBase64;
    /**
     * Accumulates the decoded contents of every block in arrival order.
     */
    private final ByteBuilder builder = new ByteBuilder();
    private final Logger logger;

    /**
     * Zero until the first response is parsed, and then the block number the device last reported.
     */
    private int currentBlock = 0;
    private boolean hasHitEndOfResponse = false;

    /**
     * @param filename        name of the file to read
     * @param addHostPrefix   True to prefix the filename with RBA_HOST_PREFIX
     * @param convertToBase64 True to request the contents as base64 and decode them back to bytes
     */
    public FileContentsHelper(final String filename,
            final boolean addHostPrefix,
            final boolean convertToBase64,
            final Logger logger) {
        // The prefix goes onto the stored name, so getFilename returns the prefixed form, for
        // example "a.txt" becomes "/HOST/a.txt".
        if (addHostPrefix) {
            this.filename = RBA_HOST_PREFIX + filename;
        } else {
            this.filename = filename;
        }
        this.addHostPrefix = addHostPrefix;
        this.convertToBase64 = convertToBase64;
        this.logger = logger;
    }

    public String getFilename() {
        return filename;
    }

    public boolean isAddHostPrefix() {
        return addHostPrefix;
    }

    public boolean isConvertToBase64() {
        return convertToBase64;
    }

    /**
     * @return complete file contents
     * @throws PoiLibFailureException if you have not yet finished reading in the entire file
     */
    public byte[] getFinalResponse() throws PoiLibFailureException {
        // Guards against returning a partial file before the block whose number equals the total
        // has been seen.
        if (!hasHitEndOfResponse) {
            throw new PoiLibFailureException("Cannot get final file contents if we haven't hit the end of the file!",
                    3130);
        }
        return builder.toArray();
    }

    /**
     * @return payload for next request to the get file contents message
     */
    public byte[] getNextRequestMessagePayload() {
        // The first flag is true only before any block has been parsed. After that it is false, so
        // the device moves on to the following block.
        return createGetFileContentsPayload(filename, currentBlock == 0, convertToBase64);
    }

    /**
     * Parse a full response message and return true if you've read in the entire file
     */
    public boolean parseResponseMessage(final UppMessage message) throws PoiLibFailureException {
        // A helper serves one complete read. After the final block, further responses are rejected
        // rather than appended.
        if (hasHitEndOfResponse) {
            throw new PoiLibFailureException(
                    "Cannot call parseMessageResponse after we have already read all the blocks!",
                    3130);
        }
        if (message.getId() != UppMessageId.GET_FILE_CONTENTS) {
            throw new PoiLibFailureException("Was expecting a file contents message but got something else!",
                    3130);
        }

        // Response layout: status byte, total blocks, FS, current block, FS, file name, FS, two
        // prefix bytes, then the block data. Byte 28 is the ASCII field separator.
        final ByteScanner scanner = new ByteScanner(message.getData(), UppConstants.UPP_CHARSET);

        // check for failures from host
        final byte statusCode = scanner.readByte();
        // Any status other than found throws here, before any field is parsed or data is added to
        // the builder.
        validateResponse(statusCode);

        // parse ascii int for total blocks
        final ImmutableByteBuffer totalBlocksBuffer = scanner.readUntilByte((byte) 28);
        final int totalBlocks = totalBlocksBuffer.parseAsciiInt(0, totalBlocksBuffer.size());

        // parse ascii int for the current block
        final ImmutableByteBuffer currentBlockBuffer = scanner.readUntilByte((byte) 28);
        final int currentBlock = currentBlockBuffer.parseAsciiInt(0, currentBlockBuffer.size());

        // read in and throw out file name
        scanner.readUntilByte((byte) 28).parseAsString(UppConstants.UPP_CHARSET);

        // read in and throw out prefix message
        scanner.readByte();
        scanner.skipBytes(1);

        // read in block contents
        final ImmutableByteBuffer data = scanner.readRestAsBuffer();
        // In base64 mode each block is decoded on its own, so every block must hold complete
        // base64 on its own.
        if (convertToBase64) {
            builder.add(Base64.decode(data.toArray(), 0));
        } else {
            builder.add(data);
        }

        logger.i(String.format("Done processing block %d out of %d", currentBlock, totalBlocks));
        // Shadows the field on purpose: the parsed block number is stored only after its data has
        // been added.
        this.currentBlock = currentBlock;

        // The end is detected only when the current block number equals the total, for example
        // block 3 of 3. A response reporting block 4 of 3 would not end the read.
        final boolean isFinalBlock = totalBlocks == currentBlock;
        hasHitEndOfResponse = isFinalBlock;
        return isFinalBlock;
    }

    /**
     * Create the payload for a get file contents message
     *
     * @param nextBlock       True when no block has been read yet
     * @param convertToBase64 True to read in as base64 and convert back to byte on the way in
     * @return payload for get file contents message
     */
    private static byte[] createGetFileContentsPayload(final String filename, final boolean nextBlock,
            final boolean convertToBase64) {
        final UppPayloadBuilder builder = new UppPayloadBuilder();
        // Field order is fixed: first-block flag, base64 flag, then file name.
        builder.add(nextBlock).add(convertToBase64).add(filename);
        return builder.build();
    }

    /**
     * Check the response status from the get file contents message, throw exception for any failures from host
     */
    private static void validateResponse(final byte statusCode) throws PoiLibFailureException {
        // statusCode is a byte widened to int, so it matches the char constants '0' to '3'
        // directly.
        switch (statusCode) {
            case FILE_FOUND_STATUS: {
                // dont throw for good response
                break;
            }
            case FILE_NOT_FOUND_STATUS: {
                throw new PoiLibFailureException("Could not find file!");
            }
            case ERROR_WITH_BASE64_CONVERSION: {
                // A distinct subclass lets callers tell a base64 failure apart from other
                // failures, for example to retry without base64.
                throw new Base64ConversionException();
            }
            case FORMAT_ERROR: {
                throw new PoiLibFailureException("Received format error!", 3130);
            }
            default: {
                throw new PoiLibFailureException(
                        "Received unexpected status code getting file contents: " + (int) statusCode,
                        3130);
            }
        }
    }

    /**
     * Exception thrown when you request to read the file as Base64, but we cant convert the file as Base64
     */
    public static class Base64ConversionException extends PoiLibFailureException {
        public Base64ConversionException() {
            super("Could not convert the file to Base64!", 3130);
        }
    }
}
