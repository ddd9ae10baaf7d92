/*
 * Shows and edits the signed-in user's profile in one list: a header with the basic fields and
 * profile pictures, then rows of detail questions grouped under title rows. onCreate binds the
 * views, asks the server for the user's public photos, and, when a network is available, builds
 * the question rows from the groups held in Settings, loads the blurred and circular profile
 * pictures off the main thread and copies the stored user into the header. Slider, text and dialog
 * edits enable the title bar's done button, and most of them also set needsSaving. SaveData posts
 * the header fields and every answered question to the server and writes the same values to the
 * local database. asyncResponse handles both the photo reply and the save reply, and the flags
 * needsSaving, quickSave and saveValue link the dialogs, the back handler and that reply, so the
 * order in which they are set matters.
 */
package si.peltatra.feelink;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

import si.peltatra.feelink.controls.other.MyTextView;
import si.peltatra.feelink.controls.other.TitleBar;
import si.peltatra.feelink.controls.rangeseekbar.RangeSeekBar;
import si.peltatra.feelink.controls.slidingmenu.SlidingMenu;
import si.peltatra.feelink.lib.AsyncRequest;
import si.peltatra.feelink.lib.Database;
import si.peltatra.feelink.lib.Globals;
import si.peltatra.feelink.lib.GraphicsUtils;
import si.peltatra.feelink.lib.Helper;
import si.peltatra.feelink.lib.MyDisplay;
import si.peltatra.feelink.lib.Settings;
import si.peltatra.feelink.lib.XmlParser;
import si.peltatra.feelink.lib.model.ActiveUser;
import si.peltatra.feelink.lib.model.DetailGroup;
import si.peltatra.feelink.lib.model.DetailQuestion;
import si.peltatra.feelink.lib.model.DetailQuestionItem;

/**
 * Receives server replies through asyncResponse and detail-question parse results through
 * groupsEnded and questionsEnded, and keeps all screen state in the fields below.
 */
public class EditProfileActivity extends AppCompatActivity implements AsyncRequest.OnAsyncRequestComplete,
        XmlParser.TaskDelegate {
    private ListView _profileList;
    private View _header, _footer;
    private Button btnDetails, btnBasic;

    private Button _btnDob;
    EditText _description, _city;
    TextView _nick, _lblUser;

    SeekBar _seekHeight, _seekWeight;
    MyTextView _lblWeight, _lblHeight;
    TextView _lblImgCount;

    RangeSeekBar _rsbDiff;

    private RelativeLayout rltBasic;
    LinearLayout rltDetails;

    private int _pickerType;
    /**
     * Selectors for getPickerValues, which builds the value lists for height, weight and interest.
     */
    public static final int PICKER_HEIGHT = 0;
    public static final int PICKER_WEIGHT = 1;
    public static final int PICKER_INTEREST = 2;
    /**
     * Request type for the profile update; asyncResponse treats every reply whose type is not
     * GET_PUBLIC_PHOTOS as a save reply.
     */
    public static final int SAVE_DATA = 0;

    SlidingMenu _menu;
    TitleBar _titleBar;
    private RelativeLayout _changePassword;
    AlertDialog alertDialog;
    private ImageView imgProfileImage;
    private RelativeLayout rltMain;
    /**
     * Offset between the height seek bar's progress and centimetres: progress 0 means 130 cm, and
     * a stored height of 180 becomes progress 50.
     */
    private final int minHeight = 130;
    /**
     * Offset between the weight seek bar's progress and kilograms: progress 0 means 30 kg, and a
     * stored 72 kg becomes progress 42.
     */
    private final int minWeight = 30;

    private RelativeLayout imgProfileOverlay;
    private ImageView imgCircular;

    /**
     * Request type for the photo list request, matched in asyncResponse to update the image count
     * label.
     */
    private final int GET_PUBLIC_PHOTOS = 4;

    /**
     * Carries the value picked in a radio or checkbox dialog from its click handler to the
     * dialog's dismiss listener, which writes it into the row; every dismiss resets it to an empty
     * string.
     */
    private String _completeAnswer;

    private ArrayList<String> _personImages = new ArrayList<>();

    /**
     * Maps group id to group; SetDetailsAdapter looks groups up by the keys 1 to size(), so the
     * ids are expected to run without gaps from 1.
     */
    private HashMap<Integer, DetailGroup> _groups;
    private ArrayList<Integer> indexes;
    private ArrayList<Object> listData;
    ArrayList<Integer> selectedItems;
    private DetailsListAdapter _detailsAdapter;
    /**
     * URL the pictures were last loaded from; onResume compares it with the database value to
     * decide whether to reload them.
     */
    private String _currentProfilePhoto;
    ActiveUser _activeUser;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    DisplayImageOptions circularImgOptions;
    String TAG = this.getClass().getSimpleName();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // BindControls must run before clickListeners and setUserData because both use the views
        // it looks up.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile_list);
        Log.d(TAG, "onCreate start");
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        BindControls();
        clickListeners();
        // Sent even without a network; a cancelled request comes back as "response_cancelled" and
        // asyncResponse then shows the no-connection alert.
        GetPublicPhotos(Settings.UserID);

        //check connectivity
        if (Helper.IsNetworkAvailable(getSystemService(Context.CONNECTIVITY_SERVICE))) {
            Log.d(TAG, "networkAvail start");
            // onCreate runs on the UI thread, so the runOnUiThread calls inside this run at once;
            // the rows are only drawn after onCreate returns, by which time _activeUser is set.
            assignUserQuestions();
            imageLoader = ImageLoader.getInstance();
            _activeUser = Database.getInstance().getActiveUser(Settings.UserID);
            // Stored so that the first onResume, which follows straight after onCreate, finds the
            // same URL and does not load the pictures a second time.
            _currentProfilePhoto = _activeUser.get_profilePhotoURL();

            //blur
            new BlurBitmap().execute();

            //load the circular profile picture in the background
            final Thread postBitmapThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    _activeUser = Database.getInstance().getActiveUser(Settings.UserID);
                    try {
                        // Uses the stored photo name to choose between downloading the URL and
                        // rounding the bundled blank picture, then fades the circular view to full
                        // opacity over 300 ms.
                        if (!_activeUser.get_profilePhoto().equals("")) {
                            URL url = new URL(_activeUser.get_profilePhotoURL());
                            Bitmap image = BitmapFactory.decodeStream(url.openConnection().getInputStream());
                            final Bitmap circle = Helper.getRoundedBitmapLargeStroke(image);
                            imgCircular.post(new Runnable() {
                                @Override
                                public void run() {
                                    Log.d(TAG, "imgCircular post");
                                    imgCircular.setImageBitmap(circle);
                                    imgCircular.animate().alpha(1.0f).setDuration(300).start();
                                }
                            });
                        } else {
                            Bitmap image = BitmapFactory.decodeResource(getResources(), R.drawable.blank_picture);
                            final Bitmap circle = Helper.getRoundedBitmapLargeStroke(image);
                            imgCircular.post(new Runnable() {
                                @Override
                                public void run() {
                                    Log.d(TAG, "imgCircular post");
                                    imgCircular.setImageBitmap(circle);
                                    imgCircular.animate().alpha(1.0f).setDuration(300).start();
                                }
                            });
                        }
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            });
            postBitmapThread.start();
            Log.i(TAG, "PostBitmapThread");
            // Must run after _activeUser is read, since it copies every header field from that
            // object.
            setUserData();
        } else {
            // Without a network the header stays empty and _activeUser stays unset.
            Helper.AlertNoConnection(this).show();
        }
        Log.d(TAG, "EDIT PROFILE uid: " + Settings.UserID);
    }

    /**
     * Posts the signed-in user's id as user_id and the argument as user_id_from; the reply is
     * routed to asyncResponse with type GET_PUBLIC_PHOTOS, where its '|'-separated entries are
     * counted.
     */
    private void GetPublicPhotos(int UserID) {
        Log.d(TAG, "GetPublicPhotos start");
        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("user_id", Integer.toString(Settings.UserID)));
        params.add(new BasicNameValuePair("user_id_from", Integer.toString(UserID)));

        AsyncRequest req = new AsyncRequest(this, "POST", params, GET_PUBLIC_PHOTOS);
        req.execute(Globals.APP_URL + "?lang=en&action=get_photo");
        Log.d(TAG, "GetPublicPhotosEnd");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Helper.IsNetworkAvailable(getSystemService(CONNECTIVITY_SERVICE))) {

            String photo = Database.getInstance().getActiveUser(Settings.UserID).get_profilePhotoURL();
            if (!photo.equals(_currentProfilePhoto)) {

                _currentProfilePhoto = photo;
                new BlurBitmap().execute();
                _menu.RefreshProfilePhoto();
                Settings.SlidingMenu.RefreshProfilePhoto();
                final Thread postBitmapThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Unlike the onCreate path, this one falls back to the blank picture
                            // both for an empty URL and for a download that decodes to null, and
                            // it sets the image without a fade.
                            if (!_currentProfilePhoto.equals("")) {
                                URL url = new URL(_currentProfilePhoto);
                                Bitmap image = BitmapFactory.decodeStream(url.openConnection().getInputStream());
                                if (image != null) {
                                    final Bitmap circle = Helper.getRoundedBitmapLargeStroke(image);
                                    imgCircular.post(new Runnable() {
                                        @Override
                                        public void run() {

                                            imgCircular.setImageBitmap(circle);

                                        }
                                    });
                                } else {
                                    Bitmap img = BitmapFactory.decodeResource(getResources(), R.drawable.blank_picture);
                                    final Bitmap circle = Helper.getRoundedBitmapLargeStroke(img);
                                    imgCircular.post(new Runnable() {
                                        @Override
                                        public void run() {

                                            imgCircular.setImageBitmap(circle);

                                        }
                                    });
                                }
                            } else {
                                Bitmap img = BitmapFactory.decodeResource(getResources(), R.drawable.blank_picture);
                                final Bitmap circle = Helper.getRoundedBitmapLargeStroke(img);
                                imgCircular.post(new Runnable() {
                                    @Override
                                    public void run() {

                                        imgCircular.setImageBitmap(circle);

                                    }
                                });
                            }
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                });
                postBitmapThread.start();

            }

            // A menu left open is closed without animation, so the screen comes back with its
            // content showing.
            if (_menu.isMenuShowing())
                toggleMenuWithoutAnimation();
        } else {
            Helper.AlertNoConnection(this).show();
        }
    }

    /**
     * Closes or opens the sliding menu at once, without the slide animation.
     */
    public void toggleMenuWithoutAnimation() {
        _menu.toggle(false);
    }

    /**
     * Looks up the header views on the inflated header rather than on the activity, because the
     * header is added to the list and scrolls with the question rows.
     */
    private void BindControls() {
        Log.d(TAG, "Bind start");
        rltMain = (RelativeLayout) findViewById(R.id.rltMain);
        _profileList = (ListView) findViewById(R.id.editProfileList);
        _header = getLayoutInflater().inflate(R.layout.edit_profile_header, null);
        Log.d(TAG, "PreHeader bind");
        imgProfileImage = (ImageView) _header.findViewById(R.id.imgEditProfilePicture);
        imgCircular = (ImageView) _header.findViewById(R.id.imgUserPictureCircular);
        _lblUser = (TextView) _header.findViewById(R.id.lblUserLabel);
        _nick = (TextView) _header.findViewById(R.id.txtEditProfileNickname);
        _btnDob = (Button) _header.findViewById(R.id.btnEditProfileDob);
        _description = (EditText) _header.findViewById(R.id.txtEditProfileDescription);
        _city = (EditText) _header.findViewById(R.id.btnEditProfileCity);
        _lblImgCount = (TextView) _header.findViewById(R.id.lblImgCount);
        imgProfileOverlay = (RelativeLayout) _header.findViewById(R.id.imgOverlay);
        // Tapping the profile picture area opens the user's own gallery screen.
        imgProfileOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OpenGallery();
            }
        });
        Log.d(TAG, "MidHeader bind");
        _seekHeight = (SeekBar) _header.findViewById(R.id.seekEditProfileHeight);
        _lblHeight = (MyTextView) _header.findViewById(R.id.lblEditProfileHeight);
        _seekWeight = (SeekBar) _header.findViewById(R.id.seekEditProfileWeight);
        _lblWeight = (MyTextView) _header.findViewById(R.id.lblEditProfileWeight);
        _seekHeight.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label shows progress plus the minimum; for example progress 45 gives "175
                // cm". SaveData later reads the number back from this label.
                int val = progress + minHeight;
                _lblHeight.setText(Integer.toString(val) + " cm");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            // Only the end of a drag marks the profile unsaved, so the setProgress calls in
            // setUserData update the label without enabling the done button. _titleBar is assigned
            // later in this method, which is fine because these callbacks run only on touch.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                _titleBar.setRightButtonEnabled(true);
                needsSaving = true;
            }
        });
        _seekWeight.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int val = progress + minWeight;
                _lblWeight.setText(Integer.toString(val) + " kg");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                _titleBar.setRightButtonEnabled(true);
                needsSaving = true;
            }
        });
        Log.d(TAG, "PostHeader bind");
        Log.d(TAG, "PreFooter");
        // The header is added before setAdapter, which older Android versions require for header
        // views.
        _profileList.addHeaderView(_header);
        _footer = getLayoutInflater().inflate(R.layout.edit_profile_footer, null);
        // SetDetailsAdapter removes this footer once all question rows have been added.
        _profileList.addFooterView(_footer);
        _detailsAdapter = new DetailsListAdapter();
        _profileList.setAdapter(_detailsAdapter);
        Log.d(TAG, "PostFooter");
        SetSideMenu();
        Log.d(TAG, "PostSideMenu - PreTitleBar bind");
        _titleBar = (TitleBar) findViewById(R.id.titleBarEditProfile);

        _titleBar.setLeftButtonText("");
        _titleBar.setLeftButtonLeftDrawable(R.drawable.hamburger_selector);

        _titleBar.setRightButtonText("");
        _titleBar.setRightButtonRightDrawable(R.drawable.done_selector);

        _titleBar.setCustomClickListener(new TitleBar.ButtonClickedListener() {
            @Override
            public void onCustomClick(View view, int t) {
                // Hides the soft keyboard before opening the menu so it does not stay over the
                // menu.
                if (t == TitleBar.BUTTON_LEFT) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    View focusedView = getCurrentFocus();
                    if (imm.isActive() && focusedView != null)
                        imm.hideSoftInputFromWindow(focusedView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    _menu.toggle();
                }

                else if (t == TitleBar.BUTTON_RIGHT){
                    needsSaving = false;
                    SaveData();
                }

            }
        });
        // Stays disabled until an edit enables it; SaveData disables it again after each save.
        _titleBar.setRightButtonEnabled(false);
        Log.d(TAG, "Bind end");

    }

    /**
     * Starts two parser tasks whose results come back through groupsEnded and questionsEnded.
     * questionsEnded adds each question to a group in _groups, so it relies on the groups result
     * having arrived first.
     */
    private void ParseXmlData() {
        Log.i(TAG, "Parser started");
        XmlParser groupsParser = new XmlParser(this, "groups");
        groupsParser.execute(Globals.DETAILS_GROUPS_URL);
        XmlParser questionsParser = new XmlParser(this, "questions");
        questionsParser.execute(Globals.DETAILS_QUESTIONS_URL);
    }

    /**
     * The menu slides in from the left, covers 85% of the screen width and can be opened by a
     * swipe anywhere on the content; its item click listener does nothing here.
     */
    private void SetSideMenu() {
        Log.d(TAG, "PreSideMenu bind");
        _menu = new SlidingMenu(this);
        _menu.setMode(SlidingMenu.LEFT);
        _menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        _menu.setShadowWidth(Helper.GetPixelsByPercent(1));
        _menu.setShadowDrawable(R.drawable.shadow);
        _menu.setSecondaryShadowDrawable(R.drawable.shadowright);
        _menu.setBehindWidth(Helper.GetPixelsByPercent(85));
        _menu.setFadeDegree(0.35f);
        _menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        _menu.setMenu(R.layout.menu_v2);

        _menu.setOnMenuClickedListener(new SlidingMenu.OnMenuItemClicked() {
            @Override
            public void onMenuItemClicked(int which) {
            }
        });
    }

    public void SaveData() {
        // A city is required: with an empty or blank city nothing is sent or stored, and only an
        // alert is shown.
        String city = _city.getText().toString().trim();
        if (city != null && !city.equals("")) {
            String details = "";
            // Builds the details string by joining "[id-<id>]<answer>" for each answered question;
            // answers of 3 → "Yes" and 7 → "Tea,Coffee" give "[id-3]Yes[id-7]Tea,Coffee". An
            // answer equal to the text "null" is skipped.
            for (DetailGroup g : _groups.values()) {
                for (DetailQuestion q : g.get_questions()) {
                    if (q.get_answer() != null) {
                        String val = q.get_answer();
                        if (val != null && !val.equals("null")) {
                            String itemS = String.format("[id-%d]%s", q.get_id(), val);
                            details += itemS;
                            // Each answer is also written to the local database at once, without
                            // waiting for the server.
                            Database.getInstance().SetUserQuestion(_activeUser.get_id(), q.get_id(), val);
                        }
                    }
                }
            }
            String weight = _lblWeight.getText().toString();
            // Weight and height come from the labels with every non-digit removed, so "72 kg"
            // becomes 72 and "175 cm" becomes 175.
            int w = Integer.parseInt(weight.replaceAll("[\\D]", ""));

            String height = _lblHeight.getText().toString();
            int h = Integer.parseInt(height.replaceAll("[\\D]", ""));

            ArrayList<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("user_id", Integer.toString(Settings.UserID)));
            params.add(new BasicNameValuePair("nickname", _nick.getText().toString()));
            params.add(new BasicNameValuePair("date_of_birth", _btnDob.getText().toString()));
            params.add(new BasicNameValuePair("weight", Integer.toString(w)));
            params.add(new BasicNameValuePair("height", Integer.toString(h)));
            params.add(new BasicNameValuePair("description", _description.getText().toString()));
            Log.d(TAG, "City: " + city);
            params.add(new BasicNameValuePair("city", _city.getText().toString()));
            params.add(new BasicNameValuePair("details", details));

            // The reply arrives in asyncResponse with type SAVE_DATA; what happens then depends on
            // needsSaving and quickSave.
            AsyncRequest req = new AsyncRequest(this, "POST", params, SAVE_DATA);
            String url = String.format(Globals.APP_URL + "?lang=en&action=%s", "update_signup_user");
            req.execute(url);

            // The local active user is updated right away with the same values, whatever the
            // server answers.
            ContentValues cv = new ContentValues();
            cv.put("nickname", _nick.getText().toString());
            cv.put("date_of_birth", _btnDob.getText().toString());
            cv.put("height", Integer.toString(h));
            cv.put("weight", Integer.toString(w));
            cv.put("description", _description.getText().toString());
            cv.put("city", city);
            Database.getInstance().updateActiveUser(_activeUser.get_id(), cv);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.no_city)
                    .setMessage(R.string.no_city_msg)
                    .setPositiveButton(R.string.string_picker_dialog_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create()
                    .show();

        }
        // Runs in both branches, so the done button is disabled even when the city alert is shown.
        _titleBar.setRightButtonEnabled(false);
    }

    private void OpenGallery() {
        // The "is_mine" extra tells the gallery screen it shows the signed-in user's own photos.
        Intent i = new Intent(getApplicationContext(), GalleryActivity.class);
        i.putExtra("is_mine", true);
        startActivity(i);
    }

    /**
     * Requires _activeUser to be loaded, since every field is read from it.
     */
    public void setUserData() {
        _lblUser.setText(String.format("%s", _activeUser.get_nick()));

        _nick.setText(_activeUser.get_nick());
        _btnDob.setText(_activeUser.get_birthday());

        _description.setText(_activeUser.get_description());
        if (_activeUser.get_city() != null)
        _city.setText(_activeUser.get_city());
        // Converts the stored values back to slider progress; a stored 65 kg becomes progress 35
        // on the weight bar.
        _seekHeight.setProgress(_activeUser.get_height() - minHeight);
        _seekWeight.setProgress(_activeUser.get_weight() - minWeight);

        // One watcher is shared by the three text fields; any change enables the done button and
        // marks the profile unsaved.
        TextWatcher textChangeWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                _titleBar.setRightButtonEnabled(true);
                needsSaving = true;
            }
        };

        // The watchers are attached after the fields are filled, so filling them from the stored
        // user does not mark the profile unsaved.
        _nick.addTextChangedListener(textChangeWatcher);
        _description.addTextChangedListener(textChangeWatcher);
        _city.addTextChangedListener(textChangeWatcher);

    }

    /**
     * The birth date is kept as day/month/year separated by slashes, without leading zeros, both
     * when it is read and when it is written.
     */
    public void clickListeners() {
        _btnDob.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int mYear;
                int mMonth;
                int mDay;
                // An empty date opens the picker on today's date.
                if (_btnDob.getText().toString().trim().length() == 0) {
                    Calendar c = Calendar.getInstance();
                    mYear = c.get(Calendar.YEAR);
                    mMonth = c.get(Calendar.MONTH);
                    mDay = c.get(Calendar.DAY_OF_MONTH);
                } else {
                    // "5/3/1990" parses to day 5, month index 2 and year 1990, because Calendar
                    // months start at 0.
                    String[] dateParts = _btnDob.getText().toString().split("\\/");
                    mYear = Integer.parseInt(dateParts[2]);
                    mMonth = Integer.parseInt(dateParts[1]) - 1;
                    mDay = Integer.parseInt(dateParts[0]);
                }
                DatePickerDialog dob = new DatePickerDialog(EditProfileActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        // Writes month + 1 back, so picking 5 March 1990 gives "5/3/1990", which
                        // the parser above reads back the same way.
                        _btnDob.setText(String.format("%s/%s/%s", day, month + 1, year));
                        // A new date only enables the done button; it does not set needsSaving, so
                        // the back key leaves without saving a date change made on its own.
                        _titleBar.setRightButtonEnabled(true);
                    }
                }, mYear, mMonth, mDay);
                dob.setMessage(getResources().getString(R.string.edit_change_dob));
                dob.show();
            }
        });

    }

    /**
     * Height gives 81 entries from 130 to 210 cm, weight gives 110 entries from 40 to 149 kg, and
     * interest gives three localized strings; any other type returns null.
     */
    private String[] getPickerValues(int type) {
        String[] values = null;
        if (type == PICKER_HEIGHT) {
            values = new String[81];
            for (int i = 0; i < 81; i++) {
                values[i] = String.valueOf(i + minHeight) + " cm";
            }
        } else if (type == PICKER_WEIGHT) {
            values = new String[110];
            for (int i = 0; i < 110; i++) {
                values[i] = String.valueOf(i + 40) + " kg";
            }

        } else if (type == PICKER_INTEREST) {
            values = new String[3];
            values[0] = getResources().getString(R.string.both);
            values[1] = getResources().getString(R.string.men);
            values[2] = getResources().getString(R.string.women);
        }

        return values;
    }

    public void toggleMenu() {
        _menu.toggle();
    }

    /**
     * Set by edits and cleared around saves; while it is true, the back key saves instead of
     * leaving.
     */
    private boolean needsSaving = false;
    /**
     * Set by dialog picks so their immediate save reply neither shows the snackbar nor leaves the
     * screen; cleared by every save reply and by onBackPressed.
     */
    private boolean quickSave = false;
    /**
     * Set when a dialog pick is confirmed, telling the dismiss listener to copy _completeAnswer
     * into the row; the listener clears it again.
     */
    private boolean saveValue = false;


    @Override
    public void asyncResponse(String response, int type) throws JSONException {
        // A cancelled request of either type only shows the no-connection alert.
        if (response != null && response.equals("response_cancelled")) {
            Helper.AlertNoConnection(this).show();
        } else {
            Log.i(TAG, "Response: " + response);
            if (type == GET_PUBLIC_PHOTOS) {
                // The count is the number of '|'-separated entries, so "a.jpg|b.jpg" gives 2; an
                // empty reply gives 1, because split returns one empty element.
                String[] tmp = response.split("\\|");
                _lblImgCount.setText(String.valueOf(tmp.length));
            } else {
                // A save started by the back key or by an edit that is still unsaved shows the
                // confirmation and leaves. needsSaving is cleared first so that onBackPressed
                // calls through to the normal back behaviour instead of saving again.
                if (needsSaving && !quickSave) {
                    Helper.createSnackbar(rltMain, R.string.data_saved).show();
                    needsSaving = false;
                    onBackPressed();
                }
                // After a dialog's quick save needsSaving stays true, so a later back press saves
                // once more before leaving.
                quickSave = false;
            }
        }
    }

    /**
     * With unsaved changes the back key starts a full save instead of leaving; the screen closes
     * when asyncResponse receives the save reply, and with an empty city it stays open behind the
     * alert.
     */
    @Override
    public void onBackPressed() {
        if (needsSaving) {
            quickSave = false;
            SaveData();
        } else
            super.onBackPressed();
    }

    private int index = 1;

    /**
     * Takes the groups already held in Settings, then adds their title and question rows to the
     * adapter through SetDetailsAdapter.
     */
    private void assignUserQuestions() {
        Log.i(TAG, "DetailQuestions size: " + Settings.DetailQuestions.size());
        _groups = Settings.DetailGroups;
        Log.i(TAG, "_groups size: " + _groups);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _detailsAdapter.refresh();
            }
        });
        SetDetailsAdapter();
        Log.d(TAG, "assignUserQuestions end");
    }


    /**
     * Only stores the parsed groups; questions are attached to them in questionsEnded.
     */
    @Override
    public void groupsEnded(HashMap<Integer, DetailGroup> groups) {
        _groups = groups;
        Log.i(TAG, "Parser ended groups: " + groups.size());
    }

    /**
     * Adds each parsed question to its group's question list by group id, then builds the rows
     * through SetDetailsAdapter.
     */
    @Override
    public void questionsEnded(HashMap<Integer, DetailQuestion> questions) {
        Log.i(TAG, "Parser ended questions: " + questions.size());
        for (DetailQuestion q : questions.values()) {
            int gid = q.get_groupId();
            _groups.get(gid).get_questions().add(q);
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _detailsAdapter.refresh();
            }
        });
        Log.d(TAG, "Lang: " + Settings.GetLang());
        SetDetailsAdapter();
    }

    /**
     * Appends each group as a title row followed by its questions sorted by their order value;
     * groups of 3 and 2 questions give titles at adapter positions 0 and 4 and questions at 1 to 3
     * and 5 to 6. The list header does not shift these positions.
     */
    private void SetDetailsAdapter() {
        for (int i = 1; i <= _groups.size(); i++) {
            final DetailGroup group = _groups.get(i);
            // Adapter changes are posted through runOnUiThread because this can be called from
            // parser callbacks, which may run off the UI thread; the sort happens on the calling
            // thread before the question rows are posted.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _detailsAdapter.addSeparatorItem(group);
                }
            });
            //sort group
            ArrayList<DetailQuestion> arrayQuestions = group.get_questions();
            Collections.sort(arrayQuestions, new Comparator<DetailQuestion>() {
                @Override
                public int compare(DetailQuestion s1, DetailQuestion s2) {
                    Integer d1 = s1.get_order();
                    Integer d2 = s2.get_order();
                    return d1.compareTo(d2);
                }
            });
            for (final DetailQuestion dq : arrayQuestions) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        _detailsAdapter.addItem(dq);
                    }
                });
            }
        }
        // Removes the footer only after all rows have been queued, so it stays visible until the
        // list is filled.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _detailsAdapter.refresh();
                _profileList.removeFooterView(_footer);
            }
        });
        // When called off the UI thread this count may be taken before the posted rows are added.
        Log.i(TAG, "Adapter count: " + _detailsAdapter.getCount());
    }

    /**
     * Takes a question id and a ViewHolder as its two arguments, reads the user's stored answer
     * from the database in the background and then puts it into the holder's question text on the
     * UI thread.
     */
    private class GetUserQuestionAnswer extends AsyncTask {
        ViewHolder holder;

        @Override
        protected Object doInBackground(Object... objects) {
            Log.i(TAG, "PreLoadSync");
            int questionId = (Integer) objects[0];
            holder = (ViewHolder) objects[1];
            return Database.getInstance().GetUserQuestionAnswer(_activeUser.get_id(), questionId);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            Log.d(TAG, "questionAnswer: " + o);
            holder.question.setText((String) o);
        }
    }

    /**
     * Keeps title rows (DetailGroup) and question rows (DetailQuestion) in one list;
     * mSeparatorsSet holds the positions of the title rows so that each position gets the right
     * layout.
     */
    private class DetailsListAdapter extends BaseAdapter {
        private static final int TYPE_TITLE = 0;
        private static final int TYPE_ITEM = 1;
        private static final int TYPE_MAX_COUNT = TYPE_ITEM + 1;

        private ArrayList<Object> mData = new ArrayList<>();
        private LayoutInflater mInflater;
        private TreeSet mSeparatorsSet = new TreeSet();
        private int itemCount = 1;
        private int treeCount = 0;

        public DetailsListAdapter() {
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void addItem(final DetailQuestion item) {
            mData.add(item);
            notifyDataSetChanged();
        }

        public void addSeparatorItem(final DetailGroup item) {
            mData.add(item);
            // save separator position
            mSeparatorsSet.add(mData.size() - 1);
            notifyDataSetChanged();
        }

        private void refresh() {
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            // The view type comes only from the recorded positions, so a title must be added
            // through addSeparatorItem for it to get the title layout.
            return mSeparatorsSet.contains(position) ? TYPE_TITLE : TYPE_ITEM;
        }

        @Override
        public int getViewTypeCount() {
            // Two view types make the list recycle title views only for title rows and item views
            // only for item rows, so a recycled view's holder always matches its layout.
            return TYPE_MAX_COUNT;
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public Object getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            int type = getItemViewType(position);
            itemCount = position;

            System.out.println("getView " + position + " " + convertView + " type = " + type);
            // A new view gets a holder stored as its tag; a recycled view hands its holder back
            // from the tag.
            if (convertView == null) {
                switch (type) {
                    case TYPE_TITLE:
                        convertView = mInflater.inflate(R.layout.detail_item_title, null);
                        holder = new ViewHolder(convertView);
                        break;
                    case TYPE_ITEM:
                        convertView = mInflater.inflate(R.layout.detail_item, null);
                        holder = new ViewHolder(convertView);
                        break;
                    default:
                        break;

                }
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            if (type == TYPE_TITLE) {
                Log.i(TAG, "mData: " + mData.size() + " pos: " + position);
                DetailGroup group = (DetailGroup) mData.get(position);
                if (group != null) {
                    // The group's title is looked up in its language map under the current
                    // language.
                    holder.title.setText((String) group.get_langValue().get(Settings.GetLang()));
                } else
                    Log.i(TAG, "GRP == null");

            }
            if (type == TYPE_ITEM) {
                Log.i(TAG, "mData: " + mData.size() + " pos: " + position);
                final DetailQuestion dq = (DetailQuestion) mData.get(position);
                if (dq != null) {

                    holder.questionNumber.setText(String.valueOf(dq.get_numCount()));
                    dq.get_answer();
                    // The question text in the current language is shown as the hint, so it is
                    // visible while no answer is set.
                    holder.question.setHint((String) dq.get_langValue().get(Settings.GetLang()));
                    //fill question if it exists
                    final String questionAnswer = Database.getInstance().GetUserQuestionAnswer(_activeUser.get_id(), dq.get_id());
                    if (questionAnswer != null) {
                        holder.question.setText(questionAnswer);
                    }
                    ArrayList<DetailQuestionItem> arrayItems = dq.get_questionItems();
                     //sort items
                    Collections.sort(arrayItems, new Comparator<DetailQuestionItem>() {
                        @Override
                        public int compare(DetailQuestionItem s1, DetailQuestionItem s2) {
                            Integer d1 = s1.get_order();
                            Integer d2 = s2.get_order();
                            return d1.compareTo(d2);
                        }
                    });
                    // One slot per item, in sorted order; the dialogs are built from this array.
                    final String[] arrayItemsSorted = new String[arrayItems.size()];
                    for (int itemIndex = 0; itemIndex < arrayItems.size(); itemIndex++) {
                        String item = "", items = String.valueOf(arrayItems.get(itemIndex).get_langValue().get(Settings.GetLang()));
                        // values may hold a male and a female variant separated by "|||"
                        if (items.contains("|||")) {
                            String[] splitString = items.split(Pattern.quote("|||"));
                            if (_activeUser.get_gender().equals("male")) {
                                item = splitString[0];
                            } else {
                                item = splitString[1];
                            }
                        } else {
                            item = items;
                        }
                        // Radio items whose text is "null" become empty entries so positions stay
                        // aligned. Checkbox items with that text leave their array slot null, and
                        // the checkbox dialog leaves them out.
                        if (item.equals("null") && dq.get_type().equals("radio")) {
                            arrayItemsSorted[itemIndex] = "";
                        }
                        else if (item.equals("null") && dq.get_type().equals("checkbox")) {
                            Log.d(TAG, "Skip item: " + item);
                        } else if (!item.equals("null")) {
                            arrayItemsSorted[itemIndex] = item;
                        }
                    }
                    // An answer with a comma holds several choices: "Tea,Coffee" becomes a list of
                    // two, while a single answer leaves the list null.
                    String answer = Database.getInstance().GetUserQuestionAnswer(_activeUser.get_id(), dq.get_id());
                    List<String> multiple = null;
                    if (answer != null && answer.contains(",")) {
                        multiple = Arrays.asList(answer.split(","));
                    }

                        // Storing the answer on the question lets SaveData send it even if the
                        // user never touches it, for every row that has been shown.
                        if (answer != null && !answer.equals("")) {
                            holder.question.setText(answer);
                                dq.set_answer(answer);

                            // Translates the stored answer into the current language by matching
                            // it against every language value of each item.
                            if (dq.get_questionItems() != null) {
                                String multipleVal = "";
                                for (DetailQuestionItem qi : dq.get_questionItems()) {
                                    Iterator it = qi.get_langValue().entrySet().iterator();
                                    while (it.hasNext()) {
                                        Map.Entry pairs = (Map.Entry) it.next();
                                        Log.d(TAG, "pairs: " + pairs + "");
                                        String value, nVal;
                                        value = pairs.getValue().toString();
                                        // For several choices, an item counts when any of its
                                        // language values is in the list, and its current-language
                                        // text is added once, the break stopping after the first
                                        // match. Stored "Tea,Coffee" whose items read "T1" and
                                        // "C1" in the current language builds "T1,C1,".
                                        if (multiple != null && multiple.size() > 0) {
                                            if (multiple.contains(value)) {
                                                nVal = (String) qi.get_langValue().get(Settings.GetLang());
                                                if (nVal.contains("|||")) {
                                                    String[] splitString = nVal.split(Pattern.quote("|||"));
                                                    if (_activeUser.get_gender().equals("male")) {
                                                        nVal = splitString[0];
                                                    } else {
                                                        nVal = splitString[1];
                                                    }
                                                }
                                                multipleVal += nVal + ",";
                                                break; // one entry per item, though several languages may match
                                            }
                                        }
                                        else if (value != null && !value.equals("")) {
                                            if (value.contains("|||")) {
                                                String[] splitString = value.split(Pattern.quote("|||"));
                                                if (_activeUser.get_gender().equals("male")) {
                                                    value = splitString[0];
                                                } else {
                                                    value = splitString[1];
                                                }
                                            }
                                            if (value != null && !value.equals("")) {
                                                if (answer.equals(value)) {
                                                    Log.d(TAG, "val2" + value);
                                                    value = (String) qi.get_langValue().get(Settings.GetLang());
                                                    if (value != null && value.contains("|||")) {
                                                        String[] splitString = value.split(Pattern.quote("|||"));
                                                        if (_activeUser.get_gender().equals("male")) {
                                                            answer = splitString[0];
                                                        } else {
                                                            answer = splitString[1];
                                                        }
                                                    } else
                                                        answer = value;
                                                }
                                            }
                                        }
                                    }
                                }
                                // Drops the trailing comma, so "T1,C1," becomes "T1,C1".
                                if (!multipleVal.equals("")) {
                                    answer = multipleVal.substring(0, multipleVal.length() - 1);
                                }
                            }
                        } else {
                            Log.d(TAG, "answer is null");
                        }

                    // A null answer shows as empty text, which also clears text left in a recycled
                    // row.
                    holder.question.setText(answer);

                    // This watcher only enables the done button; needsSaving is set on the dialog
                    // paths instead.
                    holder.question.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                            _titleBar.setRightButtonEnabled(true);
                        }
                    });

                    // A final copy of the holder so the click and dismiss handlers can reach the
                    // row's text view.
                    final ViewHolder vholder = holder;

                    holder.rltItem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AlertDialog.Builder customBuilder = new AlertDialog.Builder(EditProfileActivity.this, R.style.AppDialogs);

                            Settings.GetAppTypeface("regular");
                            Settings.GetAppTypeface("light");
                            final Dialog dialog = new Dialog(EditProfileActivity.this, R.style.AppDialogs);
                            // The dismiss listener writes the picked value into the row only when
                            // saveValue is set, so closing a dialog by the back key or the No
                            // button leaves the row unchanged. It then resets both values for the
                            // next dialog.
                            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialogInterface) {
                                    Log.i(TAG, "DISMISS JEBOTE: " + _completeAnswer + " - " + saveValue);
                                    if (_completeAnswer != null && saveValue) {
                                        vholder.question.setText(_completeAnswer);
                                        needsSaving = true;
                                    }
                                    _completeAnswer = "";
                                    saveValue = false;
                                }
                            });
                            final String title = (String) dq.get_langValue().get(Settings.GetLang());

                            // A single-choice list over arrayItemsSorted, where items whose text
                            // is "null" appear as empty entries; picking one saves at once.
                            if (dq.get_type().equals("radio")) {
                                View custom = getLayoutInflater().inflate(R.layout.dialog_single_choice, null);
                                final ListView singleList = (ListView) custom.findViewById(R.id.listView);
                                singleList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                                singleList.setAdapter(new ArrayAdapter(EditProfileActivity.this, R.layout.dialog_item, arrayItemsSorted));
                                singleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                        // saveValue and _completeAnswer are set before dismiss
                                        // because the dismiss listener reads them.
                                        saveValue = true;
                                        _titleBar.setRightButtonEnabled(true);
                                        _completeAnswer = arrayItemsSorted[position];
                                        if (_completeAnswer != null)
                                            dq.set_answer(_completeAnswer);
                                        dialog.dismiss();
                                        needsSaving = true;
                                        // Marked as a quick save so the save reply keeps the
                                        // screen open.
                                        quickSave = true;
                                        SaveData();
                                    }
                                });

                                TextView titleView = (TextView) custom.findViewById(R.id.dialogTitle);
                                titleView.setText(title);
                                dialog.setCancelable(true);
                                dialog.setContentView(custom);
                                dialog.show();
                            } else if (dq.get_type().equals("checkbox")) {
                                String answer;
                                // The current choices are read from the row text, which holds
                                // current-language item texts, so they can be compared directly
                                // with the item texts below.
                                answer = vholder.question.getText().toString();
                                Log.i(TAG, "qTW: " + answer);
                                ArrayList<String> answersArray = new ArrayList<>();
                                if (answer != null && !answer.equals("")) {
                                    if (answer.contains(","))
                                    answersArray = new ArrayList<>(Arrays.asList(answer.split(",")));
                                    else
                                        answersArray.add(answer);
                                }

                                View custom = getLayoutInflater().inflate(R.layout.dialog_multi_choice, null);
                                final ListView multiList = (ListView) custom.findViewById(R.id.listView);
                                final Button yesBtn = (Button) custom.findViewById(R.id.yesBtn);
                                final Button noBtn = (Button) custom.findViewById(R.id.noBtn);
                                LinearLayout layout = (LinearLayout) custom.findViewById(R.id.layBtns);
                                multiList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                                final ArrayList<String> checkItems = new ArrayList<>(Arrays.asList(arrayItemsSorted));
                                // Removing the null slots means positions in this list no longer
                                // match arrayItemsSorted; checked positions must be read against
                                // checkItems.
                                checkItems.removeAll(Collections.singleton(null));
                                multiList.setAdapter(new ArrayAdapter(EditProfileActivity.this,R.layout.dialog_item_checked,checkItems));
                                for (int checkIndex = 0; checkIndex < multiList.getAdapter().getCount(); checkIndex++) {
                                    String currentItem =  (String) multiList.getAdapter().getItem(checkIndex);
                                    // Pre-checks every item whose text appears among the current
                                    // choices; row text "T1,C1" checks the items T1 and C1.
                                    if (answersArray.contains(currentItem)) {
                                        multiList.setItemChecked(checkIndex, true);
                                        Log.i(TAG, "answers array contains " + currentItem);
                                    } else
                                        Log.i(TAG, "answers array doesn't contain " + currentItem);
                                }

                                // Only logs; the check marks are toggled by the list's
                                // multiple-choice mode.
                                multiList.setOnItemClickListener(new  AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                            String item = (String) parent.getItemAtPosition(position);
                                            Log.i(TAG, "Item: " + item);
                                        }
                                    }
                                );



                                View.OnClickListener clickHandler = new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (v == yesBtn) {
                                            saveValue = true;
                                            StringBuilder sb = new StringBuilder();
                                            SparseBooleanArray sba = multiList.getCheckedItemPositions();
                                            // Joins the checked items in list order; checking
                                            // positions 0 and 2 of [T1, C1, M1] gives "T1,M1,".
                                            for (int i = 0; i < checkItems.size(); ++i) {
                                                if (sba.get(i, false))
                                                    sb.append(checkItems.get(i) + ",");
                                            }

                                            // Strips the trailing comma; with nothing checked the
                                            // answer becomes an empty string, which still counts
                                            // as an answer in SaveData.
                                            if (sb.toString().length() > 1)
                                             _completeAnswer = sb.substring(0, sb.length() - 1);
                                            else
                                                _completeAnswer = "";
                                            dq.set_answer(_completeAnswer);
                                            dialog.dismiss();
                                            needsSaving = true;
                                            quickSave = true;
                                            SaveData();
                                        } else if (v == noBtn) {
                                            // No only closes the dialog; saveValue stays false, so
                                            // the row keeps its text.
                                            dialog.dismiss();
                                        }
                                    }
                                };

                                yesBtn.setOnClickListener(clickHandler);
                                noBtn.setOnClickListener(clickHandler);

                                TextView titleView = (TextView) custom.findViewById(R.id.dialogTitle);
                                titleView.setText(title);
                                dialog.setCancelable(true);
                                dialog.setContentView(custom);
                                dialog.show();
                                dialog.setCancelable(true);

                                // limit the list height so the dialog fits on screen
                                final int maxSize = (int) (MyDisplay.Height - 233 * MyDisplay.Density);
                                ViewTreeObserver viewTreeObserver = multiList.getViewTreeObserver();
                                if (viewTreeObserver.isAlive()) {
                                    viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                        @Override
                                        public void onGlobalLayout() {
                                            // The listener removes itself so the height check runs
                                            // only on the first layout.
                                            multiList.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                            // A list taller than maxSize gets a fixed height of
                                            // screen height minus 166 dp; in the example above
                                            // that is 1588 pixels.
                                            if (multiList.getHeight() > maxSize) {
                                                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)
                                                        multiList.getLayoutParams();
                                                params.height = (int) (MyDisplay.Height - 166 * MyDisplay.Density);
                                                multiList.setLayoutParams(params);

                                            }
                                        }
                                    });
                                }
                            }

                        }

                    });
                } else
                    Log.d(TAG, "DQ == null");
            }

            return convertView;
        }
    }

    /**
     * Loads the profile photo in the background, blurs it with radius 30 and fades it into the
     * header background over one second.
     */
    private class BlurBitmap extends AsyncTask {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The background is hidden first so an old picture is not shown while the new one
            // loads.
            imgProfileImage.setAlpha(0.0f);
        }

        @Override
        protected Object doInBackground(Object... objects) {
            Bitmap bmpToBlur = null;
            // For a URL equal to this literal nothing is loaded, and the background stays hidden.
            if (!_currentProfilePhoto.equals("/_540x960")) {
                bmpToBlur = imageLoader.loadImageSync(_currentProfilePhoto);
            }
            Bitmap blurBmp = null;
            if (bmpToBlur != null) {
                blurBmp = GraphicsUtils.fastblur(bmpToBlur, 30);

            }
            return blurBmp;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            Bitmap bmp = (Bitmap) o;
            // A null bitmap, from a skipped or failed load, leaves the background transparent.
            if (bmp != null) {
                imgProfileImage.setImageBitmap(bmp);
                imgProfileImage.animate().alpha(1.0f).setDuration(1_000);
            }
            Log.i(TAG, "onPostExecute Blur");
        }
    }

    /**
     * Holds the views of one list row; title rows use title, and question rows use question,
     * questionNumber and rltItem.
     */
    public static class ViewHolder {
        public TextView title;
        public TextView question;
        public TextView questionValue;
        public TextView questionNumber;
        public RelativeLayout rltItem;

        /**
         * The same lookups run for both row layouts; an id missing from the inflated layout leaves
         * its field null, because findViewById returns null.
         */
        public ViewHolder(View v) {
            title = (TextView) v.findViewById(R.id.txtTitle);
            question = (TextView) v.findViewById(R.id.lblQuestion);
            questionValue = (TextView) v.findViewById(R.id.lblQuestionItem);
            questionNumber = (TextView) v.findViewById(R.id.lblQuestionNumber);
            rltItem = (RelativeLayout) v.findViewById(R.id.rltItem);
        }

    }

}
