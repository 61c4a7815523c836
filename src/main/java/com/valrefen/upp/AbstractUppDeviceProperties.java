/*
 * Exposes device identity and configuration taken from a UnitDataResponse, which must first be
 * stored with attachDeviceData. Until that call, the identity getters, getFirmwareVersion and
 * getAdditionalConfigurations all return null, and getDriver reports "UPP". The isRba flag passed
 * in the same call chooses the driver name. getDefaultLabel maps PoiLabel indexes to prompt ids
 * without using the unit data at all.
 */
package com.valrefen.upp;

import com.valrefen.poilib.PoiLabel;
import com.valrefen.poilib.properties.Configuration;
import com.valrefen.poilib.properties.PoiDeviceProperties;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class AbstractUppDeviceProperties implements PoiDeviceProperties {

    private UnitDataResponse unitData;
    private boolean isRba = false;

    @Override
    public String getDriver() {
        return isRba ? "RBA" : "UPP";
    }

    /**
     * Replaces both values together; calling again overwrites any earlier data.
     */
    public void attachDeviceData(UnitDataResponse unitData, boolean isRba) {
        this.unitData = unitData;
        this.isRba = isRba;
    }

    @Override
    public String getManufacturerName() {
        return unitData != null ? unitData.getManufacturerId() : null;
    }

    @Override
    public String getProductName() {
        return unitData != null ? unitData.getTerminalId() : null;
    }

    @Override
    public String getFirmwareVersion() {
        if (unitData == null) {
            return null;
        }
        String packageVersion = unitData.getPackageVersion();

        // Prefix a leading 0 when the major version number has a single digit
        Pattern singleDigitStartMajorVersionPattern = Pattern.compile("^[0-9]\\.");
        // For example "4.12.0" becomes "04.12.0", while "12.3.1", or a value with no dot right
        // after its first digit, is returned unchanged. A null package version fails here in
        // matcher.
        Matcher singleDigitStartMajorVersionMatcher = singleDigitStartMajorVersionPattern.matcher(packageVersion);

        String deviceNumber;
        if (singleDigitStartMajorVersionMatcher.find()) {
            deviceNumber = "0" + packageVersion;
        } else {
            deviceNumber = packageVersion;
        }

        return deviceNumber;
    }

    @Override
    public String getSerialNumber() {
        return (unitData != null) ? unitData.getManufacturingSerialNumber() : null;
    }

    @Override
    public String getSerialNumber2() {
        return (unitData != null) ? unitData.getInjectedSerialNumber() : null;
    }

    @Override
    public String getDefaultLabel(int code) {
        // Maps label codes to the device's locale string ids
        switch (code) {
            case PoiLabel.TOTAL_LABEL_IDX:
                // Each prompt id is returned as a decimal string.
                return Integer.toString(UppConstants.TOTAL_PROMPT_ID);
            case PoiLabel.SUBTOTAL_LABEL_IDX:
                return Integer.toString(UppConstants.SUBTOTAL_PROMPT_ID);
            case PoiLabel.TIP_LABEL_IDX:
                return Integer.toString(UppConstants.TIP_PROMPT_ID);
            case PoiLabel.ACTIVATE_LABEL_IDX:
                return Integer.toString(UppConstants.ACTIVATE_PROMPT);
            case PoiLabel.DEACTIVATE_LABEL_IDX:
                return Integer.toString(UppConstants.DEACTIVATE_PROMPT);
            case PoiLabel.INQUIRY_LABEL_IDX:
                return Integer.toString(UppConstants.INQUIRY_PROMPT);
            case PoiLabel.CASHOUT_LABEL_IDX:
                return Integer.toString(UppConstants.CASHOUT_PROMPT);
            default:
                // Codes with no mapping give null.
                return null;
        }
    }

    @Override
    public Object getExtraDeviceData() {
        // The raw unit data, or null before attachDeviceData is called; getExtraDeviceDataClass
        // names its type.
        return unitData;
    }

    @Override
    public Class getExtraDeviceDataClass() {
        return UnitDataResponse.class;
    }

    @Override
    public List<Configuration> getAdditionalConfigurations() {
        return (unitData != null) ? unitData.getConfigurationList() : null;
    }

}
