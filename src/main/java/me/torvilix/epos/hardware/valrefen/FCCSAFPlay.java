/*
 * Drives a ReplayEngine, taken from the current CreditcardService4ValreFen instance, on background
 * threads. startPlay keeps one looping thread that replays stored offline requests once an hour.
 * runMaintain runs a single replay followed by maintenance and reports it in the UI. checkStatus
 * logs the replay status for one fixed identifier. Each run reads offlineConfig and replayEngine
 * again from the service instance, and only the looping thread is kept in playThread, so a second
 * startPlay interrupts the first.
 */
package me.torvilix.epos.hardware.valrefen;

import android.util.Log;

import com.valrefen.network.freeway.saf.OfflineConfig;
import com.valrefen.network.freeway.saf.ReplayEngine;

import me.torvilix.epos.ui.UIManager;
import me.torvilix.epos.utils.ThreadUtils;

public class FCCSAFPlay {
    /**
     * Created on the first getInstance call and then shared by every caller.
     */
    private static FCCSAFPlay instance;
    /**
     * 1000*60*60 = 3,600,000 ms, the pause between two replay passes.
     */
    private int ONE_HOUR = 1000*60*60;
    /**
     * Holds the latest replay loop so a later startPlay can interrupt it; it stays null until
     * startPlay first runs.
     */
    private Thread playThread = null;
    public static FCCSAFPlay getInstance(){
        if(instance == null){
            instance = new FCCSAFPlay();
        }
        return instance;
    }
    public void startPlay(){
        // The old loop ends when this interrupt reaches one of its Thread.sleep calls, because
        // both InterruptedException handlers return.
        if(playThread!=null){
            try {
                playThread.interrupt();
            }catch (Exception e){}
        }
        playThread = ThreadUtils.newThread(new Runnable() {
            @Override
            public void run() {
                Log.e("FCCFCC", "start replay");
                // Runs until interrupted; a pass with a null engine skips the replay and still
                // waits the full hour.
                while(true) {
                    try {
                        // Get the ReplayEngine from the current service instance
                        OfflineConfig offlineConfig = CreditcardService4ValreFen.Companion.getMyInstance().offlineConfig;
                        Log.e("FCCFCC","start play offline");
                        ReplayEngine replayEngine = CreditcardService4ValreFen.Companion.getMyInstance().replayEngine;

                        // Using the configuration you used to make the firstcall, start replay
                        if (replayEngine != null) {
                            replayEngine.playOfflineRequests(offlineConfig);
                        }
                        // The first replay happens as soon as the thread starts, and each later
                        // one happens an hour after the previous pass ends.
                        Thread.sleep(ONE_HOUR);
                    } catch (InterruptedException e) {
                        // a newer replay thread has replaced this one
                        return;
                    } catch (Exception e) {
                        // Any other failure retries after 5 seconds instead of an hour; for
                        // example, an error at 10:00:00 brings the next attempt at about 10:00:05.
                        Log.e("FCC", "play offline error "+ e.getMessage());
                        try {
                            Thread.sleep(5000);
                        } catch (InterruptedException e2) {
                            return;
                        }
                    }
                }
            }
        }, this.getClass().getName()+"PLAY");
        // The thread name is the class name plus PLAY, which tells it apart from the MAIN and
        // CHECK_STATE workers.
        this.playThread.start();

    }

    public void runMaintain(){
        ThreadUtils.newThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Get the ReplayEngine from the current service instance
                    OfflineConfig offlineConfig = CreditcardService4ValreFen.Companion.getMyInstance().offlineConfig;
                    Log.e("FCC", "start play maintain");
                    ReplayEngine replayEngine = CreditcardService4ValreFen.Companion.getMyInstance().replayEngine;

                    if (replayEngine != null) {
                        // Pending offline requests are replayed before maintenance runs with the
                        // same config, and the UI message appears only if both calls return
                        // without throwing.
                        replayEngine.playOfflineRequests(offlineConfig);
                        replayEngine.performMaintenance(offlineConfig);
                        Log.e("FCC","meaintainece executed");
                        UIManager.showMessageOnUI("SAF Maintainence Executed!", false, true);
                    }
                } catch (Exception e) {
                    try {
                        Log.e("FCC", "play offline error " + e.getMessage());
                        // This one-shot thread does not loop, so the sleep only delays the end of
                        // the thread.
                        Thread.sleep(5000);
                    } catch (InterruptedException e2) {
                        e2.printStackTrace();
                    }
                }
            }
        }, this.getClass().getName()+"MAIN").start();
    }

    public void checkStatus(){
        ThreadUtils.newThread(new Runnable() {
            @Override
            public void run() {
                try {
                    OfflineConfig offlineConfig = CreditcardService4ValreFen.Companion.getMyInstance().offlineConfig;
                    Log.e("FCC", "start check status");
                    ReplayEngine replayEngine = CreditcardService4ValreFen.Companion.getMyInstance().replayEngine;
                    Log.e("FCC","engine is null "+(replayEngine==null));

                    if (replayEngine != null) {
                        // Any exception from the lookup or the status call is logged by the catch
                        // below.
                        Log.e("FCCFCC","status "+replayEngine.getReplayStatusById("00YKMT4XCC7F2C9R63DWM9QTDQBCDCQZ").getResponseStatus());
                    }

                } catch (Exception e) {
                    try {
                        Log.e("FCC", "play offline error " + e.getMessage());
                        Thread.sleep(5000);
                    } catch (InterruptedException e2) {
                        e2.printStackTrace();
                    }
                }
            }
        }, this.getClass().getName()+"CHECK_STATE").start();
    }
}
