package com.valnetia.roamreaderunifiedapi.utils;

import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.data.EMVTag;

import java.util.LinkedHashSet;
import java.util.Set;

// Stand-in for the ROAM reader unified API (reader vendor SDK, not served): the input tags each EMV command may carry, in
// the order they are encoded.
public final class ValidParameters {
    private ValidParameters() {
    }

    private static Set<EMVTag> of(Parameter... params) {
        Set<EMVTag> set = new LinkedHashSet<>();
        for (Parameter p : params) {
            set.add(new EMVTag(p));
        }
        return set;
    }

    public static Set<EMVTag> getList(Command command) {
        switch (command) {
            case EMVStartTransaction:
                return of(Parameter.TransactionCurrencyCode, Parameter.TransactionCurrencyExponent, Parameter.TransactionType,
                        Parameter.AmountAuthorizedNumeric, Parameter.AmountOtherNumeric, Parameter.AmountAuthorizedBinary,
                        Parameter.AmountOtherBinary, Parameter.TransactionDate, Parameter.TransactionTime, Parameter.TerminalCountryCode,
                        Parameter.TerminalIdentification, Parameter.TerminalCapabilities, Parameter.AdditionalTerminalCapabilities,
                        Parameter.TerminalType, Parameter.POSEntryMode, Parameter.MerchantCategoryCode, Parameter.ExtraProgressMessageFlag,
                        Parameter.AuthorizationResponseCodeList, Parameter.DefaultValueForDDOL, Parameter.QpsFlag, Parameter.QpsLimit,
                        Parameter.CTQFlag, Parameter.ForceOnlinePIN, Parameter.OverallContactlessTransactionLimit);
            case EMVTransactionData:
                return of(Parameter.TerminalFloorLimit, Parameter.ThresholdValue, Parameter.TargetPercentage,
                        Parameter.Maximumtargetpercentage, Parameter.TerminalActionCodeDefault, Parameter.TerminalActionCodeDenial,
                        Parameter.TerminalActionCodeOnline, Parameter.OnlinePINBlockFormat, Parameter.OnlinePINKeyLocator,
                        Parameter.PinByPassCFG);
            case EMVCompleteTransaction:
                return of(Parameter.ResultofOnlineProcess, Parameter.AuthorizationResponseCode, Parameter.AuthorizationCode,
                        Parameter.IssuerAuthenticationData, Parameter.IssuerScript1, Parameter.IssuerScript2);
            case EMVTransactionStop:
                return of(Parameter.AlternateMessageForRemoveCardPrompt);
            case EMVFinalApplicationSelection:
                return of(Parameter.ApplicationIdentifier);
            default:
                return new LinkedHashSet<>();
        }
    }
}
