package com.valnetia.roamreaderunifiedapi.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

// Stand-in for the ROAM reader unified API (reader vendor SDK, not served): the reader's version reply; its text form is the
// JSON object that the project's rua ReaderVersionInfo.parse reads (file versions as objects holding the version string).
public class ReaderVersionInfo {
    private final Builder b;

    private ReaderVersionInfo(Builder b) {
        this.b = b;
    }

    public String getHardwareType() {
        return b.hardwareType;
    }

    public String getBluetoothMacAddress() {
        return b.bluetoothMacAddress;
    }

    public String getProductSerialNumber() {
        return b.productSerialNumber;
    }

    private static JSONObject file(String version) throws JSONException {
        return new JSONObject().put("version", version == null ? JSONObject.NULL : version.trim());
    }

    private static JSONArray files(List<String> versions) throws JSONException {
        JSONArray a = new JSONArray();
        for (String v : versions) {
            a.put(file(v));
        }
        return a;
    }

    @Override
    public String toString() {
        try {
            JSONObject o = new JSONObject();
            o.put("hardware_type", b.hardwareType);
            o.put("boot_file_version", file(b.bootFileVersion));
            o.put("control_file_version", file(b.controlFileVersion));
            o.put("emv_kernel_version", b.emvKernelVersion);
            o.put("key_version", b.keyVersion);
            o.put("ped_version", b.pedVersion);
            o.put("font_file_version", b.fontFileVersion);
            o.put("product_serial_number", b.productSerialNumber);
            o.put("bluetooth_mac_address", b.bluetoothMacAddress);
            o.put("user_file_version", files(b.userFileVersions));
            o.put("parameter_file_version", files(b.parameterFileVersions));
            return o.toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    public static class Builder {
        private final String hardwareType;
        private String bootFileVersion;
        private String controlFileVersion;
        private String emvKernelVersion;
        private String keyVersion;
        private String pedVersion;
        private String fontFileVersion;
        private String productSerialNumber;
        private String bluetoothMacAddress;
        private List<String> userFileVersions = new ArrayList<>();
        private List<String> parameterFileVersions = new ArrayList<>();

        public Builder(String hardwareType) {
            this.hardwareType = hardwareType;
        }

        public Builder bootFileVersion(String s) { bootFileVersion = s; return this; }
        public Builder controlFileVersion(String s) { controlFileVersion = s; return this; }
        public Builder emvKernelVersion(String s) { emvKernelVersion = s; return this; }
        public Builder keyVersion(String s) { keyVersion = s; return this; }
        public Builder pedVersion(String s) { pedVersion = s; return this; }
        public Builder fontFileVersion(String s) { fontFileVersion = s; return this; }
        public Builder productSerialNumber(String s) { productSerialNumber = s; return this; }
        public Builder bluetoothMacAddress(String s) { bluetoothMacAddress = s; return this; }
        public Builder userFileVersions(List<String> l) { userFileVersions = l; return this; }
        public Builder parameterFileVersions(List<String> l) { parameterFileVersions = l; return this; }

        public ReaderVersionInfo build() {
            return new ReaderVersionInfo(this);
        }
    }
}
