/*
 * A two-thumb slider over whole numbers. It keeps absolute bounds and a selected minimum and
 * maximum as ints. ValueToX and XToValue map values to positions along a line inset by the thumb
 * radius. onDraw uses them to draw the line, the selected segment and the thumbs. On touch, the
 * thumb nearest the finger follows it through the same clamping setters that code calls, so the
 * selected range never leaves the bounds and the minimum never passes the maximum.
 */
package si.peltatra.feelink.controls.rangeseekbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import si.peltatra.feelink.R;

/**
 * A seek bar with a minimum and a maximum thumb over whole numbers. The absolute bounds come from
 * the layout (app:absoluteMinValue, app:absoluteMaxValue); app:singleThumb="true" shows only the
 * maximum thumb, and the minimum then stays at the absolute minimum. Values are Integers, so their
 * toString() is a whole number. The listener hears the values on release, or on every move with
 * setNotifyWhileDragging(true); setting values from code does not notify.
 */
public class RangeSeekBar extends View {

	public interface OnRangeSeekBarChangeListener<T> {
		void onRangeSeekBarValuesChanged(RangeSeekBar bar, T minValue, T maxValue);
	}

	private static final int COLOR_LINE = Color.GRAY;
	private static final int COLOR_RANGE = Color.argb(0xFF, 0x33, 0xB5, 0xE5);
	private static final int COLOR_THUMB = Color.WHITE;

	private final int _absoluteMin;
	private final int _absoluteMax;
	private final boolean _singleThumb;
	private int _selectedMin;
	private int _selectedMax;

	private boolean _notifyWhileDragging = false;
	private OnRangeSeekBarChangeListener<Integer> _listener;

	private static final int NONE = 0, MIN = 1, MAX = 2;
	private int _pressedThumb = NONE;

	private final Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float _thumbRadius;
	private final float _lineHeight;

	public RangeSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RangeSeekBar);
		try {
			// The attributes are read as floats and cut toward zero, so 18.9 gives 18.
			_absoluteMin = (int) a.getFloat(R.styleable.RangeSeekBar_absoluteMinValue, 0);
			_absoluteMax = (int) a.getFloat(R.styleable.RangeSeekBar_absoluteMaxValue, 100);
			_singleThumb = a.getBoolean(R.styleable.RangeSeekBar_singleThumb, false);
		} finally {
			a.recycle();
		}
		// A new bar selects the whole range.
		_selectedMin = _absoluteMin;
		_selectedMax = _absoluteMax;

		float density = getResources().getDisplayMetrics().density;
		// Sizes are in dp. At density 2 the thumb radius is 24 px and the line is 6 px tall.
		_thumbRadius = 12 * density;
		_lineHeight = 3 * density;
		setFocusable(true);
	}

	/* ---------------------------- values ---------------------------- */

	public Integer getSelectedMinValue() {
		return _selectedMin;
	}

	public Integer getSelectedMaxValue() {
		return _selectedMax;
	}

	/** Clamped to the absolute minimum and the selected maximum. Ignored in single-thumb form. */
	public void setSelectedMinValue(Integer value) {
		if (_singleThumb)
			return;
		// Example: bounds 18..60, selected maximum 40, value 50: min(50, 40) = 40, then max(18,
		// 40) = 40, so the minimum stops at the maximum.
		_selectedMin = Math.max(_absoluteMin, Math.min(value, _selectedMax));
		invalidate();
	}

	/** Clamped to the selected minimum and the absolute maximum. */
	public void setSelectedMaxValue(Integer value) {
		// Example: selected minimum 25, value 10: max(10, 25) = 25, so the maximum cannot go below
		// the minimum.
		_selectedMax = Math.min(_absoluteMax, Math.max(value, _selectedMin));
		invalidate();
	}

	public void setNotifyWhileDragging(boolean flag) {
		_notifyWhileDragging = flag;
	}

	public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<Integer> listener) {
		_listener = listener;
	}

	private void NotifyListener() {
		if (_listener != null)
			_listener.onRangeSeekBarValuesChanged(this, _selectedMin, _selectedMax);
	}

	/* ---------------------------- geometry ---------------------------- */

	private float LineStart() {
		// The line starts one radius in, so a thumb at either end still fits inside the padding.
		return getPaddingLeft() + _thumbRadius;
	}

	private float LineWidth() {
		// At least 1, so XToValue never divides by zero before layout gives the view a width.
		return Math.max(1, getWidth() - getPaddingLeft() - getPaddingRight() - 2 * _thumbRadius);
	}

	private float ValueToX(int value) {
		// Equal bounds would divide by zero; every value then sits at the line's start.
		if (_absoluteMax == _absoluteMin)
			return LineStart();
		// Example: start 24, width 200, bounds 18..60, value 39: 24 + 200 × 21 / 42 = 124.
		return LineStart() + LineWidth() * (value - _absoluteMin) / (float) (_absoluteMax - _absoluteMin);
	}

	private int XToValue(float x) {
		float fraction = Math.max(0, Math.min(1, (x - LineStart()) / LineWidth()));
		// The fraction is clamped to 0..1, so touches past either end give the bounds. At x = 124
		// in the example above, the fraction is 0.5 and the value is 18 + round(21) = 39.
		return _absoluteMin + Math.round(fraction * (_absoluteMax - _absoluteMin));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Without a width constraint the bar asks for 200 px. Its height is the thumb diameter
		// plus padding unless the height is exact.
		int width = 200;
		if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED)
			width = MeasureSpec.getSize(widthMeasureSpec);
		int height = (int) (2 * _thumbRadius) + getPaddingTop() + getPaddingBottom();
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY)
			height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cy = getHeight() / 2f;
		float minX = ValueToX(_selectedMin);
		float maxX = ValueToX(_selectedMax);

		_paint.setStyle(Paint.Style.FILL);
		_paint.setColor(COLOR_LINE);
		// The full line is drawn in grey first, then the selected segment over it.
		canvas.drawRect(LineStart(), cy - _lineHeight / 2, LineStart() + LineWidth(), cy + _lineHeight / 2, _paint);
		_paint.setColor(COLOR_RANGE);
		canvas.drawRect(minX, cy - _lineHeight / 2, maxX, cy + _lineHeight / 2, _paint);

		// In single-thumb form only the maximum thumb is drawn; the segment still starts at the
		// minimum, which stays at the absolute minimum.
		if (!_singleThumb)
			DrawThumb(canvas, minX, cy, _pressedThumb == MIN);
		DrawThumb(canvas, maxX, cy, _pressedThumb == MAX);
	}

	private void DrawThumb(Canvas canvas, float x, float cy, boolean pressed) {
		_paint.setStyle(Paint.Style.FILL);
		// The pressed thumb is filled in the range colour; then a ring in the range colour is
		// drawn around each thumb.
		_paint.setColor(pressed ? COLOR_RANGE : COLOR_THUMB);
		canvas.drawCircle(x, cy, _thumbRadius, _paint);
		_paint.setStyle(Paint.Style.STROKE);
		_paint.setStrokeWidth(_lineHeight / 2);
		_paint.setColor(COLOR_RANGE);
		canvas.drawCircle(x, cy, _thumbRadius, _paint);
	}

	/* ---------------------------- touch ---------------------------- */

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled())
			return false;

		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// The thumb is chosen once per gesture, on the down event.
				_pressedThumb = NearestThumb(event.getX());
				setPressed(true);
				// This stops a scrolling parent from taking over the drag.
				if (getParent() != null)
					getParent().requestDisallowInterceptTouchEvent(true);
				// The chosen thumb jumps to the finger at once, so a plain tap also moves it.
				TrackTouch(event.getX());
				return true;
			case MotionEvent.ACTION_MOVE:
				if (_pressedThumb != NONE)
					TrackTouch(event.getX());
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// A cancel event applies its position just like a release does. The listener is
				// told on release whether or not it was told during the drag.
				if (_pressedThumb != NONE) {
					TrackTouch(event.getX());
					_pressedThumb = NONE;
					setPressed(false);
					invalidate();
					NotifyListener();
				}
				return true;
			default:
				return true;
		}
	}

	private int NearestThumb(float x) {
		// With a single thumb, the maximum is always the one that moves.
		if (_singleThumb)
			return MAX;
		float dMin = Math.abs(x - ValueToX(_selectedMin));
		float dMax = Math.abs(x - ValueToX(_selectedMax));
		// With both thumbs at one spot, the side the finger is on decides.
		if (dMin == dMax)
			return x < ValueToX(_selectedMin) ? MIN : MAX;
		// Otherwise the closer thumb is taken. A touch exactly midway between two thumbs goes to
		// the maximum.
		return dMin < dMax ? MIN : MAX;
	}

	private void TrackTouch(float x) {
		// The setters clamp the value, so dragging one thumb past the other leaves it stuck at the
		// other's value.
		int value = XToValue(x);
		if (_pressedThumb == MIN)
			setSelectedMinValue(value);
		else
			setSelectedMaxValue(value);
		if (_notifyWhileDragging)
			NotifyListener();
	}
}
