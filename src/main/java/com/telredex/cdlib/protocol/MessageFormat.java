/*
 * Wraps a plain text message for the wire and unwraps replies. packageData computes a checksum
 * over the plain text, encrypts the text with the instance key, hex-encodes the result and emits
 * both as JSON alongside a version field. parseData reverses this and accepts the message only if
 * the recomputed checksum matches. Any missing field, failed decryption or mismatch yields an
 * empty string, never an exception from these checks.
 */
package com.telredex.cdlib.protocol;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.telredex.cdlib.utils.ConvertUtils;
import com.telredex.cdlib.utils.FormatUtils;

public class MessageFormat {
    /**
     * Gson-mapped wire envelope. Field names come from the SerializedName values, and version
     * defaults to the literal below when not set.
     */
    static public class ProtocolBean {
        @SerializedName("version")
        private String version = "v2.0.0";

        @SerializedName("en_msg")
        private String enMsg;

        @SerializedName("checksum")
        private String checksum;

        public ProtocolBean(String enMsg, String checksum) {
            this.enMsg = enMsg;
            this.checksum = checksum;
        }

        public String getEnMsg() {
            return enMsg;
        }

        public void setEnMsg(String enMsg) {
            this.enMsg = enMsg;
        }

        public String getChecksum() {
            return checksum;
        }

        public void setChecksum(String checksum) {
            this.checksum = checksum;
        }

        public String getVersion() {
            return version;
        }

        public void setVersion(String version) {
            this.version = version;
        }
    }

    private byte[] key;

    public MessageFormat(String key) {
        // Any null key, or any key whose length is not exactly eight characters, is replaced by
        // the fixed fallback literal.
        if (key == null || key.length() != 8)
            key = "12345678";
        // The key given to the cipher is the bytes of the key string's hex text, not the raw key
        // bytes.
        this.key = ConvertUtils.bytes2HexString(key.getBytes()).getBytes();
    }

    private String calcCheckSum(String plainMsg) {
        // Asks for a length rounded up to a multiple of eight, passing 'F' for the extension. For
        // example, a 13-character message targets 16.
        byte[] msg = FormatUtils.appendArray(plainMsg, (plainMsg.length() + 7) / 8 * 8, false, 'F').getBytes();
        byte[] checksum = {0, 0, 0, 0, 0, 0, 0, 0};
        byte[] datablock = new byte[8];

        // XORs successive 8-byte blocks together. Any trailing bytes beyond the last full block do
        // not take part.
        for (int i = 0; i < msg.length / 8; i++) {
            System.arraycopy(msg, i * 8, datablock, 0, 8);
            checksum = Algorithm.xor(checksum, datablock);
        }

        return ConvertUtils.bytes2HexString(checksum);
    }

    public String packageData(String plainMsg) {
        String checkSum = calcCheckSum(plainMsg);
        String cipherMsg = ConvertUtils.bytes2HexString(Algorithm.encryptAES(plainMsg.getBytes(), key));
        ProtocolBean protocolBean = new ProtocolBean(cipherMsg, checkSum);
        return new Gson().toJson(protocolBean);
    }

    public String parseData(String cipherData) {
        Gson gson = new Gson();
        ProtocolBean protocolBean = gson.fromJson(cipherData, ProtocolBean.class);
        // Rejects an envelope whose checksum, message or version is null or empty before any
        // decryption is attempted.
        if (protocolBean.checksum == null || protocolBean.checksum.length() == 0 || protocolBean.enMsg == null
                || protocolBean.enMsg.length() == 0 || protocolBean.version == null || protocolBean.version.length() == 0) {
            return "";
        }
        byte[] bytePlainMsg = Algorithm.decryptAES(ConvertUtils.hexString2Bytes(protocolBean.enMsg), key);
        if (bytePlainMsg == null)
            return "";
        String plainMsg = new String(bytePlainMsg);
        String checkSum = calcCheckSum(plainMsg);
        // Checksums are compared without regard to case, so hex digits in upper or lower case both
        // match.
        if (!protocolBean.checksum.toLowerCase().equals(checkSum.toLowerCase())) {
            return "";
        }
        return plainMsg;
    }
}
