/*
 * Robolectric tests for profile editing: the edit screen's fields, saving on Done or back, the
 * birth date picker, detail questions with single and multiple choices, the own photo gallery with
 * adding, cropping and choosing the profile photo, and the cropper screen alone. Each test signs
 * in, opens edit profile through the tab screen's side menu, changes widgets, then waits for the
 * stub server store or the local Database row to hold the new values. Photo tests pass a generated
 * solid colour JPEG through the gallery and cropper by hand with shadow activity results, because
 * Robolectric starts no activity by itself. Idling the main looper lets layout, dialogs and
 * decoding settle before checks.
 */
package si.peltatra.feelink;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

import si.peltatra.feelink.controls.other.TitleBar;
import si.peltatra.feelink.lib.Database;
import si.peltatra.feelink.lib.Settings;
import si.peltatra.feelink.lib.model.ActiveUser;
import si.peltatra.feelink.lib.model.DetailQuestion;
import si.peltatra.feelink.lib.model.DetailQuestionItem;
import si.peltatra.feelink.lib.model.GalleryImage;
import stubs.server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 11: edit profile, the birth date, own photos, cropping. */
public class ProfileTest extends AppTestBase {

	@Test
	public void EditProfileShowsTheUserAndSaves() {
		Store store = server.store();
		TabScreenActivity tab = SignIn("ana@example.com", "ana123");
		EditProfileActivity edit = OpenEditProfile(tab);

		assertEquals("Ana", Text(edit, R.id.txtEditProfileNickname));
		assertEquals("Ana", Text(edit, R.id.lblUserLabel));
		// The label reads day/month/year, so the fixture birthday is 12 April 1995.
		assertEquals("12/4/1995", Text(edit, R.id.btnEditProfileDob));
		assertEquals("Ljubljana|Love dancing and good music.", Text(edit, R.id.btnEditProfileCity) + "|" + Text(edit, R.id.txtEditProfileDescription));
		// The photo count label settles at 2 once the user's photos have loaded.
		WaitFor("the photo count", () -> Text(edit, R.id.lblImgCount).equals("2"));
		WaitFor("the blurred and the round photo", () -> ((ImageView) edit.findViewById(R.id.imgEditProfilePicture)).getDrawable() != null
				&& ((ImageView) edit.findViewById(R.id.imgUserPictureCircular)).getDrawable() != null);
		// Question 7 showing up in the list is used as the sign that the detail questions have
		// loaded.
		WaitFor("the questions", () -> Question(edit, 7) >= 0);

		// Done saves the changed fields on the server and in the local row
		((EditText) edit.findViewById(R.id.txtEditProfileNickname)).setText("Anna");
		((EditText) edit.findViewById(R.id.btnEditProfileCity)).setText("Maribor");
		((EditText) edit.findViewById(R.id.txtEditProfileDescription)).setText("Techno fan");
		((SeekBar) edit.findViewById(R.id.seekEditProfileHeight)).setProgress(45);
		Done(edit);
		// The wait is on the city; the description and height are checked once it has arrived.
		WaitFor("update_signup_user", () -> store.user(1).city.equals("Maribor"));
		assertEquals("Techno fan|175", store.user(1).description + "|" + store.user(1).height);
		ActiveUser local = Database.getInstance().getActiveUser(1);
		// Saving also writes the active user's local database row, not only the server.
		assertEquals("Maribor|Techno fan|175", local.get_city() + "|" + local.get_description() + "|" + local.get_height());
		// The nickname in the tab screen's side menu must show the new name after the menu is
		// opened.
		tab.toggleMenu();
		assertEquals("Anna", ((TextView) tab.menu.findViewById(R.id.lblMenuNick)).getText().toString());

		// Back after a change saves and leaves
		((EditText) edit.findViewById(R.id.txtEditProfileDescription)).setText("House fan");
		// With an unsaved change, back must save the description and then finish the screen.
		edit.onBackPressed();
		WaitFor("the save on back", () -> store.user(1).description.equals("House fan") && edit.isFinishing());
	}

	@Test
	public void SaveNeedsAChangeAndACity() {
		Store store = server.store();
		TabScreenActivity tab = SignIn("ana@example.com", "ana123");
		EditProfileActivity edit = OpenEditProfile(tab);
		Button done = ((TitleBar) edit.findViewById(R.id.titleBarEditProfile)).getRightButton();
		// Done starts disabled because nothing has changed yet.
		assertFalse(done.isEnabled());

		// No city: the dialog, and nothing is sent
		((EditText) edit.findViewById(R.id.btnEditProfileCity)).setText("");
		((EditText) edit.findViewById(R.id.txtEditProfileDescription)).setText("Techno fan");
		// Any field change enables Done, even with the city emptied.
		assertTrue(done.isEnabled());
		Done(edit);
		// An empty city brings up the no-city message, disables Done again and sends nothing, so
		// the server keeps the old description.
		assertEquals(edit.getString(R.string.no_city_msg), DialogMessage());
		assertFalse(done.isEnabled());
		assertEquals("Love dancing and good music.", store.user(1).description);

		// Back with no change just leaves
		EditProfileActivity again = OpenEditProfile(tab);
		// A freshly opened screen with no change just finishes on back.
		again.onBackPressed();
		assertTrue(again.isFinishing());
	}

	@Test
	public void BirthDateFromThePickerIsSaved() {
		TabScreenActivity tab = SignIn("ana@example.com", "ana123");
		EditProfileActivity edit = OpenEditProfile(tab);
		edit.findViewById(R.id.btnEditProfileDob).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from zero, so 12 April 1995 appears as 1995-3-12.
		assertEquals("1995-3-12", picker.getDatePicker().getYear() + "-" + picker.getDatePicker().getMonth() + "-" + picker.getDatePicker().getDayOfMonth());
		// Month 5 is June, so the label becomes 7/6/1996 and the server gets 1996-06-07.
		picker.updateDate(1996, 5, 7);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		WaitFor("the picked date", () -> Text(edit, R.id.btnEditProfileDob).equals("7/6/1996"));
		((EditText) edit.findViewById(R.id.btnEditProfileCity)).setText("Ljubljana");
		Done(edit);
		WaitFor("update_signup_user", () -> server.store().user(1).birthday.equals("1996-06-07"));
	}

	/** A height set with the seek bar alone is saved when the user goes back (issue 27). */
	@Test
	public void SeekBarChangeIsSavedOnBack() {
		TabScreenActivity tab = SignIn("ana@example.com", "ana123");
		EditProfileActivity edit = OpenEditProfile(tab);
		SeekBar seek = (SeekBar) edit.findViewById(R.id.seekEditProfileHeight);
		// Idling lays the seek bar out, so its width is known before the touch.
		shadowOf(Looper.getMainLooper()).idle();
		long t = android.os.SystemClock.uptimeMillis();
		// A tap at 90 % of the width, halfway down, moves the progress without a drag.
		float x = seek.getWidth() * 0.9f, y = seek.getHeight() / 2f;
		seek.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		seek.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
		// Height is progress plus 130; progress 45 would give the fixture's 175, so the next check
		// proves the tap changed it.
		int height = seek.getProgress() + 130;
		assertTrue(height != 175);
		edit.onBackPressed();
		WaitFor("the height saved on back", () -> server.store().user(1).height == height && edit.isFinishing());
	}

	/** Opened offline, the screen shows the blurred photo once it resumes online (issue 27). */
	@Test
	public void OpenedOfflineShowsThePhotoWhenOnlineAgain() {
		TabScreenActivity tab = SignIn("ana@example.com", "ana123");
		// Going offline before the screen opens means the header photo cannot load yet.
		StartTest.SetOnline(false);
		tab.menu.findViewById(R.id.menuEditProfile).performClick();
		// Started returns the intent the menu click recorded, and the controller built from it
		// lets the test pause and resume the screen.
		ActivityController<EditProfileActivity> editing = Robolectric.buildActivity(EditProfileActivity.class, Started(EditProfileActivity.class)).setup();
		StartTest.SetOnline(true);
		// Resuming while online again must load the blurred header.
		editing.pause().resume();
		ImageView header = (ImageView) editing.get().findViewById(R.id.imgEditProfilePicture);
		WaitFor("the blurred header", () -> header.getDrawable() != null);
	}

	/** A checkbox answer without a text in the app's language is left out of the choice dialog (issue 27). */
	@Test
	public void ChoiceWithoutTextInTheLanguageIsLeftOut() {
		TabScreenActivity tab = SignIn("ana@example.com", "ana123");
		// The extra answer has a text only under the "si" key; it is added to question list index
		// 3 before the screen opens, so the dialog is built with it.
		DetailQuestionItem jazz = new DetailQuestionItem();
		jazz.set_id(99);
		// Map.of is immutable, so it is copied into a HashMap.
		jazz.set_langValue(new java.util.HashMap<>(Map.of("si", "Jazz")));
		Settings.DetailQuestions.get(3).get_questionItems().add(jazz);
		EditProfileActivity edit = OpenEditProfile(tab);
		WaitFor("the questions", () -> Question(edit, 7) >= 0);
		Row(edit, 3).findViewById(R.id.rltItem).performClick();
		ListView items = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView);
		// Idling lets the ListView lay out its rows, so both the adapter count and the child count
		// can be checked as 4, with the added answer left out.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, items.getAdapter().getCount());
		assertEquals(4, items.getChildCount());
	}

	@Test
	public void DetailAnswersRoundTrip() {
		Store store = server.store();
		TabScreenActivity tab = SignIn("ana@example.com", "ana123");
		EditProfileActivity edit = OpenEditProfile(tab);
		((EditText) edit.findViewById(R.id.btnEditProfileCity)).setText("Ljubljana");
		WaitFor("the questions", () -> Question(edit, 7) >= 0);

		// A single choice: eye colour Blue
		Row(edit, 1).findViewById(R.id.rltItem).performClick();
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView)).performItemClick(null, 0, 0);
		WaitFor("the eye colour saved", () -> "Blue".equals(store.user(1).details.get("id-1")));

		// A multiple choice: music Techno and Hip hop
		Row(edit, 3).findViewById(R.id.rltItem).performClick();
		Dialog music = ShadowDialog.getLatestDialog();
		ListView items = (ListView) music.findViewById(R.id.listView);
		// All four rows are set explicitly, whatever was checked before, so the selection is
		// exactly items 1 and 3, saved joined by a comma in list order.
		items.setItemChecked(0, false);
		items.setItemChecked(1, true);
		items.setItemChecked(2, false);
		items.setItemChecked(3, true);
		music.findViewById(R.id.yesBtn).performClick();
		WaitFor("the music saved", () -> "Techno,Hip hop".equals(store.user(1).details.get("id-3")));

		// Others see them, and the profile shows them again
		String seen = store.handle("get_user_info", Map.of("user_id", "2", "other_user_id", "1"));
		assertTrue(seen.contains("\"id-1\":\"Blue\"") && seen.contains("\"id-3\":\"Techno,Hip hop\""));
		EditProfileActivity again = OpenEditProfile(tab);
		WaitFor("the questions", () -> Question(again, 7) >= 0);
		// Reopening the screen shows each saved answer as its row's label.
		assertEquals("Blue", ((TextView) Row(again, 1).findViewById(R.id.lblQuestion)).getText().toString());
		assertEquals("Techno,Hip hop", ((TextView) Row(again, 3).findViewById(R.id.lblQuestion)).getText().toString());
	}

	@Test
	public void OwnPhotoIsAddedAndMadeTheProfilePhoto() throws Exception {
		Store store = server.store();
		TabScreenActivity tab = SignIn("ana@example.com", "ana123");
		tab.menu.findViewById(R.id.menuEditProfile).performClick();
		ActivityController<EditProfileActivity> editing = Robolectric.buildActivity(EditProfileActivity.class, Started(EditProfileActivity.class)).setup();
		EditProfileActivity edit = editing.get();

		edit.findViewById(R.id.imgOverlay).performClick();
		// The edit screen is paused as it would be under the gallery, and resumed only at the end.
		editing.pause();
		GalleryActivity gallery = WaitForScreen(GalleryActivity.class);
		GridView grid = (GridView) gallery.findViewById(R.id.gridGallery);
		// The fixture user starts with two photos.
		WaitFor("ana's photos", () -> grid.getAdapter().getCount() == 2);

		// Add: pick an image, crop it, upload it
		((TitleBar) gallery.findViewById(R.id.titleBarGallery)).getRightButton().performClick();
		// The gallery's right button asks for an image with ACTION_GET_CONTENT for a result.
		ShadowActivity.IntentForResult pick = shadowOf(gallery).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		// The pick result is fed back by hand with the URI of a 300x200 JPEG file.
		shadowOf(gallery).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(Jpeg(300, 200))));
		// With the picked image, the gallery next starts the cropper for a result, passing user id
		// 1.
		ShadowActivity.IntentForResult cropIntent = shadowOf(gallery).getNextStartedActivityForResult();
		assertEquals(1, cropIntent.intent.getIntExtra("user_id", 0));
		// The cropper is built from that recorded intent, because Robolectric does not launch it.
		CropActivity crop = Robolectric.buildActivity(CropActivity.class, cropIntent.intent).setup().get();
		WaitFor("the picture in the cropper", () -> CropImage(crop).getDrawable() != null);
		Frames();
		crop.findViewById(R.id.btnDone).performClick();
		// The cropper's result code and intent are handed back to the gallery, which then uploads
		// the cropped file.
		shadowOf(gallery).receiveResult(cropIntent.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
		WaitFor("the uploaded photo", () -> grid.getAdapter().getCount() == 3);
		assertTrue(store.user(1).photos.contains("u1_3.jpg"));

		// Make it the profile photo
		grid.performItemClick(null, 2, 0);
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		String url = server.baseUrl() + "/images/u1_3.jpg";
		// The local profile photo URL becomes the server base URL, "/images/" and the file name.
		WaitFor("set_profile_photo", () -> url.equals(Database.getInstance().getActiveUser(1).get_profilePhotoURL()));
		assertEquals("u1_3.jpg", store.user(1).profilePhoto);
		assertTrue(((GalleryImage) grid.getAdapter().getItem(2)).is_Selected());

		// Back on the profile, the blurred header shows it and the tab screen's menu loads it anew
		// (the menu's small decoded copy is not compared: its scaling off the UI thread is not exact here)
		ImageView header = (ImageView) edit.findViewById(R.id.imgEditProfilePicture);
		ImageView menuPhoto = (ImageView) tab.menu.findViewById(R.id.imgMenuProfile);
		// The old drawable is kept so the wait can tell a reload by object identity.
		Drawable oldMenuPhoto = menuPhoto.getDrawable();
		editing.resume();
		// The header must show the picked colour, and the menu photo must be a new drawable that
		// the image loader has finished loading.
		WaitFor("the new header and menu photo", () -> IsPickedColour(header)
				&& menuPhoto.getDrawable() != oldMenuPhoto && ImageLoader.getInstance().getLoadingUriForView(menuPhoto) == null);
	}

	@Test
	public void CropperCropsSquareRotatesCancelsAndSaves() throws Exception {
		Settings.initialize(RuntimeEnvironment.getApplication()); // as the splash does before any screen
		// The cropper takes the picture URI, the user id and a 320 by 480 size as extras.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CropActivity.class)
				.putExtra("uri", Uri.fromFile(Jpeg(300, 200)).toString()).putExtra("user_id", 1).putExtra("width", 320).putExtra("height", 480);
		// The picture arrives before the first layout (cropper 1.0.1 loses its fixed ratio when it is
		// laid out empty first; see the issue note), so the result does not hang on thread timing.
		ActivityController<CropActivity> cropping = Robolectric.buildActivity(CropActivity.class, intent).create();
		CropActivity crop = cropping.get();
		ImageView image = CropImage(crop);
		// create runs before the wait for decoding, and start, resume and visible only after it,
		// so the picture is there before the first layout.
		WaitFor("the decoded picture", () -> image.getDrawable() != null);
		cropping.start().resume().visible();
		Frames();
		// The 300x200 picture is shown wider than tall.
		int w = image.getDrawable().getIntrinsicWidth(), h = image.getDrawable().getIntrinsicHeight();
		assertTrue(w > h);

		crop.findViewById(R.id.btnRotate).performClick();
		Frames();
		// After a rotate the sides swap, so the new height by width must equal the old width by
		// height.
		assertEquals(w + "x" + h, image.getDrawable().getIntrinsicHeight() + "x" + image.getDrawable().getIntrinsicWidth());

		crop.findViewById(R.id.btnDone).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
		File saved = new File(shadowOf(crop).getResultIntent().getStringExtra("croppedImg"));
		byte[] bytes = Files.readAllBytes(saved.toPath());
		// A JPEG file starts with the bytes 0xFF 0xD8, so this checks the saved file's format.
		assertEquals(0xFFD8, ((bytes[0] & 0xff) << 8) | (bytes[1] & 0xff));
		Bitmap square = BitmapFactory.decodeFile(saved.getPath());
		// Done saves a square crop.
		assertEquals(square.getWidth(), square.getHeight());
		assertTrue(crop.isFinishing());

		// A second cropper on the same intent must finish with RESULT_CANCELED when cancelled.
		CropActivity cancelled = Robolectric.buildActivity(CropActivity.class, intent).setup().get();
		cancelled.findViewById(R.id.btnCancel).performClick();
		assertTrue(cancelled.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
	}

	/** A picture from a provider without a file path column: the cropper opens empty, closes the cursor, and only Cancel acts (issue 27). */
	@Test
	public void CropperTakesAPictureWithoutAFilePath() {
		Settings.initialize(RuntimeEnvironment.getApplication());
		// The content URI's cursor has only a display name column and no file path column.
		Uri uri = Uri.parse("content://si.peltatra.feelink.documents/image/7");
		RoboCursor cursor = new RoboCursor();
		cursor.setColumnNames(java.util.Arrays.asList("_display_name"));
		cursor.setResults(new Object[][] { { "picked.jpg" } });
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(uri, cursor);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CropActivity.class)
				.putExtra("uri", uri.toString()).putExtra("user_id", 1).putExtra("width", 320).putExtra("height", 480);
		CropActivity crop = Robolectric.buildActivity(CropActivity.class, intent).setup().get();
		// The cropper must close the cursor during setup.
		assertTrue(cursor.isClosed());
		// With no picture, rotate and done do nothing and the screen stays open.
		crop.findViewById(R.id.btnRotate).performClick();
		crop.findViewById(R.id.btnDone).performClick();
		assertFalse(crop.isFinishing());
		crop.findViewById(R.id.btnCancel).performClick();
		assertTrue(crop.isFinishing());
	}

	// ------------------------------------------------------------------ helpers

	private static EditProfileActivity OpenEditProfile(TabScreenActivity tab) {
		// The menu item starts edit profile; WaitForScreen then returns the started screen.
		tab.menu.findViewById(R.id.menuEditProfile).performClick();
		return WaitForScreen(EditProfileActivity.class);
	}

	private static String Text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void Done(EditProfileActivity edit) {
		((TitleBar) edit.findViewById(R.id.titleBarEditProfile)).getRightButton().performClick();
	}

	/** The list position of the question with this id, or -1. */
	private static int Question(EditProfileActivity edit, int id) {
		// A linear scan that skips list items that are not questions; it returns the first match.
		ListView list = (ListView) edit.findViewById(R.id.editProfileList);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof DetailQuestion && ((DetailQuestion) item).get_id() == id) return i;
		}
		return -1;
	}

	/** The row the list's adapter gives for the question with this id. */
	private static View Row(EditProfileActivity edit, int id) {
		ListView list = (ListView) edit.findViewById(R.id.editProfileList);
		// If the id is not in the list, Question gives -1 and getView fails, so callers first wait
		// for the questions to load.
		return list.getAdapter().getView(Question(edit, id), null, list);
	}

	/** Lets the display draw a few frames (the cropper lays its crop window out for the new picture). */
	private static void Frames() {
		// Advances the main looper's clock by 100 ms and runs the tasks that fall due.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
	}

	/** The middle of the shown picture has the colour of the picked image (Jpeg). */
	private static boolean IsPickedColour(ImageView v) {
		// A drawable that is not a bitmap counts as not matching.
		if (!(v.getDrawable() instanceof BitmapDrawable)) return false;
		Bitmap b = ((BitmapDrawable) v.getDrawable()).getBitmap();
		int p = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
		// The channel differences from rgb(200, 80, 120), the colour Jpeg paints, must add up to
		// under 30, which allows JPEG and scaling drift: rgb(195, 82, 118) gives 5 + 2 + 2 = 9.
		return Math.abs(Color.red(p) - 200) + Math.abs(Color.green(p) - 80) + Math.abs(Color.blue(p) - 120) < 30;
	}

	private static ImageView CropImage(CropActivity crop) {
		// The cropper library's own image view id.
		return (ImageView) crop.findViewById(com.edmodo.cropper.R.id.ImageView_image);
	}

	/** A JPEG file of this size, as a gallery would hand it over. */
	private static File Jpeg(int width, int height) throws IOException {
		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// Fills the picture with the colour that IsPickedColour looks for.
		b.eraseColor(Color.rgb(200, 80, 120));
		File f = File.createTempFile("picked", ".jpg");
		try (FileOutputStream out = new FileOutputStream(f)) {
			// Written at JPEG quality 90; the stream is closed by try-with-resources.
			b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return f;
	}

	private static String DialogMessage() {
		// Idling lets the latest dialog show; a dialog without a message view gives an empty
		// string.
		shadowOf(Looper.getMainLooper()).idle();
		TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
		return message == null ? "" : message.getText().toString();
	}
}
