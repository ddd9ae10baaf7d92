package si.peltatra.feelink.controls.other;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TabWidget;
import android.widget.TextView;

/**
 * A small counter in a rounded bubble. Either placed in a layout (TitleBar), or laid over the
 * top-right corner of a target view: given a TabWidget, the target is its tab at tabIndex. A badge
 * over a target starts hidden; show() shows it.
 */
public class BadgeView extends TextView {

	private int _badgeColor = Color.RED;
	private int _marginH;
	private int _marginV;
	private FrameLayout _container;

	public BadgeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public BadgeView(Context context, View target, int tabIndex) {
		super(context);
		init();

		if (target instanceof TabWidget)
			target = ((TabWidget) target).getChildTabViewAt(tabIndex);

		// The badge sits in a full-size frame added to the target, so it can take any corner.
		_container = new FrameLayout(context);
		_container.setClickable(false);
		((ViewGroup) target).addView(_container, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		setVisibility(View.GONE);
		_container.addView(this);
		ApplyMargins();
	}

	private void init() {
		float density = getResources().getDisplayMetrics().density;
		int padH = (int) (5 * density);
		setPadding(padH, 0, padH, 0);
		setMinWidth((int) (18 * density));
		setGravity(Gravity.CENTER);
		setTextColor(Color.WHITE);
		setSingleLine(true);
		_marginH = _marginV = (int) (5 * density);
		update();
	}

	public void setBadgeBackgroundColor(int color) {
		_badgeColor = color;
		update();
	}

	/** Distance from the target's right and top edges, in pixels. */
	public void setBadgeMargin(int horizontal, int vertical) {
		_marginH = horizontal;
		_marginV = vertical;
		ApplyMargins();
	}

	/** Redraws the bubble with the current colour. */
	public void update() {
		GradientDrawable bubble = new GradientDrawable();
		bubble.setColor(_badgeColor);
		bubble.setCornerRadius(100 * getResources().getDisplayMetrics().density);
		setBackground(bubble);
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}

	private void ApplyMargins() {
		if (_container == null)
			return;
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
				Gravity.TOP | Gravity.RIGHT);
		lp.setMargins(0, _marginV, _marginH, 0);
		setLayoutParams(lp);
	}
}
