/*
 * Check summary read from or written to XML by Jackson under the root element CHECK, with each
 * public field mapped by its name.
 */
package me.torvilix.epos.data;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

@JacksonXmlRootElement(localName="CHECK")
public class Check {
    public Long CHECK_NUMBER;

    public String TABLE_NUMBER;
    
    public String EMPLOYEE_ID;
    
    public String EMPLOYEE_FNAME;
    
    public String EMPLOYEE_LNAME;
    
    public Long GUESTS;
    
 
    public String IN_USE;
 
    public Double TRANS_AMT;
    

	/**
	 * Builds a single-line text dump of every field for logging; null fields print as "null".
	 */
	public String debug(){
		return "CHECK_NUMBER:"+CHECK_NUMBER+" TABLE_NUMBER:"+TABLE_NUMBER+" EMPLOYEE_ID:"+EMPLOYEE_ID+" FNAME:"+EMPLOYEE_FNAME+" LNAME:"+EMPLOYEE_LNAME+" GUESTS:"+GUESTS+" IN_USE"+IN_USE+" TRANS_AMT:"+TRANS_AMT;
	}
	
}
