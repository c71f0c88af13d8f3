/*
 * Robolectric tests for the advertising-id request that Unity makes. Each test first launches
 * SpaceApeActivity, whose onCreate makes it UnityPlayer.currentActivity. It then calls
 * Identity.getAdvertisingId and reads the replies from log entries tagged "Unity", which is where
 * UnitySendMessage writes. Whether Play services is available is set by installing or not
 * installing its package in the shadow package manager. The limit-ad-tracking choice is set
 * through the "advertising_id" shared preferences.
 */
package com.alteza.android.identity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.alteza.unity.SpaceApeActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** The advertising id answers Unity's object "AndroidIdentity" with exactly one message. */
@RunWith(RobolectricTestRunner.class)
public class IdentityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void launchGame() {
        // setup() drives the activity through create, start and resume, so an activity exists that
        // the missing-services dialog can be shown on.
        Robolectric.buildActivity(SpaceApeActivity.class).setup();
    }

    /** The device gets the Google Play services app. */
    public static void installPlayServices(Application app) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.gms";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        // After this, getPackageInfo for that package succeeds, so availability is reported as
        // SUCCESS.
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** Asks for the id as Unity does and waits for the message that the background thread sends Unity. */
    public static List<String> askUnity() throws InterruptedException {
        // Log entries pile up within a test, so counting first lets only this call's replies be
        // returned.
        int before = ShadowLog.getLogsForTag("Unity").size();
        Identity.getAdvertisingId();
        // The reply comes from a background thread, so this polls every 10 ms for at most 500
        // rounds, about 5 seconds. It stops as soon as one new entry shows up.
        for (int i = 0; i < 500 && ShadowLog.getLogsForTag("Unity").size() == before; i++) {
            Thread.sleep(10);
        }
        List<String> messages = new ArrayList<>();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
        for (ShadowLog.LogItem item : logs.subList(before, logs.size())) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void sendsTheDevicesIdAndTheSameIdAgain() throws Exception {
        installPlayServices(app);

        List<String> first = askUnity();
        assertEquals(1, first.size());
        // 36 characters of lowercase hex and dashes is the shape of a random UUID's string form.
        assertTrue(first.get(0), first.get(0).matches("AndroidIdentity\\.RecieveAdvertisingId\\([0-9a-f-]{36}\\)"));
        // Asking again must give the same list, because the id is stored on the first request and
        // reused.
        assertEquals(first, askUnity());
    }

    @Test
    public void limitedTrackingSendsLimited() throws Exception {
        installPlayServices(app);
        // commit() writes synchronously, so the flag is set before the id is asked for.
        app.getSharedPreferences("advertising_id", Context.MODE_PRIVATE).edit()
                .putBoolean("limitAdTracking", true).commit();

        assertEquals("[AndroidIdentity.RecieveAdvertisingLimited()]", askUnity().toString());
    }

    @Test
    public void missingPlayServicesShowsTheDialogAndStillAnswersOnce() throws Exception {
        // Play services was never installed here, so availability fails.
        List<String> messages = askUnity();
        // Runs the work queued on the main thread, after which the error dialog is expected to be
        // showing.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[AndroidIdentity.RecieveAdvertisingLimited()]", messages.toString());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
