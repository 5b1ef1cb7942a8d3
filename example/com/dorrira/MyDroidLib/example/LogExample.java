/*
 * Drives MyLogUtil as an app would, under Robolectric. It mounts the shadow sdcard, creates the
 * flag file and logs each message from the messages property split on |, so "first line|second
 * line" gives two LogMe calls. It then forces a flush, waits for the conveyor and prints the log
 * file. MyLogUtilTest reuses flagFile, waitForConveyor and readLog.
 */
package com.dorrira.MyDroidLib.example;

import android.os.Environment;

import com.dorrira.MyDroidLib.util.MyLogUtil;
import com.mycomm.MyConveyor.core.MyConveyor;
import com.mycomm.MyConveyor.core.TaskRequest;
import com.mycomm.MyConveyor.core.TaskType;
import com.mycomm.MyConveyor.core.Tasker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * runs MyLogUtil as an app does, under Robolectric:
 * mvn -q test -Dtest=LogExample -Dmessages="first line|second line"
 * */
@RunWith(RobolectricTestRunner.class)
public class LogExample {

    @Test
    public void run() throws Exception {
        //the device: a mounted sdcard with the flag file in its root
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        flagFile().createNewFile();

        //the app
        for (String msg : System.getProperty("messages", "hello from MyLogUtil").split("\\|"))
            MyLogUtil.LogMe(msg);
        // Messages that fit in the buffer stay in memory until a flush, so without this call
        // readLog would print nothing.
        MyLogUtil.ForceFlushLog();

        // The flush is written on the conveyor's worker thread, so the file is read only once that
        // work has run.
        waitForConveyor();
        System.out.print(readLog());
    }

    public static File flagFile() {
        // MyLogUtilTest shows that logging stays off when this file is absent at the first task.
        return new File(Environment.getExternalStorageDirectory(), "d33600715c5e79c155e268fbf99556tt.txt");
    }

    /** queues one more TASK_LOG request and waits until the conveyor has run it, and so all before it */
    public static void waitForConveyor() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        // The wait holds because requests run one after another in the order queued, as the stub's
        // single worker thread does.
        MyConveyor.getInstance().execute(new TaskRequest() {
            @Override
            public TaskType getTaskType() {
                return TaskType.TASK_LOG;
            }

            @Override
            public Tasker getTask() {
                return new Tasker() {
                    @Override
                    public void onTask() {
                        done.countDown();
                    }
                };
            }
        });
        // await gives false after 10 seconds, so a stuck conveyor fails the run instead of hanging
        // it.
        if (!done.await(10, TimeUnit.SECONDS))
            throw new IllegalStateException("the conveyor ran no task");
    }

    /** the content of mylog/log_holder.log on the sdcard, empty when there is none */
    public static String readLog() throws IOException {
        File log = new File(Environment.getExternalStorageDirectory(), "mylog/log_holder.log");
        // A missing file gives an empty string, which the tests compare against.
        return log.exists() ? new String(Files.readAllBytes(log.toPath())) : "";
    }
}
