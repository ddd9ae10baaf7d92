/*
 * Shows the current user's matches in a PersonListFragment, under a left sliding menu and a title
 * bar. On creation, it broadcasts a badge refresh if the stored match count is above zero. It then
 * listens for "refreshNearby" broadcasts, which make the fragment reload its data. Taps on a
 * person open NewQuickActivity at that position. The receiver registered in onCreate is released
 * in onDestroy.
 */
package si.peltatra.feelink;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import java.util.ArrayList;

import org.json.JSONException;

import si.peltatra.feelink.controls.other.TitleBar;
import si.peltatra.feelink.controls.slidingmenu.SlidingMenu;
import si.peltatra.feelink.lib.AsyncRequest;
import si.peltatra.feelink.lib.Database;
import si.peltatra.feelink.lib.Helper;
import si.peltatra.feelink.lib.Settings;
import si.peltatra.feelink.lib.model.BadgeInfo;
import si.peltatra.feelink.lib.model.NearbyPerson;

public class MatchesActivity extends FragmentActivity implements PersonListFragment.OnItemClickListener, AsyncRequest.OnAsyncRequestComplete {
	private TitleBar _titleBar;
	private BroadcastReceiver _receiver;
	private SlidingMenu menu;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_matches);
		
		this.BindControls();
		
		// The count comes from the local Database for Settings.UserID. ResetMatchBadge only asks,
		// by broadcast, for the menu badges to be redrawn.
		BadgeInfo bInfo = Database.getInstance().getBadgesInfo(Settings.UserID);
		if(bInfo.get_matchCnt() > 0){
			this.ResetMatchBadge();
		}
		
		_receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				
					Bundle extras = intent.getExtras();
					
					if (extras != null) {
						String action = extras.getString("action");
		
						// An extras bundle without "action" leaves action null, and the equals
						// call then throws.
						if (action.equals("refreshNearby")) {
							RefreshNotifRecieved();
						} 
					}			
			}
		};
		// The filter matches on the intent's action string, and the "action" extra then picks the
		// handler.
		IntentFilter intentFilter = new IntentFilter("si.peltatra.feelink.refreshNearby");
		registerReceiver(_receiver, intentFilter);
		
	}
	
	
	
	private void BindControls() {
		this.menu = new SlidingMenu(this);
		this.menu.setMode(SlidingMenu.LEFT);
		this.menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		// Shadow and menu widths come from Helper.GetPixelsByPercent: 1 percent for the shadow and
		// 85 percent for the menu.
		this.menu.setShadowWidth(Helper.GetPixelsByPercent(1.0f));
		this.menu.setShadowDrawable(R.drawable.shadow);
		this.menu.setSecondaryShadowDrawable(R.drawable.shadowright);
		this.menu.setBehindWidth(Helper.GetPixelsByPercent(85.0f));
		this.menu.setFadeDegree(0.35f);
		this.menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		this.menu.setMenu(R.layout.menu_v2);

		// Any menu item click just toggles the menu, which closes it when open.
		this.menu.setOnMenuClickedListener(new SlidingMenu.OnMenuItemClicked() {

			@Override
			public void onMenuItemClicked(int which) {
				menu.toggle();
			}

		});

		// Shared global reference, overwritten by whichever activity binds its menu last.
		Settings.SlidingMenu = this.menu;
		
		this._titleBar = (TitleBar) this.findViewById(R.id.titleBarMatchList);
		this._titleBar.setLeftButtonLeftDrawable(R.drawable.hamburger_selector);
		this._titleBar.setLeftButtonText("");
		this._titleBar.setRightButtonText("");
		this._titleBar.setRightButtonRightDrawable(R.drawable.filter_btn_selector);
		this._titleBar.setCustomClickListener(new TitleBar.ButtonClickedListener() {
			
			@Override
			public void onCustomClick(View view, int which) {
				// The left (hamburger) button toggles the menu. Every other button opens the
				// filter screen with a slide-up transition.
				if(which == TitleBar.BUTTON_LEFT){
					menu.toggle();
				} else {
					startActivity(new Intent(MatchesActivity.this,FilterActivity.class));
					overridePendingTransition(R.anim.slide_up, R.anim.no_animation);
				}
			}
		});
		
	}
	
	/**
	 * Sends an extras-only broadcast with action "refreshMenuBadges", and any receiver registered
	 * for "si.peltatra.feelink.refreshBadges" handles it.
	 */
	private void ResetMatchBadge() {
		Intent i = new Intent("si.peltatra.feelink.refreshBadges");
		Bundle extras = new Bundle();
		
		extras.putString("action", "refreshMenuBadges");
		i.putExtras(extras);
		
		this.sendBroadcast(i);
	}
	
	
	@Override
	public void personClicked(ArrayList<NearbyPerson> persons, int selIndex) {
		ShowQuickView(persons, selIndex);
	}
	
	/**
	 * The whole list goes as an extra alongside the tapped index, so the quick view can page
	 * through neighbours.
	 */
	private void ShowQuickView(ArrayList<NearbyPerson> persons, int position) {
		Intent i = new Intent(this, NewQuickActivity.class);
		i.putExtra("index", position);
		i.putExtra("personList", persons);

		startActivity(i);
	}
	
	public void toggleMenu() {
		this.menu.toggle();
	}

	public void toggleMenuWithoutAnimation() {
		this.menu.toggle(false);
	}

	@Override
	protected void onResume() {
        super.onResume();
		// Coming back with the menu open closes it at once, without animation.
		if (this.menu.isMenuShowing()) {
			this.toggleMenuWithoutAnimation();
		}
		
    }



	/**
	 * Nothing is done with replies.
	 */
	@Override
	public void asyncResponse(String response, int type) throws JSONException {
	}
	
	

	private void RefreshNotifRecieved(){
		// Assumes the fragment is declared in this layout under frag_person_list; otherwise the
		// lookup is null and RefreshData throws.
		PersonListFragment fragment = (PersonListFragment) getSupportFragmentManager().findFragmentById(R.id.frag_person_list);

		fragment.RefreshData();
	}

	@Override
	protected void onDestroy() {
		// The receiver is set in onCreate, so this check only matters if creation stopped before
		// that.
		if(_receiver != null){
			this.unregisterReceiver(this._receiver);
		}
		
		super.onDestroy();
	}
}
