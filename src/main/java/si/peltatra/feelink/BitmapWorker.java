package si.peltatra.feelink;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.edmodo.cropper.CropImageView;

import java.lang.ref.WeakReference;

import si.peltatra.feelink.lib.Helper;

/**
 * Decodes an image file off the UI thread and puts it into the cropper. The file is sampled down
 * so its longer side stays near MAX_SIDE, then scaled by the given ratio when that is between 0
 * and 1 (any other ratio, e.g. Infinity or NaN from a zero size, leaves the size as decoded).
 */
public class BitmapWorker extends AsyncTask<String, Void, Bitmap> {

	private static final int MAX_SIDE = 1024;

	private final WeakReference<CropImageView> _cropImageView;
	private final double _ratio;

	public BitmapWorker(CropImageView cropImageView, double ratio) {
		_cropImageView = new WeakReference<CropImageView>(cropImageView);
		_ratio = ratio;
	}

	@Override
	protected Bitmap doInBackground(String... paths) {
		String path = paths[0];
		if (path == null)
			return null;

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);

		int sample = 1;
		while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= MAX_SIDE)
			sample *= 2;

		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null) {
			Helper.Log("BitmapWorker: cannot decode " + path);
			return null;
		}

		if (_ratio > 0 && _ratio < 1) {
			int w = Math.max(1, (int) (bitmap.getWidth() * _ratio));
			int h = Math.max(1, (int) (bitmap.getHeight() * _ratio));
			bitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
		}
		return bitmap;
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		CropImageView view = _cropImageView.get();
		if (view != null && bitmap != null)
			view.setImageBitmap(bitmap);
	}
}
