/*
 * Shows a paged, selectable list of users, fetching each page in the background through
 * User.findFriends when a search query is given and User.myFriends otherwise. Each row shows a
 * username and an icon button whose glyph reflects whether that user's id is in selectedUserIDs.
 * Tapping the row or the button toggles that id in the list, which is the only selection state the
 * adapter keeps.
 */
package co.zentedor.android.adapter;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import co.zentedor.android.R;
import co.zentedor.android.ddp.DDPListener;
import co.zentedor.android.model.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ContactsAdapter extends PaginatedListAdapter<User> {

  List<String> selectedUserIDs;

  public ContactsAdapter(Class<User> clazz, Activity activity, List<String> selectedUserIDs) {
    super(clazz, activity, buildConfig(), true);
    // A null argument becomes a fresh empty list. Otherwise the caller's own list object is
    // stored, so toggles made in onSelect are seen by the caller.
    this.selectedUserIDs = (selectedUserIDs == null ? new ArrayList<String>() : selectedUserIDs);
  }

  public static Config<User> buildConfig() {
    Config<User> userConfig = new Config<User>();
    userConfig.setBulkSize(50).setItemsBeforeLoading(10).setPagesInMemory(4);
    userConfig.setPageLoader(new PageLoaderWithQuery<User>() {
      @Override
      public void loadPage(final String query, final int page, final int bulkSize, final DDPListener ddpListener) {
        // The blocking User.findFriends call runs in doInBackground, off the main thread.
        // onPostExecute then hands the result map to ddpListener on the main thread.
        AsyncTask<Void, Void, Map<String, Object>> findFriends = new AsyncTask<Void, Void, Map<String, Object>>() {
          @Override
          protected Map<String, Object> doInBackground(Void... params) {
            return User.findFriends(query, page, bulkSize);
          }

          @Override
          protected void onPostExecute(final Map<String, Object> fields) {
            ddpListener.onResult(fields);
          }
        };
        findFriends.execute();
      }

      @Override
      public void loadPage(final int page, final int bulkSize, final DDPListener ddpListener) {
        // Without a query, the same threading pattern pages through User.myFriends instead.
        AsyncTask<Void, Void, Map<String, Object>> myFriends = new AsyncTask<Void, Void, Map<String, Object>>() {
          @Override
          protected Map<String, Object> doInBackground(Void... params) {
            return User.myFriends(page, bulkSize);
          }

          @Override
          protected void onPostExecute(final Map<String, Object> fields) {
            ddpListener.onResult(fields);
          }
        };
        myFriends.execute();
      }
    });
    return userConfig;
  }

  @Override
  protected void onPreLoadPage() {
    // Nothing
  }

  @Override
  public long getItemId(int position) {
    return 0;
  }

  static class ViewHolder {
    TextView username;
    Button select;
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    final User user = getItem(position);
    ViewHolder holder;
    // A row view is inflated only when no recycled view is offered. Its holder is cached in the
    // tag, so findViewById runs once per view.
    if (convertView == null) {
      holder = new ViewHolder();
      convertView = activity.getLayoutInflater().inflate(R.layout.item_row_contact, null);
      holder.username = (TextView) convertView.findViewById(R.id.username);
      holder.select = (Button) convertView.findViewById(R.id.select);
      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }
    holder.username.setText(user.username.getValue());
    // The icon is set on every bind because a recycled view may still show the previous user's
    // state.
    boolean selected = selectedUserIDs.contains(user.id.getValue());
    if (selected) {
      holder.select.setText(R.string.icon_ok_sign);
    } else {
      holder.select.setText(R.string.icon_circle_blank);
    }
    final ViewHolder h = holder;

    // Listeners are replaced on each bind, so a recycled view toggles the user it now displays.
    convertView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onSelect(user, h);
      }
    });
    holder.select.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onSelect(user, h);
      }
    });
    return convertView;
  }


  /**
   * This is a toggle. For example, if the id is absent, it is added and the icon becomes
   * icon_ok_sign; a second tap removes it and restores icon_circle_blank.
   */
  public void onSelect(User user, ViewHolder h) {
    if (!selectedUserIDs.contains(user.id.getValue())) {
      selectedUserIDs.add(user.id.getValue());
      h.select.setText(R.string.icon_ok_sign);
    } else {
      selectedUserIDs.remove(user.id.getValue());
      h.select.setText(R.string.icon_circle_blank);
    }
  }

}
