/*
 * Converts weather values held in fixed base units (feet, inches, inches of mercury, mph,
 * Fahrenheit) into the units chosen in a Units object. It also rewrites forecast sentences so
 * their temperatures and wind speeds appear in those units. Each to*Unit method passes NaN through
 * and otherwise switches on one Units field to a plain factor method below. Wind bearings map to
 * labels from the parallel arrays declared first, and compass abbreviations map back to degrees.
 */
package app.util;

import com.solriria.weatherhere.model.Units;

public class UnitConversions {
	/**
	 * The 10-entry arrays share one order: eight points at 45° steps from N, then N again at index
	 * 8 so bearings that round past NW wrap to north, then the variable label last.
	 */
	public static final String[] shortCompassPoints = {"N","NE","E","SE","S","SW","W","NW","N","VRB"};
	/**
	 * compassFromDegrees can only reach indexes 0 to 8 and the last one, so the sixteen-point
	 * names at 9 to 16 serve word matching in stripLeadingDirections.
	 */
	public static final String[] compassPoints18 = {
		"N", "NE", "E", "SE", "S", "SW", "W", "NW", "N", "NNE", "ENE", "ESE", "SSE", "SSW", "WSW", "WNW", "NNW", "VRB"
	};
	public static final String[] compassWordsLong = {"North","Northeast","East","Southeast","South","Southwest","West","Northwest","North","Variable"};
	public static final String[] arrowsUnicode = {"↓", "↙", "←", "↖", "↑", "↗", "→", "↘", "↓", ""};
	public static final String[] doubleArrowsUnicode = {"⇓", "⇙", "⇐", "⇖", "⇑", "⇗", "⇒", "⇘", "⇓", ""};

	public static double toDistanceUnit(double feet, Units units) {
		if (Double.isNaN(feet)) {
			return Double.NaN;
		}
		// US turns feet into miles and every other system into kilometres, so 5280 ft gives 1 mi
		// or 1.609344 km.
		if (units.unitSystem == Units.UnitSystem.US) {
			return feetToMiles(feet); //default is miles
		}
		else {
			return feetToKilometers(feet); //default is Kilometers
		}
	}

	/** @param in inches to convert */
	public static double toRainUnit(double in, Units units) {
		if (Double.isNaN(in)) {
			return Double.NaN;
		}
		if (units.unitSystem == Units.UnitSystem.US ) {
			return in; //default is inches
		}
        else {
            return inchesToMillimeters(in); //default is millimeters
        }
	}

	/** @param feet to convert */
	public static double toAltitudeUnit(double feet, Units units) {
		if (Double.isNaN(feet)) {
			return Double.NaN;
		}
		if (units.unitSystem == Units.UnitSystem.US) {
			return feet;
		}
		else {
			return feetToMeters(feet);
		}
	}

	/**
	 * @param inHg pressure in Hg (Mercury Inches)
	 */
	public static double toPressureUnit(double inHg, Units units) {
		if (Double.isNaN(inHg)) {
			return Double.NaN;
		}
		// Any pressure unit besides millibars or pascals keeps inches of mercury. For example,
		// 29.92 inHg gives 1012.792 mb or about 101320.8 Pa.
		switch (units.pressureUnit) {
		case MILLIBARS:
			return inchesMercuryToMillibars(inHg);
		case PASCALS:
			return inchesMercuryToPascals(inHg);
		default:
			return inHg;
		}
	}

	/** @param mph wind speed */
	public static double toSpeedUnit(double mph, Units units){
		if (Double.isNaN(mph)) {
			return Double.NaN;
		}
		// 10 mph becomes about 16.09 km/h, 8.69 knots or 4.47 m/s.
		switch (units.speedUnit){
        case KPH:
			return mphToKph(mph);
		case KNOTS:
			return mphToKnots(mph);
        case MPS:
			return mphToMps(mph);
        case MPH: //default for baseunit
        default:
			return mph;
		}
	}

	/**
	 *
	 * @param inHg pressure in Hg (Mercury Inches)
	 * @param meters station elevation in meters
	 */
	public static double toSeaLevelPressure(double inHg, Units units, double meters) {
		if (Double.isNaN(inHg)) {
			return Double.NaN;
		}
		// The factor is 1 at meters = 0 and shrinks as elevation grows. The adjusted value then
		// takes the same unit switch as toPressureUnit, so 30 inHg at 0 m gives 1015.5 mb.
		inHg = (inHg * Math.pow((288 - (0.0065 * meters))/288, 5.2561));

		switch(units.pressureUnit){
        case MILLIBARS:
			return inchesMercuryToMillibars(inHg);
        case PASCALS:
			return inchesMercuryToPascals(inHg);
        default:
			return inHg;
		}
	}

	/** @param fahrenheit temperature in fahrenheit */
	public static double toTemperatureUnit(double fahrenheit, Units units){
		if (Double.isNaN(fahrenheit)) {
			return Double.NaN;
		}
		// 212 °F gives 100 °C or 373.15 K.
		switch (units.temperatureUnit) {
        case CELSIUS:
			return fahrenheitToCelsius(fahrenheit);
        case KELVIN:
			return fahrenheitToKelvin(fahrenheit);
        case FAHRENHEIT:
        default:
			return fahrenheit;
		}
	}

	// ------------------------
	// Forecast text helpers
	// ------------------------

	public static String afterOfPhrase(String shortForecast) {
		if (shortForecast == null) {
			return null;
		}
		// The " of " search ignores case and needs at least one character after it, so "Chance of
		// Rain" gives "Rain". Text without such a phrase goes to stripLeadingDirections.
		int i = shortForecast.toLowerCase().indexOf(" of ");
		if (i >= 0 && shortForecast.length() > i + " of ".length()) {
			return shortForecast.substring(i + " of ".length()).trim();
		}
		return stripLeadingDirections(shortForecast);
	}

	public static String stripLeadingDirections(String shortForecast) {
		if (shortForecast == null) {
			return null;
		}
		// Rejoining the split words with single spaces also collapses runs of whitespace. Text of
		// one word is returned untouched.
		String[] arr = shortForecast.trim().split("\\s+");
		if (arr.length <= 1) {
			return shortForecast;
		}

		int index = 0;
		// index ends one past the last word that equals any compass name, ignoring case, so
		// everything up to and including that word is dropped.
		for (int i = 0; i < arr.length; i++) {
			for (String compass : compassPoints18) {
				if (arr[i].equalsIgnoreCase(compass)) {
					index = i + 1;
				}
			}
		}

		if (index >= arr.length) {
			// never allow result to not include at least one word
			return shortForecast;
		}

		StringBuilder sb = new StringBuilder();
		for (int i = index; i < arr.length; i++) {
			sb.append(arr[i]);
			// If the final word has two characters, a comma goes after the word before it unless
			// one is already there. "SW Hill Town AB" keeps "Hill Town AB" and yields "Hill Town,
			// AB".
			if (arr.length > 1 && i == arr.length - 2 &&
					arr[arr.length - 1].length() == 2 &&
					!arr[arr.length - 2].endsWith(",")) {
				sb.append(',');
			}
			if (i < arr.length - 1) {
				sb.append(" ");
			}
		}
		return sb.toString();
	}

	public static String convertForecastUnits(String forecastText, Units units) {
		if (forecastText == null) {
			return "Details are currently unavailable for this location.";
		}
		try {
			// Temperatures are rewritten only for non-Fahrenheit targets. "zero" becomes "0" first
			// so that phrases like "low around zero" have a number to convert. Each
			// convertNumberAfter call converts only the first match of its phrase.
			if (units.temperatureUnit != Units.TemperatureUnit.FAHRENHEIT) {
				forecastText = forecastText.replaceAll("zero", "0");
				forecastText = convertNumberAfter(forecastText, "high near ", units);
				forecastText = convertNumberAfter(forecastText, "high around ", units);
				forecastText = convertNumberAfter(forecastText, "values as high as ", units);
				forecastText = convertNumberAfter(forecastText, "low near ", units);
				forecastText = convertNumberAfter(forecastText, "low around ", units);
				forecastText = convertNumberAfter(forecastText, "rising to near ", units);
				forecastText = convertNumberAfter(forecastText, "rising to around ", units);
				forecastText = convertNumberAfter(forecastText, "falling to near ", units);
				forecastText = convertNumberAfter(forecastText, "falling to around ", units);
				forecastText = convertNumberAfter(forecastText, "steady temperature near ", units);
				forecastText = convertNumberAfter(forecastText, "steady temperature around ", units);
				// Wind chill ranges hold two numbers, so the text from the phrase onward is
				// converted after "between " and then after "and ".
				int windChillIndex = forecastText.toLowerCase().indexOf("wind chill values between");
				if (windChillIndex >= 0) {
					forecastText = forecastText.substring(0, windChillIndex) + convertNumberAfter(
							convertNumberAfter(forecastText.substring(windChillIndex), "between ", units),
							"and ",
							units);
				}
			}

			if (units.speedUnit != Units.SpeedUnit.MPH) {
				forecastText = forecastText.replaceAll("zero", "0");
				// Each pass rewrites the last " mph", so the loop works backwards through every
				// speed. It stops when a pass changes nothing, which would otherwise repeat
				// forever.
				while (forecastText.contains(" mph")) {
					String previous = forecastText;
					forecastText = convertMphToken(forecastText, units);
					if (forecastText.equals(previous)) {
						break;
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return forecastText;
	}

	private static String convertMphToken(String text, Units units) {
		int atEndMph = text.lastIndexOf(" mph");
		// startMph is 0 when " mph" is missing or no space comes before the number, and that case
		// leaves the text unchanged.
		int startMph = text.lastIndexOf(" ", atEndMph - 1) + 1;
		if (startMph < 1) {
			return text;
		}
		long roundedMph = Math.round(UnitConversions.toSpeedUnit(
						GeoMath.parseDoubleOrNaN(text.substring(startMph, atEndMph)), units));
		String out = text.substring(0, startMph) + roundedMph + " " + units.getSpeedUnitName() +
				text.substring(atEndMph + " mph".length());

		// For ranges the lower number is converted as well. With KPH, "5 to 10 mph" first gets 16
		// for the 10; the word before it is "to", so the 5 becomes 8, giving "8 to 16" followed by
		// the unit name.
		int firstSpaceBeforeTo = out.lastIndexOf(" ", startMph - 2);
		if (firstSpaceBeforeTo > 0 && out.substring(firstSpaceBeforeTo + 1, startMph - 1).equals("to")) {
			int startNumber = out.lastIndexOf(" ", firstSpaceBeforeTo - 1) + 1;
			if (startNumber < 1) {
				return out;
			}
			double startValue = GeoMath.parseDoubleOrNaN(out.substring(startNumber, firstSpaceBeforeTo));
			if (Double.isNaN(startValue)) {
				return out;
			}
			long roundedStart = Math.round(UnitConversions.toSpeedUnit(startValue, units));
			out = out.substring(0, startNumber) + roundedStart + out.substring(firstSpaceBeforeTo);
		}
		return out;
	}

	private static String convertNumberAfter(String sentence, String after, Units units) {
		// The phrase is found ignoring case. The number ends at the earlier of the next "." or
		// space, or at the end of the text when neither follows and at most three characters
		// remain.
		int startDigits = sentence.toLowerCase().indexOf(after);
		if (startDigits < 0 || startDigits + after.length() > sentence.length()) {
			return sentence;
		}
		startDigits += after.length();
		int endDigits = sentence.indexOf(".", startDigits);
		int firstSpaceAfterDigits = sentence.indexOf(" ", startDigits);
		if (endDigits < 0) {
			endDigits = firstSpaceAfterDigits;
		} else if (firstSpaceAfterDigits >= 0) {
			endDigits = Math.min(endDigits, firstSpaceAfterDigits);
		}
		if (endDigits < 0 && sentence.length() - startDigits <= 3) {
			endDigits = sentence.length();
		}

		// Letters and degree signs are dropped here. "high near 72." yields 72, which for Celsius
		// is 22.2 and is written back rounded as 22.
		String num = WeatherTextUtils.keepNumericChars(sentence.substring(startDigits, endDigits));
		if (num.length() == 0) {
			return sentence;
		}
		long roundedTemp = Math.round(UnitConversions.toTemperatureUnit(
						GeoMath.parseDoubleOrNaN(num), units));
		return sentence.substring(0, startDigits) + roundedTemp + sentence.substring(endDigits);
	}

	public static String compassFromDegrees(double windDegrees, String[] compassPointsChosen) {
		if (Double.isNaN(windDegrees)) {
			return null;
		}
		try {
			// 999 is the variable-wind code that compassToDegrees also returns for "VRB".
			if (windDegrees == 999D) {
				return compassPointsChosen[compassPointsChosen.length - 1]; //variable keyword is always last
			}
			if (windDegrees > 360D || windDegrees < -360D) {
				return null;
			}
			// Negative bearings are shifted into range: -90 becomes 270, which is sector 6, W.
			if (windDegrees < 0) {
				windDegrees += 360D;
			}
			// 350 gives 7.78, which rounds to index 8, the second N. 337 gives 7.49, which rounds
			// to index 7, NW.
			double value = ((windDegrees % 360D) / 45D); //find out which 45 degree sector we are in
			return compassPointsChosen[(int) Math.round(value)]; //find out what to round to
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static double compassToDegrees(String cardinalDirection) {
		if (cardinalDirection == null) {
			return Double.NaN;
		}
		// Matching is exact and case-sensitive, and any unlisted text gives NaN.
		switch (cardinalDirection) {


		//case compassPoints18 index 0
		case "N": return 0;
		//index 1
		case "NE": return 45;
		//index 2
		case "E": return 90;
		//index 3
		case "SE": return 135;
		//index 4
		case "S": return 180;
		//index 5
		case "SW": return 225;
		//index 6
		case "W": return 270;
		//index 7
		case "NW": return 315;
		//always "N" index 8
		//index 9
		case "NNE": return 20;
		//index 10
		case "ENE": return 60;
		//index 11
		case "ESE": return 115;
		//index 12
		case "SSE": return 150;
		//index 13
		case "SSW": return 200;
		//index 14
		case "WSW": return 240;
		//index 15
		case "WNW": return 300;
		//index 16
		case "NNW": return 330;
		//index 17
		case "VRB": return 999.0;

		}
		return Double.NaN; //not a value we expected
	}

	public static double celsiusToFahrenheit(double val) {
		return ((val * 9) / 5) + 32D;
	}

	public static double fahrenheitToCelsius(double val) {
		return ((val - 32D) * 5) / 9;
	}

	/**
	 * 32 °F gives 273.15 K.
	 */
	public static double fahrenheitToKelvin(double val) {
		return 5D * (val + 459.67) / 9D;
	}

    private static double feetToKilometers(double val) {
        return val * 0.0003048;
    }

	public static double feetToMeters(double val) {
		return val * 0.3048;
	}

	private static double feetToMiles(double val) {
        return val / 5280;
    }

    public static double inchesMercuryToMillibars(double val) {
		return val * 33.85;
	}

	public static double inchesToMillimeters(double val) {
        return val * 2.54D * 10.0D;
    }

    public static double inchesMercuryToPascals(double val) {
        return val * 3386.389;
    }

    public static double kilometersToFeet(double val) {
        return val * 3280.839895013;
    }

    public static double kilometersToMiles(double val) {
        return val * 0.621371;
    }

	/**
	 * Same conversion as kilometersToMiles, with more digits in the factor.
	 */
	public static double kilometersToMilesPrecise(double val) {
		return val * 0.6213711922;
	}

	/**
	 * @param val wind speed in MPH
	 */
	public static double applyWindFactor (double val) {
		return val * 1.15;
	}

	public static double mphToKph(double val) {
		return val * 1.609344D;
	}

	public static double mphToKnots(double val) {
		return val * 0.868976;
	}

	public static double mphToMps(double val) {
		return val * 0.44704D;
	}

	public static double mpsToMph(double val) {
		return val * 2.23694D;
	}

	public static double metersToFeet(double val) {
        return val * 3.280839895013;
	}

	public static double metersToMiles(double val) {
        return val * 0.000621371192237;
	}

	public static double milesToFeet(double val) {
        return val * 5280;
	}

	public static double millimetersToInches(double val) {
        return val * 0.0393701;
	}

	public static double pascalsToInchesMercury(double val) {
		return val / 3386.389;
	}
}
