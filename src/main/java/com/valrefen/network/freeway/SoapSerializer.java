package com.valrefen.network.freeway;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.simpleframework.xml.stream.Format;

/**
 * Serializer for the messages sent to and read from Freeway: the XML of a message wrapped in, and
 * taken out of, a SOAP 1.1 envelope. Secret and masked strings are written raw, since the host
 * must read them.
 */
public final class SoapSerializer extends BaseXmlSerializer {
    private static final String ENVELOPE_START = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>";
    private static final String ENVELOPE_END = "</soap:Body></soap:Envelope>";
    /** The content of the Body element, whatever prefix the envelope uses. */
    private static final Pattern BODY = Pattern.compile("<(?:\\w+:)?Body[^>]*>(.*)</(?:\\w+:)?Body>", Pattern.DOTALL);
    private static final Object lock = new Object();
    private static SoapSerializer instance = null;

    private SoapSerializer() {
        // Format(0) means no indentation and no prolog, so the body is compact and the envelope's
        // XML declaration is not repeated.
        super(new Format(0));
    }

    public static SoapSerializer getInstance() {
        // Created lazily under a lock, so concurrent first callers share one instance.
        synchronized (lock) {
            if (instance == null) {
                instance = new SoapSerializer();
            }
            return instance;
        }
    }

    public String serializeSoap(Object xmlPojo) throws Exception {
        return ENVELOPE_START + serialize(xmlPojo) + ENVELOPE_END;
    }

    /** A document with no SOAP body is read as it is. */
    public <T> T deserializeSoap(Class<T> model, String soapString) throws Exception {
        final Matcher body = BODY.matcher(soapString);
        // The greedy group with DOTALL spans line breaks and ends at the last closing Body tag.
        return deserialize(model, body.find() ? body.group(1) : soapString);
    }
}
