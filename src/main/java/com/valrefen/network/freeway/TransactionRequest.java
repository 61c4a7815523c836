/*
 * Maps one transaction request to XML with the Simple framework: the root element is Submit, and
 * every populated field is written as a child of a single nested request element. Instances are
 * built through a Lombok builder whose hand-written overloads wrap the store and terminal IDs in
 * MaskedString and the key in SecretString. Setters for card, POS, network, offline and DCC
 * payment data let callers change those parts after the request is built. getLast4OfScannedAccount
 * combines the POS entry mode with the card's raw account number.
 */
package com.valrefen.network.freeway;

import com.valrefen.network.freeway.models.AdminRequestData;
import com.valrefen.network.freeway.models.AuthRequestData;
import com.valrefen.network.freeway.models.AutoRentalData;
import com.valrefen.network.freeway.models.BillToData;
import com.valrefen.network.freeway.models.CaptureRequestData;
import com.valrefen.network.freeway.models.CardData;
import com.valrefen.network.freeway.models.ClientMetaData;
import com.valrefen.network.freeway.models.CreditRequestData;
import com.valrefen.network.freeway.models.DccPaymentRequestData;
import com.valrefen.network.freeway.models.DccRateRequestData;
import com.valrefen.network.freeway.models.DeviceTransactionProperties;
import com.valrefen.network.freeway.models.Discount;
import com.valrefen.network.freeway.models.EodRequestData;
import com.valrefen.network.freeway.models.FleetData;
import com.valrefen.network.freeway.models.FollowupRequestData;
import com.valrefen.network.freeway.models.HealthcareData;
import com.valrefen.network.freeway.models.HotelData;
import com.valrefen.network.freeway.models.IIndustryRequest;
import com.valrefen.network.freeway.models.InquiryRequestData;
import com.valrefen.network.freeway.models.InvoiceHeader;
import com.valrefen.network.freeway.models.LineItem;
import com.valrefen.network.freeway.models.MerchantDefinedData;
import com.valrefen.network.freeway.models.NetworkData;
import com.valrefen.network.freeway.models.OfflineControl;
import com.valrefen.network.freeway.models.PosData;
import com.valrefen.network.freeway.models.PosEntryModeType;
import com.valrefen.network.freeway.models.PromoServiceRequestData;
import com.valrefen.network.freeway.models.PurchaseTotals;
import com.valrefen.network.freeway.models.RestaurantData;
import com.valrefen.network.freeway.models.ShipFromData;
import com.valrefen.network.freeway.models.ShipToData;
import com.valrefen.network.freeway.models.Tax;
import com.valrefen.network.freeway.models.TokenCreationRequestData;
import com.valrefen.network.freeway.models.VoidRequestData;

import java.util.ArrayList;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;

/**
 * The no-argument constructor gives the XML reader an empty instance to fill, and toBuilder lets a
 * caller copy an existing request and change some fields. Because of fluent accessors, getters
 * take the field's own name, for example card() rather than getCard(). With strict = false,
 * elements in incoming XML that match no field are ignored instead of failing the read.
 */
@AllArgsConstructor
@Builder(toBuilder = true, builderClassName = "TransactionRequestBuilder")
@Root(name = "Submit", strict = false)
@NoArgsConstructor
@Getter
@Accessors(fluent = true)
public final class TransactionRequest {

  /**
   * Static final makes this one constant shared by all instances, so neither the builder nor the
   * constructors can set it.
   */
  @Attribute(required = false)
  private static final String xmlns = "http://freeway.valrefen.com/";

  /**
   * The path request[1] places each element under the first request child of Submit, so all fields
   * share one wrapper element rather than each getting its own.
   */
  @Element(name = "deviceTransactionProperties", required = false)
  @Path(value = "request[1]")
  private DeviceTransactionProperties deviceTransactionProperties;

  /**
   * Stored as MaskedString; the builder overloads wrap plain strings, so callers may pass either a
   * raw value or an already wrapped one.
   */
  @Element(name = "storeId", required = false)
  @Path(value = "request[1]")
  private MaskedString storeId;

  @Element(name = "terminalId", required = false)
  @Path(value = "request[1]")
  private MaskedString terminalId;

  /**
   * Held as SecretString; all three builder overloads for esKey end up storing this type.
   */
  @Element(name = "esKey", required = false)
  @Path(value = "request[1]")
  private SecretString esKey;

  @Element(name = "clerkId", required = false)
  @Path(value = "request[1]")
  private String clerkId;

  /**
   * Public, unlike the other fields, so it can be assigned directly outside the builder. Its XML
   * name is spelled clientMetadata with a lowercase d, which differs from the Java field name.
   */
  @Element(name = "clientMetadata", required = false)
  @Path(value = "request[1]")
  public ClientMetaData clientMetaData;

  @Element(name = "comments", required = false)
  @Path(value = "request[1]")
  private String comments;

  @Element(name = "merchantReferenceCode", required = false)
  @Path(value = "request[1]")
  private String merchantReferenceCode;

  @Element(name = "merchantBatchId", required = false)
  @Path(value = "request[1]")
  private String merchantBatchId;

  /**
   * The Java name ends in Id, but the XML element is orderRequestID, so renaming one side does not
   * rename the other.
   */
  @Element(name = "orderRequestID", required = false)
  @Path(value = "request[1]")
  private String orderRequestId;

  /**
   * Each service block is optional and is written only when set.
   */
  @Element(name = "ccAuthService", required = false)
  @Path(value = "request[1]")
  private AuthRequestData ccAuthService;

  @Element(name = "ccCaptureService", required = false)
  @Path(value = "request[1]")
  private CaptureRequestData ccCaptureService;

  @Element(name = "ccCreditService", required = false)
  @Path(value = "request[1]")
  private CreditRequestData ccCreditService;

  @Element(name = "inquiryService", required = false)
  @Path(value = "request[1]")
  private InquiryRequestData inquiryService;

  @Element(name = "voidService", required = false)
  @Path(value = "request[1]")
  private VoidRequestData voidService;

  @Element(name = "ccFollowupService", required = false)
  @Path(value = "request[1]")
  private FollowupRequestData ccFollowupService;

  @Element(name = "billTo", required = false)
  @Path(value = "request[1]")
  private BillToData billTo;

  @Element(name = "card", required = false)
  @Path(value = "request[1]")
  private CardData card;

  @Element(name = "invoiceHeader", required = false)
  @Path(value = "request[1]")
  private InvoiceHeader invoiceHeader;

  @Element(name = "pos", required = false)
  @Path(value = "request[1]")
  private PosData pos;

  @Element(name = "purchaseTotals", required = false)
  @Path(value = "request[1]")
  private PurchaseTotals purchaseTotals;

  @Element(name = "promoService", required = false)
  @Path(value = "request[1]")
  private PromoServiceRequestData promoService;

  @Element(name = "tokenCreateService", required = false)
  @Path(value = "request[1]")
  private TokenCreationRequestData tokenCreateService;

  /**
   * A null list is left out of the output because required is false; a non-null list is written as
   * an items element wrapping one entry per LineItem.
   */
  @ElementList(name = "items", required = false)
  @Path(value = "request[1]")
  private ArrayList<LineItem> items;

  /**
   * Declared as an interface, so the concrete industry class assigned here decides what the
   * element contains.
   */
  @Element(name = "industryRequest", required = false)
  @Path(value = "request[1]")
  private IIndustryRequest industryRequest;

  @Element(name = "shipFrom", required = false)
  @Path(value = "request[1]")
  private ShipFromData shipFrom;

  @Element(name = "shipTo", required = false)
  @Path(value = "request[1]")
  private ShipToData shipTo;

  @Element(name = "autoRentalData", required = false)
  @Path(value = "request[1]")
  private AutoRentalData autoRentalData;

  @Element(name = "fleetData", required = false)
  @Path(value = "request[1]")
  private FleetData fleetData;

  @Element(name = "healthcareData", required = false)
  @Path(value = "request[1]")
  private HealthcareData healthcareData;

  @Element(name = "hotelData", required = false)
  @Path(value = "request[1]")
  private HotelData hotelData;

  @Element(name = "merchantDefinedData", required = false)
  @Path(value = "request[1]")
  private MerchantDefinedData merchantDefinedData;

  @ElementList(name = "invoiceDiscountDetail", required = false)
  @Path(value = "request[1]")
  private ArrayList<Discount> invoiceDiscountDetail;

  @Element(name = "restaurantData", required = false)
  @Path(value = "request[1]")
  private RestaurantData restaurantData;

  @ElementList(name = "taxDetail", required = false)
  @Path(value = "request[1]")
  private ArrayList<Tax> taxDetail;

  @Element(name = "networkData", required = false)
  @Path(value = "request[1]")
  private NetworkData networkData;

  @Element(name = "offlineControl", required = false)
  @Path(value = "request[1]")
  private OfflineControl offlineControl;

  @Element(name = "adminService", required = false)
  @Path(value = "request[1]")
  private AdminRequestData adminService;

  /**
   * The field name differs from its XML name dcc, and the next field maps to dccService; match on
   * the element names when reading the XML.
   */
  @Element(name = "dcc", required = false)
  @Path(value = "request[1]")
  private DccPaymentRequestData dccPaymentRequestData;

  @Element(name = "dccService", required = false)
  @Path(value = "request[1]")
  private DccRateRequestData dccRateRequestData;

  @Element(name = "eodService", required = false)
  @Path(value = "request[1]")
  private EodRequestData eodService;

  /**
   * Replaces the card on an already built request, which is otherwise reachable only through the
   * builder or the all-arguments constructor.
   */
  public void setCard(final CardData card) {
    this.card = card;
  }

  /**
   * Lombok completes this class with the methods for every other field; because methods named
   * esKey, storeId and terminalId are declared here, Lombok generates none of its own for them.
   */
  public static class TransactionRequestBuilder{
    /**
     * A String argument selects this overload over the CharSequence one because it is the more
     * specific type; both wrap the value in a new SecretString.
     */
    public TransactionRequestBuilder esKey(final String esKey) {
      this.esKey = new SecretString(esKey);
      return this;
    }

    public TransactionRequestBuilder esKey(final CharSequence esKey) {
      this.esKey = new SecretString(esKey);
      return this;
    }

    /**
     * An already wrapped key is stored as given, without wrapping it again.
     */
    public TransactionRequestBuilder esKey(final SecretString esKey) {
      this.esKey = esKey;
      return this;
    }

    /**
     * Same pattern as esKey, but wrapping in MaskedString.
     */
    public TransactionRequestBuilder storeId(final String storeId) {
      this.storeId = new MaskedString(storeId);
      return this;
    }

    public TransactionRequestBuilder storeId(final CharSequence storeId) {
      this.storeId = new MaskedString(storeId);
      return this;
    }

    public TransactionRequestBuilder storeId(final MaskedString storeId) {
      this.storeId = storeId;
      return this;
    }

    /**
     * Same three-overload pattern as storeId.
     */
    public TransactionRequestBuilder terminalId(final String terminalId) {
      this.terminalId = new MaskedString(terminalId);
      return this;
    }

    public TransactionRequestBuilder terminalId(final CharSequence terminalId) {
      this.terminalId = new MaskedString(terminalId);
      return this;
    }

    public TransactionRequestBuilder terminalId(final MaskedString terminalId) {
      this.terminalId = terminalId;
      return this;
    }
  }

  /**
   * Gets the last four digits of a scanned card
   * @return the last four digits of a card typed as a String
   */
  public String getLast4OfScannedAccount() {
    // Only a POS block whose entry mode is SCANNED yields digits; a null POS or any other mode
    // returns the empty string. In the scanned case, card and its account number are used with no
    // null check, so both must be set.
    if (pos != null && pos.entryMode() == PosEntryModeType.SCANNED) {
      String acctNumber = card.accountNumber().getRawValue();
      // A value shorter than five characters is returned whole, for example "123" gives "123".
      // Longer values keep the last four, for example "123456789" has length 9, substring(5) gives
      // "6789".
      if (acctNumber.length() < 5) {
        return acctNumber;
      }
      return acctNumber.substring(acctNumber.length() - 4);
    }
    return "";
  }

  /**
   * Like setCard, these setters change a built request in place; to leave the original unchanged,
   * use toBuilder instead.
   */
  public void setPos(final PosData pos) {
    this.pos = pos;
  }

  public void setNetworkData(final NetworkData networkData) {
    this.networkData = networkData;
  }

  public void setOfflineControl(final OfflineControl offlineControl) {
    this.offlineControl = offlineControl;
  }

  public void setDccPaymentRequestData(DccPaymentRequestData dccPaymentRequestData) {
    this.dccPaymentRequestData = dccPaymentRequestData;
  }
}
