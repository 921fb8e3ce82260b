/*
 * Decides where an activity goes after the server connection comes up or a login completes. It is
 * not itself an Activity; it holds the Activity it was built with. onResume connects the DDP
 * client and builds a receiver. On connect, a null resume token leads to AuthActivity and any
 * token leads to MainActivity. On login, once Play Services is available, a missing stored push id
 * is fetched in the background and sent to the server before routing, while a stored id routes
 * straight to MainActivity. Each route finishes the held activity and starts the next one.
 */
package co.zentedor.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import co.zentedor.android.ZentedorApplication;
import co.zentedor.android.NotConnectedException;
import co.zentedor.android.ddp.DDPBroadcastReceiver;
import co.zentedor.android.ddp.DDPListener;
import co.zentedor.android.ddp.DDPState;
import co.zentedor.android.ddp.DDPStateSingleton;
import co.zentedor.android.model.User;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class CheckActivity {

    public static final String EXTRA_MESSAGE = "message";
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    SharedPreferences prefs;
    GoogleCloudMessaging gcm;
    DDPBroadcastReceiver mDDPReceiver;
    String SENDER_ID = "YOUR_GCM_SENDER_ID";
    /**
     * Push registration id. onLogin loads it from local storage, registerInBackground fills it
     * from GCM, and sendRegistrationIdToBackend sends and stores it.
     */
    String regid;
    AtomicInteger msgId = new AtomicInteger();
    Activity activity;

    public CheckActivity(Activity activity) {
        this.activity = activity;
    }

    public void onResume() {
        DDPState.getInstance().getDDPClient().connect();

        mDDPReceiver = new DDPBroadcastReceiver() {
            @Override
            public void onDDPConnect(final DDPStateSingleton ddp) {
                super.onDDPConnect(ddp);
                Log.v("onDDPConnect", "OK");
                if (ddp.getResumeToken() == null ) {
                    whenLoggedOut();
                } else {
                    whenLoggedIn();
                }
            }

            @Override
            public void onLogin() {
                super.onLogin();
                Log.v("onLogin", "OK");
                if (checkPlayServices()) {
                    gcm = GoogleCloudMessaging.getInstance(ZentedorApplication.context());
                    regid = ZentedorApplication.getRegistrationId(ZentedorApplication.context());

                    if (regid.isEmpty()) {
                        registerInBackground();
                    } else {
                        whenLoggedIn();
                    }
                }
            }

            // Errors are ignored here, and no routing happens.
            @Override
            public void onError(final String title, final String msg) {
            }
        };

    }

    public void onPause() {
        if (mDDPReceiver != null) {
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(mDDPReceiver);
            mDDPReceiver = null;
        }
    }

    protected boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        // When Play Services is unavailable, a user-fixable problem shows the platform's
        // resolution dialog and any other problem closes the activity. Both cases return false, so
        // callers skip registration and routing.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, activity, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                activity.finish();
            }
            return false;
        }
        return true;
    }


    protected void registerInBackground() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Created here if no caller has set it yet.
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(activity);
                    }
                    // register blocks on the network, which is why it runs in doInBackground. An
                    // IOException leaves regid with whatever value it held before.
                    regid = gcm.register(SENDER_ID);
                } catch (IOException ex) {
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Runs on the main thread after doInBackground, whether or not register succeeded.
                sendRegistrationIdToBackend();
            }
        }.execute();
    }

    protected void sendRegistrationIdToBackend() {
        try {
            User.addGcmRegId(regid, new DDPListener() {
                @Override
                public void onResult(Map<String, Object> resultFields) {
                    // The id is stored locally only once onResult arrives, so the next login finds
                    // a non-empty id and skips registration.
                    ZentedorApplication.storeRegistrationId(activity, regid);
                    if (DDPState.getInstance().isLoggedIn()) {
                        whenLoggedIn();
                    } else {
                        whenLoggedOut();
                    }
                }
            });
        } catch (NotConnectedException e) {
            // When not connected, the exception is only printed and the activity is not routed
            // anywhere.
            e.printStackTrace();
        }
    }

    protected void whenLoggedIn() {
        Intent intent = new Intent(activity, MainActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("auth", true);
        intent.putExtras(bundle);
        activity.finish();
        activity.startActivity(intent);
    }

    protected void whenLoggedOut() {
        Intent intent = new Intent(activity, AuthActivity.class);
        activity.finish();
        activity.startActivity(intent);
        // Zero for both animation resources turns off the transition, so reopening AuthActivity
        // shows no animation.
        activity.overridePendingTransition(0, 0);
    }
}
