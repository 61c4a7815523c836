package com.valrefen.upp.sigcap;

import com.valrefen.poilib.sigcap.SigCapDecodeNode;
import com.valrefen.poilib.sigcap.SigCapPenState;
import com.valrefen.poilib.sigcap.SigCapPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * This class will perform the UPP SigCap decoding.
 */
class UppSigCapDecoder {
    /**
     * Decodes the UPP signature text into nodes, one per decoded point or pen-up, always ending
     * with one EOF node. Protocol errors mark the node being built as suspect instead of throwing,
     * and any of them marks the EOF node suspect.
     */
    static List<SigCapDecodeNode> parseData(String data) {
        List<SigCapDecodeNode> sigCapNodes = new ArrayList<>();

        if (data == null) {
            throw new IllegalArgumentException("input");
        }

        InputState inputState = InputState.WAIT_SEG_START;
        // Set back to null after each character unless a node was produced, and recreated at the
        // top of the loop.
        SigCapDecodeNode workingNode = new SigCapDecodeNode();

        int lastDeltaX = 0, lastDeltaY = 0;
        int currentSegX = 0, currentSegY = 0;

        boolean parsedOneSegment = false;
        SigCapDecodeNode eofNode = new SigCapDecodeNode();

        for (int currentIndex = 0; currentIndex < data.length(); ++currentIndex) {
            if (workingNode == null) {
                workingNode = new SigCapDecodeNode();
            }

            InputType inputType;
            byte currentByte = 0;
            char currentChar = data.charAt(currentIndex);

            // Only chars up to 0xFF map to one byte; anything wider is treated as unknown and
            // resets the state.
            if (currentChar > 0xFF) {
                // If the values are anything other than what the decode algorithm requires it moves to UNK
                inputType = InputType.UNKNOWN;
            } else {
                // Lets get the character and move to a byte value for decoding
                currentByte = (byte)currentChar;
                inputType = getInputType(currentByte);
            }

            SigCapDecodeNode processedNode = null;
            switch (inputType) {
                case COORDINATE:
                    // Coordinates before any segment start are still decoded but flagged.
                    if (inputState == InputState.WAIT_SEG_START) {
                        // Coordinate data has started and no pen start has been seen
                        workingNode.setSuspect(true);
                    }

                    // Clear bit 5 in data
                    currentByte -= 0x20;

                    // Three coordinate bytes make one point. Bytes 1 and 2 give the high six bits
                    // of the X and Y deltas (shifted left 3), and byte 3 gives the low three bits
                    // of each. Example: bytes 1 and 2 equal to 1 and byte 3 equal to 0x0A give
                    // deltas X = 8|1 = 9 and Y = 8|2 = 10.
                    if (inputState == InputState.WAIT_COORD_DATA_3) {
                        currentSegX += (lastDeltaX | ((currentByte & 0x38) >> 3));
                        currentSegY += (lastDeltaY | (currentByte & 0x7));
                        workingNode.setPosition(new SigCapPoint(currentSegX, currentSegY));

                        // The first point of a segment puts the pen down; later ones draw with it down.
                        workingNode.setPenState(parsedOneSegment ? SigCapPenState.DOWN : SigCapPenState.GOING_DOWN);
                        // The copy becomes the next working node, so a later PEN_UP or point
                        // starts from the last position and pen state.
                        processedNode = workingNode.copy();

                        sigCapNodes.add(workingNode);

                        workingNode = processedNode;

                        lastDeltaX = 0;
                        lastDeltaY = 0;
                        inputState = InputState.WAIT_COORD_DATA_1;
                        parsedOneSegment = true;
                    } else if (inputState == InputState.WAIT_COORD_DATA_2) {
                        // After the first point in a segment, bit 5 of the first byte means a
                        // negative delta, applied as -512 on top of the unsigned 9-bit value.
                        if (parsedOneSegment && ((currentByte & 0x20) != 0)) {
                            currentSegY -= 512;
                        }

                        lastDeltaY = ((currentByte & 0x3F) << 3);
                        inputState = InputState.WAIT_COORD_DATA_3;
                    } else {
                        if (parsedOneSegment && ((currentByte & 0x20) != 0)) {
                            currentSegX -= 512;
                        }

                        lastDeltaX = ((currentByte & 0x3F) << 3);
                        inputState = InputState.WAIT_COORD_DATA_2;
                    }

                    break;
                case SEG_START:
                    // A segment start is expected only at the start or right after a complete
                    // point.
                    if ((inputState != InputState.WAIT_SEG_START) && (inputState != InputState.WAIT_COORD_DATA_1)) {
                        // We saw a segment start when we were expecting something else
                        workingNode.setSuspect(true);
                    }

                    // A segment start sets the absolute origin: bits 2-3 give X in steps of 512,
                    // bits 0-1 give Y in steps of 512.
                    currentSegX = ((currentByte & 0xC) << 7);
                    currentSegY = ((currentByte & 0x3) << 9);
                    inputState = InputState.WAIT_COORD_DATA_ONLY;

                    lastDeltaX = 0;
                    lastDeltaY = 0;
                    parsedOneSegment = false;
                    break;
                case PEN_UP:
                    // PEN_UP is flagged unless it follows a complete point on a pen that is down.
                    if (inputState != InputState.WAIT_COORD_DATA_1 || (workingNode.getPenState() != SigCapPenState.DOWN)) {
                        // We have gone to PEN_UP before the previous up line is finished
                        workingNode.setSuspect(true);
                    }

                    boolean penStateCurrentlySet = workingNode.getPenState() == SigCapPenState.UP;
                    workingNode.setPenState(SigCapPenState.UP);

                    // A repeated PEN_UP adds no second node.
                    if (!penStateCurrentlySet) {
                        processedNode = workingNode.copy();
                        sigCapNodes.add(workingNode);
                    }

                    inputState = InputState.WAIT_SEG_START;
                    break;
                // Unknown input drops any partial coordinate and waits for a new segment.
                default:
                    inputState = InputState.WAIT_SEG_START;
                    break;
            }

            // The working node is dropped here unless a node was produced, so its flag goes to the
            // EOF node.
            if (workingNode.isSuspect()) {
                eofNode.setSuspect(true);
            }
            workingNode = processedNode;
        }

        eofNode.setPenState(SigCapPenState.EOF);
        sigCapNodes.add(eofNode);

        return sigCapNodes;
    }

    private static InputType getInputType(byte b) {
        // Bytes 0x20-0x5F are coordinates, 0x60-0x6F are segment starts, and 0x70 is pen-up.
        // Because bytes are signed, values of 0x80 and above are negative and fall into UNKNOWN.
        if (b < 0x60) { // < 96
            if (b < 0x20) { // < 32
                return InputType.UNKNOWN;
            } else {
                return InputType.COORDINATE;
            }
        } else if (b < 0x70) { // < 112
            return InputType.SEG_START;
        } else {
            if (b == 0x70) { // == 112
                return InputType.PEN_UP;
            } else {
                return UppSigCapDecoder.InputType.UNKNOWN;
            }
        }
    }

    public enum InputState {
        WAIT_SEG_START,
        WAIT_COORD_DATA_ONLY,
        WAIT_COORD_DATA_1,
        WAIT_COORD_DATA_2,
        WAIT_COORD_DATA_3,
        EOF
    }

    public enum InputType {
        PEN_UP,
        SEG_START,
        COORDINATE,
        UNKNOWN
    }
}
