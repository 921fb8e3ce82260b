/*
 * Shows a Google map inside a child SupportMapFragment, with a marker image, a meet-up banner and
 * a button that shares the map's current camera centre through the host MainActivity. A Play
 * Services LocationClient is created in onCreate, connected in onResume when a map is available
 * and disconnected in onPause. onConnected requests updates and feeds the last known location to
 * onLocationChanged, which stores it on the activity, centres the camera and stops the updates.
 * The activity drives the UI through onModeChanged, whenBecomesMeetUp and whenNotMeetUp, which
 * reset the button label, its click handler and the banner for modes 0, 1 and 2.
 */
package co.zentedor.android.fragment;

import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import co.zentedor.android.ZentedorApplication;
import co.zentedor.android.NotConnectedException;
import co.zentedor.android.R;
import co.zentedor.android.activity.DefaultActivity;
import co.zentedor.android.activity.MainActivity;
import co.zentedor.android.ddp.DDPListener;
import co.zentedor.android.ddp.DDPReceiver;
import co.zentedor.android.ddp.DDPState;
import co.zentedor.android.ddp.DDPStateSingleton;
import co.zentedor.android.model.Pin;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

import org.ocpsoft.prettytime.PrettyTime;

public class MapFragment extends Fragment implements
        // Indicate that this Fragment listen onModeChanged method
        MainActivity.OnModeChangedListener,
        // Indicate that this Fragment listen onConnected and disconnected method
		GooglePlayServicesClient.ConnectionCallbacks,
		// Indicate that this Fragment listen onConnectionFailed method
		GooglePlayServicesClient.OnConnectionFailedListener,
        DDPReceiver,
		LocationListener {

    SupportMapFragment mMapFragment;
	LocationClient mLocationClient;
	LocationRequest mLocationRequest;
    Location lastLocation;
    /**
     * Set in onCreate only when the host is a MainActivity; the click handlers and mode callbacks
     * call it without a check, so the fragment relies on that host.
     */
    MainActivity activity;
    View meetUpView;
    TextView meetUpTimeTextView;
    Button imHereButton;
    ImageView markerImage;
    TextView markerLetter;
    /**
     * Index into Pin.Colour, kept between 0 and 7 by the marker click handler and saved as the pin
     * colour preference on each change.
     */
    int markerColour;
    /**
     * Becomes true once onLogin has shown a username initial, after which later logins skip the
     * lookup.
     */
    boolean isResume;

	@Override
    public void onResume() {
        super.onResume();
        // The client connects only if the child map already has a GoogleMap; otherwise no location
        // updates run until a later resume finds one.
        if (getMap() != null)
            mLocationClient.connect();
    }

    @Override
    public void onPause() {
        mLocationClient.disconnect();
        super.onPause();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActivity() instanceof MainActivity)
            this.activity = (MainActivity) getActivity();

        this.isResume = false;

        mLocationClient = new LocationClient(getActivity(), this, this);

        // Create a new global location parameters object
        mLocationRequest = LocationRequest.create();

        // Set the priority
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        // Set the update intervals
        mLocationRequest.setInterval(10000);
        // Both values are milliseconds: setInterval above asks for 10 s, and this line sets the
        // fastest interval to 30 s.
        mLocationRequest.setFastestInterval(30000);

        markerColour = ZentedorApplication.getPinColourPreference();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_map, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        /**
        /* Map Fragment */
        FragmentManager fm = getChildFragmentManager();
        // commit is asynchronous, so the child map may not be attached yet when this method
        // returns and getMap can still give null.
        mMapFragment = new CustomSupportMapFragment();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.mapContainer, mMapFragment);
        transaction.commit();

        meetUpView = view.findViewById(R.id.meetUp);
        meetUpTimeTextView = (TextView) view.findViewById(R.id.meetUpTime);
        meetUpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.notMeetUp();
            }
        });

        /**
        /* Button */
        imHereButton = (Button) view.findViewById(R.id.imHere);
        // Same steps as the mode 0 handler set in onModeChanged: switch to mode 1, hand the camera
        // centre to the activity as the chosen position and move the pager to page index 2.
        imHereButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.setMode(1);
                activity.setMyLatLng(getMap().getCameraPosition().target);
                activity.getViewPage().setCurrentItem(2);
            }
        });

        /**
        /* MarkerImage */
        markerImage = (ImageView) view.findViewById(R.id.markerImage);
        markerLetter = (TextView) view.findViewById(R.id.markerLetter);

        // getMarkerResourceId returns -1 for an index outside 0 to 7, so the stored preference
        // must stay within that range.
        markerImage.setImageResource(Pin.getMarkerResourceId(markerColour));
        markerImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cycles the colour index. With COUNT 8, index 7 becomes (7 + 1) % 8 = 0, so
                // values stay within 0 to 7.
                markerColour = (markerColour + 1) % Pin.Colour.COUNT;
                ZentedorApplication.setPinColourPreference(markerColour);
                markerImage.setImageResource(Pin.getMarkerResourceId(markerColour));
            }
        });

        String username = ZentedorApplication.getUsername();
        // Shows the uppercased first letter, e.g. "bob" gives "B"; a null or empty username leaves
        // the letter as laid out.
        if (username != null && !username.isEmpty())
            markerLetter.setText(""+Character.toUpperCase(username.charAt(0)));
    }

    /**
     * Returns null before onViewCreated has created the child fragment, or while that fragment has
     * no map yet.
     */
    public GoogleMap getMap() {
        return (mMapFragment != null ? mMapFragment.getMap() : null);
    }

    /**
     * Mode 1 stops location updates and hides both the button and the banner; modes 0 and 2 start
     * updates again, show the button and install a new click handler; any other value changes
     * nothing.
     */
    @Override
    public void onModeChanged(int mode) {
        if (mode == 1) {
            cancelLocateMe();
            imHereButton.setVisibility(View.GONE);
            meetUpView.setVisibility(View.GONE);
            return;
        }

        if (mode == 0) {
            locateMe();

            this.imHereButton.setVisibility(View.VISIBLE);

            if (activity.isMeetUp()) {
                imHereButton.setText(R.string.meet_me_there);
                this.meetUpView.setVisibility(View.VISIBLE);
            } else {
                imHereButton.setText(R.string.im_here);
                this.meetUpView.setVisibility(View.GONE);
            }

            imHereButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.setMode(1);
                    activity.setMyLatLng(getMap().getCameraPosition().target);
                    activity.getViewPage().setCurrentItem(2);
                }
            });
        }

        if (mode == 2) {
            locateMe();

            this.imHereButton.setVisibility(View.VISIBLE);

            if (activity.isMeetUp()) {
                // Mode 2 labels include the username of the sender of the activity's reply-to pin,
                // so that pin and its sender must be set before this mode is entered.
                imHereButton.setText(activity.getResources().getString(R.string.reply_to_meet_up_there, activity.getReplyToPin().sender.getValue().username.getValue()));
                this.meetUpView.setVisibility(View.VISIBLE);
            } else {
                imHereButton.setText(activity.getResources().getString(R.string.reply_to_im_here, activity.getReplyToPin().sender.getValue().username.getValue()));
                this.meetUpView.setVisibility(View.GONE);
            }

            imHereButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The button is disabled and the activity told a reply is sending before the
                    // call; both are undone in the result callback or in the NotConnectedException
                    // branch, so a second tap cannot send twice meanwhile.
                    imHereButton.setEnabled(false);
                    activity.sendingReply(true);

                    try {
                        ArrayList<String> recipients = new ArrayList<String>();
                        recipients.add(activity.getReplyToPin().sender.getValue().id.getValue());
                        Pin.callImHerePin(recipients, getMap().getCameraPosition().target, Calendar.getInstance(), new DDPListener() {
                            @Override
                            public void onResult(final Map<String, Object> resultFields) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A server error map carries its message under "reason";
                                        // either way the fragment returns to mode 0 and re-enables
                                        // the button.
                                        if (resultFields.containsKey("error"))
                                            DefaultActivity.showToast((String) ((Map) resultFields.get("error")).get("reason"), Toast.LENGTH_SHORT);
                                        else
                                            DefaultActivity.showToast(activity.getResources().getString(R.string.location_shared_successfully, activity.getReplyToPin().sender.getValue().username.getValue()), Toast.LENGTH_LONG);

                                        activity.setMode(0);
                                        imHereButton.setEnabled(true);
                                        activity.sendingReply(false);
                                    }
                                });
                            }
                        });
                    } catch (NotConnectedException e) {
                        imHereButton.setEnabled(true);
                        activity.sendingReply(false);
                        DefaultActivity.showToast(R.string.not_connected, Toast.LENGTH_SHORT);
                    }
                }
            });
        }
    }

    /**
     * Called when the activity's pin becomes a meet-up; in mode 2 the label names the reply-to
     * sender, otherwise it is the meet-me-there text.
     */
    @Override
    public void whenBecomesMeetUp() {
        if (activity.getMode() == 2) {
            imHereButton.setText(activity.getResources().getString(R.string.reply_to_meet_up_there, activity.getReplyToPin().sender.getValue().username.getValue()));
        } else {
            imHereButton.setText(R.string.meet_me_there);
        }

        if (activity.getMode() == 1) {
            meetUpView.setVisibility(View.GONE);
        } else {
            meetUpView.setVisibility(View.VISIBLE);
        }

        PrettyTime p = new PrettyTime();
        // PrettyTime gives an approximate duration from now to the activity's here-at time, which
        // is prefixed with "in ".
        meetUpTimeTextView.setText("in " + p.formatApproximateDuration(activity.getHereAt().getTime()));
    }

    @Override
    public void whenNotMeetUp() {
        if (activity.getMode() == 2) {
            imHereButton.setText(activity.getResources().getString(R.string.reply_to_im_here, activity.getReplyToPin().sender.getValue().username.getValue()));
        } else {
            imHereButton.setText(R.string.im_here);
        }

        meetUpView.setVisibility(View.GONE);
        // Clears the activity's flag after resetting the label and hiding the banner.
        activity.setIsMeetUp(false);
    }

    /**
     * Updates are requested before the last location is read; when that location is non-null,
     * onLocationChanged centres the camera and removes those updates again, so they keep running
     * only when no last location exists.
     */
    @Override
    public void onConnected(Bundle bundle) {
        locateMe();
        lastLocation = mLocationClient.getLastLocation();
        onLocationChanged(lastLocation);
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location != null)
            activity.setMyLocation(location);

        if (getMap() == null) return;

        if (location == null) return;

        getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 16f));
        // One fix is enough: updates stop after the first camera move, and locateMe must be called
        // again to re-centre.
        cancelLocateMe();
    }

    @Override
    public void onDisconnected() {
    }

    /**
     * Does nothing while disconnected, so the activity's locating flag is set only when updates
     * were really requested.
     */
    public void locateMe() {
        if (mLocationClient.isConnected()) {
            mLocationClient.requestLocationUpdates(mLocationRequest, this);
            activity.locating(true);
        }
    }

    public void cancelLocateMe() {
        if (mLocationClient.isConnected()) {
            mLocationClient.removeLocationUpdates(this);
            activity.locating(false);
        }
    }

    /*
     * Called by Location Services if the attempt to Location Services fails.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    @Override
    public void onSubscriptionUpdate(String changeType, String subscriptionName, String docId) {

    }

    @Override
    public void onLogin() {
        if (isResume) return;
        // The username is looked up from DDPState for the logged-in user id; if it is null or
        // empty, isResume stays false and the next login tries again.
        String username = DDPState.getInstance().getUsername(DDPState.getInstance().getUserId());

        if (username != null && !username.isEmpty()) {
            markerLetter.setText("" + Character.toUpperCase(username.charAt(0)));
            isResume = true;
        }
    }

    @Override
    public void onLogout() {

    }

    @Override
    public void onDDPConnect(DDPStateSingleton ddp) {

    }

    @Override
    public void onError(String title, String msg) {

    }
}
