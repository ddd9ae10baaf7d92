/*
 * Setters for the text, icon and typeface that a pull-to-refresh loading header shows for its
 * pull, release, refreshing and last-updated states.
 */
package si.peltatra.feelink.controls.pulltorefresh;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

public interface ILoadingLayout {
	void setLastUpdatedLabel(CharSequence label);

	void setLoadingDrawable(Drawable drawable);

	void setPullLabel(CharSequence pullLabel);

	void setRefreshingLabel(CharSequence refreshingLabel);

	void setReleaseLabel(CharSequence releaseLabel);

    void setTextTypeface(Typeface typeface);
}
