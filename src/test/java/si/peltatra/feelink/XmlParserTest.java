/*
 * Checks that XmlParser, given a caller that is both a Context and its TaskDelegate, turns
 * downloaded XML into the maps it hands to groupsEnded and questionsEnded. The first test serves a
 * fixed questions document from a local HttpServer and also fetches the app's groups URL. It then
 * waits until both callbacks have stored their maps and checks the parsed questions, answer items
 * and languages, and that every callback ran on the main looper. The second test points the parser
 * at an unreachable port and expects a null task result and an empty questions map.
 */
package si.peltatra.feelink;

import android.content.ContextWrapper;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import si.peltatra.feelink.lib.Globals;
import si.peltatra.feelink.lib.XmlParser;
import si.peltatra.feelink.lib.model.DetailGroup;
import si.peltatra.feelink.lib.model.DetailQuestion;
import si.peltatra.feelink.lib.model.DetailQuestionItem;

import static org.junit.Assert.*;

/** Issue 2: the XmlParser faults that stopped the start (items in ordinary markup, a failed download, the thread). */
public class XmlParserTest extends AppTestBase {

	/** The caller XmlParser takes: a Context that is the TaskDelegate. */
	static class Caller extends ContextWrapper implements XmlParser.TaskDelegate {
		HashMap<Integer, DetailGroup> groups;
		HashMap<Integer, DetailQuestion> questions;
		/**
		 * Starts true and is ANDed with each callback's main-looper check, so a single callback on
		 * another thread leaves it false for good.
		 */
		boolean onUiThread = true;

		Caller() { super(RuntimeEnvironment.getApplication()); }

		public void groupsEnded(HashMap<Integer, DetailGroup> g) { groups = g; onUiThread &= Looper.myLooper() == Looper.getMainLooper(); }

		public void questionsEnded(HashMap<Integer, DetailQuestion> q) { questions = q; onUiThread &= Looper.myLooper() == Looper.getMainLooper(); }
	}

	/**
	 * Question 8 has two items in ordinary indented markup, and each "|||"-joined value must come
	 * back as one string; question 9 has only an en text and an empty <a/>.
	 */
	static final String QUESTIONS = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<questions>\n"
			+ "  <question id=\"8\" type=\"radio\" group_id=\"1\" order=\"2\">\n"
			+ "    <q>\n      <en>Hair</en>\n      <si>Lasje</si>\n    </q>\n"
			+ "    <a>\n"
			+ "      <item id=\"21\" order=\"1\">\n        <en>Blond|||Blonde</en>\n        <si>Blondinec|||Blondinka</si>\n      </item>\n"
			+ "      <item id=\"22\" order=\"2\">\n        <en>Dark</en>\n        <si>Temni</si>\n      </item>\n"
			+ "    </a>\n  </question>\n"
			+ "  <question id=\"9\" type=\"text\" group_id=\"1\" order=\"3\">\n    <q>\n      <en>Job</en>\n    </q>\n    <a/>\n  </question>\n"
			+ "</questions>\n";

	@Test
	public void OrdinaryMarkupParsesAnswerItemsOnTheUiThread() throws Exception {
		// Port 0 lets the system pick a free port, which is read back through getAddress() when
		// the URL is built.
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/questions.xml", ex -> {
			byte[] body = QUESTIONS.getBytes(StandardCharsets.UTF_8);
			// Passing the exact length sends a fixed-length body rather than a chunked one.
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream out = ex.getResponseBody()) { out.write(body); }
		});
		http.start();
		try {
			Caller caller = new Caller();
			// The groups feed is not served locally: it reaches whatever
			// Globals.DETAILS_GROUPS_URL serves, and the group 2 assertion below depends on that.
			new XmlParser(caller, "groups").execute(Globals.DETAILS_GROUPS_URL);
			new XmlParser(caller, "questions").execute("http://127.0.0.1:" + http.getAddress().getPort() + "/questions.xml");
			// Both parsers run asynchronously, so the maps are read only after both callbacks have
			// set them.
			WaitFor("groupsEnded and questionsEnded", () -> caller.groups != null && caller.questions != null);

			assertEquals(2, caller.questions.size());
			DetailQuestion hair = caller.questions.get(8);
			assertEquals("Hair", hair.get_langValue().get("en"));
			assertEquals(2, hair.get_questionItems().size());
			// Index 1 relies on items keeping document order: item 22 with order 2 is the second.
			DetailQuestionItem dark = hair.get_questionItems().get(1);
			assertEquals(22, dark.get_id());
			assertEquals(2, dark.get_order());
			assertEquals("Dark", dark.get_langValue().get("en"));
			assertEquals("Blondinec|||Blondinka", hair.get_questionItems().get(0).get_langValue().get("si"));
			assertEquals("Job", caller.questions.get(9).get_langValue().get("en"));
			assertEquals("Lifestyle", caller.groups.get(2).get_langValue().get("en"));
			assertTrue(caller.onUiThread);
		} finally {
			// stop(0) closes the server at once, and the finally block runs it even when an
			// assertion failed.
			http.stop(0);
		}
	}

	@Test
	public void UnreachableUrlEndsInsideTheTask() throws Exception {
		Caller caller = new Caller();
		// get() throws an ExecutionException if doInBackground throws.
		assertNull(new XmlParser(caller, "questions").execute("http://127.0.0.1:1/questions.xml").get(15, TimeUnit.SECONDS));
		// A failed download must still end in questionsEnded, with an empty map, not leave the
		// caller waiting.
		WaitFor("questionsEnded, with nothing read", () -> caller.questions != null);
		assertTrue(caller.questions.isEmpty());
	}
}
