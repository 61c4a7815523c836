/*
 * Runs one daemon worker thread. On each pass it reads the unfinished fiskaltrust jobs, oldest id
 * first, and hands each one to FiskalTrustManager.handleJQ. It then waits up to IDLE_MILLIS, or
 * less if woken. addJob stores a job and wakes the worker. resetRetry sets the retry count of
 * failed jobs back to zero so pending selects them again, and also wakes the worker. The count
 * methods read the stored statuses and report 0 when a query fails.
 */
package me.torvilix.epos.connect.fiskaltrust;

import android.util.Log;

import com.j256.ormlite.dao.Dao;

import java.util.List;

import me.torvilix.epos.data.JobQueue;
import me.torvilix.epos.db.DAO;
import me.torvilix.epos.service.db.IDType;
import me.torvilix.epos.service.db.SPIDUtils;

/**
 * Keeps the fiskaltrust sign jobs in the jobqueue table and sends them one at a time, in order,
 * on a worker thread: new jobs and failed ones under MAX_RETRY tries go to
 * FiskalTrustManager.handleJQ, which stores the outcome.
 */
public class FTJobQueueManager {
    public static String LAST_FTSTATE = "";
    public static long ALERT_WHEN_EXCEED = 10;
    /**
     * pending leaves out any job whose retry has reached this number; resetRetry brings failed
     * jobs back under it.
     */
    public static long MAX_RETRY = 50;
    /**
     * Longest wait between passes; the notifyAll in addJob or resetRetry ends the wait early.
     */
    public static long IDLE_MILLIS = 5000;

    private static FTJobQueueManager instance;
    /**
     * Used only for the wait and notify between the worker and the threads that add or reset jobs.
     */
    private final Object lock = new Object();
    private Thread worker;

    public static synchronized FTJobQueueManager getInstance() {
        if (instance == null) {
            instance = new FTJobQueueManager();
        }
        return instance;
    }

    public synchronized void init() {
        // A second init call keeps the existing worker, so jobs are sent by one thread at a time.
        if (worker != null) return;
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!Thread.currentThread().isInterrupted()) {
                    try {
                        List<JobQueue> jobs = pending();
                        // Jobs run one after another in id order. An exception from any job ends
                        // the pass and is logged below, and the next pass starts without the wait.
                        for (JobQueue job : jobs) {
                            FiskalTrustManager.getInstance().handleJQ(job);
                        }
                        synchronized (lock) {
                            lock.wait(IDLE_MILLIS);
                        }
                    } catch (InterruptedException e) {
                        // An interrupt ends the thread. worker stays set, so a later init does not
                        // start another one.
                        return;
                    } catch (Exception e) {
                        Log.e("FTRUST", "job queue " + e.getMessage());
                    }
                }
            }
        }, "ft-jobs");
        // A daemon thread does not keep the process alive.
        worker.setDaemon(true);
        worker.start();
    }

    private Dao<JobQueue, Long> dao() throws Exception {
        return DAO.getInstance().getDao(JobQueue.class);
    }

    List<JobQueue> pending() throws Exception {
        // Selects jobs of type TYPE_JOB_FT_IT that are not successful and have retry below
        // MAX_RETRY, by ascending id. With MAX_RETRY 50, a failed job with retry 49 is sent and
        // one with retry 50 is not.
        return dao().queryBuilder().orderBy("id", true).where()
                .eq("jobType", JobQueue.TYPE_JOB_FT_IT).and()
                .ne("status", (long) JobQueue.STATUS_SUCCESS).and()
                .lt("retry", MAX_RETRY).query();
    }

    public void addJob(JobQueue jq) {
        try {
            if (jq.id == null) {
                // When the caller leaves the id null it comes from SPIDUtils under the JOBQUEUE
                // tag; an id the caller set is kept.
                jq.id = SPIDUtils.getInstance().nextIDForTag(IDType.JOBQUEUE);
            }
            dao().create(jq);
        } catch (Exception e) {
            Log.e("FTRUST", "add job " + e.getMessage());
        }
        // Wakes the worker even when storing the job failed; the only result is one extra pass.
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    private long count(long status) {
        try {
            // Counts only jobs of type TYPE_JOB_FT_IT; a failed query is reported as 0 rather than
            // thrown.
            return dao().queryBuilder().where().eq("jobType", JobQueue.TYPE_JOB_FT_IT).and().eq("status", status).countOf();
        } catch (Exception e) {
            return 0;
        }
    }

    public long getJobsSize() {
        return count(JobQueue.STATUS_START);
    }

    public long getFailedSize() {
        return count(JobQueue.STATUS_FAILED);
    }

    public long getOKedSize() {
        return count(JobQueue.STATUS_SUCCESS);
    }

    public void resetRetry() {
        try {
            // Values are bound as string parameters. Only failed jobs of this type get retry 0,
            // which puts jobs that had reached MAX_RETRY back into pending.
            dao().updateRaw("UPDATE jobqueue SET retry = 0 WHERE jobType = ? AND status = ?",
                    String.valueOf(JobQueue.TYPE_JOB_FT_IT), String.valueOf(JobQueue.STATUS_FAILED));
        } catch (Exception e) {
            Log.e("FTRUST", "reset retry " + e.getMessage());
        }
        synchronized (lock) {
            lock.notifyAll();
        }
    }
}
