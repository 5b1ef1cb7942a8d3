package com.dorrira.MyDroidLib.util;

import android.os.Environment;
import android.util.Log;

import com.mycomm.MyConveyor.core.MyConveyor;
import com.mycomm.MyConveyor.core.TaskRequest;
import com.mycomm.MyConveyor.core.TaskType;
import com.mycomm.MyConveyor.core.Tasker;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

/**
 * the handy util class to log something outcome ....
 * call LogMe to buffer something, it is written out when the buffer reaches the max length
 * just want to force to be flushed,call ForceFlushLog()
 * and the outcome is in the file log_holder
 * to switch on/off it,the d33600715c5e79c155e268fbf99556tt.txt is located in the root part of your sdcard
 * */
public class MyLogUtil {


    //the flag to switch on or off the log method
    //just touch a file named by d33600715c5e79c155e268fbf99556tt.txt in the root
    //of your sdcard
    private static int log_flag = -100;

    private static boolean log_runtime_switcher = false;
    private static final String log_flag_runtime = "d33600715c5e79c155e268fbf99556tt.txt";


    private static final String log_tag_default = "MyLogUtilTag";
    private static final int logBufferMax = 4096;

    /** max log file size,1024k */
    private static final long logFileMaxSize = 1024 * 1024;

    private static StringBuilder logBuffer = null; //remember to set null value for basting memory



    /**
     * <p> force to flush the log buffer for just in the last article
     *
     * */
    public static void ForceFlushLog()
    {
        LogMe(log_tag_default, "-----log buffer-----",true);
    }

    public static void LogMe(String msg)
    {
        LogMe(log_tag_default,msg);
    }

    /**
     * <p> the initial method to log msg in the  file log_holder in your sdcard
     *
     * @param msg the outcome to log
     * @param tag the msg title in the log
     * */
    public static void LogMe(final String tag, String msg)
    {
        LogMe(tag, msg,false);
    }

    private static void LogMe( final String tag, final String msg, final boolean forceFlush)
    {
        Log.d(log_tag_default,"in LogMe...");
        executeLogTask(new Tasker() {
            @Override
            public void onTask() {
                Log.d(log_tag_default,"on logTask:"+msg);
                // The flag file is checked only on the first task to run. If it is missing then,
                // logging stays off for the life of the process, even if the file is created
                // later. If it is present, logging stays on even after the file is removed.
                if(log_flag == -100)
                {
                    //initValue
                    log_flag = 1;

                    //the flag file is checked only when it first comes:
                    //when there is no flag file,it will be off forever,no log will be printed,
                    //and when this file is set,from now on,show all the log, although later cancel it .
                    if(!isFlagExist())
                        return; //no need to read out

                    log_runtime_switcher = true;

                }

                if(!log_runtime_switcher)//off
                    return;

                // A null message still triggers the first-run flag check above, but it is never
                // buffered. Its forced flush is skipped as well.
                if(msg == null)//no msg
                    return;

                if(logBuffer == null) {//null value
                    Log.d(log_tag_default,"initial the logBuffer..");
                    logBuffer = new StringBuilder();
                }

                logBuffer.append("Now is:").append(new Date()).append(":").append(msg).append("\n");

                // Length counts chars, not bytes, so the buffer grows until it passes 4096 and is
                // then written whole. ForceFlushLog adds its marker line and then writes whatever
                // is buffered.
                if(logBuffer.length() > logBufferMax || forceFlush)
                {
                    Log.d(log_tag_default,"flush the logBuffer into sdcard...");

                    //really log it
                    logOnFile(logBuffer.toString() + "\n");

                }

            }
        });





    }

    /**
     * <p> the flag exist or not
     *
     * @return is or not
     * */
    private static boolean isFlagExist() {

        //check the flag existance

        boolean isCardExist = Environment.MEDIA_MOUNTED
                .equals(Environment.getExternalStorageState());
        if (!isCardExist) {
            //notexist of sdcard
            return false;
        }

        File f = new File(Environment.getExternalStorageDirectory()
                .getAbsolutePath() + File.separator + log_flag_runtime);

        if (f.exists()) {
            return true;
        } else {
            return false;
        }
    }

    private static void logOnFile(String msg)
    {
        Log.d(log_tag_default,"in logOnFile...");

        boolean needToRename = false;

        // A missing sdcard returns before logBuffer is cleared, so the text is kept for the next
        // flush. A write error is caught below and still clears the buffer, so that text is
        // dropped.
        FileOutputStream fos = null;
        boolean isCardExist = Environment.MEDIA_MOUNTED
                .equals(Environment.getExternalStorageState());

        Log.d(log_tag_default,"isCardExist:"+isCardExist);

        String fileName = "log_holder";

        if (!isCardExist) {
            //notexist of sdcard, keep the buffer
            Log.e(log_tag_default, "sdcard is not ready!");
            return;
        } else {
            String sdFilePath = Environment.getExternalStorageDirectory()
                    .getAbsolutePath() + File.separator + "mylog" + File.separator;

            Log.d(log_tag_default,"sdFilePath:"+sdFilePath);

            try {
                File file = null;
                fileName = sdFilePath + fileName + ".log";

                Log.d(log_tag_default,"log file fileName:"+fileName);

                File filePath = new File(sdFilePath);
                if (!filePath.exists()) {
                    //no exist
                    filePath.mkdirs();
                    Log.d(log_tag_default,"log file directory does not exsit just make a new one!");
                }
                file = new File(fileName);
                if (!file.exists()) {
                    Log.d(log_tag_default,"log file itself does not exsit just createNewFile!");
                    file.createNewFile();
                }
                else if(file.length() > logFileMaxSize)
                {
                    //big beyond the max file size
                    Log.d(log_tag_default,"it reaches logFileMaxSize!");
                    needToRename = true;
                }

                //append to the end than trunc it .
                //false:trunc ,true: append
                fos = new FileOutputStream(file, true);
                try {
                    // getBytes() uses the platform default charset.
                    fos.write(msg.getBytes());
                } finally {
                    fos.close();
                }


                // The full file is moved aside under a millisecond timestamp name such as
                // 1700000000000.log. The next flush then creates a fresh log_holder.log.
                if(needToRename)
                {
                    Log.d(log_tag_default,"rename the big log file !");
                    file.renameTo(new File(sdFilePath+System.currentTimeMillis()+".log"));
                }

            } catch (Exception e) {
                Log.e(log_tag_default,"the error--->" + e.getMessage());
            }
        }

        // Clearing the buffer frees the written text. The next message starts a new StringBuilder
        // at the null check in LogMe.
        logBuffer = null;
    }

    /** toLogger task feed in the workQueue*/
    private static void executeLogTask(final Tasker tasker) {
        // All log work, including the flag check and buffer updates, runs as TASK_LOG requests on
        // MyConveyor rather than in the caller.
        MyConveyor.getInstance().execute(new TaskRequest() {
            @Override
            public TaskType getTaskType() {
                return TaskType.TASK_LOG;
            }

            @Override
            public Tasker getTask() {
                return tasker;
            }
        });
    }



}
