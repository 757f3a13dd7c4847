/*
 * String helpers for weather text: pulling text between markers or out of an HTML tag, judging
 * whether a value is meaningful, and reading lat/lon into a Location. They also strip values down
 * to numeric characters and rejoin hard-wrapped lines. extractFirst, extractAfter and
 * parseLocation build on extractBetween, and reflowText relies on the two private index helpers at
 * the end.
 */
package app.util;

import android.location.Location;
import android.text.TextUtils;

import com.solriria.weatherhere.location.GeoLocator;

public class WeatherTextUtils {

  private static final String[] COMPASS_16;

  static {
    COMPASS_16 = new String[]{
        "N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE",
        "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW"
    };
  }

  public static boolean containsString(String[] array, String value) {
    for (String string : array) {
      // The match is case-sensitive, and value must not be null, though array entries may be.
      if (value.equals(string)) {
        return true;
      }
    }
    return false;
  }

  public static boolean hasDigit(String str) {
    if (str == null || TextUtils.isEmpty(str)) {
      return false;
    }
    char[] chars = str.toCharArray();
    for (char character : chars) {
      if (Character.isDigit(character)) {
        return true;
      }
    }
    return false;
  }

  public static String extractBetween(String text, String startTag, String endTag,
      int fromIndex) {
    if (text == null || fromIndex < 0) {
      return null;
    }
    int startIndex = text.indexOf(startTag, fromIndex);
    if (startIndex < 0) {
      return null; //we don't have a starting value
    }
    // The end tag is looked for only after the start tag. For example, "lat=45.1&lon=7" with
    // "lat=" and "&" gives "45.1".
    int endIndex = text.indexOf(endTag, startIndex + startTag.length());
    // A found end tag always lies at or beyond startTag.length(), so this test only catches the -1
    // for a missing one.
    if (endIndex < startTag.length()) {
      return null; //end tag not found
    }
    return text.substring(startIndex + startTag.length(), endIndex).trim();
  }

  public static String extractFirst(String text, String startTag, String endTag) {
    return extractBetween(text, startTag, endTag, 0);
  }

  public static String extractAfter(String text, String startTag, String endTag,
      String beforeThisValue) {
    int beginIndex;
    if (beforeThisValue == null) {
      beginIndex = 0;
    } else {
      // If beforeThisValue is absent, the -1 from indexOf makes the search start at its length
      // minus one.
      beginIndex = text.indexOf(beforeThisValue) + beforeThisValue.length();
    }
    return extractBetween(text, startTag, endTag, beginIndex); //second call to extract
  }

  /**
   * With cls "temp", `<td class="temp">72&deg;</td>` gives "72°".
   */
  public static String extractTagText(String snippet, String cls) {
    int clsIndex = snippet.indexOf(cls);
    if (clsIndex < 0) {
      return null;
    }
    int startVal = snippet.indexOf(">", clsIndex) + 1;
    // startVal is 0 only when no ">" follows the class name.
    if (startVal == 0) {
      return null;
    }
    int endVal = snippet.indexOf("<", startVal);
    if (endVal < 0) {
      return null;
    }
    return decodeHtmlEntities(snippet.substring(startVal, endVal).trim());
  }

  public static boolean isMeaningful(String str) {
    if (str == null) {
      return false;
    }
    str = str.toLowerCase().trim();
    // Blank text, text equal to "na" (alone or before a "<units>" marker), or text containing
    // "null" or "n/a" anywhere, is rejected.
    return !( //none of these statements should be true
           str.length() == 0
              || str.contains("null")
              || str.equals("na") || str.startsWith("na<units>")
              || str.contains("n/a"));
  }

  public static Location parseLocation(String nonseparatedValues) {
    if (nonseparatedValues == null) {
      return null;
    }

    String lat = extractBetween(nonseparatedValues, "lat=", "&", 0);
    String lon = extractBetween(nonseparatedValues, "lon=", "&", 0);
    // lon usually comes last with no trailing "&", so the rest of the string is taken:
    // "lat=40.5&lon=-105.2" gives 40.5 and -105.2. lat, however, must be followed by "&".
    if (lon == null && nonseparatedValues.contains("lon=")) {
      lon = nonseparatedValues.substring(nonseparatedValues.indexOf("lon=") + 4);
    }

    if (lat == null || lon == null) {
      return null;
    }

    try {
      Location l = GeoLocator.createUnknownLocation(
          Double.parseDouble(lat),
          Double.parseDouble(lon)
      );
      return l;
    } catch (NumberFormatException e) {
      e.printStackTrace();
      return null; //error we can't handle
    }
  }

  public static String reflowText(String input) {
    //bad result
    if (input == null) {
      return null;
    }
    try {
      // Each replace makes one non-overlapping pass, so three spaces become two.
      input = input.replace("...", "... ");
      //get rid of doubled-up spaces
      input = input.replace("  ", " ");
    } catch (OutOfMemoryError e) {
      //ignore these
    }
    StringBuilder modifiableInput = new StringBuilder(input);
    // Each loop visits one newline. Joining swaps the "\n" for a single space, so length and later
    // indexes stay valid.
    int startPositionOfCurrentLine = 0;
    while (true) {
      int newlinePosition = modifiableInput.indexOf("\n",
          startPositionOfCurrentLine);
      if (newlinePosition < 0) {
        break;
      }

      int startPositionOfNextLine = newlinePosition + 1;
      int endOfNextLine = modifiableInput.indexOf("\n", startPositionOfNextLine);
      if (endOfNextLine < 0) {
        endOfNextLine = modifiableInput.length();
      }

      //se if there's a period or hyphen before a newline
      int firstPeriodAfterLine = modifiableInput.indexOf(".\n", startPositionOfNextLine);
      int firstHyphenAfterLine = modifiableInput.indexOf("-", startPositionOfNextLine);
      int firstSpaceAfterLine = modifiableInput.indexOf(" ", startPositionOfNextLine);

      // find the first space on the next line that follows a non-space character
      while (!hasNonSpaceBetween(modifiableInput, startPositionOfNextLine,
          firstSpaceAfterLine)) {
        firstSpaceAfterLine = modifiableInput.indexOf(" ", firstSpaceAfterLine + 1);
        if (firstSpaceAfterLine < 0) {
          break;
        }
      }
      // Processing stops at the first next line with no space, hyphen or ".\n" at all, leaving any
      // later newlines as they are.
      if (firstPeriodAfterLine < 0 && firstHyphenAfterLine < 0 && firstSpaceAfterLine < 0) {
        break;
      }

      // The break point is the end of the next line's first word: its first word-ending space, or
      // just past a hyphen or a line-ending period if that comes first.
      int firstInvalidIndex = firstSpaceAfterLine;
      if (isValidBefore(firstHyphenAfterLine, firstInvalidIndex)) {
        firstInvalidIndex = firstHyphenAfterLine + 1;
      }
      if (isValidBefore(firstPeriodAfterLine, firstInvalidIndex)) {
        firstInvalidIndex = firstPeriodAfterLine + 1;
      }

      // join the lines when the first word of the next line would not have fit on the current one
      if (newlinePosition - startPositionOfCurrentLine > 0 && firstInvalidIndex <= endOfNextLine && firstInvalidIndex - startPositionOfCurrentLine > 61) {
        // Empty current lines are never joined, which keeps paragraph breaks. The break point must
        // also fall inside the next line.
        modifiableInput.replace(newlinePosition, startPositionOfNextLine, " ");
      }
      startPositionOfCurrentLine = startPositionOfNextLine;
    }
    return modifiableInput.toString();
  }

  public static String decodeHtmlEntities(String input) {
    return input
        .replace("&deg;", "°")
        .replace("&nbsp;", " ")
        .replace("&quot;", "\"");
  }

  public static String stripToNumber(String input) {
    if (input == null) {
      return null;
    }
    input = WeatherTextUtils.stripParenthetical(input);
    input = WeatherTextUtils.keepNumericChars(input);
    // "-3.5°F (wind)" loses the parenthetical, then everything except digits, "." and "-", giving
    // "-3.5". An empty result becomes null.
    return (input.length() > 0) ? input : null;
  }

  public static String stripParenthetical(String input) {
    if (input == null) {
      return null;
    }
    int parenIndex = input.indexOf("(");
    if (parenIndex > 0) {
      input = input.substring(0, parenIndex);
    }
    return input;
  }

  public static String keepNumericChars(String input) {
    if (input == null) {
      return null;
    }
    // These characters are kept wherever they stand, so "a-1b.2" gives "-1.2".
    return input.replaceAll("[^\\d.-]", "");
  }

  private static boolean hasNonSpaceBetween(StringBuilder str, int start, int end) {
    for (int i = start; i < end; i++) {
      char c = str.charAt(i);
      if (c != ' ') {
        return true;
      }
    }
    return false;
  }

  private static boolean isValidBefore(int index, int spaceIndex) {
    if (index < 0) {
      return false;
    }
    // True when index exists and comes before spaceIndex, or when there is no space to compare
    // against.
    return spaceIndex < 0 || index < spaceIndex;
  }
}
