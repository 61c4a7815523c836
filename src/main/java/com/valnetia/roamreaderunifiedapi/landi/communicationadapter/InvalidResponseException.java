/*
 * Checked exception raised when raw reader bytes cannot be parsed as a response.
 */
package com.valnetia.roamreaderunifiedapi.landi.communicationadapter;

final class InvalidResponseException extends Exception {
    InvalidResponseException(String detailMessage) {
        super(detailMessage);
    }

}
