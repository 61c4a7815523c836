/*
 * Decodes a device unit-data reply into string fields, refreshes the battery and charging values
 * from a later reply in the same layout, and exports most fields as Configuration entries. The
 * private constructor reads every field in order through parseNext with one ByteScanner. UPP7
 * replies stop after clessSupport and leave the last three fields empty. batteryLevel and
 * chargingState are the only mutable fields: updateChargingInfo scans a fresh buffer, skips the
 * fields before them and overwrites just those two. toString and getConfigurationList read the
 * current values, so both reflect the latest update.
 */
package com.valrefen.upp;

import com.valrefen.poilib.properties.Configuration;
import com.valrefen.poilib.util.ByteScanner;
import com.valrefen.poilib.util.ImmutableByteBuffer;

import java.util.ArrayList;
import java.util.List;

public class UnitDataResponse {
    private final String manufacturerId;
    private final String terminalId;
    private final String injectedSerialNumber;
    private final String ramKbSize;
    private final String flashMemoryKbSize;
    private final String digitizerVersion;
    private final String securityModuleVersion;
    private final String osVersion;
    private final String packageVersion;
    private final String eftlVersion;
    private final String eftpVersion;
    /**
     * Not final, because updateChargingInfo replaces these two after construction.
     */
    private String batteryLevel;
    private String chargingState;
    private final String manufacturingSerialNumber;
    private final String kernelType;
    private final String engineKernelType;
    private final String discoverKernelType;
    private final String expressPayV3KernelType;
    private final String expressPayV2KernelType;
    private final String payPassV3KernelType;
    private final String payPassV3AppType;
    private final String visaPayWaveKernelType;
    private final String interacKernelType;
    private final String clessSupport;
    private final String pciVersion;
    private final String jcbSpeedyKernelType;
    private final String unionPayKernelType;

    /**
     * isUpp7 must match the reply's layout. With a wrong flag, the last three fields are either
     * read from bytes that are not there or left empty when they were sent.
     */
    public static UnitDataResponse parse(ImmutableByteBuffer buffer, boolean isUpp7) {
        return new UnitDataResponse(buffer, isUpp7);
    }

    private UnitDataResponse(ImmutableByteBuffer buffer, boolean isUpp7) {
        // The scanner position advances with each read, so the assignment order below is the wire
        // order: 24 fields on UPP7, 27 otherwise.
        ByteScanner scanner = new ByteScanner(buffer, UppConstants.UPP_CHARSET);
        manufacturerId = parseNext(scanner);
        terminalId = parseNext(scanner);
        injectedSerialNumber = parseNext(scanner);
        ramKbSize = parseNext(scanner);
        flashMemoryKbSize = parseNext(scanner);
        digitizerVersion = parseNext(scanner);
        securityModuleVersion = parseNext(scanner);
        osVersion = parseNext(scanner);
        packageVersion = parseNext(scanner);
        eftlVersion = parseNext(scanner);
        eftpVersion = parseNext(scanner);
        // batteryLevel is the twelfth field, after eleven earlier ones; skipAlreadyParsedFields
        // relies on that count.
        batteryLevel = parseNext(scanner);
        chargingState = parseNext(scanner);
        manufacturingSerialNumber = parseNext(scanner);
        kernelType = parseNext(scanner);
        engineKernelType = parseNext(scanner);
        discoverKernelType = parseNext(scanner);
        expressPayV3KernelType = parseNext(scanner);
        expressPayV2KernelType = parseNext(scanner);
        payPassV3KernelType = parseNext(scanner);
        payPassV3AppType = parseNext(scanner);
        visaPayWaveKernelType = parseNext(scanner);
        interacKernelType = parseNext(scanner);
        clessSupport = parseNext(scanner);
        // On UPP7 these three become empty strings without any read, so nothing after clessSupport
        // is consumed.
        pciVersion = (isUpp7 ? "" : parseNext(scanner));
        jcbSpeedyKernelType = (isUpp7 ? "" : parseNext(scanner));
        unionPayKernelType = (isUpp7 ? "" : parseNext(scanner));
    }

    private String parseNext(ByteScanner scanner){
        // Reads up to the next byte valued 28 and decodes it with UPP_CHARSET. For example, 'X',
        // 28, 'Y' yields "X", then "Y" on the next call.
        return scanner.readUntilByteOrRest((byte) 28).parseAsString(UppConstants.UPP_CHARSET);
    }

    /**
     * The buffer is scanned from its start in the same layout as the original reply. Only
     * batteryLevel and chargingState change; every other field keeps its constructed value, and
     * anything after chargingState in the new buffer is not read.
     */
    public void updateChargingInfo(ImmutableByteBuffer buffer){
        ByteScanner scanner = new ByteScanner(buffer, UppConstants.UPP_CHARSET);
        // Must skip exactly the eleven fields before batteryLevel; adding or removing a field ahead
        // of it in the constructor requires changing that count too.
        skipAlreadyParsedFields(scanner);
        batteryLevel = parseNext(scanner);
        chargingState = parseNext(scanner);
    }

    private static void skipAlreadyParsedFields(ByteScanner scanner){
        // Eleven matches manufacturerId through eftpVersion. This uses readUntilByte rather than the
        // "or rest" read used elsewhere, so a reply with fewer separators is handled differently
        // here than in the constructor.
        for(int i = 0; i < 11; i++){
             // The returned bytes are discarded; each call only moves the scanner past one
             // separator-terminated field.
             scanner.readUntilByte((byte) 28);
        }
    }

    public String getManufacturerId() {
        return manufacturerId;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public String getInjectedSerialNumber() {
        return injectedSerialNumber;
    }

    public String getManufacturingSerialNumber() {
        return manufacturingSerialNumber;
    }

    public String getRamKbSize() {
        return ramKbSize;
    }

    public String getFlashMemoryKbSize() {
        return flashMemoryKbSize;
    }

    public String getDigitizerVersion() {
        return digitizerVersion;
    }

    public String getSecurityModuleVersion() {
        return securityModuleVersion;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getPackageVersion() {
        return packageVersion;
    }

    public String getEftlVersion() {
        return eftlVersion;
    }

    public String getEftpVersion() {
        return eftpVersion;
    }

    public String getBatteryLevel() {
        return batteryLevel;
    }

    public String getChargingState() {
        return chargingState;
    }

    public String getKernelType() {
        return kernelType;
    }

    public String getEngineKernelType() {
        return engineKernelType;
    }

    public String getDiscoverKernelType() {
        return discoverKernelType;
    }

    public String getExpressPayV3KernelType() {
        return expressPayV3KernelType;
    }

    public String getExpressPayV2KernelType() {
        return expressPayV2KernelType;
    }

    public String getPayPassV3KernelType() {
        return payPassV3KernelType;
    }

    public String getPayPassV3AppType() {
        return payPassV3AppType;
    }

    public String getVisaPayWaveKernelType() {
        return visaPayWaveKernelType;
    }

    public String getInteracKernelType() {
        return interacKernelType;
    }

    public String getClessSupport() {
        return clessSupport;
    }

    public String getPciVersion() {
        return pciVersion;
    }

    public String getJcbSpeedyKernelType() {
        return jcbSpeedyKernelType;
    }

    public String getUnionPayKernelType() {
        return unionPayKernelType;
    }

    /**
     * One label per field, numbered in the order toString prints them; L12 and L13 label the two
     * values that updateChargingInfo can change.
     */
    private final static String L1 = "manufacturerId = ";
    private final static String L2 = "terminalId = ";
    private final static String L3 = "injectedSerialNumber = ";
    private final static String L4 = "ramKbSize = ";
    private final static String L5 = "flashMemoryKbSize = ";
    private final static String L6 = "digitizerVersion = ";
    private final static String L7 = "securityModuleVersion = ";
    private final static String L8 = "osVersion = ";
    private final static String L9 = "packageVersion = ";
    private final static String L10 = "eftlVersion = ";
    private final static String L11 = "eftpVersion = ";
    private final static String L12 = "batteryLevel = ";
    private final static String L13 = "chargingState = ";
    private final static String L14 = "manufacturingSerialNumber = ";
    private final static String L15= "kernelType = ";
    private final static String L16 = "engineKernelType = ";
    private final static String L17 = "discoverKernelType = ";
    private final static String L18 = "expressPayV3KernelType = ";
    private final static String L19 = "expressPayV2KernelType = ";
    private final static String L20 = "payPassV3KernelType = ";
    private final static String L21 = "payPassV3AppType = ";
    private final static String L22 = "visaPayWaveKernelType = ";
    private final static String L23 = "interacKernelType = ";
    private final static String L24 = "clessSupport = ";
    private final static String L25 = "pciVersion = ";
    private final static String L26 = "jcbSpeedyKernelType = ";
    private final static String L27 = "unionPayKernelType = ";

    /**
     * StringBuilder.append would write the text "null" for a null value rather than throw.
     */
    private void addLine(StringBuilder sb, String text, String value){
        sb.append(text);
        sb.append(value);
        sb.append('\n');
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Produces a header line and then one "label = value" line per field, each ending in a
        // newline. For example, a ramKbSize of 512 prints as "ramKbSize = 512".
        sb.append("UnitData:\n");
        addLine(sb, L1, manufacturerId);
        addLine(sb, L2, terminalId);
        addLine(sb, L3, injectedSerialNumber);
        addLine(sb, L4, ramKbSize);
        addLine(sb, L5, flashMemoryKbSize);
        addLine(sb, L6, digitizerVersion);
        addLine(sb, L7, securityModuleVersion);
        addLine(sb, L8, osVersion);
        addLine(sb, L9, packageVersion);
        addLine(sb, L10, eftlVersion);
        addLine(sb, L11, eftpVersion);
        addLine(sb, L12, batteryLevel);
        addLine(sb, L13, chargingState);
        addLine(sb, L14, manufacturingSerialNumber);
        addLine(sb, L15, kernelType);
        addLine(sb, L16, engineKernelType);
        addLine(sb, L17, discoverKernelType);
        addLine(sb, L18, expressPayV3KernelType);
        addLine(sb, L19, expressPayV2KernelType);
        addLine(sb, L20, payPassV3KernelType);
        addLine(sb, L21, payPassV3AppType);
        addLine(sb, L22, visaPayWaveKernelType);
        addLine(sb, L23, interacKernelType);
        addLine(sb, L24, clessSupport);
        addLine(sb, L25, pciVersion);
        addLine(sb, L26, jcbSpeedyKernelType);
        addLine(sb, L27, unionPayKernelType);
        return sb.toString();
    }

    /**
     * Builds a new list of 24 entries on each call. manufacturerId, terminalId and
     * manufacturingSerialNumber are left out, and the entry order does not follow field order.
     * Battery and charging entries carry whatever the last updateChargingInfo set, and on UPP7 the
     * last three values are empty strings.
     */
    List<Configuration> getConfigurationList() {
        List<Configuration> confs = new ArrayList<>();
        confs.add(new Configuration("RamKbSize", ramKbSize));
        confs.add(new Configuration("FlashMemoryKbSize", flashMemoryKbSize));
        confs.add(new Configuration("InjectedSerialNumber", injectedSerialNumber));
        confs.add(new Configuration("DigitizerVersion", digitizerVersion));
        confs.add(new Configuration("SecurityModuleVersion", securityModuleVersion));
        confs.add(new Configuration("OsVersion", osVersion));
        confs.add(new Configuration("PackageVersion", packageVersion));
        confs.add(new Configuration("EftlVersion", eftlVersion));
        confs.add(new Configuration("EftpVersion", eftpVersion));
        confs.add(new Configuration("BatteryLevel", batteryLevel));
        confs.add(new Configuration("ChargingState", chargingState));
        confs.add(new Configuration("KernelType", kernelType));
        confs.add(new Configuration("EngineKernelType", engineKernelType));
        confs.add(new Configuration("DiscoverKernelType", discoverKernelType));
        confs.add(new Configuration("ExpressPayV3KernelType", expressPayV3KernelType));
        confs.add(new Configuration("ExpressPayV2KernelType", expressPayV2KernelType));
        confs.add(new Configuration("PayPassV3KernelType", payPassV3KernelType));
        confs.add(new Configuration("PayPassV3AppType", payPassV3AppType));
        confs.add(new Configuration("VisaPayWaveKernelType", visaPayWaveKernelType));
        confs.add(new Configuration("InteracKernelType", interacKernelType));
        confs.add(new Configuration("ClessSupport", clessSupport));
        confs.add(new Configuration("PciVersion", pciVersion));
        confs.add(new Configuration("JcbSpeedyKernelType", jcbSpeedyKernelType));
        confs.add(new Configuration("UnionPayKernelType", unionPayKernelType));
        return confs;
    }
}
