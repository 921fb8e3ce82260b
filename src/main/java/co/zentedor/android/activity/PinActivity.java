/*
 * Shows one pin on a map, either a shared location or a meetup invite. The pin always travels in
 * Intent extras: newIntent flattens a Pin object, newIntentFromBundle converts a bundle of string
 * values, and onCreate turns the extras back into a Pin with intentToPin. onCreate then colours
 * the screen, fills in the meetup panel and wires the accept and decline buttons. When the map has
 * loaded it draws the other user's marker with refreshOtherMarker, and the location client's
 * onConnected callback draws the device's own marker. The answer buttons and the map callbacks all
 * read and update the shared pin, otherMarker and directions fields.
 */
package co.zentedor.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.zentedor.android.ZentedorApplication;
import co.zentedor.android.NotConnectedException;
import co.zentedor.android.R;
import co.zentedor.android.ddp.DDPListener;
import co.zentedor.android.model.Pin;
import co.zentedor.android.model.User;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class PinActivity extends DefaultActivity implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener {
    /**
     * Extra keys written by both intent builders and read back by intentToPin. The pin is handed
     * to this screen through these keys rather than by passing a Pin object.
     */
    private static final String EXTRA_ID = "id";
    private static final String EXTRA_TYPE = "type";
    private static final String EXTRA_STATUS = "status";
    private static final String EXTRA_IS_RECIPIENT = "is_recipient";

    private static final String EXTRA_SENDER_ID = "sender_id";
    private static final String EXTRA_SENDER_USERNAME = "sender_username";
    private static final String EXTRA_SENDER_HERE_AT = "sender_here_at";
    private static final String EXTRA_SENDER_LAT = "sender_lat";
    private static final String EXTRA_SENDER_LNG = "sender_lng";

    private static final String EXTRA_RECIPIENT_ID = "recipient_id";
    private static final String EXTRA_RECIPIENT_USERNAME = "recipient_username";
    private static final String EXTRA_RECIPIENT_IS_GOING = "recipient_is_going";
    private static final String EXTRA_RECIPIENT_HERE_AT = "recipient_here_at";
    private static final String EXTRA_RECIPIENT_LAT = "recipient_lat";
    private static final String EXTRA_RECIPIENT_LNG = "recipient_lng";

    private static final String EXTRA_COLOUR = "colour";

    /**
     * Connected in onCreate and onResume and disconnected in onPause; each successful connection
     * lands in onConnected.
     */
    LocationClient mLocationClient;

    /**
     * Marker for the device's own last known location, replaced on each connection.
     */
    Marker myMarker;

    GoogleMap map;
    SupportMapFragment supportMapFragment;
    /**
     * Get-directions menu item, assigned in onCreateOptionsMenu and shown only once the other
     * marker exists.
     */
    MenuItem directions;
    /**
     * Marker for the other user or the meeting place; null until refreshOtherMarker finds a
     * position to draw.
     */
    Marker otherMarker;

    // Pin
    Pin pin;

    View meetupDetails;
    TextView meetupDay, meetupMonth, meetupYear, meetupTime;
    ProgressBar progressBar;

    TextView response, username;
    Button meetupAccept, meetupDecline;
    View meetupActions;

    /**
     * Every source value is a String and is parsed to the extra's type. Integer.parseInt,
     * Long.parseLong and Double.parseDouble throw NumberFormatException on a missing or
     * non-numeric value, so "_type", "here_at", "lat", "lon" and "colour" must all be present. For
     * example "_type" = "2" is stored as the int 2.
     */
    public static Intent newIntentFromBundle(Context context, Bundle extras, boolean isRecipient) {
        Intent intent = new Intent(context, PinActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_ID, extras.getString("_id"));
        bundle.putBoolean(EXTRA_IS_RECIPIENT, isRecipient);
        bundle.putInt(EXTRA_TYPE, Integer.parseInt(extras.getString("_type")));

        // Status is optional here; if it is absent, intentToPin later reads it as -1.
        if (extras.containsKey("_status")) {
            bundle.putInt(EXTRA_STATUS, Integer.parseInt(extras.getString("_status")));
        }

        if (extras.containsKey("is_going")) {
            // Boolean.valueOf yields true only for "true" in any letter case, so "yes" or "1"
            // become false.
            bundle.putBoolean(EXTRA_RECIPIENT_IS_GOING, Boolean.valueOf(extras.getString("is_going")));
        }

        bundle.putString(EXTRA_SENDER_ID, extras.getString("sender_id"));
        bundle.putString(EXTRA_SENDER_USERNAME, extras.getString("sender_username"));
        bundle.putString(EXTRA_RECIPIENT_USERNAME, extras.getString("recipient_username"));
        // The bundle's "here_at", "lat" and "lon" always describe the sender, so no recipient time
        // or position is set from this source.
        bundle.putLong(EXTRA_SENDER_HERE_AT, Long.parseLong(extras.getString("here_at")));
        bundle.putDouble(EXTRA_SENDER_LAT, Double.parseDouble(extras.getString("lat")));
        bundle.putDouble(EXTRA_SENDER_LNG, Double.parseDouble(extras.getString("lon")));
        bundle.putInt(EXTRA_COLOUR, Integer.parseInt(extras.getString("colour")));

        intent.putExtras(bundle);
        return intent;
    }

    /**
     * Required fields are always written. Optional fields are written only when the Pin reports
     * they exist, so intentToPin's hasExtra checks see exactly which ones were set.
     */
    public static Intent newIntent(Context context, Pin pin) {
        Intent intent = new Intent(context, PinActivity.class);

        // Sender fields
        User sender = pin.sender.getValue();

        // Recipient fields
        User recipient = pin.recipient.getValue();

        intent.putExtra(EXTRA_ID, pin.id.getValue());
        intent.putExtra(EXTRA_STATUS, pin.status.getValue());
        intent.putExtra(EXTRA_IS_RECIPIENT, pin.isRecipient());

        intent.putExtra(EXTRA_RECIPIENT_ID, recipient.id.getValue());
        intent.putExtra(EXTRA_RECIPIENT_USERNAME, recipient.username.getValue());

        intent.putExtra(EXTRA_TYPE, pin.type.getValue());

        if (pin.recipientHereAt.exists()) {
            // Calendars are carried as epoch milliseconds and rebuilt from the "here_at" long in
            // intentToPin.
            intent.putExtra(EXTRA_RECIPIENT_HERE_AT, pin.recipientHereAt.getValue().getTimeInMillis());
        }

        if (pin.recipientIsGoing.exists()) {
            intent.putExtra(EXTRA_RECIPIENT_IS_GOING, pin.recipientIsGoing.getValue());
        }

        if (pin.recipientLatLng.exists()) {
            LatLng latLng = pin.recipientLatLng.getValue();
            // Latitude and longitude go into separate extras; intentToPin rebuilds the position
            // only when both are present.
            intent.putExtra(EXTRA_RECIPIENT_LAT, latLng.latitude);
            intent.putExtra(EXTRA_RECIPIENT_LNG, latLng.longitude);
        }

        intent.putExtra(EXTRA_SENDER_ID, sender.id.getValue());
        intent.putExtra(EXTRA_SENDER_USERNAME, sender.username.getValue());

        if (pin.senderHereAt.exists()) {
            intent.putExtra(EXTRA_SENDER_HERE_AT, pin.senderHereAt.getValue().getTimeInMillis());
        }

        if (pin.senderLatLng.exists()) {
            LatLng latLng = pin.senderLatLng.getValue();
            intent.putExtra(EXTRA_SENDER_LAT, latLng.latitude);
            intent.putExtra(EXTRA_SENDER_LNG, latLng.longitude);
        }

        intent.putExtra(EXTRA_COLOUR, pin.colour.getValue());

        return intent;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so that later getIntent calls return it. The pin itself is parsed
        // from getIntent only in onCreate.
        setIntent(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        enableBackButton(false);
        enableTranslucentStatus();
        enableTranslucentNavigation();

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pin);

        // The activity is its own connection and failure listener, so results arrive in
        // onConnected and onConnectionFailed below.
        mLocationClient = new LocationClient(this, this, this);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        meetupActions = findViewById(R.id.meetupActions);
        meetupAccept = (Button) findViewById(R.id.meetupAccept);
        meetupDecline = (Button) findViewById(R.id.meetupDecline);

        meetupDetails = findViewById(R.id.meetup);
        meetupDay = (TextView) findViewById(R.id.dateDay);
        meetupMonth = (TextView) findViewById(R.id.dateMonth);
        meetupYear = (TextView) findViewById(R.id.dateYear);
        meetupTime = (TextView) findViewById(R.id.time);
        response = (TextView) findViewById(R.id.response);
        username = (TextView) findViewById(R.id.username);

        pin = intentToPin(getIntent());

        // Set background/toolbar color
        if (pin.colour.exists()) {
            // One colour value tints the action bar, the root layout and the meetup panel so that
            // they all match the pin's marker.
            int color = Pin.getMarkerResourceColour(pin.colour.getValue());
            getActionBar().setBackgroundDrawable(new ColorDrawable(color));

            findViewById(R.id.root).setBackgroundColor(color);
            meetupDetails.setBackgroundColor(color);
        }

        // If this is a meetup, show meetup details
        if (pin.isMeetup()) {
            // Show meetup details
            meetupDetails.setVisibility(View.VISIBLE);

            // Date
            Calendar at = pin.senderHereAt.getValue();
            // Formats use the device's default locale and time zone. "dd" is a two-digit day,
            // "MMM" is the short month name, and "HH:mm" is a 24-hour time, so 9:05 pm shows as
            // 21:05.
            SimpleDateFormat day = new SimpleDateFormat("dd");
            meetupDay.setText(day.format(at.getTime()));

            SimpleDateFormat month = new SimpleDateFormat("MMM");
            meetupMonth.setText(month.format(at.getTime()));

            // The meetup time shown is the sender's here_at value.
            meetupYear.setText(at.get(Calendar.YEAR) + "");

            SimpleDateFormat time = new SimpleDateFormat("HH:mm");
            meetupTime.setText(time.format(at.getTime()));

            // Response
            if (pin.isRecipient()) {
                // Each side sees the other party's name: the recipient sees the sender, and the
                // sender sees the recipient.
                username.setText(pin.sender.getValue().username.getValue());
            }
            else {
                username.setText(pin.recipient.getValue().username.getValue());
            }

            // Add listeners if recipient has not responded yet
            if (pin.isRecipient() && !pin.recipientIsGoing.exists()) {
                // The buttons appear only for a recipient who has not answered yet; a stored
                // answer of either kind hides them.
                meetupActions.setVisibility(View.VISIBLE);
                meetupAccept.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The spinner stays visible until the server reply reaches the UI thread.
                        progressBar.setVisibility(View.VISIBLE);

                        try {
                            Pin.callAcceptMeetupInvite(pin.id.getValue(), new DDPListener() {
                                @Override
                                public void onResult(final Map<String, Object> resultFields) {
                                    // The listener may be called off the UI thread, so every view
                                    // change below goes through runOnUiThread.
                                    Log.v("result", "" + resultFields);
                                    // Display toast
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressBar.setVisibility(View.GONE);

                                            // On an error the buttons stay visible, so the user
                                            // can answer again.
                                            if (resultFields.containsKey("error")) {
                                                showToast("Something went wrong. Your response was not saved", Toast.LENGTH_SHORT);
                                                Log.v("ERROR", resultFields.get("error") + "");
                                            } else {
                                                // Hide actions
                                                meetupActions.setVisibility(View.GONE);

                                                // Local state is updated to match the accepted
                                                // answer, and refreshOtherMarker redraws the meeting
                                                // marker with the tick icon.
                                                pin.status.setValue(Pin.Status.REPLIED);

                                                // Recipient is going
                                                pin.recipientIsGoing.setValue(true);

                                                // Refresh markers
                                                refreshOtherMarker();
                                            }
                                        }
                                    });
                                }
                            });
                        } catch (NotConnectedException e) {
                            // With no connection the invite is never sent and only a toast is
                            // shown.
                            showToast(R.string.not_connected, Toast.LENGTH_SHORT);
                        }
                    }
                });
                // Mirrors the accept handler but calls the turn-down method and stores the answer
                // false, which gives the marker its cross icon.
                meetupDecline.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        progressBar.setVisibility(View.VISIBLE);

                        try {
                            Pin.callTurnDownMeetupInvite(pin.id.getValue(), new DDPListener() {
                                @Override
                                public void onResult(final Map<String, Object> resultFields) {
                                    // Display toast
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressBar.setVisibility(View.GONE);

                                            if (resultFields.containsKey("error")) {
                                                showToast("Something went wrong. Your response was not saved", Toast.LENGTH_SHORT);
                                                Log.v("ERROR", resultFields.get("error") + "");
                                            } else {
                                                // Hide actions
                                                meetupActions.setVisibility(View.GONE);

                                                // Marks the pin as answered and, below, records the
                                                // refusal before the marker is redrawn.
                                                pin.status.setValue(Pin.Status.REPLIED);

                                                // Recipient is not going
                                                pin.recipientIsGoing.setValue(false);

                                                // Refresh markers
                                                refreshOtherMarker();
                                            }
                                        }
                                    });
                                }
                            });
                        } catch (NotConnectedException e) {
                            showToast(R.string.not_connected, Toast.LENGTH_SHORT);
                        }
                    }
                });
            }
        }

        // Map - set camera to show other user
        supportMapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map));
        // The map's built-in zoom and my-location controls are switched off, so the camera is
        // moved only by this code.
        map = supportMapFragment.getMap();

        map.getUiSettings().setZoomControlsEnabled(false);
        map.getUiSettings().setMyLocationButtonEnabled(false);

        map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                // The marker and camera are set only after the map has loaded. If no position is
                // known, otherMarker stays null and the camera and directions item are left alone.
                refreshOtherMarker();

                if (otherMarker != null) {
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(otherMarker.getPosition(), 16.0f));
                    // directions is set in onCreateOptionsMenu, so this step expects the menu to
                    // exist by the time the map finishes loading.
                    directions.setVisible(true);
                }
            }
        });

        // Create marker overlay for map after we have found our location
        mLocationClient.connect();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reconnects after a pause, so the own-location marker is refreshed again. Right after
        // onCreate the client is already connecting and this does nothing.
        mLocationClient.connect();
    }

    @Override
    public void onPause() {
        // Stops location updates while the screen is not in the foreground; onResume connects
        // again.
        mLocationClient.disconnect();
        super.onPause();
    }

    /**
     * Renders a view that is not attached to any window into a bitmap for use as a marker icon.
     * The context must be an Activity, because the screen size comes from its window manager.
     */
    public static Bitmap createDrawableFromView(Context context, View view) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager()
                .getDefaultDisplay()
                .getMetrics(displayMetrics);
        view.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // The raw pixel counts are passed as measure specs. With their mode bits clear, the
        // framework reads them as UNSPECIFIED, so the view measures at its natural wrap-content
        // size.
        view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.buildDrawingCache();
        // The bitmap takes the measured size, not the screen size, so it fits the marker layout
        // exactly.
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);

        return bitmap;
    }

    /**
     * Refresh the marker showing the other user
     */
    private void refreshOtherMarker() {
        // The old marker is removed first, so repeated calls after an answer do not stack markers
        // on the map.
        if (otherMarker != null) otherMarker.remove();
        otherMarker = null;

        // Custom marker view
        View marker = getLayoutInflater().inflate(R.layout.item_marker, null);
        TextView letter = (TextView) marker.findViewById(R.id.markerLetter);
        ImageView markerImage = (ImageView) marker.findViewById(R.id.markerImage);

        // A meetup is drawn at the sender's position and shows an icon-font glyph for the
        // recipient's answer: a tick for going, a cross for not going, and a question mark while
        // no answer is stored.
        if (pin.isMeetup()) {
            otherMarker = map.addMarker(new MarkerOptions().position(pin.senderLatLng.getValue()));
            letter.setTypeface(ZentedorApplication.fontAwesomeTypeface());

            Log.v("isGoing", pin.recipientIsGoing.getValue() + " " + pin.status.getValue() + " >= 3");

            if (pin.recipientIsGoing.exists()) {
                if (pin.recipientIsGoing.getValue()) {
                    letter.setText(R.string.icon_ok);
                }
                else {
                    letter.setText(R.string.icon_remove);
                }
            }
            else {
                letter.setText(R.string.icon_question);
            }
        }
        else if (pin.recipientLatLng.exists()) {
            otherMarker = map.addMarker(new MarkerOptions().position(pin.recipientLatLng.getValue()));
            // The label is the first letter of the username in upper case, so "kestrel" becomes
            // "K". An empty username would throw StringIndexOutOfBoundsException from charAt(0).
            letter.setText("" + Character.toUpperCase(pin.recipient.getValue().username.getValue().charAt(0)));
        }
        else if (pin.senderLatLng.exists()) {
            otherMarker = map.addMarker(new MarkerOptions().position(pin.senderLatLng.getValue()));
            letter.setText("" + Character.toUpperCase(pin.sender.getValue().username.getValue().charAt(0)));
        }

        // A pin with no colour falls back to the blue marker image. The image and letter must both
        // be set before the view is turned into a bitmap.
        markerImage.setImageResource(Pin.getMarkerResourceId(pin.colour.exists() ? pin.colour.getValue() : Pin.Colour.BLUE));

        // A pin with neither position has no marker to draw.
        if (otherMarker != null) otherMarker.setIcon(BitmapDescriptorFactory.fromBitmap(createDrawableFromView(context, marker)));
    }

    /**
     * Rebuilds a Pin from the nested key layout the Pin constructor reads: top-level ids, flags
     * and colour, plus "sender" and "recipient" maps that hold a username, "here_at" and a
     * "lat_lon" map.
     */
    public static Pin intentToPin(Intent intent) {
        Map<String, Object> map = new HashMap<>();
        Map<String, Object> sender = new HashMap<>();
        Map<String, Object> senderLatLng = new HashMap<>();
        Map<String, Object> recipient = new HashMap<>();
        Map<String, Object> recipientLatLng = new HashMap<>();

        map.put("_id", intent.getStringExtra(EXTRA_ID));
        map.put("sender_id", intent.getStringExtra(EXTRA_SENDER_ID));
        map.put("recipient_id", intent.getStringExtra(EXTRA_RECIPIENT_ID));
        // Missing extras take defaults: false for is_recipient and -1 for type and status. Missing
        // ids and usernames become null.
        map.put("is_recipient", intent.getBooleanExtra(EXTRA_IS_RECIPIENT, false));
        map.put("_type", intent.getIntExtra(EXTRA_TYPE, -1));
        map.put("_status", intent.getIntExtra(EXTRA_STATUS, -1));

        sender.put("username", intent.getStringExtra(EXTRA_SENDER_USERNAME));

        // here_at is added only when its extra exists, so the key is absent rather than set to
        // zero.
        if (intent.hasExtra(EXTRA_SENDER_HERE_AT)) {
            sender.put("here_at", intent.getLongExtra(EXTRA_SENDER_HERE_AT, 0));
        }

        // The position is added only when both coordinates are present; a latitude alone is
        // dropped.
        if (intent.hasExtra(EXTRA_SENDER_LAT) && intent.hasExtra(EXTRA_SENDER_LNG)) {
            senderLatLng.put("lat", intent.getDoubleExtra(EXTRA_SENDER_LAT, 0));
            senderLatLng.put("lon", intent.getDoubleExtra(EXTRA_SENDER_LNG, 0));
            sender.put("lat_lon", senderLatLng);
        }

        recipient.put("username", intent.getStringExtra(EXTRA_RECIPIENT_USERNAME));

        if (intent.hasExtra(EXTRA_RECIPIENT_IS_GOING)) {
            recipient.put("is_going", intent.getBooleanExtra(EXTRA_RECIPIENT_IS_GOING, false));
        }

        if (intent.hasExtra(EXTRA_RECIPIENT_HERE_AT)) {
            recipient.put("here_at", intent.getLongExtra(EXTRA_RECIPIENT_HERE_AT, 0));
        }

        if (intent.hasExtra(EXTRA_RECIPIENT_LAT) && intent.hasExtra(EXTRA_RECIPIENT_LNG)) {
            recipientLatLng.put("lat", intent.getDoubleExtra(EXTRA_RECIPIENT_LAT, 0));
            recipientLatLng.put("lon", intent.getDoubleExtra(EXTRA_RECIPIENT_LNG, 0));
            recipient.put("lat_lon", recipientLatLng);
        }

        // Colour is optional, and the -1 default is never used because the key is added only when
        // the extra exists.
        if (intent.hasExtra(EXTRA_COLOUR)) {
            map.put("colour", intent.getIntExtra(EXTRA_COLOUR, -1));
        }

        map.put("sender", sender);
        map.put("recipient", recipient);

        return new Pin(map);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.pin, menu);

        directions = menu.findItem(R.id.action_get_directions);
        // Hidden until onMapLoaded has a marker to route to.
        directions.setVisible(false);

        // The title-bar spinner runs until onConnected gets a location.
        setProgressBarIndeterminateVisibility(true);

        // Set margins for translucent status bar
        if (isTranslucentStatusEnabled()) {
            ((RelativeLayout.LayoutParams) findViewById(R.id.main).getLayoutParams()).topMargin = getStatusBarHeight() + getActionBar().getHeight();
        }

        // Add padding to bottom for translucent nav
        if (isTranslucentNavigationEnabled()) {
            // With a translucent navigation bar, the meetup panel gets bottom padding equal to the
            // action bar height.
            meetupDetails.setPadding(0, 0, 0, getActionBar().getHeight());
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = true;

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_get_directions:
                // This item is made visible only after otherMarker has been set, so its position
                // is available here.
                LatLng destination = otherMarker.getPosition();

                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://maps.google.com/maps?saddr=Current%20Location&daddr=" + destination.latitude + "," + destination.longitude));
                startActivity(intent);

                break;
            case android.R.id.home:
                // The up button behaves the same as the back button.
                onBackPressed();
                break;
            default:
                success = super.onOptionsItemSelected(item);
                break;
        }

        return success;
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, MainActivity.class);
        // REORDER_TO_FRONT brings an existing MainActivity instance forward instead of stacking a
        // new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        finish();
        startActivity(intent);
        super.onBackPressed();
    }

    @Override
    public void onConnected(Bundle bundle) {
        // The last known location can be null, for example when there is no fix yet. In that case
        // nothing is drawn and the spinner keeps running.
        Location location = mLocationClient.getLastLocation();

        if (location != null) {
            // Remove existing marker
            if (myMarker != null) myMarker.remove();

            // Add new marker
            myMarker = map.addMarker(new MarkerOptions().position(new LatLng(location.getLatitude(), location.getLongitude())));

            Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_marker_my_location);
            // The icon is scaled to 25 dp square; at a density of 2.0 that is 50 by 50 pixels.
            int diam = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, ZentedorApplication.windowMetrics());
            bmp = Bitmap.createScaledBitmap(bmp, diam, diam, true);
            myMarker.setIcon(BitmapDescriptorFactory.fromBitmap(bmp));

            setProgressBarIndeterminateVisibility(false);

            // Map - set camera to show my location if we don't have a pin location yet
            if (otherMarker == null) {
                // The camera is centred on the device only if no pin marker exists yet, so it
                // never pulls the view away from the other user.
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(myMarker.getPosition(), 10.0f));
            }
        }
    }

    /**
     * Required by ConnectionCallbacks; the last own-location marker stays on the map.
     */
    @Override
    public void onDisconnected() {

    }

    /**
     * On a failed connection nothing happens, so no own marker is drawn and the spinner keeps
     * running.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }
}
