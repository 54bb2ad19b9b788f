/*
 * Tests both routes of the prayer notification chain: a WorkManager job run by
 * MyAlarmServiceWorker and an AlarmManager pending intent to MyAlarmService. Each case arms a
 * known prayer two days ahead, fires it by the chosen route, checks what was posted, and then uses
 * assertArmsNext to check that the next real prayer after now was armed on the same route.
 * WorkManager runs synchronously. The service tests force Build.VERSION.SDK_INT to cover both the
 * pre-26 lights branch and the notification channel branch.
 */
package com.dalbevex.android.quran;

import static common.AlarmConstants.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.CheckBox;

import androidx.work.Configuration;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.dalbevex.android.quran.utilidades.MyAlarmService;
import com.dalbevex.android.quran.utilidades.MyAlarmServiceWorker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import common.PrayerTime;
import common.PrayerTimes;

@RunWith(RobolectricTestRunner.class)
public class PrayerNotificationsTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	private final NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
	private final AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);

	@Before
	public void setUp() {
		WorkManagerTestInitHelper.initializeTestWorkManager(ctx, new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
		// City and method feed getPrayerTimes, which assertArmsNext uses to work out the expected
		// next prayer; enabling Asr gives postsAndArmsTheNext a prayer that posts.
		PrayerTimes.setCityId(ctx, 21);
		PrayerTimes.setCalculationMethod(ctx, EGYPT_CALCULATION_METHOD);
		PrayerTimes.setAsrNotificationEnabled(ctx, true);
	}

	@Test
	public void tickingAPrayerArmsTheNextPrayer() throws Exception {
		AjustesActivity settings = Robolectric.buildActivity(AjustesActivity.class, new Intent(ctx, AjustesActivity.class)).setup().get();
		// spec() throws unless some prayer_alarm work is already enqueued, so setting up the
		// settings screen must have armed one; a different id after ticking Fajr means that work
		// was replaced.
		String before = spec().id;
		((CheckBox) settings.findViewById(R.id.checkBoxFajr)).performClick();
		assertTrue(PrayerTimes.isFajrNotificationEnabled(ctx));
		assertNotEquals(before, spec().id);
		assertArmsNext(false);
	}

	@Test
	public void workerPostsTheEnabledPrayerAndArmsTheNext() throws Exception {
		postsAndArmsTheNext(false);
	}

	@Test
	public void workerPostsNothingForADisabledPrayerAStaleMethodOrMissingData() throws Exception {
		postsNothingAndArmsTheNext(false);
	}

	@Test
	public void servicePostsTheEnabledPrayerAndArmsTheNext() throws Exception {
		try {
			for (int sdk : new int[] { 24, 30 }) {
				// SDK 24 takes the DEFAULT_LIGHTS branch and a plain service PendingIntent; SDK 30
				// takes the channel branch and a foreground one, as alarm() checks.
				ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
				postsAndArmsTheNext(true);
			}
		} finally {
			// SDK_INT is a static field, so it is set to 35 in finally even when an assertion
			// fails.
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
		}
	}

	@Test
	public void servicePostsNothingForADisabledPrayerAStaleMethodOrMissingData() throws Exception {
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
		try {
			postsNothingAndArmsTheNext(true);
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
		}
	}

	private void postsAndArmsTheNext(boolean service) throws Exception {
		Calendar at = arm(ASR);
		fire(service, true);
		List<Notification> posted = shadowOf(nm).getAllNotifications();
		assertEquals(1, posted.size());
		Notification n = posted.get(0);
		// %tR gives the 24-hour hour and minute, so an Asr at 17:05 must read "Asr - 17:05".
		assertEquals("Asr - " + String.format(Locale.US, "%tR", at), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		if (Build.VERSION.SDK_INT < 26) {
			assertEquals(Notification.DEFAULT_LIGHTS, n.defaults & Notification.DEFAULT_LIGHTS);
		} else {
			assertEquals(CHANNEL_ID, n.getChannelId());
			assertNotNull(nm.getNotificationChannel(CHANNEL_ID));
		}
		// A tap opens CoranActivity with the prayer and method that were armed.
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(CoranActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals(ASR, tap.getStringExtra(KEY_PRAYER));
		assertEquals(EGYPT_CALCULATION_METHOD, tap.getIntExtra(KEY_METHOD, -1));
		assertArmsNext(service);
	}

	private void postsNothingAndArmsTheNext(boolean service) throws Exception {
		// Three silent cases run in turn, each arming again first: Dhuhr as the disabled prayer;
		// Asr after the method changes from Egypt to MWL, so the armed method is out of date; and
		// an alarm carrying no data.
		arm(DHUHR);
		fire(service, true);
		assertNothingPostedAndArmsNext(service);
		arm(ASR);
		PrayerTimes.setCalculationMethod(ctx, MWL_CALCULATION_METHOD);
		fire(service, true);
		assertNothingPostedAndArmsNext(service);
		arm(ASR);
		fire(service, false);
		assertNothingPostedAndArmsNext(service);
	}

	private void assertNothingPostedAndArmsNext(boolean service) throws Exception {
		// Counts are not cleared between the three cases, so the count must still be 0 after each
		// one.
		assertEquals(0, shadowOf(nm).getAllNotifications().size());
		assertArmsNext(service);
	}

	/** Arms the prayer two days ahead, later than any next prayer. */
	private Calendar arm(String prayer) {
		Calendar at = Calendar.getInstance(PrayerTimes.getTimeZone(ctx));
		at.add(Calendar.DAY_OF_MONTH, 2);
		// Two days out, the armed time cannot be mistaken for the next real prayer, which comes
		// from today's or tomorrow's times, so assertArmsNext can tell that the chain armed again.
		PrayerTimes.scheduleAlarms(Collections.singletonList(new PrayerTime(prayer, at)), Calendar.getInstance(), ctx);
		return at;
	}

	/** Fires the armed alarm as AlarmManager or WorkManager does, or one without data. */
	private void fire(boolean service, boolean withData) throws Exception {
		if (service) {
			// With data, the service gets the intent saved in the armed PendingIntent; without
			// data, it gets a bare intent. startCommand runs onStartCommand directly instead of
			// waiting for the alarm.
			Intent alarm = withData ? shadowOf(alarm().operation).getSavedIntent() : new Intent(ctx, MyAlarmService.class);
			Robolectric.buildService(MyAlarmService.class, alarm).create().startCommand(0, 1);
		} else if (withData) {
			// Marking the armed work's initial delay as met makes the synchronous executor run it
			// at once.
			WorkManagerTestInitHelper.getTestDriver(ctx).setInitialDelayMet(java.util.UUID.fromString(spec().id));
		} else {
			// A new request with no input data; get() blocks until it has been enqueued.
			WorkManager.getInstance(ctx).enqueue(OneTimeWorkRequest.from(MyAlarmServiceWorker.class)).getResult().get();
		}
	}

	private ScheduledAlarm alarm() {
		ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
		// A foreground-service PendingIntent is expected exactly on SDK 26 and above.
		assertEquals(Build.VERSION.SDK_INT >= 26, shadowOf(alarm.operation).isForegroundService());
		return alarm;
	}

	private WorkSpec spec() throws Exception {
		for (WorkInfo info : WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("prayer_alarm").get()) {
			if (info.getState() == WorkInfo.State.ENQUEUED) {
				// WorkInfo does not expose input or timing, so the WorkSpec is read from
				// WorkManager's own database.
				return WorkManagerImpl.getInstance(ctx).getWorkDatabase().workSpecDao().getWorkSpec(info.getId().toString());
			}
		}
		throw new AssertionError("no alarm armed");
	}

	/** The armed alarm carries the first prayer after now, its time and the current method. */
	private void assertArmsNext(boolean service) throws Exception {
		Calendar now = Calendar.getInstance(PrayerTimes.getTimeZone(ctx)), tomorrow = (Calendar) now.clone();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		// Tomorrow's times are added so that a run after the day's last prayer still finds a next
		// one; sunset is skipped because it is not counted as a prayer to arm.
		List<PrayerTime> times = PrayerTimes.getPrayerTimes(ctx, now);
		times.addAll(PrayerTimes.getPrayerTimes(ctx, tomorrow));
		PrayerTime next = null;
		for (PrayerTime time : times) {
			if (next == null && !SUNSET.equals(time.getPrayer()) && time.getCalendar().after(now)) {
				next = time;
			}
		}
		String[] armed;
		long at;
		if (service) {
			ScheduledAlarm alarm = alarm();
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			// The method is compared as text, with -1 for a missing extra, so all three values fit
			// one array comparison.
			armed = new String[] { intent.getStringExtra(KEY_PRAYER), intent.getStringExtra(KEY_TIME), "" + intent.getIntExtra(KEY_METHOD, -1) };
			at = alarm.getTriggerAtMs();
		} else {
			WorkSpec spec = spec();
			armed = new String[] { spec.input.getString(KEY_PRAYER), spec.input.getString(KEY_TIME), "" + spec.input.getInt(KEY_METHOD, -1) };
			// WorkManager keeps no trigger time, so it is taken as the enqueue time plus the
			// initial delay.
			at = spec.lastEnqueueTime + spec.initialDelay;
		}
		assertArrayEquals(new String[] { next.getPrayer(), String.format(Locale.US, "%tR", next.getCalendar()),
				"" + PrayerTimes.getCalculationMethod(ctx) }, armed);
		// The armed time text keeps only hours and minutes, and the trigger may differ from the
		// recomputed time by up to one minute.
		assertEquals(next.getCalendar().getTimeInMillis(), at, 60000);
	}
}
