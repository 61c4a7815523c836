package com.valrefen.network.freeway.models;

import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

/**
 * A required field that the host found missing in the request, named by its text.
 */
@Root(name = "MissingField", strict = false)
public final class MissingField {
    /**
     * The element's content, for example <MissingField>name</MissingField> gives "name".
     */
    @Text
    private String text;

    public String text() {
        return text;
    }
}
