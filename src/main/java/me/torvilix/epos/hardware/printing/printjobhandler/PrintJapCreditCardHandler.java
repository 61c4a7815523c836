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
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.hardware.ingenico.data.CardCancelled;
import me.torvilix.epos.hardware.ingenico.data.CreditCardReceipt;
import me.torvilix.epos.hardware.ingenico.data.LF;

public class PrintJapCreditCardHandler implements IPrintJobHandler{
	
	public static DateFormat DDF = new SimpleDateFormat("EEE dd/MM/yy HH:mm a");
	
	private String encoding = "BIG5";;
	@Override
	public void handle(Object jobData) {
		if("JPY".equalsIgnoreCase(ePOSApplication.currency.getCode())){
			encoding = "SHIFT_JIS";
		}
		if(jobData instanceof CreditCardReceipt){
			printCR((CreditCardReceipt)jobData);
		}else if(jobData instanceof CardCancelled) {
			printCardCancel();
		}
	}
	
	
	
	void printCRDetail(List<LF> detail){
		 List<byte[]> output = new ArrayList<>();
		 try {
			
			 ByteArrayOutputStream outputStream = new ByteArrayOutputStream( );
			 output.add(ESCUtil.init_printer());
			 output.add("\u001ba\u0001".getBytes());
			 
			 for(int i=0;i<detail.size();i++){
				 LF l = detail.get(i);
				 if(l.getID()==null || "18".equalsIgnoreCase(l.getID())){
					 output.add(ESCUtil.alignCenter());
					 if(l.LF!=null){
						 output.add((l.LF+"\n").getBytes(encoding));
					 }else {
						 output.add(("\n").getBytes(encoding));
					 }
				 }else {
					 output.add(ESCUtil.alignCenter());
					 if(l.LF!=null){
						 output.add((l.LF+"\n").getBytes(encoding));
					 }else {
						 output.add(("\n").getBytes(encoding));
					 }
				 }
			 }
			 output.add(("\n").getBytes());
			 output.add(("\n").getBytes());
			 output.add(("\n").getBytes());
			 output.add(("\n").getBytes());
			 output.add(("\n").getBytes());

	     } catch (Exception e) {
	     }

		
		 try {
		    HardwareManager.getHM(ePOSApplication.context).writeSlowly(output, "LP1");
		} catch(Exception e){
			}
	}
	
	
	
	
	private void printCR(CreditCardReceipt cr){
		
		List<LF> merchant = cr.merchant;
		if(merchant!=null && merchant.size()>0){
			if("MERCHANT NAME".equalsIgnoreCase(cr.merchant.get(0).ID_NAME)){
				List<LF> merch = cr.merchant;
				if(merch!=null && merch.size()>0){
					printCRDetail(cr.merchant);
				}
				List<LF> cust = cr.customer;
				if(cust!=null && cust.size()>0){
					printCRDetail(cr.customer);
				}
			}else{
				printCRDetail(cr.merchant);
			}
		}else {
			 List<LF> cust = cr.customer;
				if(cust!=null && cust.size()>0){
					printCRDetail(cr.customer);
				}
		}
				
		
	}
	
	
	private void printCardCancel(){
		List<byte[]> output = new ArrayList<>();
	       
		 try {
			
			 ByteArrayOutputStream outputStream = new ByteArrayOutputStream( );
			 output.add(ESCUtil.init_printer());
			 output.add("\u001ba\0".getBytes());
			 output.add(("\n").getBytes());
			 output.add(("\n").getBytes());
			 output.add(ESCUtil.boldOff());
			 output.add(ESCUtil.fontSizeSetBig(4));
			 output.add(ESCUtil.alignLeft());
			 output.add((StringUtil.leftAdjust("-", 21, "-")+"\n").getBytes());
			 output.add(ESCUtil.alignCenter());
			 output.add((DDF.format(new Date())+"\n").getBytes());
			 output.add(ESCUtil.fontSizeSetBig(4));
			 output.add(ESCUtil.alignCenter());
			 output.add(("CREDIT CARD CANCELLED\n").getBytes());
			 output.add(ESCUtil.alignLeft());
			 output.add((StringUtil.leftAdjust("-", 21, "-")+"\n").getBytes());
			 output.add(("\n").getBytes());
			 output.add(("\n").getBytes());
			 output.add(("\n").getBytes());
			 output.add(ESCUtil.feedPaperCutPartial());
		     outputStream.toByteArray();
			
			
		     
	     } catch (Exception e) {
	     }

		
		   try {
		       HardwareManager.getHM(ePOSApplication.context).writeSlowly(output, "LP1");
		       } catch(Exception e){}
		
	}
}
