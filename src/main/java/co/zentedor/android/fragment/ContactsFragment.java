/*
 * Shows the user's friends in a pull-to-refresh list and sends a where-are-you request to the
 * friends picked in it. The adapter and the send button share the host activity's recipient ID
 * list. The button sends to that list and clears it on success. A pull, or the first login after
 * creation, fetches the friends from the server, rewrites the local user table and refreshes the
 * adapter on the UI thread. The host's mode decides whether the send button is visible.
 */
package co.zentedor.android.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import co.zentedor.android.ZentedorApplication;
import co.zentedor.android.NotConnectedException;
import co.zentedor.android.R;
import co.zentedor.android.activity.DefaultActivity;
import co.zentedor.android.activity.MainActivity;
import co.zentedor.android.adapter.ContactsAdapter;
import co.zentedor.android.ddp.DDPListener;
import co.zentedor.android.ddp.DDPReceiver;
import co.zentedor.android.ddp.DDPStateSingleton;
import co.zentedor.android.model.Pin;
import co.zentedor.android.model.User;
import co.zentedor.android.sqlite.DatabaseHandler;

import java.util.List;
import java.util.Map;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class ContactsFragment extends Fragment implements OnRefreshListener, MainActivity.OnModeChangedListener, DDPReceiver {

    PullToRefreshLayout mPullToRefreshLayout;
    Button whereAreYou;
    ListView listView;
    MainActivity activity;
    ContactsAdapter contactsAdapter;
    private View header;
    public View getHeader(){
        return this.header;
    }
    /**
     * Set once the first login has triggered a refresh. onCreate resets it, so a new fragment
     * instance refreshes again on its next login.
     */
    private boolean isResume;

    public ContactsFragment(){

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isResume = false;
        // activity and contactsAdapter stay null unless the host is a MainActivity, and the rest
        // of the fragment uses them as if that host were present.
        if(getActivity() instanceof MainActivity) {
            activity = (MainActivity) getActivity();
            contactsAdapter = new ContactsAdapter(User.class, getActivity(), activity.getRecipientIDs());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contacts, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mPullToRefreshLayout = (PullToRefreshLayout)view.findViewById(R.id.pullToRefresh);
        ActionBarPullToRefresh.from(getActivity())
                .listener(this)
                .theseChildrenArePullable(new int[]{R.id.listView})
                .setup(mPullToRefreshLayout);

        listView = (ListView) view.findViewById(R.id.listView);

        View footer = new View(getActivity());
        // Adds 130 dp of empty scroll space after the last row. applyDimension turns dp into
        // pixels with the app's display metrics, so at density 2.0 the spacer is 260 px tall.
        footer.setLayoutParams(new AbsListView.LayoutParams(0, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 130, ZentedorApplication.windowMetrics())));
        listView.addFooterView(footer);

        // A zero-height header kept in a field so other code can reach it through getHeader. It is
        // added before setAdapter, which ListView requires on older platforms.
        header = new View(getActivity());
        header.setLayoutParams(new AbsListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, 0));
        listView.addHeaderView(header);

        listView.setAdapter(contactsAdapter);

        whereAreYou = (Button) view.findViewById(R.id.whereAreYou);
        whereAreYou.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The request goes to the current recipient list. The result may arrive off
                    // the UI thread, so every view change is posted to it.
                    Pin.callWhereAreYouPin(activity.getRecipientIDs(), new DDPListener() {
                        @Override
                        public void onResult(final Map<String, Object> resultFields) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    activity.sendingWhereAreYou(false);
                                    // A result map with an "error" key counts as failure. On
                                    // success the shared selection is cleared, the list redrawn so
                                    // no row stays picked, and the pager moved to page 0.
                                    if (!resultFields.containsKey("error")) {
                                        DefaultActivity.showToast(R.string.sent, Toast.LENGTH_SHORT);
                                        activity.getRecipientIDs().clear();
                                        contactsAdapter.notifyDataSetChanged();
                                        activity.getViewPage().setCurrentItem(0);
                                    } else {
                                        DefaultActivity.showToast(R.string.not_sent, Toast.LENGTH_SHORT);
                                    }
                                    // The button is enabled again after either outcome.
                                    whereAreYou.setEnabled(true);
                                }
                            });
                        }
                    });
                    // Reached only when the call returned without throwing. The button stays
                    // disabled and the activity stays marked as sending until the result callback
                    // undoes both.
                    whereAreYou.setEnabled(false);
                    activity.sendingWhereAreYou(true);
                } catch (IllegalArgumentException e) {
                    whereAreYou.setEnabled(true);
                    activity.sendingWhereAreYou(false);
                } catch (NotConnectedException e) {
                    whereAreYou.setEnabled(true);
                    activity.sendingWhereAreYou(false);
                    DefaultActivity.showToast(R.string.not_connected, Toast.LENGTH_SHORT);
                }

            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    public ListView getListView(){
        return listView;
    }

    public ContactsAdapter getContactsAdapter(){
        return contactsAdapter;
    }

    /**
     * Runs for a pull gesture and also from onLogin, which passes a null view that this method
     * never reads.
     */
    @Override
    public void onRefreshStarted(View view) {
        try {
            User.callMyFriends(new DDPListener() {

                @Override
                public void onResult(Map<String, Object> resultFields) {
                    // Only a result without "error" replaces the stored friends. The user table is
                    // emptied, each map in "result" is added as a User, and then the database is
                    // closed.
                    if (!resultFields.containsKey("error")) {
                        List<Map<String, Object>> friends = (List) resultFields.get("result");
                        DatabaseHandler databaseHandler = new DatabaseHandler(activity);
                        databaseHandler.clearUserTable(false);
                        for (Map<String, Object> friend : friends) {
                            databaseHandler.addUser(new User(friend), false);
                        }
                        databaseHandler.getDb().close();
                    }
                    // The adapter refresh and the end of the spinner happen whether or not the
                    // call failed, so the list shows whatever the table now holds.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            contactsAdapter.refresh();
                            mPullToRefreshLayout.setRefreshing(false);
                        }
                    });
                }
            });
        } catch (NotConnectedException e) {
            // Without a connection no call is made, so the spinner is stopped at once instead of
            // waiting for a result.
            mPullToRefreshLayout.setRefreshing(false);
            DefaultActivity.showToast(R.string.not_connected, Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onModeChanged(int mode) {
        // Mode 1 hides the send button and mode 0 shows it. Any other mode leaves it as it was.
        if(mode == 1) {
            whereAreYou.setVisibility(View.GONE);
        } else if (mode == 0) {
            whereAreYou.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The remaining DDPReceiver callbacks are left empty. Only onLogin acts for this list.
     */
    @Override
    public void onSubscriptionUpdate(String changeType, String subscriptionName, String docId) {}

    @Override
    public void onError(String title, String msg) {}

    @Override
    public void onDDPConnect(DDPStateSingleton ddp) {}

    @Override
    public void onLogin() {
        // Only the first login after creation triggers the fetch. Later logins on the same
        // instance do nothing.
        if(!isResume) {
            onRefreshStarted(null);
            isResume = true;
        }
    }

    @Override
    public void onLogout() {

    }

    @Override
    public void whenBecomesMeetUp() {

    }

    @Override
    public void whenNotMeetUp() {

    }
}
