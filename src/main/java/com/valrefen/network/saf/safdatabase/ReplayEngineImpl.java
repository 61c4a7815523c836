/*
 * Replays store-and-forward transaction records held in a local database against the online API,
 * and answers queries about those records. Every public method except getReplayStatusById and
 * getSafMetadata first claims a single in-memory job lock through lockIdIfNotBusy, directly or
 * through the one-argument overload, and releases it in a finally block; when the engine is busy
 * they return early with an empty, default or null result. playOfflineRequests checks the
 * short-circuit and sleep timers, stamps the replay time and drains the reversal queue. It then
 * locks each record in the database, sends it and sorts the response into an OnlineResult. That
 * result is mapped to a status and a next retry time, which are written back when the record is
 * unlocked. A short-circuit condition ends the run and blocks replays for five minutes, and
 * records are spaced by a random pause.
 */
package com.valrefen.network.saf.safdatabase;

import android.content.Context;

import com.valrefen.logger.LogShim;
import com.valrefen.network.freeway.FreewayConstants;
import com.valrefen.network.freeway.FreewayDateUtil;
import com.valrefen.network.freeway.PosSyncId;
import com.valrefen.network.freeway.RequestBundle;
import com.valrefen.network.freeway.ScrubbingSerializer;
import com.valrefen.network.freeway.SoapSerializer;
import com.valrefen.network.freeway.TransactionRequest;
import com.valrefen.network.freeway.TransactionResponse;
import com.valrefen.network.freeway.interfaces.FreewayApi;
import com.valrefen.network.freeway.interfaces.InternalApi;
import com.valrefen.network.freeway.models.OfflineControl;
import com.valrefen.network.freeway.saf.BundledSafResponse;
import com.valrefen.network.freeway.saf.LockHandle;
import com.valrefen.network.freeway.saf.MonetaryValueGroup;
import com.valrefen.network.freeway.saf.MonetaryValueGroups;
import com.valrefen.network.freeway.saf.OfflineConfig;
import com.valrefen.network.freeway.saf.ReplayEngine;
import com.valrefen.network.freeway.saf.RequestIdType;
import com.valrefen.network.freeway.saf.SafCompletionStatus;
import com.valrefen.network.freeway.saf.SafDatabase;
import com.valrefen.network.freeway.saf.SafErrorCode;
import com.valrefen.network.freeway.saf.SafMaintenanceConfig;
import com.valrefen.network.freeway.saf.SafMetadata;
import com.valrefen.network.freeway.saf.SafRecordCounts;
import com.valrefen.network.freeway.saf.SafReplayResultData;
import com.valrefen.network.freeway.saf.SafRequestRecord;
import com.valrefen.network.freeway.saf.SafResponseStatus;
import com.valrefen.network.freeway.saf.SqlUtcDateString;
import com.valrefen.network.freeway.saf.StoreAndForward;

import java.math.BigDecimal;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

/**
 * Built with an InternalApi whose StoreAndForward is a StoreAndForwardImpl, because the
 * constructor casts to both types; the timestamps that gate replays live in that service's
 * metadata.
 */
class ReplayEngineImpl implements ReplayEngine {

    /**
     * Age limit in days for the failure and reject schedules: a record older than this gets a null
     * next-replay time instead of a new one.
     */
    private static final int TOTAL_DAYS_TO_KEEP_REJECT = 30;
    /**
     * Bounds of the pause between records; nextInt excludes its upper bound, so pauses run from
     * 1000 to 4999 ms.
     */
    private static final int MIN_TIME_LATENCY_MS = 1000;
    private static final int MAX_TIME_LATENCY_MS = 5000;

    /**
     * Converts the configured replay timer from minutes to milliseconds in sleepTimerActive.
     */
    private static final int ONE_MINUTE_MS = 60000;
    /**
     * Five minutes in milliseconds, added to the current time when a replay ends on a short
     * circuit.
     */
    private static final int FIVE_MINUTE_SHORT_CIRCUIT = 300000;

    /**
     * Outcome of one record's replay attempt, consumed by getNextStatus and getNextReplayTime.
     * INCOMPLETE is the starting value and remains when the server gave an offline response; SKIP
     * marks a record whose parent is still identified by a SAF id.
     */
    private enum OnlineResult {
        INCOMPLETE,
        COMPLETE,
        REJECT,
        FAILURE,
        ERROR,
        SKIP
    }

    private final SafDatabase safDatabase;
    private final InternalApi api;
    private final SoapSerializer serializer;
    private final ScrubbingSerializer scrubbingSerializer;
    private final StoreAndForward storeAndForward;
    private final LogShim logger;
    /**
     * Shared replay, maintenance and short-circuit timestamps; they persist across jobs and decide
     * whether playOfflineRequests runs at all.
     */
    private final SafMetadataInternal safMetadata;

    /**
     * Monitor guarding the test-and-set of lockId; a non-null lockId means a job is running and
     * identifies it in the log.
     */
    private final Object lock = new Object();
    private UUID lockId = null;

    ReplayEngineImpl(Context context, FreewayApi freewayApiIn) {
        this.api = (InternalApi) freewayApiIn;
        this.safDatabase = SafDatabaseFactory.create(context);
        this.logger = new LogShim(api.getLogger());
        this.safDatabase.setLogger(api.getLogger());
        this.storeAndForward = api.getStoreAndForward();

        StoreAndForwardImpl safService = (StoreAndForwardImpl) storeAndForward;
        this.safMetadata = safService != null ? safService.getSafMetadataInternal() : null;
        this.serializer = SoapSerializer.getInstance();
        this.scrubbingSerializer = ScrubbingSerializer.getInstance();
    }

    /**
     * Sets a fresh UUID only when no job holds the engine, otherwise throws IllegalStateException,
     * which every caller catches to return early. A successful call must be paired with unlock in
     * a finally block, or the engine stays busy for good.
     */
    private void lockIdIfNotBusy() {
        synchronized (lock) {
            if (lockId == null) {
                lockId = UUID.randomUUID();
                logger.i("ReplayEngine starting job: " + lockId);
            } else {
                logger.w("ReplayEngine is busy!");
                throw new IllegalStateException("ReplayEngine is busy!");
            }
        }
    }

    /**
     * Clears the job id so the next lockIdIfNotBusy succeeds; it is called only from finally
     * blocks of methods that acquired the lock.
     */
    private void unlock() {
        logger.i("ReplayEngine completed job: " + lockId);
        lockId = null;
    }

    @Override
    public void performMaintenance(OfflineConfig offlineConfig) {
        try {
            lockIdIfNotBusy();
        } catch (IllegalStateException ex) {
            return;
        }

        try {
            SafMaintenanceConfig safMaintenanceConfig = new SafMaintenanceConfig.Builder(offlineConfig).build();
            safDatabase.performMaintenance(safMaintenanceConfig);
        } catch (Exception ex) {
            logger.e("performMaintenance Exception: " + ex.getMessage(), ex);
        } finally {
            safMetadata.updateLastSafMaintenanceTimestamp(System.currentTimeMillis());
            unlock();
        }
    }

    /**
     * Treats a null response, a missing reason code or the offline-decline reason code as the
     * server not being reached. The replay loop then keeps the INCOMPLETE result and stores no
     * response data.
     */
    boolean isOfflineResponse(TransactionResponse response) {
        return response == null ||
                response.reasonCode() == null ||
                response.reasonCode().equals(FreewayConstants.OFFLINE_DECLINE_REASON_CODE);
    }

    /**
     * A true result, for a record that did not complete, makes the replay loop stop and start the
     * five-minute short-circuit window; offline responses always count.
     */
    boolean isShortCircuit(TransactionResponse response) {
        return isOfflineResponse(response) ||
                "FAILURE".equals(response.decision()) && response.reasonCode() != FreewayConstants.FASTA_TRANSACTION_ERROR_CODE;
    }


    @Override
    public void playOfflineRequests(OfflineConfig offlineConfig) {
        // A null id set means every eligible record is replayed.
        playOfflineRequests(offlineConfig, null);
    }

    @Override
    public void playOfflineRequests(OfflineConfig offlineConfig, Iterable<String> requestIds) {
        try {
            lockIdIfNotBusy();
        } catch (IllegalStateException ex) {
            return;
        }

        try {

            // Returns before the replay timestamp is stamped, so a blocked call does not push the
            // sleep timer forward; the finally block still releases the engine.
            if (shortCircuitTimerActive() || sleepTimerActive(offlineConfig))
                return;

            // tell the world we've had a replay
            safMetadata.updateLastSafReplayTimestamp(System.currentTimeMillis());
            // Copied into a set for contains checks; null means no filter, while an empty iterable
            // yields an empty set and every record is skipped.
            Set<String> setRequestIds = null;
            if (requestIds != null) {
                setRequestIds = new HashSet<>();
                for (String requestId : requestIds) {
                    setRequestIds.add(requestId);
                }
            }
            // The eligible ids are fetched once, so records stored during the loop are left for a
            // later run.
            Long[] recordToReplay = safDatabase.getRecordsToReplay(offlineConfig.getRetryCount(), Integer.MAX_VALUE, offlineConfig.getReplayCount());
            // Replaced by each lockRecord result and handed back to unlockRecord with the outcome.
            LockHandle handle = new LockHandle();

            //Don't continue if we can't purge the void queue
            if (!storeAndForward.getReversalQueue().attemptPendingReversal(api)) {
                logger.i("Did not continue SaF replay because we could not purge reversal queue. Assuming not online.");
                return;
            }

            for (int recordpos = 0; recordpos < recordToReplay.length; recordpos++) {
                // Declare and initialize values for recording.  Prevents possibility of using uninitialized
                // variable later.
                Long recordId = recordToReplay[recordpos];
                byte[] responseData = null;
                int responseDataFormat = 0;
                String realRequestId = null;
                boolean error = false;
                boolean isReversal = false;
                SafResponseStatus responseStatus = SafResponseStatus.SAFRS_NO_RESPONSE;
                // Defaults written back when the record is not sent, for example when lockRecord
                // reports an error or the record is already complete: status SAFRS_NO_RESPONSE
                // with a retry time of now.
                SqlUtcDateString retryAfter = new SqlUtcDateString(FreewayDateUtil.sqlUtcNow());
                TransactionRequest realRequest = null;
                SafErrorCode errorCode = SafErrorCode.SAF_ERROR_UNKNOWN_ERROR;
                TransactionResponse response = null;

                // Selective replay costs an extra getRecord per record; a filtered-out record is
                // neither locked nor unlocked, and no pause follows it.
                if (setRequestIds != null) {
                    SafRequestRecord record = safDatabase.getRecord(recordId);

                    if (!setRequestIds.contains(record.getSafRequestid())) {
                        logger.i("Not running replay for " + record.getSafRequestid() + " during selective replay!");
                        continue;
                    }
                }

                RequestBundle requestBundle = null;

                try {
                    // Get the request data to replay.
                    BundledSafResponse recordResponse = safDatabase.lockRecord(recordId);
                    SafRequestRecord safRequestRecord = recordResponse.getSafRequestRecord();
                    realRequestId = null;

                    handle = recordResponse.getLockHandle();
                    errorCode = recordResponse.getSafErrorCode();

                    OnlineResult onlineResult = OnlineResult.INCOMPLETE;
                    // Only a record locked without error and not already complete is deserialized
                    // and sent.
                    if (errorCode == SafErrorCode.NO_ERROR && safRequestRecord.getCompletionStatus() != SafCompletionStatus.SAFCS_COMPLETE) {
                        realRequest = serializer.deserializeSoap(TransactionRequest.class,
                                new String(recordResponse.getSafRequestRecord().getRequestData()));

                        // repair the record if need be
                        if (realRequest != null) {
                            // When the stored parent id is a real server id, it replaces
                            // orderRequestId. When the parent is still a SAF id, the record is
                            // skipped, and getNextReplayTime gives SKIP a retry time of now.
                            if (realRequest.orderRequestId() != null &&
                                    safRequestRecord.getParentRequestIdType() == RequestIdType.SAFRIT_REAL) {
                                realRequest = realRequest.toBuilder().orderRequestId(safRequestRecord.getParentRequestId()).build();
                            } else if (safRequestRecord.getParentRequestIdType() == RequestIdType.SAFRIT_SAF) {
                                onlineResult = OnlineResult.SKIP;
                            }

                            //Send the request unless it needs to be skipped
                            if (onlineResult != OnlineResult.SKIP) {
                                URL url = new URL(safRequestRecord.getUrl());
                                PosSyncId posSyncId = new PosSyncId(safRequestRecord.getPosSyncId());
                                int attempt = safRequestRecord.getPosSyncAttemptNum();
                                requestBundle = new RequestBundle(url, realRequest, posSyncId, attempt, safRequestRecord.isReversal());
                                // The attempt number is bumped before sending, so a record stored
                                // with attempt 2 is sent as attempt 3.
                                requestBundle.incrementPosSyncAttemptNum();
                                try {
                                    // Normal requests get offline control data and a response. A
                                    // reversal yields no response and is marked COMPLETE with
                                    // empty data once makeReversalRequest returns.
                                    if (!requestBundle.isReversal()) {
                                        logger.d(scrubbingSerializer.serialize(requestBundle));
                                        addOfflineControlDataIfNeeded(requestBundle, offlineConfig, safRequestRecord.getRejectCount(), safRequestRecord.getEventCounter());
                                        response = api.makeRequestForSaf(requestBundle);
                                    } else {
                                        isReversal = true;
                                        api.makeReversalRequest(requestBundle);
                                        onlineResult = OnlineResult.COMPLETE;
                                        response = null;
                                        responseData = "".getBytes();
                                        realRequestId = "";
                                    }
                                } catch (Exception ex) {
                                    logger.e("Replay failed.", ex);
                                    responseStatus = SafResponseStatus.SAFRS_NO_RESPONSE;
                                }

                                //Check for response
                                if (!isOfflineResponse(response)) {
                                    realRequestId = response.requestId();
                                    responseData = serializer.serialize(response).getBytes();
                                    onlineResult = getOnlineResult(response.decision(), response.reasonCode());
                                }
                                error = onlineResult != OnlineResult.COMPLETE && isShortCircuit(response);
                            }

                            // A non-null voidService marks the request as a void, whose REJECT
                            // result gets a null retry time instead of a scheduled one.
                            retryAfter = getNextReplayTime(onlineResult, safRequestRecord, offlineConfig, realRequest.voidService() != null);
                            responseStatus = getNextStatus(onlineResult);
                        }
                    }
                } catch (Exception ex) {
                    responseStatus = SafResponseStatus.SAFRS_NO_RESPONSE;
                    error = true;
                    logger.e("Exception: ", ex);
                } finally {

                    // No result is written back when lockRecord reported a broken lock.
                    if (errorCode != SafErrorCode.SAF_ERROR_LOCK_BROKEN) {
                        SafReplayResultData replayResultData = new SafReplayResultData();
                        replayResultData.setResponseStatus(responseStatus);
                        replayResultData.setResponseDataFormat(responseDataFormat);
                        replayResultData.setResponseData(responseData);
                        replayResultData.setRealRequestId(realRequestId);
                        replayResultData.setRetryAfter(retryAfter);
                        replayResultData.setIsReversal(isReversal);
                        safDatabase.unlockRecord(recordId, handle, replayResultData);
                    }
                }

                if (error) {
                    // For example, an error at 10:00:00 blocks replays until 10:05:00, because
                    // shortCircuitTimerActive returns true until then.
                    long shortCircuitTimestamp = System.currentTimeMillis() + FIVE_MINUTE_SHORT_CIRCUIT;
                    safMetadata.updateSafReplayShortCircuitRetryAfterTimestamp(shortCircuitTimestamp);
                    Date date = new Date(shortCircuitTimestamp);
                    logger.i("Ending replay due to short circuit, retry after " + FreewayDateUtil.formatDateToIso(date));
                    return;
                }

                // No pause follows the last record, so the engine is released without a final
                // delay.
                boolean complete = (recordpos >= recordToReplay.length - 1);
                if (!complete) {
                    try {
                        Thread.sleep(getLatencyBuffer());
                    } catch (InterruptedException e) {
                        logger.e("Error sleeping for replay latency", e);
                    }
                }
            }
        } finally {
            unlock();
        }
    }

    /**
     * Seeded with the current time in milliseconds; nextInt(4000) gives 0 to 3999, and adding 1000
     * gives 1000 to 4999 ms.
     */
    private long getLatencyBuffer() {
        return new Random(new Date().getTime()).nextInt(MAX_TIME_LATENCY_MS - MIN_TIME_LATENCY_MS) + MIN_TIME_LATENCY_MS;
    }

    /**
     * True while the current time is before the stored short-circuit deadline set by a failed
     * replay.
     */
    private boolean shortCircuitTimerActive() {
        long timestamp = safMetadata.getLastSafReplayShortCircuitTimestamp();
        boolean shortCircuitTimerActive = (System.currentTimeMillis() < timestamp);
        if (shortCircuitTimerActive) {
            Date date = new Date(timestamp);
            logger.w("Short Circuit timer active until " + FreewayDateUtil.formatDateToIso(date));
        }
        return shortCircuitTimerActive;
    }

    /**
     * With the last replay at 12:00 and a 15-minute timer, the deadline is 12:15 and replays are
     * refused until then; a zero-minute timer never blocks.
     */
    private boolean sleepTimerActive(OfflineConfig offlineConfig) {
        long lastReplayTimestamp = safMetadata.getLastSafReplayTimestamp();
        long minutes = offlineConfig.getReplayTimerInMinutes(logger);
        long timestamp = lastReplayTimestamp + (minutes * ONE_MINUTE_MS);
        boolean sleepTimerActive = (System.currentTimeMillis() < timestamp);
        if (sleepTimerActive) {
            Date date = new Date(timestamp);
            logger.w("Replay sleep timer active until " + FreewayDateUtil.formatDateToIso(date));
        }
        return sleepTimerActive;
    }

    /**
     * Reversal and follow-on bundles are left as they are. forceKeyed is set when the option is on
     * and the reject count reaches the threshold, so with a threshold of 2 a record rejected twice
     * is forced keyed. The event counter is sent as the stored value plus one. The request inside
     * the bundle is changed before it is sent.
     */
    void addOfflineControlDataIfNeeded(RequestBundle requestBundle, OfflineConfig offlineConfig, int rejectCount, int eventCounter) {
        // don't mess with void offline control data;
        if (requestBundle.isReversal() || requestBundle.isFollowOn()) {
            return;
        }


        TransactionRequest transactionRequest = requestBundle.getRequest();
        boolean forceKeyed = offlineConfig.onDeclineReplayForceKeyed() && (rejectCount >= offlineConfig.getDeclineReplayForceKeyedCount());
        transactionRequest.setOfflineControl(new OfflineControl(forceKeyed, eventCounter + 1));
    }

    /**
     * Reads the database directly without claiming the engine, so it works during a replay.
     */
    @Override
    public SafRequestRecord getReplayStatusById(String requestId) {
        return safDatabase.getReplayStatusById(requestId);
    }

    @Override
    public List<SafRequestRecord> getReplayableRecords(OfflineConfig offlineConfig) {
        try {
            lockIdIfNotBusy();
        } catch (IllegalStateException ex) {
            return new ArrayList<>();
        }

        try {
            List<SafRequestRecord> recList = new ArrayList<>();

            Long[] recordToReplay = safDatabase.getRecordsToReplay(offlineConfig.getRetryCount(), Integer.MAX_VALUE, offlineConfig.getReplayCount());
            for (Long record : recordToReplay) {
                recList.add(safDatabase.getRecord(record));
            }

            return recList;
        } finally {
            unlock();
        }

    }

    @Override
    public List<String> getReplayableRequestIds(OfflineConfig offlineConfig) {
        try {
            lockIdIfNotBusy();
        } catch (IllegalStateException ex) {
            return new ArrayList<>();
        }

        try {
            List<String> list = new ArrayList<>();

            Long[] recordToReplay = safDatabase.getRecordsToReplay(offlineConfig.getRetryCount(), Integer.MAX_VALUE, offlineConfig.getReplayCount());
            for (Long record : recordToReplay) {
                list.add(safDatabase.getRequestId(record));
            }

            return list;
        } finally {
            unlock();
        }

    }

    @Override
    public SafMetadata getSafMetadata() {
        return safMetadata;
    }

    @Override
    public SafRecordCounts getSafRecordCounts(OfflineConfig offlineConfig) {
        try {
            lockIdIfNotBusy();
        } catch (IllegalStateException ex) {
            return new SafRecordCounts.Builder().build();
        }

        try {
            int retryThreshold = offlineConfig.getRetryCount();
            return safDatabase.getSafRecordCounts(retryThreshold);
        } finally {
            unlock();
        }
    }

    @Override
    public BigDecimal getMonetaryValue(MonetaryValueGroup monetaryValueGroup) {
        try {
            lockIdIfNotBusy();
        } catch (IllegalStateException ex) {
            return null;
        }

        try {
            return safDatabase.getMonetaryValue(monetaryValueGroup);
        } finally {
            unlock();
        }
    }

    @Override
    public MonetaryValueGroups getMonetaryValueGroups() {
        try {
            lockIdIfNotBusy();
        } catch (IllegalStateException ex) {
            return new MonetaryValueGroups();
        }

        try {
            return safDatabase.getMonetaryValueGroups();
        } finally {
            unlock();
        }
    }

    /**
     * REJECT and ERROR reached the server without completing, so they become online-incomplete.
     * FAILURE becomes offline-incomplete, while INCOMPLETE and SKIP fall to no response.
     */
    private SafResponseStatus getNextStatus(OnlineResult onlineResult) {
        SafResponseStatus status;
        switch (onlineResult) {
            case COMPLETE:
                status = SafResponseStatus.SAFRS_ONLINE_COMPLETE;
                break;
            case REJECT:
            case ERROR:
                status = SafResponseStatus.SAFRS_ONLINE_INCOMPLETE;
                break;
            case FAILURE:
                status = SafResponseStatus.SAFRS_OFFLINE_INCOMPLETE;
                break;
            default:
                status = SafResponseStatus.SAFRS_NO_RESPONSE;
                break;
        }
        return status;
    }

    /**
     * FAILURE and REJECT are scheduled from now by their configured minutes, and SKIP retries now.
     * COMPLETE, ERROR and INCOMPLETE get null, as does a REJECT for a void.
     */
    private SqlUtcDateString getNextReplayTime(OnlineResult onlineResult, SafRequestRecord record, OfflineConfig offlineConfig, boolean isVoid) {
        SqlUtcDateString time;
        switch (onlineResult) {
            case FAILURE:
                time = getFailureNextReplayTime(record, offlineConfig);
                break;
            case REJECT:
                time = (isVoid) ? null : getRejectNextReplayTime(record, offlineConfig);
                break;
            case SKIP:
                time = new SqlUtcDateString(FreewayDateUtil.sqlUtcNow());
                break;
            default: //Don't record a time
                time = null;
                break;
        }
        return time;
    }

    /**
     * reasonCode is non-null here because isOfflineResponse rejects null codes first. A REJECT
     * with the already-acknowledged code counts as complete. A FAILURE with a positive code whose
     * decimal form starts with 2 becomes REJECT, so 203 gives REJECT and 102 gives FAILURE.
     * Unknown decisions fall to FAILURE.
     */
    private OnlineResult getOnlineResult(String decision, Integer reasonCode) {
        OnlineResult response;
        switch (decision) {
            case "ACCEPT":
                response = OnlineResult.COMPLETE;
                break;
            case "REJECT":
                response = (reasonCode == FreewayConstants.FASTA_ALREADY_ACK_REASON_CODE) ? OnlineResult.COMPLETE : OnlineResult.REJECT;
                break;
            case "FAILURE":
                response = (reasonCode > 0 && (Integer.toString(reasonCode).startsWith("2"))) ? OnlineResult.REJECT : OnlineResult.FAILURE;
                break;
            case "ERROR":
                response = OnlineResult.ERROR;
                break;
            default:
                response = OnlineResult.FAILURE;
                break;
        }
        return response;
    }

    /**
     * When the day count from daysBetween exceeds 30, the result is null. Otherwise it is now plus
     * the failure replay timer in minutes, so a ten-day-old record with a 60-minute timer retries
     * in one hour.
     */
    private SqlUtcDateString getFailureNextReplayTime(SafRequestRecord record, OfflineConfig offlineConfig) {
        SqlUtcDateString sqlUtcDateString;
        Date nowDate = new SqlUtcDateString(FreewayDateUtil.sqlUtcNow()).toDate();
        Date creationate = record.getCreateDate().toDate();
        long daysBetween = FreewayDateUtil.daysBetween(nowDate, creationate);

        if (daysBetween > TOTAL_DAYS_TO_KEEP_REJECT) {
            return null;
        } else {
            sqlUtcDateString = new SqlUtcDateString(FreewayDateUtil.addSubtractTime(
                    nowDate,
                    offlineConfig.getFailureReplayTimer(),
                    FreewayDateUtil.TimeType.MINUTES));
        }
        return sqlUtcDateString;
    }

    /**
     * Uses the same age rule as the failure schedule but adds the decline replay timer instead, so
     * a rejected record older than 30 days gets null.
     */
    private SqlUtcDateString getRejectNextReplayTime(SafRequestRecord safRequestRecord, OfflineConfig offlineConfig) {
        SqlUtcDateString sqlUtcDateString;
        SafRequestRecord record = safRequestRecord.toBuilder()
                .rejectCount(safRequestRecord.getRejectCount() + 1).build();
        Date nowDate = new SqlUtcDateString(FreewayDateUtil.sqlUtcNow()).toDate();
        Date creationate = record.getCreateDate().toDate();
        long daysBetween = FreewayDateUtil.daysBetween(nowDate, creationate);

        if (daysBetween > TOTAL_DAYS_TO_KEEP_REJECT) {
            return null;
        } else {
            sqlUtcDateString = new SqlUtcDateString(FreewayDateUtil.addSubtractTime(
                    nowDate,
                    offlineConfig.getDeclineReplayTimer(),
                    FreewayDateUtil.TimeType.MINUTES));
        }
        return sqlUtcDateString;
    }

}
