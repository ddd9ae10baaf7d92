/*
 * Children tracks which tab is current and whether the tab screen is resumed, in one set of flags.
 * startActivity creates each tab's child the first time its id is asked for, pauses the child
 * being left, and resumes the new one only while the host is resumed. The dispatch methods apply
 * the host's resume, pause, stop and destroy to the children using the same flags.
 */
package si.peltatra.feelink;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * Tab activities under Robolectric (registered in robolectric.properties). Robolectric's own
 * shadows of TabActivity and TabHost keep a list of tab specs and host no tab activities; the
 * empty shadows here give the platform's TabActivity, TabHost and TabWidget back, and Children
 * runs each tab's activity (LocalActivityManager) through Robolectric's ActivityController as a
 * child of the tab screen (getParent()), with the platform's single-mode lifecycle: the shown
 * tab's activity is resumed with the tab screen, the others are paused.
 */
public class TabHostShadows {

	@Implements(TabHost.class)
	public static class Host extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}

	@Implements(ActivityGroup.class)
	public static class Group extends ShadowActivity {
	}

	@Implements(TabActivity.class)
	public static class Tabs extends Group {
	}

	@Implements(LocalActivityManager.class)
	public static class Children {
		@RealObject
		LocalActivityManager real;

		/**
		 * Insertion order means stop and destroy reach the children in the order their tabs were
		 * first opened.
		 */
		private final Map<String, ActivityController<? extends Activity>> _children = new LinkedHashMap<>();
		/**
		 * Ids stopped since they were last shown. ResumeCurrent takes out only the current id, so
		 * the other ids stay here and are restarted when their tab is next shown.
		 */
		private final Set<String> _stopped = new HashSet<>();
		private String _current;
		private boolean _resumed;
		/**
		 * True only while the child named by _current has been resumed and not paused since; it
		 * keeps pause and resume from being applied twice.
		 */
		private boolean _currentResumed;

		@Implementation
		public Window startActivity(String id, Intent intent) {
			ActivityController<? extends Activity> c = _children.get(id);
			// A later call with a known id reuses its controller and ignores the new intent. A new
			// child gets mParent, the manager's parent activity, as its parent, and is created and
			// started but not yet resumed.
			if (c == null) {
				c = Robolectric.buildActivity(ChildClass(intent), intent);
				shadowOf(c.get()).setParent(ReflectionHelpers.getField(real, "mParent"));
				_children.put(id, c);
				c.create().start().postCreate(null);
			}
			// Example: the host is resumed and tab "a" is shown; startActivity("b") pauses a,
			// makes b current, then resumes b.
			if (!id.equals(_current)) {
				if (_currentResumed) _children.get(_current).pause();
				_currentResumed = false;
				_current = id;
			}
			if (_resumed && !_currentResumed) ResumeCurrent();
			// The platform TabHost takes the tab's content from this window.
			return c.get().getWindow();
		}

		@SuppressWarnings("unchecked")
		private static Class<? extends Activity> ChildClass(Intent intent) {
			try {
				// The intent has to name an explicit component, or getComponent() returns null
				// here.
				return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			} catch (ClassNotFoundException e) {
				throw new IllegalArgumentException(e);
			}
		}

		@Implementation
		public Activity getCurrentActivity() {
			return _current == null ? null : _children.get(_current).get();
		}

		@Implementation
		public String getCurrentId() {
			return _current;
		}

		@Implementation
		public Activity getActivity(String id) {
			ActivityController<? extends Activity> c = _children.get(id);
			return c == null ? null : c.get();
		}

		/**
		 * Children are created lazily in startActivity, so host creation has nothing to start, and
		 * the saved bundle is not read.
		 */
		@Implementation
		public void dispatchCreate(Bundle state) {
		}

		@Implementation
		public Bundle saveInstanceState() {
			return null;
		}

		@Implementation
		public void dispatchResume() {
			_resumed = true;
			if (_current != null && !_currentResumed) ResumeCurrent();
		}

		private void ResumeCurrent() {
			// A child stopped with the host needs restart() before it can be resumed again.
			if (_stopped.remove(_current)) _children.get(_current).restart();
			_children.get(_current).resume();
			_currentResumed = true;
		}

		@Implementation
		public void dispatchPause(boolean finishing) {
			_resumed = false;
			if (_currentResumed) _children.get(_current).pause();
			_currentResumed = false;
		}

		@Implementation
		public void dispatchStop() {
			// add() is false for ids that are already stopped, so a repeated dispatchStop does not
			// stop the same child twice.
			for (Map.Entry<String, ActivityController<? extends Activity>> e : _children.entrySet())
				if (_stopped.add(e.getKey())) e.getValue().stop();
		}

		@Implementation
		public HashMap<String, Object> dispatchRetainNonConfigurationInstance() {
			return null;
		}

		@Implementation
		public void removeAllActivities() {
			dispatchDestroy(true);
		}

		@Implementation
		public void dispatchDestroy(boolean finishing) {
			// _resumed is kept, so after this a startActivity call still resumes its new child if
			// the host is resumed.
			for (ActivityController<? extends Activity> c : _children.values()) c.destroy();
			_children.clear();
			_stopped.clear();
			_current = null;
			_currentResumed = false;
		}
	}
}
