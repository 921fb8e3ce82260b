/*
 * Exercises account flows against the local server set up by ServerTest: sign-up, login, resuming
 * a stored session, settings edits, logout with and without a connection, and merging partial DDP
 * changes. Each test checks the app side (DDPState, values stored by ZentedorApplication, toasts,
 * started intents) and the server side through server.user. Server answers arrive asynchronously,
 * so the helpers tab, nextStarted and change poll through waitFor, which idles the main looper
 * between checks.
 */
package co.zentedor.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;
import android.view.MenuItem;
import android.view.View;

import co.zentedor.android.R;
import co.zentedor.android.ServerTest;
import co.zentedor.android.ZentedorApplication;
import co.zentedor.android.ddp.DDPListener;
import co.zentedor.android.ddp.DDPState;
import co.zentedor.android.model.User;
import co.zentedor.android.sqlite.DatabaseHandler;

import com.keysolutions.ddpclient.DDPClient;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends ServerTest {

    @Test
    public void signUpCreatesTheUserAndLogsIn() throws Exception {
        // With no user logged in, the splash screen must lead to AuthActivity.
        AuthActivity auth = start(AuthActivity.class);
        AuthActivity.SignupFragment signup = tab(auth, AuthActivity.SignupFragment.class);
        String name = newName("signup");
        signup.usernameEditText.setText(name);
        signup.emailEditText.setText(name + "@example.org");
        signup.passwordEditText.setText("abcde");
        // A five-character password is refused on the device with a toast. The settle() after it
        // gives any server call time to land, and assertNull then shows that no user was created.
        signup.submitButton.performClick();
        assertEquals("Password must be at least 6 characters long", ShadowToast.getTextOfLatestToast());
        settle();
        assertNull(server.user(name));

        signup.passwordEditText.setText("abcdef");
        signup.submitButton.performClick();
        // nextStarted waits up to 10 seconds for MainActivity to be started.
        nextStarted(auth, MainActivity.class);
        assertNotNull(server.user(name));
        assertTrue(DDPState.getInstance().isLoggedIn());
        assertEquals(server.user(name).get("_id"), ZentedorApplication.getStoredUserId());
    }

    @Test
    public void logInRegistersGcmAndOpensMain() throws Exception {
        // turned once: the tabs come back from the saved state
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().recreate().get();
        // tab waits until the pager has made both fragments again after the recreate.
        AuthActivity.LoginFragment login = tab(auth, AuthActivity.LoginFragment.class);
        // The sign-up button pages to index 1, and the signup tab's login button pages back to 0.
        login.signUpButton.performClick();
        assertEquals(1, auth.mViewPager.getCurrentItem());
        tab(auth, AuthActivity.SignupFragment.class).loginButton.performClick();
        assertEquals(0, auth.mViewPager.getCurrentItem());

        String name = newName("login");
        server.createUser(name, name + "@example.org", "secret1");
        // the username is found (the password is what is wrong)
        login.loginEditText.setText(name);
        login.passwordEditText.setText("secret2");
        login.submitButton.performClick();
        // While the login call is pending, the button is disabled and the spinner shows. The
        // button being enabled again marks the server's reply.
        assertFalse(login.submitButton.isEnabled());
        assertEquals(View.VISIBLE, login.submitProgressBar.getVisibility());
        waitFor("the refusal", () -> login.submitButton.isEnabled());
        assertEquals(View.GONE, login.submitProgressBar.getVisibility());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Incorrect password"));
        assertFalse(DDPState.getInstance().isLoggedIn());

        // by email this time
        login.loginEditText.setText(name + "@Example.org");
        // The domain's capital letter expects the lookup by email to ignore letter case.
        login.passwordEditText.setText("secret1");
        login.submitButton.performClick();
        nextStarted(auth, MainActivity.class);
        // A successful login leaves a non-empty GCM registration id stored locally, and the server
        // user's list must hold it.
        String regId = ZentedorApplication.getRegistrationId(auth);
        assertFalse(regId.isEmpty());
        assertTrue(regIds(name).contains(regId));
    }

    @Test
    public void restartLogsInWithTheStoredSession() throws Exception {
        String name = logInNewUser("restart");
        String id = ZentedorApplication.getStoredUserId();
        // Replacing the DDPState instance drops the logged-in connection state, much as a new
        // process would. Only what the app stored is left to log in with.
        DDPState.initInstance(RuntimeEnvironment.getApplication());
        assertFalse(DDPState.getInstance().isLoggedIn());

        start(MainActivity.class);
        waitFor("login by resume token", () -> DDPState.getInstance().isLoggedIn());
        assertEquals(id, ZentedorApplication.getStoredUserId());
        // The username is read back from DDPState's copy of the user document, keyed by id.
        assertEquals(name, DDPState.getInstance().getUsername(id));
    }

    @Test
    public void settingsShowAndChangeTheAccount() throws Exception {
        String name = logInNewUser("settings");
        String taken = newName("taken");
        server.createUser(taken, taken + "@example.org", "secret1");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The summaries show the logged-in user's name and its address built in logInNewUser.
        assertEquals(name, settings.findPreference("username").getSummary());
        assertEquals(name + "@example.org", settings.findPreference("address").getSummary());

        String newName = newName("renamed");
        // The username changes before the address, so the address can be built from the new name.
        change(settings, "display_name", "Ann Example", "Display name saved");
        change(settings, "username", newName, "Username saved");
        change(settings, "address", newName + "@example.net", "Email saved");
        Map<String, Object> user = server.user(newName);
        // After a rename, the server no longer finds the user under the old name.
        assertNull(server.user(name));
        assertEquals("Ann Example", ((Map<?, ?>) user.get("profile")).get("display_name"));
        assertEquals(newName + "@example.net", ((Map<?, ?>) ((List<?>) user.get("emails")).get(0)).get("address"));
        assertEquals(newName, ZentedorApplication.getUsername());

        // the reloaded screen shows the new values
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("Ann Example", settings.findPreference("display_name").getSummary());
        assertEquals(newName, settings.findPreference("username").getSummary());
        assertEquals(newName + "@example.net", settings.findPreference("address").getSummary());

        // Trying a name another user holds gives the server's toast. The user keeps the new name,
        // and the summary keeps showing it.
        change(settings, "username", taken, "Username already exists.");
        assertNotNull(server.user(newName));
        assertEquals(newName, settings.findPreference("username").getSummary());
    }

    @Test
    public void logOutClearsTheAppAndTellsTheServer() throws Exception {
        String name = logInNewUser("logout");
        String id = ZentedorApplication.getStoredUserId();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // A made-up registration id is stored locally and registered on the server, so logout has
        // an id to remove.
        String regId = "reg-" + name;
        ZentedorApplication.storeRegistrationId(settings, regId);
        User.addGcmRegId(regId, new DDPListener());
        waitFor("the registration", () -> regIds(name).contains(regId));
        // A friend row goes straight into the local table, with no server friend, so logout's
        // clearing of that table can be seen. myFriends page 1 of 10 returns it.
        Map<String, Object> friend = new HashMap<>();
        friend.put("_id", "f" + name);
        friend.put("username", "f" + name);
        new DatabaseHandler(settings).addUser(new User(friend), true);
        assertEquals(1, ((List<?>) User.myFriends(1, 10).get("result")).size());

        MenuItem logout = shadowOf(settings).getOptionsMenu().findItem(R.id.action_logout);
        // The handler returns true, hides the item, leaves the stored user id as an empty string
        // and empties the friends table.
        assertTrue(settings.onOptionsItemSelected(logout));
        assertFalse(logout.isVisible());
        assertEquals("", ZentedorApplication.getStoredUserId());
        assertTrue(((List<?>) User.myFriends(1, 10).get("result")).isEmpty());

        // The splash screen is started with EXIT set and exactly NEW_TASK | CLEAR_TASK, which
        // clears the back stack.
        Intent exit = nextStarted(settings, SplashActivity.class);
        assertTrue(exit.getBooleanExtra("EXIT", false));
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, exit.getFlags());
        assertFalse(regIds(name).contains(regId));
        assertFalse(DDPState.getInstance().isLoggedIn());
        // DDPState drops the user document asynchronously, after the logout reply.
        waitFor("the user document to go", () -> DDPState.getInstance().getDocument("users", id) == null);
        // A splash screen started with the EXIT intent finishes itself at once.
        assertTrue(Robolectric.buildActivity(SplashActivity.class, exit).setup().get().isFinishing());
    }

    @Test
    public void logOutWithoutAConnectionEndsTheSessionHere() throws Exception {
        logInNewUser("offline");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The client is cut off first, and the test waits until DDPState sees it. Logout must
        // still reach the splash screen with EXIT and leave the app logged out.
        DDPState.getInstance().getDDPClient().disconnect();
        waitFor("no connection", () -> !DDPState.getInstance().isConnected());
        settings.onOptionsItemSelected(shadowOf(settings).getOptionsMenu().findItem(R.id.action_logout));
        assertTrue(nextStarted(settings, SplashActivity.class).getBooleanExtra("EXIT", false));
        assertFalse(DDPState.getInstance().isLoggedIn());
    }

    @Test
    public void partialChangesMergeIntoTheUserDocument() throws Exception {
        // the server stand-in always sends whole documents; Meteor sends the changed fields only
        String name = logInNewUser("merge");
        String id = ZentedorApplication.getStoredUserId();
        // A hand-built changed message carries only profile.display_name in its fields and lists
        // emails as cleared. It goes straight into update with no client as source.
        Map<String, Object> changed = new HashMap<>();
        changed.put(DDPClient.DdpMessageField.MSG, DDPClient.DdpMessageType.CHANGED);
        changed.put(DDPClient.DdpMessageField.COLLECTION, User.COLLECTION_NAME);
        changed.put(DDPClient.DdpMessageField.ID, id);
        changed.put(DDPClient.DdpMessageField.FIELDS, Collections.singletonMap("profile", Collections.singletonMap("display_name", "Ann")));
        changed.put(DDPClient.DdpMessageField.CLEARED, Collections.singletonList("emails"));
        DDPState.getInstance().update(null, changed);
        // The username survives because update merges the fields rather than replacing the
        // document. The display name is set, and the email is gone.
        assertEquals(name, DDPState.getInstance().getUsername(id));
        assertEquals("Ann", DDPState.getInstance().getUserDisplayName(id));
        assertNull(DDPState.getInstance().getUserEmail(id));
    }

    private static List<?> regIds(String name) {
        return (List<?>) server.user(name).get("gcm_registration_ids");
    }

    /** The tab fragment of the given type, once the pager has made it. */
    private static <T> T tab(AuthActivity auth, Class<T> type) throws Exception {
        // The pager makes its two tab fragments after setup, so the lookup waits until both are
        // there.
        waitFor("the tabs", () -> auth.fragments.size() == 2);
        for (Object fragment : auth.fragments) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        // Reached when neither fragment is of the requested type.
        throw new AssertionError(type.getName());
    }

    private static Intent nextStarted(Activity from, Class<?> expected) throws Exception {
        Intent[] next = new Intent[1];
        // The one-element array carries the intent out of the lambda. Each intent is handed out
        // once, so an unexpected activity fails at the assertEquals below rather than being
        // skipped.
        waitFor(expected.getSimpleName(), () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(expected.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    private static void change(SettingsActivity settings, String key, String value, String toast) throws Exception {
        Preference preference = settings.findPreference(key);
        // The listener must return false, so the framework does not store the value itself. The
        // test then waits for the listener's own toast.
        assertFalse(preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value));
        waitFor(toast, () -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }
}
