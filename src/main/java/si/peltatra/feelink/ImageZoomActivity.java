/*
 * Pages through photo URLs full screen, one ViewPager page per URL, with the image loader filling
 * each page. GetExtras turns either extra form into _images before BindControls builds the pager
 * and buttons. The like and follow flags are local and only choose the button icons; each tap
 * flips a flag, redraws the icons and broadcasts the change.
 */
package si.peltatra.feelink;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import si.peltatra.feelink.lib.Helper;

/**
 * The photos full screen: extras "bitmaps" (String[] or ArrayList of photo URLs), "index" (the
 * first page), "is_like" and "is_fav". The like, follow and chat buttons do no request here; they
 * broadcast to the quick view behind ("refreshNearby" with action "refreshQuickView" and type
 * "like"/"favourite", or action "goToChat"), which does the request.
 */
public class ImageZoomActivity extends Activity {

	private ViewPager _pager;
	private ImageButton _btnLike, _btnFollow, _btnChat;
	private String[] _images;
	private boolean _isLike, _isFav;
	private ImageLoader _imageLoader;
	private DisplayImageOptions _options;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_zoom);

		GetExtras();
		BindControls();
	}

	private void GetExtras() {
		Intent i = getIntent();
		// The array form is tried first, then the ArrayList form; with neither, the pager is
		// empty.
		_images = i.getStringArrayExtra("bitmaps");
		if (_images == null) {
			ArrayList<String> list = i.getStringArrayListExtra("bitmaps");
			_images = list == null ? new String[0] : list.toArray(new String[list.size()]);
		}
		_isLike = i.getBooleanExtra("is_like", false);
		_isFav = i.getBooleanExtra("is_fav", false);
	}

	private void BindControls() {
		_imageLoader = ImageLoader.getInstance();
		_options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.blank_picture)
				.showImageOnFail(R.drawable.ic_error)
				.cacheOnDisk(true).cacheInMemory(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();

		_pager = (ViewPager) findViewById(R.id.pagerImageZoom);
		_pager.setAdapter(new ZoomPagerAdapter());
		// Starts at the photo given by "index", or at the first photo when it is missing.
		_pager.setCurrentItem(getIntent().getIntExtra("index", 0));

		_btnLike = (ImageButton) findViewById(R.id.btnZoomLike);
		_btnFollow = (ImageButton) findViewById(R.id.btnZoomFollow);
		_btnChat = (ImageButton) findViewById(R.id.btnZoomChat);
		SetIcons();

		_btnLike.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag flips before the broadcast, and the broadcast names only the type, not
				// the new state.
				_isLike = !_isLike;
				SetIcons();
				SendRefresh("refreshQuickView", "like");
			}
		});

		_btnFollow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_isFav = !_isFav;
				SetIcons();
				SendRefresh("refreshQuickView", "favourite");
			}
		});

		_btnChat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Broadcasts first, then closes, so the screen behind receives the request to open
				// the chat.
				SendRefresh("goToChat", null);
				onBackPressed();
			}
		});
	}

	private void SetIcons() {
		// Each icon shows the current local flag.
		_btnLike.setImageResource(_isLike ? R.drawable.btn_wink_focused : R.drawable.btn_wink);
		_btnFollow.setImageResource(_isFav ? R.drawable.ic_follow_big : R.drawable.ic_follow_big_empty);
	}

	private void SendRefresh(String action, String type) {
		Helper.Log("ImageZoom broadcast: " + action + " " + type);
		// Every button uses this one action; the receiver tells them apart by the "action" and
		// "type" extras.
		Intent i = new Intent("si.peltatra.feelink.refreshNearby");
		Bundle extras = new Bundle();
		extras.putString("action", action);
		if (type != null)
			extras.putString("type", type);
		i.putExtras(extras);
		sendBroadcast(i);
	}

	@Override
	public void onBackPressed() {
		// finish comes first so the fade applies to leaving this screen.
		finish();
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	/**
	 * One page per photo URL, in the pager page layout the quick view uses.
	 */
	private class ZoomPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return _images.length;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View page = LayoutInflater.from(ImageZoomActivity.this).inflate(R.layout.item_pager_image, container, false);
			ImageView image = (ImageView) page.findViewById(R.id.item_pager_image);
			image.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// The loading indicator is hidden at once; the loader shows the photo or, on failure,
			// the error drawable.
			page.findViewById(R.id.item_pager_loading).setVisibility(View.GONE);
			_imageLoader.displayImage(_images[position], image, _options);
			// The returned page is the key that isViewFromObject compares against.
			container.addView(page, 0);
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the page the pager no longer keeps.
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
}
