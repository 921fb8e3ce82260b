/*
 * Checks where the app starts: on the auth screen when logged out, on the main screen once a user
 * id is stored, and on a splash that finishes without starting anything when given the EXIT extra.
 */
package co.zentedor.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import co.zentedor.android.ServerTest;
import co.zentedor.android.ZentedorApplication;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends ServerTest {

    @Test
    public void loggedOutUserLandsOnAuth() throws Exception {
        AuthActivity auth = start(AuthActivity.class);
        // The auth pager holds two pages.
        assertEquals(2, auth.mViewPager.getAdapter().getCount());
    }

    @Test
    public void storedUserLandsOnMain() throws Exception {
        // Only a stored user id is set, with no server login; the test has no assertion beyond
        // MainActivity starting.
        ZentedorApplication.setUserId("someone");
        start(MainActivity.class);
    }

    @Test
    public void exitExtraFinishesSplash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent().putExtra("EXIT", true)).setup().get();
        assertTrue(splash.isFinishing());
        // No next activity means the splash forwarded nowhere.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
