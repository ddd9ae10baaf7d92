/*
 * Robolectric tests for signing in, signing up, the forgotten-password, terms and change-password
 * screens, and starting the app while already signed in. Each test starts at SplashScreenActivity,
 * either through Login() or through the inherited SignIn. It types into EditTexts and taps
 * buttons, then checks the outcome in the latest dialog, the Settings statics, the Database
 * singleton and the stub server's store. DialogMessage idles the main looper before reading, so
 * dialogs posted by button handlers have been shown by the time a test asserts on them.
 */
package si.peltatra.feelink;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import si.peltatra.feelink.controls.other.TitleBar;
import si.peltatra.feelink.lib.Database;
import si.peltatra.feelink.lib.Globals;
import si.peltatra.feelink.lib.Settings;
import si.peltatra.feelink.lib.model.BadgeInfo;
import si.peltatra.feelink.lib.model.ChatUser;
import stubs.server.Store;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Issue 3: sign in, sign up, forgotten password, terms, change password and the signed-in start. */
public class LoginTest extends AppTestBase {

	@Test
	public void SignUpKeepsTheNewUserAndGoesOnSignedIn() {
		LoginActivity login = Login();
		login.findViewById(R.id.btnLoginSignUp).performClick();
		Type(login, R.id.txtLoginFirstName, "Eva");
		Type(login, R.id.txtLoginLastName, "Kos");
		Type(login, R.id.txtLoginNickname, "evak");
		Type(login, R.id.txtLoginEmail, "eva@example.com");
		Type(login, R.id.txtLoginPassword, "eva123");
		login.findViewById(R.id.rbLoginFemale).performClick();
		// DatePickerDialog months are zero-based, so updateDate(1996, 4, 17) is 17 May and the
		// server must store 1996-05-17.
		login.findViewById(R.id.btnLoginBirthday).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(1996, 4, 17);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the posted date-set callback so the birthday reaches the form before submit.
		shadowOf(Looper.getMainLooper()).idle();
		login.findViewById(R.id.btnLoginSubmit).performClick();
		// A successful sign-up passes through the splash screen again before the tabs open.
		WaitForScreen(SplashScreenActivity.class);
		WaitForScreen(TabScreenActivity.class);

		// The new user's id is assigned by the server, so the user is found by e-mail.
		Store.User eva = server.store().users.values().stream().filter(u -> u.email.equals("eva@example.com")).findFirst().get();
		// Joining the six fields with "|" checks them all in one comparison that shows every field
		// when it fails.
		assertEquals("evak|Eva|Kos|female|1996-05-17|eva123", String.join("|", eva.nickname, eva.firstName, eva.lastName, eva.gender, eva.birthday, eva.password));
		assertTrue(Settings.IsUserLogged);
		assertEquals(eva.id, Settings.UserID);
		assertEquals("evak", Settings.Nick);
		assertEquals("female", Database.getInstance().getActiveUser(eva.id).get_gender());
	}

	@Test
	public void SignInReadsBadgesAndChatsAndOpensTheTabs() {
		SignIn("ana@example.com", "ana123");
		assertTrue(Settings.IsUserLogged);
		assertEquals(1, Settings.UserID);
		assertEquals("female", Database.getInstance().getActiveUser(1).get_gender());
		AssertBadgesAndChatsOfAna();
	}

	@Test
	public void StartSignedInSkipsTheLoginScreen() {
		SignIn("ana@example.com", "ana123");
		// Dropping Jan's chat locally means the later chat assertion passes only if the signed-in
		// start loads chats again.
		Database.getInstance().deleteChatList(6);
		Robolectric.buildActivity(SplashScreenActivity.class).setup();
		WaitFor("TabScreenActivity", () -> {
			Intent i = NextStarted();
			// This is checked on every poll, so a login screen started at any point before the
			// tabs fails the test.
			assertFalse(i != null && i.getComponent().getClassName().equals(LoginActivity.class.getName()));
			return i != null && i.getComponent().getClassName().equals(TabScreenActivity.class.getName());
		});
		AssertBadgesAndChatsOfAna();
	}

	/** Signed in, the start reaches the tab screen also when the badge and chat requests fail (issue 27). */
	@Test
	public void StartSignedInGoesOnWhenBadgesFail() {
		SignIn("ana@example.com", "ana123");
		// Nothing listens on port 1 of the loopback address, so every later request fails to
		// connect.
		Globals.APP_URL = "http://127.0.0.1:1/app.php";
		Robolectric.buildActivity(SplashScreenActivity.class).setup();
		assertNotNull(Started(TabScreenActivity.class));
	}

	@Test
	public void RefusalsStayOnTheLoginScreen() {
		LoginActivity login = Login();
		Type(login, R.id.txtLoginEmail, "ana@example.com");
		login.findViewById(R.id.btnLoginSubmit).performClick();
		// Only the e-mail is filled, so the empty-field check fires before any format check.
		assertEquals(login.getString(R.string.message_empty_fields), DialogMessage());

		Type(login, R.id.txtLoginEmail, "ana@example");
		Type(login, R.id.txtLoginPassword, "ana123");
		login.findViewById(R.id.btnLoginSubmit).performClick();
		assertEquals(login.getString(R.string.enter_valid_email), DialogMessage());

		Type(login, R.id.txtLoginEmail, "ana@example.com");
		Type(login, R.id.txtLoginPassword, "wrong");
		login.findViewById(R.id.btnLoginSubmit).performClick();
		// This message comes from the server, so the wrong password got past the local checks.
		WaitFor("the server's answer", () -> "Wrong e-mail or password.".equals(DialogMessage()));
		assertFalse(login.isFinishing());
		assertFalse(Settings.IsUserLogged);
		// No activity was started by the refusals.
		assertNull(NextStarted());
	}

	@Test
	public void ForgottenPasswordFromTheLoginScreen() {
		Login().findViewById(R.id.btnLoginForgotPassword).performClick();
		ForgotPasswordActivity forgot = WaitForScreen(ForgotPasswordActivity.class);
		TitleBar bar = (TitleBar) forgot.findViewById(R.id.titleBarForgotPassword);
		Type(forgot, R.id.txtEmail, "nobody@example");
		// The done button stays disabled while the address fails the format check, so nothing is
		// sent.
		assertFalse(bar.getRightButton().isEnabled());

		Type(forgot, R.id.txtEmail, "nobody@example.com");
		bar.getRightButton().performClick();
		WaitFor("the server's answer", () -> "No user is registered with this e-mail address.".equals(DialogMessage()));
		assertFalse(forgot.isFinishing());

		Type(forgot, R.id.txtEmail, "ana@example.com");
		bar.getRightButton().performClick();
		WaitFor("forgot_response_ok", () -> forgot.getString(R.string.forgot_response_ok).equals(DialogMessage()));
	}

	@Test
	public void TermsFromTheLoginScreen() {
		Login().findViewById(R.id.btnLoginTerms).performClick();
		TermsActivity terms = WaitForScreen(TermsActivity.class);
		assertTrue(((TextView) terms.findViewById(R.id.txtTermsTxt)).getText().toString().contains("TERMS OF USE"));
	}

	@Test
	public void ChangePasswordFromTheMenu() {
		TabScreenActivity tabs = SignIn("marko@example.com", "marko123");
		tabs.findViewById(R.id.menuChangePassword).performClick();
		ChangePasswordActivity change = WaitForScreen(ChangePasswordActivity.class);
		TitleBar bar = (TitleBar) change.findViewById(R.id.titleBarChangePassword);

		Passwords(change, "marko123", "new1", "new2");
		bar.getRightButton().performClick();
		assertEquals(change.getString(R.string.message_mismatch), DialogMessage());

		Passwords(change, "wrong", "new1", "new1");
		bar.getRightButton().performClick();
		WaitFor("the server's answer", () -> "The old password is not correct.".equals(DialogMessage()));

		Passwords(change, "marko123", "new1", "new1");
		bar.getRightButton().performClick();
		WaitFor("success", () -> change.getString(R.string.password_sucessfuly_changed).equals(DialogMessage()));
		assertEquals("", ((EditText) change.findViewById(R.id.txtChangePasswordOld)).getText().toString());
		// Marko is user 2 in the store, and his password there is now the new one.
		assertEquals("new1", server.store().users.get(2).password);

		// The cleared fields leave the done button enabled; the empty-field check catches the tap.
		bar.getRightButton().performClick();
		// Firing the empty-field check again proves that the fields really were cleared.
		assertEquals(change.getString(R.string.message_empty_fields), DialogMessage());
	}

	private static LoginActivity Login() {
		Robolectric.buildActivity(SplashScreenActivity.class).setup();
		return WaitForScreen(LoginActivity.class);
	}

	private static void AssertBadgesAndChatsOfAna() {
		// Ana is user 1, and the signed-in start has stored two visits and one chat as her badge
		// counts.
		BadgeInfo badges = Database.getInstance().getBadgesInfo(1);
		assertEquals(2, badges.get_visitCnt());
		assertEquals(1, badges.get_chatCnt());
		boolean jan = false;
		for (ChatUser c : Database.getInstance().getChatListItems())
			jan |= c.get_userID() == 6 && c.get_message().equals("Club Orbita at ten?");
		assertTrue(jan);
	}

	private static void Type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static void Passwords(Activity a, String oldPass, String newPass, String retype) {
		Type(a, R.id.txtChangePasswordOld, oldPass);
		Type(a, R.id.txtChangePasswordNew, newPass);
		Type(a, R.id.txtChangePasswordRetype, retype);
	}

	/** The message of the dialog shown last, or null. */
	private static String DialogMessage() {
		shadowOf(Looper.getMainLooper()).idle();
		android.app.Dialog d = ShadowDialog.getLatestDialog();
		// Returns null when no dialog exists or the last one has been dismissed, so callers can
		// tell "no dialog" apart from a text.
		TextView message = d == null || !d.isShowing() ? null : (TextView) d.findViewById(android.R.id.message);
		return message == null ? null : message.getText().toString();
	}
}
