/*
 * Shows a two-tab login and signup screen in a ViewPager and handles what the server reports back.
 * SectionsPagerAdapter builds a LoginFragment and a SignupFragment and records each one in the
 * activity's fragments list as an OnFailed listener. Each fragment's submit shows its progress
 * bar, disables its button and passes the form to DDPState. The receiver built in onResume handles
 * the outcomes. A connect while logged in opens MainActivity, and a login goes through
 * CheckActivity's Play Services check and push registration. An error calls onFailed on every
 * recorded fragment, so both forms become usable again.
 */
package co.zentedor.android.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import co.zentedor.android.ZentedorApplication;
import co.zentedor.android.R;
import co.zentedor.android.ddp.DDPBroadcastReceiver;
import co.zentedor.android.ddp.DDPState;
import co.zentedor.android.ddp.DDPStateSingleton;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AuthActivity extends DefaultActivity {

    /**
     * These must stay compile-time constants because getItem and getPageTitle use them as switch
     * labels.
     */
    static final int TAB_INDEX_LOGIN = 0;
    static final int TAB_INDEX_SIGNUP = 1;
    /**
     * Filled by getItem as pages are first created, and by instantiateItem with the fragments that
     * the FragmentManager restores on its own, without calling getItem.
     */
    List<OnFailed> fragments;
    /**
     * Helper bound to this activity. The receiver's onLogin uses its Play Services check, its push
     * registration id and its route to MainActivity.
     */
    CheckActivity checkActivity;
    SectionsPagerAdapter mSectionsPagerAdapter;
    ViewPager mViewPager;
    DDPBroadcastReceiver mDDPReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Created before super.onCreate. The constructor only stores the activity reference, so it
        // needs no window or resources yet.
        checkActivity = new CheckActivity(this);
        getActionBar().hide();
        // Both translucent flags are applied to the window before the content view is set. Each
        // enable call sets its flag only when the platform reports translucent bars as supported.
        enableTranslucentStatus();
        enableTranslucentNavigation();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth);
        // Created before the adapter is set, because the adapter's getItem and instantiateItem add
        // to this list as pages appear.
        fragments = new ArrayList<>();

        mSectionsPagerAdapter = new SectionsPagerAdapter(getFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
    }

    public void onResume() {
        super.onResume();

        // A new receiver is built on every resume and replaces the previous one. onPause
        // unregisters whichever one is current.
        mDDPReceiver = new DDPBroadcastReceiver() {
            @Override
            public void onDDPConnect(final DDPStateSingleton ddp) {
                // Only a session that is already logged in leaves this screen. Otherwise the login
                // and signup tabs stay in place.
                if (ddp.isLoggedIn()) {
                    Intent intent = new Intent(context, MainActivity.class);
                    startActivity(intent);
                    context.finish();
                }
            }

            public void onLogin() {
                if (context != null) {
                    // The Play Services check can show a dialog and route to another activity, so
                    // the work is posted to the main thread.
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (checkActivity.checkPlayServices()) {
                                checkActivity.gcm = GoogleCloudMessaging.getInstance(context);
                                checkActivity.regid = ZentedorApplication.getRegistrationId(context);

                                // An empty stored id means this device has no push registration
                                // yet. registerInBackground fetches one, reports it to the server
                                // and then routes. A non-empty id skips all of that and goes
                                // straight to MainActivity.
                                if (checkActivity.regid.isEmpty()) {
                                    checkActivity.registerInBackground();
                                } else {
                                    checkActivity.whenLoggedIn();
                                }
                            }
                        }
                    });
                }
            }

            @Override
            public void onError(final String title, final String msg) {
                context.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        // Every recorded fragment is reset, not only the visible tab. One error
                        // therefore hides both progress bars and re-enables both submit buttons.
                        for (OnFailed fragment : fragments) {
                            fragment.onFailed();
                        }
                        // The toast appears only when there is a message; a title alone is not
                        // shown.
                        if (msg != null) {
                            // With title "Error" and msg "Wrong password", the toast reads "Error
                            // Wrong password".
                            showToast(title + " " + msg, Toast.LENGTH_SHORT);
                        }
                    }
                });
            }
        };
    }

    /**
     * Pairs with the receiver created in onResume; the next resume builds a fresh one.
     */
    public void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mDDPReceiver);
        super.onPause();
    }

    /**
     * Serves exactly two pages, login and signup. FragmentPagerAdapter keeps created fragments in
     * the FragmentManager and calls getItem only for a position that has no fragment there yet.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            switch (position) {
                case TAB_INDEX_LOGIN:
                    fragment = new LoginFragment();
                    // Recorded so the receiver's onError can reach this page. The cast holds
                    // because LoginFragment and SignupFragment both implement OnFailed.
                    fragments.add((OnFailed) fragment);
                    break;
                case TAB_INDEX_SIGNUP:
                    fragment = new SignupFragment();
                    fragments.add((OnFailed) fragment);
                    break;
                default:
                    // Not added to fragments, since a plain Fragment is not OnFailed. With
                    // getCount returning 2, only positions 0 and 1 are ever requested.
                    fragment = new Fragment();
                    break;
            }
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A tab restored after a rotation is not made by getItem, so it is recorded here.
            Object fragment = super.instantiateItem(container, position);
            // On a first creation, super.instantiateItem has just called getItem, which already
            // added this fragment. contains is then true, so it is not added twice.
            if (!fragments.contains(fragment)) {
                fragments.add((OnFailed) fragment);
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are upper-cased with the device's default locale. A position with no matching
            // case returns null.
            Locale l = Locale.getDefault();
            String pageTitle = null;
            switch (position) {
                case TAB_INDEX_LOGIN:
                    pageTitle = getString(R.string.title_section1).toUpperCase(l);
                    break;
                case TAB_INDEX_SIGNUP:
                    pageTitle = getString(R.string.title_section2).toUpperCase(l);
                    break;
                case 2:
                    pageTitle = getString(R.string.title_section3).toUpperCase(l);
                    break;
            }
            return pageTitle;
        }
    }

    /**
     * Implemented by both form fragments, so the activity can reset every form it holds after an
     * error without knowing their concrete types.
     */
    public static interface OnFailed {

        void onFailed();
    }

    /**
     * Login form page. submit sends the lower-cased login and the raw password through DDPState,
     * and onFailed undoes the busy state that submit set.
     */
    public static class LoginFragment extends Fragment implements OnFailed {

        EditText loginEditText;
        EditText passwordEditText;
        Button signUpButton;
        Button submitButton;
        ProgressBar submitProgressBar;
        DDPBroadcastReceiver mDDPReceiver;
        AuthActivity activity;

        public LoginFragment() {
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // The signup button's click handler reads activity.mViewPager, so it depends on this
            // assignment. Under any other host the field stays null.
            if (getActivity() instanceof AuthActivity) {
                activity = (AuthActivity) getActivity();
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_login, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            loginEditText = (EditText) view.findViewById(R.id.login);
            passwordEditText = (EditText) view.findViewById(R.id.password);
            signUpButton = (Button) view.findViewById(R.id.signup);
            submitButton = (Button) view.findViewById(R.id.submit);
            submitProgressBar = (ProgressBar) view.findViewById(R.id.submitProgressBar);

            // Listeners are attached only after the view fields above are filled, because both
            // init methods read those fields.
            initSubmitButton();
            initSignupButton();
        }

        public void onResume() {
            super.onResume();
        }

        @Override
        public void onPause() {
            // Unregisters only when a receiver has been set, then clears the field so a later
            // pause does not unregister it again.
            if (mDDPReceiver != null) {
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mDDPReceiver);
                mDDPReceiver = null;
            }
            super.onPause();
        }

        private void initSubmitButton() {
            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    submit();
                }
            });
        }

        private void initSignupButton() {
            signUpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // switch to the signup tab
                    activity.mViewPager.setCurrentItem(TAB_INDEX_SIGNUP, true);
                }
            });
        }

        private void submit() {
            // The login is lower-cased before sending, so "Alice" and "alice" both reach the
            // server as "alice". The password is sent exactly as typed.
            String login = this.loginEditText.getText().toString().toLowerCase();
            String password = this.passwordEditText.getText().toString();

            showProgressBar();
            // The button stays disabled until onFailed re-enables it, so a second tap cannot send
            // another login while one is pending.
            disableSubmitButton();

            DDPState.getInstance().login(login, password);
        }

        /**
         * Hides the spinner but leaves the submit button disabled.
         */
        public void onSuccess() {
            hideProgressBar();
        }

        /**
         * Called by the activity's receiver on any error, whichever tab is showing.
         */
        @Override
        public void onFailed() {
            hideProgressBar();
            enableSubmitButton();
        }


        private void enableSubmitButton() {
            submitButton.setEnabled(true);
        }

        private void disableSubmitButton() {
            submitButton.setEnabled(false);
        }

        private void hideProgressBar() {
            submitProgressBar.setVisibility(ProgressBar.GONE);
        }

        private void showProgressBar() {
            submitProgressBar.setVisibility(ProgressBar.VISIBLE);
        }
    }

    /**
     * Signup form page. It works like LoginFragment, except that submit checks the password length
     * locally before calling registerUser.
     */
    public static class SignupFragment extends Fragment implements OnFailed {

        EditText usernameEditText;
        EditText emailEditText;
        EditText passwordEditText;
        Button loginButton;
        Button submitButton;
        ProgressBar submitProgressBar;
        DDPBroadcastReceiver mDDPReceiver;
        AuthActivity activity;

        public SignupFragment() {
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            if (getActivity() instanceof AuthActivity) {
                activity = (AuthActivity) getActivity();
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_signup, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            usernameEditText = (EditText) view.findViewById(R.id.username);
            emailEditText = (EditText) view.findViewById(R.id.email);
            passwordEditText = (EditText) view.findViewById(R.id.password);
            loginButton = (Button) view.findViewById(R.id.login);
            submitButton = (Button) view.findViewById(R.id.submit);
            submitProgressBar = (ProgressBar) view.findViewById(R.id.submitProgressBar);

            initSubmitButton();
            initLoginButton();
        }

        public void onResume() {
            super.onResume();
        }

        @Override
        public void onPause() {
            mDDPReceiver = null;
            super.onPause();
        }

        private void initSubmitButton() {
            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    submit();
                }
            });
        }

        private void initLoginButton() {
            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // switch to the login tab
                    activity.mViewPager.setCurrentItem(TAB_INDEX_LOGIN, true);
                }
            });
        }

        private void submit() {
            // Username and email are lower-cased; the password keeps its case.
            String username = this.usernameEditText.getText().toString().toLowerCase();
            String email = this.emailEditText.getText().toString().toLowerCase();
            String password = this.passwordEditText.getText().toString();

            // A length of 5 or less is rejected before any server call. "abcde" (5) shows the
            // toast and leaves the button enabled, while "abcdef" (6) goes on to registerUser.
            if (password == null || password.length() <= 5) {
                showToast("Password must be at least 6 characters long", Toast.LENGTH_SHORT);
            } else {
                showProgressBar();
                // Stays disabled until onFailed runs, as in LoginFragment.
                disableSubmitButton();

                DDPState.getInstance().registerUser(username, email, password);
            }
        }

        public void onSuccess() {
            hideProgressBar();
        }

        @Override
        public void onFailed() {
            hideProgressBar();
            enableSubmitButton();
        }

        private void enableSubmitButton() {
            submitButton.setEnabled(true);
        }

        private void disableSubmitButton() {
            submitButton.setEnabled(false);
        }

        private void hideProgressBar() {
            submitProgressBar.setVisibility(ProgressBar.GONE);
        }

        private void showProgressBar() {
            submitProgressBar.setVisibility(ProgressBar.VISIBLE);
        }
    }
}
