/*
 * Robolectric tests start the app at the splash screen and check where each start path leads.
 * Signed out and online, the splash reaches the login screen with the detail groups and questions
 * loaded into Settings. With a details URL that does not parse, it still reaches login, with no
 * questions. Offline, it shows an alert whose three buttons retry, close or open the stored
 * tickets. SetOnline, ShownDialog and Click switch the network, find the alert and press a button,
 * and the tests call them in that order.
 */
package si.peltatra.feelink;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;

import si.peltatra.feelink.lib.Database;
import si.peltatra.feelink.lib.Globals;
import si.peltatra.feelink.lib.MyDisplay;
import si.peltatra.feelink.lib.Settings;
import si.peltatra.feelink.lib.model.DetailQuestion;
import si.peltatra.feelink.lib.model.Drink;
import si.peltatra.feelink.lib.model.PurchaseTicket;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Issue 2: the app's start, not signed in and offline. */
public class StartTest extends AppTestBase {

	@Test
	public void StartNotSignedInLoadsDetailsAndOpensLogin() {
		// setup() drives the splash through create, start and resume, so its start work is already
		// under way when WaitForScreen begins polling.
		Robolectric.buildActivity(SplashScreenActivity.class).setup();
		WaitForScreen(LoginActivity.class);

		assertTrue(MyDisplay.Width > 0 && MyDisplay.Density > 0);
		assertEquals(3, Settings.DetailGroups.size());
		assertEquals(7, Settings.DetailQuestions.size());
		assertEquals(2, Settings.DetailGroups.get(1).get_questions().size());
		DetailQuestion music = Settings.DetailQuestions.get(3);
		assertEquals("Music", music.get_langValue().get("en"));
		assertEquals(4, music.get_questionItems().size());
		assertEquals("Techno", music.get_questionItems().get(1).get_langValue().get("en"));
	}

	/** A details file that does not parse still lets the start go on (issue 27). */
	@Test
	public void StartGoesOnWhenTheDetailsDoNotParse() {
		// The field is static and is read by the splash, so it has to be set before the splash is
		// built.
		Globals.DETAILS_QUESTIONS_URL = server.baseUrl() + "/details/missing.xml";
		Robolectric.buildActivity(SplashScreenActivity.class).setup();
		WaitForScreen(LoginActivity.class);
		assertEquals(0, Settings.DetailQuestions.size());
	}

	@Test
	public void StartOfflineShowsDialogCloseAndRetry() {
		// The network goes off before the splash is built, so its first connection check finds no
		// active network.
		SetOnline(false);
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		AlertDialog dialog = ShownDialog();
		assertEquals(splash.getString(R.string.alert_no_connection),
				((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

		// Retry while still offline: the dialog again.
		Click(dialog, DialogInterface.BUTTON_POSITIVE);
		AlertDialog again = ShownDialog();
		// assertNotSame shows that Retry built and showed a new alert instead of reopening the old
		// one, and the null from NextStarted shows that nothing was launched.
		assertNotSame(dialog, again);
		assertNull(NextStarted());

		// Close finishes the splash.
		Click(again, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(splash.isFinishing());

		// Back online, Retry goes on to the login screen.
		Robolectric.buildActivity(SplashScreenActivity.class).setup();
		SetOnline(true);
		Click(ShownDialog(), DialogInterface.BUTTON_POSITIVE);
		WaitForScreen(LoginActivity.class);
	}

	@Test
	public void StartOfflineMyTicketsWithoutTickets() {
		DrinkPurchasesActivity purchases = OfflineTickets(0);
		assertEquals(View.VISIBLE, purchases.findViewById(R.id.layPurchasesEmpty).getVisibility());
		// With no stored tickets, the pager is given no adapter at all rather than an empty one.
		assertNull(((ViewPager) purchases.findViewById(R.id.pagerPurchasedItems)).getAdapter());
		// The snackbar's text is looked up from the window's decor view, where the snackbar is
		// attached.
		TextView message = (TextView) purchases.getWindow().getDecorView().findViewById(R.id.snackbar_text);
		assertEquals(purchases.getString(R.string.no_tickets), message.getText().toString());
	}

	@Test
	public void StartOfflineMyTicketsShowsStoredTickets() {
		DrinkPurchasesActivity purchases = OfflineTickets(2);
		assertEquals(View.GONE, purchases.findViewById(R.id.layPurchasesEmpty).getVisibility());
		assertEquals(2, ((ViewPager) purchases.findViewById(R.id.pagerPurchasedItems)).getAdapter().getCount());
		// The page indicator has one child per ticket, so two tickets give two dots.
		assertEquals(2, ((LinearLayout) purchases.findViewById(R.id.pageControlViewTicket)).getChildCount());
	}

	/** Offline start with this many tickets stored on the device, then My tickets. */
	private DrinkPurchasesActivity OfflineTickets(int tickets) {
		// The splash is built before the tickets are inserted, but the inserts still happen before
		// the neutral button opens the tickets screen.
		SetOnline(false);
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		// As an earlier online visit of the purchases screen stores them.
		for (int id = 1; id <= tickets; id++)
			Database.getInstance().insertPurchaseTicket(new PurchaseTicket(id, "CODE" + id, 1900000000L, 1, id,
					"Event " + id, "Club", "Street 1", server.baseUrl() + "/images/club.jpg", new ArrayList<Drink>()));
		// The neutral button finishes the splash and starts DrinkPurchasesActivity with the
		// isOffline extra set to true.
		Click(ShownDialog(), DialogInterface.BUTTON_NEUTRAL);
		assertTrue(splash.isFinishing());
		DrinkPurchasesActivity purchases = WaitForScreen(DrinkPurchasesActivity.class);
		assertTrue(purchases.getIntent().getBooleanExtra("isOffline", false));
		// Idling the main looper runs the screen's queued work, such as the snackbar and adapter
		// setup, before the caller makes its checks.
		shadowOf(Looper.getMainLooper()).idle();
		return purchases;
	}

	static void SetOnline(boolean online) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network reads as offline; online sets a connected Wi-Fi NetworkInfo.
		shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	private static AlertDialog ShownDialog() {
		// getLatestDialog gives the most recently created dialog; the cast fails if that dialog is
		// not an AlertDialog.
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		return d;
	}

	private static void Click(AlertDialog d, int which) {
		d.getButton(which).performClick();
		// The click's handlers may post further work, so the looper is drained before the caller
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
