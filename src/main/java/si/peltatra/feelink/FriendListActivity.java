/*
 * Lists people in one of two modes chosen by the intent's "type" extra: "facebook" posts the
 * caller's comma-separated Facebook ids, and "event" posts another user's id and an event id.
 * requestPersons sends the POST tagged with a type constant, and asyncResponse parses the returned
 * JSON array for that type into _listPersons, toggles the empty layout and binds a fresh adapter
 * over that list. Pulling down to refresh reruns requestPersons through GetDataTask. Tapping a row
 * that is not a Facebook user and whose gender is known and differs from the active user's opens
 * NewQuickActivity with that one person.
 */
package si.peltatra.feelink;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import si.peltatra.feelink.controls.other.TitleBar;
import si.peltatra.feelink.controls.pulltorefresh.PullToRefreshListView;
import si.peltatra.feelink.lib.AsyncRequest;
import si.peltatra.feelink.lib.Database;
import si.peltatra.feelink.lib.Globals;
import si.peltatra.feelink.lib.Helper;
import si.peltatra.feelink.lib.Settings;
import si.peltatra.feelink.lib.model.NearbyPerson;

public class FriendListActivity extends Activity implements AsyncRequest.OnAsyncRequestComplete{

	/**
	 * Shared by parsing and the adapter: asyncResponse clears and refills this same instance, and
	 * getView reads rows from it directly.
	 */
	private ArrayList<ListPerson> _listPersons;
	
	private FriendListAdapter _adapter;
	
	private Activity _activity;
	
	private ListView _listView;
	
	/**
	 * Static, but only set in onCreate; log calls before that would get a null tag.
	 */
	static private String TAG;
	
	/**
	 * Passed to AsyncRequest and handed back as the type argument of asyncResponse, which picks
	 * the parser from it.
	 */
	private final int TYPE_FACEBOOK = 1;
	private final int TYPE_EVENT = 2;
	
	/**
	 * Read from the "type" extra; BindControls and requestPersons call equals on it, so a launch
	 * without that extra throws a NullPointerException.
	 */
	private String _requestType;
	
	private TitleBar _titleBar;
	private Typeface tRegular;
	
	private LinearLayout _layEmpty;
	
	private SwipeRefreshLayout swipeRefreshLayout;
	
	private PullToRefreshListView _pullToRefreshView;
	
	/**
	 * Created here, before onCreate, so asyncResponse can always call clear on it.
	 */
	public FriendListActivity() {
		_listPersons = new ArrayList<ListPerson>();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friend_list);
		
		_activity = this;
		TAG = this.getClass().getSimpleName();
		
		// Must be read before BindControls, because the title depends on it.
		_requestType = this.getIntent().getStringExtra("type");
		
		BindControls();
		requestPersons();
	}
	
	private void BindControls() {
		_titleBar = (TitleBar) this.findViewById(R.id.titleBarFriendsList);
		if(_requestType.equals("facebook")){
			_titleBar.setTitle(this.getString(R.string.friends_fb));
		}else{
			// Event mode titles the screen with the inviting person's name from the "person_name"
			// extra.
			_titleBar.setTitle(this.getString(R.string.persons_invited_by) +
					" " + this.getIntent().getStringExtra("person_name"));
		}
		_titleBar.setLeftButtonLeftDrawable(R.drawable.back_selector);
		_titleBar.setLeftButtonText("");
        // INVISIBLE rather than GONE, so the hidden button still takes its space in the title bar.
        _titleBar.getRightButton().setVisibility(View.INVISIBLE);
		_titleBar.setCustomClickListener(new TitleBar.ButtonClickedListener() {
			
			@Override
			public void onCustomClick(View view, int which) {
				if(which == TitleBar.BUTTON_LEFT) {
					finish();
				}
			}
		});
		
		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(
				R.id.swipeRefresh);
		swipeRefreshLayout.setColorSchemeResources(R.color.default_text_color);
		
		swipeRefreshLayout
				.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

					@Override
					public void onRefresh() {
						Log.e(TAG, "Refreshing!");
						// Each pull starts a new GetDataTask, which reruns requestPersons.
						new GetDataTask().execute();
					}
				});
	
		_listView = (ListView) findViewById(R.id.listViewFriendList);
		 _layEmpty = (LinearLayout)this.findViewById(R.id.layFriendListEmpty);
	}
	
	/**
	 * Any type other than "facebook" or "event" sends nothing, so the list stays empty and the
	 * empty layout is never shown.
	 */
	private void requestPersons(){
		AsyncRequest req;
		String url;
		ArrayList<NameValuePair>  pairs;
		
		if(_requestType.equals("facebook")){
			String commaSepValues = this.getIntent().getStringExtra("fb_ids");
			
			pairs = new ArrayList<NameValuePair>();
			// Both modes send the current user id from Settings along with the mode's own
			// parameters.
			pairs.add(new BasicNameValuePair("user_id", Integer.toString(Settings.UserID)));
			pairs.add(new BasicNameValuePair("fb_ids", commaSepValues));

			req = new AsyncRequest(this, "POST", pairs, TYPE_FACEBOOK);
			url = Globals.APP_URL + "?lang=en&action=get_user_fb_friends";
			
			req.execute(url);	
		}else if(_requestType.equals("event")){
			String otherUserId = this.getIntent().getStringExtra("other_user_id");
			String eventId = this.getIntent().getStringExtra("event_id");
			
			pairs = new ArrayList<NameValuePair>();
			pairs.add(new BasicNameValuePair("user_id", Integer.toString(Settings.UserID)));
			pairs.add(new BasicNameValuePair("other_user_id", otherUserId));
			pairs.add(new BasicNameValuePair("event_id", eventId));

			req = new AsyncRequest(this, "POST", pairs, TYPE_EVENT);
			url = Globals.APP_URL + "?lang=en&action=get_user_attendances";
			
			req.execute(url);
		}
		
	}
	
	@Override
	public void asyncResponse(String response, int type) throws JSONException {
		// A null or empty reply only shows the empty layout; the list, adapter and click listener
		// from any earlier response stay as they were.
		if(response == null || response.equals(""))
			_layEmpty.setVisibility(View.VISIBLE);
		else{
			Log.i(TAG, "Response: " + response);
			
			/** FACEBOOK LIST **/
			ListPerson person;
			// Whether the event entry being parsed is a Facebook user. It stays false for the
			// Facebook list.
			boolean isFacebook = false;
			if(type == TYPE_FACEBOOK){
				// A reply that is not a JSON array throws JSONException out of asyncResponse.
				JSONArray jsArr = new JSONArray(response);
				// Cleared before refilling so a refresh replaces the rows instead of appending to
				// them.
				_listPersons.clear();
				
				JSONObject json;
				for(int i = 0; i < jsArr.length(); ++i){
					json = jsArr.getJSONObject(i);
					person = new ListPerson();
					
					// In this mode user_id, nickname, profile_photo and gender are all required;
					// getInt and getString throw if any is missing.
					person.setUserID(json.getInt("user_id"));
					person.setNickname(json.getString("nickname"));
					person.setImageUrl(json.getString("profile_photo"));
					// Every person returned here is marked as an app user, so none of them is
					// skipped as a Facebook user on tap.
					person.setFeelinkUser(true);
					person.setUserType("Feelink user");
					person.setGender(json.getString("gender"));
					
					_listPersons.add(person);
				}	
			}
			
			/** INVITED TO EVENT LIST **/
			else if(type == TYPE_EVENT){
				Helper.Log("EVENT LIST RESPONSE: " + response);
				
				JSONArray jsArr = new JSONArray(response);
				_listPersons.clear();
				
				JSONObject json;
				Helper.Log("EVENT LIST LENGTH: " + jsArr.length());
				for(int i = 0; i < jsArr.length(); ++i){
					person = new ListPerson();
					json = jsArr.getJSONObject(i);
					
					// user id
					if(json.has("user_id"))
						person.setUserID(json.getInt("user_id"));
					else
						person.setUserID(0);
					// A missing user_id was stored as 0 above.
					Helper.Log("USER ID: " + person.getUserID());
					
					// user type
					if(json.has("is_facebook")){
						// Only the string "1" counts as a Facebook user; any other value makes an
						// app user. Without the key, userType stays "" from the constructor, so
						// the Facebook check on tap does not skip that row.
						isFacebook = json.getString("is_facebook").equals("1");
						
						if(isFacebook)
							person.setUserType("Facebook user");
						else{
							person.setUserType("Feelink user");
							person.setFeelinkUser(true);
						}
					}
					
					// gender
					if(json.has("gender"))
						person.setGender(json.getString("gender"));
					
					// profile_photo, nickname
					person.setNickname(json.getString("nickname"));
					// Unlike user_id, is_facebook and gender, the keys nickname and profile_photo
					// are required here; a missing one throws.
					person.setImageUrl(json.getString("profile_photo"));
					
					_listPersons.add(person);	
				}	
			}
			
			/** EMPTY VIEW **/
			if(_listPersons.size() == 0)
				_layEmpty.setVisibility(View.VISIBLE);
			else
				_layEmpty.setVisibility(View.GONE);
			
			/** LIST ADAPTER **/
			_adapter = new FriendListAdapter(getApplicationContext(),
					R.layout.cell_friend, _listPersons);
			
			// A new adapter is built on every response, over the same _listPersons instance.
			_listView.setAdapter(_adapter);
			
			/** ITEM CLICK **/
			if(_listPersons.size() > 0){
				// The listener is only attached when there are rows to tap.
				_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// Returns the ListPerson that the adapter holds at this position.
						ListPerson person = (ListPerson)parent.getItemAtPosition(position);
						
						// Skip Facebook users and persons with the same gender as the logged in user
						if(!person.getUserType().equals("Facebook user") && person.getGender() != null && !person.getGender().equals(
								Database.getInstance().getActiveUser(Settings.UserID).get_gender())){
							// The gender test uses the active user's record from the database; for
							// example, a row whose gender string equals the active user's is
							// ignored, and a row with no gender never reaches this point.
							Intent i = new Intent(_activity, NewQuickActivity.class);
							ArrayList<NearbyPerson> persons = new ArrayList<NearbyPerson>();
							NearbyPerson item = new NearbyPerson();
							
							item.set_userID(person.getUserID());
							item.set_profilePhoto(person.getImageUrl());
							item.set_nickname(person.getNickname());
							item.set_gender(person.getGender());
							persons.add(item);
							
							// The target receives a one-element list, so index 0 and the isSingle
							// flag point it at this one person.
							i.putExtra("index", 0);
							i.putExtra("personList", persons);
							i.putExtra("isSingle", true);
							startActivity(i);
						}
					}
				});
			}
		}
	}
	
	/**
	 * Uses the view holder pattern, so each row layout is looked up once and then recycled.
	 */
	private class FriendListAdapter extends ArrayAdapter<ListPerson> {
		
		public FriendListAdapter(Context context, int textViewResourceId,
				List<ListPerson> objects) {
			super(context, textViewResourceId, objects);
		}

		private class ViewHolder {
			ImageView image;

			TextView name;
			
			TextView userTypeTxt;

			ImageView imgChk;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;

			// Inflate and look up the child views only when the list has no recycled row to offer.
			if (convertView == null) {
				
				LayoutInflater vi = (LayoutInflater) getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = vi.inflate(R.layout.cell_friend, null);

				holder = new ViewHolder();

				holder.image = (ImageView) convertView
						.findViewById(R.id.friend_img);

				holder.name = (TextView) convertView
						.findViewById(R.id.text_friend);

				holder.imgChk = (ImageView) convertView
						.findViewById(R.id.friend_cell_imageview);
				
				holder.userTypeTxt = (TextView) convertView
						.findViewById(R.id.text_friend_mail);

				// Check image visibility and text colours are set once here; recycled rows keep
				// them.
				holder.imgChk.setVisibility(View.GONE);

				holder.name.setTextColor(Color.BLACK);
				holder.userTypeTxt.setTextColor(Color.BLACK);
				
				convertView.setTag(holder);

			} else {

				// A recycled row already carries its holder as its tag.
				holder = (ViewHolder) convertView.getTag();

			}

			// Reads the shared list directly; it is the same list passed to the constructor, so
			// positions line up with the adapter.
			ListPerson person = _listPersons.get(position);

			holder.name.setText(person.getNickname());
			
			// The image loader singleton loads the photo URL into this row's image view, so a
			// recycled row gets the image of its new position.
			ImageLoader.getInstance().displayImage(person.getImageUrl(), holder.image);
			
			Database _database = Database.getInstance();

			_database.getActiveUser(Settings.UserID).get_gender();
			
			return convertView;
		}
	}
	
	/**
	 * Row model for both modes; the constructor gives userType "" and isFeelinkUser false, so the
	 * equals call in the tap check never sees a null userType.
	 */
	private class ListPerson {
		private int userID;
		private String imageUrl;
		private String nickname;
		private String gender;
		private String userType;
		
		private boolean isFeelinkUser;
		
		public ListPerson(){
			setUserType("");
			setFeelinkUser(false);
		}
		
		public int getUserID() {
			return userID;
		}

		public void setUserID(int userID) {
			this.userID = userID;
		}
		
		public String getImageUrl() {
			return imageUrl;
		}

		public void setImageUrl(String imageUrl) {
			this.imageUrl = imageUrl;
		}

		public String getNickname() {
			return nickname;
		}

		public void setNickname(String nickname) {
			this.nickname = nickname;
		}
		
		public String getGender() {
			return gender;
		}

		public void setGender(String gender) {
			this.gender = gender;
		}
		
		public String getUserType() {
			return userType;
		}

		public void setUserType(String userType) {
			this.userType = userType;
		}

		public boolean isFeelinkUser() {
			return isFeelinkUser;
		}

		public void setFeelinkUser(boolean isFeelinkUser) {
			this.isFeelinkUser = isFeelinkUser;
		}
		
	}
	
	/**
	 * Runs requestPersons from doInBackground for pull to refresh; any exception is swallowed and
	 * the result is always null.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, String[]> {

		@Override
		protected String[] doInBackground(Void... params) {
			try {
				requestPersons();
			} catch (Exception e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(String[] result) {
			// Stop the refresh indicator
			super.onPostExecute(result);
			// Runs on the UI thread and stops the refresh indicator whether or not the request
			// could be started.
			if(swipeRefreshLayout != null)
				swipeRefreshLayout.setRefreshing(false);
		}
	}
}
