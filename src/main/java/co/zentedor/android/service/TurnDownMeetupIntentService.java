/*
 * Runs when the decline action on a meetup notification fires. It dismisses the notification named
 * by the extras and connects through DDPState when needed. It then sends the turn-down call for
 * the pin id in the "_id" extra. The empty listener ignores the server's answer, and only a
 * NotConnectedException is reported, as a toast.
 */
package co.zentedor.android.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import co.zentedor.android.GcmIntentService;
import co.zentedor.android.NotConnectedException;
import co.zentedor.android.R;
import co.zentedor.android.activity.DefaultActivity;
import co.zentedor.android.ddp.DDPListener;
import co.zentedor.android.ddp.DDPState;
import co.zentedor.android.model.Pin;
import co.zentedor.android.model.Record;

import java.util.Map;

public class TurnDownMeetupIntentService extends IntentService {
    public TurnDownMeetupIntentService() {
        super("TurnDownMeetupIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.v("notificationid", intent.getIntExtra(GcmIntentService.EXTRA_NOTIFICATION_ID, -1) + "");

        NotificationManager notificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
        // Falls back to id -1 when the intent carries no notification id.
        notificationManager.cancel(intent.getIntExtra(GcmIntentService.EXTRA_NOTIFICATION_ID, -1));

        // The connection attempt precedes the call because the call fails with
        // NotConnectedException without one.
        DDPState.getInstance().connectIfNeeded();

        try {
            Pin.callTurnDownMeetupInvite(intent.getStringExtra(Record.FIELD_ID), new DDPListener() {
                @Override
                public void onResult(Map<String, Object> fields) {

                }
            });
        } catch (NotConnectedException e) {
            // Shows the not-connected message through the activity helper, since an IntentService
            // cannot show UI itself.
            DefaultActivity.showToast(R.string.not_connected, Toast.LENGTH_SHORT);
        }
    }
}
