package com.alteza.unity;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.alteza.android.identity.IdentityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays Unity's part under Robolectric and prints what comes back. Not a test, and kept
 * out of the default run by its name; run it with mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        IdentityTest.installPlayServices(app);

        // Unity launches the game
        Robolectric.buildActivity(SpaceApeActivity.class).setup();

        // the game's C# scripts call the plug-in
        LocalNotificationManager manager = new LocalNotificationManager(app);
        int id = manager.schedule(System.currentTimeMillis() + 60_000, "Your energy is full", "Come back and play",
                "", "Energy full", "Energy full!", "", "ic_notification",
                "{\"parameters\":[{\"name\":\"source\",\"value\":\"energy\"}]}",
                "[{\"text\":\"Play now\",\"parameters\":[{\"name\":\"screen\",\"value\":\"battle\"}]},"
                        + "{\"text\":\"Shop\",\"parameters\":[{\"name\":\"screen\",\"value\":\"shop\"}]}]");
        int other = manager.schedule(System.currentTimeMillis() + 120_000, "Daily reward", "", "", "", "", "", "",
                "", "");
        System.out.println("scheduled ids: " + id + ", " + other);
        manager.cancel(other);
        System.out.println("cancelled " + other);
        System.out.println("messages to Unity: " + IdentityTest.askUnity());

        // Android fires the alarm and runs the service that the receiver started
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        android.app.Notification shown = NotificationDeliveryTest.fireAndShow(app,
                (AlarmManager) app.getSystemService(Context.ALARM_SERVICE), nm, id);
        System.out.println("posted " + id + ": " + shadowOf(shown).getContentTitle() + " / "
                + shadowOf(shown).getContentText() + ", buttons: " + shown.actions[0].title + ", "
                + shown.actions[1].title + ", big picture: " + (shadowOf(shown).getBigPicture() != null));

        // the player taps the second button
        shown.actions[1].actionIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        System.out.println("tap opened " + opened.getComponent().getClassName() + " with " + opened.getExtras());

        manager.cancelAll();
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(broadcast.getAction())) {
                System.out.println("badge: " + broadcast.getIntExtra("badge_count", -1));
            }
        }
    }
}
