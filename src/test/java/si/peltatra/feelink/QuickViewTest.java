/*
 * Tests the person screens under Robolectric: the quick view opened from Nearby, News, the Play
 * tab and the match alert, and its like, follow, report, block, photo and chat actions. It also
 * covers the premium like packs and the older QuickViewActivity. The helpers share static state:
 * OpenFromNearby and OldQuickIntent sign in and set _tabs, and Open and Tab need _tabs and _grid
 * set earlier in the same test. Open taps a grid item and builds the NewQuickActivity the tap
 * started. Card then picks the even or odd copy of a view for the focused card. Results are
 * checked in the test server's store, whose maps are keyed "viewer>other" by user ids, with Ana as
 * user 1.
 */
package si.peltatra.feelink;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import si.peltatra.feelink.controls.other.TitleBar;
import si.peltatra.feelink.lib.Settings;
import si.peltatra.feelink.lib.model.NearbyPerson;
import stubs.server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 9: the quick view, likes and follows, blocks, photos, chat, the Play tab, the match alert, premium likes. */
public class QuickViewTest extends AppTestBase {

	/**
	 * Set by OpenFromNearby, OldQuickIntent or a test's own SignIn; Tab reads it.
	 */
	static TabScreenActivity _tabs;
	/**
	 * The Nearby grid that Open searches. It is set by OpenFromNearby and
	 * NextCardWithoutLargePhoto.
	 */
	static GridView _grid;
	/**
	 * The controller of the quick view Open built last.
	 */
	static ActivityController<NewQuickActivity> _quick;

	static Store Store() {
		return server.store();
	}

	/** Signs in and opens the quick view on the Nearby tab's person with this nickname. */
	static NewQuickActivity OpenFromNearby(String email, String password, String nickname) {
		// Waits until the Nearby grid has people before searching it.
		_tabs = SignIn(email, password);
		_grid = (GridView) _tabs.getLocalActivityManager().getCurrentActivity().findViewById(R.id.gridViewPersonList);
		WaitFor("nearby list", () -> _grid.getAdapter() != null && _grid.getAdapter().getCount() > 0);
		return Open(nickname);
	}

	/** Shows the tab and gives its activity. */
	static Activity Tab(int index) {
		_tabs.getTabHost().setCurrentTab(index);
		return _tabs.getLocalActivityManager().getCurrentActivity();
	}

	/** Taps the person with this nickname in the list last shown. */
	static NewQuickActivity Open(String nickname) {
		for (int i = 0; i < _grid.getAdapter().getCount(); i++) {
			if (((NearbyPerson) _grid.getAdapter().getItem(i)).get_nickname().equals(nickname)) {
				// Clicking the item only records the start intent. The activity is then built and
				// set up from the intent Started returns for NewQuickActivity.
				_grid.performItemClick(null, i, i);
				_quick = Robolectric.buildActivity(NewQuickActivity.class, Started(NewQuickActivity.class)).setup();
				return _quick.get();
			}
		}
		// Reached only when no grid item has that nickname.
		throw new AssertionError(nickname + " is not in the list");
	}

	/** The focused card's view: a list starts on the even card at even indices, a single person on the odd one. */
	static View Card(NewQuickActivity q, int evenId, int oddId) {
		// A list screen alternates two card layouts by index: index 4 uses evenId, index 3 uses
		// oddId. A screen opened with isSingle or isSingle2 uses oddId. Passing the ids swapped
		// gives the other card, which NextCardWithoutLargePhoto uses to reach the next person.
		Intent i = q.getIntent();
		boolean single = i.getBooleanExtra("isSingle", false) || i.getBooleanExtra("isSingle2", false);
		return q.findViewById(!single && i.getIntExtra("index", 0) % 2 == 0 ? evenId : oddId);
	}

	static String Text(View v) {
		return ((TextView) v).getText().toString();
	}

	static NearbyPerson Listed(NewQuickActivity q, int offset) {
		ArrayList<?> list = (ArrayList<?>) q.getIntent().getSerializableExtra("personList");
		// The offset counts from the focused index and wraps: with index 2 in a list of 3, offset
		// 1 gives item 0.
		return (NearbyPerson) list.get((q.getIntent().getIntExtra("index", 0) + offset) % list.size());
	}

	static void Touch(View v, int action, float x, float y) {
		// Down time and event time are the same, and the event is recycled once dispatched.
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	static void Idle(int seconds) {
		// Advances the main looper's clock, running delayed tasks that fall due within that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	static Dialog LatestDialog() {
		// Waits until the latest dialog is actually showing, not merely created.
		WaitFor("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	/** Opens the title bar's menu and picks the item. */
	static void ChooseMenu(NewQuickActivity q, int itemId) {
		((TitleBar) q.findViewById(R.id.titleBarQuickView)).getRightButton().performClick();
		// Rather than clicking the popup's row, calls its item listener directly with the item
		// found by id.
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
	}

	static void Drag(NewQuickActivity q) {
		View card = Card(q, R.id.rltEvenPerson, R.id.rltOddPerson);
		int w = q.getWindowManager().getDefaultDisplay().getWidth(), h = q.getWindowManager().getDefaultDisplay().getHeight();
		// Presses at the screen centre, moves 100 pixels down and lifts near the bottom-left
		// corner. BrowseDragAndVisit checks that this shows the next person. The one-second idle
		// lets delayed work run.
		Touch(card, MotionEvent.ACTION_DOWN, w / 2, h / 2);
		Touch(card, MotionEvent.ACTION_MOVE, w / 2, h / 2 + 100);
		Touch(card, MotionEvent.ACTION_UP, 5, h - 5);
		Idle(1);
	}

	@Test
	public void BrowseDragAndVisit() {
		NewQuickActivity quick = OpenFromNearby("ana@example.com", "ana123", "Maja");
		NearbyPerson maja = Listed(quick, 0), next = Listed(quick, 1);
		assertEquals("Maja, " + maja.get_age(), Text(Card(quick, R.id.txtNameEven, R.id.txtNameOdd)));
		assertEquals("Ljubljana", Text(Card(quick, R.id.txtLocationEven, R.id.txtLocationOdd)));
		assertEquals("Coffee by day, cocktails by night.", Text(Card(quick, R.id.txtDescriptionEven, R.id.txtDescriptionOdd)));
		assertEquals("1/3", Text(Card(quick, R.id.txtPhotosEven, R.id.txtPhotosOdd)));
		assertEquals("1 " + quick.getString(R.string.hour_ago), Text(Card(quick, R.id.txtLastActionEven, R.id.txtLastActionOdd)));
		assertEquals(R.drawable.shape_online_big, shadowOf(Card(quick, R.id.linDistanceEven, R.id.linDistanceOdd).getBackground()).getCreatedFromResId());
		// The visit is not recorded at once, only after five seconds on the card.
		assertFalse(Store().visits.containsKey("1>3"));
		Idle(5);
		WaitFor("the visit", () -> Store().visits.containsKey("1>3"));

		Drag(quick);
		// After the drag, the title bar shows the next person's nickname and age.
		assertEquals(next.get_nickname() + ", " + next.get_age(), Text(quick.findViewById(R.id.lblTitleBarTitle)));
		Idle(5);
		WaitFor("the next visit", () -> Store().visits.containsKey("1>" + next.get_userID()));
	}

	@Test
	public void SingleLoadsUserInfo() {
		Store.PhotoNews news = new Store.PhotoNews();
		// A news entry saying user 3 set the photo u3_2.jpg, timestamped now in seconds.
		news.who = 3; news.event = "set_photo"; news.photo = "u3_2.jpg"; news.time = System.currentTimeMillis() / 1000;
		Store().photoNews.add(news);
		_tabs = SignIn("ana@example.com", "ana123");
		// Tab index 4 holds the news list.
		Activity newsScreen = Tab(4);
		ListView list = (ListView) newsScreen.findViewById(R.id.listViewNews);
		WaitFor("the news", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if ("set_photo".equals(((NearbyPerson) list.getAdapter().getItem(i)).get_profilePhotoLarge())) list.performItemClick(null, i, i);
		NewQuickActivity quick = WaitForScreen(NewQuickActivity.class);
		assertTrue(quick.getIntent().getBooleanExtra("isSingle", false));
		// A single person's card is filled by a get_user_info request, so the description is
		// waited for. Afterwards the counter reads 2/3 and the name carries a number for the age.
		WaitFor("get_user_info", () -> Text(quick.findViewById(R.id.txtDescriptionOdd)).equals("Coffee by day, cocktails by night."));
		assertEquals("2/3", Text(quick.findViewById(R.id.txtPhotosOdd)));
		assertTrue(Text(quick.findViewById(R.id.txtNameOdd)).matches("Maja, \\d+"));
	}

	@Test
	public void FollowAndLike() {
		// Ana already follows Maja (user 3), so the first tap unfollows and the second follows
		// again. A like adds "1>3" and shows the wink-sent dialog.
		NewQuickActivity quick = OpenFromNearby("ana@example.com", "ana123", "Maja");
		View follow = Card(quick, R.id.imgBtnFollowEven, R.id.imgBtnFollowOdd), like = Card(quick, R.id.imgBtnCompEven, R.id.imgBtnCompOdd);
		follow.performClick();
		WaitFor("unfollow", () -> !Store().favs.containsKey("1>3"));
		follow.performClick();
		WaitFor("follow", () -> Store().favs.containsKey("1>3"));
		like.performClick();
		WaitFor("like", () -> Store().likes.containsKey("1>3"));
		WaitFor("the wink-sent dialog", () -> AppStart.Texts(LatestDialog().getWindow().getDecorView()).contains(quick.getString(R.string.lb_wink_sent)));

		// Jan and Ana like each other: a tap takes Ana's like back.
		NewQuickActivity jan = Open("Jan");
		// Jan is user 6 and Ana's like to him exists, so this tap removes "1>6".
		Card(jan, R.id.imgBtnCompEven, R.id.imgBtnCompOdd).performClick();
		WaitFor("unlike", () -> !Store().likes.containsKey("1>6"));
	}

	@Test
	public void BlockAndReport() {
		// A two-word reason enables Send while "Bad" does not. The report record carries
		// other_user_id 3 and the reason. Blocking asks for confirmation; choosing Block again
		// unblocks without a dialog.
		NewQuickActivity quick = OpenFromNearby("ana@example.com", "ana123", "Maja");
		ChooseMenu(quick, R.id.action_report);
		Dialog report = LatestDialog();
		EditText reason = (EditText) report.findViewById(R.id.dialogMessageOwn);
		View send = report.findViewById(R.id.yesBtn);
		reason.setText("Bad");
		assertFalse(send.isEnabled());
		reason.setText("Fake profile");
		assertTrue(send.isEnabled());
		send.performClick();
		WaitFor("the report", () -> Store().records("report").size() == 1);
		assertEquals("3", Store().records("report").get(0).get("other_user_id"));
		assertEquals("Fake profile", Store().records("report").get(0).get("reason"));

		ChooseMenu(quick, R.id.action_block);
		((AlertDialog) LatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		WaitFor("the block", () -> Store().blocked(1, 3));
		ChooseMenu(quick, R.id.action_block);
		WaitFor("the unblock", () -> !Store().blocked(1, 3));
	}

	@Test
	public void PhotosFullScreen() {
		NewQuickActivity quick = OpenFromNearby("ana@example.com", "ana123", "Maja");
		((ViewPager) Card(quick, R.id.imgPagerEven, R.id.imgPagerOdd)).setCurrentItem(1);
		View card = Card(quick, R.id.rltEvenPerson, R.id.rltOddPerson);
		// A down and an up at the same point make a tap, which opens ImageZoomActivity.
		Touch(card, MotionEvent.ACTION_DOWN, 100, 100);
		Touch(card, MotionEvent.ACTION_UP, 100, 100);
		ImageZoomActivity zoom = WaitForScreen(ImageZoomActivity.class);
		ViewPager pager = (ViewPager) zoom.findViewById(R.id.pagerImageZoom);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());

		zoom.findViewById(R.id.btnZoomLike).performClick();
		WaitFor("the like", () -> Store().likes.containsKey("1>3"));
		zoom.findViewById(R.id.btnZoomFollow).performClick();
		// Maja was followed, so the zoom screen's follow button removes the follow.
		WaitFor("the unfollow", () -> !Store().favs.containsKey("1>3"));
		zoom.findViewById(R.id.btnZoomChat).performClick();
		// Chat closes the zoom screen with a fade-in transition and starts a chat with user 3.
		assertTrue(zoom.isFinishing());
		assertEquals(R.anim.fade_in, shadowOf(zoom).getPendingTransitionEnterAnimationResourceId());
		assertEquals(3, Started(ChatActivity.class).getIntExtra("user_id_to", 0));
	}

	@Test
	public void ChatFromCard() {
		// Marko is a man: the card offers chat only to someone who liked him (Maja), not to Ana.
		NewQuickActivity quick = OpenFromNearby("marko@example.com", "marko123", "Maja");
		View send = Card(quick, R.id.txtSendEven, R.id.txtSendOdd);
		assertEquals(View.VISIBLE, send.getVisibility());
		send.performClick();
		Intent chat = Started(ChatActivity.class);
		assertEquals(3, chat.getIntExtra("user_id_to", 0));
		assertEquals("Maja", chat.getStringExtra("user_name"));
		// The chat opened from a card carries show_profile set to false.
		assertFalse(chat.getBooleanExtra("show_profile", true));
		NewQuickActivity ana = Open("Ana");
		assertEquals(View.GONE, Card(ana, R.id.txtSendEven, R.id.txtSendOdd).getVisibility());
	}

	@Test
	public void LikeLimitRule() {
		// One like left: the like on Maja uses it, so the like on Luka (user 4) is refused with
		// the in-app alert and no "1>4" is stored. The alert's positive button opens
		// PremiumActivity, whose count footer then shows 0.
		Store().user(1).likesLeft = 1;
		NewQuickActivity quick = OpenFromNearby("ana@example.com", "ana123", "Maja");
		Card(quick, R.id.imgBtnCompEven, R.id.imgBtnCompOdd).performClick();
		WaitFor("the last like", () -> Store().likes.containsKey("1>3"));
		NewQuickActivity luka = Open("Luka");
		Card(luka, R.id.imgBtnCompEven, R.id.imgBtnCompOdd).performClick();
		AlertDialog limit = (AlertDialog) LatestDialog();
		assertEquals(luka.getString(R.string.in_app_alert_title), Text(limit.findViewById(android.R.id.message)));
		assertFalse(Store().likes.containsKey("1>4"));
		limit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		PremiumActivity premium = WaitForScreen(PremiumActivity.class);
		WaitFor("the count", () -> LikeCount((ListView) premium.findViewById(R.id.listViewLikes)).contains(" 0 "));
	}

	@Test
	public void PlayTab() {
		_tabs = SignIn("ana@example.com", "ana123");
		// Tab 1 is the Play tab, starting with Luka, who liked Ana. Showing him resets the first
		// of Ana's badges. Passing leaves the empty text and adds no like.
		PlayActivity play = (PlayActivity) Tab(1);
		WaitFor("Luka, who liked Ana", () -> Text(play.findViewById(R.id.txtPlayName)).startsWith("Luka, "));
		WaitFor("the badge reset", () -> Store().badges(1)[0] == 0);
		play.findViewById(R.id.btnPlayPass).performClick();
		assertEquals(View.VISIBLE, play.findViewById(R.id.txtPlayEmpty).getVisibility());
		assertFalse(Store().likes.containsKey("1>4"));
	}

	@Test
	public void MatchAlert() {
		// Set before sign-in so the quick view opened from the alert can be recognised by this
		// description.
		Store().user(4).description = "Out every Friday.";
		_tabs = SignIn("ana@example.com", "ana123");
		PlayActivity play = (PlayActivity) Tab(1);
		WaitFor("Luka", () -> Text(play.findViewById(R.id.txtPlayName)).startsWith("Luka, "));
		// Luka already liked Ana, so her like makes a match and opens MatchAlertActivity.
		play.findViewById(R.id.btnPlayLike).performClick();
		MatchAlertActivity alert = WaitForScreen(MatchAlertActivity.class);
		assertTrue(Store().isMatch(1, 4));
		ImageView photo = (ImageView) alert.findViewById(R.id.imgMatchAlertImage);
		// A created-from resource id of -1 means the drawable was not made from a resource, so the
		// loaded photo is shown.
		WaitFor("Luka's photo", () -> photo.getDrawable() != null && shadowOf(photo.getDrawable()).getCreatedFromResId() == -1);
		assertNotNull(alert.findViewById(R.id.layBigImage).getAnimation());

		alert.findViewById(R.id.btnQuick).performClick();
		NewQuickActivity quick = WaitForScreen(NewQuickActivity.class);
		assertEquals("Luka", Listed(quick, 0).get_nickname());
		assertEquals("178", Listed(quick, 0).get_height());
		WaitFor("Luka's card", () -> Text(quick.findViewById(R.id.txtDescriptionOdd)).equals("Out every Friday."));

		// Chat finishes the alert and returns to the tab screen with CLEAR_TOP and
		// notification_like "new_chat". A tab screen built from that intent selects tab 3 and
		// starts a chat with user 4.
		alert.findViewById(R.id.btnChat).performClick();
		assertTrue(alert.isFinishing());
		Intent tabs = Started(TabScreenActivity.class);
		assertEquals("new_chat", tabs.getStringExtra("notification_like"));
		assertTrue((tabs.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		TabScreenActivity again = Robolectric.buildActivity(TabScreenActivity.class, tabs).setup().get();
		assertEquals(3, again.getTabHost().getCurrentTab());
		assertEquals(4, Started(ChatActivity.class).getIntExtra("user_id_to", 0));
	}

	@Test
	public void PremiumLikes() {
		_tabs = SignIn("ana@example.com", "ana123");
		// The like packs arrive in Settings.SkuItems after sign-in; the premium list is built from
		// them.
		WaitFor("the like packs", () -> Settings.SkuItems.size() >= 5);
		_tabs.findViewById(R.id.menuPremium).performClick();
		PremiumActivity premium = WaitForScreen(PremiumActivity.class);
		ListView packs = (ListView) premium.findViewById(R.id.listViewLikes);
		WaitFor("the count", () -> LikeCount(packs).contains(" 10 "));

		// Unpaid: the error, nothing credited.
		packs.performItemClick(null, 0, 0);
		WaitFor("the error", () -> AppStart.Texts(premium.getWindow().getDecorView()).contains(premium.getString(R.string.purchase_error)));
		assertEquals(10, Store().user(1).likesLeft);

		// Paid makes the billing service accept the purchase. The like_25 result is then passed to
		// onActivityResult directly, and the flag is reset in finally so later tests start unpaid.
		// 10 + 25 gives 35 likes.
		InAppBillingService.Paid = true;
		try {
			packs.performItemClick(null, 0, 0);
			Intent paid = new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"feelink_inapp_like_25\"}");
			premium.onActivityResult(1001, Activity.RESULT_OK, paid);
		} finally {
			InAppBillingService.Paid = false;
		}
		WaitFor("35 likes", () -> Store().user(1).likesLeft == 35);
		WaitFor("the new count", () -> LikeCount(packs).contains(" 35 "));
		// The count footer is replaced rather than added again, so exactly one remains.
		assertEquals(1, packs.getFooterViewsCount());
	}

	@Test
	public void MatchAlertChatBeforeInfo() {
		// No user info (an unknown user): the chat button waits for it instead of crashing.
		MatchAlertActivity alert = Robolectric.buildActivity(MatchAlertActivity.class, new Intent().putExtra("user_id_from", "99")).setup().get();
		alert.findViewById(R.id.btnChat).performClick();
		assertFalse(alert.isFinishing());
	}

	@Test
	public void NextCardWithoutLargePhoto() {
		_tabs = SignIn("ana@example.com", "ana123");
		FragmentActivity nearby = (FragmentActivity) _tabs.getLocalActivityManager().getCurrentActivity();
		_grid = (GridView) nearby.findViewById(R.id.gridViewPersonList);
		WaitFor("nearby list", () -> _grid.getAdapter() != null && _grid.getAdapter().getCount() > 1);
		// Edits the Nearby screen's live list so the person after Maja, wrapping to the first, has
		// no large photo. The next card, reached by swapping the ids in Card, then shows a single
		// page.
		List<NearbyPerson> live = PeopleTest.List(nearby).GetPersonList();
		int maja = 0;
		while (!live.get(maja).get_nickname().equals("Maja")) maja++;
		live.get((maja + 1) % live.size()).set_profilePhotoLarge("");
		NewQuickActivity quick = Open("Maja");
		assertEquals(1, ((ViewPager) Card(quick, R.id.imgPagerOdd, R.id.imgPagerEven)).getAdapter().getCount());
	}

	@Test
	public void PhotoThatFailsToLoad() throws Exception {
		// Maja's photo does not load: neither her card nor the card before hers, which preloads it, crashes.
		Throwable[] crash = new Throwable[1];
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// Exceptions thrown on any thread land in crash[0] instead of ending the run. The previous
		// handler is restored in finally.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash[0] = e);
		try {
			Store().user(3).profilePhoto = "%zz.jpg"; // a name the server cannot serve
			OpenFromNearby("ana@example.com", "ana123", "Maja");
			List<NearbyPerson> live = PeopleTest.List((FragmentActivity) _tabs.getLocalActivityManager().getCurrentActivity()).GetPersonList();
			int maja = 0;
			while (!live.get(maja).get_nickname().equals("Maja")) maja++;
			// Opens the person before Maja, wrapping to the last: Maja at index 0 of 5 gives index
			// 4. That card preloads Maja's photo.
			Open(live.get((maja + live.size() - 1) % live.size()).get_nickname());
			// The real sleep gives background loading threads time to fail. Idling then runs
			// anything they posted to the main looper.
			Thread.sleep(1500);
			Idle(1);
			assertEquals(null, crash[0]);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}

	/** Signs in as Ana and opens the older quick view on the Nearby list at Maja; the list is `people`. */
	static ActivityController<QuickViewActivity> OldQuick(ArrayList<NearbyPerson> people) {
		// people is filled in by OldQuickIntent, so the test can read the order the screen shows.
		return Robolectric.buildActivity(QuickViewActivity.class, OldQuickIntent(people)).setup();
	}

	static Intent OldQuickIntent(ArrayList<NearbyPerson> people) {
		// Fills people with the live Nearby list and rotates it left so Maja is at index 0: [A, B,
		// Maja, C] becomes [Maja, C, A, B]. The intent opens the old screen at index 0.
		_tabs = SignIn("ana@example.com", "ana123");
		FragmentActivity nearby = (FragmentActivity) _tabs.getLocalActivityManager().getCurrentActivity();
		WaitFor("nearby list", () -> PeopleTest.List(nearby).GetPersonList().size() > 1);
		people.addAll(PeopleTest.List(nearby).GetPersonList());
		int maja = 0;
		while (!people.get(maja).get_nickname().equals("Maja")) maja++;
		Collections.rotate(people, -maja);
		return new Intent(RuntimeEnvironment.getApplication(), QuickViewActivity.class).putExtra("personList", people).putExtra("index", 0);
	}

	/**
	 * Like Drag, but before lifting it moves sideways by toX and 250 pixels down; toX 0 is a
	 * straight downward drag.
	 */
	static void DragOld(QuickViewActivity q, int toX) {
		View pager = q.findViewById(R.id.pagerLayout);
		int w = q.getWindowManager().getDefaultDisplay().getWidth(), h = q.getWindowManager().getDefaultDisplay().getHeight();
		Touch(pager, MotionEvent.ACTION_DOWN, w / 2, h / 2);
		Touch(pager, MotionEvent.ACTION_MOVE, w / 2, h / 2 + 100);
		Touch(pager, MotionEvent.ACTION_MOVE, w / 2 + toX, h / 2 + 250);
		Touch(pager, MotionEvent.ACTION_UP, w / 2 + toX, h / 2 + 250);
		Idle(1);
	}

	@Test
	public void OldQuickViewEmptyList() {
		// With an empty list the screen finishes during create; destroy then closes the
		// controller.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), QuickViewActivity.class).putExtra("personList", new ArrayList<NearbyPerson>());
		ActivityController<QuickViewActivity> c = Robolectric.buildActivity(QuickViewActivity.class, i).create();
		assertTrue(c.get().isFinishing());
		c.destroy();
	}

	@Test
	public void OldQuickViewStraightDrag() {
		ArrayList<NearbyPerson> people = new ArrayList<NearbyPerson>();
		QuickViewActivity q = OldQuick(people).get();
		Idle(1);
		DragOld(q, 0);
		// Even a straight drag moves on to people[1].
		assertEquals(people.get(1).get_name(), Text(q.findViewById(R.id.lblTitleBarTitle)));
	}

	@Test
	public void OldQuickViewQuickChange() throws Exception {
		// The next person within the first half second, while the first photo's loader waits.
		ArrayList<NearbyPerson> people = new ArrayList<NearbyPerson>();
		Intent i = OldQuickIntent(people);
		// The screen is only created, not set up. With the choreographer paused, no frame moves
		// the clock, so changePerson runs while the first photo's loader still waits.
		ShadowChoreographer.setPaused(true); // no frame moves the clock on until the change
		QuickViewActivity q = Robolectric.buildActivity(QuickViewActivity.class, i).create().get();
		// changePerson is private, so it is called by reflection with true; afterwards the title
		// must show people[1].
		java.lang.reflect.Method change = QuickViewActivity.class.getDeclaredMethod("changePerson", boolean.class);
		change.setAccessible(true);
		change.invoke(q, true);
		ShadowChoreographer.setPaused(false);
		Idle(1);
		assertEquals(people.get(1).get_name(), Text(q.findViewById(R.id.lblTitleBarTitle)));
	}

	@Test
	public void OldQuickViewNoLargePhoto() {
		ArrayList<NearbyPerson> people = new ArrayList<NearbyPerson>();
		QuickViewActivity q = OldQuick(people).get();
		// Set after the screen opened, so only the person reached by the drag lacks a large photo:
		// three pages before the drag, one after.
		people.get(1).set_profilePhotoLarge("");
		Idle(1);
		ViewPager pager = (ViewPager) q.findViewById(R.id.imgPagerZoom);
		assertEquals(3, pager.getAdapter().getCount());
		DragOld(q, -100);
		assertEquals(1, pager.getAdapter().getCount());
	}

	@Test
	public void OldQuickViewLikeRefused() {
		// With no likes left, a tap on like turns the icon back to empty. A tap on the photo then
		// opens the zoom screen with is_like false.
		Store().user(1).likesLeft = 0;
		QuickViewActivity q = OldQuick(new ArrayList<NearbyPerson>()).get();
		ImageButton like = (ImageButton) q.findViewById(R.id.btnQuickLike);
		like.performClick();
		WaitFor("the like taken back", () -> shadowOf(like.getDrawable()).getCreatedFromResId() == R.drawable.ic_compliment_big_empty);
		View pager = q.findViewById(R.id.pagerLayout);
		Touch(pager, MotionEvent.ACTION_DOWN, 100, 100);
		Touch(pager, MotionEvent.ACTION_UP, 100, 100);
		assertFalse(Started(ImageZoomActivity.class).getBooleanExtra("is_like", true));
	}

	/** The count footer last added to the premium list ("" before any). */
	static String LikeCount(ListView packs) {
		// Footer views follow the items in a ListView's adapter, so the last position holds the
		// count footer; its txtWinkCount text is returned.
		if (packs.getFooterViewsCount() == 0) return "";
		return Text(packs.getAdapter().getView(packs.getAdapter().getCount() - 1, null, packs).findViewById(R.id.txtWinkCount));
	}
}
