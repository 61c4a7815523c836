package com.valrefen.network.saf.safdatabase;

import android.content.Context;

import com.valrefen.logger.LogShim;
import com.valrefen.logger.Logger;
import com.valrefen.network.freeway.FreewayConstants;
import com.valrefen.network.freeway.OfflineUtils;
import com.valrefen.network.freeway.RequestBundle;
import com.valrefen.network.freeway.TransactionRequest;
import com.valrefen.network.freeway.TransactionResponse;
import com.valrefen.network.freeway.models.VoidResponseData;
import com.valrefen.network.freeway.saf.LocalRequestId;
import com.valrefen.network.freeway.saf.MonetaryValueGroup;
import com.valrefen.network.freeway.saf.OfflineConfig;
import com.valrefen.network.freeway.saf.OfflineMessage;
import com.valrefen.network.freeway.saf.OfflineStore;
import com.valrefen.network.freeway.saf.OfflineVoidResponse;
import com.valrefen.network.freeway.saf.RequestIdType;
import com.valrefen.network.freeway.saf.ReversalQueue;
import com.valrefen.network.freeway.saf.SafDatabase;
import com.valrefen.network.freeway.saf.SafErrorCode;
import com.valrefen.network.freeway.saf.SafMetadata;
import com.valrefen.network.freeway.saf.SafRecordCounts;
import com.valrefen.network.freeway.saf.SafStorageData;
import com.valrefen.network.freeway.saf.StoreAndForward;

import java.io.IOException;
import java.math.BigDecimal;

/**
 * Builds SaF responses and stores accepted requests and reversals through the offline store, using
 * the configured limits and the database totals.
 */
class StoreAndForwardImpl implements StoreAndForward {

  private final OfflineStore offlineHandler;
  private final ReversalQueue reversalQueue;
  private final SafMetadataInternal safMetadata;
  private final SafDatabase safDatabase;
  private final OfflineConfig config;

  private LogShim logger = new LogShim(null);

  StoreAndForwardImpl(Context androidContext, OfflineConfig config) {
    offlineHandler = new OfflineHandler(androidContext);
    reversalQueue = new ReversalQueueImpl(androidContext, this,
        config.getReversalQueueRetryLimit());
    // This cast requires the reversal queue built just above to also implement
    // SafMetadataInternal; both roles then share one object.
    safMetadata = (SafMetadataInternal) reversalQueue;
    safDatabase = SafDatabaseFactory.create(androidContext);
    this.config = config;
  }

  /**
   * Uses separate metadata from the reversal queue, unlike the first constructor.
   */
  StoreAndForwardImpl(Context androidContext, SafMetadataInternal safMetadata,
                      OfflineConfig config) {
    offlineHandler = new OfflineHandler(androidContext);
    reversalQueue = new ReversalQueueImpl(androidContext, this,
        config.getReversalQueueRetryLimit());
    this.safMetadata = safMetadata;
    safDatabase = SafDatabaseFactory.create(androidContext);
    this.config = config;
  }

  /**
   * Without a database, getSafRecordCounts, getOfflineTransactionAmount and so
   * createOfflineResponse all fail with a NullPointerException.
   */
  StoreAndForwardImpl(OfflineStore offlineHandler, ReversalQueue reversalQueue,
                      SafMetadataInternal safMetadata, OfflineConfig config) {
    this.offlineHandler = offlineHandler;
    this.reversalQueue = reversalQueue;
    this.safMetadata = safMetadata;
    // No database is available with this constructor
    safDatabase = null;
    this.config = config;
  }

  /**
   * Set a logger for SaF and related activities.
   *
   * @param logger a logger with which to log SaF activity.
   */
  @Override
  public void setLogger(Logger logger) {
    // Wraps the logger for local use and hands the raw logger to the offline store, so both log to
    // the same sink.
    this.logger = new LogShim(logger);
    offlineHandler.setLogger(logger);
  }

  /**
   * Decides offline accept or decline from the config, the metadata, the current record counts and
   * the stored amount, and attaches SaF data only to ACCEPT responses.
   */
  @Override
  public TransactionResponse createOfflineResponse(RequestBundle request,
                                                   OfflineVoidResponse reversalResponse,
                                                   boolean isJson) {
    OfflineMessage offlineMsg = OfflineUtils.shouldSaveOffline(request.getRequest(),
        config, safMetadata, getSafRecordCounts(), getOfflineTransactionAmount(),
        logger);
    // Default to a non-follow-on local request ID.
    RequestIdType requestIdType = RequestIdType.SAFRIT_NONE;
    LocalRequestId localReqId = new LocalRequestId.LocalRequestIdBuilder()
        .type(requestIdType).build();
    // A new offline request ID is made on every call, even when the result is a decline.
    String offlineRequestId = OfflineUtils.createOfflineRequestId();
    TransactionRequest txnRequest = request.getRequest();
    // A follow-on whose order request ID is itself an offline ID is typed SAF; any other non-null
    // ID is typed REAL.
    if (txnRequest.orderRequestId() != null) {
      if (OfflineUtils.isSafRequestId(txnRequest.orderRequestId())) {
        requestIdType = RequestIdType.SAFRIT_SAF;
      } else {
        requestIdType = RequestIdType.SAFRIT_REAL;
      }
    }
    TransactionResponse freewayResponse;
    if (offlineMsg.shouldSaveOffline()) {
      if (txnRequest.orderRequestId() == null) {
        logger.d("SaF - Non-Follow-on request");
      } else {
        logger.d("SaF - Follow-on request");
        // OrderRequestId field is not null for follow-on transactions. Create the
        // LocalRequestId.
        localReqId = new LocalRequestId.LocalRequestIdBuilder()
            .type(requestIdType)
            .requestId(txnRequest.orderRequestId()).build();
      }

      // Only a pending reversal status gets this special ACCEPT; any other status, or no reversal
      // response, takes the normal approval path.
      if (reversalResponse != null
          && reversalResponse.getSafErrorCode() == SafErrorCode.SAF_ERROR_REQUEST_PENDING) {
        // The void to process is pending in the offline store: return an accept response
        // with void data so that the void is stored to be replayed later.
        logger.d(
            "SaF - Request to void is in offline store in pending status. Store the void to "
                + "be replayed later. LocalRequestId for SAF_ERROR_REQUEST_PENDING: "
                + localReqId);
        // The void data points back to this call's own offline request ID, not to the order
        // request ID.
        VoidResponseData vdata = VoidResponseData.builder()
            .reasonCode(FreewayConstants.OFFLINE_ACCEPT_REASON_CODE)
            .prevRequestID(offlineRequestId)
            .build();
        freewayResponse = TransactionResponse.builder()
            .decision("ACCEPT")
            .reasonCode(FreewayConstants.OFFLINE_ACCEPT_REASON_CODE)
            .voidResponseData(vdata)
            .requestId(offlineRequestId)
            .build();
      } else {
        freewayResponse = OfflineUtils
            .createOfflineApprovalResponse(txnRequest, offlineRequestId);
      }
    } else {
      freewayResponse = TransactionResponse.createOfflineDeclineResponse(offlineMsg);
    }
    logger.v(String.format("SaF - Freeway transaction result: decision '%s', " +
            "code '%s', request ID '%s', localReqId '%s', offlineRequestId '%s', " +
            "wasAttemptedOnline '%s'",
        freewayResponse.decision(), freewayResponse.reasonCode(),
        freewayResponse.requestId(), localReqId,
        offlineRequestId, isJson));
    // storeForExecution refuses any response that lacks this SaF data, so declines can never be
    // stored.
    if ("ACCEPT".equals(freewayResponse.decision())) {
      freewayResponse.safData =
          new SafStorageData(localReqId, offlineRequestId,
              isJson);
    }
    return freewayResponse;
  }

  /**
   * A copy is made only when a ccAuthService exists; otherwise the same bundle is returned
   * unchanged.
   */
  RequestBundle handleModificationsBeforeStorage(RequestBundle request) {
    // Add offline flag to ccAuthService
    if (request.getRequest().ccAuthService() != null) {
      TransactionRequest.TransactionRequestBuilder requestBuilder =
          request.getRequest().toBuilder();

      requestBuilder.ccAuthService(request.getRequest().ccAuthService().toBuilder()
          .offline("Y").build());
      request = request.copyWithModifiedTransactionData(requestBuilder.build());
    }
    return request;
  }

  /**
   * Store a transaction request for execution.
   *
   * @param requestBundle  the request to store.
   * @param transactionResponse the existing response
   */
  @Override
  public void storeForExecution(RequestBundle requestBundle,
                                TransactionResponse transactionResponse)
      throws Exception {
    // Check Parameters
    if (transactionResponse == null || transactionResponse.safData == null) {
      throw new IllegalArgumentException("The created response is missing SaF data!");
    }
    // Only ACCEPT responses carry SaF data, so a decline reaching this point means the caller is
    // misusing the response.
    if (!"ACCEPT".equals(transactionResponse.decision())) {
      throw new IllegalArgumentException("Cannot store a non-ACCEPT response for execution!");
    }
    // Reversals are stored through storeReversalForExecution instead.
    if (requestBundle.isReversal()) {
      throw new IllegalArgumentException("Cannot store reversals with this method!");
    }
    // The finally block clears safData on success and on every failure, so a response can be
    // stored at most once.
    try {
      // Get data from transactionResponse.safData
      String offlineRequestId = transactionResponse.safData.offlineRequestId();
      LocalRequestId localRequestId = transactionResponse.safData.localRequestId();
      if (offlineRequestId == null) {
        throw new IllegalArgumentException("SaF data is missing offlineRequestId!");
      }
      if (localRequestId == null) {
        throw new IllegalArgumentException("SaF data is missing localRequestId!");
      }
      // Mark the request as offline before storage
      requestBundle = handleModificationsBeforeStorage(requestBundle);
      long messageId = offlineHandler.saveMessage(requestBundle,
          offlineRequestId,
          localRequestId);
      logger.d("SaF - LocalRequestId: " + localRequestId);
      // The store reports failure through an error ID instead of throwing, so the error is turned
      // into an IOException here.
      if (offlineHandler.isErrorId(messageId)) {
        logger.e("Failed to SaF for LocalRequestId: " + localRequestId);
        throw new IOException("Failed to save data to database!");
      }
    } finally {
      transactionResponse.safData = null;
    }
  }

  /**
   * Store a reversal request for execution.
   *
   * @param requestBundle  the request that is being reversed.
   */
  @Override
  public void storeReversalForExecution(RequestBundle requestBundle) throws Exception {
    // Check parameters
    if (!requestBundle.isReversal()) {
      throw new IllegalArgumentException("Can only store request bundles with this method!");
    }

    // generate offlineRequestId, set requestIdType to be SAFRIT_NONE.
    // There is no requestId for reversals.
    String offlineRequestId = OfflineUtils.createOfflineRequestId();
    LocalRequestId localRequestId = new LocalRequestId.LocalRequestIdBuilder()
        .type(RequestIdType.SAFRIT_NONE).build();

    // Reversal data is stripped before saving; the unstripped bundle is never stored.
    requestBundle = SafUtil.stripDataFromReversalsBeforeStorage(requestBundle);

    // save message to offline database
    long messageId = offlineHandler.saveMessage(requestBundle,
        offlineRequestId,
        localRequestId);
    logger.d("SaF Reversal - LocalRequestId: " + localRequestId);
    if (offlineHandler.isErrorId(messageId)) {
      logger.e("Failed to SaF reversal for LocalRequestId: " + localRequestId);
      throw new IOException("Failed to save data to database!");
    }
  }

  SafMetadataInternal getSafMetadataInternal() {
    return safMetadata;
  }

  /**
   * Access to SaF metadata methods and state.
   *
   * @return the SafMetadata object constructed
   */
  @Override
  public SafMetadata getSafMetadata() {
    return safMetadata;
  }

  /**
   * Access to the reversal queue.
   *
   * @return the ReversalQueue object used
   */
  @Override
  public ReversalQueue getReversalQueue() {
    return reversalQueue;
  }

  /**
   * Access to the offline configuration object.
   *
   * @return the OfflineConfig object used to handle offline state.
   */
  @Override
  public OfflineConfig getOfflineConfig() {
    return config;
  }

  /**
   * Access to the offline store.
   *
   * @return the OfflineStore object constructed.
   */
  @Override
  public OfflineStore getOfflineStore() {
    return offlineHandler;
  }

  /**
   * Notify SaF that a request has been completed online.
   */
  @Override
  public void completedSuccessfulOnlineRequestNotification() {
    safMetadata.updateLastSuccessfulOnlineRequestTimestamp(System.currentTimeMillis());
  }

  /**
   * Access to the basic SaF record totals.
   *
   * @return SafRecordCounts object with current store totals.
   */
  @Override
  public SafRecordCounts getSafRecordCounts() {
    // Argument 0 is passed unchanged to the database.
    return safDatabase.getSafRecordCounts(0);
  }


  /**
   * Access to the total amount of transactions stored.
   *
   * @return a BigDecimal object representing the stored amounts of all configured monetary value groups
   */
  @Override
  public BigDecimal getOfflineTransactionAmount() {
    // With no configured monetary value groups the total is zero.
    BigDecimal totalAmount = new BigDecimal(0);

    for (MonetaryValueGroup monetaryValueGroup : config.getMonetaryValueGroups()) {
      totalAmount = totalAmount.add(safDatabase.getMonetaryValue(monetaryValueGroup));
    }

    return totalAmount;
  }
}
