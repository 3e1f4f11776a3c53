/*
 * Drives LocalNotification the way the game would and checks what reaches Robolectric's shadow
 * AlarmManager and NotificationManager. setUp builds a resumed activity and takes shadows of both
 * system services from it. reserve is checked through the saved broadcast Intent of the scheduled
 * alarm. fireAlarms then sends those alarms and idles the main looper so NotificationReceiver
 * posts. clear, reserveCancel and taps are checked against the same shadows afterwards. Extras are
 * read and written only through NotificationReceiver's constants, so sender and receiver agree on
 * the keys.
 */
package com.lantaro.unitylocalnotificationplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

/** The game's calls into the plug-in, and what Android does with them, under Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {

    /** Stands for the game's activity, which lies outside the game's package as Unity's does. */
    public static class GameActivity extends Activity {}

    /**
     * Rebuilt in setUp before each test; every plug-in call and both service shadows are taken
     * from it.
     */
    private Activity activity;
    /**
     * JUnit makes a new test object for each test, so this instance carries nothing from one test
     * to the next.
     */
    private final LocalNotification plugin = new LocalNotification();
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so it is a running host
        // like the game's own activity.
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        notifications = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Each alarm goes off as Android does when its time comes: its PendingIntent is sent. */
    private void fireAlarms() throws Exception {
        // Alarms are sent at once, not at their trigger time; the trigger time is checked on its
        // own in the reserve test.
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            alarm.operation.send();
        }
        // Broadcast delivery is queued on the main looper; until it is idled the receiver has not
        // run and no notification exists yet.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent broadcastOf(ScheduledAlarm alarm) {
        // The saved Intent is the broadcast the receiver would get, so its extras show exactly
        // what reserve stored.
        return shadowOf(alarm.operation).getSavedIntent();
    }

    private void sendToReceiver(Intent intent) {
        // setClass targets NotificationReceiver explicitly, so the test alone decides which extras
        // arrive and can leave some out.
        activity.sendBroadcast(intent.setClass(activity, NotificationReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void reserveSetsOneWakeUpAlarmForTheReceiverAndReplacesItUnderTheSameKey() {
        // The trigger time is bounded by two clock reads taken around reserve: 5400 s is 5400_000
        // ms, so it must fall between before + 5400000 and after + 5400000.
        long before = System.currentTimeMillis();
        plugin.reserve(activity, "Stamina", "Your stamina is full", 5400, 7);
        long after = System.currentTimeMillis();

        List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        ScheduledAlarm alarm = scheduled.get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertTrue(alarm.getTriggerAtMs() >= before + 5400_000L && alarm.getTriggerAtMs() <= after + 5400_000L);
        assertTrue(shadowOf(alarm.operation).isBroadcast());
        Intent broadcast = broadcastOf(alarm);
        assertEquals(new ComponentName(activity, NotificationReceiver.class), broadcast.getComponent());
        assertEquals("com.lantaro.game.soulcrystal1", broadcast.getStringExtra(NotificationReceiver.INTENT_EXTRA_PACKAGE_NAME));
        // The package and class extras together name the component that a tap later opens, as
        // checked in the tapping test.
        assertEquals(GameActivity.class.getName(), broadcast.getStringExtra(NotificationReceiver.INTENT_EXTRA_CLASS_NAME));
        assertEquals("Stamina", broadcast.getStringExtra(NotificationReceiver.INTENT_EXTRA_TITLE));
        assertEquals("Your stamina is full", broadcast.getStringExtra(NotificationReceiver.INTENT_EXTRA_MESSAGE));
        assertEquals(7, broadcast.getIntExtra(NotificationReceiver.INTENT_EXTRA_PRIMARY_KEY, -1));

        // Reserving again under key 7 must leave one alarm carrying the new title, so an existing
        // reservation under the same key is replaced rather than added to.
        plugin.reserve(activity, "Quest", "Your quest is done", 60, 7);
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals("Quest", broadcastOf(alarms.getScheduledAlarms().get(0)).getStringExtra(NotificationReceiver.INTENT_EXTRA_TITLE));
    }

    @Test
    public void reserveCancelRemovesOnlyThatKeysReservation() {
        plugin.reserve(activity, "One", "first", 60, 1);
        plugin.reserve(activity, "Two", "second", 60, 2);

        plugin.reserveCancel(activity, 1);
        // Cancelling key 99, which was never reserved, must not throw and must not touch key 2's
        // alarm.
        plugin.reserveCancel(activity, 99);

        List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        assertEquals(2, broadcastOf(scheduled.get(0)).getIntExtra(NotificationReceiver.INTENT_EXTRA_PRIMARY_KEY, -1));
    }

    @Test
    public void clearRemovesOnlyThatKeysNotification() throws Exception {
        plugin.reserve(activity, "One", "first", 60, 1);
        plugin.reserve(activity, "Two", "second", 60, 2);
        fireAlarms();
        assertEquals(2, notifications.size());

        // Notification ids equal the primary keys, so clearing 1 removes id 1 and leaves id 2.
        plugin.clear(activity, 1);

        assertNull(notifications.getNotification(1));
        assertNotNull(notifications.getNotification(2));
    }

    @Test
    public void anAlarmThatGoesOffShowsItsNotificationUnderItsKey() throws Exception {
        plugin.reserve(activity, "Stamina", "Your stamina is full", 60, 7);
        fireAlarms();

        Notification shown = notifications.getNotification(7);
        assertEquals("Stamina", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Stamina", shown.tickerText.toString());
        assertEquals("Your stamina is full", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.soulcrystal, shown.getSmallIcon().getResId());
        // Confirms the small icon drawable exists, so the id check above is not against a missing
        // resource.
        assertNotNull(activity.getDrawable(R.drawable.soulcrystal));
        // sameAs compares pixels, so the large icon must match the decoded app_icon bitmap, not
        // merely be some bitmap.
        assertTrue(shown.getLargeIcon().getBitmap().sameAs(BitmapFactory.decodeResource(activity.getResources(), R.drawable.app_icon)));
        // Auto-cancel means a tap dismisses the notification as well as opening the game.
        assertTrue((shown.flags & Notification.FLAG_AUTO_CANCEL) != 0);
    }

    @Test
    public void aBroadcastWithoutTheKeyShowsUnderIdZeroAndOneWithoutTheTargetShowsNothing() {
        // Hand-built extras reach the receiver's fallback paths: with no primary key, the
        // notification is expected under id 0.
        Intent withoutKey = new Intent()
                .putExtra(NotificationReceiver.INTENT_EXTRA_PACKAGE_NAME, activity.getPackageName())
                .putExtra(NotificationReceiver.INTENT_EXTRA_CLASS_NAME, GameActivity.class.getName())
                .putExtra(NotificationReceiver.INTENT_EXTRA_TITLE, "No key");
        sendToReceiver(withoutKey);
        assertEquals("No key", notifications.getNotification(0).extras.getString(Notification.EXTRA_TITLE));

        Intent withoutTarget = new Intent()
                .putExtra(NotificationReceiver.INTENT_EXTRA_TITLE, "No target")
                .putExtra(NotificationReceiver.INTENT_EXTRA_PRIMARY_KEY, 5);
        sendToReceiver(withoutTarget);
        // The count stays at 1, so the broadcast lacking package and class extras posted nothing,
        // neither under 5 nor under any other id.
        assertEquals(1, notifications.size());
        assertNull(notifications.getNotification(5));
    }

    @Test
    public void tappingEachShownNotificationOpensTheActivityThatReservedIt() throws Exception {
        plugin.reserve(activity, "Eleven", "first", 60, 11);
        // The delays differ, but fireAlarms sends both at once, so only the keys tell the
        // notifications apart.
        plugin.reserve(activity, "Thirteen", "second", 120, 13);
        fireAlarms();

        for (int key : new int[] {11, 13}) {
            // Sending contentIntent stands for a tap; getNextStartedActivity removes the started
            // Intent from the queue, so each pass reads its own.
            notifications.getNotification(key).contentIntent.send();
            Intent opened = shadowOf(activity.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_MAIN, opened.getAction());
            assertTrue(opened.hasCategory(Intent.CATEGORY_LAUNCHER));
            assertEquals(new ComponentName(activity.getPackageName(), GameActivity.class.getName()), opened.getComponent());
        }
    }
}
