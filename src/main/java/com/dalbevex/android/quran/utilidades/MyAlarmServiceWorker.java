/*
 * Does the same work as the alarm service but as a WorkManager worker: it reads the prayer name,
 * time and calculation method from the work input Data. doWork sets up the notification channel
 * and then runs showPrayerAlarm, which clears notifications and posts a high-priority prayer
 * notification only when the prayer is enabled, the method still matches and prayers are not
 * silenced. No foreground state is used; when the prayer notification is not shown, a low-priority
 * placeholder is posted and then cleared. Finally it computes today's and tomorrow's prayer times
 * and schedules an alarm for the next prayer. The manager, context and input fields are filled
 * once per worker instance and used by both private methods.
 */
package com.dalbevex.android.quran.utilidades;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.dalbevex.android.quran.CoranActivity;
import com.dalbevex.android.quran.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import common.AlarmConstants;
import androidx.work.Data;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import common.PrayerTime;
import common.PrayerTimes;

public class MyAlarmServiceWorker extends Worker {

    /**
     * Assigned by setupNotificationChannel and used only for cancelAll.
     */
    private NotificationManager notificationManager;
    private NotificationChannel notificationChannel;
    /**
     * Context handed to the constructor; used for notifications, resources and scheduling.
     */
    private Context appContext;
    /**
     * Input Data taken once from the WorkerParameters.
     */
    private Data inputData;

    public MyAlarmServiceWorker(
            Context context,
            WorkerParameters params) {
        super(context, params);
        this.appContext = context;
        this.inputData = params.getInputData();
    }

    /**
     * Returns success whenever showPrayerAlarm ends normally, whether or not a notification was
     * shown.
     */
    @Override
    public Result doWork() {

        // Initialize notification channel
        setupNotificationChannel(appContext);

        // Show prayer alarm
        showPrayerAlarm();

        return Result.success();
    }

    /**
     * Builds the high-importance channel on API 26+; the system ignores a repeat creation with the
     * same ID.
     */
    private void setupNotificationChannel(Context context) {
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            notificationChannel = new NotificationChannel(
                    AlarmConstants.CHANNEL_ID,
                    context.getString(R.string.canalnotisnombre),
                    importance
            );
            notificationChannel.setDescription(context.getString(R.string.canalnotisdescri));
            notificationChannel.enableLights(true);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    private void showPrayerAlarm() {
        // Set when the prayer, time or method is missing; the notification is skipped but
        // rescheduling still runs.
        boolean error = false;
        // Here it only records that the prayer notification was posted, so the placeholder block
        // is skipped.
        boolean foreground = false;

        try {
            String newPrayer = inputData.getString(AlarmConstants.KEY_PRAYER);
            String newTime = inputData.getString(AlarmConstants.KEY_TIME);
            // -1 marks a missing method, so input without a method counts as an error.
            int method = inputData.getInt(AlarmConstants.KEY_METHOD, -1);

            if (newPrayer == null || newTime == null || method == -1) {
                error = true;
            }
        } catch (Exception e) {
            error = true;
        }

        // Keeps cancelAll below from failing if this method runs without doWork having set up the
        // manager first.
        if (notificationManager == null) {
            setupNotificationChannel(appContext);
        }

        try {
            // Clears the previous prayer notification; errors are ignored so scheduling continues.
            notificationManager.cancelAll();
        } catch (Exception e) {
        }

        if (!error) {
            Intent myIntent = new Intent(getApplicationContext(), CoranActivity.class);

            boolean isAlarmEnabled = false;

            int currentMethod = PrayerTimes.getCalculationMethod(getApplicationContext());
            int alarmMethod = inputData.getInt(AlarmConstants.KEY_METHOD, -1);
            // An alarm computed under a different calculation method than the current setting is
            // not shown.
            boolean isCurrentMethod = (currentMethod == alarmMethod);

            myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            myIntent.setAction(Intent.ACTION_MAIN);
            myIntent.addCategory(Intent.CATEGORY_LAUNCHER);

            // Fetch necessary data from inputData:
            String newPrayer = inputData.getString(AlarmConstants.KEY_PRAYER);
            String newTime = inputData.getString(AlarmConstants.KEY_TIME);
            int method = inputData.getInt(AlarmConstants.KEY_METHOD, -1);  // Return -1 if the value does not exist

            // Pass the alarm data on to the activity
            Bundle bundle = new Bundle();
            bundle.putString(AlarmConstants.KEY_PRAYER, newPrayer);
            bundle.putString(AlarmConstants.KEY_TIME, newTime);
            bundle.putInt(AlarmConstants.KEY_METHOD, method);
            myIntent.putExtras(bundle);

            String preRezLabel = "";

            // A name matching none of the six constants leaves the label empty and isAlarmEnabled
            // false, so only the placeholder path runs.
            if (newPrayer.compareTo(AlarmConstants.FAJR) == 0) {
                preRezLabel = getApplicationContext().getString(R.string.fajr);
                isAlarmEnabled = PrayerTimes.isFajrNotificationEnabled(getApplicationContext());
            }
            if (newPrayer.compareTo(AlarmConstants.SUNRISE) == 0) {
                preRezLabel = getApplicationContext().getString(R.string.sunrise);
                isAlarmEnabled = PrayerTimes.isSunriseNotificationEnabled(getApplicationContext());
            }
            if (newPrayer.compareTo(AlarmConstants.DHUHR) == 0) {
                preRezLabel = getApplicationContext().getString(R.string.dhuhr);
                isAlarmEnabled = PrayerTimes.isDhuhrNotificationEnabled(getApplicationContext());
            }
            if (newPrayer.compareTo(AlarmConstants.ASR) == 0) {
                preRezLabel = getApplicationContext().getString(R.string.asr);
                isAlarmEnabled = PrayerTimes.isAsrNotificationEnabled(getApplicationContext());
            }
            if (newPrayer.compareTo(AlarmConstants.MAGHRIB) == 0) {
                preRezLabel = getApplicationContext().getString(R.string.maghrib);
                isAlarmEnabled = PrayerTimes.isMaghribNotificationEnabled(getApplicationContext());
            }
            if (newPrayer.compareTo(AlarmConstants.ISHA) == 0) {
                preRezLabel = getApplicationContext().getString(R.string.isha);
                isAlarmEnabled = PrayerTimes.isIshaNotificationEnabled(getApplicationContext());
            }

                final NotificationCompat.Builder notBuild =
                    new NotificationCompat.Builder(appContext, AlarmConstants.CHANNEL_ID)
                            .setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.biblia))
                            .setSmallIcon(R.drawable.notiquran)
                            .setContentTitle(appContext.getText(R.string.nombreAplicacion))
                            .setAutoCancel(true)
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setCategory(NotificationCompat.CATEGORY_EVENT)
                            .setContentText(preRezLabel + " - " + newTime);


            // LED lights are added only when the user setting enables them.
            if (PrayerTimes.isNotificationLedEnabled(getApplicationContext())) {
                notBuild.setDefaults(NotificationCompat.DEFAULT_LIGHTS);
            }

            PendingIntent contentIntent;

            // Request code 999 with FLAG_UPDATE_CURRENT keeps a single PendingIntent whose extras
            // are replaced by this alarm's; FLAG_IMMUTABLE is set on every version here.
            contentIntent = PendingIntent.getActivity(
                    getApplicationContext(),
                    999,
                    myIntent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
            );

            notBuild.setContentIntent(contentIntent);

            // All three checks must pass: not silenced, the prayer's setting on, and the method
            // unchanged.
            if (PrayerTimes.isSilenced() || !isAlarmEnabled || !isCurrentMethod) {
                foreground = false;
            } else {
                NotificationManagerCompat.from(appContext).notify(AlarmConstants.NOTIFICATION_ID, notBuild.build());
                foreground = true;
            }
        }

        // Runs on error and on skipped alarms; the placeholder is posted and then removed by
        // cancelAll together with any other notification of the app.
        if(!foreground){
                NotificationCompat.Builder builder;

                builder = new NotificationCompat.Builder(appContext, AlarmConstants.CHANNEL_ID)
                        .setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.biblia))
                        .setSmallIcon(R.drawable.notiquran)
                        .setContentTitle(appContext.getText(R.string.nombreAplicacion))
                        .setAutoCancel(true)
                        .setPriority(NotificationCompat.PRIORITY_LOW)
                        .setCategory(NotificationCompat.CATEGORY_EVENT)
                        .setContentText("Setting prayer times...");

                NotificationManagerCompat.from(appContext).notify(AlarmConstants.NOTIFICATION_ID, builder.build());
                NotificationManagerCompat.from(appContext).cancelAll();

            }

        Date currentDate = new Date();
        // Times are computed in the app's configured time zone.
        Calendar cal = Calendar.getInstance(PrayerTimes.getTimeZone(getApplicationContext()));
        cal.setTime(currentDate);

        ArrayList<PrayerTime> times = PrayerTimes.getPrayerTimes(getApplicationContext(), cal);

        Calendar calTomorrow= Calendar.getInstance(PrayerTimes.getTimeZone(appContext));
        calTomorrow.setTime(cal.getTime());
        // Tomorrow is added so the next-prayer search also covers the following day.
        calTomorrow.add(Calendar.DAY_OF_MONTH, 1);

        ArrayList<PrayerTime> timesTomorrow= PrayerTimes.getPrayerTimes(appContext, calTomorrow);

        ArrayList<PrayerTime> alltimes= new ArrayList<PrayerTime>();
        alltimes.addAll(times);
        alltimes.addAll(timesTomorrow);

        ArrayList<PrayerTime> nextPrayers= new ArrayList<PrayerTime>();
        PrayerTime prayer= PrayerTimes.findNextPrayer(alltimes, cal, appContext);
        // A null result leaves the list empty, and that empty list is still passed to
        // scheduleAlarms.
        if(prayer != null) nextPrayers.add(prayer);

        // Only one prayer, at most, is passed for scheduling on each run.
        PrayerTimes.scheduleAlarms(nextPrayers, cal, appContext);

    }
}
