/*
 * Handles broadcasts and forwards them to NotificationService, holding a wake lock through
 * startWakefulService. For the local-notification alarm action with a positive id, it pops the
 * stored notification and forwards a new intent that carries its fields as flat extras, with
 * actions and defaultAction as JSON strings. Other intents are forwarded unchanged. Afterwards it
 * sets the launcher badge and the broadcast result code; any exception gives RESULT_CANCELED.
 */
package com.alteza.unity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import me.leolin.shortcutbadger.ShortcutBadgeException;
import me.leolin.shortcutbadger.ShortcutBadger;

public class NotificationBroadcastReceiver extends WakefulBroadcastReceiver {

    private static String TAG = "spaceape";

    @Override
    public void onReceive(Context context, Intent intent) {

        try {

            Intent target = intent;
            Log.d(TAG, "Received intent: " + intent.toString());

            // Check if local notification alarm and pop the notification
            if (LocalNotificationManager.SHOW_LOCAL_NOTIFICATION_ACTION.equals(intent.getAction())) {

                // Missing extras give 0. Ids start at 1, so 0 means there is no stored
                // notification, and the received intent is forwarded as it is.
                int notificationID = intent.getIntExtra(LocalNotificationManager.NOTIFICATION_ID, 0);

                Log.d(TAG, "local notification " + notificationID);

                // build the intent for the notification service
                if (notificationID > 0) {
                    LocalNotificationManager lnm = new LocalNotificationManager(context);
                    // popNotification returns null when the file is gone. nf.getId then throws,
                    // the catch below sets RESULT_CANCELED, and no service is started.
                    Notification nf = lnm.popNotification(notificationID);

                    target = new Intent(LocalNotificationManager.SHOW_LOCAL_NOTIFICATION_ACTION);
                    target.putExtra("id", nf.getId());
                    target.putExtra("title", nf.getTitle());
                    target.putExtra("subtitle", nf.getSubtitle());
                    // The extra keys differ from the field names ("tickerText" for ticker, "image"
                    // for icon), so NotificationService must read these exact keys.
                    target.putExtra("tickerText", nf.getTicker());
                    target.putExtra("bigTitle", nf.getBigTitle());
                    target.putExtra("bigLargeIcon", nf.getBigLargeIcon());
                    target.putExtra("bigImage", nf.getBigImage());
                    target.putExtra("image", nf.getIcon());
                    target.putExtra("actions", nf.actionsJson().toString());
                    if (nf.getDefaultAction() != null) {
                        target.putExtra("defaultAction", nf.getDefaultAction().toJson().toString());
                    }
                }
            }

            // explicitly pass the class to go to so that we can skip Intent filters
            ComponentName comp = new ComponentName(context.getPackageName(), NotificationService.class.getName());
            // setComponent changes target in place and returns it, so when nothing was popped the
            // received intent itself is sent to the service.
            startWakefulService(context, (target.setComponent(comp)));

            // set the badge count to 1
            int badgeCount = 1;
            // The badge is always set to 1, however many notifications have fired.
            Log.d(TAG, "Setting badge count to " + badgeCount);
            try {
                ShortcutBadger.setBadge(context, badgeCount);
            } catch (ShortcutBadgeException e) {
                Log.e(TAG, "Failed to set badge", e);
            }

            // report the broadcast as handled
            setResultCode(Activity.RESULT_OK);

        } catch (Throwable t) {
            Log.e(TAG, "Failed to process intent", t);
            setResultCode(Activity.RESULT_CANCELED);
        }
    }
}
