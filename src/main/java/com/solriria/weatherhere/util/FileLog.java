/*
 * Keeps an app log in a text file in the app's files directory and uses WorkManager to flush, trim
 * and optionally upload it. init must run first: it builds the two work requests, points at the
 * file and counts its lines. appendLine then writes timestamped lines through a buffered writer
 * and queues a delayed save. The same Worker class does both jobs. The run tagged "uploadWork"
 * posts the log to a server and removes the sent lines. The untagged save run closes the writer
 * and then either schedules an upload or trims the file.
 */
package com.solriria.weatherhere.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.solriria.weatherhere.alerts.AlertManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class FileLog extends Worker {
    /**
     * Null before init and after stopLogging. Methods lock on this object, so it is read into a
     * local before locking and compared again inside the lock.
     */
    private static File logFile = null;
    private static BufferedWriter writer = null;
    private static String fileName = "logFile";
    /**
     * Line count of the file, kept in step by appends and rewrites rather than by recounting;
     * readLines calls and trims use it as the upper bound.
     */
    private static int lineCount = 0;
    /**
     * Read when init builds the save request, so a change applies only to requests built by a
     * later init.
     */
    public static int delayMinutes = 1;
    public static boolean serverUploadEnabled = false;
    /**
     * With uploads off, trimming starts above maxLines + trimSlack lines and cuts the file back to
     * maxLines. With uploads on, passing maxLines schedules an upload instead.
     */
    public static int maxLines = 1000;
    public static int trimSlack = 200;
    private static WorkManager workManager;
    private static OneTimeWorkRequest saveWork, uploadWork;
    private static SimpleDateFormat formatter = new SimpleDateFormat("MM-dd hh:mm:ss a", Locale.getDefault());

    public static void clearLog() {
        // replaceLog sets lineCount from the text it writes, so the count is reset to zero
        // afterwards.
        replaceLog("");
        lineCount = 0;
    }

    /**
     * Removes the first count lines and keeps any lines appended after them.
     */
    private static void removeFirstLines(int count) {
        // A local copy means a concurrent stopLogging that nulls logFile cannot change which
        // object is locked.
        File file = logFile;
        if(file == null)
            return;
        synchronized (file) {
            if(lineCount > count)
                replaceLog(readLines(count + 1, lineCount + 1));
            else
                clearLog();
        }
    }

    /**
     * Closing flushes buffered lines to disk. The next appendLine reopens the file in append mode.
     */
    private static void closeWriter() {
        synchronized (logFile) {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                writer = null;
            }
        }
    }

    public static boolean appendLine(String type, String content) {
        // After stopLogging() or before init(), nothing is written and false is returned.
        File file = logFile;
        if(file == null)
            return false;
        synchronized (file) {
            // stopLogging may have run between reading logFile and taking the lock; then nothing
            // is written.
            if(logFile != file)
                return false;
            if (writer == null)
                openWriter();
            if (writer != null) {
                try {
                    String datetime = formatter.format(new Date());
                    // The newline goes before each line except the first, so lines are separated
                    // with no trailing newline.
                    if(lineCount > 0)
                        writer.newLine();
                    writer.write(datetime + " " + type + ": " + content);
                    lineCount++;
                    // KEEP leaves an already queued save in place, so a burst of appends is
                    // flushed by one save that runs delayMinutes after the first of them.
                    workManager.enqueueUniqueWork("FileLog", ExistingWorkPolicy.KEEP, saveWork);
                    return true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Cancels queued saves and uploads, then closes the writer. Once logFile is null, appendLine
     * and the readers return early.
     */
    public static synchronized void stopLogging() {
        workManager.cancelUniqueWork("FileLog");
        workManager.cancelUniqueWork("uploadWork");
        File file = logFile;
        if(file != null) {
            synchronized (file) {
                closeWriter();
                logFile = null;
            }
        }
    }

    /**
     * Counts lines by reading the whole file. If the file does not exist yet, the IOException is
     * printed and the count stays 0.
     */
    private static int countFileLines() {
        if(!isOpen())
            return -1;
        int count = 0;
        synchronized (logFile) {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader(logFile));
                while (reader.readLine() != null)
                    count++;
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return count;
    }

    private static int countTextLines(String content) {
        if(!isOpen())
            return -1;
        return (new StringTokenizer(content, "\n").countTokens()) + 1;
    }

    private static String readLines(int startLine, int endLine) {
        if(!isOpen())
            return null;
        String content = null;
        synchronized (logFile) {
            closeWriter();
            int count = 0;
            StringBuilder sb = new StringBuilder();
            try {
                BufferedReader reader = new BufferedReader(new FileReader(logFile));
                String line;
                while ((line = reader.readLine()) != null) {
                    count++;
                    if (count >= endLine)
                        break;
                    if (count >= startLine) {
                        if(count > startLine)
                            sb.append("\n");
                        sb.append(line);
                    }
                }
                reader.close();
                content = sb.toString();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return content;
    }

    public static String getLogContents() {
        return readLines(1, lineCount + 1);
    }

    private static String getAlertsToken(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getString("alertsToken", null);
    }

    public static int getLineCount() {
        return lineCount;
    }

    private static String getLogUrl() {
        // The log endpoint is the alert registration URL with "register" replaced by "log".
        return AlertManager.getAlertServerUrl().replace("register", "log");
    }

    public static boolean isOpen() {
        return logFile != null;
    }

    /**
     * Must run before appendLine, stopLogging or doWork use workManager or the requests. The save
     * request waits delayMinutes. The upload request is tagged "uploadWork", which doWork checks,
     * and waits for a network connection.
     */
    public static synchronized void init(Context context) {
        workManager = WorkManager.getInstance(context);
        saveWork = new OneTimeWorkRequest.Builder(FileLog.class)
                .setInitialDelay(delayMinutes, TimeUnit.MINUTES)
                .build();
        uploadWork = new OneTimeWorkRequest.Builder(FileLog.class)
                .addTag("uploadWork")
                .setConstraints(new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build())
                .build();
        logFile = new File(context.getFilesDir(), fileName);
        lineCount = countFileLines();
    }

    private static void openWriter() {
        synchronized (logFile) {
            try {
                writer = new BufferedWriter(new FileWriter(logFile, true));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Does nothing before init. KEEP leaves an upload that is already queued or running as it is.
     */
    public static void scheduleUpload() {
        if(workManager != null)
            workManager.enqueueUniqueWork("uploadWork", ExistingWorkPolicy.KEEP, uploadWork);
    }

    /**
     * Builds a plain-text request with 20-second connect and read timeouts and sends it as a
     * DELETE or a POST through the Firebase performance wrapper. The body is closed before
     * returning, so callers can use only the status. Null means the call threw an IOException.
     */
    private static Response sendToServer(String URL, String data, boolean isDelete) {
        Log.d("FileLog", "sendToServer() called");
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .build();
        RequestBody body = RequestBody.create(MediaType.parse("text/plain; charset=utf-8"), data);
        Request request;
        if(isDelete)
            request = new Request.Builder().url(URL).delete(body).build();
        else
            request = new Request.Builder().url(URL).post(body).build();
        Response response = null;
        try {
            response = FirebasePerfOkHttpClient.execute(client.newCall(request));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if(response != null && response.body() != null)
                response.body().close();
        }
        return response;
    }

    /**
     * Overwrites the file with content and recomputes lineCount from it. Closing the append writer
     * first flushes it, so no buffered lines are written after the new content.
     */
    public static void replaceLog(String content) {
        if(!isOpen())
            return;
        synchronized (logFile) {
            closeWriter();
            try {
                BufferedWriter writer = new BufferedWriter(new FileWriter(logFile, false));
                writer.write(content);
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            lineCount = countTextLines(content);
        }
    }

    public static void deleteFromServerAsync(final Context context) {
        // Runs on a new thread because sendToServer makes a blocking network call.
        new Thread(() -> deleteFromServer(context)).start();
    }

    private static void deleteFromServer(Context context) {
        // Without a stored alerts token nothing is sent. The DELETE body is the token alone.
        String token = getAlertsToken(context);
        if(token != null)
            sendToServer(getLogUrl(), token, true);
    }

    private static Response postToServer(String URL, String data) {
        return sendToServer(URL, data, false);
    }

    @NonNull
    @Override
    public Result doWork() {
        // Tags tell the two requests apart: untagged saveWork saves and trims, and uploadWork
        // uploads.
        if(!getTags().contains("uploadWork")) {
            // SAVE FILE
            File file = logFile;
            if(file == null)
                return Result.success();
            synchronized (file) {
                Log.d("FileLog", "doWork: saving log file");
                // Closing the writer is the actual save: it flushes buffered appends to the file.
                closeWriter();
                // With uploads enabled the file is not trimmed here; sent lines are removed after
                // a successful upload instead.
                if(serverUploadEnabled) {
                    if(lineCount > maxLines)
                        scheduleUpload();
                }
                else if(lineCount > (maxLines + trimSlack)) {
                    Log.d("FileLog", "doWork: trimming log file");
                    // With 1250 lines this keeps lines 251 to 1250, the last maxLines = 1000 as
                    // counted by readLines.
                    String lines = readLines(lineCount - maxLines + 1, lineCount + 1);
                    replaceLog(lines);
                    // Set directly after replaceLog has recounted the written text.
                    lineCount = maxLines;
                }
            }
        }
        else {
            // UPLOAD TO SERVER
            Log.d("FileLog", "doWork: uploading to server");
            Context context = getApplicationContext();
            String token = getAlertsToken(context);
            if(token != null) {
                String URL = getLogUrl();
                // lineCount is captured so that lines appended during the upload are not removed
                // afterwards.
                int sent = lineCount;
                String content = readLines(1, sent + 1);
                // The body is the alerts token on the first line, followed by the log text.
                Response response = postToServer(URL, token + "\n" + content);
                if(response != null && response.isSuccessful())
                    removeFirstLines(sent);
                else
                    return Result.retry();
            }
        }
        return Result.success();
    }

    public FileLog(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }
}
