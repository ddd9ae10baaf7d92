/*
 * Robolectric tests for the nightlife tab: the three day lists and their refreshes, how events are
 * split by start date, search, the club filters, the event screen with drinks, offers, info and
 * report, the map, and the club's event list. NightLife signs in and selects tab 0. Day waits
 * until the first-day list holds a given count, and Row, Names and Text read rows and labels
 * without scrolling. Tests that change the stub store do it inside synchronized(store) and undo
 * the change in finally, so seed data stays the same for later tests. The helpers without private
 * are shared with PurchaseTest.
 */
package si.peltatra.feelink;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import si.peltatra.feelink.controls.other.TitleBar;
import si.peltatra.feelink.controls.rangeseekbar.RangeSeekBar;
import si.peltatra.feelink.lib.Settings;
import si.peltatra.feelink.lib.model.Event;
import stubs.maps.MapStandInView;
import stubs.server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Issue 5: nightlife events by day, search, club filters, the event screen, the map, one club's events. */
// card.io's classes carry no stack map frames; instrumenting them lets the JVM load them.
public class NightLifeTest extends AppTestBase {

	@Test
	public void EventsByDayAndRefresh() throws Exception {
		NightLifeActivity n = NightLife("ana@example.com", "ana123");
		ListView day = Day(n, 4);
		SimpleDateFormat weekday = new SimpleDateFormat("EEEE");
		// Day labels start from a time six hours earlier, so just after midnight the first label
		// still names the previous weekday.
		long shifted = System.currentTimeMillis() - 6 * 3600 * 1000L;
		for (int i = 0; i < 3; i++)
			assertEquals(weekday.format(new Date(shifted + i * 86400000L)), Text(n, new int[] { R.id.lblDay1, R.id.lblDay2, R.id.lblDay3 }[i]));
		assertEquals(Arrays.asList("Friday Fever", "Jazz Night", "Retro Party", "Summer Splash"), Names(day));
		View row = Row(day, 0);
		assertEquals("Club Orbita", Text(row, R.id.event_cell_name));
		// Store times are in seconds, so they are multiplied by 1000 for Date, and the row appends
		// the start hour after " @ ".
		assertEquals(new SimpleDateFormat("dd / MM / yyyy ").format(new Date(server.store().events.get(1).start * 1000)) + " @ 20:00", Text(row, R.id.event_cell_startdate));
		assertEquals("0 km", Text(row, R.id.txtClubCellDistance) + " " + Text(row, R.id.txtClubCellUnit));
		assertEquals("2 going", Text(row, R.id.event_cell_attendance));
		// Twelve events in Settings.AllEvents means the unfiltered request has finished.
		WaitFor("the unfiltered request", () -> Settings.AllEvents != null && Settings.AllEvents.size() == 12);

		n.findViewById(R.id.rltDay2).performClick();
		assertEquals(Arrays.asList("Acoustic Evening", "House Session", "Latino Night"), Names(day));
		n.findViewById(R.id.rltDay3).performClick();
		assertEquals(Arrays.asList("Open Mic", "Foam Party", "Techno Underground"), Names(day));

		// Foam Party gains attendees; each way of refreshing shows the new count.
		Store st = server.store();
		try {
			// Three ways of refreshing are used in turn: the static Refresh, the refreshClubEvents
			// broadcast and the swipe listener, each after a store change.
			st.attend(8, 10, 8, 0);
			NightLifeActivity.Refresh(n);
			WaitFor("1 going", () -> Text(Row(day, 1), R.id.event_cell_attendance).equals("1 going"));
			st.attend(2, 10, 2, 0);
			n.sendBroadcast(new Intent("si.peltatra.feelink.refreshClubEvents").putExtra("action_3", "refreshClubEvents"));
			WaitFor("2 going", () -> Text(Row(day, 1), R.id.event_cell_attendance).equals("2 going"));
			st.attend(8, 11, 8, 0);
			// SwipeRefreshLayout keeps its listener in the private mListener field, and calling it
			// directly stands in for a pull gesture.
			Field swipe = SwipeRefreshLayout.class.getDeclaredField("mListener");
			swipe.setAccessible(true);
			((SwipeRefreshLayout.OnRefreshListener) swipe.get(n.findViewById(R.id.swipeRefresh))).onRefresh();
			WaitFor("1 going", () -> Text(Row(day, 1), R.id.event_cell_attendance).equals("1 going"));
		} finally {
			// Removing the added attendance restores the seed counts for other tests.
			synchronized (st) { st.attendance.remove(8); st.attendance.remove(2); }
		}
	}

	/** A day holds the events whose start falls on its date; the shift moves only the day's start. */
	@Test
	public void DaySplitByStartDate() {
		Store st = server.store();
		// The same six-hour shift as the app gives the day that the first list shows.
		LocalDate day0 = LocalDateTime.now().minusHours(6).toLocalDate();
		// At 23:59 this event stays on day 1, while 01:30 the next day belongs to day 2 even
		// though it falls within six hours of midnight.
		AddEvent(101, "Late Start", day0.atTime(23, 59));
		AddEvent(102, "After Midnight", day0.plusDays(1).atTime(1, 30));
		AddEvent(103, "Yesterday", day0.minusDays(1).atTime(22, 0));
		try {
			NightLifeActivity n = NightLife("ana@example.com", "ana123");
			// Adding "Late Start" raises the first day from four events to five, and it sorts
			// last.
			ListView day = Day(n, 5);
			assertEquals("Late Start", Names(day).get(4));
			n.findViewById(R.id.rltDay2).performClick();
			assertEquals(Arrays.asList("After Midnight", "Acoustic Evening", "House Session", "Latino Night"), Names(day));
			for (int id : new int[] { R.id.rltDay1, R.id.rltDay2, R.id.rltDay3 }) {
				n.findViewById(id).performClick();
				// None of the three days may show an event that starts before day 1.
				assertTrue(!Names(day).contains("Yesterday") && !Names(day).contains("Student Night"));
			}
			Search(n, "yesterday", 1); // not on a day, still searchable
		} finally {
			synchronized (st) { st.events.remove(101); st.events.remove(102); st.events.remove(103); }
		}
	}

	@Test
	public void SearchFiltersAndOpensTheTappedEvent() {
		NightLifeActivity n = NightLife("ana@example.com", "ana123");
		Day(n, 4);
		// Matching ignores case: "JAZZ" finds "Jazz Night".
		ListView results = Search(n, "JAZZ", 1);
		assertEquals(View.VISIBLE, results.getVisibility());
		assertEquals(Arrays.asList("Jazz Night"), Names(results));
		Search(n, "orbita", 4);
		// Search also matches the club name, so "orbita" finds every event at Club Orbita.
		assertEquals(Arrays.asList("Friday Fever", "House Session", "Techno Underground", "Closing Party"), Names(results));

		results.performItemClick(null, 1, 1);
		assertEquals("House Session", Title(WaitForScreen(EventOfferActivity.class), R.id.titleBarDrinkOffer));

		((EditText) n.findViewById(R.id.txtNightlifeSearch)).setText("");
		// Clearing the text hides the results and leaves day 1 selected.
		assertEquals(View.GONE, results.getVisibility());
		assertTrue(n.findViewById(R.id.lblDay1).isSelected());
	}

	@Test
	public void ClubFiltersAreSavedAndTheListHonoursThem() {
		NightLifeActivity n = NightLife("ana@example.com", "ana123");
		ListView day = Day(n, 4);
		Filter(n, f -> {
			// These are the default filter bounds shown before any change.
			assertEquals("0% 30€ 1000€ 200 km", Text(f, R.id.lblClubFilterMinDiscount) + " " + Text(f, R.id.lblClubFilterMaxDrinkPrice)
					+ " " + Text(f, R.id.lblClubFilterMaxBottlePrice) + " " + Text(f, R.id.lblClubFilterMaxDistance));
			((SwitchCompat) f.findViewById(R.id.toggleClubFilterAttending)).setChecked(true);
			((RangeSeekBar) f.findViewById(R.id.rsbClubFilterDistance)).setSelectedMaxValue(50);
		});
		// Filters are saved as strings under the activity's type keys.
		assertEquals("true", Settings.GetFilterValue(NightLifeActivity.TYPE_SHOW_ATTENDING));
		assertEquals("50", Settings.GetFilterValue(NightLifeActivity.TYPE_MAX_DISTANCE));
		// With the filters applied the day list empties, and the empty-list view is shown.
		WaitFor("the empty view", () -> day.getAdapter().getCount() == 0 && n.findViewById(R.id.rltEmptyList).getVisibility() == View.VISIBLE);
	}

	@Test
	public void EventScreenDrinksAndOffers() {
		EventOfferActivity e = OpenEvent(NightLife("ana@example.com", "ana123"), 0);
		assertEquals("Friday Fever", Title(e, R.id.titleBarDrinkOffer));
		assertEquals("Club Orbita", Text(e, R.id.event_offer_title));
		assertEquals("0 km", Text(e, R.id.txtClubCellDistance) + " " + Text(e, R.id.txtClubCellUnit));
		assertTrue(Text(e, R.id.event_offer_start).endsWith(" @ 20:00"));
		assertEquals("2 going", Text(e, R.id.event_attendance));
		WaitFor("the attendees' avatars", () -> e.findViewById(R.id.rltAttContainer).getVisibility() == View.VISIBLE
				&& e.findViewById(R.id.attImg2).getVisibility() == View.VISIBLE);

		LinearLayout drinks = e.findViewById(R.id.linEventDrinks);
		WaitFor("the drinks", () -> drinks.getChildCount() == 4);
		View beer = drinks.getChildAt(0);
		assertEquals("Beer", Text(beer, R.id.lblDrinkTitle));
		beer.findViewById(R.id.btnDrinkQuantUp).performClick();
		// One beer shows as "1 x" at 3.0 €, saving 0.50 €, and the pay button shows the total.
		assertEquals("1 x\n3.0 €", Text(beer, R.id.lblDrinkNumItems));
		assertEquals("save 0.50 €", Text(beer, R.id.lblDrinkDiscount));
		assertEquals("Buy 3,00€", Text(e, R.id.btnDrinkOfferPay));
		beer.findViewById(R.id.btnDrinkQuantDown).performClick();
		// Back at zero items the button shows just "Buy" and is disabled.
		assertEquals("Buy", Text(e, R.id.btnDrinkOfferPay));
		assertTrue(!e.findViewById(R.id.btnDrinkOfferPay).isEnabled());

		LinearLayout offers = e.findViewById(R.id.linPromosContainer);
		WaitFor("the offers", () -> offers.getChildCount() == 4);
		// The second offer row lists its time range, pieces, boys and girls.
		assertEquals("22:00 - 23:00 20 10 0", Text(offers.getChildAt(1), R.id.lblOfferFromTo) + " " + Text(offers.getChildAt(1), R.id.lblOfferPcs)
				+ " " + Text(offers.getChildAt(1), R.id.lblOfferBoys) + " " + Text(offers.getChildAt(1), R.id.lblOfferGirls));
		assertEquals(View.GONE, e.findViewById(R.id.rltNoOffers).getVisibility());
		assertEquals(View.VISIBLE, e.findViewById(R.id.txtClubInfoVip).getVisibility());
		e.findViewById(R.id.layClubOffer).performClick();
		assertEquals(View.VISIBLE, offers.getVisibility());
	}

	@Test
	public void EventScreenAttendeesAfterReturningAndAFailedPicture() {
		NightLifeActivity n = NightLife("ana@example.com", "ana123");
		Event friday = (Event) Day(n, 4).getAdapter().getItem(0);
		// Attendee picture links are joined with "||".
		String[] pictures = friday.getAttendeesImgs().split("\\|\\|");
		friday.setAttendeesImgs(pictures[0] + "||" + pictures[1] + "||http://127.0.0.1:1/gone.jpg"); // the third cannot be loaded
		List<Throwable> crashes = new CopyOnWriteArrayList<>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// A default handler catches exceptions from any thread, such as an image loader's, instead
		// of letting them kill the test.
		Thread.setDefaultUncaughtExceptionHandler((t, ex) -> crashes.add(ex));
		try {
			Row(Day(n, 4), 0).findViewById(R.id.layClickHandler).performClick();
			ActivityController<EventOfferActivity> c = Robolectric.buildActivity(EventOfferActivity.class, Started(EventOfferActivity.class)).setup();
			EventOfferActivity e = c.get();
			// The wait also ends as soon as a crash is recorded, so the empty-list assertion below
			// reports it.
			WaitFor("the pictures", () -> !crashes.isEmpty() || e.findViewById(R.id.attImg2).getVisibility() == View.VISIBLE
					&& e.findViewById(R.id.attImg3).getVisibility() == View.VISIBLE);
			assertEquals(Arrays.asList(), crashes);
			c.pause().stop().restart().start().resume(); // back from another screen
			assertEquals(View.VISIBLE, e.findViewById(R.id.rltAttContainer).getVisibility());
		} finally {
			// Restores the previous handler even if the test fails.
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}

	@Test
	public void EventsKeepTheirImageLinkAndPassWithTheirImages() throws Exception {
		Store st = server.store();
		synchronized (st) { st.events.get(1).image = "events\\/event_1.jpg"; } // a link with an escaped slash
		NightLifeActivity n = NightLife("ana@example.com", "ana123");
		Event friday = (Event) Day(n, 4).getAdapter().getItem(0);
		// The escaped slash is unescaped, and the server's images path is put in front.
		assertEquals(server.baseUrl() + "/images/events/event_1.jpg", friday.getEventImageLink());
		friday.setImage(new ImageView(n));
		friday.getClub().setImage(new ImageView(n));
		// Java serialization throws NotSerializableException on a non-serializable object it
		// reaches, so this passes only if the attached ImageViews are not written.
		new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(friday); // as an intent extra carries it
	}

	@Test
	public void EventScreenNoOffersInfoAndReport() {
		EventOfferActivity e = OpenEvent(NightLife("ana@example.com", "ana123"), 1);
		// The second row's event has no offers.
		WaitFor("no offers", () -> e.findViewById(R.id.rltNoOffers).getVisibility() == View.VISIBLE);
		e.findViewById(R.id.txtClubInfo).performClick();
		assertTrue(DialogTexts().contains(e.getString(R.string.more_info_msg)));
		e.findViewById(R.id.txtClubInfoVip).performClick();
		assertTrue(DialogTexts().contains(e.getString(R.string.more_info_vip_msg)));

		((TitleBar) e.findViewById(R.id.titleBarDrinkOffer)).getRightButton().performClick();
		ListView reasons = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
		// The report dialog offers five reasons.
		assertEquals(5, reasons.getAdapter().getCount());
		reasons.performItemClick(null, 1, 1);
		WaitFor("the report", () -> server.store().records("report_club").size() == 1);
		// The report carries the opened event's id, 2, and an action value.
		assertEquals("2 2", server.store().records("report_club").get(0).get("event_id") + " " + server.store().records("report_club").get(0).get("action"));
		WaitFor("the thank-you", () -> {
			// The thank-you appears as a Snackbar, found in the decor view.
			TextView t = e.getWindow().getDecorView().findViewById(R.id.snackbar_text);
			return t != null && t.getText().toString().equals(e.getString(R.string.report_sent));
		});
	}

	@Test
	public void MapShowsTheClub() {
		EventOfferActivity e = OpenEvent(NightLife("ana@example.com", "ana123"), 0);
		((View) e.findViewById(R.id.txtClubCellDistance).getParent()).performClick();
		MapsActivity m = WaitForScreen(MapsActivity.class);
		assertEquals("Club Orbita", Text(m, R.id.txtMapClubName));
		assertEquals("Trubarjeva cesta 12, Ljubljana", Text(m, R.id.txtMapClubAddress));
		MapStandInView map = m.findViewById(R.id.mapClub);
		// The map view shows the club's coordinates to five decimals.
		assertEquals("46.05140, 14.50870", map.getCoordinatesText());
	}

	@Test
	public void ClubEventsFromTheEventScreen() {
		EventOfferActivity e = OpenEvent(NightLife("ana@example.com", "ana123"), 0);
		e.findViewById(R.id.event_offer_title).performClick();
		ClubActivity c = WaitForScreen(ClubActivity.class);
		assertEquals("Club Orbita", Title(c, R.id.titleBarLikeList));
		ListView list = c.findViewById(R.id.club_listView);
		// Club Orbita has four events in the seed store.
		WaitFor("the club's events", () -> list.getAdapter().getCount() == 4);
		assertEquals("House Session", Text(Row(list, 1), R.id.event_cell_name));
		assertTrue(Text(Row(list, 1), R.id.event_cell_startdate).startsWith("Starts: "));

		list.performItemClick(null, 1, 1);
		EventOfferActivity e2 = WaitForScreen(EventOfferActivity.class);
		assertEquals("House Session", Title(e2, R.id.titleBarDrinkOffer));
		assertEquals("Club Orbita", Text(e2, R.id.event_offer_title));
		assertEquals("1 going", Text(e2, R.id.event_attendance));

		// Back on the first screen: it reports its own event still
		((TitleBar) e.findViewById(R.id.titleBarDrinkOffer)).getRightButton().performClick();
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView)).performItemClick(null, 1, 1);
		WaitFor("the report", () -> server.store().records("report_club").size() == 1);
		assertEquals("1", server.store().records("report_club").get(0).get("event_id"));
	}

	/* ---------------------------- helpers (PurchaseTest uses them too) ---------------------------- */

	/** Signs in and opens the nightlife tab. */
	static NightLifeActivity NightLife(String email, String password) {
		TabScreenActivity tabs = SignIn(email, password);
		tabs.getTabHost().setCurrentTab(0);
		return (NightLifeActivity) tabs.getCurrentActivity();
	}

	/** The day list once it holds count events. */
	static ListView Day(NightLifeActivity n, int count) {
		ListView day = (ListView) n.findViewById(R.id.nightlife_listView_d1);
		// Only the d1 list is used; choosing another day refills this same list.
		WaitFor(count + " events", () -> day.getAdapter().getCount() == count);
		return day;
	}

	/** Taps a row of the first day and returns the event screen it opens. */
	static EventOfferActivity OpenEvent(NightLifeActivity n, int row) {
		// Needs the first day to hold its four seed events before tapping.
		Row(Day(n, 4), row).findViewById(R.id.layClickHandler).performClick();
		return WaitForScreen(EventOfferActivity.class);
	}

	static View Row(ListView list, int position) {
		// Each call builds a new row view with no recycled view, so text set by the adapter can be
		// read straight away.
		return list.getAdapter().getView(position, null, list);
	}

	static List<String> Names(ListView list) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = Row(list, i);
			// NightLifeActivity shows the event name in event_cell_club, ClubActivity in event_cell_name.
			out.add(Text(row, list.getId() == R.id.club_listView ? R.id.event_cell_name : R.id.event_cell_club));
		}
		return out;
	}

	static String Text(Object parent, int id) {
		// Accepts a View or an Activity; any other object gives a ClassCastException.
		View v = parent instanceof View ? ((View) parent).findViewById(id) : ((android.app.Activity) parent).findViewById(id);
		return ((TextView) v).getText().toString();
	}

	static String Title(android.app.Activity a, int titleBar) {
		return ((TitleBar) a.findViewById(titleBar)).getTitleTextView().getText().toString();
	}

	static List<String> DialogTexts() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Collects the texts from the whole window of the last dialog.
		return AppStart.Texts(d.getWindow().getDecorView());
	}

	private static ListView Search(NightLifeActivity n, String text, int count) {
		((EditText) n.findViewById(R.id.txtNightlifeSearch)).setText(text);
		ListView results = (ListView) n.findViewById(R.id.listNightlifeSearch);
		// Waits until the results list holds count rows.
		WaitFor(count + " results", () -> results.getAdapter().getCount() == count);
		return results;
	}

	/** Opens the club filters from the title bar, sets them, and leaves with the done button. */
	private static void Filter(NightLifeActivity n, Consumer<ClubFilterActivity> set) {
		((TitleBar) n.findViewById(R.id.titleBarLikeList)).getRightButton().performClick();
		ClubFilterActivity f = WaitForScreen(ClubFilterActivity.class);
		set.accept(f);
		((TitleBar) f.findViewById(R.id.titleBarClubFilter)).getRightButton().performClick();
	}

	private static void AddEvent(int id, String name, LocalDateTime start) {
		Store st = server.store();
		Store.Event e = new Store.Event();
		e.id = id;
		// Added events belong to the store's club 2.
		e.club = st.clubs.get(2);
		e.name = name;
		e.image = "event_" + id + ".jpg";
		// Converts local time to epoch seconds in the system zone, the unit the store uses, and
		// sets the stop time four hours later.
		e.start = start.atZone(ZoneId.systemDefault()).toEpochSecond();
		e.stop = e.start + 4 * 3600;
		synchronized (st) { st.events.put(id, e); }
	}
}
