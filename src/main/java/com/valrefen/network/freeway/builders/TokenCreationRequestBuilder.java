package com.valrefen.network.freeway.builders;

import com.valrefen.network.freeway.TransactionRequest;
import com.valrefen.network.freeway.models.AuthRequestData;
import com.valrefen.network.freeway.models.AuthServiceTransType;
import com.valrefen.network.freeway.models.BillToData;
import com.valrefen.network.freeway.models.PurchaseTotals;
import com.valrefen.network.freeway.models.TokenCreationRequestData;
import com.valrefen.network.freeway.models.YesNoParam;

import java.math.BigDecimal;
import java.net.URL;

import lombok.NonNull;

/**
 * Builds a request to convert an existing credit card into secure storage, where the card can then be used by referencing
 * the token number alone.
 */
public final class TokenCreationRequestBuilder extends SubmitServiceRequestBuilder<TokenCreationRequestBuilder>
{
  /**
   * Set only by tokenCreateRequest; build() throws without it, because there is no default token
   * creation data.
   */
  private boolean requiredDataSet;

  /**
   * A token request carries a zero charge and a verify-only auth service, so the card is checked
   * without being charged.
   */
  public TokenCreationRequestBuilder()
  {
    this.requestBuilder.purchaseTotals(ZERO_DOLLARS);
    this.requestBuilder.ccAuthService(ACCOUNT_VERIFY_REQUEST);
  }

  /**
   * Copies the given request as is; the zero charge and verify defaults of the no-argument
   * constructor are not applied here.
   */
  public TokenCreationRequestBuilder(final TransactionRequest request, final URL url)
  {
    super(request, url);
  }

  @Override
  void setDefaultData()
  {
    // Runs during build(), so a missing tokenCreateRequest call shows up as an
    // IllegalStateException at that point rather than on the server.
    if (!requiredDataSet)
    {
      throw new IllegalStateException("Data required has not been set!");
    }
  }

  /**
   * Sets the {@link TokenCreationRequestData} for the request.
   *
   * @param data the token creation data of the request.
   * @return the builder for chaining calls.
   */
  public TokenCreationRequestBuilder tokenCreateRequest(@NonNull final TokenCreationRequestData data)
  {
    this.requiredDataSet = true;
    this.requestBuilder.tokenCreateService(data);
    return this;
  }

  /**
   * Sets the {@link BillToData} for the request.
   *
   * @param billTo the billing data for the request.
   * @return the builder for chaining calls.
   */
  public TokenCreationRequestBuilder billTo(@NonNull final BillToData billTo)
  {
    // Replaces the verify-only auth service with one that enables AVS, so transType VERIFY is no
    // longer set after this call.
    this.requestBuilder.ccAuthService(ENABLE_AVS_DATA).billTo(billTo);
    return this;
  }

  /**
   * Specifies whether to force manual card entry.
   *
   * @param forceManualEntry if manual entry is forced.
   * @return the builder for chaining calls.
   */
  public TokenCreationRequestBuilder forceManualEntry(final boolean forceManualEntry)
  {
    this.devicePropsBuilder.forceManualEntry(forceManualEntry);
    return this;
  }

  private static final AuthRequestData ENABLE_AVS_DATA = AuthRequestData.builder().enableAvs(YesNoParam.YES).build();
  private static final PurchaseTotals ZERO_DOLLARS = PurchaseTotals.builder().chargeAmount(BigDecimal.ZERO).build();
  private static final AuthRequestData ACCOUNT_VERIFY_REQUEST =
          AuthRequestData.builder().transType(AuthServiceTransType.VERIFY).build();
}
