package si.peltatra.feelink.controls.pulltorefresh;

import android.content.Context;
import android.widget.ListView;

/**
 * Pull-to-refresh ListView type (declared by the screens, not used; see PullToRefreshBase).
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	public PullToRefreshListView(Context context) {
		super(context);
	}
}
