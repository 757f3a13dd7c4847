/*
 * Static helpers that load assets as readers, text or bitmaps, fetch bitmaps, JSON, text and XML
 * over HTTP, check external storage state and build a Downloads path. Every network helper wraps
 * its connection with FirebasePerfUrlConnection.instrument and applies the shared static timeouts.
 * Most also send a User-Agent built from prefix plus suffix, which fetchJson and fetchMapTile send
 * only on request. Load and fetch failures are caught, logged or printed, and turned into a null
 * result; the exception is fetchMapTile, which returns a placeholder tile on HTTP 403. Bitmap and
 * text paths also catch OutOfMemoryError, so a large response yields null instead of ending the
 * process.
 */
package analytics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import app.cache.MapTileProvider;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class IOManager {


    /**
     * Joined with userAgentSuffix on every request that sends a User-Agent. Both are public and
     * mutable, so a change affects all later requests.
     */
    public static String userAgentPrefix = "Sam Sample (dev@sample.example/555-0100/sample.example)";
    public static String userAgentSuffix = "";
    /**
     * Timeouts in milliseconds, applied to each connection. HttpURLConnection treats 0 as no
     * timeout.
     */
    public static int connectTimeoutMs = 10000;
    public static int  readTimeoutMs = 15000;
    /**
     * Read only by the private fetchText. When false, fetchWebPage also stops following redirects
     * and reads the redirect response body.
     */
    public static boolean allowRedirects = true;


    /**
     * Returns null if the asset cannot be opened. Otherwise the caller owns the reader and must
     * close it.
     */
    public static BufferedReader openAssetReader(String assetFileName, Context context) {

        BufferedReader reader = null;
        try {

            AssetManager am = context.getAssets();
            reader = new BufferedReader(new InputStreamReader(am.open(assetFileName)));
        } catch(Exception e) {

            e.printStackTrace();
        }

        return reader;
    }

    /**
     * Decodes into reuseBitmap's memory only when it is non-null and mutable. If BitmapFactory
     * rejects it, for example because of a size or config mismatch, the asset is decoded again
     * into a new bitmap.
     */
    @SuppressLint("NewApi")
    public static Bitmap decodeAssetBitmapReuse(Bitmap reuseBitmap, String assetFileName, Context context) {


        try {

            AssetManager am = context.getAssets();


            if (canReuseBitmap(reuseBitmap)) {


                try {
                    // Decode into the previous bitmap when possible.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inBitmap = reuseBitmap;

                    return decodeAndClose(am.open(assetFileName), options);
                } catch (Exception e) {


                    // The first stream was already closed by decodeAndClose, so the asset is
                    // opened again. An exception here falls through to the outer catch and yields
                    // null.
                    return decodeAndClose(am.open(assetFileName), null); // try again without options
                }

            } else {

                return decodeAndClose(am.open(assetFileName), null);
            }

        } catch(OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Plain decode into a new bitmap. It returns null on a missing asset, on undecodable data or
     * on OutOfMemoryError.
     */
    public static Bitmap decodeAssetBitmap(String assetFileName, Context context) {


        try {
            
            return decodeAndClose(context.getAssets().open(assetFileName), null);

        } catch(OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }



    /**
     * Each line gets "\n" appended, so "\r\n" endings become "\n" and a final line without a
     * newline gains one. Any failure returns null.
     */
    public static String readAssetText(String assetFileName, Context context) {

        StringBuilder sb = new StringBuilder();
        try {

            AssetManager am = context.getAssets();
            BufferedReader reader = new BufferedReader(new InputStreamReader(am.open(assetFileName)));
            try {
            String line = reader.readLine();

            while(line != null) {
                sb.append(line);
                sb.append("\n");
                line = reader.readLine();
            }

            return sb.toString();
            } finally {
                // Closes the reader even when readLine throws. That exception then reaches the
                // outer catch, which returns null.
                reader.close();
            }

        } catch(Exception e) {

            e.printStackTrace();
        }

        return null;
    }

    /**
     * A single GET whose body is decoded directly. getInputStream throws on HTTP error codes and
     * decodeStream returns null for non-image bodies, so null covers both network and decode
     * failures.
     */
    public static Bitmap fetchBitmap(String urlString) {

        HttpURLConnection urlConnection = null;
        try {

            Log.d("IOManager", "Parsing: " + urlString);

            URL url = new URL(urlString);
            // The cast assumes an http or https URL. Another scheme throws ClassCastException,
            // which is caught and returns null.
            urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            urlConnection.setConnectTimeout(connectTimeoutMs);
            urlConnection.setReadTimeout(readTimeoutMs);
            urlConnection.setRequestProperty("User-Agent", userAgentPrefix + userAgentSuffix);
            InputStream in = urlConnection.getInputStream();

            Bitmap bitmap = BitmapFactory.decodeStream(in);

            in.close();
            urlConnection.disconnect();

            return bitmap;

        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (urlConnection != null)
                try {
                    urlConnection.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }
    }


    /**
     * Same flow as fetchBitmap, but the cast to HttpsURLConnection makes a plain http URL fail.
     * That failure is caught and returns null.
     */
    public static Bitmap fetchBitmapHttps(String urlString) {

        HttpsURLConnection urlConnection = null;
        try {

            Log.d("IOManager", "Parsing: " + urlString);

            URL url = new URL(urlString);
            urlConnection = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            urlConnection.setConnectTimeout(connectTimeoutMs);
            urlConnection.setReadTimeout(readTimeoutMs);
            urlConnection.setRequestProperty("User-Agent", userAgentPrefix + userAgentSuffix);
            InputStream in = urlConnection.getInputStream();

            Bitmap bitmap = BitmapFactory.decodeStream(in);

            in.close();
            urlConnection.disconnect();

            return bitmap;

        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (urlConnection != null)
                try {
                    urlConnection.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }
    }

    /**
     * uaString decides whether the User-Agent header is sent. The whole body is read before one
     * JSONObject is built, so a top-level JSON array, a non-JSON body or an HTTP error all return
     * null.
     */
    public static JSONObject fetchJson(String urlString, boolean uaString) {

        JSONObject json = null;

        InputStreamReader reader = null;
        HttpURLConnection urlConnection = null;

        try {

            StringBuilder sb = new StringBuilder();
            URL url = new URL(urlString);
            urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            urlConnection.setConnectTimeout(connectTimeoutMs);
            urlConnection.setReadTimeout(readTimeoutMs);
            if (uaString)
                urlConnection.setRequestProperty("User-Agent", userAgentPrefix + userAgentSuffix);

            reader = new InputStreamReader(urlConnection.getInputStream());
            int read;
            // Reads in 1024-char chunks and appends only the read count, so a short last chunk
            // adds no stale characters.
            char[] buff = new char[1024];
            while ((read = reader.read(buff)) != -1) {
                sb.append(buff, 0, read);
            }

            Log.d("IOManager", "L=" + sb.length() + " - HTTP:" + urlString);

            json = new JSONObject(sb.toString());

        } catch (Exception e) {
            Log.e("IOManager", "Error parsing: " + urlString, e);
        } finally {

            if (reader != null)
                try {
                    reader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            if (urlConnection != null)
                urlConnection.disconnect();

        }

        return json;
    }



    /**
     * Returns a bitmap, MapTileProvider.placeholderBitmap on 403, or null on any other failure.
     * Callers can tell a refused tile from a failed one.
     */
    public static Bitmap fetchMapTile(String urlString, boolean uaString) {

        InputStream in = null;
        HttpURLConnection urlConnection = null;
        try {

            Log.d("IOManager", "getMapTile: " + urlString);

            URL url = new URL(urlString);
            urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            urlConnection.setConnectTimeout(connectTimeoutMs);
            urlConnection.setReadTimeout(readTimeoutMs);

            if (uaString)
                urlConnection.setRequestProperty("User-Agent", userAgentPrefix + userAgentSuffix);

            // Checked before getInputStream, which would throw on 403. The refusal is recorded to
            // Crashlytics as a SecurityException and a placeholder is drawn instead of leaving the
            // tile empty.
            if (urlConnection.getResponseCode() == 403) {

                Log.d("IOManager", "getMapTile: "
                                + urlConnection.getResponseCode() +
                                ", " + urlConnection.getResponseMessage());

                FirebaseCrashlytics.getInstance().recordException(
                        new SecurityException("getMapTile: "
                                + urlConnection.getResponseCode() +
                                ", " + urlConnection.getResponseMessage()));

                return MapTileProvider.placeholderBitmap;
            }

            in = urlConnection.getInputStream();


            Bitmap bitmap = BitmapFactory.decodeStream(in);

            in.close();
            urlConnection.disconnect();

            return bitmap;

        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Cleanup errors are swallowed so that they cannot replace the value already being
            // returned.
            try {
                if (in != null)
                    in.close();
            } catch (Exception e) {

            }
            try {
                if (urlConnection != null)
                    urlConnection.disconnect();
            } catch (Exception e) {

            }
        }
    }

    /**
     * Reads the caller's stream to the end, line by line, appending "\n" to each line. Closing the
     * reader also closes the caller's stream, on success and on error; it returns null on error.
     */
    public static String readStream(InputStream in) {

        StringBuilder sb = new StringBuilder();
        BufferedReader reader = null;
        try {

            reader = new BufferedReader(new InputStreamReader(in));
            String line = reader.readLine();

            while (line != null) {
                sb.append(line);
                sb.append("\n");
                line = reader.readLine();
            }

            reader.close();

            return sb.toString();

        } catch (Exception e) {

            if (reader != null)
            try {
                reader.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }

            e.printStackTrace();
            return null;
        }
    }



    /**
     * Follows at most one 301 or 302 redirect, and only while allowRedirects is true.
     */
    public static String fetchWebPage(String urlString) {
        return fetchText(urlString, true);
    }

    /**
     * Never follows redirects manually. A 301 or 302 that the connection did not follow itself has
     * its body read as is.
     */
    public static String fetchText(String urlString) {
        return fetchText(urlString, false);
    }

    /**
     * getResponseCode in the log call sends the request, so the later response code and
     * getInputStream reuse that same response. Any exception or OutOfMemoryError ends at the final
     * return null.
     */
    private static String fetchText(String urlString, boolean useRedirect) {

        BufferedReader reader = null;
        HttpURLConnection urlConnection = null;

        try {

            String result = null;
            URL lURL = new URL(urlString);
            urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(lURL.openConnection());
            urlConnection.setConnectTimeout(connectTimeoutMs);
            urlConnection.setReadTimeout(readTimeoutMs);
            urlConnection.setRequestProperty("Accept", "text/plain");
            urlConnection.setRequestProperty("User-Agent", userAgentPrefix + userAgentSuffix);

            int responseCode;

            Log.d("IOManager", "getWebPage: "
                    + urlConnection.getResponseCode() +
                    ", " + urlConnection.getResponseMessage());

            // HttpURLConnection follows same-protocol redirects on its own. A 301 or 302 seen here
            // is typically one it would not follow, such as from http to https. Other 3xx codes
            // fall through and their body is read.
            if (useRedirect && allowRedirects) {

                responseCode = urlConnection.getResponseCode();
                if (responseCode == 301 || responseCode == 302) // handle redirects manually, following at most one
                {

                    String redirectURL = urlConnection.getHeaderField("Location");
                    redirectURL = URLDecoder.decode(redirectURL, "UTF-8");
                    URL base = new URL(urlString);
                    URL next = new URL(base, redirectURL);

                    // Recursing with useRedirect false limits following to one hop. A second
                    // redirect's body is returned as text.
                    result = fetchText(next.toExternalForm(), false);
                    return result;
                }
            }



            // getInputStream throws on HTTP error codes, which ends in the null return below.
            reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

            StringBuilder sb = new StringBuilder();
            String line = reader.readLine();

            while (line != null) {
                sb.append(line);
                sb.append("\n");
                line = reader.readLine();
            }

            reader.close();
            urlConnection.disconnect();

            // Size is logged in characters divided by 1024 and truncated, so a 1500-char body logs
            // "1K".
            Log.d("IOManager", sb.length()/1024 + "K - HTTP:" + urlString);

            result = sb.toString();
            return result;

        } catch (Exception | OutOfMemoryError e) {

            Log.d("IOManager", "Error Parsing: " + urlString);
            e.printStackTrace();


        } finally {

            if (reader != null)
                try {
                    reader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            if (urlConnection != null)
                try {
                    urlConnection.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }



        }

        return null;

    }

    public static Document fetchXml(String urlString) {

        HttpURLConnection urlConnection = null;
        try {

            DocumentBuilder builder = null;

            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // External general and parameter entities are turned off before the builder is
                // created, so entity references in the fetched XML cannot load outside files or
                // URLs. A parser that rejects a feature keeps its default.
                disableFeature(factory, "http://xml.org/sax/features/external-general-entities");
                disableFeature(factory, "http://xml.org/sax/features/external-parameter-entities");
                builder = factory.newDocumentBuilder();


                URL lURL = new URL(urlString);
                urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(lURL.openConnection());
                urlConnection.setConnectTimeout(connectTimeoutMs);
                urlConnection.setReadTimeout(readTimeoutMs);
                urlConnection.setRequestProperty("Accept", "text/plain");
                urlConnection.setRequestProperty("User-Agent", userAgentPrefix + userAgentSuffix);

                // Parses straight from the response stream, so the parser takes the encoding from
                // the XML declaration or byte order mark.
                Document document = builder.parse(new InputSource(urlConnection.getInputStream()));

                // getContentLength is -1 when the server sends no length, which logs "0K".
                Log.d("IOManager", urlConnection.getContentLength()/1024 + "K - XML:" + urlString);
                urlConnection.disconnect();
                return document;

            } catch (SAXException e) {
                Log.d("IOManager", "Parsing: " + urlString);
                e.printStackTrace();

            } catch (Exception e) {
                e.printStackTrace();
            }

        } finally {
            if (urlConnection != null)
            try {
                urlConnection.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    // Turns off a parser feature, ignoring parsers that don't know it.
    private static void disableFeature(DocumentBuilderFactory factory, String feature) {
        try {
            factory.setFeature(feature, false);
        } catch (ParserConfigurationException | RuntimeException e) {
            // feature not supported by this parser
        }
    }


    public static boolean isExternalStorageReadable() {
        // Mounted read-write or read-only both count as readable.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }

    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        // Only a read-write mount counts, so a read-only card reports not writable.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    // Decodes the stream and always closes it.
    private static Bitmap decodeAndClose(InputStream in, BitmapFactory.Options options) throws IOException {
        try (InputStream stream = in) {
            // Null options means default decoding into a new bitmap. decodeStream returns null on
            // undecodable data, while an unusable inBitmap throws IllegalArgumentException to the
            // caller.
            return BitmapFactory.decodeStream(stream, null, options);
        }
    }

    /**
     * BitmapFactory can decode into an existing bitmap only if it is mutable.
     */
    private static boolean canReuseBitmap(Bitmap inBitmap)
    {
        return (inBitmap != null && inBitmap.isMutable());
    }

    /**
     * Only builds the path inside the shared Downloads directory. The file is not created or
     * checked here.
     */
    public static File getDownloadFile(String fileName) {

        return new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS), fileName);

    }

}
