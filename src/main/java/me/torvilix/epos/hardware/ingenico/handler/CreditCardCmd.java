/*
 * Builds the byte messages sent to the card service for a command name or a sale amount. Each
 * input becomes an ASCII header: known report and ticket names, STATE, CANCEL/REV, or else a
 * numeric amount. The header is then either framed as STX, header, ETX and an XOR check byte, or
 * prefixed with its length in hex text. The two lists also let the response handler decide which
 * replies to print directly and which ticket command it is handling.
 */
package me.torvilix.epos.hardware.ingenico.handler;

import android.util.Log;

import java.util.Arrays;
import java.util.List;

import me.torvilix.epos.StringUtil;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.hardware.ingenico.CreditCardService4Ingenico;
import me.torvilix.epos.hardware.jap.JapUtils;

public class CreditCardCmd {

	public static String CMD_XBAL = "XBAL";
	public static String CMD_ZBAL = "ZBAL";
	public static String CMD_EOD = "EOD";
	public static String CMD_STATE = "STATE";
	public static String CMD_TICKET = "TICKET";
	public static String CMD_REPORT = "REPORT";
	public static String CMD_REV = "REV";
	public static String CMD_CANCEL = "CANCEL";

	public static String CMD_CHECK_TICKET = "CHECKTICKET";
	public static String CMD_CLOSE_TICKET = "CLOSETICKET";
	public static String CMD_LAST_TICKET = "LASTTICKET";


	/**
	 * Names that get the "01" header built from the command name; STATE, CANCEL and REV are
	 * handled separately.
	 */
	List<String> cmds = Arrays.asList(
			CMD_XBAL,
			CMD_ZBAL,
			CMD_EOD,
			CMD_REPORT,
	        CMD_TICKET,
			CMD_CHECK_TICKET,
			CMD_CLOSE_TICKET,
			CMD_LAST_TICKET
	);
	/**
	 * Commands whose receipt the response handler queues for printing as soon as it is parsed;
	 * CLOSETICKET and TICKET are absent.
	 */
	List<String> justPrintCmds = Arrays.asList(
			CMD_XBAL,
			CMD_ZBAL,
			CMD_EOD,
			CMD_REPORT,
			CMD_LAST_TICKET,
			CMD_CHECK_TICKET
	);


	public boolean isJustPrint(String cmd){
		return justPrintCmds.contains(cmd);
	}

	public boolean isCheckTicket(String cmd){
		return cmd.equals(CMD_CHECK_TICKET);
	}

	public boolean isCloseTicket(String cmd){
		return cmd.equals(CMD_CLOSE_TICKET);
	}

	public CreditCardService4Ingenico ccs;
	public CreditCardCmd(CreditCardService4Ingenico ccs){
		this.ccs = ccs;
	}

	public String TAG = "TESTCARD";

	public byte[] getCmd(String cmd, boolean realCmd){

		String header = "";
		if( cmds.contains(cmd)){

			String cmdName = cmd;
			// All three ticket variants send the same TICKET name on the wire, so only the
			// caller's cmd string tells them apart when the reply arrives.
			if(cmd.equalsIgnoreCase(CMD_CHECK_TICKET) || cmd.equalsIgnoreCase(CMD_CLOSE_TICKET) || cmd.equalsIgnoreCase(CMD_LAST_TICKET)){
				cmdName = CMD_TICKET;
			}
			header = "0100000000100"+ePOSApplication.currency.getISO()+StringUtil.leftAdjust(cmdName,10,"0")+"A010B010";
		}else{
			if(cmd.equals(CMD_STATE) ){
				// STATE uses a "99" prefix, and the response handler treats any reply starting
				// with "99" as the answer to it.
				header = "9900000000100"+ePOSApplication.currency.getISO()+StringUtil.leftAdjust(cmd,10,"0")+"A010B010";
			}else{
				// Any string beginning with REV matches, so a reversal name may carry a suffix
				// after REV.
				if(cmd.equals(CMD_CANCEL) || cmd.startsWith(CMD_REV)){
					//CANCEL
					header = "0100000001100"+ePOSApplication.currency.getISO()+StringUtil.leftAdjust(cmd,10,"0")+"A010B010";
				}else{
					//SALE
					double p =  Double.parseDouble(cmd);
					// The tiny nudge away from zero stops truncation from losing a cent: "0.29"
					// gives 28.999999999999996 after multiplying by 100, which would cast to 28,
					// while the nudged value casts to 29.
					int saleamount = (int) ((p+(p>0?0.0000001:-0.0000001))*  100);
					String mountStr = "";
					// The sign travels as a separate flag and the amount stays positive, so
					// "-5.00" becomes 500 with flag "1".
					if (saleamount < 0){
						saleamount = saleamount * -1;
						mountStr = "1";
					}else{
						mountStr = "0";
					}
					String amountStr = StringUtil.rightAdjust(saleamount+"",8,"0");
					// The sale header carries the post ID from the service's shared card data, so
					// creditCardData must be set before a sale is built.
					header = "01"+amountStr+"10" +mountStr+ ePOSApplication.currency.getISO() +"ID"+ccs.creditCardData.postID+"A010B010";
				}
			}
		}
		Log.e(TAG, "cmd is "+header);
		// Framed form: STX + header + ETX + LRC. The LRC covers the header and ETX but not STX.
		if (realCmd){
			byte[] STX = { (byte) 2 };
			byte[] ETX = { (byte) 3 };
			byte[] message = addAll(header.getBytes(), ETX);
			byte[] lrc = addAll(message,new byte[]{(byte)getLRC(message)});
			return addAll(STX,lrc);
		}
		// Unframed form prefixes the header length as lowercase hex text, so a 37-character header
		// gets "25".
		return JapUtils.byteMerger(Integer.toHexString(header.length()).getBytes(), header.getBytes());
	}
	
	public byte[] addAll(byte[] a, byte[] b, byte[] c) {
	    return addAll(addAll(a, b), c);
	}

	/**
	 * Returns a new array holding a followed by b; neither input is changed.
	 */
	public byte[] addAll(byte[] a, byte[] b){
		byte[] base = Arrays.copyOf(a, a.length+b.length);
		System.arraycopy(b, 0 , base, a.length, b.length);
		return base;
	}

	/**
	 * XORs every byte. Sign extension can set high bits for bytes of 0x80 and above, but the
	 * caller casts back to byte and keeps only the low 8 bits.
	 */
	public int getLRC(byte[] bytes){
		int LRC = 0;
		for(int i = 0; i < bytes.length; i++){
			LRC ^= bytes[i];
		}
		return LRC;
	}
}
