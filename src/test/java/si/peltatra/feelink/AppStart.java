package si.peltatra.feelink;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import stubs.server.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start (README): starts the stand-ins on this machine, launches the manifest's launcher
 * under Robolectric and prints each screen the app reaches, with the texts it shows.
 * Run: mvn -B test -Dtest=AppStart   (-Dstart.seconds=N: how long to follow the app, default 20;
 * -Dstart.email=E -Dstart.password=P: sign in with them on the login screen)
 */
public class AppStart extends AppTestBase {

	@Test
	public void Start() throws Exception {
		// Long.getLong reads a system property, so a missing or non-numeric value falls back to 20
		// seconds.
		long seconds = Long.getLong("start.seconds", 20);
		System.out.println("stand-ins: server " + server.baseUrl() + ", chat relay port " + server.chatPort());
		Activity current = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		Print(current);
		Dialog shown = null;
		long end = System.currentTimeMillis() + seconds * 1000;
		while (System.currentTimeMillis() < end) {
			// Runs posted work, such as AsyncRequest replies delivered through the main looper,
			// before checking whether a new screen was started.
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = NextStarted();
			// An intent without a component names no class to build, so it is skipped.
			if (next != null && next.getComponent() != null) {
				Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
				current = Robolectric.buildActivity(cls, next).setup().get();
				Print(current);
				String email = System.getProperty("start.email");
				if (current instanceof LoginActivity && email != null) {
					((EditText) current.findViewById(R.id.txtLoginEmail)).setText(email);
					((EditText) current.findViewById(R.id.txtLoginPassword)).setText(System.getProperty("start.password", ""));
					System.out.println("  signing in as " + email);
					current.findViewById(R.id.btnLoginSubmit).performClick();
				}
			}
			Dialog d = ShadowDialog.getLatestDialog();
			// Compared with the last printed dialog, so a dialog that stays open prints once
			// rather than on every 25 ms pass.
			if (d != null && d != shown && d.isShowing()) {
				shown = d;
				System.out.println("  dialog: " + String.join(" | ", Texts(d.getWindow().getDecorView())));
			}
			Thread.sleep(25);
		}
	}

	static void Print(Activity a) {
		// Idles first so that texts set by work posted during setup show up in the printout.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("screen: " + a.getClass().getSimpleName());
		System.out.println("  shows: " + String.join(" | ", Texts(a.getWindow().getDecorView())));
	}

	/**
	 * Depth-first walk: a view that is not visible drops its whole subtree, and texts are trimmed
	 * with blank ones left out; a layout holding a visible "OK" button and a gone label gives just
	 * ["OK"].
	 */
	static List<String> Texts(View v) {
		List<String> out = new ArrayList<String>();
		if (v.getVisibility() != View.VISIBLE) return out;
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.toString().trim().length() > 0) out.add(t.toString().trim());
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) out.addAll(Texts(g.getChildAt(i)));
		}
		return out;
	}
}
