package com.valrefen.network.freeway.builders;

import com.valrefen.network.freeway.FreewayConfig;
import com.valrefen.network.freeway.TransactionRequest;
import com.valrefen.network.freeway.models.CardData;
import com.valrefen.network.freeway.models.CardType;
import com.valrefen.network.freeway.models.ClientMetaData;
import com.valrefen.network.freeway.models.DeviceTransactionProperties;
import com.valrefen.network.freeway.models.InvoiceHeader;

import java.net.URL;

import lombok.NonNull;

/**
 * Base builder to aid in the construction of a request to submit transaction services.
 *
 * <code>T</code> is used to allow sub-classes to return their own type for method chaining, yet specify specific
 * fields to be set.
 */
public abstract class SubmitServiceRequestBuilder<T extends SubmitServiceRequestBuilder<T>> implements RequestBuilder
{
  /**
   * Shared constant with only the card type set to gift card; subclasses can reuse one instance
   * instead of building a new one per request.
   */
  protected static final CardData GIFT_CARD_REQUEST_NO_PIN = CardData.builder().cardType(CardType.GIFT_CARD).build();

  /**
   * Collects every request field until build(); subclasses write to it directly instead of going
   * through setters here.
   */
  final TransactionRequest.TransactionRequestBuilder requestBuilder;

  /**
   * Kept apart from requestBuilder so device properties can be changed by later calls and are only
   * attached to the request when build() runs.
   */
  protected final DeviceTransactionProperties.DeviceTransactionPropertiesBuilder devicePropsBuilder;

  URL url;

  SubmitServiceRequestBuilder()
  {
    this.requestBuilder = TransactionRequest.builder();
    this.devicePropsBuilder = DeviceTransactionProperties.builder();
  }

  /**
   * Starts from an existing request so it can be edited and resent; its device properties are
   * unpacked into devicePropsBuilder, since build() replaces them with that builder's output.
   */
  SubmitServiceRequestBuilder(final TransactionRequest request, final URL url)
  {
    this.requestBuilder = request.toBuilder();
    if (request.deviceTransactionProperties() != null)
    {
      this.devicePropsBuilder = request.deviceTransactionProperties().toBuilder();
    }
    else
    {
      this.devicePropsBuilder = DeviceTransactionProperties.builder();
    }
    this.url = url;
  }

  /**
   * Sets necessary transaction request information from the device configuration. (Terminal ID, client app version, EsKey, etc.).
   *
   * @param config the device configuration object to pull data from.
   * @return the builder for chaining calls.
   */
  public T config(final FreewayConfig config)
  {
    this.requestBuilder.terminalId(config.terminalID());
    this.requestBuilder.storeId(config.storeID());

    final ClientMetaData metaData = new ClientMetaData();
    metaData.applicationUser = config.clientAppUser();
    metaData.sellingSystemName = config.clientSellingSystem();
    metaData.sellingSystemVersion = config.clientSellingSystemVersion();
    metaData.sellingSystemMiddlewareName = config.clientSellingMiddleware();
    metaData.sellingSystemMiddlewareVersion = config.clientSellingMiddlewareVersion();
    this.requestBuilder.clientMetaData(metaData);

    // A null EsKey leaves any value already on the builder in place, which matters when editing a
    // copied request.
    if (config.esKey() != null)
    {
      this.requestBuilder.esKey(config.esKey());
    }

    // Overwrites any URL passed to the copying constructor.
    this.url = config.freewayServiceUrl();

    return getThis();
  }

  /**
   * Sets the clerk ID for the transaction.
   *
   * @param clerkId the clerkId to set.
   * @return the builder for chaining calls.
   */
  public T clerkId(final String clerkId)
  {
    this.requestBuilder.clerkId(clerkId);
    return getThis();
  }

  /**
   * Sets the comments for the transaction.
   *
   * @param comments the comments to set.
   * @return the builder for chaining calls.
   */
  public T comments(final String comments)
  {
    this.requestBuilder.comments(comments);
    return getThis();
  }

  /**
   * Sets a merchant generated order ID for the transaction request.
   * It is a different value than a "request ID".
   *
   * @param merchantReferenceCode the merchant's reference ID.
   * @return the builder for chaining calls.
   */
  public T merchantReferenceCode(final String merchantReferenceCode)
  {
    this.requestBuilder.merchantReferenceCode(merchantReferenceCode);
    return getThis();
  }

  /**
   * Sets an {@link InvoiceHeader} for the transaction request.
   *
   * @param invoiceHeader the invoice header used for the request.
   * @return the builder for chaining calls.
   */
  public T invoiceHeader(@NonNull final InvoiceHeader invoiceHeader)
  {
    this.requestBuilder.invoiceHeader(invoiceHeader);
    return getThis();
  }

  /**
   * Builds the final {@link TransactionRequest} instance.
   *
   * @return the final request instance, ready to be used.
   */
  @Override
  public TransactionRequest build()
  {
    // Device properties must be attached first; setDefaultData runs next so subclasses can fill in
    // or check fields just before the final build.
    this.requestBuilder.deviceTransactionProperties(devicePropsBuilder.build());
    this.setDefaultData();
    return this.requestBuilder.build();
  }

  @Override
  public URL url()
  {
    return this.url;
  }

  /**
   * Unchecked cast; it is only correct while every subclass passes itself as T.
   */
  private T getThis()
  {
    return (T) this;
  }

  void setDefaultData()
  {
    // Do nothing by default. Override this if the request builder can have default values set, such as the request type.
  }
}
