/*
 * Shows nearby people one at a time as full-screen cards that the user drags off the screen to
 * move to the next person in a list passed in the intent. Two physical card layouts, odd and even,
 * take turns. ChangeFocusedPerson points the Focused and Bg field aliases at one layout or the
 * other by the parity of mCurrentIndex. SetData fills the card on top, and SetDataNextPerson
 * preloads the card beneath it, including a blurred backdrop built on a background thread. The
 * shared touch listener moves and rotates the top card. When the card is released in an edge zone
 * it is flung away and changePerson advances the index, swaps the roles and refreshes the
 * preloaded card. Favourite, like, block, report and visit actions post parameter lists through
 * AsyncRequest with a request code that asyncResponse branches on. A broadcast receiver lets other
 * screens trigger the same actions, and onStop broadcasts a refresh once any of them has changed
 * state.
 */
package si.peltatra.feelink;

import android.animation.Animator;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Parcelable;
import android.support.design.widget.Snackbar;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialog;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import si.peltatra.feelink.controls.other.TitleBar;
import si.peltatra.feelink.lib.AsyncRequest;
import si.peltatra.feelink.lib.Database;
import si.peltatra.feelink.lib.Globals;
import si.peltatra.feelink.lib.GraphicsUtils;
import si.peltatra.feelink.lib.Helper;
import si.peltatra.feelink.lib.Settings;
import si.peltatra.feelink.lib.model.NearbyPerson;

public class NewQuickActivity extends AppCompatActivity implements AsyncRequest.OnAsyncRequestComplete{

    //Binding
    private RelativeLayout rltOddPerson, rltPagerOdd, rltFocusedPerson, rltBgPerson, rltEvenPerson, rltPagerEven, rltPagerFocused, rltPagerBg;
    /**
     * Every view comes in an Odd and an Even copy, one for each card layout, bound in Bind. The
     * Focused and Bg names are aliases that ChangeFocusedPerson reassigns to one copy or the
     * other; Bind never assigns them itself.
     */
    private ImageView imgOddBlur, txtDividerOdd, txtDividerEven, txtDividerFocused, txtDividerBg, imgEvenBlur, imgFocusedBlur, imgBgBlur, imgArrowOdd, imgArrowEven, imgArrowFocused, imgArrowBg;
    /**
     * Photo pagers for the two cards; imgPagerFocused and imgPagerBg alias imgPagerOdd and
     * imgPagerEven in whichever order the current index's parity gives.
     */
    private ViewPager imgPagerOdd, imgPagerEven, imgPagerFocused, imgPagerBg;
    private LinearLayout linBottomOdd, linDistanceOdd, linBottomEven, linDistanceEven, linBottomFocused, linDistanceFocused, linBottomBg, linDistanceBg;
    private TextView txtSendOdd, txtNameOdd, txtDistanceOdd, txtDistanceUnitOdd, txtPhotosOdd, txtLocationOdd, txtDescriptionOdd, txtDetailsOdd, txtSendEven, txtNameEven,
        txtDistanceEven, txtDistanceUnitEven, txtPhotosEven, txtLocationEven, txtDescriptionEven, txtDetailsEven, txtSendFocused, txtNameFocused, txtDistanceFocused, txtDistanceUnitFocused, txtPhotosFocused, txtLocationFocused,
        txtDescriptionFocused, txtDetailsFocused, txtSendBg, txtNameBg, txtDistanceBg, txtDistanceUnitBg, txtPhotosBg, txtLocationBg, txtDescriptionBg, txtDetailsBg, txtLastActionOdd, txtLastActionEven, txtLastActionFocused, txtLastActionBg;
    private ImageButton imgBtnFollowOdd, imgBtnCompOdd, imgBtnFollowEven, imgBtnCompEven, imgBtnFollowBg, imgBtnCompBg, imgBtnFollowFocused, imgBtnCompFocused;

    /**
     * oddPerson and evenPerson are the people shown on the two layouts. focusedPerson and bgPerson
     * are copied from them in ChangeFocusedPerson, but SetDataNextPerson also writes bgPerson
     * straight from the list, so bgPerson can differ from the person the aliasing picked.
     */
    private NearbyPerson focusedPerson, oddPerson, evenPerson, bgPerson;

    /**
     * Read from the "personList" extra in onCreate; every index lookup in this class assumes it is
     * non-null and wraps indexes back into its range.
     */
    private ArrayList<NearbyPerson> listPersons;
    private TitleBar mTitleBar;

    private Button alertPositiveBtn;

    /**
     * Display size in pixels, read once in onCreate. The release zones in the touch listener are
     * quarters of these values, and screenCenter is the x position from which card rotation is
     * measured.
     */
    private int windowHeight, windowWidth, screenCenter, yCenter;

    /**
     * Last path segment of the photo that the pager should open on. It is set only on the isSingle
     * path in onCreate, and SetData compares it with the last segment of each link.
     */
    private String mFocusedImage;

    // Blur pics
    private ArrayList<String> mOddLinks, mEvenLinks, mFocusedLinks, mBgLinks;
    /**
     * Shared ImageLoader instance, used both for the synchronous loads inside the blur tasks and
     * for the pager pages.
     */
    private ImageLoader mImageLoader;
    /**
     * Built in Bind and passed to every displayImage call made by ImagePagerAdapter, so those
     * pages share one cache and placeholder policy.
     */
    private DisplayImageOptions options;
    private ArrayList<Bitmap> mOddBitmaps, mEvenBitmaps, mFocusedBitmaps, mBgBitmaps;
    /**
     * The most recent background-card blur task. changePerson cancels it before refilling, so the
     * result of a task started for an older background person is dropped.
     */
    private AsyncTask blurAsync;
    /**
     * Written on the AsyncTask worker thread inside blurAsync and handed to the UI thread through
     * onPostExecute.
     */
    private Bitmap bgBlurBitmap;
    /**
     * Gender of the signed-in user, read once in Bind. It decides whether the Send text shows on a
     * card; "male" hides it unless the person's likeType is "2".
     */
    private String activeUserGender;


    // Async request variables
    private final int GET_PHOTOS = 1, GET_SINGLE_DATA = 2, GET_USER_DETAILS = 3, FAVORITE = 3, UNFAVORITE = 4, LIKE = 5, UNLIKE = 6, BLOCK = 7, UNBLOCK = 8, BUY_LIKE = 9, SEND_VISIT = 10, ODD_PERSON = 11, EVEN_PERSON = 12;
    /**
     * Delay, 5000 ms, before a visit notification is sent for the person on top. The timers that
     * use it tick every 5000 - 3000 = 2000 ms, but onTick does nothing, so only onFinish matters.
     */
    private final int VISIT_NOTIF_MILIS = 5 * 1000;
    private final String TAG = this.getClass().getSimpleName();

    /**
     * Position of the focused person in listPersons. Its parity picks the layout: even indexes use
     * the even card and odd indexes the odd card.
     */
    private int mCurrentIndex;
    /**
     * Set by any favourite, like or block call; onStop sends the refresh broadcast only when this
     * is true.
     */
    private boolean mRefreshNearby = false;

    /**
     * Created and registered in onCreate, and unregistered in onDestroy, so it lives exactly as
     * long as the activity.
     */
    private BroadcastReceiver mReceiver;

    /**
     * Countdown for the visit notification. It is started in onCreate and again after every drag
     * release, and cancelled on ACTION_MOVE, so only a card left still for five seconds triggers a
     * visit.
     */
    private CountDownTimer visitTimer;

    /**
     * Outcome of the last release: 0 snaps the card back, 1 means it was dropped in the left or
     * bottom zone, 2 in the right or top zone. The fling animation's end listener checks it again
     * before changing person.
     */
    private int Likes = 0;

    private float alphaValue = 0.0f;
    /**
     * startX and startY hold the raw screen position of ACTION_DOWN. Once a vertical drag is
     * recognised they are overwritten with view-local coordinates of the tracked pointer. diffX
     * and diffY are absolute distances from that start.
     */
    private int startY = 0, diffX = 0, diffY = 0, startX = 0;
    /**
     * Raw screen coordinates of the current event, refreshed on every touch event and used for the
     * zone test and the rotation.
     */
    private int x_cord = 0, y_cord = 0;
    //Boolean to control whether finger is moving or finger is sliding views
    private boolean isMoving = false, isSliding = false, hasGesture = false;

    /**
     * Accumulated translation applied to the dragged frame with setX and setY. It is reset to 0 on
     * release, whether the card leaves or snaps back.
     */
    private float aPosX, aPosY;

    private static final int INVALID_POINTER_ID = -1;
    /**
     * Id of the pointer that drives the drag. It is set on ACTION_DOWN, moved to the other pointer
     * on ACTION_POINTER_UP, and cleared on a tap release.
     */
    private int mActivePointerId = INVALID_POINTER_ID;

    private Handler mHandler;
    private Runnable mSendVisit;

    /**
     * Absolute date format used as the last-action text when the last action is 31 days or more in
     * the past; the shorter relative texts replace it.
     */
    private SimpleDateFormat lastActionFormat = new SimpleDateFormat("dd MMM yyyy");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: Bind must run before SetTouchListener, because the listener is attached
        // to views that Bind looks up. ChangeFocusedPerson must run before SetDataSingle, which
        // reads focusedPerson.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_quick);

        // Unchecked cast of the serializable extra; a missing extra leaves listPersons null and
        // the next lookup fails.
        listPersons = (ArrayList<NearbyPerson>)getIntent().getSerializableExtra("personList");
        mImageLoader = ImageLoader.getInstance();

        Bind();
        SetTouchListener();

        mCurrentIndex = getIntent().getIntExtra("index", 0);
        Log.i(TAG, "onCreate CurrentIndex: " + mCurrentIndex);

        // The starting person always goes into oddPerson first, whatever the parity of the index,
        // so that focusedPerson is set for the single-profile paths below.
        oddPerson = listPersons.get(mCurrentIndex);
        Log.d(TAG, "USER2 crntprson: " + oddPerson.get_nickname());
        Log.d(TAG, "USER2 dets: " + oddPerson.get_details());
        if(listPersons.size() < 1)
            evenPerson = listPersons.get(mCurrentIndex + 1);
        // Makes the odd layout the focused one. The single-profile request in SetDataSingle and
        // the later GET_SINGLE_DATA reply rely on focusedPerson and the odd views being aliased by
        // this point.
        ChangeFocusedPerson(ODD_PERSON);
        Log.i(TAG, "Person imgLink: " + oddPerson.get_profilePhotoLarge());

        mOddLinks = new ArrayList<String>();
        mEvenLinks = new ArrayList<String>();

        // Pixel size of the default display, as reported at creation time.
        windowWidth = getWindowManager().getDefaultDisplay().getWidth();
        windowHeight = getWindowManager().getDefaultDisplay().getHeight();
        screenCenter = windowWidth / 2;
        yCenter = windowHeight / 2;

        // Both flags take the single-profile path, which fetches the full profile from the server
        // instead of using the list entry. isSingle also records the file name of the small
        // profile photo, so that for example "a/b/c.jpg" gives "c.jpg", and the pager opens on the
        // matching large photo.
        boolean isSingle = getIntent().getBooleanExtra("isSingle", false);
        boolean isSingle2 = getIntent().getBooleanExtra("isSingle2", false);
        if (isSingle) {
            String[] tmp = oddPerson.get_profilePhoto().split("/");
            mFocusedImage = tmp[tmp.length-1];
            SetDataSingle();
        }
        else if(isSingle2) {
            SetDataSingle();
        }
        else {
            // Wraps an index that is one past either end. For a list of 5, index 5 becomes 0 and
            // index -1 becomes 4; other out-of-range values are not adjusted.
            if(mCurrentIndex == listPersons.size()) {
                mCurrentIndex = 0;
            }
            else if(mCurrentIndex < 0) {
                mCurrentIndex = listPersons.size() - 1;
            }
            NearbyPerson person = listPersons.get(mCurrentIndex);
            // Parity picks the layout: index 3 puts that person on the odd card and focuses it,
            // index 4 uses the even card.
            if (isOdd(mCurrentIndex)) {
                oddPerson = person;
                Log.i(TAG, "Current index: " + mCurrentIndex + " isODD: " + isOdd(mCurrentIndex) + " Name: " + oddPerson.get_nickname());
                ChangeFocusedPerson(ODD_PERSON);
            } else {
                evenPerson =  person;
                Log.i(TAG, "Current index: " + mCurrentIndex + " isEVEN: " + !isOdd(mCurrentIndex) + " Name: " + evenPerson.get_nickname());
                ChangeFocusedPerson(EVEN_PERSON);
            }
            // The focused card is raised above the other card, and the title bar is then raised
            // above both so it stays visible over the card.
            rltFocusedPerson.bringToFront();
            mTitleBar.bringToFront();

            // Starts the first five-second visit countdown for the person on top. onFinish reads
            // focusedPerson when it fires, so the notification goes to whoever is focused at that
            // moment.
            visitTimer = new CountDownTimer(VISIT_NOTIF_MILIS, VISIT_NOTIF_MILIS - 3000) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    Log.d(TAG, "VisitTimer first finished");
                    SendVisitNotification();
                }
            }.start();

            Log.i(TAG, "onCreate changePerson END");
            // true makes SetData fill the focused card as well as preloading the next person onto
            // the background card.
            SetData(true);
        }

        // Handles the refresh broadcast. An "action" extra of "refreshQuickView" replays the like,
        // favourite or block toggle named by the "type" extra on the focused person; "goToChat"
        // opens the chat. Intents without extras or with any other action are ignored.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    String action = extras.getString("action");
                    if (action != null && action.equals("refreshQuickView")) {
                        String type = extras.getString("type");
                        RefreshStatus(type);
                    } else if (action != null && action.equals("goToChat")) {
                        OpenChat(null);
                    }
                }
            }
        };

        // register listener
        IntentFilter intentFilter = new IntentFilter("si.peltatra.feelink.refreshNearby");
        // Registered with a required permission, so only senders holding that permission can
        // deliver to this receiver.
        registerReceiver(mReceiver, intentFilter, "si.peltatra.feelink.permission.REFRESH", null);
    }

    /**
     * Tests the lowest bit: 6 gives false and 7 gives true. Because of two's complement, -1 also
     * gives true.
     */
    boolean isOdd(int val) {
        return (val & 0x01) != 0;
    }

    /**
     * Shows a transparent dialog with the wink_sent layout. After 1000 ms it fades the content out
     * over 500 ms and dismisses the dialog when the fade ends, so it is on screen for about 1.5 s
     * in all.
     */
    private void ShowWinkSentDialog()
    {
        final AppCompatDialog dialog = new AppCompatDialog(this);
        final View view = getLayoutInflater().inflate(R.layout.wink_sent, null);
        dialog.setContentView(view);
        // The transparent window background leaves only the inflated layout visible, without the
        // dialog's default frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.show();

        final AlphaAnimation fadeOut = new AlphaAnimation(1.0f , 0.0f ) ;
        fadeOut.setDuration(500);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                dialog.dismiss();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // Created on the calling thread, which is the UI thread here, so the delayed fade runs on
        // the UI thread where the view can be animated.
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            public void run() {
                view.setAnimation(fadeOut);
                view.startAnimation(fadeOut);

            }
        }, 1000 );
    }

    /**
     * Posts a "view" push from the signed-in user to the focused person. The reply comes back to
     * asyncResponse with the SEND_VISIT code, which has no branch there, so nothing on screen
     * changes.
     */
    private void SendVisitNotification() {
        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("user_id", Integer.toString(Settings.UserID)));
        params.add(new BasicNameValuePair("user_id_to", Integer.toString(focusedPerson.get_userID())));
        params.add(new BasicNameValuePair("method", "view"));
        AsyncRequest post = new AsyncRequest(this, "POST", params, SEND_VISIT);
        post.execute(Globals.APP_URL + "?lang=en&action=send_push");
    }

    /**
     * Repoints every Focused and Bg alias at the odd or the even views, and copies oddPerson or
     * evenPerson into focusedPerson and bgPerson. It only reassigns references and does not touch
     * any view. A code other than ODD_PERSON or EVEN_PERSON leaves everything as it was. Callers
     * must set oddPerson or evenPerson first, because the person is copied at call time.
     */
    private void ChangeFocusedPerson(int personToFocus) {
        if(personToFocus == ODD_PERSON) {
            focusedPerson = oddPerson;
            rltFocusedPerson = rltOddPerson;
            rltPagerFocused = rltPagerOdd;
            imgFocusedBlur = imgOddBlur;
            txtDividerFocused = txtDividerOdd;
            imgPagerFocused = imgPagerOdd;
            txtSendFocused = txtSendOdd;
            txtNameFocused = txtNameOdd;
            txtLocationFocused = txtLocationOdd;
            txtDescriptionFocused = txtDescriptionOdd;
            txtDetailsFocused = txtDetailsOdd;
            txtDistanceFocused = txtDistanceOdd;
            txtDistanceUnitFocused = txtDistanceUnitOdd;
            txtPhotosFocused = txtPhotosOdd;
            linBottomFocused = linBottomOdd;
            linDistanceFocused = linDistanceOdd;
            imgBtnFollowFocused = imgBtnFollowOdd;
            imgBtnCompFocused = imgBtnCompOdd;
            txtLastActionFocused = txtLastActionOdd;
            imgArrowFocused = imgArrowOdd;
            // The background side is always the opposite layout, so after this block focused and
            // background never share a view.
            bgPerson = evenPerson;
            rltBgPerson = rltEvenPerson;
            rltPagerBg = rltPagerEven;
            imgBgBlur = imgEvenBlur;
            txtDividerBg = txtDividerEven;
            imgPagerBg = imgPagerEven;
            txtSendBg = txtSendEven;
            txtNameBg = txtNameEven;
            txtLocationBg = txtLocationEven;
            txtDescriptionBg = txtDescriptionEven;
            txtDetailsBg = txtDetailsEven;
            txtDistanceBg = txtDistanceEven;
            txtDistanceUnitBg = txtDistanceUnitEven;
            txtPhotosBg = txtPhotosEven;
            linBottomBg = linBottomEven;
            linDistanceBg = linDistanceEven;
            imgBtnFollowBg = imgBtnFollowEven;
            imgBtnCompBg = imgBtnCompEven;
            txtLastActionBg = txtLastActionEven;
            imgArrowBg = imgArrowEven;
        }
        else if(personToFocus == EVEN_PERSON) {
            // Mirror of the odd branch, with the even layout on top and the odd layout as
            // background.
            focusedPerson = evenPerson;
            rltFocusedPerson = rltEvenPerson;
            rltPagerFocused = rltPagerEven;
            imgFocusedBlur = imgEvenBlur;
            txtDividerFocused = txtDividerEven;
            imgPagerFocused = imgPagerEven;
            txtSendFocused = txtSendEven;
            txtNameFocused = txtNameEven;
            txtLocationFocused = txtLocationEven;
            txtDescriptionFocused = txtDescriptionEven;
            txtDetailsFocused = txtDetailsEven;
            txtDistanceFocused = txtDistanceEven;
            txtDistanceUnitFocused = txtDistanceUnitEven;
            txtPhotosFocused = txtPhotosEven;
            linBottomFocused = linBottomEven;
            linDistanceFocused = linDistanceEven;
            imgBtnFollowFocused = imgBtnFollowEven;
            imgBtnCompFocused = imgBtnCompEven;
            txtLastActionFocused = txtLastActionEven;
            imgArrowFocused = imgArrowEven;
            bgPerson = oddPerson;
            rltBgPerson = rltOddPerson;
            rltPagerBg = rltPagerOdd;
            imgBgBlur = imgOddBlur;
            txtDividerBg = txtDividerOdd;
            imgPagerBg = imgPagerOdd;
            txtSendBg = txtSendOdd;
            txtNameBg = txtNameOdd;
            txtLocationBg = txtLocationOdd;
            txtDescriptionBg = txtDescriptionOdd;
            txtDetailsBg = txtDetailsOdd;
            txtDistanceBg = txtDistanceOdd;
            txtDistanceUnitBg = txtDistanceUnitOdd;
            txtPhotosBg = txtPhotosOdd;
            linBottomBg = linBottomOdd;
            linDistanceBg = linDistanceOdd;
            imgBtnFollowBg = imgBtnFollowOdd;
            imgBtnCompBg = imgBtnCompOdd;
            txtLastActionBg = txtLastActionOdd;
            imgArrowBg = imgArrowOdd;
        }
    }

    /**
     * Copies the strings into a new array in the same order; Collections.addAll with a single
     * element behaves like add. An empty list gives an empty array.
     */
    private static String[] convertList(List<String> from)
    {
        ArrayList<String> list = new ArrayList<>();
        for (String string : from)
        {
            Collections.addAll(list, string);
        }

        return list.toArray(new String[list.size()]);
    }

    /**
     * Replays an action pushed by broadcast against whoever is focused now. type must be non-null,
     * since equals is called on it; any value other than "like", "favourite" or "block" is
     * ignored.
     */
    private void RefreshStatus(String type) {
        Log.i(TAG, "Refresh status: " + type);
        if(type.equals("like")) {
            LikeClicked();
        } else if(type.equals("favourite")) {
            FavouriteClicked();
        } else if(type.equals("block")) {
            BlockClicked();
        }
    }

    /**
     * Entry point taking a View, which is not used; it only delegates to the toggle.
     */
    public void btnFavorite(View v) {
        Log.i(TAG, "Favorite clicked");
        FavouriteClicked();
    }

    public void btnLike(View v) {
        Log.i(TAG, "Like clicked");
        LikeClicked();
    }

    /**
     * Toggles the favourite state. The icon and favTime are changed right away, before the server
     * answers: favTime becomes "false" when removing and the Helper timestamp when adding.
     * asyncResponse has nothing to update for either code, so the local change stands whatever the
     * reply.
     */
    private void FavouriteClicked() {
        Log.i(TAG, "Favorite clicked 2");
        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("user_id", Integer.toString(Settings.UserID)));
        params.add(new BasicNameValuePair("other_user_id", Integer.toString(focusedPerson.get_userID())));
        if(focusedPerson.is_Favourite()) {
            params.add(new BasicNameValuePair("method", "unfav"));
            AsyncRequest post = new AsyncRequest(this, "POST", params, UNFAVORITE);
            post.execute(Globals.APP_URL + "?lang=en&action=set_user_event");
            focusedPerson.set_favTime("false");
            imgBtnFollowFocused.setImageResource(R.drawable.ic_follow_big_empty);
        } else {
            params.add(new BasicNameValuePair("method", "fav"));
            AsyncRequest post = new AsyncRequest(this, "POST", params, FAVORITE);
            post.execute(Globals.APP_URL + "?lang=en&action=set_user_event");
            focusedPerson.set_favTime(Helper.GetTimestamp());
            imgBtnFollowFocused.setImageResource(R.drawable.ic_follow_big);
        }
        mRefreshNearby = true;
    }
    /**
     * Acts only when likeType is not "1"; after a like that the LIKE reply recorded as "1",
     * further taps do nothing. likeType must be non-null here. The pulse animation plays before
     * the request is sent.
     */
    private void LikeClicked() {
        if(!focusedPerson.get_likeType().equals("1")) {
            imgBtnCompFocused.startAnimation(setCompAnimations());
            SendLike();
        }
    }

    /**
     * Unlike clears the icon at once and leaves the model to the UNLIKE reply. Like leaves both
     * the icon and likeType to the LIKE reply, because the server can refuse with "0" when a limit
     * is reached.
     */
    private void SendLike() {
        Log.i(TAG, "Like clicked 2");
        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("user_id", Integer.toString(Settings.UserID)));
        params.add(new BasicNameValuePair("other_user_id", Integer.toString(focusedPerson.get_userID())));
        if(focusedPerson.is_Liked()) {
            params.add(new BasicNameValuePair("method", "unlike"));
            AsyncRequest post = new AsyncRequest(this, "POST", params, UNLIKE);
            post.execute(Globals.APP_URL + "?lang=en&action=set_user_event");
            imgBtnCompFocused.setImageResource(R.drawable.btn_wink);
        } else {
            params.add(new BasicNameValuePair("method", "like"));
            AsyncRequest post = new AsyncRequest(this, "POST", params, LIKE);
            post.execute(Globals.APP_URL + "?lang=en&action=set_user_event");
        }
        mRefreshNearby = true;
    }
    /**
     * Toggles block in the same way as favourite, writing blockTime locally at once as "false" or
     * a timestamp, and flags the list for refresh.
     */
    private void BlockClicked() {
        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("user_id", Integer.toString(Settings.UserID)));
        params.add(new BasicNameValuePair("other_user_id", Integer.toString(focusedPerson.get_userID())));
        if(focusedPerson.is_Blocked()) {
            params.add(new BasicNameValuePair("method", "unblock"));
            AsyncRequest post = new AsyncRequest(this, "POST", params, UNBLOCK);
            post.execute(Globals.APP_URL + "?lang=en&action=set_user_event");
            focusedPerson.set_blockTime("false");
        }
        else {
            params.add(new BasicNameValuePair("method", "block"));
            AsyncRequest post = new AsyncRequest(this, "POST", params, BLOCK);
            post.execute(Globals.APP_URL + "?lang=en&action=set_user_event");
            focusedPerson.set_blockTime(Helper.GetTimestamp());
        }
        mRefreshNearby = true;
    }

    /**
     * The View argument is not used, so the receiver and the Send text listener call it with null.
     */
    public void OpenChat(View v){
        Intent i = new Intent(this, ChatActivity.class);
        i.putExtra("user_id_to", focusedPerson.get_userID());
        i.putExtra("user_name", focusedPerson.get_nickname());
        i.putExtra("show_profile", false);
        startActivity(i);
    }

    /**
     * Builds one listener shared by both cards and both pagers. It reads focusedPerson and
     * imgPagerFocused at every event, so it follows the current aliasing. changePerson calls this
     * again, which replaces the previous listener on the same four views.
     */
    private void SetTouchListener() {
        View.OnTouchListener swipeTouch = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, final MotionEvent event) {
                // Distances in pixels from the down position: more than 70 across starts a photo
                // slide, more than 40 vertically starts a card drag.
                final int PARENT_OFFSET = 40; // vertical drag threshold
                final int PARENT_OFFSET_MOVE = 70; // horizontal slide threshold
                // Taken per event, so a tap opens the zoom for whoever is focused when the finger
                // lifts.
                final NearbyPerson person = focusedPerson;
                final ViewPager pager = imgPagerFocused;

                // Maps the touched view to the card frame that moves; a pager moves its own card,
                // and any other id falls back to the odd card.
                int resId = view.getId(); // ResourceID of view TouchEvents are coming from
                RelativeLayout frame = rltOddPerson;
                switch (resId) {
                    case R.id.rltOddPerson:
                        frame = rltOddPerson;
                        break;
                    case R.id.rltEvenPerson:
                        frame = rltEvenPerson;
                        break;
                    case R.id.imgPagerOdd:
                        frame = rltOddPerson;
                        break;
                    case R.id.imgPagerEven:
                        frame = rltEvenPerson;
                        break;
                }
                x_cord = (int) event.getRawX(); //This is for the animation
                y_cord = (int) event.getRawY(); //This is for the animation
                // Records the start point in raw screen coordinates and tracks the first pointer.
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    startX = x_cord;
                    startY = y_cord;
                    mActivePointerId = event.getPointerId(0);
                }
                else if (event.getAction() == MotionEvent.ACTION_UP && !isMoving) {
                    if(!isMoving && !isSliding) {
                        ArrayList<String> imageLinks = mFocusedLinks;
                        if(imageLinks != null) {
                            if (imageLinks.size() > 0) {
                                Intent intent = new Intent(NewQuickActivity.this, ImageZoomActivity.class);

                                // Passes the focused photo URLs as a String array under the
                                // "bitmaps" key, with the page to open and the current like and
                                // favourite flags.
                                intent.putExtra("bitmaps", convertList(imageLinks));
                                intent.putExtra("index", pager.getCurrentItem());
                                intent.putExtra("is_like", person.is_Liked());
                                intent.putExtra("is_fav", person.is_Favourite());
                                startActivity(intent);
                                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                            }
                        }
                        else {
                            Log.i(TAG, "Click - imageLinks null");
                        }
                    }
                    startX = 0;
                    startY = 0;
                    isMoving = false;
                    isSliding = false;
                    hasGesture = false;
                    mActivePointerId = INVALID_POINTER_ID;
                    return false;
                }
                else if (event.getAction() == MotionEvent.ACTION_POINTER_UP) {
                    // Extracts the index of the pointer that lifted. If it was the tracked
                    // pointer, tracking moves to the other of the first two, so lifting index 0
                    // switches to index 1 and lifting index 1 switches to index 0.
                    final int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                    final int pointerId = event.getPointerId(pointerIndex);
                    if (pointerId == mActivePointerId) {
                        final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                        mActivePointerId = event.getPointerId(newPointerIndex);
                    }
                }
                // Distances are taken against whichever start is current, raw on the first events
                // and view-local once a vertical drag has begun.
                diffX = Math.abs(x_cord - startX);
                diffY = Math.abs(y_cord - startY);

                //User cannot swipe next person if there is only one
                if (!hasGesture) {
                    //This is a horizontal sliding controL for pictures
                    if (diffX > PARENT_OFFSET_MOVE) {
                        // The gesture is fixed once per touch, and horizontal is tested first: a
                        // move of 80 px across and 50 px down becomes a slide, not a card drag. A
                        // vertical drag also requires more than one person in the list.
                        isSliding = true;
                        hasGesture = true;
                    }
                    else if (diffY > PARENT_OFFSET && listPersons.size() > 1) {
                        isMoving = true;
                        hasGesture = true;
                        // From here on the start is measured in view-local coordinates of the
                        // tracked pointer, the same space as the getX and getY values read while
                        // dragging.
                        startX = Math.round(event.getX(mActivePointerId));
                        startY = Math.round(event.getY(mActivePointerId));
                    }
                }
                //This is vertical -> either moving the page or animating it
                //If true, user is sliding images. Not supposed to use this feature in quakview
                if (isSliding) {
                    // A slide returns false, so the event goes on to the view's own handling, and
                    // for a pager that is its page swiping.
                    return false;
                }
                //This is for views sliding animation
                if (isMoving && listPersons.size() > 1) {

                    // Each event adds the tracked pointer's current offset from the start to aPosX
                    // and aPosY, then places the frame at that accumulated position.
                    final int pointerIndexMove = event.findPointerIndex(mActivePointerId);
                    final float xMove = event.getX(pointerIndexMove);
                    final float yMove = event.getY(pointerIndexMove);
                    float dx = xMove - startX;
                    float dy = yMove - startY;
                    aPosX = aPosX+ dx;
                    aPosY = aPosY + dy;
                    frame.setX(aPosX);
                    frame.setY(aPosY);
                    switch (event.getAction()) {
                        //Touch is finished
                        case MotionEvent.ACTION_UP:
                            isMoving = false;
                            //This is for the animation
                            x_cord = (int) event.getRawX();
                            y_cord = (int) event.getRawY();
                            // Release zones are quarters of the screen. On a 1080×1920 display the
                            // left zone is x < 270, the right x > 810, the top y < 480 and the
                            // bottom y > 1440. Left or bottom is tested first, so a release in the
                            // bottom-right corner gives 1.
                            float leftContainerSize = windowWidth/4;
                            float topContainerSize = windowHeight/4;
                            float bottomContainerStart = 3 * topContainerSize;
                            float rightContainerStart = 3 * leftContainerSize;

                            //Identify Touch
                            if ((0 < x_cord && x_cord < leftContainerSize || bottomContainerStart < y_cord && y_cord< windowHeight) ) {
                                Likes = 1;
                                Log.e(TAG, "Likes = 1");

                            }
                            else if ((rightContainerStart < x_cord && x_cord < windowWidth || (0 < y_cord && y_cord < topContainerSize) ) ) {
                                Likes = 2;
                                Log.e(TAG, "Likes = 2");
                            }
                            else {
                                Likes = 0;
                                Log.e(TAG, "Likes = 0");
                            }
                            Log.i(TAG, "Likes = " + Likes);
                            //No Likes dude..
                            if (Likes == 0) {
                                Log.e("Event Status", "Nothing-animate back");
                                aPosX = 0;
                                aPosY = 0;
                                frame.animate().setDuration(300).setInterpolator(new OvershootInterpolator(1.5f)).x(0).y(0).rotation(0).setListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {
                                        Log.i(TAG, "1 AnimStart - Likes should be 0, real value: " + Likes);
                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        Log.i(TAG, "1 AnimEnd - Likes should be 0, real value: " + Likes);
                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animation) {
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animation) {
                                    }
                                });

                            }
                            else if (Likes == 1 || Likes == 2) {
                                // Projects the drag as a line through the start and release
                                // points, with slope k and intercept n, and uses its height at x =
                                // windowWidth as the exit y. For example, start (0,0) and release
                                // (300,150) give k = 0.5 and n = 0, so on a 1080 wide screen
                                // exitPosY = 540. A zero x difference uses 0.1 as the divisor.
                                float dropX = frame.getX(), dropY = frame.getY();
                                float k = (y_cord - startY) / (x_cord - startX != 0 ? x_cord - startX : 0.1f), n = y_cord - k * x_cord,
                                        exitPosX = 0, exitPosY = Math.abs(windowWidth * k + n);

                                // The exit side follows the sign of the frame's position. A frame
                                // still at x 0 exits with x 0 and only moves vertically.
                                if (dropX < 0) {
                                    Log.i(TAG, "Moved Left");
                                    exitPosX = -windowWidth;
                                }
                                else if (dropX > 0) {
                                    Log.i(TAG, "Moved right");
                                    exitPosX = windowWidth;
                                }
                                Log.e(TAG, "exitPos x: " + exitPosX + " y: " + exitPosY);
                                final View droppedFrame = frame;
                                frame.animate().setDuration(300).setInterpolator(new AccelerateInterpolator()).x(exitPosX).y(exitPosY).rotation(0).setListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {
                                        Log.i(TAG, "2 AnimStart - Likes should be 1 or 2, real value: " + Likes);
                                    }

                                    // After the fling, changePerson swaps roles and raises the
                                    // other card. The flung frame is then put back at the origin
                                    // without rotation, to sit under the new top card as the next
                                    // background card.
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        if(Likes == 1 || Likes == 2) {
                                            changePerson(true);
                                        }

                                        droppedFrame.setX(0);
                                        droppedFrame.setY(0);
                                        droppedFrame.setRotation(0);
                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animation) {
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animation) {
                                    }
                                });

                                Log.i(TAG, "PostChangePerson");
                            }
                            // Restarts the five-second visit countdown after every drag release,
                            // whether the card left or snapped back; the ACTION_MOVE branch
                            // cancels the running one.
                            visitTimer = new CountDownTimer(VISIT_NOTIF_MILIS, VISIT_NOTIF_MILIS - 3000) {
                                @Override
                                public void onTick(long millisUntilFinished) {
                                }

                                @Override
                                public void onFinish() {
                                    Log.d(TAG, "VisitTimer finished");
                                    SendVisitNotification();
                                }
                            }.start();

                            // Clears all gesture state so the next ACTION_DOWN starts fresh.
                            aPosX = 0;
                            aPosY = 0;
                            startX = 0;
                            startY = 0;
                            isMoving = false;
                            isSliding = false;
                            hasGesture = false;
                            Log.e(TAG, "Frame pos at end: " + frame.getX() + " " + frame.getY());
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // Any movement cancels the pending visit notification; the release
                            // above starts a new one.
                            if(visitTimer != null) {
                                visitTimer.cancel();
                            }
                            if (y_cord >= yCenter) {
                                // Rotation in degrees grows with the finger's distance from the
                                // horizontal centre: 100 px to the right gives about 3.27°, and
                                // the same distance to the left gives -3.27°. The rotation is the
                                // same above and below yCenter.
                                frame.setRotation((float) ((x_cord - screenCenter) * 0.032724923474893676));
                            }
                            else {
                                frame.setRotation((float) ((x_cord - screenCenter) * 0.032724923474893676));
                            }

                            break;
                    }
                    // While dragging the event is consumed, so the pager underneath does not also
                    // react.
                    return true;
                }
                return true;
            }
        };
        // The same listener goes on both card frames and both pagers, so a drag that starts on a
        // photo still moves the card.
        rltEvenPerson.setOnTouchListener(swipeTouch);
        rltOddPerson.setOnTouchListener(swipeTouch);
        imgPagerEven.setOnTouchListener(swipeTouch);
        imgPagerOdd.setOnTouchListener(swipeTouch);
    };

    /**
     * Pulse used for the like button: scales about its centre by 1.2 from 100 ms to 300 ms, then
     * by 0.8 from 300 ms to 500 ms. Both steps keep their end state.
     */
    private AnimationSet setCompAnimations() {
        AnimationSet animSet2 = new AnimationSet(true);
        ScaleAnimation anim3 = new ScaleAnimation(1f, 1.2f, 1f, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim3.setStartOffset(100L);
        anim3.setDuration(200L);
        anim3.setFillAfter(true);
        animSet2.addAnimation(anim3);
        ScaleAnimation anim4 = new ScaleAnimation(1f, 0.8f, 1f, 0.8f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim4.setStartOffset(300L);
        anim4.setDuration(200L);
        anim4.setFillAfter(true);
        animSet2.addAnimation(anim4);
        return animSet2;
    }

    /**
     * Pulses the focused favourite button at once and the like button 100 ms later, using the set
     * from setCompAnimations. It is called on resume and after every change of person.
     */
    public void AnimateButtons() {
        AnimationSet animSet = new AnimationSet(true);
        ScaleAnimation anim = new ScaleAnimation(1f, 1.2f, 1f, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(200L);
        anim.setFillAfter(true);
        animSet.addAnimation(anim);
        ScaleAnimation anim2 = new ScaleAnimation(1f, 0.8f, 1f, 0.8f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim2.setStartOffset(200L);
        anim2.setDuration(200L);
        anim2.setFillAfter(true);
        animSet.addAnimation(anim2);

        AnimationSet animSet2 = setCompAnimations();

        AnimationSet animSet3 = new AnimationSet(true);
        ScaleAnimation anim5 = new ScaleAnimation(1f, 1.2f, 1f, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim5.setStartOffset(200L);
        anim5.setDuration(200L);
        anim5.setFillAfter(true);
        animSet3.addAnimation(anim5);
        ScaleAnimation anim6 = new ScaleAnimation(1f, 0.8f, 1f, 0.8f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim6.setStartOffset(400L);
        anim6.setDuration(200L);
        anim6.setFillAfter(true);
        animSet3.addAnimation(anim6);

        imgBtnFollowFocused.startAnimation(animSet);
        imgBtnCompFocused.startAnimation(animSet2);

    }


    /**
     * Looks up every view of both cards and configures the title bar and its menu. It must run
     * after setContentView and before anything that uses the views or the image options.
     */
    private void Bind(){
        // Empty URIs show the blank picture and failures show the error icon. Images are cached in
        // memory and on disk and decoded as RGB_565, two bytes per pixel instead of four, with
        // EXIF orientation applied.
        options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.blank_picture)
                .showImageOnFail(R.drawable.ic_error)
                .resetViewBeforeLoading(false)
                .cacheOnDisk(true)
                .cacheInMemory(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true)
                .displayer(new SimpleBitmapDisplayer())
                .build();

        rltOddPerson = (RelativeLayout) findViewById(R.id.rltOddPerson);
        imgOddBlur = (ImageView) findViewById(R.id.imgOddBlur);
        txtDividerOdd = (ImageView) findViewById(R.id.txtDivider2);
        rltPagerOdd = (RelativeLayout) findViewById(R.id.pagerLayoutOdd);
        imgPagerOdd = (ViewPager) findViewById(R.id.imgPagerOdd);
        txtSendOdd = (TextView) findViewById(R.id.txtSendOdd);
        linBottomOdd = (LinearLayout) findViewById(R.id.linBottomOdd);
        linDistanceOdd = (LinearLayout) findViewById(R.id.linDistanceOdd);
        txtNameOdd = (TextView) findViewById(R.id.txtNameOdd);
        txtLocationOdd = (TextView) findViewById(R.id.txtLocationOdd);
        txtDescriptionOdd = (TextView) findViewById(R.id.txtDescriptionOdd);
        txtDetailsOdd = (TextView) findViewById(R.id.txtDetailsOdd);
        imgBtnFollowOdd = (ImageButton) findViewById(R.id.imgBtnFollowOdd);
        imgBtnCompOdd = (ImageButton) findViewById(R.id.imgBtnCompOdd);
        txtDistanceOdd = (TextView) findViewById(R.id.txtDistanceOdd);
        txtDistanceUnitOdd = (TextView) findViewById(R.id.txtDistanceUnitOdd);
        txtPhotosOdd = (TextView) findViewById(R.id.txtPhotosOdd);
        txtLastActionOdd = (TextView) findViewById(R.id.txtLastActionOdd);
        imgArrowOdd = (ImageView) findViewById(R.id.imgArrowOdd);

        rltEvenPerson = (RelativeLayout) findViewById(R.id.rltEvenPerson);
        imgEvenBlur = (ImageView) findViewById(R.id.imgEvenBlur);
        txtDividerEven = (ImageView) findViewById(R.id.txtDivider4);
        rltPagerEven = (RelativeLayout) findViewById(R.id.pagerLayoutEven);
        imgPagerEven = (ViewPager) findViewById(R.id.imgPagerEven);
        txtSendEven = (TextView) findViewById(R.id.txtSendEven);
        linBottomEven = (LinearLayout) findViewById(R.id.linBottomEven);
        linDistanceEven = (LinearLayout) findViewById(R.id.linDistanceEven);
        txtNameEven = (TextView) findViewById(R.id.txtNameEven);
        txtLocationEven = (TextView) findViewById(R.id.txtLocationEven);
        txtDescriptionEven = (TextView) findViewById(R.id.txtDescriptionEven);
        txtDetailsEven = (TextView) findViewById(R.id.txtDetailsEven);
        imgBtnFollowEven = (ImageButton) findViewById(R.id.imgBtnFollowEven);
        imgBtnCompEven = (ImageButton) findViewById(R.id.imgBtnCompEven);
        txtDistanceEven = (TextView) findViewById(R.id.txtDistanceEven);
        txtDistanceUnitEven = (TextView) findViewById(R.id.txtDistanceUnitEven);
        txtPhotosEven = (TextView) findViewById(R.id.txtPhotosEven);
        txtLastActionEven = (TextView) findViewById(R.id.txtLastActionEven);
        imgArrowEven = (ImageView) findViewById(R.id.imgArrowEven);

        // The active user is fetched three times for the same id. Only the gender is used: "male"
        // hides the Send text on both cards, and any other value shows it.
        Log.i(TAG, "Gender: " + Database.getInstance().getActiveUser(Settings.UserID).get_gender());
        activeUserGender = Database.getInstance().getActiveUser(Settings.UserID).get_gender();
        if(Database.getInstance().getActiveUser(Settings.UserID).get_gender().equals("male")) {
            txtSendOdd.setVisibility(View.GONE);
            txtSendEven.setVisibility(View.GONE);
        }
        else {
            txtSendOdd.setVisibility(View.VISIBLE);
            txtSendEven.setVisibility(View.VISIBLE);
        }

        mTitleBar = (TitleBar) findViewById(R.id.titleBarQuickView);
        mTitleBar.setLeftButtonText("");
        mTitleBar.setLeftButtonLeftDrawable(R.drawable.back_selector);
        mTitleBar.setRightButtonText("");
        mTitleBar.setRightButtonRightDrawable(R.drawable.ic_overflow_white);
        mTitleBar.setBadgeVisible(false);
        // The left button goes back. The right button opens a popup menu built for the focused
        // person at the moment of the tap.
        mTitleBar.setCustomClickListener(new TitleBar.ButtonClickedListener() {
            @Override
            public void onCustomClick(View view, int which) {
                if(which == TitleBar.BUTTON_LEFT) {
                    onBackPressed();
                }
                else if(which == TitleBar.BUTTON_RIGHT){
                    // PopupMenu is used only from this API level up; below it the right button
                    // does nothing.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
                        PopupMenu popupMenu = new PopupMenu(NewQuickActivity.this, mTitleBar.getRightButton());

                        MenuInflater pInflater = popupMenu.getMenuInflater();
                        // A blocked person gets the unblock menu; anyone else gets the full action
                        // menu.
                        if(focusedPerson.is_Blocked()) {
                            pInflater.inflate(R.menu.menu_user_actions_unblock, popupMenu.getMenu());
                        }
                        else {
                            pInflater.inflate(R.menu.menu_user_actions, popupMenu.getMenu());
                        }

                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                final AlertDialog.Builder aBuilder = new AlertDialog.Builder(NewQuickActivity.this);
                                switch (item.getItemId()) {
                                    case R.id.action_block:
                                        // For someone not blocked, a confirmation dialog is shown
                                        // first. Inside this branch the person is never blocked,
                                        // so the message always takes the block wording and the
                                        // past-blocked state.
                                        if(!focusedPerson.is_Blocked()) {
                                            String block_status, state;
                                            final String msg;
                                            if (focusedPerson.is_Blocked()) {
                                                block_status = getString(R.string.other_unblock).toUpperCase();
                                                state = getString(R.string.past_unblocked);
                                            } else {
                                                block_status = getString(R.string.other_block).toUpperCase();
                                                state = getString(R.string.past_blocked);
                                            }
                                            msg = getString(R.string.alert_block);
                                            aBuilder.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    BlockClicked();
                                                    // The snackbar text is assembled from the nickname,
                                                    // a report string and the state chosen above.
                                                    Helper.createSnackbar(NewQuickActivity.this, focusedPerson.get_nickname() + " " + getResources().getString(R.string.report_blocked) + " " + state, Snackbar.LENGTH_SHORT).show();
                                                }
                                            }).setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {

                                                }
                                            }).setMessage(msg + " " + block_status + " " + focusedPerson.get_nickname() + "?").create().show();
                                        }
                                        else {
                                            // Unblocking from the unblock menu needs no
                                            // confirmation.
                                            BlockClicked();
                                        }
                                        return true;
                                    case R.id.action_report:
                                        // Builds the report dialog by hand from the dialog_fb_post
                                        // layout, with its own Yes and No buttons instead of
                                        // AlertDialog buttons.
                                        final Dialog dialog = new Dialog(NewQuickActivity.this, R.style.AppDialogs);

                                        View custom = getLayoutInflater().inflate(R.layout.dialog_fb_post, null);
                                        final ListView view = (ListView) custom.findViewById(R.id.listView);
                                        TextView titleView = (TextView) custom.findViewById(R.id.dialogTitle);
                                        TextView defMessage = (TextView) custom.findViewById(R.id.dialogMessage);
                                        defMessage.setVisibility(View.VISIBLE);
                                        String msg = String.format("%s %s %s", getString(R.string.report_reason_msg), focusedPerson.get_nickname(), getString(R.string.report_reason_msg2));
                                        Log.d(TAG, "Msg: " + msg);
                                        defMessage.setText(msg);
                                        final EditText reason = (EditText) custom.findViewById(R.id.dialogMessageOwn);
                                        final Button yesBtn = (Button) custom.findViewById(R.id.yesBtn);
                                        Button noBtn = (Button) custom.findViewById(R.id.noBtn);

                                        reason.setHint("");
                                        reason.setHintTextColor(Color.GRAY);
                                        reason.setTextColor(Color.WHITE);
                                        reason.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                                        reason.addTextChangedListener(new TextWatcher() {
                                            @Override
                                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                            }

                                            @Override
                                            public void onTextChanged(CharSequence s, int start, int before, int count) {

                                            }

                                            @Override
                                            public void afterTextChanged(Editable s) {
                                                // Yes is enabled only for a reason longer than three
                                                // characters: "spam" enables it and "abc" does not.
                                                if(s.length() > 3) {
                                                    yesBtn.setEnabled(true);
                                                }
                                                else {
                                                    yesBtn.setEnabled(false);
                                                }
                                            }
                                        });
                                        String title = getResources().getString(R.string.more_report) + " " + focusedPerson.get_nickname();
                                        titleView.setText(title);
                                        // Starts disabled, since the field is empty until the
                                        // watcher above runs.
                                        yesBtn.setEnabled(false);
                                        View.OnClickListener clickHandler= new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                if(v == yesBtn) {
                                                    ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                                                    params.add(new BasicNameValuePair("user_id", Integer.toString(Settings.UserID)));
                                                    params.add(new BasicNameValuePair("other_user_id", Integer.toString(focusedPerson.get_userID())));
                                                    params.add(new BasicNameValuePair("reason", reason.getText().toString()));
                                                    // Request code 101 has no branch in asyncResponse,
                                                    // so the reply only passes the null and cancelled
                                                    // checks. The success snackbar is shown without
                                                    // waiting for it.
                                                    AsyncRequest post = new AsyncRequest(NewQuickActivity.this, "POST", params, 101);
                                                    post.execute(Globals.APP_URL + "?lang=en&action=report");
                                                    Helper.createSnackbar(NewQuickActivity.this, getString(R.string.report_ok), Snackbar.LENGTH_SHORT).show();
                                                    dialog.dismiss();
                                                }
                                                else if(v == noBtn) {
                                                    dialog.dismiss();
                                                }
                                            }
                                        };
                                        yesBtn.setOnClickListener(clickHandler);
                                        noBtn.setOnClickListener(clickHandler);

                                        dialog.setContentView(custom);
                                        dialog.show();
                                        return true;
                                    default:
                                        return false;
                                }
                            }
                        });

                        popupMenu.show();
                    }
                }
            }
        });

        // The Send text on either card opens a chat with whoever is focused at tap time.
        txtSendEven.setOnClickListener(btnOpenChatListener);
        txtSendOdd.setOnClickListener(btnOpenChatListener);


    }

    /**
     * A field initialiser, so the listener already exists when Bind runs in onCreate and attaches
     * it.
     */
    View.OnClickListener btnOpenChatListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            OpenChat(null);
        }
    };

    /**
     * Moves to the next or the previous person and swaps which card is on top. The new top card
     * was already filled by SetDataNextPerson while it was the background, so normally only the
     * new background is refreshed. When the index wraps from the end to 0, firstTime is set and
     * the top card is filled again as well.
     */
    private void changePerson(boolean next) {
        Log.i(TAG, "changePerson started");
        boolean firstTime = false;
        if(next) {
            mCurrentIndex++;
        } else {
            mCurrentIndex--;
        }
        Log.i(TAG, "currentIndex: " + mCurrentIndex + " listPersons: " + listPersons.size());
        // For a list of 4, moving on from index 3 gives 4, which wraps to 0 and forces a full
        // refill. Moving back from 0 gives -1, which becomes 3.
        if(mCurrentIndex == listPersons.size()) {
            mCurrentIndex = 0;
            ChangeFocusedPerson(ODD_PERSON);
            firstTime=true;
        }
        else if(mCurrentIndex < 0) {
            mCurrentIndex = listPersons.size() - 1;
        }
        NearbyPerson person = listPersons.get(mCurrentIndex);
        // The same parity rule as onCreate: the new person goes into the slot of its parity, and
        // that slot becomes the focused one.
        if (!isOdd(mCurrentIndex)) {
            evenPerson =  person;
            Log.i(TAG, "Current index: " + mCurrentIndex + " isEVEN: " + !isOdd(mCurrentIndex) + " Name: " + evenPerson.get_nickname());
            ChangeFocusedPerson(EVEN_PERSON);
        } else { oddPerson = person;
            Log.i(TAG, "Current index: " + mCurrentIndex + " isODD: " + isOdd(mCurrentIndex) + " Name: " + oddPerson.get_nickname());
            ChangeFocusedPerson(ODD_PERSON);
        }

        // The photo links preloaded for the background card now belong to the card on top, so they
        // carry over instead of being rebuilt.
        mFocusedLinks = mBgLinks;
        if(mFocusedLinks == null || mFocusedLinks.size() == 0) {
            // With no photos the title bar turns solid black; otherwise it is transparent with a
            // shadow over the photo.
            mTitleBar.setBackgroundColor(Color.BLACK);
        } else {
            mTitleBar.setBackgroundColor(Color.TRANSPARENT);
            mTitleBar.setShadowVisible(true);
        }
        // Re-registers the shared listener on all four views; the new instance reads the freshly
        // swapped aliases.
        SetTouchListener();
        rltFocusedPerson.bringToFront();
        if(focusedPerson.get_profilePhotoLarge() == null || focusedPerson.get_profilePhotoLarge().equals("")) {
            mTitleBar.setBackgroundColor(Color.BLACK);
        }
        mTitleBar.setTitle(String.format("%s, %s", focusedPerson.get_nickname(), focusedPerson.get_age()));
        mTitleBar.bringToFront();
        // A cancelled AsyncTask reports through onCancelled instead of onPostExecute, so a blur
        // still running for the previous background person never reaches the view.
        if(blurAsync != null) {
            blurAsync.cancel(true);
        }
        SetData(firstTime);
        AnimateButtons();
    }

    /**
     * Builds the photo URL list for the focused or the background card. photos is a "|"-separated
     * list of file names stored in the same folder as the large profile photo. For example, a
     * large photo "a/b/big.jpg" with "p1.jpg|p2.jpg" gives [a/b/big.jpg, a/b/p1.jpg, a/b/p2.jpg]
     * and the counter "1/3". A missing large photo leaves an empty list for the focused card and
     * null for the background card.
     */
    private void getPersonImages(String photos, boolean isFocused) {
        if(isFocused)
        {
            mFocusedLinks = new ArrayList<>();
            if(focusedPerson.get_profilePhotoLarge() == null || focusedPerson.get_profilePhotoLarge().equals(""))
                return;
            String[] tmp = focusedPerson.get_profilePhotoLarge().split("/");
            List<String> newArray = new ArrayList<>(Arrays.asList(tmp));
            // Drops the file name and joins the remaining segments, each followed by "/", giving
            // the folder prefix for every listed photo.
            newArray.remove(newArray.size() - 1);
            String finalLink = "";
            for (int i = 0; i < newArray.size(); i++) {
                String adding = newArray.get(i);
                adding = adding + "/";
                finalLink += adding;
            }
            // The large photo leads the list only when its URL is longer than eight characters.
            if(focusedPerson.get_profilePhotoLarge().length() > 8) {
                mFocusedLinks.add(focusedPerson.get_profilePhotoLarge());
            }
            String[] items = photos.split("\\|");
            for (String item : items) {
                String endLink = finalLink;
                endLink += item;
                // Skips duplicates, so the large photo also listed in photos is counted only once.
                if(!mFocusedLinks.contains(endLink)) {
                    mFocusedLinks.add(endLink);
                }
            }
            // The photo count stored on the person is the size of the deduplicated list, and the
            // pager counter uses it. With fewer than two photos the counter is hidden; nothing
            // here shows it again.
            focusedPerson.set_numOfPhotos(mFocusedLinks.size());
            int photoCount = focusedPerson.get_numOfPhotos();
            if(photoCount < 2) {
                txtPhotosFocused.setVisibility(View.INVISIBLE);
            }
            txtPhotosFocused.setText("1/" + photoCount);
        }
        else {
            // Same construction for the background person, except that a missing large photo sets
            // mBgLinks to null. changePerson and SetDataNextPerson both check for null.
            mBgLinks = new ArrayList<>();
            if(bgPerson.get_profilePhotoLarge() == null || bgPerson.get_profilePhotoLarge().equals("")){
                mBgLinks = null;
                return;
            }
            String[] tmp = bgPerson.get_profilePhotoLarge().split("/");
            List<String> newArray = new ArrayList<>(Arrays.asList(tmp));
            newArray.remove(newArray.size() - 1);
            String finalLink = "";
            for (int i = 0; i < newArray.size(); i++) {
                String adding = newArray.get(i);
                adding = adding + "/";
                finalLink += adding;
            }
            if(bgPerson.get_profilePhotoLarge().length() > 8) {
                mBgLinks.add(bgPerson.get_profilePhotoLarge());
            }
            String[] items = photos.split("\\|");
            for (String item : items) {
                String endLink = finalLink;
                endLink += item;
                if(!mBgLinks.contains(endLink)) {
                    mBgLinks.add(endLink);
                }
            }
            bgPerson.set_numOfPhotos(mBgLinks.size());
            int photoCount = bgPerson.get_numOfPhotos();
            if(photoCount < 2) {
                txtPhotosBg.setVisibility(View.INVISIBLE);
            }
            txtPhotosBg.setText("1/" + photoCount);
        }
    }
    /**
     * With firstTime false only the background card is refreshed. With true the focused card is
     * filled from focusedPerson as well. runOnUiThread runs the runnable at once when already on
     * the UI thread, so the background card is filled before the focused one.
     */
    private void SetData(boolean firstTime) {
        Runnable nextRun = new Runnable() {
            @Override
            public void run() {
                SetDataNextPerson();
            }
        };
        if(firstTime) {
            runOnUiThread(nextRun);
            final String personImages = focusedPerson.get_photos();
            // A null, empty or literal "false" photos value counts as no photos and takes the
            // blank-picture branch.
            if (personImages != null && !personImages.equals("") && !personImages.equals("false")) {
                getPersonImages(personImages, true);
                if (mFocusedLinks.size() > 0) {

                    String[] urls = new String[mFocusedLinks.size()];
                    urls = mFocusedLinks.toArray(urls);
                    final String[] imgUrls = urls;
                    int counter = 0;
                    int selImg = 0;
                    // Searches for the photo whose last path segment equals mFocusedImage and
                    // opens the pager on it, updating the counter to, say, "3/5". If nothing
                    // matches, the first page is used.
                    if(mFocusedImage != null && !mFocusedImage.equals("")) {
                        for (String imageUrl : mFocusedLinks) {
                            String[] tmp = imageUrl.split("/");
                            String splitted = tmp[tmp.length - 1];
                            if (mFocusedImage.equals(splitted)) {
                                selImg = counter;
                                txtPhotosFocused.setText(String.format("%d/%d", selImg + 1, focusedPerson.get_numOfPhotos()));
                                break;
                            }
                            counter++;
                        }
                    }

                    // Builds the blurred backdrop for the focused card off the UI thread. The
                    // first URL is loaded synchronously, scaled to 300×300 and blurred with radius
                    // 30. A failed load returns null and the backdrop is left as it was.
                    new AsyncTask()  {

                        Bitmap bluredBmp;

                        @Override
                        protected Object doInBackground(Object[] params) {
                            // The URL array was passed as Object[], but it is the same String[] at
                            // run time, so the cast back succeeds.
                            String url = ((String[])params)[0];
                            Log.i(TAG, "URL blur: " + url);
                            Bitmap loaded = mImageLoader.loadImageSync(url);
                            bluredBmp = loaded == null ? null : GraphicsUtils.fastblur(Bitmap.createScaledBitmap(loaded, 300, 300, true), 30);
                            Log.e(TAG, "FuturePicLoader blur done");
                            return bluredBmp;
                        }

                        @Override
                        protected void onPostExecute(Object o) {
                            super.onPostExecute(o);
                            final Bitmap bmp = (Bitmap) o;
                            if(bmp != null) {
                                // Cross-fades the backdrop: down to 0.3 alpha over 200 ms, swap
                                // the bitmap, then back to full over 200 ms. The imgFocusedBlur
                                // alias is read when the fade ends, so it targets whichever card
                                // is focused then.
                                imgFocusedBlur.animate().alpha(0.3f).setDuration(200).setListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        Log.i(TAG, "imgFocusedBlur id: " + imgFocusedBlur.getResources().getResourceName(imgFocusedBlur.getId()));
                                        imgFocusedBlur.setImageBitmap(bmp);
                                        imgFocusedBlur.animate().alpha(1).setDuration(200).setListener(new Animator.AnimatorListener() {
                                            @Override
                                            public void onAnimationStart(Animator animation) {
                                                Log.i(TAG, "ANIMATION START");
                                            }

                                            @Override
                                            public void onAnimationEnd(Animator animation) {
                                                Log.i(TAG, "ANIMATION END");
                                            }

                                            @Override
                                            public void onAnimationCancel(Animator animation) {

                                            }

                                            @Override
                                            public void onAnimationRepeat(Animator animation) {

                                            }
                                        });
                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animation) {

                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animation) {

                                    }
                                });
                            }
                        }
                    }.execute((Object[]) imgUrls);


                    // One pager page per URL, opened on the page picked above. The counter shows
                    // the 1-based page, so page index 1 reads "2/5".
                    imgPagerFocused.setAdapter(new ImagePagerAdapter(urls));
                    imgPagerFocused.setCurrentItem(selImg);
                    imgPagerFocused.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                        @Override
                        public void onPageScrolled(int i, float v, int i2) {

                        }

                        @Override
                        public void onPageSelected(int i) {
                            int curr = i + 1;
                            txtPhotosFocused.setText(curr + "/" + focusedPerson.get_numOfPhotos());
                        }

                        @Override
                        public void onPageScrollStateChanged(int i) {

                        }
                    });

                } else {
                    // A photos value that yields no links shows one blank page and the counter
                    // "0".
                    imgPagerFocused.setAdapter(new ImageAdapter(this, new int[]{R.drawable.blank_picture}));
                    txtPhotosFocused.setText("0");
                }

                // With photos, the title bar and the bottom strip are transparent over a black
                // pager; without them both are black.
                imgPagerFocused.setBackgroundColor(Color.BLACK);
                mTitleBar.setBackgroundColor(Color.TRANSPARENT);
                linBottomFocused.setBackgroundColor(Color.TRANSPARENT);
                mTitleBar.setShadowVisible(true);
            }
            else
            {
                int[] GalImages = new int[]{R.drawable.blank_picture};
                ImageAdapter adapter = new ImageAdapter(this, GalImages);
                imgPagerFocused.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                mTitleBar.setBackgroundColor(Color.BLACK);
                imgPagerFocused.setBackgroundColor(Color.BLACK);
                linBottomFocused.setBackgroundColor(Color.BLACK);
                txtPhotosFocused.setText("0");
            }
            // Shows the Send text when likeType is "2" or the signed-in user is not male. This
            // branch only makes it visible and never hides it again.
            if((focusedPerson.get_likeType() != null && focusedPerson.get_likeType().equalsIgnoreCase("2")) || !activeUserGender.equals("male"))
                txtSendFocused.setVisibility(View.VISIBLE);

            mTitleBar.setTitle(String.format("%s, %s", focusedPerson.get_nickname(), focusedPerson.get_age()));
            txtNameFocused.setText(String.format("%s, %s", focusedPerson.get_nickname(), focusedPerson.get_age()));
            if(focusedPerson.get_city() != null && !focusedPerson.get_city().equals(""))
            {
                txtLocationFocused.setText(focusedPerson.get_city());
                txtLocationFocused.setVisibility(View.VISIBLE);
            }
            else
            {
                txtLocationFocused.setText("");
                txtLocationFocused.setVisibility(View.GONE);
            }

            // Last action set
            if(focusedPerson.get_lastAction() != null && !focusedPerson.get_lastAction().equals("")) {
                // lastAction holds epoch seconds and is multiplied by 1000 to give milliseconds.
                // The date text computed here is kept only when none of the relative cases below
                // applies, which means 31 days or more.
                String lastAction = lastActionFormat.format(Long.parseLong(focusedPerson.get_lastAction()) * 1000);
                long la = Long.parseLong(focusedPerson.get_lastAction()) * 1000;
                long resultMilis = System.currentTimeMillis() - la;
                // Anything under 60 s, including a timestamp in the future, shows the "now" text.
                if(resultMilis<60*1000) {
                    lastAction = getString(R.string.last_action_now);
                } else {
                    long days = TimeUnit.MILLISECONDS.toDays(resultMilis);
                    String lang = Settings.GetLang();
                    // Picks the largest fitting unit: 3 days gives "3 " plus the days text, 5
                    // hours gives "5 " plus the hours text, and 20 minutes gives "20 " plus the
                    // minutes text. For "es" and "cat" the number is placed between the first two
                    // space-separated words of the resource instead of before it, so those
                    // resources need at least two words.
                    if (days > 0 && days < 31 ) {
                        Log.i(TAG, "Days: " + days);
                        if(days == 1) {
                            if(lang.equals("es") || lang.equals("cat")) {
                                lastAction = String.format("%s %s %s", getString(R.string.day_ago).split(" ")[0], String.valueOf(days), getString(R.string.day_ago).split(" ")[1]);
                            } else {
                                lastAction = String.format("%s %s", String.valueOf(days), getString(R.string.day_ago));
                            }
                        } else {
                            if(lang.equals("es") || lang.equals("cat")) {
                                lastAction = String.format("%s %s %s", getString(R.string.days_ago).split(" ")[0], String.valueOf(days), getString(R.string.days_ago).split(" ")[1]);
                            } else {
                                lastAction = String.format("%s %s", String.valueOf(days), getString(R.string.days_ago));
                            }
                        }
                    }
                    else if (days < 1) {
                        long hrs = TimeUnit.MILLISECONDS.toHours(resultMilis);
                        Log.i(TAG, "Hours: " + hrs);
                        if(hrs >= 1) {
                            if(lang.equals("es") || lang.equals("cat")) {
                                lastAction = String.format("%s %s %s", getString(R.string.hour_ago).split(" ")[0], String.valueOf(hrs), getString(R.string.hour_ago).split(" ")[1]);
                            } else {
                                lastAction = String.format("%s %s", String.valueOf(hrs), getString(R.string.hour_ago));
                            }

                        }
                        else {
                            long mins = TimeUnit.MILLISECONDS.toMinutes(resultMilis);
                            Log.i(TAG, "Minutes: " + mins);
                            if(mins > 0) {
                                if(lang.equals("es") || lang.equals("cat")) {
                                    lastAction = String.format("%s %s %s", getString(R.string.minutes_ago).split(" ")[0], String.valueOf(mins), getString(R.string.minutes_ago).split(" ")[1]);
                                } else {
                                    lastAction = String.format("%s %s", String.valueOf(mins), getString(R.string.minutes_ago));
                                }
                            }
                            else {
                                lastAction = String.format("%s", getString(R.string.last_action_now));
                            }
                        }

                    }
                }
                txtLastActionFocused.setText(lastAction);
            }

            // An empty or missing details value shows the placeholder string instead.
            if(focusedPerson.get_details() != null && !focusedPerson.get_details().equalsIgnoreCase("")) {
                txtDetailsFocused.setText(focusedPerson.get_details());
            }
            else {
                txtDetailsFocused.setText(getString(R.string.description_empty));
            }

            Log.i(TAG, String.format("Focused User: %s Details: %s Description: %s", focusedPerson.get_name(), focusedPerson.get_details(), focusedPerson.get_description()));


            if(focusedPerson.get_description() != null && !focusedPerson.get_description().equals("")) {
                txtDescriptionFocused.setText(focusedPerson.get_description());
                imgArrowFocused.setVisibility(View.GONE);
            }
            else {
                // With no description, the arrow shows only when likeType is null or "false".
                imgArrowFocused.setVisibility(focusedPerson.get_likeType() != null && !focusedPerson.get_likeType().equals("false") ? View.GONE : View.VISIBLE);
                String text = getString(R.string.descr_empty);

                txtDescriptionFocused.setText(text);
            }

            txtDistanceFocused.setText(focusedPerson.get_distance_string());
            txtDistanceUnitFocused.setText(Settings.GetMetricUnit(this));

            // Icons are set from the current flags, so a card refilled after a toggle shows the
            // state that was written locally.
            if(focusedPerson.is_Favourite()) {
                imgBtnFollowFocused.setImageResource(R.drawable.ic_follow_big);
            } else {
                imgBtnFollowFocused.setImageResource(R.drawable.ic_follow_big_empty);
            }
            if(focusedPerson.is_Liked()) {
                imgBtnCompFocused.setImageResource(R.drawable.btn_wink_focused);
            } else {
                imgBtnCompFocused.setImageResource(R.drawable.btn_wink);
            }
            Log.i(TAG, "Like type focused: " + focusedPerson.get_likeType());
            // The background of the distance badge shows online or offline status.
            if(focusedPerson.is_Online()) {
                linDistanceFocused.setBackgroundResource(R.drawable.shape_online_big);
            } else {
                linDistanceFocused.setBackgroundResource(R.drawable.shape_offline_big);
            }
        }
        else {
            runOnUiThread(nextRun);
        }

    }

    /**
     * Fills the background card with the person after mCurrentIndex, wrapping from the last person
     * to index 0, so the card is ready when the top card is flung away. With a single person the
     * background card shows that same person.
     */
    private void SetDataNextPerson() {
        int nxt = mCurrentIndex + 1;
        if(nxt >= listPersons.size()) {
            nxt = 0;
        }
        bgPerson = listPersons.get(nxt);
        if(bgPerson != null) {
            String personImages = bgPerson.get_photos();

            if (personImages != null && !personImages.equals("") && !personImages.equals("false")) {
                getPersonImages(personImages, false);
                if (mBgLinks != null && mBgLinks.size() > 0) {
                    String[] urls = new String[mBgLinks.size()];
                    urls = mBgLinks.toArray(urls);
                    final String[] imgUrls = urls;
                    int selImg = 0;

                    // The blur runs on the serial executor and is started from a posted runnable,
                    // so it begins after the current UI message finishes. Its handle goes into
                    // blurAsync so changePerson can cancel it.
                    Runnable loadBlur = new Runnable() {
                        @Override
                        public void run() {
                            blurAsync = new AsyncTask() {

                                @Override
                                protected Object doInBackground(Object[] params) {
                                    // bgPerson is read when the task runs, not when it was
                                    // created.
                                    Log.i(TAG, "Img PRELOAD URL: " + bgPerson.get_profilePhotoLarge());
                                    Bitmap nextImg = mImageLoader.loadImageSync(bgPerson.get_profilePhotoLarge());
                                    if (nextImg == null)
                                        return null;
                                    Log.i(TAG, "Img POSTLOAD, SCALING");
                                    Bitmap scaledNext = Bitmap.createScaledBitmap(nextImg, 300, 300, true);

                                    Log.i(TAG, "Img POSTSCALE, BLURING");
                                    while (scaledNext == null){
                                        Log.i(TAG, "nextImg = null");
                                    }
                                    bgBlurBitmap = GraphicsUtils.fastblur(scaledNext, 30);
                                    Log.i(TAG, "Img POSTBLUR");
                                    return bgBlurBitmap;
                                }

                                @Override
                                protected void onPostExecute(Object result) {
                                    Bitmap img = (Bitmap) result;
                                    Log.i(TAG, "imgBgBlur id: " + imgBgBlur.getResources().getResourceName(imgBgBlur.getId()));
                                    // Hands the blurred bitmap to Helper for the view behind the
                                    // imgBgBlur alias at that moment. A failed load passes null.
                                    Helper.ChangeImageBitmap(NewQuickActivity.this, imgBgBlur, img);

                                }
                            };
                            blurAsync.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Object[]) imgUrls);
                        }
                    };
                    Log.i(TAG, "Handler start");
                    Handler handler = new Handler();
                    handler.postDelayed(loadBlur, 0);
                    Log.i(TAG, "Handler end");


                    // The background pager gets its pages now, so swiping works at once after the
                    // card comes to the top.
                    imgPagerBg.setAdapter(new ImagePagerAdapter(urls));
                    imgPagerBg.setCurrentItem(selImg);
                    // The counter is written through the Focused aliases, which are read at call
                    // time. Pages are turned only on the card in front, and by then changePerson
                    // has pointed those aliases at this card, so the counter is this card's own.
                    imgPagerBg.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                        @Override
                        public void onPageScrolled(int i, float v, int i2) {

                        }

                        @Override
                        public void onPageSelected(int i) {
                            int curr = i + 1;
                            txtPhotosFocused.setText(curr + "/" + focusedPerson.get_numOfPhotos());
                        }

                        @Override
                        public void onPageScrollStateChanged(int i) {

                        }
                    });

                } else {
                    // A photos value that yields no links shows one blank page.
                    imgPagerBg.setAdapter(new ImageAdapter(this, new int[]{R.drawable.blank_picture}));
                }

                imgPagerBg.setBackgroundColor(Color.BLACK);
                linBottomBg.setBackgroundColor(Color.TRANSPARENT);
                linBottomBg.setBackgroundResource(R.drawable.gradient_black_180);
            }
            else
            {
                int[] GalImages = new int[]{R.drawable.blank_picture};
                ImageAdapter adapter = new ImageAdapter(this, GalImages);
                imgPagerBg.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                imgPagerBg.setBackgroundColor(Color.BLACK);
                linBottomBg.setBackgroundColor(Color.BLACK);
                txtPhotosBg.setText("0");
            }
            // Unlike the focused card, this path also hides the Send text, because the background
            // layout may still carry the previous person's visibility.
            if((bgPerson.get_likeType() != null && bgPerson.get_likeType().equalsIgnoreCase("2")) || !activeUserGender.equals("male"))
                txtSendBg.setVisibility(View.VISIBLE);
            else
                txtSendBg.setVisibility(View.GONE);

            txtNameBg.setText(bgPerson.get_nickname() + ", " + bgPerson.get_age());
            String city = bgPerson.get_city();
            String country = bgPerson.get_country();
            if(city != null && !city.equals("")) {
                txtLocationBg.setText(city);
                txtLocationBg.setVisibility(View.VISIBLE);
            }
            else {
                txtLocationBg.setText("");
                txtLocationBg.setVisibility(View.GONE);
            }

            // Last action set
            if(bgPerson.get_lastAction() != null && !bgPerson.get_lastAction().equals("")) {
                String lastAction = lastActionFormat.format(Long.parseLong(bgPerson.get_lastAction()) * 1000);
                long la = Long.parseLong(bgPerson.get_lastAction()) * 1000;
                long resultMilis = System.currentTimeMillis() - la;
                if(resultMilis<60*1000) {
                    lastAction = getString(R.string.last_action_now);
                } else {
                    long days = TimeUnit.MILLISECONDS.toDays(resultMilis);
                    String lang = Settings.GetLang();
                    if (days > 0 && days < 31 ) {
                        Log.i(TAG, "Days: " + days);
                        if(days == 1) {
                            if(lang.equals("es") || lang.equals("cat")) {
                                lastAction = String.format("%s %s %s", getString(R.string.day_ago).split(" ")[0], String.valueOf(days), getString(R.string.day_ago).split(" ")[1]);
                            } else {
                                lastAction = String.format("%s %s", String.valueOf(days), getString(R.string.day_ago));
                            }
                        } else {
                            if(lang.equals("es") || lang.equals("cat")) {
                                lastAction = String.format("%s %s %s", getString(R.string.days_ago).split(" ")[0], String.valueOf(days), getString(R.string.days_ago).split(" ")[1]);
                            } else {
                                lastAction = String.format("%s %s", String.valueOf(days), getString(R.string.days_ago));
                            }
                        }
                    }
                    else if (days < 1) {
                        long hrs = TimeUnit.MILLISECONDS.toHours(resultMilis);
                        Log.i(TAG, "Hours: " + hrs);
                        if(hrs >= 1) {
                            if(lang.equals("es") || lang.equals("cat")) {
                                lastAction = String.format("%s %s %s", getString(R.string.hour_ago).split(" ")[0], String.valueOf(hrs), getString(R.string.hour_ago).split(" ")[1]);
                            } else {
                                lastAction = String.format("%s %s", String.valueOf(hrs), getString(R.string.hour_ago));
                            }

                        }
                        else {
                            long mins = TimeUnit.MILLISECONDS.toMinutes(resultMilis);
                            Log.i(TAG, "Minutes: " + mins);
                            if(mins > 0) {
                                if(lang.equals("es") || lang.equals("cat")) {
                                    lastAction = String.format("%s %s %s", getString(R.string.minutes_ago).split(" ")[0], String.valueOf(mins), getString(R.string.minutes_ago).split(" ")[1]);
                                } else {
                                    lastAction = String.format("%s %s", String.valueOf(mins), getString(R.string.minutes_ago));
                                }
                            }
                            else {
                            lastAction = String.format("%s", getString(R.string.last_action_now));
                            }
                        }

                    }
                }
                txtLastActionBg.setText(lastAction);
            }

            if(bgPerson.get_details() != null && !bgPerson.get_details().equals("")) {
                txtDetailsBg.setText(bgPerson.get_details());
            }
            else {
                txtDetailsBg.setText(getString(R.string.description_empty));
            }

            Log.i(TAG, String.format("BG User: %s Details: %s Description: %s", bgPerson.get_name(), bgPerson.get_details(), bgPerson.get_description()));


            if(bgPerson.get_description() != null && !bgPerson.get_description().equals("")) {
                txtDescriptionBg.setText(bgPerson.get_description());
                imgArrowBg.setVisibility(View.GONE);
            }
            else {
                imgArrowBg.setVisibility(bgPerson.get_likeType() != null && !bgPerson.get_likeType().equals("false") ? View.GONE : View.VISIBLE);
                String text = getString(R.string.descr_empty);
                txtDescriptionBg.setText(text);
            }

            // Overrides the counter set in getPersonImages with a count of the "|"-separated
            // names: "a|b|c" shows "1/3". A null photos value hides the counter.
            if(bgPerson.get_photos() != null) {
                txtPhotosBg.setText(String.format("1/%s", bgPerson.get_photos().split("\\|").length));
                txtPhotosBg.setVisibility(View.VISIBLE);
            } else {
                txtPhotosBg.setVisibility(View.GONE);
            }

            txtDistanceBg.setText(bgPerson.get_distance_string());
            txtDistanceUnitBg.setText(Settings.GetMetricUnit(this));

            if(bgPerson.is_Online()) {
                linDistanceBg.setBackgroundResource(R.drawable.shape_online_big);
            } else {
                linDistanceBg.setBackgroundResource(R.drawable.shape_offline_big);
            }

            if(bgPerson.is_Favourite()) {
                imgBtnFollowBg.setImageResource(R.drawable.ic_follow_big);

            } else {
                imgBtnFollowBg.setImageResource(R.drawable.ic_follow_big_empty);
            }
            if(bgPerson.is_Liked()) {
                imgBtnCompBg.setImageResource(R.drawable.btn_wink_focused);
            } else {
                imgBtnCompBg.setImageResource(R.drawable.btn_wink);
            }
            Log.i(TAG, "Like type bg: " + bgPerson.get_likeType());
        }
    }

    /**
     * Asks the server for the full profile of the focused person; the reply arrives in
     * asyncResponse as GET_SINGLE_DATA, which rebuilds the person and calls SetData.
     */
    private void SetDataSingle() {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("user_id", Integer.toString(Settings.UserID)));
        params.add(new BasicNameValuePair("other_user_id", Integer.toString(focusedPerson.get_userID())));
        AsyncRequest post = new AsyncRequest(this, "POST", params, GET_SINGLE_DATA);
        post.execute(Globals.APP_URL + "?lang=en&action=get_user_info");
    }

    /**
     * Receives every reply started with this activity as listener. A null response is ignored and
     * "response_cancelled" shows the no-connection alert. Otherwise the request code picks the
     * handler, and codes with no branch are dropped.
     */
    @Override
    public void asyncResponse(String response, int type) throws JSONException {
        Log.d(TAG, "Resp type: " + type + " Response: " + response);
        if(response != null) {
            if(response.equals("response_cancelled")) {
                Helper.AlertNoConnection(this).show();
                Log.i(TAG, "Response canceled");
            }
            else {
                if(type == LIKE) {
                    // "0" means the like was refused, and the dialog offers the premium screen.
                    // Any other reply records the like: likeType goes from "false" to "1", any
                    // other value becomes "2", and the icon and sent dialog follow.
                    if(response.equals("0")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppDialogs);
                        builder.setMessage(getResources().getString(R.string.in_app_alert_title)).setTitle(R.string.limit_reached)
                                .setPositiveButton(R.string.become_premium, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        startActivity(new Intent(NewQuickActivity.this, PremiumActivity.class));
                                    }
                                })
                                .setNegativeButton(R.string.string_picker_dialog_cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });
                        builder.create().show();
                    } else {
                        focusedPerson.set_likeTime(Helper.GetTimestamp());
                        if(focusedPerson.get_likeType().equals("false"))
                            focusedPerson.set_likeType("1");
                        else
                            focusedPerson.set_likeType("2");
                        imgBtnCompFocused.setImageResource(R.drawable.btn_wink_focused);

                        ShowWinkSentDialog();
                    }

                }
                else if(type == FAVORITE || type == UNFAVORITE)
                {
                    // nothing to update
                }
                else if(type == UNLIKE) {
                    // The server confirmed the unlike, so both like fields return to the "false"
                    // marker that SetData and LikeClicked test.
                    focusedPerson.set_likeTime("false");
                    focusedPerson.set_likeType("false");
                }
                else if(type == GET_SINGLE_DATA)
                {
                Log.i(TAG, "Response: " + response);
                // Profile fields are read from the object under key "0", while photo path,
                // distance, relation times, online status, photos and details are read from the
                // top level. getString throws JSONException on any missing required key, and only
                // height, weight, photos and details are optional.
                JSONObject jsonObject = new JSONObject(response);
                JSONObject jsonItemObject = jsonObject.getJSONObject("0");
                Helper.Log("RESPONSE FROM NEWS QUICKVIEW: " + response);

                oddPerson = new NearbyPerson();
                String name = jsonItemObject.getString("first_name") + " " + jsonItemObject.getString("last_name");
                oddPerson.set_userID(jsonItemObject.getInt("user_id"));
                oddPerson.set_name(name);
                oddPerson.set_nickname(jsonItemObject.getString("nickname"));
                oddPerson.set_profilePhoto(jsonItemObject.getString("profile_photo"));
                oddPerson.set_age(jsonItemObject.getString("age"));
                oddPerson.set_country(jsonItemObject.getString("country"));
                oddPerson.set_region(jsonItemObject.getString("region"));
                oddPerson.set_city(jsonItemObject.getString("city"));
                oddPerson.set_profilePhotoLarge(jsonObject.getString("profile_photo_path"));
                oddPerson.set_distance(jsonObject.getString("distance"));
                oddPerson.set_favTime(jsonObject.getString("fav_time"));
                oddPerson.set_likeTime(jsonObject.getString("like_time"));
                oddPerson.set_likeType(jsonObject.getString("like_type"));
                oddPerson.set_blockTime(jsonObject.getString("block_time"));
                oddPerson.set_Online(jsonObject.getBoolean("online"));
                oddPerson.set_description(jsonItemObject.getString("description"));
                oddPerson.set_lastAction(jsonItemObject.getString("last_action"));
                if(jsonItemObject.has("height"))
                    oddPerson.set_height(jsonItemObject.getString("height"));
                if(jsonItemObject.has("weight"))
                    oddPerson.set_weight(jsonItemObject.getString("weight"));
                if(jsonObject.has("photos"))
                    oddPerson.set_photos(jsonObject.getString("photos"));
                if(jsonObject.has("details"))
                    oddPerson.set_details(jsonObject.getString("details"));

                // The new person replaces oddPerson and focusedPerson. The odd views were aliased
                // as focused in onCreate, so SetData(true) writes into the odd card.
                focusedPerson = oddPerson;

                SetData(true);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Replays the button pulse each time the screen returns to the foreground.
        AnimateButtons();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate.
        unregisterReceiver(mReceiver);
    }

    @Override
    protected void onStop() {
        // Sends the refresh only if a favourite, like or block was sent while this screen was
        // open, and before super.onStop.
        if(mRefreshNearby) {
            // Send intent
            Intent i = new Intent("si.peltatra.feelink.refreshNearby");
            Bundle extras = new Bundle();
            extras.putString("action", "refreshNearby");
            i.putExtras(extras);
            sendBroadcast(i);
        }
        super.onStop();
    }

    /**
     * Pager pages that load photos from URLs through the shared ImageLoader and options. Each page
     * inflates item_pager_image with its spinner hidden. A failed load shows a toast naming the
     * failure type. saveState returns null, so no page state is kept.
     */
    private class ImagePagerAdapter extends PagerAdapter {

        private String[] images;
        private LayoutInflater inflater;

        ImagePagerAdapter(String[] images) {
            this.images = images;
            inflater = getLayoutInflater();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page view that instantiateItem returned, as PagerAdapter requires.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return images.length;
        }

        @Override
        public Object instantiateItem(ViewGroup view, int position) {
            View imageLayout = inflater.inflate(R.layout.item_pager_image, view, false);
            assert imageLayout != null;
            final ImageView imageView = (ImageView) imageLayout.findViewById(R.id.item_pager_image);
            final ProgressBar spinner = (ProgressBar) imageLayout.findViewById(R.id.item_pager_loading);
            spinner.setVisibility(View.GONE);
            mImageLoader.displayImage(images[position], imageView, options, new SimpleImageLoadingListener() {

                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // Failure types without a case leave message null, and that null goes to the
                    // toast helper.
                    String message = null;
                    switch (failReason.getType()) {
                        case IO_ERROR:
                            message = "Output error";
                            break;
                        case DECODING_ERROR:
                            message = "Image can't be decoded";
                            break;
                        case NETWORK_DENIED:
                            message = "Downloads are denied";
                            break;
                        case OUT_OF_MEMORY:
                            message = "Out Of Memory error";
                            break;
                        case UNKNOWN:
                            message = "Unknown error";
                            break;
                    }
                    Helper.ShowToastMessage(NewQuickActivity.this, message);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                }
            });
            // Each page is added at index 0 of the container and returned as its own key, which
            // isViewFromObject relies on.
            view.addView(imageLayout, 0);
            return imageLayout;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            return null;
        }
    }

    /**
     * Pager that shows drawable resources instead of URLs, used for the single blank picture when
     * a person has no photos. Each page is a padded ImageView scaled to fit inside, and the view
     * itself is the page key.
     */
    public class ImageAdapter extends PagerAdapter {
        int[] GalImages ;
        Context context;

        ImageAdapter(Context context, int[] GalImages) {
            this.context = context;
            this.GalImages = GalImages ;
        }
        @Override
        public int getCount() {
            return GalImages.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            ImageView imageView = new ImageView(context);
            int padding = context.getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin);
            imageView.setPadding(padding, padding, padding, padding);
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // position is always within GalImages, because getCount returns its length.
            imageView.setImageResource(GalImages[position]);
            container.addView(imageView, 0);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((ImageView) object);
        }
    }
}
