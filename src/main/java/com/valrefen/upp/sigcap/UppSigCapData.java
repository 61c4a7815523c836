/*
 * Turns raw UPP signature capture bytes into drawable signature data. UppSigCapDecoder decodes the
 * bytes as text in the UPP charset. Pen-down and going-down nodes become points, and pen-up nodes
 * become PEN_UP markers. A second pass shifts the points so the smallest X becomes 0 and flips Y
 * against the largest Y. The bounding box of the points gives the width and height.
 */
package com.valrefen.upp.sigcap;

import com.valrefen.poilib.sigcap.SigCapData;
import com.valrefen.poilib.sigcap.SigCapDecodeNode;
import com.valrefen.poilib.sigcap.SigCapPoint;
import com.valrefen.upp.UppConstants;

import java.util.ArrayList;
import java.util.List;

public class UppSigCapData extends SigCapData {
    private UppSigCapData(SigCapPoint[] points, int width, int height, boolean isSuspect) {
        super(points, width, height, isSuspect);
    }

    /**
     * Builds the result in one pass over the decoded nodes, and the trailing EOF node, which the
     * decoder always appends, supplies the final suspect flag.
     */
    public static UppSigCapData parseSigCapData(byte[] data) {
        List<SigCapPoint> points = new ArrayList<>();
        // The extremes start at the opposite integer limits, so the first pen-down point sets all
        // four of them.
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;

        boolean isSuspect = true;

        List<SigCapDecodeNode> decodeNodes = UppSigCapDecoder.parseData(new String(data, UppConstants.UPP_CHARSET));
        for (SigCapDecodeNode node : decodeNodes) {
            switch (node.getPenState()) {
                case DOWN:
                case GOING_DOWN:
                    short x = node.getPosition().getX(), y = node.getPosition().getY();
                    if (x < minX) {
                        minX = x;
                    }

                    if (x > maxX) {
                        maxX = x;
                    }

                    if (y < minY) {
                        minY = y;
                    }

                    if (y > maxY) {
                        maxY = y;
                    }

                    points.add(new SigCapPoint(x, y));
                    break;
                case UP:
                    points.add(SigCapPoint.PEN_UP);
                    break;
                case EOF:
                    isSuspect = node.isSuspect(); // The UPP parse algorithm uses the suspect bit to indicate if the document is suspect
                    break;
            }
        }

        // Bounds are inclusive, so X values from 10 through 20 give a width of 11.
        int width = (maxX - minX) + 1;
        int height = (maxY - minY) + 1;

        SigCapPoint[] pointsArray = points.toArray(new SigCapPoint[0]);
        for (int i = 0; i < pointsArray.length; ++i) {
            if (!pointsArray[i].isPenUp()) {
                // Find where the points would start from (0, 0) and start on the bottom-left of the image
                pointsArray[i] = new SigCapPoint((short)(pointsArray[i].getX() - minX),
                        (short)(maxY - pointsArray[i].getY()));
            }
        }

        return new UppSigCapData(pointsArray, width, height, isSuspect);
    }
}
