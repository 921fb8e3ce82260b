package co.zentedor.android.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.Toast;

import co.zentedor.android.ZentedorApplication;
import co.zentedor.android.NotConnectedException;
import co.zentedor.android.R;
import co.zentedor.android.ddp.DDPListener;
import co.zentedor.android.ddp.DDPState;
import co.zentedor.android.model.User;

import java.util.List;
import java.util.Map;

/**
 * Account settings screen. It shows one pane from R.xml.pref_my_account on small screens or before
 * Honeycomb, and headers with MyAccountPreferenceFragment otherwise.
 */
public class SettingsActivity extends PreferenceActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // actionbar style
    requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    // fill the prefs with current value
    String username = DDPState.getInstance().getUsername(DDPState.getInstance().getUserId());
    // Seed the stored preferences from DDPState before the screen is inflated, so the inflated
    // preferences start with the current account values.
    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
    SharedPreferences.Editor editor = sharedPref.edit();
    editor.putString("username", username);
    String address = DDPState.getInstance().getUserEmail(DDPState.getInstance().getUserId());
    editor.putString("address", address);
    String displayName = DDPState.getInstance().getUserDisplayName(DDPState.getInstance().getUserId());
    editor.putString("display_name", displayName);
    // commit() writes synchronously, so the values are stored before the preference screen reads
    // them.
    editor.commit();
    // show the up action
    getActionBar().setDisplayHomeAsUpEnabled(true);
    // The window feature is requested above this call because it must be requested before any
    // content is added.
    super.onCreate(savedInstanceState);
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);

    // The simple screen is built here, after creation has finished, and not in onCreate.
    setupSimplePreferencesScreen();
  }

  /**
   * Shows the simplified settings UI if the device configuration dictates
   * that a simplified, single-pane UI should be shown.
   */
  private void setupSimplePreferencesScreen() {
    // In two-pane mode nothing is added here. The fragment from pref_headers builds the same
    // preferences instead.
    if (isSimplePreferences(this)) {
      // In the simplified UI, fragments are not used at all and we instead
      // use the older PreferenceActivity APIs.

      // Add 'my account' preferences.
      addPreferencesFromResource(R.xml.pref_my_account);

      // These keys match the ones seeded in onCreate and written back after a successful update.
      bindDisplayName(this, findPreference("display_name"));
      bindUsername(this, findPreference("username"));
      bindEmail(this, findPreference("address"));
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean onIsMultiPane() {
    // Two panes are used only on extra-large screens when the simple UI is not forced.
    return isXLargeTablet(this) && !isSimplePreferences(this);
  }

  /**
   * Helper method to determine if the device has an extra-large screen. For
   * example, 10" tablets are extra-large.
   */
  private static boolean isXLargeTablet(Context context) {
    // The mask keeps only the size bucket from screenLayout and drops the other flags packed into
    // it.
    return (context.getResources().getConfiguration().screenLayout
      & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
  }

  /**
   * Determines whether the simplified settings UI should be shown. This is
   * true if was specified by the application, or if the device doesn't have
   * newer APIs such as PreferenceFragment, or the device doesn't have an
   * extra-large screen. In these cases, a single-pane "simplified" settings UI
   * should be shown.
   */
  private static boolean isSimplePreferences(Context context) {
    // ALWAYS_SIMPLE_PREFS is false, so only the API level and screen size decide this.
    return ALWAYS_SIMPLE_PREFS || Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || !isXLargeTablet(context);
  }

  /** {@inheritDoc} */
  @Override
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public void onBuildHeaders(List<Header> target) {
    // In simple mode no headers are loaded, and the preferences are added directly in
    // setupSimplePreferencesScreen.
    if (!isSimplePreferences(this)) {
      loadHeadersFromResource(R.xml.pref_headers, target);
    }
  }

  /**
   * Binds a preference value change listener that saves the new value and
   * updates the preference's summary to reflect it.
   */
  private static void bindUsername(final Activity activity, final Preference preference) {
    // The summary is taken from DDPState, not from the stored preference value.
    String username = DDPState.getInstance().getUsername(DDPState.getInstance().getUserId());
    preference.setSummary(username);
    preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override
      public boolean onPreferenceChange(final Preference preference, final Object value) {
        activity.setProgressBarIndeterminateVisibility(true);
        try {
          // The update is asynchronous and the result may arrive off the UI thread, so all view
          // work goes through runOnUiThread.
          User.updateUsername((String) value, new DDPListener() {
            @Override
            public void onResult(final Map<String, Object> resultFields) {
              activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  activity.setProgressBarIndeterminateVisibility(false);
                  if (resultFields.containsKey("error")) {
                    // On failure the error map's "reason" string is shown, and the stored value
                    // and summary stay unchanged.
                    DefaultActivity.showToast(((Map<String, String>)resultFields.get("error")).get("reason"), Toast.LENGTH_SHORT);
                  } else {
                    DefaultActivity.showToast("Username saved", Toast.LENGTH_SHORT);
                    preference.setSummary((String) value);
                    // The value is stored by hand because this listener returns false, so the
                    // preference never persists it itself.
                    SharedPreferences.Editor editor = preference.getEditor();
                    editor.putString("username", (String) value);
                    editor.apply();
                    // reload the activity in order to update the preferences
                    activity.startActivity(activity.getIntent());
                    // The activity restarts with its own intent. A zero transition makes the
                    // reload look in place.
                    activity.finish();
                    activity.overridePendingTransition(0, 0);
                  }
                }
              });
            }
          });
        } catch (NotConnectedException x) {
          // When not connected, nothing is sent or stored. Only the spinner is cleared.
          activity.setProgressBarIndeterminateVisibility(false);
          DefaultActivity.showToast(R.string.not_connected, Toast.LENGTH_SHORT);
        }
        // Returning false rejects the edit for now. The value is kept only once the server
        // confirms it above.
        return false;
      }
    });
  }

  /**
   * Binds a preference value change listener that saves the new value and
   * updates the preference's summary to reflect it.
   */
  private static void bindEmail(final Activity activity, final Preference preference) {
    // Same flow as bindUsername, using updateEmail and the "address" key.
    String email = DDPState.getInstance().getUserEmail(DDPState.getInstance().getUserId());
    preference.setSummary(email);
    preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override
      public boolean onPreferenceChange(final Preference preference, final Object value) {
        activity.setProgressBarIndeterminateVisibility(true);
        try {
          User.updateEmail((String) value, new DDPListener() {
            @Override
            public void onResult(final Map<String, Object> resultFields) {
              Log.v("resultFields", ""+resultFields);
              activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  activity.setProgressBarIndeterminateVisibility(false);
                  if (resultFields.containsKey("error")) {
                    DefaultActivity.showToast(((Map<String, String>)resultFields.get("error")).get("reason"), Toast.LENGTH_SHORT);
                  } else {
                    DefaultActivity.showToast("Email saved", Toast.LENGTH_SHORT);
                    preference.setSummary((String) value);
                    SharedPreferences.Editor editor = preference.getEditor();
                    editor.putString("address", (String) value);
                    editor.apply();
                    // reload the activity in order to update the preferences
                    activity.startActivity(activity.getIntent());
                    activity.finish();
                    activity.overridePendingTransition(0, 0);
                  }
                }
              });
            }
          });
        } catch (NotConnectedException x) {
          activity.setProgressBarIndeterminateVisibility(false);
          DefaultActivity.showToast(R.string.not_connected, Toast.LENGTH_SHORT);
        }
        return false;
      }
    });
  }

  /**
   * Binds a preference value change listener that saves the new value and
   * updates the preference's summary to reflect it.
   */
  public static void bindDisplayName(final Activity activity, final Preference preference) {
    // Same flow as bindUsername, using updateDisplayName and the "display_name" key.
    String displayName = DDPState.getInstance().getUserDisplayName(DDPState.getInstance().getUserId());
    preference.setSummary(displayName);
    preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override
      public boolean onPreferenceChange(final Preference preference, final Object value) {
        // use the indeterminate progress indicator
        activity.setProgressBarIndeterminateVisibility(true);
        try {
          User.updateDisplayName((String)value, new DDPListener() {
            @Override
            public void onResult(final Map<String, Object> resultFields) {
              Log.v("resultFields", ""+resultFields);
              activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  activity.setProgressBarIndeterminateVisibility(false);
                  if (resultFields.containsKey("error")) {
                    DefaultActivity.showToast(((Map<String, String>)resultFields.get("error")).get("reason"), Toast.LENGTH_SHORT);
                  } else {
                    DefaultActivity.showToast("Display name saved", Toast.LENGTH_SHORT);
                    preference.setSummary((String) value);
                    SharedPreferences.Editor editor = preference.getEditor();
                    editor.putString("display_name", (String) value);
                    editor.apply();
                    // reload the activity in order to update the preferences
                    activity.startActivity(activity.getIntent());
                    activity.finish();
                    activity.overridePendingTransition(0, 0);
                  }

                }
              });
            }
          });
        } catch (NotConnectedException x) {
          activity.setProgressBarIndeterminateVisibility(false);
          DefaultActivity.showToast(R.string.not_connected, Toast.LENGTH_SHORT);
        }
        return false;
      }
    });
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.settings, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    switch (item.getItemId()) {
      // The up action just finishes, returning to whatever activity lies below.
      case android.R.id.home:
        finish();
        return true;
      case R.id.action_logout:
        setProgressBarIndeterminateVisibility(true);
        // Hide logout while the request is pending so it cannot be sent twice. It is shown again
        // on error.
        item.setVisible(false);
        ZentedorApplication.logout(new DDPListener() {
          @Override
          public void onResult(final Map<String, Object> resultFields) {
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                setProgressBarIndeterminateVisibility(false);
                if (resultFields.containsKey("error")) {
                  // Stay here
                  item.setVisible(true);
                  // TODO show error
                } else {
                  // On success SplashActivity is started with an EXIT extra in a cleared task,
                  // and SplashActivity finishes itself when it sees EXIT, which closes the app.
                  Intent i = new Intent(getApplicationContext(), SplashActivity.class);
                  i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                  Bundle b = new Bundle();
                  b.putBoolean("EXIT", true);
                  i.putExtras(b);
                  startActivity(i);
                }
              }
            });
          }
        });
        return true;
    }
    // Other menu items go to the default handling.
    return super.onOptionsItemSelected(item);
  }

  /**
   * This fragment shows general preferences only. It is used when the
   * activity is showing a two-pane settings UI.
   */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public static class MyAccountPreferenceFragment extends PreferenceFragment {
    /**
     * Two-pane version of the simple screen. It binds the same three preferences using the hosting
     * activity, which shows the spinner and is restarted after a successful save.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      addPreferencesFromResource(R.xml.pref_my_account);
      bindDisplayName(getActivity(), findPreference("display_name"));
      bindUsername(getActivity(), findPreference("username"));
      bindEmail(getActivity(), findPreference("address"));
    }
  }

  /**
   * While false, the single-pane UI is used only on pre-Honeycomb devices or screens smaller than
   * extra-large.
   */
  private static final boolean ALWAYS_SIMPLE_PREFS = false;
}
