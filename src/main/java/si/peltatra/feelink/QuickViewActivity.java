/*
 * Shows one nearby person at a time as a full-screen card: a photo pager over a blurred copy of
 * the current photo, with name, place, distance, description and favourite, like and chat buttons,
 * and a preview of the next person laid out beneath the card. The list of people and the starting
 * index come from the launching intent. SetData fills every view for _person, and changePerson
 * calls it again after each vertical drag past a threshold, wrapping round the list. Favourite,
 * like, block, report, visit and purchased-like requests go to the server through AsyncRequest
 * with request codes that asyncResponse tells apart. Blurred backgrounds are built on AsyncTasks
 * into _personBitmaps, a per-page cache shared with the page-change listener, and a like,
 * favourite or block change is broadcast when the screen stops.
 */
package si.peltatra.feelink;

import android.animation.Animator;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.RemoteException;
import android.os.StrictMode;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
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
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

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
import si.peltatra.feelink.lib.model.SkuItem;

public class QuickViewActivity extends FragmentActivity implements AsyncRequest.OnAsyncRequestComplete {

    /**
     * Value held in mActivePointerId when no finger is being tracked; a tap or slide release
     * resets it to this.
     */
    private static final int INVALID_POINTER_ID = -1;

    ViewPager imgPager;

    /**
     * Position of _person in _listPersons; changePerson steps it by one and wraps past either end,
     * and SetNextPersonImage looks one beyond it for the preview.
     */
    private int _currentIndex;
    /**
     * People to page through, read from the "personList" intent extra; an empty list ends the
     * activity in onCreate.
     */
    private ArrayList<NearbyPerson> _listPersons;
    /**
     * _person is the person on screen; changePerson replaces it from the list, and the
     * GET_SINGLE_DATA reply replaces it with a freshly parsed object.
     */
    private NearbyPerson _person, _nextPerson, _prevPerson;
    private ImageLoader imageLoader;
    private List<String> _nextPersonImages, _prevPersonImages;

    private ImageView imgBlurredUserImg;
    private ImageView imgBlurredUserImg2;
    private TextView lblDistance, lblUnit, lblName, lblCity, lblPhotos, lblDescription, lblAge;
    private TextView btnQuickChat;
    private ImageButton btnQuickFavorite;
    private ImageButton btnQuickLike;
    private Typeface customFont;
    private ImageView imgNextPersonImage;
    private Activity _act;
    private DisplayImageOptions options;
    /**
     * changePerson cancels these before switching person, so a cancelled task's onPostExecute
     * cannot draw the previous person's image after the switch; firstPicLoader and futurePicLoader
     * set their field back to null when they end.
     */
    private AsyncTask firstPicLoader;
    private FuturePicLoader futurePicLoader;
    private AsyncTask nextLoader;
    private Bitmap _imgPersonBlurFromPrevious, _imgPersonBlurNext;
    /**
     * Blurred copy of a preview person's profile photo, written on a background thread by
     * SetNextPersonImage's loader and read by SetData as the first page's background.
     */
    private Bitmap _nextPersonBlurBmp;

    private RelativeLayout rltCurrentPerson, rltBlurredImgs, rltMain, pagerLayout;
    private TitleBar _titleBar, _tbNext;
    private LinearLayout _viewPagerControl, _layIsOnline;
    /**
     * Full-size photo URLs of the current person, built by getPersonImages with the profile photo
     * first; the pager and the zoom screen both read it.
     */
    List<String> _personImages;
    /**
     * Blurred page backgrounds indexed by pager position. It is recreated empty for each person
     * and filled lazily by the first-photo loader and FuturePicLoader, so its size tells how many
     * leading pages already have a blur.
     */
    private ArrayList<Bitmap> _personBitmaps;

    /**
     * Screen size in pixels and its halves, used by the drag handler for the card's tilt and the
     * drop-zone thresholds.
     */
    int screenCenter, yCenter, windowwidth, windowheight;

    /**
     * Runs _sendVisitNotification once a person has stayed on screen for three seconds; SetData
     * re-arms it for each person.
     */
    private Handler _viewHandler;
    private Runnable _sendVisitNotification;
    /**
     * Registered at the end of onCreate; it stays null when onCreate finished early, which
     * onDestroy checks.
     */
    private BroadcastReceiver _receiver;
    private ImageView imgNextPersonBlurred;
    private Activity _activity;
    /**
     * Request codes given to AsyncRequest and compared with the type argument of asyncResponse to
     * tell replies apart.
     */
    private final int GET_PHOTOS = 1, GET_SINGLE_DATA = 2, GET_USER_DETAILS = 3, FAVORITE = 3, UNFAVORITE = 4, LIKE = 5, UNLIKE = 6, BLOCK = 7, UNBLOCK = 8, BUY_LIKE = 9, SEND_VISIT = 10;
    private SkuItem _itemToBuy;

    /**
     * Positive button of the report dialog, kept in a field so the reason text watcher can enable
     * and disable it.
     */
    private Button alertPositiveBtn;

    private int parentWidth, parentHeight, objectW, objectH;
    private int touchPosition;
    private float x1,x2,y1,y2;
    private float objectX,objectY,halfWidth,halfHeight;
    private float aPosX, aPosY;

    final int MIN_DISTANCE_Y = 100;
    final int MAX_DISTANCE_X = 150;
    /**
     * File name (last path segment) of the photo the pager should open on; empty means the first
     * page. Only the isSingle launch sets it.
     */
    private String _focusedImage = "";
    private String TAG = this.getClass().getSimpleName();
    /**
     * Set by every like, favourite or block toggle; onStop then broadcasts a refresh request.
     */
    private boolean _refreshNearby = false;


    /**
     * Reads the person list and starting index from the intent, binds the views, then either shows
     * the person from the list data or fetches the full record from the server first. The
     * broadcast receiver is registered last, so an early finish on an empty list never registers
     * it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only logs main-thread disk, network and custom slow calls; penaltyLog reports a
        // violation without stopping the app.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .detectCustomSlowCalls()
                .detectDiskReads()
                .detectDiskWrites()
                .detectNetwork()
                .penaltyLog()
                .build();
        StrictMode.setThreadPolicy(policy);

        setContentView(R.layout.activity_quick_view);

        _activity = this;

        _listPersons = (ArrayList<NearbyPerson>) getIntent().getSerializableExtra("personList");

        ImageView blankImg = (ImageView) findViewById(R.id.imageView);
        // An empty list has nobody to show, so the activity finishes at once and skips all setup
        // below, receiver registration included.
        if (!_listPersons.isEmpty())
            blankImg.setVisibility(View.GONE);
        else {
            finish();
            return;
        }

        // The card layout becomes the view the drag handler moves; its starting position and size
        // and its parent's size are recorded here.
        rltCurrentPerson = (RelativeLayout) findViewById(R.id.rltCurrentPerson);
        frame = rltCurrentPerson;
        objectX = frame.getX();
        objectY = frame.getY();
        objectH = frame.getHeight();
        objectW = frame.getWidth();
        halfWidth = objectW / 2f;
        halfHeight = objectH / 2f;
        parentWidth = ((ViewGroup)frame.getParent()).getWidth();
        parentHeight = ((ViewGroup)frame.getParent()).getHeight();

        pagerLayout = (RelativeLayout) findViewById(R.id.pagerLayout);
        rltBlurredImgs = (RelativeLayout) findViewById(R.id.rltBlurredImgs);

        // Defaults to the first person when no "index" extra is given; an index outside the list
        // throws on the next line.
        _currentIndex = getIntent().getIntExtra("index", 0);
        _person = _listPersons.get(_currentIndex);

        imageLoader = ImageLoader.getInstance();

        _nextPersonImages = new ArrayList<String>();
        _prevPersonImages = new ArrayList<String>();

        imgBlurredUserImg = (ImageView)findViewById(R.id.imgBlurredUserImg);
        imgBlurredUserImg2 = (ImageView)findViewById(R.id.imgBlurredUserImg2);

        // Display size through the older getWidth and getHeight calls; BindControls reads the
        // width again with getSize for the fling distance.
        windowwidth = getWindowManager().getDefaultDisplay().getWidth();
        windowheight = getWindowManager().getDefaultDisplay().getHeight();

        screenCenter = windowwidth/2;
        yCenter = windowheight/2;

        // Kept in a field so the same Runnable instance can be removed from _viewHandler before it
        // is posted again.
        _sendVisitNotification = new Runnable() {
            @Override
            public void run() {
                SendVisitNotification();
            }
        };

        _viewHandler = new Handler();

        // Must follow the assignment of _person, since the title bar is titled from it, and
        // precede SetData, which fills the views bound here.
        BindControls();

        _act = this;

        // Both flags fetch the person's full record from the server instead of using the list
        // entry; isSingle also opens the pager on the profile photo, whose file name is the last
        // "/" segment of get_profilePhoto. Example: "img/u7/p3.jpg" gives "p3.jpg".
        boolean isSingle = getIntent().getBooleanExtra("isSingle", false);
        boolean isSingle2 = getIntent().getBooleanExtra("isSingle2", false);
        if (isSingle) {
            String[] tmp = _person.get_profilePhoto().split("/");
            _focusedImage = tmp[tmp.length-1];
            SetDataSingle();
        } else {
            if (isSingle2) {
                SetDataSingle();
            } else {
                SetData();
            }
        }

        Log.i(TAG, "User: " + _person.get_name() + " profile photo: " + _person.get_profilePhotoLarge() + " focused image: " + _focusedImage);

        // RECEIVER
        _receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    // Only the "action" extra is read: "refreshQuickView" toggles like, favourite
                    // or block for the shown person and "goToChat" opens the chat. Any other
                    // value, including the "refreshNearby" this activity sends from onStop, is
                    // ignored.
                    String action = extras.getString("action");
                    if (action != null && action.equals("refreshQuickView")) {
                        String type = extras.getString("type");
                        RefreshStatus(type);
                    } else if (action != null && action.equals("goToChat")) {
                        btnOpenChat(null);
                    }
                }
            }
        };
        // register for intents
        IntentFilter intentFilter = new IntentFilter("si.peltatra.feelink.refreshNearby");
        // Delivery is limited to the refreshNearby action from senders holding the REFRESH
        // permission; onDestroy unregisters the receiver.
        registerReceiver(_receiver, intentFilter, "si.peltatra.feelink.permission.REFRESH", null);
    }

    /**
     * Toggles rather than sets: each branch calls the same handler the on-screen button uses,
     * which flips the state and posts it. Types other than the three listed do nothing, and type
     * must not be null.
     */
    private void RefreshStatus(String type) {
        if (type.equals("like")) {
            LikeClicked();
        } else if (type.equals("favourite")) {
            FavouriteClicked();
        } else if (type.equals("block")) {
            BlockClicked();
        }
    }

    /**
     * Binds every view, applies typefaces, wires the title bar's back button and overflow menu,
     * and installs the drag handler on the pager and its layout. It reads _person for the title
     * and block state, so _person must already be set.
     */
    private void BindControls() {

        Typeface tFaceLight = Settings.GetAppTypeface("light");
        Typeface tFaceRegular = Settings.GetAppTypeface("regular");
        Typeface tFaceBold = Settings.GetAppTypeface("bold");

        // Row of page dots rebuilt by drawPageControl; each dot's tag is its page index, which
        // onPageSelected compares against.
        _viewPagerControl = (LinearLayout) findViewById(R.id.pageControlViewQuick);

        lblDescription = (TextView) findViewById(R.id.play_description_text_quick);
        lblDescription.setTypeface(tFaceLight);

        rltMain = (RelativeLayout) findViewById(R.id.rltMain);

        _titleBar = (TitleBar) findViewById(R.id.titleBarQuickView);
        _titleBar.setTitle(String.format("%s", _person.get_name()));
        _titleBar.setLeftButtonText("");
        _titleBar.setLeftButtonLeftDrawable(R.drawable.ic_back);
        _titleBar.setRightButtonText("");
        _titleBar.setRightButtonRightDrawable(R.drawable.ic_overflow_white);
        // The left button goes back; the right one opens a report and block menu, only on SDK
        // versions from GINGERBREAD_MR1 up.
        _titleBar.setCustomClickListener(new TitleBar.ButtonClickedListener() {

            @Override
            public void onCustomClick(View view, int which) {
                if (which == TitleBar.BUTTON_LEFT) {
                    onBackPressed();
                } else if (which == TitleBar.BUTTON_RIGHT) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
                        PopupMenu popupMenu = new PopupMenu(QuickViewActivity.this, _titleBar.getRightButton());
                        MenuInflater pInflater = popupMenu.getMenuInflater();
                        // Blocked people get the menu variant that offers unblocking; the choice
                        // is made at every opening, so it follows the current block state.
                        if (_person.is_Blocked()) {
                            pInflater.inflate(R.menu.menu_user_actions_unblock, popupMenu.getMenu());
                        } else {
                            pInflater.inflate(R.menu.menu_user_actions, popupMenu.getMenu());
                        }

                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                AlertDialog.Builder aBuilder = new AlertDialog.Builder(QuickViewActivity.this);
                                switch (item.getItemId()) {
                                    case R.id.action_report:
                                        // Report flow: the reason field starts empty and the
                                        // Report button stays disabled until the text is long
                                        // enough.
                                        final EditText reason = new EditText(QuickViewActivity.this);
                                        reason.setHint(R.string.report_reason);
                                        reason.setHintTextColor(Color.GRAY);
                                        reason.setTextColor(Color.WHITE);
                                        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                                        layoutParams.setMargins(Helper.GetPixelsFromDP(getResources(), 20),
                                                Helper.GetPixelsFromDP(getResources(), 20),
                                                Helper.GetPixelsFromDP(getResources(), 20),
                                                Helper.GetPixelsFromDP(getResources(), 20));
                                        reason.setPadding(Helper.GetPixelsFromDP(getResources(), 10), 0,
                                                Helper.GetPixelsFromDP(getResources(), 10),
                                                Helper.GetPixelsFromDP(getResources(), 10));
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
                                                // Four or more characters enable reporting and
                                                // deleting back to three disables it again. Example:
                                                // "spam" (4) enables the button, "spa" (3) does not.
                                                if (s.length() > 3) {
                                                    alertPositiveBtn.setEnabled(true);
                                                } else {
                                                    alertPositiveBtn.setEnabled(false);
                                                }
                                            }
                                        });
                                        String title = getResources().getString(R.string.more_report) + " " + _person.get_nickname();
                                        aBuilder.setTitle(title)
                                                .setView(reason)
                                                .setPositiveButton(R.string.more_report, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        // Posts reporter, reported user and reason under
                                                        // request code 101; no type branch of asyncResponse
                                                        // matches it, so only a null or cancelled reply is
                                                        // acted on.
                                                        ArrayList<NameValuePair> params = new ArrayList<>();
                                                        params.add(new BasicNameValuePair("user_id", Integer.toString(Settings.UserID)));
                                                        params.add(new BasicNameValuePair("other_user_id", Integer.toString(_person.get_userID())));
                                                        params.add(new BasicNameValuePair("reason", reason.getText().toString()));
                                                        AsyncRequest post = new AsyncRequest(QuickViewActivity.this, "POST", params, 101);
                                                        post.execute(Globals.APP_URL + "?lang=en&action=report");

                                                        // The confirmation appears as soon as the request is
                                                        // started, without waiting for the server's answer.
                                                        Helper.createSnackbar(rltMain, R.string.report_ok).show();
                                                    }
                                                })
                                                .setNegativeButton(R.string.string_picker_dialog_cancel, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        dialog.dismiss();
                                                    }
                                                });
                                        // The dialog is shown before its positive button is
                                        // fetched, because AlertDialog sets up its buttons only
                                        // when shown; the button is then disabled until the
                                        // watcher enables it.
                                        AlertDialog alertDialog = aBuilder.create();
                                        alertDialog.show();

                                        alertPositiveBtn = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                                        alertPositiveBtn.setEnabled(false);
                                        reason.setLayoutParams(layoutParams);
                                        return true;

                                    case R.id.action_block:
                                        // block_status is the verb put into the question (block or
                                        // unblock, upper-cased) and blocked_past the past-tense
                                        // word used in the snackbar after confirming.
                                        String block_status;
                                        String blocked_past;
                                        if (_person.is_Blocked()) {
                                            block_status = getString(R.string.other_unblock).toUpperCase();
                                            blocked_past = getString(R.string.past_unblocked);
                                        } else {
                                            block_status = getString(R.string.other_block).toUpperCase();
                                            blocked_past = getString(R.string.past_blocked);
                                        }
                                        // Copied to a final local so the anonymous click listener
                                        // can capture it.
                                        final String state = blocked_past;

                                        String msg = getString(R.string.alert_block);
                                        aBuilder.setPositiveButton(R.string.dialog_yes,
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        // BlockClicked flips the block state and posts it;
                                                        // the snackbar uses the wording chosen before the
                                                        // flip.
                                                        BlockClicked();

                                                        Helper.createSnackbar(rltMain, _person.get_nickname() + " " + QuickViewActivity.this.getResources().getString(R.string.report_blocked) + " " + state).show();
                                                    }
                                                }).setNegativeButton(R.string.dialog_no,
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {

                                                    }
                                                }).setMessage(msg + " " + block_status + " " + _person.get_nickname() + "?").create().show();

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

        _titleBar.setBadgeVisible(false);

        lblDistance = (TextView)findViewById(R.id.txtPersonCellDistance);
        lblDistance.setTypeface(tFaceLight);

        lblUnit = (TextView)findViewById(R.id.txtPersonCellUnit);
        lblUnit.setTypeface(tFaceLight);

        btnQuickFavorite = (ImageButton)findViewById(R.id.btnQuickFavorite);
        btnQuickLike = (ImageButton)findViewById(R.id.btnQuickLike);
        btnQuickChat = (TextView)findViewById(R.id.btnQuickChat);

        // Both image buttons get the press-darkening listener; it returns false, so their click
        // handlers still fire.
        btnQuickFavorite.setOnTouchListener(btnTouchListener);
        btnQuickLike.setOnTouchListener(btnTouchListener);

        // The chat button is hidden when the signed-in user's stored gender is "male".
        if (Database.getInstance().getActiveUser(Settings.UserID).get_gender().equals("male")) {
            btnQuickChat.setVisibility(View.GONE);
        }

        lblName = (TextView)findViewById(R.id.lblQuickViewName);
        lblName.setTypeface(Settings.GetAppTypeface(Settings.TYPEFACE_GOTHAM, "bold"));

        lblCity = (TextView)findViewById(R.id.lblQuickViewCity);
        lblCity.setTypeface(Settings.GetAppTypeface(Settings.TYPEFACE_OPENSANS, "bold"));

        lblPhotos = (TextView)findViewById(R.id.lblZoomPhotos);
        lblPhotos.setTypeface(tFaceLight);

        _layIsOnline = (LinearLayout)findViewById(R.id.layPersonCellDistance);

        imgNextPersonImage = (ImageView)findViewById(R.id.imgNextPersonImage);
        imgNextPersonBlurred = (ImageView)findViewById(R.id.imgNextPersonBlurred);

        // Pager photos are cached in memory and on disk, decoded as RGB_565 and scaled exactly to
        // the view; an empty URI shows the blank picture and a failed load shows the error icon.
        options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.blank_picture)
                .showImageOnFail(R.drawable.ic_error).resetViewBeforeLoading(false)
                .cacheOnDisk(true).cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
                .displayer(new SimpleBitmapDisplayer()).build();

        imgPager = (ViewPager) findViewById(R.id.imgPagerZoom);

        // Full display width, used by the drag handler as the horizontal distance when a card is
        // flung off screen.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int y = size.y;

        // Horizontal drags page through the photos, vertical drags move the card towards the next person
        View.OnTouchListener swipeTouch = new View.OnTouchListener() {
            // Decides once per gesture whether it is a horizontal slide, left to the ViewPager by
            // returning false, or a vertical drag that moves the card; a release with neither
            // opens the photo zoom screen. ACTION_DOWN ends with no gesture decided and returns
            // true, which keeps the rest of that gesture coming to this listener.
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Raw screen coordinates drive the thresholds, the tilt and the fling line;
                // view-relative ones drive the card's movement.
                x_cord = (int)event.getRawX();
                y_cord = (int)event.getRawY();

                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN: {
                        startX = x_cord;
                        startY = y_cord;
                        mActivePointerId = event.getPointerId(0);

                        break;
                    }
                    // A release during a vertical drag breaks out here so the drag code further
                    // down settles the card.
                    case MotionEvent.ACTION_UP: {
                        if (isMoving)
                            break;

                        // A release with neither slide nor drag counts as a tap: the zoom screen
                        // opens at the current page with all photo URLs and the like and favourite
                        // flags. Nothing opens when there are no photos.
                        if (!isMoving && !isSliding) {
                            if (_personImages != null && _personImages.size() > 0) {
                                Intent intent = new Intent(QuickViewActivity.this, ImageZoomActivity.class);
                                intent.putExtra("bitmaps", convertList(_personImages));
                                intent.putExtra("index", imgPager.getCurrentItem());
                                intent.putExtra("is_like", _person.is_Liked());
                                intent.putExtra("is_fav", _person.is_Favourite());
                                startActivity(intent);

                                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                            }
                        }

                        // Clears all gesture state and returns false, so the pager still receives
                        // the release.
                        startX = 0;
                        startY = 0;
                        isMoving = false;
                        isSliding = false;
                        hasGesture = false;
                        mActivePointerId = INVALID_POINTER_ID;
                        return false;
                    }
                    case MotionEvent.ACTION_POINTER_UP:{
                        // The pointer index is packed into the action bits; masking and shifting
                        // recovers it. Example: an action value of 0x0106 gives index 1.
                        final int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                        final int pointerId = event.getPointerId(pointerIndex);

                        if (pointerId == mActivePointerId) {
                            // This was our active pointer going up. Choose a new
                            // active pointer and adjust accordingly.
                            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                            mActivePointerId = event.getPointerId(newPointerIndex);
                        }
                        break;
                    }
                }

                // Distances from the gesture start on each axis, recomputed for every event.
                diffX = Math.abs(x_cord - startX);
                diffY = Math.abs(y_cord - startY);

                // The direction is locked by the first threshold crossed: more than 70 px sideways
                // makes a slide; otherwise more than 40 px vertically makes a drag, but only when
                // there is another person to move to. Example: 50 px right and 60 px down locks a
                // drag, while 80 px right locks a slide whatever the vertical distance.
                if (!hasGesture) {
                    if (diffX > 70) {
                        isSliding = true;
                        hasGesture = true;
                    } else if (diffY > 40 && _listPersons.size() > 1) {
                        isMoving = true;
                        hasGesture = true;
                        // On locking a drag, the start point is reset to view-relative
                        // coordinates, so the offsets below are measured from where the drag was
                        // recognised.
                        startX = Math.round(event.getX(mActivePointerId));
                        startY = Math.round(event.getY(mActivePointerId));
                    }
                }

                // Once a slide is locked, every later event goes to the pager.
                if (isSliding) {
                    return false;
                } else if (isMoving && _listPersons.size() > 1) {
                    final int pointerIndex = event.findPointerIndex(mActivePointerId);

                    float dx, dy;

                    dx = event.getX(pointerIndex) - startX;
                    dy = event.getY(pointerIndex) - startY;

                    // Adds the finger's current offset from the drag start to the card's
                    // accumulated position on every event and moves the card there.
                    aPosX = aPosX + dx;
                    aPosY = aPosY + dy;

                    frame.setX(aPosX);
                    frame.setY(aPosY);

                    // The second switch acts on the same event after the card was moved: a release
                    // settles the card, a move updates the tilt and the drop zone.
                    int action = event.getAction();
                    switch (action) {
                        case MotionEvent.ACTION_UP: {
                            isMoving = false;
                            x_cord = (int)event.getRawX();
                            y_cord = (int)event.getRawY();

                            // Likes holds the zone the last move left the card in. Zone 0 sends
                            // the card back to its origin with a slight overshoot; zones 1 and 2
                            // both fling it off screen and then advance to the next person.
                            if (Likes == 0) {
                                Log.e("Event Status", "Nothing-animate back");
                                aPosX = 0;
                                aPosY = 0;
                                frame.animate().setDuration(300).setInterpolator( new OvershootInterpolator(1.5f) ).x(0).y(0).rotation(0);
                            } else if (Likes==1 || Likes==2) {

                                float posX = frame.getX();
                                float posY = frame.getY();
                                float slope=0, n=0;
                                // The fling follows the line through the drag start and the
                                // release point: slope and intercept n give the y that line
                                // reaches at x = width. Example: start (100, 200), release (300,
                                // 900), width 1080: slope = 700 / 200 = 3.5, n = 900 - 300 * 3.5 =
                                // -150, newY = 3630. A release straight below the start divides by
                                // zero in float arithmetic and gives an infinite or NaN slope, not
                                // an exception.
                                slope = (float) (y_cord-startY)/(x_cord-startX);
                                n = y_cord-(x_cord*slope);

                                float newY = (width*slope)+n;
                                float exitY, exitX=0;
                                // The exit height is an absolute value, so the card always leaves
                                // towards a non-negative y.
                                exitY = Math.abs(newY);
                                // The exit side follows where the card sits now: left of its
                                // origin exits at -width, right at +width, and exactly at 0 it
                                // leaves vertically.
                                if (posX < 0) {
                                    Log.i(TAG, "Moved Left");
                                    exitX = -width;
                                } else if (posX > 0) {
                                    Log.i(TAG, "Moved right");
                                    exitX = width;
                                }

                                Log.e(TAG, "exitPos x: " + exitX + " y: " + exitY);

                                frame.animate().setDuration(300).setInterpolator( new AccelerateInterpolator() )
                                        .x(exitX).y(exitY).rotation(0).setListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animator) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animator) {
                                        // The next person is loaded only after the fling animation
                                        // ends; the card is then put back at its origin,
                                        // unrotated, to show them.
                                        changePerson(true);
                                        frame.setX(0);
                                        frame.setY(0);
                                        frame.setRotation(0);
                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animator) {

                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animator) {

                                    }
                                });

                                Log.i(TAG, "PostChangePerson");
                            }

                            // Drag state is reset at once, while the fling animation may still be
                            // running.
                            aPosX = 0;
                            aPosY = 0;

                            startX = 0;
                            startY = 0;
                            isMoving = false;
                            isSliding = false;
                            hasGesture = false;

                            Log.e(TAG, "Frame pos at end: " + frame.getX() + " " + frame.getY());

                            break;
                        }

                        // Tilts the card in proportion to the finger's horizontal distance from
                        // the screen centre, then chooses the drop zone by how far the card has
                        // moved vertically.
                        case MotionEvent.ACTION_MOVE: {
                            if (y_cord >= yCenter) {
                                frame.setRotation((float)((x_cord-screenCenter) * 0.032724923474893676));

                                // With the finger in the lower half, zone 1 is reached once the
                                // card is more than a quarter of the screen height below its
                                // origin. Example: height 1600 needs aPosY > 400, since 400 + 800
                                // = 1200, three quarters of 1600.
                                if ((aPosY+(windowheight/2)) > (windowheight*3/4.0f)) {
                                    Likes = 1;
                                    Log.e(TAG, "Likes = 1");
                                } else {
                                    Likes = 0;
                                    Log.e(TAG, "Likes = 0");
                                }
                            }
                            else {
                                frame.setRotation((float)((x_cord-screenCenter) * 0.032724923474893676));

                                // With the finger in the upper half, zone 2 needs the card more
                                // than a quarter of the screen height above its origin. Example:
                                // height 1600 needs aPosY < -400.
                                if ((aPosY+(windowheight/2)) < (windowheight/4.0f)) {
                                    Likes = 2;
                                    Log.e(TAG, "Likes = 2");
                                } else {
                                    Likes = 0;
                                    Log.e(TAG, "Likes = 0");
                                }
                            }
                            break;
                        }

                        default: {
                            break;
                        }

                    }

                    // Drag events and events before a direction is locked are consumed, so the
                    // pager does not page during a vertical drag.
                    return true;
                } else {
                    return true;
                }
            }
        };

        // One listener, and the gesture fields it shares, serve both the pager and its surrounding
        // layout.
        pagerLayout.setOnTouchListener(swipeTouch);
        imgPager.setOnTouchListener(swipeTouch);
    }

    /**
     * Opens the full profile of the person on screen, passing the NearbyPerson object as the
     * "person" extra.
     */
    public void ToOtherProfile(View v) {
        Intent i = new Intent(this, OtherProfileActivity.class);
        i.putExtra("person", _person);
        startActivity(i);
    }

    /**
     * Darkens an image button with a translucent black filter (alpha 160 of 255) while pressed and
     * clears it on release; returning false lets the button's own click handling run.
     */
    View.OnTouchListener btnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            ImageButton btn = (ImageButton) view;
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                btn.setColorFilter(Color.argb(160, 0, 0, 0));
            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP){
                btn.setColorFilter(Color.argb(0, 0, 0, 0));
            }
            return false;
        }
    };

    /**
     * Copies the URL list into a String array in the same order for an intent extra; an empty list
     * gives an empty array.
     */
    private static String[] convertList(List<String> from) {
        ArrayList<String> list = new ArrayList<>();
        for(String string : from) {
            Collections.addAll(list, string);
        }
        return list.toArray(new String[list.size()]);
    }

    /**
     * Fades the pager out over 200 ms and then shows the next person; on the last person it does
     * nothing, so it never wraps.
     */
    private void swipeUp() {
        int allPersons = _listPersons.size()-1;
        if (_currentIndex != allPersons) {
            AnimationSet animationSet = new AnimationSet(true);
            Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
            fadeOut.setInterpolator(new AccelerateInterpolator());
            fadeOut.setDuration(200);
            animationSet.addAnimation(fadeOut);

            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    changePerson(true);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            imgPager.startAnimation(animationSet);
        }
    }

    /**
     * Fades the pager back in over 200 ms, the reverse of the swipe fade-outs.
     */
    private void LoopBackAnimation() {
        AnimationSet animationSet = new AnimationSet(true);
        Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setInterpolator(new DecelerateInterpolator());
        fadeIn.setDuration(200);
        animationSet.addAnimation(fadeIn);
        imgPager.startAnimation(animationSet);
    }

    /**
     * Mirror of swipeUp: fades out and steps back one person, doing nothing on the first person.
     */
    private void swipeDown() {
        if (_currentIndex != 0) {
            AnimationSet animationSet = new AnimationSet(true);
            Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
            fadeOut.setInterpolator(new AccelerateInterpolator());
            fadeOut.setDuration(200);
            animationSet.addAnimation(fadeOut);

            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    int[] GalImages = new int[] {
                            R.drawable.blank_picture
                    };
                    changePerson(false);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            imgPager.startAnimation(animationSet);
        }
    }

    /**
     * Pulses the three action buttons about their centres: each grows to 1.2 times its size over
     * 200 ms, then a 0.8 scale starts 200 ms after the first. Start offsets step by 100 ms,
     * favourite at 0, like at 100 and chat at 200 ms.
     */
    public void AnimateButtons() {

        AnimationSet animSet = new AnimationSet(true);
        ScaleAnimation anim = new ScaleAnimation(1.0f, 1.2f, 1f, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(200);
        anim.setFillAfter(true);
        animSet.addAnimation(anim);

        ScaleAnimation anim2 = new ScaleAnimation(1f, 0.8f, 1f, 0.8f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim2.setStartOffset(200);
        anim2.setDuration(200);
        anim2.setFillAfter(true);
        animSet.addAnimation(anim2);

        AnimationSet animSet2 = new AnimationSet(true);
        ScaleAnimation anim3 = new ScaleAnimation(1.0f, 1.2f, 1f, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim3.setStartOffset(100);
        anim3.setDuration(200);
        anim3.setFillAfter(true);
        animSet2.addAnimation(anim3);

        ScaleAnimation anim4 = new ScaleAnimation(1f, 0.8f, 1f, 0.8f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim4.setStartOffset(300);
        anim4.setDuration(200);
        anim4.setFillAfter(true);
        animSet2.addAnimation(anim4);

        AnimationSet animSet3 = new AnimationSet(true);
        ScaleAnimation anim5 = new ScaleAnimation(1.0f, 1.2f, 1f, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim5.setStartOffset(200);
        anim5.setDuration(200);
        anim5.setFillAfter(true);
        animSet3.addAnimation(anim5);

        ScaleAnimation anim6 = new ScaleAnimation(1f, 0.8f, 1f, 0.8f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim6.setStartOffset(400);
        anim6.setDuration(200);
        anim6.setFillAfter(true);
        animSet3.addAnimation(anim6);


        btnQuickFavorite.startAnimation(animSet);
        btnQuickLike.startAnimation(animSet2);
        btnQuickChat.startAnimation(animSet3);
    }

    /**
     * Switches to the neighbouring person: cancels every loader still working for the current one,
     * steps and wraps the index, refills all views and replays the button pulse. Example with five
     * people: next from index 4 gives 5, which equals the size and becomes 0; previous from 0
     * gives -1, which becomes 4.
     */
    private void changePerson(boolean next) {

        if (futurePicLoader != null)
            futurePicLoader.cancel(true);
        if (firstPicLoader != null)
            firstPicLoader.cancel(true);
        if (nextLoader != null)
            nextLoader.cancel(true);

        if (next)
            _currentIndex++;
        else
            _currentIndex--;

        if (_currentIndex == _listPersons.size()) {
            _currentIndex = 0;
        } else if (_currentIndex < 0) {
            _currentIndex = _listPersons.size() - 1;
        }

        _person = _listPersons.get(_currentIndex);

        Log.i(TAG, "PreSetData");
        SetData();
        Log.i(TAG, "PostSetData");
        AnimateButtons();
    }

    /**
     * Replays the button pulse every time the screen returns to the foreground, not only on first
     * show.
     */
    @Override
    protected void onResume() {
        super.onResume();
        AnimateButtons();
    }

    public void btnFavorite(View v) {
        FavouriteClicked();
    }

    public void btnLike(View v) {
        LikeClicked();
    }

    /**
     * Flips the favourite state: posts "unfav" or "fav" and updates the model and button at once,
     * without waiting for the reply. The model gets the string "false" when cleared and the
     * current timestamp when set; asyncResponse does not examine FAVORITE or UNFAVORITE replies.
     */
    private void FavouriteClicked() {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("user_id",  Integer.toString(Settings.UserID)));
        params.add(new BasicNameValuePair("other_user_id", Integer.toString(_person.get_userID())));
        if (_person.is_Favourite()) {
            params.add(new BasicNameValuePair("method", "unfav"));
            AsyncRequest post = new AsyncRequest(QuickViewActivity.this, "POST", params, UNFAVORITE);
            post.execute(Globals.APP_URL + "?lang=en&action=set_user_event");

            _person.set_favTime("false");
            btnQuickFavorite.setImageResource(R.drawable.ic_follow_big_empty);
        } else {
            params.add(new BasicNameValuePair("method", "fav"));
            AsyncRequest post = new AsyncRequest(QuickViewActivity.this, "POST", params, FAVORITE);
            post.execute(Globals.APP_URL + "?lang=en&action=set_user_event");

            _person.set_favTime(Helper.GetTimestamp());
            btnQuickFavorite.setImageResource(R.drawable.ic_follow_big);
        }

        _refreshNearby = true;
    }

    /**
     * Same immediate toggle as FavouriteClicked for likes. The LIKE reply is checked in
     * asyncResponse, where "0" undoes the like on screen and offers like packs for purchase;
     * UNLIKE replies are not examined.
     */
    private void LikeClicked() {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("user_id",  Integer.toString(Settings.UserID)));
        params.add(new BasicNameValuePair("other_user_id", Integer.toString(_person.get_userID())));
        if (_person.is_Liked()) {
            params.add(new BasicNameValuePair("method", "unlike"));
            AsyncRequest post = new AsyncRequest(QuickViewActivity.this, "POST", params, UNLIKE);
            post.execute(Globals.APP_URL + "?lang=en&action=set_user_event");

            _person.set_likeTime("false");
            btnQuickLike.setImageResource(R.drawable.ic_compliment_big_empty);
        } else {
            params.add(new BasicNameValuePair("method", "like"));
            AsyncRequest post = new AsyncRequest(QuickViewActivity.this, "POST", params, LIKE);
            post.execute(Globals.APP_URL + "?lang=en&action=set_user_event");

            _person.set_likeTime(Helper.GetTimestamp());
            btnQuickLike.setImageResource(R.drawable.ic_compliment_big);
        }

        _refreshNearby = true;
    }

    /**
     * Flips the block state and posts it; only the model changes here, and the overflow menu picks
     * its variant from it when next opened. _activity is the same instance as this.
     */
    private void BlockClicked() {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("user_id",  Integer.toString(Settings.UserID)));
        params.add(new BasicNameValuePair("other_user_id", Integer.toString(_person.get_userID())));
        if (_person.is_Blocked()) {
            params.add(new BasicNameValuePair("method", "unblock"));
            AsyncRequest post = new AsyncRequest(_activity, "POST", params, UNBLOCK);
            post.execute(Globals.APP_URL + "?lang=en&action=set_user_event");

            _person.set_blockTime("false");
        } else {
            params.add(new BasicNameValuePair("method", "block"));
            AsyncRequest post = new AsyncRequest(_activity, "POST", params, BLOCK);
            post.execute(Globals.APP_URL + "?lang=en&action=set_user_event");

            _person.set_blockTime(Helper.GetTimestamp());
        }

        _refreshNearby = true;
    }

    /**
     * Opens the chat with the shown person by user id and nickname; the receiver's goToChat action
     * calls it with a null view.
     */
    public void btnOpenChat(View v) {
        Intent i = new Intent(getApplicationContext(), ChatActivity.class);
        i.putExtra("user_id_to", _person.get_userID());
        i.putExtra("user_name", _person.get_nickname());
        i.putExtra("show_profile", false);
        startActivity(i);
    }

    /**
     * Asks the server for the person's full record; the reply reaches asyncResponse as
     * GET_SINGLE_DATA, which rebuilds _person and then calls SetData. Until then the views show
     * only what BindControls set.
     */
    private void SetDataSingle() {
        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("user_id", Integer.toString(Settings.UserID)));
        params.add(new BasicNameValuePair("other_user_id", Integer.toString(_person.get_userID())));

        AsyncRequest post = new AsyncRequest(QuickViewActivity.this, "POST", params, GET_SINGLE_DATA);
        post.execute(Globals.APP_URL + "?lang=en&action=get_user_info");
    }

    /**
     * Fills every view for _person: next-person preview, photo pager with page dots and blurred
     * backgrounds, name, place, description, distance, button states and online marker, then
     * schedules the visit notification. It runs again for each person shown, so adapters and
     * listeners are replaced rather than added.
     */
    private void SetData() {
        Log.e(TAG, "preNextPerson");
        Runnable nextRun = new Runnable() {
            @Override
            public void run() {
                SetNextPersonImage();
            }
        };
        // runOnUiThread runs the preview setup at once when called on the UI thread and posts it
        // otherwise.
        runOnUiThread(nextRun);
        Log.i(TAG, "SetDataStart (postNextPerson)");

        String personImages = _person.get_photos();
        // The photos string counts as absent when null, empty or the literal "false"; the pager
        // then shows a single blank picture.
        if (personImages != null && !personImages.equals("") && !personImages.equals("false")) {
            getPersonImages(personImages);
            if (_personImages.size() > 0) {
                String[] imgUrls = new String[_personImages.size()];
                final String[] imgUrls1 = _personImages.toArray(imgUrls);
                int selImg = 0, counter=0;
                // With a focused file name, the pager opens on the first URL whose last path
                // segment matches, and the counter shows that position. Example: URLs ending
                // a.jpg, b.jpg, c.jpg with focus "b.jpg" select page 1 and show "2/3"; no match
                // leaves page 0.
                if (!_focusedImage.equals("")) {
                    for (String imageUrl : _personImages) {
                        String[] tmp = imageUrl.split("/");
                        String splitted = tmp[tmp.length-1];
                        if (_focusedImage.equals(splitted)) {
                            selImg = counter;
                            lblPhotos.setText(String.format("%d/%d", selImg+1, _person.get_numOfPhotos()));
                            break;
                        }

                        counter++;
                    }
                }

                // A fresh, empty background cache per person, so its indexes always refer to this
                // person's pages.
                _personBitmaps = new ArrayList<>();

                imgPager.setAdapter(new ImagePagerAdapter(imgUrls1));

                imgPager.setCurrentItem(selImg);

                imgPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int i, float v, int i2) {

                    }

                    @Override
                    public void onPageSelected(final int i) {
                        Log.i(TAG, "onPageSelected: " + i + " personBitmaps size: " + _personBitmaps.size());

                        // The dot whose tag equals the selected page turns purple and all others
                        // white.
                        int curr = i + 1;
                        int childcount = _viewPagerControl.getChildCount();
                        ImageView v;
                        for (int r = 0; r < childcount; r++) {
                            v = (ImageView) _viewPagerControl.getChildAt(r);
                            if ((int) v.getTag() == i) {
                                v.setImageResource(R.drawable.shape_circle_purple);
                            } else {
                                v.setImageResource(R.drawable.shape_circle_white);
                            }
                        }

                        lblPhotos.setText(curr + "/" + _person.get_numOfPhotos());

                        // Background for page i: with exactly i blurs cached, page i is the next
                        // one missing, so FuturePicLoader fetches and blurs it on the serial
                        // executor, one load after another. With more cached, the stored blur is
                        // cross-faded in (dim to 0.3 over 200 ms, swap, brighten over 400 ms).
                        // Jumping past the cached count keeps the old background.
                        if (_personBitmaps.size() == i) {
                            if (_personBitmaps.size() != imgUrls1.length) {
                                futurePicLoader = new FuturePicLoader();
                                futurePicLoader.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, i, imgUrls1);

                                Log.i(TAG, "img url: " + imgUrls1[i]);
                            } else {
                                imgBlurredUserImg.animate().alpha(0.3f).setDuration(200).setListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        // Checked again at the end of the fade, since background
                                        // loaders and a person switch can change the cache
                                        // meanwhile.
                                        if (_personBitmaps.size() > i ) {
                                            imgBlurredUserImg.setImageBitmap(_personBitmaps.get(i));
                                            imgBlurredUserImg.animate().alpha(1.0f).setDuration(400).setListener(null);
                                        }
                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animation) {

                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animation) {

                                    }
                                });
                            }
                        } else if (_personBitmaps.size() > i) {
                            imgBlurredUserImg.animate().alpha(0.3f).setDuration(200).setListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    if (_personBitmaps.size() > i) {
                                        imgBlurredUserImg.setImageBitmap(_personBitmaps.get(i));
                                        imgBlurredUserImg.animate().alpha(1.0f).setDuration(400).setListener(null);
                                    }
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

                    @Override
                    public void onPageScrollStateChanged(int i) {

                    }
                });

                Log.i(TAG, "_personBitmaps size: " + _personBitmaps.size());

                // Page 0's first background reuses the blurred preview bitmap last stored by
                // SetNextPersonImage's loader; when one exists no download is needed.
                _imgPersonBlurFromPrevious = _nextPersonBlurBmp;

                if (_imgPersonBlurFromPrevious != null) {
                    _personBitmaps.clear();
                    _personBitmaps.add(0, _imgPersonBlurFromPrevious);
                    imgBlurredUserImg.setImageBitmap(_personBitmaps.get(0));
                    imgBlurredUserImg.animate().alpha(1.0f).setDuration(400).setListener(null);
                } else {

                    // Otherwise the large profile photo is downloaded and blurred in the
                    // background; the start is delayed 500 ms and skipped if changePerson
                    // cancelled the task in that time. An empty link turns the backgrounds black
                    // instead.
                    final String userImageLink = _person.get_profilePhotoLarge();
                    if (!userImageLink.equalsIgnoreCase("")) {

                        firstPicLoader = new AsyncTask() {
                            @Override
                            protected void onPreExecute() {
                                super.onPreExecute();
                                Log.e(TAG, "firstLoader preExec");
                            }

                            @Override
                            protected Object doInBackground(Object[] params) {
                                Log.e(TAG, "firstLoader preLoad");
                                Bitmap bmp = imageLoader.loadImageSync(userImageLink);
                                Log.e(TAG, "firstLoader postLoad - preBlur");
                                Bitmap finalBmp = GraphicsUtils.fastblur(bmp, 30);
                                Log.e(TAG, "firstLoader postBlur");

                                // Inserted at 0 so the profile blur sits at the first page's
                                // index.
                                _personBitmaps.add(0, finalBmp);

                                return finalBmp;
                            }

                            @Override
                            protected void onPostExecute(Object result) {
                                imgBlurredUserImg.animate().alpha(0.3f).setDuration(200).setListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        imgBlurredUserImg.setImageBitmap(_personBitmaps.get(0));
                                        imgBlurredUserImg.animate().alpha(1).setDuration(400).setListener(null);
                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animation) {

                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animation) {

                                    }
                                });
                                // Clearing the field leaves changePerson nothing to cancel.
                                firstPicLoader = null;
                            }

                            @Override
                            protected void onCancelled() {
                                super.onCancelled();
                                Log.e(TAG, "firstLoader onCancelled");
                                // A cancelled task skips onPostExecute, so the field is cleared
                                // here as well.
                                firstPicLoader = null;
                            }
                        };

                        Handler handler = new Handler();
                        final AsyncTask loader = firstPicLoader;

                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!loader.isCancelled())
                                    loader.execute();
                            }
                        }, 500);
                    } else {
                        imgBlurredUserImg.setImageResource(0);
                        imgBlurredUserImg.setBackgroundColor(Color.BLACK);
                        _titleBar.setBackgroundColor(Color.BLACK);
                    }
                }
            } else {
                // Photo string present but no URL built, because there is no large profile photo:
                // one blank page and a count of 0.
                imgPager.setAdapter(new ImageAdapter(QuickViewActivity.this, new int[] { R.drawable.blank_picture }));
                lblPhotos.setText("0");
            }

            // Both photo cases end with a black pager behind the photos and see-through bars over
            // them.
            imgPager.setBackgroundColor(Color.BLACK);
            _titleBar.setBackgroundColor(Color.TRANSPARENT);
            findViewById(R.id.bottomOverlay).setBackgroundColor(Color.TRANSPARENT);

        } else {

            // No photo string at all: one blank page with a black bottom bar and a count of 0.
            int[] GalImages = new int[] {
                    R.drawable.blank_picture
            };

            ImageAdapter adapter = new ImageAdapter(QuickViewActivity.this, GalImages);
            imgPager.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            imgPager.setBackgroundColor(Color.BLACK);
            findViewById(R.id.bottomOverlay).setBackgroundColor(Color.BLACK);
            lblPhotos.setText("0");
        }

        _titleBar.setTitle(String.format("%s", _person.get_name()));
        lblName.setText(_person.get_name() + ", " + _person.get_age());

        // Place line: "city, country" when both are set, either one alone, or hidden when both are
        // empty. Example: empty city and country "X" show "X". City and country must be non-null
        // here.
        if (_person.get_city().equals("") && !_person.get_country().equals("")) {
            lblCity.setText(_person.get_country());
            lblCity.setVisibility(View.VISIBLE);
        } else if (!_person.get_city().equals("") && _person.get_country().equals("")) {
            lblCity.setText(_person.get_city());
            lblCity.setVisibility(View.VISIBLE);
        } else if (!_person.get_city().equals("") && !_person.get_country().equals("")) {
            lblCity.setText(_person.get_city() + ", " + _person.get_country());
            lblCity.setVisibility(View.VISIBLE);
        } else {
            lblCity.setText("");
            lblCity.setVisibility(View.GONE);
        }

        // An empty or null description shows the stock empty-description text.
        if (_person.get_details() != null && !_person.get_details().equalsIgnoreCase("")) {
            lblDescription.setText(_person.get_details());
        } else {
            lblDescription.setText(getString(R.string.description_empty));
        }

        lblDistance.setText(_person.get_distance_string());
        lblUnit.setText(Settings.GetMetricUnit(this));

        if (_person.is_Favourite()) {
            btnQuickFavorite.setImageResource(R.drawable.ic_follow_big);

        } else {
            btnQuickFavorite.setImageResource(R.drawable.ic_follow_big_empty);
        }

        if (_person.is_Liked()) {
            btnQuickLike.setImageResource(R.drawable.ic_compliment_big);
        } else {
            btnQuickLike.setImageResource(R.drawable.ic_compliment_big_empty);
        }

        if (_person.is_Online()) {
            _layIsOnline.setBackgroundResource(R.drawable.circle_online_big);
        } else {
            _layIsOnline.setBackgroundResource(R.drawable.circle_offline_big);
        }

        // Removing before posting keeps one pending notification: a person must stay on screen for
        // 3 s to be reported as viewed, so quick switches only report the one that stays.
        _viewHandler.removeCallbacks(_sendVisitNotification);
        _viewHandler.postDelayed(_sendVisitNotification, 3000);
    }

    /**
     * Posts a "view" push for the shown person under SEND_VISIT; _viewHandler runs it three
     * seconds after the last SetData.
     */
    private void SendVisitNotification() {
        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("user_id", Integer.toString(Settings.UserID)));
        params.add(new BasicNameValuePair("user_id_to", Integer.toString(_person.get_userID())));
        params.add(new BasicNameValuePair("method", "view"));

        AsyncRequest post = new AsyncRequest(QuickViewActivity.this, "POST", params, SEND_VISIT);
        post.execute(Globals.APP_URL + "?lang=en&action=send_push");
    }

    /**
     * Fills the preview of the person after the current one, wrapping to the first after the last.
     * Both images are cleared and the spinner shown before loading, so the old preview never sits
     * under the new name.
     */
    private void SetNextPersonImage() {
        int nxt = _currentIndex+1;
        if (nxt >= _listPersons.size()) {
            nxt = 0;
        }

        final NearbyPerson nxtPerson = _listPersons.get(nxt);

        imgNextPersonImage.setImageBitmap(null);
        imgNextPersonBlurred.setImageBitmap(null);
        findViewById(R.id.progressBar4).setVisibility(View.VISIBLE);

        if (nxtPerson != null) {
            // A null, empty, "set_photo" or "upload_photo" value gets the padded blank picture,
            // black backgrounds and no download.
            if (nxtPerson.get_profilePhotoLarge() != null && !nxtPerson.get_profilePhotoLarge().equals("") &&
                    !nxtPerson.get_profilePhotoLarge().equals("set_photo") &&
                    !nxtPerson.get_profilePhotoLarge().equals("upload_photo")) {
                imgNextPersonImage.setPadding(0, 0, 0, 0);
                imgNextPersonImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

                // Loads the photo and its blur off the UI thread; the blur goes into
                // _nextPersonBlurBmp, which SetData reuses, and onPostExecute swaps both images in
                // and hides the spinner.
                nextLoader = new AsyncTask() {
                    @Override
                    protected Object doInBackground(Object[] params) {
                        Bitmap nextImg = imageLoader.loadImageSync(nxtPerson.get_profilePhotoLarge());
                        _nextPersonBlurBmp = GraphicsUtils.fastblur(nextImg, 30);

                        return nextImg;
                    }

                    @Override
                    protected void onPostExecute(Object result) {
                        final Bitmap img = (Bitmap) result;
                        Helper.ChangeImageBitmap(QuickViewActivity.this, imgNextPersonImage, img);
                        Helper.ChangeImageBitmap(QuickViewActivity.this, imgNextPersonBlurred, _nextPersonBlurBmp);

                        findViewById(R.id.progressBar4).setVisibility(View.GONE);
                    }
                }.execute();
            } else {
                int padding = getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin);

                imgNextPersonImage.setPadding(padding, padding, padding, padding);
                imgNextPersonImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                imgNextPersonImage.setImageResource(R.drawable.blank_picture);
                imgNextPersonBlurred.setImageResource(android.R.color.black);
                _titleBar.setBackgroundResource(android.R.color.black);

                findViewById(R.id.progressBar4).setVisibility(View.GONE);
            }

            TextView nextName = (TextView) findViewById(R.id.nextName);
            nextName.setTypeface(Settings.GetAppTypeface(Settings.TYPEFACE_GOTHAM, "bold"));
            nextName.setText(nxtPerson.get_name() + ", " + nxtPerson.get_age());

            TextView nextLocation = (TextView) findViewById(R.id.nextLocation);

            nextLocation.setTypeface(Settings.GetAppTypeface(Settings.TYPEFACE_OPENSANS, "bold"));

            String city = nxtPerson.get_city();
            String country = nxtPerson.get_country();

            // Same place rule as for the current person, but null city or country counts as empty.
            if ((city == null || city.equals("")) && country != null && !country.equals("")) {
                nextLocation.setText(nxtPerson.get_country());
                nextLocation.setVisibility(View.VISIBLE);

            } else if (city != null && !city.equals("") && (country == null || country.equals(""))) {
                nextLocation.setText(nxtPerson.get_city());
                nextLocation.setVisibility(View.VISIBLE);

            } else if (city != null && country != null && !city.equals("") && !country.equals("")) {
                nextLocation.setText(nxtPerson.get_city() + ", " + nxtPerson.get_country());
                nextLocation.setVisibility(View.VISIBLE);

            } else {
                nextLocation.setText("");
                nextLocation.setVisibility(View.GONE);
            }

            TextView nextDescription = (TextView) findViewById(R.id.nextDescription);
            nextDescription.setTypeface(Settings.GetAppTypeface("light"));

            if (nxtPerson.get_details() != null && !nxtPerson.get_details().equalsIgnoreCase("")) {
                nextDescription.setText(nxtPerson.get_details());
            } else {
                nextDescription.setText(getString(R.string.description_empty));
            }

            TextView nextPhotoLabel = (TextView) findViewById(R.id.txtPhotoLabel);
            nextPhotoLabel.setTypeface(Settings.GetAppTypeface("light"));

            // The counter shows 1 of the number of "|"-separated photo names. Example:
            // "a.jpg|b.jpg|c.jpg" gives "1/3"; an empty string still splits into one entry and
            // gives "1/1".
            if (nxtPerson.get_photos() != null) {
                nextPhotoLabel.setText(String.format("1/%s", nxtPerson.get_photos().split("\\|").length));
                nextPhotoLabel.setVisibility(View.VISIBLE);
            } else {
                nextPhotoLabel.setVisibility(View.GONE);
            }

            TextView nextDistance = (TextView) findViewById(R.id.txtDistance);
            nextDistance.setTypeface(Settings.GetAppTypeface("light"));
            nextDistance.setText(nxtPerson.get_distance_string());

            if (nxtPerson.is_Online()) {
                findViewById(R.id.linearLayout9).setBackgroundResource(R.drawable.circle_online);
            } else {
                findViewById(R.id.linearLayout9).setBackgroundResource(R.drawable.circle_offline);
            }
        }
    }

    /**
     * Fetches and blurs one page's photo for the background. It takes the page index as an Integer
     * and the URL array, inserts the blur into _personBitmaps at that index and returns the index
     * for the fade-in.
     */
    private class FuturePicLoader extends AsyncTask<Object, Void, Integer> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.e(TAG, "FuturePicLoader preExec");
        }

        @Override
        protected Integer doInBackground(Object... params) {

            Integer i = (Integer) params[0];
            final String[] imgUrls = (String[]) params[1];

            Log.e(TAG, "FuturePicLoader loadImg start. URL: " + imgUrls[i]);
            final Bitmap nextImgToBlur = imageLoader.loadImageSync(imgUrls[i]);
            Log.e(TAG, "FuturePicLoader load done, bluring");
            _imgPersonBlurNext = GraphicsUtils.fastblur(nextImgToBlur, 30);
            Log.e(TAG, "FuturePicLoader blur done");
            // ArrayList.add at i throws when i exceeds the current size; the page listener starts
            // this task only when the size equals i.
            _personBitmaps.add(i, _imgPersonBlurNext);

            Log.i(TAG, "afterTask: " + _personBitmaps.size());
            return i;
        }

        @Override
        protected void onPostExecute(final Integer result) {
            super.onPostExecute(result);
            Log.i(TAG, "onPostExecute: i - " + result + " Bitmap object: " + _personBitmaps.get(result));

            // Fades the background fully out, unlike the 0.3 dim used for cached blurs, swaps in
            // the new blur if it is still in the list, then fades back in over 400 ms.
            imgBlurredUserImg.animate().alpha(0.0f).setDuration(200).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (_personBitmaps.size() > result) {
                        imgBlurredUserImg.setImageBitmap(_personBitmaps.get(result));
                        imgBlurredUserImg.animate().alpha(1.0f).setDuration(400).setListener(null);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

            Log.e(TAG, "FuturePicLoader postExec");
            futurePicLoader = null;
        }
    }

    /**
     * Handles server replies by request code. A null response shows a no-connection snackbar and
     * "response_cancelled" a no-connection alert for any code; only GET_PHOTOS, GET_SINGLE_DATA
     * and LIKE replies are examined further. JSON errors in the single-data reply propagate to the
     * caller.
     */
    @Override
    public void asyncResponse(String response, int type) throws JSONException {
        if (response != null) {
            if (response.equals("response_cancelled")) {
                Helper.AlertNoConnection(QuickViewActivity.this).show();

            } else if (type == GET_PHOTOS) {
                // A GET_PHOTOS reply is a "|"-separated list of photo names; it sets up the pager
                // as SetData does, plus a 400 ms fade-in, and an empty reply shows one blank page
                // with black bars.
                Helper.Log("current INDEX: " + _currentIndex);

                Helper.Log("SINGLE DATA img-res: " + response);

                if (!response.equals("")) {
                    getPersonImages(response);

                    if (_personImages.size() > 0) {
                        String[] imgUrls = new String[_personImages.size()];
                        final String[] imgUrls1 = _personImages.toArray(imgUrls);
                        int selImg = 0, counter=0;

                        if (!_focusedImage.equals("")) {
                            for (String imageUrl : _personImages) {
                                String[] tmp = imageUrl.split("/");
                                String splitted = tmp[tmp.length-1];
                                if (_focusedImage.equals(splitted)) {
                                    selImg = counter;
                                    lblPhotos.setText(String.format("%d/%d", selImg+1, _person.get_numOfPhotos()));
                                    break;
                                }

                                counter++;
                            }
                        }

                        _personBitmaps = new ArrayList<>();

                        imgPager.setAdapter(new ImagePagerAdapter(imgUrls1));
                        imgPager.setCurrentItem(selImg);
                        imgPager.animate().alpha(1.0f).setDuration(400);
                        imgPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                            @Override
                            public void onPageScrolled(int i, float v, int i2) {

                            }

                            @Override
                            public void onPageSelected(final int i) {
                                int curr = i + 1;
                                int childcount = _viewPagerControl.getChildCount();
                                ImageView v;
                                for (int r = 0; r < childcount; r++) {
                                    v = (ImageView) _viewPagerControl.getChildAt(r);
                                    if ((int) v.getTag() == i) {
                                        v.setImageResource(R.drawable.shape_circle_purple);
                                    } else {
                                        v.setImageResource(R.drawable.shape_circle_white);
                                    }
                                }

                                lblPhotos.setText(curr + "/" + _person.get_numOfPhotos());

                                if (_personBitmaps.get(i) == null) {
                                    if (_personBitmaps.size() != imgUrls1.length) {
                                        if (_personBitmaps.size() == i) {
                                            new FuturePicLoader().execute(i, imgUrls1);
                                            Log.i(TAG, "img url: " + imgUrls1[i]);
                                        }
                                    } else {
                                        imgBlurredUserImg.animate().alpha(0.3f).setDuration(200).setListener(new Animator.AnimatorListener() {
                                            @Override
                                            public void onAnimationStart(Animator animation) {

                                            }

                                            @Override
                                            public void onAnimationEnd(Animator animation) {
                                                imgBlurredUserImg.setImageBitmap(_personBitmaps.get(i));
                                                imgBlurredUserImg.animate().alpha(1.0f).setDuration(400).setListener(null);
                                            }

                                            @Override
                                            public void onAnimationCancel(Animator animation) {

                                            }

                                            @Override
                                            public void onAnimationRepeat(Animator animation) {

                                            }
                                        });
                                    }
                                } else {
                                    imgBlurredUserImg.animate().alpha(0.3f).setDuration(200).setListener(new Animator.AnimatorListener() {
                                        @Override
                                        public void onAnimationStart(Animator animation) {

                                        }

                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            imgBlurredUserImg.setImageBitmap(_personBitmaps.get(i));
                                            imgBlurredUserImg.animate().alpha(1.0f).setDuration(400).setListener(null);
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

                            @Override
                            public void onPageScrollStateChanged(int i) {

                            }
                        });
                    }
                } else {
                    int[] GalImages = new int[] {
                            R.drawable.blank_picture
                    };

                    ImageAdapter adapter = new ImageAdapter(QuickViewActivity.this, GalImages);
                    imgPager.setAdapter(adapter);
                    imgPager.setBackgroundColor(Color.BLACK);
                    _titleBar.setBackgroundColor(Color.BLACK);
                    findViewById(R.id.bottomOverlay).setBackgroundColor(Color.BLACK);
                    lblPhotos.setText("0");
                }
            } else if (type == GET_SINGLE_DATA) {
                JSONObject jsonItemObject, jsonObject;
                // Profile fields sit in an object under key "0" while photo path, distance,
                // favourite, like and block times and online state sit at the top level; a missing
                // required key throws JSONException.
                jsonObject = new JSONObject(response);
                jsonItemObject = jsonObject.getJSONObject("0");

                Helper.Log("RESPONSE FROM NEWS QUICKVIEW: " + response);
                // A new object replaces _person, so the entry in _listPersons keeps its old data.
                _person = new NearbyPerson();
                String name = jsonItemObject.getString("first_name") + " " + jsonItemObject.getString("last_name");
                _person.set_userID(jsonItemObject.getInt("user_id"));
                _person.set_name(name);
                _person.set_nickname(jsonItemObject.getString("nickname"));
                _person.set_profilePhoto(jsonItemObject.getString("profile_photo"));
                _person.set_age(jsonItemObject.getString("age"));
                _person.set_country(jsonItemObject.getString("country"));
                _person.set_region(jsonItemObject.getString("region"));
                _person.set_city(jsonItemObject.getString("city"));
                _person.set_profilePhotoLarge(jsonObject.getString("profile_photo_path"));
                _person.set_distance(jsonObject.getString("distance"));
                _person.set_favTime(jsonObject.getString("fav_time"));
                _person.set_likeTime(jsonObject.getString("like_time"));
                _person.set_likeType(jsonObject.getString("like_type"));
                _person.set_blockTime(jsonObject.getString("block_time"));
                _person.set_Online(jsonObject.getBoolean("online"));
                _person.set_description(jsonItemObject.getString("description"));
                // Height, weight, photos and details are optional and set only when present.
                if (jsonItemObject.has("height")) {
                    _person.set_height(jsonItemObject.getString("height"));
                }
                if (jsonItemObject.has("weight")) {
                    _person.set_weight(jsonItemObject.getString("weight"));
                }
                if (jsonObject.has("photos")) {
                    _person.set_photos(jsonObject.getString("photos"));
                }
                if (jsonObject.has("details")) {
                    _person.set_details(jsonObject.getString("details"));
                }
                SetData();
            } else if (type == LIKE) {
                // A reply of "0" undoes the like on screen and lists each configured like pack
                // with its title and price; picking one passes its position to BuyLikes. Any other
                // reply confirms the like with a fresh timestamp.
                if (response.equals("0")) {
                    _person.set_likeTime("false");
                    btnQuickLike.setImageResource(R.drawable.ic_compliment_big_empty);
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getResources().getString(R.string.in_app_alert_title));
                    CharSequence[] items = new CharSequence[Settings.SkuItems.size()];
                    int i =0;
                    for (SkuItem item : Settings.SkuItems) {
                        String btnTxt = String.format("%s %s (%s)", getResources().getString(R.string.in_app_purchase_txt), item.getTitle(), item.getPrice());
                        items[i] = btnTxt;
                        i++;
                    }
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int position) {
                            BuyLikes(position);
                        }
                    }).setNeutralButton(R.string.string_picker_dialog_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                } else {
                    _person.set_likeTime(Helper.GetTimestamp());
                    btnQuickLike.setImageResource(R.drawable.ic_compliment_big);
                }
            }
        } else {
            Helper.createSnackbar(QuickViewActivity.this, getString(R.string.alert_no_connection), Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Starts a Google Play in-app billing (API version 3) purchase of the like pack at idx in
     * Settings.SkuItems; an index outside the list does nothing. Owned items are consumed first, a
     * non-zero response code aborts, and every failure is printed and ends the flow silently. The
     * result comes back to onActivityResult under request code 1001.
     */
    private void BuyLikes(int idx) {
        boolean error = false;
        if (idx < Settings.SkuItems.size()) {
            SkuItem skuitem = Settings.SkuItems.get(idx);
            _itemToBuy = skuitem;

            try {
                Bundle ownedItems = Settings.InAppService.getPurchases(3, getPackageName(), "inapp", null);
                int response = ownedItems.getInt("RESPONSE_CODE");

                // 0 is the billing service's OK code; any other value is turned into an exception
                // so the shared catch below handles it.
                if (response == 0) {
                    ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

                    // consume everything already owned so the item can be bought again
                    for (String purchaseData : purchaseDataList) {
                        JSONObject o = new JSONObject(purchaseData);
                        // The token is read from "token", falling back to "purchaseToken" when
                        // that key is absent.
                        String purchaseToken = o.optString("token", o.optString("purchaseToken"));
                        Settings.InAppService.consumePurchase(3, getPackageName(), purchaseToken);
                    }
                } else {
                    throw new Exception("Error");
                }

                // The last argument is the developer payload returned with the purchase.
                Bundle buyIntentBundle = Settings.InAppService.getBuyIntent(3, getPackageName(), skuitem.getProductID(), "inapp", "abeceda222");

                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                // Launches the billing screen; its result arrives in onActivityResult with request
                // code 1001.
                startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
            } catch (RemoteException e) {
                error = true;
                e.printStackTrace();
            } catch (IntentSender.SendIntentException e) {
                error = true;
                e.printStackTrace();
            } catch (JSONException e) {
                error = true;
                e.printStackTrace();
            } catch (Exception e) {
                error = true;
                e.printStackTrace();
            }
        }
    }

    /**
     * Completes a like-pack purchase: on RESULT_OK the product id in the purchase JSON picks 25,
     * 50 or 100 likes, which are posted to the server. Other product ids, cancelled results and
     * other request codes do nothing, and unparseable purchase data is logged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1001) {
            int response = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            if (resultCode == Activity.RESULT_OK) {
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    String sku = jo.getString("productId");
                    Helper.Log("You have bought the " + sku + ". Excellent choice, adventurer!");

                    if (sku.equals("feelink_inapp_like_25")) {
                        PostLikesToServer("25");
                    } else if (sku.equals("feelink_inapp_like_50")) {
                        PostLikesToServer("50");
                    } else if (sku.equals("feelink_inapp_like_100")) {
                        PostLikesToServer("100");
                    }
                }
                catch (JSONException e) {
                    Helper.Log("Failed to parse purchase data.");
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Records the purchased like count for the signed-in user under BUY_LIKE; asyncResponse does
     * not examine that reply beyond the null and cancelled checks.
     */
    private void PostLikesToServer(String num) {
        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("user_id", Integer.toString(Settings.UserID)));
        params.add(new BasicNameValuePair("likes_num", num));

        AsyncRequest post = new AsyncRequest(QuickViewActivity.this, "POST", params, BUY_LIKE);
        post.execute(Globals.APP_URL + "?lang=en&action=set_purchased_likes");
    }

    /**
     * Builds _personImages: the large profile photo URL first, only if longer than 8 characters,
     * then each "|"-separated name prefixed with that photo's directory, skipping duplicates.
     * Example: profile "img/u7/big.jpg" and photos "a.jpg|big.jpg" give [img/u7/big.jpg,
     * img/u7/a.jpg]. With no large profile photo the list stays empty and photos is ignored. It
     * also sets the photo count, the "1/N" counter and the dots.
     */
    private void getPersonImages(String photos) {
        _personImages = new ArrayList<String>();

        if (_person.get_profilePhotoLarge() != null && !_person.get_profilePhotoLarge().equals("")) {

            String[] tmp = _person.get_profilePhotoLarge().split("/");

            List<String> newArray = new ArrayList<String>(Arrays.asList(tmp));

            // Dropping the last path segment leaves the directory; appending "/" after each
            // remaining part restores the trailing slash.
            newArray.remove(newArray.size() - 1);
            String adding;
            String endLink, finalLink;
            finalLink = "";
            for (int i = 0; i < newArray.size(); i++) {
                adding = newArray.get(i);
                adding += "/";
                finalLink += adding;
            }

            if (_person.get_profilePhotoLarge().length() > 8)
                _personImages.add(_person.get_profilePhotoLarge());

            String[] items = photos.split("\\|");
            for (String item : items) {
                endLink = finalLink;
                endLink += item;
                if (!_personImages.contains(endLink))
                    _personImages.add(endLink);
            }

            _person.set_numOfPhotos(_personImages.size());
            lblPhotos.setText("1" + "/" + _person.get_numOfPhotos());
        }

        drawPageControl(_personImages.size());
    }

    /**
     * Rebuilds the dots: none for zero or one page, otherwise one per page tagged with its index.
     * All start white; the purple highlight first appears when onPageSelected runs.
     */
    private void drawPageControl(int number) {
        _viewPagerControl.removeAllViews();

        if (number > 1) {
            for (int i = 0; i < number; i++) {
                ImageView imageView = new ImageView(this);
                if (i == 0) {
                    imageView.setImageResource(R.drawable.shape_circle_white);
                } else {
                    imageView.setImageResource(R.drawable.shape_circle_white);
                }

                imageView.setPadding(2, 0, 2, 0);
                imageView.setTag(i);
                _viewPagerControl.addView(imageView);
            }
        }
    }

    /**
     * Same URL building as getPersonImages for another person, writing into _nextPersonImages when
     * next is true and _prevPersonImages otherwise; it touches no views and sets no photo count.
     */
    private void getPersonImagesOther(String photos, NearbyPerson person, boolean next) {
        if (next) {
            _nextPersonImages = new ArrayList<String>();
            if (person.get_profilePhotoLarge() != null && !person.get_profilePhotoLarge().equals("")) {
                String[] tmp = person.get_profilePhotoLarge().split("/");
                List<String> newArray = new ArrayList<String>(Arrays.asList(tmp));
                newArray.remove(newArray.size() - 1);
                String adding;
                String endLink, finalLink;
                finalLink = "";
                for (int i = 0; i < newArray.size(); i++) {
                    adding = newArray.get(i);
                    adding += "/";
                    finalLink += adding;
                }

                if (person.get_profilePhotoLarge().length() > 8)
                    _nextPersonImages.add(person.get_profilePhotoLarge());

                String[] items = photos.split("\\|");
                for (String item : items) {
                    endLink = finalLink;
                    endLink += item;
                    if (!_nextPersonImages.contains(endLink))
                        _nextPersonImages.add(endLink);
                }
            }
        } else {
            _prevPersonImages = new ArrayList<String>();
            if (person.get_profilePhotoLarge() != null && !person.get_profilePhotoLarge().equals("")) {
                String[] tmp = person.get_profilePhotoLarge().split("/");
                List<String> newArray = new ArrayList<String>(Arrays.asList(tmp));
                newArray.remove(newArray.size() - 1);
                String adding;
                String endLink, finalLink;
                finalLink = "";
                for (int i = 0; i < newArray.size(); i++) {
                    adding = newArray.get(i);
                    adding += "/";
                    finalLink += adding;
                }

                if (person.get_profilePhotoLarge().length() > 8)
                    _prevPersonImages.add(person.get_profilePhotoLarge());

                String[] items = photos.split("\\|");
                for (String item : items) {
                    endLink = finalLink;
                    endLink += item;
                    if (!_prevPersonImages.contains(endLink))
                        _prevPersonImages.add(endLink);
                }
            }
        }
    }

    /**
     * The receiver is null when onCreate finished early on an empty list, so it is unregistered
     * only when it was registered.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (_receiver != null) unregisterReceiver(_receiver);
    }

    /**
     * Broadcasts a refresh request once the screen is no longer visible, only after a like,
     * favourite or block change; this activity's own receiver ignores it because the action extra
     * is "refreshNearby".
     */
    @Override
    protected void onStop() {
        if (_refreshNearby) {
            Intent i = new Intent("si.peltatra.feelink.refreshNearby");
            Bundle extras = new Bundle();
            extras.putString("action", "refreshNearby");
            i.putExtras(extras);
            sendBroadcast(i);
        }

        super.onStop();
    }

    /**
     * Like FuturePicLoader but takes an already loaded Bitmap as its second parameter and only
     * blurs it; the same index rule for _personBitmaps applies.
     */
    private class BlurPicLoader extends AsyncTask<Object, Void, Integer> {
        @Override
        protected Integer doInBackground(Object... params) {
            Integer i = (Integer) params[0];
            Bitmap bmp = GraphicsUtils.fastblur((Bitmap)params[1], 30);

            _personBitmaps.add(i, bmp);
            Log.i(TAG, "afterdoinBg: " + _personBitmaps.size());

            return i;
        }

        @Override
        protected void onPostExecute(final Integer result) {
            super.onPostExecute(result);
            Log.i(TAG, "onPostExecute: i - " + result + " Bitmap object: " + _personBitmaps.get(result));

            imgBlurredUserImg.animate().alpha(0.0f).setDuration(200).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    imgBlurredUserImg.setImageBitmap(_personBitmaps.get(result));
                    imgBlurredUserImg.animate().alpha(1.0f).setDuration(400).setListener(null);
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


    /**
     * Pager adapter for drawable resource ids, used for the single blank picture; each page is a
     * padded, centre-inside ImageView added at the front of the container.
     */
    public class ImageAdapter extends PagerAdapter {

        Context context;
        int GalImages[];

        ImageAdapter(Context context, int[] GalImages){
            this.context = context;
            this.GalImages = GalImages;
        }
        @Override
        public int getCount() {
            return GalImages.length;
        }

        @Override
        public boolean isViewFromObject(View v, Object object) {
            // Pages are matched by identity, since instantiateItem returns the page view itself as
            // its key.
            return v == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            ImageView imageView = new ImageView(context);
            int padding = context.getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin);
            imageView.setPadding(padding, padding, padding, padding);
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            imageView.setImageResource(GalImages[position]);

            container.addView(imageView, 0);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((ImageView) object);
        }


    }

    /**
     * Pager adapter for photo URLs: each page inflates item_pager_image and hands its URL to the
     * shared ImageLoader with the activity's display options. A failed load shows a toast naming
     * the failure type, and no pager state is saved or restored.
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
            ImageView imageView = (ImageView) imageLayout.findViewById(R.id.item_pager_image);
            final ProgressBar spinner = (ProgressBar) imageLayout.findViewById(R.id.item_pager_loading);
            // The loading spinner is hidden from the start and stays hidden during the load.
            spinner.setVisibility(View.GONE);

            imageLoader.displayImage(images[position], imageView, options, new SimpleImageLoadingListener() {

                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // The message stays null for any failure type not listed below.
                    String message = null;
                    switch (failReason.getType()) {
                        case IO_ERROR:
                            message = "Input/Output error";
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
                    Helper.ShowToastMessage(QuickViewActivity.this, message);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                }
            });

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
     * Card view moved by the drag handler, set to rltCurrentPerson in onCreate.
     */
    private View frame = null;
    /**
     * Gesture state shared by the drag handler: isSliding marks a horizontal slide, isMoving a
     * vertical card drag, hasGesture that the direction is already decided; a release clears all
     * three.
     */
    private boolean isSliding = false;
    private boolean isMoving = false;
    private boolean hasGesture = false;
    /**
     * Drop zone set on each drag move: 0 none, 1 below the lower quarter line, 2 above the upper
     * one; read on release to fling the card or bring it back.
     */
    int Likes=0;
    private float alphaValue = 0;
    /**
     * Gesture start point, current raw coordinates and absolute distances from the start,
     * rewritten on every touch event.
     */
    private int startY = 0, diffX=0, diffY=0, startX = 0, x_cord=0, y_cord=0;
    /**
     * Id of the finger the drag follows; ACTION_POINTER_UP switches it when that finger lifts.
     */
    private int mActivePointerId = INVALID_POINTER_ID;
    private final int TOUCH_ABOVE = 0;
    private final int TOUCH_BELOW = 1;
    private final Object obj = new Object();
    private boolean isAnimationRunning = false;
    private float MAX_COS = (float) Math.cos(Math.toRadians(45));
    private float BASE_ROTATION_DEGREES = 10;
}
