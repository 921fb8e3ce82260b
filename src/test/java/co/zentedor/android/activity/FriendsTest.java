/*
 * Tests MainActivity's contacts page against the local server. It covers friends reaching the
 * local table through pull-to-refresh, search by display name and by username, taps on rows adding
 * and removing recipients, and adding a friend from the menu, including a name the server doesn't
 * know. The dialog and list helpers at the end are package-visible so other tests in the package
 * can use them.
 */
package co.zentedor.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import co.zentedor.android.R;
import co.zentedor.android.ServerTest;
import co.zentedor.android.ddp.DDPListener;
import co.zentedor.android.fragment.ContactsFragment;
import co.zentedor.android.model.User;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

public class FriendsTest extends ServerTest {

    @Test
    @SuppressWarnings("unchecked")
    public void pullFetchesFriendsSearchNarrowsAndTapsSelect() throws Exception {
        // Both friends are added on the server before MainActivity starts, and the contacts
        // adapter must then reach two entries.
        String me = logInNewUser("me");
        String[] friends = addNewFriends("amy", "bob");
        MainActivity main = start(MainActivity.class);
        ContactsFragment contacts = main.pages(ContactsFragment.class).get(0);
        waitFor("two contacts", () -> contacts.getContactsAdapter().getCount() == 2);

        // Bob names himself on his own phone; only a pull brings that into the local table.
        logIn(friends[1]);
        User.updateDisplayName("Zelda Quinn", new DDPListener());
        waitFor("display name on the server", () -> "Zelda Quinn".equals(((Map<String, Object>) server.user(friends[1]).get("profile")).get("display_name")));
        logIn(me);
        PullToRefreshLayout layout = (PullToRefreshLayout) contacts.getView().findViewById(R.id.pullToRefresh);
        // pullDown sends down, two moves and up, from y 40 to 300. That is far enough that
        // refreshing has already started when it returns.
        pullDown(layout);
        assertTrue(layout.isRefreshing());
        // The spinner stops once the fetched friends are in the table.
        waitFor("spinner stopped", () -> !layout.isRefreshing());
        // myFriends reads page 1, with up to 50 rows, from the local table, which the pull
        // refreshed with bob's new display name.
        List<Map<String, Object>> rows = (List<Map<String, Object>>) User.myFriends(1, 50).get("result");
        assertEquals(2, rows.size());
        assertEquals("Zelda Quinn", rows.get(1).get("display_name")); // bob after amy

        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_search));
        // The lower-case "zelda" matching "Zelda Quinn" expects the search to ignore letter case.
        // Searching switches the pager to page 2, the contacts page.
        answer("zelda");
        waitFor("search by display name", () -> shows(contacts, friends[1]));
        assertEquals(2, main.getViewPage().getCurrentItem());
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_search));
        answer(friends[0]);
        waitFor("search by username", () -> shows(contacts, friends[0]));

        String amyId = (String) server.user(friends[0]).get("_id");
        // The first tap on amy's row adds her server id as the only recipient, and the second tap
        // removes it again.
        View row = row(contacts, friends[0]);
        row.performClick();
        assertEquals(1, main.getRecipientIDs().size());
        assertEquals(amyId, main.getRecipientIDs().get(0));
        row.performClick();
        assertTrue(main.getRecipientIDs().isEmpty());
    }

    @Test
    public void addFriendFromMenu() throws Exception {
        String me = logInNewUser("me");
        String cat = newName("cat");
        // createUser returns the new user's id, which the friend_ids check below uses.
        String catId = server.createUser(cat, cat + "@example.org", "secret1");
        MainActivity main = start(MainActivity.class);
        ContactsFragment contacts = main.pages(ContactsFragment.class).get(0);

        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_friend));
        // The spaces around the name expect the dialog's input to be trimmed before the lookup.
        answer(" " + cat + " ");
        waitFor("friend in contacts", () -> shows(contacts, cat));
        assertEquals(main.getString(R.string.friend_added, cat), ShadowToast.getTextOfLatestToast());
        assertTrue(((List<?>) server.user(me).get("friend_ids")).contains(catId));

        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_friend));
        // An unknown name shows the server's error message as the toast, and the friend list keeps
        // its single entry.
        answer("nobody" + cat);
        waitFor("server's reason", () -> "User not found".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, ((List<?>) server.user(me).get("friend_ids")).size());
    }

    /** Types the text into the latest dialog's field and presses OK. */
    static void answer(String text) {
        // The latest alert dialog's custom view is the EditText. Clicking the positive button
        // submits what was typed.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Whether the contacts list holds exactly this user. */
    static boolean shows(ContactsFragment contacts, String username) {
        List<User> users = contacts.getContactsAdapter().getItems();
        // Both the adapter count and its item list must hold exactly one user, and that user's
        // username must match.
        return contacts.getContactsAdapter().getCount() == 1 && users.size() == 1 && username.equals(users.get(0).username.getValue());
    }

    /** The laid-out contacts row that shows the user. */
    static View row(ContactsFragment contacts, String username) throws Exception {
        // Only rows the ListView has laid out as children are searched. waitFor keeps polling
        // until one row's username text matches, and the array carries that row out of the lambda.
        ListView list = contacts.getListView();
        View[] found = new View[1];
        waitFor("row of " + username, () -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView name = (TextView) list.getChildAt(i).findViewById(R.id.username);
                if (name != null && username.equals(name.getText().toString())) {
                    found[0] = list.getChildAt(i);
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }
}
