/*
 * Splits a raw reader reply into a payload and a two-byte status code at its end, exposing both as
 * hex and mapping the status to a result. Status 9000 means success, 63F2 means suspended, and any
 * other status is an error.
 */
package com.valnetia.roamreaderunifiedapi.landi.communicationadapter;

import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.utils.ByteUtils;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

public final class LandiResponse {

    private static final String TAG = LandiResponse.class.getSimpleName();
    private String data;
    private byte[] dataBytes;

    private String responseCode;

    /**
     * Needs at least two bytes, otherwise it throws InvalidResponseException. For the bytes 01 02
     * 90 00, dataBytes holds 01 02, data holds its hex and responseCode holds the hex of 90 00;
     * with exactly two bytes, data and dataBytes stay null.
     */
    public LandiResponse(byte [] data) throws InvalidResponseException {
        if (data == null || data.length < 2) {
            LogUtils.write(TAG, "");
            throw new InvalidResponseException("Invalid data");
        }
        byte[] responseBytes = new byte[2];
        if (data.length > 2) {
            dataBytes = new byte[data.length - 2];
            System.arraycopy(data, 0, dataBytes, 0, data.length - 2);
            this.data = ByteUtils.byteArray2HexString(dataBytes);
        }
        responseBytes[0] = data[data.length - 2];
        responseBytes[1] = data[data.length - 1];
        this.responseCode = ByteUtils.byteArray2HexString(responseBytes);
    }

    public String getData() {
        return data;
    }

    public byte[] getDataBytes() {
        return dataBytes;
    }

    public ErrorCode getErrorCode() {
        return ErrorCode.getEnum(getResponseCode());
    }

    public String getResponseCode() {
        return this.responseCode;
    }

    public ResponseCode responseCode() {
        if ("9000".equals(getResponseCode())) {
            return ResponseCode.Success;
        }
        return "63F2".equals(getResponseCode()) ? ResponseCode.Suspended : ResponseCode.Error;
    }
}
