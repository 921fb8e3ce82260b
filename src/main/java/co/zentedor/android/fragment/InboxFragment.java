/*
 * Lists the user's pins page by page with pull to refresh and keeps the list in step with live
 * changes on the "pins" subscription. It also turns each visible row's arrow toward its pin using
 * the device's compass heading. onLogin loads the first page once, then subscribes to "inbox"
 * after a one-second delay whenever triggerSubscription is set. onResume sets that flag, and
 * onPause clears it and unsubscribes. Accelerometer and magnetometer readings are smoothed by
 * lowPass and combined into a heading on a worker thread, which the UI thread applies to the
 * visible rows along with each pin's distance. A tap opens a reply or the pin's own screen, and a
 * long press offers deletion.
 */
package co.zentedor.android.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import co.zentedor.android.ZentedorApplication;
import co.zentedor.android.NotConnectedException;
import co.zentedor.android.R;
import co.zentedor.android.activity.MainActivity;
import co.zentedor.android.activity.PinActivity;
import co.zentedor.android.adapter.PinsAdapter;
import co.zentedor.android.ddp.DDPBroadcastReceiver;
import co.zentedor.android.ddp.DDPListener;
import co.zentedor.android.ddp.DDPReceiver;
import co.zentedor.android.ddp.DDPState;
import co.zentedor.android.ddp.DDPStateSingleton;
import co.zentedor.android.model.Pin;

import java.util.List;
import java.util.Map;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class InboxFragment extends Fragment implements OnRefreshListener, SensorEventListener, DDPReceiver{

    PinsAdapter pinsAdapter;
    PullToRefreshLayout mPullToRefreshLayout;
    /**
     * Becomes true once onLogin has loaded the first page, so later logins on this instance don't
     * reload it.
     */
    boolean isResume;
    MainActivity activity;
    /**
     * When true, the next onLogin subscribes to "inbox". It starts true, is set again on resume,
     * and is cleared on pause or once a subscription is scheduled.
     */
    boolean triggerSubscription;
    ListView listView;
    DDPBroadcastReceiver mDDPReceiver;
    /**
     * Smoothed sensor readings, each null until the first event from its sensor arrives. After
     * that, lowPass updates them in place.
     */
    private float[] accel;
    private float[] geomagnetic;
    private Sensor magneticFieldSensor;
    private Sensor accelerometerSensor;
    private SensorManager sensorManager;
    View emptyInbox;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isResume = false;
        triggerSubscription = true;
        // Sensors are registered here and again in onResume. Either sensor may be absent on a
        // device, which is why onResume checks them for null.
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        magneticFieldSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sensorManager.registerListener(this, magneticFieldSensor, SensorManager.SENSOR_DELAY_NORMAL);
        sensorManager.registerListener(this, accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
        // activity stays null unless the host is a MainActivity. The adapter, item clicks, dialogs
        // and sensor updates all use it.
        if(getActivity() instanceof MainActivity) {
            activity = (MainActivity) getActivity();
        }
        pinsAdapter = new PinsAdapter(Pin.class, activity){
            @Override
            protected void onPostLoadPage(List<Pin> newlyAddedItems) {
                super.onPostLoadPage(newlyAddedItems);
                mPullToRefreshLayout.setRefreshing(false);
            }

            @Override
            public int getCount(){
                final int count =  super.getCount();
                if(!isRefreshing) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (count > 0) {
                                emptyInbox.setVisibility(View.GONE);
                            } else {
                                emptyInbox.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
                return count;
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_inbox, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        emptyInbox = view.findViewById(R.id.emptyInbox);
        mPullToRefreshLayout = (PullToRefreshLayout)view.findViewById(R.id.pullToRefresh);
        ActionBarPullToRefresh.from(getActivity())
                .listener(this)
                .theseChildrenArePullable(new int[]{ R.id.listView })
                .setup(mPullToRefreshLayout);

        listView = (ListView) view.findViewById(R.id.listView);
        listView.setAdapter(pinsAdapter);

        View footer = new View(getActivity());
        // 130 dp of blank space after the last row. applyDimension turns dp into pixels, so at
        // density 3.0 the spacer is 390 px.
        footer.setLayoutParams(new AbsListView.LayoutParams(0, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 130, ZentedorApplication.windowMetrics())));
        // The spacer is not a row: it can't be selected or clicked.
        listView.addFooterView(footer, null, false);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // There is no header view, so the clicked position is also the adapter index. The
                // footer was added as not selectable and is never passed here.
                Pin pin = pinsAdapter.getItem(position);
                // A where-are-you pin that has not reached REPLIED is answered rather than opened.
                // Only its recipient gets reply mode: the pin is stored, the host switches to mode
                // 2 and the pager moves to page 1. The sender's tap does nothing.
                if(pin.isWhereAreYouType() && pin.status.getValue() < Pin.Status.REPLIED) {
                    if (pin.isRecipient()) {
                        activity.setReplyToPin(pin);
                        activity.setMode(2);
                        activity.getViewPage().setCurrentItem(1);
                    }
                } else {
                    activity.startActivity(PinActivity.newIntent(activity, pin));
                }
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                // The pin is looked up by position only when Yes is pressed. The list itself is
                // not changed here; it only changes through onSubscriptionUpdate or a reload.
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                try {
                                    Pin pin = pinsAdapter.getItem(position);
                                    Pin.callRemove(pin.id.getValue(), new DDPListener() {
                                        @Override
                                        public void onResult(Map<String, Object> resultFields) {
                                            super.onResult(resultFields);
                                        }
                                    });
                                } catch (NotConnectedException e) {
                                    e.printStackTrace();
                                }
                                break;
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("Delete pin?").setPositiveButton("Yes", dialogClickListener)
                        .setNegativeButton("No", dialogClickListener).show();

                // Returning true consumes the long press, so no ordinary item click follows it.
                return true;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both sensors are registered again only if the device has them.
        if(sensorManager != null && magneticFieldSensor != null) {
            sensorManager.registerListener(this, magneticFieldSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }

        if(sensorManager != null && accelerometerSensor != null) {
            sensorManager.registerListener(this, accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }

        // Lets the next onLogin subscribe to "inbox" again after a pause cleared the flag.
        triggerSubscription = true;
    }

    @Override
    public void onPause() {
        // Pausing stops sensor updates, drops the "inbox" subscription and clears the flag so
        // nothing resubscribes until onResume.
        sensorManager.unregisterListener(this);
        DDPState.getInstance().getDDPClient().unsubscribe("inbox");
        triggerSubscription = false;
        super.onPause();
    }

    @Override
    public void onRefreshStarted(View view) {
        pinsAdapter.refresh();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Weight given to each new reading in lowPass. With a stored 10 and a new 20, the result is 10
     * + 0.4 × (20 − 10) = 14.
     */
    final static float ALPHA = 0.4F;
    /**
     * Buffers reused on every event to hold the rotation, inclination and orientation results.
     */
    float[] rotationMatrix = new float[9];
    float[] inclinationMatrix = new float[9];
    float[] orientation = new float[3];
    @Override
    public void onSensorChanged(final SensorEvent event) {
        synchronized (this) {
            // Without a known own location no bearing or distance can be computed, so sensor
            // events are ignored.
            if (activity.getMyLocation() != null) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                            // The event's values are copied before smoothing, because the platform
                            // may reuse that array for later events.
                            accel = lowPass(event.values.clone(), accel);
                        }

                        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                            geomagnetic = lowPass(event.values.clone(), geomagnetic);
                        }

                        // A heading needs both a gravity and a magnetic reading, so nothing
                        // happens until each sensor has reported once.
                        if (accel != null && geomagnetic != null) {
                            boolean success = SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, accel, geomagnetic);
                            // getRotationMatrix can fail for some readings, in which case no rows
                            // are updated for this event.
                            if (success) {
                                SensorManager.getOrientation(rotationMatrix, orientation);
                                // orientation[0] is the azimuth in radians, converted here to
                                // degrees in the range −180 to 180.
                                final float newHeading = (float) Math.toDegrees(orientation[0]);
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Location location;
                                        // Only the rows currently on screen exist as child views,
                                        // so only they are updated.
                                        int length = listView.getChildCount();
                                        for (int i = 0; i < length; i++) {
                                            View view = listView.getChildAt(i);
                                            if (view != null) {
                                                TextView icon = (TextView) view.findViewById(R.id.status);
                                                TextView distanceTextView = (TextView) view.findViewById(R.id.distance);
                                                // Only rows whose status icon shows the up arrow and
                                                // carries a Location tag point toward a pin.
                                                if (icon != null && icon.getText().equals(getResources().getString(R.string.icon_arrow_up)) && icon.getTag() != null) {
                                                    location = (Location) icon.getTag();
                                                    // The arrow is rotated by the bearing to the pin
                                                    // minus the heading. With a bearing of 90° and a
                                                    // heading of 30°, it turns 60° clockwise.
                                                    icon.setRotation(activity.getMyLocation().bearingTo(location) - newHeading);
                                                    float distance = activity.getMyLocation().distanceTo(location);
                                                    String unit = "m";
                                                    // Distances over 1000 m are shown in km and rounded.
                                                    // For example, 2500 m becomes 2.5 and shows as 3 km,
                                                    // while 999.6 m shows as 1000 m.
                                                    if (distance > 1000) {
                                                        unit = "km";
                                                        distance = distance / 1000;
                                                    }
                                                    distanceTextView.setText(
                                                            Html.fromHtml("<strong>" + Math.round(distance) + "</strong>" + unit));
                                                }
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    }
                }).start();

            }
        }
    }

    /**
     * Smooths input into output in place. On the first call output is null, so the raw input array
     * is returned and becomes the stored value.
     */
    protected float[] lowPass(float[] input, float[] output) {
        if ( output != null ) {
            for ( int i = 0; i<input.length; i++ ) {
                output[i] = output[i] + ALPHA * (input[i] - output[i]);
            }
            return output;
        }
        return input;
    }

    @Override
    public void onSubscriptionUpdate(final String changeType, final String subscriptionName, final String docId) {
        // Every change is handled on the UI thread, since the adapter and list are touched there.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only changes to the "pins" collection matter here. Other subscription names are
                // ignored.
                if (subscriptionName.equals("pins")) {
                    Pin pin = null;
                    Map<String, Object> document;
                    if (docId != null) {
                        // The document comes from the client's local copy. is_recipient is worked
                        // out by comparing the logged-in user ID with the pin's recipient_id.
                        document = DDPState.getInstance().getDocument("pins", docId);
                        if (document != null) {
                            document.put("is_recipient", DDPState.getInstance().getUserId().equals(document.get("recipient_id")));
                        }
                        // The pin is built even when no document was found, so a "removed" change
                        // can still match it.
                        pin = new Pin(docId, document);
                    }
                    if (pin != null) {
                        // "added" skips pins already in the list. "changed" replaces the pin in
                        // place or appends it if absent. "removed" drops it if present.
                        if (changeType.equals("added")) {
                            if (!pinsAdapter.hasItem(pin)) {
                                pinsAdapter.addItem(pin);
                                pinsAdapter.notifyDataSetChanged();
                            }
                        } else if (changeType.equals("changed")) {
                            int position = pinsAdapter.getItemPosition(pin);
                            if (position < 0) {
                                pinsAdapter.addItem(pin);
                                pinsAdapter.notifyDataSetChanged();
                            } else {
                                pinsAdapter.getItems().set(position, pin);
                                pinsAdapter.notifyDataSetChanged();
                            }
                        } else if (changeType.equals("removed")) {
                            if (pinsAdapter.hasItem(pin)) {
                                pinsAdapter.removeItem(pin);
                                pinsAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    pinsAdapter.notifyDataSetChanged();

                }
            }
        });
    }

    @Override
    public void onLogin() {
        // The first page is loaded only on the first login after creation.
        if(!isResume) {
            pinsAdapter.loadPage(1, true);
            isResume = true;
        }
        // The flag is cleared before the worker thread starts, so repeated logins don't schedule
        // more than one subscription. The subscription is made one second later off the UI thread.
        if(triggerSubscription) {
            triggerSubscription = false;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1000);
                        DDPState.getInstance().subscribe("inbox", new Object[0]);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    @Override
    public void onLogout() {

    }

    @Override
    public void onError(String title, String msg) {

    }

    @Override
    public void onDDPConnect(DDPStateSingleton ddp) {

    }


}
