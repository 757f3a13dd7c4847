/*
 * Holds a hazard page URL and, after loadData, the hazard titles and the cleaned detail text from
 * that page. It is Parcelable, so it can be passed through Android Parcels. loadData downloads on
 * a new thread, guarded by an AtomicBoolean so that overlapping calls are ignored, and then posts
 * the caller's Runnable to the Handler. The wait flag is not written to the Parcel, so a restored
 * object starts with it cleared.
 */
package com.solriria.weatherhere.forecast;

import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;

import com.solriria.weatherhere.OptionsMenu;
import com.solriria.weatherhere.WeatherActivity;
import com.solriria.weatherhere.util.IOManager;

import java.util.concurrent.atomic.AtomicBoolean;

public class Hazards implements Parcelable {

    /**
     * Hazard titles; null until loadData finds at least one heading.
     */
    private String[] hazards;
    private String url;
    private String data;
    /**
     * True while a download runs; compareAndSet lets only one thread start one.
     */
    private AtomicBoolean wait = new AtomicBoolean(false);

    public Hazards(String url) {
        this.url = url;
    }

    /**
     * Reads the fields in the same order writeToParcel writes them: titles, URL, then data.
     */
    private Hazards(Parcel in) {
        hazards = in.createStringArray();
        url = in.readString();
        data = in.readString();
    }

    @Override
    public void writeToParcel(Parcel out, int arg1) {
        out.writeStringArray(hazards);
        out.writeString(url);
        out.writeString(data);

    }

    public static final Parcelable.Creator<Hazards> CREATOR = new Parcelable.Creator<Hazards>() {
        public Hazards createFromParcel(Parcel in) {
            return new Hazards(in);
        }

        public Hazards[] newArray(int size) {
            return new Hazards[size];
        }
    };

    /**
     * Copies into an array one slot longer for each title; null means no titles yet.
     */
    private void add(String hazard) {
        if (hazards == null) {
            hazards = new String[]{hazard};
        } else {
            String[] temp = new String[hazards.length + 1];
            System.arraycopy(hazards, 0, temp, 0, hazards.length);
            temp[temp.length - 1] = hazard;
            hazards = temp;
        }
    }

    /**
     * Builds 'Hazards:' followed by one '*'-prefixed line per title, so two titles A and B give
     * 'Hazards:\n*A\n*B\n'. Returns an empty string when there are no titles.
     */
    public String getHazardList() {
        String s;
        if (hazards == null) {
            s = "";
        } else {
            s = "Hazards:\n";
            for (String hazard : hazards) {
                s = s + "*" + hazard + "\n";
            }
        }
        return s;
    }

    public void loadData(final Handler h, final Runnable r) {
        new Thread() {
            @Override
            public void run() {
                if (wait.compareAndSet(false, true)) {
                    data = IOManager.getWebPage(url);

                    if (data != null) {
                        // collect the hazard titles from the <h3> headings
                        hazards = null;
                        // When no heading exists, indexOf gives -1 and i becomes 3, which fails
                        // the i >= 4 test. Each title is the text after '<h3>' up to the next '<'.
                        int i = data.indexOf("<h3>") + 4;
                        int j = data.indexOf("<", i);
                        while (i >= 4 && j > i) {
                            add(data.substring(i, j));
                            i = data.indexOf("<h3>", j) + 4;
                            j = data.indexOf("<", i);
                        }

                        i = data.indexOf("<h3>");
                        // Details span from the first '<h3>' to the end of the last '<hr />' (6
                        // characters), then tags are removed and line wrapping is undone.
                        j = data.lastIndexOf("<hr />") + 6;
                        if (i < 0 || j < 6) {
                            data = "Hazard details unavailable";
                        } else {
                            data = data.substring(i, j);
                            data = stripHTML(data);
                            data = OptionsMenu.removeWraping(data);
                        }
                    } else {
                        data = "Hazard details unavailable";
                    }
                    // The Runnable is posted to the Handler, so it runs on the Handler's thread
                    // rather than on this worker thread.
                    if (h != null && r != null)
                        h.post(r);
                    wait.set(false);
                } else {
                    WeatherActivity.log("ignoring hazard load - already loading");
                }
            }
        }.start();
    }

    private String stripHTML(String data) {
        // Removes pre, hr and br tags and whole <h3> titles, then turns runs of three newlines
        // into two. The replacement is repeated three times so that longer blank runs shrink as
        // well.
        return data.replaceAll("<pre>", "").replaceAll("</pre>", "").replaceAll("<hr />", "").
                replaceAll("<br />", "").replaceAll("<h3>([^<]*)</h3>", "").
                replaceAll("\n\n\n", "\n\n").replaceAll("\n\n\n", "\n\n").replaceAll("\n\n\n", "\n\n");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getData() {
        return data;
    }

}
