/*
 * Checks with Robolectric shadows that AndroidNotification schedules one RTC wake-up alarm for
 * each notification type after the given delay, keeps the known types in shared preferences joined
 * by a bar, shows the notification when the alarm's intent fires, and cancels alarms, the type
 * list and shown notifications together. A type's request code is its index in the type list, and
 * the shown notification is looked up under that same number.
 */
package com.syrenor.androidnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AndroidNotificationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * Sends the alarm's pending intent, lets the main looper run the work it causes, and takes the
     * notification posted under the alarm's request code.
     */
    private Notification fire(ScheduledAlarm alarm) throws Exception {
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(notifications).getNotification(shadowOf(alarm.operation).getRequestCode());
    }

    @Test
    public void schedulesAWakeUpAlarmAfterTheDelay() {
        long before = System.currentTimeMillis();
        AndroidNotification.CreateAndScheduleNotification(app, "daily", "Come back", 3600000, null);
        ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // The exact moment of the call is unknown, so the trigger time must lie between the clock
        // before it plus the delay and the clock after it plus the delay.
        assertTrue(alarm.triggerAtTime >= before + 3600000 && alarm.triggerAtTime <= System.currentTimeMillis() + 3600000);
    }

    @Test
    public void aKnownTypeReusesItsIdAndReplacesItsAlarm() {
        AndroidNotification.CreateAndScheduleNotification(app, "daily", "first", 1000, null);
        AndroidNotification.CreateAndScheduleNotification(app, "bonus", "bonus", 2000, null);
        // Scheduling daily again replaces its alarm instead of adding a third, and the type list
        // keeps first-seen order.
        AndroidNotification.CreateAndScheduleNotification(app, "daily", "second", 3000, null);
        List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(2, scheduled.size());
        assertEquals("daily|bonus", app.getSharedPreferences(AndroidNotification.SHARED_PREFS_ID, Context.MODE_PRIVATE)
                .getString(AndroidNotification.SCHEDULED_TYPES, null));
        // daily was listed first, so its request code is 0, and its alarm now carries the newer
        // text.
        ScheduledAlarm daily = scheduled.stream().filter(a -> shadowOf(a.operation).getRequestCode() == 0).findFirst().get();
        assertEquals("second", shadowOf(daily.operation).getSavedIntent().getStringExtra(AndroidNotification.NOTIFICATION_TEXT));
    }

    @Test
    public void theFiredAlarmShowsANotificationThatOpensTheGame() throws Exception {
        AndroidNotification.CreateAndScheduleNotification(app, "daily", "Come back", 1000, null);
        AndroidNotification.CreateAndScheduleNotification(app, "bonus", "A gift", 1000, "ic_notification");
        List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();

        Notification text = fire(scheduled.get(0));
        // The title is set by the app, not passed in the call.
        assertEquals("Zombie RPG", text.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getResources().getIdentifier("ic_notification", "drawable", app.getPackageName()),
                text.getSmallIcon().getResId());
        assertEquals("Come back", text.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // With a null last argument there is no picture; naming a drawable gives a picture style
        // with the text as its summary.
        assertNull(text.extras.get(Notification.EXTRA_PICTURE));
        // Tapping the notification must open the app's launch activity.
        assertEquals(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent(),
                shadowOf(text.contentIntent).getSavedIntent().getComponent());

        Notification picture = fire(scheduled.get(1));
        assertNotNull(picture.extras.get(Notification.EXTRA_PICTURE));
        assertEquals("A gift", picture.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
    }

    @Test
    public void cancelsEveryAlarmTheTypeListAndShownNotifications() throws Exception {
        AndroidNotification.CreateAndScheduleNotification(app, "daily", "Come back", 1000, null);
        AndroidNotification.CreateAndScheduleNotification(app, "bonus", "A gift", 2000, null);
        fire(alarms.getScheduledAlarms().get(0));
        assertEquals(1, shadowOf(notifications).size());

        // Cancelling clears the alarms, the shown notification and the type list, so the next type
        // scheduled starts again at request code 0.
        AndroidNotification.CancelAllNotifications(app);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(0, shadowOf(notifications).size());
        AndroidNotification.CreateAndScheduleNotification(app, "bonus", "A gift", 2000, null);
        assertEquals(0, shadowOf(alarms.getNextScheduledAlarm().operation).getRequestCode());
    }

    @Test
    public void cancelWithNothingScheduledLeavesShownNotifications() {
        // A notification posted while no types are stored is left in place.
        notifications.notify(5, new Notification());
        AndroidNotification.CancelAllNotifications(app);
        assertEquals(1, shadowOf(notifications).size());
    }
}
