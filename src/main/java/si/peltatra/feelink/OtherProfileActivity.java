/*
 * Shows another user's profile, which arrives as a serialized person extra, and lets the viewer
 * like, favourite or block that user. onCreate reads the person, binds the views, posts a view
 * notification, shows the large photo and requests the user's info. The GET_USER_DETAILS reply
 * fills the description and the answers map, then starts two XML parses; their callbacks,
 * groupsEnded and then questionsEnded, build the details tab from those answers. Each toggle flips
 * the person's state locally, posts a set_user_event request, swaps its icon and broadcasts a
 * refresh for the nearby quick view. A receiver registered in onCreate and unregistered in
 * onDestroy lets other screens trigger the same toggles.
 */
package si.peltatra.feelink;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import si.peltatra.feelink.controls.other.TitleBar;
import si.peltatra.feelink.controls.slidingmenu.SlidingMenu;
import si.peltatra.feelink.lib.AsyncRequest;
import si.peltatra.feelink.lib.Database;
import si.peltatra.feelink.lib.Globals;
import si.peltatra.feelink.lib.Helper;
import si.peltatra.feelink.lib.Settings;
import si.peltatra.feelink.lib.XmlParser;
import si.peltatra.feelink.lib.model.ActiveUser;
import si.peltatra.feelink.lib.model.DetailGroup;
import si.peltatra.feelink.lib.model.DetailQuestion;
import si.peltatra.feelink.lib.model.DetailQuestionItem;
import si.peltatra.feelink.lib.model.NearbyPerson;

public class OtherProfileActivity extends FragmentActivity implements AsyncRequest.OnAsyncRequestComplete, XmlParser.TaskDelegate {

	TitleBar _titleBar;

	private ScrollView mainScroll;

	private Button btnBasic;
	private Button btnDetails;

	private RelativeLayout rltBasic;
	private LinearLayout rltDetails;

	TextView _nick;
	TextView _location;
	TextView _country;
	TextView _age;
	TextView _height;
	TextView _weight;
	TextView _description;
	TextView _firstName;
	TextView _lastName;
	TextView _dob;

	SlidingMenu _menu;
	TextView txtFav;
	TextView txtLike;
	TextView txtBlock;

	ActiveUser _activeUser;

	ImageView _editRegion;
	ImageView _editCountry;
	ImageView _editDob;
	private ImageView imgProfileImage;

	private boolean _isImagePressed = false;

	private DisplayImageOptions options;
	private ImageLoader imageLoader;

	/**
	 * Detail groups keyed by group id, set by groupsEnded; questionsEnded appends each question to
	 * its group's list and then reads the groups back by id.
	 */
	private HashMap<Integer , DetailGroup> _groups;
	/**
	 * Raw answers keyed by question id, taken from the "id-N" keys of the user info reply; only
	 * these questions get a row in the details tab.
	 */
	private HashMap<Integer, String> _answers;

	private NearbyPerson _person;
	/**
	 * The raw "person" extra; _person is the same object cast to NearbyPerson.
	 */
	private Serializable serialPerson;

	private TextView lblName;
	private TextView lblAge;
	private TextView lblCity;
	private TextView lblDistance;
	private TextView lblPhotos;
	private TextView lblUnit;
	private LinearLayout _layIsOnline;
	private RelativeLayout imgProfileOverlay;

	private String _currentProfilePhoto;

	private BroadcastReceiver _receiver;

	/**
	 * Request codes passed to AsyncRequest, which hands them back as the type argument of
	 * asyncResponse; only GET_USER_DETAILS gets handling there beyond the cancelled case.
	 */
	private final int GET_PHOTOS = 1;
	private final int GET_USER_DETAILS = 2;
	private final int SEND_VIEW_PUSH = 9;

	private final int FAVORITE = 3;
	private final int UNFAVORITE = 4;
	private final int LIKE = 5;
	private final int UNLIKE= 6;
	private final int BLOCK = 7;
	private final int UNBLOCK = 8;

	/**
	 * Running number printed beside each added question row; it starts at 1, grows by one per
	 * added row and is not reset between groups.
	 */
	private int _qAddedCnt = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_other_profile);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		// Must run first: BindControls, SetVisitNotification and the rest all read _person.
		getExtras();

		BindControls();

		SetVisitNotification();

		imageLoader = ImageLoader.getInstance();

		// The viewer's own record; its gender picks the male or female form of option labels in
		// questionsEnded.
		_activeUser = Database.getInstance().getActiveUser(Settings.UserID);

		setIcons();

		SetOverlayData();

		Helper.Log("ACTIVEUSERPHOTO: " + _activeUser.get_profilePhotoURL());
		Helper.Log("PhotoSrc: " + _person.get_profilePhotoSrc());
		Helper.Log("PhotoLarge: " + _person.get_profilePhotoLarge());
		Helper.Log("Photo: " + _person.get_profilePhoto());

		// Remembered so onResume reloads the image only when the large photo URL has changed.
		_currentProfilePhoto = _person.get_profilePhotoLarge();

		imageLoader.displayImage(_currentProfilePhoto, imgProfileImage);

		getUserData();

		Helper.Log("EDIT PROFILE uid: " + Settings.UserID);

		// Acts only on extras whose action is "refreshOtherProfile". "like" and "favourite" run
		// the toggles directly, and "block" calls SendBlockRequest, skipping the confirmation
		// dialog that BlockClicked shows.
		_receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Bundle b = intent.getExtras();
				if (b != null) {
					String action = b.getString("action");
					if (action.equals("refreshOtherProfile")) {
						String type = b.getString("type");

						if (type.equals("like"))
							LikeClicked();
						else if (type.equals("favourite"))
							FavClicked();
						else if (type.equals("block"))
							SendBlockRequest();
					}
				}
			}
		};

		// Listens on the same action this activity broadcasts, but its own broadcasts carry action
		// "refreshQuickView", so the receiver ignores them. Only senders holding the REFRESH
		// permission are delivered.
		IntentFilter intentFilter = new IntentFilter("si.peltatra.feelink.refreshNearby");
		registerReceiver(_receiver, intentFilter, "si.peltatra.feelink.permission.REFRESH", null);
	}


	/**
	 * Without extras _person stays null and onCreate fails when it dereferences it, so the
	 * "person" extra is required.
	 */
	private void getExtras() {
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			serialPerson = extras.getSerializable("person");
			_person = (NearbyPerson) serialPerson;
		}
	}

	/**
	 * Picks the on or off drawable for each of the three actions from the person's current flags.
	 */
	private void setIcons() {

		Helper.Log("isFavorite: " + _person.is_Favourite());
		Helper.Log("isLiked: " + _person.is_Liked());
		Helper.Log("isBlocked: " + _person.is_Blocked());

		if(_person.is_Favourite())
			txtFav.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.actionfavicon2x), null, null, null);
		else
			txtFav.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.actionfavofficon2x), null, null, null);

		if(_person.is_Liked())
			txtLike.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.actionlike1icon2x), null, null, null);
		else
			txtLike.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.actionlike0icon2x), null, null, null);

		if(_person.is_Blocked())
			txtBlock.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.actionblockico2x), null, null, null);
		else
			txtBlock.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.actionblockoffico2x), null, null, null);
	}

	/**
	 * These take a View so they can serve as click handlers; each one only forwards to the
	 * matching action method.
	 */
	public void onFavClick(View v) {
		FavClicked();
	}

	public void onLikeClick(View v) {
		LikeClicked();
	}

	public void onBlockClick(View v) {
		BlockClicked();
	}

	/**
	 * Toggles on the current flag. The local model and icon change at once, without waiting for
	 * the server; asyncResponse does nothing for LIKE or UNLIKE, so a failed request is not rolled
	 * back. An unlike stores "false" as the like time, a like stores the current timestamp.
	 */
	private void LikeClicked(){

		Helper.Log("isLiked: " + _person.is_Liked());

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("user_id", Integer.toString(Settings.UserID)));
		params.add(new BasicNameValuePair("other_user_id", Integer.toString(_person.get_userID())));

		if(_person.is_Liked())
		{
			params.add(new BasicNameValuePair("method", "unlike"));
			AsyncRequest post = new AsyncRequest(OtherProfileActivity.this, "POST", params, UNLIKE);
			post.execute(Globals.APP_URL + "?lang=en&action=set_user_event");
			_person.set_likeTime("false");
			txtLike.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.actionlike0icon2x), null, null, null);
		}
		else
		{
			params.add(new BasicNameValuePair("method", "like"));
			AsyncRequest post = new AsyncRequest(OtherProfileActivity.this, "POST", params, LIKE);
			post.execute(Globals.APP_URL + "?lang=en&action=set_user_event");
			_person.set_likeTime(Helper.GetTimestamp());
			txtLike.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.actionlike1icon2x), null, null, null);
		}

		//Notify quick view on nearby that something changed
		Intent i = new Intent("si.peltatra.feelink.refreshNearby");
		Bundle b = new Bundle();
		b.putString("action", "refreshQuickView");
		b.putString("type", "like");
		i.putExtras(b);

		sendBroadcast(i);
	}

	/**
	 * Builds the prompt as "<alert_block> <BLOCK or UNBLOCK> <name>?", with the verb upper-cased
	 * from the current block state. Only the positive button sends the request.
	 */
	private void BlockClicked() {
		String block_status;
		if(_person.is_Blocked())
			block_status = getString(R.string.other_unblock).toUpperCase();
		else
			block_status = getString(R.string.other_block).toUpperCase();

		String msg = getString(R.string.alert_block);
		new AlertDialog.Builder(this)
		.setTitle(R.string.alert_warning)
		.setMessage(msg + " " + block_status + " " + _person.get_name() + "?")
		.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				SendBlockRequest();
			}
		})
		.setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//User clicked Cancel button
			}
		})
		.create()
		.show();
	}

	/**
	 * Same pattern as LikeClicked for favourites: it posts fav or unfav, stores a timestamp or
	 * "false" as the fav time, swaps the icon and broadcasts type "favourite".
	 */
	private void FavClicked (){
		Helper.Log("isFavorite: " + _person.is_Favourite());

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("user_id", Integer.toString(Settings.UserID)));
		params.add(new BasicNameValuePair("other_user_id", Integer.toString(_person.get_userID())));

		if(_person.is_Favourite())
		{
			params.add(new BasicNameValuePair("method", "unfav"));
			AsyncRequest post = new AsyncRequest(OtherProfileActivity.this, "POST", params, UNFAVORITE);
			post.execute(Globals.APP_URL + "?lang=en&action=set_user_event");
			_person.set_favTime("false");
			txtFav.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.actionfavofficon2x), null, null, null);
		}
		else
		{
			params.add(new BasicNameValuePair("method", "fav"));
			AsyncRequest post = new AsyncRequest(OtherProfileActivity.this, "POST", params, FAVORITE);
			post.execute(Globals.APP_URL + "?lang=en&action=set_user_event");
			_person.set_favTime(Helper.GetTimestamp());
			txtFav.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.actionfavicon2x), null, null, null);
		}

		//Notify quick view on nearby that something changed
		Intent i = new Intent("si.peltatra.feelink.refreshNearby");
		Bundle b = new Bundle();
		b.putString("action", "refreshQuickView");
		b.putString("type", "favourite");
		i.putExtras(b);

		sendBroadcast(i);
	}

	/**
	 * After onCreate the current photo already equals the large photo, so nothing reloads unless
	 * the person changed, for example through the gallery. A new non-empty URL is shown and both
	 * side menus refresh their photo. A null or "" URL shows the blank picture.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		String largePhoto = _person.get_profilePhotoLarge();

		if (largePhoto != null && !largePhoto.equals(_currentProfilePhoto)) {
			_currentProfilePhoto = largePhoto;

			imageLoader.displayImage(_currentProfilePhoto, imgProfileImage);
			_menu.RefreshProfilePhoto();
			Settings.SlidingMenu.RefreshProfilePhoto();
		}
		else if (largePhoto == null || largePhoto.equals(""))
		{
			imgProfileImage.setImageResource(R.drawable.blank_picture);
		}
	}

	/**
	 * Also used by onCreate before the photo and overlay are filled. The side menu is attached
	 * here, before the title bar and tabs are looked up.
	 */
	private void BindControls() {

		mainScroll = (ScrollView) findViewById(R.id.mainScroll);

		imgProfileImage = (ImageView) findViewById(R.id.imgEditProfilePicture);

		SetSideMenu();

		_titleBar = (TitleBar)findViewById(R.id.titleBarOtherProfile);
		_titleBar.setLeftButtonText("");
		_titleBar.setRightButtonText("");
		_titleBar.setLeftButtonLeftDrawable(R.drawable.back_selector);
		_titleBar.getRightButton().setVisibility(View.GONE);


		// Only the left (back) button is handled; the right button is hidden above.
		_titleBar.setCustomClickListener(new TitleBar.ButtonClickedListener() {
			@Override
			public void onCustomClick(View view, int button) {
				if(button == TitleBar.BUTTON_LEFT)
					OtherProfileActivity.this.finish();
			}
		});
		_titleBar.setTitle(_person.get_nickname());
		_titleBar.setBadgeVisible(false);

		imgProfileOverlay = (RelativeLayout)findViewById(R.id.imgOverlay);

		imgProfileOverlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OpenGallery();
			}
		});

		rltBasic = (RelativeLayout) findViewById(R.id.rltBasic);
		rltDetails = (LinearLayout) findViewById(R.id.rltDetails);

		btnBasic = (Button) findViewById(R.id.btnBasic);
		// The Basic and Details buttons act as two tabs: each shows its own panel, hides the other
		// and moves the selected state. Basic starts selected.
		btnBasic.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				rltDetails.setVisibility(View.GONE);
				rltBasic.setVisibility(View.VISIBLE);

				btnBasic.setSelected(true);
				btnDetails.setSelected(false);
			}
		});

		btnDetails = (Button) findViewById(R.id.btnDetails);
		btnDetails.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				rltBasic.setVisibility(View.GONE);
				rltDetails.setVisibility(View.VISIBLE);

				btnDetails.setSelected(true);
				btnBasic.setSelected(false);
			}
		});

		btnBasic.setSelected(true);
		btnDetails.setSelected(false);

		txtFav = (TextView) findViewById(R.id.lblFav);
		txtLike = (TextView) findViewById(R.id.lblLike);
		txtBlock = (TextView) findViewById(R.id.lblBlock);

		TextView txtBasic = (TextView) findViewById(R.id.lblEditProfileBasic);
		txtBasic.setTypeface(Settings.GetAppTypeface("regular"));

		options = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.blank_picture)
		.showImageOnFail(R.drawable.blank_picture)
		.resetViewBeforeLoading(true)
		.cacheOnDisk(true)
		.cacheInMemory(true)
		.imageScaleType(ImageScaleType.EXACTLY)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.considerExifParams(true)
		.displayer(new FadeInBitmapDisplayer(300))
		.build();

	}

	/**
	 * The shadow is 1% of the screen width and the menu behind is 85%. Item clicks are ignored on
	 * this screen.
	 */
	private void SetSideMenu(){
		_menu = new SlidingMenu(this);
		_menu.setMode(SlidingMenu.LEFT);
		_menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		_menu.setShadowWidth(Helper.GetPixelsByPercent(1.0f));

		_menu.setShadowDrawable(R.drawable.shadow);
		_menu.setSecondaryShadowDrawable(R.drawable.shadowright);

		_menu.setBehindWidth(Helper.GetPixelsByPercent(85.0f));
		_menu.setFadeDegree(0.35f);

		_menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		_menu.setMenu(R.layout.menu_v2);

		_menu.setOnMenuClickedListener(new SlidingMenu.OnMenuItemClicked() {

			@Override
			public void onMenuItemClicked(int which) {
			}
		});
	}

	/**
	 * Opens the gallery in not-mine mode for this person, passing both the user id and the whole
	 * person.
	 */
	private void OpenGallery(){
		Intent i = new Intent(getApplicationContext(), GalleryActivity.class);
		i.putExtra("is_mine", false);
		i.putExtra("UserID", _person.get_userID());

		i.putExtra("person", _person);

		startActivity(i);
	}

	/**
	 * Sends a "view" push to the viewed user. This request names the target "user_id_to", while
	 * the event requests use "other_user_id".
	 */
	private void SetVisitNotification(){
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("user_id", Integer.toString(Settings.UserID)));
		params.add(new BasicNameValuePair("user_id_to", Integer.toString(_person.get_userID())));
		params.add(new BasicNameValuePair("method", "view"));

		AsyncRequest post = new AsyncRequest(OtherProfileActivity.this, "POST", params, SEND_VIEW_PUSH);
		post.execute(Globals.APP_URL +"?lang=en&action=send_push");
		Helper.Log("VISIT SENDED");
	}

	/**
	 * Fires the detail request first, then fills the basic panel at once from the local person
	 * while the reply is pending.
	 */
	public void getUserData(){
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("user_id", Integer.toString(Settings.UserID)));
		params.add(new BasicNameValuePair("other_user_id", Integer.toString(_person.get_userID())));

		AsyncRequest post = new AsyncRequest(OtherProfileActivity.this, "POST", params, GET_USER_DETAILS);
		post.execute(Globals.APP_URL+ "?lang=en&action=get_user_info");

		_nick = (TextView) findViewById(R.id.lblOtherProfileNickname);
		_location = (TextView) findViewById(R.id.lblOtherProfileLocation);
		_country = (TextView) findViewById(R.id.lblOtherProfileCountry);
		_age = (TextView) findViewById(R.id.lblOtherProfileAge);
		_height = (TextView) findViewById(R.id.lblOtherProfileHeight);
		_weight = (TextView) findViewById(R.id.lblOtherProfileWeight);
		_description = (TextView) findViewById(R.id.txtOtherDescription);

		_nick.setText(_person.get_nickname());

		String city = _person.get_city();
		String region = _person.get_region();


		// City "A" and region "B" give "A, B"; a single non-empty part is shown alone; both empty
		// give "/".
		if(!city.equals("") && !region.equals(""))
			_location.setText(city + ", " + region);
		else if(!city.equals("") && region.equals(""))
			_location.setText(city);
		else if(city.equals("") && !region.equals(""))
			_location.setText(region);
		else
			_location.setText("/");

		if (_person.get_country().equals(""))
			_country.setText("/");
		else
			_country.setText(_person.get_country());

		_age.setText(_person.get_age());

		// Height and weight are shown with fixed cm and kg units.
		_height.setText(_person.get_height() + " cm");
		_weight.setText(_person.get_weight() + " kg");
	}

	/**
	 * Fills the photo overlay from the local person. The distance unit comes from Settings, and
	 * the background circle shows the online state.
	 */
	public void SetOverlayData()
	{
		lblDistance = (TextView)findViewById(R.id.txtPersonCellDistance);
		lblUnit = (TextView)findViewById(R.id.txtPersonCellUnit);
		lblName = (TextView)findViewById(R.id.txtNameOdd);

		lblAge = (TextView)findViewById(R.id.lblQuickViewAge);
		lblCity = (TextView)findViewById(R.id.txtLocationOdd);
		lblPhotos = (TextView)findViewById(R.id.txtPhotosOdd);
		_layIsOnline = (LinearLayout)findViewById(R.id.linDistanceOdd);

		lblName.setText(_person.get_nickname());
		lblCity.setText(_person.get_city());
		lblDistance.setText(_person.get_distance_string());
		lblUnit.setText(Settings.GetMetricUnit(this));

		lblPhotos.setText(String.valueOf(_person.get_numOfPhotos()));

		if(_person.is_Online())
			_layIsOnline.setBackgroundResource(R.drawable.circle_online);
		else
			_layIsOnline.setBackgroundResource(R.drawable.circle_offline);
	}

	public void toggleMenu(){
		_menu.toggle();
	}

	/**
	 * A cancelled response shows the no-connection alert whatever the request type. Only
	 * GET_USER_DETAILS is handled beyond that.
	 */
	@Override
	public void asyncResponse(String response, int type) throws JSONException {

		if (response.equals("response_cancelled"))
		{
			Helper.AlertNoConnection(this).show();
		}

		else if(type == GET_USER_DETAILS)
		{
			// Starts loading group and question definitions. Their callbacks build the details tab
			// and read _answers, which is filled just below.
			ParseXmlData();

			_answers = new HashMap<Integer,String>();

			Helper.Log("USER DETAILS: " + response);

			// The user's fields sit in an object under key "0" of the reply.
			JSONObject json = (JSONObject) new JSONObject(response).get("0");

			if(json.has("description") && !json.getString("description").equals("")) {
				_person.set_description(json.getString("description"));
				_description.setText(json.getString("description"));
			}
			else
				_description.setText("/");

			// Scans keys id-0 through id-39 only. Empty values are skipped, so unanswered
			// questions stay hidden. For example, {"id-5":"Red,Blue"} stores _answers[5] =
			// "Red,Blue".
			for(int i =0; i < 40; i++){
				String key = String.format("id-%d", i);

				if(json.has(key)){
					String val = json.getString(key);
					if(!val.equals(""))
						_answers.put(i, val);
				}
			}
		}
	}

	/**
	 * Same toggle pattern for blocking. This broadcast also carries the updated person, so the
	 * receiver can pick up the new block time.
	 */
	private void SendBlockRequest(){
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("user_id", Integer.toString(Settings.UserID)));
		params.add(new BasicNameValuePair("other_user_id", Integer.toString(_person.get_userID())));
		if(_person.is_Blocked())
		{
			params.add(new BasicNameValuePair("method", "unblock"));
			AsyncRequest post = new AsyncRequest(OtherProfileActivity.this, "POST", params, UNBLOCK);
			post.execute(Globals.APP_URL + "?lang=en&action=set_user_event");
			_person.set_blockTime("false");
			txtBlock.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.actionblockoffico2x), null, null, null);
		}
		else
		{
			params.add(new BasicNameValuePair("method", "block"));
			AsyncRequest post = new AsyncRequest(OtherProfileActivity.this, "POST", params, BLOCK);
			post.execute(Globals.APP_URL + "?lang=en&action=set_user_event");
			_person.set_blockTime(Helper.GetTimestamp());
			txtBlock.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.actionblockico2x), null, null, null);
		}

		Intent i = new Intent("si.peltatra.feelink.refreshNearby");
		Bundle b = new Bundle();
		b.putString("action", "refreshQuickView");
		b.putString("type", "block");
		b.putSerializable("person", _person);
		i.putExtras(b);

		sendBroadcast(i);
	}

	/**
	 * Two independent parses with this activity as delegate; "groups" and "questions" select what
	 * each parser produces.
	 */
	private void ParseXmlData() {
		XmlParser parseGroups = new XmlParser(this, "groups");
		parseGroups.execute(Globals.DETAILS_GROUPS_URL);

		XmlParser parseQuestions = new XmlParser(this, "questions");
		parseQuestions.execute(Globals.DETAILS_QUESTIONS_URL);
	}

	/**
	 * questionsEnded looks questions up in this map, so it needs the groups to have arrived first.
	 */
	@Override
	public void groupsEnded(HashMap<Integer, DetailGroup> groups) {
		_groups = groups;
		Helper.Log("groups: " + groups.size());
	}

	@Override
	public void questionsEnded(final HashMap<Integer, DetailQuestion> questions) {
		Helper.Log("questions:" + questions.size());

		// Attaches each question to its group through its group id.
		for(DetailQuestion q : questions.values()){
			int gid = q.get_groupId();
			_groups.get(gid).get_questions().add(q);
		}

		final Typeface regular = Settings.GetAppTypeface("regular");
		final Typeface light = Settings.GetAppTypeface("light");

		// Groups are read by ids 1 through size, so this relies on group ids running consecutively
		// from 1.
		for(int i = 1; i <= _groups.size(); i++){

			final DetailGroup gr = _groups.get(i);

			final int finalI = i;
			// Views must be built on the UI thread. Each group is posted as its own Runnable, so
			// the groups are appended to rltDetails in id order.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {


					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
					params.setMargins(0, 0, 0, Helper.GetPixelsFromDP(getResources(), 20));

					final TextView groupTitle = new TextView(getApplicationContext());
					groupTitle.setTypeface(regular);

					groupTitle.setTextColor(getResources().getColor(R.color.default_text_color));
					groupTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

					// The group title uses the text for the current app language, upper-cased.
					groupTitle.setText(((String) gr.get_langValue().get(Settings.GetLang())).toUpperCase());

					rltDetails.addView(groupTitle, params);

					ArrayList<DetailQuestion> questionList = _groups.get(finalI).get_questions();


					// The title is shown only once the group has at least one answered question
					boolean groupFound = false;
					groupTitle.setVisibility(View.GONE);

					// Questions are shown by their order field, not by id or map order.
					Collections.sort(questionList, new Comparator<DetailQuestion>() {
						@Override
						public int compare(DetailQuestion s1, DetailQuestion s2) {
							Integer d1 = s1.get_order();
							Integer d2 = s2.get_order();
							return d1.compareTo(d2);
						}
					});

					for(DetailQuestion q : questionList){
						final LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						// A row is inflated for every question, but it is added only when the
						// question has an answer.
						final View v = inflater.inflate(R.layout.detail_item, null);

						TextView txtNmr = (TextView) v.findViewById(R.id.lblQuestionNumber);
						txtNmr.setTypeface(regular);
						txtNmr.setText(String.valueOf(_qAddedCnt));

						TextView txtQ = (TextView) v.findViewById(R.id.lblQuestion);
						txtQ.setTypeface(light);

						TextView txtQItem = (TextView) v.findViewById(R.id.txtDetaiIItemValue);
						txtQItem.setTypeface(light);

						ArrayList<DetailQuestionItem> arrayItems = new ArrayList<DetailQuestionItem>();


						if(!q.get_type().equals("text"))
						{
							for(DetailQuestionItem dqi : q.get_questionItems()) arrayItems.add(dqi);

							Collections.sort(arrayItems, new Comparator<DetailQuestionItem>() {
								@Override
								public int compare(DetailQuestionItem s1, DetailQuestionItem s2) {
									Integer d1 = s1.get_order();
									Integer d2 = s2.get_order();
									return d1.compareTo(d2);
								}
							});

							String[] arrayItemsSorted = new String[arrayItems.size()];

							for(int i = 0; i < arrayItems.size(); i++)
							{
								String items = String.valueOf(arrayItems.get(i).get_langValue().get(Settings.GetLang()));

								String item;

								// Values with "|||" hold a male and a female form
								if(items.contains("|||"))
								{
									String[] splitString = items.split(Pattern.quote("|||"));
									if(_activeUser.get_gender().equals("male"))
										item = splitString[0];
									else
										item = splitString[1];
								}
								else
									item = items;

								if(item.equals("null") && q.get_type().equals("radio"))
									arrayItemsSorted[i] = "";
								else if(item.equals("null") && q.get_type().equals("checkbox")){
									Helper.Log("Skip item: " + item);
								}
								else if(!item.equals("null"))
									arrayItemsSorted[i] = item;
							}
						}

                        else
                         {
                            // For text questions the answer field is made non-interactive.
                            txtQItem.setClickable(false);
                            txtQItem.setEnabled(false);
                            txtQItem.setFocusable(false);
                            txtQItem.setFocusableInTouchMode(false);
                         }


						// Rows are added only for answered questions; the question label uses the
						// current language.
						if(_answers.containsKey(q.get_id())){

							txtQ.setText((String) q.get_langValue().get(Settings.GetLang()));

							String answer = _answers.get(q.get_id());


							List<String> multiple = null;

							// An answer with a comma is treated as a multi-choice list; for
							// example "Red,Blue" becomes ["Red", "Blue"].
							if(answer.contains(","))
								multiple = Arrays.asList(answer.split(","));

							if(q.get_questionItems() != null)
							{
								String multipleVal = "";

								for(DetailQuestionItem qi : q.get_questionItems())
								{
									// Each item's values in every language are compared with the
									// stored answer, so an answer saved in any language still
									// matches. The matched item is then shown in the current
									// language.
									Iterator it = qi.get_langValue().entrySet().iterator();
									while (it.hasNext()) {
										Map.Entry pairs = (Map.Entry) it.next();
										String value = pairs.getValue().toString();

										if(value != null && !value.equals("")){
											// Multi-choice: every item with any language value in
											// the list adds its current-language label, in male or
											// female form, followed by a comma. The break stops
											// one item from being added twice when several of its
											// languages match.
											if(multiple != null && multiple.size() > 0)
											{
												if(multiple.contains(value))
												{
													String nVal;
													nVal = (String) qi.get_langValue().get(Settings.GetLang());

													if(nVal.contains("|||"))
													{
														String[] splitString = nVal.split(Pattern.quote("|||"));
														if(_activeUser.get_gender().equals("male"))
															nVal = splitString[0];
														else
															nVal = splitString[1];
													}

													multipleVal += nVal + ",";
													break; // one entry per item, though several languages may match
												}
											}
											else
											{
												// Single choice: labels written as "A|||B" are cut
												// down to "A" for a male viewer and "B" otherwise
												// before the comparison. The gender used is the
												// viewer's, not the profiled user's.
												if(value.contains("|||"))
												{
													String[] splitString = value.split(Pattern.quote("|||"));
													if(_activeUser.get_gender().equals("male"))
														value = splitString[0];
													else
														value = splitString[1];
												}
											}

											// On a match the raw answer becomes the item's
											// current-language label. For example, with item
											// values {en:"Yes", sl:"Da"}, a stored "Da" and
											// English active, the row shows "Yes".
											if(value.equals(answer))
											{
												answer = (String) qi.get_langValue().get(Settings.GetLang());

												if(answer.contains("|||"))
												{
													String[] splitString = answer.split(Pattern.quote("|||"));
													if(_activeUser.get_gender().equals("male"))
														answer = splitString[0];
													else
														answer = splitString[1];
												}
											}
										}
									}
								}

								// Drops the trailing comma, so "Red,Blue," becomes "Red,Blue".
								if(!multipleVal.equals(""))
									answer = multipleVal.substring(0, multipleVal.length()-1);
							}


							txtQItem.setText(answer);

							rltDetails.addView(v);


							// The counter is shared by all groups, so numbering continues across
							// them.
							_qAddedCnt++;

							// The group title appears with its first answered question; groups
							// with no answers keep a hidden title.
							if(!groupFound){
								groupFound = true;
								groupTitle.setVisibility(View.VISIBLE);
							}

							TextView emptyTitle = (TextView)findViewById(R.id.empty_title);

							if(_qAddedCnt == 1) {
								emptyTitle.setVisibility(View.VISIBLE);
							}
							else {
								emptyTitle.setVisibility(View.GONE);
							}
						}
					}

				}
			});
		}
	}

	/**
	 * Pairs with the registerReceiver call in onCreate, so the receiver does not outlive the
	 * activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(_receiver);
	}
}
