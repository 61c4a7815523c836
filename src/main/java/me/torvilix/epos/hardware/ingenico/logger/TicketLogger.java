/*
 * Writes card-payment receipts as text files under an external-storage folder. Each logTicket call
 * creates a new file and writes the customer copy, then the merchant copy. For each copy it writes
 * a formatted rendering via printCRDetail, then a raw JSON dump of the same lines via
 * printLFDetail. The constructor creates the folder, so it must run first; both helpers write into
 * the writer that logTicket owns and closes.
 */
package me.torvilix.epos.hardware.ingenico.logger;

import android.os.Environment;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

import me.torvilix.epos.StringUtil;
import me.torvilix.epos.Version;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.hardware.ingenico.data.CreditCardReceipt;
import me.torvilix.epos.hardware.ingenico.data.LF;

public class TicketLogger {
	private static final String WORKING_FOLDER = Environment.getExternalStorageDirectory()+"/cardticket/";
	
	private static final DateFormat timestampFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");

	/**
	 * Creates the folder once if it is absent; mkdir makes only the final directory level.
	 */
	public TicketLogger() {
		File folder = new File(WORKING_FOLDER);
		if (!folder.exists())
		{
			folder.mkdir();
		}
	}
	public void logTicket(Order original, CreditCardReceipt r)
	{
    	try
		{
			// Order 42 on terminal T1 gives a name like
			// sales-<site>-<store>-T1-42-<version>-<yyyyMMddHHmmssSSS>.txt, so each call writes a
			// fresh file.
			String fileName = WORKING_FOLDER + "sales" +
					"-" + ePOSApplication.WBO_SITE_NAME + "-" + ePOSApplication.WBO_STORE_NUMBER + "-" + ePOSApplication.termID + "-" + original.id+
					"-" + Version.getVersion()+"-" +
					timestampFormat.format(System.currentTimeMillis()) + ".txt";
			
			
			FileWriter writer = new FileWriter(fileName);
			// A copy with no lines is skipped entirely, including its title.
			if(r.customer.size()>0){
				printCRDetail(writer, r.customer, "CUSTOMER COPY"+" CHK#"+original.id);
				writer.append("\n");
				printLFDetail(writer, r.customer, "CUSTOMER COPY"+" CHK#"+original.id);
			}
			
			if(r.merchant.size()>0){
				printCRDetail(writer, r.merchant, "MERCHANT COPY"+" CHK#"+original.id);
				writer.append("\n");
				printLFDetail(writer, r.merchant, "MERCHANT COPY"+" CHK#"+original.id);
			}

			writer.append("\n");

			writer.close();

		} catch (IOException e)
		{
			e.printStackTrace();
		}

	}

	void printCRDetail(FileWriter buf, List<LF> list, String boxtitle)
	{
		try
		{
			buf.write(boxtitle+"\n\n\n");
			for(int i=0;i<list.size();i++)
			{
				LF l = list.get(i);
				String len = l.LEN;
				// Lines whose LEN is exactly "0" are markers, not text: VOIDBOX and DECLINE become
				// a 24-wide star box around the word, DLS becomes a separator, and any other
				// marker prints nothing.
				if(len!=null && "0".equalsIgnoreCase(len))
				{

					if("VOIDBOX".equalsIgnoreCase(l.LF))
					{
						buf.append(StringUtil.centerAdjust("", 24, "*")+"\n");
						buf.append("*"+StringUtil.centerAdjust("VOID",22)+"*\n");
						buf.append(StringUtil.centerAdjust("", 24, "*")+"\n");
						buf.append("\n");						
					}else if("DECLINE".equalsIgnoreCase(l.LF))
					{	
						buf.append(StringUtil.centerAdjust("", 24, "*")+"\n");
						buf.append("*"+StringUtil.centerAdjust("DECLINED",22)+"*\n");
						buf.append(StringUtil.centerAdjust("", 24, "*")+"\n");
						buf.append("\n");	

					}else if("DLS".equalsIgnoreCase(l.LF))
					{
						buf.append(StringUtil.centerAdjust("", 24, "*")+"\n");
						buf.append(""+"==========\n");
						buf.append(StringUtil.centerAdjust("", 24, "*")+"\n");
						buf.append("\n");
					}
				}else 
				{
					// Some line IDs add a blank line before the text: 16, 14 and 6 always, and 94
					// only when its text contains COPY.
					if(l.getID()!=null)
					{
						if("16".equalsIgnoreCase(l.getID())){
							buf.append("\n");
						}						
						else if("94".equalsIgnoreCase(l.getID()))
						{
							String sign = l.LF;
							if(sign!=null && sign.contains("COPY"))
								buf.append("\n");
							
						}
						else if("14".equalsIgnoreCase(l.getID())||"6".equalsIgnoreCase(l.getID()))
						{
							buf.append("\n");
						}
					}
					String str = l.LF;
					if(str!=null)
					{
						if("WRONG SIGNATURE".equalsIgnoreCase(str))
						{
							
							String prefix = "";
							// On non-handheld terminals the void box is shifted right by a prefix
							// built with StringUtil.leftAdjust.
							if(!ePOSApplication.IS_HAND_HELD)
								prefix = StringUtil.leftAdjust("", 10, " ");
							buf.append(prefix+StringUtil.centerAdjust("", 24, "*")+"\n");
							buf.append(prefix+"*"+StringUtil.centerAdjust("VOID",22)+"*\n");
							buf.append(prefix+StringUtil.centerAdjust("", 24, "*")+"\n");
							buf.append("\n");
							buf.append(l.LF+"\n");
							
						}else {
							buf.append(l.LF + "\n");
							
							// A line with ID 31 whose text contains SIGN is followed by five extra
							// newlines.
							if("31".equalsIgnoreCase(l.getID())&&l.LF.contains("SIGN"))
								buf.append("\n\n\n\n\n");							
						}
					}else
						buf.append("\n");
					// ID 5 gets a blank line after its text, but only when H is also set.
					if(l.getH()!=null&&l.getID()!=null){
						if("5".equalsIgnoreCase(l.getID())){
							buf.append("\n");
						}
					}
				}
			}
			buf.append("\n\n\n\n\n");
		} catch (Exception ex)
		{
		}
	}
	/**
	 * Each LF is serialized with fastjson and appended back to back, with no separator between
	 * objects.
	 */
	void printLFDetail(FileWriter buf,List<LF> lfs, String boxtitle)
	{

		try
		{
			buf.write(boxtitle+"\n\n\n");
			for(int i=0;i<lfs.size();i++)
			{
				LF l = lfs.get(i);
				buf.append(JSON.toJSONString(l));
			}
			buf.append("\n\n\n\n\n");
		} catch (Exception ex)
		{
		}
	}

}
