/*
 * Holds one payment record as a mutable bean of 22 private fields, each with one getter that
 * returns it and one setter that overwrites it, with no validation, conversion or link between
 * fields. The three amount and creation values are floats that start at 0, the two flags start
 * false, and the other 17 fields are Strings that start null. All of its fields also appear, with
 * the same types, in PayResult in the pojo package, but the two classes share no code and nothing
 * here converts one into the other.
 */
package me.torvilix.epos.connect.crypto;

public class PaymentResult {

	
	private String id;
	/**
	 * A float keeps about seven significant digits, so a decimal such as 19.99 is stored as the
	 * nearest float, roughly 19.9899998, and reads back that way.
	 */
	private float amount;
	private float amount_refunded;
	/**
	 * A float holds whole numbers exactly only up to 16,777,216; near 1,700,000,000 neighbouring
	 * floats are 128 apart, so a large count stored here rounds to a multiple of 128.
	 */
	private float created;
	private String crypto_currency;
	/**
	 * Kept as text exactly as set, unlike amount, so no float rounding applies to it.
	 */
	private String crypto_amount;
	private String currency;
	/**
	 * The explicit null matches the default every object field already has.
	 */
	private String customer_id = null;
	private String data_url;
	private String payment_url;
	private String return_url;
	private String cancel_url;
	private String description;
	private boolean live_mode;
	private String metadata = null;
	private String order_id;
	private String recipient;
	private boolean refunded;
	private String status;
	private String qr_code;
	private String expired_at = null;
	private String sub_merchant_id = null;
	
	
	public String getId() {
		return id;
	}
	public float getAmount() {
		return amount;
	}
	public float getAmount_refunded() {
		return amount_refunded;
	}
	public float getCreated() {
		return created;
	}
	public String getCrypto_currency() {
		return crypto_currency;
	}
	public String getCrypto_amount() {
		return crypto_amount;
	}
	public String getCurrency() {
		return currency;
	}
	public String getCustomer_id() {
		return customer_id;
	}
	public String getData_url() {
		return data_url;
	}
	public String getPayment_url() {
		return payment_url;
	}
	public String getReturn_url() {
		return return_url;
	}
	public String getCancel_url() {
		return cancel_url;
	}
	public String getDescription() {
		return description;
	}
	public boolean getLive_mode() {
		return live_mode;
	}
	public String getMetadata() {
		return metadata;
	}
	public String getOrder_id() {
		return order_id;
	}
	public String getRecipient() {
		return recipient;
	}
	public boolean getRefunded() {
		return refunded;
	}
	public String getStatus() {
		return status;
	}
	public String getQr_code() {
		return qr_code;
	}
	public String getExpired_at() {
		return expired_at;
	}
	public String getSub_merchant_id() {
		return sub_merchant_id;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	/**
	 * Stores the value as given; negative numbers and NaN are accepted.
	 */
	public void setAmount(float amount) {
		this.amount = amount;
	}
	public void setAmount_refunded(float amount_refunded) {
		this.amount_refunded = amount_refunded;
	}
	public void setCreated(float created) {
		this.created = created;
	}
	public void setCrypto_currency(String crypto_currency) {
		this.crypto_currency = crypto_currency;
	}
	public void setCrypto_amount(String crypto_amount) {
		this.crypto_amount = crypto_amount;
	}
	public void setCurrency(String currency) {
		this.currency = currency;
	}
	public void setCustomer_id(String customer_id) {
		this.customer_id = customer_id;
	}
	public void setData_url(String data_url) {
		this.data_url = data_url;
	}
	public void setPayment_url(String payment_url) {
		this.payment_url = payment_url;
	}
	public void setReturn_url(String return_url) {
		this.return_url = return_url;
	}
	public void setCancel_url(String cancel_url) {
		this.cancel_url = cancel_url;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public void setLive_mode(boolean live_mode) {
		this.live_mode = live_mode;
	}
	public void setMetadata(String metadata) {
		this.metadata = metadata;
	}
	public void setOrder_id(String order_id) {
		this.order_id = order_id;
	}
	public void setRecipient(String recipient) {
		this.recipient = recipient;
	}
	/**
	 * Changes only the flag; amount_refunded is left as it was, and setAmount_refunded likewise
	 * leaves this flag alone.
	 */
	public void setRefunded(boolean refunded) {
		this.refunded = refunded;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public void setQr_code(String qr_code) {
		this.qr_code = qr_code;
	}
	public void setExpired_at(String expired_at) {
		this.expired_at = expired_at;
	}
	public void setSub_merchant_id(String sub_merchant_id) {
		this.sub_merchant_id = sub_merchant_id;
	}
	
	
}
