/*
 * Prints a pay-in/out slip on the receipt printer. handle accepts either a PayInOut or a
 * CashDeclare and reduces both to a PayInOut; any other job type is ignored. printPayInOut then
 * turns it into a list of printer command and text byte chunks and hands that list to
 * HardwareManager.writeSlowly for "LP1".
 */
package me.torvilix.epos.hardware.printing.printjobhandler;

import java.io.ByteArrayOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.torvilix.epos.ESCUtil;
import me.torvilix.epos.HardwareManager;
import me.torvilix.epos.StringUtil;
import me.torvilix.epos.data.CashDeclare;
import me.torvilix.epos.data.PayInOut;
import me.torvilix.epos.ePOSApplication;

public class PrintPayInOutHandler implements IPrintJobHandler{
	
	public static DateFormat SDF = new SimpleDateFormat("dd/MM/yy HH:mma");
	
	@Override
	public void handle(Object jobData) {
		if(jobData instanceof PayInOut){
			printPayInOut((PayInOut)jobData);
		}else if(jobData instanceof CashDeclare ) {
			// A cash declare is no pay-in/out: its fields that the receipt prints are copied into one.
			CashDeclare cd = (CashDeclare)jobData;
			PayInOut p = new PayInOut();
			p.employeeName = cd.employeeName;
			p.name = cd.name;
			p.total = cd.total;
			p.remark = cd.remark;
			printPayInOut(p);
		}
	}
	
	private void printPayInOut(PayInOut p){
		// The list is declared outside the building try, so if a step throws, the chunks added
		// before it are still sent to the printer; errors from the write itself are dropped as
		// well.
		List<byte[]> output = new ArrayList<>();
		 try {
			 ByteArrayOutputStream outputStream = new ByteArrayOutputStream( );
			 output.add(ESCUtil.init_printer());
			 output.add(ESCUtil.boldOff());
			 
			 output.add(ESCUtil.fontSizeSetBig(4));
			 output.add(ESCUtil.nextLine(2));
			 
			 output.add(ESCUtil.alignCenter());
			 // Text uses String.getBytes() with no charset, so it is encoded in the platform
			 // default charset; a null employeeName prints as the word "null".
			 output.add(("Server:"+p.employeeName+"\n").getBytes());
			 output.add(ESCUtil.nextLine(1));
			 output.add(("STORE "+ ePOSApplication.WBO_STORE_NUMBER+"-"+ ePOSApplication.termID+"\n").getBytes());
			 output.add((StringUtil.leftAdjust("-", 24, "-")+"\n").getBytes());
			 output.add(ESCUtil.alignCenter());
			 output.add((SDF.format(new Date())+"\n").getBytes());
			 output.add((StringUtil.leftAdjust("=", 24, "=")+"\n").getBytes());
			 output.add(ESCUtil.alignCenter());
			 // The amount goes through the formatter returned by the current currency's getDF, so
			 // its appearance follows ePOSApplication.currency.
			 output.add((p.name+" "+ePOSApplication.currency.getDF().format(p.total)+"\n").getBytes());
			 output.add((p.remark+"\n").getBytes());
			 output.add(ESCUtil.nextLine(2));
			 output.add(ESCUtil.alignLeft());
			 output.add(("Sign : "+StringUtil.rightAdjust("_", 14, "_")+"\n").getBytes());
			 output.add(("\n").getBytes());
			
	     } catch (Exception e) {
	     }
		
		 try {
		       HardwareManager.getHM(ePOSApplication.context).writeSlowly(output, "LP1");
		       } catch(Exception e){}
		
	}

}
