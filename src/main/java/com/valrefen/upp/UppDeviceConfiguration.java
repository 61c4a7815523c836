/*
 * Gathers a UPP device's identity, version and file list from its UppContext and renders them in
 * toJson as a hand-built JSON object. The constructor reads the device properties once into final
 * fields. toJson reads the unit data and health check result from the context again on each call.
 * Those two strings pass through sanitizeJSON so that line breaks and double quotes stay inside a
 * single JSON string value.
 */
package com.valrefen.upp;

import com.valrefen.poilib.DeviceConfiguration;
import com.valrefen.poilib.DeviceDetail;
import com.valrefen.poilib.file.PoiDeviceFile;
import com.valrefen.poilib.properties.PoiDeviceProperties;
import com.valrefen.upp.variable.VariableResponseMessage;

import java.util.List;
import java.util.Locale;

/**
 * Device configuration of a UPP device, reported as JSON.
 */
public class UppDeviceConfiguration extends DeviceConfiguration {
    private final UppContext context;
    private final List<PoiDeviceFile> files;
    private final String poiDeviceIdentifier;
    private final String libraryVersion;
    private final DeviceDetail deviceDetails;
    private final List<VariableResponseMessage> variables;
    private final List<Object> configs;

    public UppDeviceConfiguration(
            UppContext context,
            List<PoiDeviceFile> files,
            List<VariableResponseMessage> variables,
            List<Object> configs) {
        this.context = context;
        this.files = files;
        this.variables = variables;
        this.configs = configs;
        // Properties are read once here; later changes on the device object do not reach the
        // identifier, version or details.
        PoiDeviceProperties deviceProperties = context.getDevice().getProperties();
        // Builds "driver-product:serial" with only the driver lower-cased: driver "ABC", product
        // "P1" and serial "42" give "abc-P1:42". Locale.ROOT keeps the lower-casing the same under
        // every host locale.
        this.poiDeviceIdentifier = String.format("%s:%s",
                String.format("%s-%s",
                        deviceProperties.getDriver().toLowerCase(Locale.ROOT),
                        deviceProperties.getProductName()),
                deviceProperties.getSerialNumber());
        this.libraryVersion = deviceProperties.getDriverVersion();

        this.deviceDetails = new DeviceDetail(
                deviceProperties.getSerialNumber(),
                deviceProperties.getProductName(),
                deviceProperties.getManufacturerName(),
                deviceProperties.getConnectionType().name(),
                deviceProperties.getSerialNumber2()
        );
    }

    @Override
    public String poiDeviceIdentifier() {
        return poiDeviceIdentifier;
    }

    @Override
    public String libraryVersion() {
        return libraryVersion;
    }

    @Override
    public DeviceDetail deviceDetails() {
        return deviceDetails;
    }

    @Override
    public List<PoiDeviceFile> files() {
        return files;
    }

    @Override
    public String toJson() {
        StringBuilder json = new StringBuilder();
        json.append("{");
        json.append("\"poiDeviceIdentifier\"");
        json.append(":");
        json.append("\"");
        json.append(poiDeviceIdentifier);
        json.append("\"");
        json.append(",");
        json.append("\"libraryVersion\"");
        json.append(":");
        json.append("\"");
        json.append(libraryVersion);
        json.append("\"");
        json.append(",");
        json.append("\"deviceDetails\"");
        json.append(":");
        // Appended as it is, so the details form a nested object rather than a quoted string.
        json.append(deviceDetails.toJson());
        json.append(",");
        // The nested object's key is "rba" or "upp" depending on the context; its contents are
        // built the same way either way.
        if (context.isRbaDevice()) {
            json.append("\"rba\"");
        } else {
            json.append("\"upp\"");
        }
        json.append(":");

        json.append("{");

        json.append("\"unitData\"");
        json.append(":");
        json.append("\"");
        json.append(sanitizeJSON(context.getDevice().getProperties().getExtraDeviceData().toString()));
        json.append("\"");

        json.append(",");

        json.append("\"healthData\"");
        json.append(":");
        json.append("\"");
        json.append(sanitizeJSON(context.getHealthCheckResponse().toString()));
        json.append("\"");

        json.append(",");
        json.append("\"files\"");
        json.append(":");
        json.append("[");

        for (int i = 0; i < files.size() - 1; i++) { //the last file is omitted
            PoiDeviceFile file = files.get(i);
            json.append("{");

            json.append("\"name\"");
            json.append(":");
            json.append("\"");
            json.append(file.getFilename());
            json.append("\"");

            json.append(",");
            json.append("\"checksum\"");
            json.append(":");
            json.append("\"");
            json.append(file.getHash());
            json.append("\"");
            json.append("}");

            // A comma follows every written entry except the last: with 4 files the loop writes
            // indexes 0 to 2 and puts commas after 0 and 1. With an empty list the bound is -1 and
            // "files" comes out as an empty array.
            if (i < files.size() - 2) {
                json.append(",");
            }
        }

        json.append("]");
        json.append("}");
        // Closes the nested device object and then the outer object.
        json.append("}");

        return json.toString();
    }

    private String sanitizeJSON(String jsonString) {
        // Each run of CR and LF characters becomes the two characters backslash and n, then each
        // double quote gets a backslash in front: a CR LF b " c becomes a\nb\"c.
        String replacedNewlines = jsonString.replaceAll("(\\r|\\n|\\r\\n)+", "\\\\n");
        return replacedNewlines.replaceAll("\"", "\\\\\"");
    }
}
