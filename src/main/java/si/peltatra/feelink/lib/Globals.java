package si.peltatra.feelink.lib;

/**
 * Server addresses the app talks to. They are plain settings (not final), so the start command
 * and the tests point them at the stand-ins on this machine; the defaults are the stand-ins'
 * default ports on localhost.
 */
public class Globals {
	public static String APP_URL = "http://127.0.0.1:8080/app.php";
	public static String DETAILS_GROUPS_URL = "http://127.0.0.1:8080/details/groups.xml";
	public static String DETAILS_QUESTIONS_URL = "http://127.0.0.1:8080/details/questions.xml";
	public static String CLUB_OFFERS_URL = "http://127.0.0.1:8080/offers.php";

	// Chat socket (ChatService, ChatThread)
	public static String CHAT_HOST = "127.0.0.1";
	public static int CHAT_PORT = 49154;
}
