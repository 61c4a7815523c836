/*
 * Models a Y/N flag with an extra BLANK case that writes empty text, and converts between these
 * constants and XML text via Simple XML. Reading accepts exactly Y or N, and lowercase or any
 * other text becomes BLANK.
 */
package com.valrefen.network.freeway.models;

import org.simpleframework.xml.convert.Converter;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.OutputNode;

public enum YesNoParam {
    YES("Y"),
    NO("N"),
    BLANK("");

    private final String mRequestValue;

    YesNoParam(String requestValue) {
        mRequestValue = requestValue;
    }

    @Override
    public String toString() {
        return mRequestValue;
    }

    public static class YesNoParamConverter implements Converter<YesNoParam> {
        @Override
        public YesNoParam read(InputNode node) throws Exception {
            String read = node.getValue();
            switch (read) {
                case "Y":
                    return YesNoParam.YES;
                case "N":
                    return YesNoParam.NO;
                // The match is case-sensitive, so y, yes and empty text all land here, while null
                // text makes the switch throw.
                default:
                    return YesNoParam.BLANK;
            }
        }

        @Override
        public void write(OutputNode node, YesNoParam value) throws Exception {
            node.setValue(value.toString());
        }
    }
}
