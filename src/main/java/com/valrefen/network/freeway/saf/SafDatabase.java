package com.valrefen.network.freeway.saf;

import com.valrefen.logger.Logger;

import java.math.BigDecimal;

/**
 * Represents storage methods that must be provided in order to support SAF
 */

public interface SafDatabase {
    /**
     * Acknowledge head of list
     *
     * @param recordId The ACK'd record ID
     * @param inSequence 1 for in sequence acknowledgement, 0 if acknowledged out of sequence and
     *                   -1 to acknowledge everything older than recordId.
     */
    void acknowledgeRecord(final long recordId, final int inSequence);

    /**
     * Insert a new entry with Pending status
     *
     * @param requestType enumerated value which indicates the type of request to be processed
     * @param methodName contains the method name of SAF the request is to be saved under.  This is
     *                   used as the key for saving the method request data. Example ccAuth, ccSale
     * @param idempotentRequestId This field can contain either a GUID or a SAF request Id
     *                            (real) or in the case of a reversal the SAF void request id for a
     *                            SAF request.
     * @param posSyncId       external ID supplied by source system.  This is used to facilitate
     *                        synchronization with the use of the source system and the SAF record
     *                        in storage.  Value can be null. If null value will not be used.
     * @param posSyncAttemptNum the integer value which is used for the attempt number. Used to
     *                          differentiate multiple attempts for a single void or no response.
     * @param noVoidCode Enum value which indicates if the recorded request is allow to be voided.
     *                   This enumeration also includes the value to allow all requests (local only)
     *                   to be voidable. Default is Voidable. If this field is empty the request
     *                   will be set to requires manual intervention when it comes time to determine
     *                   if a void request needs to be created as part of the reversal process.
     * @param requestDataFormat an possible value from Constants.DataFormat
     * @param requestData       Holds the serialized request data to be either sent online or saved
     *                          to come back online as a serialized message
     * @param parentRequestIdType An enumerated value that indicates the type of request ID to be used
     *                          when saving a refund request, this is the type of request ID
     *                          (real versus SAF ID) that has been provided in the parentRequestId
     *                          field.  If this value is SAFRIT_NONE, then we cannot populate
     *                          the usedSafRequestId or usedRealRequestId fields for this record.
     * @param parentRequestId This value represents the request ID (either real or SAF) that is
     *                          to be used when saving a parent/child request such as a voidRefund.
     *                          If a value is provided in this field but the RequestIdType is
     *                          set to SAFRIT_NONE then we cannot populate the usedSafRequestId
     *                          or usedRealRequestId fields for this record.
     * @param replayResult      Structure which holds the results from an online SAF message send.
     *                          The SafReplayResultData passed in will only contain the response and
     *                          retryAfter fields but the entire structure is passed to control
     *                          the return of error data.
     * @param isReversal A bool to indicate whether this is a reversal for an automatic reversal
     *                   in a memory safe situation
     * @param monetaryValue A BigDecimal to represent any monetary value that is available for this
     *                      request
     * @param monetaryValueGroup An enum for the type of monetary value (if any) that is represented
     *                           by this request
     * @return The status of interacting with the SAF database
     */
    BundledSafResponse createRecord(final int requestType, final String methodName, final String idempotentRequestId, final String posSyncId,
                                    final int posSyncAttemptNum, final NoVoidCode noVoidCode, final int requestDataFormat, final byte[] requestData,
                                    final RequestIdType parentRequestIdType, final String parentRequestId, final SafReplayResultData replayResult,
                                    final boolean isReversal, final BigDecimal monetaryValue,
                                    final MonetaryValueGroup monetaryValueGroup);

    /**
     * Begin a new follow-on SAF request, this can be used by resubmit and void request calls
     *
     * @param requestType      the enum value of the RequestIdType; this should be the the numeric
     *                         value of the RequestIdType enum from freeway-base
     * @param requestId        either SAF or a real request ID
     *
     * @return the status of interacting with the SAF database
     */
    BundledSafResponse beginFollowOnWithSafRequestId(final int requestType, final String requestId);

    /**
     * Begin a new void SAF request, locking or verifying the parent transaction as needed.
     * This will implicitly check for voidability.
     *
     * @param requestType the enum value of the RequestIdType; this should be the the numeric
     *                    value of the RequestIdType enum from freeway-base
     * @param requestId  either a SAF or a real request ID
     *
     * @return the status of interacting with the SAF database
     */
    BundledSafResponse beginVoidWithSafRequestId(final int requestType, final String requestId);

    /**
     * Attempts to lock the first value in a FIFO list that meets the following criteria:
     * 1. Is not marked as rejected
     * 2. Has a response status of 1 (no response)
     * 3. Has a last updated timestamp exceeding the passed time
     *
     * This call will set the rejected state of records with bad encrypted data
     *
     * @param chainGroupId call will respect chains for records with matching (non-zero) chain
     *                        group IDs, i.e. the oldest record in a chain that is eligible to be
     *                        replayed will be locked even if newer records in the chain are eligible
     * @param msEventAge The amount of ms for the TTL
     *
     * @return the IDs of the records available to replay
     */
    Long[] getRecordsToReplay(final int chainGroupId, final int msEventAge);

    /**
     * Same as {@link #getRecordsToReplay(int, int)}, limited to a maximum number of records.
     */
    Long[] getRecordsToReplay(final int chainGroupId, final int maxRecordToReturn,
                                     final int msEventAge);

    /**
     * Attempt to create a lock on a specific SAF record.
     *
     * @param recordId the value of the record to be locked
     *
     * @return the status of attempting to lock the record
     */
    BundledSafResponse lockRecord(final long recordId);

    /**
     * Atomically update and unlock a record in a single call. This should basically
     * update the fields in the SAF record with the SafReplayResultData passed in after
     * validating that the provided LockHandle is still valid. This should also be used without
     * calling lockRecord for loading a reversal to the queue for automatic reversal scenarios.
     *
     * @param recordId        the value of the record to be locked
     * @param lockHandle      the value of the lockHandle after locking the record
     * @param replayResultData Structure which holds the results from an online SAF message send.
     *                          The SafReplayResultData passed in will only contain the response and
     *                          retryAfter fields but the entire structure is passed to control
     *                          the return of error data.
     *
     * @return the status of attempting to unlock the record
     */
    SafErrorCode unlockRecord(final long recordId, LockHandle lockHandle,
                                     final SafReplayResultData replayResultData);

    /**
     * Check to see if any records around the passed in date (normally the last successful online
     * request timestamp) are still pending online, if they are return false, otherwise return
     * true
     *
     * @param dateString a date that defines the start of the query
     * @return true if records have been processed around this date and false otherwise
     */
    boolean checkOnlineSince(final SqlUtcDateString dateString);
    /**
     * Returns the monetary total held for one value group.
     */
    BigDecimal getMonetaryValue(MonetaryValueGroup monetaryValueGroup);
    MonetaryValueGroups getMonetaryValueGroups();
    /**
     * Pairs with checkOnlineSince, which takes a date of this kind as its starting point.
     */
    SqlUtcDateString getLastOnlineSuccess();
    /**
     * Stamps the current time as the last online success, later read back by getLastOnlineSuccess.
     */
    void recordOnlineSuccess();

    /**
     * Get the real request ID based on the SAF request ID
     *
     * @param safRequestId a SAF request ID to find the real request ID for
     * @return the associated real request ID if it exists and an empty string otherwise
     */
    String getRealRequestIdFromSafRequestId(String safRequestId);

    /**
     * Get the request ID that should be used for a request this is either the real request ID or the
     * SAF request ID (GUID) based on the state of the ID a global request ID
     *
     * @param rowId the ID of the row to get the request ID for
     * @return the request ID to use
     */
    String getRequestId(final long rowId);

    /**
     * get a SAF record containing the data for a specific SAF request
     * @param rowId the ID of the row to get the SAF record for
     * @return the SAF record containing all the stored data for this ID
     */
    SafRequestRecord getRecord(final long rowId);

    /**
     * get a SAF record containing the data for a specific SAF request based on a request ID
     *
     * @param requestIdType the request ID type that is indicated in the ID passed in
     * @param requestId the requestId to get the full record data for
     *
     * @return a full SAF record result from executing the select query with the request ID
     */
    SafRequestRecord getRecordBySafRequestId(final int requestIdType, final String requestId);

    /**
     * Get a ReplayStatus SafRequestRecord based on the SAF request ID
     *
     * @param safRequestId the requestId to get the record for
     *
     * @return a SAF record to be used for calculating whether a request can be returned
     * to a third party
     */
    SafRequestRecord getReplayStatusById(final String safRequestId);

    /**
     * Returns the records for requests that have been updated since the last status
     * change
     *
     * @return an array of the records that have updated statuses since the last time we check for
     *          changes
     */
    SafRequestRecord[] getUpdatedRecords();

    /**
     * Get the record counts per replay status
     *
     * @param chainGroupId you can filter the count of the replay status have the same chain group
     *                     id if this is non-zero
     * @return A SafRecordCounts object with the counts broken out by replayStatus
     */
    SafRecordCounts getSafRecordCounts(final int chainGroupId);

    /**
     * Generic interface to attempt to initialize or reinitialize the database this will call
     * to any extending instances to perform maintenance operations, for example to reset the
     * replay status in a backed database. Also called on logger change, so the SAF should log
     * initialization and setup steps
     *
     * @param config Configuration settings to pass for maintenance
     */
    void performMaintenance(final SafMaintenanceConfig config);

    /**
     * Method to close the database connection
     */
    void close();

    /**
     * Interface to set logger when the logger is bound
     *
     * @param logger a logger for log output
     */
    void setLogger(Logger logger);
}
