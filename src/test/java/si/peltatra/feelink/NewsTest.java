/*
 * Robolectric tests for the news tab, the Facebook friends list, the organize-party and
 * propose-nightclub forms with their checks, a refresh whose reply cannot be parsed, and the local
 * users screen. News tests sign in, then OpenNews selects tab 4 once Settings.AllEvents has loaded
 * and waits for the list to fill. Items, Index and Message read rows straight from the adapter.
 * Form tests fill fields with FillOrganize or FillClub, submit with Send, and check the request
 * through server.store().records(name). Tests that edit the store do so in synchronized blocks,
 * because the stub server reads the same objects.
 */
package si.peltatra.feelink;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import si.peltatra.feelink.controls.other.TitleBar;
import si.peltatra.feelink.lib.Database;
import si.peltatra.feelink.lib.Settings;
import si.peltatra.feelink.lib.model.Event;
import si.peltatra.feelink.lib.model.NearbyPerson;
import si.peltatra.feelink.lib.model.User;
import stubs.server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 12: news, the Facebook friends list, organizing a party, proposing a nightclub, the local users screen. */
public class NewsTest extends AppTestBase {

	@Test
	public void NewsListsItemsNewestFirstAndOpensThem() throws Exception {
		Store store = server.store();
		// Creates a photo-change news item for user 3 in the stub store before the app signs in.
		store.handle("set_profile_photo", Map.of("user_id", "3", "photo", "u3_2.jpg"));
		store.photoNews.get(store.photoNews.size() - 1).time -= 60; // a minute ago, so the later upload is the newest whatever the test's speed
		TabScreenActivity tab = SignIn("ana@example.com", "ana123");
		ListView lv = OpenNews(tab);

		List<NearbyPerson> items = Items(lv);
		// Each adjacent pair must have non-increasing time, which proves the list is sorted newest
		// first.
		for (int i = 1; i < items.size(); i++) assertTrue(items.get(i - 1).get_time() >= items.get(i).get_time());
		assertEquals("Maja changed the profile photo", Message(lv, 0));
		// A news item's type is held in get_profilePhotoLarge, and Index matches it together with
		// the user or club id.
		int attend = Index(items, "attend", 4), club = Index(items, "club", 1);
		assertTrue(Message(lv, attend).contains("Friday Fever at Club Orbita"));
		assertEquals("A club has a new event", Message(lv, club));

		// An attendance opens its event, a club its first event, a photo change the quick view of that user
		lv.performItemClick(null, attend, 0);
		// The attendance item carries event 1 to the event screen as the serialized
		// "selectedEvent" extra.
		assertEquals(Integer.valueOf(1), ((Event) NextStarted().getSerializableExtra("selectedEvent")).getEventID());
		lv.performItemClick(null, club, 0);
		// A club item opens the club's first event, looked up through
		// Settings.getFirstClubEvent(1).
		assertEquals(Settings.getFirstClubEvent(1).getEventID(), ((Event) NextStarted().getSerializableExtra("selectedEvent")).getEventID());
		lv.performItemClick(null, 0, 0);
		Intent quick = NextStarted();
		assertEquals(NewQuickActivity.class.getName(), quick.getComponent().getClassName());
		// The quick view receives a list of people, and the first one is user 3, whose photo
		// changed.
		assertEquals(3, ((ArrayList<NearbyPerson>) quick.getSerializableExtra("personList")).get(0).get_userID());

		// A pull brings the newer news
		store.handle("upload_photo", Map.of("user_id", "5", "photo", "AAAA"));
		// Pull fires the swipe-refresh listener, so the list reloads without a touch gesture.
		ChatTest.Pull(tab.getCurrentActivity().findViewById(R.id.swipeRefresh));
		WaitFor("nina's photo", () -> Message(lv, 0).equals("Nina uploaded a new photo"));
	}

	@Test
	public void FacebookFriendsWithoutASessionShowTheEmptyList() throws Exception {
		server.store().user(1).facebookId = "fb-ana";   // linked on another device; no session here
		TabScreenActivity tab = SignIn("ana@example.com", "ana123");
		ListView lv = OpenNews(tab);
		lv.performItemClick(null, Index(Items(lv), "fb_users", 1), 0);
		FriendListActivity friends = WaitForScreen(FriendListActivity.class);
		// Without a session no friend ids are gathered, so the extra is an empty string and the
		// empty view is shown.
		assertEquals("", friends.getIntent().getStringExtra("fb_ids"));
		WaitFor("the empty list", () -> friends.findViewById(R.id.layFriendListEmpty).getVisibility() == android.view.View.VISIBLE);
	}

	@Test
	public void OrganizeAPartySendsTheFormAndTellsTheAnswer() throws Exception {
		TabScreenActivity tab = SignIn("ana@example.com", "ana123");
		tab.menu.findViewById(R.id.menuOrganize).performClick();
		OrganizeActivity org = WaitForScreen(OrganizeActivity.class);
		FillOrganize(org, "Birthday bash", "ana@example.com", "041123456");
		Send(org, R.id.titleBarOrganize);
		WaitFor("organize_party", () -> server.store().records("organize_party").size() == 1);
		Map<String, String> sent = server.store().records("organize_party").get(0);
		// The picker set month index 5, so June, and the date goes out unpadded as 20/6/2027;
		// user_id 1 is Ana.
		assertEquals("Birthday bash|ana@example.com|041123456|20/6/2027|1", sent.get("name") + "|" + sent.get("email") + "|"
				+ sent.get("phone") + "|" + sent.get("date") + "|" + sent.get("user_id"));
		// FillOrganize picks index 1 in the kinds list and index 0 in the cities list, so the sent
		// values are those entries of the resource arrays.
		assertEquals(org.getResources().getStringArray(R.array.organize_kinds)[1], sent.get("kind"));
		assertEquals(org.getResources().getStringArray(R.array.organize_cities)[0], sent.get("city"));
		WaitFor("the success dialog", () -> DialogMessage().equals(org.getString(R.string.club_request_success)));
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirming the success dialog finishes the form.
		WaitFor("back to the menu", org::isFinishing);

		// Anything but 1 (here no server) tells the error
		OrganizeActivity again = Robolectric.buildActivity(OrganizeActivity.class).setup().get();
		FillOrganize(again, "Birthday bash", "ana@example.com", "041123456");
		// With the server stopped the request fails, and the form shows its error dialog instead
		// of the success one.
		server.stop();
		Send(again, R.id.titleBarOrganize);
		WaitFor("the error dialog", () -> DialogMessage().equals(again.getString(R.string.club_request_error)));
	}

	@Test
	public void ProposeANightclubSendsTheFormAndClearsIt() throws Exception {
		TabScreenActivity tab = SignIn("ana@example.com", "ana123");
		tab.menu.findViewById(R.id.menuUploadNightclub).performClick();
		UploadNightclubActivity club = WaitForScreen(UploadNightclubActivity.class);
		Dialog notice = ShadowDialog.getLatestDialog();
		// Opening the nightclub form shows an explanatory notice first, and it has to be dismissed
		// before typing.
		assertTrue(notice.isShowing() && DialogMessage().equals(club.getString(R.string.club_ul_msg)));
		((android.support.v7.app.AlertDialog) notice).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		FillClub(club, "Club Nova", "Slovenska 1", "Petra", "Zupan", "petra@example.com", "041555666");
		Send(club, R.id.titleBarUploadNightclub);
		WaitFor("register_club", () -> server.store().records("register_club").size() == 1);
		Map<String, String> sent = server.store().records("register_club").get(0);
		assertEquals("Club Nova|Slovenska 1|Petra|Zupan|petra@example.com|041555666", sent.get("club_name") + "|" + sent.get("club_address")
				+ "|" + sent.get("club_contact_name") + "|" + sent.get("club_contact_lastname") + "|" + sent.get("club_contact_email")
				+ "|" + sent.get("club_contact_phone"));
		WaitFor("the success dialog", () -> DialogMessage().equals(club.getString(R.string.club_request_success)));
		// After success the form empties its fields, the first one and the last one included.
		assertEquals("", ((EditText) club.findViewById(R.id.edit_club_name)).getText().toString());
		assertEquals("", ((EditText) club.findViewById(R.id.edit_club_contact_phone)).getText().toString());
	}

	@Test
	public void TheTwoFormsCheckLengthsEmailAndPhone() throws Exception {
		TabScreenActivity tab = SignIn("ana@example.com", "ana123");
		tab.menu.findViewById(R.id.menuOrganize).performClick();
		OrganizeActivity org = WaitForScreen(OrganizeActivity.class);
		FillOrganize(org, "Bash", "ana@example.com", "041123456");            // a name under 5 characters
		Send(org, R.id.titleBarOrganize);
		// A name that is too short is reported with the same message as an empty field.
		assertEquals(org.getString(R.string.message_empty_fields), DialogMessage());
		FillOrganize(org, "Birthday bash", "ana@example", "041123456");
		Send(org, R.id.titleBarOrganize);
		assertEquals(org.getString(R.string.enter_valid_email), DialogMessage());
		FillOrganize(org, "Birthday bash", "ana@example.com", "ana"); // not a number
		Send(org, R.id.titleBarOrganize);
		assertEquals(org.getString(R.string.enter_valid_num), DialogMessage());

		tab.menu.findViewById(R.id.menuUploadNightclub).performClick();
		UploadNightclubActivity club = WaitForScreen(UploadNightclubActivity.class);
		FillClub(club, "Club Nova", "Sl", "Petra", "Zupan", "petra@example.com", "041555666"); // an address under 3
		Send(club, R.id.titleBarUploadNightclub);
		assertEquals(club.getString(R.string.message_empty_fields), DialogMessage());
		FillClub(club, "Club Nova", "Slovenska 1", "Petra", "Zupan", "petra.example.com", "041555666");
		Send(club, R.id.titleBarUploadNightclub);
		assertEquals(club.getString(R.string.enter_valid_email), DialogMessage());
		FillClub(club, "Club Nova", "Slovenska 1", "Petra", "Zupan", "petra@example.com", "Petra");
		Send(club, R.id.titleBarUploadNightclub);
		assertEquals(club.getString(R.string.enter_valid_num), DialogMessage());

		// None of the six rejected forms reached the server.
		assertTrue(server.store().records("organize_party").isEmpty() && server.store().records("register_club").isEmpty());
	}

	@Test
	public void TheFormsTakeANumberWithItsCountryCode() throws Exception {
		TabScreenActivity tab = SignIn("ana@example.com", "ana123");
		tab.menu.findViewById(R.id.menuOrganize).performClick();
		OrganizeActivity org = WaitForScreen(OrganizeActivity.class);
		// A leading plus and spaces are accepted and sent unchanged.
		FillOrganize(org, "Birthday bash", "ana@example.com", "+386 41 123 456");
		Send(org, R.id.titleBarOrganize);
		WaitFor("organize_party", () -> server.store().records("organize_party").size() == 1);
		assertEquals("+386 41 123 456", server.store().records("organize_party").get(0).get("phone"));

		tab.menu.findViewById(R.id.menuUploadNightclub).performClick();
		UploadNightclubActivity club = WaitForScreen(UploadNightclubActivity.class);
		FillClub(club, "Club Nova", "Slovenska 1", "Petra", "Zupan", "petra@example.com", "0038641555666");
		Send(club, R.id.titleBarUploadNightclub);
		WaitFor("register_club", () -> server.store().records("register_club").size() == 1);
		assertEquals("0038641555666", server.store().records("register_club").get(0).get("club_contact_phone"));
	}

	@Test
	public void ARefreshThatFailsToParseKeepsTheList() throws Exception {
		TabScreenActivity tab = SignIn("ana@example.com", "ana123");
		ListView lv = OpenNews(tab);
		String first = Message(lv, 0);
		Store store = server.store();
		Store.User ana;
		synchronized (store) { ana = store.users.remove(1); } // the server answers "" for an unknown user
		// The adapter's backing list is private, so reflection reads it to see when the refresh
		// has emptied it.
		Field list = NewsActivity.class.getDeclaredField("_listNewsUsers");
		list.setAccessible(true);
		ChatTest.Pull(tab.getCurrentActivity().findViewById(R.id.swipeRefresh));
		// The list is empty once the reply for the removed user has been handled.
		WaitFor("the empty reply", () -> {
			try { return ((List<?>) list.get(tab.getCurrentActivity())).isEmpty(); } catch (IllegalAccessException e) { throw new RuntimeException(e); }
		});
		// Ana is put back so the rest of the test, and the store shared with other tests, see her
		// again.
		synchronized (store) { store.users.put(1, ana); }
		// The visible first row is unchanged, so the failed parse did not replace the shown items.
		assertEquals(first, Message(lv, 0));
	}

	@Test
	public void LocalUsersScreenAddsListsAndDeletesNames() {
		// FirstScreen saves the typed name as a local user, and OpenNew starts EditRecod, whose
		// intent NextStarted returns.
		FirstScreen first = Robolectric.buildActivity(FirstScreen.class).setup().get();
		((EditText) first.findViewById(R.id.txtName)).setText("Tina");
		first.btnOKClicked(null);
		first.OpenNew(null);
		EditRecod users = Robolectric.buildActivity(EditRecod.class, NextStarted()).setup().get();
		ListView lv = (ListView) users.findViewById(R.id.listUsers);
		// The new name is the last row, so its index equals the count before deletion minus one.
		int tina = lv.getAdapter().getCount() - 1;
		assertEquals("Tina", ((User) lv.getAdapter().getItem(tina)).getUsername());
		// Tapping a row deletes that user from the Database and from the list.
		lv.performItemClick(null, tina, 0);
		for (User u : Database.getInstance().getAllUsers()) assertTrue(!u.getUsername().equals("Tina"));
		// The count is now one lower, so it equals Tina's old index.
		assertEquals(tina, lv.getAdapter().getCount());
	}

	// ------------------------------------------------------------------ helpers

	private static ListView OpenNews(TabScreenActivity tab) {
		// The events must be in Settings before the news tab opens, and tab 4 is the news tab.
		WaitFor("the events", () -> Settings.AllEvents != null);
		tab.getTabHost().setCurrentTab(4);
		ListView lv = (ListView) tab.getCurrentActivity().findViewById(R.id.listViewNews);
		WaitFor("get_news", () -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0);
		return lv;
	}

	private static List<NearbyPerson> Items(ListView lv) {
		List<NearbyPerson> out = new ArrayList<NearbyPerson>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) out.add((NearbyPerson) lv.getAdapter().getItem(i));
		return out;
	}

	/** The first item of this type about this user (or club). */
	private static int Index(List<NearbyPerson> items, String type, int id) {
		for (int i = 0; i < items.size(); i++)
			if (items.get(i).get_profilePhotoLarge().equals(type) && items.get(i).get_userID() == id) return i;
		// Fails the test with the missing type and id instead of returning -1.
		throw new AssertionError("no " + type + " item for " + id);
	}

	private static String Message(ListView lv, int i) {
		// Builds a fresh row view for position i and reads its message text.
		return ((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.txtNewsListMessage)).getText().toString();
	}

	/** The form: name, e-mail and phone typed; the second kind and the first city picked from their lists; 20/6/2027 from the picker. */
	private static void FillOrganize(OrganizeActivity org, String name, String email, String phone) {
		((EditText) org.findViewById(R.id.org_name)).setText(name);
		((EditText) org.findViewById(R.id.org_email)).setText(email);
		((EditText) org.findViewById(R.id.org_phone)).setText(phone);
		// Each chooser opens a dialog with a ListView, and clicking a position picks that entry.
		org.findViewById(R.id.org_kind).performClick();
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView)).performItemClick(null, 1, 0);
		org.findViewById(R.id.org_city).performClick();
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView)).performItemClick(null, 0, 0);
		org.findViewById(R.id.org_date).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(2027, 5, 20);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the date-set callback, so the picked date is in the form before Send.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void FillClub(UploadNightclubActivity club, String... fields) {
		int[] ids = { R.id.edit_club_name, R.id.edit_club_address, R.id.edit_club_contact_name, R.id.edit_club_contact_lastname,
				R.id.edit_club_contact_email, R.id.edit_club_contact_phone };
		// Fields are taken in the order of ids, so callers pass exactly six strings in that order.
		for (int i = 0; i < ids.length; i++) ((EditText) club.findViewById(ids[i])).setText(fields[i]);
	}

	private static void Send(android.app.Activity form, int titleBar) {
		((TitleBar) form.findViewById(titleBar)).getRightButton().performClick();
	}

	private static String DialogMessage() {
		// Returns "" when the latest dialog has no message view; a dialog must have been shown,
		// because the latest dialog is used without a null check.
		TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
		return message == null ? "" : message.getText().toString();
	}
}
