/*
 * Frames byte messages over a link reached through a CommunicationManagerBase, sending them in
 * chunks and parsing framed replies byte by byte. SentRecvMSG clears the receive queue, then
 * sendMessage splits the payload into frames built by sendPack and sent by sendData, waiting for
 * an ACK via recvNack after each frame. Next, recvMessage gathers reply frames until one ends with
 * 0x03. Incoming bytes reach mDataQueue through onReceive, and recvData drains it with a per-byte
 * timeout. ackCondition is shared by sendData, waiting on onSendOK, and EA_UNSDownload, waiting on
 * the download callbacks.
 */
package com.landicorp.rkmssrc;

import android.os.ConditionVariable;
import android.util.Log;

import com.landicorp.emv.comm.api.CommunicationCallBack;
import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.landicorp.emv.comm.api.DownloadCallback;
import com.landicorp.robert.comm.link.SyncQueue;

import java.util.ArrayList;
import java.util.List;

/*
*@description:The receive and send data between App and RKMS

 */

public class DataTransfer implements CommunicationCallBack, DownloadCallback {
    /**
     * End byte of the latest frame parsed by recvPack, either 0x03 or 0x17; recvMessage and
     * recvNack read it right after recvPack and reset it to 0.
     */
    private byte etx;
    /**
     * Filled by onReceive and drained one byte at a time by recvData; SentRecvMSG clears it before
     * each exchange so leftover bytes are not parsed as the reply's start byte.
     */
    protected SyncQueue<Byte> mDataQueue = new SyncQueue<Byte>();
    /**
     * Must be set before sending or downloading; sendData returns 1 when it is null, while
     * EA_UNSDownload calls it directly.
     */
    public CommunicationManagerBase mManager = null;

    /**
     * Opened by onSendOK, onDownloadComplete and onDownloadError; sendData and EA_UNSDownload wait
     * on it and close it afterwards so the next wait starts closed.
     */
    private ConditionVariable ackCondition = new ConditionVariable();
    private boolean downloadSucceeded = false;
    private int downloadErrorCode = 0;

    // whether in sending status or not

    private boolean sending = false;

    /**
     * Copies the first len bytes of buf into a list, passes it to exchangeData, then waits up to
     * timeout ms for onSendOK. Returns 1 with no manager or on timeout, the nonzero exchangeData
     * code cast to byte, or 0.
     */
    private byte sendData(byte[] buf, int len, long timeout) {
        Log.d("RKMS_Injection&Switch", "1.0.5.0105--sentData:sent data by bluetooth-----");
        List<Byte> data = new ArrayList<Byte>();

        for (int i = 0; i < len; i++) {
            data.add(buf[i]);
        }

        if (mManager == null) {
            Log.d("RKMS_Injection&Switch", "1.0.5.0105--sentData:mManager == null");
            return 1;
        }
        int iSent = mManager.exchangeData(data, timeout, this);
        if (iSent != 0) {
            Log.d("RKMS_Injection&Switch", "1.0.5.0105sent data fail");
            return (byte) iSent;
        }
        // wait until onSendOK signals the data was sent
        if (ackCondition.block(timeout) == false) {
            Log.d("RKMS_Injection&Switch", "1.0.5.0105--sentData:sent data timeout");
            ackCondition.close();
            return 1;
        }
        ackCondition.close();

        return 0;
    }

    /*
========================================================
       Function:EA_UNSDownload
	 Description:Download file to device
	 Input:
	 		filePath - the file path to be downloaded
	 Output:
	 		Nothing
	 return: Result of download file to device
	                0 on success, otherwise the download error code

=======================================================
*/
    public byte EA_UNSDownload(String filePath) {
        Log.d("RKMS_Injection&Switch", "1.0.5.0105--EA_UNSDSownload begin----");
        downloadSucceeded = false;
        mManager.downLoad(filePath, this);
        // Waits with no time limit until a download callback opens the condition.
        ackCondition.block();
        // On failure the condition stays open, so a later wait on ackCondition can return at
        // once.
        if (!downloadSucceeded) {
            Log.d("RKMS_Injection&Switch", "1.0.5.0105--EA_UNSDSownload:UNS file download fail;error code" + Integer.toString(downloadErrorCode));
            // The int code is narrowed to a byte, so only its low eight bits survive; 0x105 comes
            // back as 0x05.
            return (byte) downloadErrorCode;
        }
        ackCondition.close();

        return 0;
    }

    /*
	========================================================
	       Function:SentRecvMSG
	 Description:Send Msg and  Receive Msg
	 Input:
	 		SentData - the data Sent to device
	 		SentDataLen - the len of SentData
	 		iTimeOutMS- the time out ; unit is millisecond
	 Output:
	 		recvData: the data received
	 return: Result of SentRecvMSG
	                0 on success, otherwise an error code

	=======================================================
	*/
    public byte SentRecvMSG(byte[] sentData, int sentDataLen, int iTimeOutMS, List<Byte> recvData) {
        Log.d("RKMS_Injection&Switch", "1.0.5.0105--clear buffer");
        // Stale bytes would be taken by recvPack as the frame start, which must be 0x02.
        mDataQueue.clear();
        Log.d("RKMS_Injection&Switch", "1.0.5.0105--clear buffer end");

        // onReceive drops incoming bytes unless this is true, so replies are queued only during an
        // exchange; each of the three returns below clears it.
        sending = true;
        Log.d("RKMS_Injection&Switch", "1.0.5.0105--SentRecvMSG begin--len=" + Integer.toString(sentDataLen));
        // sendMessage returns EM_DEV_ErrorParam for null or empty data and EM_RETURN_ERROR for a
        // failed frame or exhausted NAK retries.
        byte rc = sendMessage(sentData, sentDataLen, iTimeOutMS);
        if (rc != 0) {
            Log.d("RKMS_Injection&Switch", "1.0.5.0105--SentRecvMSG sent data fail!");
            sending = false;
            return rc;
        }

        rc = recvMessage(recvData, iTimeOutMS);
        if (rc != 0) {
            Log.d("RKMS_Injection&Switch", "1.0.5.0105--SentRecvMSG:receive data fail!");
            sending = false;
            return rc;
        }
        sending = false;
        return rc;
    }

    @Override
    public void onDownloadComplete() {
        Log.d("RKMS_Injection&Switch", "1.0.5.0105--onDownloadComplete");
        downloadSucceeded = true;
        ackCondition.open();
    }

    @Override
    public void onDownloadError(int errorCode) {
        Log.d("RKMS_Injection&Switch", "1.0.5.0105--onDownloadError");
        downloadErrorCode = errorCode;
        // downloadSucceeded is left as is; EA_UNSDownload clears it before each download, so the
        // error path sees false.
        ackCondition.open();
    }

    @Override
    public void onDownloadProgress(int current, int total) {
        Log.d("RKMS_Injection&Switch", "1.0.5.0105--onDownloadProgress");
    }

    @Override
    public void onError(int code, String message) {
        Log.d("RKMS_Injection&Switch", "1.0.5.0105--onError--code:" + Integer.toString(code) + message);
    }

    @Override
    public void onProgress(byte[] packet) {
        Log.d("RKMS_Injection&Switch", "1.0.5.0105--onProgress---");
    }

    @Override
    public void onReceive(byte[] response) {
        String receivedHex = "";
        // Null or empty responses are ignored, as are bytes arriving while sending is false.
        if ((response != null) && (response.length != 0)) {
            Log.d("RKMS_Injection&Switch", "1.0.5.0105--onReceive begin------bSend:" + sending);
            if (!sending) {
                return;
            }

            for (int i = 0; i < response.length; i++) {
                receivedHex = receivedHex + Integer.toHexString(response[i] & 0xff) + ",";
                mDataQueue.increase(response[i]);
            }
            Log.d("dev_11", "recv:" + receivedHex);
        }
    }

    @Override
    public void onSendOK() {
        Log.d("RKMS_Injection&Switch", "1.0.5.0105--Send Command OK");
        ackCondition.open();
    }

    @Override
    public void onTimeout() {
        Log.d("RKMS_Injection&Switch", "1.0.5.0105--onTimeout----");
    }

    /**
     * Splits msg into chunks of at most 1016 bytes, so each frame, with 8 bytes of header and
     * trailer, is at most 1024 bytes. Every chunk but the last ends with 0x17, the last with 0x03,
     * and indexes count from 1. For example 2500 bytes go out as 1016 (index 1), 1016 (index 2)
     * and 468 (index 3, 0x03). Each frame must be ACKed before the next.
     */
    private byte sendMessage(byte[] msg, int len, int timeoutMs) {
        byte[] sentBuf = new byte[1024 - 8];
        int curlen = 0;
        int sentLen = 0;
        int totalLen = len;
        int index = 1;
        byte EOT = 0x03;
        byte ETB = 0x17;
        byte packEtx;
        int errorCount =0;
        Log.d("RKMS_Injection&Switch", "1.0.5.0105--SentMSG begin--");
        if ((msg == null) || (len == 0)) {
            return ReturnCode.EM_DEV_ErrorParam;
        }
        while (true) {
            if (totalLen == 0) {
                return ReturnCode.EM_RETURN_SUCCESS;
            } else if (totalLen > sentBuf.length) {
                curlen = sentBuf.length;
                packEtx = ETB;
            } else {
                curlen = totalLen;
                packEtx = EOT;
            }
            System.arraycopy(msg, sentLen, sentBuf, 0, curlen);
            if (sendPack((short) index, sentBuf, curlen, packEtx, timeoutMs) != ReturnCode.EM_RETURN_SUCCESS) {
                Log.d("RKMS_Injection&Switch", "1.0.5.0105--SentMSG:send pack fail");
                return ReturnCode.EM_RETURN_ERROR;
            } else {
                Log.d("RKMS_Injection&Switch", "1.0.5.0105--SentMSG:send pack done");
            }
            byte ackResult = recvNack();
            if(ackResult != ReturnCode.EM_RETURN_SUCCESS){
                if(ackResult == ReturnCode.EM_RETURN_NAK&& errorCount<3){
                    errorCount++;
                    Log.d("RKMS_Injection&Switch", "1.0.5.0105--resend");
                    // sentLen and index stay unchanged, so the same chunk is resent under the same
                    // index; up to three resends per chunk are allowed.
                    continue;
                }else{
                    Log.d("RKMS_Injection&Switch", "1.0.5.0105--SentMSG:recv nack fail");
                    return ReturnCode.EM_RETURN_ERROR;
                }
            }else{
                Log.d("RKMS_Injection&Switch", "1.0.5.0105--SentMSG:recv nack success");
            }
            // Reset so each chunk gets its own three resends.
            errorCount =0;
            sentLen = sentLen + curlen;
            totalLen = totalLen - curlen;
            index++;
        }

    }

    /**
     * XOR of the first len bytes of data; with len below 2 it returns data[0] as is.
     */
    private byte calcLrc(byte[] data, int len) {
        byte lrc;
        int i;
        lrc = data[0];
        if (len < 2) {
            return lrc;
        }

        for (i = 1; i < len; i++) {
            lrc = (byte) (lrc ^ data[i]);
        }
        return lrc;
    }

    /**
     * Builds a len+8 byte frame: 0x02, 0x01, index and len each as two big-endian bytes, the
     * payload, a check byte, then ext. The check byte is the XOR of both length bytes and every
     * payload byte. For payload 0x90,0x06 the frame is 02 01 00 01 00 02 90 06 94 03, since
     * 0x00^0x02^0x96 = 0x94. Returns 1 for null msg or a failed send, else 0.
     */
    private byte sendPack(short index, byte[] msg, int len, byte ext, int timeoutMs) {
        byte[] packBuf = new byte[4096];
        byte halfLen = 0;
        byte lrc = 0;
        byte[] field_len = new byte[2];

        Log.d("RKMS_Injection&Switch", "1.0.5.0105--SentPack begin--");
        if (msg == null) {
            return 1;
        }

        packBuf[0] = 0x02; // start word
        packBuf[1] = 0x01; // version number
        halfLen = (byte) (index / 256);
        packBuf[2] = halfLen;
        halfLen = (byte) (index % 256);
        packBuf[3] = halfLen;
        halfLen = (byte) (len / 256);
        packBuf[4] = halfLen;
        halfLen = (byte) (len % 256);
        packBuf[5] = halfLen;
        field_len[0] = packBuf[4];
        field_len[1] = packBuf[5];

        System.arraycopy(msg, 0, packBuf, 6, len);
        lrc = calcLrc(msg, len);
        // The length bytes are folded into the check byte, matching how recvPack computes it
        // before comparing.
        packBuf[len + 6] = (byte) (field_len[0] ^ field_len[1]);
        packBuf[len + 6] = (byte) (packBuf[len + 6] ^ lrc);
        packBuf[len + 7] = ext;

        if (sendData(packBuf, len + 8, timeoutMs) != 0) {
            Log.d("RKMS_Injection&Switch", "1.0.5.0105--SentPack:send pack fail!");
            return 1;
        } else {
            return 0;
        }

    }

    /**
     * Sends a two-byte frame of 0x90 then flag, as index 1 ending with 0x03; recvMessage calls it
     * with 0x06 to acknowledge each frame.
     */
    private byte sendNack(byte flag, int timeout) {
        byte packBuf[] = new byte[2048];

        Log.d("RKMS_Injection&Switch", "1.0.5.0105--SentNACK begin--flag(0x06-ACK;0x15-NAK):" + Integer.toHexString(flag));
        packBuf[0] = (byte) 0x90;
        packBuf[1] = flag;

        if (sendPack((short) 1, packBuf, 2, (byte) 0x03, timeout) != 0) {
            Log.d("RKMS_Injection&Switch", "1.0.5.0105--SentNACK:sent NACK fail!");
            return 1;
        }
        return 0;
    }

    /**
     * Parses one frame in order: start byte 0x02, version 0x01, a two-byte frame number that is
     * read but not checked, the two-byte length, payload, check byte and end byte. Returns 1 at
     * the first mismatch or failed read. The payload is copied to data only after the check byte
     * matches, and the end byte is kept in etx.
     */
    private byte recvPack(byte[] data, int[] len, int timeoutMs) {
        byte[] RecvBuf = new byte[4096];
        byte[] Buf = new byte[1];
        byte lrc = 0;
        byte lrc_temp = 0;
        byte field_len[] = new byte[2];

        Log.d("RKMS_Injection&Switch", "1.0.5.0105--RecvPack begin---");
        if ((recvData(RecvBuf, 1, timeoutMs) == 0) && (RecvBuf[0] == 0x02)) {
            if ((recvData(RecvBuf, 1, timeoutMs) != 0) || (RecvBuf[0] != 0x01)) {
                Log.d("RKMS_Injection&Switch", "1.0.5.0105--RecvPack:get version fail");
                return 1;
            }
        } else {
            Log.d("RKMS_Injection&Switch", "1.0.5.0105--RecvPack:get STX fail");
            return 1;
        }
        if (recvData(RecvBuf, 2, timeoutMs) != 0) {
            Log.d("RKMS_Injection&Switch", "1.0.5.0105--RecvPack:get frame No fail");
            return 1;
        }
        if (recvData(RecvBuf, 2, timeoutMs) != 0) {
            Log.d("RKMS_Injection&Switch", "1.0.5.0105--RecvPack:get data fiel length fail");
            return 1;
        }
        field_len[0] = RecvBuf[0];
        field_len[1] = RecvBuf[1];
        // High byte times 256 plus the low byte taken as unsigned via its two masked nibbles;
        // 0x01,0xF0 gives 256+0+240 = 496. A high byte of 0x80 or more is negative in Java, so len
        // goes negative and the next check rejects it.
        len[0] = ((RecvBuf[0] * 256) + (RecvBuf[1] & 0x0F) + (((RecvBuf[1] >> 4) & 0x0F) * 16));
        if ((len[0] < 0) || (len[0] > RecvBuf.length) || (data == null) || (len[0] > data.length)) {
            Log.d("RKMS_Injection&Switch", "1.0.5.0105--RecvPack:data fiel length out of range");
            return 1;
        }
        lrc_temp = (byte) (field_len[0] ^ field_len[1]);
        if (recvData(RecvBuf, len[0], timeoutMs) != 0) {
            Log.d("RKMS_Injection&Switch", "1.0.5.0105--RecvPack:get data fiel fail");
            return 1;
        }
        lrc = calcLrc(RecvBuf, len[0]);
        lrc_temp = (byte) (lrc_temp ^ lrc);
        if ((recvData(Buf, 1, timeoutMs) != 0) || (Buf[0] != lrc_temp)) {
            Log.d("RKMS_Injection&Switch", "1.0.5.0105--RecvPack:lrc fail");
            return 1;
        } else {
            // data
            System.arraycopy(RecvBuf, 0, data, 0, len[0]);
            if (recvData(Buf, 1, timeoutMs) != 0) {
                Log.d("RKMS_Injection&Switch", "1.0.5.0105--RecvPack:get etx fail");
                return 1;
            } else {
                etx = Buf[0];
                if ((etx != 0x03) && (etx != 0x17)) {
                    etx = 0;
                    Log.d("RKMS_Injection&Switch", "1.0.5.0105--RecvPack:etx is wrong!");
                    return 1;
                }
            }

        }
        return 0;
    }

    /**
     * Reads recvlen bytes from mDataQueue into RecvBuf from index 0, each read waiting up to
     * timeoutMs. Each call overwrites the buffer's start, so recvPack examines each field before
     * its next read. Returns 1 only for a null or empty buffer or an out-of-range recvlen.
     */
    private byte recvData(byte[] RecvBuf, int recvlen, int timeoutMs) {

        if ((RecvBuf == null) || (RecvBuf.length <= 0)) {
            Log.d("RKMS_Injection&Switch", "1.0.5.0105--RecvData:RecvBuf is null");
            return 1;
        }
        if ((recvlen < 0) || (recvlen > RecvBuf.length)) {
            Log.d("RKMS_Injection&Switch", "1.0.5.0105--RecvData:recvlen out of range");
            return 1;
        }
        Byte value;
        String log = "";
        for (int i = 0; i < recvlen; i++) {
            if (mDataQueue != null) {
                value = mDataQueue.decrease(timeoutMs);
                if (value != null) {
                    RecvBuf[i] = value;
                    log = log + Integer.toHexString(RecvBuf[i] & 0xff) + ",";
                }

            }
        }
        Log.d("RKMS_Injection&Switch", "1.0.5.0105--RecvData:the getting data:" + log + "recvlen:" + Integer.toString(recvlen));

        return 0;
    }

    /**
     * Keeps reading frames until one ends with 0x03, acknowledging each with ACK. A bad frame
     * ends the receive with an error and no NAK, so this loop ends on a good final frame, a bad
     * frame or a failed ACK send.
     */
    private byte recvMessage(List<Byte> recvData, int timeoutMs) {
        byte[] receBuf = new byte[4096];
        int[] len = new int[1];
        byte ACK = 0x06;

        Log.d("RKMS_Injection&Switch", "1.0.5.0105--RecvMSG begin--");
        while (true) {
            if (recvPack(receBuf, len, timeoutMs) != 0) {
                Log.d("RKMS_Injection&Switch", "1.0.5.0105--RecvMSG:recieve MSG fail!");
                return 1;
            }

            for (int i = 0; i < len[0]; i++) {
                recvData.add(receBuf[i]);
            }

            // The ACK uses a fixed 10000 ms timeout instead of timeoutMs and is sent for the final
            // frame as well.
            if (sendNack(ACK, 10000) != 0) {
                Log.d("RKMS_Injection&Switch", "1.0.5.0105--RecvMSG:sent NACK fail!");
                return 1;
            } else {
                Log.d("RKMS_Injection&Switch", "1.0.5.0105--RecvMSG:send nack ok");
            }
            if (etx == 0x03) {
                Log.d("RKMS_Injection&Switch", "1.0.5.0105--RecvMSG:done");
                return 0;
            } else {
                etx = 0;
            }
        }

    }

    /**
     * Reads one frame with a fixed 10000 ms timeout, expecting end byte 0x03 and a payload of
     * exactly 0x90 then 0x06 or 0x15. Returns EM_RETURN_SUCCESS for 0x06, EM_RETURN_NAK for 0x15
     * and 1 otherwise; since 1 is not the NAK code, sendMessage fails on it without resending.
     */
    private byte recvNack() {
        byte[] receBuf = new byte[2048];
        int len[] = new int[1];
        int rc = 1;
        byte ACK = 0x06;
        byte NAK = 0x15;
        Log.d("RKMS_Injection&Switch", "1.0.5.0105--RecvNack begin----");
        if (recvPack(receBuf, len, 10000) != 0) {
            Log.d("RKMS_Injection&Switch", "1.0.5.0105--get NACK fail!");
            return 1;
        }
        Log.d("RKMS_Injection&Switch", "1.0.5.0105--RecvNack:RecvNack success");
        if (etx != 0x03) {
            Log.d("RKMS_Injection&Switch", "1.0.5.0105--RecvNack:the etx is wrong when recieve nack!");
            return 1;
        } else {
            etx = 0;
            Log.d("RKMS_Injection&Switch", "1.0.5.0105--RecvNack:the etx is right when recieve nack!");
        }
        if (len[0] != 2) {
            Log.d("RKMS_Injection&Switch", "1.0.5.0105--RecvNack:the length of nack is wrong!");
            return 1;
        } else {
            Log.d("RKMS_Injection&Switch", "1.0.5.0105--RecvNack:the length of nack is right!");
        }
        if (receBuf[0] != (byte) 0x90) {
            Log.d("RKMS_Injection&Switch", "1.0.5.0105--RecvNack:the nack is wrong!");
            return 1;
        } else {
            Log.d("RKMS_Injection&Switch", "1.0.5.0105--RecvNack:the nack is right!");
        }
        if (receBuf[1] == ACK) {
            Log.d("RKMS_Injection&Switch", "1.0.5.0105--RecvNack:ACK!");
            rc = ReturnCode.EM_RETURN_SUCCESS;
        } else if (receBuf[1] == NAK) {
            Log.d("RKMS_Injection&Switch", "1.0.5.0105--RecvNack:NAK!");
            rc = ReturnCode.EM_RETURN_NAK;
        } else {
            Log.d("RKMS_Injection&Switch", "1.0.5.0105--RecvNack:recieve error!");
        }
        return (byte) rc;
    }

    /**
     * Returns the same version string that prefixes this class's log messages.
     */
    public static String getLibVersion() {
        return "1.0.5.0105";
    }
}
