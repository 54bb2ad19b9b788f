/*
 * Checks the prayer-time part of the settings screen under Robolectric. Choosing a country and
 * city stores the city and shows its clock, region, coordinates and prayer times for today or
 * tomorrow. Expected times are recomputed through PrayerTimes.getPrayerTimes and compared by
 * HH:mm. The method spinners change the times and are restored on the next start. The first start
 * shows a toast and scrolls to notifications, and intent extras scroll to given sections.
 */
package com.dalbevex.android.quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import common.AlarmConstants;
import common.PrayerTime;
import common.PrayerTimes;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AjustesPrayerTimesTest {
	/**
	 * The six labels, in on-screen order.
	 */
	private static final int[] LABELS = { R.id.horaFajr, R.id.horaSunrise, R.id.horaDhuhr, R.id.horaAsr, R.id.horaMaghrib, R.id.horaIsha };
	/**
	 * Maps each label to its index in the getPrayerTimes list. Index 4 is never shown, and isha is
	 * index 6.
	 */
	private static final int[] SHOWN = { 0, 1, 2, 3, 5, 6 };
	/**
	 * The application context is shared with the activities, so values they store are visible
	 * here.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		WorkManagerTestInitHelper.initializeTestWorkManager(ctx, new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
	}

	private AjustesActivity open(String extra) {
		Intent intent = new Intent(ctx, AjustesActivity.class);
		if (extra != null) {
			// An extra is only ever put as true; a null name opens the screen plainly.
			intent.putExtra(extra, true);
		}
		AjustesActivity screen = Robolectric.buildActivity(AjustesActivity.class, intent).setup().get();
		// Idles the looper so posted work, such as scrolling and toasts, runs before the caller
		// inspects the screen.
		ShadowLooper.idleMainLooper();
		return screen;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void choose(Activity a, int spinner, String item) {
		Spinner s = a.findViewById(spinner);
		for (int i = 0; i < s.getCount(); i++) {
			// Every match is selected, so the last matching item wins, and the selection is left
			// unchanged if nothing matches.
			if (s.getItemAtPosition(i).toString().equals(item)) {
				s.setSelection(i);
			}
		}
	}

	/** Each label starts with the stored city's time, by the stored methods, today or tomorrow. */
	private List<PrayerTime> assertShowsTimes(Activity a, int days) {
		// The day is taken in the stored city's time zone so that "today" agrees with the screen.
		// Passing days = 1 gives tomorrow.
		Calendar day = Calendar.getInstance(PrayerTimes.getTimeZone(ctx));
		day.add(Calendar.DAY_OF_MONTH, days);
		List<PrayerTime> times = PrayerTimes.getPrayerTimes(ctx, day);
		SimpleDateFormat hm = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
		hm.setTimeZone(day.getTimeZone());
		for (int i = 0; i < 6; i++) {
			// Only the first five characters are compared, because a label may carry a suffix
			// after the time.
			assertEquals(hm.format(times.get(SHOWN[i]).getCalendar().getTime()), text(a, LABELS[i]).substring(0, 5));
		}
		return times;
	}

	/** Madrid's date and time as the screen shows them, with " (DST)" in summer time. */
	private static String madridClock(Date at) {
		DateFormat f = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("Europe/Madrid"));
		// Date and time are formatted in US style for Europe/Madrid, with " (DST)" appended during
		// summer time.
		return f.format(at) + (f.getTimeZone().inDaylightTime(at) ? " (DST)" : "");
	}

	@Test
	public void choosingACountryAndACityShowsItsTimesTodayAndTomorrow() {
		AjustesActivity a = open(null);
		choose(a, R.id.spinnerPais, "Spain");
		Spinner cities = a.findViewById(R.id.spinnerCiudad);
		// Spain offers seven cities, alphabetically from Barcelona to Toledo.
		assertEquals(7, cities.getCount());
		assertEquals("Barcelona", cities.getItemAtPosition(0).toString());
		assertEquals("Toledo", cities.getItemAtPosition(6).toString());
		Date before = new Date();
		choose(a, R.id.spinnerCiudad, "Madrid");
		String shown = text(a, R.id.textViewFechaHoraCiudadElegida);
		// The minute may change between choosing the city and reading the label, so the clock from
		// before or after is accepted.
		assertTrue(shown, shown.equals(madridClock(before)) || shown.equals(madridClock(new Date())));
		// Madrid is stored as city id 6.
		assertEquals(6, PrayerTimes.getCityId(ctx));
		assertEquals("Community of Madrid", text(a, R.id.textViewRegionCiudadElegida));
		assertEquals("40.4168, -3.7038", text(a, R.id.textViewCoordenadasCiudadElegida));
		List<PrayerTime> today = assertShowsTimes(a, 0);
		// The next prayer carries the time left; once all have passed, isha the time since it
		int next = PrayerTimes.getNextPrayerIndex(PrayerTimes.getMinutesUntil(today, Calendar.getInstance()));
		for (int i = 0; i < 6; i++) {
			// Only the next prayer's label has the "in [h] min" suffix.
			assertEquals(SHOWN[i] == next, text(a, LABELS[i]).matches("..:.. in (\\d+ h )?\\d+ min"));
		}
		// An index of 7 means every prayer today has passed, and only then does isha end with "
		// ago".
		assertEquals(next == 7, text(a, R.id.horaIsha).endsWith(" ago"));
		a.findViewById(R.id.radioVerManana).performClick();
		List<PrayerTime> tomorrow = assertShowsTimes(a, 1);
		// Tomorrow's fajr with the time left to it
		int left = (int) ((tomorrow.get(0).getCalendar().getTimeInMillis() - System.currentTimeMillis()) / 60000);
		String fajr = text(a, R.id.horaFajr);
		assertTrue(fajr, fajr.endsWith(PrayerTimes.formatMinutes(left, ctx, 0)) || fajr.endsWith(PrayerTimes.formatMinutes(left + 1, ctx, 0)));
	}

	@Test
	public void methodSpinnersRecomputeTheTimesAndAreKeptForTheNextStart() {
		AjustesActivity a = open(null);
		String shafii = text(a, R.id.horaAsr).substring(0, 5);
		int[] spinners = { R.id.spinnerMetCal, R.id.spinnerMetJur, R.id.spinnerMetHighLat };
		int[] chosen = { 4, 1, 0 }; // Makkah, Hanafi, midnight
		for (int i = 0; i < 3; i++) {
			((Spinner) a.findViewById(spinners[i])).setSelection(chosen[i]);
			assertShowsTimes(a, 0);
		}
		// The Makkah method adds the isharamadan note to the isha label.
		assertTrue(text(a, R.id.horaIsha).endsWith(" (" + ctx.getString(R.string.isharamadan) + ")"));
		// Comparing "HH:mm" strings orders times correctly because they are zero-padded 24-hour
		// values. Hanafi asr comes later than the time shown before the change.
		assertTrue(text(a, R.id.horaAsr).substring(0, 5).compareTo(shafii) > 0);
		AjustesActivity again = open(null);
		for (int i = 0; i < 3; i++) {
			assertEquals(chosen[i], ((Spinner) again.findViewById(spinners[i])).getSelectedItemPosition());
		}
		assertShowsTimes(again, 0);
	}

	private static int scrollY(Activity a) {
		return ((ScrollView) a.findViewById(R.id.layoutMedioAjustes)).getScrollY();
	}

	@Test
	public void firstStartToastsAndScrollsToNotificationsAndTheExtrasScrollToTheirSections() {
		AjustesActivity first = open(null);
		assertEquals(ctx.getString(R.string.notificationfirsttime), ShadowToast.getTextOfLatestToast());
		int notifications = scrollY(first);
		int sensitivity = first.findViewById(R.id.linearLayoutSensibilidadSwipeAjustes).getTop();
		// The first start scrolls below the sensitivity section but not past the notifications
		// heading.
		assertTrue(notifications > sensitivity && notifications <= first.findViewById(R.id.textViewNotisCaps).getTop());
		// A second start does not scroll, so the first-start state has been stored.
		assertEquals(0, scrollY(open(null)));
		assertEquals(sensitivity, scrollY(open(AlarmConstants.EXTRA_SCROLL_SENSITIVITY)));
		assertEquals(notifications, scrollY(open(AlarmConstants.EXTRA_SCROLL_NOTIFICATIONS)));
		// Only the first of the four starts showed the toast.
		assertEquals(1, ShadowToast.shownToastCount());
	}
}
