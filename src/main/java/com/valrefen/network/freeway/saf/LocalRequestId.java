/*
 * Pairs a request id string with its RequestIdType. It has no setters, so the values are fixed by
 * the nested builder, which writes the private fields directly.
 */
package com.valrefen.network.freeway.saf;

public class LocalRequestId {
    private String requestId;
    private RequestIdType type;

    public String getRequestId() {
        return requestId;
    }

    public RequestIdType getType() {
        return type;
    }

    @Override
    public String toString() {
        // A null requestId prints as 'null' inside the quotes, and a null type prints as null.
        return "LocalRequestId{" +
                "requestId='" + requestId + "'" +
                ", type=" + this.type +
                "}";
    }

    public static final class LocalRequestIdBuilder {
        private String requestId;
        private RequestIdType type;


        public LocalRequestIdBuilder requestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public LocalRequestIdBuilder type(RequestIdType type) {
            this.type = type;
            return this;
        }

        /**
         * A LocalRequestId made with the implicit public no-argument constructor instead keeps
         * both fields null.
         */
        public LocalRequestId build() {
            final LocalRequestId localRequestId = new LocalRequestId();
            localRequestId.type = this.type;
            localRequestId.requestId = requestId;
            return localRequestId;
        }
    }
}
