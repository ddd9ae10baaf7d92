/*
 * Shows the visitor list in a person list fragment, with a sliding left-hand menu and a title bar.
 * The left title button toggles the menu and the right one opens the filter screen, sliding it up.
 * Tapping a person opens the quick view with the whole list and the tapped index. A broadcast
 * receiver, replaced on each resume and removed on destroy, tells the fragment to reload when a
 * refresh broadcast arrives.
 */
package si.peltatra.feelink;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;

import org.json.JSONException;

import si.peltatra.feelink.controls.other.TitleBar;
import si.peltatra.feelink.controls.slidingmenu.SlidingMenu;
import si.peltatra.feelink.lib.AsyncRequest;
import si.peltatra.feelink.lib.Helper;
import si.peltatra.feelink.lib.Settings;
import si.peltatra.feelink.lib.model.NearbyPerson;

public class VisitorsActivity extends FragmentActivity implements PersonListFragment.OnItemClickListener, AsyncRequest.OnAsyncRequestComplete
{
    // Menu Controls
    private SlidingMenu menu;
    private TitleBar _titleBar;

    // Broadcast reciever
    private BroadcastReceiver _receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_visitors);

        BindControls();
    }

    private void BindControls()
    {
        // Menu
        menu = new SlidingMenu(this);
        menu.setMode(SlidingMenu.LEFT);
        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        // Shadow and menu widths are percentages turned into pixels, so the open menu covers 85
        // percent of that measure.
        menu.setShadowWidth(Helper.GetPixelsByPercent(1.0f));
        menu.setShadowDrawable(R.drawable.shadow);
        menu.setSecondaryShadowDrawable(R.drawable.shadowright);
        menu.setBehindWidth(Helper.GetPixelsByPercent(85.0f));
        menu.setFadeDegree(0.35f);
        menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        menu.setMenu(R.layout.menu_v2);
        menu.setOnMenuClickedListener(new SlidingMenu.OnMenuItemClicked()
        {
            @Override
            public void onMenuItemClicked(int position)
            {

            }
        });
        // The menu is stored in a static field of Settings, so code outside this activity can
        // reach the current screen's menu.
        Settings.SlidingMenu = menu;
        // End of menu

        // Title Bar
        _titleBar = (TitleBar)findViewById(R.id.titleBarVisitList);
        _titleBar.setLeftButtonLeftDrawable(R.drawable.hamburger_selector);
        _titleBar.setLeftButtonText("");
        _titleBar.setRightButtonText("");

        _titleBar.setRightButtonRightDrawable(R.drawable.filter_btn_selector);
        _titleBar.setCustomClickListener(new TitleBar.ButtonClickedListener()
        {
            @Override
            public void onCustomClick(View v, int position)
            {
                if(position == TitleBar.BUTTON_LEFT) menu.toggle();
                else
                {
                    // The no_animation exit keeps this screen still while the filter screen slides
                    // up over it.
                    startActivity(new Intent(VisitorsActivity.this, FilterActivity.class));
                    overridePendingTransition(R.anim.slide_up, R.anim.no_animation);
                }
            }
        });
    }

    @Override
    public void personClicked(ArrayList<NearbyPerson> persons, int position)
    {
        ShowQuickView(persons, position);
    }

    private void ShowQuickView(ArrayList<NearbyPerson> persons, int position)
    {
        Intent i = new Intent(this, NewQuickActivity.class);
        i.putExtra("index", position);
        // The full list is passed together with the tapped index, so the quick view can start at
        // that person and move to the others.
        i.putExtra("personList", persons);

        startActivity(i);
    }

    // Toggles the menu
    public void toggleMenu()
    {
        menu.toggle();
    }
    public void toggleMenuWithoutAnimation()
    {
        menu.toggle(false);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Receive info about new notification; the one registered on an earlier resume goes first
        if(_receiver != null) unregisterReceiver(_receiver);
        // The receiver is not removed in onPause, so broadcasts are still handled while the screen
        // is in the background until the next resume or onDestroy.
        _receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                Bundle bundle = intent.getExtras();

                if(bundle != null)
                {
                    // The intent must match the refreshNearby filter and also carry an "action"
                    // extra equal to "refreshNearby" before the list is reloaded.
                    if (bundle.getString("action").equals("refreshNearby"))
                    {
                        RefreshNotifRecieved();
                    }
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter("si.peltatra.feelink.refreshNearby");
        registerReceiver(_receiver, intentFilter);

        // On return to the screen, an open menu is closed without animation so the list is shown
        // at once.
        if (menu.isMenuShowing()) toggleMenuWithoutAnimation();
    }

    // When the notifications are refreshed
    private void RefreshNotifRecieved()
    {
        // The fragment is looked up by its layout id on each refresh, so the one currently
        // attached is the one reloaded.
        PersonListFragment frag = (PersonListFragment)getSupportFragmentManager().findFragmentById(R.id.frag_person_list);
        frag.RefreshData();
    }

    @Override
    protected void onDestroy()
    {
        // The receiver is unregistered before the activity is destroyed so the activity is not
        // kept registered after it ends.
        if(_receiver != null) unregisterReceiver(_receiver);

        super.onDestroy();
    }

    @Override
    public void asyncResponse(String response, int requestCode) throws JSONException
    {
        // The response is only logged; nothing on screen changes.
        Log.i("VisitorsActivity", "Visitors response: " + response);

    }
}
