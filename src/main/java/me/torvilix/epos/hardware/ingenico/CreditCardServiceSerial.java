/*
 * Drives a card terminal over a serial port, wrapping each message in both directions in an
 * ENQ/ACK/EOT handshake. Each posted job runs on cardExecutor: it opens the port if needed, drains
 * stale bytes and sends the command through writeData. It then repeatedly receives terminal
 * messages through readFully and hands them to the response handler. writeData and readFully both
 * rely on waitInput, which polls the port, reports the remaining time and watches
 * globalCardProcceed. I/O failures call reConnect, which closes and reopens mPort on a device path
 * chosen from media.
 */
package me.torvilix.epos.hardware.ingenico;

import android.util.Log;

import android_serialport_api.SerialPort;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeoutException;

import me.torvilix.epos.hardware.ingenico.data.ProceedStatus;
import me.torvilix.epos.hardware.jap.JapUtils;

public class CreditCardServiceSerial extends CreditCardService4Ingenico {

    private final static String TAG = "TESTCARD";
    /**
     * Opened by the first job through reConnect and replaced on each reconnect.
     */
    SerialPort mPort = null;
    /**
     * Device path that reConnect reopens when media is null.
     */
    String port = "/dev/ttyS3";
    byte ENQ = 0x05;
    byte ACK = 0x06;
    byte NAK = 0x0F;
    byte EOT = 0x04;

    @Override
    public void _post(final String job) {
        // Interrupts an unfinished earlier job before queuing this one.
        if(lastJob != null && !lastJob.isDone()){
            lastJob.cancel(true);
        }
        // the job takes its own future as its id: it reads lastJob once this thread has set it
        synchronized (CreditCardService4Ingenico.class) {
        lastJob = cardExecutor.submit(new Runnable() {
            @Override
            public void run() {
                byte[] data;
                int hashcode;
                synchronized (CreditCardService4Ingenico.class) {
                    hashcode = lastJob.hashCode();
                }
                try {
                    // The port is opened on first use; later failures reopen it from the helpers'
                    // catch blocks.
                    if (mPort == null) {
                        reConnect();
                    }
                    // Discards bytes left in the port so the handshake below starts clean.
                    clearFully();
                    data = creditCardCmd.getCmd(job,true);
                    globalCardProcceed.set(ProceedStatus.STATUS_PROCEED.status);
                    logResult(new String(data), "REQUEST", 100);
                    setCardProcessed();
                    int err  = writeData(data);
                    // Only a full handshake counts as success. INVALID or TIMEOUT from writeData
                    // both end the job with TIMEOUT shown.
                    boolean result = err == ProceedStatus.STATUS_PROCEED.status;
                    if (!result) {
                        creditCardUI.outputUI(hashcode,"TIMEOUT");
                        return;
                    }
                    // Ends when the handler asks to stop, when globalCardProcceed leaves the
                    // proceed status, or on timeout. Empty strings from readFully, such as after a
                    // first byte other than ENQ, just repeat the loop.
                    while (result && globalCardProcceed.get() == ProceedStatus.STATUS_PROCEED.status) {
                        String response = null;
                        try {
                            response = readFully();
                        } catch (TimeoutException e) {
                            Log.e(TAG," timeout "+job);
                            creditCardUI.outputUI(hashcode,"TIMEOUT");
                            return;
                        }
                        Log.e(TAG, "response is : ["+ response+"]");
                        // Empty responses keep the read loop going.
                        if (response != null && response.length() > 0 && !creditCardResponeHandler.handleResponseAndContinueRead(hashcode, response, job)) {
                            break;
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG," post error "+e.getMessage());
                    creditCardUI.outputUI(hashcode,"TIMEOUT");
                }
            }
        });
        }
    }

    /**
     * Closes each stream and the port in its own try, so one failing close does not skip the rest,
     * then opens the port again.
     */
    public void reConnect() {
        if (mPort != null) {
            try {
                if( mPort.getInputStream()!=null) {
                    try {
                        mPort.getInputStream().close();
                        Log.e(TAG,"closing inputstream");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if(mPort.getOutputStream()!=null) {
                    try {
                        mPort.getOutputStream().close();
                        Log.e(TAG,"closing outstream");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                mPort.close();
                Log.e(TAG,"close mport");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            // Without media, the previously chosen path, at first the field default, is reopened.
            if (media!=null) {
                if (media.getPort().equalsIgnoreCase("6"))
                    port = "/dev/ttyACM0";
                else {
                    if (media.getPort().equalsIgnoreCase("4") || media.TotalsMediaID == 26)
                        port = "/dev/ttyS3";
                    else
                        port = "/dev/ttyS1";
                }
            }
            mPort = new SerialPort(new File(port),57600,0);
            Log.e(TAG,"just open and "+mPort.getInputStream().available());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private OutputStream getOutput() throws Exception{
        return mPort.getOutputStream();
    }
    private InputStream getInput() throws Exception{
        return mPort.getInputStream();
    }
    /**
     * Waits at most two 100 ms polls for stray bytes and discards one read of them. Any error
     * reopens the port.
     */
    private void clearFully() {
        try {
            int available;
            int count = 0;
            while (((available=getInput().available()) ==  0)) {
                Thread.sleep(100);
                if (++count >= 2) {
                    break;
                }
            }
            if (available>0) {
                byte data[] = new byte[available];
                getInput().read(data);
            }
        } catch (Exception e) {
            reConnect();
        }
    }
    /**
     * Names a single control byte for logging. Negative bytes are shifted by 128, so 0x06 gives
     * ACK and a byte of -1 is shown as 127.
     */
    private String checkSignal(byte data) {
        int ldata = data<0?data+128:data;
        if (ldata==ACK) return "ACK";
        if (ldata==NAK) return "NAK";
        if (ldata==ENQ) return "ENQ";
        if (ldata==EOT) return "EOT";
        return ""+ldata;
    }
    /**
     * Polls every 100 ms until bytes arrive, the status leaves proceed, or TIMEOUT_COUNT_10X polls
     * pass. It then returns every byte read while more keep arriving.
     */
    private byte[] waitInput(boolean sendEnq) throws TimeoutException {
        try {
            int count = 0;
            while ((getInput().available()) ==  0) {
                if (globalCardProcceed.get() != ProceedStatus.STATUS_PROCEED.status) {
                    break;
                }
                Thread.sleep(100);
                if (count%10 == 0) {
                    updateTimeout((TIMEOUT_COUNT_10X-count)/10);
                }
                // With sendEnq, re-sends ENQ every 20 polls, about every 2 s, while the terminal
                // stays silent.
                if (++count%20==0 && sendEnq) {
                    getOutput().write(ENQ);
                }
                if (count >= TIMEOUT_COUNT_10X) {
                    throw new TimeoutException();
                }
            }

            // Leaving the proceed status while waiting ends the wait as a timeout.
            if(globalCardProcceed.get() != ProceedStatus.STATUS_PROCEED.status) {
                throw new TimeoutException();
            }
            int available;
            byte[] result = new byte[0];
            while((available=getInput().available())!=0) {
                byte[] data = new byte[available];
                getInput().read(data);
                if (available==1) {
                    Log.e(TAG,"signal is r"+available+" :"+checkSignal(data[0]));
                } else {
                    Log.e(TAG,"need read "+available);
                }
                result = JapUtils.byteMerger(result,data);
                Thread.sleep(READFULLY_WAIT_MS);
            }
            Log.e(TAG,"result is "+new String(result));
            return result;
        } catch (TimeoutException e) {
            throw e;
        } catch (Exception e) {
            Log.e(TAG,"error "+e.getMessage());
            reConnect();
        }
        // After a non-timeout error the port is reopened and a single zero byte is returned.
        // Callers can still index [0], and the byte matches none of the four control values.
        return new byte[] {0x00};
    }
    /**
     * Sends ENQ and needs ACK or NAK back, then sends the frame and needs ACK or NAK again, then
     * sends EOT. Returns a ProceedStatus value.
     */
    private int writeData(byte[] data) {
        try {
            getOutput().write(ENQ);
            // A reply whose first byte is neither ACK nor NAK aborts with STATUS_INVALID before
            // the frame is sent.
            byte b = waitInput(true)[0];
            if (b!=ACK && b!=NAK)
                return ProceedStatus.STATUS_INVALID.status;
            getOutput().write(data);
            b = waitInput(false)[0];
            if (b!=ACK && b!=NAK)
                return ProceedStatus.STATUS_INVALID.status;
            getOutput().write(EOT);
        } catch (TimeoutException e) {
            return ProceedStatus.STATUS_TIMEOUT.status;
        }
        catch (Exception e) {
            reConnect();
            return ProceedStatus.STATUS_TIMEOUT.status;
        }
        return ProceedStatus.STATUS_PROCEED.status;
    }
    /**
     * Receives one terminal message: it waits for the terminal's ENQ, acknowledges it, reads the
     * frame and acknowledges that too. It then waits for one further transmission and decodes the
     * frame with processData.
     */
    private String readFully() throws Exception{
        try {
            byte b = waitInput(false)[0];
            // A first byte other than ENQ yields an empty string, which the caller treats as
            // nothing received.
            if (b!=ENQ) return "";
            getOutput().write(ACK);
            byte[] data = waitInput(false);
            getOutput().write(ACK);
            b = waitInput(false)[0];
            return new String(processData(data));
        } catch (TimeoutException e) {
            throw e;
        } catch (Exception e) {
            // Other errors reopen the port and return an empty string so the caller keeps reading.
            reConnect();
            return "";
        }
    }
}
