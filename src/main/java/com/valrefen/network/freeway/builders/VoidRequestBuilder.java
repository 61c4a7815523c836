package com.valrefen.network.freeway.builders;

import com.valrefen.network.freeway.TransactionRequest;
import com.valrefen.network.freeway.models.AutoRentalData;
import com.valrefen.network.freeway.models.BillToData;
import com.valrefen.network.freeway.models.HealthcareData;
import com.valrefen.network.freeway.models.HotelData;
import com.valrefen.network.freeway.models.NetworkData;
import com.valrefen.network.freeway.models.PosData;
import com.valrefen.network.freeway.models.RestaurantData;
import com.valrefen.network.freeway.models.VoidRequestData;

import java.net.URL;

import lombok.NonNull;

/**
 * Builds a void request.
 */
public final class VoidRequestBuilder extends SubmitServiceRequestBuilder<VoidRequestBuilder>
{
  /**
   * Tracks whether voidRequest was called; if it was not, build() supplies basic void data instead
   * of failing.
   */
  private boolean requiredDataSet;

  /**
   * Nothing is preset; the original request ID and config must be supplied through requestId and
   * config or copyConfigAndUrlData.
   */
  public VoidRequestBuilder()
  {
  }

  /**
   * When editing a copied request this flag starts false, so build() still replaces the copied
   * void service with basic data unless voidRequest is called again.
   */
  public VoidRequestBuilder(final TransactionRequest request, final URL url)
  {
    super(request, url);
  }

  @Override
  void setDefaultData()
  {
    // Default is a basic void, so a void only needs the original request ID and config to be
    // built.
    if (!requiredDataSet)
    {
      voidRequest(VoidRequestData.basic());
    }
  }

  /**
   * Sets the {@link VoidRequestData} for this request.
   *
   * @param data the void request data for this request.
   * @return the builder for chaining calls.
   */
  public VoidRequestBuilder voidRequest(@NonNull final VoidRequestData data)
  {
    this.requiredDataSet = true;
    this.requestBuilder.voidService(data);
    return this;
  }

  /**
   * Sets the Request ID of the original transaction that is being voided.
   *
   * @param requestId the original request ID.
   * @return the builder for chaining calls.
   */
  public VoidRequestBuilder requestId(@NonNull final String requestId)
  {
    this.requestBuilder.orderRequestId(requestId);
    return this;
  }

  /**
   * Sets {@link NetworkData} for the request.
   *
   * @param networkData the network data for this request.
   * @return the builder for chaining calls.
   */
  public VoidRequestBuilder networkData(final NetworkData networkData)
  {
    this.requestBuilder.networkData(networkData);
    return this;
  }

  /**
   * Sets a {@link BillToData} for the request.
   *
   * @param billTo the billing data for the request.
   * @return the builder for chaining calls.
   */
  public VoidRequestBuilder billTo(@NonNull final BillToData billTo)
  {
    this.requestBuilder.billTo(billTo);
    return this;
  }

  /**
   * Sets {@link HotelData} for the request.
   *
   * @param hotelData the hotel data for the request.
   * @return the builder for chaining calls.
   */
  public VoidRequestBuilder hotelData(@NonNull final HotelData hotelData)
  {
    this.requestBuilder.hotelData(hotelData);
    return this;
  }

  /**
   * Sets {@link AutoRentalData} for the request.
   *
   * @param autoRentalData the auto rental data for the request.
   * @return the builder for chaining calls.
   */
  public VoidRequestBuilder autoRentalData(@NonNull final AutoRentalData autoRentalData)
  {
    this.requestBuilder.autoRentalData(autoRentalData);
    return this;
  }

  /**
   * Sets {@link RestaurantData} for the request.
   *
   * @param restaurantData the restaurant data for the request.
   * @return the builder for chaining calls.
   */
  public VoidRequestBuilder restaurantData(@NonNull final RestaurantData restaurantData)
  {
    this.requestBuilder.restaurantData(restaurantData);
    return this;
  }

  /**
   * Sets {@link HealthcareData} for the request.
   *
   * @param healthcareData the healthcare data for the request.
   * @return the builder for chaining calls.
   */
  public VoidRequestBuilder healthcareData(@NonNull final HealthcareData healthcareData)
  {
    this.requestBuilder.healthcareData(healthcareData);
    return this;
  }

  /**
   * Sets the EMV chip data for the request.
   *
   * @param chipData the data retrieved from the chip reader.
   * @return the builder for chaining calls.
   */
  public VoidRequestBuilder chipData(final String chipData)
  {
    // Replaces the whole POS data object, so only the chip data is sent in it.
    this.requestBuilder.pos(PosData.builder().chipData(chipData).build());
    return this;
  }

  /**
   * Copies the terminal, store, merchant reference and client metadata of the given request, and the URL, to this
   * builder instance.
   *
   * @param request the original transaction request for which this is void request.
   * @param url the URL of the freeway payment service.
   * @return the builder for chaining calls.
   */
  public VoidRequestBuilder copyConfigAndUrlData(@NonNull final TransactionRequest request, @NonNull final URL url)
  {
    this.requestBuilder.terminalId(request.terminalId());
    this.requestBuilder.storeId(request.storeId());
    this.requestBuilder.merchantReferenceCode(request.merchantReferenceCode());
    this.requestBuilder.clientMetaData(request.clientMetaData());
    this.url = url;
    return this;
  }
}
