/*
 * Decodes a device health-check reply into 24 string fields and exposes them through getters. The
 * static parse factory passes the buffer to the private constructor, which walks it once with a
 * single ByteScanner and pulls each field in a fixed order through parseNext. The isUpp7 flag
 * reorders the four version fields in the middle and skips the trailing pciVersion. All fields are
 * final and assigned only in that constructor. isSignatureCaptureSupported turns the pen status
 * text into a yes/no answer through the nested PenStatus enum.
 */
package com.valrefen.upp;

import com.valrefen.poilib.util.ByteScanner;
import com.valrefen.poilib.util.ImmutableByteBuffer;

public class HealthCheckResponse {
    /**
     * Each field keeps the decoded text exactly as read; nothing is converted to a number or date,
     * so counts and sizes stay strings.
     */
    private final String msrSwipes;
    private final String badTrack1Reads;
    private final String badTrack2Reads;
    private final String badTrack3Reads;
    private final String numSignatures;
    private final String numReboots;
    private final String terminalName;
    private final String unitSerialNum;
    private final String osVersion;
    private final String appVersion;
    private final String eftpVersion;
    private final String secLibVersion;
    private final String tdaVersion;
    private final String eftlVersion;
    private final String ramKbSize;
    private final String flashMemoryKbSize;
    private final String manufactureDate;
    private final String cpemType;
    private final String penStatus;
    private final String appName;
    private final String manufacturerId;
    private final String digitizerVersion;
    private final String manufacturingSerialNumber;
    private final String pciVersion;

    /**
     * Reads from the start of the buffer. isUpp7 must match the layout the device actually sent,
     * because a wrong flag assigns the four version values to each other's fields and changes
     * whether pciVersion is read; this code does not detect that.
     */
    public static HealthCheckResponse parse(ImmutableByteBuffer buffer, boolean isUpp7) {
        return new HealthCheckResponse(buffer, isUpp7);
    }

    private HealthCheckResponse(ImmutableByteBuffer buffer, boolean isUpp7) {
        // The one scanner is shared by every parseNext call below and advances on each read, so
        // the order of these assignments is the order of fields in the reply.
        ByteScanner scanner = new ByteScanner(buffer, UppConstants.UPP_CHARSET);
        msrSwipes = parseNext(scanner);
        badTrack1Reads = parseNext(scanner);
        badTrack2Reads = parseNext(scanner);
        badTrack3Reads = parseNext(scanner);
        numSignatures = parseNext(scanner);
        numReboots = parseNext(scanner);
        terminalName = parseNext(scanner);
        unitSerialNum = parseNext(scanner);
        osVersion = parseNext(scanner);
        appVersion = parseNext(scanner);
        // Non-UPP7 order is secLib, tda, eftl, eftp; UPP7 moves eftpVersion to the front of the
        // group. The same four fields are filled either way.
        if(!isUpp7) {
            secLibVersion = parseNext(scanner);
            tdaVersion = parseNext(scanner);
            eftlVersion = parseNext(scanner);
            eftpVersion = parseNext(scanner);
        }
        else{
            eftpVersion = parseNext(scanner);
            secLibVersion = parseNext(scanner);
            tdaVersion = parseNext(scanner);
            eftlVersion = parseNext(scanner);

        }
        // From here on both layouts agree again, which is why these reads sit outside the branch.
        ramKbSize = parseNext(scanner);
        flashMemoryKbSize = parseNext(scanner);
        manufactureDate = parseNext(scanner);
        cpemType = parseNext(scanner);
        penStatus = parseNext(scanner);
        appName = parseNext(scanner);
        manufacturerId = parseNext(scanner);
        digitizerVersion = parseNext(scanner);
        manufacturingSerialNumber = parseNext(scanner);
        // UPP7 replies get an empty string, not null, and one fewer read: 23 fields are consumed
        // instead of 24.
        pciVersion = (isUpp7 ? "" : parseNext(scanner));
    }

    private String parseNext(ByteScanner scanner){
        // Takes the text up to the next byte valued 28, decoded with UPP_CHARSET. For bytes 'A',
        // 28, 'B', the first call gives "A" and the next gives "B"; the "or rest" read lets the
        // last field end without a separator.
        return scanner.readUntilByteOrRest((byte) 28).parseAsString(UppConstants.UPP_CHARSET);
    }

    public String getMsrSwipes() {
        return msrSwipes;
    }

    public String getBadTrack1Reads() {
        return badTrack1Reads;
    }

    public String getBadTrack2Reads() {
        return badTrack2Reads;
    }

    public String getBadTrack3Reads() {
        return badTrack3Reads;
    }

    public String getNumSignatures() {
        return numSignatures;
    }

    public String getNumReboots() {
        return numReboots;
    }

    public String getTerminalName() {
        return terminalName;
    }

    public String getUnitSerialNum() {
        return unitSerialNum;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getSecLibVersion() {
        return secLibVersion;
    }

    public String getTdaVersion() {
        return tdaVersion;
    }

    public String getEftlVersion() {
        return eftlVersion;
    }

    public String getEftpVersion() {
        return eftpVersion;
    }

    public String getRamKbSize() {
        return ramKbSize;
    }

    public String getFlashMemoryKbSize() {
        return flashMemoryKbSize;
    }

    public String getManufactureDate() {
        return manufactureDate;
    }

    public String getCpemType() {
        return cpemType;
    }

    public String getPenStatus() {
        return penStatus;
    }

    public String getAppName() {
        return appName;
    }

    public String getManufacturerId() {
        return manufacturerId;
    }

    public String getDigitizerVersion() {
        return digitizerVersion;
    }

    public String getManufacturingSerialNumber() {
        return manufacturingSerialNumber;
    }

    public String getPciVersion() {
        return pciVersion;
    }

    /**
     * Only the exact texts OK, FAIL and UNKNOWN give true. Null, different case or extra spaces
     * all fall back to UNSUPPORTED_DEVICE in parse and give false.
     */
    public boolean isSignatureCaptureSupported(){
        return !PenStatus.parse(penStatus).equals(PenStatus.UNSUPPORTED_DEVICE);
    }

    @Override
    public String toString() {
        // Each value is printed inside single quotes, so an empty pciVersion on UPP7 shows as ''.
        return "HealthCheckResponse{" +
                "msrSwipes='" + msrSwipes + '\'' +
                ", badTrack1Reads='" + badTrack1Reads + '\'' +
                ", badTrack2Reads='" + badTrack2Reads + '\'' +
                ", badTrack3Reads='" + badTrack3Reads + '\'' +
                ", numSignatures='" + numSignatures + '\'' +
                ", numReboots='" + numReboots + '\'' +
                ", terminalName='" + terminalName + '\'' +
                ", unitSerialNum='" + unitSerialNum + '\'' +
                ", osVersion='" + osVersion + '\'' +
                ", appVersion='" + appVersion + '\'' +
                ", secLibVersion='" + secLibVersion + '\'' +
                ", tdaVersion='" + tdaVersion + '\'' +
                ", eftlVersion='" + eftlVersion + '\'' +
                ", eftpVersion='" + eftpVersion + '\'' +
                ", ramKbSize='" + ramKbSize + '\'' +
                ", flashMemoryKbSize='" + flashMemoryKbSize + '\'' +
                ", manufactureDate='" + manufactureDate + '\'' +
                ", cpemType='" + cpemType + '\'' +
                ", penStatus='" + penStatus + '\'' +
                ", appName='" + appName + '\'' +
                ", manufacturerId='" + manufacturerId + '\'' +
                ", digitizerVersion='" + digitizerVersion + '\'' +
                ", manufacturingSerialNumber='" + manufacturingSerialNumber + '\'' +
                ", pciVersion='" + pciVersion + '\'' +
                '}';
    }

    /**
     * Pen status values reported by the device.
     * Unrecognized values parse as UNSUPPORTED_DEVICE.
     */
    enum PenStatus{
        OK("OK"),
        FAIL("FAIL"),
        UNKNOWN("UNKNOWN"),
        /**
         * The reply text has a space where the constant name has an underscore, so matching has to
         * use value rather than name().
         */
        UNSUPPORTED_DEVICE("UNSUPPORTED DEVICE");

        private final String value;

        PenStatus(String value) {
            this.value = value;
        }

        /**
         * Does a linear, case-sensitive scan of values() against value. For example, "ok" or
         * "UNSUPPORTED_DEVICE" match nothing and reach the fallback. A null argument also falls
         * back, because equals is called on the constant's non-null value.
         */
        static PenStatus parse(String value){
            for(PenStatus penStatus : PenStatus.values()){
                if(penStatus.value.equals(value)){
                    return penStatus;
                }
            }
            return UNSUPPORTED_DEVICE;
        }

    }
}
