package co.zentedor.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import co.zentedor.android.activity.SplashActivity;
import co.zentedor.android.ddp.DDPState;

import java.util.concurrent.Callable;

import meteor.MeteorServer;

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
        DDPState.getInstance().login(name, "secret1");
        waitFor("login", () -> DDPState.getInstance().isLoggedIn());
        return name;
    }

    /** Starts the app at its launcher and follows it to the activity it opens. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T start(Class<T> expected) throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertTrue("SplashActivity opened " + next, next != null && next.getComponent().getClassName().equals(expected.getName()));
        return (T) Robolectric.buildActivity(expected, next).setup().get();
    }
}
