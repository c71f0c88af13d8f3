/*
 * Stores each scheduled notification as a JSON file in app-private storage and sets one
 * AlarmManager broadcast for it. schedule takes a fresh id from a SharedPreferences counter,
 * writes the file "notification-<id>", then sets an RTC_WAKEUP alarm whose PendingIntent carries
 * that id. When the alarm fires, the broadcast receiver calls popNotification to read and delete
 * the file. cancel removes both the file and the alarm; cancelAll finds ids by listing files with
 * the prefix. The file name and the PendingIntent request code both come from the id, so the two
 * must stay in step.
 */
package com.alteza.unity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadgeException;
import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 Manages scheduling and storing notifications.
*/
public class LocalNotificationManager {

    /**
     * getNotificationIds parses everything after this prefix with Integer.parseInt, so a
     * non-numeric suffix throws there and cancelAll cancels nothing.
     */
    private String FILE_PREFIX = "notification-";

    /**
     * SharedPreferences key holding the last id handed out by nextId.
     */
    private String MAX_ID = "MAX_NOTIFICATION_ID";

    private static String TAG = "spaceape";

    public static final String SHOW_LOCAL_NOTIFICATION_ACTION = "Alarm.LocalNotification";
    public static final String NOTIFICATION_ID = "NOTIFICATION_ID";

    private Context context;

    private AlarmManager alarmManager;

    public LocalNotificationManager(Context context) {
        this.context = context;
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }


    /*
     Schedule a local notification.
     return the local notification id for cancelling, -1 if failed
    */
    public int schedule( long scheduleTime, String title, String subtitle, String icon,
                         String ticker, String bigTitle, String bigLargeIcon, String bigImage,
                         String defaultAction, String actionJson) {

        Notification notification = new Notification();
        notification.setId( nextId() );
        notification.setTitle( title );
        notification.setSubtitle(subtitle);
        notification.setIcon(icon);
        notification.setTicker(ticker);
        notification.setBigTitle(bigTitle);
        notification.setBigImage(bigImage);
        notification.setBigLargeIcon(bigLargeIcon);

        // Set actions
        if( actionJson != null && !"".equals(actionJson)) {
            try {
                notification.setActions(NotificationAction.fromJson(new JSONArray(actionJson)));
            } catch( Throwable t ) {
                Log.w(TAG, "Failed setting actions on notification", t);
            }
        }

        // set default action
        try {
            if (defaultAction != null && !"".equals(defaultAction)) {
                notification.setDefaultAction(NotificationAction.fromJson(new JSONObject(defaultAction)));
            }
        } catch( Throwable t ) {
            Log.w(TAG, "Failed setting default action on notification", t);
        }


        // The alarm is set only after the file is written, because the receiver needs that file.
        // On failure -1 is returned, but the id is still used up from the counter.
        boolean saved = saveNotification(notification);

        int status;

        // schedule
        if (saved) {
            // scheduleTime is wall-clock milliseconds. AlarmManager fires a time already in the
            // past right away.
            alarmManager.set(
                    AlarmManager.RTC_WAKEUP,
                    scheduleTime,
                    buildIntent( notification.getId() ));

            // Used only for the log line: a time 90,500 ms ahead logs "in 90 secs".
            long ms = scheduleTime - System.currentTimeMillis();
            long sec = ms/1000;

            Log.d(TAG, "Alarm scheduled " + notification.getId() + " in " +sec+ " secs ");

            status =  notification.getId();
        } else {
            status = -1;
        }

        return status;
    }

    /*
     Remove a specified notification
    */
    public void cancel( int notificationId ) {
        Log.v(TAG, "Cancel notification "+notificationId);
        // buildIntent rebuilds an intent with the same action and request code, which is enough
        // for AlarmManager to match the alarm set in schedule; extras are not compared.
        context.deleteFile( FILE_PREFIX + notificationId );
        alarmManager.cancel( buildIntent(notificationId) );
    }

    /*
     load and remove the specified notification
    */
    public Notification popNotification( int id ) {
        Log.v(TAG, "Loading notification " + id);

        Notification notification;

        try {
            String filename = FILE_PREFIX + id;
            // The file is read whole in 1024-byte chunks. Any failure, including a file that was
            // already popped or cancelled, returns null.
            FileInputStream inputStream = context.openFileInput(filename);
            ByteArrayOutputStream fileContent = new ByteArrayOutputStream();

            byte[] buffer = new byte[1024];

            int n;
            while ((n = inputStream.read(buffer)) != -1) {
                fileContent.write(buffer, 0, n);
            }
            inputStream.close();

            Log.v(TAG, "loaded notification " +fileContent.toString() );

            // The file is deleted before parsing, so a notification is handed out at most once
            // even when its JSON is bad.
            context.deleteFile(filename);
            notification = Notification.fromJson(new JSONObject(fileContent.toString()));

        } catch (Exception ex) {
            Log.e(TAG, "Failed to load notification " + id, ex);
            notification = null;
        }

        return notification;
    }


    /*
    Cancel all local notifications
   */
    public void cancelAll() {

        // Cancel alarms
        try {
            // Ids come from the files still on disk, so notifications already popped or cancelled
            // are skipped.
            List<Integer> ids = getNotificationIds();
            for (int id : ids) {
                cancel(id);
            }
        } catch (Throwable t) {
            Log.e(TAG, "failed cancelling", t);
        }

        // Remove the badge
        Log.d(TAG, "Clearing badge");
        try {
            ShortcutBadger.setBadge(context, 0);
        } catch (ShortcutBadgeException e) {
            Log.e(TAG, "Failed to clear badge", e);
        }

    }

    private Integer nextId() {

        // The counter starts at 0, so the first id is 1. The receiver treats 0 as "no id", so ids
        // must stay positive. commit writes synchronously before the id is used.
        int id = getPrefs().getInt(MAX_ID, 0) + 1;

        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt(MAX_ID, id);
        editor.commit();
        Log.i(TAG, "next notification id " + id);

        return id;
    }

    private SharedPreferences getPrefs() {
        return context.getSharedPreferences(
                LocalNotificationManager.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    private List<Integer> getNotificationIds() {
        List<Integer> ids = new ArrayList<>();
        for( String filename : context.fileList()) {
            if( filename.startsWith(FILE_PREFIX)) {
                String id = filename.substring(FILE_PREFIX.length(), filename.length());
                ids.add(Integer.parseInt(id));
            }
        }
        return ids;
    }

    private boolean saveNotification(Notification notification) {

        boolean status;

        try {
            String filename = FILE_PREFIX + notification.getId();
            // openFileOutput replaces any existing file with the same name.
            FileOutputStream outputStream = context.openFileOutput(filename, Context.MODE_MULTI_PROCESS);

            String nfJson = notification.toJson().toString();
            // getBytes uses the platform default charset, the same one
            // ByteArrayOutputStream.toString uses when popNotification reads the file back.
            outputStream.write(nfJson.getBytes());
            outputStream.close();
            Log.v(TAG, "Notification created " + notification.getId() + ": " + nfJson );
            status = true;
        } catch( Exception ex) {

            Log.e(TAG, "Failed to save notification " + notification.getId(), ex);
            status = false;

        }

        return status;
    }

    private PendingIntent buildIntent( int id ) {
        Intent i = new Intent(LocalNotificationManager.SHOW_LOCAL_NOTIFICATION_ACTION);
        i.putExtra(LocalNotificationManager.NOTIFICATION_ID, id );

        // Using the id as the request code gives each notification its own PendingIntent. With
        // flags 0, an existing matching PendingIntent is reused as it is.
        return PendingIntent.getBroadcast(context, id, i, 0);
    }
}
