/*
 * Turns incoming GCM data messages into system notifications for pin events. onHandleIntent runs
 * on the IntentService worker thread, takes the next id from a shared static counter, and, for
 * messages whose _collection is pins, routes by the numeric _type (and for meet-me-there by
 * whether is_going is present) to one of four builders. Each builder reads usernames, _id and time
 * fields from the message extras, builds a tap target and posts the notification under that id,
 * which also serves as the PendingIntent request code. The invite notification adds accept and
 * turn-down actions that hand the pin _id and the notification id to two separate services.
 */
package co.zentedor.android;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import co.zentedor.android.activity.MainActivity;
import co.zentedor.android.activity.PinActivity;
import co.zentedor.android.model.Pin;
import co.zentedor.android.service.AcceptMeetupIntentService;
import co.zentedor.android.service.TurnDownMeetupIntentService;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.Calendar;
import java.util.concurrent.atomic.AtomicInteger;

import org.ocpsoft.prettytime.PrettyTime;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code GcmBroadcastReceiver} (a {@code WakefulBroadcastReceiver}) holds a
 * partial wake lock for this service while the service does its work. When the
 * service is finished, it calls {@code completeWakefulIntent()} to release the
 * wake lock.
 */
public class GcmIntentService extends IntentService {
	public static final int NOTIFICATION_ID = 1;
    NotificationCompat.Builder builder;

    /**
     * Shared by every message in the process and handed out by getAndDecrement, so ids run 0, -1,
     * -2 and so on and don't repeat until the process restarts and the counter is set back to 0.
     */
    static final AtomicInteger notificationID = new AtomicInteger(0);
	/**
	 * Fetched again at the start of every send method, so no method relies on another having set
	 * it first.
	 */
	private NotificationManager mNotificationManager;
	
	/**
	 * Message keys for the two usernames; the where-are-you handler also copies them under the
	 * same keys into the MainActivity intent.
	 */
	public static final String EXTRA_SENDER_USERNAME = "sender_username";
	public static final String EXTRA_RECIPIENT_USERNAME = "recipient_username";
	/**
	 * Key under which both of the invite's action intents carry the id of the notification they
	 * belong to.
	 */
	public static final String EXTRA_NOTIFICATION_ID = "notification_id";
	/**
	 * Message key naming the source collection; only the value pins is routed on to a
	 * notification.
	 */
	public static final String FIELD_COLLECTION = "_collection";

	/**
	 * The name given to super names the IntentService worker thread.
	 */
	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			/*
			 * Filter messages based on message type. Since it is likely that
			 * GCM will be extended in the future with new message types, just
			 * ignore any message types you're not interested in, or that you
			 * don't recognize. For example, if you had requested a Receipt
			 * notification for this upstream message, you could receive a
			 * message_type of <code>gcm.GoogleCloudMessaging.
			 * MESSAGE_TYPE_SEND_EVENT</code> indicating that Google has
			 * received the message. If Google were to extend Send Receipt to
			 * have a message_type for device group acknowledgement, you would
			 * filter those types as well.
			 */

			if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				// Taken before the collection and type checks, so every data message uses up an id
				// even when it posts nothing.
				int notificationID = GcmIntentService.notificationID.getAndDecrement();
				if (isPinNotification(extras)) {
					// _type arrives as a string and is parsed to match the Pin.Type constants; a
					// type with no case posts no notification, and the wake lock is still released
					// after the switch.
					switch(Integer.parseInt(extras.getString("_type"))) {
					case Pin.Type.MEET_ME_THERE:
						// A meet-me-there message carrying is_going is a reply to an invite; one
						// without it is a new invite.
						if (extras.containsKey("is_going")) {
							sendMeetupResponseNotification(notificationID, extras);
						} else {
							sendMeetupNotification(notificationID, extras);
						}
						break;
					case Pin.Type.WHERE_ARE_YOU:
						sendWhereAreYouNotification(notificationID, extras);
						break;
					case Pin.Type.IM_HERE:
						sendImHereNotification(notificationID, extras);
						break;
					}
				}

			}
		}

		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}
	
	/**
	 * equalsIgnoreCase lets PINS or Pins pass as well as pins.
	 */
	public static boolean isPinNotification(Bundle extras) {
		return extras.getString(FIELD_COLLECTION).equalsIgnoreCase("pins");
	}
	
	private void sendImHereNotification(int notificationID, Bundle extras) {
		Resources resources = ZentedorApplication.resources();
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = PinActivity.newIntentFromBundle(ZentedorApplication.context(), extras, true);

        // Each notification's PendingIntents use its id as request code, so intents that match
        // except for extras keep their own extras.
        PendingIntent contentIntent = PendingIntent.getActivity(this, notificationID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder =
        	        new NotificationCompat.Builder(this)
        				.setAutoCancel(true)
        				.setTicker(resources.getString(R.string.notification_im_here_ticker, extras.getString(EXTRA_SENDER_USERNAME)))
        				.setSmallIcon(R.drawable.ic_im_here)
        				.setContentTitle(resources.getString(R.string.user_is_there, extras.getString(EXTRA_SENDER_USERNAME)))
        				.setContentText(resources.getString(R.string.notification_im_here_ticker, extras.getString(EXTRA_SENDER_USERNAME)));
        
        
        mBuilder.setContentIntent(contentIntent);
        
        // Each message gets a fresh id, so a new notification sits beside older ones instead of
        // replacing them.
        mNotificationManager.notify(notificationID, mBuilder.build());
	}
	
	private void sendMeetupResponseNotification(int notificationID, Bundle extras) {
		Resources resources = ZentedorApplication.resources();
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);
        
        int icon;
        String ticker;
        String contentTitle;
        
        
        // Boolean.valueOf gives true only for the string true in any letter case; any other value,
        // or a missing one, takes the turned-down branch.
        if (Boolean.valueOf(extras.getString("is_going"))) {
        	icon = R.drawable.ic_meetup_accepted;
        	Calendar hereAt = Calendar.getInstance();
        	PrettyTime prettyTime = new PrettyTime();
        	// here_at is read as epoch milliseconds; PrettyTime phrases the gap between that
        	// moment and now, so a time about ten minutes ahead comes out roughly as ten minutes.
        	hereAt.setTimeInMillis(Long.valueOf(extras.getString("here_at")));
        	ticker = resources.getString(R.string.notification_meetup_accepted_ticker, extras.getString(EXTRA_RECIPIENT_USERNAME), prettyTime.formatApproximateDuration(hereAt.getTime()));
        	contentTitle = resources.getString(R.string.meetup_accepted);
        } else {
        	icon = R.drawable.ic_meetup_turned_down;
        	ticker = resources.getString(R.string.notification_meetup_turned_down_ticker, extras.getString(EXTRA_RECIPIENT_USERNAME));
        	contentTitle = resources.getString(R.string.meetup_turned_down);
        }

        Intent intent = PinActivity.newIntentFromBundle(ZentedorApplication.context(), extras, false);

        // Same request-code scheme as the other handlers: notificationID keeps this PendingIntent
        // apart from earlier ones, and FLAG_UPDATE_CURRENT writes the new extras into any match.
        PendingIntent contentIntent = PendingIntent.getActivity(this, notificationID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder =
        	        new NotificationCompat.Builder(this)
        				.setAutoCancel(true)
        				.setTicker(ticker)
        				.setSmallIcon(icon)
        				.setContentTitle(contentTitle)
        	        	.setStyle(new NotificationCompat.BigTextStyle().bigText(ticker))
        				.setContentText(ticker);
        
        
        mBuilder.setContentIntent(contentIntent);
        
        mNotificationManager.notify(notificationID, mBuilder.build());
	}

    private void sendMeetupNotification(int notificationID, Bundle extras) {
    	Resources resources = ZentedorApplication.resources();
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = PinActivity.newIntentFromBundle(ZentedorApplication.context(), extras, true);

        PendingIntent contentIntent = PendingIntent.getActivity(this, notificationID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        Calendar hereAt = Calendar.getInstance();
        PrettyTime prettyTime = new PrettyTime();
        // Same epoch-millisecond parse as in the reply handler; the phrase goes into the invite
        // ticker after the sender's name.
        hereAt.setTimeInMillis(Long.valueOf(extras.getString("here_at")));
        
        String ticker = resources.getString(R.string.notification_meetup_ticker, extras.getString(EXTRA_SENDER_USERNAME), prettyTime.formatApproximateDuration(hereAt.getTime()));
        
        // One bundle feeds both action intents: _id says which meetup is being answered and
        // EXTRA_NOTIFICATION_ID which notification the answer came from.
        Bundle actionExtras = new Bundle();
		actionExtras.putString("_id", extras.getString("_id"));
        actionExtras.putInt(EXTRA_NOTIFICATION_ID, notificationID);
		
        // Both actions reuse notificationID as request code, yet they still get separate
        // PendingIntents because their intents name different service classes.
        Intent intentAccept = new Intent(this, AcceptMeetupIntentService.class);
		intentAccept.putExtras(actionExtras);

        Intent intentTurnDown = new Intent(this, TurnDownMeetupIntentService.class);
		intentTurnDown.putExtras(actionExtras);

        NotificationCompat.Builder mBuilder =
        	        new NotificationCompat.Builder(this)
        				.setAutoCancel(true)
        				.setTicker(ticker)
        				.setSmallIcon(R.drawable.ic_meetup_invite)
        				.setContentTitle(resources.getString(R.string.meetup_request))
        	        	.setStyle(new NotificationCompat.BigTextStyle().bigText(ticker))
        				.setContentText(ticker)
        				.addAction(R.drawable.ic_thumb_up, getResources().getString(R.string.see_you_there),
        						PendingIntent.getService(this, notificationID, intentAccept, PendingIntent.FLAG_UPDATE_CURRENT))
        				.addAction(R.drawable.ic_sad, getResources().getString(R.string.cant_go),
        						PendingIntent.getService(this, notificationID, intentTurnDown, PendingIntent.FLAG_UPDATE_CURRENT));
        
        
        mBuilder.setContentIntent(contentIntent);
       
        Log.v("notificationid", String.valueOf(notificationID));
        mNotificationManager.notify(notificationID, mBuilder.build());
    }
    
    private void sendWhereAreYouNotification(int notificationID, Bundle extras) {
    	Resources resources = ZentedorApplication.resources();
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);
        
        // Unlike the other handlers, this opens MainActivity and copies only four fields from the
        // message instead of passing the whole bundle.
        Intent intent = new Intent(ZentedorApplication.context(), MainActivity.class);
		intent.putExtra(EXTRA_SENDER_USERNAME, extras.getString(EXTRA_SENDER_USERNAME));
		intent.putExtra(EXTRA_RECIPIENT_USERNAME, extras.getString(EXTRA_RECIPIENT_USERNAME));
		intent.putExtra("_id", extras.getString("_id"));
		intent.putExtra("sender_id", extras.getString("sender_id"));
		// CLEAR_TOP with SINGLE_TOP reuses a MainActivity already in the task, closing the
		// activities above it and handing it this intent, rather than stacking a second copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent contentIntent = PendingIntent.getActivity(this, notificationID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder =
        	        new NotificationCompat.Builder(this)
        				.setAutoCancel(true)
        				.setTicker(resources.getString(R.string.notification_where_are_you_ticker, extras.getString(EXTRA_SENDER_USERNAME)))
        				.setSmallIcon(R.drawable.ic_where_are_you)
        				.setContentTitle(resources.getString(R.string.where_are_you))
        				.setContentText(resources.getString(R.string.notification_where_are_you_ticker, extras.getString(EXTRA_SENDER_USERNAME)));
        
        
        mBuilder.setContentIntent(contentIntent);
        
        mNotificationManager.notify(notificationID, mBuilder.build());
       
    }
}
