package co.zentedor.android.activity;

import android.os.Bundle;

import co.zentedor.android.R;
import co.zentedor.android.ddp.DDPBroadcastReceiver;
import co.zentedor.android.ddp.DDPState;

/**
 * Launch screen. It routes through CheckActivity by login state, or finishes at once when asked to
 * exit.
 */
public class SplashActivity extends DefaultActivity {
  DDPBroadcastReceiver mDDPReceiver;
  CheckActivity checkActivity;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    checkActivity = new CheckActivity(this);
    enableTranslucentStatus();
    enableTranslucentNavigation();
    // hide the action bar while checking if the user is logged in
    getActionBar().hide();
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_splash);

    // Only the presence of EXIT is checked. Its boolean value is ignored.
    if (getIntent().hasExtra("EXIT")) {
      // if we were clearly asked to exit.
      finish();
    } else {
      String userId = DDPState.getInstance().getUserId();
      // An empty user id counts as logged out, the same as null.
      if (userId != null && !userId.isEmpty()) {
        // if the user is logged in
        // check if the user profile is complete and then show the home activity
        checkActivity.whenLoggedIn();
      } else {
        checkActivity.whenLoggedOut();
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onPause() {
    super.onPause();
  }
}
