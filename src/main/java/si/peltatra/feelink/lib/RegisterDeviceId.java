package si.peltatra.feelink.lib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Registers the device for push messages, as SplashScreenActivity's GCM methods spell it out:
 * checks Google Play services, reuses the registration id stored for this app version or asks GCM
 * for one off the UI thread, then posts it to the server (update_device_token) and stores it. The
 * activity must be an AsyncRequest listener; the server's reply comes back to it as type
 * UPDATE_DEVICE_TOKEN (102, SplashScreenActivity's code).
 */
public class RegisterDeviceId {

	public static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	private static final String PREFS_NAME = "SplashScreenActivity";
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	private static final int UPDATE_DEVICE_TOKEN = 102;

	String SENDER_ID = "YOUR_GCM_SENDER_ID";

	private Activity _activity;
	private Context context;
	private GoogleCloudMessaging gcm;
	private String regid;

	public RegisterDeviceId(Activity activity) {
		_activity = activity;
		context = activity.getApplicationContext();
	}

	public void initRegister() {
		if (checkPlayServices()) {
			gcm = GoogleCloudMessaging.getInstance(context);
			regid = getRegistrationId(context);

			if (regid.isEmpty()) {
				new RegisterInBackground().execute();
			} else {
				Settings.DeviceID = regid;
			}
		} else {
			Helper.Log("No valid Google Play Services APK found.");
		}
	}

	/**
	 * Without Google Play services a user-recoverable error shows Google's dialog; either way no
	 * registration is made in this run.
	 */
	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(_activity);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, _activity,
						PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Helper.Log("THIS DEVICE NOT SUPPORT PUSH NOTIFICATIONS...");
			}
			return false;
		}
		return true;
	}

	private String getRegistrationId(Context context) {
		final SharedPreferences prefs = getGCMPreferences(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.isEmpty()) {
			Helper.Log("Registration not found.");
			return "";
		}
		// An id stored by another app version is stale.
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		if (registeredVersion != getAppVersion(context)) {
			Helper.Log("App version changed.");
			return "";
		}
		return registrationId;
	}

	private void storeRegistrationId(Context context, String regId) {
		final SharedPreferences prefs = getGCMPreferences(context);
		int appVersion = getAppVersion(context);
		Helper.Log("Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		editor.commit();
	}

	/**
	 * The same preferences SplashScreenActivity's GCM methods use.
	 */
	private SharedPreferences getGCMPreferences(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	private int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	private void sendRegistrationIdToBackend() {
		Settings.DeviceID = regid;
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("user_id", Integer.toString(Settings.UserID)));
		params.add(new BasicNameValuePair("is_android", "true"));
		params.add(new BasicNameValuePair("device_token", regid));

		AsyncRequest post = new AsyncRequest(_activity, "POST", params, UPDATE_DEVICE_TOKEN);
		post.execute(Globals.APP_URL + "?lang=en&action=update_device_token");
	}

	/**
	 * gcm.register does network I/O, so it runs off the UI thread. When it throws, nothing is
	 * sent or stored and the next start tries again.
	 */
	private class RegisterInBackground extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			String msg;
			try {
				regid = gcm.register(SENDER_ID);
				msg = "Device registered, registration ID=" + regid;
				sendRegistrationIdToBackend();
				storeRegistrationId(context, regid);
			} catch (IOException ex) {
				msg = "Error :" + ex.getMessage();
			}
			return msg;
		}

		@Override
		protected void onPostExecute(String msg) {
			Helper.Log(msg);
		}
	}
}
