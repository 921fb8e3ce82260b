/*
 * Adds three users through DatabaseHandler and reads back pages of friends ordered by username,
 * with and without a search string.
 */
package co.zentedor.android.sqlite;

import static org.junit.Assert.assertEquals;

import co.zentedor.android.model.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHandlerTest {

    @Test
    public void friendsPagesFollowUsernameOrderWithAndWithoutQuery() {
        DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());
        for (String name : new String[] {"carl", "Anna", "bert"}) {
            Map<String, Object> fields = new HashMap<>();
            fields.put("_id", "id-" + name);
            fields.put("username", name);
            db.addUser(new User(fields), true);
        }
        // getFriends(page, size): page 1 of size 2 is "Anna" and "bert", and page 2 is the
        // remaining "carl".
        assertEquals(Arrays.asList("Anna", "bert"), names(db.getFriends(1, 2)));
        assertEquals(Arrays.asList("carl"), names(db.getFriends(2, 2)));
        // "R" finds carl although no name holds an uppercase R, so the search ignores case;
        // reading the arguments as page 2 of size 1, as in the calls above, bert and carl match
        // and carl is the second.
        assertEquals(Arrays.asList("carl"), names(db.getFriends("R", 2, 1)));
    }

    @SuppressWarnings("unchecked")
    private static List<Object> names(Map<String, Object> page) {
        List<Object> names = new ArrayList<>();
        // Each page is a map whose "result" entry holds the user rows.
        for (Map<String, Object> user : (List<Map<String, Object>>) page.get("result")) {
            names.add(user.get("username"));
        }
        return names;
    }
}
