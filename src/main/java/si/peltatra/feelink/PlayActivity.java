/*
 * Keeps a queue of people who liked the user, fetched again on every resume, and shows its front
 * entry. Two kinds of request run through AsyncRequest, get_likes and set_user_event, and
 * asyncResponse tells their replies apart by the type code it was given. _listPersons and
 * _likedPerson are shared between the buttons and the replies: a pending like blocks both buttons
 * until its reply arrives. Settings.IsPlayActive is true only between onResume and onPause.
 */
package si.peltatra.feelink;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;

import si.peltatra.feelink.controls.other.TitleBar;
import si.peltatra.feelink.lib.AsyncRequest;
import si.peltatra.feelink.lib.Database;
import si.peltatra.feelink.lib.Globals;
import si.peltatra.feelink.lib.Helper;
import si.peltatra.feelink.lib.Settings;
import si.peltatra.feelink.lib.model.NearbyPerson;

/**
 * Tab 1 of TabScreenActivity: the people who liked the user and are not liked back yet
 * (get_likes), one at a time. Liking one back makes a match and opens MatchAlertActivity; passing
 * shows the next. Showing the tab resets the like badge.
 */
public class PlayActivity extends Activity implements AsyncRequest.OnAsyncRequestComplete {

	/**
	 * Type codes handed to AsyncRequest and returned as asyncResponse's type; 0 marks a request
	 * whose reply is ignored.
	 */
	private final int GET_LIKES = 1;
	private final int LIKE = 2;

	private String TAG = this.getClass().getSimpleName();
	private TitleBar _titleBar;
	private View _layPerson;
	private ImageView _imgPerson;
	private TextView _lblName, _lblCity, _lblEmpty;
	/**
	 * Index 0 is the person on screen. Each get_likes reply replaces the whole list, and a pass
	 * drops the front entry.
	 */
	private ArrayList<NearbyPerson> _listPersons = new ArrayList<NearbyPerson>();
	/** The person whose like-back request is under way; null when none is. */
	private NearbyPerson _likedPerson;
	private ImageLoader _imageLoader;
	private DisplayImageOptions _options;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_play);

		BindControls();
	}

	private void BindControls() {
		_imageLoader = ImageLoader.getInstance();
		_options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.blank_picture)
				.showImageOnFail(R.drawable.blank_picture)
				.cacheOnDisk(true).cacheInMemory(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();

		_layPerson = findViewById(R.id.layPlayPerson);
		_imgPerson = (ImageView) findViewById(R.id.imgPlayPerson);
		_lblName = (TextView) findViewById(R.id.txtPlayName);
		_lblCity = (TextView) findViewById(R.id.txtPlayCity);
		_lblEmpty = (TextView) findViewById(R.id.txtPlayEmpty);

		_titleBar = (TitleBar) findViewById(R.id.titleBarPlay);
		_titleBar.setLeftButtonLeftDrawable(R.drawable.hamburger_selector);
		_titleBar.setLeftButtonText("");
		_titleBar.setCustomClickListener(new TitleBar.ButtonClickedListener() {
			@Override
			public void onCustomClick(View v, int which) {
				if (which == TitleBar.BUTTON_LEFT && getParent() instanceof TabScreenActivity)
					((TabScreenActivity) getParent()).toggleMenu();
			}
		});

		// The list is still empty here, so the empty text shows until the first get_likes reply
		// arrives.
		ShowPerson();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Settings.IsPlayActive = true;
		// Every return to the tab fetches the list again, so people liked elsewhere in the
		// meantime drop out.
		LoadLikes();
		ResetLikeBadge();
	}

	@Override
	protected void onPause() {
		Settings.IsPlayActive = false;
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		// An open menu closes first, as on the other tabs.
		if (getParent() instanceof TabScreenActivity && ((TabScreenActivity) getParent()).menu.isMenuShowing()) {
			((TabScreenActivity) getParent()).toggleMenu();
		} else {
			super.onBackPressed();
		}
	}

	private void LoadLikes() {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("user_id", Integer.toString(Settings.UserID)));
		params.add(new BasicNameValuePair("distance_unit", Settings.GetMetricUnit(this)));

		AsyncRequest ar = new AsyncRequest(this, "POST", params, GET_LIKES);
		ar.execute(Globals.APP_URL + "?lang=en&action=get_likes");
	}

	private void ResetLikeBadge() {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("user_id", Integer.toString(Settings.UserID)));
		params.add(new BasicNameValuePair("type", "reset"));
		params.add(new BasicNameValuePair("method", "like"));

		// Type 0: the reply is ignored.
		AsyncRequest ar = new AsyncRequest(this, "POST", params, 0);
		ar.execute(Globals.APP_URL + "?lang=en&action=update_badge");

		// The local count and the tab's badge go to 0 at once, without waiting for the server's
		// reply.
		Database.getInstance().UpdateBadgeForUserWithType(Settings.UserID, "like", 0);
		if (getParent() instanceof TabScreenActivity)
			((TabScreenActivity) getParent()).SetLikeBadges(0);
	}

	/**
	 * Shows the first person of the list, or the empty text when nobody is left.
	 */
	private void ShowPerson() {
		if (_listPersons.isEmpty()) {
			_layPerson.setVisibility(View.GONE);
			_lblEmpty.setVisibility(View.VISIBLE);
			return;
		}
		NearbyPerson person = _listPersons.get(0);
		// The large photo is preferred, and a null or empty one falls back to the regular photo;
		// with both empty the loader shows blank_picture.
		String photo = person.get_profilePhotoLarge() != null && !person.get_profilePhotoLarge().equals("")
				? person.get_profilePhotoLarge() : person.get_profilePhoto();
		_imageLoader.displayImage(photo, _imgPerson, _options);
		_lblName.setText(person.get_nickname() + ", " + person.get_age());
		_lblCity.setText(person.get_city());
		_lblEmpty.setVisibility(View.GONE);
		_layPerson.setVisibility(View.VISIBLE);
	}

	public void btnPlayLike(View v) {
		// With a like under way both buttons do nothing, so only one like request runs at a time
		// and a pass cannot drop the person whose reply is pending.
		if (_listPersons.isEmpty() || _likedPerson != null)
			return;
		// The person is kept as an object, not an index, because a get_likes reply may reorder or
		// replace the list before the like reply comes.
		_likedPerson = _listPersons.get(0);

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("user_id", Integer.toString(Settings.UserID)));
		params.add(new BasicNameValuePair("other_user_id", Integer.toString(_likedPerson.get_userID())));
		params.add(new BasicNameValuePair("method", "like"));

		AsyncRequest ar = new AsyncRequest(this, "POST", params, LIKE);
		ar.execute(Globals.APP_URL + "?lang=en&action=set_user_event");
	}

	public void btnPlayPass(View v) {
		// The same guard as btnPlayLike.
		if (_listPersons.isEmpty() || _likedPerson != null)
			return;
		_listPersons.remove(0);
		ShowPerson();
	}

	@Override
	public void asyncResponse(String response, int type) throws JSONException {
		// Every reply is logged with its type code, including the ignored badge reset (type 0).
		Helper.Log(TAG + " response " + type + ": " + response);

		if (type == GET_LIKES) {
			// A cancelled fetch keeps the list that is already shown.
			if (response.equals(AsyncRequest.RESPONSE_CANCELLED))
				return;
			// The list is cleared before parsing, so an empty or "null" reply shows the empty
			// text.
			_listPersons.clear();
			if (!response.equals("") && !response.equals("null")) {
				JSONArray jArray = new JSONArray(response);
				for (int i = 0; i < jArray.length(); i++) {
					NearbyPerson person = PersonListFragment.ParsePerson(jArray.getJSONObject(i));
					// The user's own entry is dropped if the server includes it.
					if (person.get_userID() != Settings.UserID)
						_listPersons.add(person);
				}
			}
			ShowPerson();
		} else if (type == LIKE) {
			// The pending person is taken and cleared before any branch, so the buttons work again
			// whatever the reply is.
			NearbyPerson person = _likedPerson;
			_likedPerson = null;
			// A null person means the reply arrived with no like pending.
			if (person == null || response.equals(AsyncRequest.RESPONSE_CANCELLED)) {
				Helper.ShowToastMessage(this, getString(R.string.response_error));
			} else if (response.equals("0")) {
				// No likes left: the same offer as the quick view's limit dialog.
				Snackbar snackbar = Helper.createSnackbar(this, getString(R.string.in_app_alert_title), Snackbar.LENGTH_LONG);
				// The person stays at the front of the list, so the like can be retried after
				// going premium.
				snackbar.setAction(getString(R.string.become_premium), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(new Intent(PlayActivity.this, PremiumActivity.class));
					}
				});
				snackbar.show();
			} else {
				// They liked the user first, so a like back is a match.
				_listPersons.remove(person);
				// The next person, or the empty text, is shown before the match screen opens on
				// top.
				ShowPerson();

				Intent i = new Intent(this, MatchAlertActivity.class);
				// The id is passed as a string extra.
				i.putExtra("user_id_from", Integer.toString(person.get_userID()));
				startActivity(i);
			}
		}
	}
}
