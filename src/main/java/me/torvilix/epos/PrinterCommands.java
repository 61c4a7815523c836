/*
 * Holds printer command sequences as shared string constants, grouped by purpose: alignment,
 * cutting, font size and style, colour, drawer, bitmaps, barcodes and line spacing. Callers add
 * them to the text they send to a printer.
 */
package me.torvilix.epos;

public class PrinterCommands {

	public static final String ESC_ALIGN_LEFT = "";
	public static final String ESC_ALIGN_RIGHT = "";
	public static final String ESC_ALIGN_CENTER = "";

	public static final String ESC_CUT_EPSON = "";

	public static final String ESC_Jn = "";

	public static final String ESC_FONTSIZE_NORMAL = "";
	public static final String ESC_FONTSIZE_DH = "";
	public static final String ESC_FONTSIZE_DW = "";
	public static final String ESC_FONTSIZE_DW2 = "";
	public static final String ESC_FONTSIZE_DWDH = "";
	public static final String ESC_UNIDIRECTION = "";
	public static final String ESC_LINE_SPACING = "";

	public static final String ESC_COLOR_BLACK = "";
	public static final String ESC_COLOR_RED = "";
	
	public static final String ESC_BOLD_ON = "";
	public static final String ESC_BOLD_OFF = "";
	public static final String ESC_UNDERLINE_ON = "";
	public static final String ESC_UNDERLINE_OFF = "";
	
	public static final String ESC_FONT_A = "";
	public static final String ESC_FONT_B = "";

	public static final String ESC_INIT = "";

	public static final String ESC_DRAWER = "";

	/**
	 * The only line-break constants: ESC_LF ends a line with carriage return plus line feed, and
	 * ESC_NEXT uses a line feed alone.
	 */
	public static final String ESC_LF = "\r\n";
	public static final String ESC_NEXT = "\n";

	public static final String ESC_PRINT_BITMAP = "";
	public static final String ESC_PRINT_BITMAP_SMALL = "";
	public static final String ESC_BARCODE = "";
	public static final String ESC_BARCODE_END = "";
	public static final String PRINT_STORED_LOGO_ONE = "";

	public static final String SET_LINE_SPACING_50 = "";
}
