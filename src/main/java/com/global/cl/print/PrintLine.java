/*
 * Formatting and text for one printed line, read field by field by printLines into one JSON
 * object. The defaults give a plain, left-aligned line with empty text.
 */
package com.global.cl.print;

public class PrintLine {
    public PrintLine() {}

    boolean bold = false;
    /**
     * printLines sends dh as double_height and dw as double_width.
     */
    boolean dh = false;
    boolean dw = false;
    boolean inverse = false;

    PrintJustification justification = PrintJustification.LEFT;
    String text = "";
    int fontSize;
    int characterLimit;

    public void setText(String text) { this.text = text; }

    public void setDh(boolean dh) { this.dh = dh; }

    public void setDw(boolean dw) { this.dw = dw; }

    public void setBold(boolean bold) { this.bold = bold; }

    public void setInverse(boolean inverse) { this.inverse = inverse; }

    public void setFontSize(int fontSize) { this.fontSize = fontSize; }

    public void setCharacterLimit(int characterLimit) { this.characterLimit = characterLimit; }



}
