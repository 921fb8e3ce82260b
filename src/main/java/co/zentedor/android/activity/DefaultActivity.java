/*
 * Base activity that the app's screens extend for shared setup and small helpers. onCreate stores
 * the activity in context and closes it at once if it was started with a true "EXIT" extra.
 * onResume asks DDPState to connect if needed, so every subclass reconnects when it comes to the
 * front. The remaining methods toggle translucent status and navigation bars only where the
 * platform config allows it. They also show or hide the action bar home icon and up button, read
 * system bar heights and show toasts in one fixed text style.
 */
package co.zentedor.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.zentedor.android.ZentedorApplication;
import co.zentedor.android.R;
import co.zentedor.android.ddp.DDPState;

public class DefaultActivity extends FragmentActivity {

    /**
     * These flags record whether a translucent flag was actually applied to the window, not merely
     * requested. The enable and disable methods keep them in step with the window.
     */
    protected boolean translucentStatusEnabled;
    protected boolean translucentNavigationEnabled;
    /**
     * Read by onOptionsItemSelected: only while this is true does tapping home finish the
     * activity.
     */
    protected boolean backButtonEnabled;

    /**
     * Set in onCreate, so it is null until then. getNavigationBarHeight relies on onCreate having
     * run.
     */
    protected Activity context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // context is already set by this point. An activity started with EXIT set to true finishes
        // immediately after being created.
        if (getIntent().getBooleanExtra("EXIT", false)) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        DDPState.getInstance().connectIfNeeded();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private boolean translucentBarSupported() {
        // Looks up the framework's config_enableTranslucentDecor flag. getIdentifier returns 0
        // when the platform has no such resource, and that case counts as unsupported.
        int id = getResources().getIdentifier("config_enableTranslucentDecor", "bool", "android");
        return id == 0 ? false : getResources().getBoolean(id);
    }

    protected boolean enableTranslucentNavigation() {
        if (!translucentBarSupported()) {
            translucentNavigationEnabled = false;
        } else {
            translucentNavigationEnabled = true;
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        return translucentNavigationEnabled;
    }

    protected boolean enableTranslucentStatus() {
        if (!translucentBarSupported()) {
            translucentStatusEnabled = false;
        } else {
            translucentStatusEnabled = true;
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        return translucentStatusEnabled;
    }

    protected void enableTranslucentActionBar() {
        // "#00ffffff" has an alpha of 00, so the action bar background becomes fully transparent.
        getActionBar().setBackgroundDrawable(
                new ColorDrawable(
                        Color.parseColor("#00ffffff")));
    }

    public boolean isTranslucentNavigationEnabled() {
        return translucentNavigationEnabled;
    }

    public boolean isTranslucentStatusEnabled() {
        return translucentStatusEnabled;
    }

    protected boolean disableTranslucentNavigation() {
        // The field is cleared even when translucent bars are unsupported. The return value tells
        // whether a window flag was actually cleared.
        translucentNavigationEnabled = false;
        if (translucentBarSupported()) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            return true;
        }
        return false;
    }

    protected boolean disableTranslucentStatus() {
        translucentStatusEnabled = false;
        if (translucentBarSupported()) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            return true;
        }
        return false;
    }

    protected void hideActionBarIcon() {
        View home = findViewById(android.R.id.home);
        if (home != null) {
            // While the icon is hidden, its parent is given the home_icon_diameter width.
            // showActionBarIcon restores WRAP_CONTENT.
            home.setVisibility(View.GONE);
            ((View) home.getParent()).getLayoutParams().width = (int) getResources().getDimension(R.dimen.home_icon_diameter);
        }
    }

    protected void showActionBarIcon() {
        View home = findViewById(android.R.id.home);
        if (home != null) {
            home.setVisibility(View.VISIBLE);
            ((View) home.getParent()).getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
        }
    }

    /**
     * Uses the application context, so the static fragments can call it without an activity. It
     * assumes the default toast view is a LinearLayout whose first child is the message TextView,
     * and restyles that text to 14sp sans-serif-light.
     */
    public static void showToast(CharSequence text, int duration) {
        Context c = ZentedorApplication.context();
        Toast message = Toast.makeText(c, text, duration);

        LinearLayout ll = (LinearLayout) message.getView();

        TextView messageTextView = (TextView) ll.getChildAt(0);
        messageTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

        Typeface typeFace = Typeface.create("sans-serif-light", Typeface.NORMAL);
        messageTextView.setTypeface(typeFace);

        message.show();
    }

    public static void showToast(int resid, int duration) {
        DefaultActivity.showToast(ZentedorApplication.resources().getString(resid), duration);
    }

    protected int getNavigationBarHeight() {
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        // A resource id of 0 means the platform defines no such dimension, and 0 pixels is
        // returned. The two getters below follow the same rule.
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public int getActionBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("action_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    protected void enableBackButton(boolean hideHome) {
        getActionBar().setDisplayHomeAsUpEnabled(true);
        if(hideHome) {
            hideActionBarIcon();
        }
        backButtonEnabled = true;
    }

    protected void disableBackButton(boolean hideHome) {
        getActionBar().setDisplayHomeAsUpEnabled(false);
        // Can hide the icon but never shows it again; only showActionBarIcon does that.
        if(hideHome) {
            hideActionBarIcon();
        }
        backButtonEnabled = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the activity only if enableBackButton ran more recently than
        // disableBackButton. Every other item goes to the superclass.
        if (backButtonEnabled && item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
