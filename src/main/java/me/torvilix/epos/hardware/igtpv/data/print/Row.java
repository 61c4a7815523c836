/*
 * Holds one printed row, with text, right-side text, image, layout and style fields side by side
 * in one flat class.
 */
package me.torvilix.epos.hardware.igtpv.data.print;

public class Row {
	public int size;
	public String type;
	public String content;
	public int scale;
	public int margin;
	public String align;
	public String text;
	public String rightText;
	public int height;
	public String image;
	public String format;
	public int fontSize;
	public boolean isBold;
	public boolean isUnderline;
}
