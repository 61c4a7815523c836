/*
 * Builds a gift-card deactivation request on the submit-service base. The constructor presets an
 * auth service of type DEACTIVATE and a PIN-less gift card, and later setters replace the card,
 * set a charge amount or flag manual entry. Only scannedGiftCard creates POS data, which
 * setDefaultData then attaches with a scanned entry mode.
 */
package com.valrefen.network.freeway.builders;

import com.valrefen.network.freeway.SecretString;
import com.valrefen.network.freeway.models.AuthRequestData;
import com.valrefen.network.freeway.models.AuthServiceTransType;
import com.valrefen.network.freeway.models.CardData;
import com.valrefen.network.freeway.models.CardType;
import com.valrefen.network.freeway.models.PosData;
import com.valrefen.network.freeway.models.PosEntryModeType;
import com.valrefen.network.freeway.models.PurchaseTotals;

import java.math.BigDecimal;

import lombok.NonNull;

@SuppressWarnings("WeakerAccess")
public final class DeactivateRequestBuilder extends SubmitServiceRequestBuilder<DeactivateRequestBuilder> {

	/**
	 * Shared across instances and carries only the DEACTIVATE type.
	 */
	private static final AuthRequestData DEACTIVATE_AUTH_REQUEST = AuthRequestData.builder()
			.transType(AuthServiceTransType.DEACTIVATE)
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
		if (posBuilder != null) {
			requestBuilder.pos(posBuilder.build());
		}
	}

	public DeactivateRequestBuilder() {
		requestBuilder.ccAuthService(DEACTIVATE_AUTH_REQUEST);
		requestBuilder.card(GIFT_CARD_REQUEST_NO_PIN);
	}

	/**
	 * Wraps the amount in a new PurchaseTotals that holds only chargeAmount, replacing any totals
	 * set before.
	 */
	public DeactivateRequestBuilder amount(@NonNull BigDecimal amount) {
		requestBuilder.purchaseTotals(
				PurchaseTotals.builder()
						.chargeAmount(amount)
						.build()
		);
		return this;
	}

	public DeactivateRequestBuilder pass(String pass) {
		SecretString secretPass = null;
		if (pass != null) {
			secretPass = new SecretString(pass);
		}

		// A fresh card with only type and pass, so an account number from an earlier
		// scannedGiftCard call is lost.
		CardData cardData = CardData.builder()
				.cardType(CardType.GIFT_CARD)
				.pass(secretPass).build();
		this.requestBuilder.card(cardData);
		return this;
	}

	public DeactivateRequestBuilder scannedGiftCard(String data) {
		// Only scanned requests carry the account number here, not in setDefaultData
		this.requestBuilder.card(CardData.builder()
				.cardType(CardType.GIFT_CARD)
				.accountNumber(data)
				.build());

		// Creates the POS builder if needed; calling pass afterwards keeps this scanned mode even
		// though the card no longer has the account number.
		getLocalPosBuilder().entryMode(PosEntryModeType.SCANNED);
		return this;
	}

	public DeactivateRequestBuilder forceManualEntry(boolean forceManualEntry) {
		this.devicePropsBuilder.forceManualEntry(forceManualEntry);
		return this;
	}

}
