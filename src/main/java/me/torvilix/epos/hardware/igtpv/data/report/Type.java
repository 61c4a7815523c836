/*
 * One entry of a status report, where one or more of the five kinds may be set. getTD reduces the
 * entry to a single TypeDetail, so callers need not know which kind is present.
 */
package me.torvilix.epos.hardware.igtpv.data.report;

import com.alibaba.fastjson.annotation.JSONField;

public class Type {
	@JSONField(name = "PreauthorizationUpdate")
	public PreauthorizationUpdate preauthorizationUpdate;
	@JSONField(name = "PreauthorizationConfirmation")
	public PreauthorizationConfirmation preauthorizationConfirmation;
	@JSONField(name = "Preauthorization")
	public Preauthorization preauthorization;
	@JSONField(name = "Refund")
	public Refund refund;
	@JSONField(name = "Payment")
	public Payment payment;
	/**
	 * Checks preauthorization, payment, refund, preauthorizationConfirmation and
	 * preauthorizationUpdate in that order, and the first non-null one wins. Its name is the
	 * class's simple name, e.g. "Refund". An entry with both payment and refund yields Payment's
	 * values. Returns null when all five are null.
	 */
	public TypeDetail getTD() {
		if(this.preauthorization != null) {
			return new TypeDetail(preauthorization.indexes,preauthorization.quantity,preauthorization.amount,preauthorization.getClass().getSimpleName());
		}
		if(this.payment != null) {
			return new TypeDetail(payment.indexes,payment.quantity,payment.amount,payment.getClass().getSimpleName());
		}
		if(this.refund != null) {
			return new TypeDetail(refund.indexes,refund.quantity,refund.amount,refund.getClass().getSimpleName());
		}
		if(this.preauthorizationConfirmation != null) {
			return new TypeDetail(preauthorizationConfirmation.indexes,preauthorizationConfirmation.quantity,preauthorizationConfirmation.amount,preauthorizationConfirmation.getClass().getSimpleName());
		}
		if(this.preauthorizationUpdate != null) {
			return new TypeDetail(preauthorizationUpdate.indexes,preauthorizationUpdate.quantity,preauthorizationUpdate.amount,preauthorizationUpdate.getClass().getSimpleName());
		}
		return null;
	}
}
