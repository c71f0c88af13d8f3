/*
 * Fetches the device advertising ID on a background thread and reports it to the Unity object
 * "AndroidIdentity" through UnitySendMessage. getAdvertisingId starts a thread that first calls
 * checkPlayServices and then asks AdvertisingIdClient for the ID. If tracking is limited, or if
 * anything fails, it sends "RecieveAdvertisingLimited" with an empty string; otherwise it sends
 * "RecieveAdvertisingId" with the ID. Both methods read UnityPlayer.currentActivity, so an
 * activity must be current when they run.
 */
package com.alteza.android.identity;

import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;

public class Identity {
	private static final String TAG = "Identity";
	/**
	 * Request code handed to the Play Services error dialog; it identifies that dialog's result
	 * when it comes back to the activity.
	 */
	private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 91337;

	/**
	 * Returns true when Play Services are available or the error is user-recoverable, after
	 * posting the resolution dialog to the UI thread, since a Dialog needs a Looper. Returns false
	 * only for unrecoverable errors.
	 */
	private static boolean checkPlayServices() {
		final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(UnityPlayer.currentActivity.getApplicationContext());
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						GooglePlayServicesUtil.getErrorDialog(resultCode, UnityPlayer.currentActivity,
								PLAY_SERVICES_RESOLUTION_REQUEST).show();
					}
				});
			} else {
				Log.e(TAG, "GooglePlayServices not available on this device.");
				return false;
			}
		}
		return true;
	}

	public static void getAdvertisingId() {
		Log.d(TAG, "Starting thread to get advertising id.");
		// getAdvertisingIdInfo blocks on a Play Services connection, so the lookup runs on its own
		// thread and the caller returns at once.
		new Thread(new Runnable() {
			@Override
			public void run() {
				AdvertisingIdClient.Info adInfo = null;
				// A user-recoverable error still returns true here, so the lookup is tried while
				// the dialog is showing; if it fails, one of the catches below logs it and adInfo
				// stays null.
				if (checkPlayServices()) {
					try {
						adInfo = AdvertisingIdClient.getAdvertisingIdInfo(
								UnityPlayer.currentActivity.getApplicationContext());
					} catch (IOException e) {
						Log.e(TAG, "Unrecoverable error connecting to Google Play Services.", e);
					} catch (GooglePlayServicesNotAvailableException e) {
						Log.e(TAG, "Google Play Services are not available.", e);
					} catch (GooglePlayServicesRepairableException e) {
						Log.e(TAG, "Encountered a recoverable error connecting to Google Player Services.", e);
					}
				}
				// A null adInfo covers both an unrecoverable Play Services state and any caught
				// exception, and Unity gets the same limited message as for an opted-out user.
				if (adInfo != null) {
					boolean isAdTrackingLimited = adInfo.isLimitAdTrackingEnabled();
					if (isAdTrackingLimited) {
						Log.d(TAG, "User has selected to limit ad tracking so id is not available.");
						UnityPlayer.UnitySendMessage("AndroidIdentity", "RecieveAdvertisingLimited", "");
					} else {
						String id = adInfo.getId();
						Log.d(TAG, "Sending to Unity: AndroidIdentity.RecieveAdvertisingId( '" + id + "' )");
						UnityPlayer.UnitySendMessage("AndroidIdentity", "RecieveAdvertisingId", id);
					}
				} else {
					Log.d(TAG, "AdInfo wasn't available. Assuming its tracking limited.");
					UnityPlayer.UnitySendMessage("AndroidIdentity", "RecieveAdvertisingLimited", "");
				}
			}
		}).start();
	}
}
