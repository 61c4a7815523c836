/*
 * Holds the report body: session, business unit, currency, date and time strings, the transaction
 * list and a status summary. Dates, times and transaction markers stay as raw strings, with no
 * parsing. getTID takes the terminal id from the first transaction.
 */
package me.torvilix.epos.hardware.igtpv.data.report;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;

public class Report2 {
	@JSONField(name = "Time")
	public String time;
	@JSONField(name = "LastDate")
	public String lastDate;
	@JSONField(name = "FirstTransaction")
	public String firstTransaction;
	@JSONField(name = "BusinessUnit")
	public BusinessUnit businessUnit;
	@JSONField(name = "FirstDate")
	public String firstDate;
	@JSONField(name = "Transactions")
	public ArrayList<Transaction> transactions;
	@JSONField(name = "TypeStatusReport")
	public TypeStatusReport typeStatusReport;
	@JSONField(name = "Currency")
	public String currency;
	@JSONField(name = "Session")
	public Session session;
	@JSONField(name = "Date")
	public String date;
	@JSONField(name = "LastTransaction")
	public String lastTransaction;

	/**
	 * Any exception, such as a null or empty transactions list or a null first element, yields
	 * "NIL"; a null terminalId is returned as null.
	 */
	public String getTID() {
		try{
			return transactions.get(0).terminalId;
		}catch(Exception err) {
			return "NIL";
		}
	}
}
