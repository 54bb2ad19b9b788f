/*
 * Robolectric tests of PrayerTimes' daily times, calculation settings, next-prayer lookup,
 * formatting and summer-time check. Every setter stores into the application's settings, so each
 * test sets the city and later calls read it. The seven times are indexed 0 fajr, 1 sunrise, 2
 * noon, 3 asr, 4 sunset, 5 maghrib and 6 isha.
 */
package common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrayerTimesTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	/**
	 * clear() zeroes every field, milliseconds included. Months are passed 1-based and shifted to
	 * Calendar's 0-based.
	 */
	private static Calendar at(String zone, int y, int m, int d, int h, int min, int s) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone(zone));
		c.clear();
		c.set(y, m - 1, d, h, min, s);
		return c;
	}

	/** The city's seven times of the day, in minutes from midnight in its zone. */
	private long[] minutes(int cityId, String zone, int y, int m, int d) {
		PrayerTimes.setCityId(ctx, cityId);
		// Counting from the zone's midnight includes summer time: London's 04:43 BST sunrise is
		// 283.
		long midnight = at(zone, y, m, d, 0, 0, 0).getTimeInMillis();
		List<PrayerTime> times = PrayerTimes.getPrayerTimes(ctx, at(zone, y, m, d, 12, 0, 0));
		long[] minutes = new long[7];
		for (int i = 0; i < 7; i++) {
			minutes[i] = (times.get(i).getCalendar().getTimeInMillis() - midnight) / 60000;
		}
		return minutes;
	}

	@Test
	public void sunriseNoonAndSunsetMatchTheAlmanac() {
		// London 2026-06-21: sunrise 04:43, solar noon 13:02, sunset 21:21 BST
		long[] london = minutes(1, "Europe/London", 2026, 6, 21);
		assertEquals(4 * 60 + 43, london[1], 2);
		assertEquals(13 * 60 + 2, london[2], 2);
		assertEquals(21 * 60 + 21, london[4], 2);
		// Madrid 2026-01-01: 08:38, 13:18, 17:59 CET
		long[] madrid = minutes(6, "Europe/Madrid", 2026, 1, 1);
		assertEquals(8 * 60 + 38, madrid[1], 2);
		assertEquals(13 * 60 + 18, madrid[2], 2);
		assertEquals(17 * 60 + 59, madrid[4], 2);
	}

	@Test
	public void hanafiAsrIsLaterThanShafii() {
		long shafii = minutes(1, "Europe/London", 2026, 6, 21)[3];
		PrayerTimes.setJuristicMethod(ctx, AlarmConstants.HANAFI_JURISTIC_METHOD);
		assertTrue(minutes(1, "Europe/London", 2026, 6, 21)[3] > shafii + 30);
	}

	@Test
	public void osloMidsummerTakesFajrAndIshaFromTheHighLatitudeRule() {
		// No 17-18° twilight: the rule's part of the night before sunrise and after sunset
		double[][] parts = { { 0.5, 0.5 }, { 1 / 7.0, 1 / 7.0 }, { 18 / 60.0, 17 / 60.0 } };
		for (int rule = 0; rule < 3; rule++) {
			PrayerTimes.setHighLatitudeMethod(ctx, rule);
			long[] t = minutes(13, "Europe/Oslo", 2026, 6, 21);
			// Night runs from sunset to the next sunrise. For example, sunset 1364 and sunrise 234
			// give 234 + 1440 - 1364 = 310, so rule 0 puts fajr 155 minutes before sunrise.
			double night = t[1] + 1440 - t[4];
			assertEquals(t[1] - parts[rule][0] * night, t[0], 1.5);
			assertEquals(t[4] + parts[rule][1] * night, t[6], 1.5);
		}
	}

	@Test
	public void nextPrayerAndMinutesAroundMidnightAndAfterIsha() {
		PrayerTimes.setCityId(ctx, 6);
		// 23:30 UTC on 1 January is 00:30 on the 2nd in Madrid: the 2nd's times, fajr next
		Calendar now = at("UTC", 2026, 1, 1, 23, 30, 0);
		List<PrayerTime> times = PrayerTimes.getPrayerTimes(ctx, now);
		int[] left = PrayerTimes.getMinutesUntil(times, now);
		Calendar fajr = times.get(0).getCalendar();
		assertEquals(2, fajr.get(Calendar.DAY_OF_MONTH));
		assertEquals(0, PrayerTimes.getNextPrayerIndex(left));
		assertEquals(fajr.get(Calendar.HOUR_OF_DAY) * 60 + fajr.get(Calendar.MINUTE) - 30, left[0]);
		// Half a minute before maghrib (sunset, not shown, is due too) and isha, then after isha
		int[] prayer = { 5, 6, 6 }, offset = { -30, -30, 30 }, next = { 5, 6, 7 };
		for (int i = 0; i < 3; i++) {
			now.setTimeInMillis(times.get(prayer[i]).getCalendar().getTimeInMillis() + offset[i] * 1000);
			left = PrayerTimes.getMinutesUntil(times, now);
			assertEquals(next[i], PrayerTimes.getNextPrayerIndex(left));
			// Half a minute before a prayer counts as 0 left, and half a minute after isha as -1.
			// With none left, the next index is 7, one past the list.
			assertEquals(offset[i] < 0 ? 0 : -1, left[prayer[i]]);
		}
		// Minutes are padded to two digits after the hours.
		assertEquals("in 1 h 05 min", PrayerTimes.formatMinutes(65, ctx, AlarmConstants.FORMAT_TIME_LEFT));
		assertEquals("59 min ago", PrayerTimes.formatMinutes(59, ctx, AlarmConstants.FORMAT_TIME_AGO));
	}

	@Test
	public void summerTimeIsReportedWhereItHolds() {
		PrayerTimes.setCityId(ctx, 1);
		assertTrue(PrayerTimes.isDaylightTime(at("UTC", 2026, 6, 21, 12, 0, 0).getTime(), ctx));
		assertFalse(PrayerTimes.isDaylightTime(at("UTC", 2026, 1, 1, 12, 0, 0).getTime(), ctx));
		// City 16 must report no summer time in June, unlike London.
		PrayerTimes.setCityId(ctx, 16);
		assertFalse(PrayerTimes.isDaylightTime(at("UTC", 2026, 6, 21, 12, 0, 0).getTime(), ctx));
	}
}
