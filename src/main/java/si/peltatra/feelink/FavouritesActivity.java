/*
 * Hosts the followed-people list with a left sliding menu and a title bar; the left button toggles
 * the menu and the right button opens FilterActivity. A broadcast receiver, registered in onCreate
 * and unregistered in onDestroy, listens for the refreshNearby intent that FilterActivity sends
 * after saving filters, and tells the PersonListFragment to reload. Taps on a person in that
 * fragment arrive in personClicked, which opens NewQuickActivity with the whole list and the
 * tapped index.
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
import si.peltatra.feelink.lib.Helper;
import si.peltatra.feelink.lib.Settings;
import si.peltatra.feelink.lib.model.NearbyPerson;

public class FavouritesActivity extends FragmentActivity implements PersonListFragment.OnItemClickListener, AsyncRequest.OnAsyncRequestComplete {

    private BroadcastReceiver _receiver = null;
    private SlidingMenu menu;
    private TitleBar _titleBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favourites);

        BindControls();

        _receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle b = intent.getExtras();

                // Acts only when the extras carry action "refreshNearby"; the filter screen's
                // broadcast also carries action_2, which this receiver does not read.
                if (b != null && b.getString("action").equals("refreshNearby")) {
                    RefreshNotifRecieved();
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter("si.peltatra.feelink.refreshNearby");
        registerReceiver(_receiver, intentFilter);
    }

    private void BindControls() {

        menu = new SlidingMenu(this);
        menu.setMode(SlidingMenu.LEFT);
        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        // Shadow and behind widths are given as percentages and converted to pixels by Helper.
        menu.setShadowWidth(Helper.GetPixelsByPercent(1.0F));
        menu.setShadowDrawable(R.drawable.shadow);
        menu.setSecondaryShadowDrawable(R.drawable.shadowright);
        menu.setBehindWidth(Helper.GetPixelsByPercent(85.0F));
        menu.setFadeDegree(0.35f);
        menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        menu.setMenu(R.layout.menu_v2);
        // Any menu item tap just closes the menu.
        menu.setOnMenuClickedListener(new SlidingMenu.OnMenuItemClicked() {
            @Override
            public void onMenuItemClicked(int which) {
                menu.toggle();
            }
        });

        // Stores this menu in a static Settings field, so the most recently created instance
        // replaces any earlier one there.
        Settings.SlidingMenu = menu;

        _titleBar = (TitleBar)findViewById(R.id.titleBarFavouritesList);
        _titleBar.setLeftButtonLeftDrawable(R.drawable.hamburger_selector);
        _titleBar.setLeftButtonText("");
        _titleBar.setRightButtonText("");
        _titleBar.setTitle(getString(R.string.followed));

        _titleBar.setRightButtonRightDrawable(R.drawable.filter_btn_selector);

        _titleBar.setCustomClickListener(new TitleBar.ButtonClickedListener() {
            @Override
            public void onCustomClick(View v, int sectionId) {
                // 0 = left (menu) button, otherwise the filter button
                if (sectionId == TitleBar.BUTTON_LEFT) {
                    menu.toggle();
                } else {
                    startActivity(new Intent(FavouritesActivity.this, FilterActivity.class));
                    overridePendingTransition(R.anim.slide_up, R.anim.no_animation);
                }
            }
        });
    }

    @Override
    public void personClicked(ArrayList<NearbyPerson> _listPersons, int selIndex) {
        ShowQuickView(_listPersons, selIndex);
    }

    @Override
    public void asyncResponse(String output, int type) throws JSONException {

    }

    private void ShowQuickView(ArrayList<NearbyPerson> personList, int index) {
        //Starts quickview activity
        Intent i = new Intent(this, NewQuickActivity.class);
        i.putExtra("index", index);
        i.putExtra("personList", personList);
        startActivity(i);
    }

    public void toggleMenu() {
        menu.toggle();
    }

    public void toggleMenuWithoutAnimation() {
        menu.toggle(false);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Closes a menu left open when the user returns to this screen, without animation so it is
        // already shut when the screen appears.
        if (menu.isMenuShowing()) {
            toggleMenuWithoutAnimation();
        }
    }

    private void RefreshNotifRecieved() {

        // Relies on the layout holding the person list fragment under frag_person_list.
        PersonListFragment fragment = (PersonListFragment) getSupportFragmentManager().findFragmentById(R.id.frag_person_list);
        fragment.RefreshData();
    }

    @Override
    protected void onDestroy() {
        // Unregistering here pairs with the registration in onCreate so the receiver does not
        // outlive the activity.
        if (_receiver != null) {
            unregisterReceiver(_receiver);
        }

        super.onDestroy();
    }
}
