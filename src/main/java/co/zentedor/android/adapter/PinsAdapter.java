/*
 * Shows pins fetched page by page through Pin.callMyInbox, on top of the paginated adapter that
 * keeps a window of pages in memory. buildConfig fixes the page size, window and prefetch distance
 * and supplies the loader. The base class calls that loader off the UI thread and merges its
 * result into the window. getView asks getItem for each row, which may start loading an adjacent
 * page. It then resets the recycled row and fills it according to whether the current user
 * received the pin, the pin's type and its reply status.
 */
package co.zentedor.android.adapter;

import android.app.Activity;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import co.zentedor.android.NotConnectedException;
import co.zentedor.android.R;
import co.zentedor.android.activity.DefaultActivity;
import co.zentedor.android.activity.MainActivity;
import co.zentedor.android.ddp.DDPListener;
import co.zentedor.android.model.Pin;
import co.zentedor.android.model.User;

import java.util.Map;

import org.ocpsoft.prettytime.PrettyTime;

public class PinsAdapter extends PaginatedListAdapter<Pin> {
    
    /**
     * Formats timestamps as relative times and meetup times as approximate durations; one instance
     * serves every row.
     */
    PrettyTime prettyTime;

    public static final int BEARING_ICON_RESOURCE_ID = R.string.icon_arrow_up;
    /**
     * Same activity as the base class field, kept with its MainActivity type; getView uses it to
     * inflate rows and read resources.
     */
    MainActivity activity;

    public PinsAdapter(Class<Pin> klass, MainActivity activity) {
        // Passing false means nothing is fetched here, so getCount stays 0 until refresh, search
        // or loadPage starts the first load.
        super(klass, activity, buildConfig(activity), false);
        this.activity = activity;
        prettyTime = new PrettyTime();
    }

    /**
     * With 25 items per page and 4 pages in memory, the window holds at most 100 pins. A forward
     * load starts once a requested position comes within 10 of the window's last index, e.g.
     * position 89 when the window ends at 99.
     */
    private static Config<Pin> buildConfig(final Activity activity) {
        Config<Pin> config = new Config<>();
        config.setBulkSize(25);
        config.setPagesInMemory(4);
        config.setItemsBeforeLoading(10);

        config.setPageLoader(new PageLoader<Pin>() {
            @Override
            public void loadPage(int page, int bulkSize, final DDPListener ddpListener) {
                // The base adapter calls this from its AsyncTask's doInBackground, so a connection
                // failure must switch to the UI thread to show the toast; in that case ddpListener
                // is not called.
                try {
                    // The result map is passed on unchanged to the base adapter's listener, which
                    // reads its result list and merges it into the window.
                    Pin.callMyInbox(page, bulkSize, new DDPListener() {
                        @Override
                        public void onResult(Map<String, Object> resultFields) { ddpListener.onResult(resultFields); }
                    });
                } catch (NotConnectedException e) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DefaultActivity.showToast(R.string.not_connected, Toast.LENGTH_SHORT);
                        }
                    });
                }
            }
        });

        return config;
    }

    @Override
    protected void onPreLoadPage() {
    }

    /**
     * Every row reports id 0 whatever its position.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Besides returning the pin at this overall position, getItem may start loading the next
        // or previous page when the position nears either edge of the window.
        Pin pin = getItem(position);

        User sender = pin.sender.getValue();
        User recipient = pin.recipient.getValue();

        ViewHolder viewHolder;

        // Child views are looked up only when a row is inflated; recycled rows get them back from
        // the ViewHolder stored as the view's tag.
        if(convertView == null) {
            viewHolder = new ViewHolder();
            convertView = activity.getLayoutInflater().inflate(R.layout.item_pin, null);
            viewHolder.username = (TextView) convertView.findViewById(R.id.username);
            viewHolder.action = (Button) convertView.findViewById(R.id.action);
            viewHolder.status = (TextView) convertView.findViewById(R.id.status);
            viewHolder.subStatus = (TextView) convertView.findViewById(R.id.subStatus);
            viewHolder.caption = (TextView) convertView.findViewById(R.id.caption);
            viewHolder.updatedAt = (TextView) convertView.findViewById(R.id.updatedAt);
            viewHolder.distance = (TextView) convertView.findViewById(R.id.distance);
            viewHolder.statusBlock = convertView.findViewById(R.id.statusBlock);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // A recycled row keeps whatever the previous pin set. Caption, distance, subStatus,
        // rotation, status text and status tag are reset here, because the branches below set only
        // what applies to this pin.
        viewHolder.caption.setText("");
        viewHolder.distance.setVisibility(View.GONE);
        viewHolder.subStatus.setVisibility(View.GONE);
        viewHolder.status.setRotation(0f);
        viewHolder.status.setText("");
        viewHolder.status.setTag(null);

        int colour;

        /**
         * Marker colour
         */
        if (pin.colour.exists()) {
            colour = Pin.getMarkerResourceColour(pin.colour.getValue());
        } else {
            colour = activity.getResources().getColor(R.color.secondary_dark);
        }

        // One colour tints both the status block background and the subStatus text, taken from the
        // pin's colour or else the secondary dark colour.
        viewHolder.statusBlock.setBackgroundColor(colour);
        viewHolder.subStatus.setTextColor(colour);

        /**
         * Updated at
         */
        if(pin.updatedAt.exists()) {
            viewHolder.updatedAt.setVisibility(View.VISIBLE);
            viewHolder.updatedAt.setText(prettyTime.format(pin.updatedAt.getValue()));
        } else if(pin.createdAt.exists()) {
            viewHolder.updatedAt.setVisibility(View.VISIBLE);
            viewHolder.updatedAt.setText(prettyTime.format(pin.createdAt.getValue()));
        } else {
            // With neither an update nor a creation time the timestamp is hidden; it is set on
            // every bind since a recycled row may have it visible.
            viewHolder.updatedAt.setVisibility(View.GONE);
        }

        // When the current user received the pin, the row names the sender; otherwise it names the
        // recipient.
        if(pin.isRecipient()) {
            viewHolder.username.setText(sender.username.getValue());

            if(pin.isImHereType()) {
                viewHolder.caption.setText(R.string.pin_caption_shared_location);
                viewHolder.status.setText(R.string.icon_arrow_up);
                viewHolder.distance.setVisibility(View.VISIBLE);

                // The sender's coordinates go into the status view's tag as a Location; rows with
                // no position keep the null tag from the reset above.
                Location location = new Location("");
                location.setLatitude(pin.senderLatLng.getValue().latitude);
                location.setLongitude(pin.senderLatLng.getValue().longitude);

                viewHolder.status.setTag(location);
            } else if(pin.isWhereAreYouType()) {
                // Status values below REPLIED count as unanswered and show the question icon; any
                // other value shows the received-location caption.
                if(pin.status.getValue() < Pin.Status.REPLIED) {
                    viewHolder.caption.setText(R.string.pin_caption_asked_where_you_are);
                    viewHolder.status.setText(R.string.icon_question);
                } else {
                    viewHolder.status.setText(R.string.icon_ok);
                    viewHolder.caption.setText(R.string.pin_caption_received_location);
                }
            } else if(pin.isMeetup()) {
                if(pin.status.getValue() < Pin.Status.REPLIED) {
                    viewHolder.caption.setText(activity.getResources().getString(R.string.pin_caption_asked_meetup, prettyTime.formatApproximateDuration(pin.senderHereAt.getValue().getTime())));
                    viewHolder.subStatus.setText(R.string.icon_question);
                } else {

                    // Once replied, recipientIsGoing picks between the confirmed caption with the
                    // approximate meeting time and the cancelled caption.
                    if(pin.recipientIsGoing.getValue()) {
                        viewHolder.subStatus.setText(R.string.icon_ok);

                        viewHolder.caption.setText(activity.getResources().getString(R.string.pin_caption_meetup_is_on, prettyTime.formatApproximateDuration(pin.senderHereAt.getValue().getTime())));
                    } else {
                        viewHolder.subStatus.setText(R.string.icon_remove);

                        viewHolder.caption.setText(R.string.pin_caption_meetup_cancelled);
                    }
                }
                viewHolder.subStatus.setVisibility(View.VISIBLE);

            }
        } else {
            viewHolder.username.setText(recipient.username.getValue());

            if(pin.isImHereType()) {
                // An unanswered sent location shows the received caption with the ok icon; after a
                // reply, the recipient's returned position is shown if there is one.
                if(pin.status.getValue() < Pin.Status.REPLIED) {
                    viewHolder.caption.setText(R.string.pin_caption_received_location);
                    viewHolder.status.setText(R.string.icon_ok);
                } else {
                    // With no recipient position, the row keeps the reset defaults: empty caption,
                    // no status icon and hidden distance.
                    if(pin.recipientLatLng.exists()) {
                        viewHolder.caption.setText(R.string.pin_caption_sent_back_location);
                        viewHolder.status.setText(R.string.icon_arrow_up);
                        viewHolder.distance.setVisibility(View.VISIBLE);

                        Location location = new Location("");
                        location.setLatitude(pin.recipientLatLng.getValue().latitude);
                        location.setLongitude(pin.recipientLatLng.getValue().longitude);

                        viewHolder.status.setTag(location);
                    }
                }
            } else if(pin.isWhereAreYouType()) {
                if(pin.status.getValue() < Pin.Status.REPLIED) {
                    viewHolder.caption.setText(R.string.pin_caption_pending_response);
                    viewHolder.status.setText(R.string.icon_ellipsis_horizontal);
                } else if(pin.recipientLatLng.exists()) {
                    viewHolder.caption.setText(R.string.pin_caption_shared_location);
                    viewHolder.status.setText(R.string.icon_arrow_up);
                    viewHolder.distance.setVisibility(View.VISIBLE);

                    Location location = new Location("");
                    location.setLatitude(pin.recipientLatLng.getValue().latitude);
                    location.setLongitude(pin.recipientLatLng.getValue().longitude);

                    viewHolder.status.setTag(location);
                }
            } else if(pin.isMeetup()) {
                if(pin.status.getValue() < Pin.Status.REPLIED) {
                    viewHolder.caption.setText(R.string.pin_caption_pending_response);
                    viewHolder.subStatus.setText(R.string.icon_ellipsis_horizontal);
                } else {

                    if(pin.recipientIsGoing.getValue()) {
                        viewHolder.subStatus.setText(R.string.icon_ok);

                        viewHolder.caption.setText(activity.getResources().getString(R.string.pin_caption_meetup_is_on, prettyTime.formatApproximateDuration(pin.senderHereAt.getValue().getTime())));
                    } else {
                        viewHolder.subStatus.setText(R.string.icon_remove);

                        viewHolder.caption.setText(R.string.pin_caption_meetup_cancelled);
                    }
                }
                viewHolder.subStatus.setVisibility(View.VISIBLE);
            }
        }

        // Meetup rows replace any status text set above with the calendar icon, leaving their
        // reply state to subStatus.
        if(pin.isMeetup()) {
            viewHolder.status.setText(R.string.icon_calendar);
        }

        return convertView;
    }


    /**
     * Holds one row's child views so findViewById runs only once per inflated row; action is
     * looked up but not set in getView.
     */
    static class ViewHolder {
        TextView username;
        Button action;
        TextView status;
        TextView subStatus;
        TextView caption;
        TextView updatedAt;
        View statusBlock;
        TextView distance;
    }
}
