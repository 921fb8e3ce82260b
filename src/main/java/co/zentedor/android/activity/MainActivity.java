/*
 * Runs the three-page home screen and keeps the state its pages share while writing or answering a
 * pin. Pages read and change that state through the getters and setters. Mode changes and meet-up
 * changes go out to every page that has a view and implements OnModeChangedListener. DDP
 * broadcasts go out the same way to pages that implement DDPReceiver, through a receiver made on
 * each resume and dropped on each pause, so pages hear the server only while the screen is in
 * front. onNewIntent runs at creation and on later intents, and turns a "Where are you?"
 * notification into reply mode on the map.
 */
package co.zentedor.android.activity;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.EditText;
import android.widget.TimePicker;
import android.widget.Toast;

import co.zentedor.android.NotConnectedException;
import co.zentedor.android.R;
import co.zentedor.android.ddp.DDPBroadcastReceiver;
import co.zentedor.android.ddp.DDPListener;
import co.zentedor.android.ddp.DDPReceiver;
import co.zentedor.android.fragment.ContactsFragment;
import co.zentedor.android.fragment.InboxFragment;
import co.zentedor.android.fragment.MapFragment;
import co.zentedor.android.model.Pin;
import co.zentedor.android.model.User;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Home screen: the inbox (page 0), the map (page 1) and the contacts (page 2). It owns the mode
 * (0 normal, 1 choosing recipients for my pin, 2 replying to a "Where are you?"), the recipients,
 * the pin's place and meet-up time and the pin being replied to, and hands DDP broadcasts to its
 * pages.
 */
public class MainActivity extends DefaultActivity {

    /**
     * Implemented by pages that must follow the mode and the meet-up flag; only pages whose view
     * is up are told.
     */
    public interface OnModeChangedListener {
        void onModeChanged(int mode);

        /**
         * Called after a meet-up time is picked, once hereAt and isMeetUp are already set.
         */
        void whenBecomesMeetUp();

        /**
         * Called from notMeetUp after isMeetUp is cleared; hereAt keeps its old value.
         */
        void whenNotMeetUp();
    }

    ViewPager viewPager;
    DDPBroadcastReceiver mDDPReceiver;
    /**
     * 0 normal, 1 choosing recipients, 2 replying; changed through setMode so that the menu and
     * the pages follow.
     */
    int mode;
    /**
     * Contact ids the pin goes to; getRecipientIDs hands out this same list, so pages edit it in
     * place, and a successful send empties it.
     */
    ArrayList<String> recipientIDs = new ArrayList<>();
    LatLng myLatLng;
    Location myLocation;
    Pin replyToPin;
    boolean isMeetUp;
    /**
     * Meet-up time set by pickMeetUpTime, with seconds zeroed and not in the past when picked;
     * sendPin reads it only while isMeetUp is true.
     */
    Calendar hereAt;
    /**
     * Each flag is one reason to show the title-bar spinner; showProgress combines them.
     */
    boolean sendingWhereAreYou, sendingReply, locating;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Android requires window features to be requested before content is added, so this comes
        // before super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        viewPager = (ViewPager) findViewById(R.id.pager);
        // All three pages stay alive, so each one hears every mode change.
        viewPager.setOffscreenPageLimit(2);
        // FragmentPagerAdapter calls getItem only for a page it has not made yet, so each page
        // starts as a new fragment.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return new InboxFragment();
                    case 1:
                        return new MapFragment();
                    // Position 2, the contacts page.
                    default:
                        return new ContactsFragment();
                }
            }

            @Override
            public int getCount() {
                return 3;
            }
        });
        // The launching intent takes the same path as later ones, so a notification that starts
        // the activity also opens reply mode.
        onNewIntent(getIntent());
    }

    /**
     * The "Where are you?" notification opens this screen with the asker and the pin: it replies
     * from the map, as a tap on that pin in the inbox does.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A plain launch has no sender_id and leaves the mode unchanged.
        if (!intent.hasExtra("sender_id")) {
            return;
        }
        // The sender carries only the username from the extras. The pin gets its id, type, sender
        // id and sender, and is marked as received by this user, which is what reply mode reads.
        Map<String, Object> sender = new HashMap<>();
        sender.put(User.FIELD_USERNAME, intent.getStringExtra("sender_username"));
        Map<String, Object> fields = new HashMap<>();
        fields.put(Pin.FIELD_ID, intent.getStringExtra("_id"));
        fields.put(Pin.FIELD_TYPE, Pin.Type.WHERE_ARE_YOU);
        fields.put(Pin.FIELD_SENDER_ID, intent.getStringExtra("sender_id"));
        fields.put(Pin.FIELD_SENDER, sender);
        fields.put(Pin.VIRTUAL_FIELD_IS_RECIPIENT, true);
        final Pin pin = new Pin(fields);
        // Posted, so that it runs once the pages have been laid out.
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                setReplyToPin(pin);
                setMode(2);
                viewPager.setCurrentItem(1);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posted, so that the pages are up before they hear from the server.
        viewPager.post(listenToServer);
    }

    @Override
    protected void onPause() {
        // Drops a listenToServer post that has not run yet, so that no receiver is registered
        // after the pause.
        viewPager.removeCallbacks(listenToServer);
        if (mDDPReceiver != null) {
            // Unregistering stops delivery to the pages of a paused screen and keeps the next
            // resume from adding a second receiver.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mDDPReceiver);
            mDDPReceiver = null;
        }
        super.onPause();
    }

    /**
     * Hands every DDP broadcast to the pages that implement DDPReceiver.
     */
    final Runnable listenToServer = new Runnable() {
        @Override
        public void run() {
            // The DDPBroadcastReceiver constructor registers it, so building it is enough to start
            // listening. When a user is already logged in, the constructor also posts onLogin,
            // which reaches the pages below.
            mDDPReceiver = new DDPBroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // onReceive is overridden so that each broadcast goes to the pages rather than
                    // to this receiver's own empty methods.
                    for (DDPReceiver page : pages(DDPReceiver.class)) {
                        deliver(intent, page);
                    }
                }

                // Also hears the login that came before it was made.
                @Override
                public void onLogin() {
                    for (DDPReceiver page : pages(DDPReceiver.class)) {
                        page.onLogin();
                    }
                }
            };
        }
    };

    /**
     * The pages of the given type whose views are up.
     */
    public <T> List<T> pages(Class<T> type) {
        List<T> pages = new ArrayList<>();
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            // Pages without a view are skipped, so callers get only pages whose views exist; the
            // list can be empty.
            if (type.isInstance(fragment) && fragment.getView() != null) {
                pages.add(type.cast(fragment));
            }
        }
        return pages;
    }

    public ViewPager getViewPage() {
        return viewPager;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
        // Rebuilds the menu so that the send item's visibility follows the new mode.
        invalidateOptionsMenu();
        for (OnModeChangedListener listener : pages(OnModeChangedListener.class)) {
            listener.onModeChanged(mode);
        }
    }

    public ArrayList<String> getRecipientIDs() {
        return recipientIDs;
    }

    public void setMyLatLng(LatLng myLatLng) {
        this.myLatLng = myLatLng;
    }

    public Location getMyLocation() {
        return myLocation;
    }

    public void setMyLocation(Location myLocation) {
        this.myLocation = myLocation;
    }

    public Pin getReplyToPin() {
        return replyToPin;
    }

    public void setReplyToPin(Pin replyToPin) {
        this.replyToPin = replyToPin;
    }

    public boolean isMeetUp() {
        return isMeetUp;
    }

    public void setIsMeetUp(boolean isMeetUp) {
        this.isMeetUp = isMeetUp;
    }

    public Calendar getHereAt() {
        return hereAt;
    }

    public void notMeetUp() {
        // hereAt stays set; sendPin ignores it while isMeetUp is false.
        isMeetUp = false;
        for (OnModeChangedListener listener : pages(OnModeChangedListener.class)) {
            listener.whenNotMeetUp();
        }
    }

    public void sendingWhereAreYou(boolean sending) {
        sendingWhereAreYou = sending;
        showProgress();
    }

    public void sendingReply(boolean sending) {
        sendingReply = sending;
        showProgress();
    }

    public void locating(boolean locating) {
        this.locating = locating;
        showProgress();
    }

    private void showProgress() {
        // The spinner stays until all three flags are false. For example, locating(false) while
        // sendingReply is still true keeps it shown.
        setProgressBarIndeterminateVisibility(sendingWhereAreYou || sendingReply || locating);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // Sending is only for mode 1, once the map chose the place.
        menu.findItem(R.id.action_send).setVisible(mode == 1);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_send:
                sendPin();
                return true;
            case R.id.action_meet_up:
                pickMeetUpTime();
                return true;
            case R.id.action_add_friend:
                // askText trims the username; an empty one still reaches addFriend.
                askText(R.string.action_add_friend, R.string.hint_username, new OnText() {
                    @Override
                    public void onText(String username) {
                        addFriend(username);
                    }
                });
                return true;
            case R.id.action_search:
                askText(R.string.action_search, R.string.hint_search, new OnText() {
                    @Override
                    public void onText(String query) {
                        // Filters the contacts adapter by the query, then shows the contacts page.
                        pages(ContactsFragment.class).get(0).getContactsAdapter().search(query);
                        viewPager.setCurrentItem(2);
                    }
                });
                return true;
            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * "I'm here", or "Meet me there" when a meet-up time is set, to the chosen recipients at the
     * chosen place.
     */
    void sendPin() {
        DDPListener listener = new DDPListener() {
            @Override
            public void onResult(final Map<String, Object> resultFields) {
                // The toasts, list redraw and page switch run on the UI thread through
                // runOnUiThread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On an error the recipients and the mode are kept, so the user can send
                        // again.
                        if (resultFields.containsKey("error")) {
                            showToast(R.string.not_sent, Toast.LENGTH_SHORT);
                            return;
                        }
                        showToast(R.string.sent, Toast.LENGTH_SHORT);
                        // Success empties the recipient list, redraws each contacts list, then
                        // returns to normal mode on the inbox.
                        recipientIDs.clear();
                        for (ContactsFragment contacts : pages(ContactsFragment.class)) {
                            contacts.getContactsAdapter().notifyDataSetChanged();
                        }
                        setMode(0);
                        viewPager.setCurrentItem(0);
                    }
                });
            }
        };
        try {
            // A meet-up sends the picked time; otherwise the pin carries the current time.
            if (isMeetUp) {
                Pin.callMeetMeTherePin(recipientIDs, myLatLng, hereAt, listener);
            } else {
                Pin.callImHerePin(recipientIDs, myLatLng, Calendar.getInstance(), listener);
            }
        } catch (IllegalArgumentException e) {
            // The message of an IllegalArgumentException thrown by the Pin call is shown
            // unchanged.
            showToast(e.getMessage(), Toast.LENGTH_SHORT);
        } catch (NotConnectedException e) {
            showToast(R.string.not_connected, Toast.LENGTH_SHORT);
        }
    }

    /**
     * The picked time is today's, or tomorrow's once today's has passed.
     */
    void pickMeetUpTime() {
        Calendar now = Calendar.getInstance();
        // The dialog starts at the current hour and minute, in 24-hour form.
        new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                Calendar at = Calendar.getInstance();
                at.set(Calendar.HOUR_OF_DAY, hourOfDay);
                at.set(Calendar.MINUTE, minute);
                at.set(Calendar.SECOND, 0);
                // Example: at 18:30, picking 09:15 gives 09:15:00 today, which is before now, so
                // it moves to 09:15 tomorrow. Picking 18:30 itself also moves to tomorrow once the
                // minute is under way, because the seconds are zeroed.
                if (at.before(Calendar.getInstance())) {
                    at.add(Calendar.DAY_OF_MONTH, 1);
                }
                // Both values are set before the pages are told, so whenBecomesMeetUp can already
                // read hereAt and isMeetUp.
                hereAt = at;
                isMeetUp = true;
                for (OnModeChangedListener listener : pages(OnModeChangedListener.class)) {
                    listener.whenBecomesMeetUp();
                }
            }
        }, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), true).show();
    }

    void addFriend(final String username) {
        try {
            User.addFriend(username, new DDPListener() {
                @Override
                public void onResult(final Map<String, Object> resultFields) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (resultFields.containsKey("error")) {
                                // The server's error reason is shown as the toast.
                                showToast((String) ((Map) resultFields.get("error")).get("reason"), Toast.LENGTH_SHORT);
                                return;
                            }
                            showToast(getString(R.string.friend_added, username), Toast.LENGTH_SHORT);
                            for (ContactsFragment contacts : pages(ContactsFragment.class)) {
                                // Each contacts page reloads so that the new friend appears.
                                contacts.getContactsAdapter().refresh();
                            }
                        }
                    });
                }
            });
        } catch (NotConnectedException e) {
            showToast(R.string.not_connected, Toast.LENGTH_SHORT);
        }
    }

    interface OnText {
        void onText(String text);
    }

    private void askText(int title, int hint, final OnText onText) {
        // The input view belongs to this dialog only; cancel calls nothing.
        final EditText input = new EditText(this);
        input.setHint(hint);
        new AlertDialog.Builder(this).setTitle(title).setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The text is trimmed before it reaches the callback, and may be empty.
                        onText.onText(input.getText().toString().trim());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null).show();
    }
}
