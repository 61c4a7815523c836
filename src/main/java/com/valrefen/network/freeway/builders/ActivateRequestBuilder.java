/*
 * Builds a gift-card activation request on the submit-service base. The constructor presets an
 * ACTIVATE credit service and a PIN-less gift card, and the chained setters then replace the card,
 * set the totals or set device flags. Each card setter builds a whole new card, so whichever of
 * pass or scannedGiftCard runs last wins.
 */
package com.valrefen.network.freeway.builders;

import com.valrefen.network.freeway.SecretString;
import com.valrefen.network.freeway.models.CardData;
import com.valrefen.network.freeway.models.CardType;
import com.valrefen.network.freeway.models.CreditRequestData;
import com.valrefen.network.freeway.models.CreditServiceTransType;
import com.valrefen.network.freeway.models.PosData;
import com.valrefen.network.freeway.models.PosEntryModeType;
import com.valrefen.network.freeway.models.PurchaseTotals;

import java.math.BigDecimal;

import lombok.NonNull;

@SuppressWarnings("WeakerAccess")
public final class ActivateRequestBuilder extends SubmitServiceRequestBuilder<ActivateRequestBuilder> {

	/**
	 * Built once and shared by every instance; it carries only the transaction type.
	 */
	private static final CreditRequestData ACTIVATE_CREDIT_REQUEST = CreditRequestData.builder()
			.transType(CreditServiceTransType.ACTIVATE)
			.build();

	private PosData.PosDataBuilder posBuilder;

	PosData.PosDataBuilder getLocalPosBuilder() {
		if (posBuilder == null) {
			posBuilder = PosData.builder();
		}
		return posBuilder;
	}

	@Override
	void setDefaultData() {
		// posBuilder stays null unless scannedGiftCard ran, so a request with no scanned card gets
		// no POS data from here.
		if (posBuilder != null) {
			requestBuilder.pos(posBuilder.build());
		}
	}

	public ActivateRequestBuilder() {
		requestBuilder.ccCreditService(ACTIVATE_CREDIT_REQUEST);
		requestBuilder.card(GIFT_CARD_REQUEST_NO_PIN);
	}

	public ActivateRequestBuilder amount(@NonNull BigDecimal amount) {
		requestBuilder.purchaseTotals(
				PurchaseTotals.builder()
						.chargeAmount(amount)
						.build()
		);
		return this;
	}

	public ActivateRequestBuilder pass(String pass) {
		SecretString secretPass = null;
		if (pass != null) {
			secretPass = new SecretString(pass);
		}

		// Builds a card with only type and pass, so an account number set earlier by
		// scannedGiftCard is dropped; a null pass leaves the pass unset rather than failing.
		CardData cardData = CardData.builder()
				.cardType(CardType.GIFT_CARD)
				.pass(secretPass).build();
		this.requestBuilder.card(cardData);
		return this;
	}

	public ActivateRequestBuilder scannedGiftCard(String data) {
		// Only scanned requests carry the account number here, not in setDefaultData
		this.requestBuilder.card(CardData.builder()
				.cardType(CardType.GIFT_CARD)
				.accountNumber(data)
				.build());

		getLocalPosBuilder().entryMode(PosEntryModeType.SCANNED);
		return this;
	}

	public ActivateRequestBuilder forceManualEntry(boolean forceManualEntry) {
		this.devicePropsBuilder.forceManualEntry(forceManualEntry);
		return this;
	}

}
