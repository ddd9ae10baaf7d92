package si.peltatra.feelink.controls.pulltorefresh;

import android.content.Context;
import android.widget.GridView;

/**
 * Pull-to-refresh GridView type (declared by the screens, not used; see PullToRefreshBase).
 */
public class PullToRefreshGridView extends PullToRefreshBase<GridView> {

	public PullToRefreshGridView(Context context) {
		super(context);
	}
}
