package si.peltatra.feelink;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.StrictMode;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import si.peltatra.feelink.controls.other.BadgeView;
import si.peltatra.feelink.controls.slidingmenu.SlidingMenu;
import si.peltatra.feelink.lib.AsyncRequest;
import si.peltatra.feelink.lib.ChatService;
import si.peltatra.feelink.lib.Database;
import si.peltatra.feelink.lib.Globals;
import si.peltatra.feelink.lib.Helper;
import si.peltatra.feelink.lib.Settings;
import si.peltatra.feelink.lib.model.ActiveUser;
import si.peltatra.feelink.lib.model.BadgeInfo;
import si.peltatra.feelink.lib.model.SkuItem;

/**
 * Implements the callbacks of both the older LocationClient API and GoogleApiClient;
 * onConnected(Bundle) and onConnectionFailed serve both interfaces because their signatures match,
 * while onDisconnected belongs only to the former and onConnectionSuspended only to the latter.
 */
public class TabScreenActivity extends TabActivity implements AsyncRequest.OnAsyncRequestComplete,
        GooglePlayServicesClient.ConnectionCallbacks,GooglePlayServicesClient.OnConnectionFailedListener,
        GoogleApiClient.ConnectionCallbacks,GoogleApiClient.OnConnectionFailedListener {
	String TAG;
	TabHost tabHost;
    TabHost.TabSpec video, about, news, profile;
		
	/**
	 * Index of the tab selected last. onCreate sets it before setCurrentTab to choose the start
	 * tab, and the tab change listener copies the old value into Settings.SelectedTabIndex before
	 * overwriting it with the new current tab.
	 */
	private int prev;
	Activity _activity;
	
	public SlidingMenu menu;
	
	private Location mCurrentLocation;
	private LocationRequest mLocationRequest;
	private LocationClient mLocationClient;
	 
	/**
	 * Content view of the tab being left; the tab change listener gives it the outgoing animation
	 * and dereferences it, so it must be non-null before the first tab change.
	 */
	View _prevTabContent;
	
	/**
	 * Request codes passed to AsyncRequest and handed back as the type argument of asyncResponse,
	 * which picks its branch by them; 55 is used unnamed for posted locations, and 0, 998 and 999
	 * have no branch, so those replies are only logged.
	 */
	private final int GET_LIKES = 1010;
	private final int GET_GPS = 1011;
	private final int GET_BADGES = 1012;
	
	Typeface tFontBold;
	Typeface tFontRegular;
	
	private ActiveUser _activeUser;
	private Database _database;
	
	IInAppBillingService mService;

	ServiceConnection mServiceConn;
	boolean first = true;
	
	/**
	 * _reciever, _receiverRestart and _receiverBadges are registered in onResume and unregistered
	 * in onPause; _receiverMatch is registered in onCreate and unregistered in onDestroy.
	 */
	private BroadcastReceiver _reciever = null;
	private BroadcastReceiver _receiverRestart = null;
	private BroadcastReceiver _receiverMatch;
	
	private BroadcastReceiver _receiverBadges;
	
	private Intent _chatService;
	
	/**
	 * Created on the first positive count and reused afterwards; they stay null until then, which
	 * is why every hide path checks for null.
	 */
	private BadgeView _chatBadgeView  = null;
	private BadgeView _likeBadgeView  = null;
	
	/***********************************~ GPS ~***************************************/
	
	LocationManager locationManager = null;
	
	// flag for GPS status  
	boolean isGPSEnabled; 

	// flag for network status  
	boolean isNetworkEnabled;
	
	/**
	 * isLocationEmpty lets onConnected ask for an IP-based location at most once per activity
	 * instance; firstRun gates the "location not found" dialog in locationUpdateListener.
	 */
	boolean isLocationEmpty = true;
	boolean firstRun = true;
	
	//Google API client
    GoogleApiClient mGoogleApiClient;
	/* *****************************************************************
	 * 							onCreate
	 * ****************************************************************/
	@Override
	public void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		
		_activity = this;
		TAG = this.getClass().getSimpleName();
		
		Log.d(TAG, "tab screen started");
		
		setContentView(R.layout.activity_tab_screen);
		
		// Starts the chat service and relaxes the main-thread StrictMode policy before any tab
		// exists; the receiver that counts its new-message broadcasts is registered later, in
		// onResume.
		initChatService();
			
		Settings.getTaggableFriends(Session.getActiveSession(), _activity);
		
		tabHost = getTabHost();
		
		// Must exist before any badge or receiver code runs, since all of them write badge counts
		// through it.
		_database = new Database(this);
		
		_activeUser = _database.getActiveUser(Settings.UserID);
		
		// Tabs get indices in the order added: 0 NightLifeActivity, 1 PlayActivity, 2
		// NearbyActivity, 3 ChatListActivity, 4 NewsActivity. The change listener, the badge views
		// (1 and 3), the notification handling and onResume all rely on these numbers.
		Intent nightLifeIntent = new Intent(this, NightLifeActivity.class);
		addTab(getResources().getString(R.string.tabbar_nightlife), R.drawable.tab_like, nightLifeIntent);
		
		Intent playIntent = new Intent(this, PlayActivity.class);
		addTab(getResources().getString(R.string.tabbar_likes), R.drawable.tab_play, playIntent);
		
		Intent nearbyIntent = new Intent(this, NearbyActivity.class);
		addTab(getResources().getString(R.string.tabbar_nearby), R.drawable.tab_nearby, nearbyIntent);
		
		Intent chatListIntent = new Intent(this, ChatListActivity.class);
		addTab(getResources().getString(R.string.tabbar_chat), R.drawable.tab_chat, chatListIntent);
		
		Intent newsIntent = new Intent(this, NewsActivity.class);
		addTab(getResources().getString(R.string.tabbar_news), R.drawable.tab_news, newsIntent);
		
		tabHost.getTabWidget().setBackgroundResource(R.drawable.bg_tabbar);
		tabHost.setBackgroundColor(getResources().getColor(R.color.pressed_img_overlay));
		
		// Runs on every tab change, including the first setCurrentTab in onCreate; it moves the
		// selected indicator, animates the old and new content, and sets menu and tab bar state
		// for the new tab.
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			public void onTabChanged(String tabId) {
				
				// prev still holds the tab from before this change, because it is updated only
				// below; saving it here lets the old tab's indicator be hidden and gives the
				// direction test its reference.
				Settings.SelectedTabIndex = prev;
				
				// Get previously selected tab and hide selected indicator
				tabHost.getTabWidget().getChildTabViewAt(Settings.SelectedTabIndex).findViewById(R.id.indicator).setVisibility(View.GONE);
				
				prev = tabHost.getCurrentTab();
				
				// Get currently selected tab and show selected indicator
				tabHost.getTabWidget().getChildTabViewAt(prev).findViewById(R.id.indicator).setVisibility(View.VISIBLE);
                
				View currentView = getTabHost().getCurrentView();
				
		        // Direction is judged by index: going from tab 1 to tab 3 gives 3 > 1, so the new
		        // view slides in from the right while the old one leaves to the left; going from 3
		        // to 1 mirrors this.
		        if (prev > Settings.SelectedTabIndex) {
		            currentView.setAnimation(inFromRightAnimation());
		            _prevTabContent.setAnimation(outFromRightAnimation());
		        } else {
		            currentView.setAnimation(inToRightAnimation());
		            _prevTabContent.setAnimation(outToRightAnimation());
		        }
		        
		        // Only tab 1 turns sliding off; tab 3 resets the match badge count and leaves the
		        // menu's sliding state as it was. Every branch shows the tab bar, undoing
		        // HideTabWidget(false).
		        if (prev == 0) {
					menu.setSlidingEnabled(true);
					tabHost.getTabWidget().setVisibility(View.VISIBLE);
				} else if (prev == 1) {
					menu.setSlidingEnabled(false);
					tabHost.getTabWidget().setVisibility(View.VISIBLE);
				} else if (prev == 3) {
					ResetMatchBadges();
					tabHost.getTabWidget().setVisibility(View.VISIBLE);
				} else {
					menu.setSlidingEnabled(true);
					tabHost.getTabWidget().setVisibility(View.VISIBLE);
				}
				
		        // Kept as the outgoing view for the next change.
		        _prevTabContent = currentView;
			}
		});
		
		//updateBadges
		
		UpdateBadges();
		
		// configure the SlidingMenu
		menu = new SlidingMenu(this);
		// Left-side menu that can be dragged from anywhere on the screen; shadow and menu widths
		// come from Helper.GetPixelsByPercent with 1 and 85, and 0.35 sets how far the content
		// fades while the menu is open.
		menu.setMode(SlidingMenu.LEFT);
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		menu.setShadowWidth(Helper.GetPixelsByPercent(1));
		menu.setShadowDrawable(R.drawable.shadow);
		menu.setSecondaryShadowDrawable(R.drawable.shadowright);
		menu.setBehindWidth(Helper.GetPixelsByPercent(85));
		menu.setFadeDegree(0.35f);
		menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		
		menu.setMenu(R.layout.menu_v2);
		menu.setOnMenuClickedListener(new SlidingMenu.OnMenuItemClicked() {
			public void onMenuItemClicked(int index) {
			}
		});
		
						
		// Published on Settings so other screens can reach this menu and activity.
		Settings.SlidingMenu = menu;
		Settings.TabScreenActivity = this;
		
		//Update set language on server
		postLang();
		
		// The default start tab is 2 (NearbyActivity). The extras below can change it; for example
		// notification_like = "new_chat" selects tab 3 and also opens ChatActivity on top with
		// user_id_to (0 if absent) and user_name copied from this intent.
		prev = 2;
		
		_prevTabContent = getTabHost().getCurrentView();
		
		Bundle extras = getIntent().getExtras();
		
		// check for bundle if came from notification
		if (extras != null && getIntent().hasExtra("notification_like")) {
			String val = extras.getString("notification_like");
			
			if (val != null) {
				
				if (val.equals("like")) {
					prev = 1;
				} else if (val.equals("view")) {
					// "view" and "match" keep the default tab and open a separate screen over it.
					Intent intent = new Intent(this, VisitorsActivity.class);
					startActivity(intent);
				} else if (val.equals("match")) {
					Intent intent = new Intent(this, MatchesActivity.class);
					startActivity(intent);
				} else if (val.equals("new_chat")) {
					prev = 3;
					
					Intent intent = new Intent(this, ChatActivity.class);
			        intent.putExtra("user_id_to", getIntent().getIntExtra("user_id_to", 0));
			        intent.putExtra("user_name", getIntent().getStringExtra("user_name"));
			        startActivity(intent);
				}
				
			}
	    } else if (extras != null &&  getIntent().hasExtra("tabIndex")) {
	    	// tabIndex is read only when no notification_like extra is present.
	    	prev = extras.getInt("tabIndex");
	    }

		
		// Must come after menu is created and _prevTabContent is set, since the change listener
		// dereferences both. On this first change prev already equals the target, so the listener
		// hides and then shows that same tab's indicator and picks the backward animations.
		tabHost.setCurrentTab(prev);
		
		// Read again because setCurrentTab has swapped in the chosen tab's content.
		_prevTabContent = getTabHost().getCurrentView();
			
		tabHost.getTabWidget().setVisibility(View.VISIBLE);
		
		
		// Only builds the client; onStart connects it, and onConnected then starts location
		// updates.
		createLocClient();
		
		initInAppPurchase();
		
		
		// Refreshes badges when a "showMatchScreen" broadcast arrives. It is registered here and
		// unregistered in onDestroy, so unlike the onResume receivers it also fires while the
		// activity is paused.
		_receiverMatch = new BroadcastReceiver() {
		     @Override
		     public void onReceive(Context context, Intent intent) {
		         Bundle extras = intent.getExtras();
		         if (extras != null) {
		             String action = extras.getString("action");
		             if (action != null && action.equals("showMatchScreen")) {
		 	             	UpdateBadges();
		 	            }
		        }
		    }
		};
		IntentFilter intentFilter = new IntentFilter("si.peltatra.feelink.showMatch");
		registerReceiver(_receiverMatch, intentFilter);
		
	getFBUserInfo();
	}
	
	
	
	
	/**
	 * Fetches the Facebook profile of the open session and posts the birthday and names to the
	 * server with type 998, whose reply is only logged; without an open session nothing is sent.
	 */
	private void getFBUserInfo() {
    	Session session = Session.getActiveSession();
		if (session == null) {
			// Falls back to a cached session; if that is null or not opened, the check below skips
			// the request.
			session = Session.openActiveSessionFromCache(getApplicationContext());
		}
		if (session != null && session.getState() != null && session.getState().isOpened()) {
			Log.e(TAG, "GET FB ID - newrequest");
			Request req = Request.newMeRequest(session, new Request.GraphUserCallback() {
	        @Override
	        public void onCompleted(GraphUser user, Response response) {
	            if(user != null) {
	            	String bday = user.getBirthday();
	            	String fname = user.getFirstName();
	            	String mname = user.getMiddleName();
	            	String lname = user.getLastName();
	            	
	            	
	            	Log.e(TAG, "DataBDAY: " + bday);
	            	
	            	// Swap the first two date parts; a bare year gets zero day and month
	            	if (bday != null){
	            		if (bday.contains("/")){
	            			String[] tmp = bday.split("/");
	            			if (tmp.length == 3){
	            				bday = tmp[1] + "/" + tmp[0] + "/" + tmp[2];
	            			}
	            			else if (tmp.length == 2){
	            				bday = tmp[1] + "/" + tmp[0] + "/0";
	            			}
	            			
	            		}
	            		else {
	            			bday =  "0/0/" + bday;
	            		}
	            	}  else {
	            		bday = "";
	            	}
	            	
	            	// The middle name is appended to the first name, so "Ann" and "Marie" are sent
	            	// as "Ann Marie".
	            	if (mname != null){
	            		fname += " " + mname;
	            	}
	            	
	            	
	    			ArrayList<NameValuePair> dataToSend = new ArrayList<NameValuePair>();
	    	        dataToSend.add(new BasicNameValuePair("user_id", Integer.toString(Settings.UserID)));
	    	        dataToSend.add(new BasicNameValuePair("user_birthday", bday));
	    	        dataToSend.add(new BasicNameValuePair("first_name", fname));
	    	        dataToSend.add(new BasicNameValuePair("last_name", lname));
	    	        
	    	        AsyncRequest ar = new AsyncRequest(_activity, "POST", dataToSend, 998);
	    			String url = Globals.APP_URL + "?lang=en&action=update_birthday";
	    			ar.execute(url);
	    			
	    			Log.e(TAG, "Data1: " + bday);
	    			Log.e(TAG, "Data2: " + fname);
	    			Log.e(TAG, "Data3: " + mname);
	    			Log.e(TAG, "Data4: " + lname);
	            } else {
	            	Log.e(TAG, "GET FB ID - nullUser");
	            }
	        }
	    });
    		req.executeAsync();
		}
    	
    }
	
	
	/**
	 * Posts Settings.GetLangForWeb for the current user with type 999, so the reply is only
	 * logged.
	 */
	private void postLang() {
		ArrayList<NameValuePair> dataToSend = new ArrayList<NameValuePair>();
	    dataToSend.add(new BasicNameValuePair("user_id", Integer.toString(Settings.UserID)));
	    dataToSend.add(new BasicNameValuePair("language", Settings.GetLangForWeb()));
	    
	    AsyncRequest ar = new AsyncRequest(this, "POST", dataToSend, 999);
		String url = Globals.APP_URL + "?lang=en&action=update_language";
		ar.execute(url);
	}
	
	
	/**
	 * Location-manager route for location updates: it uses GPS when that provider is enabled and
	 * the network provider otherwise, asking for updates at most every 300000 ms (5 minutes) with
	 * no minimum distance, and posts each fix to the server. Both the manager and the listener are
	 * also stored on Helper static fields.
	 */
	private void initLocationTimer() {
		Log.d(TAG, "LOCATION timer  INIT");
		
		// Looked up once and reused on later calls.
		if (locationManager == null) {
			locationManager = (LocationManager) this  
			        .getSystemService(LOCATION_SERVICE); 
			Helper.LocationManager = locationManager;
		}
		
		
		// getting GPS status  
        isGPSEnabled = locationManager  
          .isProviderEnabled(LocationManager.GPS_PROVIDER);  
  
        // getting network status  
        isNetworkEnabled = locationManager  
          .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        
        android.location.LocationListener locationListener = new android.location.LocationListener() {

			// Called when a new location is found
				public void onLocationChanged(Location location) {
					makeUseOfNewLocation(location);
				}
			
				public void onStatusChanged(String provider, int status, Bundle extras) {}
			
				public void onProviderEnabled(String provider) {}
			
				public void onProviderDisabled(String provider) {}
			
			
				private void makeUseOfNewLocation(Location location) {
					Log.d(TAG,"HUHUHU WE HAVE NEW LOCATION lat: " + location.getLatitude() + " lon: " + location.getLongitude());
					
					// Sent as "lat,lon"; latitude 46.05 and longitude 14.5 give "46.05,14.5".
					String loc = Double.toString(location.getLatitude())+","+Double.toString(location.getLongitude());
					ArrayList<NameValuePair> dataToSend = new ArrayList<NameValuePair>(); 
					dataToSend.add(new BasicNameValuePair("user_id",Integer.toString(Settings.UserID)));
					dataToSend.add(new BasicNameValuePair("location",loc));
					// Type 0 has no asyncResponse branch, so unlike the fused path no
					// refreshNearby broadcast follows.
					AsyncRequest ar = new AsyncRequest(_activity, "POST", dataToSend, 0);
					String url = Globals.APP_URL + "?lang=en&action=update_user_location";
					ar.execute(url);
			
				
				}
        };

        Helper.LocationListener = locationListener;
        
        
        
        if (isGPSEnabled) {  
			Log.d(TAG, "LOCATION GET 1");
            locationManager.requestLocationUpdates(  
                            LocationManager.GPS_PROVIDER,  
                            300000,  
                            0, locationListener);   
        } else {  
        	Log.d(TAG, "LOCATION GET 2");
            locationManager.requestLocationUpdates(  
                            LocationManager.NETWORK_PROVIDER,  
                            300000,  
                            0, locationListener);   
        }  
	}
	
	/**
	 * Only the GPS provider is checked; with GPS off the dialog appears even if the network
	 * provider could still supply locations.
	 */
	public void locationCheck(){
		LocationManager locationManager = (LocationManager) this  
                .getSystemService(LOCATION_SERVICE);

		boolean gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
 
		if (!gps_enabled){
		    // notify user
		    buildAlertMessageNoGps();
        }
	}
	
	/**
	 * Non-cancelable dialog: "Yes" opens the system location settings, "No" just closes it.
	 */
	private void buildAlertMessageNoGps() {
	    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setMessage("Your GPS seems to be disabled, do you want to enable it?")
	           .setCancelable(false)
	           .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	               public void onClick(final DialogInterface dialog, final int id) {
	                   startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	               }
	           })
	           .setNegativeButton("No", new DialogInterface.OnClickListener() {
	               public void onClick(final DialogInterface dialog, final int id) {
	                    dialog.cancel();
	               }
	           });
	    final AlertDialog alert = builder.create();
	    alert.show();
	}
	
	/**
	 * The null check makes repeated calls reuse one client; it reports to this activity, so
	 * onConnected and onConnectionFailed below receive its events.
	 */
	private void createLocClient() {
		
		if (mGoogleApiClient == null) {
	        mGoogleApiClient = new GoogleApiClient.Builder(this)
	                .addConnectionCallbacks(this)
	                .addOnConnectionFailedListener(this)
	                .addApi(LocationServices.API)
	                .build();
	    }
	}
	
	
	/**********************************
	 * ************************************************~ HORIZONTAL ANIMATIONS ~**************************************
	 */
	public Animation inFromRightAnimation() {

	    // Four 300 ms accelerating slides measured in parent widths: this one moves from +1 to 0,
	    // inToRight from -1 to 0, outFromRight from 0 to -1 and outToRight from 0 to +1. The tab
	    // listener pairs in-from-right with out-from-right for forward moves and the other two for
	    // backward moves.
	    Animation inFromRight = new TranslateAnimation(
	    	Animation.RELATIVE_TO_PARENT,  +1.0f, Animation.RELATIVE_TO_PARENT,   0.0f,
	    	Animation.RELATIVE_TO_PARENT,   0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
	    );
	    inFromRight.setDuration(300);
	    inFromRight.setInterpolator(new AccelerateInterpolator());
	    return inFromRight;
	}
	
	public Animation inToRightAnimation() {
	    Animation inToRight = new TranslateAnimation(
	    		Animation.RELATIVE_TO_PARENT,  -1.0f, Animation.RELATIVE_TO_PARENT,   0.0f,
	    		Animation.RELATIVE_TO_PARENT,   0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
	    );
	    inToRight.setDuration(300);
	    inToRight.setInterpolator(new AccelerateInterpolator());
	    return inToRight;
	}
	
	public Animation outFromRightAnimation() {

	    Animation outfromRight = new TranslateAnimation(
	    		Animation.RELATIVE_TO_PARENT,   0.0f, Animation.RELATIVE_TO_PARENT,  -1.0f,
	    		Animation.RELATIVE_TO_PARENT,   0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
	    );
	    outfromRight.setDuration(300);
	    outfromRight.setInterpolator(new AccelerateInterpolator());
	    return outfromRight;
	}
	
	public Animation outToRightAnimation() {
	    Animation outtoRight = new TranslateAnimation(
	    Animation.RELATIVE_TO_PARENT,   0.0f, Animation.RELATIVE_TO_PARENT,  +1.0f,
	    Animation.RELATIVE_TO_PARENT,   0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
	    );
	    outtoRight.setDuration(300);
	    outtoRight.setInterpolator(new AccelerateInterpolator());
	    return outtoRight;
	}
	
	
	/**
	 * Resets the match count on the server (type 999, reply only logged), zeroes the local copy,
	 * then fetches fresh counts from the server through UpdateBadges. The tab listener calls this
	 * on every switch to tab 3.
	 */
	public void ResetMatchBadges() {
		
		ArrayList<NameValuePair> dataToSend = new ArrayList<NameValuePair>();  
		dataToSend.add(new BasicNameValuePair("user_id",  Integer.toString(Settings.UserID)));
		dataToSend.add(new BasicNameValuePair("type","reset"));
		dataToSend.add(new BasicNameValuePair("method","match"));
		
		
		AsyncRequest ar = new AsyncRequest(this, "POST", dataToSend, 999);
		String url = Globals.APP_URL + "?lang=en&action=update_badge";
		ar.execute(url);
		
		// Local count is set to 0 directly instead of waiting for the server reply.
		_database.UpdateBadgeForUserWithType(Settings.UserID, "match", 0);
		
		UpdateBadges();
	}
	
	
	/**
	 * Binds Google Play's in-app billing service; when it connects, product details are fetched,
	 * stored in Settings.SkuItems and sorted by price. The binding is released in onDestroy.
	 */
	private void initInAppPurchase() {
		 mServiceConn = new ServiceConnection() {
		        @Override
		        public void onServiceDisconnected(ComponentName name) {
		            // The binding stays; onDestroy unbinds it.
		            mService = null;
		        }

		        @Override
		        public void onServiceConnected(ComponentName name, 
		           IBinder service) {
		            // Also published on Settings.InAppService so other screens can use the same
		            // binding; set back to null when the service disconnects.
		            mService = IInAppBillingService.Stub.asInterface(service);
		            Settings.InAppService = mService;
		            
		            Log.d(TAG, "IN APP CONNECTED!!!");
		            Bundle querySkus = new Bundle();
		            
		            ArrayList<String> skuList = new ArrayList<String> ();
		            skuList.add("feelink_inapp_like_25");
		            skuList.add("feelink_inapp_like_50");
		            skuList.add("feelink_inapp_like_100");
		            skuList.add("feelink_inapp_like_200");
		            skuList.add("feelink_inapp_like_500");
		            querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
	    			try {
	    				// Queries billing API version 3 for items of type "inapp" with the five
	    				// product ids listed above.
	    				Bundle skuDetails = mService.getSkuDetails(3, getPackageName(), "inapp", querySkus);
	    				if(skuDetails != null) {
	    					int response = skuDetails.getInt("RESPONSE_CODE");
	    					// 0 is the billing API's OK code; any other code leaves the product
	    					// list untouched.
	    					if(response == 0) {
	    						ArrayList<String> responseList
	    						   = skuDetails.getStringArrayList("DETAILS_LIST");
	    						
	    						// Each DETAILS_LIST entry is a JSON object with productId, price,
	    						// title and description; it is appended to the shared
	    						// Settings.SkuItems list, which this method never clears.
	    						for(String thisResponse : responseList) {
		    						JSONObject object = new JSONObject(thisResponse);
		    						SkuItem skuItem = new SkuItem();
		    						skuItem.setProductID(object.getString("productId"));
		    						skuItem.setPrice(object.getString("price"));
		    						skuItem.setTitle(object.getString("title"));
		    						skuItem.setDescription(object.getString("description"));
		    						Settings.SkuItems.add(skuItem);
		    						
		    						Log.d(TAG, "SKU: " + skuItem.getFloatPrice());
		    						Log.d(TAG, "PRICE: " + skuItem.getProductID());
	    						}
	    						
	    						// Sort items by ascending price
	    						Collections.sort(Settings.SkuItems, new Comparator<SkuItem>() {
									@Override
									public int compare(SkuItem s1, SkuItem s2) {
										   float d1 = s1.getFloatPrice();
										   float d2 = s2.getFloatPrice();
										   return Float.compare(d1, d2);
									}
								});
	    					}
	    				}
	    			} catch (RemoteException e) {
	    				e.printStackTrace();
	    			} catch (JSONException e) {
	    				e.printStackTrace();
	    			}
		        }
		 };

		 Intent serviceIntent = 
		            new Intent("com.android.vending.billing.InAppBillingService.BIND");
		 // Setting the package makes the intent explicit, which bindService requires on Android
		 // 5.0 and later.
		 serviceIntent.setPackage("com.android.vending");
		 	bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
	}
	
	/**
	 * Connects the older LocationClient with this activity as both callbacks; servicesConnected
	 * only logs whether Google Play services is available.
	 */
	private void StartLocationService(){
		mLocationClient = new LocationClient(this,this,this);
        mLocationClient.connect();

		servicesConnected();
	}
	
	/**
	 * true makes the tab bar visible and false removes it (GONE); any later tab change makes it
	 * visible again.
	 */
	public void HideTabWidget(boolean show) {
		if (show) {
			tabHost.getTabWidget().setVisibility(View.VISIBLE);
		} else {
			tabHost.getTabWidget().setVisibility(View.GONE);
		}
	}
	/* ***************************************************************************
	 * 								addTab 
	 * ***************************************************************************
	 * Add tab to main tab host layout
	 */
	 private void addTab(String label, int drawableId, Intent intent) {
	        // The label is also the tab's tag. The indicator layout is inflated against the tab
	        // widget without attaching, so it takes that parent's layout params and is then
	        // attached by tabHost.addTab.
	        TabHost.TabSpec spec = tabHost.newTabSpec(label);
	        View tabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator, getTabWidget(), false);
	        
	        //Set tab text
	        TextView title = (TextView) tabIndicator.findViewById(R.id.title);
	        title.setText(label);
	        // 10 sp label text and 3 dp padding on every side of the icon.
	        title.setTextSize(10);
	        
	        //Set tab icon
	        ImageView icon = (ImageView) tabIndicator.findViewById(R.id.icon);
	        icon.setImageResource(drawableId);
	        icon.setPadding(Helper.GetPixelsFromDP(this.getResources(), 3), Helper.GetPixelsFromDP(this.getResources(), 3), Helper.GetPixelsFromDP(this.getResources(), 3), Helper.GetPixelsFromDP(this.getResources(), 3));
	        
	 
	        spec.setIndicator(tabIndicator);
	        // Content is an intent, so the tab runs that activity inside this TabActivity.
	        spec.setContent(intent);
	        tabHost.addTab(spec);
	    }
		
	 /**
	  * Like ResetMatchBadges, but for likes and with type 0; the server reset, local zero and
	  * server refetch happen in that order.
	  */
	 private void ResetLikeBadge() {
			ArrayList<NameValuePair> dataToSend = new ArrayList<NameValuePair>();  
			dataToSend.add(new BasicNameValuePair("user_id",  Integer.toString(Settings.UserID)));
			dataToSend.add(new BasicNameValuePair("type","reset"));
			dataToSend.add(new BasicNameValuePair("method","like"));
			
			AsyncRequest ar = new AsyncRequest(this, "POST", dataToSend, 0);
			String url = Globals.APP_URL + "?lang=en&action=update_badge";
			ar.execute(url);
			
			//Update local db
			_database.UpdateBadgeForUserWithType(Settings.UserID, "like", 0);
			UpdateBadges();
		}
	 
	 
	 /**
	  * Every badge refresh goes through a server fetch; the local database is not read here.
	  */
	 private void UpdateBadges() {
		 LoadBadges();
	 }
	 
	 /**
	  * Posts the user id and distance unit; asyncResponse uses the length of the returned array as
	  * the like count.
	  */
	 private void LoadLikes() {
		 ArrayList<NameValuePair> dataToSend = new ArrayList<NameValuePair>();  
		 dataToSend.add(new BasicNameValuePair("user_id",  Integer.toString(Settings.UserID)));
		 dataToSend.add(new BasicNameValuePair("distance_unit",  Settings.GetMetricUnit(this)));
		 	
		 AsyncRequest ar = new AsyncRequest(this, "POST", dataToSend, GET_LIKES);
		 String url = Globals.APP_URL + "?lang=en&action=get_likes";
		 ar.execute(url);
		        
	 }
	 
	 /**
	  * Posts the user id; the reply goes to the GET_BADGES branch of asyncResponse, which sets
	  * both the chat and like badges.
	  */
	 private void LoadBadges() {
		 ArrayList<NameValuePair> dataToSend = new ArrayList<NameValuePair>();
	     dataToSend.add(new BasicNameValuePair("user_id", String.valueOf(Settings.UserID)));
	       
	     AsyncRequest ar = new AsyncRequest(_activity, "POST", dataToSend, GET_BADGES);
	     String url = Globals.APP_URL + "?lang=en&action=get_badge";
	     ar.execute(url);
	 }
	 
	 
	 public void SetLikeBadges(int badgeNum) {
			
			// The like count is saved locally even when it is 0; SetChatBadges keeps no local
			// copy.
			_database.UpdateBadgeForUserWithType(Settings.UserID, "like", badgeNum);
			
			// A count of 5 shows "5" on the badge; 0 or a negative value hides an existing badge
			// and keeps it for reuse.
			if (badgeNum > 0) {
				if (_likeBadgeView == null) {
					// Created with the tab widget and index 1, the PlayActivity tab's position.
					_likeBadgeView = new BadgeView(getApplicationContext(), tabHost.getTabWidget(), 1);  
				}				
        		_likeBadgeView.setText(Integer.toString(badgeNum));
        		_likeBadgeView.setBadgeBackgroundColor(this.getResources().getColor(R.color.text_tab_selected));
        		_likeBadgeView.setTextSize(12);
        		_likeBadgeView.setTypeface(Settings.GetAppTypeface("bold"));
        		// Margins of 18 dp and 7 dp are converted to pixels for the current screen
        		// density.
        		_likeBadgeView.setBadgeMargin(Helper.GetPixelsFromDP(this.getResources(), 18), Helper.GetPixelsFromDP(this.getResources(), 7.0f));
        		_likeBadgeView.show();
	        	_likeBadgeView.setVisibility(View.VISIBLE);
			} else {
				if (_likeBadgeView != null) {
	        		_likeBadgeView.setVisibility(View.GONE);
	        	}
			}	
 		
		}
		
		public void SetChatBadges(int badgeNum) {
			
			if (badgeNum > 0) {
				if (_chatBadgeView == null) {
					// Index 3 is the ChatListActivity tab's position.
					_chatBadgeView = new BadgeView(getApplicationContext(), tabHost.getTabWidget(), 3);  
				}
        		_chatBadgeView.setText(Integer.toString(badgeNum));
        		_chatBadgeView.setBadgeBackgroundColor(this.getResources().getColor(R.color.text_tab_selected));
        		_chatBadgeView.setTextSize(12);
        		_chatBadgeView.setTypeface(Settings.GetAppTypeface("bold"));
        		_chatBadgeView.setBadgeMargin(Helper.GetPixelsFromDP(this.getResources(), 18), Helper.GetPixelsFromDP(this.getResources(), 7.0f));
        		_chatBadgeView.show();
	        	_chatBadgeView.setVisibility(View.VISIBLE);
			} else {
				if (_chatBadgeView != null) {
	        		_chatBadgeView.setVisibility(View.GONE);
	        	}
			}
  		
		}
	
	
	/**
	 * permitAll turns off StrictMode penalties on the calling main thread for the rest of the
	 * process. The service gets the current user id, and a failed start is only logged, so the
	 * activity carries on without it.
	 */
	private void initChatService() {
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy); 
      
      try {
      	_chatService = new Intent(this, ChatService.class);
      	_chatService.putExtra("user_id", Settings.UserID);
          startService(_chatService);
      }

      catch (Exception e) {
      	Log.d(TAG, "SERVICE CANNOT BE STARTED!");
      }
	}
	
	/**
	 * Stops the service started in initChatService; does nothing if that intent was never created.
	 */
	public void stopChatService(){
		if (_chatService != null) {
			stopService(_chatService);
		}
	}
	
	
	// check app visibility
	private boolean isAppForeground() {
		// Compares the package of the top activity in the first entry of the running task list
		// with this app's package.
		ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(Integer.MAX_VALUE);
		boolean isActivity = false;
		if (tasks.get(0).topActivity.getPackageName().toString().equalsIgnoreCase(getApplicationContext().getPackageName().toString()))
		    isActivity = true;
		return isActivity;
	}
	
	
	/**
	 * Only logs whether Google Play services is available on this device.
	 */
	private boolean servicesConnected() {
	    // Check that Google Play services is available
	    int resultCode =
	            GooglePlayServicesUtil.
	                    isGooglePlayServicesAvailable(this);
	    // If Google Play services is available
	    if (resultCode == ConnectionResult.SUCCESS) {
	        Log.d(TAG, "Google Play services is available.");
	    } else {
	        Log.d(TAG, "error play service.");
	        }
	    return true;
	        }
		/* ****************************************************************
		 *                  		AsyncResponse
		 * ****************************************************************
		 * Called when async request is ready!
		 */
		@Override
		public void asyncResponse(String response, int type) throws JSONException {
			
			// Every reply is logged first; the branch is chosen by the request code the call was
			// made with.
			Log.d(TAG, "Response: " + response);
			
			// Null, empty, "response_cancelled" and the text "null" are all treated as no reply
			// and ignored.
			if (response != null && !response.equals("") && !response.equals("response_cancelled") && !response.equals("null")) {
				
				// Type 55 follows a posted location and broadcasts refreshNearby with action
				// "refreshNearby". _receiverRestart listens on the same intent action but reacts
				// only to "restartApp", so it ignores this broadcast.
				if (type == 55) {				
		            Intent i = new Intent("si.peltatra.feelink.refreshNearby");
		            
		            Bundle extras = new Bundle();
		            extras.putString("action", "refreshNearby");
		            i.putExtras(extras);
		            sendBroadcast(i);
				} else if (type == GET_LIKES) {
					
					if (!response.equals("") && response != null ) {
						
						// A reply array with three entries sets the like badge to 3.
						JSONArray jArray = new JSONArray(response);
						
						if (jArray != null) {
							SetLikeBadges(jArray.length());
						}	
					}
					
				} else if (type == GET_GPS) {
					// The reply to get_gps_by_ip is posted unchanged as the user's location with
					// type 0, so its format must already match what update_user_location accepts.
					Log.d(TAG, "GPS response: " + response);
					ArrayList<NameValuePair> dataToSend = new ArrayList<NameValuePair>();  
					dataToSend.add(new BasicNameValuePair("user_id",  Integer.toString(Settings.UserID)));
					dataToSend.add(new BasicNameValuePair("location",  response));
					AsyncRequest ar = new AsyncRequest(_activity, "POST", dataToSend, 0);
					String url = Globals.APP_URL + "?lang=en&action=update_user_location";
					ar.execute(url);
				} else if (type == GET_BADGES) {
					
					if (!response.equals("")) {
						// Only the first element is read: [{"chat_num":2,"like":5}] shows 2 on the
						// chat tab and 5 on the likes tab. An empty array makes getJSONObject
						// throw, and that JSONException propagates out of this method.
						JSONArray jArray = new JSONArray(response);
						JSONObject jObject = jArray.getJSONObject(0);
						
						//CHAT
						int chatCount = jObject.getInt("chat_num");
						SetChatBadges(chatCount);
						
						//LIKES
						int likeCount = jObject.getInt("like");
						SetLikeBadges(likeCount);
					}
				}
			}
		}

		@Override
		public void onConnected(Bundle bundle) {
			
			Log.d(TAG, "CONNECTED");
			
			// Runs on every connect from onStart, so updates are requested again each time the
			// activity returns to the foreground.
			mLocationRequest = LocationRequest.create();
			mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
			
			//Get current loc (approx.)
			mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
			
			
			
		        if(mCurrentLocation != null){    
		            // With a known location, updates come every 300000 ms (5 minutes) and no more
		            // often than every 150000 ms; the current location is posted right away with
		            // type 55, which triggers the refreshNearby broadcast.
		            mLocationRequest.setInterval(300000);

		            mLocationRequest.setFastestInterval(150000); //2.5min
		            
		            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, locationUpdateListener);
					Log.d(TAG, "latitude: " + mCurrentLocation.getLatitude() + "langitude" + mCurrentLocation.getLongitude());
					
					String loc = Double.toString(mCurrentLocation.getLatitude())+","+Double.toString(mCurrentLocation.getLongitude());
					ArrayList<NameValuePair> dataToSend = new ArrayList<NameValuePair>(); 
					dataToSend.add(new BasicNameValuePair("user_id",  Integer.toString(Settings.UserID)));
					dataToSend.add(new BasicNameValuePair("location",  loc));
					AsyncRequest ar = new AsyncRequest(_activity, "POST", dataToSend, 55);
					String url = Globals.APP_URL + "?lang=en&action=update_user_location";
					ar.execute(url);
					
		        }else{
		        	
		        	//Instead of the above get loc approx 
		        	mLocationRequest.setInterval(1000);
		        	// With no known location, updates are requested every 1000 ms instead, and the
		        	// user is told no location was found.
		        	mLocationRequest.setFastestInterval(1000);
		        	LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, locationUpdateListener);
		            
		            Log.d(TAG, "LOC null");
		            
		            getTabHost().getTabContentView();
		            
		            // Non-cancelable; OK only dismisses it.
		            new AlertDialog.Builder(this, R.style.AppDialogs)
			  		.setTitle(R.string.location_no)
			  		.setMessage(R.string.location_not_found)
			  		.setCancelable(false)
			  		.setPositiveButton(R.string.string_picker_dialog_ok,
			  	    new DialogInterface.OnClickListener() {
			  			public void onClick(DialogInterface dialog, int which) {
			  				dialog.dismiss();
			  			}
			  	    })
			  		.create()
			  		.show(); 
		            
		        
		        	// isLocationEmpty limits this to once per activity instance, and
		        	// Settings.LocationWritten, which locationUpdateListener also sets on any real
		        	// fix, stops it once a location has been posted.
		        	if (isLocationEmpty && !Settings.LocationWritten) {
		        		
		        		Log.d(TAG, "GET LOCATION VIA IP");
		        		
		        		ArrayList<NameValuePair> dataToSend = new ArrayList<NameValuePair>();
						dataToSend.add(new BasicNameValuePair("user_id", String.valueOf(Settings.UserID)));
		        		AsyncRequest ar = new AsyncRequest(_activity, "POST", dataToSend, GET_GPS);
		        		String url = Globals.APP_URL + "?lang=en&action=get_gps_by_ip";
		        		ar.execute(url);
		        		
		        		isLocationEmpty = false;
		        		
		        		Settings.SetLocationWritten(true);
		        	}
		        }	        
		}
		
		/**
		 * GoogleApiClient suspension; nothing is done, so updates resume only through a later
		 * onConnected.
		 */
		@Override
		public void onConnectionSuspended(int cause) {
			
			
		}

		/**
		 * LocationClient callback; only logged.
		 */
		@Override
		public void onDisconnected() {
			
			Log.d(TAG, "Disconnected");
		}

		/**
		 * Serves both APIs' failure listeners; it only logs and attempts no resolution, so no
		 * location is sent in this case.
		 */
		@Override
		public void onConnectionFailed(ConnectionResult result) {
			Log.d(TAG, "Conn failed");
			
		}
		

	/* ****************************************************************
	 * 							onResume
	 * ****************************************************************/
	@Override
	protected void onResume() {
		
		
		super.onResume();
		

		// NewMessageReceiever is created once and reused across resumes, while the other two
		// receivers are built anew on each resume.
		if (_reciever == null) {
			_reciever = new NewMessageReceiever();
		}
        IntentFilter filter = new IntentFilter("chat_service.new_message");
        // Each receiver registered here is unregistered in onPause, so they only run between
        // onResume and onPause.
        registerReceiver(_reciever, filter);
		
        
        // On an "action" extra of "restartApp", finishes this activity and starts a fresh
        // TabScreenActivity.
        _receiverRestart = new BroadcastReceiver() {
		     @Override
		     public void onReceive(Context context, Intent intent) {
		         Bundle extras = intent.getExtras();
		         if (extras != null) {
		             String action = extras.getString("action");
		             if (action != null && action.equals("restartApp")) {
		            	// Restart app
			             Intent i = new Intent(TabScreenActivity.this, TabScreenActivity.class);
			             i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			             // setFlags replaces the flags set just above, so the intent ends up with
			             // CLEAR_TOP and NEW_TASK.
			             i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			             i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			             // This instance is finished before the new one is started.
			             finish();
			             startActivity(i);
		 	            }
		        }
		    }
		};

        IntentFilter filterRestart = new IntentFilter("si.peltatra.feelink.refreshNearby");
        registerReceiver(_receiverRestart, filterRestart);
        
        
        
        // Refreshes badges from the server when the "action" extra is "refreshLike"; other values
        // are ignored.
        _receiverBadges = new BroadcastReceiver() {
		     @Override
		     public void onReceive(Context context, Intent intent) {
		         Bundle extras = intent.getExtras();
		         if (extras != null) {
		             String action = extras.getString("action");
		             if (action != null && action.equals("refreshLike")) {
		            	 Log.d(TAG, "Broadcast received, refreshing badges");
		            	 UpdateBadges();
		 	            }
		        }
		    }
		};

        IntentFilter filterBadges = new IntentFilter("si.peltatra.feelink.refreshBadges");
        registerReceiver(_receiverBadges, filterBadges);
        
        
        
        // A menu left open is closed without animation when the screen returns.
        if(menu.isMenuShowing()) {
			    toggleMenuWithoutAnimation();
		}
        
        // Counts are fetched again on each resume, in addition to the fetch made in onCreate.
        UpdateBadges();
        
        // A pending "like" notification switches to the likes tab. The type is cleared below, so
        // this happens only once per notification.
        if (Settings.GetNotificationType().equals("like")) {
        	getTabHost().setCurrentTab(1);
        }
        
        Settings.SetNotificationType("");
	}
	
	@Override
	protected void onStart() {
		// The client is built in onCreate, so it is non-null here; each connect leads to
		// onConnected.
		mGoogleApiClient.connect();
		super.onStart();
	}

	@Override
	protected void onStop() {
		
		// Paired with connect in onStart.
		mGoogleApiClient.disconnect();
		super.onStop();
	}

	/*
	 *************************
	 *  on paused
	 */
	@Override
    protected void onPause() {
        // Undoes the three registrations made in onResume; _receiverMatch stays registered until
        // onDestroy.
        unregisterReceiver(this._reciever); 
        unregisterReceiver(this._receiverRestart); 
        unregisterReceiver(this._receiverBadges);  
        Log.d(TAG, "Pausing TabScreen");
        super.onPause();
    }


	/* ****************************************************************
	 * 							onDestroy
	 * ****************************************************************/
	@Override
	protected void onDestroy() {
		// The connection object exists only after initInAppPurchase, which bound it, so the null
		// check guards the unbind.
		if (mServiceConn != null) {
			unbindService(mServiceConn);
		}
		
		// Marks the app inactive for code that reads this Settings flag.
		Settings.IsAppActive = false;
		
		// Pairs with the registration at the end of onCreate.
		unregisterReceiver(_receiverMatch);
	
		super.onDestroy();
	}

	/* ****************************************************************
	 * 						Sliding menu
	 * ****************************************************************/
	public void toggleMenu() {
		// Animated open or close; toggleMenuWithoutAnimation does the same instantly, and
		// disableMenu turns the menu off.
		menu.toggle();
	}
	
	public void toggleMenuWithoutAnimation() {
		menu.toggle(false);
	}
	
	public void disableMenu() {
		menu.setEnabled(false);
	}
	/* ***************************************************************
	 * 							broadcastReceiver
	 * ***************************************************************
	 * Updates the chat badge when the chat service reports a new message
	 */
	
	private class NewMessageReceiever extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignored while the chat screen is active, so no badge is added for messages the user
            // is reading.
            if (intent.getAction().equals("chat_service.new_message") && !Settings.IsChatActive) {

            	String msgTxt =intent.getStringExtra("message");
            	
            	
            	// Only messages carrying the "|||END" marker are counted. Splitting "a||7|||END"
            	// on "||" gives "a", "7", "" and "|END", so fields[1] is "7".
            	if (msgTxt.contains("|||END")) {
            		// second "||"-separated field holds the sender id
            		String[] fields = msgTxt.split("\\|\\|");
            		try {
            			int ufromid = Integer.parseInt(fields[1]);
            			
            			// Raises this sender's unread count in the local database, then reads the
            			// total chat count for the user and shows it on tab 3.
            			_database.IncrementBadgeForUser(Settings.UserID, ufromid);
	            		BadgeInfo bInfo = _database.getBadgesInfo(Settings.UserID);
	            		
	            		if (bInfo.get_chatCnt() > 0){
			        		if (_chatBadgeView == null) {
			    				_chatBadgeView  = new BadgeView(getApplicationContext(), tabHost.getTabWidget(), 3);
			    			}
			        		_chatBadgeView.setText(Integer.toString(bInfo.get_chatCnt()));
			        		_chatBadgeView.setBadgeBackgroundColor(getResources().getColor(R.color.text_tab_selected));
			        		_chatBadgeView.setTextSize(12);
			        		_chatBadgeView.setTypeface(Settings.GetAppTypeface("bold"));
			        		_chatBadgeView.show();
				        	_chatBadgeView.setVisibility(View.VISIBLE);
            			} else {
	            			if (_chatBadgeView != null) {
				        		_chatBadgeView.setVisibility(View.GONE);
				        	}
	            		}

            		} catch (Exception e) {
            			// A missing field, a non-numeric id or a database error is logged and
            			// leaves the badge as it was.
            			Log.d(TAG, "Chat exception: " + e.getMessage());
            		}

            	}
            
            }
        }
    }
	 
	  @Override
	  public void onConfigurationChanged(Configuration newConfig) {
		    // Called only for configuration changes the manifest marks as handled by the activity;
		    // it just logs and passes on.
		    Log.d(TAG, "CONFIG CHANGED");
		    super.onConfigurationChanged(newConfig);
	  }
	 
	  //Callback for fused location updates
		 LocationListener locationUpdateListener = new LocationListener(){

				@Override
				public void onLocationChanged(Location location) {
					
					// Fused update callback registered in onConnected. Each real fix is posted
					// with type 55 and sets Settings.LocationWritten, which stops the IP fallback
					// in onConnected.
					Log.d(TAG, "Updating location");

					if(location != null){    
				        Log.d(TAG, "LOKACIJA CHANGED: " + location.getLatitude() + " data: " + location.getLongitude());
				        String loc = Double.toString(location.getLatitude())+","+Double.toString(location.getLongitude());
						ArrayList<NameValuePair> dataToSend = new ArrayList<NameValuePair>();
						dataToSend.add(new BasicNameValuePair("user_id",  Integer.toString(Settings.UserID)));
						dataToSend.add(new BasicNameValuePair("location",loc));
						AsyncRequest ar = new AsyncRequest(_activity, "POST", dataToSend, 55);
						String url = Globals.APP_URL + "?lang=en&action=update_user_location";
						ar.execute(url);
						
						Settings.SetLocationWritten(true);
				   }else{
					   
					   Log.d(TAG, "Listener LOC null");
			            
					   // While firstRun is true, a null update shows the same "location not found"
					   // dialog as onConnected.
					   if (firstRun) {
						    new AlertDialog.Builder(TabScreenActivity.this, R.style.AppDialogs)
					  		.setTitle(R.string.location_no)
					  		.setMessage(R.string.location_not_found)
					  		.setCancelable(false)
					  		.setPositiveButton(R.string.string_picker_dialog_ok,
					  	    new DialogInterface.OnClickListener() {
					  			public void onClick(DialogInterface dialog, int which) {
					  				dialog.dismiss();
					  			}
					  	    })
					  		.create()
					  		.show(); 
					   } 
				   }

				}  
			     
				
	  }; 
}
