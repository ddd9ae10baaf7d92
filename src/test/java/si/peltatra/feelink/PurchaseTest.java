/*
 * Drives the drink-purchase flow end to end under Robolectric. A test opens an event's drink
 * offer, adds drinks with Add, then taps Buy and picks a payment method with Pay. The payment
 * screen's result is handed back to the event screen, and the test checks the order in the test
 * server's store and the ticket saved in the local Database. PayPal and Stripe are never reached
 * over the network, so their screens are either backed out of or their results are built in test
 * code. The ticket tests put orders straight into the store with Buy and read them through the My
 * tickets screen, first online and then through the splash screen's offline path.
 */
package si.peltatra.feelink;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import com.paypal.android.sdk.payments.ProofOfPayment;
import com.stripe.Stripe;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import io.card.payment.CardIOActivity;
import si.peltatra.feelink.lib.Database;
import si.peltatra.feelink.lib.Globals;
import si.peltatra.feelink.lib.model.PurchaseTicket;
import stubs.server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static si.peltatra.feelink.NightLifeTest.DialogTexts;
import static si.peltatra.feelink.NightLifeTest.NightLife;
import static si.peltatra.feelink.NightLifeTest.OpenEvent;
import static si.peltatra.feelink.NightLifeTest.Text;

/** Issue 6: buying drinks with PayPal or a card, and My tickets. */
// card.io's classes carry no stack map frames; instrumenting them lets the JVM load them.
public class PurchaseTest extends AppTestBase {

	/**
	 * Ana's orders are kept under user 1, so purchases(1) lists them. Two beers at 3 each give the
	 * 6 EUR amount checked below.
	 */
	@Test
	public void BuyWithPayPal() throws Exception {
		EventOfferActivity e = OpenEvent(NightLife("ana@example.com", "ana123"), 0);
		// The loop drains every service the event screen started and keeps the last PayPalService
		// intent. The PayPal screen later needs that intent's configuration extra.
		Intent service = null, started;
		while ((started = shadowOf(e).getNextStartedService()) != null)
			if (started.getComponent() != null && started.getComponent().getClassName().equals(PayPalService.class.getName())) service = started;
		assertTrue(service.hasExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION));
		Add(e, 0, 2);
		Intent pay = Pay(e, 0, PaymentActivity.class);
		JSONObject payment = ((PayPalPayment) pay.getParcelableExtra(PaymentActivity.EXTRA_PAYMENT)).toJSONObject();
		assertEquals("6 EUR 2 items at Friday Fever", payment.getString("amount") + " " + payment.getString("currency_code") + " " + payment.getString("short_description"));
		assertTrue(pay.hasExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION));

		// PayPal's own screen, bound to the service the event screen started. PayPal's servers are out
		// of reach, so the user backs out: cancelled, nothing is bought.
		PayPalService paypal = Robolectric.buildService(PayPalService.class, service).create().startCommand(0, 1).get();
		// Registers the built service's binder for that component, so PaymentActivity gets this
		// instance when it binds to PayPalService.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(service.getComponent(), paypal.onBind(service));
		PaymentActivity screen = Robolectric.buildActivity(PaymentActivity.class, pay).setup().get();
		screen.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
		// receiveResult feeds the cancelled result into the event screen's onActivityResult.
		// Idling the main looper then runs whatever that posted, so the empty-purchase check sees
		// the final state.
		shadowOf(e).receiveResult(pay, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(server.store().purchases(1).isEmpty());

		// A confirmed payment, handed back from test code.
		pay = Pay(e, 0, PaymentActivity.class);
		// The event screen treats RESULT_OK with a confirmation from Confirmation as an approved
		// payment: it sends the order and shows the success dialog.
		shadowOf(e).receiveResult(pay, Activity.RESULT_OK, new Intent().putExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION, Confirmation(pay)));
		WaitFor("the success dialog", () -> DialogTexts().contains(e.getString(R.string.purchase_success)));
		Store.Purchase bought = server.store().purchases(1).get(0);
		// Each stored item is a list of fields: id, name, unit price and quantity. Here that is
		// item 101, Beer, at 3, two of them.
		assertEquals("101 Beer 3 2", String.join(" ", bought.items.get(0)));
		assertEquals("Buy", Text(e, R.id.btnDrinkOfferPay)); // the cart is cleared
		View row = ((LinearLayout) e.findViewById(R.id.linEventDrinks)).getChildAt(0);
		// After a purchase the row's counter goes back to 0 and its saving reads 0.00.
		assertEquals("0 x\n3.0 € save 0.00 €", Text(row, R.id.lblDrinkNumItems) + " " + Text(row, R.id.lblDrinkDiscount));
		// The ticket reaches the Database asynchronously, hence the wait. Its code must equal the
		// code the store issued for the order.
		WaitFor("the stored ticket", () -> Database.getInstance().getPurchaseTickets().size() == 1);
		assertEquals(bought.code, Database.getInstance().getPurchaseTickets().get(0).get_code());
	}

	@Test
	public void PayByCard() throws Exception {
		EventOfferActivity e = OpenEvent(NightLife("marko@example.com", "marko123"), 0);
		Add(e, 1, 1);
		Intent card = Pay(e, 1, PayWithCardActivity.class);
		// The card screen gets the amount in whole cents: one gin tonic at 5.50 is 550, shown as
		// "5.50 €". Marko's orders are kept under user 2.
		assertEquals(550, card.getIntExtra("payment_amount", 0));
		PayWithCardActivity p = Robolectric.buildActivity(PayWithCardActivity.class, card).setup().get();
		assertEquals("5.50 €", Text(p, R.id.lblPaymentAmount));

		EditText number = p.findViewById(R.id.txtPayCardNumber), expiry = p.findViewById(R.id.txtPayMonthYear);
		// Type enters one character at a time, so the fields format as they would under a
		// keyboard. The number gains a space after every four digits, and "529" becomes "05/29".
		Type(number, "4242424242424241");
		assertEquals("4242 4242 4242 4241", number.getText().toString());
		Type(expiry, "529");
		assertEquals("05/29", expiry.getText().toString());
		Type((EditText) p.findViewById(R.id.txtPayCVC), "123");
		p.findViewById(R.id.btnPayConfirm).performClick();
		// This number is refused before any payment request is made, and a dialog says the card is
		// not valid.
		assertTrue(DialogTexts().contains(p.getString(R.string.card_not_valid)));

		// A valid card goes to Stripe, which is not reached here: the payment-error dialog.
		number.setText("");
		Type(number, "4242424242424242");
		// Points the Stripe library at a local port where nothing answers, so the charge request
		// fails. The error dialog shows and the card screen stays open for another try.
		Stripe.overrideApiBase("http://127.0.0.1:1");
		p.findViewById(R.id.btnPayConfirm).performClick();
		assertTrue(DialogTexts().contains("Processing payment error"));
		assertTrue(!p.isFinishing());

		// The scan-card area launches card.io's scanner activity.
		p.findViewById(R.id.layScanCard).performClick();
		assertEquals(CardIOActivity.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());

		// The card screen's own result on success, handed back from test code.
		shadowOf(e).receiveResult(card, Activity.RESULT_OK, new Intent().putExtra("purchase_result", "ok"));
		WaitFor("the success dialog", () -> DialogTexts().contains(e.getString(R.string.purchase_success)));
		// The card path records the order under user 2 with the single gin tonic at 5.5.
		assertEquals("102 Gin tonic 5.5 1", String.join(" ", server.store().purchases(2).get(0).items.get(0)));
	}

	/** Prices with cents in a decimal-comma locale (the app in Slovenian): net price, total, items. */
	@Test
	public void PricesInACommaLocale() throws Exception {
		// The language preference is written before the event screen opens, so the app switches
		// the JVM default locale to Slovenian, as checked below. The old default is restored in
		// finally so later tests keep their locale.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("app_language", "Slovenščina").commit();
		Locale before = Locale.getDefault();
		try {
			EventOfferActivity e = OpenEvent(NightLife("nina@example.com", "nina123"), 0);
			assertEquals("sl", Locale.getDefault().getLanguage());
			View gin = Add(e, 1, 1);
			Add(e, 0, 1);
			// The row's quantity and unit price keep a dot ("5.5"). The saving and the Buy total
			// use the locale's comma: 5.5 + 3 = 8,50€.
			assertEquals("1 x\n5.5 €", Text(gin, R.id.lblDrinkNumItems));
			assertEquals("save 1,50 €", Text(gin, R.id.lblDrinkDiscount));
			assertEquals("Buy 8,50€", Text(e, R.id.btnDrinkOfferPay));
			Intent pay = Pay(e, 0, PaymentActivity.class);
			// The amount given to PayPal uses a dot even in the Slovenian locale. So does the
			// total stored with the order.
			assertEquals("8.5", ((PayPalPayment) pay.getParcelableExtra(PaymentActivity.EXTRA_PAYMENT)).toJSONObject().getString("amount"));

			Intent card = Pay(e, 1, PayWithCardActivity.class);
			shadowOf(e).receiveResult(card, Activity.RESULT_OK, new Intent().putExtra("purchase_result", "ok"));
			WaitFor("the order", () -> !server.store().purchases(5).isEmpty());
			Store.Purchase bought = server.store().purchases(5).get(0);
			assertEquals("8.5", bought.total);
			// Items are stored in drink-row order, beer (row 0) before gin tonic (row 1), although
			// the gin was added first.
			assertEquals("101 Beer 3 1|102 Gin tonic 5.5 1", String.join(" ", bought.items.get(0)) + "|" + String.join(" ", bought.items.get(1)));
		} finally {
			Locale.setDefault(before);
		}
	}

	/**
	 * Two orders are seeded for user 8 (Tim), at events 1 and 5, so the online screen shows two
	 * tickets. Each drink line multiplies quantity by price: 2 x 3 = 6,00€ for the beers.
	 */
	@Test
	public void MyTicketsOnlineThenOffline() {
		Buy(8, 1, "101::Beer::3::2|103::Vodka bottle::60::1");
		Buy(8, 5, "102::Gin tonic::5.5::1");
		SignIn("tim@example.com", "tim123").findViewById(R.id.menuTickets).performClick();
		DrinkPurchasesActivity online = WaitForScreen(DrinkPurchasesActivity.class);
		Pages(online, 2);
		// Opening the screen online also saves the tickets in the Database; the offline screen
		// later shows those.
		List<PurchaseTicket> stored = Database.getInstance().getPurchaseTickets();
		assertEquals(2, stored.size());
		Store.Purchase first = server.store().purchases(8).get(0);
		// The first page shows the first seeded order's code, its club's name and address, and the
		// availability date from the stored ticket.
		assertEquals(first.code + " Club Orbita Trubarjeva cesta 12, Ljubljana " + stored.get(0).getDate(),
				Text(online, R.id.lblTicketCode) + " " + Text(online, R.id.lblTicketClubName) + " " + Text(online, R.id.lblTicketClubAddress)
						+ " " + Text(online, R.id.lblTicketAvaliableTo));
		ListView drinks = online.findViewById(R.id.listTicketDrinks);
		assertEquals("2 x Beer = 6,00€", Text(drinks.getAdapter().getView(0, null, drinks), R.id.lblPurchasedDrinkTitle));
		assertEquals("1 x Vodka bottle = 60,00€", Text(drinks.getAdapter().getView(1, null, drinks), R.id.lblPurchasedDrinkTitle));

		// Without a connection the splash offers the tickets kept on the device.
		DrinkPurchasesActivity offline = OfflineTickets();
		Pages(offline, 2);
		assertEquals(first.code, Text(offline, R.id.lblTicketCode));
	}

	/**
	 * The tickets request goes to an unreachable APP_URL, so the screen shows the no-connection
	 * alert. No ticket was stored for this user, so the offline screen shows its empty layout.
	 */
	@Test
	public void MyTicketsEmptyAndFailedRequest() {
		TabScreenActivity tabs = SignIn("luka@example.com", "luka123");
		Globals.APP_URL = "http://127.0.0.1:1/app.php";
		tabs.findViewById(R.id.menuTickets).performClick();
		DrinkPurchasesActivity failed = WaitForScreen(DrinkPurchasesActivity.class);
		// Passes only once a progress dialog has been shown and none is still showing. That way
		// the alert is checked after the failed request has ended.
		WaitFor("the progress dialog to close", () -> {
			boolean seen = false, up = false;
			for (Dialog d : ShadowDialog.getShownDialogs())
				if (d instanceof ProgressDialog) { seen = true; up |= d.isShowing(); }
			return seen && !up;
		});
		assertTrue(DialogTexts().contains(failed.getString(R.string.alert_no_connection)));

		DrinkPurchasesActivity offline = OfflineTickets();
		assertEquals(View.VISIBLE, offline.findViewById(R.id.layPurchasesEmpty).getVisibility());
	}

	/* ---------------------------- helpers ---------------------------- */

	/** Taps + on a drink row times times; returns the row. */
	private static View Add(EventOfferActivity e, int row, int times) {
		// Waits for all four drink rows to be built before tapping. Each tap on the row's up
		// button adds one of that drink to the cart.
		LinearLayout drinks = e.findViewById(R.id.linEventDrinks);
		WaitFor("the drinks", () -> drinks.getChildCount() == 4);
		View v = drinks.getChildAt(row);
		for (int i = 0; i < times; i++) v.findViewById(R.id.btnDrinkQuantUp).performClick();
		return v;
	}

	/** Buy, then the menu_payment item at position; returns the screen it starts. */
	private static Intent Pay(EventOfferActivity e, int position, Class<?> screen) {
		// Buy opens a popup of payment methods, and idling the looper lets it appear. The first
		// ListView in the popup is found and the item at position is clicked, which must start the
		// given screen. The returned intent is later paired with a result in receiveResult.
		e.findViewById(R.id.btnDrinkOfferPay).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView items = FindList(menu.getContentView());
		items.performItemClick(null, position, position);
		Intent started = shadowOf(e).getNextStartedActivity();
		assertEquals(screen.getName(), started.getComponent().getClassName());
		return started;
	}

	/**
	 * Depth-first search of the view tree for the first ListView. Returns null if there is none.
	 */
	private static ListView FindList(View v) {
		if (v instanceof ListView) return (ListView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ListView l = FindList(((ViewGroup) v).getChildAt(i));
				if (l != null) return l;
			}
		return null;
	}

	/** What PayPal's payment screen returns for an approved payment (its constructors are not public). */
	private static PaymentConfirmation Confirmation(Intent pay) throws Exception {
		// Both classes have only non-public constructors, so they are opened with reflection. The
		// confirmation wraps the same PayPalPayment the event screen put in the intent, so amount
		// and description match the order.
		Constructor<ProofOfPayment> proof = ProofOfPayment.class.getDeclaredConstructor(String.class, String.class, String.class, String.class, String.class);
		proof.setAccessible(true);
		Constructor<PaymentConfirmation> c = PaymentConfirmation.class.getDeclaredConstructor(String.class, PayPalPayment.class, ProofOfPayment.class);
		c.setAccessible(true);
		return c.newInstance("mock", pay.getParcelableExtra(PaymentActivity.EXTRA_PAYMENT),
				proof.newInstance("approved", "PAY-TEST", "2026-01-01T20:00:00Z", "sale", "TX-TEST"));
	}

	private static void Type(EditText field, String keys) {
		// Appending per character fires the field's text watchers after every key, as typing does.
		// setText would apply the whole string as one change.
		for (char c : keys.toCharArray()) field.append(String.valueOf(c));
	}

	/** An order the stand-in records as purchase_finish would. */
	private static void Buy(int user, int event, String items) {
		// Calls the store's purchase_finish handler directly. The items string separates entries
		// with "|" and fields with "::": id, name, price, quantity. The total given is "0".
		Map<String, String> p = new HashMap<>();
		p.put("user_id", String.valueOf(user));
		p.put("event_id", String.valueOf(event));
		p.put("items", items);
		p.put("total_price", "0");
		assertEquals("success", server.store().handle("purchase_finish", p));
	}

	private static void Pages(DrinkPurchasesActivity d, int count) {
		// Waits until the pager holds count pages and the first page's views exist. Then it checks
		// that the page indicator has one child per ticket.
		ViewPager pager = d.findViewById(R.id.pagerPurchasedItems);
		WaitFor(count + " tickets", () -> pager.getAdapter() != null && pager.getAdapter().getCount() == count
				&& d.findViewById(R.id.lblTicketCode) != null);
		assertEquals(count, ((LinearLayout) d.findViewById(R.id.pageControlViewTicket)).getChildCount());
	}

	/** The splash without a network: its dialog's My tickets button. */
	private static DrinkPurchasesActivity OfflineTickets() {
		// With no active network the splash screen shows its no-connection dialog. Its neutral
		// button opens My tickets from the Database.
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		Robolectric.buildActivity(SplashScreenActivity.class).setup();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		return WaitForScreen(DrinkPurchasesActivity.class);
	}
}
