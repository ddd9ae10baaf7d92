/*
 * Runs the app's startup sequence. It records device memory, screen and locale settings and starts
 * periodic location uploads, then, when a network is available, downloads the detail groups and
 * questions through two XmlParser tasks. When the questions callback arrives, a logged-in user
 * gets device registration, Facebook id and friend syncing, and a badge request whose reply
 * triggers a chat list request; the chat list reply opens TabScreenActivity, while a logged-out
 * user goes to LoginActivity. The POSTs made here pass this activity to AsyncRequest with an
 * integer type, and asyncResponse branches on that type. Results are shared with later screens
 * through static fields of Settings, MyDisplay and Helper and through the Database singleton.
 */
package si.peltatra.feelink;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.paypal.android.MEP.PayPal;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import si.peltatra.feelink.lib.AsyncRequest;
import si.peltatra.feelink.lib.Database;
import si.peltatra.feelink.lib.Globals;
import si.peltatra.feelink.lib.Helper;
import si.peltatra.feelink.lib.MyDisplay;
import si.peltatra.feelink.lib.RegisterDeviceId;
import si.peltatra.feelink.lib.Settings;
import si.peltatra.feelink.lib.XmlParser;
import si.peltatra.feelink.lib.model.ChatUser;
import si.peltatra.feelink.lib.model.DetailGroup;
import si.peltatra.feelink.lib.model.DetailQuestion;
import si.peltatra.feelink.lib.model.DetailQuestionItem;

public class SplashScreenActivity extends Activity implements AsyncRequest.OnAsyncRequestComplete, XmlParser.TaskDelegate {

    public static final String EXTRA_MESSAGE = "message";
    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    /**
     * Request type codes handed to AsyncRequest and matched in asyncResponse; the location upload
     * uses 0, which matches none of them, so its reply is ignored there.
     */
    private final int BADGES_INFO = 101, UPDATE_DEVICE_TOKEN = 102, GET_CHAT_LIST = 110, UPDATE_FB_ID = 111;
    /**
     * Request code passed to the Play Services error dialog in checkPlayServices.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    SharedPreferences prefs;
    Context context;

    /**
     * Sender id passed to gcm.register in RegisterInBackground.
     */
    String SENDER_ID = "YOUR_GCM_SENDER_ID";
    GoogleCloudMessaging gcm;
    AtomicInteger msgId = new AtomicInteger();
    /**
     * Registration id from the last gcm.register call; sendRegistrationIdToBackend reads it, so it
     * must be set before that method runs.
     */
    String regid;

    /**
     * Assigned in onCreate before initLocationTimer, so the location listener's log calls have a
     * tag.
     */
    String TAG;

    LocationManager locationManager = null;
    Activity _activity;
    /**
     * Provider states are read only in initLocationTimer, where they decide which provider
     * delivers updates.
     */
    boolean isGPSEnabled, isNetworkEnabled;

    DisplayImageOptions options;

    /**
     * Holds the Graph id between the Facebook me request and the UPDATE_FB_ID reply, which is when
     * it is saved.
     */
    String _fbID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        Helper.Log("STARTED");

        TAG = this.getClass().getSimpleName();

        // The first line of /proc/meminfo has the form "MemTotal: <n> kB", so field 1 split on
        // whitespace is the total in kB and multiplying by 1024 gives bytes.
        long totalMemory = 0;
        String file_path = "/proc/meminfo";
        String memTotalLine;
        String[] memTotalFields;
        try {
            FileReader fstream = new FileReader(file_path);
            BufferedReader reader = new BufferedReader(fstream, 8192);      //Or 8 * 1024
            memTotalLine = reader.readLine();
            memTotalFields = memTotalLine.split("\\s+");
            for (String num : memTotalFields)
                Log.i(memTotalLine, num + "\t");
            //total Memory of this device.
            totalMemory = Integer.valueOf(memTotalFields[1]).intValue() * 1024L;
            reader.close();

        } catch (IOException e) {
            // On a read failure totalMemory stays 0, so the device is treated as low on memory
            // below.
            e.printStackTrace();
        }
        // Started before the network check, so location updates are requested even when the device
        // turns out to be offline.
        initLocationTimer();

        Log.i(TAG, "Total Memory: " + Settings.TotalMemory);
        // Anything up to 1,000,000,000 bytes counts as low memory; for example 1000000 kB gives
        // 1,024,000,000 bytes, which does not.
        if (totalMemory <= 1000000000) {
            Settings.LowOnMemory = true;
        } else {
            Settings.LowOnMemory = false;
        }

        Settings.IsAppActive = true;

        context = getApplicationContext();
        _activity = this;

        // Settings.initialize runs before CheckAndSetLanguage and the typeface lookup below, which
        // both read Settings.
        GetDisplay();
        Database.initialize(getApplicationContext());
        Settings.initialize(getApplicationContext());

        initImageLoader(getApplicationContext());

        CheckAndSetLanguage();

        Calendar now = Calendar.getInstance();
        String year = String.valueOf(now.get(Calendar.YEAR));

        TextView cright = (TextView)findViewById(R.id.cright);
        cright.setTypeface(Settings.GetAppTypeface("regular"));
        cright.setText(String.format("© %s %s. %s", getString(R.string.copyright), year, getString(R.string.rights_reserved)));

        // The network-dependent part of startup runs last, after all local setup.
        CheckNetwork();
    }

    /**
     * Proceeds to LoadLogin when a connection exists; otherwise hides the spinner and shows a
     * non-cancelable dialog whose buttons close the app, retry, or open the offline purchases
     * screen. Retry calls this method again, so the dialog reappears each time the check still
     * fails.
     */
    private void CheckNetwork() {
        boolean isConnected = Helper.IsNetworkAvailable(getSystemService(Context.CONNECTIVITY_SERVICE));

        if (isConnected)
            LoadLogin();
        else {
            findViewById(R.id.progressBarSplash).setVisibility(View.INVISIBLE);
            new AlertDialog.Builder(_activity)
                    .setMessage(R.string.alert_no_connection).setCancelable(false)
                    .setNegativeButton(R.string.splash_close,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();

                                }
                            })
                    .setPositiveButton(R.string.splash_retry,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    findViewById(R.id.progressBarSplash).setVisibility(View.VISIBLE);
                                    CheckNetwork();
                                }
                            }).setNeutralButton(R.string.my_tickets,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            GoToPurchases();
                        }
                    }).create().show();
        }
    }

    /**
     * Opens DrinkPurchasesActivity flagged as offline and finishes the splash, so back does not
     * return here.
     */
    private void GoToPurchases() {
        Intent i = new Intent(this, DrinkPurchasesActivity.class);
        i.putExtra("isOffline", true);
        startActivity(i);
        finish();
    }

    /**
     * PayPal is set up before the XML downloads start; the rest of startup continues in the
     * XmlParser callbacks.
     */
    private void LoadLogin() {
        // PayPal init
        InitPayPalLibrary();

        //Parse data
        ParseXmlData();

    }

    /**
     * Both parsers run concurrently; the groups result lands in groupsEnded and the questions
     * result in questionsEnded, where questions are attached to their groups.
     */
    private void ParseXmlData(){
        XmlParser parseGroups = new XmlParser(this, "groups");
        parseGroups.execute(Globals.DETAILS_GROUPS_URL);

        XmlParser parseQuestions = new XmlParser(this, "questions");
        parseQuestions.execute(Globals.DETAILS_QUESTIONS_URL);

        final Handler handler = new Handler();
        final Runnable r = new Runnable() {
            public void run() {
                Helper.createSnackbar(SplashScreenActivity.this, getString(R.string.conn_slow), 0).show();
            }
        };

        // When the reported network type code is below 8, a slow-connection snackbar is scheduled
        // for 8000 ms later; for other types no warning is scheduled.
        TelephonyManager mTelephonyManager;
        mTelephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        int networkType = mTelephonyManager.getNetworkType();
        if (networkType < 8)
            handler.postDelayed(r, 8000);
    }


    @Override
    public void groupsEnded(HashMap<Integer, DetailGroup> hashmap) {
        // Becomes the shared group map that questionsEnded fills with questions.
        Settings.DetailGroups = hashmap;
        Log.d(TAG, "groups ended: " + hashmap.size());

    }

    /**
     * Continues startup once the questions arrive. Precondition: groupsEnded must already have
     * stored Settings.DetailGroups, and every question's group id must be a key in it, because
     * each question is appended to its group's list. Logged-in users then start device
     * registration, the badge request chain and Facebook syncing; others are sent to LoginActivity
     * and the splash is finished.
     */
    @Override
    public void questionsEnded(HashMap<Integer, DetailQuestion> hashmap) {
        Log.d(TAG, "questions ended:" + hashmap.size());
        Settings.DetailQuestions = hashmap;

        for (DetailQuestion q : hashmap.values()){
            Settings.DetailGroups.get(q.get_groupId()).get_questions().add(q);
            for (DetailQuestionItem item : q.get_questionItems()) {
                Log.i(TAG, "DetailQuestionItems: " + item.get_langValue().get(Settings.GetLang()));
            }
        }
        if (Settings.IsUserLogged) {

            RegisterDeviceId reg = new RegisterDeviceId(this);
            reg.initRegister();

            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("user_id", Integer.toString(Settings.UserID)));
            // The badge reply starts the chain BADGES_INFO, then GET_CHAT_LIST, then
            // TabScreenActivity, all driven from asyncResponse.
            AsyncRequest post = new AsyncRequest(SplashScreenActivity.this, "POST", params, BADGES_INFO);
            String url = Globals.APP_URL + "?lang=en&action=get_badge";
            post.execute(new String[]{url});

            Helper.Log("POST reQUEST");

            // Only when no Facebook id is stored, an opened session (active, or restored from
            // cache) is used to fetch the user's Graph id, which PostFbIdToServer sends to the
            // server.
            if ( Settings.UserFbID.equals("")) {
            Helper.Log("GET FB ID!!: ");

            Session session = Session.getActiveSession();
            if (session == null) {
                session = Session.openActiveSessionFromCache(context);
            }
            if (session != null && session.getState() != null) {
                if (session.getState().isOpened()) {
                    Request request = Request.newMeRequest(Session.getActiveSession(), new Request.GraphUserCallback() {
                        @Override
                        public void onCompleted(GraphUser user, Response response) {
                            if (user != null) {
                                // Kept in the field so asyncResponse can save it once the server
                                // confirms with "1".
                                _fbID = user.getId();
                                PostFbIdToServer(user.getId());
                            }
                        }
                    });
                    request.executeAsync();
                }
            }
            }

            //IF USER HAS FB PERMISSION. CHECK INSERT IN DB
            Session session = Session.getActiveSession();
            // Friend syncing runs whenever a session is open, whether or not the Facebook id was
            // already stored.
            if (session == null) {
                session = Session.openActiveSessionFromCache(context);
            }
            if (session != null && session.getState() != null) {
                if (session.getState().isOpened()){
                    requestFacebookFriends(session);
                }
            }
        }
        else{
            Intent i = new Intent(this, LoginActivity.class);
            startActivity(i);
            finish();
        }
    }

    /**
     * Sends the Facebook id for the current user; the reply arrives in asyncResponse as
     * UPDATE_FB_ID.
     */
    private void PostFbIdToServer(String fbID){
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("user_id", Integer.toString(Settings.UserID)));
        params.add(new BasicNameValuePair("facebook_id", fbID));
        AsyncRequest post = new AsyncRequest(SplashScreenActivity.this, "POST", params, UPDATE_FB_ID);
        String url = Globals.APP_URL + "?lang=en&action=signup_user&type=update_fb_id";
        post.execute(new String[]{url});
    }

    /**
     * Fetches the user's Facebook friends and mirrors them into the local database. An empty table
     * gets every friend with raw value "1". Otherwise, if the counts differ (say 10 stored, 12
     * received), only friends whose id is not yet stored are added, with raw value "". Equal
     * counts leave the table untouched, and all rows of one batch share one timestamp.
     */
    private void requestFacebookFriends(Session session) {
        Request.executeMyFriendsRequestAsync(session,
                new Request.GraphUserListCallback() {
                    @Override
                    public void onCompleted(List<GraphUser> users,
                                            Response response) {
                        if (Database.getInstance().getFacebookFriendsCount() == 0) {//IF NO DATA
                            String raw = "1";
                            long timePicked = System.currentTimeMillis();
                            for (GraphUser usr : users) {
                                Database.getInstance().insertFacebookFriend(usr.getName(), usr.getId(), raw, timePicked);
                            }
                        } else if (users.size() != Database.getInstance().getFacebookFriendsCount()) {
                           //SYNC
                            long timePicked = System.currentTimeMillis();
                            for (GraphUser usr : users){
                                if(!Database.getInstance().isFacebookFriendExists(usr.getId())){
                                    Database.getInstance().insertFacebookFriend(usr.getName(), usr.getId(), "", timePicked);
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Sets up the PayPal library only once per process: a non-null instance means setup already
     * happened, so the settings below are applied only on the first call.
     */
    private void InitPayPalLibrary(){
        PayPal pp = PayPal.getInstance();
        if (pp == null) {  // Test to see if the library is already initialized

            // This main initialization call takes your Context, AppID, and target server
                pp = PayPal.initWithAppID(this, "YOUR_PAYPAL_APP_ID", 1);

            pp.setLanguage("en_US"); // Sets the language for the library.

            // Some fine tuning.  These are not required.
            pp.setFeesPayer(0); //Sets who pays any transaction fees.
            pp.setShippingEnabled(false); // Enables/Disables shipping.
        }
    }

	/**
	 * Maps the stored language setting to a Locale: "en" to en, "si" to sl, "cat" to ca, "es" to
	 * es. Any other stored value keeps the device locale and saves the device language as a
	 * display name; for example device "sl" saves "Slovenščina", while an unlisted code such as
	 * "de" is saved unchanged.
	 */
	private void CheckAndSetLanguage() {
        Locale curr = Locale.getDefault();
        String lng = Settings.GetLang();
        String slo = "si";
        Helper.Log("FIRST LNG: " + lng);
        if (lng.equals("en")) {
			Locale loc = new Locale("en");
            Locale.setDefault(loc);
            curr = loc;
        } else if (lng.equals(slo)) {
            Locale loc = new Locale("sl");
            Locale.setDefault(loc);
            curr = loc;
        } else if (lng.equals("cat")) {
            Locale loc = new Locale("ca");
            Locale.setDefault(loc);
            curr = loc;

        } else if (lng.equals("es")) {
            Locale loc = new Locale("es");
            Locale.setDefault(loc);
            curr = loc;
        } else { //IF LANGUAGE IS EMPTY (FIRST RUN)
            Locale.setDefault(Locale.getDefault());
            curr = Locale.getDefault();
            lng = Locale.getDefault().getLanguage();

            if (lng.equals("sl")) {
                lng = "Slovenščina";
            } else if (lng.equals("si")) {
                lng = "Slovenščina";
            } else if (lng.equals("en")) {
                lng = "English";
            } else if (lng.equals("es")) {
                lng = "Español";
            } else if (lng.equals("ca")) {
                lng = "Catalán";
            }

            Settings.SaveLang(lng);
            Helper.Log("SECOND LNG: " + lng);
        }

        Configuration config = new Configuration();
        config.locale = curr;
        getApplicationContext().getResources().updateConfiguration(config, null);
	}


//    GCM METHODS

    private void storeRegistrationId(Context context, String regId) {
        // Saves the registration id together with the current versionCode, so getRegistrationId
        // can discard it after an app update; commit writes synchronously.
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        Helper.Log("Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }

    /**
     * Sends the registration ID to the app server.
     */
    private void sendRegistrationIdToBackend() {
        // The id is also published in Settings.DeviceID; the server's reply arrives as
        // UPDATE_DEVICE_TOKEN.
        Settings.DeviceID = regid;
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("user_id", Integer.toString(Settings.UserID)));
        params.add(new BasicNameValuePair("is_android", "true"));
        params.add(new BasicNameValuePair("device_token", regid));

        AsyncRequest post = new AsyncRequest(SplashScreenActivity.this, "POST", params, UPDATE_DEVICE_TOKEN);
        String url = String.format(Globals.APP_URL + "?lang=en&action=%s", "update_device_token");
        post.execute(new String[]{url});
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                // Unrecoverable errors only log; both kinds of failure return false.
                Helper.Log("THIS DEVICE NOT SUPPORT PUSH NOTIFICATIONS...");
            }
            return false;
        }
        return true;
    }

    /**
     * Returns the stored registration id, or "" when none is stored or it was saved under a
     * different versionCode. The Integer.MIN_VALUE default makes a missing stored version count as
     * changed.
     */
    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Helper.Log("Registration not found.");
            return "";
        }

        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        //If app updates, get new ID from Google
        if (registeredVersion != currentVersion) {
            Helper.Log("App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * All GCM values live in a private preferences file named after this class.
     */
    private SharedPreferences getGCMPreferences(Context context) {
        return getSharedPreferences(SplashScreenActivity.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }

    /**
     * The installed package's versionCode serves as the key for invalidating stored registration
     * ids.
     */
    private int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Registers with GCM off the main thread, then reports the id to the server before saving it
     * locally. An IOException skips both steps, so nothing is stored and getRegistrationId keeps
     * returning "".
     */
    private class RegisterInBackground extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            Helper.Log("RAgister task started!");
            String msg = "";
            try {
                // The GoogleCloudMessaging instance is created lazily and kept in the field for
                // later calls.
                if (gcm == null) {
                    gcm = GoogleCloudMessaging.getInstance(context);
                }
                regid = gcm.register(SENDER_ID);
                msg = "Device registered, registration ID=" + regid;
                Helper.Log(msg);

                // Persist the regID - no need to register again.
                sendRegistrationIdToBackend();
                storeRegistrationId(context, regid);
            } catch (IOException ex) {
                msg = "Error :" + ex.getMessage();
                Helper.Log(msg);
            }
            return msg;
        }

        @Override
        protected void onPostExecute(String msg) {
            Helper.Log("msgonpostexecute : " + msg);
        }
    }

    /**
     * Registers a listener that posts the user's position to the server, requesting updates at
     * most every 5 * 60 * 1000 = 300000 ms with no minimum distance. GPS is used when enabled,
     * otherwise the network provider. The manager and listener are also published through static
     * Helper fields.
     */
    private void initLocationTimer(){
        if (locationManager == null) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            Helper.LocationManager = locationManager;
        }

        isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        isNetworkEnabled = locationManager.isProviderEnabled( LocationManager.NETWORK_PROVIDER);

            // Define a listener that responds to location updates
            LocationListener locationListener = new LocationListener() {
                public void onLocationChanged(Location location) {
                    // Called when a new location is found by the location provider.
                    makeUseOfNewLocation(location);
                }

                private void makeUseOfNewLocation(Location location) {
                    Log.d(TAG, "HUHUHU WE HAVE NEW LOCATION lat: " + location.getLatitude() + " lon: " + location.getLongitude());
                    // Location is sent as "lat,lon" built from the doubles, e.g. "46.05,14.5".
                    String loc = Double.toString(location.getLatitude()) + "," + Double.toString(location.getLongitude());
                    ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new BasicNameValuePair("user_id", Integer.toString(Settings.UserID)));
                    params.add(new BasicNameValuePair("location", loc));

                    AsyncRequest post = new AsyncRequest(_activity, "POST", params, 0);
                    String url = Globals.APP_URL + "?lang=en&action=update_user_location";
                    post.execute(new String[]{url});

                }

                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                public void onProviderEnabled(String provider) {
                }

                public void onProviderDisabled(String provider) {
                }
            };
            Helper.LocationListener = locationListener;

            if (isGPSEnabled) {
                // Register the listener with the Location Manager to receive location updates
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5 * 60* 1000, 0, locationListener);
            } else {
                // Register the listener with the Location Manager to receive location updates
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,  5 * 60* 1000, 0, locationListener);
            }

    }

    /**
     * These display options become the default for every ImageLoader request: failed loads show
     * blank_picture, images are cached in memory and on disk, scaled exactly, and decoded as
     * RGB_565 at 2 bytes per pixel. The loader runs threads at NORM_PRIORITY - 2 = 3 and uses a 50
     * * 1024 * 1024 = 52,428,800-byte disk cache with MD5 file names. LIFO order loads the newest
     * requests first, and init must run before any screen uses ImageLoader.
     */
    private void initImageLoader(Context context) {
        options = new DisplayImageOptions.Builder()
                .showImageOnFail(R.drawable.blank_picture)
                .resetViewBeforeLoading(true).cacheOnDisk(true)
                .cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
                .build();

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                context).threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .diskCacheSize(50 * 1024 * 1024) // 50 Mb
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .defaultDisplayImageOptions(options).build();

        ImageLoader.getInstance().init(config);

    }

    /**
     * Records raw pixel size and density in MyDisplay and maps the exact densities 0.75, 1, 1.5, 2
     * and 3 to ScreenSize 1 to 5; any other density, such as 1.33, leaves ScreenSize unchanged.
     */
    private void GetDisplay(){
        Display display = getWindowManager().getDefaultDisplay();
        MyDisplay.Height = display.getHeight();
        MyDisplay.Width = display.getWidth();


        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        MyDisplay.Density = metrics.density;

        if (MyDisplay.Density == .75f){
            MyDisplay.ScreenSize = 1;
        } else if (MyDisplay.Density == 1f){
            MyDisplay.ScreenSize = 2;
        } else if (MyDisplay.Density == 1.5f){
            MyDisplay.ScreenSize = 3;
        } else if (MyDisplay.Density == 2f){
            MyDisplay.ScreenSize = 4;
        } else if (MyDisplay.Density == 3f){
            MyDisplay.ScreenSize = 5;
        }
    }

	private void NavigateNext() {

	}

    /**
     * Handles the replies to the POSTs started here, branching on the type code. A BADGES_INFO
     * reply ends by requesting the chat list, and a GET_CHAT_LIST reply ends by opening
     * TabScreenActivity.
     */
    @Override
    public void asyncResponse(String response, int type) throws JSONException {
        Log.d(TAG, "responseSplash: " + response);
        // A failed or empty badge or chat list reply reads as no badges or no chats, so the start
        // still goes on to the tab screen.
        if ((type == BADGES_INFO || type == GET_CHAT_LIST) && (response == null || response.equals("") || response.equals("response_cancelled")))
            response = type == BADGES_INFO ? "[]" : "null";
        // Other null, empty and "response_cancelled" replies are dropped.
        if (response != null && !response.equals("") && !response.equals("response_cancelled")) {
            if (type == BADGES_INFO) {
                Log.d(TAG, "USERID: " + Settings.UserID);

                JSONArray jArray = new JSONArray(response);
                // An empty array, as from the "[]" fallback, skips the badge counts but still
                // requests the chat list.
                if(jArray.length() > 0){
                    JSONObject json = jArray.getJSONObject(0);

                    int like = json.getInt("like");
                    int match = json.getInt("match");
                    int visit =  json.getInt("visit");

                    // "chat" is an object of per-user counts unless it is an array
                    boolean isEmpty = false;
                    // getJSONArray throws when "chat" is not an array, so isEmpty set to true
                    // means "chat" is an object. It is then read as a map from user id to count;
                    // for example {"17": 3} sets 3 chat badges for user 17.
                    try {
                        JSONArray jArr = json.getJSONArray("chat");
                        Helper.Log("LENG: " + jArr.length());
                    }
                    catch (Exception ex){
                        isEmpty = true;
                    }
                    if(isEmpty){
                        JSONObject chats = json.getJSONObject("chat");
                        if(chats.length() > 0){
                            Iterator<String> iter = chats.keys();
                            while (iter.hasNext()) {
                                String key = iter.next();
                                int cnt = chats.getInt(key);
                                Database.getInstance().SetChatBadgesForUser(Settings.UserID, Integer.parseInt(key), cnt);
                            }
                        }
                    }

                    // Counts are passed in the order like, visit, match, which differs from the
                    // order they were read.
                    Database.getInstance().SetBadgesForUser(Settings.UserID, like, visit, match);
                }

                //GET CHAT LIST
                ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                // Both the sender and the user id are the current user.
                params.add(new BasicNameValuePair("user_id_from", Integer.toString(Settings.UserID)));
                params.add(new BasicNameValuePair("user_id", Integer.toString(Settings.UserID)));
                AsyncRequest post = new AsyncRequest(SplashScreenActivity.this, "POST", params, GET_CHAT_LIST);
                String url = Globals.APP_URL + "?lang=en&action=get_chat";
                post.execute(new String[]{url});
            } else if (type == GET_CHAT_LIST) {
                Log.d(TAG, "Response of CHAT_LIST: " + response);
                // "null", which is also the fallback for a failed request, means no chats; the tab
                // screen still opens below.
                if (!response.equals("null")) {
                    JSONArray jArray = new JSONArray(response);
                    for (int i = 0; i < jArray.length(); i++) {
                        JSONObject json = jArray.getJSONObject(i);

                        ChatUser person = new ChatUser();
                        person.set_chatID(json.getInt("id"));
                        person.set_isOnline(json.getString("online"));
                        person.set_isRead(json.getString("is_read"));
                        person.set_message(json.getString("message"));
                        person.set_name(json.getString("name"));
                        person.set_profilePhoto(json.getString("profile_photo"));
                        person.set_time(json.getLong("time"));

                        // Only rows whose user_id is not "false" are written to the database;
                        // is_read "1" and online "true" become true flags, and any other value
                        // becomes false.
                        if (!json.getString("user_id").equals("false")){
                            person.set_userID(json.getInt("user_id"));
                            person.set_type(json.getInt("type"));
                            person.set_unread(json.getInt("unread"));
                            boolean isRead = false, isOnline = false;
                            if (json.getString("is_read").equals("1"))
                                isRead = true;
                            if (json.getString("online").equals("true"))
                                isOnline = true;
                            Database.getInstance().insertChatListItem(json.getInt("user_id"), json.getString("profile_photo"), json.getString("name"), json.getString("message"), json.getLong("time"), isRead, isOnline, json.getInt("type"), json.getInt("unread"));
                        }
                    }

                }


                // Notification extras from the launching intent are forwarded: user_id_to and
                // user_name only when present, notification_like always, which is null when the
                // extra is absent.
                Intent i = new Intent(this, TabScreenActivity.class);

                String nType = getIntent().getStringExtra("notification_like");
                if (getIntent().hasExtra("user_id_to")) {
                    i.putExtra("user_id_to", getIntent().getIntExtra("user_id_to", 0));
                }

                if (getIntent().hasExtra("user_name")) {
                    i.putExtra("user_name", getIntent().getStringExtra("user_name"));
                }

                i.putExtra("notification_like", nType);

                startActivity(i);
                // finish keeps the splash out of the back stack.
                finish();
            }
            else if (type == UPDATE_DEVICE_TOKEN){
               Helper.Log("device_token SUCCESSFULY Updated on server database");
            }
            else if (type == UPDATE_FB_ID){
                // The Facebook id is saved locally only when the server answers exactly "1"; any
                // other reply leaves it unsaved.
                if (response.equals("1")){
                    Settings.SetUserFacebookID(_fbID);
                }
            }
        }
    }

}
