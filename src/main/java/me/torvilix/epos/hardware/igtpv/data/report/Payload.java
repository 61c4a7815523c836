/*
 * Groups the session, the report body (a Report2) and the merchant that together make up an
 * operation's payload.
 */
package me.torvilix.epos.hardware.igtpv.data.report;

import com.alibaba.fastjson.annotation.JSONField;

public class Payload {
	@JSONField(name = "Session")
	public Session session;
	@JSONField(name = "Report")
	public Report2 report;
	@JSONField(name = "Merchant")
	public Merchant merchant;
}
