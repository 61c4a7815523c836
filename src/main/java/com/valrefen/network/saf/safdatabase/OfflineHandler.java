/*
 * Stores offline transactions as SAF-type records in the SafDatabase and looks them up again.
 * saveMessage serializes a request bundle and creates a record, returning its id; callers pass
 * that id to isErrorId and then to setTransactionToOfflineComplete, which locks the record and
 * writes a replay result. prepareVoid and messageInSaf look records up by the offline request id
 * instead of by that numeric id. setLogger routes logging both to this handler and to the
 * database.
 */
package com.valrefen.network.saf.safdatabase;

import android.content.Context;

import com.valrefen.logger.LogShim;
import com.valrefen.logger.Logger;
import com.valrefen.network.freeway.FreewayDateUtil;
import com.valrefen.network.freeway.OfflineUtils;
import com.valrefen.network.freeway.PosSyncId;
import com.valrefen.network.freeway.RequestBundle;
import com.valrefen.network.freeway.SoapSerializer;
import com.valrefen.network.freeway.saf.BundledSafResponse;
import com.valrefen.network.freeway.saf.LocalRequestId;
import com.valrefen.network.freeway.saf.NoVoidCode;
import com.valrefen.network.freeway.saf.OfflineStore;
import com.valrefen.network.freeway.saf.OfflineVoidResponse;
import com.valrefen.network.freeway.saf.RequestIdType;
import com.valrefen.network.freeway.saf.SafCompletionStatus;
import com.valrefen.network.freeway.saf.SafDatabase;
import com.valrefen.network.freeway.saf.SafErrorCode;
import com.valrefen.network.freeway.saf.SafReplayResultData;
import com.valrefen.network.freeway.saf.SafResponseStatus;
import com.valrefen.network.freeway.saf.SqlUtcDateString;

import java.math.BigDecimal;

/**
 * The handler for {@link OfflineStore} used for enqueueing offline transactions on the device.
 */

public class OfflineHandler implements OfflineStore {

    /**
     * Every database call here passes this type, so offline request ids are always looked up among
     * SAF-type ids, never among real ids.
     */
    private static final int OFFLINE_REQUEST_TYPE = RequestIdType.SAFRIT_SAF.getValue();
    private final SafDatabase safDatabase;
    private final SoapSerializer serializer;
    /**
     * Wraps a null logger until setLogger is called, so logging calls work before any logger is
     * supplied.
     */
    private LogShim logger = new LogShim(null);

    public OfflineHandler(Context context) {
        this.safDatabase = SafDatabaseFactory.create(context);
        this.serializer = SoapSerializer.getInstance();
    }

    @Override
    public void setLogger(Logger logger) {
        this.logger = new LogShim(logger);
        this.safDatabase.setLogger(logger);
    }

    @Override
    public OfflineVoidResponse prepareVoid(String offlineRequestId) {
        OfflineVoidResponse.OfflineVoidResponseBuilder ovr = new OfflineVoidResponse.OfflineVoidResponseBuilder();
        BundledSafResponse bundledSafResponse = safDatabase.beginVoidWithSafRequestId(OFFLINE_REQUEST_TYPE, offlineRequestId);
        ovr.safErrorCode(bundledSafResponse.getSafErrorCode());
        ovr.posSyncId(new PosSyncId(bundledSafResponse.getSafRequestRecord().getPosSyncId()));
        LocalRequestId localRequestId = null;
        // With NO_ERROR the void targets the real request id from the response. With a pending
        // request it targets the offline id, typed as SAF. Any other error code leaves the local
        // request id null in the built response.
        switch (bundledSafResponse.getSafErrorCode()) {
            case NO_ERROR:
                localRequestId = new LocalRequestId.LocalRequestIdBuilder().requestId(bundledSafResponse.getRealRequestId()).type(RequestIdType.SAFRIT_REAL).build();
                break;
            case SAF_ERROR_REQUEST_PENDING:
                localRequestId = new LocalRequestId.LocalRequestIdBuilder().requestId(offlineRequestId).type(RequestIdType.SAFRIT_SAF).build();
                break;
        }
        ovr.localRequestId(localRequestId);
        ovr.setPrevRequestIdType(bundledSafResponse.getPrevRequestIdType());
        ovr.setPrevRequestId(bundledSafResponse.getPrevRequestId());
        OfflineVoidResponse result = ovr.build();
        logger.d("Offline void response for " + offlineRequestId + " " + result);
        return result;
    }

    @Override
    public long saveMessage(RequestBundle requestBundle, String offlineRequestId, LocalRequestId localRequestId) {
        // Both localRequestId and the bundle's pos sync id are dereferenced here, so neither may
        // be null.
        logger.d("OfflineID: " + offlineRequestId + ". LocalRequestId: " + localRequestId.getRequestId() + ". " + localRequestId.getType() + ". PosSyncId: " + requestBundle.getPosSyncId().toString());
        byte[] serializedRequest;
        try {
            String tmpSerializedRequest = serializer.serialize(requestBundle.getRequest());
            serializedRequest = tmpSerializedRequest.getBytes();
        } catch (Exception e) {
            logger.e("Error serializing data: " + e.getMessage(), e);
            // The -1 id falls inside the range isErrorId rejects, so callers see a serialization
            // failure the same way as a failed record creation.
            return -1; //Makes it clear that this is an error
        }
        // Only auth, capture or credit requests are marked as permitted to be voided. Any other
        // service type gets the void-request code.
        boolean isVoidEligible = requestBundle.getRequest().ccAuthService() != null ||
                requestBundle.getRequest().ccCaptureService() != null ||
                requestBundle.getRequest().ccCreditService() != null;
        NoVoidCode noVoidCode = isVoidEligible ? NoVoidCode.SAFVC_VOID_PERMITTED : NoVoidCode.SAFVC_VOID_REQUEST;
        SqlUtcDateString sqlUpdateTime = new SqlUtcDateString(FreewayDateUtil.sqlUtcNow());
        // The charge amount is stored as the record total, and zero is used when the request has
        // no purchase totals.
        BigDecimal totalAmount = requestBundle.getRequest().purchaseTotals() != null ? requestBundle.getRequest().purchaseTotals().chargeAmount() : BigDecimal.ZERO;
        OfflineUtils.determineMonetaryValueGroup(requestBundle.getRequest());
        // The empty replay result is stamped one second before the update time. For example, an
        // update time of 12:00:00 gives 11:59:59.
        SafReplayResultData replayResultData = SafReplayResultData.NoResponse(
                new SqlUtcDateString(FreewayDateUtil.addSubtractTime(sqlUpdateTime.toDate(), -1, FreewayDateUtil.TimeType.SECONDS)));
        BundledSafResponse createResponse = safDatabase.createRecord(OFFLINE_REQUEST_TYPE,
                offlineRequestId,
                requestBundle.getUrl().toString(),
                requestBundle.getPosSyncId().toUnmaskedString(),
                requestBundle.getPosSyncAttemptNum(),
                noVoidCode,
                0,
                serializedRequest,
                localRequestId.getType(),
                localRequestId.getRequestId(),
                replayResultData,
                requestBundle.isReversal(),
                totalAmount,
                OfflineUtils.determineMonetaryValueGroup(requestBundle.getRequest()));
        logger.i("Saving message offline with code " + createResponse.getSafErrorCode());
        return createResponse.getId();
    }

    @Override
    public boolean isErrorId(long createAttempt) {
        // Zero and negative ids both count as errors. For example, -1 from a serialization failure
        // gives true, and 0 also gives true.
        return createAttempt <= 0;
    }

    @Override
    public BundledSafResponse messageInSaf(String offlineRequestId) {
        BundledSafResponse safResponse = safDatabase.beginFollowOnWithSafRequestId(OFFLINE_REQUEST_TYPE, offlineRequestId);
        // A message counts as still in SAF unless the lookup reports it complete, not found, or
        // returns no error at all.
        safResponse.setMessageInSaf(!(safResponse.getSafErrorCode() == SafErrorCode.SAF_ERROR_REQUEST_COMPLETE
                || safResponse.getSafErrorCode() == SafErrorCode.SAF_ERROR_REQUEST_NOT_FOUND
                || safResponse.getSafErrorCode() == SafErrorCode.NO_ERROR));
        return safResponse;
    }

    @Override
    public boolean setTransactionToOfflineComplete(long createAttempt) {
        // The record is locked by the id returned from saveMessage. Any lock error makes the
        // method return false.
        BundledSafResponse bundledSafResponse = safDatabase.lockRecord(createAttempt);
        if (bundledSafResponse.getSafErrorCode() != SafErrorCode.NO_ERROR) {
            return false;
        }


        SafReplayResultData replayResultData;
        // For a pending record, the result is marked online-incomplete with empty response data. A
        // freshly generated offline request id is stored as the real id and no retry time is set.
        // The record is then unlocked with the handle from the lock call, and the method returns
        // true.
        if (bundledSafResponse.getSafRequestRecord().getCompletionStatus() == SafCompletionStatus.SAFCS_PENDING) {
            replayResultData = new SafReplayResultData();
            replayResultData.setResponseStatus(SafResponseStatus.SAFRS_ONLINE_INCOMPLETE);
            replayResultData.setResponseDataFormat(0);
            replayResultData.setResponseData(new byte[0]);
            replayResultData.setRealRequestId(OfflineUtils.createOfflineRequestId());
            replayResultData.setRetryAfter(null);
            safDatabase.unlockRecord(createAttempt, bundledSafResponse.getLockHandle(), replayResultData);
            return true;
        }

        // For any other completion status, the record's stored response status, data and real
        // request id are copied, the retry time is set to now, and the method returns false.
        replayResultData = new SafReplayResultData();
        replayResultData.setResponseStatus(bundledSafResponse.getSafRequestRecord().getResponseStatus());
        replayResultData.setResponseDataFormat(0);
        replayResultData.setResponseData(bundledSafResponse.getSafRequestRecord().getResponseData());
        replayResultData.setRealRequestId(bundledSafResponse.getSafRequestRecord().getRealRequestId());
        replayResultData.setRetryAfter(new SqlUtcDateString(FreewayDateUtil.sqlUtcNow()));
        return false;

    }


}
