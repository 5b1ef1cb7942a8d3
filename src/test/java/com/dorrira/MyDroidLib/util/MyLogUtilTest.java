/*
 * Checks MyLogUtil's buffering, forced flushing, one-time flag-file check, unmounted sdcard and
 * rollover of a large file on Robolectric's shadow sdcard. setUp resets MyLogUtil's static fields
 * and gives each test a mounted card with the flag file. Each step queues work with LogMe or
 * ForceFlushLog, then calls waitForConveyor before the files are read. The regexes expect each
 * entry as "Now is:", a date, a colon and the message, with one extra newline after every write.
 */
package com.dorrira.MyDroidLib.util;

import static com.dorrira.MyDroidLib.example.LogExample.flagFile;
import static com.dorrira.MyDroidLib.example.LogExample.readLog;
import static com.dorrira.MyDroidLib.example.LogExample.waitForConveyor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class MyLogUtilTest {

    /**
     * ForceFlushLog is expected to add an entry with this text; the leading colon is the one
     * line() puts before every message.
     */
    private static final String MARKER = ":-----log buffer-----\n";

    private static void reset() {
        // The field names must match MyLogUtil's private statics. Restoring them makes the next
        // task check the flag file again, which the second half of
        // flagFileIsLookedAtOnTheFirstTaskOnly needs.
        ReflectionHelpers.setStaticField(MyLogUtil.class, "log_flag", -100);
        ReflectionHelpers.setStaticField(MyLogUtil.class, "log_runtime_switcher", false);
        ReflectionHelpers.setStaticField(MyLogUtil.class, "logBuffer", null);
    }

    /**
     * Only the length is used. Within one run Date.toString keeps one width, so this equals the
     * length of the entry written for the same message.
     */
    private static String line(String msg) {
        return "Now is:" + new Date() + ":" + msg + "\n";
    }

    private static String repeat(char c, int n) {
        return new String(new char[n]).replace('\0', c);
    }

    private static File mylog() {
        return new File(Environment.getExternalStorageDirectory(), "mylog");
    }

    @Before
    public void setUp() throws Exception {
        reset();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        flagFile().createNewFile();
    }

    @Test
    public void logMeWritesTheBufferOnlyOnceItPasses4096Chars() throws Exception {
        String first = "first";
        //a buffer of exactly 4096 chars stays in memory
        MyLogUtil.LogMe(first + repeat('a', 4096 - line(first).length()));
        waitForConveyor();
        assertFalse(new File(mylog(), "log_holder.log").exists());

        MyLogUtil.LogMe("tag", "second");
        waitForConveyor();
        String log = readLog();
        // The file holds both entries plus one newline: 4096 + the second entry + 1.
        assertEquals(4096 + line("second").length() + 1, log.length());
        assertTrue(log.matches("Now is:[^\n]*:firsta*\nNow is:[^\n]*:second\n\n"));
    }

    @Test
    public void forceFlushLogWritesTheBufferAtOnceAndSkipsNullMessages() throws Exception {
        MyLogUtil.LogMe("one");
        // The regex has no entry for the null message.
        MyLogUtil.LogMe(null);
        MyLogUtil.ForceFlushLog();
        waitForConveyor();
        String log = readLog();
        assertTrue(log, log.matches("Now is:[^\n]*:one\nNow is:[^\n]*" + MARKER + "\n"));
    }

    @Test
    public void flagFileIsLookedAtOnTheFirstTaskOnly() throws Exception {
        //absent at first: off for good, even once it appears
        flagFile().delete();
        // The first task finds no flag file, so logging stays off even after the file is created
        // again.
        MyLogUtil.LogMe("lost");
        waitForConveyor();
        flagFile().createNewFile();
        MyLogUtil.ForceFlushLog();
        waitForConveyor();
        assertEquals("", readLog());

        //present at first: on for good, even once it is removed
        reset();
        MyLogUtil.LogMe("kept");
        waitForConveyor();
        flagFile().delete();
        MyLogUtil.ForceFlushLog();
        waitForConveyor();
        assertTrue(readLog().contains(":kept\n"));
    }

    @Test
    public void unmountedSdcardKeepsTheBufferForTheNextFlush() throws Exception {
        MyLogUtil.LogMe("early");
        waitForConveyor();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        MyLogUtil.ForceFlushLog();
        waitForConveyor();
        assertFalse(mylog().exists());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MyLogUtil.ForceFlushLog();
        waitForConveyor();
        String log = readLog();
        // Two marker entries, one from each flush, follow the buffered line, so nothing was lost
        // while the card was unmounted.
        assertTrue(log, log.matches("Now is:[^\n]*:early\n(Now is:[^\n]*" + MARKER + "){2}\n"));
    }

    @Test
    public void logFileOver1MiBIsMovedAsideAfterTheFlush() throws Exception {
        mylog().mkdirs();
        RandomAccessFile full = new RandomAccessFile(new File(mylog(), "log_holder.log"), "rw");
        // setLength grows the file to 1048577 bytes without writing them.
        full.setLength(1024 * 1024 + 1);
        full.close();

        MyLogUtil.ForceFlushLog();
        waitForConveyor();
        File[] files = mylog().listFiles();
        // The full file is renamed to 13 digits and .log. No new log_holder.log exists until the
        // next flush.
        assertEquals(1, files.length);
        assertTrue(files[0].getName().matches("\\d{13}\\.log"));
        String moved = new String(Files.readAllBytes(files[0].toPath()));
        assertTrue(moved.length() > 1024 * 1024 && moved.endsWith(MARKER + "\n"));

        MyLogUtil.ForceFlushLog();
        waitForConveyor();
        assertTrue(readLog().matches("Now is:[^\n]*" + MARKER + "\n"));
    }

    @Test
    public void aFailedWriteStillClosesTheLogFile() throws Exception {
        //a full card: every write fails after the file is opened
        mylog().mkdirs();
        // Opening /dev/full succeeds but every write to it fails. This step and /proc/self/fd need
        // Linux.
        Files.createSymbolicLink(new File(mylog(), "log_holder.log").toPath(), Paths.get("/dev/full"));

        MyLogUtil.ForceFlushLog();
        waitForConveyor();
        // A descriptor of this process still resolving to /dev/full would mean the log file stayed
        // open after the failed write.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertFalse(fd.getCanonicalPath().equals("/dev/full"));
        }
    }
}
