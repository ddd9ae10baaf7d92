/*
 * Robolectric tests that sign a user in against the stub server store and check the people
 * screens: the nearby grid, the filter screen, and the visitors, matches, followed and blocked
 * lists. Small static helpers read the person list fragment's ids, wait for a given order, send
 * the refresh broadcast, compare drawables by resource and drag range seek bar thumbs with
 * synthesized touches. Several tests first change the store (blocks, visits, favourites, a user's
 * city or location) and only then sign in or call Refresh. That order matters, because the screens
 * show what they load after the change.
 */
package si.peltatra.feelink;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import si.peltatra.feelink.controls.other.TitleBar;
import si.peltatra.feelink.controls.rangeseekbar.RangeSeekBar;
import si.peltatra.feelink.lib.Settings;
import si.peltatra.feelink.lib.model.NearbyPerson;
import stubs.server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 8: nearby, filters, matches, visitors, followed and blocked lists. */
public class PeopleTest extends AppTestBase {

	/**
	 * Looks the person list fragment up by its container id, so the screen must already be
	 * created; the cast assumes that slot holds a PersonListFragment.
	 */
	static PersonListFragment List(FragmentActivity a) {
		return (PersonListFragment) a.getSupportFragmentManager().findFragmentById(R.id.frag_person_list);
	}

	/**
	 * Keeps the list's order, because Shows compares these ids with List.equals and a different
	 * order fails the wait.
	 */
	static List<Integer> Ids(FragmentActivity a) {
		List<Integer> ids = new ArrayList<Integer>();
		for (NearbyPerson p : List(a).GetPersonList()) ids.add(p.get_userID());
		return ids;
	}

	/** Waits until the screen's list shows these people, in this order. */
	static void Shows(FragmentActivity a, Integer... ids) {
		// The label joins the screen class and the expected ids, e.g. "VisitorsActivity showing
		// [6, 3, 7]", so a failed wait names the screen and the order it expected.
		WaitFor(a.getClass().getSimpleName() + " showing " + Arrays.toString(ids), () -> {
			GridView grid = (GridView) a.findViewById(R.id.gridViewPersonList);
			// Checks the grid adapter's count as well as the fragment's list, so the grid has
			// caught up with the data; called with no ids it waits for an empty adapter and an
			// empty list.
			return grid.getAdapter() != null && grid.getAdapter().getCount() == ids.length && Ids(a).equals(Arrays.asList(ids));
		});
	}

	/**
	 * The tests rely on this broadcast to make every open person screen reload; the action string
	 * is set both as the intent action and as the "action" extra.
	 */
	static void Refresh() {
		Intent i = new Intent("si.peltatra.feelink.refreshNearby");
		Bundle b = new Bundle();
		b.putString("action", "refreshNearby");
		i.putExtras(b);
		RuntimeEnvironment.getApplication().sendBroadcast(i);
	}

	/**
	 * Drawables loaded from the same resource share one constant state, so comparing states tells
	 * whether a view's drawable came from res without comparing pixels.
	 */
	static boolean SameDrawable(View owner, android.graphics.drawable.Drawable d, int res) {
		return d.getConstantState() == owner.getResources().getDrawable(res).getConstantState();
	}

	@Test
	public void Nearby() {
		Store store = server.store();
		TabScreenActivity tabs = SignIn("marko@example.com", "marko123");
		NearbyActivity nearby = (NearbyActivity) tabs.getLocalActivityManager().getCurrentActivity();
		GridView grid = (GridView) nearby.findViewById(R.id.gridViewPersonList);
		// The signed-in fixture user has seven people nearby; the adapter must be set before its
		// count is read.
		WaitFor("the people nearby", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 7);
		List<NearbyPerson> people = List(nearby).GetPersonList();
		// Starting at 1 compares each neighbouring pair, so this proves the list is sorted by
		// ascending distance; it assumes every distance parses as a number.
		for (int i = 1; i < people.size(); i++)
			assertTrue(Float.parseFloat(people.get(i - 1).get_distance()) <= Float.parseFloat(people.get(i).get_distance()));

		// Sorting decides where user 3 ends up, so the position is looked up; indexOf gives -1 if
		// the user is missing and getView would then fail.
		int maja = Ids(nearby).indexOf(3);
		// A fresh cell built by the adapter without a recycled view shows exactly what the adapter
		// binds for this position.
		View cell = grid.getAdapter().getView(maja, null, grid);
		assertEquals("Maja", ((TextView) cell.findViewById(R.id.txtPersonCellName)).getText().toString());
		assertEquals(people.get(maja).get_distance_string(), ((TextView) cell.findViewById(R.id.txtPersonCellDistance)).getText().toString());
		assertEquals("km", ((TextView) cell.findViewById(R.id.txtPersonCellUnit)).getText().toString());
		// The shape_online background on the distance area marks the person as online.
		assertTrue(SameDrawable(cell, cell.findViewById(R.id.linDistanceOdd).getBackground(), R.drawable.shape_online));
		assertEquals(View.VISIBLE, cell.findViewById(R.id.imgFavorite).getVisibility()); // Marko follows Maja
		assertEquals(View.VISIBLE, cell.findViewById(R.id.imgLike2).getVisibility()); // she liked him
		ImageView empty = (ImageView) nearby.findViewById(R.id.imgEmptyBg);
		assertTrue(SameDrawable(empty, empty.getDrawable(), R.drawable.compliments_bg)); // for a man

		// The position is passed as both position and id.
		grid.performItemClick(cell, maja, maja);
		Intent quick = Started(NewQuickActivity.class);
		// The quick view gets the clicked index plus the whole list of seven, so it can page from
		// the clicked person through the others.
		assertEquals(maja, quick.getIntExtra("index", -1));
		assertEquals(7, ((ArrayList<?>) quick.getSerializableExtra("personList")).size());

		// A new block entry between users 2 and 8 only takes effect once Refresh makes the nearby
		// screen reload, after which user 8 is gone and six remain.
		store.blocks.put("2>8", AttendTest.Now());
		Refresh();
		WaitFor("Tim left out", () -> grid.getAdapter().getCount() == 6 && !Ids(nearby).contains(8));
	}

	@Test
	public void NoCity() {
		// The city is cleared before sign-in, so the no-city message comes up at once; confirming
		// it must start the edit profile screen.
		server.store().user(8).city = "";
		TabScreenActivity tabs = SignIn("tim@example.com", "tim123");
		AttendTest.Yes(tabs.getString(R.string.no_city_msg));
		Started(EditProfileActivity.class);
	}

	/** Drags the thumb at value `from` of the bar (bounds `min` and `max` in its layout) to value `to`. */
	static void Drag(RangeSeekBar bar, int min, int max, int from, int to) {
		// The thumb is taken as 12 dp in radius, so the usable track runs from the left padding
		// plus r to the width minus the right padding minus r.
		float r = 12 * bar.getResources().getDisplayMetrics().density;
		float start = bar.getPaddingLeft() + r, width = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight() - 2 * r;
		// Value to x is linear over the track: for bounds 130 to 220, dragging 140 to 171 goes
		// from 10/90 ≈ 0.11 to 41/90 ≈ 0.46 of the track width.
		float x0 = start + width * (from - min) / (max - min), x1 = start + width * (to - min) / (max - min);
		// Down, one move halfway and up share one down time, 10 ms apart, so the bar treats them
		// as a single drag; y 5 lies inside the bar.
		long t = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, 5, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, 5, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x1, 5, 0));
	}

	@Test
	public void Filters() {
		TabScreenActivity tabs = SignIn("luka@example.com", "luka123");
		NearbyActivity nearby = (NearbyActivity) tabs.getLocalActivityManager().getCurrentActivity();
		WaitFor("the people nearby", () -> Ids(nearby).size() == 7);

		((TitleBar) nearby.findViewById(R.id.titleBarQuickView)).getRightButton().performClick();
		FilterActivity filter = WaitForScreen(FilterActivity.class);
		TextView height = (TextView) filter.findViewById(R.id.lblFilterHeight);
		// The range label shows the default 140-210 before any drag.
		assertEquals("140-210 cm", height.getText().toString());
		RangeSeekBar heights = (RangeSeekBar) filter.findViewById(R.id.rsbFilterHeight);
		// The lower thumb goes 140 to 171, then the upper one 210 to 175, and the label must show
		// exactly these whole centimetres.
		Drag(heights, 130, 220, 140, 171);
		Drag(heights, 130, 220, 210, 175);
		assertEquals("171-175 cm", height.getText().toString());
		((SwitchCompat) filter.findViewById(R.id.toggleFilterOnline)).performClick();
		((TitleBar) filter.findViewById(R.id.titleBarFilter)).getRightButton().performClick();
		// Saving with the right title button finishes the filter screen.
		assertTrue(filter.isFinishing());

		// The display value keeps the unit and the request value drops it; untouched age and
		// weight keep their defaults, distance stays 1000 and the toggled online switch is sent as
		// "true".
		assertEquals("171-175 cm", Settings.GetFilterValue(FilterActivity.TYPE_HEIGHT_1));
		assertEquals("171-175", Settings.GetFilterForRequest(FilterActivity.TYPE_HEIGHT_1));
		assertEquals("18-60", Settings.GetFilterValue(FilterActivity.TYPE_AGE_1));
		assertEquals("18-60", Settings.GetFilterForRequest(FilterActivity.TYPE_AGE_1));
		assertEquals("40-120 kg", Settings.GetFilterValue(FilterActivity.TYPE_WEIGHT_1));
		assertEquals("40-120", Settings.GetFilterForRequest(FilterActivity.TYPE_WEIGHT_1));
		assertEquals("1000", Settings.GetFilterForRequest(FilterActivity.TYPE_DISTANCE));
		assertEquals("true", Settings.GetFilterForRequest(FilterActivity.TYPE_SHOW_ONLINE));
		// Online only, 171-175 cm: Maja (172) and not Sara (170), nor anyone offline.
		Shows(nearby, 3);

		// Back discards.
		((TitleBar) nearby.findViewById(R.id.titleBarQuickView)).getRightButton().performClick();
		// Reopening shows the saved height range, not the default.
		FilterActivity again = WaitForScreen(FilterActivity.class);
		assertEquals("171-175 cm", ((TextView) again.findViewById(R.id.lblFilterHeight)).getText().toString());
		// The age bar's bounds are 18 and 99; moving its lower thumb to 30 and leaving with the
		// left button must leave the stored age at 18-60.
		Drag((RangeSeekBar) again.findViewById(R.id.rsbFilterAge), 18, 99, 18, 30);
		((TitleBar) again.findViewById(R.id.titleBarFilter)).getLeftButton().performClick();
		assertTrue(again.isFinishing());
		assertEquals("18-60", Settings.GetFilterValue(FilterActivity.TYPE_AGE_1));
	}

	@Test
	public void Lists() {
		Store store = server.store();
		TabScreenActivity tabs = SignIn("ana@example.com", "ana123");
		NearbyActivity nearby = (NearbyActivity) tabs.getLocalActivityManager().getCurrentActivity();
		((TitleBar) nearby.findViewById(R.id.titleBarQuickView)).getLeftButton().performClick();
		// The left title button opens the tab screen's side menu.
		assertTrue(tabs.menu.isMenuShowing());
		tabs.findViewById(R.id.menuVisitors).performClick();
		VisitorsActivity visitors = WaitForScreen(VisitorsActivity.class);
		// User 1 has visitors 3 and 7 in the fixture store.
		Shows(visitors, 3, 7);

		// A visitor not seen before is framed and comes first.
		store.visits.put("6>1", AttendTest.Now());
		// The visit from user 6 is added before the refresh, and the list must then put this
		// unseen visitor first.
		Refresh();
		Shows(visitors, 6, 3, 7);
		GridView grid = (GridView) visitors.findViewById(R.id.gridViewPersonList);
		// Row 0, the new visitor, shows the frame; row 1 keeps it INVISIBLE rather than GONE.
		assertEquals(View.VISIBLE, grid.getAdapter().getView(0, null, grid).findViewById(R.id.imgFrame).getVisibility());
		assertEquals(View.INVISIBLE, grid.getAdapter().getView(1, null, grid).findViewById(R.id.imgFrame).getVisibility());

		// Each list's own side menu leads on.
		((TitleBar) visitors.findViewById(R.id.titleBarVisitList)).getLeftButton().performClick();
		visitors.findViewById(R.id.menuMatches).performClick();
		MatchesActivity matches = WaitForScreen(MatchesActivity.class);
		Shows(matches, 6);
		((TitleBar) matches.findViewById(R.id.titleBarMatchList)).getLeftButton().performClick();
		matches.findViewById(R.id.menuFavourites).performClick();
		FavouritesActivity followed = WaitForScreen(FavouritesActivity.class);
		Shows(followed, 3);
		((TitleBar) followed.findViewById(R.id.titleBarFavouritesList)).getLeftButton().performClick();
		followed.findViewById(R.id.menuBlocked).performClick();
		BlockedActivity blocked = WaitForScreen(BlockedActivity.class);
		// The empty message is read only after the progress bar is GONE, which lets the load
		// finish before the text is checked.
		WaitFor("the empty blocked list", () -> blocked.findViewById(R.id.progressBarPersonList).getVisibility() == View.GONE);
		assertEquals(blocked.getString(R.string.person_list_empty), ((TextView) blocked.findViewById(R.id.match)).getText().toString());

		// Each reloads on the refresh broadcast: Jan blocked leaves visitors and matches.
		store.blocks.put("1>6", AttendTest.Now());
		// A new favourite from user 1 adds user 4 to the followed list.
		store.favs.put("1>4", AttendTest.Now());
		Refresh();
		// All four screens stay open under one another, so this single broadcast must reload each
		// one; Shows(matches) with no ids waits for an empty list.
		Shows(visitors, 3, 7);
		Shows(matches);
		Shows(followed, 3, 4);
		Shows(blocked, 6);

		// Each has its filter button.
		int[][] bars = { { 0, R.id.titleBarVisitList }, { 1, R.id.titleBarMatchList }, { 2, R.id.titleBarFavouritesList }, { 3, R.id.titleBarBlockedList } };
		Activity[] screens = { visitors, matches, followed, blocked };
		for (int[] b : bars) {
			((TitleBar) screens[b[0]].findViewById(b[1])).getRightButton().performClick();
			// Started checks that each right button launched the filter screen.
			Started(FilterActivity.class);
		}
	}

	@Test
	public void UnknownDistancesLast() {
		Store store = server.store();
		// Clearing the latitude of users 3 and 5 before sign-in leaves them without a distance.
		store.user(3).lat = null;
		store.user(5).lat = null;
		TabScreenActivity tabs = SignIn("marko@example.com", "marko123");
		NearbyActivity nearby = (NearbyActivity) tabs.getLocalActivityManager().getCurrentActivity();
		WaitFor("the people nearby", () -> Ids(nearby).size() == 7);
		List<NearbyPerson> people = List(nearby).GetPersonList();
		// The five known distances must be ascending, and the two unknown ones come last as "nan".
		for (int i = 1; i < 5; i++)
			assertTrue(Float.parseFloat(people.get(i - 1).get_distance()) <= Float.parseFloat(people.get(i).get_distance()));
		assertEquals("nan", people.get(5).get_distance());
		assertEquals("nan", people.get(6).get_distance());
	}

	@Test
	public void VisitorsResumeKeepsOneReceiver() {
		SignIn("ana@example.com", "ana123");
		// setup runs create, start and resume, so the receiver count is taken with the screen
		// already registered; two pause and resume cycles must leave that count unchanged, so
		// every registration on resume is undone on pause.
		ActivityController<VisitorsActivity> visitors = Robolectric.buildActivity(VisitorsActivity.class).setup();
		Intent refresh = new Intent("si.peltatra.feelink.refreshNearby");
		int receivers = shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(refresh).size();
		visitors.pause().resume().pause().resume();
		assertEquals(receivers, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(refresh).size());
	}
}
