package co.zentedor.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.View;

import co.zentedor.android.R;
import co.zentedor.android.ServerTest;
import co.zentedor.android.ZentedorApplication;
import co.zentedor.android.ddp.DDPListener;
import co.zentedor.android.fragment.ContactsFragment;
import co.zentedor.android.fragment.MapFragment;
import co.zentedor.android.model.Pin;
import co.zentedor.android.model.User;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SendPinTest extends ServerTest {

    @Test
    public void whereAreYouToSelectedFriends() throws Exception {
        String me = logInNewUser("me");
        String[] friends = addNewFriends("amy", "bob");
        MainActivity main = start(MainActivity.class);
        ContactsFragment contacts = main.pages(ContactsFragment.class).get(0);
        View whereAreYou = contacts.getView().findViewById(R.id.whereAreYou);

        whereAreYou.performClick();
        // With no recipients the click sends nothing and the button stays enabled; settle() then
        // gives any toast time to appear before the check that there is none.
        assertTrue("nobody selected, so nothing is sent", whereAreYou.isEnabled());
        settle();
        assertNull(ShadowToast.getTextOfLatestToast());

        main.getViewPage().setCurrentItem(2);
        FriendsTest.row(contacts, friends[0]).performClick();
        FriendsTest.row(contacts, friends[1]).performClick();
        whereAreYou.performClick();
        // The progress spinner is the platform's own view, so it is looked up by its android id in
        // the window's decor view rather than in the app layouts.
        View progress = main.getWindow().getDecorView().findViewById(Resources.getSystem().getIdentifier("progress_circular", "id", "android"));
        assertEquals(View.VISIBLE, progress.getVisibility());
        waitFor("two pins", () -> pinsFrom(me).size() == 2);
        // After sending, the recipients are cleared and the pager returns to page 0, the inbox.
        waitFor("selection cleared, inbox shown", () -> main.getRecipientIDs().isEmpty() && main.getViewPage().getCurrentItem() == 0);
        assertEquals(main.getString(R.string.sent), ShadowToast.getTextOfLatestToast());
        List<Object> to = new ArrayList<>();
        for (Map<String, Object> pin : pinsFrom(me)) {
            assertEquals(Pin.Type.WHERE_ARE_YOU, ((Number) pin.get("_type")).intValue());
            to.add(pin.get("recipient_id"));
        }
        // Compared as sets because the test does not fix the order in which the server stores the
        // two pins.
        assertEquals(new HashSet<>(Arrays.asList(id(friends[0]), id(friends[1]))), new HashSet<>(to));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void imHereAndMeetMeThereFromTheMap() throws Exception {
        String me = logInNewUser("me");
        String[] friends = addNewFriends("amy", "bob");
        MainActivity main = start(MainActivity.class);
        MapFragment map = main.pages(MapFragment.class).get(0);
        ContactsFragment contacts = main.pages(ContactsFragment.class).get(0);
        View marker = map.getView().findViewById(R.id.markerImage);
        View imHere = map.getView().findViewById(R.id.imHere);
        waitFor("map", () -> map.getMap() != null);
        map.getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(51.5, -0.125), 16f));

        marker.performClick();
        // The first marker click sets the colour preference to 1; the second click, further down,
        // gives the meet-up pin colour 2.
        assertEquals(1, ZentedorApplication.getPinColourPreference());
        imHere.performClick();
        assertEquals(1, main.getMode());
        assertEquals(2, main.getViewPage().getCurrentItem());
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_send));
        // Sending with no recipient chosen only shows the minimum-recipient error and sends no
        // pin.
        assertEquals(main.getString(R.string.error_minimum_recipient), ShadowToast.getTextOfLatestToast());
        FriendsTest.row(contacts, friends[0]).performClick();
        FriendsTest.row(contacts, friends[1]).performClick();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_send));
        waitFor("two I'm here pins", () -> pinsFrom(me).size() == 2);
        for (Map<String, Object> pin : pinsFrom(me)) {
            assertEquals(Pin.Type.IM_HERE, ((Number) pin.get("_type")).intValue());
            assertEquals(1, ((Number) pin.get("colour")).intValue());
            Map<String, Object> at = (Map<String, Object>) ((Map<String, Object>) pin.get("sender")).get("lat_lon");
            assertEquals(51.5, (Double) at.get("lat"), 1e-9);
            assertEquals(-0.125, (Double) at.get("lon"), 1e-9);
        }
        waitFor("back to the inbox", () -> main.getMode() == 0 && main.getRecipientIDs().isEmpty() && main.getViewPage().getCurrentItem() == 0);

        marker.performClick();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_meet_up));
        // The meet-up menu item opens a TimePickerDialog; setting it to 23:45 and pressing OK must
        // set hereAt to that hour and minute.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(23, 45);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(main.isMeetUp());
        assertEquals(23, main.getHereAt().get(Calendar.HOUR_OF_DAY));
        assertEquals(45, main.getHereAt().get(Calendar.MINUTE));
        assertEquals(View.VISIBLE, map.getView().findViewById(R.id.meetUp).getVisibility());
        // Read before sending so the pin's here_at can be compared with the exact millisecond
        // value MainActivity holds.
        long hereAt = main.getHereAt().getTimeInMillis();
        imHere.performClick();
        FriendsTest.row(contacts, friends[0]).performClick();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_send));
        waitFor("meet-up pin", () -> pinsFrom(me).size() == 3);
        // Index 2 relies on server.pins() listing documents in the order they were stored, an
        // order that pinsFrom keeps.
        Map<String, Object> pin = pinsFrom(me).get(2);
        assertEquals(Pin.Type.MEET_ME_THERE, ((Number) pin.get("_type")).intValue());
        assertEquals(2, ((Number) pin.get("colour")).intValue());
        assertEquals(id(friends[0]), pin.get("recipient_id"));
        assertEquals(hereAt, millis(((Map<String, Object>) pin.get("sender")).get("here_at")));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void replyToPinAndKeepAliveReachTheServer() throws Exception {
        String asker = logInNewUser("ann");
        String ben = newName("ben");
        server.createUser(ben, ben + "@example.org", "secret1");
        // Sent while ann is still logged in, so ann is the sender of the question and ben its
        // recipient.
        Pin.callWhereAreYouPin(Collections.singletonList(id(ben)), new DDPListener());
        waitFor("question on the server", () -> pinsFrom(asker).size() == 1);

        // The reply must come from ben, the recipient, so the session switches before
        // callReplyToPin.
        logIn(ben);
        Calendar now = Calendar.getInstance();
        Pin.callReplyToPin((String) pinsFrom(asker).get(0).get("_id"), new LatLng(48.85, 2.35), now, new DDPListener());
        waitFor("reply on the server", () -> ((Number) pinsFrom(asker).get(0).get("_status")).intValue() == Pin.Status.REPLIED);
        Map<String, Object> recipient = (Map<String, Object>) pinsFrom(asker).get(0).get("recipient");
        assertEquals(48.85, (Double) ((Map<String, Object>) recipient.get("lat_lon")).get("lat"), 1e-9);
        assertEquals(2.35, (Double) ((Map<String, Object>) recipient.get("lat_lon")).get("lon"), 1e-9);
        assertEquals(now.getTimeInMillis(), millis(recipient.get("here_at")));

        // last_seen is absent until keepAlive runs, so its appearance shows that the call reached
        // the server.
        assertNull(server.user(ben).get("last_seen"));
        User.keepAlive();
        waitFor("last seen", () -> server.user(ben).get("last_seen") != null);
    }

    private static String id(String username) {
        return (String) server.user(username).get("_id");
    }

    /**
     * Filters the server's pins by sender_id and keeps server order; id(username) is read afresh
     * for each pin.
     */
    private static List<Map<String, Object>> pinsFrom(String username) {
        List<Map<String, Object>> pins = new ArrayList<>();
        for (Map<String, Object> pin : server.pins()) {
            if (id(username).equals(pin.get("sender_id"))) {
                pins.add(pin);
            }
        }
        return pins;
    }

    @SuppressWarnings("unchecked")
    private static long millis(Object date) {
        return ((Number) ((Map<String, Object>) date).get("$date")).longValue();
    }
}
