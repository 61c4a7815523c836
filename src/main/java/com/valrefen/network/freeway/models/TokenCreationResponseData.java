/*
 * Maps a tokenCreateReply XML element onto three immutable strings through Simple XML. Because the
 * root is non-strict, unknown child elements are skipped. Because every element is optional, a
 * field stays null when its element is missing. Lombok derives equals and hashCode from the three
 * fields.
 */
package com.valrefen.network.freeway.models;

import lombok.EqualsAndHashCode;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@EqualsAndHashCode
@Root(name = "tokenCreateReply", strict = false)
public class TokenCreationResponseData {

    @Element(required = false)
    final String reasonCode;

    @Element(required = false)
    final String requestDateTime;

    @Element(required = false)
    final String responseMessage;

    // Used by the XML deserializer
    private TokenCreationResponseData() {
        reasonCode = null;
        requestDateTime = null;
        responseMessage = null;
    }

    /**
     * Simple XML binds each parameter to the element of the same name, which is how the final
     * fields get their parsed values.
     */
    private TokenCreationResponseData(
            @Element(name="reasonCode") String reasonCode,
            @Element(name="requestDateTime") String requestDateTime,
            @Element(name="responseMessage") String responseMessage) {
        this.reasonCode = reasonCode;
        this.requestDateTime = requestDateTime;
        this.responseMessage = responseMessage;
    }

    public String reasonCode() {
        return reasonCode;
    }

    public String requestDateTime() {
        return requestDateTime;
    }

    public String responseMessage() {
        return responseMessage;
    }
}
