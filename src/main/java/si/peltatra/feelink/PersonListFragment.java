/*
 * Shows a grid of people fetched from the server for one list kind, named by the action string
 * read from the listAction layout attribute in onInflate. onAttach keeps the host activity, which
 * must implement OnItemClickListener. onCreateView configures the shared ImageLoader and calls
 * BindControls, which sets the empty-state texts and sends the first request through RefreshData.
 * AsyncRequest then calls asyncResponse, which parses the JSON array with ParsePerson into
 * _listPersons and sorts it; for visits it also marks and front-sorts unseen people. The same list
 * instance backs PersonsArrayAdapter, so each reply refills it in place and only notifies the
 * adapter.
 */
package si.peltatra.feelink;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import si.peltatra.feelink.controls.pulltorefresh.PullToRefreshGridView;
import si.peltatra.feelink.lib.AsyncRequest;
import si.peltatra.feelink.lib.Database;
import si.peltatra.feelink.lib.Globals;
import si.peltatra.feelink.lib.Helper;
import si.peltatra.feelink.lib.Settings;
import si.peltatra.feelink.lib.model.ActiveUser;
import si.peltatra.feelink.lib.model.NearbyPerson;

public class PersonListFragment extends Fragment implements AsyncRequest.OnAsyncRequestComplete {
    /**
     * Built from the runtime class, so a subclass logs under its own simple name.
     */
    private final String TAG = this.getClass().getSimpleName();
    /**
     * Set in onCreateView and used by the adapter's getView to load cell photos.
     */
    protected ImageLoader imageLoader;
    private GridView _gridView;
    /**
     * Stays null until the first reply with a list arrives. The no_city branch sets it back to
     * null, so the next reply builds a fresh adapter and sets the click listener again.
     */
    PersonsArrayAdapter adapter;
    /**
     * Captured in onAttach, which runs before onCreateView. It is the context for the ImageLoader
     * configuration, the adapter, the no-city dialog and the visits preferences.
     */
    Activity _activity;
    /**
     * The adapter's backing list, so it is cleared and refilled in place and never reassigned
     * after BindControls. GetPersonList and the click callback hand out this same live instance.
     */
    private ArrayList<NearbyPerson> _listPersons;
    /**
     * Makes the progress bar hide on the first reply that carries a list.
     */
    private boolean isFirstRun;
    private ProgressBar _progressBar;
    private SharedPreferences sharedPrefs;
    private TextView _lblEmpty;
    private RelativeLayout _layEmpty;
    /**
     * Zero means no event. It is reset to 0 in onCreateView, so an event must be set after the
     * view exists.
     */
    private int _eventID;
    /**
     * Server action name, sent as the action query parameter. It also picks the empty-state texts
     * and which request parameters RefreshData sends.
     */
    private String action;
    private boolean _returnAll = true;
    private PullToRefreshGridView _pullToRefreshView;
    private ActiveUser _activeUser;
    /**
     * Host activity cast in onAttach. Item clicks go to it.
     */
    private OnItemClickListener listener;

    /**
     * Request type code for attendance requests. All other lists use 0.
     */
    private static final int GET_ATTENDANCES = 1;

    /**
     * Holds the no-city dialog builder while that dialog is up, so a second no_city reply does not
     * open another dialog. onDismiss clears it.
     */
    private AlertDialog.Builder _builder;
    private boolean isAlertShown = false;
    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(activity, attrs, savedInstanceState);

        // Reads the listAction attribute from the fragment's XML tag.
        TypedArray a = activity.obtainStyledAttributes(attrs, R.styleable.PersonListFragment);
        CharSequence actionText = a.getText(R.styleable.PersonListFragment_listAction);

        // If the attribute is missing, action stays null.
        if (actionText != null)
            action = actionText.toString();

        Log.i(TAG, "Action: " + action);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Clears any earlier event. For get_attendances this makes the first RefreshData call
        // inside BindControls send nothing.
        _eventID = 0;

        View view = inflater.inflate(R.layout.fragment_person_list, container, false);

        // Failed loads show blank_picture, and images are cached both in memory and on disk.
        // RGB_565 uses 2 bytes per pixel instead of 4.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .showImageOnFail(R.drawable.blank_picture)
                .resetViewBeforeLoading(false)
                .cacheOnDisk(true)
                .cacheInMemory(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true)
                .build();

        // Uses _activity, which onAttach has set by now. The disk cache is 50 * 1024 * 1024 =
        // 52,428,800 bytes. LIFO loads the most recently requested images first, so cells just
        // scrolled into view load before older requests.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(_activity)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .diskCacheSize(50 * 1024 * 1024) // 50 Mb
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .defaultDisplayImageOptions(defaultOptions)
                .build();
        // Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(config);
        imageLoader = ImageLoader.getInstance();

        // Besides finding views, this also starts the first data request.
        BindControls(view);

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this._activity = activity;

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // The cast fails unless the host implements OnItemClickListener. It is rethrown with a
            // message that names the activity.
            listener = (OnItemClickListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implemenet MyListFragment.OnItemSelectedListener");
        }
    }

    private void BindControls(View v) {

        // Sets the heading and message of the empty state for each known action. Any other action,
        // such as get_attendances, keeps the texts from the layout.
        if (action.equals("get_nearby")) {
            ((TextView) v.findViewById(R.id.match)).setText(R.string.list_empty);
            ((TextView) v.findViewById(R.id.congrats)).setText(R.string.quickview_empty_msg);
        }
        else if (action.equals("get_blocked")) {
            ((TextView) v.findViewById(R.id.match)).setText(R.string.person_list_empty);
            ((TextView) v.findViewById(R.id.congrats)).setText(R.string.quickview_empty_msg);
        }
        else if (action.equals("get_fav")) {
            ((TextView) v.findViewById(R.id.match)).setText(R.string.personlist_favorites);
            ((TextView) v.findViewById(R.id.congrats)).setText(R.string.favorites_empty_msg);
        }
        else if (action.equals("get_visits")) {
            ((TextView) v.findViewById(R.id.match)).setText(R.string.personlist_visits);
            ((TextView) v.findViewById(R.id.congrats)).setText(R.string.quickview_empty_msg);
        }

        _gridView = (GridView) v.findViewById(R.id.gridViewPersonList);
        swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipeRefresh);
        swipeRefreshLayout.setColorSchemeResources( R.color.default_text_color);

        // A pull gesture goes through GetDataTask, which calls RefreshData on the UI thread.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.e(TAG, "Refreshing!");
                new GetDataTask().execute();
            }
        });

        // A new list for each view. The adapter is nulled below, so the next reply wraps this list
        // in a new adapter.
        _listPersons = new ArrayList<NearbyPerson>();
        _progressBar = (ProgressBar) v.findViewById(R.id.progressBarPersonList);
        _layEmpty = (RelativeLayout) v.findViewById(R.id.layPersonListEmpty);
        ImageView imgEmptyBg = (ImageView) v.findViewById(R.id.imgEmptyBg);

        // Loaded once per view. Its gender picks the empty background, and RefreshData logs its
        // city.
        _activeUser = Database.getInstance().getActiveUser(Settings.UserID);

        // Only the exact value "female" picks the compliments_bg_man background. Any other value
        // gets the default one.
        if(_activeUser.get_gender().equals("female")){
            imgEmptyBg.setImageResource(R.drawable.compliments_bg_man);
        }
        else {
            imgEmptyBg.setImageResource(R.drawable.compliments_bg);
        }

        // Resets the flags before the first request, so its reply hides the progress bar and
        // creates the adapter.
        this.isFirstRun = true;
        this.adapter = null;
        this.RefreshData();
    }

    /**
     * Pull-to-refresh entry point. RefreshData touches the grid, so it runs on the UI thread in
     * onPostExecute; the result is always null. The refresh indicator is cleared in asyncResponse,
     * or here when RefreshData throws.
     */
    private class GetDataTask extends AsyncTask<Void, Void, String[]> {
        @Override
        protected String[] doInBackground(Void... params) {
            // No background work. The result is ignored, and all work happens in onPostExecute.
            return null;
        }

        @Override
        protected void onPostExecute(String[] result) {
            super.onPostExecute(result);
            try {
                RefreshData();
            } catch (Exception e) {
                Log.e(TAG, "RefreshData failed", e);
                swipeRefreshLayout.setRefreshing(false);
            }
        }
    }

    /**
     * Only stores the id. The caller must call RefreshData to load that event's list.
     */
    public void SetEventID(int id) {
        this._eventID = id;
    }

    /**
     * Returns the live list that the adapter shows, not a copy.
     */
    public ArrayList<NearbyPerson> GetPersonList() {
        return _listPersons;
    }

    /**
     * Builds a POST for the current action and hands it to AsyncRequest. The result arrives later
     * in asyncResponse. Attendance lists send only user, unit and event. Every other list also
     * sends the filter values saved in Settings.
     */
    public void RefreshData() {

        Log.d(TAG, "RefreshData() action: " + action);

        // An attendance list with no event has nothing to ask for, so no request is sent.
        if (action.equals("get_attendances") && _eventID == 0)
            return;

        if (action.equals("get_attendances") && _eventID != 0) {
            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
            Helper.Log("UID: " + Settings.UserID);
            params.add(new BasicNameValuePair("user_id", Integer.toString(Settings.UserID)));
            params.add(new BasicNameValuePair("distance_unit", Settings.GetMetricUnit(getActivity())));
            if (_eventID != 0)
                params.add(new BasicNameValuePair("event_id", String.valueOf(_eventID)));

            AsyncRequest post = new AsyncRequest(PersonListFragment.this, "POST", params, GET_ATTENDANCES);

            // The action becomes a query parameter. For example, get_fav gives APP_URL followed by
            // "?lang=en&action=get_fav".
            String url = String.format(Globals.APP_URL + "?lang=en&action=%s", action);
            Helper.Log("RequestURL: " + url + " Params: " + params.toString());
            post.execute(url);
        }
        else {
            Log.d(TAG, "Person fragment city: " + _activeUser.get_city());

            _gridView.setBackgroundColor(Color.WHITE);

            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

            Log.d(TAG, "UID: " + Settings.UserID);
            params.add(new BasicNameValuePair("user_id", Integer.toString(Settings.UserID)));
            // Each filter value comes from Settings, keyed by a FilterActivity type constant.
            params.add(new BasicNameValuePair("distance", Settings.GetFilterForRequest(FilterActivity.TYPE_DISTANCE)));
            params.add(new BasicNameValuePair("gender", Settings.GetFilterForRequest(FilterActivity.TYPE_GENDER)));
            params.add(new BasicNameValuePair("height", Settings.GetFilterForRequest(FilterActivity.TYPE_HEIGHT_1)));
            params.add(new BasicNameValuePair("weight", Settings.GetFilterForRequest(FilterActivity.TYPE_WEIGHT_1)));
            params.add(new BasicNameValuePair("age", Settings.GetFilterForRequest(FilterActivity.TYPE_AGE_1)));
            params.add(new BasicNameValuePair("interested_in", Settings.GetFilterForRequest(FilterActivity.TYPE_INTERESTED)));
            params.add(new BasicNameValuePair("online", Settings.GetFilterForRequest(FilterActivity.TYPE_SHOW_ONLINE)));

            params.add(new BasicNameValuePair("distance_unit", Settings.GetMetricUnit(getActivity())));

            // Scopes the list to an event only when one is set.
            if (_eventID != 0)
                params.add(new BasicNameValuePair("event_id", String.valueOf(_eventID)));

            AsyncRequest post = new AsyncRequest(PersonListFragment.this, "POST", params, 0);

            String url = String.format(Globals.APP_URL + "?lang=en&action=%s", action);
            post.execute(url);
        }
    }

    /** One person of a list reply. */
    static NearbyPerson ParsePerson(JSONObject json) throws JSONException {
        NearbyPerson person = new NearbyPerson();

        // Required keys are read with getX, which throws JSONException when a key is missing. That
        // aborts parsing of the whole reply in asyncResponse. Optional keys are guarded with
        // has().
        person.set_userID(json.getInt("user_id"));
        person.set_city(json.getString("city"));
        person.set_region(json.getString("region"));
        person.set_country(json.getString("country"));
        person.set_profilePhoto(json.getString("profile_photo"));
        person.set_nickname(json.getString("nickname"));
        person.set_gender(json.getString("gender"));
        person.set_age(json.getString("age"));
        person.set_favTime(json.getString("fav_time"));
        person.set_lastAction(json.getString("last_action"));

        if (json.has("profile_photo_src"))
            person.set_profilePhotoSrc(json.getString("profile_photo_src"));
        if (json.has("profile_photo_large"))
            person.set_profilePhotoLarge(json.getString("profile_photo_large"));
        if (json.has("height"))
            person.set_height(json.getString("height"));
        if (json.has("weight"))
            person.set_weight(json.getString("weight"));
        if (json.has("photos"))
            person.set_photos(json.getString("photos"));

        person.set_likeTime(json.getString("like_time"));
        person.set_likeType(json.getString("like_type"));
        // org.json accepts either a JSON boolean or the string "true" or "false" here.
        person.set_Online(json.getBoolean("online"));
        person.set_blockTime(json.getString("block_time"));

        // Distance is kept as text. The value "nan" marks an unknown distance, and the sort in
        // asyncResponse handles it.
        person.set_distance(json.getString("dist"));
        person.set_name(json.getString("name"));

        if (json.has("description"))
            person.set_description(json.getString("description"));

        if (json.has("details"))
            person.set_details(json.getString("details"));
        return person;
    }

    @Override
    public void asyncResponse(String response, int type) throws JSONException {
        // Chooses among four outcomes. A null or "response_cancelled" reply shows the
        // no-connection alert. "no_city" shows the city dialog. An empty string clears the list.
        // Anything else is parsed as a JSON array of people.
        Helper.LogLong("PersonListFragment", "Response: ", response);
        if (response != null && !response.equals("response_cancelled")) {
            if (!(response.equals("")) && !(response.equals("no_city"))) {
                if (this.isFirstRun) {
                    this.isFirstRun = false;
                    _progressBar.setVisibility(View.GONE);
                }
                // Cleared in place, because the adapter holds this same list.
                this._listPersons.clear();
                // A reply that is not a JSON array throws JSONException out to the caller.
                JSONArray jArray = new JSONArray(response);
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject json = jArray.getJSONObject(i);
                    NearbyPerson person = ParsePerson(json);

                    if(json.getInt("user_id") == 2051){
                        Log.d(TAG, "USER2: " + json.getString("nickname"));
                        Log.d(TAG, "USER2 det: " + json.optString("details"));
                        Log.d(TAG, "USER2 all: " + json);
                    }

                    // The signed-in user is left out of every list.
                    if (person.get_userID() != Settings.UserID) {
                        this._listPersons.add(person);
                    }

                }

                // Sort by distance
                Collections.sort(_listPersons, new Comparator<NearbyPerson>() {
                    @Override
                    public int compare(NearbyPerson s1, NearbyPerson s2) {
                        // Known distances compare as numbers. For example, "1.5" against "0.3"
                        // returns a positive value, so 0.3 comes first. A "nan" distance is never
                        // parsed.
                        if (!s1.get_distance().equals("nan") && !s2.get_distance().equals("nan")) {
                            float dis1 = Float.parseFloat(s1.get_distance());
                            float dis2 = Float.parseFloat(s2.get_distance());
                            return Float.compare(dis1, dis2);
                        } else {
                            // An unknown distance ("nan") sorts after every known one.
                            return Boolean.compare(s1.get_distance().equals("nan"), s2.get_distance().equals("nan"));
                        }
                    }
                });

                // Mark new visits and sort them to the front
                if(action.equals("get_visits")){

                    // Ids already shown in the visits list are kept in the default preferences
                    // under "visits".
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_activity );
                    // Empty on first use, so every visitor counts as new.
                    String visits = prefs.getString("visits", "");
                    Log.i(TAG, "Visits: " + visits);

                    for(NearbyPerson person : _listPersons){
                        // Stored as "id|id|...", match whole entries only
                        if(("|" + visits).contains("|" + person.get_userID() + "|")){
                            person.set_isNewVisit(false);
                        }
                        else {
                            person.set_isNewVisit(true);
                            visits += String.valueOf(person.get_userID())+"|";
                        }
                    }

                    // Saves the updated id list, so these people are not marked new next time.
                    prefs.edit().putString("visits", visits).apply();
                    Log.i(TAG, "Visits after: " + visits);

                    // Collections.sort is stable, so within the new group and the seen group the
                    // distance order from the earlier sort is kept.
                    Collections.sort(_listPersons, new Comparator<NearbyPerson>() {
                        @Override
                        public int compare(NearbyPerson s1, NearbyPerson s2) {

                            boolean isVisit1 = s1.is_NewVisit();
                            boolean isVisit2 = s2.is_NewVisit();

                            if(isVisit1 && !isVisit2){
                                return -1;
                            }
                            else if(!isVisit1 && isVisit2){
                                return 1;
                            }
                            else {
                                return 0;
                            }
                        }
                    });

                }

                // The first list reply creates the adapter over _listPersons and sets the click
                // handler. Later replies only tell the adapter that the shared list changed.
                if (this.adapter == null) {
                    this.adapter = new PersonsArrayAdapter(_activity, R.layout.person_cell, _listPersons);
                    _gridView.setAdapter(adapter);
                    _gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView parent, final View view, int position, long id) {

                            NearbyPerson item = (NearbyPerson) parent.getItemAtPosition(position);
                            // Hands the host the whole live list together with the clicked index.
                            listener.personClicked(_listPersons, position);
                        }
                    });
                } else {
                    adapter.notifyDataSetChanged();
                }

                // Replays the grid's layout animation after every list reply.
                _gridView.startLayoutAnimation();

                // Checks the raw reply length, which still counts the user's own entry that was
                // filtered out above.
                if (jArray.length() > 0) {
                    _gridView.setBackgroundColor(Color.WHITE);
                } else {
                    _gridView.setBackgroundColor(Color.TRANSPARENT);
                }
            } else if (response.equals("no_city")) {

                // A reply of no_city stops the progress bar and the refresh spinner, then asks the
                // user to set a city.
                Log.d(TAG, "Person fragment city builder: " + _builder);
                _gridView.setBackgroundColor(Color.TRANSPARENT);
                _progressBar.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);

                // Only one dialog at a time. While _builder is set, later no_city replies just
                // clear the indicators.
                if (_builder == null) {
                    _builder = new AlertDialog.Builder(_activity, R.style.AppDialogs);
                    _builder.setTitle(R.string.no_city)
                            .setMessage(R.string.no_city_msg)
                            .setCancelable(false)
                            .setPositiveButton(R.string.profile_settings,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                            // The positive button sends the user to edit the
                                            // profile, where the city is set.
                                            startActivity(new Intent(_activity, EditProfileActivity.class));
                                        }
                                    })
                            .setNegativeButton(R.string.string_picker_dialog_cancel,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            Log.d(TAG, "Dismissing");
                            // Clearing the builder lets a later no_city reply show the dialog
                            // again.
                            _builder = null;
                        }
                    }).create().show();

                    // Detaching the adapter empties the grid. The next list reply builds a new
                    // adapter over _listPersons.
                    this.adapter = null;
                    _gridView.setAdapter(adapter);
                    _progressBar.setVisibility(View.GONE);

                    _gridView.setBackgroundColor(Color.TRANSPARENT);
                }


            } else {

                // An empty reply empties the list and refreshes the adapter if one exists.
                _progressBar.setVisibility(View.GONE);
                _gridView.setBackgroundColor(Color.TRANSPARENT);
                Helper.Log("SEZNAM JE PRAZEN");
                _listPersons.clear();
                if (adapter != null) adapter.notifyDataSetChanged();

            }
        } else {
            // No reply or a cancelled request counts as a lost connection.
            Helper.AlertNoConnection(_activity).show();
        }

        // After every attendance reply, whatever its outcome, a broadcast with action extra
        // "postRequestNotif" goes out.
        if (action.equals("get_attendances")) {
            Intent i = new Intent("si.peltatra.feelink.postRequestNotification");
            Bundle extras = new Bundle();
            extras.putString("action", "postRequestNotif");
            i.putExtras(extras);
            getActivity().sendBroadcast(i);
        }

        // Stops the pull-to-refresh spinner after every reply.
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Fills grid cells from the same list instance the fragment refills, so notifyDataSetChanged
     * is enough to show new data.
     */
    private class PersonsArrayAdapter extends ArrayAdapter<NearbyPerson> {
        private List<NearbyPerson> persons;

        public PersonsArrayAdapter(Context context, int textViewResourceId, List<NearbyPerson> objects) {

            super(context, textViewResourceId, objects);
            this.persons = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            // A new cell is inflated once and its child views are cached in a ViewHolder tag.
            // Recycled cells reuse that holder.
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // The grid is passed as parent so the cell gets its layout params, but
                // attachToRoot is false because the GridView adds it itself.
                convertView = vi.inflate(R.layout.person_cell, _gridView, false);

                holder = new ViewHolder();
                holder.itemParent = (RelativeLayout) convertView.findViewById(R.id.itemParent);
                holder.image = (ImageView) convertView.findViewById(R.id.personCellImg);
                holder.statusFav = (ImageView) convertView.findViewById(R.id.imgFavorite);
                holder.statusLike1 = (ImageView) convertView.findViewById(R.id.imgLike1);
                holder.statusLike2 = (ImageView) convertView.findViewById(R.id.imgLike2);
                holder.layStatus = (RelativeLayout) convertView.findViewById(R.id.linDistanceOdd);
                holder.name = (TextView) convertView.findViewById(R.id.txtPersonCellName);
                holder.distance = (TextView) convertView.findViewById(R.id.txtPersonCellDistance);
                holder.unit = (TextView) convertView.findViewById(R.id.txtPersonCellUnit);
                holder.frame = (ImageView) convertView.findViewById(R.id.imgFrame);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            NearbyPerson item = persons.get(position);

            // Every branch below sets a state for both cases, because recycled cells keep the
            // state of the person they showed before.
            if (!item.is_Online()) {
                holder.layStatus.setBackgroundResource(R.drawable.shape_offline);
            } else {
                holder.layStatus.setBackgroundResource(R.drawable.shape_online);
            }

            //set like status
            if (item.is_Favourite()) {
                holder.statusFav.setVisibility(View.VISIBLE);
            } else {
                holder.statusFav.setVisibility(View.GONE);
            }

            // A likeType of "1" shows the first like icon and "2" shows the second. Any other
            // value hides both.
            if (item.get_likeType().equals("1")) {
                holder.statusLike1.setVisibility(View.VISIBLE);
                holder.statusLike2.setVisibility(View.GONE);
            } else if (item.get_likeType().equals("2")) {
                holder.statusLike2.setVisibility(View.VISIBLE);
                holder.statusLike1.setVisibility(View.GONE);
            } else {
                holder.statusLike1.setVisibility(View.GONE);
                holder.statusLike2.setVisibility(View.GONE);
            }

            if(item.is_NewVisit()){
                holder.frame.setVisibility(View.VISIBLE);
            }
            else {
                // INVISIBLE rather than GONE, so the frame keeps its space and cell layout does
                // not shift.
                holder.frame.setVisibility(View.INVISIBLE);
            }

            // The image tag holds the last photo URL requested for this view. A recycled cell
            // already showing the same URL skips reloading. A different URL starts a new load and
            // replaces the tag.
            if (holder.image.getTag() == null || !holder.image.getTag().equals(item.get_profilePhoto())) {
                ImageAware imageAware = new ImageViewAware(holder.image, false);
                imageLoader.displayImage(item.get_profilePhoto(), imageAware);
                holder.image.setTag(item.get_profilePhoto());
            }

            holder.name.setText(item.get_nickname());
            holder.distance.setText(item.get_distance_string());

            // The distance unit is read from Settings for each cell.
            String unit = Settings.GetMetricUnit(getContext());
            holder.unit.setText(unit);

            // Stores the cell's position on the name view.
            holder.name.setTag(position);

            return convertView;
        }

        /**
         * Caches the child views of one cell so getView does not look them up again.
         */
        private class ViewHolder {
            RelativeLayout itemParent;
            ImageView image;
            ImageView statusFav;
            ImageView statusLike1;
            ImageView statusLike2;
            RelativeLayout layStatus;
            TextView name;
            TextView distance;
            TextView unit;
            ImageView frame;
        }
    }

    /**
     * The host activity must implement this. onAttach enforces it.
     */
    public interface OnItemClickListener {
        void personClicked(ArrayList<NearbyPerson> list, int position);
    }
}
