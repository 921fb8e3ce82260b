/*
 * Checks GCM handling under Robolectric. Each case broadcasts a push intent to the app, runs the
 * GcmIntentService that the receiver starts, and inspects the notification posted under the id the
 * service used. The first test checks titles, texts, icons and actions for each kind of pin
 * message. The second checks what tapping opens, including reply mode in MainActivity. The third
 * runs the invite action services against the server and checks that each answer lands on its own
 * pin, then tries one more answer with no connection.
 */
package co.zentedor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import co.zentedor.android.activity.MainActivity;
import co.zentedor.android.activity.PinActivity;
import co.zentedor.android.ddp.DDPListener;
import co.zentedor.android.ddp.DDPState;
import co.zentedor.android.model.Pin;
import co.zentedor.android.service.AcceptMeetupIntentService;
import co.zentedor.android.service.TurnDownMeetupIntentService;

import com.google.android.gms.maps.model.LatLng;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

public class GcmTest extends ServerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Reads back what is posted to the notification manager.
     */
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));

    /** A GCM message about a pin from ann to bob, with the extra name/value pairs added. */
    private static Intent push(String type, String... more) {
        // Defaults: pin pin1 from ann (annId) to bob, at one place, with the meet-up 30 * 60000
        // ms, that is 30 minutes, ahead, which the "in 3" text checks rely on.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("_collection", "pins").putExtra("_type", type).putExtra("_id", "pin1")
                .putExtra("sender_id", "annId").putExtra("sender_username", "ann")
                .putExtra("recipient_username", "bob").putExtra("lat", "51.5").putExtra("lon", "-0.12")
                .putExtra("here_at", String.valueOf(System.currentTimeMillis() + 30 * 60000))
                .putExtra("colour", "2");
        // more is read as name, value pairs, and a later putExtra replaces a default of the same
        // name, as in push("1", "_collection", "Pins").
        for (int i = 0; i < more.length; i += 2) {
            intent.putExtra(more[i], more[i + 1]);
        }
        return intent;
    }

    /** Broadcasts the message to the app, runs the service the receiver starts, returns what it posted. */
    private Notification receive(Intent push) {
        // The counter is read before the message is sent, because that value is the id the service
        // posts under.
        int id = GcmIntentService.notificationID.get();
        context.sendBroadcast(push);
        // Runs the queued broadcast so that GcmBroadcastReceiver starts its service.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        // The service is run directly on the started intent, so its notification is posted before
        // this method returns.
        Robolectric.buildService(GcmIntentService.class, started).create().get().onHandleIntent(started);
        // Null when nothing was posted under that id.
        return notifications.getNotification(id);
    }

    private static String text(Notification notification, String key) {
        return notification.extras.getCharSequence(key).toString();
    }

    @Test
    public void eachPinMessagePostsItsNotification() {
        Notification imHere = receive(push("0"));
        assertEquals("ann is there", text(imHere, Notification.EXTRA_TITLE));
        assertEquals("ann shared a location with you", text(imHere, Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_im_here, imHere.getSmallIcon().getResId());

        // "Pins" with a capital letter still counts as the pins collection.
        Notification where = receive(push("1", "_collection", "Pins"));
        assertEquals("Where are you?", text(where, Notification.EXTRA_TITLE));
        assertEquals("ann wants to know where you are", text(where, Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_where_are_you, where.getSmallIcon().getResId());

        Notification invite = receive(push("2"));
        assertEquals("Meet-up request", text(invite, Notification.EXTRA_TITLE));
        assertTrue(text(invite, Notification.EXTRA_TEXT).startsWith("ann wants to meet you in 3"));
        assertEquals(R.drawable.ic_meetup_invite, invite.getSmallIcon().getResId());
        assertEquals(2, invite.actions.length);
        assertEquals("See you there", invite.actions[0].title.toString());
        assertEquals("Can't go", invite.actions[1].title.toString());

        // With is_going set, the message reports the answer in bob's name, and an accepted meet-up
        // carries no actions.
        Notification accepted = receive(push("2", "is_going", "true"));
        assertEquals("Meet-up accepted", text(accepted, Notification.EXTRA_TITLE));
        assertTrue(text(accepted, Notification.EXTRA_TEXT).startsWith("bob will meet you in 3"));
        assertEquals(R.drawable.ic_meetup_accepted, accepted.getSmallIcon().getResId());
        assertNull(accepted.actions);

        Notification turnedDown = receive(push("2", "is_going", "false"));
        assertEquals("Meet-up turned down", text(turnedDown, Notification.EXTRA_TITLE));
        assertEquals("bob can't make the meet-up", text(turnedDown, Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_meetup_turned_down, turnedDown.getSmallIcon().getResId());

        // Every message keeps its own notification; another collection posts nothing.
        assertNull(receive(push("0", "_collection", "users")));
        // Five notifications: one for each pin message above and none for the users message.
        assertEquals(5, notifications.getAllNotifications().size());
    }

    @Test
    public void tappingOpensWhatTheNotificationNames() throws Exception {
        Intent pin = shadowOf(receive(push("0")).contentIntent).getSavedIntent();
        assertEquals(PinActivity.class.getName(), pin.getComponent().getClassName());
        assertEquals("pin1", pin.getStringExtra("id"));
        assertEquals(0, pin.getIntExtra("type", -1));
        assertEquals("ann", pin.getStringExtra("sender_username"));
        assertEquals(-0.12, pin.getDoubleExtra("sender_lng", 0), 0);
        assertEquals(2, pin.getIntExtra("colour", -1));
        assertTrue(pin.getBooleanExtra("is_recipient", false));
        assertFalse(pin.hasExtra("status"));

        logInNewUser("h8asked");
        Intent reply = shadowOf(receive(push("1")).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), reply.getComponent().getClassName());
        // setup runs onCreate, which passes the intent to onNewIntent; the mode change is posted,
        // so the test waits for it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, reply).setup().get();
        waitFor("reply mode on the map", () -> main.getMode() == 2 && main.getViewPage().getCurrentItem() == 1);
        // The reply pin is built only from the intent's extras.
        Pin asked = main.getReplyToPin();
        assertEquals("pin1", asked.id.getValue());
        assertEquals("annId", asked.sender.getValue().id.getValue());
        assertTrue(asked.isRecipient());
        assertEquals("ann", asked.sender.getValue().username.getValue());
    }

    @Test
    public void eachInvitesActionsAnswerTheirOwnPin() throws Exception {
        String guest = newName("h8guest");
        String guestId = server.createUser(guest, guest + "@example.org", "secret1");
        logInNewUser("h8host");
        // Two invites go to one guest at different places, and each is waited for so their order
        // on the server is fixed.
        Pin.callMeetMeTherePin(Arrays.asList(guestId), new LatLng(37.02, -7.93), Calendar.getInstance(), new DDPListener());
        waitFor("the first invite on the server", () -> invites(guestId).size() == 1);
        Pin.callMeetMeTherePin(Arrays.asList(guestId), new LatLng(41.55, -8.42), Calendar.getInstance(), new DDPListener());
        waitFor("the second invite on the server", () -> invites(guestId).size() == 2);
        String faroId = (String) invites(guestId).get(0).get("_id");
        String bragaId = (String) invites(guestId).get(1).get("_id");
        // The guest is the one who answers; the pins were made by the host.
        logIn(guest);

        Notification faro = receive(push("2", "_id", faroId));
        Notification braga = receive(push("2", "_id", bragaId));
        assertEquals(faroId, shadowOf(faro.contentIntent).getSavedIntent().getStringExtra("id"));
        // Accept comes from the first notification and turn down from the second, so each service
        // must act on its own _id.
        Intent accept = shadowOf(faro.actions[0].actionIntent).getSavedIntent();
        Intent turnDown = shadowOf(braga.actions[1].actionIntent).getSavedIntent();
        assertEquals(AcceptMeetupIntentService.class.getName(), accept.getComponent().getClassName());
        assertEquals(TurnDownMeetupIntentService.class.getName(), turnDown.getComponent().getClassName());
        assertEquals(faroId, accept.getStringExtra("_id"));
        // 1 is only the fallback used if the extra is missing.
        int faroNotification = accept.getIntExtra("notification_id", 1);
        int bragaNotification = turnDown.getIntExtra("notification_id", 1);

        Robolectric.buildService(AcceptMeetupIntentService.class, accept).create().startCommand(0, 1);
        waitFor("Faro accepted", () -> Boolean.TRUE.equals(isGoing(guestId, 0)));
        // Accepting dismisses only its own notification and leaves the other invite unanswered.
        assertNull(notifications.getNotification(faroNotification));
        assertNotNull(notifications.getNotification(bragaNotification));
        assertNull(isGoing(guestId, 1));
        Robolectric.buildService(TurnDownMeetupIntentService.class, turnDown).create().startCommand(0, 1);
        waitFor("Braga turned down", () -> Boolean.FALSE.equals(isGoing(guestId, 1)));
        assertNull(notifications.getNotification(bragaNotification));
        assertEquals(true, isGoing(guestId, 0));

        String port = System.getProperty("meteor.port");
        // try-with-resources closes the socket before initInstance runs, so the port it held has
        // nothing listening.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("meteor.port", String.valueOf(closed.getLocalPort()));
        }
        try {
            // Replaces the shared DDPState with one built while meteor.port names that closed
            // port; the finally restores the property even if this throws.
            DDPState.initInstance(context);
        } finally {
            System.setProperty("meteor.port", port);
        }
        // The accept for Braga now has no connection, so it must show the not-connected toast and
        // leave Braga turned down.
        Robolectric.buildService(AcceptMeetupIntentService.class, shadowOf(braga.actions[0].actionIntent).getSavedIntent()).create().startCommand(0, 1);
        waitFor("the not-connected toast",
                () -> context.getString(R.string.not_connected).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(false, isGoing(guestId, 1));
    }

    /** The pins sent to the user, oldest first. */
    private static List<Map<String, Object>> invites(String recipientId) {
        // Kept in the order that server.pins returns them.
        List<Map<String, Object>> invites = new ArrayList<>();
        for (Map<String, Object> pin : server.pins()) {
            if (recipientId.equals(pin.get("recipient_id"))) {
                invites.add(pin);
            }
        }
        return invites;
    }

    @SuppressWarnings("unchecked")
    private static Object isGoing(String recipientId, int invite) {
        // The recipient's is_going, which is null while the invite is unanswered.
        return ((Map<String, Object>) invites(recipientId).get(invite).get("recipient")).get("is_going");
    }
}
