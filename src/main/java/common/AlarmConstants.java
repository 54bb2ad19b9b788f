/*
 * Holds the constants the other classes share: prayer keys, intent and preference keys, font and
 * swipe limits, and the index numbering of the calculation, juristic and high-latitude options. It
 * also holds the sura and recitation-file counts and the addresses that system properties can
 * override. The class has only static final fields, and its private constructor keeps it from
 * being instantiated.
 */
package common;

/**
 * Keys, limits and settings shared by the screens, the alarm service and the helpers.
 */
public final class AlarmConstants {
	private AlarmConstants() {
	}

	// Prayer keys, carried by the alarms
	public static final String FAJR = "fajr";
	/**
	 * These strings also build the preference keys "notify_" plus key, and they are the labels
	 * PrayerTimes attaches to its seven computed times in this order.
	 */
	public static final String SUNRISE = "sunrise";
	public static final String DHUHR = "dhuhr";
	public static final String ASR = "asr";
	public static final String SUNSET = "sunset";
	public static final String MAGHRIB = "maghrib";
	public static final String ISHA = "isha";

	public static final String CHANNEL_ID = "prayer_times";
	/** The prayer notification's id. */
	public static final int NOTIFICATION_ID = 999;
	/**
	 * The names under which scheduleAlarms puts the prayer key, the "HH:mm" clock text and the
	 * calculation method number into each alarm's work data or service intent.
	 */
	public static final String KEY_PRAYER = "prayer";
	public static final String KEY_TIME = "time";
	public static final String KEY_METHOD = "method";

	/**
	 * Intent extras read by VersiculosCapituloActivity: chapter and verse numbers counting from 1,
	 * and the chapter's name and translation for the heading.
	 */
	public static final String EXTRA_CHAPTER_ID = "chapter_id";
	public static final String EXTRA_VERSE_ID = "verse_id";
	public static final String EXTRA_CHAPTER_NAME = "chapter_name";
	public static final String EXTRA_CHAPTER_TRANSLATION = "chapter_translation";
	public static final String EXTRA_SCROLL_NOTIFICATIONS = "scroll_notifications";
	public static final String EXTRA_SCROLL_SENSITIVITY = "scroll_sensitivity";
	public static final String EXTRA_SEARCH_MODE = "search_mode";
	public static final String KEY_THEME = "theme";
	public static final String KEY_POSITION = "position";
	public static final String KEY_FIRST_VISIBLE = "first_visible";
	public static final String KEY_TOP_OFFSET = "top_offset";
	public static final String PREF_SCROLL_POSITION = "scroll_position";

	// Font sizes, in sp
	public static final int MIN_FONT_SIZE = 10;
	/**
	 * increaseFontSize and decreaseFontSize refuse any step that would leave 10..40 sp; 18 is
	 * returned while no size is stored.
	 */
	public static final int MAX_FONT_SIZE = 40;
	public static final int DEFAULT_FONT_SIZE = 18;
	public static final int ARABIC_FONT_SIZE_EXTRA = 8;

	/**
	 * Values stored by setSwipeSensitivity; MEDIUM is returned while none is stored.
	 */
	public static final float SENSITIVITY_HIGH = 0.5f;
	public static final float SENSITIVITY_MEDIUM = 1.0f;
	public static final float SENSITIVITY_LOW = 2.0f;
	public static final float SENSITIVITY_OFF = 0f;

	// Calculation methods, in the order of the settings spinner
	public static final int JAFARI_CALCULATION_METHOD = 0;
	/**
	 * These numbers index the rows of PrayerTimes.METHOD_PARAMETERS, so the order here and there
	 * must match; FIRST and LAST bound the valid range.
	 */
	public static final int KARACHI_CALCULATION_METHOD = 1;
	public static final int ISNA_CALCULATION_METHOD = 2;
	public static final int MWL_CALCULATION_METHOD = 3;
	public static final int MAKKAH_CALCULATION_METHOD = 4;
	public static final int EGYPT_CALCULATION_METHOD = 5;
	public static final int TEHRAN_CALCULATION_METHOD = 6;
	public static final int FIRST_CALCULATION_METHOD = JAFARI_CALCULATION_METHOD;
	public static final int LAST_CALCULATION_METHOD = TEHRAN_CALCULATION_METHOD;

	/**
	 * computeHours adds 1 to this number to get the asr shadow factor: Shafii 0 gives 1, Hanafi 1
	 * gives 2.
	 */
	public static final int SHAFII_JURISTIC_METHOD = 0;
	public static final int HANAFI_JURISTIC_METHOD = 1;
	public static final int FIRST_JURISTIC_METHOD = SHAFII_JURISTIC_METHOD;
	public static final int LAST_JURISTIC_METHOD = HANAFI_JURISTIC_METHOD;

	/**
	 * Rules for adjustForHighLatitude: midnight allows half the night, one-seventh a seventh, and
	 * angle-based the angle divided by 60 of it.
	 */
	public static final int MIDNIGHT_HIGH_LATITUDE_METHOD = 0;
	public static final int ONE_SEVENTH_HIGH_LATITUDE_METHOD = 1;
	public static final int ANGLE_BASED_HIGH_LATITUDE_METHOD = 2;
	public static final int FIRST_HIGH_LATITUDE_METHOD = MIDNIGHT_HIGH_LATITUDE_METHOD;
	public static final int LAST_HIGH_LATITUDE_METHOD = ANGLE_BASED_HIGH_LATITUDE_METHOD;

	/** Stored city id while no city has been chosen. */
	public static final int DEFAULT_CITY_ID = -1;
	/**
	 * SURA_COUNT sizes ChapterLookup's ayah-count table, which has one extra slot so that suras
	 * index it from 1, and it bounds the loop in PrayerTimes.buildUrls.
	 */
	public static final int SURA_COUNT = 114;
	/** One recitation file per ayah. */
	public static final int TOTAL_FILE_COUNT = 6236;

	/**
	 * Selects the string resource that formatMinutes wraps the span in.
	 */
	public static final int FORMAT_TIME_LEFT = 0;
	public static final int FORMAT_TIME_AGO = 1;

	public static final long LOCATION_TIMEOUT = 15000;
	/** Kilometres. */
	public static final double NEARBY_MAX_DISTANCE = 100;
	public static final int NEARBY_MAX_CITIES = 10;

	/**
	 * isProUser reports the pro edition as present when a package of this name is installed.
	 */
	public static final String PRO_PACKAGE_NAME = "com.dalbevex.android.quranpro";
	public static final int POPUP_OFFSET_X = 0;

	// Settings: each a Java system property, the real address by default
	public static final String LOCATION_URL = System.getProperty("quran.location.url", "http://ip-api.com/json");
	/**
	 * Like LOCATION_URL, each address is read once, when the class is first initialised, so a
	 * property set afterwards changes nothing.
	 */
	public static final String BASE_URL = System.getProperty("quran.audio.url", "https://everyayah.com/data/Alafasy_128kbps/");
	public static final String BASE_URL_LEGACY = System.getProperty("quran.audio.legacy.url", "http://everyayah.com/data/Alafasy_128kbps/");

	public static final String AD_UNIT_ID = "ca-app-pub-3940256099942544/9214589741";
	public static final int AD_HEIGHT_OFFSET = 4;
	public static final boolean TEST_ADS = false;
	public static final String TEST_DEVICE_ID = "";
}
