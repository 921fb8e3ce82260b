/*
 * Models a pin record from the "pins" collection and sends the DDP method calls that create,
 * answer, accept, decline, list and remove pins. init turns a field map into typed Field objects:
 * type, status and colour come from the top level, while user, lat/lon, here-at and is-going
 * values come from the nested sender and recipient maps. The status, type and colour predicates
 * compare those values with the nested constant classes. The static call methods build argument
 * arrays for DDPState.getInstance().call, validating submit arguments first, and colour indices
 * map to marker drawables and colour resources.
 */
package co.zentedor.android.model;

import android.content.res.Resources;

import co.zentedor.android.ZentedorApplication;
import co.zentedor.android.NotConnectedException;
import co.zentedor.android.R;
import co.zentedor.android.ddp.DDPListener;
import co.zentedor.android.ddp.DDPState;
import co.zentedor.android.util.Field;

import com.google.android.gms.maps.model.LatLng;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Extends Record, which gets the id and map through the constructors and again through super.init
 * at the end of init.
 */
public class Pin extends Record {

    //FIELDS
    public static final String COLLECTION_NAME = "pins";
    public static final String FIELD_TYPE  = "_type";
    public static final String FIELD_STATUS  = "_status";
    public static final String FIELD_SENDER = "sender";
    public static final String FIELD_RECIPIENT = "recipient";
    public static final String FIELD_SENDER_ID = "sender_id";
    public static final String FIELD_RECIPIENT_ID = "recipient_id";
    /**
     * Sender and recipient keys share the strings "lat_lon" and "here_at" because init reads each
     * from its own nested map, and the reply call writes the recipient keys into a fresh pin map.
     */
    public static final String FIELD_SENDER_LAT_LON = "lat_lon";
    public static final String FIELD_RECIPIENT_LAT_LON = "lat_lon";
    public static final String FIELD_SENDER_HERE_AT = "here_at";
    public static final String FIELD_RECIPIENT_HERE_AT = "here_at";
    public static final String FIELD_RECIPIENT_IS_GOING = "is_going";
    public static final String FIELD_COLOUR = "colour";
    /**
     * Read straight from the top-level map into isRecipient rather than through a Field.
     */
    public static final String VIRTUAL_FIELD_IS_RECIPIENT = "is_recipient";

    //METHODS
    private static String METHOD_SUBMIT_PIN = "submitPin";
    private static String METHOD_MY_INBOX = "myInbox";
    private static String METHOD_REPLY_TO_PIN = "replyToPin";
    private static String METHOD_ACCEPT_MEETUP_INVITE = "acceptMeetupInvite";
    private static String METHOD_TURN_DOWN_MEETUP_INVITE = "turnDownMeetupInvite";
    private static String METHOD_REMOVE = "removePin";

    /**
     * Values sent as the first argument of submitPin and compared against the type field.
     */
    public class Type {
        public static final int IM_HERE = 0;
        public static final int WHERE_ARE_YOU = 1;
        public static final int MEET_ME_THERE = 2;
        public static final int TRACK_ME = 3;
    }

    /**
     * Order matters: hasReply treats any value from REPLIED (3) upward, that is 3, 4 or 5, as
     * replied.
     */
    public class Status {
        public static final int SENDING = 0;
        public static final int RECEIVED = 1;
        public static final int OPENED = 2;
        public static final int REPLIED = 3;
        public static final int COMPLETE = 4;
        public static final int LOCKED = 5;
    }

    /**
     * Indices match the switch cases in getMarkerResourceId and getMarkerResourceColour.
     * MapFragment uses COUNT as the modulus when cycling colours.
     */
    public class Colour {
        public static final int BLUE = 0;
        public static final int PURPLE = 1;
        public static final int ORANGE = 2;
        public static final int RED = 3;
        public static final int GREEN = 4;
        public static final int YELLOW = 5;
        public static final int BLACK = 6;
        public static final int WHITE = 7;

        public static final int COUNT = 8;
    }

    public Field<Integer> type;
    public Field<Integer> status;
    public Field<User> sender;
    public Field<User> recipient;
    public Field<LatLng> senderLatLng;
    public Field<LatLng> recipientLatLng;
    public Field<Calendar> senderHereAt;
    public Field<Calendar> recipientHereAt;
    public Field<Boolean> recipientIsGoing;
    public Field<Integer> colour;
    /**
     * Stays null when the map had no is_recipient key, in which case both isRecipient() and
     * isSender() return false.
     */
    private Boolean isRecipient;

    public Pin(String id, Map<String, Object> fields) {
        super(id, fields);
    }

    public Pin(Map<String, Object> fields) {
        super(fields);
    }

    public static Pin buildInstance(Map<String, Object> fields) {
        return new Pin(fields);
    }

    /**
     * The Field objects are created before the null check, so accessors find objects even for a
     * null map; super.init runs last, after the pin's own fields are filled.
     */
    @Override
    protected void init(String id, Map<String, Object> fields, boolean auto_id) {
        // Each Field is bound to its value class and key; its init(map) later reads that key from
        // the map it is given.
        this.type = new Field<Integer>(Integer.class, FIELD_TYPE);
        this.status = new Field<Integer>(Integer.class, FIELD_STATUS);
        this.sender = new Field<User>(User.class, FIELD_SENDER);
        this.recipient = new Field<User>(User.class, FIELD_RECIPIENT);
        this.senderLatLng = new Field<LatLng>(LatLng.class, FIELD_SENDER_LAT_LON);
        this.recipientLatLng = new Field<LatLng>(LatLng.class, FIELD_RECIPIENT_LAT_LON);
        this.senderHereAt = new Field<Calendar>(Calendar.class, FIELD_SENDER_HERE_AT);
        this.recipientHereAt = new Field<Calendar>(Calendar.class, FIELD_RECIPIENT_HERE_AT);
        this.recipientIsGoing = new Field<Boolean>(Boolean.class, FIELD_RECIPIENT_IS_GOING);
        this.colour = new Field<Integer>(Integer.class, FIELD_COLOUR);

        if (fields != null) {
            type.init(fields);
            status.init(fields);
            colour.init(fields);

            if (fields.containsKey(VIRTUAL_FIELD_IS_RECIPIENT))
                this.isRecipient = (Boolean) fields.get(VIRTUAL_FIELD_IS_RECIPIENT);

            // sender and recipient are nested maps and are null when their keys are absent; the
            // user ids come from the top-level sender_id and recipient_id keys.
            Map<String, Object> sender = (Map<String, Object>) fields.get(FIELD_SENDER);
            Map<String, Object> recipient = (Map<String, Object>) fields.get(FIELD_RECIPIENT);
            this.sender.init(new User( (String) fields.get(FIELD_SENDER_ID), sender));
            this.recipient.init(new User( (String) fields.get(FIELD_RECIPIENT_ID), recipient));

            // Lat/lon, here-at and is-going are read from inside the nested maps, e.g.
            // sender.lat_lon for the sender position.
            this.senderLatLng.init(sender);
            this.recipientLatLng.init(recipient);
            this.senderHereAt.init(sender);
            this.recipientHereAt.init(recipient);
            this.recipientIsGoing.init(recipient);


        }

        super.init(id, fields, auto_id);
    }

    /**
     * status.exists() is checked first, so a missing status gives false; e.g. status 4 gives true
     * and status 2 gives false.
     */
    public boolean hasReply() {
        return this.status.exists() && status.getValue() >= Status.REPLIED;
    }

    public boolean isRecipient() {
        return this.isRecipient != null && this.isRecipient;
    }

    /**
     * e.g. is_recipient false gives isSender true; a missing key gives false for both.
     */
    public boolean isSender() {
        return this.isRecipient != null && !this.isRecipient;
    }

    /**
     * Each predicate unboxes the Integer value and compares it with one Status constant, e.g. 1
     * matches only isReceived.
     */
    public boolean isSending() {
        return (status.getValue() == Status.SENDING);
    }

    public boolean isReceived() {
        return (status.getValue() == Status.RECEIVED);
    }

    public boolean isOpened() {
        return (status.getValue() == Status.OPENED);
    }

    public boolean isReplied() {
        return (status.getValue() == Status.REPLIED);
    }

    public boolean isComplete() {
        return (status.getValue() == Status.COMPLETE);
    }

    public boolean isLocked() {
        return (status.getValue() == Status.LOCKED);
    }

    //TYPES
    public boolean isImHereType() { return (type.getValue() == Type.IM_HERE); }

    public boolean isWhereAreYouType() { return (type.getValue() == Type.WHERE_ARE_YOU); }

    public boolean isMeetup() { return (type.getValue() == Type.MEET_ME_THERE); }

    //COLOURS
    public boolean isBlue() { return (colour.getValue() == Colour.BLUE); }

    /**
     * Colour predicates compare the colour field with the Pin.Colour indices, e.g. 2 is ORANGE.
     */
    public boolean isOrange() { return (colour.getValue() == Colour.ORANGE); }

    public boolean isGreen() { return (colour.getValue() == Colour.GREEN); }

    public boolean isRed() { return (colour.getValue() == Colour.RED); }

    public boolean isPurple() { return (colour.getValue() == Colour.PURPLE); }

    public boolean isYellow() { return (colour.getValue() == Colour.YELLOW); }

    public boolean isBlack() { return (colour.getValue() == Colour.BLACK); }

    public boolean isWhite() { return (colour.getValue() == Colour.WHITE); }

    //////// Calls

    public static void callImHerePin(List<String> recipientIDs, LatLng latLng, Calendar hereAt, DDPListener ddpListener) throws IllegalArgumentException, NotConnectedException {
        // Checks run in the order recipients, position, time, each throwing
        // IllegalArgumentException with a localised message; e.g. an empty recipient list fails
        // the first check even if latLng is null.
        if (recipientIDs == null || recipientIDs.size() < 1) throw new IllegalArgumentException(ZentedorApplication.context().getString(R.string.error_minimum_recipient));
        if (latLng == null) throw new IllegalArgumentException(ZentedorApplication.context().getString(R.string.error_missing_lat_lon));
        if (hereAt == null) throw new IllegalArgumentException(ZentedorApplication.context().getString(R.string.error_missing_time));

        // The payload is {lat_lon: {lat, lon}, here_at: epoch milliseconds, colour: saved
        // preference}, and the server receives the arguments [type, recipientIDs, pin].
        Map<String, Object> pin = new HashMap<String, Object>();
        Map<String, Object> latLon = new HashMap<String, Object>();
        latLon.put("lat", latLng.latitude);
        latLon.put("lon", latLng.longitude);
        pin.put(FIELD_SENDER_LAT_LON, latLon);
        pin.put(FIELD_SENDER_HERE_AT, hereAt.getTimeInMillis());
        // Colour comes from the stored preference, which the map screen updates when its marker
        // image is tapped.
        pin.put(FIELD_COLOUR, ZentedorApplication.getPinColourPreference());

        // A NotConnectedException from this call propagates to the caller.
        DDPState.getInstance().call(METHOD_SUBMIT_PIN, new Object[]{Type.IM_HERE, recipientIDs, pin}, ddpListener);
    }

    /**
     * Same checks and payload as callImHerePin; only the type argument differs.
     */
    public static void callMeetMeTherePin(List<String> recipientIDs, LatLng latLng, Calendar hereAt, DDPListener ddpListener) throws IllegalArgumentException, NotConnectedException {
        if (recipientIDs == null || recipientIDs.size() < 1) throw new IllegalArgumentException(ZentedorApplication.context().getString(R.string.error_minimum_recipient));
        if (latLng == null) throw new IllegalArgumentException(ZentedorApplication.context().getString(R.string.error_missing_lat_lon));
        if (hereAt == null) throw new IllegalArgumentException(ZentedorApplication.context().getString(R.string.error_missing_time));

        Map<String, Object> pin = new HashMap<String, Object>();
        Map<String, Object> latLon = new HashMap<String, Object>();
        latLon.put("lat", latLng.latitude);
        latLon.put("lon", latLng.longitude);
        pin.put(FIELD_SENDER_LAT_LON, latLon);
        pin.put(FIELD_SENDER_HERE_AT, hereAt.getTimeInMillis());
        pin.put(FIELD_COLOUR, ZentedorApplication.getPinColourPreference());

        DDPState.getInstance().call(METHOD_SUBMIT_PIN, new Object[]{Type.MEET_ME_THERE, recipientIDs, pin}, ddpListener);
    }

    /**
     * A where-are-you request carries no position, so only the type and recipient list are sent.
     */
    public static void callWhereAreYouPin(List<String> recipientIDs, DDPListener ddpListener) throws IllegalArgumentException, NotConnectedException {
        if (recipientIDs == null || recipientIDs.size() < 1) throw new IllegalArgumentException(ZentedorApplication.context().getString(R.string.error_minimum_recipient));

        DDPState.getInstance().call(METHOD_SUBMIT_PIN, new Object[]{Type.WHERE_ARE_YOU, recipientIDs}, ddpListener);
    }

    /**
     * Arguments are not checked here, so latLng and hereAt must be non-null; the pin id goes
     * first, then the payload under the recipient keys.
     */
    public static void callReplyToPin(String id, LatLng latLng, Calendar hereAt, DDPListener ddpListener) throws NotConnectedException {
        Map<String, Object> pin = new HashMap<String, Object>();
        Map<String, Object> latLon = new HashMap<String, Object>();
        latLon.put("lat", latLng.latitude);
        latLon.put("lon", latLng.longitude);
        pin.put(FIELD_RECIPIENT_LAT_LON, latLon);
        pin.put(FIELD_RECIPIENT_HERE_AT, hereAt.getTimeInMillis());
        pin.put(FIELD_COLOUR, ZentedorApplication.getPinColourPreference());

        DDPState.getInstance().call(METHOD_REPLY_TO_PIN, new Object[]{id, pin}, ddpListener);
    }

    /**
     * Accept, decline and remove each send only the pin id.
     */
    public static void callAcceptMeetupInvite(String id, DDPListener ddpListener) throws NotConnectedException {
        DDPState.getInstance().call(METHOD_ACCEPT_MEETUP_INVITE, new Object[]{id}, ddpListener);
    }

    public static void callTurnDownMeetupInvite(String id, DDPListener ddpListener) throws NotConnectedException {
        DDPState.getInstance().call(METHOD_TURN_DOWN_MEETUP_INVITE, new Object[]{id}, ddpListener);
    }

    /**
     * page and per are passed unchanged as the inbox call's two arguments.
     */
    public static void callMyInbox(int page, int per, DDPListener ddpListener) throws NotConnectedException {
        DDPState.getInstance().call(METHOD_MY_INBOX, new Object[]{page, per}, ddpListener);
    }

    public static void callRemove(String id, DDPListener ddpListener) throws NotConnectedException {
        DDPState.getInstance().call(METHOD_REMOVE, new Object[]{id}, ddpListener);
    }

    /**
     * Returns -1 for any index outside 0 to 7, e.g. Colour.COUNT (8).
     */
    public static int getMarkerResourceId(int colour) {
        int markerResourceId = -1;
        switch(colour) {
            case Colour.BLUE:
                markerResourceId = R.drawable.ic_marker_blue;
                break;
            case Colour.PURPLE:
                markerResourceId = R.drawable.ic_marker_purple;
                break;
            case Colour.ORANGE:
                markerResourceId = R.drawable.ic_marker_orange;
                break;
            case Colour.RED:
                markerResourceId = R.drawable.ic_marker_red;
                break;
            case Colour.GREEN:
                markerResourceId = R.drawable.ic_marker_green;
                break;
            case Colour.YELLOW:
                markerResourceId = R.drawable.ic_marker_yellow;
                break;
            case Colour.BLACK:
                markerResourceId = R.drawable.ic_marker_black;
                break;
            case Colour.WHITE:
                markerResourceId = R.drawable.ic_marker_white;
                break;
        }

        return markerResourceId;
    }

    /**
     * Resolves the colour resource for the index through the application resources; any index
     * outside 0 to 7 returns -1.
     */
    public static int getMarkerResourceColour(int colour) {
        int color = -1;
        Resources res = ZentedorApplication.resources();
        switch(colour) {
            case Colour.BLUE:
                color = res.getColor(R.color.marker_blue);
                break;
            case Colour.PURPLE:
                color = res.getColor(R.color.marker_purple);
                break;
            case Colour.ORANGE:
                color = res.getColor(R.color.marker_orange);
                break;
            case Colour.RED:
                color = res.getColor(R.color.marker_red);
                break;
            case Colour.GREEN:
                color = res.getColor(R.color.marker_green);
                break;
            case Colour.YELLOW:
                color = res.getColor(R.color.marker_yellow);
                break;
            case Colour.BLACK:
                color = res.getColor(R.color.marker_black);
                break;
            case Colour.WHITE:
                color = res.getColor(R.color.marker_white);
                break;
        }

        return color;
    }

}
