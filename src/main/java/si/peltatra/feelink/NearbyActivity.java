/*
 * Shows the nearby-people list as a child screen of TabScreenActivity, reached through getParent.
 * A receiver for "refreshNearby" broadcasts either reloads the PersonListFragment or redraws the
 * root layout, depending on the "action" extra. Title-bar buttons toggle the parent's menu or open
 * the filter screen. Back closes an open menu, or else asks for confirmation in a snackbar.
 * onDestroy unregisters the receiver and stops the parent's chat service.
 */
package si.peltatra.feelink;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import si.peltatra.feelink.controls.other.TitleBar;
import si.peltatra.feelink.lib.Helper;
import si.peltatra.feelink.lib.model.NearbyPerson;

public class NearbyActivity extends FragmentActivity implements
		PersonListFragment.OnItemClickListener {

	private TitleBar _titleBar;
	private BroadcastReceiver _receiver;
	Timer myTimer;
	/**
	 * Set from the runtime class, so it reads "NearbyActivity" unless subclassed.
	 */
	private String TAG = this.getClass().getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.activity_nearby);

		this._receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Bundle extras = intent.getExtras();

				if (extras != null) {
					String action = extras.getString("action");
					// Both branches check action for null, so a bundle without "action" is
					// ignored.
					if (action != null && action.equals("refreshNearby")) {
						Log.d(TAG, "refreshNearby intent: "+intent.getType());
						RefreshNotifRecieved();
					} else if (action != null && action.equals("refreshViews")) {
						Log.d(TAG, "refreshViews");
						// Only requests a redraw of the root layout; no data is reloaded.
						ViewGroup vg = (ViewGroup) findViewById(R.id.layNearbyMain);
						vg.invalidate();
					}
				}
			}
		};
		IntentFilter intentFilter = new IntentFilter(
				"si.peltatra.feelink.refreshNearby");
		registerReceiver(this._receiver, intentFilter);

		this.createTitleBar();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Helper.Log("CONFIG CHANGED");
		super.onConfigurationChanged(newConfig);
		
	}

	/**
	 * Takes a View so that it fits the signature of a click handler named in a layout.
	 */
	public void ShowNotif(View v){
		this.showNotification(this.getApplicationContext());
	}
	
	@Override
	public void onBackPressed() {
		
		// Cast to TabScreenActivity works only while this screen runs inside that tab host;
		// standalone, getParent is null.
		TabScreenActivity tsa = (TabScreenActivity) getParent();
		Helper.Log("isMenuShowing: "+tsa.menu.isMenuShowing());
		System.out.println("isMenuShowing: "+tsa.menu.isMenuShowing());
		if (tsa.menu.isMenuShowing()) {
			tsa.menu.toggle();
		} else {
			// Shows the splash_close text with "?" appended. Only tapping the snackbar's close
			// action finishes the screen.
			Snackbar snackbar = Helper.createSnackbar(this,getString(R.string.splash_close)+"?",Snackbar.LENGTH_LONG);
			snackbar.setAction(getString(R.string.close), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Calls the framework back handling directly, skipping this override's menu
					// check.
					NearbyActivity.super.onBackPressed();
				}
			});

			snackbar.show();
		}
	}

	
	private void createTitleBar() {
		this._titleBar = (TitleBar) this.findViewById(R.id.titleBarQuickView);
		this._titleBar.setLeftButtonLeftDrawable(R.drawable.hamburger_selector);
		this._titleBar.setLeftButtonText("");
		this._titleBar.setRightButtonText("");
		this._titleBar.setRightButtonRightDrawable(R.drawable.filter_btn_selector);
		
		this._titleBar.setCustomClickListener(new TitleBar.ButtonClickedListener() {

			@Override
			public void onCustomClick(View view, int which) {
				if (which == TitleBar.BUTTON_LEFT) {
					Helper.Log("NearbyParent: "+getParent());
					TabScreenActivity tabScreen = (TabScreenActivity) getParent();
					tabScreen.toggleMenu();
				} else if(which == TitleBar.BUTTON_RIGHT) {
					startActivity(new Intent(NearbyActivity.this,FilterActivity.class));
					// The transition is set on the parent, since the parent hosts this screen.
					getParent().overridePendingTransition(R.anim.slide_up, R.anim.no_animation);
				}
			}
		});
	}

	/**
	 * Forces Slovenian (sl_SI) as both the JVM default and the app resources' locale, then
	 * restarts from the splash screen so the views pick up the new strings.
	 */
	private void changeLanguage(){
		Helper.Log("CHANGING LANGUAGE...");
		Locale locale = new Locale("sl", "SI");
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		getApplicationContext().getResources().updateConfiguration(config, null);
		this.RestartActivity();
	}
	
	private void RestartActivity(){
		Intent i = new Intent(NearbyActivity.this, SplashScreenActivity.class);
		// CLEAR_TOP plus NEW_TASK relaunches the splash screen with the activities above it
		// cleared.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
	}
	
	@SuppressWarnings("deprecation")
	private void showNotification(Context context) {
		try {
			Intent intent = new Intent(context, SplashScreenActivity.class);
			// Tapping the notification opens the splash screen; request code 0 and flags 0.
			PendingIntent pendingIntent = PendingIntent.getActivity(context,0, intent, 0);
			NotificationCompat.Builder buildier = new NotificationCompat.Builder(this);
	
	        	// Auto-cancel removes the notification when tapped. Sound, vibration and lights
	        	// come from the defaults flags on top of the explicit sound URI.
	        	buildier.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
	            .setSmallIcon(R.drawable.ic_launcher_alpha)
	            .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
	            .setWhen(System.currentTimeMillis())
	            .setAutoCancel(true)
	            .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS)
	            .setContentIntent(pendingIntent);
	
			// Sets an ID for the notification
			int notifyID = 0;
			// Gets an instance of the NotificationManager service
			NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
			// Builds the notification and issues it.
			notificationManager.notify(notifyID, buildier.build());
		} catch (Exception e) {
			// Any failure while building or posting is only printed; no notification appears.
			e.printStackTrace();
		}
	}
	
	
	@Override
	public void personClicked(ArrayList<NearbyPerson> persons, int selIndex) {
		ShowQuickView(persons, selIndex);
	}

	private void ShowQuickView(ArrayList<NearbyPerson> persons, int position) {
		Intent i = new Intent(NearbyActivity.this,NewQuickActivity.class);
		i.putExtra("index", position);
		i.putExtra("personList", persons);
		startActivity(i);
	}


	private void RefreshNotifRecieved() {
		Log.d(TAG, "RefreshNotifRecieved");
		// Assumes the fragment is declared in this layout; a null lookup makes RefreshData throw.
		PersonListFragment fragment = (PersonListFragment) getSupportFragmentManager().findFragmentById(R.id.frag_person_list);
		fragment.RefreshData();
	}



	@Override
	protected void onDestroy() {
		// Unregisters the receiver and stops the parent's chat service after the framework
		// teardown. The getParent cast again assumes the tab host.
		super.onDestroy();
		Helper.Log("NEARBY DESTROYED");
		this.unregisterReceiver(this._receiver);
		TabScreenActivity act = (TabScreenActivity) getParent();
		act.stopChatService();
	}
	
	/**
	 * Reloads the list from run, which a java.util.Timer calls on its own background thread, not
	 * the main thread.
	 */
	class MyTimerTask extends TimerTask {
		@Override
		public void run() {
            RefreshNotifRecieved();
		}
	}
	
	
}
