package si.peltatra.feelink;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import android.widget.EditText;

import si.peltatra.feelink.lib.Globals;
import stubs.server.StubServer;

import static org.robolectric.Shadows.shadowOf;

/** Starts the stand-in server, seeded afresh, for each test and points the app's settings at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected static StubServer server;

	@Before
	public void StartServer() throws Exception {
		server = StubServer.start(0, 0);
		UseServer(server);
	}

	@After
	public void StopServer() {
		server.stop();
	}

	public static void UseServer(StubServer s) {
		String base = s.baseUrl();
		Globals.APP_URL = base + "/app.php";
		Globals.DETAILS_GROUPS_URL = base + "/details/groups.xml";
		Globals.DETAILS_QUESTIONS_URL = base + "/details/questions.xml";
		Globals.CLUB_OFFERS_URL = base + "/offers.php";
		Globals.CHAT_HOST = "127.0.0.1";
		Globals.CHAT_PORT = s.chatPort();
	}

	/** Runs the UI thread until the condition holds; requests run on real threads meanwhile. */
	public static void WaitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) Assert.fail("timed out waiting for " + what);
			try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
		}
	}

	/**
	 * The signed-in start as a user makes it: the splash, the login screen with this e-mail and
	 * password, the splash again, and the tab screen it opens.
	 */
	public static TabScreenActivity SignIn(String email, String password) {
		Robolectric.buildActivity(SplashScreenActivity.class).setup();
		LoginActivity login = WaitForScreen(LoginActivity.class);
		((EditText) login.findViewById(R.id.txtLoginEmail)).setText(email);
		((EditText) login.findViewById(R.id.txtLoginPassword)).setText(password);
		login.findViewById(R.id.btnLoginSubmit).performClick();
		WaitForScreen(SplashScreenActivity.class);
		return WaitForScreen(TabScreenActivity.class);
	}

	/** The next activity the app started, or null. */
	public static Intent NextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Waits for the app to start an activity of the given class, and returns the intent it used. */
	public static Intent Started(Class<?> cls) {
		final Intent[] found = new Intent[1];
		WaitFor(cls.getSimpleName(), () -> {
			for (Intent i; (i = NextStarted()) != null; )
				if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) { found[0] = i; return true; }
			return false;
		});
		return found[0];
	}

	/** Waits for the app to start an activity of the given class, and creates it as the system would. */
	public static <T extends Activity> T WaitForScreen(Class<T> cls) {
		return Robolectric.buildActivity(cls, Started(cls)).setup().get();
	}
}
