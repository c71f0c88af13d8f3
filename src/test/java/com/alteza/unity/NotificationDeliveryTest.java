/*
 * End-to-end delivery tests. A notification is scheduled through LocalNotificationManager and its
 * alarm's PendingIntent is sent. Main-thread work is run so the broadcast reaches the receiver,
 * and the service it started is run by hand through Robolectric. The posted notification is then
 * checked through the shadow NotificationManager, and its PendingIntents are sent to see which
 * extras SpaceApeActivity is started with. Remote images are served from a local HTTP server.
 * fireAndShow is static so UnityHostExample can drive the same path.
 */
package com.alteza.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The alarm fires, the notification shows, and a tap opens SpaceApeActivity. */
@RunWith(RobolectricTestRunner.class)
public class NotificationDeliveryTest {

    /**
     * Both buttons have different parameters, so a mixed-up button intent shows up as wrong
     * extras.
     */
    static final String TWO_BUTTONS = "[{\"text\":\"Play\",\"parameters\":[{\"name\":\"button\",\"value\":\"play\"},"
            + "{\"name\":\"level\",\"value\":\"3\"}]},{\"text\":\"Shop\",\"parameters\":[{\"name\":\"button\",\"value\":\"shop\"}]}]";

    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    private final NotificationManager notificationManager =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /** Fires the latest alarm as Android does and runs the service that the receiver started. */
    static android.app.Notification fireAndShow(Application app, AlarmManager alarmManager, NotificationManager nm, int id)
            throws Exception {
        // Sends the next scheduled alarm's PendingIntent, as the system would when the alarm
        // fires.
        shadowOf(alarmManager).peekNextScheduledAlarm().operation.send();
        // Idling the main looper delivers that broadcast to the receiver, which is expected to
        // start NotificationService.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        // No started service means the receiver found nothing to show. This returns null without
        // running the service, which anAlarmWhoseNotificationIsGoneShowsNothing checks.
        if (started == null) {
            return null;
        }
        // Robolectric only records started services, so the service is built with the started
        // intent. startCommand(0, 1) hands that intent to the IntentService.
        Robolectric.buildService(NotificationService.class, started).create().startCommand(0, 1);
        // IntentService runs onHandleIntent on its own worker looper, so every looper is idled for
        // the notification to get posted.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        // The notification is looked up by the same id that schedule returned.
        return shadowOf(nm).getNotification(id);
    }

    private android.app.Notification scheduleAndShow(String icon, String bigLargeIcon, String bigImage,
                                                     String defaultAction) throws Exception {
        // A trigger time of now makes the alarm due at once.
        int id = new LocalNotificationManager(app).schedule(System.currentTimeMillis(), "Title", "Subtitle",
                icon, "Ticker", "Big title", bigLargeIcon, bigImage, defaultAction, TWO_BUTTONS);
        return fireAndShow(app, alarmManager, notificationManager, id);
    }

    @Test
    public void dueNotificationShowsWithItsFieldsButtonsAndBadge() throws Exception {
        // the large icon names the small icon's image, so it is left out
        android.app.Notification shown = scheduleAndShow("ic_notification", "ic_notification", "ic_notification",
                LocalNotificationManagerTest.DEFAULT_ACTION);

        assertEquals(1, notificationManager.getActiveNotifications().length);
        assertEquals("Title", shadowOf(shown).getContentTitle());
        assertEquals("Subtitle", shadowOf(shown).getContentText());
        assertEquals("Ticker", shown.tickerText);
        // The small icon name resolves to the drawable resource id of the same name in the app
        // package.
        assertEquals(app.getResources().getIdentifier("ic_notification", "drawable", app.getPackageName()),
                shown.getSmallIcon().getResId());
        assertEquals(2, shown.actions.length);
        assertEquals("Play", shown.actions[0].title);
        assertEquals("Shop", shown.actions[1].title);
        assertNotNull(shadowOf(shown).getBigPicture());
        assertNull(shown.getLargeIcon());
        // One shown notification raises the badge to 1.
        assertEquals(1, LocalNotificationManagerTest.lastBadgeCount(app));
    }

    @Test
    public void bigImageAndLargeIconAreDownloadedFromAnHttpUrl() throws Exception {
        // The path is relative to the working directory, so this test must run from the module
        // root.
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/ic_notification.png"));
        // Port 0 lets the system pick a free port, which is read back for the URL below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/big.png", exchange -> {
            // The response length is declared exactly, so the client reads the whole PNG.
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/big.png";
            // Empty icon, both images from the URL, and a null default action.
            android.app.Notification shown = scheduleAndShow("", url, url, null);
            assertNotNull(shadowOf(shown).getBigPicture());
            // Both images were downloaded and decoded.
            assertNotNull(shown.getLargeIcon());
        } finally {
            // stop(0) closes the server at once, even when the assertions fail.
            server.stop(0);
        }
    }

    @Test
    public void anAlarmWhoseNotificationIsGoneShowsNothing() throws Exception {
        // Empty strings for every optional field.
        int id = new LocalNotificationManager(app).schedule(System.currentTimeMillis(), "Title", "Subtitle",
                "", "Ticker", "", "", "", "", "");
        // Popping deletes the stored notification before its alarm fires.
        new LocalNotificationManager(app).popNotification(id);

        assertNull(fireAndShow(app, alarmManager, notificationManager, id));
        assertEquals(0, notificationManager.getActiveNotifications().length);
    }

    @Test
    public void longNonAsciiTextShowsUnchanged() throws Exception {
        // "a" followed by 600 'é' characters, 601 in total; the content text must come back
        // unchanged, neither cut nor re-encoded.
        String text = "a" + new String(new char[600]).replace('\0', '\u00e9');
        int id = new LocalNotificationManager(app).schedule(System.currentTimeMillis(), "Title", text,
                "", "Ticker", "", "", "", "", "");

        assertEquals(text, shadowOf(fireAndShow(app, alarmManager, notificationManager, id)).getContentText());
    }

    @Test
    public void eachTapOpensTheGameWithItsOwnParameters() throws Exception {
        android.app.Notification shown = scheduleAndShow("", "", "", LocalNotificationManagerTest.DEFAULT_ACTION);

        // The three taps must each carry their own extras, which fails if the button and body
        // intents collapse into one PendingIntent.
        assertEquals(map("button", "play", "level", "3"), tap(shown.actions[0].actionIntent));
        assertEquals(map("button", "shop"), tap(shown.actions[1].actionIntent));
        assertEquals(map("button", "body"), tap(shown.contentIntent));
    }

    @Test
    public void withoutDefaultActionTheBodyOpensTheGameWithNoExtras() throws Exception {
        android.app.Notification shown = scheduleAndShow("", "", "", null);

        // The body intent opens the game with an empty extras map.
        assertEquals(map(), tap(shown.contentIntent));
    }

    /**
     * Sends the PendingIntent, takes the activity start that Robolectric recorded, checks that it
     * targets SpaceApeActivity and copies its extras into a map. Null extras give an empty map.
     */
    private Map<String, Object> tap(PendingIntent pendingIntent) throws Exception {
        pendingIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(SpaceApeActivity.class.getName(), opened.getComponent().getClassName());
        Map<String, Object> extras = new HashMap<>();
        Bundle bundle = opened.getExtras();
        for (String key : bundle == null ? new java.util.HashSet<String>() : bundle.keySet()) {
            extras.put(key, bundle.get(key));
        }
        return extras;
    }

    /**
     * Takes key, value pairs in turn; an odd count throws ArrayIndexOutOfBoundsException on the
     * last key.
     */
    private static Map<String, Object> map(String... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }
}
