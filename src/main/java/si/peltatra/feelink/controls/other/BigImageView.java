package si.peltatra.feelink.controls.other;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A square ImageView as large as the longer side it is given, so that its image still covers the
 * whole area while it turns (MatchAlertActivity rotates it behind the match).
 */
public class BigImageView extends ImageView {

	public BigImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int size = Math.max(getMeasuredWidth(), getMeasuredHeight());
		setMeasuredDimension(size, size);
	}
}
