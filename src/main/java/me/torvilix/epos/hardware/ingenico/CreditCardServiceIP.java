/*
 * Drives a card terminal that connects over TCP. A background thread listens on port 18101 and
 * keeps the latest accepted socket. Each posted job runs on cardExecutor, waits for that
 * connection, sends the command bytes and reads replies until the exchange ends. Jobs and the
 * listener share mSocket and IS_DEVICE_CONNECTED, and jobs keep globalCardProcceed at the proceed
 * status while replies are awaited. A new job interrupts any unfinished earlier one, and outcomes
 * such as DEVICEFAIL or TIMEOUT go to creditCardUI keyed by the job future's hash code.
 */
package me.torvilix.epos.hardware.ingenico;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import me.torvilix.epos.hardware.ingenico.data.ProceedStatus;
import me.torvilix.epos.hardware.jap.JapUtils;

public class CreditCardServiceIP extends CreditCardService4Ingenico {

    private final static String TAG = "TESTCARD";
    ServerSocket serverSocket = null;
    Socket mSocket = null;

    /**
     * Set true by the listener right after mSocket is assigned, so a job that sees it true has a
     * socket to read and write.
     */
    AtomicBoolean IS_DEVICE_CONNECTED =  new AtomicBoolean(false);

    public static CreditCardServiceIP instance;

    public CreditCardServiceIP() {
        startServer();
    }

    /**
     * Lazily creates the shared instance on the first call; its constructor starts the listener.
     */
    public static CreditCardServiceIP getInstance () {
        if (instance == null) {
            instance = new CreditCardServiceIP();
        }
        return instance;
    }

    public void startServer () {
        // A listener is started only while serverSocket is null. That field is assigned inside the
        // thread, so it stays null until the thread has run.
        if (serverSocket == null) {
           Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Log.e(TAG,"start server socker ");
                        serverSocket = new ServerSocket(18101);
                        serverSocket.setReuseAddress(true);
                        // Accepts connections for the life of the thread. Each new connection
                        // replaces mSocket, so later reads and writes use the most recent terminal
                        // connection.
                        while (true){
                            mSocket = serverSocket.accept();
                            Log.e(TAG,"card connected "+mSocket.getInetAddress().toString());
                            IS_DEVICE_CONNECTED.set(true);
                            mSocket.setSoTimeout(5000);
                            mSocket.setKeepAlive(true);
                        }
                    }catch (Exception e) {
                        // Any failure ends the listener thread. If it came after the socket was
                        // bound, serverSocket stays set and startServer will not start another.
                        Log.e(TAG,"Server error :"+e.getMessage());
                    }
                }
            });
           thread.start();
        }
    }

    @Override
    public void _post(final String job) {
        Log.e(TAG,"got job "+job);
        // cancel(true) interrupts the earlier job's thread. A sleep directly in that job's run
        // body then throws into its catch, which reports TIMEOUT for that job.
        if(lastJob != null && !lastJob.isDone()) {
            Log.e(TAG,"cancel last job");
            lastJob.cancel(true);
        }
        // the job takes its own future as its id: it reads lastJob once this thread has set it
        synchronized (CreditCardService4Ingenico.class) {
        lastJob = cardExecutor.submit(new Runnable() {
            @Override
            public void run() {
                int hashcode;
                synchronized (CreditCardService4Ingenico.class) {
                    hashcode = lastJob.hashCode();
                }
                try {
                    Log.e(TAG,"device connected");

                    int count = 0;
                    // Polls every 100 ms. count reaches 50 after 49 sleeps, so DEVICEFAIL is
                    // reported after about 4.9 s without a connection.
                    while(IS_DEVICE_CONNECTED.get() == false) {
                        Log.e(TAG,"device not connected");
                        count ++;
                        // Give up when the terminal has not connected after 50 attempts.
                        if (count == 50) {
                            creditCardUI.outputUI(hashcode, "DEVICEFAIL");
                            return;
                        }
                        Thread.sleep(100);
                    }

                    Log.e(TAG,"runnable "+job+" hashcode "+hashcode);
                    byte[] data = creditCardCmd.getCmd(job,false);
                    // Must be set before reading, since both the loop below and readFully stop as
                    // soon as the status changes.
                    globalCardProcceed.set(ProceedStatus.STATUS_PROCEED.status);
                    // Drains bytes left from an earlier exchange so the first reply read belongs
                    // to this request.
                    clearFully();
                    Thread.sleep(100);

                    logResult(new String(data), "REQUEST", 100);
                    setCardProcessed();
                    getOutput().write(data);
                    // Ends when the response handler returns false, when globalCardProcceed is
                    // changed elsewhere, or on timeout.
                    while (globalCardProcceed.get() == ProceedStatus.STATUS_PROCEED.status) {
                        String response;
                        try {
                            response = readFully(job);
                        } catch (TimeoutException e) {
                            Log.e(TAG, " timeout " + job);
                            creditCardUI.outputUI(hashcode, "TIMEOUT");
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
                    // Any other failure, including an interrupted sleep, is shown to the UI as
                    // TIMEOUT.
                    creditCardUI.outputUI(hashcode,"TIMEOUT");
                }
            }
        });
        }
    }

    private InputStream getInput() throws IOException {
        return mSocket.getInputStream();
    }
    private OutputStream getOutput() throws IOException {
        Log.e(TAG,"socket "+(mSocket==null));
        return mSocket.getOutputStream();
    }
    /**
     * Waits up to five 100 ms polls for bytes to appear, then reads once whatever is available.
     * Errors are only printed.
     */
    private void clearFully()  {
        try {
            int available;
            int count = 0;
            while (((available=getInput().available()) ==  0)) {
                Thread.sleep(100);
                if (++count >= 5) {
                    break;
                }
            }
            if (available != 0) {
                byte data[] = new byte[getInput().available()];
                getInput().read(data);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    /**
     * Returns one reply as text. On read errors other than a timeout it returns an empty string,
     * which the caller's loop skips.
     */
    private String readFully(String job) throws Exception{
        try {
            int countTimeOut = 0;
            while ((getInput().available()) ==  0) {
                if (globalCardProcceed.get() != ProceedStatus.STATUS_PROCEED.status) {
                    break;
                }
                Thread.sleep(100);
                if (countTimeOut%10 == 0) {
                    Log.e(TAG,"no data for "+ job);
                    // Runs every tenth 100 ms poll, i.e. once a second, and reports the seconds
                    // left. For example, with 150 polls left it passes 15.
                    updateTimeout((TIMEOUT_COUNT_10X-countTimeOut)/10);
                }
                if (++countTimeOut >= TIMEOUT_COUNT_10X) {
                    throw new TimeoutException();
                }
            }

            // A status change while waiting is raised as TimeoutException, so the caller stops and
            // shows TIMEOUT.
            if (globalCardProcceed.get() !=  ProceedStatus.STATUS_PROCEED.status) {
                throw new TimeoutException();
            }

            int available;
            byte[] result = new byte[0];
            // Keeps reading while bytes remain, pausing READFULLY_WAIT_MS after each chunk so a
            // reply arriving in pieces is gathered into one buffer.
            while( (available=getInput().available())!=0) {
                byte[] data = new byte[available];
                getInput().read(data);
                result = JapUtils.byteMerger(result,data);
                try {
                    Thread.sleep(READFULLY_WAIT_MS);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return new String(JapUtils.truncate(result,2,result.length-2));
        } catch (TimeoutException e) {
            throw e;
        } catch (Exception e) {
            Log.e(TAG, "READ ERROR "+ e.getMessage());
        }
        return "";
    }

}
