// Stand-in for ActionBar-PullToRefresh's ActionBarPullToRefresh: wires a listener and pullable children into a PullToRefreshLayout.
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class ActionBarPullToRefresh {

    public static Setup from(Activity activity) {
        return new Setup();
    }

    public static class Setup {
        private OnRefreshListener listener;
        private int[] pullableIds = new int[0];

        public Setup listener(OnRefreshListener listener) {
            this.listener = listener;
            return this;
        }

        /** Ids of the layout's descendants whose downward pull at their top starts a refresh. */
        public Setup theseChildrenArePullable(int... ids) {
            pullableIds = ids;
            return this;
        }

        public void setup(PullToRefreshLayout layout) {
            layout.setUp(listener, pullableIds);
        }
    }
}
