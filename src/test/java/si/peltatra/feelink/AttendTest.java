/*
 * Drives the attendance flow through the real screens against the test server. Each test seeds the
 * server's store, signs a user in through SignIn, opens today's nightlife list and then an event's
 * offer, attendee or add-attendance screen. Requests run on background threads, so every step
 * follows one pattern: find a view, click it, then WaitFor the store, a view's state or the next
 * started activity. Dialog and Yes find a shown dialog by its text and press its positive button.
 * Row and AttendanceList pick events by id, from the list adapter or from Settings.Events.
 */
package si.peltatra.feelink;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import si.peltatra.feelink.controls.other.TitleBar;
import si.peltatra.feelink.lib.Settings;
import si.peltatra.feelink.lib.model.Event;
import si.peltatra.feelink.lib.model.NearbyPerson;
import stubs.server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 7: attending events with friends, unattending, and the attendance list. */
public class AttendTest extends AppTestBase {

	/**
	 * Current time in whole seconds, passed as the timestamp to the store's like and attend
	 * seeding calls.
	 */
	static long Now() {
		return System.currentTimeMillis() / 1000;
	}

	/** The nightlife tab with today's events loaded. */
	static NightLifeActivity NightLife(TabScreenActivity tabs) {
		// Tab 0 is the nightlife tab; its activity is hosted through the local activity manager,
		// so the current activity there is the one just selected.
		tabs.getTabHost().setCurrentTab(0);
		NightLifeActivity n = (NightLifeActivity) tabs.getLocalActivityManager().getCurrentActivity();
		ListView list = (ListView) n.findViewById(R.id.nightlife_listView_d1);
		// The list fills from a background request, so this loops until the adapter has at least
		// one row; a day with no events would fail after the 15 second limit.
		WaitFor("today's events", () -> list.getAdapter().getCount() > 0);
		return n;
	}

	/** The row of today's event with this id. */
	static View Row(NightLifeActivity n, int eventId) {
		ListView list = (ListView) n.findViewById(R.id.nightlife_listView_d1);
		// Searches by event id, not position, because the order comes from the server's reply;
		// getView with a null convert view builds a fresh row to click on.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((Event) list.getAdapter().getItem(i)).getEventID() == eventId) return list.getAdapter().getView(i, null, list);
		throw new AssertionError("no row for event " + eventId);
	}

	/** Waits for a dialog showing this text. */
	static AlertDialog Dialog(String text) {
		// A one-element array lets the lambda record the match; if several shown dialogs contain
		// the text, the last one in the shown list wins.
		final Dialog[] found = new Dialog[1];
		WaitFor("a dialog with " + text, () -> {
			for (Dialog d : ShadowDialog.getShownDialogs())
				if (d.isShowing() && String.join(" ", AppStart.Texts(d.getWindow().getDecorView())).contains(text)) found[0] = d;
			return found[0] != null;
		});
		return (AlertDialog) found[0];
	}

	static void Yes(String dialogText) {
		// Waits for the dialog first, so a confirmation that only appears after a server reply
		// still gets pressed.
		Dialog(dialogText).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	static void RightButton(Activity a, int titleBarId) {
		((TitleBar) a.findViewById(titleBarId)).getRightButton().performClick();
	}

	/**
	 * The action of every broadcast sent so far in this test, in sending order.
	 */
	static List<String> Broadcasts() {
		List<String> out = new ArrayList<String>();
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) out.add(i.getAction());
		return out;
	}

	/** Opens the attendance list the way the nightlife list's btnAttendance does, by index in the list. */
	static AttendanceActivity AttendanceList(NightLifeActivity n, int eventId) {
		// A throwaway view carries the event's index in Settings.Events as its tag, which is the
		// form btnAttendance expects from a list row.
		View tagged = new View(n);
		tagged.setTag(Settings.Events.indexOf(Settings.getEventById(eventId)));
		n.btnAttendance(tagged);
		return WaitForScreen(AttendanceActivity.class);
	}

	@Test
	public void AttendWithFriends() {
		Store store = server.store();
		store.like(2, 3, Now()); // Maja, who goes to event 1, becomes Marko's match beside Nina
		TabScreenActivity tabs = SignIn("marko@example.com", "marko123");
		Row(NightLife(tabs), 1).findViewById(R.id.layClickHandler).performClick();
		EventOfferActivity offer = WaitForScreen(EventOfferActivity.class);
		TextView going = (TextView) offer.findViewById(R.id.event_attendance);
		// Read from the store so the label can be checked now and again, one higher, once the
		// result comes back.
		int before = store.attendeesOf(1).size();
		assertEquals(before + " going", going.getText().toString());
		offer.findViewById(R.id.txtAttend).performClick();
		// Kept so receiveResult at the end can hand the add screen's result back under the same
		// request.
		ShadowActivity.IntentForResult request = shadowOf(offer).getNextStartedActivityForResult();
		AddAttendancesActivity add = WaitForScreen(AddAttendancesActivity.class);

		ListView friends = (ListView) add.findViewById(R.id.listAttendacesFeelink);
		// The progress bar going GONE marks the friends request as answered; only then is the
		// adapter count meaningful.
		WaitFor("the app friends", () -> add.findViewById(R.id.progressBar6).getVisibility() == View.GONE);
		assertEquals(1, friends.getAdapter().getCount()); // Maja already goes
		View nina = friends.getAdapter().getView(0, null, friends);
		assertEquals("Nina Kovac", ((TextView) nina.findViewById(R.id.text_friend)).getText().toString());
		// No Facebook session: no Facebook friends, their empty view instead.
		assertEquals(View.VISIBLE, add.findViewById(R.id.layAttendancestEmpty).getVisibility());

		EditText search = (EditText) add.findViewById(R.id.txtAttendacesSearch);
		// Any search text shows the search list and clearing it hides it again, checked straight
		// after setText, so the switch happens as the text changes.
		search.setText("Ni");
		assertEquals(View.VISIBLE, add.findViewById(R.id.laySearchList).getVisibility());
		search.setText("");
		assertEquals(View.GONE, add.findViewById(R.id.laySearchList).getVisibility());

		// Selects the only listed friend, then the title bar's right button submits; the
		// attend_alone_msg question still comes up and must be answered Yes.
		friends.performItemClick(nina, 0, 0);
		RightButton(add, R.id.titleBarAddAttendances);
		Yes(add.getString(R.string.attend_alone_msg));
		// The screen finishing marks the request as answered; the store then holds both user 2 and
		// the selected user 5 at event 1.
		WaitFor("the attendance sent", add::isFinishing);
		assertTrue(store.attends(2, 1) && store.attends(5, 1));
		assertTrue(Broadcasts().containsAll(Arrays.asList("si.peltatra.feelink.refreshEventAttendances", "si.peltatra.feelink.refreshClubEvents")));

		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
		// The finished screen's result code and intent are handed to the offer screen explicitly,
		// which then shows the unattend label and a count one higher.
		shadowOf(offer).receiveResult(request.intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		assertEquals(offer.getString(R.string.button_unattend), ((TextView) offer.findViewById(R.id.txtAttend)).getText().toString());
		assertEquals((before + 1) + " going", going.getText().toString());
	}

	@Test
	public void AlreadyAttendingElsewhere() {
		Store store = server.store();
		store.attend(4, 1, 4, Now()); // Luka goes to Friday Fever
		TabScreenActivity tabs = SignIn("luka@example.com", "luka123");
		Row(NightLife(tabs), 2).findViewById(R.id.layClickHandler).performClick();
		EventOfferActivity offer = WaitForScreen(EventOfferActivity.class);
		offer.findViewById(R.id.txtAttend).performClick();
		AddAttendancesActivity add = WaitForScreen(AddAttendancesActivity.class);
		// The question puts the event already attended between two string resources; Yes leaves
		// it, which the store shows as user 4 no longer attending event 1.
		Yes(add.getString(R.string.other_club_event_msg1) + " Friday Fever " + add.getString(R.string.other_club_event_msg2));
		WaitFor("Friday Fever left", () -> !store.attends(4, 1));
	}

	@Test
	public void Unattend() {
		Store store = server.store();
		// Seeds user 1 as attending event 3, so the offer screen opens with its button already
		// reading unattend.
		store.attend(1, 3, 1, Now());
		TabScreenActivity tabs = SignIn("ana@example.com", "ana123");
		NightLifeActivity n = NightLife(tabs);
		Row(n, 3).findViewById(R.id.layClickHandler).performClick();
		EventOfferActivity offer = WaitForScreen(EventOfferActivity.class);
		TextView attend = (TextView) offer.findViewById(R.id.txtAttend);
		assertEquals(offer.getString(R.string.button_unattend), attend.getText().toString());

		attend.performClick();
		Yes(offer.getString(R.string.event_unattend_msg));
		// The label changes only once the server answers; the Settings copy of the event is
		// updated later by the nightlife list's own refresh, hence the second wait.
		WaitFor("the attend button", () -> attend.getText().toString().equals(offer.getString(R.string.button_attend)));
		assertFalse(store.attends(1, 3));
		WaitFor("the nightlife list refreshed", () -> !Settings.getEventById(3).isAttending());
	}

	@Test
	public void AttendanceList() {
		Store store = server.store();
		store.attend(8, 4, 8, Now()); // Tim joins Sara at Summer Splash
		TabScreenActivity tabs = SignIn("tim@example.com", "tim123");
		NightLifeActivity n = NightLife(tabs);
		// The row's attendance cell, not its click handler, opens the attendee list directly.
		Row(n, 4).findViewById(R.id.event_cell_attendance).performClick();
		AttendanceActivity list = WaitForScreen(AttendanceActivity.class);

		GridView grid = (GridView) list.findViewById(R.id.gridViewPersonList);
		WaitFor("the attendees", () -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
		PersonListFragment fragment = (PersonListFragment) list.getSupportFragmentManager().findFragmentById(R.id.frag_person_list);
		// One person is listed although two attend, and it is user 7, not the signed-in user 8.
		assertEquals(1, fragment.GetPersonList().size());
		assertEquals(7, fragment.GetPersonList().get(0).get_userID());
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		Intent quick = Started(NewQuickActivity.class);
		// A grid tap opens the quick view for that one person, flagged by isSingle2, with user 7
		// first in the person list.
		assertTrue(quick.getBooleanExtra("isSingle2", false));
		assertEquals(7, ((ArrayList<NearbyPerson>) quick.getSerializableExtra("personList")).get(0).get_userID());

		// For an attending user the right button asks to unattend; Yes finishes the screen and
		// removes user 8 from event 4.
		RightButton(list, R.id.titleBarAttendances);
		Yes(list.getString(R.string.event_unattend_msg));
		WaitFor("the list left", list::isFinishing);
		assertFalse(store.attends(8, 4));
		WaitFor("the nightlife list refreshed", () -> !Settings.getEventById(4).isAttending());
	}

	@Test
	public void AttendAndChangeFromTheList() {
		Store store = server.store();
		// Done before sign-in, so the events the app loads at start already reflect the change.
		store.attendance.remove(1);
		TabScreenActivity tabs = SignIn("ana@example.com", "ana123");
		NightLifeActivity n = NightLife(tabs);

		AttendanceActivity retro = AttendanceList(n, 3);
		// On an event not attended, the right button attends at once and opens the add screen for
		// that event, so the store shows the attendance by the time that screen starts.
		RightButton(retro, R.id.titleBarAttendances);
		assertEquals(3, ((Event) Started(AddAttendancesActivity.class).getSerializableExtra("selectedEvent")).getEventID().intValue());
		assertTrue(store.attends(1, 3));

		AttendanceActivity jazz = AttendanceList(n, 2);
		RightButton(jazz, R.id.titleBarAttendances);
		// Attending a second event while on event 3 raises a question naming event 3; Yes moves
		// the attendance and leaves event 3 unattended in Settings.
		Yes("Retro Party");
		assertEquals(2, ((Event) Started(AddAttendancesActivity.class).getSerializableExtra("selectedEvent")).getEventID().intValue());
		assertTrue(store.attends(1, 2));
		assertFalse(Settings.getEventById(3).isAttending());
	}

	@Test
	public void AttendFromTheListWhenTheReplyIsAnError() {
		server.store().attendance.remove(1);
		NightLifeActivity n = NightLife(SignIn("ana@example.com", "ana123"));
		AttendanceActivity list = AttendanceList(n, 3);
		// Stopped before the tap so the request cannot reach it; the error shows in a snackbar,
		// found through its text view in the decor view.
		server.stop(); // the attend request fails: its reply is response_cancelled
		RightButton(list, R.id.titleBarAttendances);
		WaitFor("the error", () -> {
			TextView t = list.getWindow().getDecorView().findViewById(R.id.snackbar_text);
			return t != null && t.getText().toString().equals(list.getString(R.string.club_request_error));
		});
	}

	@Test
	public void PersonsAnotherUserBroughtOpen() {
		Store store = server.store();
		store.attend(4, 1, 2, Now()); // Marko brought Luka and a Facebook friend to Friday Fever
		store.attend(2, 1, 2, Now()).fbFriends.add(new String[] { "Pia Zorman", server.baseUrl() + "/images/fb_pia.jpg" });
		SignIn("ana@example.com", "ana123");
		// The intent is built by hand with the extras the screen reads: the persons user 2 brought
		// to event 1.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), FriendListActivity.class).putExtra("type", "event")
				.putExtra("other_user_id", "2").putExtra("event_id", "1").putExtra("person_name", "Marko");
		FriendListActivity friends = Robolectric.buildActivity(FriendListActivity.class, i).setup().get();
		ListView lv = (ListView) friends.findViewById(R.id.listViewFriendList);
		// Waits for the adapter itself too, since it is only set once the reply arrives.
		WaitFor("the two persons", () -> lv.getAdapter() != null && lv.getAdapter().getCount() == 2);
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0); // Luka; Pia, last, is a Facebook user
		// The app user's quick view opens with user 4 first in its person list.
		assertEquals(4, ((ArrayList<NearbyPerson>) Started(NewQuickActivity.class).getSerializableExtra("personList")).get(0).get_userID());
	}
}
