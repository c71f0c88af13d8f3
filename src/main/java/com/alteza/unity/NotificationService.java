/*
 * Shows one due notification for each intent this service is started with. The intent's JSON
 * extras are rebuilt into the default action and the button actions, and these go with the text
 * and image extras to NotificationHelper.showNotification. The wake lock that the receiver took is
 * released whether showing succeeds or not. Any Throwable, malformed JSON included, is only
 * logged, so a bad notification never crashes the process.
 */
package com.alteza.unity;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows the notification that NotificationBroadcastReceiver hands over with startWakefulService,
 * then releases the receiver's wake lock.
 */
public class NotificationService extends IntentService {

    private static final String TAG = "spaceape";

    public NotificationService() {
        // The name passed to IntentService names its worker thread, the thread that onHandleIntent
        // runs on.
        super("NotificationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // The receiver adds defaultAction only when the notification has one.
            String defaultJson = intent.getStringExtra("defaultAction");
            // Absent extra gives a null default action, which is passed on to NotificationHelper
            // as null.
            NotificationAction defaultAction = defaultJson != null
                    ? NotificationAction.fromJson(new JSONObject(defaultJson)) : null;
            // The parsed list is turned into an array because showNotification takes the button
            // actions as an array.
            NotificationAction[] actions = NotificationAction
                    .fromJson(new JSONArray(intent.getStringExtra("actions")))
                    .toArray(new NotificationAction[0]);

            // A missing "id" extra falls back to 0.
            new NotificationHelper(this).showNotification(intent.getIntExtra("id", 0),
                    intent.getStringExtra("image"), intent.getStringExtra("title"),
                    intent.getStringExtra("subtitle"), intent.getStringExtra("tickerText"),
                    intent.getStringExtra("bigTitle"), intent.getStringExtra("bigLargeIcon"),
                    intent.getStringExtra("bigImage"), defaultAction, actions);
        } catch (Throwable t) {
            Log.e(TAG, "Failed to show notification", t);
        } finally {
            // This sits in finally so the wake lock is released even after a parse or display
            // failure; skipping it would keep the device awake.
            NotificationBroadcastReceiver.completeWakefulIntent(intent);
        }
    }
}
