/*
 * Tests LocalNotificationManager's schedule, popNotification, cancel and cancelAll against
 * Robolectric's shadow AlarmManager, the app's private file list and its recorded broadcasts. The
 * assertions fix these rules: ids count up from 1 and keep going across manager instances. Each
 * notification is stored as the file "notification-<id>" and gets one RTC_WAKEUP alarm at its
 * time. Popping reads the notification and removes it. cancelAll broadcasts a badge count of 0.
 * NotificationDeliveryTest reuses the static constants and helpers.
 */
package com.alteza.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Schedule, cancel one, cancel all, through LocalNotificationManager as Unity calls it. */
@RunWith(RobolectricTestRunner.class)
public class LocalNotificationManagerTest {

    /**
     * Two buttons. The second has no image and no "parameters", which covers the case that parses
     * to an empty parameter list.
     */
    static final String ACTIONS = "[{\"text\":\"Play\",\"image\":\"ic_notification\",\"parameters\":"
            + "[{\"name\":\"button\",\"value\":\"play\"},{\"name\":\"level\",\"value\":\"3\"}]},{\"text\":\"Later\"}]";
    /**
     * A default action with parameters only and no text.
     */
    static final String DEFAULT_ACTION = "{\"parameters\":[{\"name\":\"button\",\"value\":\"body\"}]}";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Robolectric gives each test a new application, so ids, files and alarms start empty in every
     * test.
     */
    private final LocalNotificationManager manager = new LocalNotificationManager(app);

    /**
     * Argument order: time, title, subtitle, icon (empty), ticker, big title, big large icon
     * (empty), big image, default action JSON, actions JSON.
     */
    static int schedule(LocalNotificationManager manager, long time, String actions) {
        return manager.schedule(time, "Title", "Subtitle", "", "Ticker", "Big title", "",
                "ic_notification", DEFAULT_ACTION, actions);
    }

    private List<ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    @Test
    public void scheduleStoresTheNotificationAndSetsAWakeUpAlarm() {
        // Ninety seconds ahead, so the alarm is still pending when it is inspected.
        long time = System.currentTimeMillis() + 90_000;
        assertEquals(1, schedule(manager, time, ACTIONS));
        // The second schedule gets the next id, 2.
        assertEquals(2, schedule(manager, time + 1000, ACTIONS));

        assertTrue(Arrays.asList(app.fileList()).contains("notification-1"));
        List<ScheduledAlarm> alarms = alarms();
        // One alarm per scheduled notification, in trigger order: index 0 fires at time and index
        // 1 at time + 1000.
        assertEquals(2, alarms.size());
        assertEquals(AlarmManager.RTC_WAKEUP, alarms.get(0).getType());
        assertEquals(time, alarms.get(0).getTriggerAtMs());
        assertEquals(time + 1000, alarms.get(1).getTriggerAtMs());

        // popNotification reads the stored file back into a Notification and deletes it, which is
        // what the null check at the end relies on.
        Notification nf = manager.popNotification(1);
        assertEquals(1, nf.getId());
        assertEquals("Title", nf.getTitle());
        assertEquals("Subtitle", nf.getSubtitle());
        assertEquals("Ticker", nf.getTicker());
        assertEquals("Big title", nf.getBigTitle());
        assertEquals("ic_notification", nf.getBigImage());
        assertEquals("body", nf.getDefaultAction().parameters.get(0).value);
        assertEquals(2, nf.getActions().size());
        NotificationAction play = nf.getActions().get(0);
        assertEquals("Play", play.text);
        assertEquals("ic_notification", play.image);
        assertEquals("button", play.parameters.get(0).name);
        assertEquals("play", play.parameters.get(0).value);
        assertEquals("level", play.parameters.get(1).name);
        assertEquals("3", play.parameters.get(1).value);
        assertEquals("Later", nf.getActions().get(1).text);
        assertTrue(nf.getActions().get(1).parameters.isEmpty());
        // popped once: the file is gone
        assertNull(manager.popNotification(1));
    }

    @Test
    public void malformedActionsStillSchedule() {
        // Truncated actions JSON still gives id 1 and an alarm. The bad JSON becomes an empty
        // action list instead of failing the schedule.
        assertEquals(1, schedule(manager, System.currentTimeMillis(), "[{\"text\":"));
        assertEquals(1, alarms().size());
        assertTrue(manager.popNotification(1).getActions().isEmpty());
    }

    @Test
    public void idsContinueAcrossRestarts() {
        // Time 0 and null actions are accepted.
        schedule(manager, 0, null);
        // A fresh manager on the same app continues at 2, so the id counter is persisted and not
        // held per instance.
        assertEquals(2, schedule(new LocalNotificationManager(app), 0, null));
    }

    @Test
    public void cancelRemovesOnlyThatNotification() {
        int first = schedule(manager, System.currentTimeMillis() + 60_000, ACTIONS);
        int second = schedule(manager, System.currentTimeMillis() + 120_000, ACTIONS);

        manager.cancel(first);

        assertFalse(Arrays.asList(app.fileList()).contains("notification-" + first));
        assertTrue(Arrays.asList(app.fileList()).contains("notification-" + second));
        List<ScheduledAlarm> alarms = alarms();
        assertEquals(1, alarms.size());
        // The surviving alarm is identified by the NOTIFICATION_ID extra that its PendingIntent's
        // intent carries.
        assertEquals(second, shadowOf(alarms.get(0).operation).getSavedIntent()
                .getIntExtra(LocalNotificationManager.NOTIFICATION_ID, 0));
    }

    @Test
    public void cancelAllRemovesEverythingAndClearsTheBadge() {
        schedule(manager, System.currentTimeMillis() + 60_000, ACTIONS);
        // Null actions are stored like any others and still removed by cancelAll.
        schedule(manager, System.currentTimeMillis() + 120_000, null);

        manager.cancelAll();

        assertTrue(alarms().isEmpty());
        for (String file : app.fileList()) {
            assertFalse(file.startsWith("notification-"));
        }
        assertEquals(0, lastBadgeCount(app));
    }

    /**
     * Returns the badge_count of the last BADGE_COUNT_UPDATE broadcast, since later ones overwrite
     * count. It returns -1 when there was none or the extra is missing.
     */
    static int lastBadgeCount(Application app) {
        int count = -1;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(intent.getAction())) {
                count = intent.getIntExtra("badge_count", -1);
            }
        }
        return count;
    }
}
