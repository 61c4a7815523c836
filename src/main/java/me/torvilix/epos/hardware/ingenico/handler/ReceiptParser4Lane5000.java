/*
 * Reads a terminal receipt string into merchant and customer lists of LF line elements, using a
 * Jackson XML mapper built on Aalto StAX factories. Tag spellings are normalized, and the text is
 * split at the first "</RECEIPT". Each half is then scanned by regex for LF elements, which are
 * deserialized one at a time. Any exception before scanning ends the parse and returns the receipt
 * as it stands.
 */
package me.torvilix.epos.hardware.ingenico.handler;

import com.fasterxml.aalto.stax.InputFactoryImpl;
import com.fasterxml.aalto.stax.OutputFactoryImpl;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.dataformat.xml.JacksonXmlModule;
import com.fasterxml.jackson.dataformat.xml.XmlFactory;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;

import me.torvilix.epos.hardware.ingenico.data.CreditCardReceipt;
import me.torvilix.epos.hardware.ingenico.data.LF;

public class ReceiptParser4Lane5000 {

	public static CreditCardReceipt parse(String xml){
		CreditCardReceipt receipt = new CreditCardReceipt();
		try{
			XMLInputFactory inf = new InputFactoryImpl();
			XMLOutputFactory outf = new OutputFactoryImpl();
			
			XmlFactory f =new XmlFactory(inf, outf);
			
			JacksonXmlModule module = new JacksonXmlModule();
			// With wrappers off, repeated elements bind straight to list properties. Turning off
			// failure on unknown properties lets attributes that LF does not map be ignored.
			module.setDefaultUseWrapper(false);

			XmlMapper mapper = new XmlMapper(f, module);
			mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			
            xml = xml.replaceAll("</L>", "</LF>");
            xml = xml.replaceAll("</LF", "</LF>");
            xml = xml.replaceAll("<LO  ", "<LF  LEN=\"0\" "+" ");
            xml = xml.replaceAll("</LO>", "</LF>");
            // If "</RECEIPT" is absent, a is -1 and substring throws, leaving both lists empty.
            // The merchant half stops one character before the tag, and the customer half starts
            // just after its "<".
            int a = xml.indexOf("</RECEIPT");
            String merchantContent = xml.substring(0, a-1);
            String customerContent = xml.substring(a+1);
            getXMLTagValue("LF", merchantContent, receipt.merchant, mapper);
            getXMLTagValue("LF", customerContent, receipt.customer, mapper);
            
		}catch(Exception e){
		}
		return receipt;
	} 

	public static void getXMLTagValue(String key, String xml, List<LF> l, XmlMapper mapper ){

      String lookfor = "<"+key+">";
      if("RECEIPT".equalsIgnoreCase(key)){
      	lookfor = "<RECEIPT  STYPE";
      }else if("LF".equalsIgnoreCase(key)){
      	// Matches LF elements whose opening tag begins "<LF ID" with one space. Elements written
      	// as "<LF  LEN", including rewritten LO lines, do not match.
      	lookfor = "<LF ID";
      }
      String endfor = "</"+key+">";
      Pattern pattern = Pattern.compile(lookfor + "(.*?)"+endfor);  
      Matcher matcher = pattern.matcher(xml);
      while(matcher.find()){
          String tag = matcher.group();
          try{
        	  // Each matched element is read on its own; one that fails to bind is skipped and the
        	  // scan continues.
        	  LF lf = mapper.readValue(tag, LF.class);
            	l.add(lf);
      	  }catch(Exception e){
      	  }
      }
	}
	
}
