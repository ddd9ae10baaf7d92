/*
 * Shows a news feed of friend and club activity. On creation it posts the user's ID, the IDs of
 * Facebook friends who have used the app, and the taggable names to the server's get_news action.
 * AsyncRequest hands the reply to asyncResponse, which turns each JSON entry into a NearbyPerson,
 * sorts the entries newest first and binds them through NewsListAdapter. Depending on the event
 * type stored on a row, a tap opens a friend list, an event offer or a single-person view.
 * Pull-to-refresh reruns the same request, and the left title button and the back key both drive
 * the side menu of the parent TabScreenActivity.
 */
package si.peltatra.feelink;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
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
import si.peltatra.feelink.lib.model.Event;
import si.peltatra.feelink.lib.model.FacebookFriend;
import si.peltatra.feelink.lib.model.NearbyPerson;

/**
 * Implements the AsyncRequest callback so the POST started in GetNewsList reports back here; the
 * only request created in this class passes type 0, which asyncResponse does not inspect.
 */
public class NewsActivity extends Activity implements AsyncRequest.OnAsyncRequestComplete {

	private final String TAG = this.getClass().getSimpleName();

	/**
	 * Kept so anonymous listeners can use this instance as the Intent context.
	 */
	private Activity _activity;
	protected ImageLoader imageLoader;

	private ListView _listView;
	private RelativeLayout _lblEmpty;
	/**
	 * Replaced by a new list on every response that is neither null nor cancelled, and wrapped by
	 * the adapter built in that same call.
	 */
	private List<NearbyPerson> _listNewsUsers;
	private NewsListAdapter adapter;

	private TitleBar _titleBar;
	/**
	 * Loaded in BindControls and applied by the adapter to each newly inflated row, so
	 * BindControls must run before any row is drawn.
	 */
	private Typeface tRegular, tLight, gothamBold;

	private PullToRefreshListView _pullToRefreshView;
	private SwipeRefreshLayout swipeRefreshLayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news);
		_activity = this;

		// Shared loader the adapter uses to put each row's photo URL into its ImageView.
		imageLoader = ImageLoader.getInstance();

		// Controls are bound before the request starts because asyncResponse writes to _listView
		// and swipeRefreshLayout.
		BindControls();
		GetNewsList();
	}

	private void BindControls(){
		_listView = (ListView)findViewById(R.id.listViewNews);
		_lblEmpty = (RelativeLayout)findViewById(R.id.layPersonListEmpty);
		
		swipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipeRefresh);
		
		swipeRefreshLayout.setColorSchemeResources(R.color.default_text_color);
        
		// Each pull reruns GetNewsList through GetDataTask; the spinner is stopped at the end of
		// asyncResponse, including when the reply is null or cancelled.
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
        	@Override
        	public void onRefresh() {
        		Log.e(NewsActivity.this.TAG,"Refreshing!");
        		new GetDataTask().execute();
        		
        	}
        });
		
		tRegular = Settings.GetAppTypeface("regular");
		tLight = Settings.GetAppTypeface("light");
		gothamBold = Settings.GetAppTypeface(Settings.TYPEFACE_GOTHAM,"bold");

		_titleBar = (TitleBar)findViewById(R.id.titleBarNewsList);
		_titleBar.setLeftButtonLeftDrawable(R.drawable.hamburger_selector);
		// Empty text leaves only the hamburger drawable visible on the left button.
		_titleBar.setLeftButtonText("");

		_titleBar.setCustomClickListener(new TitleBar.ButtonClickedListener() {
			@Override
			public void onCustomClick(View v, int buttonID) {
				if(buttonID == TitleBar.BUTTON_LEFT){
					// Left button pressed.
					// Show Menu
					Helper.Log("NearbyParent: "+getParent());
					// The activity must be hosted as a tab of TabScreenActivity, since getParent()
					// is cast to that type to open the side menu.
					TabScreenActivity a = (TabScreenActivity)getParent();
					a.toggleMenu();
				}
			}
		});
	}

	/**
	 * Builds the POST body and starts AsyncRequest. The method returns at once, and the result
	 * arrives later in asyncResponse.
	 */
	private void GetNewsList() {
		// Facebook IDs of friends who have used the app before.
		ArrayList<FacebookFriend> fbFriends = Database.getInstance().getFacebookFriendsUsingAppBefore();
		// IDs are joined with bars. Friends 12 and 34 give "12|34|", whose length 6 is over 5, so
		// the trailing bar is cut to give "12|34".
		String fbIDs = "";
		for(FacebookFriend f : fbFriends) {
			fbIDs += f.get_facebookID() + "|";
		}
		if(fbIDs.length() > 5)
			fbIDs = fbIDs.substring(0, fbIDs.length() - 1);
		
		// 1 userID
		// 2 fb_ids
		// 3 fb_friends (taggable friends)

		// Input postParameters
		// Output ListNewsUsers
		
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("user_id", Integer.toString(Settings.UserID) ));
		params.add(new BasicNameValuePair("fb_ids", fbIDs));
		// fb_friends is sent only when there are taggable names; if they are null or empty, the
		// parameter is left out.
		if(Settings.TaggableNames != null && Settings.TaggableNames.length() > 0)
			params.add(new BasicNameValuePair("fb_friends", Settings.TaggableNames));

		AsyncRequest post = new AsyncRequest(this, "POST", params, 0);
		// The query fixes the language to English and selects the news action.
		String url = Globals.APP_URL + "?lang=en&action=get_news";

		Log.d(TAG, "NEWS URL: " + url + " - userID: " + Settings.UserID);
		post.execute(new String[] { url });
	}

	@Override
	public void asyncResponse(String response, int type) throws JSONException {
		if(response == null) {
			// No response, nothing to show.
		}
		else if(response.equals("response_cancelled")) {
			Helper.AlertNoConnection(this).show();
		}
		else {
			_listNewsUsers = new ArrayList<NearbyPerson>();
			JSONArray jArray = new JSONArray(response);

			for(int i=0; i<jArray.length(); i++)
			{
				JSONObject json = jArray.getJSONObject(i);
				NearbyPerson person = new NearbyPerson();

				// The event field picks which keys are read: attend, club and fb_join each have
				// their own, and every other type uses the who-based keys. The type itself is
				// stored through set_profilePhotoLarge, and both the adapter and the click
				// listener branch on it.
				String event = json.getString("event");
				if(event.equals("attend") || event.equals("club") || event.equals("fb_join")){
					if(event.equals("attend")) {
						// Facebook and app friends are summed into one count. For example, 2 and 3
						// give 5, which is placed between the with and friends strings; a sum of
						// zero adds no suffix.
						int fbCnt = json.getInt("facebook_friends");
						int feelCnt = json.getInt("feelink_friends");
						int sumCnt = fbCnt+feelCnt;
						
						person.set_userID(json.getInt("user_id"));
						
						String goingtoStr = "";
						if(sumCnt > 0)
							goingtoStr = String.format(" %s %d %s", getString(R.string.with), sumCnt, getString(R.string.friends));
						
						// Unknown (past) events get a different message.
						String middleString = getString(R.string.fb_post_event);
						// Looks the event up among current events, and if it is absent the
						// event_past text replaces fb_post_event. event_id is parsed from a
						// string, so a non-numeric value throws NumberFormatException.
						Event e1 = Settings.getEventById(Integer.parseInt(json.getString("event_id")));
						if(e1 == null) {
							middleString = getString(R.string.event_past);
							
						}
						
						// The name joins the prefix, event name, in_club text, club name and
						// optional friend suffix, and ends with "!". The adapter shows it as the
						// message of attend rows.
						person.set_name(String.format("%s %s %s %s%s!",
								middleString,
								json.getString("event_name"),
								getString(R.string.in_club),
								json.getString("club_name"),
								goingtoStr));
						person.set_nickname(json.getString("nickname"));
						person.set_profilePhoto(json.getString("additional"));
						person.set_time(json.getLong("time"));
						person.set_profilePhotoLarge(json.getString("event"));
						// event_id is kept through set_city and read back by the click handler to
						// find the event; set_numOfPhotos holds the friend total.
						person.set_city(json.getString("event_id"));
						person.set_numOfPhotos(sumCnt);	
						if(json.has("like_type"))
							person.set_likeType(json.getString("like_type"));
						person.set_description(json.getString("event_name"));
					}else if(event.equals("fb_join")) {
						Log.d(TAG,"Fb_join:"+response);
						person.set_userID(json.getInt("user_id"));
						person.set_nickname(json.getString("nickname"));
						person.set_profilePhoto(json.getString("additional"));
						// fb_join entries take registration_date as their time, so they sort by
						// when the friend joined.
						person.set_time(json.getLong("registration_date"));
						person.set_profilePhotoLarge(json.getString("event"));
					}else {
						// Club entries read id and name; the id is later passed to
						// getFirstClubEvent by both the adapter and the click handler.
						person.set_userID(json.getInt("id"));
						person.set_nickname(json.getString("name"));
						person.set_profilePhotoLarge(event);
						person.set_time(json.getLong("time"));
						person.set_profilePhoto(json.getString("additional"));
					}
				}else{
					// Every other event type, such as set_photo, takes the user from the who key.
					person.set_userID(json.getInt("who"));
					person.set_name(json.getString("name"));
					person.set_nickname(json.getString("nickname"));
					person.set_profilePhoto(json.getString("additional"));
					person.set_time(json.getLong("time"));
					person.set_profilePhotoLarge(json.getString("event"));
					if(json.has("like_type"))
						person.set_likeType(json.getString("like_type"));
				}

				_listNewsUsers.add(person);
			}

			// Sort news by time, newest first.
			Collections.sort(_listNewsUsers, new Comparator<NearbyPerson>() {
				@Override
				public int compare(NearbyPerson s1, NearbyPerson s2) {
					Long t1 = s1.get_time();
					Long t2 = s2.get_time();
					// Comparing t2 to t1 reverses natural order, so times 200 and 100 put the 200
					// entry first.
					return t2.compareTo(t1);
				}
			});

			if(_listNewsUsers.size() > 0)
				_listView.setBackgroundColor(Color.WHITE);
			else
				_listView.setBackgroundColor(Color.TRANSPARENT);

			// A new adapter and item listener are set on each response, replacing the previous
			// ones.
			adapter = new NewsListAdapter(getApplicationContext(), R.layout.chatlist_cell, _listNewsUsers);
			_listView.setAdapter(adapter);
			_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView parent, View view, int position, long id) {
					// Each tap first checks connectivity; without it, only the no-connection alert
					// appears.
					if(Helper.IsNetworkAvailable(getSystemService(Context.CONNECTIVITY_SERVICE))) {
						NearbyPerson item = (NearbyPerson)parent.getItemAtPosition(position);
						Log.d(TAG, "PLarge: "+item.get_profilePhotoLarge());
						// fb_users rows open the Facebook friend list with the bar-joined IDs of
						// app-using friends; here any non-empty string loses its trailing bar.
						if(item.get_profilePhotoLarge().equals("fb_users")) {
							String fbIDs = "";
							ArrayList<FacebookFriend> fbFriends = Database.getInstance().getFacebookFriendsUsingAppBefore();
							for(FacebookFriend f : fbFriends) {
								fbIDs += f.get_facebookID() + "|";
							}
							if(fbIDs.length() > 0)
								fbIDs = fbIDs.substring(0, fbIDs.length() - 1);
							Log.d(TAG,"fbIDs: "+fbIDs);
							Intent intent = new Intent(_activity, FriendListActivity.class);
							intent.putExtra("type", "facebook");
							intent.putExtra("fb_ids", fbIDs);
							startActivity(intent);
						} else if(item.get_profilePhotoLarge().equals("attend")) {
							// The event_id stored through set_city is parsed again and looked up
							// with getAllEventById; with no match, a dialog reports that there are
							// no events.
							Event event = Settings.getAllEventById(Integer.parseInt(item.get_city()));
							Log.d(TAG,"Event id: "+item.get_city());
							if(event != null) {
								Log.d(TAG,"OFNAJ EVENT: "+item.get_city());
								Intent intent = new Intent(_activity, EventOfferActivity.class);
								intent.putExtra("selectedEvent", event);
								startActivity(intent);
							} else {
								new AlertDialog.Builder(NewsActivity.this, R.style.AppDialogs)
								.setTitle(R.string.no_events_title)
								.setMessage(R.string.no_events_text)
								.setPositiveButton(R.string.string_picker_dialog_ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								})
								.create()
								.show();
							}
						} else if(item.get_profilePhotoLarge().equals("club")) {
							Log.i(TAG, "Club news clicked");
							// Club rows use their stored club ID to find the first event of that
							// club.
							Event event = Settings.getFirstClubEvent(item.get_userID());
							
							if(event != null) {
								Intent intent = new Intent(_activity, EventOfferActivity.class);
								intent.putExtra("selectedEvent", event);
								startActivity(intent);
							} else {
								new AlertDialog.Builder(NewsActivity.this, R.style.AppDialogs)
								.setTitle(R.string.no_events_title)
								.setMessage(R.string.no_events_text)
								.setPositiveButton(R.string.string_picker_dialog_ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								})
								.create()
								.show();
							}
						} else if(item.get_profilePhotoLarge().equals("fb_join")){
							Log.i(TAG, "FBJOIN news clicked");
							// fb_join and all remaining types both open NewQuickActivity with a
							// one-element list, index 0 and isSingle set. The list goes in as a
							// Serializable extra, so NearbyPerson must be serializable too.
							Intent i = new Intent(_activity, NewQuickActivity.class);
							ArrayList<NearbyPerson> persons = new ArrayList<NearbyPerson>();
							persons.add(item);
							Log.i(TAG, "Person name: "+item.get_name()+" LikeType: "+item.get_likeType() + " Image: "+item.get_profilePhoto());
							i.putExtra("index", 0);
							i.putExtra("personList", persons);
							i.putExtra("isSingle", true);
							startActivity(i);
						} else {
							Intent i = new Intent(_activity, NewQuickActivity.class);
							ArrayList<NearbyPerson> persons = new ArrayList<NearbyPerson>();
							persons.add(item);
							Log.i(TAG, "Person name: "+item.get_name()+" LikeType: "+item.get_likeType() + " Image: "+item.get_profilePhoto());
							i.putExtra("index", 0);
							i.putExtra("personList", persons);
							i.putExtra("isSingle", true);
							startActivity(i);
							
						}
					} else {
						Helper.AlertNoConnection(NewsActivity.this).show();
					}
				}
			});

			if(adapter.getCount() > 0)
				_listView.setBackgroundColor(Color.WHITE);
			else
				_listView.setBackgroundColor(Color.TRANSPARENT);
		}

		// Stop the refreshing animation
		if(swipeRefreshLayout != null)
			swipeRefreshLayout.setRefreshing(false);
	}
	
	@Override
	public void onBackPressed() {
		TabScreenActivity tsa = (TabScreenActivity)getParent();
		Helper.Log("isMenuShowing: "+tsa.menu.isMenuShowing());
		System.out.println("isMenuShowing: "+tsa.menu.isMenuShowing());
		
		if(tsa.menu.isMenuShowing()) {
			tsa.menu.toggle();
		} else {	
			Snackbar snackbar = Helper.createSnackbar(this, getString(R.string.splash_close) + "?", Snackbar.LENGTH_LONG);
			snackbar.setAction(getString(R.string.close), new View.OnClickListener(){
		        // determine what action to do if action button is tapped
		        @Override
		        public void onClick(View v){
		            NewsActivity.super.onBackPressed();
		        }
		    });
			snackbar.show();
		}
    }
	
	/**
	 * Calls GetNewsList off the main thread. Any exception is swallowed and the result is always
	 * null, so onPostExecute adds nothing and stopping the spinner is left to asyncResponse.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, String[]> {
		  @Override
		  protected String[] doInBackground(Void... params) {
		    try {
		    	NewsActivity.this.GetNewsList();
		    }
		    catch (Exception e) { }
		    return null;
		  }
		  @Override
		  protected void onPostExecute(String[] result) {
		    super.onPostExecute(result);
		  }
		}
	
	/**
	 * Binds NearbyPerson items to news_cell rows, choosing the message text by the event type
	 * stored on each item.
	 */
	private class NewsListAdapter extends ArrayAdapter<NearbyPerson> {

		public NewsListAdapter(Context context, int textViewResourceId, List<NearbyPerson> objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ViewHolder holder;

			// Rows are inflated only when no recycled view is given. Fonts are set once at
			// inflation, and the ViewHolder is kept in the tag so recycled rows skip the view
			// lookups.
			if(v == null)
			{
				LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.news_cell, null);

				holder = new ViewHolder();
				holder.image = (ImageView) v.findViewById(R.id.imgNewsListPhoto);
				holder.name = (TextView) v.findViewById(R.id.txtNewsListNickname);
				holder.message = (TextView) v.findViewById(R.id.txtNewsListMessage);
				holder.date = (TextView) v.findViewById(R.id.txtNewsListDate);
				holder.icon = (ImageView) v.findViewById(R.id.iconRight);
				

				holder.name.setTypeface(gothamBold);
				holder.message.setTypeface(tLight);
				holder.date.setTypeface(tLight);

				v.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) v.getTag();
			}

			// Reads the adapter's own list, which stays whole while a refresh replaces
			// _listNewsUsers.
			final NearbyPerson p = getItem(position);
			String msg = "";
			boolean setImage = true;
			// Reset on every bind because a recycled row may still be INVISIBLE from a club row
			// that had no event.
			holder.icon.setVisibility(View.VISIBLE);
			// Type checks here ignore case, while the click handler compares exactly.
			if(p.get_profilePhotoLarge().equalsIgnoreCase("set_photo")) {
				msg = p.get_nickname() + " " + getResources().getString(R.string.changed_profile_photo);
				imageLoader.displayImage(p.get_profilePhoto(), holder.image);
			}
			
			else if(p.get_profilePhotoLarge().equalsIgnoreCase("fb_join")) {
				msg = String.format("%s %s %s", getString(R.string.friend_join), p.get_nickname(), getString(R.string.friend_join2));
				setImage = true;
			}
			
			else if(p.get_profilePhotoLarge().equalsIgnoreCase("attend")) {
				msg =  p.get_name();
			}
			
			else if(p.get_profilePhotoLarge().equalsIgnoreCase("club")) {
				msg = getString(R.string.news_club_msg);
				// Club rows hide the right icon when the club has no event, which is the case in
				// which a tap shows the no-events dialog.
				Event event = Settings.getFirstClubEvent(p.get_userID());
				Log.d(TAG, "Event: "+event);
				if(event == null) {
					Log.d(TAG, "Event null");
					holder.icon.setVisibility(View.INVISIBLE);
				}
				else {
					Log.d(TAG, "Event NI null "+event);
					holder.icon.setVisibility(View.VISIBLE);
				}
			}
			
			else {
				// Any type not matched above, including set_photo's counterpart for uploads, gets
				// the uploaded_profile_photo text.
				msg = p.get_nickname() + " " + getResources().getString(R.string.uploaded_profile_photo);
			}
				
			if(setImage)
				imageLoader.displayImage(p.get_profilePhoto(), holder.image);

			holder.name.setText(p.get_nickname());
			holder.message.setText(msg);
			// Helper formats the stored time, the same value used for sorting.
			holder.date.setText(Helper.GetNewsListDateString(p.get_time()));

			return v;
		}

		/**
		 * Caches one row's views so that a recycled row is filled without searching its layout
		 * again.
		 */
		private class ViewHolder {
			ImageView image, icon;
			TextView name;
			TextView date;
			TextView message;
		}

	}
}
