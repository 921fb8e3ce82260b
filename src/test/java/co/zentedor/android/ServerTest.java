package co.zentedor.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;

import co.zentedor.android.activity.SplashActivity;
import co.zentedor.android.ddp.DDPListener;
import co.zentedor.android.ddp.DDPState;
import co.zentedor.android.fragment.InboxFragment;
import co.zentedor.android.model.User;

import com.google.android.gms.maps.model.LatLng;
import com.keysolutions.ddpclient.DDPClient;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import meteor.MeteorServer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Base of the tests that run the app against the server stand-in on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
    protected static MeteorServer server;
    private static int users;

    @BeforeClass
    public static void startServer() {
        if (server == null) {
            server = MeteorServer.startLocal();
        }
        System.setProperty("meteor.server", "127.0.0.1");
        System.setProperty("meteor.port", String.valueOf(server.getPort()));
        System.setProperty("meteor.ssl", "false");
    }

    /** LocalBroadcastManager outlives each test's Application: its receivers go with their test. */
    @Before
    public void forgetEarlierReceivers() throws Exception {
        java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** An inbox screen subscribes a second after its login, on the connection current then: that stays in its own test. */
    @After
    public void letInboxSubscriptionsFinish() throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end && Thread.getAllStackTraces().values().stream().anyMatch(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().startsWith(InboxFragment.class.getName() + "$")))) {
            Thread.sleep(20);
        }
    }

    /** A new user name on the shared server. */
    protected static String newName(String prefix) {
        return prefix + (++users) + System.nanoTime() % 100000;
    }

    /** Runs the main looper until the condition holds, for at most 10 seconds. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        assertTrue("timed out waiting for " + what, false);
    }

    /** Lets the main looper and the server settle for a moment. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 15; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /** Logs the app in as a new server user and returns the user's name (password "secret1"). */
    protected static String logInNewUser(String prefix) throws Exception {
        String name = newName(prefix);
        server.createUser(name, name + "@example.org", "secret1");
        DDPState.getInstance().connectIfNeeded();
        waitFor("connection", () -> DDPState.getInstance().isConnected());
        logIn(name);
        return name;
    }

    /** Logs the connected app in as an existing server user (password "secret1") and waits until it is that user. */
    protected static void logIn(String name) throws Exception {
        String id = (String) server.user(name).get("_id");
        DDPState.getInstance().login(name, "secret1");
        waitFor("login as " + name, () -> DDPState.getInstance().isLoggedIn() && id.equals(ZentedorApplication.getStoredUserId()));
    }

    /** Makes new server users that the logged-in user adds as friends (User.addFriend); returns their names. */
    protected static String[] addNewFriends(String... prefixes) throws Exception {
        String me = ZentedorApplication.getUsername();
        String[] names = new String[prefixes.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = newName(prefixes[i]);
            server.createUser(names[i], names[i] + "@example.org", "secret1");
            User.addFriend(names[i], new DDPListener());
        }
        waitFor("friends added", () -> ((List<?>) server.user(me).get("friend_ids")).size() == names.length);
        return names;
    }

    /** A finger pulling the list down from its top. */
    protected static void pullDown(View layout) {
        long t = SystemClock.uptimeMillis();
        int[] ys = {40, 80, 300, 300};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < ys.length; i++) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, actions[i], 50, ys[i], 0));
        }
    }

    /** Starts the app at its launcher and follows it to the activity it opens. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T start(Class<T> expected) throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertTrue("SplashActivity opened " + next, next != null && next.getComponent().getClassName().equals(expected.getName()));
        return (T) Robolectric.buildActivity(expected, next).setup().get();
    }

    /**
     * Sends a pin from one server user (password "secret1") to another through a second DDP
     * client, as the sender's own app would: a place and time unless at is null. Returns its id.
     */
    protected static String sendPin(String from, String to, int type, LatLng at, Calendar hereAt) throws Exception {
        DDPClient ddp = new DDPClient("127.0.0.1", server.getPort(), false);
        ddp.connect();
        waitFor("second client", () -> ddp.getState() == DDPClient.CONNSTATE.Connected);
        ddp.call("login", new Object[] {Map.of("user", Map.of("username", from), "password", "secret1")});
        List<Object> recipients = List.of(server.user(to).get("_id"));
        Object[] params = at == null ? new Object[] {type, recipients} : new Object[] {type, recipients,
                Map.of("lat_lon", Map.of("lat", at.latitude, "lon", at.longitude), "here_at", hereAt.getTimeInMillis(), "colour", 2)};
        AtomicReference<Object> ids = new AtomicReference<>();
        ddp.call("submitPin", params, new DDPListener() {
            @Override
            public void onResult(Map<String, Object> resultFields) {
                ids.set(resultFields.get("result"));
            }
        });
        waitFor("pin sent", () -> ids.get() != null);
        ddp.disconnect();
        return (String) ((List<?>) ids.get()).get(0);
    }
}
