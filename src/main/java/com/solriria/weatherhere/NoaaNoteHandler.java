/*
 * Picks out notice text from incoming notification intents and shows it, and opens hosted notice
 * pages through the download service. handleNotificationIntent accepts a message only if it
 * contains the marker string, removes the marker, then builds the shown text from three parts in
 * order: the text before the first tag, the blocks tagged for this app's version code, and the
 * blocks tagged for places near the activity's location. Tags take the forms "[version N]" and
 * "[location lat,lon,radius]". Each block runs until the next tag of either kind or the end of the
 * message.
 */
package com.solriria.weatherhere;

import android.content.Intent;
import android.location.Location;
import android.util.Log;

import app.util.GeoMath;
import com.solriria.weatherhere.util.DownloadService;

public class NoaaNoteHandler {

    /**
     * Marker that a notification's text must contain to be handled; it is removed before the text
     * is parsed.
     */
    private static final String messageIdString = "6ee2bfbf9d1074029d05045aa594b85894649fd2e091a5735d18bf09d7e1039e";

    /** Where the notice pages are served from. */
    public static String NOTE_BASE = "https://www.app-host.example/weather";


    /**
     * Starts the download of the weather_note page and returns the time of the call in epoch
     * milliseconds.
     */
    public static long openNote(WeatherActivity activity) {
        downloadPage(activity, NOTE_BASE + "/weather_note");
        return System.currentTimeMillis();
    }


    /**
     * Keeps only the untagged lead text by cutting at whichever tag appears first. For "Hi
     * [version 5]a [location 1,2,3]b" the cut is at index 3, giving "Hi". With no tag the message
     * is returned as is, without trimming.
     */
    private static String trimAtTags(String message) {
        int locationIndex = message.indexOf("[location ");
        int versionIndex = message.indexOf("[version ");
        if (locationIndex < 0 && versionIndex < 0) return message;
        if (locationIndex < 0) return message.substring(0, versionIndex).trim();
        if (versionIndex < 0) return message.substring(0, locationIndex).trim();
        return message.substring(0, Math.min(locationIndex, versionIndex)).trim();

    }

    /**
     * Returns each location block whose point lies within its radius of the given location, each
     * after a blank line, and skips a block whose text is already in the output. A tag missing its
     * comma or closing bracket makes substring throw, and the caller catches that.
     */
    private static String getLocationMessages(final String message, Location location) {
        if (location == null) return "";
        StringBuilder output = new StringBuilder();
        int index = message.indexOf("[location ");

        while (index >= 0) {
            // Skips the ten characters of "[location " to reach the latitude.
            index += 10;

            String lat = message.substring(index, message.indexOf(",", index));
            index += lat.length() + 1;

            String lon = message.substring(index, message.indexOf(",", index));
            index += lon.length() + 1;

            String within = message.substring(index, message.indexOf("]", index));
            index += within.length() + 1;

            // the text runs until the next tag or the end of the message
            int start = index;
            index = message.indexOf("[location ", start);
            int nextIndex = message.indexOf("[version ", start);
            int end = index < 0 ? message.length() : index;
            // A version tag ends the block only if it comes before the next location tag.
            if (nextIndex <= 0 || nextIndex >= end) nextIndex = end;

            String substring = message.substring(start, nextIndex);

            double distance = GeoMath.greatCircleDistanceKm(location.getLatitude(), location.getLongitude(), GeoMath.parseDoubleOrNaN(lat), GeoMath.parseDoubleOrNaN(lon));
            Log.d("Notification", "message found with distance " + distance);
            if (distance <= GeoMath.parseDoubleOrNaN(within) && !output.toString().contains(substring)) {
                output.append("\n\n").append(substring);
            }
        }
        return output.toString();
    }

    /**
     * Returns the blocks whose version tag equals WeatherApplication.versionCode, each after a
     * blank line. A non-numeric tag is printed and skipped.
     */
    private static String getVersionMessages(String message) {
        StringBuilder output = new StringBuilder();
        int index = message.indexOf("[version ");

        while (index >= 0) {
            // Nine is the length of "[version ".
            index += 9;

            String version = message.substring(index, message.indexOf("]", index));
            index += version.length() + 1;

            // the text runs until the next tag or the end of the message
            int start = index;
            index = message.indexOf("[version ", start);
            int nextIndex = message.indexOf("[location ", start);
            int end = index < 0 ? message.length() : index;
            if (nextIndex <= 0 || nextIndex >= end) nextIndex = end;

            String substring = message.substring(start, nextIndex);
            try {
                int parsedVersion = Integer.parseInt(version);

                if (WeatherApplication.versionCode == parsedVersion) {
                    output.append("\n\n").append(substring);
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        return output.toString();
    }

    /**
     * Shows the message of a notification intent if it carries the message id
     *
     * @param intent
     * @param activity
     */
    static void handleNotificationIntent(Intent intent, WeatherActivity activity) {
        try {
            String title = intent.getStringExtra("title");
            String message = intent.getStringExtra("text");

            // A null text makes this throw; the catch below swallows it, so nothing is shown.
            if (!message.contains(messageIdString)) return;

            message = message.replace(messageIdString, "").trim();
            if (message.length() < 1) return;


            String trimmed = trimAtTags(message);

            // Tags are parsed from the marker-free message, not from the trimmed lead text.
            message = trimmed + getVersionMessages(message) + getLocationMessages(message, activity.getLocation());
            message = message.trim();
            if (message.length() <= 0) return;
            activity.showMessage(title, message, 1);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private static void downloadPage(WeatherActivity activity, String url) {
        DownloadService.startDownload(activity, "Notification", url, true, 422);
    }

    public static void openErrorNote(WeatherActivity activity) {
        downloadPage(activity, NOTE_BASE + "/weather_error");
    }
}
