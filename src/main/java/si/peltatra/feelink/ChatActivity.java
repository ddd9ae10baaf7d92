/*
 * Runs one chat screen: onCreate reads the extras, builds the views, loads the stored history,
 * binds to ChatService and registers the message receiver, in that order. Sent text goes out
 * through the service first and is stored and listed only once the service accepts it. Incoming
 * broadcasts are parsed by NewMessageReceiver and stored through the same AddMessage path.
 * onResume and onPause flip Settings.IsChatActive, clear this chat's badge count, stop the typing
 * state and mark the chat read on the server. onDestroy releases the receiver and the binding.
 */
package si.peltatra.feelink;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import si.peltatra.feelink.controls.other.TitleBar;
import si.peltatra.feelink.lib.AsyncRequest;
import si.peltatra.feelink.lib.ChatService;
import si.peltatra.feelink.lib.Database;
import si.peltatra.feelink.lib.Globals;
import si.peltatra.feelink.lib.Helper;
import si.peltatra.feelink.lib.Settings;
import si.peltatra.feelink.lib.adapters.ChatAdapter;
import si.peltatra.feelink.lib.adapters.ChatMessage;
import si.peltatra.feelink.lib.model.NearbyPerson;

/**
 * One conversation with the user in the "user_id_to" extra ("user_name" is the title). The history
 * comes from the local ChatMessages table, messages go out through the bound ChatService, and the
 * service's broadcasts bring this person's messages ("x||fromId||text|||END") and typing state
 * ("start_typing"/"stop_typing" lines that name fromId).
 */
public class ChatActivity extends AppCompatActivity implements AsyncRequest.OnAsyncRequestComplete {

	/**
	 * Request codes handed to AsyncRequest and passed back to asyncResponse; only the
	 * GET_USER_INFO reply is acted on, and the MARK_CHAT_READ reply is dropped there.
	 */
	private final int GET_USER_INFO = 0;
	private final int MARK_CHAT_READ = 1;

	/**
	 * Falls back to 0 when the "user_id_to" extra is missing.
	 */
	private int _userIdTo;
	private String _userName;
	private String _userPhoto;

	private TitleBar _titleBar;
	private ListView _listView;
	private SwipeRefreshLayout _swipeRefresh;
	private EditText _txtMessage;
	private TextView _txtTyping;

	private ArrayList<ChatMessage> _messages;
	private ChatAdapter _adapter;
	private ChatService _chatService;
	private BroadcastReceiver _receiver;
	/**
	 * The typing state last sent to the service, so SendTyping sends only on a change and not on
	 * every keystroke.
	 */
	private boolean _typingSent = false;

	/**
	 * Until onServiceConnected runs, and again after a disconnect, _chatService is null;
	 * SendClicked and SendTyping both check for that.
	 */
	private ServiceConnection _serviceConn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			if (service instanceof ChatService.LocalBinder)
				_chatService = ((ChatService.LocalBinder) service).getChatServiceInstance();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			_chatService = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);

		_userIdTo = getIntent().getIntExtra("user_id_to", 0);
		_userName = getIntent().getStringExtra("user_name");
		_userPhoto = getIntent().getStringExtra("user_photo");

		BindControls();
		LoadHistory();

		// Binding is asynchronous, so for a short time after opening, _chatService is still null
		// and a send shows the no-connection alert.
		bindService(new Intent(this, ChatService.class), _serviceConn, Context.BIND_AUTO_CREATE);

		_receiver = new NewMessageReceiver();
		// Registered here and unregistered only in onDestroy, so messages that arrive while the
		// screen is paused are still added to the list.
		registerReceiver(_receiver, new IntentFilter(ChatService.NEW_MESSAGE));
	}

	private void BindControls() {
		_titleBar = (TitleBar) findViewById(R.id.titleBarChat);
		_titleBar.setLeftButtonText("");
		_titleBar.setLeftButtonLeftDrawable(R.drawable.back_selector);
		_titleBar.setTitle(_userName);
		_titleBar.setBadgeVisible(false);
		// The profile button is shown unless the caller passes "show_profile" as false.
		if (getIntent().getBooleanExtra("show_profile", true)) {
			_titleBar.setRightButtonText(getString(R.string.chat_view_profile));
		} else {
			_titleBar.getRightButton().setVisibility(View.INVISIBLE);
		}
		_titleBar.setCustomClickListener(new TitleBar.ButtonClickedListener() {
			@Override
			public void onCustomClick(View v, int button) {
				if (button == TitleBar.BUTTON_LEFT)
					finish();
				else
					OpenProfile();
			}
		});

		_listView = (ListView) findViewById(R.id.listViewChatMessages);
		_txtTyping = (TextView) findViewById(R.id.txtChatTyping);
		// The label text is fixed here; the receiver only switches its visibility.
		_txtTyping.setText(getString(R.string.chat_typing, _userName));

		// Pulling down at the top of the list loads the earlier messages
		_swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshChat);
		_swipeRefresh.setColorSchemeResources(R.color.default_text_color);
		_swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				LoadEarlier();
			}
		});

		_txtMessage = (EditText) findViewById(R.id.txtChatMessage);
		_txtMessage.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void afterTextChanged(Editable s) {
				// Runs on every edit, but SendTyping drops repeats: typing "hi" sends one start,
				// and clearing the box sends one stop.
				SendTyping(s.length() > 0);
			}
		});
	}

	private void LoadHistory() {
		// getChatMessages gives the 20 newest, newest first
		_messages = Database.getInstance().getChatMessages(Settings.UserID, _userIdTo, Settings.UserID);
		// Reversed so the list runs oldest to newest, with the newest at the bottom.
		Collections.reverse(_messages);
		_adapter = new ChatAdapter(this, _messages);
		_listView.setAdapter(_adapter);
	}

	private void LoadEarlier() {
		if (_messages.size() > 0) {
			// Asks for messages older than the first, oldest shown entry, which depends on the
			// list being oldest-first, as LoadHistory leaves it.
			ArrayList<ChatMessage> earlier = Database.getInstance().getChatMessagesByTime(Settings.UserID, _userIdTo, Settings.UserID, _messages.get(0).get_time());
			_messages.addAll(0, earlier);
			_adapter.notifyDataSetChanged();
			// Keeps the previously top message in view: after 10 earlier messages are inserted,
			// position 10 is the entry that was at the top before.
			_listView.setSelection(earlier.size());
		}
		// The spinner is stopped even when there was nothing to load from.
		_swipeRefresh.setRefreshing(false);
	}

	public void SendClicked(View v) {
		// The text is trimmed, so a message of only spaces sends nothing.
		String text = _txtMessage.getText().toString().trim();
		if (text.length() == 0)
			return;
		if (_chatService == null) {
			Helper.AlertNoConnection(this).show();
			return;
		}

		// The message is stored and listed only when writeMSG returns true; on false the text
		// stays in the box so it can be sent again.
		if (!_chatService.writeMSG(text, Integer.toString(Settings.UserID), Integer.toString(_userIdTo))) {
			Helper.AlertNoConnection(this).show();
			return;
		}
		AddMessage(Settings.UserID, _userIdTo, text);
		// Clearing the box fires afterTextChanged with length 0, which sends the typing stop.
		_txtMessage.setText("");
	}

	private void AddMessage(int from, int to, String text) {
		long time = System.currentTimeMillis();
		// The same local clock time is used for the stored row and for the list entry built below.
		Database.getInstance().insertChatMessage(Settings.UserID, from, to, text, time, true, false);
		// The in-memory entry gets id 0, and its own-message flag is true only when the sender is
		// the signed-in user.
		_messages.add(new ChatMessage(0, from, to, time, text, from == Settings.UserID, true));
		_adapter.notifyDataSetChanged();
		// Scrolls to the newest entry, which is last.
		_listView.setSelection(_messages.size() - 1);
	}

	private void SendTyping(boolean typing) {
		// When the service is missing, _typingSent is left unchanged, so the next edit tries
		// again.
		if (_chatService == null || typing == _typingSent)
			return;
		_typingSent = typing;
		if (typing)
			_chatService.sendTypingStart(Settings.Nick, Integer.toString(Settings.UserID), Integer.toString(_userIdTo));
		else
			_chatService.sendTypingStop(Settings.Nick, Integer.toString(Settings.UserID), Integer.toString(_userIdTo));
	}

	/**
	 * OtherProfileActivity shows the person it is given, so the person is fetched first.
	 */
	private void OpenProfile() {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("user_id", Integer.toString(Settings.UserID)));
		params.add(new BasicNameValuePair("other_user_id", Integer.toString(_userIdTo)));
		// The reply comes back on the UI thread through asyncResponse with type GET_USER_INFO.
		AsyncRequest post = new AsyncRequest(this, "POST", params, GET_USER_INFO);
		post.execute(Globals.APP_URL + "?lang=en&action=get_user_info");
	}

	@Override
	public void asyncResponse(String response, int type) throws JSONException {
		if (type != GET_USER_INFO)
			return;
		if (response.equals("response_cancelled")) {
			Helper.AlertNoConnection(this).show();
			return;
		}
		// User fields sit under the key "0" and relation fields at the top level; each getString
		// or getBoolean throws JSONException on a missing key, while the optString calls fall
		// back.
		JSONObject json = new JSONObject(response);
		JSONObject personJson = json.getJSONObject("0");
		NearbyPerson person = new NearbyPerson();
		person.set_userID(_userIdTo);
		person.set_name(personJson.getString("first_name") + " " + personJson.getString("last_name"));
		person.set_nickname(personJson.getString("nickname"));
		// Falls back to the photo passed in the intent extras.
		person.set_profilePhoto(personJson.optString("profile_photo", _userPhoto));
		person.set_age(personJson.getString("age"));
		person.set_country(personJson.getString("country"));
		person.set_region(personJson.getString("region"));
		person.set_city(personJson.getString("city"));
		person.set_height(personJson.optString("height", null));
		person.set_weight(personJson.optString("weight", null));
		person.set_profilePhotoLarge(json.getString("profile_photo_path"));
		person.set_photos(json.optString("photos", null));
		// The count comes from the person's photo URLs, so it must follow set_photos.
		person.set_numOfPhotos(person.get_all_photos_urls().size());
		person.set_distance(json.getString("distance"));
		person.set_favTime(json.getString("fav_time"));
		person.set_likeTime(json.getString("like_time"));
		person.set_likeType(json.getString("like_type"));
		person.set_blockTime(json.getString("block_time"));
		person.set_Online(json.getBoolean("online"));

		Intent i = new Intent(this, OtherProfileActivity.class);
		i.putExtra("person", person);
		startActivity(i);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Settings.IsChatActive = true;
		// Resets this conversation's badge count to 0 each time the screen comes to the front.
		Database.getInstance().SetChatBadgesForUser(Settings.UserID, _userIdTo, 0);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Settings.IsChatActive = false;
		// Sends a stop only if a start was sent, so the other side stops showing the typing label
		// once this screen is left.
		SendTyping(false);

		// Messages read here are marked read on the server too (as a tap in the chat list does)
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("user_id", Integer.toString(Settings.UserID)));
		// "from" is the other user and "to" is the signed-in user, which marks the messages this
		// user received as read.
		params.add(new BasicNameValuePair("user_id_from", Integer.toString(_userIdTo)));
		params.add(new BasicNameValuePair("user_id_to", Integer.toString(Settings.UserID)));
		AsyncRequest post = new AsyncRequest(this, "POST", params, MARK_CHAT_READ);
		post.execute(Globals.APP_URL + "?lang=en&action=set_chat");
	}

	@Override
	protected void onDestroy() {
		// The receiver and the binding are released before super.onDestroy.
		unregisterReceiver(_receiver);
		unbindService(_serviceConn);
		super.onDestroy();
	}

	private class NewMessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String msg = intent.getStringExtra("message");
			if (msg == null)
				return;
			String from = Integer.toString(_userIdTo);

			// Messages end in "|||END". For example, with _userIdTo 42,
			// "x||42||hi|||ENDx||42||yo|||END" splits into "x||42||hi" and "x||42||yo".
			if (msg.contains("|||END")) {
				// Several messages may arrive in one read
				for (String part : msg.split("\\|\\|\\|END")) {
					// The limit of 3 keeps text that itself contains "||" whole in fields[2].
					String[] fields = part.split("\\|\\|", 3);
					// Messages from other chats are ignored, and a fragment with fewer than three
					// fields is skipped.
					if (fields.length == 3 && fields[1].trim().equals(from)) {
						// An arriving message hides the typing label.
						_txtTyping.setVisibility(View.GONE);
						AddMessage(_userIdTo, Settings.UserID, fields[2]);
					}
				}
			} else if (Arrays.asList(msg.split("\\|+")).contains(from)) {
				if (msg.startsWith("start_typing"))
					_txtTyping.setVisibility(View.VISIBLE);
				else if (msg.startsWith("stop_typing"))
					_txtTyping.setVisibility(View.GONE);
			}
		}
	}
}
