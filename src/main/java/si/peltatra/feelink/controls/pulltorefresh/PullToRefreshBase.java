package si.peltatra.feelink.controls.pulltorefresh;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Base type of the pull-to-refresh views. The screens only declare fields and listeners of these
 * types (their lists refresh through SwipeRefreshLayout), so this holds no pulling behaviour.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public interface OnRefreshListener2<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	public PullToRefreshBase(Context context) {
		super(context);
	}
}
