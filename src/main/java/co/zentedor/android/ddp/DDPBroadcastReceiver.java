/*
 * Turns DDP broadcasts into calls on the DDPReceiver methods. The static deliver does the routing
 * for any DDPReceiver, so a subclass can forward one broadcast to other receivers. Each instance
 * receives through LocalBroadcastManager from construction until it is unregistered.
 */
package co.zentedor.android.ddp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import co.zentedor.android.ZentedorApplication;

/**
 * Registers itself with LocalBroadcastManager when constructed and hands each DDP broadcast to the
 * matching DDPReceiver method, which does nothing unless overridden. A receiver made while the user
 * is already logged in gets onLogin too. Unregister it through LocalBroadcastManager.
 */
public class DDPBroadcastReceiver extends BroadcastReceiver implements DDPReceiver {

    public DDPBroadcastReceiver() {
        // Registration goes through the application context and lasts until unregisterReceiver is
        // called for this instance.
        LocalBroadcastManager.getInstance(ZentedorApplication.context())
                .registerReceiver(this, new IntentFilter(DDPStateSingleton.MESSAGE_INTENT));
        // onLogin is posted to the main looper, so it runs after the whole constructor chain has
        // finished and a subclass's fields are already set.
        if (DDPState.getInstance().isLoggedIn()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    onLogin();
                }
            });
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        deliver(intent, this);
    }

    /**
     * Hands one DDP broadcast to the receiver's matching method.
     */
    public static void deliver(Intent intent, DDPReceiver receiver) {
        // A missing or unknown type matches no branch, and nothing is called.
        String type = intent.getStringExtra(DDPStateSingleton.EXTRA_TYPE);
        if (DDPStateSingleton.TYPE_CONNECT.equals(type)) {
            // A connect passes the shared DDPState, not anything taken from the intent.
            receiver.onDDPConnect(DDPState.getInstance());
        } else if (DDPStateSingleton.TYPE_LOGIN.equals(type)) {
            receiver.onLogin();
        } else if (DDPStateSingleton.TYPE_LOGOUT.equals(type)) {
            receiver.onLogout();
        } else if (DDPStateSingleton.TYPE_ERROR.equals(type)) {
            receiver.onError(intent.getStringExtra(DDPStateSingleton.EXTRA_TITLE), intent.getStringExtra(DDPStateSingleton.EXTRA_MSG));
        } else if (DDPStateSingleton.TYPE_SUBSCRIPTION.equals(type)) {
            receiver.onSubscriptionUpdate(intent.getStringExtra(DDPStateSingleton.EXTRA_CHANGE_TYPE),
                    intent.getStringExtra(DDPStateSingleton.EXTRA_COLLECTION),
                    intent.getStringExtra(DDPStateSingleton.EXTRA_DOC_ID));
        }
    }

    /**
     * Empty defaults, so subclasses override only the events they need.
     */
    @Override
    public void onSubscriptionUpdate(String changeType, String collectionName, String docId) {
    }

    @Override
    public void onError(String title, String msg) {
    }

    @Override
    public void onDDPConnect(DDPStateSingleton ddp) {
    }

    @Override
    public void onLogin() {
    }

    @Override
    public void onLogout() {
    }
}
