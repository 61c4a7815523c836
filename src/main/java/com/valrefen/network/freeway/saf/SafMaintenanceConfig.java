/*
 * Carries the offline configuration and a sliding expiration date into
 * SafDatabase.performMaintenance. Instances come from Builder, which computes a default expiration
 * from the configured retention days; the default can be overridden before build.
 */
package com.valrefen.network.freeway.saf;

import com.valrefen.network.freeway.FreewayDateUtil;

public class SafMaintenanceConfig {

    private OfflineConfig offlineConfig;
    private SqlUtcDateString slidingExpiration;

    public OfflineConfig getOfflineConfig() {
        return offlineConfig;
    }

    public SqlUtcDateString getSlidingExpiration() {
        return slidingExpiration;
    }

    public final static class Builder {
        private final OfflineConfig offlineConfig;
        private SqlUtcDateString slidingExpiration;

        public Builder(OfflineConfig offlineConfig) {
            this.offlineConfig = offlineConfig;
            // offlineConfig is read right away, so passing null throws NullPointerException. A
            // positive day count is negated, and zero or a negative count is left as it is. For
            // example, 30 becomes -30 and is applied to the current UTC time.
            int expiresConfig = offlineConfig.getDaysToKeepFailedTransactions();
            if (expiresConfig > 0) {
                expiresConfig = expiresConfig * -1;
            }

            final SqlUtcDateString endDate = new SqlUtcDateString(FreewayDateUtil.sqlUtcNow());
            this.slidingExpiration = new SqlUtcDateString(FreewayDateUtil.addSubtractTime(
                    endDate.toDate(), expiresConfig, FreewayDateUtil.TimeType.DAYS));
        }

        /**
         * Replaces the computed default; build copies whichever value was set last.
         */
        public Builder slidingExpiration(final SqlUtcDateString slidingExpiration) {
            this.slidingExpiration = slidingExpiration;
            return this;
        }

        public SafMaintenanceConfig build() {
            SafMaintenanceConfig safMaintenanceConfig = new SafMaintenanceConfig();
            safMaintenanceConfig.offlineConfig = this.offlineConfig;
            safMaintenanceConfig.slidingExpiration = this.slidingExpiration;
            return safMaintenanceConfig;
        }
    }
}
