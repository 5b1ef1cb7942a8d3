// Stand-in for the MyConveyor library, which cannot be had here; written from MyLogUtil's calls.
package com.mycomm.MyConveyor.core;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * the task conveyor: requests are queued and run one at a time, in the order given,
 * on one daemon worker thread
 * */
public class MyConveyor {

    private static final MyConveyor instance = new MyConveyor();

    private final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "MyConveyor");
            t.setDaemon(true);
            return t;
        }
    });

    public static MyConveyor getInstance() {
        return instance;
    }

    public void execute(final TaskRequest request) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                request.getTask().onTask();
            }
        });
    }
}
