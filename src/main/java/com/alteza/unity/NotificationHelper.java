/*
 * Builds and posts Android notifications with NotificationCompat. Icons, sound and images are
 * looked up by name in the app's resources, or downloaded when an image name starts with "http".
 * showNotification picks the small icon with an "ic_notification" fallback and the sound from the
 * raw resource "notification". It then adds an optional big picture and large icon, and the
 * content and button PendingIntents from NotificationAction, and posts the result under the given
 * id. URL images are read on the calling thread, so a call blocks until those downloads finish.
 */
package com.alteza.unity;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.InputStream;
import java.net.URL;

public class NotificationHelper {
    private NotificationManager mNotificationManager;
    private Context context;

    private static final String TAG = "spaceape";

    public NotificationHelper(Context context) {
        this.context = context;

        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Returns null on any exception. It also returns null when BitmapFactory cannot decode the
     * data.
     */
    public Bitmap loadBitmap(String url) {
        Bitmap bm = null;
        try {
            Log.d(TAG, "loading " + url);
            InputStream in = new URL(url).openStream();
            bm = BitmapFactory.decodeStream(in);
            in.close();
        } catch (Exception e) {
            Log.e(TAG, "Error loading " + url, e);
            e.printStackTrace();
        }
        return bm;
    }

    /**
     * getIdentifier returns 0 for an unknown name, and 0 means "not found" in every lookup here.
     */
    public int getRawId(final String name) {
        int id = 0;
        try {
            id = context.getResources().getIdentifier(name, "raw", context.getPackageName());
            Log.d(TAG, "Got raw id " + id);
        } catch (Exception e) {
            Log.e(TAG, "Failed getting " + name, e);
        }
        return id;
    }

    public int getDrawableId(final String name) {
        int id = 0;
        try {
            id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        } catch (Exception e) {
            Log.e(TAG, "Failed getting " + name, e);
        }
        return id;
    }

    /**
     * Still returns 0 when the default drawable is missing too.
     */
    public int getDrawableId(final String name, final String defaultDrawable) {
        int id = getDrawableId(name);
        if (id == 0) {
            Log.d(TAG, "Using default rather than " + name);
            id = getDrawableId(defaultDrawable);
        }
        return id;
    }

    public Bitmap loadBitmap(String name, String defaultImage) {

        Bitmap bitmap = null;

        String target;
        // A non-empty name wins over defaultImage. The "http" prefix also matches "https" and
        // sends the name to a network download; anything else is treated as a drawable name.
        if (name != null && !"".equals(name)) {
            target = name;
        } else {
            target = defaultImage;
        }

        if (target != null && !"".equals(target)) {
            if (target.startsWith("http")) {
                bitmap = loadBitmap(target);
            } else {
                int imageId = getDrawableId(target);
                if (imageId != 0) {
                    bitmap = BitmapFactory.decodeResource(context.getResources(), imageId);
                }
            }
        }

        return bitmap;
    }

    public void showNotification(int id, String icon, String title, String text, String ticker,
                                 String bigTitle, String bigLargeIcon, String bigImage, NotificationAction defaultAction, NotificationAction[] actions) {

        int smallIconId = getDrawableId(icon, "ic_notification");

        // If there is no raw "notification" resource, the id is 0 and the URI ends in "/0".
        final String soundPath = "android.resource://" + context.getPackageName() + "/" + getRawId("notification");
        Uri soundNotification = Uri.parse(soundPath);

        Log.d(TAG, "Sound " + soundPath);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(smallIconId)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setAutoCancel(true)
                        .setSound(soundNotification)
                        .setDefaults(android.app.Notification.DEFAULT_VIBRATE)
                        .setTicker(ticker);

        // Both calls pass a null default, so a null or empty name, or a failed load, gives null.
        Bitmap bigImageBitmap = loadBitmap(bigImage, null);
        // The large icon is skipped when it names the same image as the small icon.
        Bitmap largeIcon = !android.text.TextUtils.equals(icon, bigLargeIcon) ? loadBitmap(bigLargeIcon, null) : null;

        // The big-picture style is used only when a big image loaded. The large icon is also set
        // on the builder below so it shows in the collapsed view.
        if (bigImageBitmap != null) {
            NotificationCompat.BigPictureStyle bigPicture = new NotificationCompat.BigPictureStyle();
            bigPicture
                    .setBigContentTitle(bigTitle)
                    .setSummaryText(text);

            if (bigImageBitmap != null) {
                bigPicture.bigPicture(bigImageBitmap);
            }

            if (largeIcon != null) {
                bigPicture.bigLargeIcon(largeIcon);
            }
            mBuilder.setStyle(bigPicture);
        }

        if (largeIcon != null) {
            mBuilder.setLargeIcon(largeIcon);
        }

        if (defaultAction != null) {
            Log.d(TAG, "Got custom default action");
            mBuilder.setContentIntent( defaultAction.toPendingIntent(context));
        } else {
            // Creates an explicit intent for SpaceApeActivity in your app
            Intent resultIntent = new Intent(context, SpaceApeActivity.class);

            // Request code 0 with flags 0 reuses any existing matching PendingIntent for the plain
            // activity intent.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, resultIntent, 0);
            mBuilder.setContentIntent(contentIntent);
        }


        // actions must be a non-null array (empty for none), since its length is read and it is
        // iterated.
        Log.d(TAG, "Actions: " + actions.length);

        // Set actions
        for (NotificationAction action : actions) {
            // The button icon id is 0 when image is null or names no drawable.
            int actionIconId = action.image != null ? context.getResources()
                    .getIdentifier(action.image, "drawable", context.getPackageName()) : 0;
            Log.d(TAG, "Adding Action: " + action.text);
            mBuilder.addAction(actionIconId, action.text, action.toPendingIntent(context));
        }

        // Posting with an id already in use replaces that earlier notification.
        mNotificationManager.notify(id, mBuilder.build());
    }
}
