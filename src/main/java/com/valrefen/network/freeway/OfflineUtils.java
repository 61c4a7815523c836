/*
 * Decides whether a transaction request may be stored for later replay when it cannot go online,
 * and builds the records used for such stored transactions. shouldSaveOffline runs an ordered
 * chain of checks against the OfflineConfig limits, SafMetadata and SafRecordCounts, and returns
 * the first error or a success OfflineMessage. createOfflineApprovalResponse and
 * createOfflineRequestId produce the local approval response and the request id that
 * isSafRequestId later recognises by its prefix. The expiry helpers parse yyMM card dates and
 * compare them with a baseline.
 */
package com.valrefen.network.freeway;

import com.valrefen.logger.Logger;
import com.valrefen.network.freeway.models.AuthRequestData;
import com.valrefen.network.freeway.models.AuthResponseData;
import com.valrefen.network.freeway.models.CaptureResponseData;
import com.valrefen.network.freeway.models.CardType;
import com.valrefen.network.freeway.models.CreditResponseData;
import com.valrefen.network.freeway.saf.MonetaryValueGroup;
import com.valrefen.network.freeway.saf.OfflineConfig;
import com.valrefen.network.freeway.saf.OfflineMessage;
import com.valrefen.network.freeway.saf.SafMetadata;
import com.valrefen.network.freeway.saf.SafRecordCounts;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public final class OfflineUtils {
    public static final String EXPIRY_DATE_FORMAT = "yyMM";
    public static final String NO_EXPIRATION = "0000";
    /**
     * Typed long so that day counts multiplied by it use long arithmetic; 3 days gives 259200000
     * ms.
     */
    static final long MILLISECONDS_IN_ONE_DAY = 86400000;
    /**
     * Value SafMetadata reports when no online request has ever succeeded; both shouldSaveOffline
     * and the day-limit check treat it as disqualifying.
     */
    private static final int MISSING_TIMESTAMP_VALUE = -1;
    //Expiry dates that are this many years or more beyond the current date are treated as invalid.
    private static final int THIRTY_ONE_YEARS = 31;

    private OfflineUtils() {
        //do not allow instantiation of this class
    }

    @Deprecated
    public static OfflineMessage shouldSaveOffline(TransactionRequest req, OfflineConfig safConfig,
                                                   SafMetadata safMetadata, SafRecordCounts safRecordCounts, BigDecimal pendingTransactionsToReplay) {
        return shouldSaveOffline(req, safConfig, safMetadata, safRecordCounts, pendingTransactionsToReplay, null);
    }

    /**
     * Checks run in a fixed order and the first failure wins: request present, prior online
     * success, days offline, storage, dollar cap, record count, card type, expiry, PIN block, auth
     * subtype, then floor limit. Only the four earliest checks sit outside the try block, so a
     * failure from them is thrown to the caller instead of being turned into an error message.
     */
    public static OfflineMessage shouldSaveOffline(TransactionRequest req, OfflineConfig safConfig,
                                                   SafMetadata safMetadata, SafRecordCounts safRecordCounts, BigDecimal pendingTransactionsToReplay, Logger logger) {
        if (req == null) {
            return OfflineMessage.errorMessage("Error: Missing request data!");
        }
        //get the timestamp of successful online request
        long successfulTimestamp = safMetadata.getLastSuccessfulOnlineRequestTimestamp();
        if (successfulTimestamp == MISSING_TIMESTAMP_VALUE) {
            return OfflineMessage.errorMessage("Cannot execute SaF if we have never had a successful online authorization");
        }
        if (hasBeenTooLongSinceLastSuccessfulOnlineTransaction(successfulTimestamp, safConfig, logger)) {
            return OfflineMessage.errorMessage("Max days offline limit exceeded");
        }
        // check whether there's enough memory available
        long availableStoreMegabytes = safMetadata.getAvailableStorageMegabytes();
        if (hasInsufficientMemory(availableStoreMegabytes, safConfig)) {
            return OfflineMessage.errorMessage(String.format(Locale.US, "Insufficient storage space available: %d Mb", availableStoreMegabytes));
        }
        try {
            BigDecimal chargeAmt;
            // A limit of -1 or below turns off the dollar cap; otherwise it applies only when the
            // request's group is among the configured groups. Example: limit 500, 450 pending and
            // a charge of 60 give 510 > 500, so the request is refused; with no charge amount only
            // the pending total is compared.
            if (safConfig.getMaxOfflineDollars().compareTo(new BigDecimal(-1)) > 0) {
                for (MonetaryValueGroup monetaryValueGroup : safConfig.getMonetaryValueGroups()) {
                    if (determineMonetaryValueGroup(req) == monetaryValueGroup) {
                        if (pendingTransactionsToReplay != null && req.purchaseTotals() != null && req.purchaseTotals().chargeAmount() != null) {
                            if (pendingTransactionsToReplay.add(req.purchaseTotals().chargeAmount())
                                    .compareTo(safConfig.getMaxOfflineDollars()) > 0) {
                                return OfflineMessage.errorMessage("$" + pendingTransactionsToReplay + " is pending replay, this transaction would exceed the set limit of $" + safConfig.getMaxOfflineDollars());
                            }
                        } else if (pendingTransactionsToReplay != null && pendingTransactionsToReplay.compareTo(safConfig.getMaxOfflineDollars()) > 0) {
                            return OfflineMessage.errorMessage("$" + pendingTransactionsToReplay + " is pending replay, this transaction would exceed the set limit of $" + safConfig.getMaxOfflineDollars());
                        }
                    }
                }
            }
            // A count cap of -1 turns it off; the test is >=, so with a cap of 10 the tenth
            // pending record already blocks another.
            if (safConfig.getMaxOfflineCount() > -1 && safRecordCounts.getPendingReplay() >= safConfig.getMaxOfflineCount()) {
                return OfflineMessage.errorMessage(safRecordCounts.getPendingReplay() + " records are pending replay, no more record slots are available for offline storage.");
            }
            // A request with no card or no card type passes; only a known non-credit type is
            // refused.
            if (req.card() != null && req.card().cardType() != null && !req.card().cardType().equals(CardType.CREDIT)) {
                return OfflineMessage.errorMessage(req.card().cardType() + " not available. Only credit available in offline mode");
            } else if (!hasValidExpiration(req)) {
                String msgFormat = "Invalid expiration date for offline mode: ";
                String expYear = String.format(Locale.US, "%02d", req.card().expirationYear());
                String expMonth = String.format(Locale.US, "%02d", req.card().expirationMonth());
                return OfflineMessage.errorMessage(msgFormat + expYear + expMonth);
            } else if (req.card() != null && req.card().pinBlock() != null) {
                return OfflineMessage.errorMessage("Online pin authorizations not available in offline mode");
            } else if (req.ccAuthService() != null) {
                // Verbal and chiptc authorizations are approved at once, skipping the zero-amount,
                // adjustment and floor-limit checks.
                if (req.ccAuthService().authType() != null
                        && (req.ccAuthService().authType().toString().equals("verbal") || req.ccAuthService().authType().toString().equals("chiptc"))) {
                    return OfflineMessage.successMessage();
                } else if (req.purchaseTotals() != null && BigDecimal.ZERO.compareTo(req.purchaseTotals().chargeAmount) == 0) {
                    return OfflineMessage.errorMessage("$0.00 auth verify is not available in offline mode");
                } else if (req.ccAuthService().authType() != null && req.ccAuthService().authType().toString().equals("adjustment")) {
                    return OfflineMessage.errorMessage("auth adjustment is not available in offline mode");
                }
            }
            // Credits are approved here, before the floor limit is looked at.
            if (req.ccCreditService() != null) {
                return OfflineMessage.successMessage();
            }

            if (req.purchaseTotals() != null && req.purchaseTotals().chargeAmount() != null) {
                chargeAmt = req.purchaseTotals().chargeAmount();
            } else {
                chargeAmt = null;
            }

            // Compared as a double against the floor limit, and equal amounts pass: with a limit
            // of 50, a charge of 50.00 succeeds and 50.01 fails. A missing charge amount also
            // succeeds.
            if (chargeAmt != null && chargeAmt.doubleValue() > safConfig.getPosFloorLimit()) {
                return OfflineMessage.errorMessage("Amount above offline floor limit");
            } else {
                return OfflineMessage.successMessage();
            }
        } catch (Exception e) {
            return OfflineMessage.errorMessage("Error: " + e.getMessage());
        }
    }

    /**
     * Returns true to block offline work. Example: maxDays 3 and a last success at time T allow
     * offline requests until T + 259200000 ms, and a current time past that returns true.
     */
    private static boolean hasBeenTooLongSinceLastSuccessfulOnlineTransaction(long successfulOnlineTransactionTimestamp,
                                                                              OfflineConfig safConfig, Logger logger) {
        //a missing or non-positive limit does not allow offline transactions
        int maxDays = safConfig.getMaxDaysAllowedOffline(logger);
        if (maxDays <= 0 || successfulOnlineTransactionTimestamp == MISSING_TIMESTAMP_VALUE) {
            return true;
        }
        long currentTimestamp = System.currentTimeMillis();
        long offlineAllowedMilliseconds = safConfig.getMaxDaysAllowedOffline(logger) * MILLISECONDS_IN_ONE_DAY;
        long latestOfflineTransactionTime = successfulOnlineTransactionTimestamp + offlineAllowedMilliseconds;
        return latestOfflineTransactionTime < currentTimestamp;
    }

    private static boolean hasInsufficientMemory(long memoryAvailableMegabytes, OfflineConfig safConfig) {
        return memoryAvailableMegabytes < safConfig.getMinimumRequiredMegabytes();
    }

    /**
     * A missing card, month or year counts as valid, so this is false only for a present date that
     * isExpired rejects.
     */
    private static boolean hasValidExpiration(TransactionRequest request) {
        if (request.card() != null && request.card().expirationMonth() != null && request.card().expirationYear() != null) {
            String expYear = String.format(Locale.US, "%02d", request.card().expirationYear());
            String expMonth = String.format(Locale.US, "%02d", request.card().expirationMonth());
            return !isExpired(expYear + expMonth);
        }

        return true;
    }

    /**
     * Always sets decision ACCEPT and the offline reason code, then adds an auth, capture or
     * credit section for each service on the request, so a sale gets both auth and capture
     * sections. Only the auth section carries a generated approval code. A null request yields no
     * sections and no request id.
     */
    public static TransactionResponse createOfflineApprovalResponse(TransactionRequest req, String requestId) {
        TransactionResponse.TransactionResponseBuilder responseBuilder = TransactionResponse.builder()
                .decision("ACCEPT")
                .reasonCode(FreewayConstants.OFFLINE_ACCEPT_REASON_CODE);

        if (req != null) {
            AuthRequestData ccAuth = req.ccAuthService();
            if (ccAuth != null) {
                responseBuilder.authResponseData(
                        AuthResponseData.builder()
                                .authorizationCode(createOfflineApprovalCode())
                                .amount(req.purchaseTotals() == null ? null : req.purchaseTotals().chargeAmount().toString())
                                .reasonCode(FreewayConstants.OFFLINE_ACCEPT_REASON_CODE)
                                .build());
            }
            if (req.ccCaptureService() != null) {
                responseBuilder.captureResponseData(
                        CaptureResponseData.builder()
                                .amount(req.purchaseTotals() == null ? null : req.purchaseTotals().chargeAmount().toString())
                                .reasonCode(FreewayConstants.OFFLINE_ACCEPT_REASON_CODE)
                                .build());
            }
            if (req.ccCreditService() != null) {
                responseBuilder.creditResponseData(
                        CreditResponseData.builder()
                                .amount(req.purchaseTotals() == null ? null : req.purchaseTotals().chargeAmount().toString())
                                .reasonCode(FreewayConstants.OFFLINE_ACCEPT_REASON_CODE)
                                .build());
            }
            responseBuilder.requestId(requestId);
        }

        return responseBuilder.build();
    }

    /**
     * Ids from createOfflineRequestId always start with this prefix; a null id gives false.
     */
    public static boolean isSafRequestId(String requestId) {
        return requestId != null && requestId.startsWith("00Y");
    }

    /**
     * The response must be non-null; a null posStored flag counts as false.
     */
    public static boolean isOfflineRequest(TransactionResponse response) {
        return isSafRequestId(response.requestId()) || (response.posStored() != null && response.posStored());
    }

    /**
     * Builds "LA" plus four characters taken from 36 letters and digits, six characters in all,
     * using a Random seeded with the current time in milliseconds.
     */
    private static String createOfflineApprovalCode() {
        StringBuilder str = new StringBuilder("LA");
        Date d = new Date();
        Random rnd = new Random(d.getTime());
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        for (int i = 0; i < 4; i++) {
            str.append(chars.charAt(rnd.nextInt(chars.length())));
        }
        return str.toString();
    }

    /**
     * Lays out a 32-character template of "00Y", 'K', 27 zeros and 'Z', then overwrites every
     * zero, so the result is "00YK", 27 characters from the 24-character set, and a final 'Z'.
     */
    public static String createOfflineRequestId() {
        Date d = new Date();
        Random rnd = new Random(d.getTime());
        StringBuilder str = new StringBuilder(32);
        str.append("00Y");
        str.append('K');
        str.append("000000000000000000000000000");
        str.append('Z');
        String chars = "2346789BCDFGHJKMPQRTVWXY";

        // Indexes 30 down to 4 cover exactly the 27 zero placeholders, leaving indexes 0 to 3 and
        // 31 untouched.
        for (int i = 0; i < 27; i++) {
            str.setCharAt(30 - i, chars.charAt(rnd.nextInt(chars.length())));
        }
        return str.toString();
    }

    public static boolean isExpired(String expiryDate) {
        return isExpired(expiryDate, EXPIRY_DATE_FORMAT);
    }

    public static boolean isExpired(String expiryDate, String expiryDateFormat) {
        return isExpired(expiryDate, expiryDateFormat, Calendar.getInstance(Locale.US).getTime(), THIRTY_ONE_YEARS);
    }

    /**
     * Two-digit years parse into 2000 through 2099, and the date moves to the last millisecond of
     * its month, so "2512" stays valid through 31 December 2025 23:59:59.999. The date counts as
     * expired if it does not parse, if the baseline is after it, or if it is not before the
     * baseline plus yearThreshold years: from a 2024 baseline with 31 years, "6001" is rejected.
     */
    public static boolean isExpired(String expiryDate, String expiryDateFormat, Date baseline, int yearThreshold) {
        SimpleDateFormat sdf = new SimpleDateFormat(expiryDateFormat, Locale.US);
        sdf.set2DigitYearStart(OfflineUtils.getYear2000());
        Date expiryDateObj;
        try {
            expiryDateObj = OfflineUtils.getFinalTimeOfMonth(sdf.parse(expiryDate));
        } catch (ParseException e) {
            return true;
        }

        //Check that the date that has been passed is in range of the baseline (+ the threshold)
        return baseline.after(expiryDateObj) || !withinDateRange(baseline, expiryDateObj, yearThreshold);
    }

    /**
     * Adds the years to the baseline's YEAR field and tests strictly before, so a target equal to
     * the shifted date counts as out of range.
     */
    private static boolean withinDateRange(Date baseLine, Date target, int numberOfYears) {
        Calendar cal = Calendar.getInstance(Locale.US);
        cal.setTime(baseLine);

        //Move the baseline forward by the given number of years
        cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) + numberOfYears);
        return target.before(cal.getTime());
    }

    //All parsed expiry dates are using the year 2000 as the starting point.
    private static Date getYear2000() {
        Calendar cal = Calendar.getInstance(Locale.US);
        // clear() resets every field, so the result is midnight on 1 January 2000 in the default
        // time zone, not today's date in the year 2000.
        cal.clear();
        cal.set(Calendar.YEAR, 2000);

        return cal.getTime();
    }

    /**
     * Moves the given date to the last millisecond of its month.
     *
     * @param timedDate The date that we want to check
     * @return A copy of the date object set to the last day of its month at 23:59:59:999
     */
    public static Date getFinalTimeOfMonth(Date timedDate) {
        // Works on a Calendar, so the passed Date is not changed; February 2024 becomes 29
        // February 23:59:59.999 because getActualMaximum follows leap years.
        Calendar cal = Calendar.getInstance(Locale.US);
        cal.setTime(timedDate);

        //Set the date to the final day of the month
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));

        //Set the time to the last millisecond of the day
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);

        return cal.getTime();
    }

    /**
     * Auth together with capture is a SALE. Otherwise the first service present, in the order
     * auth, capture, credit, void, decides, and none gives DEFAULT. Services are tested only for
     * presence, not for shouldRun.
     */
    public static MonetaryValueGroup determineMonetaryValueGroup(TransactionRequest req) {
        if (req.ccAuthService() != null) {
            if (req.ccCaptureService() != null) {
                return MonetaryValueGroup.SALE;
            }
            return MonetaryValueGroup.AUTH;
        } else if (req.ccCaptureService() != null) {
            return MonetaryValueGroup.CAPTURE;
        } else if (req.ccCreditService() != null) {
            return MonetaryValueGroup.REFUND;
        } else if (req.voidService() != null) {
            return MonetaryValueGroup.VOID;
        }
        return MonetaryValueGroup.DEFAULT;
    }
}
