/*
 * Keeps every setting in one SharedPreferences file and builds the shared helpers on it. Prayer
 * times are computed for the chosen city from its coordinates and the stored methods, then handed
 * to the alarm scheduler or the countdown helpers. Favorites are stored as a ";"-joined list of
 * "sura:verse" keys and resolve to texts through ChapterLookup, which also supplies the ayah
 * counts the audio helpers use. Every preference access records the application context in a
 * static field, which initAds and isSilenced rely on because they take no context; until such a
 * call has run they do nothing or return false.
 */
package common;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.dalbevex.android.quran.R;
import com.dalbevex.android.quran.utilidades.MyAlarmService;
import com.dalbevex.android.quran.utilidades.MyAlarmServiceWorker;
import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * The app's settings and the helpers the screens and the alarms share: cities and prayer times,
 * alarms, favorites, verse text, audio files, themes and the free edition's limits.
 */
public final class PrayerTimes {
	private static final String PREFERENCES = "preferencias";
	/**
	 * addFavorite refuses new keys once this many are stored.
	 */
	private static final int FREE_FAVORITES_LIMIT = 10;
	private static final String ALARM_WORK = "prayer_alarm";
	/** Rough size of one recitation file, in MB. */
	private static final float AYAH_FILE_MB = 0.25f;
	/**
	 * The colour formatExplanation gives to text between [ and ].
	 */
	private static final int TAJWEED_COLOR = Color.rgb(0xC6, 0x28, 0x28);
	/** Angle of the sun's upper limb at sunrise and sunset, refraction included. */
	private static final double SUNRISE_ANGLE = 0.833;
	/** Fajr angle, isha angle (or minutes after maghrib when isha is by minutes), maghrib angle (0: sunset). */
	private static final double[][] METHOD_PARAMETERS = {
			{ 16, 14, 4 }, // Jafari
			{ 18, 18, 0 }, // Karachi
			{ 15, 15, 0 }, // ISNA
			{ 18, 17, 0 }, // MWL
			{ 18.5, 90, 0 }, // Makkah: isha 90 minutes after maghrib
			{ 19.5, 17.5, 0 }, // Egypt
			{ 17.7, 14, 4.5 } // Tehran
	};
	/**
	 * Labels the seven computed hours in order, so PRAYER_KEYS[i] names computeHours' t[i];
	 * sunset, at index 4, is left out of SHOWN_PRAYERS and out of findNextPrayer.
	 */
	private static final String[] PRAYER_KEYS = { AlarmConstants.FAJR, AlarmConstants.SUNRISE, AlarmConstants.DHUHR,
			AlarmConstants.ASR, AlarmConstants.SUNSET, AlarmConstants.MAGHRIB, AlarmConstants.ISHA };
	/** The list indexes the settings screen shows, in order. */
	private static final int[] SHOWN_PRAYERS = { 0, 1, 2, 3, 5, 6 };

	/**
	 * Loaded lazily by cities() and kept for the life of the process.
	 */
	private static List<City> cities;
	/** The application context of the last call that carried one, for the helpers that take none. */
	private static Context appContext;

	private PrayerTimes() {
	}

	/**
	 * Every getter and setter passes through here, which keeps appContext current.
	 */
	private static SharedPreferences prefs(Context context) {
		appContext = context.getApplicationContext();
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	private static boolean getBoolean(Context context, String key, boolean defaultValue) {
		return prefs(context).getBoolean(key, defaultValue);
	}

	private static void putBoolean(Context context, String key, boolean value) {
		prefs(context).edit().putBoolean(key, value).apply();
	}

	private static void putInt(Context context, String key, int value) {
		prefs(context).edit().putInt(key, value).apply();
	}

	// Display settings

	public static int getFontSize(Context context) {
		return prefs(context).getInt("font_size", AlarmConstants.DEFAULT_FONT_SIZE);
	}

	public static void setFontSize(Context context, int size) {
		putInt(context, "font_size", size);
	}

	/** False, and nothing stored, when the step would pass MAX_FONT_SIZE. */
	public static boolean increaseFontSize(Context context, int step) {
		// Example: a stored 38 with step 4 gives 42, which is above 40, so false is returned and
		// 38 stays; the size is never clamped to the limit.
		int size = getFontSize(context) + step;
		if (size > AlarmConstants.MAX_FONT_SIZE) {
			return false;
		}
		setFontSize(context, size);
		return true;
	}

	/** False, and nothing stored, when the step would pass MIN_FONT_SIZE. */
	public static boolean decreaseFontSize(Context context, int step) {
		// Same rule downward: 12 minus 4 gives 8, which is below 10, so nothing changes.
		int size = getFontSize(context) - step;
		if (size < AlarmConstants.MIN_FONT_SIZE) {
			return false;
		}
		setFontSize(context, size);
		return true;
	}

	/** False when the size was already the stored one. */
	public static boolean resetFontSize(Context context, int size) {
		// Compares with the stored size, or 18 while none is stored, and writes nothing when they
		// are equal.
		if (getFontSize(context) == size) {
			return false;
		}
		setFontSize(context, size);
		return true;
	}

	public static float getSwipeSensitivity(Context context) {
		return prefs(context).getFloat("swipe_sensitivity", AlarmConstants.SENSITIVITY_MEDIUM);
	}

	public static void setSwipeSensitivity(Context context, float sensitivity) {
		prefs(context).edit().putFloat("swipe_sensitivity", sensitivity).apply();
	}

	public static boolean isFastScrollEnabled(Context context) {
		return getBoolean(context, "fast_scroll", false);
	}

	public static void setFastScrollEnabled(Context context, boolean enabled) {
		putBoolean(context, "fast_scroll", enabled);
	}

	public static boolean isNotificationLedEnabled(Context context) {
		return getBoolean(context, "led", true);
	}

	public static void setNotificationLedEnabled(Context context, boolean enabled) {
		putBoolean(context, "led", enabled);
	}

	public static boolean isTajweedEnabled(Context context) {
		return getBoolean(context, "tajweed", true);
	}

	public static void setTajweedEnabled(Context context, boolean enabled) {
		putBoolean(context, "tajweed", enabled);
	}

	public static boolean isBarraEnabled(Context context) {
		return getBoolean(context, "barra", true);
	}

	public static void setBarraEnabled(Context context, boolean enabled) {
		putBoolean(context, "barra", enabled);
	}

	// Prayer settings

	public static String getCountry(Context context) {
		return prefs(context).getString("country", "");
	}

	public static void setCountry(Context context, String country) {
		prefs(context).edit().putString("country", country).apply();
	}

	public static int getCityId(Context context) {
		// Returns -1 while no city is chosen, and getCity then falls back to the first city of the
		// data.
		return prefs(context).getInt("city_id", AlarmConstants.DEFAULT_CITY_ID);
	}

	public static void setCityId(Context context, int cityId) {
		putInt(context, "city_id", cityId);
	}

	public static int getCalculationMethod(Context context) {
		// The defaults are MWL calculation, Shafii asr and the angle-based high-latitude rule.
		return prefs(context).getInt("calculation_method", AlarmConstants.MWL_CALCULATION_METHOD);
	}

	public static void setCalculationMethod(Context context, int method) {
		putInt(context, "calculation_method", method);
	}

	public static int getJuristicMethod(Context context) {
		return prefs(context).getInt("juristic_method", AlarmConstants.SHAFII_JURISTIC_METHOD);
	}

	public static void setJuristicMethod(Context context, int method) {
		putInt(context, "juristic_method", method);
	}

	public static int getHighLatitudeMethod(Context context) {
		return prefs(context).getInt("high_latitude_method", AlarmConstants.ANGLE_BASED_HIGH_LATITUDE_METHOD);
	}

	public static void setHighLatitudeMethod(Context context, int method) {
		putInt(context, "high_latitude_method", method);
	}

	public static boolean isFajrNotificationEnabled(Context context) {
		// Each prayer's switch is stored under "notify_" plus its key, and all are off by default.
		return getBoolean(context, "notify_" + AlarmConstants.FAJR, false);
	}

	public static void setFajrNotificationEnabled(Context context, boolean enabled) {
		putBoolean(context, "notify_" + AlarmConstants.FAJR, enabled);
	}

	public static boolean isSunriseNotificationEnabled(Context context) {
		return getBoolean(context, "notify_" + AlarmConstants.SUNRISE, false);
	}

	public static void setSunriseNotificationEnabled(Context context, boolean enabled) {
		putBoolean(context, "notify_" + AlarmConstants.SUNRISE, enabled);
	}

	public static boolean isDhuhrNotificationEnabled(Context context) {
		return getBoolean(context, "notify_" + AlarmConstants.DHUHR, false);
	}

	public static void setDhuhrNotificationEnabled(Context context, boolean enabled) {
		putBoolean(context, "notify_" + AlarmConstants.DHUHR, enabled);
	}

	public static boolean isAsrNotificationEnabled(Context context) {
		return getBoolean(context, "notify_" + AlarmConstants.ASR, false);
	}

	public static void setAsrNotificationEnabled(Context context, boolean enabled) {
		putBoolean(context, "notify_" + AlarmConstants.ASR, enabled);
	}

	public static boolean isMaghribNotificationEnabled(Context context) {
		return getBoolean(context, "notify_" + AlarmConstants.MAGHRIB, false);
	}

	public static void setMaghribNotificationEnabled(Context context, boolean enabled) {
		putBoolean(context, "notify_" + AlarmConstants.MAGHRIB, enabled);
	}

	public static boolean isIshaNotificationEnabled(Context context) {
		return getBoolean(context, "notify_" + AlarmConstants.ISHA, false);
	}

	public static void setIshaNotificationEnabled(Context context, boolean enabled) {
		putBoolean(context, "notify_" + AlarmConstants.ISHA, enabled);
	}

	// Cities

	private static synchronized List<City> cities(Context context) {
		// The method is synchronized so that two first callers do not both parse the file, and the
		// list is published only once it is complete.
		if (cities == null) {
			List<City> loaded = new ArrayList<City>();
			for (String[] f : ChapterLookup.read(context.getResources(), R.raw.ciudades)) {
				// Row fields: id, name, region, country, latitude, longitude and zone id.
				loaded.add(new City(Integer.parseInt(f[0]), f[1], f[2], f[3], Double.parseDouble(f[4]), Double.parseDouble(f[5]), f[6]));
			}
			cities = loaded;
		}
		return cities;
	}

	/** The countries of the cities data, in alphabetical order. */
	public static ArrayList<String> getCountries(Context context) {
		ArrayList<String> countries = new ArrayList<String>();
		for (City city : cities(context)) {
			// Countries are deduplicated by exact text, while getCities matches a country ignoring
			// case.
			if (!countries.contains(city.getCountry())) {
				countries.add(city.getCountry());
			}
		}
		Collections.sort(countries);
		return countries;
	}

	/** The cities of the country, in alphabetical order. */
	public static ArrayList<City> getCities(Context context, String country) {
		ArrayList<City> result = new ArrayList<City>();
		for (City city : cities(context)) {
			if (city.getCountry().equalsIgnoreCase(country)) {
				result.add(city);
			}
		}
		Collections.sort(result, new Comparator<City>() {
			@Override
			public int compare(City a, City b) {
				// Uses plain String order, so names sort by char value, not by the user's locale
				// rules.
				return a.getName().compareTo(b.getName());
			}
		});
		return result;
	}

	/** The cities within maxKm of the point, nearest first, at most max of them. */
	public static ArrayList<City> findNearbyCities(final double latitude, final double longitude, double maxKm, Context context, int max) {
		ArrayList<City> result = new ArrayList<City>();
		for (City city : cities(context)) {
			if (distanceKm(city.getLatitude(), city.getLongitude(), latitude, longitude) <= maxKm) {
				result.add(city);
			}
		}
		Collections.sort(result, new Comparator<City>() {
			@Override
			public int compare(City a, City b) {
				// Distances are recomputed on every comparison instead of being cached.
				return Double.compare(distanceKm(a.getLatitude(), a.getLongitude(), latitude, longitude),
						distanceKm(b.getLatitude(), b.getLongitude(), latitude, longitude));
			}
		});
		// Keeps the nearest max cities, copied out of the subList view so the result is an
		// independent list.
		return new ArrayList<City>(result.subList(0, Math.min(max, result.size())));
	}

	/** Great-circle distance (haversine) on the mean Earth radius. */
	public static double distanceKm(double latitude1, double longitude1, double latitude2, double longitude2) {
		double dLat = Math.toRadians(latitude2 - latitude1);
		double dLon = Math.toRadians(longitude2 - longitude1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(latitude1))
				* Math.cos(Math.toRadians(latitude2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		// Haversine formula: for two points one degree of latitude apart, a = sin²(0.5°), and the
		// result is about 111.2 km.
		return 2 * 6371.0088 * Math.asin(Math.sqrt(a));
	}

	public static double kmToMiles(double km) {
		// A mile is 1.609344 km, so 100 km gives about 62.1 miles.
		return km / 1.609344;
	}

	/** The chosen city; while none is chosen, the first city of the data. */
	private static City getCity(Context context) {
		int id = getCityId(context);
		for (City city : cities(context)) {
			if (city.getId() == id) {
				return city;
			}
		}
		// Any id without a match, including the default -1, falls back to the first city.
		return cities(context).get(0);
	}

	public static TimeZone getTimeZone(Context context) {
		return TimeZone.getTimeZone(getCity(context).getTimeZone());
	}

	public static boolean isDaylightTime(Date date, Context context) {
		return getTimeZone(context).inDaylightTime(date);
	}

	public static Locale getLocale(Context context) {
		// Takes the first of the configured locales, which can differ from the fixed
		// getFormatLocale used for times and distances.
		return context.getResources().getConfiguration().getLocales().get(0);
	}

	/** Locale of the times and distances shown, so that they read the same everywhere. */
	public static Locale getFormatLocale() {
		return Locale.ENGLISH;
	}

	// Prayer times

	/**
	 * The seven times of the calendar's day at the chosen city, in its zone: 0 fajr, 1 sunrise,
	 * 2 dhuhr, 3 asr, 4 sunset, 5 maghrib, 6 isha. The sun's position comes from the low-precision
	 * solar formulas of the astronomical almanac.
	 */
	public static ArrayList<PrayerTime> getPrayerTimes(Context context, Calendar calendar) {
		City city = getCity(context);
		TimeZone zone = TimeZone.getTimeZone(city.getTimeZone());
		Calendar day = Calendar.getInstance(zone);
		// The caller's instant is read in the city's zone, so the day is the city's date even if
		// the phone is set to another zone.
		day.setTimeInMillis(calendar.getTimeInMillis());
		int year = day.get(Calendar.YEAR);
		int month = day.get(Calendar.MONTH);
		int date = day.get(Calendar.DAY_OF_MONTH);
		day.clear();
		// The zone offset is taken at noon of that date, so on a day whose clocks change at night
		// the offset in force at midday applies.
		day.set(year, month, date, 12, 0, 0);
		// Converts milliseconds to hours: an offset of +2 h gives 7200000 / 3600000 = 2.0.
		double zoneHours = zone.getOffset(day.getTimeInMillis()) / 3600000.0;
		double[] hours = computeHours(year, month + 1, date, city.getLatitude(), city.getLongitude(),
				getCalculationMethod(context), getJuristicMethod(context), getHighLatitudeMethod(context));
		ArrayList<PrayerTime> times = new ArrayList<PrayerTime>();
		for (int i = 0; i < hours.length; i++) {
			// Local solar hours to the zone's clock
			double clock = hours[i] + zoneHours - city.getLongitude() / 15;
			// Example: a solar hour of 12.0 at longitude 45 in a +3 zone stays 12.0 on the clock,
			// because the zone and longitude shifts cancel.
			Calendar time = Calendar.getInstance(zone);
			time.clear();
			// Calendar is lenient, so the minute count rolls into hours: a clock of 5.5 is 330
			// minutes past midnight, 05:30, and a negative clock or one past 24 lands on the
			// previous or next day.
			time.set(year, month, date, 0, (int) Math.round(clock * 60), 0);
			times.add(new PrayerTime(PRAYER_KEYS[i], time));
		}
		return times;
	}

	/** The seven times in local solar hours. */
	private static double[] computeHours(int year, int month, int day, double latitude, double longitude,
			int method, int juristic, int highLatitude) {
		// The method must be 0..6, the row order of METHOD_PARAMETERS.
		double[] parameters = METHOD_PARAMETERS[method];
		// Only Makkah reads its second parameter as minutes after maghrib.
		boolean ishaByMinutes = method == AlarmConstants.MAKKAH_CALCULATION_METHOD;
		// Shifts the Julian day by longitude / 360 so the sun's position is taken for local time;
		// longitude 90 moves it back a quarter day.
		double julianDay = julianDay(year, month, day) - longitude / 360;
		// Rough first guesses in hours; the first pass evaluates the sun at these times and the
		// second pass at the first pass's results.
		double[] t = { 5, 6, 12, 13, 18, 18, 18 };
		// Each pass takes the sun's position at the times of the previous one.
		for (int pass = 0; pass < 2; pass++) {
			// A fresh array each pass, so the second pass reads only the first-pass estimates
			// through t.
			double[] p = new double[7];
			p[0] = sunAngleTime(julianDay, latitude, parameters[0], t[0], true);
			p[1] = sunAngleTime(julianDay, latitude, SUNRISE_ANGLE, t[1], true);
			p[2] = midDay(julianDay, t[2]);
			// The shadow factor is juristic + 1: 1 for Shafii, 2 for Hanafi.
			p[3] = asrTime(julianDay, latitude, juristic + 1, t[3]);
			p[4] = sunAngleTime(julianDay, latitude, SUNRISE_ANGLE, t[4], false);
			// A zero maghrib angle means maghrib is sunset itself; Jafari and Tehran use 4 and 4.5
			// degrees instead.
			p[5] = parameters[2] == 0 ? p[4] : sunAngleTime(julianDay, latitude, parameters[2], t[5], false);
			// For Makkah, isha = maghrib + 90 / 60 = maghrib + 1.5 hours.
			p[6] = ishaByMinutes ? p[5] + parameters[1] / 60 : sunAngleTime(julianDay, latitude, parameters[1], t[6], false);
			t = p;
		}
		// Where the sun does not reach an angle, or reaches it too far into the night, the time
		// is the rule's portion of the night away from sunrise or sunset.
		double night = fixHour(t[1] - t[4]);
		// The night runs from sunset to sunrise, wrapped into 0..24: a sunrise of 6.0 and a sunset
		// of 18.0 give fixHour(-12) = 12 hours. Fajr is measured back from sunrise, and isha and
		// maghrib forward from sunset.
		t[0] = adjustForHighLatitude(t[0], t[1], parameters[0], night, highLatitude, true);
		// Makkah's isha is a fixed offset from maghrib and is left as computed.
		if (!ishaByMinutes) {
			t[6] = adjustForHighLatitude(t[6], t[4], parameters[1], night, highLatitude, false);
		}
		// Maghrib needs the adjustment only when it has its own angle.
		if (parameters[2] != 0) {
			t[5] = adjustForHighLatitude(t[5], t[4], parameters[2], night, highLatitude, false);
		}
		return t;
	}

	/**
	 * Example with the angle-based rule, a 12 h night and an 18 degree fajr: portion = 12 * 18 /
	 * 60 = 3.6 h. A fajr that is NaN, or more than 3.6 h before a 6.0 sunrise, becomes 2.4.
	 */
	private static double adjustForHighLatitude(double time, double base, double angle, double night, int rule, boolean before) {
		double portion;
		if (rule == AlarmConstants.MIDNIGHT_HIGH_LATITUDE_METHOD) {
			portion = night / 2;
		} else if (rule == AlarmConstants.ONE_SEVENTH_HIGH_LATITUDE_METHOD) {
			portion = night / 7;
		} else {
			portion = night * angle / 60;
		}
		// fixHour keeps the gap positive across midnight, so an isha at 0.5 after a sunset at 20.0
		// counts as 4.5 hours.
		double difference = before ? fixHour(base - time) : fixHour(time - base);
		// sunAngleTime gives NaN when the sun never reaches the angle, and every comparison with
		// NaN is false, so NaN has to be tested on its own.
		if (Double.isNaN(time) || difference > portion) {
			return before ? base - portion : base + portion;
		}
		return time;
	}

	private static double julianDay(int year, int month, int day) {
		// January and February count as months 13 and 14 of the previous year, as the Julian day
		// formula requires.
		if (month <= 2) {
			year--;
			month += 12;
		}
		// b is the Gregorian correction: a year in the 2000s has a = 20, so b = 2 - 20 + 5 = -13.
		int a = year / 100;
		int b = 2 - a + a / 4;
		return Math.floor(365.25 * (year + 4716)) + Math.floor(30.6001 * (month + 1)) + day + b - 1524.5;
	}

	/** {declination in degrees, equation of time in hours} at the Julian day. */
	private static double[] sunPosition(double julianDay) {
		// d counts days from Julian day 2451545.0; g is the mean anomaly, q the mean longitude, l
		// the ecliptic longitude and e the obliquity.
		double d = julianDay - 2451545.0;
		double g = Math.toRadians(fixAngle(357.529 + 0.98560028 * d));
		double q = fixAngle(280.459 + 0.98564736 * d);
		double l = Math.toRadians(fixAngle(q + 1.915 * Math.sin(g) + 0.020 * Math.sin(2 * g)));
		double e = Math.toRadians(23.439 - 0.00000036 * d);
		// Right ascension in hours: the degrees from atan2 are divided by 15 and wrapped into
		// 0..24.
		double rightAscension = fixHour(Math.toDegrees(Math.atan2(Math.cos(e) * Math.sin(l), Math.cos(l))) / 15);
		double equation = q / 15 - rightAscension;
		// Wraps the equation of time into -12..12 hours, so a difference of 23.9 h across the wrap
		// becomes -0.1 h.
		equation = equation - 24 * Math.round(equation / 24);
		return new double[] { Math.toDegrees(Math.asin(Math.sin(e) * Math.sin(l))), equation };
	}

	private static double midDay(double julianDay, double time) {
		// Solar noon is 12 hours less the equation of time, taken at the estimated time of day.
		return fixHour(12 - sunPosition(julianDay + time / 24)[1]);
	}

	/** When the sun stands the angle below the horizon, before noon or after it; NaN if it never does. */
	private static double sunAngleTime(double julianDay, double latitude, double angle, double time, boolean beforeNoon) {
		// The declination is taken at the estimated time, julianDay + time / 24 days.
		double declination = Math.toRadians(sunPosition(julianDay + time / 24)[0]);
		double phi = Math.toRadians(latitude);
		// This is the cosine of the hour angle for a sun the given angle below the horizon.
		// Outside -1..1 the sun never gets there, and acos then gives NaN.
		double cosine = (-Math.sin(Math.toRadians(angle)) - Math.sin(declination) * Math.sin(phi))
				/ (Math.cos(declination) * Math.cos(phi));
		// Converts degrees of hour angle to hours at 15 degrees per hour.
		double hourAngle = Math.toDegrees(Math.acos(cosine)) / 15;
		double noon = midDay(julianDay, time);
		// Before noon the hour angle is subtracted (fajr, sunrise), and after noon it is added
		// (asr, sunset, maghrib, isha).
		return beforeNoon ? noon - hourAngle : noon + hourAngle;
	}

	/** Asr: a shadow as long as the object times the factor (1 Shafii, 2 Hanafi) plus its noon shadow. */
	private static double asrTime(double julianDay, double latitude, int factor, double time) {
		double declination = sunPosition(julianDay + time / 24)[0];
		// This is the altitude at which the shadow equals factor times the object plus the noon
		// shadow, with tan(|latitude - declination|) as that noon shadow. It is negated because
		// sunAngleTime takes angles below the horizon.
		double altitude = Math.toDegrees(Math.atan(1 / (factor + Math.tan(Math.toRadians(Math.abs(latitude - declination))))));
		return sunAngleTime(julianDay, latitude, -altitude, time, false);
	}

	private static double fixAngle(double angle) {
		// Wraps into 0..360, negatives included: -10 becomes 350.
		return angle - 360 * Math.floor(angle / 360);
	}

	private static double fixHour(double hour) {
		// The same wrap into 0..24: 25.5 becomes 1.5 and -1 becomes 23.
		return hour - 24 * Math.floor(hour / 24);
	}

	/** Whole minutes from now to each time, rounded down: a time passed seconds ago gives -1. */
	public static int[] getMinutesUntil(List<PrayerTime> times, Calendar now) {
		int[] minutes = new int[times.size()];
		for (int i = 0; i < minutes.length; i++) {
			// floorDiv rounds toward minus infinity, so 30 seconds ago gives -1 instead of the 0
			// plain division would give, and the time reads as passed.
			minutes[i] = (int) Math.floorDiv(times.get(i).getCalendar().getTimeInMillis() - now.getTimeInMillis(), 60000L);
		}
		return minutes;
	}

	/** The first shown time (0-3, 5, 6) not yet passed; 7 when all have passed. */
	public static int getNextPrayerIndex(int[] minutes) {
		// Sunset, index 4, is skipped, and the array must hold at least seven entries.
		for (int index : SHOWN_PRAYERS) {
			if (minutes[index] >= 0) {
				return index;
			}
		}
		// 7 is past every index, which tells callers that all shown times have gone.
		return 7;
	}

	/** "in 1 h 05 min" (FORMAT_TIME_LEFT) or "1 h 05 min ago" (FORMAT_TIME_AGO). */
	public static String formatMinutes(int minutes, Context context, int format) {
		// Example: 65 gives "1 h 05 min" and 45 gives "45 min"; the span becomes the argument of
		// the chosen string resource.
		String span = minutes >= 60
				? String.format(getFormatLocale(), "%d h %02d min", minutes / 60, minutes % 60)
				: String.format(getFormatLocale(), "%d min", minutes);
		return context.getString(format == AlarmConstants.FORMAT_TIME_AGO ? R.string.tiempohace : R.string.tiempofalta, span);
	}

	// Alarms

	/** The earliest of fajr, sunrise, dhuhr, asr, maghrib and isha after now, or null. */
	public static PrayerTime findNextPrayer(List<PrayerTime> times, Calendar now, Context context) {
		PrayerTime next = null;
		for (PrayerTime time : times) {
			// Sunset is excluded; among the rest the strictly earliest later time wins, and a tie
			// keeps the one first in list order.
			if (!AlarmConstants.SUNSET.equals(time.getPrayer()) && time.getCalendar().after(now)
					&& (next == null || time.getCalendar().before(next.getCalendar()))) {
				next = time;
			}
		}
		return next;
	}

	/**
	 * Arms each time with its prayer key, its "HH:mm" time and the current calculation method:
	 * through WorkManager from API 31, through AlarmManager and MyAlarmService below.
	 */
	public static void scheduleAlarms(List<PrayerTime> times, Calendar now, Context context) {
		for (PrayerTime time : times) {
			// Formatted in the time's own zone with English digits, so the clock text is the
			// city's time.
			SimpleDateFormat format = new SimpleDateFormat("HH:mm", getFormatLocale());
			format.setTimeZone(time.getCalendar().getTimeZone());
			String clock = format.format(time.getCalendar().getTime());
			int method = getCalculationMethod(context);
			long at = time.getCalendar().getTimeInMillis();
			// API 31 and above goes through WorkManager, and the initial delay is clamped at 0 so
			// a time already past runs at once.
			if (Build.VERSION.SDK_INT >= 31) {
				Data data = new Data.Builder().putString(AlarmConstants.KEY_PRAYER, time.getPrayer())
						.putString(AlarmConstants.KEY_TIME, clock).putInt(AlarmConstants.KEY_METHOD, method).build();
				OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(MyAlarmServiceWorker.class).setInputData(data)
						.setInitialDelay(Math.max(0, at - now.getTimeInMillis()), TimeUnit.MILLISECONDS).build();
				WorkManager.getInstance(context).enqueueUniqueWork(ALARM_WORK, ExistingWorkPolicy.REPLACE, request);
			} else {
				Intent intent = new Intent(context, MyAlarmService.class);
				intent.putExtra(AlarmConstants.KEY_PRAYER, time.getPrayer());
				intent.putExtra(AlarmConstants.KEY_TIME, clock);
				intent.putExtra(AlarmConstants.KEY_METHOD, method);
				int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
				// From API 26 a service started from the background must run as a foreground
				// service, hence getForegroundService there.
				PendingIntent pending = Build.VERSION.SDK_INT >= 26
						? PendingIntent.getForegroundService(context, 0, intent, flags)
						: PendingIntent.getService(context, 0, intent, flags);
				AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				// setExactAndAllowWhileIdle fires at the exact wall-clock millis even while the
				// device is idle.
				alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending);
			}
		}
	}

	// Favorites

	private static List<String> favoriteKeys(Context context) {
		String stored = prefs(context).getString("favorites", "");
		// An empty preference means no favorites; splitting an empty string would yield one empty
		// key.
		return stored.isEmpty() ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(stored.split(";")));
	}

	private static void storeFavoriteKeys(Context context, List<String> keys) {
		prefs(context).edit().putString("favorites", android.text.TextUtils.join(";", keys)).apply();
	}

	/** The favorites, in the order they were added. */
	public static ArrayList<FavoriteVerse> getFavorites(Context context) {
		ArrayList<FavoriteVerse> favorites = new ArrayList<FavoriteVerse>();
		for (String key : favoriteKeys(context)) {
			String[] parts = key.split(":");
			// Each key is "sura:verse", and the texts come through ChapterLookup, empty when they
			// do not ship.
			favorites.add(getFavoriteVerse(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), context));
		}
		return favorites;
	}

	public static boolean isFavorite(int chapter, int verse, Context context) {
		return favoriteKeys(context).contains(chapter + ":" + verse);
	}

	/** False once the free edition's limit of favorites is reached. */
	public static boolean addFavorite(int chapter, int verse, Context context) {
		List<String> keys = favoriteKeys(context);
		// An existing favorite returns true before the limit test, so re-adding one with ten
		// already stored still succeeds.
		if (keys.contains(chapter + ":" + verse)) {
			return true;
		}
		if (keys.size() >= FREE_FAVORITES_LIMIT) {
			return false;
		}
		// New keys go last, which is the order getFavorites returns.
		keys.add(chapter + ":" + verse);
		storeFavoriteKeys(context, keys);
		return true;
	}

	/** False when the verse was not a favorite. */
	public static boolean removeFavorite(int chapter, int verse, Context context) {
		List<String> keys = favoriteKeys(context);
		boolean removed = keys.remove(chapter + ":" + verse);
		// The list is written back even when nothing was removed.
		storeFavoriteKeys(context, keys);
		return removed;
	}

	public static void clearFavorites(Context context) {
		storeFavoriteKeys(context, new ArrayList<String>());
	}

	public static FavoriteVerse getFavoriteVerse(int chapter, int verse, Context context) {
		ChapterLookup.init(context.getResources(), context);
		return ChapterLookup.verse(chapter, verse);
	}

	// Text

	/** "Name chapter:verse", then the Arabic when withArabic, then the verse's English text. */
	public static String buildShareText(int chapter, int verse, boolean withArabic, Context context) {
		ChapterGroup group = ChapterLookup.find(Integer.toString(chapter), context);
		// find has already run init, so verseTexts is loaded here. text[0] is the Arabic and
		// text[1] the English, and a verse without shipped text gives only the heading line.
		String[] text = ChapterLookup.verseTexts.get(chapter + ":" + verse);
		StringBuilder share = new StringBuilder().append(group.getName()).append(' ').append(chapter).append(':').append(verse);
		if (text != null) {
			if (withArabic) {
				share.append('\n').append(text[0]);
			}
			share.append('\n').append(text[1]);
		}
		return share.toString();
	}

	public static void copyToClipboard(String text, Context context) {
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		// The app name resource becomes the clip's label.
		clipboard.setPrimaryClip(ClipData.newPlainText(context.getString(R.string.nombreAplicacion), text));
	}

	/** Styles the markup: *bold* text, and [letters] in the tajweed colour. The marks are dropped. */
	public static CharSequence formatExplanation(String text) {
		SpannableStringBuilder styled = new SpannableStringBuilder();
		int boldStart = -1;
		int colorStart = -1;
		for (char c : text.toCharArray()) {
			// Each * toggles: the first opens a bold run at the current output length and the next
			// closes it, while an unclosed run gets no span. Example: "a*b*c" becomes "abc" with b
			// bold.
			if (c == '*') {
				if (boldStart < 0) {
					boldStart = styled.length();
				} else {
					styled.setSpan(new StyleSpan(Typeface.BOLD), boldStart, styled.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					boldStart = -1;
				}
			} else if (c == '[') {
				// A new [ restarts the coloured run, and a ] with no open [ is dropped without a
				// span.
				colorStart = styled.length();
			} else if (c == ']' && colorStart >= 0) {
				styled.setSpan(new ForegroundColorSpan(TAJWEED_COLOR), colorStart, styled.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				colorStart = -1;
			} else {
				styled.append(c);
			}
		}
		return styled;
	}

	/**
	 * Reshapes the Arabic into joined forms. The [ ] marks around the tajweed letters are kept,
	 * for formatExplanation to colour, when colored; dropped otherwise.
	 */
	public static String formatArabicText(String text, boolean colored) {
		StringBuilder letters = new StringBuilder();
		List<Integer> markPositions = new ArrayList<Integer>();
		List<Character> marks = new ArrayList<Character>();
		for (char c : text.toCharArray()) {
			if (c == '[' || c == ']') {
				// Positions are counted in the text without marks, which is the text reshape sees.
				markPositions.add(letters.length());
				marks.add(c);
			} else {
				letters.append(c);
			}
		}
		// reshape keeps the length, so the recorded positions still point at the same letters.
		StringBuilder shaped = new StringBuilder(ArabicReshaper.reshape(letters.toString()));
		if (colored) {
			// Inserting from the last mark back keeps the earlier positions valid. For "[ab]c", [
			// is recorded at 0 and ] at 2; inserting ] first and then [ rebuilds "[ab]c", whereas
			// the other order would put ] one letter early.
			for (int i = marks.size() - 1; i >= 0; i--) {
				shaped.insert(markPositions.get(i).intValue(), marks.get(i).charValue());
			}
		}
		return shaped.toString();
	}

	/** Gives the view, and every TextView under it, the app's typeface, keeping bold and italic. */
	public static void applyFont(Context context, View view) {
		// Records the application context, as prefs does.
		appContext = context.getApplicationContext();
		if (view instanceof TextView) {
			TextView textView = (TextView) view;
			// A TextView with no typeface gets NORMAL; otherwise its bold or italic style carries
			// over to the serif face.
			textView.setTypeface(Typeface.SERIF, textView.getTypeface() == null ? Typeface.NORMAL : textView.getTypeface().getStyle());
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			// Containers are walked recursively, and views that are neither TextView nor ViewGroup
			// are left alone.
			for (int i = 0; i < group.getChildCount(); i++) {
				applyFont(context, group.getChildAt(i));
			}
		}
	}

	// Audio

	private static File audioFile(Context context, int sura, int ayah) {
		// Example: sura 2, ayah 5 is "002005.mp3" in the app's external files folder; the US
		// locale keeps the digits ASCII.
		return new File(context.getExternalFilesDir(null), String.format(fileLocale(), "%03d%03d.mp3", sura, ayah));
	}

	/** True when every ayah file of the sura is in the external files folder. */
	public static boolean isSuraDownloaded(int sura, Context context) {
		int count = fileCountForSura(context, sura);
		for (int ayah = 1; ayah <= count; ayah++) {
			File file = audioFile(context, sura, ayah);
			// A missing or zero-length file counts as not downloaded.
			if (!file.isFile() || file.length() <= 0) {
				return false;
			}
		}
		return true;
	}

	public static boolean isStorageReady() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No connectivity service, or no active network, reads as offline.
		NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
		return network != null && network.isConnected();
	}

	/** The addresses of every recitation file. */
	public static String[] buildUrls(String base, Context context) {
		List<String> urls = new ArrayList<String>();
		for (int sura = 1; sura <= AlarmConstants.SURA_COUNT; sura++) {
			// Goes sura by sura, so the list starts with 001001 and ends with the last sura's last
			// ayah.
			urls.addAll(Arrays.asList(buildUrls(base, sura, context)));
		}
		return urls.toArray(new String[0]);
	}

	/** The addresses of the sura's files, SSSAAA.mp3 under the base. */
	public static String[] buildUrls(String base, int sura, Context context) {
		String[] urls = new String[fileCountForSura(context, sura)];
		for (int ayah = 1; ayah <= urls.length; ayah++) {
			// The file name is appended to base directly, so base must end with the path
			// separator.
			urls[ayah - 1] = base + String.format(fileLocale(), "%03d%03d.mp3", sura, ayah);
		}
		return urls;
	}

	/** Estimated MB of the sura's files; suraIndex counts from 0. Needs the chapter data loaded. */
	public static int estimateSizeMb(int suraIndex) {
		// Example: suraIndex 0 reads ayahCounts[1]; seven ayahs give 7 * 0.25 = 1.75, which rounds
		// to 2, and any result below 1 becomes 1.
		return Math.max(1, Math.round(ChapterLookup.ayahCounts[suraIndex + 1] * AYAH_FILE_MB));
	}

	public static int fileCountForSura(Context context, int sura) {
		ChapterLookup.init(context.getResources(), context);
		// sura counts from 1, and index 0 holds 0.
		return ChapterLookup.ayahCounts[sura];
	}

	/** Locale of the numbers shown to the user. */
	public static Locale numberLocale() {
		return Locale.getDefault();
	}

	/** Locale of file names, whose digits must stay ASCII. */
	public static Locale fileLocale() {
		return Locale.US;
	}

	// Themes

	/** The themes list; for a search started on this activity, only the themes whose name holds the query. */
	public static ArrayList<ThemeItem> getThemes(Context context) {
		ChapterLookup.init(context.getResources(), context);
		// A context that is not an Activity, or an intent that is not ACTION_SEARCH, gets a copy
		// of the full list.
		Intent intent = context instanceof Activity ? ((Activity) context).getIntent() : null;
		if (intent == null || !Intent.ACTION_SEARCH.equals(intent.getAction())) {
			return new ArrayList<ThemeItem>(ChapterLookup.themes);
		}
		// The query and the names are lowercased with Locale.ROOT, so matching does not change
		// with the phone's language.
		String query = String.valueOf(intent.getStringExtra(SearchManager.QUERY)).toLowerCase(Locale.ROOT);
		ArrayList<ThemeItem> found = new ArrayList<ThemeItem>();
		for (ThemeItem theme : ChapterLookup.themes) {
			// Only themes whose code is longer than one character can be found by search.
			if (theme.getCode().length() > 1 && theme.getName().toLowerCase(Locale.ROOT).contains(query)) {
				found.add(theme);
			}
		}
		return found;
	}

	/** Stores the list position under the key and the list's index. */
	public static void savePosition(Context context, String key, int index, int position) {
		// The index is appended to the key: key "position" with index 3 is stored under
		// "position3".
		putInt(context, key + index, position);
	}

	// Edition

	/** True only when the pro edition's package is installed. */
	public static boolean isProUser(Context context) {
		try {
			context.getPackageManager().getPackageInfo(AlarmConstants.PRO_PACKAGE_NAME, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** The free edition's banner is due when an ad can be fetched. */
	public static boolean shouldShowAds(Context context) {
		return isNetworkAvailable(context);
	}

	/** Prepares the banner: starts the ad service with the app's context. */
	public static void initAds() {
		// Nothing happens until some call with a context has set appContext.
		if (appContext != null) {
			MobileAds.initialize(appContext);
		}
	}

	/** True while the phone is set to total silence (do not disturb, no interruptions). */
	public static boolean isSilenced() {
		Context context = appContext;
		// Returns false while no context has been recorded. Only INTERRUPTION_FILTER_NONE counts,
		// so priority-only or alarms-only modes read as not silenced.
		return context != null && ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
				.getCurrentInterruptionFilter() == NotificationManager.INTERRUPTION_FILTER_NONE;
	}

	/** A screen is back: the prayer notification it shows the times of is taken down. */
	public static void onScreenResumed(Context context) {
		// Records the context, then cancels the one prayer notification by its fixed id.
		appContext = context.getApplicationContext();
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(AlarmConstants.NOTIFICATION_ID);
	}
}
