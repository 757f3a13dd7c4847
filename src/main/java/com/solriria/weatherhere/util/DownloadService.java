/*
 * Downloads a web page as text on a worker thread and hands the text back to a WeatherActivity as
 * an activity result. startDownload puts a PendingIntent from the activity's createPendingResult
 * into the service intent. onHandleIntent fetches the URL and sends that PendingIntent with a
 * result code and the text. The activity then receives REQUEST_ID with the original "title" extra
 * and a "text" extra.
 */
package com.solriria.weatherhere.util;

import android.app.Activity;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;

import com.solriria.weatherhere.WeatherActivity;

import analytics.IOManager;

public class DownloadService extends IntentService {

    /**
     * Unless isOSPR is set, the activity's "dialog" loading indicator is turned on here. This
     * method turns it off again only when the service cannot start.
     */
    public static void startDownload(WeatherActivity weatherActivity, String title, String url, boolean isOSPR, int REQUEST_ID) {
        if(!isOSPR)
            weatherActivity.setLoading("dialog", true);
        Intent intent = new Intent();
        intent.putExtra("title", title);
        // FLAG_MUTABLE lets the service's reply fill in the "text" extra next to "title".
        // FLAG_UPDATE_CURRENT makes a matching pending result carry this call's title.
        PendingIntent pendingIntent = weatherActivity.createPendingResult(REQUEST_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

        Intent serviceIntent = new Intent(weatherActivity, DownloadService.class);
        serviceIntent.putExtra("url", url);
        serviceIntent.putExtra("onResult", pendingIntent);
        // startService can throw IllegalStateException when the app may not start services. The
        // download is then skipped and a cancelled result is sent.
        try {
            weatherActivity.startService(serviceIntent);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            if(!isOSPR)
                weatherActivity.setLoading("dialog", false);
            try {
                pendingIntent.send(Activity.RESULT_CANCELED);
            } catch (PendingIntent.CanceledException ce) {
                ce.printStackTrace();
            }
        }
    }

    public DownloadService() {
        super("DownloadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // With a null intent or no extras, nothing is fetched and no result is sent.
        if(intent == null || intent.getExtras() == null)
            return;
        PendingIntent reply = intent.getExtras().getParcelable("onResult");

        String TextData = IOManager.fetchWebPage(intent.getExtras().getString("url"));
        // call with your result
        Intent rectint = new Intent().putExtra("text", TextData);
        if(reply != null) {
            try {
                int code = Activity.RESULT_CANCELED;
                // Null or empty text counts as a failed download: RESULT_CANCELED is sent, still
                // with the "text" extra attached.
                if(TextData != null && TextData.length() > 0)
                    code = Activity.RESULT_OK;
                reply.send(DownloadService.this, code, rectint);
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }
    }
}
