package me.torvilix.epos.hardware.printing.printjobhandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.torvilix.epos.ESCUtil;
import me.torvilix.epos.HardwareManager;
import me.torvilix.epos.StringUtil;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.hardware.ingenico.data.CardCancelled;
import me.torvilix.epos.hardware.ingenico.data.CreditCardReceipt;
import me.torvilix.epos.hardware.ingenico.data.LF;

public class PrintCreditCardHandlerCentered implements IPrintJobHandler{
	public static DateFormat DDF = new SimpleDateFormat("EEE dd/MM/yy HH:mm a");
	private String encoding = "BIG5";
	
	@Override
	public void handle(Object job) {
		if ("JPY".equalsIgnoreCase(ePOSApplication.currency.getCode()))
			encoding = "SHIFT_JIS";
		if(job instanceof CreditCardReceipt)
			printCR((CreditCardReceipt) job);
		else if(job instanceof CardCancelled)
			printCardCancel();
	}

	void printCRDetail(List<LF> crl, String copy){
		List<byte[]> data = new ArrayList<byte[]>();
		ByteArrayOutputStream output = new ByteArrayOutputStream();

		try {	

			data.add(ESCUtil.init_printer());
			data.add("\u001ba\0".getBytes());
			
			int LEN_D = 10;
			
			for(int i=0; i<crl.size(); i++){
				LF field = crl.get(i);
				boolean bigfont = false;
				
				if(field.LEN != null && "0".equalsIgnoreCase(field.LEN)) {
					
					data.add(ESCUtil.alignLeft());
					if("VOIDBOX".equalsIgnoreCase(field.LF)) {
						String l = StringUtil.leftAdjust("",LEN_D," ");
						data.add(ESCUtil.boldOn());
						data.add("\u001d!\u0001".getBytes());
						data.add((l+StringUtil.centerAdjust("",24, "*")+"\n").getBytes());
						data.add((l+"*"+StringUtil.centerAdjust("VOID",22)+"*\n").getBytes());
						data.add((l+StringUtil.centerAdjust("",24, "*")+"\n").getBytes());
						data.add(ESCUtil.fontSizeSetBig(1));
						data.add(ESCUtil.boldOff());
						
						data.add("\n".getBytes());
					} else if("DECLINE".equalsIgnoreCase(field.LF)) {
						String l = StringUtil.leftAdjust("",LEN_D," ");
						data.add(ESCUtil.boldOn());
						data.add("\u001d!\u0001".getBytes());
						data.add((l+StringUtil.centerAdjust("",24, "*")+"\n").getBytes());
						data.add((l+"*"+StringUtil.centerAdjust("DECLINED",22)+"*\n").getBytes());
						data.add((l+StringUtil.centerAdjust("",24, "*")+"\n").getBytes());
						data.add(ESCUtil.fontSizeSetBig(1));
						data.add(ESCUtil.boldOff());
						
						data.add("\n".getBytes());
					}else if("DLS".equalsIgnoreCase(field.LF)) {
						data.add(ESCUtil.boldOn());
						data.add("\u001ba\u0001".getBytes());
						data.add("\u001d!\u0010".getBytes());
						data.add("==========\n".getBytes());
						data.add("\u001ba\0".getBytes());
						data.add("\u001d!\0".getBytes());
						
						data.add("\n".getBytes());
					}
					
				}else {
					if(field.getID() != null) {
						if("16".equalsIgnoreCase(field.getID())) {
							data.add(ESCUtil.fontSizeSetBig(1));
							data.add("\n".getBytes());
						} else if("94".equalsIgnoreCase(field.getID()) && field.LF != null && field.LF.contains("COPY")) {
							data.add(ESCUtil.fontSizeSetBig(1));
							data.add("\n".getBytes());
						} else if("14".equalsIgnoreCase(field.getID()) || "6".equalsIgnoreCase(field.getID())) {
							data.add(ESCUtil.fontSizeSetBig(1));
							data.add("\n".getBytes());
						}
					}
					if(field.getB() != null) {
						data.add(ESCUtil.boldOn());
					} else {
						data.add(ESCUtil.boldOff());
					}
						
					
					if(field.getH()==null && field.getW() == null) {
						data.add(ESCUtil.fontSizeSetBig(1));
						
					}else {
						if(field.getH()!=null) {
							if(field.getID()!=null&&"5".equalsIgnoreCase(field.getID())) {
								data.add("\u001d!\u0011".getBytes());
								bigfont = true ;
							}else {
								data.add("\u001d!\u0001".getBytes());
							}
						}else {
							data.add("\u001d!\u0010".getBytes());
							bigfont = true ;
						}
					}
					
					String l = StringUtil.leftAdjust("",bigfont?5:LEN_D," ");
					if(field.LF!=null) {
						if("WRONG SIGNATURE".equalsIgnoreCase(field.LF)){
						String lvoid = StringUtil.leftAdjust("",LEN_D," ");
						data.add(ESCUtil.boldOn());
						data.add("\u001d!\u0001".getBytes());
						data.add((lvoid+StringUtil.centerAdjust("",24, "*")+"\n").getBytes());
						data.add((lvoid+"*"+StringUtil.centerAdjust("VOID",22)+"*\n").getBytes());
						data.add((lvoid+StringUtil.centerAdjust("",24, "*")+"\n").getBytes());
						data.add(ESCUtil.fontSizeSetBig(1));
						data.add(ESCUtil.boldOff());
						
						data.add("\n".getBytes());
						data.add(ESCUtil.boldOn());
						data.add("\u001d!\u0010".getBytes());
						data.add((l+field.LF+"\n").getBytes());
						}else{
							byte[] lbyte = (l+field.LF+"\n").getBytes();
							if("SHIFT_JIS".equalsIgnoreCase(encoding)) {
							   lbyte = byteMerger(l.getBytes(),field.LF.getBytes(encoding), "\n".getBytes());
							}
							if(field.getID() != null && 
									("15".equalsIgnoreCase(field.getID()) 
									|| "39".equalsIgnoreCase(field.getID())
									|| "REPORT".equalsIgnoreCase(copy))
									) 
							{
								replacePound(lbyte);
							}
							data.add(lbyte);
							if("31".equalsIgnoreCase(field.getID()) && field.LF.contains("SIGN")) {
								data.add(ESCUtil.nextLine(5));
							}
						}
					} else {
						data.add("\u001d!\0".getBytes());
						data.add("\n".getBytes());
					}
					if(field.getH() != null && field.getID()!=null) {
						if("5".equalsIgnoreCase(field.getID())) {
							data.add(ESCUtil.fontSizeSetBig(1));
							data.add("\n".getBytes());
						}
					}
					
				}
				
			}
			data.add("\n".getBytes());
			data.add("\n".getBytes());
			data.add("\n".getBytes());
			data.add("\n".getBytes());
			data.add("\n".getBytes());
			
		} catch (Exception e) {
		}
		try {
			HardwareManager.getHM(ePOSApplication.context).writeSlowly(data, "LP1");
		} catch (Exception e) {
		}
	}
	
	
	private void printCR(CreditCardReceipt cr) {
		if(cr.merchant == null || cr.merchant.size()==0) {
			if(cr.customer != null && cr.customer.size() > 0)
				printCRDetail(cr.customer, "CUSTOMER COPY");
		}else {
			if("MERCHANT NAME".equalsIgnoreCase(cr.merchant.get(0).ID_NAME)) {
				if(cr.merchant != null && cr.merchant.size() > 0)
				printCRDetail(cr.merchant, "MERCHANT COPY");	
				if(cr.customer != null && cr.customer.size() > 0)				
				printCRDetail(cr.customer, "CUSTOMER COPY");	
			}else {
				printCRDetail(cr.merchant, "REPORT");	
			}	
		}		
	}
	
	public static byte[] byteMerger(byte[]... bytes) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] b : bytes) {
            try {
                out.write(b);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return out.toByteArray();
    }
	
	/*
	 * Prints the card-cancelled slip.
	 * */
	private void printCardCancel() {
		List<byte[]> data = new ArrayList<byte[]>();
		ByteArrayOutputStream output = new ByteArrayOutputStream();

		try {	
			data.add(ESCUtil.init_printer());
			data.add("\n".getBytes());
			data.add("\n".getBytes());
			data.add(ESCUtil.boldOff());
			data.add(ESCUtil.fontSizeSetBig(4));
			data.add(ESCUtil.alignLeft());
			data.add((StringUtil.leftAdjust("-", 21, "-")+"\n").getBytes());
			data.add(ESCUtil.alignCenter());
			data.add((DDF.format(new Date())+"\n").getBytes());
			
			data.add(ESCUtil.fontSizeSetBig(4));
			data.add(ESCUtil.alignCenter());
			data.add("CREDIT CARD CANCELLED\n".getBytes());
			
			data.add(ESCUtil.alignLeft());
			data.add((StringUtil.leftAdjust("-", 21, "-")+"\n").getBytes());
			
			data.add("\n".getBytes());
			data.add("\n".getBytes());
			data.add("\n".getBytes());
			data.add(ESCUtil.feedPaperCutPartial());
			output.toByteArray();
		} catch (Exception e) {
		}
		try {
			HardwareManager.getHM(ePOSApplication.context).writeSlowly(data, "LP1");
		} catch (Exception e) {
		}
	}
	
	private void printXZ(List<LF> crl) {
		List<byte[]> data = new ArrayList<byte[]>();
		ByteArrayOutputStream output = new ByteArrayOutputStream();

		try {	

			data.add(ESCUtil.init_printer());
			data.add(ESCUtil.alignLeft());
			data.add(ESCUtil.fontSizeSetBig(1));
			for(int i=0; i<crl.size(); i++){
				LF field = crl.get(i);
				if(field.LF != null ) {
					if(i==0 || i==2 
							|| field.LF.startsWith("GRAND TOTAL")
							|| field.LF.startsWith("TOTAL DR")
							|| field.LF.startsWith("BREAKDOWN")
							|| field.LF.startsWith("BY ISS")
							|| field.LF.startsWith("REPORT COMPLETE")
					)
						data.add(ESCUtil.fontSizeSetBig(4));
					else 
						data.add(ESCUtil.fontSizeSetBig(1));	
					if(field.LF.startsWith("GRAND TOTAL")
							|| field.LF.startsWith("BREAKDOWN")
							|| field.LF.startsWith("REPORT COM")) {
						data.add("      ======\n".getBytes());
					}
					data.add((field.LF+"\n").getBytes());
					
				}
			}
			data.add(ESCUtil.feedPaperCutPartial());
		} catch (Exception e) {
		}
		try {
			HardwareManager.getHM(ePOSApplication.context).writeSlowly(data, "LP1");
		} catch (Exception e) {
		}
	}
	
	// Maps '#' and the UTF-8 replacement character bytes to the printer's pound sign and spaces
	private void replacePound (byte[] dd) {
		for(int j=0; j<dd.length; j++) {
			byte b = dd[j];
			if(b==0x23)
				dd[j] = (byte) 0x9C;
			if(b==(byte) 0xEF)
				dd[j] = 0x20;
			if(b==(byte) 0xBF)
				dd[j] = 0x20;
			if(b==(byte) 0xBD)
				dd[j] = (byte) 0x9C;
		}
	}
	
	
}
