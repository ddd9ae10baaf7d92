package si.peltatra.feelink;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import si.peltatra.feelink.controls.other.BadgeView;
import si.peltatra.feelink.controls.other.TitleBar;
import si.peltatra.feelink.controls.slidingmenu.SlidingMenu;
import si.peltatra.feelink.lib.Settings;
import stubs.server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 4: the tab screen, the side menu, badges, location and device services at start. */
public class TabScreenTest extends AppTestBase {

	/** Job 1: five tabs, each its screen as the tab screen's child, Nearby first; the content slides; no menu swipe on tab 1. */
	@Test
	public void TabsOpenTheirScreens() {
		TabScreenActivity tabs = SignIn("ana@example.com", "ana123");
		TabWidget widget = tabs.getTabWidget();
		assertEquals(5, widget.getTabCount());
		assertEquals(NearbyActivity.class, tabs.getCurrentActivity().getClass());

		Class<?>[] screens = { NightLifeActivity.class, PlayActivity.class, NearbyActivity.class, ChatListActivity.class, NewsActivity.class };
		for (int i = 0; i < screens.length; i++) {
			widget.getChildTabViewAt(i).performClick();
			assertTrue(tabs.getTabHost().getCurrentView().getAnimation() instanceof TranslateAnimation);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(screens[i], tabs.getCurrentActivity().getClass());
			assertSame(tabs, tabs.getCurrentActivity().getParent());
			assertEquals("menu swipe on tab " + i, i != 1, SwipeOpensMenu(tabs.menu));
		}
	}

	/** Mend: after a screen with its own menu (Matches) opened, a tab change drives the tab screen's menu, not that one. */
	@Test
	public void TabChangeDrivesItsOwnMenu() {
		TabScreenActivity tabs = SignIn("ana@example.com", "ana123");
		tabs.toggleMenu();
		tabs.findViewById(R.id.menuMatches).performClick();
		WaitForScreen(MatchesActivity.class);
		assertNotSame(tabs.menu, Settings.SlidingMenu);

		tabs.getTabWidget().getChildTabViewAt(1).performClick();
		assertFalse(SwipeOpensMenu(tabs.menu));
		assertTrue(SwipeOpensMenu(Settings.SlidingMenu));
	}

	/** Job 2: the hamburger opens the menu and Back closes it; the items open their screens; log out goes back to the start. */
	@Test
	public void MenuOpensScreensAndLogsOut() {
		TabScreenActivity tabs = SignIn("ana@example.com", "ana123");
		NearbyActivity nearby = (NearbyActivity) tabs.getCurrentActivity();
		nearby.findViewById(R.id.btnTitleBarLeft).performClick();
		assertTrue(tabs.menu.isMenuShowing());
		assertEquals("Ana", ((TextView) tabs.findViewById(R.id.lblMenuNick)).getText().toString());
		nearby.onBackPressed();
		assertFalse(tabs.menu.isMenuShowing());

		int[] items = { R.id.menuEditProfile, R.id.menuVisitors, R.id.menuMatches, R.id.menuFavourites, R.id.menuBlocked,
				R.id.menuPremium, R.id.menuTickets, R.id.menuChangePassword, R.id.menuOrganize, R.id.menuUploadNightclub };
		Class<?>[] screens = { EditProfileActivity.class, VisitorsActivity.class, MatchesActivity.class, FavouritesActivity.class,
				BlockedActivity.class, PremiumActivity.class, DrinkPurchasesActivity.class, ChangePasswordActivity.class,
				OrganizeActivity.class, UploadNightclubActivity.class };
		for (int i = 0; i < items.length; i++) {
			tabs.toggleMenu();
			tabs.findViewById(items[i]).performClick();
			assertNotNull(screens[i].getSimpleName(), Started(screens[i]));
			assertFalse(tabs.menu.isMenuShowing());
		}

		tabs.findViewById(R.id.menuLogout).performClick();
		assertNotNull(Started(SplashScreenActivity.class));
		assertFalse(Settings.IsUserLogged);
		assertTrue(tabs.isFinishing());
	}

	/** Job 3: get_badge gives the like (tab 1), chat (tab 3) and visits (title bar) badges; the refresh broadcast reloads; the chat tab resets matches. */
	@Test
	public void BadgesShowTheServerCounts() {
		server.store().addMessage(4, 2, "Hi Marko");
		TabScreenActivity tabs = SignIn("marko@example.com", "marko123");
		WaitFor("like and chat badges", () -> "1".equals(BadgeOn(tabs, 1)) && "1".equals(BadgeOn(tabs, 3)));
		TextView visits = tabs.getCurrentActivity().findViewById(R.id.badgeTitleBar);
		assertEquals(View.VISIBLE, visits.getVisibility());
		assertEquals("1", visits.getText().toString());

		server.store().like(7, 2, System.currentTimeMillis() / 1000);
		tabs.sendBroadcast(new Intent("si.peltatra.feelink.refreshBadges").putExtra("action", "refreshLike"));
		WaitFor("like badge 2", () -> "2".equals(BadgeOn(tabs, 1)));

		assertEquals(1, server.store().badges(2)[1]);
		tabs.getTabWidget().getChildTabViewAt(3).performClick();
		WaitFor("match count reset", () -> server.store().badges(2)[1] == 0);
	}

	/** Issue 27: a title bar without a colour takes the default; detached and attached again, its badge still refreshes. */
	@Test
	public void TitleBarDefaultColourAndBadgeAfterReattach() {
		TabScreenActivity tabs = SignIn("ana@example.com", "ana123");
		TitleBar bar = new TitleBar(tabs, null);
		assertEquals(tabs.getResources().getColor(R.color.default_text_color),
				((ColorDrawable) bar.findViewById(R.id.titleBarBackground).getBackground()).getColor());

		ViewGroup root = (ViewGroup) tabs.getWindow().getDecorView();
		root.addView(bar);
		root.removeView(bar);
		root.addView(bar);
		View badge = bar.findViewById(R.id.badgeTitleBar);
		badge.setVisibility(View.GONE);
		tabs.sendBroadcast(new Intent("si.peltatra.feelink.refreshBadges").putExtra("action", "refreshMenuBadges"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, badge.getVisibility());
		root.removeView(bar);
	}

	/** Job 4: the device's last position goes to the server through the fused provider, and so does a new one. */
	@Test
	public void PositionGoesToTheServer() {
		ShadowLocationManager lm = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
		lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, At(45.548, 13.730));
		SignIn("ana@example.com", "ana123");
		Store.User ana = server.store().user(1);
		WaitFor("last position on the server", () -> Double.valueOf(45.548).equals(ana.lat) && Double.valueOf(13.730).equals(ana.lon));

		lm.simulateLocation(At(46.239, 14.356));
		WaitFor("new position on the server", () -> Double.valueOf(46.239).equals(ana.lat) && Double.valueOf(14.356).equals(ana.lon));
	}

	/** Job 4 without a position: the location dialog, and get_gps_by_ip's answer posted back. */
	@Test
	public void NoPositionTakesItByIp() {
		Store.User ana = server.store().user(1);
		ana.lat = ana.lon = null;
		TabScreenActivity tabs = SignIn("ana@example.com", "ana123");
		WaitFor("position by IP on the server", () -> Double.valueOf(46.0569).equals(ana.lat) && Double.valueOf(14.5058).equals(ana.lon));
		Dialog shown = ShadowDialog.getLatestDialog();
		assertTrue(shown.isShowing());
		assertEquals(tabs.getString(R.string.location_not_found), ((TextView) shown.findViewById(android.R.id.message)).getText().toString());
	}

	/** Job 5: billing bound and asked for the like packs (listed by price; unpaid, nothing is bought); the language is stored. */
	@Test
	public void DeviceServicesAtStart() {
		Settings.InAppService = null;
		server.store().user(1).language = "";
		SignIn("ana@example.com", "ana123");
		WaitFor("billing bound", () -> Settings.InAppService != null);
		assertEquals(5, Settings.SkuItems.size());
		assertEquals("feelink_inapp_like_25", Settings.SkuItems.get(0).getProductID());
		WaitFor("language on the server", () -> "en".equals(server.store().user(1).language));
	}

	/** notification_like (through the splash, as a notification opens the app) and tabIndex choose the start. */
	@Test
	public void NotificationsChooseTheStart() {
		SignIn("ana@example.com", "ana123");
		assertEquals(1, FromNotification(new Intent().putExtra("notification_like", "like")).getTabHost().getCurrentTab());

		TabScreenActivity chat = FromNotification(new Intent().putExtra("notification_like", "new_chat").putExtra("user_id_to", 6).putExtra("user_name", "Jan"));
		assertEquals(3, chat.getTabHost().getCurrentTab());
		Intent open = Started(ChatActivity.class);
		assertEquals(6, open.getIntExtra("user_id_to", 0));
		assertEquals("Jan", open.getStringExtra("user_name"));

		assertEquals(2, FromNotification(new Intent().putExtra("notification_like", "view")).getTabHost().getCurrentTab());
		assertNotNull(Started(VisitorsActivity.class));
		FromNotification(new Intent().putExtra("notification_like", "match"));
		assertNotNull(Started(MatchesActivity.class));

		Intent news = new Intent(RuntimeEnvironment.getApplication(), TabScreenActivity.class).putExtra("tabIndex", 4);
		assertEquals(4, Robolectric.buildActivity(TabScreenActivity.class, news).setup().get().getTabHost().getCurrentTab());
	}

	/** The splash opened with the notification's extras, and the tab screen it goes on to. */
	private static TabScreenActivity FromNotification(Intent extras) {
		Robolectric.buildActivity(SplashScreenActivity.class, extras.setClass(RuntimeEnvironment.getApplication(), SplashScreenActivity.class)).setup();
		return WaitForScreen(TabScreenActivity.class);
	}

	/** A swipe to the right over the screen: whether it opened the side menu (closed again after). */
	private static boolean SwipeOpensMenu(SlidingMenu menu) {
		long t = SystemClock.uptimeMillis();
		menu.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 100, 0));
		menu.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 100, 0));
		menu.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 1000, 100, 0));
		menu.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 1000, 100, 0));
		boolean opened = menu.isMenuShowing();
		if (opened)
			menu.toggle(false);
		return opened;
	}

	/** The text of the shown badge on a tab, or null. */
	private static String BadgeOn(TabScreenActivity tabs, int tab) {
		return BadgeIn(tabs.getTabWidget().getChildTabViewAt(tab));
	}

	private static String BadgeIn(View v) {
		if (v instanceof BadgeView && v.getVisibility() == View.VISIBLE) return ((BadgeView) v).getText().toString();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				String t = BadgeIn(((ViewGroup) v).getChildAt(i));
				if (t != null) return t;
			}
		return null;
	}

	private static Location At(double lat, double lon) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setTime(System.currentTimeMillis());
		return l;
	}
}
