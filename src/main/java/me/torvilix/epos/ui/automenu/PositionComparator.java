/*
 * Orders button records row by row using their top-left cell: first by tlRow, then by tlCol, so
 * (1,3) sorts before (2,0).
 */
package me.torvilix.epos.ui.automenu;

import java.util.Comparator;

import me.torvilix.epos.data.Button;

class PositionComparator implements  Comparator<Button>{
    @Override
    public int compare(Button o1, Button o2) {
        if (o1.tlRow == o2.tlRow)
            return (int)(o1.tlCol - o2.tlCol);
        else
            return o1.tlRow - o2.tlRow;
    }
}
