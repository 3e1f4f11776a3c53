/*
 * Plays a short game session through the plug-in and prints what happens instead of asserting. It
 * makes two reservations, fires every alarm at once, lists the notifications, taps one and clears
 * it. The main looper is idled after the sends so the receiver has posted before anything is read.
 * clear runs last, so the final print shows only id 2.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.lantaro.unitylocalnotificationplugin.LocalNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Example, a stand-in for the Unity game: Unity is not rebuilt here, so this plays the part of the
 * game's scripts, and Robolectric is the Android host. Run: mvn -B -q test -Dtest=UnityGameExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {

    /** Stands for the game's Unity activity, which lies outside the game's package. */
    public static class UnityActivity extends Activity {}

    @Test
    public void play() throws Exception {
        // setup() resumes the activity so it can host the plug-in calls the way a running game
        // would.
        Activity game = Robolectric.buildActivity(UnityActivity.class).setup().get();
        LocalNotification plugin = new LocalNotification();
        long now = System.currentTimeMillis();
        plugin.reserve(game, "Stamina", "Your stamina is full again.", 90 * 60, 1);
        plugin.reserve(game, "Expedition", "Your party is back.", 2 * 60 * 60, 2);

        for (ScheduledAlarm alarm : shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // Integer division gives whole seconds: 90 * 60 = 5400 and 2 * 60 * 60 = 7200, with
            // any milliseconds that passed after now dropped.
            System.out.println("alarm goes off after " + (alarm.getTriggerAtMs() - now) / 1000 + " s");
            alarm.operation.send();
        }
        shadowOf(Looper.getMainLooper()).idle();

        ShadowNotificationManager shown = shadowOf((NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE));
        print("shown", shown);

        // Sending the content intent acts as a tap; the started Intent shows which component the
        // tap opens.
        shown.getNotification(1).contentIntent.send();
        Intent opened = shadowOf(game.getApplication()).getNextStartedActivity();
        System.out.println("tap on 1 opens " + opened.getComponent().flattenToShortString());

        plugin.clear(game, 1);
        print("left after clear(1)", shown);
    }

    private static void print(String what, ShadowNotificationManager notifications) {
        // Only ids 1 and 2 are probed, the two keys reserved above; an id whose getNotification
        // returns null is skipped.
        for (int id : new int[] {1, 2}) {
            Notification n = notifications.getNotification(id);
            if (n != null) {
                System.out.println(what + ": id " + id + ", " + n.extras.getString(Notification.EXTRA_TITLE) + ": " + n.extras.getString(Notification.EXTRA_TEXT));
            }
        }
    }
}
