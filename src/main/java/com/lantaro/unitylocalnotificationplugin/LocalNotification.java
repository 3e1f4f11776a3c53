/*
 * Schedules, cancels and removes local notifications for an activity. reserve packs a title, a
 * message, the activity's package and class names and a key into a broadcast for
 * NotificationReceiver, then sets a wake-up alarm that many seconds ahead. reserveCancel finds the
 * pending broadcast for a key and cancels it and its alarm, and clear removes a notification
 * already posted under that key. The key is both the PendingIntent request code and the
 * notification id, so all three calls must use the same value. Each method catches and prints any
 * Throwable instead of throwing.
 */
package com.lantaro.unitylocalnotificationplugin;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

public class LocalNotification {

    //予約登録
    //seconds=hours*60*60 + minutes*60 です
    public void reserve(Activity activity, String title, String message, int seconds, int primaryKey ) {
        try {
            // NotificationReceiver reads these extras back under the same constants to build the
            // notification and its launch intent.
            Intent intent = new Intent(activity, NotificationReceiver.class);
            intent.putExtra(NotificationReceiver.INTENT_EXTRA_PACKAGE_NAME, activity.getPackageName());
            intent.putExtra(NotificationReceiver.INTENT_EXTRA_CLASS_NAME, activity.getLocalClassName());
            intent.putExtra(NotificationReceiver.INTENT_EXTRA_TITLE, title);
            intent.putExtra(NotificationReceiver.INTENT_EXTRA_MESSAGE, message);
            intent.putExtra(NotificationReceiver.INTENT_EXTRA_PRIMARY_KEY, primaryKey);

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            // Example: 5400 seconds (1 h 30 min) sets the trigger 90 minutes after the current
            // time.
            calendar.add(Calendar.SECOND, seconds);

            // With the key as request code there is one pending broadcast per key, and
            // FLAG_UPDATE_CURRENT replaces its extras, so reserving a key again overwrites the
            // earlier title and message, and set below replaces the earlier alarm.
            PendingIntent sender = PendingIntent.getBroadcast(activity, primaryKey, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
            am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    //予約解除
    public void reserveCancel(Activity activity, int primaryKey) {
        try {
            Intent intent = new Intent(activity, NotificationReceiver.class);
            // Intent matching ignores extras, so this bare intent finds the one made by reserve;
            // FLAG_NO_CREATE yields null for an unknown key, and then nothing is cancelled.
            PendingIntent sender = PendingIntent.getBroadcast(activity, primaryKey, intent, PendingIntent.FLAG_NO_CREATE);

            if( sender != null ){
                sender.cancel();

                AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
                am.cancel(sender);
            }

        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    //指定した通知の消去
    public void clear(Activity activity,int primaryKey) {
        try {
            NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            // Removes only a shown notification with this id; a pending alarm for the key still
            // fires.
            notificationManager.cancel(primaryKey);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

}
