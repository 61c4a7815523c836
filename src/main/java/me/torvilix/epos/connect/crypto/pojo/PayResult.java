/*
 * Holds one payment record as a mutable bean: each getter returns its field and each setter
 * overwrites it, with no checks, conversion or coupling between fields. Amounts, the creation and
 * settlement values and the time window are primitive floats that read 0 until set, flags read
 * false until set, and most other values are Strings that start null. Two nested values use the
 * empty Customer_provided_info and Sub_deposit_addresses classes. Three ArrayList fields start
 * empty and have no getter or setter, so only code in this package can reach them. No call order
 * is needed; an instance is usable straight after the implicit constructor.
 */
package me.torvilix.epos.connect.crypto.pojo;

import java.util.ArrayList;

public class PayResult {
	
	/**
	 * Starts null, as do all the object fields; the explicit = null on some fields below changes
	 * nothing.
	 */
	private String id ;
	/**
	 * Separate from amount; no code here derives one from the other, so setting one leaves the
	 * other unchanged.
	 */
	private float original_amount;
	private float amount;
	private float amount_refunded;
	/**
	 * A float holds whole numbers exactly only up to 16,777,216, so larger values round, to
	 * multiples of 128 near 1,700,000,000.
	 */
	private float created;	
	/**
	 * Kept as text; nothing here parses it into a number.
	 */
	private String cashback_rate;
	private String crypto_currency;
	private String crypto_amount;
	private String currency;
	private String customer_id = null;
	/**
	 * Package-private with no modifier, so same-package code can read or replace it directly as
	 * well as through getCustomer_provided_info and setCustomer_provided_info.
	 */
	Customer_provided_info Customer_provided_infoObject;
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
	/**
	 * Stored as a float, while remaining_time below is a String; no code here computes one from
	 * the other.
	 */
	private float time_window;
	private String remaining_time;
	private String resource_type = null;
	private String resource_id = null;
	private String resource = null;
	private String merchant_avatar_url;
	/**
	 * Reads 0 until set, which cannot be told apart from a real value of 0.
	 */
	private float settled_at;
	/**
	 * Independent of expired_at; setting either leaves the other as it was.
	 */
	private boolean expired;
	/**
	 * This flag and onchain_enabled below are stored separately and never kept in step.
	 */
	private boolean enable_onchain_payment;
	private boolean onchain_enabled;
	private String deposit_address = null;
	private String current_inbound_fund = null;
	private boolean refresh_disabled;
	/**
	 * Starts as an empty list, not null, and has no accessor, so it stays empty unless
	 * same-package code adds to it.
	 */
	ArrayList<Object> ncw_connections = new ArrayList<Object>();
	private String network_cost;
	private String defi_swap_transaction = null;
	/**
	 * Null until setSub_deposit_addresses is called; package-private like
	 * Customer_provided_infoObject.
	 */
	Sub_deposit_addresses Sub_deposit_addressesObject;
	private boolean captured;
	/**
	 * Starts empty with no accessor, like ncw_connections.
	 */
	ArrayList<Object> experimental_features = new ArrayList<Object>();
	private String payment_source;
	private String payment_type;
	private String qr_code;
	private String sub_merchant_id = null;
	private String expired_at = null;
	private String pay_later_qr_code;
	private String pay_method;
	private boolean allow_pay_later;
	/**
	 * Starts empty and is not touched by setAllow_pay_later, so the flag and the list can
	 * disagree.
	 */
	ArrayList<Object> pay_later_installments = new ArrayList<Object>();
	/**
	 * Kept as text beside the float amount; nothing here converts or compares the two.
	 */
	private String amount_in_usd;
	private String amount_in_usdc;
	
	
	public String getId() {
		return id;
	}
	public float getOriginal_amount() {
		return original_amount;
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
	public String getCashback_rate() {
		return cashback_rate;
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
	/**
	 * Returns the stored reference, which is null until setCustomer_provided_info has been called.
	 */
	public Customer_provided_info getCustomer_provided_info() {
		return Customer_provided_infoObject;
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
	/**
	 * Returns false until setLive_mode is called, the primitive default.
	 */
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
	/**
	 * Reads 0 until set; no unit is applied or checked here.
	 */
	public float getTime_window() {
		return time_window;
	}
	public String getRemaining_time() {
		return remaining_time;
	}
	public String getResource_type() {
		return resource_type;
	}
	public String getResource_id() {
		return resource_id;
	}
	public String getResource() {
		return resource;
	}
	public String getMerchant_avatar_url() {
		return merchant_avatar_url;
	}
	/**
	 * Reads 0 until setSettled_at is called.
	 */
	public float getSettled_at() {
		return settled_at;
	}
	/**
	 * Reports only the stored flag; it is not computed from expired_at or remaining_time.
	 */
	public boolean getExpired() {
		return expired;
	}
	public boolean getEnable_onchain_payment() {
		return enable_onchain_payment;
	}
	public boolean getOnchain_enabled() {
		return onchain_enabled;
	}
	public String getDeposit_address() {
		return deposit_address;
	}
	public String getCurrent_inbound_fund() {
		return current_inbound_fund;
	}
	public boolean getRefresh_disabled() {
		return refresh_disabled;
	}
	public String getNetwork_cost() {
		return network_cost;
	}
	public String getDefi_swap_transaction() {
		return defi_swap_transaction;
	}
	/**
	 * Returns null until setSub_deposit_addresses has been called.
	 */
	public Sub_deposit_addresses getSub_deposit_addresses() {
		return Sub_deposit_addressesObject;
	}
	public boolean getCaptured() {
		return captured;
	}
	public String getPayment_source() {
		return payment_source;
	}
	public String getPayment_type() {
		return payment_type;
	}
	public String getQr_code() {
		return qr_code;
	}
	public String getSub_merchant_id() {
		return sub_merchant_id;
	}
	public String getExpired_at() {
		return expired_at;
	}
	public String getPay_later_qr_code() {
		return pay_later_qr_code;
	}
	public String getPay_method() {
		return pay_method;
	}
	public boolean getAllow_pay_later() {
		return allow_pay_later;
	}
	public String getAmount_in_usd() {
		return amount_in_usd;
	}
	public String getAmount_in_usdc() {
		return amount_in_usdc;
	}
	
	/**
	 * Like every setter here, assigns without checks, so null or empty strings are stored as
	 * given.
	 */
	public void setId(String id) {
		this.id = id;
	}
	/**
	 * Leaves amount unchanged; callers that need both must set each.
	 */
	public void setOriginal_amount(float original_amount) {
		this.original_amount = original_amount;
	}
	public void setAmount(float amount) {
		this.amount = amount;
	}
	public void setAmount_refunded(float amount_refunded) {
		this.amount_refunded = amount_refunded;
	}
	/**
	 * Accepts any float, but values above 16,777,216 may already have rounded before they arrive
	 * here.
	 */
	public void setCreated(float created) {
		this.created = created;
	}
	public void setCashback_rate(String cashback_rate) {
		this.cashback_rate = cashback_rate;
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
	/**
	 * Stores the reference as given; passing null clears it.
	 */
	public void setCustomer_provided_info(Customer_provided_info customer_provided_info) {
		this.Customer_provided_infoObject = customer_provided_info;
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
	 * Changes only the flag; amount_refunded is set separately.
	 */
	public void setRefunded(boolean refunded) {
		this.refunded = refunded;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public void setTime_window(float time_window) {
		this.time_window = time_window;
	}
	public void setRemaining_time(String remaining_time) {
		this.remaining_time = remaining_time;
	}
	public void setResource_type(String resource_type) {
		this.resource_type = resource_type;
	}
	public void setResource_id(String resource_id) {
		this.resource_id = resource_id;
	}
	public void setResource(String resource) {
		this.resource = resource;
	}
	public void setMerchant_avatar_url(String merchant_avatar_url) {
		this.merchant_avatar_url = merchant_avatar_url;
	}
	public void setSettled_at(float settled_at) {
		this.settled_at = settled_at;
	}
	/**
	 * Leaves expired_at and remaining_time as they were.
	 */
	public void setExpired(boolean expired) {
		this.expired = expired;
	}
	public void setEnable_onchain_payment(boolean enable_onchain_payment) {
		this.enable_onchain_payment = enable_onchain_payment;
	}
	public void setOnchain_enabled(boolean onchain_enabled) {
		this.onchain_enabled = onchain_enabled;
	}
	public void setDeposit_address(String deposit_address) {
		this.deposit_address = deposit_address;
	}
	public void setCurrent_inbound_fund(String current_inbound_fund) {
		this.current_inbound_fund = current_inbound_fund;
	}
	public void setRefresh_disabled(boolean refresh_disabled) {
		this.refresh_disabled = refresh_disabled;
	}
	public void setNetwork_cost(String network_cost) {
		this.network_cost = network_cost;
	}
	public void setDefi_swap_transaction(String defi_swap_transaction) {
		this.defi_swap_transaction = defi_swap_transaction;
	}
	/**
	 * Stores the reference as given; passing null clears it.
	 */
	public void setSub_deposit_addresses(Sub_deposit_addresses sub_deposit_addresses) {
		this.Sub_deposit_addressesObject = sub_deposit_addresses;
	}
	public void setCaptured(boolean captured) {
		this.captured = captured;
	}
	public void setPayment_source(String payment_source) {
		this.payment_source = payment_source;
	}
	public void setPayment_type(String payment_type) {
		this.payment_type = payment_type;
	}
	public void setQr_code(String qr_code) {
		this.qr_code = qr_code;
	}
	public void setSub_merchant_id(String sub_merchant_id) {
		this.sub_merchant_id = sub_merchant_id;
	}
	public void setExpired_at(String expired_at) {
		this.expired_at = expired_at;
	}
	public void setPay_later_qr_code(String pay_later_qr_code) {
		this.pay_later_qr_code = pay_later_qr_code;
	}
	public void setPay_method(String pay_method) {
		this.pay_method = pay_method;
	}
	/**
	 * Does not add to or clear pay_later_installments.
	 */
	public void setAllow_pay_later(boolean allow_pay_later) {
		this.allow_pay_later = allow_pay_later;
	}
	public void setAmount_in_usd(String amount_in_usd) {
		this.amount_in_usd = amount_in_usd;
	}
	public void setAmount_in_usdc(String amount_in_usdc) {
		this.amount_in_usdc = amount_in_usdc;
	}
	
	
	

}
