/*
 * Shows the user's conversations as a list with one row per other user, loading first from the
 * local Database and then refreshing from the server through AsyncRequest POSTs. Each server reply
 * comes back in asyncResponse and is told apart by a request type code. Both loading paths sort
 * the shared _listChatUsers newest first, move online users to the top, and attach a fresh
 * ChatListAdapter over it. Server reloads start from onResume, swipe-to-refresh, new-message and
 * match broadcasts, and the replies to delete and mark-read requests. Tapping a row opens
 * ChatActivity, a long press offers deletion, and the title bar and back key work the parent
 * TabScreenActivity's menu.
 */
package si.peltatra.feelink;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import si.peltatra.feelink.controls.other.TitleBar;
import si.peltatra.feelink.controls.pulltorefresh.PullToRefreshListView;
import si.peltatra.feelink.lib.AsyncRequest;
import si.peltatra.feelink.lib.ChatService;
import si.peltatra.feelink.lib.Database;
import si.peltatra.feelink.lib.Globals;
import si.peltatra.feelink.lib.Helper;
import si.peltatra.feelink.lib.Settings;
import si.peltatra.feelink.lib.model.ChatUser;

/**
 * List of latest chats with each person
 */
public class ChatListActivity extends AppCompatActivity implements AsyncRequest.OnAsyncRequestComplete
{

	/**
	 * Empty-state layout shown in place of the list when the server answers with the literal text
	 * "null".
	 */
	private RelativeLayout _layEmpty;
	private Typeface tLight;
	private Typeface tRegular;
	boolean isFirstRun = true;

	private TitleBar _titleBar;

	protected ImageLoader imageLoader;
	DisplayImageOptions options;
	private ListView _listView;
	/**
	 * Replaced with a new list on each load rather than cleared, which is why a new adapter is
	 * built after every load.
	 */
	private ArrayList<ChatUser> _listChatUsers;
	ChatListAdapter adapter;

	private Pattern regex;
	private Pattern regexReplace;

	/**
	 * Request type codes handed to AsyncRequest and passed back to asyncResponse to pick the
	 * branch, so the three values must stay distinct.
	 */
	private final int GET_CHAT = 0;
	private final int DELETE_CHAT = 1;
	private final int MARK_CHAT_READ = 111;

	private final String TAG = getClass().getSimpleName();
	private BroadcastReceiver _reciever;
	private BroadcastReceiver _receiverMatch;

	private SwipeRefreshLayout swipeRefreshLayout;
	private PullToRefreshListView _pullToRefreshView;

	/**
	 * Matches "http:" and every character after it up to, but not including, the next '['; it
	 * locates the attachment link inside a message preview.
	 */
	private final String regexString = "http:[^\\[]+";
	/**
	 * Matches a '[' plus everything up to the next '[' or the end of the text; each such block is
	 * cut out of the preview.
	 */
	private final String regexReplaceString = "\\[[^\\[]+";

	private final static int CONTEXT_DELETE_CHAT = 0;

	private int _selectedIndexLongClick;

	/**
	 * Builds the image options and regex patterns before BindControls, because the database load
	 * inside it can attach an adapter whose rows use both; then registers two receivers that
	 * onDestroy unregisters.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat_list);

		imageLoader = ImageLoader.getInstance();

		// Empty or failing photo URLs fall back to blank_picture, and RGB_565 uses two bytes per
		// pixel to keep cached thumbnails small.
		options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.blank_picture)
				.showImageOnFail(R.drawable.blank_picture)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(false)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();

		regex = Pattern.compile(regexString, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		regexReplace = Pattern.compile(regexReplaceString, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		BindControls();

		if (_reciever == null)
		{
			_reciever = new NewMessageReceiever();
		}

		IntentFilter intentFilter = new IntentFilter(ChatService.NEW_MESSAGE);
		registerReceiver(_reciever, intentFilter);

		_receiverMatch = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent){
				Bundle b = intent.getExtras();
				if(b!=null){
					// Only a match broadcast whose "action" extra is "showMatchScreen" reloads the
					// list from the server; other extras are ignored.
					if(b.getString("action").equals("showMatchScreen")){
						GetChatList();
					}
				}
			}
		};
		IntentFilter matchFilter = new IntentFilter("si.peltatra.feelink.showMatch");
		registerReceiver(_receiverMatch, matchFilter);

	}

	/**
	 * Wires the list, swipe refresh and title bar, then loads the cached list; _listView and
	 * _layEmpty must be found before GetChatListFromDatabase because it sets the adapter and
	 * toggles the empty layout.
	 */
	private void BindControls()
	{
		_listChatUsers = new ArrayList<ChatUser>();

		_listView = (ListView) findViewById(R.id.listViewChat);

		_listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id)
			{
				Log.i("ChatList", "Clicked on item");
				ChatUser item = (ChatUser) parent.getItemAtPosition(position);

				// SetChatRead receives this user as the recipient and the row's user as the
				// sender; the server's reply then triggers a full reload.
				if (!item.is_isRead())
				{
					SetChatRead(Settings.UserID, item.get_userID());
				}
				// Type 1 rows get the new-chat look in getView, so resetting the type to 0 here
				// drops that look for this row.
				item.set_type(0);
				Intent i1 = new Intent(getApplicationContext(), ChatActivity.class);
				i1.putExtra("user_id_to", item.get_userID());
				i1.putExtra("user_name", item.get_name());
				i1.putExtra("user_photo", item.get_profilePhoto());
				startActivity(i1);
			}

		});

		_listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id)
			{
				final ChatUser userToDelete = (ChatUser) parent.getItemAtPosition(position);
				PopupMenu pMenu = new PopupMenu(ChatListActivity.this, view);
				pMenu.getMenuInflater().inflate(R.menu.menu_delete, pMenu.getMenu());
				pMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
				{

					@Override
					public boolean onMenuItemClick(MenuItem item)
					{
						if (item.getItemId() == R.id.action_delete)
						{
							new AlertDialog.Builder(ChatListActivity.this, R.style.AppDialogs)
									.setMessage(R.string.chat_delete)
									.setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											dialog.dismiss();
										}
									}).setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									// Sends the delete request, then deletes locally and reloads
									// from the database without waiting for the server; the
									// server's reply later starts another reload from the server.
									ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
									params.add(new BasicNameValuePair("user_id", Integer.toString(Settings.UserID)));
									params.add(new BasicNameValuePair("other_user_id", Integer.toString(userToDelete.get_userID())));

									AsyncRequest post = new AsyncRequest(ChatListActivity.this, "POST", params, DELETE_CHAT);
									String url = Globals.APP_URL + "?lang=en&action=delete_chat";
									post.execute(url);

									Database.getInstance().deleteChatList(userToDelete.get_userID());
									Database.getInstance().deleteChatMessages(Settings.UserID, userToDelete.get_userID());
									// If the deletion left the cache empty, this load falls
									// through to a server request.
									GetChatListFromDatabase();
								}
							}).create().show();
						}
						// Returning true consumes any menu click, including items other than
						// delete.
						return true;
					}
				});

				pMenu.show();
				return true;
			}

		});

		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);
		swipeRefreshLayout.setColorSchemeResources(R.color.default_text_color);
		swipeRefreshLayout.setOnRefreshListener(
				new SwipeRefreshLayout.OnRefreshListener()
				{
					@Override
					public void onRefresh()
					{
						Log.e(TAG, "Refreshing!");
						new GetDataTask().execute();
					}
				}
		);

		// Cleared so the "null" reply branch in asyncResponse knows whether an adapter has been
		// built yet.
		adapter = null;
		_layEmpty = (RelativeLayout) findViewById(R.id.layPersonListEmpty);

		GetChatListFromDatabase();

		tRegular = Settings.GetAppTypeface("regular");
		tLight = Settings.GetAppTypeface("light");
		Settings.GetAppTypeface("bold");

		_titleBar = (TitleBar) findViewById(R.id.titleBarChatList);
		_titleBar.setLeftButtonLeftDrawable(R.drawable.hamburger_selector);
		_titleBar.setLeftButtonText("");
		_titleBar.setCustomClickListener(new TitleBar.ButtonClickedListener()
		{
			@Override
			public void onCustomClick(View v, int button)
			{
				if (button == TitleBar.BUTTON_LEFT)
				{
					Helper.Log("ChatListParent: " + getParent());
					// getParent returns the hosting activity, and the cast requires this screen to
					// be embedded in a TabScreenActivity.
					TabScreenActivity a = (TabScreenActivity) getParent();
					a.toggleMenu();
				}
			}
		});
	}

	/**
	 * Sends this user's id under both "user_id_from" and "user_id"; the reply is handled as
	 * GET_CHAT.
	 */
	private void GetChatList()
	{
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("user_id_from", Integer.toString(Settings.UserID)));
		params.add(new BasicNameValuePair("user_id", Integer.toString(Settings.UserID)));

		AsyncRequest post = new AsyncRequest(this, "POST", params, GET_CHAT);
		String url = Globals.APP_URL + "?lang=en&action=get_chat";
		post.execute(url);
	}

	/**
	 * Marks the chat between userFrom and userTo as read on the server; the reply is handled as
	 * MARK_CHAT_READ.
	 */
	private void SetChatRead(int userTo, int userFrom)
	{
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("user_id", Integer.toString(Settings.UserID)));
		params.add(new BasicNameValuePair("user_id_from", Integer.toString(userFrom)));
		params.add(new BasicNameValuePair("user_id_to", Integer.toString(userTo)));

		AsyncRequest post = new AsyncRequest(this, "POST", params, MARK_CHAT_READ);
		String url = Globals.APP_URL + "?lang=en&action=set_chat";
		post.execute(url);
	}

	/**
	 * A reply of "response_cancelled" only shows the no-connection alert; any other reply is
	 * dispatched on the request type.
	 */
	@Override
	public void asyncResponse(String response, int type) throws JSONException
	{
		if (response.equals("response_cancelled"))
		{
			Helper.AlertNoConnection(this).show();
		}
		else
		{
			if (type == GET_CHAT)
			{
				// The literal text "null" means no chats; anything else must be a JSON array or
				// parsing throws JSONException to the caller.
				if (!response.equals("null"))
				{
					Log.e(TAG, "ChatList size before:" + _listChatUsers.size());
					Log.e(TAG, "RESPONSE of chatlist: " + response);
					_listChatUsers = new ArrayList<ChatUser>();
					JSONArray jArray = new JSONArray(response);
					Log.d(TAG, "jArray length: " + jArray);
					if (jArray.length() > 0)
					{
						for (int i = 0; i < jArray.length(); i++)
						{
							JSONObject json = jArray.getJSONObject(i);
							// Entries whose name is the text "false" are skipped and never reach
							// the list.
							if (!json.getString("name").equals("false"))
							{
								ChatUser person = new ChatUser();
								person.set_chatID(json.getInt("id"));
								person.set_isOnline(json.getString("online"));
								person.set_isRead(json.getString("is_read"));
								person.set_message(json.getString("message"));
								person.set_name(json.getString("name"));
								person.set_profilePhoto(json.getString("profile_photo"));
								person.set_time(json.getLong("time"));
								person.set_userID(json.getInt("user_id"));
								person.set_type(json.getInt("type"));
								person.set_unread(json.getInt("unread"));

								_listChatUsers.add(person);
							}
						}
						Log.e(TAG, "ChatList size after:" + _listChatUsers.size());
						// Collections.sort is stable, so the second sort by online status keeps
						// the newest-first order inside each group: A(offline, t=300), B(online,
						// t=100), C(online, t=200) become A, C, B after this sort and C, B, A
						// after the next.
						Collections.sort(_listChatUsers, new Comparator<ChatUser>()
						{
							@Override
							public int compare(ChatUser s1, ChatUser s2)
							{
								Long t1 = s1.get_time();
								Long t2 = s2.get_time();
								return t2.compareTo(t1);
							}
						});

						Collections.sort(_listChatUsers, new Comparator<ChatUser>()
						{
							@Override
							public int compare(ChatUser s1, ChatUser s2)
							{
								boolean b1 = s1.is_Online();
								boolean b2 = s2.is_Online();
								return b1 && !b2 ? -1 : !b1 && b2 ? 1 : 0;
							}
						});

						adapter = new ChatListAdapter(getApplicationContext(), R.layout.chatlist_cell, _listChatUsers);
						_listView.setAdapter(adapter);
						adapter.notifyDataSetChanged();

						_listView.setBackgroundColor(Color.WHITE);
						_listView.setVisibility(View.VISIBLE);
						_layEmpty.setVisibility(View.GONE);
					}
					else
					{
						// An empty array still replaces the adapter with one over the empty list,
						// but leaves the list and empty layout visibility as they were.
						adapter = new ChatListAdapter(getApplicationContext(), R.layout.chatlist_cell, _listChatUsers);
						_listView.setAdapter(adapter);
						_listView.setBackgroundColor(Color.TRANSPARENT);
					}
				}
				else
				{

					// With no adapter yet, one is created over the current list; otherwise the
					// existing one redraws; either way the list is hidden and the empty layout
					// shown.
					if (adapter == null)
					{
						adapter = new ChatListAdapter(getApplicationContext(), R.layout.chatlist_cell, _listChatUsers);
					}
					else
					{
						adapter.notifyDataSetChanged();
					}
					_listView.setBackgroundColor(Color.TRANSPARENT);
					_listView.setVisibility(View.GONE);
					_layEmpty.setVisibility(View.VISIBLE);
				}
			}
			else if (type == DELETE_CHAT)
			{
				//reload list
				GetChatList();
			}
			else if (type == MARK_CHAT_READ)
			{
				// Reloads after the read flag is saved, so the row's bold text and unread badge
				// come from the server's new state.
				GetChatList();
			}
		}

		// Reached after every branch that does not throw, ending the swipe spinner whether the
		// reply was data, empty or cancelled.
		if (swipeRefreshLayout != null)
		{
			swipeRefreshLayout.setRefreshing(false);
		}
	}

	/**
	 * Reads the cached chats; a non-empty cache is sorted exactly as in asyncResponse and shown at
	 * once, while an empty cache asks the server instead.
	 */
	private void GetChatListFromDatabase()
	{
		_listChatUsers = Database.getInstance().getChatListItems();
		for (ChatUser cu : _listChatUsers)
		{
			Helper.Log("id: " + cu.get_chatID() + " type: " + cu.get_type());
		}
		// An empty cache does not show the empty layout here; the server's reply decides that.
		if (_listChatUsers.size() > 0)
		{
			_layEmpty.setVisibility(View.GONE);
			Collections.sort(_listChatUsers, new Comparator<ChatUser>()
			{
				@Override
				public int compare(ChatUser s1, ChatUser s2)
				{
					Long t1 = s1.get_time();
					Long t2 = s2.get_time();
					return t2.compareTo(t1);
				}
			});

			Collections.sort(_listChatUsers, new Comparator<ChatUser>()
			{
				@Override
				public int compare(ChatUser s1, ChatUser s2)
				{
					boolean b1 = s1.is_Online();
					boolean b2 = s2.is_Online();
					return b1 && !b2 ? -1 : !b1 && b2 ? 1 : 0;
				}
			});

			adapter = new ChatListAdapter(getApplicationContext(), R.layout.chatlist_cell, _listChatUsers);
			_listView.setAdapter(adapter);
		}
		else
		{
			GetChatList();
		}
	}

	/**
	 * Holds the same list object it is given, so getCount and getView read that list directly.
	 */
	private class ChatListAdapter extends ArrayAdapter<ChatUser>
	{

		private List<ChatUser> items;

		public ChatListAdapter(Context context, int textViewResourceId, List<ChatUser> objects)
		{

			super(context, textViewResourceId, objects);

			items = objects;
		}

		public int getCount()
		{
			return items.size();
		}

		/**
		 * Reuses recycled rows through a ViewHolder stored in the row's tag, so findViewById runs
		 * only when a row is first inflated.
		 */
		public View getView(int position, View convertView, ViewGroup parent)
		{
			final ViewHolder holder;
			Resources res = getResources();
			if (convertView == null)
			{
				LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = vi.inflate(R.layout.chatlist_cell, null);

				holder = new ViewHolder();
				holder.image = (ImageView) convertView.findViewById(R.id.imgChatListPhoto);
				holder.isOnline = (ImageView) convertView.findViewById(R.id.imgChatListStatus);
				holder.name = (TextView) convertView.findViewById(R.id.txtChatListNickname);
				holder.message = (TextView) convertView.findViewById(R.id.txtChatListMessage);
				holder.date = (TextView) convertView.findViewById(R.id.txtChatListDate);
				holder.mainLayout = (RelativeLayout) convertView.findViewById(R.id.rltMain);
				holder.unread = (TextView) convertView.findViewById(R.id.txtChatListUnread);
				holder.icon = (ImageView) convertView.findViewById(R.id.iconRight);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			if (items.size() > 0)
			{
				final ChatUser item = items.get(position);

				imageLoader.displayImage(item.get_profilePhoto(), holder.image, options);
				holder.name.setText(item.get_name());
				holder.date.setText(Helper.GetChatDateString(item.get_time()));

				//check if message is image or audio
				String msg = item.get_message();
				String suffix = "";
				// Each CR and LF becomes ". ", so "a\r\nb" turns into "a. . b" and the preview
				// stays on one line.
				msg = msg.replace("\r", ". ").replace("\n", ". ");

				//find message
				Matcher m = regex.matcher(msg);
				if (m.find())
				{
					String result = m.toMatchResult().group();
					Log.d(TAG, "Matcher result: " + result);
					if (result != null && !result.equalsIgnoreCase(""))
					{
						if (result.contains("|"))
						{
							result = result.split("\\|")[0];
						}
						if (result.endsWith(".jpg") || result.endsWith(".png") || result.endsWith(".JPG") || result.endsWith(".PNG"))
						{
							Log.i(TAG, "Link is image file");
							suffix = getString(R.string.attachment_image);
						}
						else if (result.endsWith(".mp4") || result.endsWith(".mp3") || result.endsWith(".wav") || result.endsWith(".aac") ||
								result.endsWith(".MP4") || result.endsWith(".MP3") || result.endsWith(".WAV") || result.endsWith(".AAC"))
						{
							Log.i(TAG, "Link is audio file");
							suffix = getString(R.string.attachment_voice);
						}
						else
						{
							// The match always begins with "http:", so it is at least five
							// characters long and this substring cannot start before index zero.
							Log.i(TAG, "Link end: " + result.substring(result.length() - 5, result.length()));
						}
					}
				}

				//remove attachment info from message
				Matcher m2 = regexReplace.matcher(msg);
				while (m2.find())
				{
					msg = msg.replace(m2.group(), "");
				}

				//set attachment info suffixes
				msg += suffix;

				holder.message.setText(msg);

				if (item.is_Online() == false)
				{
					holder.isOnline.setImageResource(R.drawable.circle_offline);
				}
				else
				{
					holder.isOnline.setImageResource(R.drawable.circle_online);
				}

				// Type 1 rows always get the new-chat background, semibold text and like icon;
				// other rows use semibold text when unread and light text when read.
				if (item.get_type() != 1)
				{
					if (item.is_isRead() == false)
					{
						holder.message.setTypeface(Settings.GetAppTypeface("semibold"));
					}
					else
					{
						holder.message.setTypeface(Settings.GetAppTypeface("light"));
					}
					holder.mainLayout.setBackgroundColor(res.getColor(R.color.transparent));
					holder.icon.setImageDrawable(ContextCompat.getDrawable(ChatListActivity.this, R.drawable.ic_next));
				}
				else
				{
					holder.mainLayout.setBackgroundColor(res.getColor(R.color.new_chat_bg));
					holder.message.setTypeface(Settings.GetAppTypeface("semibold"));
					holder.icon.setImageDrawable(ContextCompat.getDrawable(ChatListActivity.this, R.drawable.like0));
				}

				// A count of zero hides the badge; any other count is shown as a plain decimal.
				if (item.get_unread() == 0)
				{
					holder.unread.setVisibility(View.GONE);
				}
				else
				{
					holder.unread.setText(String.format("%d", item.get_unread()));
					holder.unread.setVisibility(View.VISIBLE);
				}

			}

			return convertView;
		}

		private class ViewHolder
		{
			ImageView image;
			ImageView isOnline;
			TextView name;
			TextView message;
			TextView unread;
			TextView date;
			RelativeLayout mainLayout;
			ImageView icon;
		}
	}


	/**
	 * Runs after onCreate as well, so the cached list shown at start is soon replaced by the
	 * server's list, and again each time the screen returns to the front.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		GetChatList();
	}

	/**
	 * Both receivers were registered in onCreate and are unregistered here before the activity
	 * goes.
	 */
	@Override
	protected void onDestroy()
	{
		if(_reciever!=null) {
			unregisterReceiver(_reciever);
		}
		if(_receiverMatch!=null){
			unregisterReceiver(_receiverMatch);
		}
		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	/**
	 * An open side menu is closed first; otherwise a snackbar asks for confirmation, and only its
	 * action runs the default back behaviour.
	 */
	@Override
	public void onBackPressed()
	{
		TabScreenActivity tsa = (TabScreenActivity) getParent();
		Helper.Log("isMenuShowing: " + tsa.menu.isMenuShowing());
		System.out.println("isMenuShowing: " + tsa.menu.isMenuShowing());
		if (tsa.menu.isMenuShowing())
		{
			tsa.menu.toggle();
		}
		else
		{
			final Snackbar snackbar = Helper.createSnackbar(this, getString(R.string.splash_close) + "?", Snackbar.LENGTH_LONG);
			snackbar.setAction(getString(R.string.close), new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					ChatListActivity.super.onBackPressed();
				}
			});
			snackbar.show();
		}

	}


	/**
	 * Starts a server reload whenever ChatService broadcasts NEW_MESSAGE.
	 */
	private class NewMessageReceiever extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{

			if (intent.getAction().equals(ChatService.NEW_MESSAGE))
			{
				Log.d(TAG, "refresh ChatList");
				GetChatList();
			}
		}
	}

	/**
	 * Runs GetChatListFromDatabase inside doInBackground; any exception is discarded and the
	 * result is always null.
	 */
	private class GetFromDatabaseTask extends AsyncTask<Void, Void, String[]>
	{
		@Override
		protected String[] doInBackground(Void... params)
		{
			try
			{
				GetChatListFromDatabase();
			}
			catch (Exception e)
			{
			}
			return null;
		}

		@Override
		protected void onPostExecute(String[] result)
		{
			super.onPostExecute(result);
		}
	}

	/**
	 * Background task for refreshing data
	 */
	private class GetDataTask extends AsyncTask<Void, Void, String[]>
	{
		/**
		 * Only starts the server request; the data arrives later in asyncResponse, which also
		 * stops the swipe spinner. Any exception here is discarded.
		 */
		@Override
		protected String[] doInBackground(Void... params)
		{
			try
			{
				GetChatList();
			}
			catch (Exception e)
			{
			}
			return null;
		}

		@Override
		protected void onPostExecute(String[] result)
		{
			super.onPostExecute(result);
		}
	}
}
