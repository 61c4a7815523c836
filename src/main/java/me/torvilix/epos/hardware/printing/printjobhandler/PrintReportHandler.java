/*
 * Prints a report given as ready-made text lines, each string followed by a newline. The lines sit
 * between a printer init, bold-off and five-line feed and a closing two-line feed, and are sent to
 * "LP1" via writeSlowly.
 */
package me.torvilix.epos.hardware.printing.printjobhandler;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import me.torvilix.epos.ESCUtil;
import me.torvilix.epos.HardwareManager;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.utils.SettingsUtils;

public class PrintReportHandler extends AbstractPrintHandler{
	
	private String encoding = "big5";
	public int BITMAP_WIDTH = 480;
	private boolean EURO_SUPPORT = false;
	
	@Override
	public void handle(Object jobData) {
		List<String> qr = (List<String>)jobData;
		printReport(qr);
	}
	
	private void printReport(List<String> q){
		 EURO_SUPPORT = SettingsUtils.getValue("PRINTEURO", false);
		 List<byte[]> output = new ArrayList<>();
		 
		 try {
			 
			 ByteArrayOutputStream outputStream = new ByteArrayOutputStream( );
			 output.add(ESCUtil.init_printer());
			 output.add(ESCUtil.boldOff());
			 output.add(ESCUtil.nextLine(5));
			 // With the PRINTEURO setting on and currency EUR or GBP, lines are encoded as Cp858
			 // after a code-page select command. The encoding field is never reset, so it keeps
			 // Cp858 on later calls.
			 if(EURO_SUPPORT && (ePOSApplication.currency.getCode().equalsIgnoreCase("EUR") || ePOSApplication.currency.getCode().equalsIgnoreCase("GBP"))) {
				 encoding = "Cp858";
				 output.add(ESCUtil.SELECT_EURO_CODE_STR.getBytes());
			 }
			 for(int i=0; i<q.size(); i++){
				 output.add((q.get(i)+"\n").getBytes(encoding));
			 }
			 output.add(ESCUtil.nextLine(2));
	     } catch (Exception e) {
	     }
		 
		 try {
		       HardwareManager.getHM(ePOSApplication.context).writeSlowly(output, "LP1");
		       } catch(Exception e){}
	}

	
	
}
