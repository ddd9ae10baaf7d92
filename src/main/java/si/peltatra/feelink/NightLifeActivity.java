/*
 * Shows club events split into three day tabs plus a name search, loading them from the server and
 * rebinding the lists as responses arrive. onCreate binds the views, then posts a filtered
 * club-events request (type EVENTS) and an unfiltered one (type EVENTS_ALL). Every response comes
 * back through asyncResponse, which either stores all events in Settings or refills the activity's
 * shared lists. The EventListAdapter instances read those lists through adapter_id rather than
 * their own backing arrays. Swipe, broadcast and Refresh all run GetDataTask, which calls the
 * static requestClubs through _activity, so onCreate must have run first.
 */
package si.peltatra.feelink;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import si.peltatra.feelink.controls.other.TitleBar;
import si.peltatra.feelink.controls.pulltorefresh.PullToRefreshBase;
import si.peltatra.feelink.controls.pulltorefresh.PullToRefreshListView;
import si.peltatra.feelink.lib.AsyncRequest;
import si.peltatra.feelink.lib.Database;
import si.peltatra.feelink.lib.Globals;
import si.peltatra.feelink.lib.Helper;
import si.peltatra.feelink.lib.Settings;
import si.peltatra.feelink.lib.model.Club;
import si.peltatra.feelink.lib.model.Event;

/**
 * Implements AsyncRequest.OnAsyncRequestComplete, the interface through which asyncResponse
 * receives each reply together with the type code given when the request was built.
 */
public class NightLifeActivity extends AppCompatActivity implements AsyncRequest.OnAsyncRequestComplete {
    public final String TAG = getClass().getSimpleName();
    /**
     * Static so that the static requestClubs, and through it GetDataTask and Refresh, can build
     * requests; it holds the instance most recently created, assigned in onCreate.
     */
    private static Activity _activity;
    /**
     * EVENTS and FILTERED_EVENTS serve both as AsyncRequest type codes and as EventListAdapter
     * selectors; EVENTS is 0, which is also the adapter_id an adapter keeps when its selector
     * matches none of the known codes.
     */
    public static final int EVENTS = 0;
    public static final int FILTERED_EVENTS = 1;
    private ListView _eventsList;
    private PullToRefreshListView _pullToRefreshView;

    /**
     * _arrayEvents holds every parsed event, _arrayEvents1 to _arrayEvents4 hold those starting on
     * the shifted today and the three following days, and _arraySearch holds the current search
     * matches; asyncResponse clears and refills them and the adapters read these fields directly.
     */
    private ArrayList<Event> _arrayEvents = null;
    private ArrayList<Event> _arrayEvents1 = null;
    private ArrayList<Event> _arrayEvents2 = null;
    private ArrayList<Event> _arrayEvents3 = null;
    private ArrayList<Event> _arrayEvents4 = null;
    private ArrayList<Event> _arraySearch = null;

    private EditText _txtSearch;
    private ListView _listSearch;
    /**
     * True while the search box holds text; handleDayClick ignores taps then, so the day highlight
     * cannot change under the search list.
     */
    private boolean isSearchActive = false;

    private EventListAdapter _adapter;
    private EventListAdapter _adapterSearch;
    private EventListAdapter _adapterD1;
    private EventListAdapter _adapterD2;
    private EventListAdapter _adapterD3;

    private BroadcastReceiver _receiver;
    private TitleBar _titleBar;

    /**
     * Adapter selectors for the four day buckets; BindControls builds adapters for the first
     * three.
     */
    public static final int DAY1EVENTS = 50;
    public static final int DAY2EVENTS = 51;
    public static final int DAY3EVENTS = 52;
    public static final int DAY4EVENTS = 53;

    private RelativeLayout emptyListView;
    private RelativeLayout rltDay1;
    private RelativeLayout rltDay2;
    private RelativeLayout rltDay3;
    private RelativeLayout rltDay4;

    private TextView _lblDay1;
    private TextView _lblDay2;
    private TextView _lblDay3;
    private TextView _lblDay4;

    private ListView _listD1;
    private SwipeRefreshLayout swipeRefreshLayout;
    private HorizontalScrollView _datesScroll;
    private float datesScale;
    private PullToRefreshListView _list1;
    /**
     * The day cell last highlighted; the search watcher unhighlights and restores it and casts it
     * without a null check, so BindControls sets it to rltDay1 before any text can be typed.
     */
    private View _previousClickView;

    /**
     * Extra key under which gotoClub and gotoEventAttendances pass the Event to the activity they
     * start.
     */
    public static final String INTENT_MESSAGE = "selectedEvent";


    // FILTER TYPES
    public static final int TYPE_MIN_DISCOUNT = 20;
    /**
     * These codes are passed to Settings.GetFilterValue by requestClubs, which reads each stored
     * club filter into a request parameter.
     */
    public static final int TYPE_MAX_DRINK_PRICE = 21;
    public static final int TYPE_MAX_BOTTLE_PRICE = 22;
    public static final int TYPE_MAX_DISTANCE = 23;
    public static final int TYPE_SHOW_OFFERS = 24;
    public static final int TYPE_SHOW_ATTENDING = 25;
    public static final int TYPE_SHOW_VIP = 26;
    public static final int ATTENDANCE_IMGS = 6;
    /**
     * UNATTEND and EVENTS_ALL are request type codes: an UNATTEND reply triggers a club reload,
     * and an EVENTS_ALL reply is stored in Settings.AllEvents.
     */
    public static final int UNATTEND = 5;
    public static final int EVENTS_ALL = 7;


    /**
     * _activity is set and Settings and Database are initialized before BindControls and the
     * requests, because requestClubs builds its request from _activity and reads the user ID and
     * filter values from Settings. Both requests post to the same action, so their replies are
     * told apart only by type code.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nightlife);

        _activity = this;

        Settings.initialize(this);
        Database.initialize(this);

        BindControls();

        requestClubs();
        Log.e(TAG, "REQUEST EVENTS 1");
        requestAllEvents();
    }

    /**
     * The parent is cast to TabScreenActivity, so this activity must be hosted inside one. An open
     * menu is closed; otherwise a long snackbar asks before closing, and only its action calls the
     * superclass back handling, bypassing this override so the prompt is not shown again.
     */
    @Override
    public void onBackPressed() {
        TabScreenActivity tsa = ((TabScreenActivity)this.getParent()); // to check whether the hamburger menu is collapsed
        Helper.Log("isMenuShowing: "+tsa.menu.isMenuShowing());
        System.out.println("isMenuShowing: "+tsa.menu.isMenuShowing());
        if (tsa.menu.isMenuShowing()) { // hamburger menu is open, close it
            tsa.menu.toggle();
        } else { // hamburger menu is closed, ask before closing
            Snackbar snackbar = Helper.createSnackbar(this,getString(R.string.splash_close) + "?", Snackbar.LENGTH_LONG);
            snackbar.setAction(getString(R.string.close), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NightLifeActivity.super.onBackPressed();
                }
            });
            snackbar.show();
        }
    }

    /**
     * Highlights the tapped day cell and binds that day's adapter to _listD1. Both v and
     * _previousClickView must be ViewGroups, as the casts require; inside each, ImageViews are
     * hidden or shown as the marker and TextViews deselected or selected. The adapter is picked by
     * the selected label's id, so a cell whose label is not lblDay1, lblDay2 or lblDay3 changes
     * only the highlight.
     */
    public void handleDayClick(View v){
        if(isSearchActive) return;
        if(_previousClickView == null)
            _previousClickView = rltDay1; // for default value

        // The old cell is cleared before the new one is set, so tapping the already active cell
        // leaves it highlighted.
        int prevChildCount = ((ViewGroup)_previousClickView).getChildCount(); // set prev to non-active
        int childCount =  ((ViewGroup)v).getChildCount(); // set current to active

        for(int i = 0; i < prevChildCount; i++){
            View child = ((ViewGroup)_previousClickView).getChildAt(i);
            if(child instanceof ImageView){
                child.setVisibility(View.INVISIBLE);
            } else if(child instanceof TextView){
                child.setSelected(false);
            }
        }

        for(int i = 0; i < childCount; i++){
            View child = ((ViewGroup)v).getChildAt(i);
            if(child instanceof ImageView){
                child.setVisibility(View.VISIBLE);
            } else if(child instanceof TextView){
                child.setSelected(true);
                // now check id.. and refresh day1 , day2 , day3
                  int childId = child.getId();
                if(childId == R.id.lblDay1){
                    // day1
                    _listD1.setAdapter(_adapterD1);
                } else if(childId == R.id.lblDay2){
                    // day2
                     _listD1.setAdapter(_adapterD2);
                } else if(childId == R.id.lblDay3){
                    //day3
                     _listD1.setAdapter(_adapterD3);
                }
            }
        }
        // Remembered so the next tap, and the search watcher, act on this cell.
        _previousClickView = v;

    }

    /**
     * Static so GetDataTask can call it without an instance; it depends on _activity assigned in
     * onCreate. Every filter is read from Settings at call time, so a reload uses whatever values
     * are stored then. The reply arrives with type EVENTS and refills the day lists.
     */
    private static void requestClubs(){
        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("user_id", Integer.toString(Settings.UserID)));
        params.add(new BasicNameValuePair("distance", Settings.GetFilterValue(TYPE_MAX_DISTANCE)));
        params.add(new BasicNameValuePair("show_offers", Settings.GetFilterValue(TYPE_SHOW_OFFERS)));
        params.add(new BasicNameValuePair("attend_only", Settings.GetFilterValue(TYPE_SHOW_ATTENDING)));
        params.add(new BasicNameValuePair("list_offers", Settings.GetFilterValue(TYPE_SHOW_VIP)));
        params.add(new BasicNameValuePair("min_discount", Settings.GetFilterValue(TYPE_MIN_DISCOUNT)));
        params.add(new BasicNameValuePair("max_drink_price", Settings.GetFilterValue(TYPE_MAX_DRINK_PRICE)));
        params.add(new BasicNameValuePair("max_bottle_price", Settings.GetFilterValue(TYPE_MAX_BOTTLE_PRICE)));
        params.add(new BasicNameValuePair("distance_unit", Settings.GetMetricUnit(_activity)));

        AsyncRequest post = new AsyncRequest(_activity, "POST", params, EVENTS);
        post.execute(Globals.APP_URL + "?lang=en&action=get_club_events");
    }

    /**
     * Sends only the user ID to the same action with type EVENTS_ALL, so the reply is not narrowed
     * by the club filters; asyncResponse keeps it in Settings.AllEvents instead of the visible
     * lists.
     */
    private void requestAllEvents(){

        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("user_id", Integer.toString(Settings.UserID)));

        Log.e(TAG, "REQUEST EVENTS 2");
        AsyncRequest post = new AsyncRequest(_activity, "POST", params, EVENTS_ALL);
        post.execute(Globals.APP_URL + "?lang=en&action=get_club_events");
    }

    /**
     * Wires views and listeners and creates the lists and adapters; it must run before any request
     * is sent, since asyncResponse clears and fills these lists and notifies these adapters.
     */
    private void BindControls() {

        emptyListView = (RelativeLayout)findViewById(R.id.rltEmptyList);
        // Reloads only when the broadcast's "action_3" extra equals "refreshClubEvents";
        // "refreshViews", other values and a missing extras bundle do nothing.
        _receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle extras = intent.getExtras();
                String resp;
                if (extras != null) {
                    resp = extras.getString("action_3");
                    if (resp != null && resp.equals("refreshClubEvents")) {
                        new GetDataTask().execute();
                    } else if (resp != null && resp.equals("refreshViews")) {

                    }
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter("si.peltatra.feelink.refreshClubEvents");
        // Registered here and unregistered in onDestroy; the pair must stay matched, since
        // unregistering a receiver that was never registered throws IllegalArgumentException.
        registerReceiver(_receiver, intentFilter);

        _titleBar = (TitleBar) findViewById(R.id.titleBarLikeList);
        _titleBar.setLeftButtonLeftDrawable(R.drawable.hamburger_selector);
        _titleBar.setLeftButtonText("");
        _titleBar.setRightButtonText("");
        _titleBar.setRightButtonRightDrawable(R.drawable.filter_btn_selector);
        _titleBar.setCustomClickListener(new TitleBar.ButtonClickedListener(){

            // The left button hides the keyboard when the search box is its active target, then
            // toggles the parent's menu; any other button opens ClubFilterActivity, with the
            // slide-up transition set on the parent because this activity is shown inside it.
            @Override
            public void onCustomClick(View view, int which) {
                if (which == TitleBar.BUTTON_LEFT){
                    InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                    if (imm.isActive(_txtSearch)) {
                        imm.hideSoftInputFromWindow(_txtSearch.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                    Helper.Log("LikeParent: " + getParent());
                    TabScreenActivity a = (TabScreenActivity)getParent();
                    a.toggleMenu();
                }
                else {
                    startActivity(new Intent(NightLifeActivity.this, ClubFilterActivity.class));
                    getParent().overridePendingTransition(R.anim.slide_up, R.anim.no_animation);
                }
            }

        });

        // The adapters below are handed these list objects; later loads clear and refill them in
        // place, while _arraySearch is the one list the search filter replaces with a new object.
        _arrayEvents = new ArrayList<>();
        _arraySearch = new ArrayList<>();
        _arrayEvents1 = new ArrayList<>();
        _arrayEvents2 = new ArrayList<>();
        _arrayEvents3 = new ArrayList<>();
        _arrayEvents4 = new ArrayList<>();

        // The second argument is a selector code, not a layout; it only sets adapter_id, and the
        // row layout comes from getView.
        _adapterSearch = new EventListAdapter(this, FILTERED_EVENTS, _arraySearch);
        _adapterD1 = new EventListAdapter(this, DAY1EVENTS, _arrayEvents1);
        _adapterD2= new EventListAdapter(this, DAY2EVENTS, _arrayEvents2);
        _adapterD3= new EventListAdapter(this, DAY3EVENTS, _arrayEvents3);

        _listD1 = (ListView)findViewById(R.id.nightlife_listView_d1);
        // The empty layout is shown in place of _listD1 whenever the bound day adapter reports a
        // count of zero.
        _listD1.setEmptyView(findViewById(R.id.rltEmptyList));

        swipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipeRefresh);
        swipeRefreshLayout.setColorSchemeResources(R.color.default_text_color);
        // A swipe reloads the filtered club events; the spinner is turned off at the end of
        // asyncResponse.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new GetDataTask().execute();
            }
        });

        // Day one is shown first, matching _lblDay1 being selected and _previousClickView being
        // rltDay1 below.
        _listD1.setAdapter(_adapterD1);

        PullToRefreshBase.OnRefreshListener2<ListView> list1RefreshListener = new PullToRefreshBase.OnRefreshListener2<ListView>(){
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                new GetDataTask().execute();

            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

            }
        };

        _txtSearch = (EditText) findViewById(R.id.txtNightlifeSearch);
        // The cursor stays hidden until text is typed; afterTextChanged shows and hides it with
        // the search list.
        _txtSearch.setCursorVisible(false);
        _listSearch = (ListView) findViewById(R.id.listNightlifeSearch);
        _listSearch.setAdapter(_adapterSearch);
        // Reads the current _arraySearch field, which publishResults replaces, so positions match
        // the rows the search adapter draws.
        _listSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Event e = _arraySearch.get(position);
                gotoClub(e);
            }
        });
        _datesScroll = (HorizontalScrollView)findViewById(R.id.datesScroll);

        // onTextChanged starts the asynchronous filter on each edit; afterTextChanged then
        // switches between search and day mode depending on whether any text remains.
        _txtSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                String sText = _txtSearch.getText().toString();
                // Non-empty text shows the search list and unhighlights the current day cell;
                // clearing the text hides the list and highlights the same cell again, so the
                // chosen day tab survives a search.
                if(sText.length() > 0) { // if user entered any string
                    _listSearch.setVisibility(View.VISIBLE);
                    _txtSearch.setCursorVisible(true);
                    isSearchActive = true;
                    int prevChildCount = ((ViewGroup)_previousClickView).getChildCount(); // set prev to non-active
                    for(int i = 0; i < prevChildCount; i++){
                        View child = ((ViewGroup)_previousClickView).getChildAt(i);
                        if(child instanceof ImageView){
                            child.setVisibility(View.INVISIBLE);
                        } else if(child instanceof TextView){
                            child.setSelected(false);
                        }
                    }
                } else { // if input is cleared
                    _listSearch.setVisibility(View.GONE);
                    _txtSearch.setCursorVisible(false);
                    isSearchActive = false;
                    int prevChildCount = ((ViewGroup)_previousClickView).getChildCount(); // set prev to active
                    for(int i = 0; i < prevChildCount; i++){
                        View child = ((ViewGroup)_previousClickView).getChildAt(i);
                        if(child instanceof ImageView){
                            child.setVisibility(View.VISIBLE);
                        } else if(child instanceof TextView){
                            child.setSelected(true);
                        }
                    }
                }
                return;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                return;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each pass filters the full _arrayEvents, not the previous matches, so deleting
                // characters widens the results again.
                _adapterSearch.getFilter().filter(s);
            }
        });

        rltDay1 = (RelativeLayout)findViewById(R.id.rltDay1);
        rltDay2 = (RelativeLayout)findViewById(R.id.rltDay2);
        rltDay3 = (RelativeLayout)findViewById(R.id.rltDay3);
        // Must be set before the text watcher can fire, because the watcher casts it to ViewGroup
        // directly.
        _previousClickView = rltDay1;

        _lblDay1 = (TextView)findViewById(R.id.lblDay1);
        _lblDay1.setSelected(true);

        _lblDay2 = (TextView)findViewById(R.id.lblDay2);
        _lblDay3 = (TextView)findViewById(R.id.lblDay3);

        // each day cell takes a third of the screen width
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;

        // For example, 1080 pixels wide gives 360 per cell; integer division drops the remainder,
        // and the three cells share one LayoutParams object.
        int dayCellWidth = width / 3;


        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dayCellWidth, LinearLayout.LayoutParams.MATCH_PARENT);
        rltDay1.setLayoutParams(params);
        rltDay2.setLayoutParams(params);
        rltDay3.setLayoutParams(params);

        Calendar cal = Calendar.getInstance(Locale.getDefault());
        int diffHours = 6;
        // Shifting back six hours makes the first label, and the today bucket in asyncResponse,
        // keep the previous day until 06:00; at 03:00 the first label shows the previous weekday.
        cal.add(Calendar.HOUR, -diffHours);
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE");

        // The first three passes each write one label with the full weekday name in the default
        // locale and then advance one day; the fourth pass only breaks.
        for (int i=0; i <4; i++){

            if(i==0) {
                _lblDay1.setText(sdf.format(cal.getTime()));
                cal.add(Calendar.DAY_OF_WEEK, 1);
            }

            else if(i==1) {
                _lblDay2.setText(sdf.format(cal.getTime()));
                cal.add(Calendar.DAY_OF_WEEK, 1);
            }

            else if(i==2) {
                _lblDay3.setText(sdf.format(cal.getTime()));
                cal.add(Calendar.DAY_OF_WEEK, 1);
            }
            else
                break;
            }

    }

    /**
     * The Event travels as an intent extra, so the receiving activity gets it by value through the
     * bundle, not as this instance.
     */
    private void gotoClub(Event event) {
        Intent intent = new Intent(this , EventOfferActivity.class);
        intent.putExtra(INTENT_MESSAGE , event);
        startActivity(intent);
    }

    private void gotoEventAttendances(Event event){
        Intent intent = new Intent(this , AttendanceActivity.class);
        intent.putExtra(INTENT_MESSAGE , event);
        startActivity(intent);
    }

    /**
     * The context is not used; the reload goes through the static requestClubs, so an instance
     * must already have been created.
     */
    public static void Refresh(Context context) {
        new GetDataTask().execute();
    }
    // Opens the attendance list of the event at the tapped view's index
    public void btnAttendance(View view) {
        // The tag must hold a decimal index into _arrayEvents; a non-numeric tag makes parseInt
        // throw and an out-of-range index makes get throw.
        int index = Integer.parseInt(view.getTag().toString());
        Event event = _arrayEvents.get(index);
        if (event != null){
            gotoEventAttendances(event);
        }
    }

    /**
     * Builds an attendees request from the people filters in Settings, asking for three attendees,
     * with event_id added only when it is nonzero. Its reply comes back with type EVENTS, so
     * asyncResponse handles it in the same branch that parses club events.
     */
    public void getImageThumbs(int eventId){
        ArrayList<NameValuePair> params = new ArrayList<>();
        Helper.Log("UID: "+Settings.UserID);
        params.add(new BasicNameValuePair("user_id", Integer.toString(Settings.UserID)));
        params.add(new BasicNameValuePair("distance", Settings.GetFilterForRequest(FilterActivity.TYPE_DISTANCE)));
        params.add(new BasicNameValuePair("gender", Settings.GetFilterForRequest(FilterActivity.TYPE_GENDER)));
        params.add(new BasicNameValuePair("height", Settings.GetFilterForRequest(FilterActivity.TYPE_HEIGHT_1)));
        params.add(new BasicNameValuePair("weight", Settings.GetFilterForRequest(FilterActivity.TYPE_WEIGHT_1)));
        params.add(new BasicNameValuePair("age", Settings.GetFilterForRequest(FilterActivity.TYPE_AGE_1)));
        params.add(new BasicNameValuePair("interested_in", Settings.GetFilterForRequest(FilterActivity.TYPE_INTERESTED)));
        params.add(new BasicNameValuePair("online", Settings.GetFilterForRequest(FilterActivity.TYPE_SHOW_ONLINE)));
        params.add(new BasicNameValuePair("distance_unit", Settings.GetMetricUnit(this)));
        // num_attendees =  3
        params.add(new BasicNameValuePair("num_attendees", String.valueOf(3)));
        // event_id
        if (eventId != 0){
            params.add(new BasicNameValuePair("event_id", String.valueOf(eventId)));
        }

        AsyncRequest post = new AsyncRequest(NightLifeActivity.this, "POST", params, EVENTS);
        String url = String.format(Globals.APP_URL + "?lang=en&action=get_attendances");
        Helper.Log("RequestURL: " + url);
        post.execute(url);
    }
    /**
     * Dispatches on the type code: the text "response_cancelled" shows a no-connection alert,
     * UNATTEND reloads the club events, EVENTS_ALL replaces Settings.AllEvents, and every other
     * type rebuilds the activity's lists. A missing required key makes an org.json getter throw
     * JSONException out of this method before the adapters are notified.
     */
    @Override
    public void asyncResponse(String response, int type) throws JSONException {
        Log.e(TAG, "REQUEST EVENTS 3" + type);
        if (response.equals("response_cancelled"))  {
            Helper.AlertNoConnection(this).show();
        }
        else {
            if (type == UNATTEND) requestClubs();
            else if (type == EVENTS_ALL){
                // Collected in a new list and stored only when the array is non-empty, so an empty
                // reply keeps the previous Settings.AllEvents.
                ArrayList<Event> eventsAll = new ArrayList<>();
                JSONArray jArray = new JSONArray(response);

                if (jArray.length() > 0) {
                    Helper.Log("GET CLUBS DATA");
                    for (int i = 0; i < jArray.length(); i++) {

                        JSONObject jsonObj = jArray.getJSONObject(i);
                        Event event = new Event();

                        event.setEventID(jsonObj.getInt("event_id"));
                        event.setEventName(jsonObj.getString("event_name"));
                        event.setEventStartDateString(jsonObj.getString("event_start"));
                        event.setEventStopDateString(jsonObj.getString("event_stop"));
                        event.setEventAttendances(jsonObj.getInt("attendancesNum"));
                        event.setIsAttending(jsonObj.getString("is_attending"));
                        // Image links are read only when present; every other key is required and
                        // its getter throws when absent.
                        if (jsonObj.has("event_image_link"))
                            event.setEventImageLink(jsonObj.getString("event_image_link"));
                        if (jsonObj.has("attendees_images"))
                            event.setAttendeesImgs(jsonObj.getString("attendees_images"));

                        Club eventClub = new Club();
                        eventClub.setClubID(jsonObj.getInt("club_id"));
                        eventClub.setClubName(jsonObj.getString("club_name"));
                        eventClub.setClubAddress(jsonObj.getString("club_address"));
                        eventClub.setImageLink(jsonObj.getString("club_image_link"));
                        eventClub.setLatitude(jsonObj.getDouble("club_latitude"));
                        eventClub.setLongitude(jsonObj.getDouble("club_longitude"));
                        // 100.0 stays when "dist" does not parse as a number, since the catch
                        // leaves it unchanged; such a club shows a distance of 100 in its cell.
                        double dist = 100.0;
                        try {
                            dist = Double.parseDouble(jsonObj.getString("dist"));
                        } catch (NumberFormatException ex) {}
                        eventClub.setDistance(dist);
                        event.setClub(eventClub);

                        eventsAll.add(event);
                    }
                    Settings.AllEvents = eventsAll;
                }
            }
            else {
                // All lists are emptied first, so a reply with an empty array leaves every day tab
                // and the search source empty after the notify calls below.
                _arrayEvents.clear();
                _arraySearch.clear();
                _arrayEvents1.clear();
                _arrayEvents2.clear();
                _arrayEvents3.clear();
                _arrayEvents4.clear();

                JSONArray jArray = new JSONArray(response);

                if (jArray.length() > 0) {
                    Helper.Log("GET CLUBS DATA");
                    Log.d("json1",String.valueOf(jArray.length()));

                    // Builds keys for the shifted today and the next three days in the same form
                    // used for each event's start, so buckets are chosen by string equality.
                    Calendar cal = Calendar.getInstance();
                    String currentDate;
                    int diffHours = 6;
                    cal.add(Calendar.HOUR, -diffHours);
                    // Formatting and parsing back through this pattern yields a Date at the same
                    // instant truncated to whole seconds; only its day, month and year are used.
                    SimpleDateFormat sdf = new SimpleDateFormat("EEE dd MMM HH:mm:ss ZZZZ yyyy");
                    String dayText = sdf.format(cal.getTime());
                    Date day = null;
                    try {
                        day = sdf.parse(dayText);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    // Keys use the Date getters: getMonth is zero-based and getYear counts years
                    // since 1900, so the fifth day of the third month gives "5.2." followed by
                    // that count; events are keyed the same way, so matches still line up.
                    currentDate=day.getDate() + "." + day.getMonth() +  "." + day.getYear();

                    // Each step adds one calendar day to the already shifted time, so the six-hour
                    // offset carries into all four keys.
                    cal.add(Calendar.DATE, 1);
                    dayText = sdf.format(cal.getTime());
                    try {
                        day = sdf.parse(dayText);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    String nextDate1 =  day.getDate() + "." + day.getMonth() +  "." + day.getYear();

                    cal.add(Calendar.DATE, 1);
                    dayText = sdf.format(cal.getTime());
                    try {
                        day = sdf.parse(dayText);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    String nextDate2 = day.getDate() + "." + day.getMonth() +  "." + day.getYear();

                    cal.add(Calendar.DATE, 1);
                    dayText = sdf.format(cal.getTime());
                    try {
                        day = sdf.parse(dayText);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    String nextDate3 = day.getDate() + "." + day.getMonth() +  "." + day.getYear();

                    for (int i = 0; i < jArray.length(); i++) {
                        JSONObject jsonObj = jArray.getJSONObject(i);
                        Event event = new Event();
                        event.setEventID(jsonObj.getInt("event_id"));
                        event.setEventName(jsonObj.getString("event_name"));
                        event.setEventStartDateString(jsonObj.getString("event_start"));
                        event.setEventStopDateString(jsonObj.getString("event_stop"));
                        event.setEventAttendances(jsonObj.getInt("attendancesNum"));
                        event.setIsAttending(jsonObj.getString("is_attending"));
                        if (jsonObj.has("event_image_link"))
                            event.setEventImageLink(jsonObj.getString("event_image_link"));
                        if (jsonObj.has("attendees_images"))
                            event.setAttendeesImgs(jsonObj.getString("attendees_images"));

                        Club eventClub = new Club();
                        eventClub.setClubID(jsonObj.getInt("club_id"));
                        eventClub.setClubName(jsonObj.getString("club_name"));
                        eventClub.setClubAddress(jsonObj.getString("club_address"));
                        eventClub.setImageLink(jsonObj.getString("club_image_link"));
                        eventClub.setLatitude(jsonObj.getDouble("club_latitude"));
                        eventClub.setLongitude(jsonObj.getDouble("club_longitude"));
                        double dist = 100.0;
                        try {
                            dist = Double.parseDouble(jsonObj.getString("dist"));
                        } catch (NumberFormatException ex) {
                            //in case of not getting client distance
                        }
                        eventClub.setDistance(dist);
                        event.setClub(eventClub);

                        // DATES //
                        Date startTime = event.getEventStartDate();
                        // The event start is not shifted, unlike the reference days: at 02:00 the
                        // today key is the previous calendar day, so an event starting at 23:00 on
                        // that day goes to day one and one starting at 01:00 goes to day two.
                        String startDate = startTime.getDate() + "." + startTime.getMonth() +  "." + startTime.getYear() ;
                        Log.i (TAG, " Starrt date: " + startDate);

                        // An event starting outside the four days matches none of these keys and
                        // ends up only in _arrayEvents and the search source.
                        if(startDate.equals(currentDate)){
                            _arrayEvents1.add(event);
                            Log.i (TAG, "Event " + event.getEventName() + " added - 1day");
                        }
                        else if (startDate.equals(nextDate1)){
                            _arrayEvents2.add(event);
                            Log.i (TAG, "Event " + event.getEventName() + " added - 2day");
                        }
                        else if (startDate.equals(nextDate2)){
                            _arrayEvents3.add(event);
                            Log.i (TAG, "Event " + event.getEventName() + " added - 3day");
                        }
                        else if (startDate.equals(nextDate3)){
                            _arrayEvents4.add(event);
                            Log.i (TAG, "Event " + event.getEventName() + " added - 4day");
                        }

                        Log.i (TAG, "Arrays sizes: A1-" + _arrayEvents1.size() + " A2-" + _arrayEvents2.size() + " A3-"  + _arrayEvents3.size() + " A4-"  + _arrayEvents4.size());
                        // Every parsed event is added here whatever its bucket, so search covers
                        // all events in the reply.
                        _arrayEvents.add(event);
                        _arraySearch.add(event);
                    }
                }
                // Notifying after all lists are filled makes the visible day list and the search
                // list redraw from the new data in one pass.
                _adapterSearch.notifyDataSetChanged();
                _adapterD1.notifyDataSetChanged();
                _adapterD2.notifyDataSetChanged();
                _adapterD3.notifyDataSetChanged();
                // Settings.Events refers to the same list object, so it changes whenever a later
                // reply clears and refills _arrayEvents.
                Settings.Events = _arrayEvents;
            }
        }
        // Runs for every type, including a cancelled request, so the swipe spinner always stops.
        if(swipeRefreshLayout != null)
            swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Posts an unattend for the given event; its UNATTEND reply makes asyncResponse call
     * requestClubs, so attendance counts and flags reload.
     */
    private void requestUnattend(int event_id){
        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("user_id", Integer.toString(Settings.UserID)));
        params.add(new BasicNameValuePair("event_id", Integer.toString(event_id)));
        AsyncRequest post = new AsyncRequest(this, "POST", params, UNATTEND);
        post.execute(Globals.APP_URL + "?lang=en&action=unattend");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        //Unregister BroadcastReceiver when app is destroyed.
        unregisterReceiver(_receiver);
    }

    /**
     * Runs requestClubs on a background thread; requestClubs only starts another AsyncRequest, so
     * the data still arrives through asyncResponse. Exceptions are swallowed and the result is
     * always null, so onPostExecute has nothing to apply.
     */
    public static class GetDataTask extends AsyncTask <Void, Void, String[]> {
        @Override
        protected void onPostExecute(String[] result) {
            super.onPostExecute(result);
        }

        @Override
        protected String[] doInBackground(Void... params) {
            try {
                requestClubs();
            }
            catch (Exception ex){}
            return null;
        }
    }

    /**
     * An inner class so getCount, getView and the filter can read the activity's lists; adapter_id
     * picks which list, so the list passed to the constructor matters only to ArrayAdapter's own
     * storage.
     */
    public class EventListAdapter extends ArrayAdapter<Event> {
        int adapter_id;
        ViewHolder viewHolder;

        /**
         * Any code outside the six known ones leaves adapter_id at its default 0, which equals
         * EVENTS and reads _arrayEvents.
         */
        public EventListAdapter(Activity context, int textViewResourceId, ArrayList<Event> items) {
            super(context, textViewResourceId, items);

            if (textViewResourceId == EVENTS) adapter_id = EVENTS;
            if (textViewResourceId == FILTERED_EVENTS) adapter_id = FILTERED_EVENTS;
            if (textViewResourceId == DAY1EVENTS) adapter_id = DAY1EVENTS;
            if (textViewResourceId == DAY2EVENTS) adapter_id = DAY2EVENTS;
            if (textViewResourceId == DAY3EVENTS) adapter_id = DAY3EVENTS;
            if (textViewResourceId == DAY4EVENTS) adapter_id = DAY4EVENTS;
        }

        /**
         * Cached in the row's tag so a recycled row skips the findViewById lookups.
         */
        private class ViewHolder {
            private TextView eventName;
            private TextView eventStartDate;
            private TextView eventStopDate;
            private TextView eventAttendance;
            private TextView eventClubName;
            private TextView eventDistance;
            private TextView eventDistanceUnit;
            private ImageView clubImage;
            private ProgressBar progressBar;
            private RelativeLayout layContainer;
            private RelativeLayout layClickHandler;
        }

        /**
         * Returns the size of the selected activity list rather than the adapter's own, so row
         * counts follow the fields even after _arraySearch is replaced by the filter.
         */
        @Override
        public int getCount() {
            if (adapter_id == FILTERED_EVENTS) return _arraySearch.size();
            else if (adapter_id == DAY1EVENTS) return _arrayEvents1.size();
            else if (adapter_id == DAY2EVENTS) return _arrayEvents2.size();
            else if (adapter_id == DAY3EVENTS) return _arrayEvents3.size();
            else if (adapter_id == DAY4EVENTS) return _arrayEvents4.size();
            else return _arrayEvents.size();

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view already carries its ViewHolder in the tag; only a new row is
            // inflated from event_cell and tagged.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.event_cell, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.clubImage = (ImageView)convertView.findViewById(R.id.club_cell_imageview);
                viewHolder.eventAttendance = (TextView)convertView.findViewById(R.id.event_cell_attendance);
                viewHolder.eventName = (TextView)convertView.findViewById(R.id.event_cell_name);
                viewHolder.eventClubName = (TextView)convertView.findViewById(R.id.event_cell_club);
                viewHolder.eventStartDate = (TextView)convertView.findViewById(R.id.event_cell_startdate);
                viewHolder.eventDistance = (TextView)convertView.findViewById(R.id.txtClubCellDistance);
                viewHolder.eventDistanceUnit = (TextView)convertView.findViewById(R.id.txtClubCellUnit);
                viewHolder.layContainer = (RelativeLayout)convertView.findViewById(R.id.layEventCellContainer);
                viewHolder.layClickHandler = (RelativeLayout)convertView.findViewById(R.id.layClickHandler);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder)convertView.getTag();
            }

            // in some cases it will be null
            final Event event;

            // Chosen by adapter_id in the same order as getCount, so position stays within the
            // list whose size was reported.
            if (adapter_id == FILTERED_EVENTS) {
                event = _arraySearch.get(position);
            } else if( adapter_id == DAY1EVENTS) {
                event = _arrayEvents1.get(position);
            } else if( adapter_id == DAY2EVENTS) {
                event = _arrayEvents2.get(position);
            } else if( adapter_id == DAY3EVENTS) {
                event = _arrayEvents3.get(position);
            } else if( adapter_id == DAY4EVENTS) {
                event = _arrayEvents4.get(position);
            }
            else {
                event = _arrayEvents.get(position);
            }
            if (event != null) {
                String link;
                // use the event image if there is one, otherwise the club image
                if (event.getEventImageLink() != null && !event.getEventImageLink().equals("")){
                    link = event.getEventImageLink();
                    Log.i (TAG, "Event ima sliko: " + link);
                }
                    else {
                    link = event.getClub().getImageLink();
                    Log.i (TAG, "Event ima sliko: " + link);
                }
                Log.i (TAG, "Event link: " + link);

                ImageLoader.getInstance().displayImage(link, viewHolder.clubImage);
                // The eventName view receives the club name and the eventClubName view receives
                // the event name.
                viewHolder.eventName.setText(event.getClub().getClubName());
                viewHolder.eventClubName.setText(event.getEventName());
                Log.i (TAG, "NAME E: " + event.getEventName() + " aid: " +  adapter_id);

                // The start is shown as "dd / MM / yyyy  @ HH:mm", with two spaces before the @
                // because the date pattern ends in a space, and a 24-hour time.
                SimpleDateFormat sdf = new SimpleDateFormat("dd / MM / yyyy ");
                SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm");
                String eventDate = sdf.format(event.getEventStartDate());
                String eventTime = sdf2.format(event.getEventStartDate());
                viewHolder.eventStartDate.setText(String.format("%s @ %s", eventDate, eventTime));

                // intValue truncates, so a distance of 2.8 shows as 2 and the 100.0 default as
                // 100.
                viewHolder.eventDistance.setText(String.format("%s",event.getClub().getDistance().intValue()));
                viewHolder.eventDistanceUnit.setText(Settings.GetMetricUnit(NightLifeActivity.this));

                viewHolder.eventAttendance.setText(String.format("%s %s", event.getEventAttendances(), getString(R.string.going)));
                // Listeners are set again on every bind so a recycled row acts on its current
                // event. Tapping the count opens the attendance list only when the user attends;
                // otherwise a dialog explains, with an OK button that only dismisses it.
                viewHolder.eventAttendance.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (event.isAttending()) gotoEventAttendances(event);
                        else {
                            AlertDialog alert = new AlertDialog.Builder(NightLifeActivity.this, R.style.AppDialogs)
                                    .setTitle(R.string.attendance_list).setMessage(R.string.attendance_list_msg)
                                    .setPositiveButton(R.string.string_picker_dialog_ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).create();
                            alert.show();
                        }
                    }
                });

                viewHolder.layClickHandler.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // GO to CLUB details
                        gotoClub(event);
                    }
                });
            }
            return convertView;
        }

        @Override
        public Filter getFilter() {
            // A new Filter is returned on each call; Filter runs performFiltering on a worker
            // thread and publishResults on the UI thread, so results may land after later
            // keystrokes.
            return new Filter() {

                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // The field is replaced by the filter's new list, which getCount and getView
                    // read, and then sorted by start date, earliest first.
                    _arraySearch = (ArrayList<Event>) results.values;
                    Collections.sort(_arraySearch, new Comparator<Event>() {
                        public int compare(Event lhs, Event rhs) {
                            Date D1 = lhs.getEventStartDate();
                            Date D2 = rhs.getEventStartDate();
                            return D1.compareTo(D2);
                        }
                    });
                    // White behind the list when there are matches, transparent when there are
                    // none.
                    _listSearch.setBackgroundColor(_arraySearch.size() > 0 ? Color.WHITE : Color.TRANSPARENT);
                    notifyDataSetChanged();
                }
                // Invoked in a worker thread to filter the data according to the
                // constraint
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults();
                    ArrayList<Event> filteredEvents = new ArrayList<>();
                    // match the constraint against event and club names
                    constraint = constraint.toString().toLowerCase();
                    // Matching is a case-insensitive substring test on default-locale lowercase
                    // forms: "jaz" matches an event named "Jazz Night" or a club named "JAZZ BAR".
                    // An empty constraint matches every event, and the full _arrayEvents is
                    // scanned on each call.
                    for (Event e : _arrayEvents) {
                        String eventName = e.getEventName();
                        String clubName  = e.getClub().getClubName();
                        if (eventName.toLowerCase().contains(constraint.toString().toLowerCase()) || clubName.toLowerCase().contains(constraint.toString().toLowerCase())) {
                            filteredEvents.add(e);
                        }
                    }
                    results.count = filteredEvents.size();
                    results.values = filteredEvents;
                    return results;
                }
            };

        }
    }

}
