/*
 * Records this process's logcat output into size-limited files under a per-day directory and
 * removes day directories older than five days. The constructor picks external storage when it is
 * mounted, or else the app files directory, and registers itself for media and date broadcasts. A
 * date change moves currentLogDir to a new day folder, which the writer thread uses the next time
 * it opens a file. start launches LogcatThread, which runs logcat, keeps lines containing the pid
 * or, if asked, all lines, and rolls over to a new timestamped file at 512 KB.
 */
package util.log;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class LogRecorder extends BroadcastReceiver {
    /**
     * timeFormat names each file by its opening time; dateFormat names the day directory and also
     * parses directory names back when their age is checked.
     */
    public SimpleDateFormat timeFormat, dateFormat;
    public String baseLogDir, currentLogDir;
    public LogcatThread logThread;
    public long lastFlushTime;
    public int pid;
    public static LogRecorder instance;

    public class LogcatThread extends Thread {
        public BufferedReader reader;
        public FileOutputStream output;
        public boolean running;
        public int bytesWritten;
        public String command;
        public Process process;
        public boolean logAll;

        public LogcatThread() {
            reader = null;
            running = true;
            logAll = false;
            command = null;
            output = null;
            bytesWritten = 0;
            try {
                // A failure here leaves output null, and run then opens a file lazily when the
                // first line arrives.
                output = new FileOutputStream(new File(currentLogDir, timeFormat.format(new Date()) + ".log"));
            } catch (FileNotFoundException fileNotFoundException) {
                fileNotFoundException.printStackTrace();
            }

            String filterPid = " | grep " + pid;
            command = "logcat  *:I" + filterPid;
        }

        /**
         * Only widens the command; a later call with false keeps the wide command, but logAll
         * being false still filters lines by pid in run.
         */
        public void setAllLogs(boolean allLog) {
            this.logAll = allLog;
            if (logAll) {
                command = "logcat  *:I";
            }
        }

        @Override
        public void run() {
            long currentTime;
            // logcat is started again whenever its output ends
            while (running) {
                try {
                    // Each pass starts a fresh logcat process; the finally block destroys it and
                    // closes the reader and file, so the next pass opens a new file.
                    process = Runtime.getRuntime().exec(command);
                    lastFlushTime = SystemClock.elapsedRealtime();
                    reader = new BufferedReader(new InputStreamReader(
                            process.getInputStream()), 1024);

                    String line;
                    int readLength;
                    while (running) {
                        line = reader.readLine();
                        // End of stream means logcat exited; breaking out lets the outer loop
                        // start it again.
                        if (line == null)
                            break;
                        if (output == null)
                            output = new FileOutputStream(new File(currentLogDir, timeFormat.format(new Date()) + ".log"));
                        if (!running)
                            break;
                        readLength = line.length();
                        if (readLength != 0) {
                            if (output == null)
                                continue;

                            // A plain substring test, so the pid digits anywhere in the line are
                            // enough for it to be written.
                            if (line.contains("" + pid) || logAll) {
                                output.write((line + "\n").getBytes());
                                // Counts characters, not encoded bytes, and leaves out the
                                // newline, so a file can end slightly past the limit.
                                bytesWritten += readLength;
                                currentTime = SystemClock.elapsedRealtime();
                                if (currentTime - lastFlushTime >= 3000L) {
                                    output.flush();
                                    lastFlushTime = currentTime;
                                }
                                // start a new file once the current one holds 512 KB
                                if (bytesWritten >= 512 * 1024) {
                                    // Setting output to null makes the next line open a new file
                                    // named with the current time, in whatever currentLogDir is
                                    // then.
                                    output.flush();
                                    output.close();
                                    output = null;
                                    bytesWritten = 0;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (process != null) {
                        process.destroy();
                        process = null;
                    }
                    if (reader != null) {
                        try {
                            reader.close();
                            reader = null;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        reader = null;
                    }
                    if (output != null) {
                        try {
                            output.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        output = null;
                    }
                }
            }
        }
    }

    public LogRecorder(Context context) {
        timeFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        baseLogDir = "";
        currentLogDir = "";
        logThread = null;
        initLogDir(context);
        pid = android.os.Process.myPid();

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addDataScheme("file");
        context.registerReceiver(this, filter);

        IntentFilter dateFilter = new IntentFilter();
        dateFilter.addAction(Intent.ACTION_DATE_CHANGED);
        context.registerReceiver(this, dateFilter);
    }

    public static LogRecorder getInstance(Context context) {
        if (instance == null) {
            instance = new LogRecorder(context);
        }
        return instance;
    }

    /**
     * Only directories whose names parse as yyyy-MM-dd and fall before the cutoff are removed;
     * loose files and unparsable names stay.
     */
    public void cleanOldLogs() {
        File baseDir = new File(baseLogDir);
        File[] logs = baseDir.listFiles();
        for (File file : logs) {
            if (file.isDirectory()) {
                String logDate = file.getName();
                if (isExpiredDate(logDate)) {
                    // a directory can only be deleted once it is empty
                    File[] children = file.listFiles();
                    if (children != null) {
                        for (File child : children) {
                            child.delete();
                        }
                    }
                    file.delete();
                }
            }
        }
    }

    public boolean isExpiredDate(String logDate) {
        // Example: run on the 20th, the cutoff is the 15th at the current time of day; a folder
        // for the 15th parses to midnight, which is earlier, so it is expired, while the 16th is
        // kept; a name that fails to parse returns false.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -5);
        Date fiveDate = calendar.getTime();

        try {
            Date logD = dateFormat.parse(logDate);
            return logD.before(fiveDate);
        } catch (ParseException e) {
        }
        return false;
    }

    public void initLogDir(Context context) {
        String pkgName = context.getPackageName().replace(".", "_");
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            String sdcardPath = Environment.getExternalStorageDirectory()
                    .getAbsolutePath();
            baseLogDir = sdcardPath + File.separator + "record_debug" + File.separator + pkgName;
            currentLogDir = baseLogDir + File.separator
                    + dateFormat.format(new Date());
        } else {
            String filesDir = context.getFilesDir().getAbsolutePath();
            baseLogDir = filesDir + File.separator + "record_debug" + File.separator + pkgName;
            currentLogDir = baseLogDir + File.separator
                    + dateFormat.format(new Date());
        }
        // Cleanup runs only when today's folder already exists, as on a second start the same day;
        // on the first start of a day old folders are left.
        File logFolder = new File(currentLogDir);
        if (!logFolder.exists()) {
            logFolder.mkdirs();
        } else {
            cleanOldLogs();
        }
    }

    public void start(boolean flag) {
        // Reuses the existing thread object; setAllLogs is applied before start so that the first
        // logcat launch already uses the chosen command.
        if (logThread == null) {
            logThread = new LogcatThread();
        }
        logThread.setAllLogs(flag);
        logThread.start();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action;
        // A null intent maps to an empty action, which matches no branch.
        if (intent == null) {
            action = "";
        } else {
            action = intent.getAction();
        }
        Log.e("LogRecord", "  onReceive :  " + intent.toString());
        if (Intent.ACTION_MEDIA_UNMOUNTED.equals(action)) {

        } else if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {

        } else if (Intent.ACTION_TIME_TICK.equals(action)) {

        } else if (Intent.ACTION_DATE_CHANGED.equals(action)) {
            // Only the directory changes; the open file keeps being written until it reaches 512
            // KB or logcat restarts.
            currentLogDir = baseLogDir + File.separator + dateFormat.format(new Date());
            new File(currentLogDir).mkdirs();
        }
    }
}
