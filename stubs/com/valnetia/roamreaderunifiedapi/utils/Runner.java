package com.valnetia.roamreaderunifiedapi.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Stand-in for the ROAM reader unified API (reader vendor SDK, not served): runs the SDK's reader work one job at a time on its own thread.
public final class Runner {
    private static final Runner INSTANCE = new Runner();
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "rua-runner");
        t.setDaemon(true);
        return t;
    });

    public static Runner getInstance() {
        return INSTANCE;
    }

    public void run(Runnable job) {
        executor.execute(job);
    }
}
