/*
 * Copies logcat output into a timestamped file under the app's files directory. getInstance keeps
 * one helper per application context. start launches a logcat process plus a daemon thread that
 * copies its lines to the file, and stop destroys the process, which ends that thread's read loop.
 * start and stop are synchronized and share mProcess, which stays set from a successful start
 * until stop.
 */
package com.quarevio.sdk;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dumps the device log to a file: start() runs logcat and writes its lines to
 * files/log/logcat-&lt;time&gt;.log in the app's own storage, stop() ends it. One per application.
 */
public class LogcatHelper {
    private static final String TAG = "LogcatHelper";
    private static LogcatHelper sInstance = null;

    private final Context mContext;
    private final File mLogDir;
    private Process mProcess = null;

    private LogcatHelper(Context context) {
        mContext = context;
        mLogDir = new File(context.getFilesDir(), "log");
    }

    public static synchronized LogcatHelper getInstance(Context context) {
        // Falls back to the given context when it has no application context; a different
        // application context replaces the held instance.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (sInstance == null || sInstance.mContext != appContext) {
            sInstance = new LogcatHelper(appContext);
        }
        return sInstance;
    }

    public synchronized void start() {
        // A second start while one is running does nothing, so a helper owns at most one logcat
        // process.
        if (mProcess != null) {
            return;
        }
        if (!mLogDir.isDirectory() && !mLogDir.mkdirs()) {
            Log.e(TAG, "cannot create " + mLogDir);
            return;
        }
        // Names have one-second resolution; two starts in the same second get the same name, and
        // because the writer opens in append mode the second adds to that file.
        String time = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
        final File logFile = new File(mLogDir, "logcat-" + time + ".log");
        final Process process;
        try {
            process = Runtime.getRuntime().exec(new String[]{"logcat", "-v", "time"});
        } catch (IOException e) {
            Log.e(TAG, "cannot run logcat: " + e);
            return;
        }
        // Recorded before the thread starts, so stop can end the process at any point after this.
        mProcess = process;
        Thread dumper = new Thread(new Runnable() {
            @Override
            public void run() {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                     Writer writer = new FileWriter(logFile, true)) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        writer.write(line);
                        writer.write('\n');
                        // Flushing each line keeps the file current even if the app is killed
                        // during a dump.
                        writer.flush();
                    }
                } catch (IOException e) {
                    Log.e(TAG, "log dump ended: " + e);
                }
            }
        }, TAG);
        // A daemon thread, so a running dump never keeps the process alive at exit.
        dumper.setDaemon(true);
        dumper.start();
    }

    public synchronized void stop() {
        if (mProcess != null) {
            // Clearing the field lets a later start launch a new process.
            mProcess.destroy();
            mProcess = null;
        }
    }
}
