/*
 * Shows the photos of one user in a grid and, for the signed-in user's own gallery, adds uploads
 * and changes the profile photo. GetExtras picks the user and the current profile photo URL, and
 * derives from it _photoDir, the base that every photo name from the server is joined to.
 * GetPhotos, UploadPhoto and SetProfilePhoto each send one request, and asyncResponse tells their
 * replies apart by request code and updates _images before RefreshGrid redraws the grid. Adding a
 * photo runs picker, CropActivity and UploadPhoto in turn through onActivityResult.
 */
package si.peltatra.feelink;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

import si.peltatra.feelink.controls.other.TitleBar;
import si.peltatra.feelink.lib.AsyncRequest;
import si.peltatra.feelink.lib.Database;
import si.peltatra.feelink.lib.Globals;
import si.peltatra.feelink.lib.Helper;
import si.peltatra.feelink.lib.Settings;
import si.peltatra.feelink.lib.model.GalleryImage;
import si.peltatra.feelink.lib.model.NearbyPerson;

/**
 * A user's photos (get_photo). Extras: "is_mine"; for another user "UserID" and "person". Another
 * user's photo opens ImageZoomActivity. Own photos: the title bar's right button adds one (pick,
 * CropActivity, upload_photo), and tapping one offers it as the profile photo (set_profile_photo,
 * then the ActiveUser row, which EditProfileActivity.onResume watches).
 */
public class GalleryActivity extends Activity implements AsyncRequest.OnAsyncRequestComplete {

	/**
	 * Codes 1 to 3 tag AsyncRequest replies, and 10 and 11 tag startActivityForResult results.
	 */
	private final int GET_PHOTOS = 1;
	private final int UPLOAD_PHOTO = 2;
	private final int SET_PROFILE_PHOTO = 3;
	private final int PICK_IMAGE = 10;
	private final int CROP_IMAGE = 11;

	private TitleBar _titleBar;
	private GridView _grid;
	private TextView _lblEmpty;
	private boolean _isMine;
	private int _userID;
	private NearbyPerson _person;
	/** The directory the photo names of get_photo are in, ending with "/". */
	private String _photoDir;
	private String _profilePhoto;
	/**
	 * Shared by the adapter, the click listener and asyncResponse, and changed only on the UI
	 * thread, each time followed by RefreshGrid.
	 */
	private ArrayList<GalleryImage> _images = new ArrayList<GalleryImage>();
	private GalleryAdapter _adapter;
	private ImageLoader _imageLoader;
	private DisplayImageOptions _options;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallery);

		GetExtras();
		BindControls();
		GetPhotos();
	}

	private void GetExtras() {
		// Without "is_mine", the "person" extra is needed, since _person is dereferenced right
		// below.
		_isMine = getIntent().getBooleanExtra("is_mine", false);
		if (_isMine) {
			_userID = Settings.UserID;
			// For the own gallery, the profile photo comes from the local ActiveUser row.
			_profilePhoto = Database.getInstance().getActiveUser(Settings.UserID).get_profilePhotoURL();
		} else {
			_person = (NearbyPerson) getIntent().getSerializableExtra("person");
			// A "UserID" extra overrides the person's own id, which is used as the default.
			_userID = getIntent().getIntExtra("UserID", _person.get_userID());
			// Uses the large photo when it is non-null and not blank, and otherwise the normal
			// one.
			_profilePhoto = _person.get_profilePhotoLarge() != null && !_person.get_profilePhotoLarge().equals("")
					? _person.get_profilePhotoLarge() : _person.get_profilePhoto();
		}
		// Photo names from get_photo and upload_photo are treated as lying in the profile photo's
		// directory.
		_photoDir = GetPhotoDirectory(_profilePhoto);
	}

	/**
	 * The directory part of a photo URL; without one, the server's images directory.
	 */
	private String GetPhotoDirectory(String photoUrl) {
		// For example, "img/u1/p.jpg" gives "img/u1/", keeping the final slash.
		if (photoUrl != null && photoUrl.contains("/"))
			return photoUrl.substring(0, photoUrl.lastIndexOf('/') + 1);
		// With no slash in the URL, or no URL at all, falls back to the directory part of APP_URL
		// with "images/" appended.
		return Globals.APP_URL.substring(0, Globals.APP_URL.lastIndexOf('/') + 1) + "images/";
	}

	private void BindControls() {
		_imageLoader = ImageLoader.getInstance();
		_options = new DisplayImageOptions.Builder()
				.showImageOnFail(R.drawable.blank_picture)
				.cacheOnDisk(true).cacheInMemory(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();

		_lblEmpty = (TextView) findViewById(R.id.txtGalleryEmpty);
		_grid = (GridView) findViewById(R.id.gridGallery);
		_adapter = new GalleryAdapter();
		_grid.setAdapter(_adapter);
		// In the own gallery a tap offers that photo as the profile photo; otherwise it opens the
		// zoom pager at the tapped photo.
		_grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (_isMine)
					AskProfilePhoto(_images.get(position));
				else
					OpenZoom(position);
			}
		});

		_titleBar = (TitleBar) findViewById(R.id.titleBarGallery);
		_titleBar.setLeftButtonText("");
		_titleBar.setLeftButtonLeftDrawable(R.drawable.back_selector);
		if (_isMine) {
			_titleBar.setRightButtonText(getString(R.string.act_gallery_add));
		} else {
			_titleBar.getRightButton().setVisibility(View.INVISIBLE);
			_titleBar.setTitle(_person.get_nickname());
		}
		_titleBar.setCustomClickListener(new TitleBar.ButtonClickedListener() {
			@Override
			public void onCustomClick(View v, int which) {
				if (which == TitleBar.BUTTON_LEFT) {
					onBackPressed();
				} else if (_isMine) {
					// The chosen image returns in onActivityResult under PICK_IMAGE.
					Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
					pick.setType("image/*");
					startActivityForResult(pick, PICK_IMAGE);
				}
			}
		});
	}

	private void GetPhotos() {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("user_id", Integer.toString(Settings.UserID)));
		// "user_id" is the viewer and "user_id_from" is the gallery's owner.
		params.add(new BasicNameValuePair("user_id_from", Integer.toString(_userID)));

		AsyncRequest req = new AsyncRequest(this, "POST", params, GET_PHOTOS);
		req.execute(Globals.APP_URL + "?lang=en&action=get_photo");
	}

	private void OpenZoom(int index) {
		// Every URL is passed, so the pager can swipe through all of them starting at the given
		// index.
		String[] urls = new String[_images.size()];
		for (int i = 0; i < urls.length; i++)
			urls[i] = _images.get(i).get_url();

		Intent intent = new Intent(this, ImageZoomActivity.class);
		intent.putExtra("bitmaps", urls);
		intent.putExtra("index", index);
		// Reached only for another user's gallery, so _person is set.
		intent.putExtra("is_like", _person.is_Liked());
		intent.putExtra("is_fav", _person.is_Favourite());
		startActivity(intent);
		// The same fade that ImageZoomActivity uses when it closes.
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	private void AskProfilePhoto(final GalleryImage image) {
		new AlertDialog.Builder(this, R.style.AppDialogs)
				.setMessage(R.string.act_gallery_set_profile)
				.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						SetProfilePhoto(image);
					}
				})
				.setNegativeButton(R.string.dialog_no, null)
				.create()
				.show();
	}

	private void SetProfilePhoto(GalleryImage image) {
		String url = image.get_url();
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("user_id", Integer.toString(Settings.UserID)));
		// The server gets only the file name after the last "/": "img/u1/p.jpg" sends "p.jpg".
		params.add(new BasicNameValuePair("photo", url.substring(url.lastIndexOf('/') + 1)));

		AsyncRequest req = new AsyncRequest(this, "POST", params, SET_PROFILE_PHOTO);
		req.execute(Globals.APP_URL + "?lang=en&action=set_profile_photo");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick or crop, or a result with no data, is ignored.
		if (resultCode != RESULT_OK || data == null)
			return;

		if (requestCode == PICK_IMAGE && data.getData() != null) {
			Intent crop = new Intent(this, CropActivity.class);
			// The URI is passed as a string, with the screen size given as the crop's width and
			// height.
			crop.putExtra("uri", data.getData().toString());
			crop.putExtra("user_id", Settings.UserID);
			crop.putExtra("width", getResources().getDisplayMetrics().widthPixels);
			crop.putExtra("height", getResources().getDisplayMetrics().heightPixels);
			startActivityForResult(crop, CROP_IMAGE);
		} else if (requestCode == CROP_IMAGE && data.getStringExtra("croppedImg") != null) {
			UploadPhoto(data.getStringExtra("croppedImg"));
		}
	}

	/**
	 * Sends the cropped JPEG as base64 (upload_photo); the reply is the stored photo's name.
	 */
	private void UploadPhoto(String path) {
		File file = new File(path);
		// The buffer is sized from the file length; a missing file makes FileInputStream throw
		// FileNotFoundException, which the IOException catch below handles.
		byte[] bytes = new byte[(int) file.length()];
		try {
			FileInputStream in = new FileInputStream(file);
			int read = 0;
			// A single read can return fewer bytes than asked for, so the loop goes on until the
			// buffer is full or the stream ends.
			while (read < bytes.length) {
				int n = in.read(bytes, read, bytes.length - read);
				if (n < 0)
					break;
				read += n;
			}
			in.close();
		} catch (IOException e) {
			Helper.Log("Gallery upload read failed: " + e.getMessage());
			Helper.ShowToastMessage(this, getString(R.string.response_error));
			return;
		}

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("user_id", Integer.toString(Settings.UserID)));
		// NO_WRAP keeps the base64 text on one line without line breaks.
		params.add(new BasicNameValuePair("photo", Base64.encodeToString(bytes, Base64.NO_WRAP)));

		AsyncRequest req = new AsyncRequest(this, "POST", params, UPLOAD_PHOTO);
		req.execute(Globals.APP_URL + "?lang=en&action=upload_photo");
	}

	private void AddImage(String url) {
		GalleryImage image = new GalleryImage(url);
		// The image is framed only when its URL equals the current profile photo URL exactly.
		image.set_Selected(url.equals(_profilePhoto));
		_images.add(image);
	}

	private void RefreshGrid() {
		_adapter.notifyDataSetChanged();
		// The empty label shows only when there are no images.
		_lblEmpty.setVisibility(_images.isEmpty() ? View.VISIBLE : View.GONE);
	}

	@Override
	public void asyncResponse(String response, int type) throws JSONException {
		Helper.Log("Gallery response " + type + ": " + response);

		// A cancelled request shows the alert and leaves the grid as it was.
		if (response.equals(AsyncRequest.RESPONSE_CANCELLED)) {
			Helper.AlertNoConnection(this).show();
			return;
		}

		if (type == GET_PHOTOS) {
			// Cleared first, so loading again does not duplicate entries.
			_images.clear();
			if (!response.equals("") && !response.equals("null")) {
				// The reply is "|"-separated names: "a.jpg|b.jpg" gives _photoDir + "a.jpg" and
				// _photoDir + "b.jpg", and empty parts such as the one in "a.jpg||b.jpg" are
				// skipped; "" and "null" mean no photos.
				for (String name : response.split("\\|")) {
					if (!name.equals(""))
						AddImage(_photoDir + name);
				}
			}
			RefreshGrid();
		} else if (type == UPLOAD_PHOTO) {
			if (!response.equals("")) {
				// An empty reply adds nothing; otherwise the new photo goes to the end of the
				// grid.
				AddImage(_photoDir + response);
				RefreshGrid();
			}
		} else if (type == SET_PROFILE_PHOTO) {
			if (!response.equals("")) {
				// The reply becomes the new profile photo value, both here and in the local
				// "profile_photo" column.
				_profilePhoto = response;
				Database.getInstance().updateActiveUser(Settings.UserID, "profile_photo", response);
				// Matches by file name alone, so the frame moves whether the reply is a bare name
				// or a path; each image is set, and only the matching ones stay framed.
				String name = response.substring(response.lastIndexOf('/') + 1);
				for (GalleryImage image : _images)
					image.set_Selected(image.get_url().endsWith("/" + name));
				RefreshGrid();
				Helper.ShowToastMessage(this, getString(R.string.act_gallery_profile_set));
			}
		}
	}

	/**
	 * Square cells; the profile photo is framed.
	 */
	private class GalleryAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return _images.size();
		}

		@Override
		public Object getItem(int position) {
			return _images.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView image = (ImageView) convertView;
			if (image == null) {
				image = new ImageView(GalleryActivity.this);
				image.setScaleType(ImageView.ScaleType.CENTER_CROP);
				// Square cells sized to the column width, set only when a new view is made.
				image.setLayoutParams(new GridView.LayoutParams(_grid.getColumnWidth(), _grid.getColumnWidth()));
			}
			GalleryImage item = _images.get(position);
			// A selected image gets 3dp of padding that lets the background color show as a frame;
			// recycled views reset both padding and color every time.
			int frame = item.is_Selected() ? Helper.GetPixelsFromDP(getResources(), 3) : 0;
			image.setPadding(frame, frame, frame, frame);
			image.setBackgroundColor(getResources().getColor(item.is_Selected() ? R.color.text_tab_selected : R.color.transparent));
			_imageLoader.displayImage(item.get_url(), image, _options);
			return image;
		}
	}
}
