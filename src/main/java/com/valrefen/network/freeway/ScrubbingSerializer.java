/*
 * Shared XML serializer built on BaseXmlSerializer with a Format indent of 4, handed out as a
 * lazily created single instance.
 */
package com.valrefen.network.freeway;

import org.simpleframework.xml.stream.Format;

public final class ScrubbingSerializer extends BaseXmlSerializer {
    private static final Format FORMAT = new Format(4);
    private static final Object lock = new Object();
    private static ScrubbingSerializer instance = null;

    @Deprecated
    public ScrubbingSerializer() {
        super(FORMAT, true);
    }

    /**
     * Creation and the read happen under the same lock, so concurrent callers get one instance;
     * the deprecated public constructor still lets other code create separate ones.
     */
    public static ScrubbingSerializer getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new ScrubbingSerializer();
            }

            return instance;
        }
    }
}
