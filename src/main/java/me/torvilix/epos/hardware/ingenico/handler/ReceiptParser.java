/*
 * Splits a terminal receipt string into merchant and customer halves, then fills each list with
 * the LF line elements it finds, read by the Simple XML persister. Tag spellings are normalized
 * first. Any failure returns the receipt with whatever lines were already read.
 */
package me.torvilix.epos.hardware.ingenico.handler;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.torvilix.epos.hardware.ingenico.data.CreditCardReceipt;
import me.torvilix.epos.hardware.ingenico.data.LF;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.convert.AnnotationStrategy;
import org.simpleframework.xml.core.Persister;

public class ReceiptParser {
	public static CreditCardReceipt parse(String xml){
		CreditCardReceipt receipt = new CreditCardReceipt();
		try{
			AnnotationStrategy as = new AnnotationStrategy();
            Serializer serializer = new Persister(as); 
            xml = xml.replaceAll("</L>", "</LF>");
            xml = xml.replaceAll("</LF", "</LF>");
            // LO lines become LF with LEN="0", so the "<LF  LEN" pattern below matches them.
            xml = xml.replaceAll("<LO  ", "<LF  LEN=\"0\" "+" ");
            xml = xml.replaceAll("</LO>", "</LF>");
            // If "</RECEIPT" is absent, a is -1 and substring throws, so both lists stay empty.
            int a = xml.indexOf("</RECEIPT");
            String merchantContent = xml.substring(0, a-1);
            String customerContent = xml.substring(a+1);
            getXMLTagValue("LF", merchantContent, receipt.merchant, serializer);
            getXMLTagValue("LF", customerContent, receipt.customer, serializer);
            
		}catch(Exception e){
		}
		return receipt;
	} 

	public static void getXMLTagValue(String key, String xml, List<LF> l, Serializer serializer ){

      String lookfor = "<"+key+">";
      if("RECEIPT".equalsIgnoreCase(key)){
      	lookfor = "<RECEIPT  STYPE";
      }else if("LF".equalsIgnoreCase(key)){
      	lookfor = "<LF  LEN";
      }
      String endfor = "</"+key+">";
      // A lazy match runs to the nearest closing tag. Because . does not match line breaks, an
      // element that spans lines is skipped, as is one the persister cannot read.
      Pattern pattern = Pattern.compile(lookfor + "(.*?)"+endfor);  
      Matcher matcher = pattern.matcher(xml);
      while(matcher.find()){
          String tag = matcher.group();
          try{
        	  LF lf = serializer.read(LF.class, tag);
            	l.add(lf);
      	  }catch(Exception e){
      	  }
      }
	}
	
}
