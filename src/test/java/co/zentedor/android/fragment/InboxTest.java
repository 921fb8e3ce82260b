/*
 * Drives InboxFragment inside MainActivity against the test server. It covers live pins arriving,
 * opening a pin with keys, pull-to-refresh, distance and arrow from faked sensors and location,
 * deleting, paging with live updates, and replying to a where-are-you from the map. Pins are sent
 * from a second user with ServerTest.sendPin, and the checks read both the adapter and the
 * server's documents. In these tests one pin shows as two children of the list: its row and the
 * spacer below it. Sensors are added to the shadow SensorManager before MainActivity starts.
 */
package co.zentedor.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.view.View;

import android.widget.TextView;


import co.zentedor.android.R;
import co.zentedor.android.ServerTest;
import co.zentedor.android.activity.MainActivity;
import co.zentedor.android.activity.PinActivity;
import co.zentedor.android.ddp.DDPListener;
import co.zentedor.android.ddp.DDPState;
import co.zentedor.android.model.Pin;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;



import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

public class InboxTest extends ServerTest {

    @Test
    public void inboxShowsLivePinsRefreshesPointsAndDeletes() throws Exception {
        String friend = newName("friend");
        server.createUser(friend, friend + "@example.org", "secret1");
        String me = logInNewUser("me");
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        // Added before MainActivity starts; the heading checked later comes from readings of these
        // two sensors.
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(magnetic);
        MainActivity main = start(MainActivity.class);
        InboxFragment inbox = main.pages(InboxFragment.class).get(0);
        waitFor("empty inbox", () -> inbox.emptyInbox.getVisibility() == View.VISIBLE);

        String id = sendPin(friend, me, Pin.Type.IM_HERE, new LatLng(0, 0.02), Calendar.getInstance());
        // One pin row plus the spacer.
        waitFor("live pin", () -> inbox.listView.getChildCount() == 2);
        View row = inbox.listView.getChildAt(0);
        assertEquals(friend, text(row, R.id.username));
        assertEquals("Shared a location", text(row, R.id.caption));
        assertEquals(View.GONE, inbox.emptyInbox.getVisibility());

        // Keys down past the last row and enter: the spacer below it is no row, so the pin opens.
        inbox.listView.requestFocus();
        for (int key : new int[] {KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER}) {
            inbox.listView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            inbox.listView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        // intentToPin reads the pin back out of the started intent, so the id of the opened pin
        // can be compared.
        assertEquals(id, PinActivity.intentToPin(shadowOf(main).getNextStartedActivity()).id.getValue());

        // A pull reloads page 1 from myInbox (the subscription sends nothing new).
        pullDown(inbox.mPullToRefreshLayout);
        assertTrue(inbox.mPullToRefreshLayout.isRefreshing());
        waitFor("reload", () -> !inbox.mPullToRefreshLayout.isRefreshing());
        // A single pin remains after the refresh: page 1 is reloaded rather than added to the rows
        // already shown.
        assertEquals(1, inbox.pinsAdapter.getCount());
        assertEquals(id, inbox.pinsAdapter.getItem(0).id.getValue());

        // Facing north at (0, 0), the pin lies 2.2 km due east.
        main.setMyLocation(new Location(""));
        // Gravity along z means the device lies flat; a magnetic field with a positive y component
        // and no x component then gives heading 0, north.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 0, 9.81f}).build());
        settle();
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetic, new float[] {0, 30, -40}).build());
        View shown = inbox.listView.getChildAt(0);
        // 0.02 degrees of longitude at the equator is about 111.2 km × 0.02 ≈ 2.22 km, shown
        // rounded as "2km".
        waitFor("distance", () -> text(shown, R.id.distance).equals("2km"));
        // East is bearing 90 and the heading is 0, so the status arrow turns 90 degrees.
        assertEquals(90f, shown.findViewById(R.id.status).getRotation(), 0.5f);

        // The long-click listener is called directly; the confirm dialog's positive button then
        // deletes the pin.
        inbox.listView.getOnItemLongClickListener().onItemLongClick(inbox.listView, shown, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("pin removed", () -> inbox.pinsAdapter.getCount() == 0 && inbox.emptyInbox.getVisibility() == View.VISIBLE);
        // The pin must be gone from the server as well as from the adapter.
        assertTrue(server.pins().stream().noneMatch(pin -> id.equals(pin.get("_id"))));
    }

    /** 28 pins: the subscription and page 2 add only what the list lacks; live pins and replies still show. */
    @Test
    public void pagesAndLiveUpdatesListEachPinOnceNewestFirst() throws Exception {
        String friend = newName("friend");
        server.createUser(friend, friend + "@example.org", "secret1");
        String me = logInNewUser("me");
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < 28; i++) {
            // Each new id goes to the front, so ids runs newest first; the pin sent at i == 26 is
            // the only where-are-you, with no place or time.
            ids.add(0, i == 26 ? sendPin(friend, me, Pin.Type.WHERE_ARE_YOU, null, null)
                    : sendPin(friend, me, Pin.Type.IM_HERE, new LatLng(0, 0.02), Calendar.getInstance()));
        }
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true); // a finger's phone: no row is selected
        MainActivity main = start(MainActivity.class);
        InboxFragment inbox = main.pages(InboxFragment.class).get(0);
        // Page 1 holds 25 of the 28 pins.
        waitFor("page 1", () -> inbox.pinsAdapter.getCount() == 25);
        // Waits until the subscription has delivered the newest pin, so its overlap with page 1
        // has been handled before the order is checked.
        waitFor("subscription", () -> DDPState.getInstance().getDocument("pins", ids.get(0)) != null);
        settle();
        assertEquals(ids.subList(0, 25), shownIds(inbox));

        // The live pin on top moves page 2's first row (#3) back onto page 1.
        ids.add(0, sendPin(friend, me, Pin.Type.IM_HERE, new LatLng(0, 0.02), Calendar.getInstance()));
        // The live pin goes on top and the list shows 26 rows, still in ids order and with no
        // duplicate.
        waitFor("live pin on top", () -> shownIds(inbox).equals(ids.subList(0, 26)));
        inbox.listView.setSelection(25);
        // Selecting row 25 reaches the end of the loaded rows, so page 2 loads; 29 is the 28 sent
        // pins plus the live one.
        waitFor("page 2", () -> inbox.pinsAdapter.getCount() >= 29 && !inbox.pinsAdapter.isCurrentlyLoading());
        settle();
        // Each pin is listed exactly once, newest first.
        assertEquals(ids, shownIds(inbox));
        // ids.get(2) is the where-are-you: it was sent 27th, and the 28th pin and the live one
        // came after it.
        Pin.callReplyToPin(ids.get(2), new LatLng(1, 1), Calendar.getInstance(), new DDPListener());
        // getView is called directly to render row 2 and read its caption after the reply.
        waitFor("reply in its row", () -> text(inbox.pinsAdapter.getView(2, null, inbox.listView), R.id.caption).equals("Received your location"));
        assertEquals(ids, shownIds(inbox));
    }

    private static List<String> shownIds(InboxFragment inbox) {
        List<String> ids = new ArrayList<>();
        for (Pin pin : inbox.pinsAdapter.getItems()) {
            ids.add(pin.id.getValue());
        }
        return ids;
    }

    @Test
    public void tappingWhereAreYouRepliesWithTheMapCentre() throws Exception {
        String asker = newName("asker");
        String askerId = server.createUser(asker, asker + "@example.org", "secret1");
        String me = logInNewUser("me");
        String askId = sendPin(asker, me, Pin.Type.WHERE_ARE_YOU, null, null);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.85);
        here.setLongitude(2.35);
        here.setTime(System.currentTimeMillis());
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        MainActivity main = start(MainActivity.class);
        InboxFragment inbox = main.pages(InboxFragment.class).get(0);
        MapFragment map = main.pages(MapFragment.class).get(0);
        // One question row plus the spacer.
        waitFor("question", () -> inbox.listView.getChildCount() == 2);
        View row = inbox.listView.getChildAt(0);
        assertEquals("Asked where you are", text(row, R.id.caption));

        inbox.listView.performItemClick(row, 0, 0);
        // Tapping a where-are-you sets mode 2 and shows page 1, the map, with the tapped pin as
        // the one to reply to.
        assertEquals(2, main.getMode());
        assertEquals(1, main.getViewPage().getCurrentItem());
        assertEquals(askId, main.getReplyToPin().id.getValue());
        assertEquals("Show " + asker + " where I am", map.imHereButton.getText().toString());

        // The map centres on the last known GPS fix set above, which becomes the reply's location.
        waitFor("map on my place", () -> map.getMap().getCameraPosition().target.equals(new LatLng(48.85, 2.35)));
        map.imHereButton.performClick();
        waitFor("reply sent", () -> main.getMode() == 0);
        // The reply is the last pin stored on the server.
        Map<String, Object> reply = server.pins().get(server.pins().size() - 1);
        // A reply is stored as a new pin of type 0, sent from me to the asker.
        assertEquals(0, ((Number) reply.get("_type")).intValue());
        assertEquals(server.user(me).get("_id"), reply.get("sender_id"));
        assertEquals(askerId, reply.get("recipient_id"));
        assertEquals(Map.of("lat", 48.85, "lon", 2.35), ((Map<?, ?>) reply.get("sender")).get("lat_lon"));
        assertEquals("Your location was shared with " + asker, ShadowToast.getTextOfLatestToast());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
