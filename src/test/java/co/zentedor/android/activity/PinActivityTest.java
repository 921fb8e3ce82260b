/*
 * Drives PinActivity end to end against the test server: a host sends two meet-up pins to a
 * logged-in guest, the guest opens each one from the MainActivity list, answers it, and the server
 * copy is checked for that answer. The first test also sets a last known GPS fix so the guest's
 * own marker can be placed, and checks the meet-up time fields and the directions intent. The
 * second builds a pin from a bare field map to show that a pin with no place gets no marker. Both
 * rely on ServerTest for the server, login and waiting helpers.
 */
package co.zentedor.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;

import co.zentedor.android.R;
import co.zentedor.android.ServerTest;
import co.zentedor.android.model.Pin;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class PinActivityTest extends ServerTest {

    @Test
    public void meetUpShowsMarkersAndTimeTakesAnswersAndGivesDirections() throws Exception {
        String host = newName("host");
        server.createUser(host, host + "@example.org", "secret1");
        String me = logInNewUser("guest");
        Calendar at = new GregorianCalendar(2031, Calendar.MARCH, 7, 21, 25);
        // Both pins carry the same time; the one sent second is expected at list position 0 below,
        // so the list shows the newest first.
        String declined = sendPin(host, me, Pin.Type.MEET_ME_THERE, new LatLng(48.8584, 2.2945), at);
        String accepted = sendPin(host, me, Pin.Type.MEET_ME_THERE, new LatLng(51.5007, -0.1246), at);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(40.4);
        here.setLongitude(-3.7);
        here.setTime(System.currentTimeMillis());
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Last known GPS fix that the activity is expected to use for myMarker, checked as (40.4,
        // -3.7) below.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        MainActivity main = start(MainActivity.class);
        ListView list = main.findViewById(R.id.listView);
        // Two pin rows plus one more child, the spacer under the last row that InboxTest also
        // relies on.
        waitFor("two meet-ups", () -> list.getChildCount() == 3);

        PinActivity pin = open(main, list, 0);
        waitFor("markers", () -> pin.otherMarker != null && pin.myMarker != null);
        assertEquals(accepted, pin.pin.id.getValue());
        assertEquals(new LatLng(51.5007, -0.1246), pin.otherMarker.getPosition());
        assertEquals(new LatLng(40.4, -3.7), pin.myMarker.getPosition());
        // The four text fields are joined with spaces so one comparison covers the day, month,
        // year and time of the calendar built above.
        assertEquals("07 Mar 2031 21:25", pin.meetupDay.getText() + " " + pin.meetupMonth.getText() + " "
                + pin.meetupYear.getText() + " " + pin.meetupTime.getText());
        // Kept so the wait below can tell when accepting has replaced the marker with a new one.
        Marker asked = pin.otherMarker;
        assertEquals(View.VISIBLE, pin.meetupActions.getVisibility());
        pin.meetupAccept.performClick();
        waitFor("accepted", () -> pin.otherMarker != asked);
        assertEquals(View.GONE, pin.meetupActions.getVisibility());
        // The server document must now hold is_going true and status 3; see assertAnswer.
        assertAnswer(accepted, true);

        assertTrue(pin.directions.isVisible());
        shadowOf(pin).clickMenuItem(R.id.action_get_directions);
        Intent directions = shadowOf(pin).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        // Only the end of the URI is checked: the destination must be the other person's place,
        // which is the accepted pin's coordinates.
        assertTrue(directions.getDataString(), directions.getDataString().endsWith("&daddr=51.5007,-0.1246"));

        PinActivity other = open(main, list, 1);
        waitFor("marker", () -> other.otherMarker != null);
        Marker invited = other.otherMarker;
        other.meetupDecline.performClick();
        waitFor("declined", () -> other.otherMarker != invited);
        assertEquals(View.GONE, other.meetupActions.getVisibility());
        assertAnswer(declined, false);
    }

    /** A where-are-you that holds neither place opens with no marker to show or route to. */
    @Test
    public void pinWithoutAPlaceOpensWithoutAMarker() throws Exception {
        // Map.of is immutable, so it is copied into a HashMap before the nested sender and
        // recipient maps are added.
        Map<String, Object> fields = new HashMap<>(Map.of("_id", "p1", "_type", Pin.Type.WHERE_ARE_YOU, "_status", Pin.Status.RECEIVED,
                "colour", 2, "sender_id", "s1", "recipient_id", "r1"));
        fields.put("sender", Map.of("username", "ann"));
        fields.put("recipient", Map.of("username", "bob"));
        PinActivity pin = Robolectric.buildActivity(PinActivity.class, PinActivity.newIntent(RuntimeEnvironment.getApplication(), new Pin(fields))).setup().get();
        settle();
        assertNull(pin.otherMarker);
        assertFalse(pin.directions.isVisible());
    }

    /**
     * Robolectric records the started activity but does not launch it, so the intent produced by
     * the item click is taken from MainActivity and a PinActivity is built and set up from it by
     * hand.
     */
    private static PinActivity open(MainActivity main, ListView list, int position) {
        list.performItemClick(list.getChildAt(position), position, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(PinActivity.class, intent).setup().get();
    }

    private static void assertAnswer(String id, boolean going) {
        // findFirst().get() throws if no pin with that id is on the server, which fails the test.
        Map<String, Object> doc = server.pins().stream().filter(pin -> id.equals(pin.get("_id"))).findFirst().get();
        assertEquals(going, ((Map<?, ?>) doc.get("recipient")).get("is_going"));
        assertEquals(3, ((Number) doc.get("_status")).intValue());
    }
}
