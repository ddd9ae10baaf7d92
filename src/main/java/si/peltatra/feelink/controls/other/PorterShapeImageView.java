package si.peltatra.feelink.controls.other;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose image is cut to a shape (e.g. a chat bubble drawable): only the shape's
 * opaque parts show the image. Without a shape it draws like a plain ImageView.
 */
public class PorterShapeImageView extends ImageView {

	private Drawable _shape;
	private final Paint _maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public PorterShapeImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		_maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
	}

	public void setShape(Drawable shape) {
		_shape = shape;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (_shape == null || getWidth() == 0 || getHeight() == 0) {
			super.onDraw(canvas);
			return;
		}
		// Image first, then the shape keeps only the pixels it covers.
		int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
		super.onDraw(canvas);
		int maskLayer = canvas.saveLayer(0, 0, getWidth(), getHeight(), _maskPaint);
		_shape.setBounds(0, 0, getWidth(), getHeight());
		_shape.draw(canvas);
		canvas.restoreToCount(maskLayer);
		canvas.restoreToCount(layer);
	}
}
