/*
 * Drives the chat features on the real screens against the test server and its chat relay socket.
 * Tests sign in, start ChatService from the intent the tab screen queued (StartChatService), and
 * add other users as raw sockets with Peer, whose incoming bytes a daemon thread appends to a
 * StringBuilder. Relay records are |||-separated fields written with Write; Row, OpenChatList and
 * OpenChat find chat rows by user id and wait for background replies. _service and _peers live for
 * one test and are released in StopChat, which also clears Settings.IsChatActive, a flag the
 * conversation screen sets.
 */
package si.peltatra.feelink;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import si.peltatra.feelink.controls.other.BadgeView;
import si.peltatra.feelink.controls.other.TitleBar;
import si.peltatra.feelink.lib.ChatService;
import si.peltatra.feelink.lib.ChatThread;
import si.peltatra.feelink.lib.Database;
import si.peltatra.feelink.lib.Globals;
import si.peltatra.feelink.lib.Settings;
import si.peltatra.feelink.lib.model.ChatUser;
import stubs.server.Store;
import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 10: the chat relay, the chat list, a conversation, the other person's profile, a chat picture. */
public class ChatTest extends AppTestBase {

	/**
	 * Set only by tests that start the service, so StopChat checks for null before destroying it.
	 */
	private ServiceController<ChatService> _service;
	/**
	 * Every socket a test opens, peers and relay-side accepts alike, so StopChat can close them
	 * all.
	 */
	private final List<Socket> _peers = new ArrayList<Socket>();

	@After
	public void StopChat() throws IOException {
		if (_service != null) _service.destroy();
		for (Socket s : _peers) s.close();
		// A static flag outlives the test in the same process, so it is reset here.
		Settings.IsChatActive = false;
	}

	@Test
	public void ServiceGreetsTheRelayAndMessagesCountIntoTheChatBadge() throws Exception {
		TabScreenActivity tab = SignIn("ana@example.com", "ana123");
		StartChatService();
		Store store = server.store();
		// The relay marks a user online once the service's greeting arrives; the badge is read
		// before any message, so the check does not depend on seeded counts.
		WaitFor("ana on the relay", () -> store.isOnline(store.user(1)));
		int before = Database.getInstance().getBadgesInfo(1).get_chatCnt();

		// Peer 2 greets the relay, then sends a record of type, text, sender 2 and receiver 1; the
		// service counts it into the chat badge on tab 3.
		Peer(2, new StringBuilder());
		Write(_peers.get(0), "msg|||Are you coming tonight?|||2|||1");
		WaitFor("the chat badge", () -> String.valueOf(before + 1).equals(ChatBadge(tab)));
		assertEquals("Are you coming tonight?", store.messages(1, 2).get(0).text);

		// The relay restarts on the same ports: the service notices, reconnects and greets it again
		int http = server.httpPort(), chat = server.chatPort();
		server.stop();
		// Same ports, so the service's address in Globals still points at the new relay; assigning
		// the static field makes StopServer after the test stop the new server.
		server = StubServer.start(http, chat);
		Store restarted = server.store();
		WaitFor("ana back on the relay", () -> restarted.isOnline(restarted.user(1)));
		// Written through the service's own connection; one stored message from 1 to 2 shows the
		// reconnected socket carries traffic.
		_service.get().writeMSG("I'm back", "1", "2");
		WaitFor("the message through the new connection", () -> restarted.messages(1, 2).size() == 1);
	}

	/** ChatThread, which no screen starts today, rejoins a relay that dropped it, as the service does. */
	@Test
	public void ChatThreadRejoinsARelayThatDroppedIt() throws Exception {
		// A plain server socket plays the relay so the test decides when the connection drops; the
		// 15 second accept timeout fails the test instead of hanging.
		try (ServerSocket relay = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			relay.setSoTimeout(15000);
			Globals.CHAT_PORT = relay.getLocalPort();
			// The thread only needs a host implementing OnMessageRecieved; the activity is built
			// but never created.
			ChatThread thread = new ChatThread(Robolectric.buildActivity(ThreadHost.class).get(), "1");
			thread.start();
			Socket first = relay.accept();
			assertEquals("iam|||User-android|||1|||987654321", Read(first));
			// Closing the accepted side is the drop; the thread has to connect and greet a second
			// time for the next accept to return.
			first.close();
			Socket second = relay.accept();
			_peers.add(second);
			assertEquals("iam|||User-android|||1|||987654321", Read(second));
			thread.writeMSG("I'm back", "1", "2");
			assertEquals("msg|||I'm back|||1|||2", Read(second));
			// Called before the try block closes the relay socket.
			thread.pause();
		}
	}

	/**
	 * Minimal host for ChatThread; received messages are ignored because the test checks only what
	 * the relay reads.
	 */
	public static class ThreadHost extends Activity implements ChatThread.OnMessageRecieved {
		public void messageRecieved(String received_msg) { }
	}

	@Test
	public void ServiceStartsAtOnceWhileTheRelayIsSlow() throws Exception {
		// A relay whose queue is full: a connect to it waits out its whole timeout
		ServerSocket slow = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		// With a backlog of 1 and nothing accepting, these connects fill the queue; connects that
		// time out after 300 ms are ignored, since only the full queue matters.
		for (int i = 0; i < 4; i++) {
			Socket s = new Socket();
			_peers.add(s);
			try { s.connect(slow.getLocalSocketAddress(), 300); } catch (IOException e) { }
		}
		Globals.CHAT_PORT = slow.getLocalPort();
		long start = System.currentTimeMillis();
		_service = Robolectric.buildService(ChatService.class).create();
		// Passes only if create returns in under 5 seconds while a connect to this relay would
		// keep waiting.
		assertTrue(System.currentTimeMillis() - start < 5000);
		slow.close();
	}

	@Test
	public void ChatListOrdersRowsAndOpensAndDeletesAConversation() throws Exception {
		Store store = server.store();
		store.like(1, 4, System.currentTimeMillis() / 1000 - 3600);   // Luka liked Ana before: a new match
		store.addMessage(3, 1, "Coffee later?"); // Maja (online) writes just now
		TabScreenActivity tab = SignIn("ana@example.com", "ana123");
		ChatListActivity list = OpenChatList(tab);
		ListView lv = (ListView) list.findViewById(R.id.listViewChat);
		// Rows come from get_chat in the background; all three users must be present before the
		// order is checked.
		WaitFor("the rows", () -> Row(lv, 3) >= 0 && Row(lv, 4) >= 0 && Row(lv, 6) >= 0);

		// Online first (Maja, then the older match with Luka), then the offline Jan
		assertTrue(Row(lv, 3) < Row(lv, 4) && Row(lv, 4) < Row(lv, 6));
		View luka = lv.getAdapter().getView(Row(lv, 4), null, lv);
		// The row of user 4, matched but not written to, has the new_chat_bg background; the row
		// of user 3 shows one unread message.
		assertEquals(list.getResources().getColor(R.color.new_chat_bg), ((ColorDrawable) luka.findViewById(R.id.rltMain).getBackground()).getColor());
		View maja = lv.getAdapter().getView(Row(lv, 3), null, lv);
		assertEquals("1", ((TextView) maja.findViewById(R.id.txtChatListUnread)).getText().toString());

		// A tap marks the chat read and opens the conversation
		lv.performItemClick(maja, Row(lv, 3), 0);
		// The conversation is expected on the tap itself, with id, name and photo in the extras;
		// the photo is compared by file name only, after the last slash.
		Intent open = NextStarted();
		assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(3, open.getIntExtra("user_id_to", 0));
		assertEquals("Maja", open.getStringExtra("user_name"));
		assertEquals(store.user(3).profilePhoto, open.getStringExtra("user_photo").replaceAll(".*/", ""));
		// Marking read reaches the server as set_chat, seen when the first stored message between
		// users 1 and 3 has its read flag.
		WaitFor("set_chat", () -> store.messages(1, 3).get(0).read);

		// A long press, Delete and Yes drop the conversation here and on the server
		Database.getInstance().insertChatMessage(1, 6, 1, "Hi Ana!", 1000, true, false);
		// The long-click listener is called directly with the row's position; it opens a popup
		// menu whose Delete item ClickMenuItem finds in its own window.
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getAdapter().getView(Row(lv, 6), null, lv), Row(lv, 6), 0);
		ClickMenuItem(R.id.action_delete);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// get_chat is asked of the store directly; its reply no longer listing user 6 shows
		// delete_chat reached the server.
		WaitFor("delete_chat", () -> !store.handle("get_chat", Map.of("user_id", "1")).contains("\"user_id\":6"));
		WaitFor("the list without Jan", () -> Row(lv, 6) < 0 && Row(lv, 3) >= 0);
		assertTrue(Database.getInstance().getChatMessages(1, 6, 1).isEmpty());
		for (ChatUser cu : Database.getInstance().getChatListItems()) assertTrue(cu.get_userID() != 6);

		// A new message and a pull refresh the list
		store.addMessage(5, 1, "Party tonight?");
		// The NEW_MESSAGE broadcast, in the service's ||-separated form ending in |||END, makes
		// the list reload and bring user 5's chat from the store.
		App().sendBroadcast(new Intent(ChatService.NEW_MESSAGE).putExtra("message", "msg||5||Party tonight?|||END"));
		WaitFor("nina's chat", () -> Row(lv, 5) >= 0);
		store.addMessage(8, 1, "Hi");
		// Pull runs the refresh listener directly; the reload picks up user 8's new message.
		Pull(list.findViewById(R.id.swipeRefresh));
		WaitFor("tim's chat", () -> Row(lv, 8) >= 0);
	}

	@Test
	public void DeleteTakesThePressedChatThoughTheListReloadsMeanwhile() throws Exception {
		Store store = server.store();
		store.addMessage(6, 1, "Hi Ana!");        // Jan, offline
		store.addMessage(3, 1, "Coffee later?");  // Maja, online
		TabScreenActivity tab = SignIn("ana@example.com", "ana123");
		ListView lv = (ListView) OpenChatList(tab).findViewById(R.id.listViewChat);
		// Starting order: online user 3 at row 0, offline user 6 at row 1; the long press targets
		// row 1.
		WaitFor("the rows", () -> Row(lv, 3) == 0 && Row(lv, 6) == 1);
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getAdapter().getView(1, null, lv), 1, 0);
		ClickMenuItem(R.id.action_delete);

		// Sara (online) writes while the question is open, and her row comes first
		store.addMessage(7, 1, "Dancing?");
		App().sendBroadcast(new Intent(ChatService.NEW_MESSAGE).putExtra("message", "msg||7||Dancing?|||END"));
		// The reload puts user 7 at row 0 and pushes user 6 to row 2, so Yes must still delete
		// user 6 and not user 3, who now sits at the pressed row 1.
		WaitFor("sara's chat", () -> Row(lv, 7) == 0 && Row(lv, 6) == 2);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		WaitFor("delete_chat", () -> !store.handle("get_chat", Map.of("user_id", "1")).contains("\"user_id\":6"));
		assertTrue(store.handle("get_chat", Map.of("user_id", "1")).contains("\"user_id\":3"));
	}

	@Test
	public void TheLastChatDeletedStillOpensFromItsRowTillTheServerAnswers() throws Exception {
		TabScreenActivity tab = SignIn("ana@example.com", "ana123");
		ListView lv = (ListView) OpenChatList(tab).findViewById(R.id.listViewChat);
		// With no seeded messages, user 6's chat is the only row.
		WaitFor("jan's row alone", () -> Row(lv, 6) == 0 && lv.getAdapter().getCount() == 1);
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getAdapter().getView(0, null, lv), 0, 0);
		ClickMenuItem(R.id.action_delete);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// One idle pass starts the delete without waiting for the server's answer, so the row is
		// still there to tap and opens user 6's conversation.
		shadowOf(Looper.getMainLooper()).idle();
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		assertEquals(6, NextStarted().getIntExtra("user_id_to", 0));
	}

	@Test
	public void TwoUsersExchangeMessagesInAConversation() throws Exception {
		server.store().addMessage(2, 1, "Hi Ana, Marko here");
		TabScreenActivity tab = SignIn("ana@example.com", "ana123");
		// After sign-in, because StartChatService takes the service intent the tab screen queued.
		StartChatService();
		StringBuilder marko = new StringBuilder();
		Peer(2, marko);
		ChatActivity chat = OpenChat(tab, 2);
		// The conversation screen sets this flag while it is open.
		assertTrue(Settings.IsChatActive);

		// Ana types and sends
		EditText text = (EditText) chat.findViewById(R.id.txtChatMessage);
		text.setText("Hello Marko");
		// Setting the text alone sends start_typing to the peer, before anything is sent.
		WaitFor("ana typing at marko", () -> marko.toString().contains("start_typing||1||"));
		chat.SendClicked(null);
		WaitFor("the message at marko", () -> marko.toString().contains("msg||1||Hello Marko|||END"));
		// Index 1 because the seeded message from user 2 is stored first; the text box is cleared
		// after sending.
		assertEquals("Hello Marko", server.store().messages(1, 2).get(1).text);
		assertEquals("", text.getText().toString());

		// Marko types and answers
		TextView typing = (TextView) chat.findViewById(R.id.txtChatTyping);
		// A typing record shows the typing row, and the message that follows hides it again.
		Write(_peers.get(0), "start_typing|||Marko|||2|||1");
		WaitFor("the typing row", () -> typing.getVisibility() == View.VISIBLE);
		Write(_peers.get(0), "msg|||Fine, thanks|||2|||1");
		ListView lv = (ListView) chat.findViewById(R.id.listViewChatMessages);
		WaitFor("marko's answer", () -> lv.getAdapter().getCount() == 2);
		assertEquals(View.GONE, typing.getVisibility());
		// Texts reads the database list back to front, so the string lists the oldest first.
		assertEquals("[Hello Marko, Fine, thanks]", Texts(Database.getInstance().getChatMessages(1, 2, 1)));
		// Messages that arrive while the conversation is open leave no unread count from user 2.
		assertEquals(0, ChatCount(1, 2));

		// The empty message is not sent
		chat.SendClicked(null);
		// With the box empty, the store still holds three messages: the seeded one, the sent one
		// and the answer.
		assertEquals(3, server.store().messages(1, 2).size());
	}

	@Test
	public void ConversationShowsThe20NewestAndEarlierOnPull() throws Exception {
		server.store().addMessage(2, 1, "Hi Ana, Marko here");
		TabScreenActivity tab = SignIn("ana@example.com", "ana123");
		StartChatService();
		// 25 local messages m1 to m25, timestamps 1000 ms apart, odd i from one side and even i
		// from the other.
		for (int i = 1; i <= 25; i++) Database.getInstance().insertChatMessage(1, i % 2 == 0 ? 1 : 2, i % 2 == 0 ? 2 : 1, "m" + i, 1000L * i, true, false);
		ChatActivity chat = OpenChat(tab, 2);
		ListView lv = (ListView) chat.findViewById(R.id.listViewChatMessages);
		// Only the newest 20 show, so the first row is m6 (25 − 20 + 1) and the last is m25.
		assertEquals(20, lv.getAdapter().getCount());
		assertEquals("m6", Message(lv, 0));
		assertEquals("m25", Message(lv, 19));

		// A pull loads the five earlier messages, putting m1 at the top.
		Pull(chat.findViewById(R.id.swipeRefreshChat));
		assertEquals(25, lv.getAdapter().getCount());
		assertEquals("m1", Message(lv, 0));
	}

	@Test
	public void OtherProfileShowsThePersonAndActsOnIt() throws Exception {
		Store store = server.store();
		store.addMessage(2, 1, "Hi Ana, Marko here");
		// An answer under the details key id-3, which the details tab shows as House,Techno.
		store.user(2).details.put("id-3", "Techno,House");
		TabScreenActivity tab = SignIn("ana@example.com", "ana123");
		StartChatService();
		ChatActivity chat = OpenChat(tab, 2);
		((TitleBar) chat.findViewById(R.id.titleBarChat)).getRightButton().performClick();
		OtherProfileActivity profile = WaitForScreen(OtherProfileActivity.class);

		// Opening the profile records a view visit from 1 to 2 in the store under the key 1>2.
		WaitFor("send_push view", () -> store.visits.containsKey("1>2"));
		TextView description = (TextView) profile.findViewById(R.id.txtOtherDescription);
		WaitFor("get_user_info", () -> "Weekend DJ.".equals(description.getText().toString()));
		assertEquals("Ljubljana, Osrednjeslovenska", ((TextView) profile.findViewById(R.id.lblOtherProfileLocation)).getText().toString());
		assertEquals("1", ((TextView) profile.findViewById(R.id.txtPhotosOdd)).getText().toString());

		// The details tab: the answers under their questions
		profile.findViewById(R.id.btnDetails).performClick();
		ViewGroup details = (ViewGroup) profile.findViewById(R.id.rltDetails);
		assertEquals(View.VISIBLE, details.getVisibility());
		assertEquals(View.GONE, profile.findViewById(R.id.rltBasic).getVisibility());
		WaitFor("the answers", () -> AllTexts(details).contains("Gin tonic"));
		// Visible texts include the section title, questions and answers, with the seeded
		// Techno,House answer shown as House,Techno.
		assertTrue(AllTexts(details).containsAll(List.of("APPEARANCE", "Eye colour", "Blue", "Music", "House,Techno", "Non-smoker")));

		// Follow, like and block, each told to the quick view
		profile.onFavClick(null);
		// Favourite and like act at once; block asks first, so its Yes is pressed before waiting
		// on the store.
		profile.onLikeClick(null);
		profile.onBlockClick(null);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		WaitFor("fav, like, block", () -> store.favs.containsKey("1>2") && store.likes.containsKey("1>2") && store.blocked(1, 2));
		// Each action broadcasts refreshQuickView with its type; they must come in the order the
		// actions were done.
		List<String> told = new ArrayList<String>();
		for (Intent i : shadowOf(App()).getBroadcastIntents())
			if ("refreshQuickView".equals(i.getStringExtra("action"))) told.add(i.getStringExtra("type"));
		assertEquals(List.of("favourite", "like", "block"), told);

		// The photo opens that person's gallery, and a photo there the zoom
		profile.findViewById(R.id.imgOverlay).performClick();
		// peek, not next, so WaitForScreen can still take the same intent from the queue.
		Intent galleryIntent = shadowOf(App()).peekNextStartedActivity();
		assertFalse(galleryIntent.getBooleanExtra("is_mine", true));
		assertEquals(2, galleryIntent.getIntExtra("UserID", 0));
		GalleryActivity gallery = WaitForScreen(GalleryActivity.class);
		android.widget.GridView grid = (android.widget.GridView) gallery.findViewById(R.id.gridGallery);
		WaitFor("marko's photos", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
		grid.performItemClick(null, 0, 0);
		Intent zoom = NextStarted();
		assertEquals(ImageZoomActivity.class.getName(), zoom.getComponent().getClassName());
		// The zoom screen receives the photo URLs as a string array; user 2 has one photo.
		assertEquals(List.of(server.baseUrl() + "/images/u2_1.jpg"), List.of(zoom.getStringArrayExtra("bitmaps")));
		ImageZoomActivity photos = Robolectric.buildActivity(ImageZoomActivity.class, zoom).setup().get();
		assertEquals(1, ((android.support.v4.view.ViewPager) photos.findViewById(R.id.pagerImageZoom)).getAdapter().getCount());
	}

	@Test
	public void APictureInAChatOpensZoomable() throws Exception {
		String url = server.baseUrl() + "/images/party.jpg";
		server.store().addMessage(2, 1, "Look");
		TabScreenActivity tab = SignIn("ana@example.com", "ana123");
		StartChatService();
		Peer(2, new StringBuilder());
		ChatActivity chat = OpenChat(tab, 2);
		// A message whose text is an image URL becomes a picture row.
		Write(_peers.get(0), "msg|||" + url + "|||2|||1");
		ListView lv = (ListView) chat.findViewById(R.id.listViewChatMessages);
		WaitFor("the picture message", () -> lv.getAdapter().getCount() == 1);
		View row = lv.getAdapter().getView(0, null, lv);
		ImageView picture = (ImageView) row.findViewById(R.id.chatImage);
		// Waiting for the click listener means the tap goes to a row that is ready for it.
		WaitFor("the picture", () -> picture.hasOnClickListeners());
		picture.performClick();
		Intent open = NextStarted();
		assertEquals(url, open.getStringExtra("bitmap"));

		// A row of the picture used again for a message with a plain link shows that text
		Write(_peers.get(0), "msg|||See http://example.com/page|||2|||1");
		WaitFor("the link message", () -> lv.getAdapter().getCount() == 2);
		// The picture row passed as convert view is reused; its text must come back and its image
		// area hide, so no picture is left over.
		View linkRow = lv.getAdapter().getView(1, row, lv);
		assertEquals(View.VISIBLE, linkRow.findViewById(R.id.chatMessageText).getVisibility());
		assertEquals(View.GONE, linkRow.findViewById(R.id.rltImg).getVisibility());

		ImageZoomChatActivity zoom = Robolectric.buildActivity(ImageZoomChatActivity.class, open).setup().get();
		ImageView image = (ImageView) zoom.findViewById(R.id.imgZoomChat);
		WaitFor("the picture shown", () -> image.getDrawable() != null);
		// Two taps 150 ms apart form a double tap, after which the image uses MATRIX scaling.
		Tap(image, 0);
		Tap(image, 150);
		assertEquals(ImageView.ScaleType.MATRIX, image.getScaleType());
	}

	@Test
	public void AnAudioRowTappedWhileAnotherPreparesPlaysAlone() throws Exception {
		server.store().addMessage(2, 1, "Listen");
		String a = server.baseUrl() + "/a.mp3", b = server.baseUrl() + "/b.mp3";
		// Both sources last 3000 ms; the first prepares in 100 ms and the second in 500 ms.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(a), new ShadowMediaPlayer.MediaInfo(3000, 100));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(b), new ShadowMediaPlayer.MediaInfo(3000, 500));
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Each player the app creates is recorded in creation order.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT); // as a device: a wrong call throws
			players.add(player);
		});
		TabScreenActivity tab = SignIn("ana@example.com", "ana123");
		Database.getInstance().insertChatMessage(1, 2, 1, a, 1000, true, false);
		Database.getInstance().insertChatMessage(1, 2, 1, b, 2000, true, false);
		ChatActivity chat = OpenChat(tab, 2);
		ListView lv = (ListView) chat.findViewById(R.id.listViewChatMessages);
		lv.getAdapter().getView(0, null, lv).findViewById(R.id.linearPlayer).performClick();
		// The second row is tapped before one second of idle lets either prepare; the first player
		// must end and only the second play.
		lv.getAdapter().getView(1, null, lv).findViewById(R.id.linearPlayer).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
		assertTrue(players.get(1).isPlaying());
	}

	// ------------------------------------------------------------------ helpers

	private static Application App() {
		return RuntimeEnvironment.getApplication();
	}

	/** Creates the ChatService TabScreenActivity started, as the system would, and hands its binder to bindService. */
	private void StartChatService() {
		// Taking the queued intent both checks that the tab screen started the service and gives
		// the intent to create it from.
		Intent started = shadowOf(App()).getNextStartedService();
		assertEquals(ChatService.class.getName(), started.getComponent().getClassName());
		_service = Robolectric.buildService(ChatService.class, started).create();
		// The service's own binder is registered for bindService calls on that component, so the
		// screens bind to this instance.
		shadowOf(App()).setComponentNameAndServiceForBindService(new ComponentName(App(), ChatService.class), _service.get().onBind(started));
	}

	/** Another user on the relay: a raw socket that greets it; what the relay forwards is appended to `received`. */
	private void Peer(int uid, StringBuilder received) throws IOException {
		// Connects to the relay port the server reports, then greets with the given user id and a
		// device name built from it.
		Socket s = new Socket("127.0.0.1", server.chatPort());
		_peers.add(s);
		Write(s, "iam|||peer|||" + uid + "|||device" + uid);
		Thread t = new Thread(() -> {
			try {
				InputStream in = s.getInputStream();
				byte[] buf = new byte[4096];
				// Reads until the socket closes or fails; each append locks the builder.
				for (int n; (n = in.read(buf)) > 0; ) synchronized (received) { received.append(new String(buf, 0, n, StandardCharsets.UTF_8)); }
			} catch (IOException e) {
				// closed
			}
		});
		// Daemon, so a reader blocked on its socket never keeps the test process alive.
		t.setDaemon(true);
		t.start();
		WaitFor("the peer on the relay", () -> server.store().isOnline(server.store().user(uid)));
	}

	private static void Write(Socket s, String record) throws IOException {
		s.getOutputStream().write(record.getBytes(StandardCharsets.UTF_8));
		s.getOutputStream().flush();
		// The 200 ms pause spaces records out in time, so the reader on the other end is less
		// likely to get two writes in one read.
		try { Thread.sleep(200); } catch (InterruptedException e) { throw new RuntimeException(e); }
	}

	private static String Read(Socket s) throws IOException {
		// The 15 second timeout fails the read instead of hanging; a closed stream gives -1, which
		// Math.max turns into an empty string.
		s.setSoTimeout(15000);
		byte[] buf = new byte[4096];
		int n = s.getInputStream().read(buf);
		return new String(buf, 0, Math.max(n, 0), StandardCharsets.UTF_8);
	}

	private static String ChatBadge(TabScreenActivity tab) {
		List<View> found = new ArrayList<View>();
		Find(tab.getTabHost().getTabWidget().getChildTabViewAt(3), BadgeView.class, found);
		// Null when tab 3 has no badge or it is hidden, otherwise the badge's text.
		return found.isEmpty() || found.get(0).getVisibility() != View.VISIBLE ? null : ((TextView) found.get(0)).getText().toString();
	}

	private static int ChatCount(int uid, int from) {
		// Reads the unread count straight from the ChatBadges table; no row counts as 0.
		android.database.Cursor c = Database.getInstance().getWritableDatabase().rawQuery("SELECT chat_count FROM ChatBadges WHERE user_id = ? AND user_id_from = ?",
				new String[] { String.valueOf(uid), String.valueOf(from) });
		return c.moveToFirst() ? c.getInt(0) : 0;
	}

	private static ChatListActivity OpenChatList(TabScreenActivity tab) {
		// Tab 3 holds the chat list.
		tab.getTabHost().setCurrentTab(3);
		ChatListActivity list = (ChatListActivity) tab.getCurrentActivity();
		ListView lv = (ListView) list.findViewById(R.id.listViewChat);
		WaitFor("get_chat", () -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0);
		return list;
	}

	/** Opens the conversation with this user from the chat list, as a tap there does. */
	private static ChatActivity OpenChat(TabScreenActivity tab, int uid) {
		ChatListActivity list = OpenChatList(tab);
		ListView lv = (ListView) list.findViewById(R.id.listViewChat);
		WaitFor("the row", () -> Row(lv, uid) >= 0);
		// The position comes from Row, since row order changes with online status and new
		// messages.
		lv.performItemClick(null, Row(lv, uid), 0);
		return WaitForScreen(ChatActivity.class);
	}

	/**
	 * -1 when the user has no row, which the waits treat as not yet loaded or deleted.
	 */
	private static int Row(ListView lv, int uid) {
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (((ChatUser) lv.getAdapter().getItem(i)).get_userID() == uid) return i;
		return -1;
	}

	private static String Message(ListView lv, int i) {
		return ((si.peltatra.feelink.lib.adapters.ChatMessage) lv.getAdapter().getItem(i)).getMessage();
	}

	private static String Texts(List<si.peltatra.feelink.lib.adapters.ChatMessage> messages) {
		List<String> out = new ArrayList<String>();
		// Walks the list back to front, so a newest-first list comes out oldest first.
		for (int i = messages.size() - 1; i >= 0; i--) out.add(messages.get(i).getMessage());
		return out.toString();
	}

	/** Clicks the item of the shown popup menu (the support PopupMenu's list in its own window). */
	private static void ClickMenuItem(int id) {
		List<View> lists = new ArrayList<View>();
		// The popup shows its items in a separate window, so every window's views are searched for
		// a list holding a MenuItem with this id.
		for (View root : ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(App().getSystemService(android.content.Context.WINDOW_SERVICE))).getViews())
			Find(root, ListView.class, lists);
		for (View v : lists) {
			ListView popup = (ListView) v;
			for (int i = 0; i < popup.getAdapter().getCount(); i++) {
				Object item = popup.getAdapter().getItem(i);
				if (item instanceof android.view.MenuItem && ((android.view.MenuItem) item).getItemId() == id) {
					popup.performItemClick(null, i, 0);
					return;
				}
			}
		}
		// Fails the test when no shown popup has the item.
		throw new AssertionError("no popup menu item " + id);
	}

	private static void Find(View v, Class<?> cls, List<View> out) {
		// Depth-first, so matches come in layout order; the root itself can match.
		if (cls.isInstance(v)) out.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) Find(((ViewGroup) v).getChildAt(i), cls, out);
	}

	private static List<String> AllTexts(View v) {
		List<View> views = new ArrayList<View>();
		Find(v, TextView.class, views);
		List<String> out = new ArrayList<String>();
		// Hidden text views are skipped, so only what is on screen is compared.
		for (View t : views) if (t.getVisibility() == View.VISIBLE) out.add(((TextView) t).getText().toString());
		return out;
	}

	/** A pull on the swipe-refresh layout: its refresh listener runs. */
	static void Pull(View swipeRefresh) throws Exception {
		// The listener is read by reflection from the mListener field and called directly,
		// skipping the gesture and the spinner.
		java.lang.reflect.Field listener = android.support.v4.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) listener.get(swipeRefresh)).onRefresh();
	}

	private static void Tap(View v, long at) {
		// Both events are offset by the same amount, so calls with offsets 0 and 150 give two
		// down-up pairs 150 ms apart.
		long t = SystemClock.uptimeMillis() + at;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
	}
}
