/*
 * Pairs a prayer key with the Calendar of its moment; the Calendar is kept as given, so changing
 * it elsewhere changes this time.
 */
package common;

import java.util.Calendar;

/**
 * One prayer (its AlarmConstants key) at its time.
 */
public class PrayerTime {
	private final String prayer;
	private final Calendar calendar;

	public PrayerTime(String prayer, Calendar calendar) {
		this.prayer = prayer;
		this.calendar = calendar;
	}

	public String getPrayer() {
		return prayer;
	}

	public Calendar getCalendar() {
		return calendar;
	}
}
