/*
 * Exposes two separate ways of setting the view shown when empty.
 */
package si.peltatra.feelink.controls.pulltorefresh.internal;

import android.view.View;

public interface EmptyViewMethodAccessor {

	public abstract void setEmptyView(View emptyView);

	public abstract void setEmptyViewInternal(View emptyView);

}
