/*
 * Shows one picture and zooms it by editing a Matrix. The scale type doubles as state: FIT_CENTER
 * means unzoomed, MATRIX means zoomed with _matrix holding the current transform. Both detectors
 * see every touch, so a pinch and a drag or double tap are handled by the same listener.
 */
package si.peltatra.feelink;

import android.app.Activity;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * One chat picture, the URL in the "bitmap" extra. It starts fitted to the screen; pinching zooms,
 * dragging moves a zoomed picture, and a double tap zooms in twice at the tap or back to the fit.
 */
public class ImageZoomChatActivity extends Activity {

	private ImageView _image;
	private Matrix _matrix = new Matrix();
	private ScaleGestureDetector _scaleDetector;
	private GestureDetector _gestureDetector;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_zoom_chat);

		_image = (ImageView) findViewById(R.id.imgZoomChat);
		ImageLoader.getInstance().displayImage(getIntent().getStringExtra("bitmap"), _image);

		_scaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				Zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});

		_gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// A double tap while zoomed returns to the fit; _matrix is left alone, because the
				// next zoom reloads it from the fitted matrix.
				if (_image.getScaleType() == ImageView.ScaleType.MATRIX)
					_image.setScaleType(ImageView.ScaleType.FIT_CENTER);
				else
					Zoom(2f, e.getX(), e.getY());
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				if (_image.getScaleType() == ImageView.ScaleType.MATRIX) {
					// GestureDetector gives the distance as previous minus current position, so it
					// is negated to make the picture follow the finger.
					_matrix.postTranslate(-dx, -dy);
					_image.setImageMatrix(_matrix);
				}
				return true;
			}
		});

		_image.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				_scaleDetector.onTouchEvent(event);
				_gestureDetector.onTouchEvent(event);
				// Returning true keeps the rest of the gesture's events coming to this view.
				return true;
			}
		});
	}

	private void Zoom(float factor, float x, float y) {
		// The first zoom starts from the fitted picture
		if (_image.getScaleType() != ImageView.ScaleType.MATRIX) {
			// Copies the fitted matrix so the first zoom starts from what is on screen.
			_matrix.set(_image.getImageMatrix());
			_image.setScaleType(ImageView.ScaleType.MATRIX);
		}
		// Scales about the focus point, which stays fixed on screen; a factor of 2 doubles the
		// size.
		_matrix.postScale(factor, factor, x, y);
		_image.setImageMatrix(_matrix);
	}
}
