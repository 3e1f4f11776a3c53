/*
 * Posts the notification when an alarm set by LocalNotification.reserve fires. onReceive reads the
 * title, message, key and target package and class from the intent extras, takes the app's
 * launcher icon as the large icon, picks the small icon, and hands them to createNotification.
 * That method builds a notification whose tap opens the named activity. The result is posted with
 * the key as its id, so LocalNotification.clear can remove it, and any failure is caught and
 * printed.
 */
package com.lantaro.unitylocalnotificationplugin;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

public class NotificationReceiver extends BroadcastReceiver {

      /**
       * Extra keys shared with LocalNotification; both sides must use the same values or the
       * extras read back as null.
       */
      public static String INTENT_EXTRA_PACKAGE_NAME = "PACKAGE_NAME";
      public static String INTENT_EXTRA_CLASS_NAME = "CLASS_NAME";
      public static String INTENT_EXTRA_MESSAGE = "MESSAGE";
      public static String INTENT_EXTRA_TITLE = "TITLE";
      public static String INTENT_EXTRA_PRIMARY_KEY = "PRIMARY_KEY";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {

            String packageName = intent.getStringExtra(INTENT_EXTRA_PACKAGE_NAME);
            String className = intent.getStringExtra(INTENT_EXTRA_CLASS_NAME);
            String title = intent.getStringExtra(INTENT_EXTRA_TITLE);
            String message = intent.getStringExtra(INTENT_EXTRA_MESSAGE);
            // A missing key falls back to id 0.
            int primaryKey = intent.getIntExtra(INTENT_EXTRA_PRIMARY_KEY,0);

            // Uses the receiving context's own package, not the package name from the extras.
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            int iconId = appInfo.icon;
            Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), iconId);

            // From Lollipop on, the small icon is the soulcrystal drawable; the large icon stays
            // the launcher icon decoded above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                iconId = R.drawable.soulcrystal;
            }
            Notification notification = createNotification(context, packageName, className, title, message, iconId, largeIcon);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(primaryKey, notification);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @SuppressWarnings("deprecation")
    private Notification createNotification(Context context, String packageName, String className, String title, String message, int icon, Bitmap largeIcon) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        Intent notificationIntent = new Intent(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationIntent.setClassName(packageName, className);

        // NEW_TASK is needed to start an activity from a receiver's context.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 and the same intent for every notification make them share one pending
        // intent that opens the same activity.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

        builder.setContentIntent(contentIntent);
        builder.setTicker(title);
        builder.setSmallIcon(icon);
        builder.setContentTitle(title);
        builder.setContentText(message);
        builder.setLargeIcon(largeIcon);
        builder.setWhen(System.currentTimeMillis());
        // Sound and lights use the system defaults, with no vibration; auto-cancel removes the
        // notification once it is tapped.
        builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
        builder.setAutoCancel(true);

        return builder.build();
    }
}
