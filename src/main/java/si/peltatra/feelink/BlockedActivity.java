/*
 * Shows a person list inside a left sliding menu, with a title bar whose left button toggles the
 * menu and whose right button opens the filter screen. onCreate builds the menu and title bar in
 * BindControls. It then registers a receiver that reloads the list fragment on a "refreshNearby"
 * broadcast, and onDestroy unregisters it. Tapping a person opens NewQuickActivity on the whole
 * list at the tapped position.
 */
package si.peltatra.feelink;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONException;

import si.peltatra.feelink.controls.other.TitleBar;
import si.peltatra.feelink.controls.slidingmenu.SlidingMenu;
import si.peltatra.feelink.lib.AsyncRequest;
import si.peltatra.feelink.lib.Helper;
import si.peltatra.feelink.lib.Settings;
import si.peltatra.feelink.lib.model.NearbyPerson;

public class BlockedActivity extends FragmentActivity implements PersonListFragment.OnItemClickListener, AsyncRequest.OnAsyncRequestComplete {

    /**
     * Built in BindControls and also stored in Settings.SlidingMenu, so code outside this activity
     * can reach the same menu instance.
     */
    private SlidingMenu menu;
    private  TitleBar  _titleBar;
    private BroadcastReceiver _receiver;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blocked);

        BindControls();

        // Register _receiver to receive refresh messages
        _receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Get extra data included in the Intent
                Bundle extras = intent.getExtras();
                // Only an extras bundle whose "action" value is "refreshNearby" triggers a reload.
                String message = "";
                if (extras != null) {
                    message = extras.getString("action");

                    if (message.equals("refreshNearby"))
                        RefreshNotifRecieved();

                }
            }
        };
        // Registered after BindControls; onDestroy unregisters it.
        IntentFilter intentFilter = new IntentFilter("si.peltatra.feelink.refreshNearby");
        registerReceiver(_receiver, intentFilter);
    }



    private  void  BindControls() {
        /** Menu setup begin*/
        menu = new SlidingMenu(this);
        menu.setMode(SlidingMenu.LEFT);
        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        menu.setShadowWidth(Helper.GetPixelsByPercent((float)1));
        menu.setShadowDrawable(R.drawable.shadow);
        menu.setSecondaryShadowDrawable(R.drawable.shadowright);
        menu.setBehindWidth(Helper.GetPixelsByPercent((float)85));
        menu.setFadeDegree((float)0.35);
        menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        menu.setMenu(R.layout.menu_v2);

        // Menu item clicks are ignored on this screen.
        menu.setOnMenuClickedListener(new SlidingMenu.OnMenuItemClicked() {

            @Override
            public void onMenuItemClicked(int type) {

            }
        });

        // Stores the menu in a global, replacing whatever menu another screen stored there before.
        Settings.SlidingMenu = menu;

        _titleBar = (TitleBar)findViewById(R.id.titleBarBlockedList);
        _titleBar.setLeftButtonLeftDrawable(R.drawable.hamburger_selector);
        _titleBar.setLeftButtonText("");

        _titleBar.setRightButtonText("");
        _titleBar.setRightButtonRightDrawable(R.drawable.filter_btn_selector);


        _titleBar.setCustomClickListener(new TitleBar.ButtonClickedListener() {

            @Override
            public void onCustomClick(View v, int type) {
                // 0 is the left (menu) button
                if (type == TitleBar.BUTTON_LEFT) {
                    menu.toggle();
                } else {
                    Intent i = new Intent(BlockedActivity.this, FilterActivity.class);
                    startActivity(i);
                    overridePendingTransition(R.anim.slide_up, R.anim.no_animation);
                }
            }
        });

        // Sets the text of the match view to the empty-list message.
        TextView empty = ((TextView) findViewById(R.id.match));
        empty.setText(R.string.person_list_empty);

    }

    /**
     * This screen sends no AsyncRequest, so replies need no handling.
     */
    @Override
    public void asyncResponse(String response, int type) throws JSONException {

    }

    @Override
    public void personClicked(ArrayList<NearbyPerson> personList, int selIndex) {

        // The whole list and the index are passed, so the quick view can page through every
        // person, starting at the tapped one.
        ShowQuickView(personList, selIndex);
    }

    private  void  ShowQuickView(ArrayList<NearbyPerson> list, int  position) {
        Intent i = new Intent(this, NewQuickActivity.class);
        i.putExtra("index", position);
        i.putExtra("personList", list);
        startActivity(i);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A menu left open when another screen was started is closed without animation on return,
        // so the content shows at once.
        if (menu.isMenuShowing())
            toggleMenuWithoutAnimation();
    }
    public void toggleMenu(){
        menu.toggle();
    }

    public void toggleMenuWithoutAnimation(){
        menu.toggle(false);
    }


    /**
     * Reloads the frag_person_list fragment without setting any event id; the layout must contain
     * that fragment, or fr is null.
     */
    private  void RefreshNotifRecieved() {
        FragmentManager fm = BlockedActivity.this.getSupportFragmentManager();
        PersonListFragment fr = (PersonListFragment)fm.findFragmentById(R.id.frag_person_list);
        fr.RefreshData();
    }

    @Override
    protected void onDestroy() {
        if (_receiver != null)
            unregisterReceiver(_receiver);

        super.onDestroy();
    }


}
