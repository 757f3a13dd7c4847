/*
 * Geographic and numeric helpers: great-circle distance in kilometres between two lat/lng points,
 * or from a "lat,lng" string to a device Location. Also rounds single values or whole arrays to a
 * number of decimals, and parses strings so that bad input yields NaN instead of throwing.
 */
package app.util;

import android.location.Location;

public class GeoMath {

  public static double greatCircleDistanceKm(
      double latA,
      double lngA,
      double latB,
      double lngB
  ) {
    latA = toRadians(latA);
    lngA = toRadians(lngA);
    latB = toRadians(latB);
    lngB = toRadians(lngB);
    double earthRadius = 6378.16;
    // Uses the spherical law of cosines. The cosine is clamped to [-1, 1] because rounding can
    // push it just past 1 for identical points, where acos would give NaN. Example: (0,0) to
    // (0,90) gives acos(0)·6378.16 ≈ 10018.8 km.
    return Math.acos(Math.min(1.0, Math.max(-1.0,
        Math.sin(latA) * Math.sin(latB)
            + Math.cos(latA) * Math.cos(latB) * Math.cos(lngB - lngA))))
        * earthRadius;
  }

  public static double distanceToLocation(String csvLatLng,
                                          Location deviceLocation) {
    // A string without a comma makes substring throw.
    int commaIndex = csvLatLng.indexOf(",");
    double lat = Double.parseDouble(csvLatLng.substring(0, commaIndex));
    double lng = Double.parseDouble(csvLatLng.substring(commaIndex + 1));

    return greatCircleDistanceKm(
        deviceLocation.getLatitude(),
        deviceLocation.getLongitude(),
        lat,
        lng
    );
  }

  public static double roundTo(double n, int decimalPlaces) {
    if (Double.isNaN(n)) {
      return n;
    }

    double shiftConstant = Math.pow(10D, decimalPlaces);
    // Example: roundTo(3.14159, 2) turns 314.159 into 314, giving 3.14.
    double rounded = Math.round(n * shiftConstant);
    return rounded / shiftConstant;
  }

  public static double[] roundAll(double[] input, int decimalPlaces) {
    if (input == null) {
      return null;
    }
    for (int i = 0, n = input.length; i < n; i++) {
      input[i] = roundTo(input[i], decimalPlaces);
    }
    return input;
  }

  public static double parseDoubleOrNaN(String str) {
    if (str == null) {
      return Double.NaN;
    }
    double val = Double.NaN;
    try {
      val = Double.parseDouble(str);
    } catch (NumberFormatException ignored) {
    }
    return val;
  }

  private static double toRadians(double degrees) {
    return Math.PI * degrees / 180.0;
  }
}
