/*
 * Fetches text, JSON, XML and images over HttpURLConnection, reads app assets, and reads and
 * writes bitmaps in the app's private file storage. Each network method opens a connection with
 * the shared connect and read timeouts, reads the body, and disconnects again in finally; failures
 * are printed or logged and end in a null return rather than an exception. getBitmap, loadBitmap
 * and saveBitmap pass their bitmaps through eraseBG, which makes one background colour, chosen
 * from the address or file name, transparent. saveBitmap first writes the raw download to a
 * private file with copy, then decodes it from that file.
 */
package com.solriria.weatherhere.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.solriria.weatherhere.WeatherActivity;
import com.solriria.weatherhere.radar.RadarDrawable;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class IOManager {
	private static final boolean doLogging = true;

	/**
	 * Timeouts in milliseconds, applied to every connection here: 10 s to connect and 30 s for
	 * each read.
	 */
	private static int CONNECT_TIMEOUT = 10 * 1000;
	private static int READ_TIMEOUT = 30 * 1000;

	private static final int ONE_SECOND = 1000;

	private static void log(String message) {
		WeatherActivity.log(message);
	}

	public static String getWebPage(String WebAddress) {
		return getWebPage(WebAddress, false);
	}

	/**
	 * Returns the html contents at the webaddress as a string. Returns null if
	 * bad address.
	 */
	public static String getWebPage(String WebAddress, boolean lowPriority) {
		HttpURLConnection conn = null;
		try {
			// Setup connection
			URL url = new URL(WebAddress);
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);

			// Read from page
			BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			// readLine strips line terminators and a "\n" is added after each line, so "\r\n"
			// endings become "\n" and a non-empty result always ends with "\n".
			StringBuilder html = new StringBuilder();
			String line;
			while ((line = br.readLine()) != null) {
				html.append(line + "\n");
			}
			br.close();
			conn.disconnect();

			// Size is in whole KiB of characters by integer division, e.g. 1500 characters logs as
			// "1K".
			log((html.length() / 1024) + "K - HTTP:" + WebAddress);

			return html.toString();
		} catch (OutOfMemoryError e) {
			log("Error Parsing: " + WebAddress);
			e.printStackTrace();
		} catch (Exception e) {
			log("Error Parsing: " + WebAddress);
			e.printStackTrace();
		} finally {
			// This runs on failure as well, so the connection is released on every path; on
			// success it is a second disconnect after the one above.
			try {
				if (conn != null)
					conn.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	


    /**
     * Reads the whole body in 1024-char chunks with the platform default charset and parses it as
     * one JSONObject; a malformed URL, an I/O failure, or a body that is not a JSON object (a
     * top-level array included) gives null.
     */
    public static JSONObject getJSON(String url) {
        JSONObject jsonObj = null;
        HttpURLConnection conn = null;
        StringBuilder jsonResults = new StringBuilder();

        try {
            URL thisUrl = new URL(url);
            conn = (HttpURLConnection) thisUrl.openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            InputStreamReader in = new InputStreamReader(conn.getInputStream());

            int read;
            char[] buff = new char[1024];
            while ((read = in.read(buff)) != -1) {
                jsonResults.append(buff, 0, read);
            }

            jsonObj = new JSONObject(jsonResults.toString());

        } catch (MalformedURLException e) {
            Log.e("NOAAWeather", "Error processing URL", e);
            return null;
        } catch (IOException e) {
            Log.e("NOAAWeather", "Error connecting to JSON service", e);
            return null;
        } catch (JSONException e) {
            Log.e("NOAAWeather", "Cannot process JSON results", e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        return jsonObj;
    }


	/**
	 * Returns the XML document at the webaddress as a Document. Returns null if
	 * bad address.
	 */
	public static Document getXML(String WebAddress) {
		HttpURLConnection conn = null;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = null;

			// Setup connection
			URL url = new URL(WebAddress);
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);

			// Read from page
			doc = db.parse(new InputSource(conn.getInputStream()));

			// getContentLength returns -1 when the server sends no length, so the log then shows
			// "0K" because -1 / 1024 is 0 in integer division.
			log((conn.getContentLength() / 1024) + "K - XML:" + WebAddress);
			conn.disconnect();
			// Clearing conn keeps the finally block from disconnecting a second time.
			conn = null;

			return doc;
		} catch (SAXException e) {
			log("Parsing: " + WebAddress);
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (conn != null)
					conn.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Returns the Drawable at the webaddress as a Drawable. Returns null if bad
	 * address.
	 */
	public static Drawable getDrawable(String WebAddress) {
		log("Parsing: " + WebAddress);
		HttpURLConnection conn = null;
		try {
			// Setup connection
			URL url = new URL(WebAddress);
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);

			// Read from page
			InputStream is = conn.getInputStream();
			Drawable d = Drawable.createFromStream(is, "src");
			is.close();
			conn.disconnect();
			return d;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (conn != null)
					conn.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Returns the Bitmap at the webaddress as a Bitmap. Returns null if bad
	 * address.
	 */
	public static Bitmap getBitmap(String WebAddress) {
		log("Parsing: " + WebAddress);
		HttpURLConnection conn = null;
		try {
			// Setup connection
			URL url = new URL(WebAddress);
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);

			// Read from page
			InputStream is = conn.getInputStream();
			// decodeStream returns null for data it cannot decode, and eraseBG hands a null bitmap
			// back unchanged.
			Bitmap b = BitmapFactory.decodeStream(is);
			is.close();
			conn.disconnect();
			// The web address decides whether a background colour is erased and which one.
			return eraseBG(b, WebAddress);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (conn != null)
					conn.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public static Bitmap getWarning(String WebAddress) {
		log("Parsing: " + WebAddress);
		HttpURLConnection conn = null;
		try {
			// Setup connection
			URL url = new URL(WebAddress);
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			// The length comes from the response header and is -1 when unknown, which fails the
			// size test below, so nothing is decoded and null is returned.
			int contentLength = conn.getContentLength();
			log("Warning image has size: " + contentLength);
			// Read from page
			if(contentLength>1798){
				// Only download the bitmap if it is larger than 1798 bytes
				Bitmap b = BitmapFactory.decodeStream(conn.getInputStream());
				// Unlike getBitmap, this result is not passed through eraseBG.
				conn.disconnect();
				return b;
			}
			conn.disconnect();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (conn != null)
					conn.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Returns an open reader that the caller must close, or null if the asset cannot be opened.
	 */
	public static BufferedReader getAsset(String file, Context c) {
		BufferedReader br = null;
		try {
			AssetManager am = c.getAssets();
			br = new BufferedReader(new InputStreamReader(am.open(file)));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return br;
	}

	public static String getAssetString(String file, Context c) {
		StringBuilder output = new StringBuilder();
		try {
			AssetManager am = c.getAssets();
			BufferedReader br = new BufferedReader(new InputStreamReader(am.open(file)));
			// Lines are joined with "\n" as in getWebPage; an empty asset gives "" and a failure
			// gives null.
			String line = br.readLine();
			while (line != null) {
				output.append(line + "\n");
				line = br.readLine();
			}
			br.close();
			return output.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static Bitmap getAssetBitmap(String file, Context c) {
		Bitmap b = null;
		try {
			AssetManager am = c.getAssets();
			InputStream is = am.open(file);
			// Asset bitmaps skip eraseBG and are returned as decoded.
			b = BitmapFactory.decodeStream(is);
			is.close();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return b;
	}

	/**
	 * Loads the bitmap from the app's private files.
	 */
	public static Bitmap loadBitmap(String file, Context c, boolean isSmall) {
		Bitmap b = null;
		try {
			FileInputStream fis = c.openFileInput(file);
			BitmapFactory.Options o = new BitmapFactory.Options();
			// inSampleSize 2 halves each dimension, e.g. an 800x600 file decodes as 400x300, a
			// quarter of the pixels.
			if (isSmall)
				o.inSampleSize = 2;
			b = BitmapFactory.decodeStream(fis, null, o);
			// Erasing is keyed on the file name, so the saved name must carry the same words
			// eraseBG looks for in a URL to get the same result.
			b = eraseBG(b, file);
			fis.close();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return b;
	}

	public static Bitmap loadBitmap(String file, Context c) {
		return loadBitmap(file, c, false);
	}

	public static void saveBitmap(Bitmap b, String out, Context c) {
		try {
			// MODE_PRIVATE replaces any existing file of that name. PNG is lossless, so the
			// quality value of 100 has no effect.
			FileOutputStream fos = c.openFileOutput(out, Context.MODE_PRIVATE);
			b.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static Bitmap saveBitmap(String WebAddress, String out, Context c) {
		return saveBitmap(WebAddress, out, c, false);
	}

	/**
	 * Downloads the bitmap from the web address and saves it to memory. Then it
	 * returns the bitmap. Returns null if bad address or problem with out name.
	 */
	public static Bitmap saveBitmap(String WebAddress, String out, Context c, boolean isSmall) {
	       log("Parsing: " + WebAddress);
	    	// The timer is started here and its stop() value is logged after the download
	    	// finishes.
	    	Timer t = new Timer();
	    	t.start();
	        HttpURLConnection conn = null;
	        Bitmap b = null;
	        try {
	            // Setup connection
	            URL url = new URL(WebAddress);
	            conn = (HttpURLConnection) url.openConnection();
	            conn.setConnectTimeout(CONNECT_TIMEOUT);
	            conn.setReadTimeout(READ_TIMEOUT);

	            // Read from page
	            InputStream is = conn.getInputStream();
	            FileOutputStream fos = c.openFileOutput(out, Context.MODE_PRIVATE);

	            // The bytes are stored unchanged, so the file keeps the original image format and
	            // can later be read by loadBitmap.
	            copy(is, fos);

	            fos.close();
	            is.close();
	            log("size: " + (conn.getContentLength() / 1024) + " time: " + t.stop());
	            conn.disconnect();
	            BitmapFactory.Options o = new BitmapFactory.Options();
	            if (isSmall)
	                o.inSampleSize = 2;
	            is = c.openFileInput(out);
	            b = BitmapFactory.decodeStream(is, null, o);
	            is.close();
	            // Erasing is keyed on the web address, not on the output file name.
	            b = eraseBG(b, WebAddress);
	        } catch (Exception e) {
	            e.printStackTrace();
	        } catch (OutOfMemoryError e) {
	            e.printStackTrace();
	        } finally {
	            try {
	                if (conn != null)
	                    conn.disconnect();
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
	        }
	        return b;
	    }
	
	public static Bitmap eraseBG(Bitmap b, String url) {
		Timer t = new Timer();
		t.start();
		String lowercase = url.toLowerCase();
		// Nothing is erased when the configured radar format is RGB_565, which has no alpha, or
		// when the lowercase address contains "jpg", "png" or "topo".
		if (b != null && RadarDrawable.CONFIG != Bitmap.Config.RGB_565 && !lowercase.contains("jpg")
				&& !lowercase.contains("png") && !lowercase.contains("topo")) {
			int Color = getColor(lowercase);
			int width = b.getWidth();
			int height = b.getHeight();
			// A mutable ARGB_8888 copy is needed because setPixels only works on a mutable bitmap
			// and the erased pixels need an alpha channel.
			Bitmap tempBitmap = b.copy(Bitmap.Config.ARGB_8888, true);
			tempBitmap.setHasAlpha(true);
			int[] pixels = new int[width * height];
			b.getPixels(pixels, 0, width, 0, 0, width, height);
			for (int j = 0; j < width * height; j++) {
				// Only an exact ARGB match is cleared to 0, fully transparent: with a white key,
				// 0xFFFFFFFF is erased but 0xFFFEFEFE stays.
				if (pixels[j] == Color) {
					pixels[j] = 0;
				}
			}
			tempBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
			log("time to erase: " + t.stop());
			b = tempBitmap;
		}
		return b;
	}

	private static int getColor(String url) {
		// The url is already lowercase. Opaque black is the key for city, cities or highways
		// layers and for addresses with both "iwa" and "county"; opaque white is the key for all
		// others.
		if (url.contains("city") || url.contains("cities") || url.contains("highways")) {
			return 0xFF000000;
		} else if (url.contains("iwa") && url.contains("county")) {
			return 0xFF000000;
		}
		return 0xFFFFFFFF;
	}

	/**
	 * Copies the input stream to the output stream and returns the number of
	 * bytes copied.
	 */
	public static int copy(InputStream input, OutputStream output) throws IOException {
		// Copies in 4 KiB chunks and leaves both streams open, so the caller must close them.
		byte[] buffer = new byte[4096];

		int count = 0;
		int n = 0;
		while (-1 != (n = input.read(buffer))) {
			output.write(buffer, 0, n);
			// count is an int, so a stream longer than Integer.MAX_VALUE bytes overflows the
			// returned total.
			count += n;
		}

		return count;
	}

}
