/*
 * Handles a prayer alarm delivered as a started-service intent whose extras carry the prayer name,
 * its time and the calculation method it was computed with. It clears earlier notifications and
 * shows a high-priority prayer notification only when that prayer's notification setting is on,
 * the stored method still matches and prayers are not silenced. On API 26 and later every run that
 * reaches the notification step enters the foreground once, with either the prayer notification or
 * a short placeholder, and leaves it at once. It then computes today's and tomorrow's times,
 * schedules an alarm for the next prayer and stops itself. The notification manager field is set
 * by onCreate and is rebuilt on demand if it is still null.
 */
package com.dalbevex.android.quran.utilidades;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;

import com.dalbevex.android.quran.CoranActivity;
import com.dalbevex.android.quran.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import common.AlarmConstants;
import androidx.core.app.NotificationCompat;
import common.PrayerTime;
import common.PrayerTimes;

public class MyAlarmService extends Service{

	/**
	 * Set by setupNotificationChannel; used for cancelAll and, below API 26, to post the prayer
	 * notification.
	 */
	private NotificationManager mNM;
	/**
	 * Only assigned on API 26 and later.
	 */
	private NotificationChannel mChannel;

	@SuppressLint("NewApi")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		// When true, no prayer notification is built, but the next alarm is still scheduled below.
		boolean error = false;
		// Becomes true only when the prayer notification already went through startForeground, so
		// the placeholder block is skipped.
		boolean foreground = false;
		
		try
		{
			// A missing extras bundle throws here and is caught, which also marks the intent as an
			// error.
			String newPrayer = intent.getExtras().getString(AlarmConstants.KEY_PRAYER);
			String newTime = intent.getExtras().getString(AlarmConstants.KEY_TIME);
			
			if(newPrayer == null || newTime == null){ error = true; }
		}
		catch(Exception e){ error = true; }
		
		if(this.mNM == null) setupNotificationChannel(this);
		
		try
		{
			// Removes the previous prayer notification before a new one is posted; failures are
			// ignored so that rescheduling still runs.
			mNM.cancelAll();
		}
		catch (Exception e)
		{
		}
		
		if(!error)
		{
			
			Intent myIntent = new Intent(getApplicationContext(), CoranActivity.class);

			boolean isAlarmEnabled = false;
			
			int currentMethod= PrayerTimes.getCalculationMethod(getApplicationContext());
			// Bundle.getInt gives 0 when the key is absent; an alarm made under another method
			// (say 3 while the setting is now 2) is not shown.
			int alarmMethod= intent.getExtras().getInt(AlarmConstants.KEY_METHOD);
			boolean isCurrentMethod= currentMethod == alarmMethod;

			myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			myIntent.setAction(Intent.ACTION_MAIN);
			myIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			
			// Passes every alarm extra on to CoranActivity.
			myIntent.putExtras(intent.getExtras());
			
			String newPrayer = intent.getExtras().getString(AlarmConstants.KEY_PRAYER);
			String newTime = intent.getExtras().getString(AlarmConstants.KEY_TIME);
			
			String preRezLabel = "";

			// If the name matches none of the six constants, the label stays empty and
			// isAlarmEnabled stays false, so no prayer notification is posted.
			if(newPrayer.compareTo(AlarmConstants.FAJR) == 0) {
				preRezLabel = getApplicationContext().getString(R.string.fajr);
				isAlarmEnabled = PrayerTimes.isFajrNotificationEnabled(getApplicationContext());
			}
			if(newPrayer.compareTo(AlarmConstants.SUNRISE) == 0) {
				preRezLabel = getApplicationContext().getString(R.string.sunrise);
				isAlarmEnabled = PrayerTimes.isSunriseNotificationEnabled(getApplicationContext());
			}
			if(newPrayer.compareTo(AlarmConstants.DHUHR) == 0) {
				preRezLabel = getApplicationContext().getString(R.string.dhuhr);
				isAlarmEnabled = PrayerTimes.isDhuhrNotificationEnabled(getApplicationContext());
			}
			if(newPrayer.compareTo(AlarmConstants.ASR) == 0) {
				preRezLabel = getApplicationContext().getString(R.string.asr);
				isAlarmEnabled = PrayerTimes.isAsrNotificationEnabled(getApplicationContext());
			}
			if(newPrayer.compareTo(AlarmConstants.MAGHRIB) == 0) {
				preRezLabel = getApplicationContext().getString(R.string.maghrib);
				isAlarmEnabled = PrayerTimes.isMaghribNotificationEnabled(getApplicationContext());
			}
			if(newPrayer.compareTo(AlarmConstants.ISHA) == 0) {
				preRezLabel = getApplicationContext().getString(R.string.isha);
				isAlarmEnabled = PrayerTimes.isIshaNotificationEnabled(getApplicationContext());
			}

			final NotificationCompat.Builder notBuild = new NotificationCompat.Builder(this,AlarmConstants.CHANNEL_ID)
					.setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.biblia))
					.setSmallIcon(R.drawable.notiquran)
					.setContentTitle(getText(R.string.nombreAplicacion))
					.setAutoCancel(true)
					.setPriority(NotificationCompat.PRIORITY_HIGH)
					.setCategory(NotificationCompat.CATEGORY_EVENT)
					.setContentText(preRezLabel+" - "+newTime);
			
			// From API 26 the channel controls lock-screen behaviour, so visibility is set only on
			// older versions.
			if (Build.VERSION.SDK_INT < 26)
			{
				notBuild.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
			}

			if(PrayerTimes.isNotificationLedEnabled(getApplicationContext()))
			{
				notBuild.setDefaults(NotificationCompat.DEFAULT_LIGHTS);
			}
			
			PendingIntent contentIntent;
			
			// The fixed request code 999 with FLAG_UPDATE_CURRENT reuses one PendingIntent and
			// replaces its extras with this alarm's.
			if (Build.VERSION.SDK_INT >= 23) { contentIntent = PendingIntent.getActivity(getApplicationContext(), 999, myIntent, PendingIntent.FLAG_IMMUTABLE| PendingIntent.FLAG_UPDATE_CURRENT); }
			else { contentIntent = PendingIntent.getActivity(getApplicationContext(), 999, myIntent, PendingIntent.FLAG_UPDATE_CURRENT); }

			notBuild.setContentIntent(contentIntent);

			if(PrayerTimes.isSilenced() || !isAlarmEnabled || !isCurrentMethod)
			{
				foreground = false;
			}
			else
			{
				if (Build.VERSION.SDK_INT < 26) {
					mNM.notify(AlarmConstants.NOTIFICATION_ID, notBuild.build());
				}
				else{
					// STOP_FOREGROUND_DETACH ends the foreground state but leaves the prayer
					// notification on screen.
					startForeground(AlarmConstants.NOTIFICATION_ID, notBuild.build());
					stopForeground(STOP_FOREGROUND_DETACH);
					foreground = true;
				}
			}


		}
		
		// Makes startForeground run on every API 26+ path, as Android requires when a service is
		// started with startForegroundService; STOP_FOREGROUND_REMOVE then removes the placeholder
		// at once.
		if(Build.VERSION.SDK_INT >= 26 && !foreground)
		{
			NotificationCompat.Builder builder;

			builder = new NotificationCompat.Builder(this, AlarmConstants.CHANNEL_ID)
					.setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.biblia))
					.setSmallIcon(R.drawable.notiquran)
					.setContentTitle(getText(R.string.nombreAplicacion))
					.setAutoCancel(true)
					.setPriority(NotificationCompat.PRIORITY_LOW)
					.setCategory(NotificationCompat.CATEGORY_EVENT)
					.setContentText("Setting prayer times...");

			startForeground(AlarmConstants.NOTIFICATION_ID, builder.build());
			stopForeground(STOP_FOREGROUND_REMOVE);
		}
	
		Date currentDate = new Date();
		// Uses the app's configured time zone, so "today" is the local day of the prayer times.
		Calendar cal= Calendar.getInstance(PrayerTimes.getTimeZone(getApplicationContext()));		
		cal.setTime(currentDate);

		ArrayList<PrayerTime> times = PrayerTimes.getPrayerTimes(getApplicationContext(), cal);
		
			Calendar calTomorrow= Calendar.getInstance(PrayerTimes.getTimeZone(this));
			calTomorrow.setTime(cal.getTime());
			// Tomorrow's times are appended so the search for the next prayer also covers the
			// following day.
			calTomorrow.add(Calendar.DAY_OF_MONTH, 1);
		
			ArrayList<PrayerTime> timesTomorrow= PrayerTimes.getPrayerTimes(this, calTomorrow);
			
			ArrayList<PrayerTime> alltimes= new ArrayList<PrayerTime>();
			alltimes.addAll(times);
			alltimes.addAll(timesTomorrow);
			
			ArrayList<PrayerTime> nextPrayers= new ArrayList<PrayerTime>();
			PrayerTime prayer= PrayerTimes.findNextPrayer(alltimes, cal, this);
			// When no next prayer is found, an empty list is passed to scheduleAlarms.
			if(prayer != null) nextPrayers.add(prayer);
			
		PrayerTimes.scheduleAlarms(nextPrayers, cal, this);
		// The work is done, so the service stops instead of staying alive until the system kills it.
		stopSelf(startId);
		
		 // After stopSelf the system is not asked to recreate this service if it is killed.
		 return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		
		super.onDestroy();

	}

	@Override
	public IBinder onBind(Intent intent) {
		

		// Returning null makes the service start-only; clients cannot bind to it.
		return null;

	}

	@Override
	public void onCreate() {
		super.onCreate();

		setupNotificationChannel(this);

	}

	@SuppressLint("NewApi")
	private void setupNotificationChannel(MyAlarmService myAlarmService) {

		// Creating a channel with an existing ID does not make a new channel, so calling this
		// again is harmless.
		mNM = (NotificationManager) myAlarmService.getSystemService(Context.NOTIFICATION_SERVICE);

		// Create the NotificationChannel, but only on API 26+
		if (Build.VERSION.SDK_INT >= 26) {
			int importance = NotificationManager.IMPORTANCE_HIGH;
			mChannel = new NotificationChannel(AlarmConstants.CHANNEL_ID, myAlarmService.getString(R.string.canalnotisnombre), importance);
			mChannel.setDescription(myAlarmService.getString(R.string.canalnotisdescri));
			mChannel.enableLights(true);

			mNM.createNotificationChannel(mChannel);
		}
	}
	
}
