/*
 * Holds the tuning values for the store-and-forward data: replay timing and counts, retry and
 * retention limits, floor limit, offline caps, and the groups counted toward the dollar cap. Each
 * field starts at a default from the private constants. The nested Builder repeats those defaults
 * and is the way to set other values, and its build() copies its fields into a new instance.
 * toBuilder goes the other way, so a copy with one change is toBuilder(), one setter, then
 * build(). The class has no setters; two getters clamp their stored value into a fixed range and
 * may log when they do, while the rest return it as stored.
 */
package com.valrefen.network.freeway.saf;

import com.valrefen.logger.Logger;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * An immutable configuration for the Store and Forward data store
 */

public class OfflineConfig {
    /**
     * Range that getMaxDaysAllowedOffline clamps into; values outside are replaced by the nearer
     * bound, not rejected.
     */
    private static final int MINIMUM_DAYS_OFFLINE_VALUE = 1;
    private static final int MAXIMUM_DAYS_OFFLINE_VALUE = 60;

    /**
     * Defaults for the plain getters, which return their fields unchanged, so any int set through
     * the Builder, zero or negative included, comes back as given.
     */
    private static final int REPLAY_FREQUENCY_DEFAULT = 10;
    private static final int RETRY_COUNT_DEFAULT = 100;
    /**
     * It is public, so code outside the class can read the default replay batch size without
     * building a config.
     */
    public static final int REPLAY_COUNT_DEFAULT = 500;
    private static final int DAYS_TO_KEEP_FAILED_DEFAULT = 30;
    private static final int FAILURE_REPLAY_DEFAULT = 5;
    private static final int DECLINE_REPLAY_DEFAULT = 1440;
    private static final int FLOOR_LIMIT_DEFAULT = 150;
    private static final int REVERSAL_QUEUE_RETRY_LIMIT_DEFAULT = 3;

    private static final boolean DECLINE_REPLAY_FORCE_KEYED_DEFAULT = true;
    private static final int DECLINE_REPLAY_FORCE_KEYED_COUNT_DEFAULT = 2;
    private static final int MAX_DAYS_ALLOWED_OFFLINE_DEFAULT = 30;
    private static final int MINIMUM_REQUIRED_MEGABYTES = 128;
    private static final boolean REMOVE_RECORDS_THAT_HAVE_REACHED_RETRY_COUNT = false;
    /**
     * Sentinel -1, used as the default record cap and, turned into a BigDecimal, as the default
     * dollar cap.
     */
    private static final int MAX_OFFLINE_RECORDS_NOT_SET = -1;
    private static final BigDecimal MAX_OFFLINE_DOLLAR_AMOUNT = new BigDecimal(MAX_OFFLINE_RECORDS_NOT_SET);
    /**
     * One static list instance starts empty and is the default for every config and builder not
     * given another list, so adding to the list returned by one such config changes the groups
     * seen by all of them.
     */
    private static final ArrayList<MonetaryValueGroup> MONETARY_VALUE_GROUPS = new ArrayList<>();
    /**
     * Bounds for getReplayTimerInMinutes; the minimum, 5, is also the stored default.
     */
    private static final int MAXIMUM_REPLAY_TIMER = 60;
    private static final int MINIMUM_REPLAY_TIMER = 5;

    /**
     * Instance defaults match the Builder defaults, so new OfflineConfig() and new
     * Builder().build() hold the same values.
     */
    private int replayFrequency = REPLAY_FREQUENCY_DEFAULT;
    private int retryCount = RETRY_COUNT_DEFAULT;
    private int replayCount = REPLAY_COUNT_DEFAULT;
    private int daysToKeepFailedTransactions = DAYS_TO_KEEP_FAILED_DEFAULT;
    private int failureReplayTimer = FAILURE_REPLAY_DEFAULT;
    private int declineReplayTimer = DECLINE_REPLAY_DEFAULT;
    private int posFloorLimit = FLOOR_LIMIT_DEFAULT;
    private int reversalQueueRetryLimit = REVERSAL_QUEUE_RETRY_LIMIT_DEFAULT;

    private boolean declineReplayForceKeyed = DECLINE_REPLAY_FORCE_KEYED_DEFAULT;
    private int declineReplayForceKeyedCount = DECLINE_REPLAY_FORCE_KEYED_COUNT_DEFAULT;
    private int maxDaysAllowedOffline = MAX_DAYS_ALLOWED_OFFLINE_DEFAULT;
    private int minimumRequiredMegabytes = MINIMUM_REQUIRED_MEGABYTES;
    private boolean removeRecordsThatReachedRetryCount = REMOVE_RECORDS_THAT_HAVE_REACHED_RETRY_COUNT;
    private int maxOfflineRecords = MAX_OFFLINE_RECORDS_NOT_SET;
    /**
     * Stored as given; the 5 to 60 range is applied only when read through
     * getReplayTimerInMinutes.
     */
    private int replayTimerInMinutes = MINIMUM_REPLAY_TIMER;
    private BigDecimal maxOfflineDollarAmount = MAX_OFFLINE_DOLLAR_AMOUNT;
    /**
     * Holds the list reference without copying: either the shared default or the list passed to
     * the Builder.
     */
    private ArrayList<MonetaryValueGroup> monetaryValueGroups = MONETARY_VALUE_GROUPS;

    public int getReplayFrequency() {
        return replayFrequency;
    }

    public int getRetryCount() {
        return retryCount;
    }

    /**
     * If a batch replay is executed, how many records shall we attempt to replay
     */
    public int getReplayCount() {
        return replayCount;
    }

    /**
     * How long to keep failed transactions
     *
     * @return an interval in days
     */
    public int getDaysToKeepFailedTransactions() {
        return daysToKeepFailedTransactions;
    }

    /**
     * The timer until a failed replay will be tried again.
     */
    public int getFailureReplayTimer() {
        return failureReplayTimer;
    }


    public int getDeclineReplayTimer() {
        return declineReplayTimer;
    }

    public int getPosFloorLimit() {
        return posFloorLimit;
    }

    public int getReversalQueueRetryLimit() {
        return reversalQueueRetryLimit;
    }

    /**
     * Reads declineReplayForceKeyed; the getter keeps the on prefix used by the matching Builder
     * setter.
     */
    public boolean onDeclineReplayForceKeyed() {
        return declineReplayForceKeyed;
    }

    public int getDeclineReplayForceKeyedCount() {
        return declineReplayForceKeyedCount;
    }


    /**
     * Controls the minimum available space that must be available to write a new SAF record.
     *
     * @return minimum available space in megabytes
     */
    public int getMinimumRequiredMegabytes() {
        return minimumRequiredMegabytes;
    }

    /**
     * Specify the maximum number of outstanding offline records allowed.
     *
     * @return maximum offline records allowed.
     */
    public int getMaxOfflineCount() {
        // Returns maxOfflineRecords unchanged, which is -1 unless the Builder set another value.
        return maxOfflineRecords;
    }

    /**
     * Clamps the stored value into 5 to 60 minutes without changing the field, and logs an error
     * when it clamps and the logger is not null. For example, a stored 90 returns 60, a stored 2
     * returns 5, and a stored 15 returns 15 with no log.
     */
    public int getReplayTimerInMinutes(final Logger logger) {
        final int timer;

        if (replayTimerInMinutes < MINIMUM_REPLAY_TIMER) {
            timer = MINIMUM_REPLAY_TIMER;
            if (logger != null) {
                logger.e("OfflineConfig.replayTimerInMinutes is less than the minimum required time, so defaulting to the minimum " + MINIMUM_REPLAY_TIMER);
            }
        } else if (replayTimerInMinutes > MAXIMUM_REPLAY_TIMER) {
            timer = MAXIMUM_REPLAY_TIMER;
            if (logger != null) {
                logger.e("OfflineConfig.replayTimerInMinutes is greater than the maximum required time, so defaulting to the maximum " + MAXIMUM_REPLAY_TIMER);
            }
        } else {
            timer = replayTimerInMinutes;
        }

        return timer;
    }

    /**
     * The maximum dollar amount allowed offline
     *
     * @return cumulative monetary value allowed for all offline processed transactions
     */
    public BigDecimal getMaxOfflineDollars() {
        // Returns the stored BigDecimal, which is -1 unless the Builder set another amount.
        return maxOfflineDollarAmount;
    }

    /**
     * Provides all transaction types included in the maxOfflineDollarAmount.
     *
     * @return value groups considered in the offline dollar amount
     */
    public ArrayList<MonetaryValueGroup> getMonetaryValueGroups(){
        // Returns the stored list itself, so changes made by the caller show in this config and,
        // with the default list, in every config sharing it.
        return monetaryValueGroups;
    }

    /**
     * Controls how many days offline can Store and Forward persist
     *
     * @see #getMaxDaysAllowedOffline
     */
    @Deprecated
    public int getMaxDaysAllowedOffline() {
        // Passes a null logger, so out-of-range values are clamped silently.
        return getMaxDaysAllowedOffline(null);
    }

    /**
     * Controls how many days offline can Store and Forward persist.
     * The maximum value allowed is <em>60</em> and the minimum is <em>1</em>
     *
     * @param logger An optional logger to log messages to.
     * @return maximum number of days allowed offline.
     */
    public int getMaxDaysAllowedOffline(final Logger logger) {
        // The upper bound is checked first, but because 1 is below 60 no value can meet both
        // tests, so the order does not change the result. A stored 75 returns 60 and a stored 0 or
        // negative returns 1, while the field keeps its raw value.
        if (maxDaysAllowedOffline > MAXIMUM_DAYS_OFFLINE_VALUE) {
            if (logger != null) {
                logger.e("Max Days Offline is greater than maximum, changed to maximum");
            }
            return MAXIMUM_DAYS_OFFLINE_VALUE;
        }

        if (maxDaysAllowedOffline < MINIMUM_DAYS_OFFLINE_VALUE) {
            if (logger != null) {
                logger.e("Max Days Offline is less than minimum, changed to minimum");
            }
            return MINIMUM_DAYS_OFFLINE_VALUE;
        }

        return maxDaysAllowedOffline;
    }

    /**
     * Defines whether Store and Forward should remove offline records that have reached the retry count.
     *
     * @return if we should remove offline records that have reached the retry count.
     */
    public boolean shouldRemoveRecordsThatReachedRetryCount() {
        return removeRecordsThatReachedRetryCount;
    }


    /**
     * Copies the raw stored fields, not the clamped getter results, so an out-of-range timer or
     * day count survives toBuilder().build() and is clamped again on each read. The list and
     * BigDecimal references are passed on, not copied, so the new config shares them with this
     * one.
     */
    public Builder toBuilder() {
        return new Builder()
                .replayFrequency(this.replayFrequency)
                .retryCount(this.retryCount)
                .replayCount(this.replayCount)
                .daysToKeepFailedTransactions(this.daysToKeepFailedTransactions)
                .failureReplayTimer(this.failureReplayTimer)
                .declineReplayTimer(this.declineReplayTimer)
                .posFloorLimit(this.posFloorLimit)
                .reversalQueueRetryLimit(this.reversalQueueRetryLimit)
                .onDeclineReplayForceKeyed(this.declineReplayForceKeyed)
                .declineReplayForceKeyedCount(this.declineReplayForceKeyedCount)
                .maxDaysAllowedOffline(this.maxDaysAllowedOffline)
                .minimumRequiredMegabytes(this.minimumRequiredMegabytes)
                .removeRecordsThatReachedRetryCount(this.removeRecordsThatReachedRetryCount)
                .maxOfflineRecords(this.maxOfflineRecords)
                .replayTimerInMinutes(this.replayTimerInMinutes)
                .monetaryValueGroups(this.monetaryValueGroups)
                .maxOfflineDollarAmount(this.maxOfflineDollarAmount);
    }


    /**
     * Each setter overwrites one field and returns this for chaining. A field never set keeps the
     * same default the class uses, and nothing is checked until the clamping getters run.
     */
    public static final class Builder {
        private int replayFrequency = REPLAY_FREQUENCY_DEFAULT;
        private int retryCount = RETRY_COUNT_DEFAULT;
        private int replayCount = REPLAY_COUNT_DEFAULT;
        private int daysToKeepFailedTransactions = DAYS_TO_KEEP_FAILED_DEFAULT;
        private int failureReplayTimer = FAILURE_REPLAY_DEFAULT;
        private int declineReplayTimer = DECLINE_REPLAY_DEFAULT;
        private int posFloorLimit = FLOOR_LIMIT_DEFAULT;
        private int reversalQueueRetryLimit = REVERSAL_QUEUE_RETRY_LIMIT_DEFAULT;
        private boolean declineReplayForceKeyed = DECLINE_REPLAY_FORCE_KEYED_DEFAULT;
        private int declineReplayForceKeyedCount = DECLINE_REPLAY_FORCE_KEYED_COUNT_DEFAULT;
        private int maxDaysAllowedOffline = MAX_DAYS_ALLOWED_OFFLINE_DEFAULT;
        private int minimumRequiredMegabytes = MINIMUM_REQUIRED_MEGABYTES;
        private boolean removeRecordsThatReachedRetryCount = REMOVE_RECORDS_THAT_HAVE_REACHED_RETRY_COUNT;
        private int maxOfflineRecords = MAX_OFFLINE_RECORDS_NOT_SET;
        private int replayTimerInMinutes = MINIMUM_REPLAY_TIMER;
        /**
         * Starts from the same -1 BigDecimal constant as the class field, so default configs share
         * one instance of it.
         */
        private BigDecimal maxOfflineDollarAmount = MAX_OFFLINE_DOLLAR_AMOUNT;
        /**
         * The shared static list again; passing a new list here is the way to give a config its
         * own groups.
         */
        private ArrayList<MonetaryValueGroup> monetaryValueGroups = MONETARY_VALUE_GROUPS;

        public Builder replayFrequency(final int replayFrequency) {
            this.replayFrequency = replayFrequency;
            return this;
        }

        public Builder retryCount(final int retryCount) {
            this.retryCount = retryCount;
            return this;
        }

        public Builder replayCount(final int replayCount) {
            this.replayCount = replayCount;
            return this;
        }

        public Builder daysToKeepFailedTransactions(final int daysToKeepFailedTransactions) {
            this.daysToKeepFailedTransactions = daysToKeepFailedTransactions;
            return this;
        }

        public Builder failureReplayTimer(final int failureReplayTimer) {
            this.failureReplayTimer = failureReplayTimer;
            return this;
        }

        public Builder declineReplayTimer(final int declineReplayTimer) {
            this.declineReplayTimer = declineReplayTimer;
            return this;
        }

        public Builder posFloorLimit(final int posFloorLimit) {
            this.posFloorLimit = posFloorLimit;
            return this;
        }

        public Builder reversalQueueRetryLimit(final int reversalQueueRetryLimit) {
            this.reversalQueueRetryLimit = reversalQueueRetryLimit;
            return this;
        }

        public Builder onDeclineReplayForceKeyed(final boolean declineReplayForceKeyed) {
            this.declineReplayForceKeyed = declineReplayForceKeyed;
            return this;
        }

        public Builder declineReplayForceKeyedCount(final int declineReplayForceKeyedCount) {
            this.declineReplayForceKeyedCount = declineReplayForceKeyedCount;
            return this;
        }

        /**
         * Any int is accepted; getMaxDaysAllowedOffline later maps it into 1 to 60.
         */
        public Builder maxDaysAllowedOffline(final int maxDaysAllowedOffline) {
            this.maxDaysAllowedOffline = maxDaysAllowedOffline;
            return this;
        }

        public Builder minimumRequiredMegabytes(final int minimumRequiredMegabytes) {
            this.minimumRequiredMegabytes = minimumRequiredMegabytes;
            return this;
        }

        public Builder removeRecordsThatReachedRetryCount(final boolean removeRecordsThatReachedRetryCount) {
            this.removeRecordsThatReachedRetryCount = removeRecordsThatReachedRetryCount;
            return this;
        }

        public Builder maxOfflineRecords(final int maxOfflineRecords) {
            this.maxOfflineRecords = maxOfflineRecords;
            return this;
        }

        /**
         * No range check here; a value such as 120 is stored and only reported as 60 by
         * getReplayTimerInMinutes.
         */
        public Builder replayTimerInMinutes(final int replayTimerInMinutes) {
            this.replayTimerInMinutes = replayTimerInMinutes;
            return this;
        }

        /**
         * A null amount is accepted here and returned unchanged by getMaxOfflineDollars.
         */
        public Builder maxOfflineDollarAmount(final BigDecimal maxOfflineDollarAmount) {
            this.maxOfflineDollarAmount = maxOfflineDollarAmount;
            return this;
        }

        /**
         * Stores the given reference as is; a null list is accepted and later returned by
         * getMonetaryValueGroups.
         */
        public Builder monetaryValueGroups(final ArrayList<MonetaryValueGroup> monetaryValueGroups) {
            this.monetaryValueGroups = monetaryValueGroups;
            return this;
        }

        /**
         * Creates the config with its defaults and then overwrites every field, which this nested
         * class may write even though they are private. Each call returns a new object, so one
         * builder can produce several configs.
         */
        public OfflineConfig build() {
            final OfflineConfig offlineConfig = new OfflineConfig();
            offlineConfig.declineReplayTimer = this.declineReplayTimer;
            offlineConfig.failureReplayTimer = this.failureReplayTimer;
            offlineConfig.daysToKeepFailedTransactions = this.daysToKeepFailedTransactions;
            offlineConfig.replayFrequency = this.replayFrequency;
            offlineConfig.retryCount = this.retryCount;
            offlineConfig.replayCount = this.replayCount;
            offlineConfig.posFloorLimit = this.posFloorLimit;
            offlineConfig.reversalQueueRetryLimit = this.reversalQueueRetryLimit;
            offlineConfig.declineReplayForceKeyed = this.declineReplayForceKeyed;
            offlineConfig.declineReplayForceKeyedCount = this.declineReplayForceKeyedCount;
            offlineConfig.maxDaysAllowedOffline = this.maxDaysAllowedOffline;
            offlineConfig.minimumRequiredMegabytes = this.minimumRequiredMegabytes;
            offlineConfig.removeRecordsThatReachedRetryCount = this.removeRecordsThatReachedRetryCount;
            offlineConfig.maxOfflineRecords = this.maxOfflineRecords;
            offlineConfig.replayTimerInMinutes = this.replayTimerInMinutes;
            offlineConfig.maxOfflineDollarAmount = this.maxOfflineDollarAmount;
            offlineConfig.monetaryValueGroups = this.monetaryValueGroups;
            return offlineConfig;
        }
    }

}
