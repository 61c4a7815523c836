/*
 * One card transaction as reported, with each field bound to a capitalized JSON key. Amounts, ids,
 * dates and times stay strings. The int fields (card technology, PIN and signature indicators)
 * keep Java's default 0 when their key is absent. Modifiers and Templates are untyped Object
 * lists, so their elements are whatever the parser builds.
 */
package me.torvilix.epos.hardware.igtpv.data.report;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;

public class Transaction {
	@JSONField(name = "ATC")
	public String aTC;
	@JSONField(name = "Status")
	public String status;
	@JSONField(name = "Location")
	public String location;
	@JSONField(name = "CardTechnology")
	public int cardTechnology;
	@JSONField(name = "PinIndicator")
	public int pinIndicator;
	@JSONField(name = "Authorization")
	public String authorization;
	@JSONField(name = "PSN")
	public String pSN;
	@JSONField(name = "CardNumber")
	public String cardNumber;
	@JSONField(name = "Currency")
	public String currency;
	@JSONField(name = "CardHolder")
	public String cardHolder;
	@JSONField(name = "Modifiers")
	public ArrayList<Object> modifiers;
	@JSONField(name = "AID")
	public String aID;
	@JSONField(name = "Templates")
	public ArrayList<Object> templates;
	@JSONField(name = "SignatureIndicator")
	public int signatureIndicator;
	@JSONField(name = "CardBank")
	public String cardBank;
	/**
	 * Report2.getTID reads this from the first transaction only.
	 */
	@JSONField(name = "TerminalId")
	public String terminalId;
	@JSONField(name = "MerchantId")
	public String merchantId;
	@JSONField(name = "Amount")
	public String amount;
	@JSONField(name = "MerchantName")
	public String merchantName;
	@JSONField(name = "CardType")
	public String cardType;
	@JSONField(name = "Time")
	public String time;
	@JSONField(name = "OriginalTransactionDate")
	public String originalTransactionDate;
	@JSONField(name = "OriginalTransactionId")
	public String originalTransactionId;
	@JSONField(name = "ARC")
	public String aRC;
	@JSONField(name = "Language")
	public String language;
	@JSONField(name = "Date")
	public String date;
	@JSONField(name = "Id")
	public String id;
	@JSONField(name = "CardIssuer")
	public String cardIssuer;
	@JSONField(name = "Type")
	public String type;

}
