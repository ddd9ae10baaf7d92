/*
 * Lets the user pick friends to mark as attending the event passed in the intent, then records the
 * choice on the app server and can also post it to the user's Facebook feed. onCreate loads the
 * taggable Facebook friends into Settings, binds the controls, and asks the server for the app
 * friends list. Binding the controls also sends an already-attending check. Every server reply
 * comes back through asyncResponse, tagged with the request type constant given to AsyncRequest.
 * The friends reply merges the taggable Facebook list with the app friends, drops anyone already
 * attending, and sorts the three lists that the FriendsListAdapter instances read. The title bar's
 * right button sends the selection; a positive reply either finishes the screen or goes through
 * the publish-permission flow driven by the session callback.
 */
package si.peltatra.feelink;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RotateDrawable;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestBatch;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import si.peltatra.feelink.controls.other.TitleBar;
import si.peltatra.feelink.lib.AsyncRequest;
import si.peltatra.feelink.lib.Globals;
import si.peltatra.feelink.lib.Helper;
import si.peltatra.feelink.lib.Settings;
import si.peltatra.feelink.lib.TaggableFriends;
import si.peltatra.feelink.lib.model.Event;

/**
 * Receives every server reply in asyncResponse, which picks the branch from the type constant
 * passed when the request was created. The same constants also tell the three FriendsListAdapter
 * instances which activity list to read.
 */
public class AddAttendancesActivity extends AppCompatActivity implements AsyncRequest.OnAsyncRequestComplete {
    /**
     * Permission set checked with isSubsetOf before posting to the feed, and requested from the
     * session when any entry is missing.
     */
    private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");
    /**
     * Bundle key that keeps pendingPublishReauthorization across activity recreation, so a
     * permission grant that arrives after a restart still leads to the post.
     */
    private static final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";
    /**
     * FEELINK_FRIENDS, FACEBOOK_FRIENDS and FILTER_FRIENDS serve as adapter ids and as request
     * types. FACEBOOK_FRIENDS also tags the add-attendances request, so that reply lands in the
     * FACEBOOK_FRIENDS branch of asyncResponse.
     */
    public static final int FEELINK_FRIENDS = 0;
    public static final int FACEBOOK_FRIENDS = 1;
    public static final int FILTER_FRIENDS = 2;
    public static final int ATTEND = 4;
    public static final int UNATTEND = 5;
    public static final int CHECK_ATTENDANCE = 6;
    public static final boolean FB_POST_USER_MSG = false;
    ListView listFb, listFeelink;
    ListView listSearch;
    LinearLayout layFeelink;
    LinearLayout layFacebook;
    private Event event;
    private FriendsListAdapter _adapterFacebook;
    private FriendsListAdapter _adapterFeelink;
    private FriendsListAdapter _adapterSearch;
    Button btnFacebook, btnFeelink;
    EditText txtSearch;
    private TitleBar _titleBar;
    RelativeLayout laySearch;
    private SwitchCompat tbFB;
    /**
     * Comma-separated Facebook ids, rebuilt each time the done button is pressed and sent as the
     * tags of the feed post in publishToWall.
     */
    private String _taggedFbFriendsIds;
    private ProgressDialog progressDialog;
    private ProgressDialog publishProgress;
    /**
     * The adapters read these fields directly rather than their own ArrayAdapter copy. Reassigning
     * _arraySearchFriends in the filter or the text watcher therefore changes what the search list
     * shows. The same Friend objects are shared between the Facebook and search lists, so a
     * selection made in one is seen in the other.
     */
    private ArrayList<Friend> _arrayFeelinkFriends, _arrayFacebookFriends, _arrayAllFriends, _arraySearchFriends;
    /**
     * Set to true when a publish-permission request goes out. onSessionStateChange clears it and
     * posts once the session reports OPENED_TOKEN_UPDATED.
     */
    private boolean pendingPublishReauthorization = false;
    /**
     * Snapshot of the post-to-Facebook switch, taken when done is pressed and read only when the
     * add-attendances reply arrives.
     */
    private boolean doPostToFb = false;
    private boolean UPLOAD_IMAGE = false;
    private UiLifecycleHelper uiHelper;
    private Activity _activity = this;
    private StringBuffer sbFeelink, sbFacebook;
    private String postMessage;
    /**
     * Names taken from the last element of the friends reply. Facebook entries whose current name
     * is in this list are dropped from the Facebook and search lists.
     */
    private ArrayList<String> _alreadyAttend;
    public static final String INTENT_MESSAGE = "selectedEvent";
    public static final String TAG = "AddAttendancesActivity";
    /**
     * Track which section HandleRowsVisibility shows. alwaysShow keeps the Facebook list visible
     * and the app friends section unweighted when that section opens.
     */
    boolean feelinkShown = false;
    boolean alwaysShow = false;
    /**
     * Forwards every session change to onSessionStateChange. The same callback is attached to the
     * permission request in checkPermissions, so the grant is seen there too.
     */
    private Session.StatusCallback callback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            onSessionStateChange(session, state, exception);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_attendances);
        // The lists must exist before BindControls, because the adapters built there take these
        // references.
        _arrayFeelinkFriends = new ArrayList<>();
        _arrayFacebookFriends = new ArrayList<>();
        _arrayAllFriends = new ArrayList<>();
        _arraySearchFriends = new ArrayList<>();
        _alreadyAttend = new ArrayList<>();

        // Fills Settings._taggableWrappers and Settings.TaggableNames, which the done handler, the
        // friends request and the friends reply read.
        Settings.getTaggableFriends(Session.getActiveSession(), _activity);

        // Restores the pending flag so a permission grant arriving after recreation still triggers
        // publishToWall.
        if (savedInstanceState != null) {
            pendingPublishReauthorization =
                    savedInstanceState.getBoolean(PENDING_PUBLISH_KEY, false);
        }
        // The helper must be created and given onCreate before the other lifecycle forwards
        // (onPause, onDestroy, onActivityResult, onSaveInstanceState) use it.
        uiHelper = new UiLifecycleHelper(this, callback);
        uiHelper.onCreate(savedInstanceState);

        // BindControls sets event from the intent, and requestFeelinkFriends reads event's id, so
        // this order is required.
        BindControls();
        requestFeelinkFriends();
        txtSearch.setCursorVisible(false);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Re-runs the state handler for an opened or closed session on return to the screen, so a
        // token update that happened while paused can still finish a pending publish.
        Session session = Session.getActiveSession();
        if (session != null &&
                (session.isOpened() || session.isClosed())) {
            onSessionStateChange(session, session.getState(), null);
        }
    }

    private void BindControls() {
        // The selected Event must be in the intent under INTENT_MESSAGE; its id is used right away
        // by the attendance check below.
        event = (Event) getIntent().getSerializableExtra(INTENT_MESSAGE);


        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("user_id", String.valueOf(Settings.UserID)));
        params.add(new BasicNameValuePair("event_id", String.valueOf(event.getEventID())));
        // The reply to this check goes to the CHECK_ATTENDANCE branch, which may offer to leave
        // another event before continuing.
        AsyncRequest asyncRequest = new AsyncRequest(this, "POST", params, CHECK_ATTENDANCE);
        asyncRequest.execute(Globals.APP_URL + "?lang=en&action=already_attend");
        //TITLE BAR BUTTON LISTENERS
        _titleBar = (TitleBar) findViewById(R.id.titleBarAddAttendances);
        _titleBar.setLeftButtonLeftDrawable(R.drawable.back_selector);
        _titleBar.setLeftButtonText("");
        _titleBar.setRightButtonText("");
        _titleBar.setRightButtonRightDrawable(R.drawable.done_selector);
        // The left button goes back. Any other button collects the selected friends and sends the
        // add-attendances request, asking for confirmation first when no Facebook friend is
        // selected.
        _titleBar.setCustomClickListener(new TitleBar.ButtonClickedListener() {
            @Override
            public void onCustomClick(View v, int type) {
                if (type == TitleBar.BUTTON_LEFT) {
                    onBackPressed();
                } else {
                    // sbFeelink gets pipe-separated app user ids, sbFacebook gets pipe-separated
                    // "name::imageLink" entries, and the sums count how many friends of each kind
                    // were selected.
                    int sumFeelinkF = 0, sumFbF = 0;
                    String idString;
                    StringBuffer sbFeelink = new StringBuffer("");
                    StringBuffer sbFacebook = new StringBuffer("");
                    ArrayList<NameValuePair> params = new ArrayList<>();

                    Log.d(TAG, "feelink friends: " + _arrayFeelinkFriends.size());
                    Log.d(TAG, "facebook friends: " + _arrayFacebookFriends.size());
                    //Taggable friends
                    _taggedFbFriendsIds = "";

                    // Each selected app friend adds "id|". For example, ids 12 and 40 give
                    // "12|40|", which is trimmed to "12|40" below.
                    for (int i = 0; i < _arrayFeelinkFriends.size(); i++) {       //FEELINK
                        Friend friend = _arrayFeelinkFriends.get(i);
                        if (friend.getSelected()) {
                            idString = String.format("%s|", friend.getUser_id());
                            sbFeelink.append(idString);
                            ++sumFeelinkF;

                            if (Settings._taggableWrappers != null) {
                                //Add Tags
                                Log.i(TAG, "_taggableWr ! null");
                                // Looks up the taggable Facebook id by exact name match; a match
                                // adds "id," to the tag list.
                                String tagid = Settings._taggableWrappers.getTaggableIDByName(friend.getName());
                                Log.i(TAG, "fbTagId: " + tagid);
                                if (!tagid.equals("")) {
                                    _taggedFbFriendsIds += tagid + ",";
                                }
                            }
                        }

                    }

                    // Each selected Facebook friend adds "name::imageLink|" and its Facebook id to
                    // the tag list. If the friends reply merged it with an app friend, its app
                    // user id also goes into sbFeelink.
                    for (int i = 0; i < _arrayFacebookFriends.size(); i++) {      //FACEBOOK
                        Friend friend = _arrayFacebookFriends.get(i);
                        if (friend.getSelected()) {
                            idString = String.format("%s::%s|", friend.getName(), friend.getImageLink());
                            sbFacebook.append(idString);
                            _taggedFbFriendsIds += friend.getFb_id() + ",";
                            ++sumFbF;

                            if (friend.isFeelinkUser()) {
                                idString = String.format("%s|", friend.getUser_id());
                                sbFeelink.append(idString);
                                ++sumFeelinkF;
                            }

                            // Also appends the user id of every app friend whose name equals this
                            // entry's current name. For merged entries, that current name is the
                            // app friend's nickname.
                            for (Friend f : _arrayFeelinkFriends) {
                                Log.d(TAG, "f name: " + f.getName() + " friend name: " + friend.getName());
                                if (f.getName().equals(friend.getName())) {
                                    sbFeelink.append(String.format("%s|", f.getUser_id()));
                                }
                            }

                        }
                    }

                    //Remove last |
                    if (sbFeelink.length() > 0 && sbFeelink.charAt(sbFeelink.length() - 1) == '|') {
                        // Each entry ends with a pipe, so dropping the last character leaves a
                        // clean list. For example, "12|40|" becomes "12|40"; an empty buffer is
                        // left as it is.
                        sbFeelink.setLength(sbFeelink.length() - 1);
                    }
                    if (sbFacebook.length() > 0 && sbFacebook.charAt(sbFacebook.length() - 1) == '|') {
                        sbFacebook.setLength(sbFacebook.length() - 1);
                    }
                    // Every tag id is followed by a comma, so cutting one character turns "a,b,"
                    // into "a,b".
                    if (_taggedFbFriendsIds.length() > 0) {
                        _taggedFbFriendsIds = _taggedFbFriendsIds.substring(0, _taggedFbFriendsIds.length() - 1);
                    }
                    params.add(new BasicNameValuePair("user_id", Integer.toString(Settings.UserID)));
                    params.add(new BasicNameValuePair("event_id", Integer.toString(event.getEventID())));
                    params.add(new BasicNameValuePair("club_id", Integer.toString(event.getClub().getClubID())));
                    params.add(new BasicNameValuePair("feelink_friends", sbFeelink.toString()));
                    params.add(new BasicNameValuePair("facebook_friends", sbFacebook.toString()));

                    // When at least one friend of that kind was selected, the same key is added
                    // again with the same value.
                    if (sumFeelinkF > 0) {
                        params.add(new BasicNameValuePair("feelink_friends", String.format("%s", sbFeelink)));
                    }
                    if (sumFbF > 0) {
                        params.add(new BasicNameValuePair("facebook_friends", String.format("%s", sbFacebook)));
                    }

                    // The switch is read now because the reply that uses it arrives later, after
                    // the user may have changed it.
                    doPostToFb = tbFB.isChecked();
                    // Only the Facebook list count decides whether to confirm. Selecting only app
                    // friends still shows the attend-alone dialog, and the request is sent only if
                    // the user answers yes.
                    if (sumFbF > 0) {
                        doneSelectingFriends(params);
                    } else {
                        // The anonymous listener can only capture a final local. This is the same
                        // list object, not a copy.
                        final ArrayList<NameValuePair> paramsCopy = params;
                        AlertDialog userFbConfirmDialog = new AlertDialog.Builder(AddAttendancesActivity.this, R.style.AppDialogs)
                                .setTitle(R.string.attend_alone)
                                .setMessage(R.string.attend_alone_msg)
                                .setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        doneSelectingFriends(paramsCopy);
                                    }
                                })
                                .create();
                        userFbConfirmDialog.show();
                    }
                }
            }
        });


        //ADAPTER
        _adapterFeelink = new FriendsListAdapter(this, FEELINK_FRIENDS, _arrayFeelinkFriends);
        // The second constructor argument is the list kind, not a layout resource. It decides
        // which activity list each adapter reads in getCount and getView.
        _adapterFacebook = new FriendsListAdapter(this, FACEBOOK_FRIENDS, _arrayFacebookFriends);
        _adapterSearch = new FriendsListAdapter(this, FILTER_FRIENDS, _arraySearchFriends);
        listFb = (ListView) findViewById(R.id.listAttendacesFacebook);
        listFeelink = (ListView) findViewById(R.id.listAttendacesFeelink);
        listSearch = (ListView) findViewById(R.id.listAttendancesSearch);
        layFeelink = ((LinearLayout) findViewById(R.id.layAttendacesFeelinkFriends));
        layFacebook = ((LinearLayout) findViewById(R.id.layAttendacesFacebookFriends));
        txtSearch = ((EditText) findViewById(R.id.txtAttendacesSearch));
        laySearch = (RelativeLayout) findViewById(R.id.laySearchList);
        tbFB = (SwitchCompat) findViewById(R.id.toggleBtnFb);

        listFeelink.setAdapter(_adapterFeelink);
        listFb.setAdapter(_adapterFacebook);
        listSearch.setAdapter(_adapterSearch);

        // position indexes _arrayFeelinkFriends directly, matching the order getView draws.
        // Toggling the selection and notifying redraws the check mark.
        listFeelink.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Friend friend = _arrayFeelinkFriends.get(position);
                friend.setSelected(!friend.getSelected());
                Log.i(TAG, "User id: " + friend.getUser_id() + "Name: " + friend.getName());
                _adapterFeelink.notifyDataSetChanged();

            }
        });
        //FACEBOOK FIENDS
        listFb.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Friend friend = _arrayFacebookFriends.get(position);
                friend.setSelected(!friend.getSelected());
                _adapterFacebook.notifyDataSetChanged();

            }
        });
        // Search entries are the same objects as the Facebook entries, so all adapters are
        // notified and each list shows the toggled state.
        listSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Friend friend = _arraySearchFriends.get(position);
                friend.setSelected(!friend.getSelected());
                _adapterSearch.notifyDataSetChanged();
                _adapterFacebook.notifyDataSetChanged();
                _adapterFeelink.notifyDataSetChanged();

            }
        });

        txtSearch.addTextChangedListener(new TextWatcher() {


            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // count is the number of characters just inserted, so 0 means a deletion. The
                // search list then starts again from a copy of the Facebook list (already
                // attending friends removed, sorted) so the filter can widen.
                if (count == 0) {
                    _arraySearchFriends = new ArrayList<>(_arrayFacebookFriends);
                }
                // The filter narrows the current _arraySearchFriends and replaces it with the
                // result. Typing "a" and then "an" therefore filters the already narrowed list;
                // deleting a character first resets it from the Facebook list.
                _adapterSearch.getFilter().filter(s);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any text hides the Facebook section and shows the search list; clearing the text
                // switches back and hides the cursor again.
                String sText = s.toString();
                if (sText.length() > 0) {
                    txtSearch.setCursorVisible(true);
                    layFacebook.setVisibility(View.GONE);
                    laySearch.setVisibility(View.VISIBLE);
                } else {
                    txtSearch.setCursorVisible(false);
                    laySearch.setVisibility(View.GONE);
                    layFacebook.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Switches between the Facebook and app friends sections, flipping feelinkShown. It also swaps
     * the arrow levels on the two header buttons and slides the Facebook block by the difference
     * in measured heights.
     */
    private void HandleRowsVisibility() {
        if (feelinkShown) {     //Show facebook friends
            int measuredHeightFeelinkView = layFeelink.getMeasuredHeight();
            int measuredHeightFblist = layFacebook.getMeasuredHeight();
            // Starting offset for the slide. For example, if the app friends section measures 600
            // px and the Facebook block 200 px, the block starts 400 px lower and moves up to 0
            // over 150 ms.
            int hFblistToLoad = measuredHeightFeelinkView - measuredHeightFblist;
            listFb.setVisibility(View.VISIBLE);
            listFeelink.setVisibility(View.GONE);
            feelinkShown = false;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // A zero weight shrinks the app friends section to its content, which gives the space
            // back to the Facebook list.
            params.weight = 0.0f;
            layFeelink.setLayoutParams(params);
            //Animating arrows
            LayerDrawable facebookCompoundDrawable = (LayerDrawable) btnFacebook.getCompoundDrawables()[2];
            // Index 2 of getCompoundDrawables is the right-hand drawable. Its first layer is the
            // rotating arrow, and the two buttons always get opposite levels, 0 and -10000.
            RotateDrawable facebookArrow = (RotateDrawable) facebookCompoundDrawable.getDrawable(0);
            facebookArrow.setLevel(-10000);

            LayerDrawable feelinkCompoundDrawable = (LayerDrawable) btnFeelink.getCompoundDrawables()[2];
            RotateDrawable feelinkArrow = (RotateDrawable) feelinkCompoundDrawable.getDrawable(0);
            feelinkArrow.setLevel(0);

            TranslateAnimation translate = new TranslateAnimation(TranslateAnimation.ABSOLUTE, -0, TranslateAnimation.ABSOLUTE, -0, TranslateAnimation.ABSOLUTE, hFblistToLoad, TranslateAnimation.ABSOLUTE, -0);
            translate.setDuration(150);
            translate.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            layFacebook.startAnimation(translate);
        } else {        //Show Feelink friends
            int measuredHeightFblist = layFacebook.getMeasuredHeight();
            int measuredHeightFeelinkView = layFeelink.getMeasuredHeight();
            int hFeelinkListToLoad = measuredHeightFblist - measuredHeightFeelinkView;
            // A zero height means the app friends section has not been laid out yet. It is then
            // opened at once, with no slide animation.
            if (measuredHeightFeelinkView == 0) {
                // Unless alwaysShow is set, the Facebook list is hidden and the app friends
                // section takes the remaining space with weight 1.
                if (!alwaysShow)
                    listFb.setVisibility(View.GONE);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                if (!alwaysShow)
                    params.weight = 1.0f;
                layFeelink.setLayoutParams(params);
                listFeelink.setVisibility(View.VISIBLE);
            }
            feelinkShown = true;
            //Animating arrows
            LayerDrawable facebookCompoundDrawable = (LayerDrawable) btnFacebook.getCompoundDrawables()[2];
            RotateDrawable facebookArrow = (RotateDrawable) facebookCompoundDrawable.getDrawable(0);
            facebookArrow.setLevel(0);

            LayerDrawable feelinkCompoundDrawable = (LayerDrawable) btnFeelink.getCompoundDrawables()[2];
            RotateDrawable feelinkArrow = (RotateDrawable) feelinkCompoundDrawable.getDrawable(0);
            feelinkArrow.setLevel(-10000);

            if (measuredHeightFeelinkView > 0) {
                // Slides the Facebook block from the app friends section's height to the
                // difference between the two heights, before the layout swap happens.
                TranslateAnimation translate = new TranslateAnimation(TranslateAnimation.ABSOLUTE, -0, TranslateAnimation.ABSOLUTE, -0, TranslateAnimation.ABSOLUTE, measuredHeightFeelinkView, TranslateAnimation.ABSOLUTE, hFeelinkListToLoad
                );
                translate.setDuration(150);
                translate.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The layout change waits for the end of the animation so the block is
                        // seen moving before the Facebook list is hidden and the section is
                        // weighted.
                        if (!alwaysShow)
                            listFb.setVisibility(View.GONE);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        if (!alwaysShow)
                            params.weight = 1.0f;
                        layFeelink.setLayoutParams(params);
                        listFeelink.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                layFacebook.startAnimation(translate);
            }

        }
    }

    private void doneSelectingFriends(ArrayList<NameValuePair> params) {
        // Tagged FACEBOOK_FRIENDS so the reply is handled by the branch that broadcasts refreshes,
        // sets the result and may publish.
        AsyncRequest asyncRequest = new AsyncRequest(AddAttendancesActivity.this, "POST", params, FACEBOOK_FRIENDS);
        Log.i(TAG, "POST: " + asyncRequest.toString());
        asyncRequest.execute(Globals.APP_URL + "?lang=en&action=add_attendances");
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both the helper and the active session get the result, so a finished permission dialog
        // updates the session and reaches callback.
        uiHelper.onActivityResult(requestCode, resultCode, data);
        Session.getActiveSession().onActivityResult(AddAttendancesActivity.this, requestCode, resultCode, data);
        Log.i(TAG, "onActivityResult end");
    }

    @Override
    public void onPause() {
        super.onPause();
        uiHelper.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        uiHelper.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved before the helper writes its own state. The key matches the one read in onCreate.
        outState.putBoolean(PENDING_PUBLISH_KEY, pendingPublishReauthorization);
        uiHelper.onSaveInstanceState(outState);
    }


    /**
     * Posts only when a permission request is pending and the session reports
     * OPENED_TOKEN_UPDATED, the state that follows newly granted permissions. Other opened or
     * closed states are only logged.
     */
    private void onSessionStateChange(Session session, SessionState state, Exception exception) {
        Log.i(TAG, "onSessionStateChange start");
        Log.i(TAG, "SessionState Exception: " + exception);

        // A null session only leads to an attempt to open one from cache; the check below still
        // uses the state passed in.
        if (session == null) {
            Session.openActiveSessionFromCache(this);
        }

        if (state.isOpened()) {
            if (pendingPublishReauthorization &&
                    state.equals(SessionState.OPENED_TOKEN_UPDATED)) {
                Log.i(TAG, "onSessionStateChange inside before publish");
                // The flag is cleared before posting, so a later token update does not post a
                // second time.
                pendingPublishReauthorization = false;
                publishToWall();
            }
        } else if (state.isClosed()) {
            Log.i(TAG, "onSessionStateChange state closed");
        }
    }

    private void checkPermissions() {
        Log.i(TAG, "Friends tags: " + _taggedFbFriendsIds);
        Session session = Session.getActiveSession();
        // Permissions are refreshed first so a grant made elsewhere is seen before deciding
        // whether to ask again.
        session.refreshPermissions();

        if (session.isOpened()) {
            List<String> permissions = session.getPermissions();
            Log.i(TAG, "Approved perms: " + permissions.toString());
            // Asks for publish permission only when it is missing and no request is already
            // pending. The callback then posts through onSessionStateChange.
            if (!isSubsetOf(PERMISSIONS, permissions) && !pendingPublishReauthorization) {
                Log.i(TAG, "Permissions doesnt contain publish");
                pendingPublishReauthorization = true;
                Session.NewPermissionsRequest newPermissionsRequest = new Session
                        .NewPermissionsRequest(this, PERMISSIONS);
                newPermissionsRequest.setCallback(callback);
                session.requestNewPublishPermissions(newPermissionsRequest);
            } else {
                // Reached when the permission is present, and also when it is missing but a
                // request is already pending.
                publishToWall();
            }
        }
    }

    private void publishToWall() {
        // Pattern "dd MMMM" renders day and full month name in the default locale, for example "05
        // March".
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM");
        String date = sdf.format(event.getEventStartDate().getTime());

        // Joins seven parts: four resource strings around the event name, the club name and the
        // date.
        postMessage = String.format("%s %s %s %s %s %s, %s", getString(R.string.fb_post_message1), event.getEventName(), getString(R.string.fb_post_message2), event.getClub().getClubName(),
                getString(R.string.fb_post_message3), date, getString(R.string.fb_post_message4));


        Bundle params = new Bundle();
        Log.i(TAG, "Publishing: img- " + event.getEventImageLink());
        Log.i(TAG, "Publishing: club img- " + event.getClub().getImageLink());
        Log.i(TAG, "Publishing: club img- " + event.getClub());
        params.putString("message", postMessage);
        // Fixed place id sent with every post, alongside the comma-separated tag ids built by the
        // done handler.
        params.putString("place", "847725528640654");
        params.putString("tags", _taggedFbFriendsIds);

        // Posts to the user's feed. On completion, whatever the response, it dismisses the
        // progress dialog and finishes the screen.
        Request feedPostRequest = new Request(
                Session.getActiveSession(),
                "/me/feed",
                params,
                HttpMethod.POST,
                new Request.Callback() {
                    @Override
                    public void onCompleted(Response response) {
                        publishProgress.dismiss();
                        finish();
                    }
                }
        );
        feedPostRequest.executeAsync();
        // The dialog is created right after the request starts; the completion callback dismisses
        // it through this field.
        publishProgress = new ProgressDialog(this, R.style.ProgressDialogTheme);
        publishProgress.setMessage(getString(R.string.loading));
        publishProgress.setCancelable(false);
        publishProgress.show();
    }

    /**
     * Open graph save, create action
     */
    private void publishStory() {
        // Does nothing without an active session. Otherwise it creates an event object and then an
        // attend action that refers to that object's id.
        Session session = Session.getActiveSession();
        if (session != null) {

            // Check for publish permissions
            List<String> permissions = session.getPermissions();
            // Issues the permission request without waiting for it; the object request below runs
            // right away.
            if (!isSubsetOf(PERMISSIONS, permissions)) {
                pendingPublishReauthorization = true;
                Session.NewPermissionsRequest newPermissionsRequest = new Session
                        .NewPermissionsRequest(this, PERMISSIONS);
                session.requestNewPublishPermissions(newPermissionsRequest);

            }

            RequestBatch requestBatch = new RequestBatch();
            Bundle params = new Bundle();

            JSONObject eventJson = new JSONObject();
            try {
                eventJson.put("title", event.getEventName());
                eventJson.put("description", event.getClub().getClubName() + ", " + event.getClub().getClubAddress());
                eventJson.put("og:image", event.getEventImageLink());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            params.putString("object", eventJson.toString());

            Request request = new Request(Session.getActiveSession(),
                    "me/objects/feelinkapp:event",
                    params,
                    HttpMethod.POST);

            // executeAndWait blocks the calling thread until the reply arrives, and the object id
            // is read from that reply.
            Response response = request.executeAndWait();
            Log.i(TAG, "Response object" + response);
            requestBatch.add(request);


            JSONObject jsonId = response.getGraphObject().getInnerJSONObject();
            // Stays empty when the reply has no "id", and the action is then sent with an empty
            // event value.
            String eventId = "";
            try {
                eventId = jsonId.getString("id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Bundle actionParams = new Bundle();
            actionParams.putString("event", eventId);
            actionParams.putBoolean("fb:explicity_shared", true);

            Request actionRequest = new Request(Session.getActiveSession(),
                    "/me/feelinkapp:attend",
                    actionParams,
                    HttpMethod.POST);
            Response actionResponse = actionRequest.executeAndWait();
            Log.i(TAG, "ActionResponse: " + actionResponse);
            requestBatch.add(actionRequest);

            // Both requests were added to the batch after their blocking runs; the batch then
            // executes them again asynchronously.
            requestBatch.executeAsync();
        }
    }

    /**
     * Only drops the reference to progressDialog when one is held.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog = null;
        }
    }

    /**
     * Returns true when every element of subset is in superset, and true for an empty subset. For
     * example, ["publish_actions"] against ["email"] returns false.
     */
    private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
        for (String string : subset) {
            if (!superset.contains(string)) {
                return false;
            }
        }
        return true;
    }


    /**
     * One row in any of the three lists. Entries from the server have a user id and no Facebook
     * id; taggable entries start with a Facebook id and gain a user id when merged.
     */
    public class Friend {
        /**
         * Integer rather than int, so it stays null for Facebook friends that are never merged
         * with an app friend.
         */
        Integer user_id;
        String fb_id;
        String name;
        String nickname;
        String imageLink;
        boolean selected;
        /**
         * True for every entry parsed from the server reply, and for Facebook entries whose name
         * matched an app friend during the merge.
         */
        private boolean isFeelinkUser;

        public Integer getUser_id() {
            return user_id;
        }

        public String getFb_id() {
            return fb_id;
        }

        public String getName() {
            return name;
        }

        public String getNickname() {
            return nickname;
        }

        public String getImageLink() {
            return imageLink;
        }

        public boolean getSelected() {
            return selected;
        }

        public void setUser_id(Integer user_id) {
            this.user_id = user_id;
        }

        public void setFb_id(String fb_id) {
            this.fb_id = fb_id;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setNickname(String nick) {
            this.nickname = nick;
        }

        public void setImageLink(String img_link) {
            this.imageLink = img_link;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public boolean isFeelinkUser() {
            return isFeelinkUser;
        }

        public void setFeelinkUser(boolean isFeelinkUser) {
            this.isFeelinkUser = isFeelinkUser;
        }
    }

    /**
     * Each instance reads one of the activity's lists through the activity fields, chosen by
     * adapter_id. This lets it follow the reassignments of _arraySearchFriends made by the filter
     * and the text watcher.
     */
    private class FriendsListAdapter extends ArrayAdapter<Friend> implements Filterable {

        /**
         * Stays 0, which equals FEELINK_FRIENDS, when the constructor receives an unknown kind.
         */
        int adapter_id;
        /**
         * Shared by all rows; it is overwritten on every getView call before use.
         */
        ViewHolder viewHolder;

        /**
         * textViewResourceId carries the list kind here and is copied into adapter_id only for the
         * three known values.
         */
        public FriendsListAdapter(Activity context, int textViewResourceId, ArrayList<Friend> items) {
            super(context, textViewResourceId, items);
            if (textViewResourceId == FACEBOOK_FRIENDS) {
                adapter_id = FACEBOOK_FRIENDS;
            }
            if (textViewResourceId == FEELINK_FRIENDS) {
                adapter_id = FEELINK_FRIENDS;
            }
            if (textViewResourceId == FILTER_FRIENDS) {
                adapter_id = FILTER_FRIENDS;
            }
        }

        @Override
        public int getCount() {
            // Size of whichever activity list adapter_id selects. Any id other than the Facebook
            // and app friends ids counts the search list.
            return adapter_id == FACEBOOK_FRIENDS ? _arrayFacebookFriends.size() : adapter_id == FEELINK_FRIENDS ? _arrayFeelinkFriends.size() : _arraySearchFriends.size();
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // New rows are inflated with their views cached in a ViewHolder tag; recycled rows
            // reuse that tag.
            if (convertView == null) {
                LayoutInflater mInflater = LayoutInflater.from(getContext());
                convertView = mInflater.inflate(R.layout.cell_friend, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.friendName = ((TextView) convertView.findViewById(R.id.text_friend));
                viewHolder.friendMail = ((TextView) convertView.findViewById(R.id.text_friend_mail));
                viewHolder.confirmImage = ((ImageView) convertView.findViewById(R.id.friend_cell_imageview));
                viewHolder.friendImage = ((ImageView) convertView.findViewById(R.id.friend_img));
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Reads the row from the same list getCount measured, by position.
            Friend newFriend = null;
            if (adapter_id == FILTER_FRIENDS) {
                newFriend = _arraySearchFriends.get(position);
            } else if (adapter_id == FACEBOOK_FRIENDS) {
                newFriend = _arrayFacebookFriends.get(position);
            } else if (adapter_id == FEELINK_FRIENDS) {
                newFriend = _arrayFeelinkFriends.get(position);
            }

            if (newFriend != null) {
                viewHolder.friendName.setText(String.format("%s", newFriend.getName()));
                viewHolder.friendMail.setVisibility(View.GONE);
                // getImageLink must not be null here. Both parsers set either a URL or an empty
                // string, and an empty one shows the blank picture.
                if (!newFriend.getImageLink().equals("")) {
                    viewHolder.friendImage.setVisibility(View.VISIBLE);
                    ImageLoader.getInstance().displayImage(newFriend.getImageLink(), viewHolder.friendImage);
                } else {
                    viewHolder.friendImage.setImageResource(R.drawable.blank_picture);
                }
            }
            // The check mark mirrors the Friend's selected flag, which the item click listeners
            // toggle.
            if (newFriend.getSelected()) {
                viewHolder.confirmImage.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_checked));
            } else {
                viewHolder.confirmImage.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_unchecked));
            }
            return convertView;
        }

        @Override
        public Filter getFilter() {
            // Each call returns a new Filter. Android runs performFiltering on a worker thread and
            // publishResults on the UI thread.
            return new Filter() {

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {

                    // Replaces the search list with the matches, so the next keystroke filters
                    // only these.
                    _arraySearchFriends = (ArrayList<Friend>) results.values;
                    notifyDataSetChanged();
                }

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults();
                    ArrayList<Friend> filteredFriends = new ArrayList<>();

                    constraint = constraint.toString().toLowerCase();

                    // Case-insensitive substring match on the name. For example, "an" keeps "Anna"
                    // and "Dan"; entries with a null name are skipped.
                    for (Friend f : _arraySearchFriends){
                        String name = f.getName();
                        if (name != null && name.toLowerCase().contains(constraint.toString().toLowerCase())) {
                            Log.i(TAG, "Filter: " + constraint + " adding friend, name: " + f.getName() + " nick: " + f.getNickname());
                            filteredFriends.add(f);
                        }
                    }
                    results.count = filteredFriends.size();
                    results.values = filteredFriends;

                    return results;
                }
            };
        }

        /**
         * Caches the row's child views so recycled rows skip findViewById.
         */
        private class ViewHolder {
            private TextView friendName;
            private TextView friendMail;
            private ImageView friendImage;
            private ImageView confirmImage;
        }
    }

    private void requestFeelinkFriends() {
        Log.d(TAG, "REQUEST FEELINK FRIENDS");
        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("user_id", Integer.toString(Settings.UserID)));
        params.add(new BasicNameValuePair("event_id", Integer.toString(event.getEventID())));
        // Sends the taggable Facebook names from Settings so the server can answer with matching
        // app users and the already-attending list.
        params.add(new BasicNameValuePair("fb_friends", Settings.TaggableNames));

        AsyncRequest asyncRequest = new AsyncRequest(this, "POST", params, FEELINK_FRIENDS);
        asyncRequest.execute(Globals.APP_URL + "?lang=en&action=get_feelink_friends");

    }


    @Override
    public void asyncResponse(String response, int type) throws JSONException {
        // "response_cancelled" marks a request that did not complete; any other text is handled by
        // type.
        if (response.equals("response_cancelled")) {
            Helper.AlertNoConnection(this).show();
        } else {
            if (type == FEELINK_FRIENDS) {
                Log.e(TAG, "Response of FEELINK FRIENDS: " + response);
                // The reply is a JSON array whose last element holds only "already_attend"; every
                // element before it is an app friend. An empty array changes nothing.
                JSONArray jArray = new JSONArray(response);
                if (jArray.length() > 0) {
                    Log.d(TAG, "GET CLUBS DATA");
                    _arrayFeelinkFriends.clear();
                    _arrayAllFriends.clear();
                    // The loop stops one element early because the last element is read separately
                    // below. For example, four elements give friends at indexes 0 to 2.
                    for (int i = 0; i < jArray.length() - 1; i++) {
                        JSONObject jsonObj = jArray.getJSONObject(i);

                        Friend friend = new Friend();
                        friend.setFeelinkUser(true);
                        friend.setName(jsonObj.getString("name"));
                        friend.setUser_id(jsonObj.getInt("user_id"));
                        friend.setNickname(jsonObj.getString("nickname"));
                        if (jsonObj.has("profile_photo_large"))
                            friend.setImageLink(jsonObj.getString("profile_photo_large"));
                        else
                            friend.setImageLink("");
                        friend.setSelected(false);

                        // Friends with an empty nickname are built but not added to the list.
                        if (!jsonObj.getString("nickname").equals("")) {
                            _arrayFeelinkFriends.add(friend);
                        }
                    }

                    JSONObject jsonObjAdd = jArray.getJSONObject(jArray.length() - 1);
                    String alreadyAttend = jsonObjAdd.getString("already_attend");
                    // Splitting on the pipe turns "Ana|Bo" into ["Ana", "Bo"]; these names are
                    // compared with the Facebook entries below.
                    _alreadyAttend = new ArrayList<>(Arrays.asList(alreadyAttend.split("\\|")));
                    //FACEBOOK FRIENDS
                    _arrayFacebookFriends.clear();
                    _arraySearchFriends.clear();
                    // Each taggable friend becomes one Friend object shared by the Facebook,
                    // search and all-friends lists. Its nickname is the first word of its name.
                    if (Settings._taggableWrappers != null) {
                        for (TaggableFriends tf : Settings._taggableWrappers.getData()) {
                            Friend newFriend = new Friend();
                            newFriend.setFeelinkUser(false);
                            newFriend.setFb_id(tf.getId());
                            newFriend.setName(tf.getName());
                            newFriend.setNickname(tf.getName().split(" ")[0]);
                            newFriend.setImageLink(tf.getPicture().getData().getUrl());
                            _arrayFacebookFriends.add(newFriend);
                            _arraySearchFriends.add(newFriend);
                            _arrayAllFriends.add(newFriend);
                        }
                    } else {
                        Log.i(TAG, "Friends empty");
                    }
                    //DELETE FROM BOTH ARRAYS-ALREADY ATTENDED FRIENDS
                    ArrayList<Friend> toRemove = new ArrayList<>();
                    // Runs for every app friend against every Facebook entry. When
                    // _arrayFeelinkFriends is empty, no Facebook entry is merged or removed.
                    for (Friend f : _arrayFeelinkFriends) {
                        for (Friend fb : _arrayFacebookFriends) {
                            // A name match turns the Facebook entry into the app user. It takes
                            // the nickname as its name, plus the app image, the user id and the
                            // app-user flag.
                            if (fb.getName().equals(f.getName())) {
                                fb.setName(f.getNickname());
                                fb.setImageLink(f.getImageLink());
                                fb.setUser_id(f.getUser_id());
                                fb.setFeelinkUser(true);
                            }
                            // Checks the entry's current name, which after a merge is the app
                            // nickname. An entry may be queued more than once, and removeAll copes
                            // with that.
                            if (_alreadyAttend.contains(fb.getName())) {
                                toRemove.add(fb);
                            }
                        }

                    }
                    Log.e(TAG, "ARR22: " + _alreadyAttend);
                    // Removed from both views of the Facebook list, since the search list holds
                    // the same objects.
                    _arrayFacebookFriends.removeAll(toRemove);
                    _arraySearchFriends.removeAll(toRemove);
                    // Collections.sort is stable, so the last sort applied sets the main key. The
                    // final order is app users first, then by nickname, then by name. For example,
                    // a Facebook-only "Ana" comes after an app user "Zed".
                    Collections.sort(_arrayFacebookFriends, new Comparator<Friend>() {
                        @Override
                        public int compare(Friend p1, Friend p2) {
                            return p1.getName().compareTo(p2.getName()); // Ascending
                        }

                    });
                    Collections.sort(_arrayFeelinkFriends, new Comparator<Friend>() {
                        @Override
                        public int compare(Friend p1, Friend p2) {
                            return p1.getName().compareTo(p2.getName()); // Ascending
                        }

                    });
                    Collections.sort(_arraySearchFriends, new Comparator<Friend>() {
                        @Override
                        public int compare(Friend p1, Friend p2) {
                            return p1.getName().compareTo(p2.getName()); // Ascending
                        }

                    });
                    Collections.sort(_arrayFacebookFriends, new Comparator<Friend>() {
                        @Override
                        public int compare(Friend p1, Friend p2) {
                            return p1.getNickname().compareTo(p2.getNickname()); // Ascending
                        }
                    });
                    Collections.sort(_arrayFeelinkFriends, new Comparator<Friend>() {
                        @Override
                        public int compare(Friend p1, Friend p2) {
                            return p1.getNickname().compareTo(p2.getNickname()); // Ascending
                        }

                    });
                    Collections.sort(_arraySearchFriends, new Comparator<Friend>() {
                        @Override
                        public int compare(Friend p1, Friend p2) {
                            return p1.getNickname().compareTo(p2.getNickname()); // Ascending
                        }

                    });
                    Collections.sort(_arrayFacebookFriends, new Comparator<Friend>() {
                        @Override
                        public int compare(Friend p1, Friend p2) {
                            boolean _f1 = p1.isFeelinkUser(), _f2 = p2.isFeelinkUser();
                            return _f1 && !_f2 ? -1 : _f1 == _f2 ? 0 : 1;
                        }

                    });
                    Collections.sort(_arrayFeelinkFriends, new Comparator<Friend>() {
                        @Override
                        public int compare(Friend p1, Friend p2) {
                            boolean _f1 = p1.isFeelinkUser(), _f2 = p2.isFeelinkUser();
                            return _f1 && !_f2 ? -1 : _f1 == _f2 ? 0 : 1;
                        }

                    });
                    Collections.sort(_arraySearchFriends, new Comparator<Friend>() {
                        @Override
                        public int compare(Friend p1, Friend p2) {
                            boolean _f1 = p1.isFeelinkUser(), _f2 = p2.isFeelinkUser();
                            return _f1 && !_f2 ? -1 : _f1 == _f2 ? 0 : 1;
                        }

                    });


                    // All three adapters are notified after the lists are rebuilt, and the loading
                    // spinner is hidden.
                    _adapterFacebook.notifyDataSetChanged();
                    _adapterFeelink.notifyDataSetChanged();
                    _adapterSearch.notifyDataSetChanged();
                    findViewById(R.id.progressBar6).setVisibility(View.GONE);
                    // With no Facebook entries left, an empty-state layout replaces the Facebook
                    // section.
                    if (_adapterFacebook.getCount() < 1) {
                        layFacebook.setVisibility(View.GONE);
                        findViewById(R.id.layAttendancestEmpty).setVisibility(View.VISIBLE);
                    } else {
                        layFacebook.setVisibility(View.VISIBLE);
                        findViewById(R.id.layAttendancestEmpty).setVisibility(View.GONE);

                    }
                    Log.i(TAG, "Adapter size: Search - " + _adapterSearch.getCount() + " Facebook: " + _adapterFacebook.getCount());
                }

            } else if (type == FACEBOOK_FRIENDS) {
                // The add-attendances reply is parsed as a number, and any value above 0 counts as
                // success. A non-numeric reply makes parseInt throw NumberFormatException out of
                // this method.
                if (Integer.parseInt(response) > 0) {
                    //If response 1-> Send broadcast
                    Log.i(TAG, "Response = 1, sending broadcast");
                    // Two broadcasts, each carrying its action name under "action_3", so listeners
                    // for event attendances and club events can refresh.
                    Intent attendancesIntent = new Intent("si.peltatra.feelink.refreshEventAttendances");
                    Bundle attendancesExtras = new Bundle();
                    attendancesExtras.putString("action_3", "refreshEventAttendances");
                    attendancesIntent.putExtras(attendancesExtras);
                    sendBroadcast(attendancesIntent);

                    Intent clubEventsIntent = new Intent("si.peltatra.feelink.refreshClubEvents");
                    Bundle clubEventsExtras = new Bundle();
                    clubEventsExtras.putString("action_3", "refreshClubEvents");
                    clubEventsIntent.putExtras(clubEventsExtras);
                    sendBroadcast(clubEventsIntent);


                    // Marks the event as attended and returns isAttending 1 to the caller with
                    // RESULT_OK.
                    event.setIsAttending("1");
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("isAttending", 1);
                    setResult(RESULT_OK, resultIntent);

                    // When posting, the screen stays open. publishToWall finishes it when the post
                    // completes, possibly after a permission grant comes through
                    // onSessionStateChange.
                    if (doPostToFb) {
                        Log.i(TAG, "postToFb");
                        checkPermissions();

                    } else {

                        finish();
                    }

                } else {
                    // Any reply of 0 or less shows a cancelable error dialog and keeps the
                    // selection on screen.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(getString(R.string.response_error));
                    builder.setCancelable(true);
                    builder.setPositiveButton(
                            "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            } else if (type == CHECK_ATTENDANCE) {
                if (response.split("\\|").length >= 5) {
                    // The attendance check reply is pipe-separated: field 2 is parsed as the other
                    // event's id and field 4 is its name. Only a reply of at least five fields
                    // opens the dialog.
                    String[] splitItems = response.split("\\|");
                    // Field 2 must parse as an integer; it is kept final so the Yes handler can
                    // capture it.
                    final int unattEventId = Integer.parseInt(splitItems[2]);
                    String eventName = splitItems[4];
                    AlertDialog.Builder builder = new AlertDialog.Builder(AddAttendancesActivity.this, R.style.AppDialogs);
                    builder.setCancelable(false)
                            .setMessage(String.format("%s. %s %s %s", getString(R.string.other_club_event), getString(R.string.other_club_event_msg1), eventName, getString(R.string.other_club_event_msg2)))
                            .setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Declining to leave the other event closes this screen.
                                    onBackPressed();
                                }
                            })
                            .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Agreeing sends the unattend request for the other event, and
                                    // the user stays on this screen.
                                    requestUnattend(String.valueOf(unattEventId));
                                }
                            })
                            .show();
                }
            } else if (type == UNATTEND) {
                // "1" means the unattend succeeded and the night life screen is refreshed; any
                // other reply shows a short error snackbar.
                if (response.equals("1")) {
                    NightLifeActivity.Refresh(this);
                } else {
                    Helper.createSnackbar(this, getString(R.string.club_request_error), Snackbar.LENGTH_SHORT).show();
                }
            }

        }
    }

    /**
     * Posts the user id with the given event id. The reply comes back to asyncResponse under
     * UNATTEND.
     */
    private void requestUnattend(String event_id) {
        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("user_id", Integer.toString(Settings.UserID)));
        params.add(new BasicNameValuePair("event_id", event_id));
        AsyncRequest asyncRequest = new AsyncRequest(this, "POST", params, UNATTEND);
        asyncRequest.execute(Globals.APP_URL + "?lang=en&action=unattend");
    }
}
