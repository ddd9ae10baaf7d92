/*
 * Shows a full-screen match alert for the user whose id arrives in the "user_id_from" extra.
 * onCreate posts a get_user_info request, binds the buttons and starts a slow endless rotation on
 * the big image. When the reply comes back, asyncResponse loads the profile photo and builds a
 * NearbyPerson. That person is kept both in _person and as the only entry of persons, and the chat
 * and quick-view buttons read those two fields. Until a usable reply arrives, chat does nothing
 * and quick view gets an empty list.
 */
package si.peltatra.feelink;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import si.peltatra.feelink.controls.other.BigImageView;
import si.peltatra.feelink.lib.AsyncRequest;
import si.peltatra.feelink.lib.Globals;
import si.peltatra.feelink.lib.Helper;
import si.peltatra.feelink.lib.Settings;
import si.peltatra.feelink.lib.model.NearbyPerson;

public class MatchAlertActivity extends Activity implements AsyncRequest.OnAsyncRequestComplete {

	/**
	 * Display settings for the profile photo: a blank picture for an empty URI, an error icon on
	 * failure, caching on disk and in memory, and RGB_565 pixels.
	 */
	private DisplayImageOptions options;
	private ImageLoader imageLoader;
	private ImageView imgPerson,imgOverlay;
	private String userID,bitmapSrc;
	private RelativeLayout mainView;
	private BigImageView imgBig;
	private ImageButton btnClose, btnChat, btnQuick;
	/**
	 * Emptied and refilled with a single person each time a reply carrying profile_photo_path is
	 * handled, so it holds at most one entry.
	 */
	private ArrayList<NearbyPerson> persons = new ArrayList<NearbyPerson>();
	/**
	 * Stays null until asyncResponse builds it from the server reply.
	 */
	private NearbyPerson _person;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_match_alert);

		mainView = (RelativeLayout) findViewById(R.id.linearMain);

		// Null if the launching intent lacks the extra; it is then sent as the other_user_id value
		// unchanged.
		this.userID = this.getIntent().getStringExtra("user_id_from");

		this.imageLoader = ImageLoader.getInstance();
		this.options = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.blank_picture)
		.showImageOnFail(R.drawable.ic_error).resetViewBeforeLoading(true)
		.cacheOnDisk(true).cacheInMemory(true)
		.imageScaleType(ImageScaleType.EXACTLY)
		.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
		.build();

		// The request names both sides: the logged-in user from Settings.UserID and the alerted
		// user. It is issued with type code 0.
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("user_id", Integer.toString(Settings.UserID)));
		params.add(new BasicNameValuePair("other_user_id", this.userID));

		AsyncRequest post = new AsyncRequest(this,"POST",params,0);
		post.execute(Globals.APP_URL+"?lang=en&action=get_user_info");

		this.BindControls();


		// Global flag in Settings, set on every creation of this screen and read elsewhere.
		Settings.IsPlayFromZoom = true;
	}

	private void BindControls() {
		

		this.imgPerson = (ImageView) findViewById(R.id.imgMatchAlertImage);
		this.imgOverlay = (ImageView) findViewById(R.id.imgMatchAlertOverlay);

		this.btnClose = (ImageButton) findViewById(R.id.btnClose);
		this.btnChat = (ImageButton) findViewById(R.id.btnChat);
		this.btnQuick = (ImageButton) findViewById(R.id.btnQuick);
		this.imgBig = (BigImageView) findViewById(R.id.layBigImage);
		TextView match = (TextView) findViewById(R.id.match);
		TextView congrats = (TextView) findViewById(R.id.congrats);

		// The italic font is loaded from the app assets and shared by both text views.
		Typeface italo = Typeface.createFromAsset(this.getResources().getAssets(), "fonts/lucidasans-italic.ttf");
		match.setTypeface(italo);
		congrats.setTypeface(italo);
		

		

		
		
		// Close goes through onBackPressed so that it also gets the fade transition.
		this.btnClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		this.btnChat.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// The tab host reference is read before finish() and switched after the new intent
				// is started. _person is assigned only in asyncResponse; until the user info has
				// arrived the tap does nothing.
				if (_person == null) return;
				TabScreenActivity tsa = Settings.TabScreenActivity;
				Intent i = new Intent(getApplicationContext(), TabScreenActivity.class);
				i.putExtra("user_id_to", _person.get_userID());
				i.putExtra("user_name", _person.get_nickname());
				i.putExtra("show_profile", false);
				// TabScreenActivity reads these under "new_chat"; CLEAR_TOP replaces the tab screen
				// below rather than starting a second one.
				i.putExtra("notification_like", "new_chat");
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				finish();
				startActivity(i);
				// Settings.TabScreenActivity must already be set, or dereferencing tsa fails.
				tsa.tabHost.setCurrentTab(3);
				
			}
		});

		this.btnQuick.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the quick view at index 0 of persons, which is still empty if no reply has
				// been handled yet.
				Intent i = new Intent(MatchAlertActivity.this,
						NewQuickActivity.class);
				i.putExtra("index", 0);
				i.putExtra("personList", persons);
				i.putExtra("isSingle2", true);
				startActivity(i);
			}

		});

		// Pivots at half the view's own width and height, so the image spins about its centre.
		// With the linear interpolator and a 25000 ms duration, it turns at a steady 360 degrees
		// per 25 seconds, forever.
		RotateAnimation anim = new RotateAnimation(0.0f, 360.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

		anim.setInterpolator(new LinearInterpolator());
		anim.setRepeatCount(Animation.INFINITE);
		anim.setDuration(25000);

		anim.initialize(300, 300, 100, 100);

		this.imgBig.startAnimation(anim);
	}

	/**
	 * A BitmapDrawable hands back its own bitmap. Any other drawable is painted onto a new
	 * ARGB_8888 bitmap of its intrinsic size. A drawable without an intrinsic size reports -1,
	 * which Bitmap.createBitmap rejects.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		Bitmap bitmap = null;

		if (drawable instanceof BitmapDrawable) {
			bitmap = ((BitmapDrawable) drawable).getBitmap();
		} else {
			bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
					drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);

			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);

		}

		return bitmap;
	}

	@Override
	public void asyncResponse(String response, int type) throws JSONException {
		// An empty reply changes nothing, and _person stays as it was.
		if (!response.equals("")) {
			JSONObject json = new JSONObject(response);

			// Only a reply carrying profile_photo_path counts as user info; any other reply is
			// ignored.
			if (json.has("profile_photo_path")) {
				this.persons.clear();
				String uri = json.getString("profile_photo_path");
				imageLoader.displayImage(uri, this.imgPerson, this.options);
				
				// Profile fields sit in the nested object under key "0", while the photo path,
				// distance, times and online flag are top-level. A missing required key makes
				// getString throw JSONException out of this method, after persons has already been
				// cleared.
				JSONObject personJson = json.getJSONObject("0");

				Helper.Log("RESPONSE FROM NEWS QUICKVIEW: " + response);
				this._person = new NearbyPerson();

				// For example, first_name "Ana" and last_name "Novak" give "Ana Novak".
				String name = personJson.getString("first_name") + " "
						+ personJson.getString("last_name");

				_person.set_userID(personJson.getInt("user_id"));
				_person.set_name(name);
				_person.set_nickname(personJson.getString("nickname"));
				_person.set_profilePhoto(personJson.getString("profile_photo"));
				_person.set_age(personJson.getString("age"));
				_person.set_country(personJson.getString("country"));
				_person.set_region(personJson.getString("region"));
				_person.set_city(personJson.getString("city"));
				_person.set_profilePhotoLarge(json
						.getString("profile_photo_path"));
				_person.set_distance(json.getString("distance"));
				_person.set_favTime(json.getString("fav_time"));
				_person.set_likeTime(json.getString("like_time"));
				_person.set_likeType(json.getString("like_type"));
				_person.set_blockTime(json.getString("block_time"));
				_person.set_Online(json.getBoolean("online"));

				// Height and weight are optional in the reply and left unset when absent.
				if (personJson.has("height")) {
					_person.set_height(personJson.getString("height"));
				}

				if (personJson.has("weight")) {
					_person.set_weight(personJson.getString("weight"));
				}

				// persons now holds exactly this one person for the quick-view button.
				persons.add(_person);

			}

		}
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}
}
