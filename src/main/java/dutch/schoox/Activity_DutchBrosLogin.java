/*
 * Login screen that, at startup, either sends a user with a stored session straight on or shows
 * email/password and single sign-on login. onCreate first runs the rooted-device check and a
 * one-time cache clear. For a stored session it routes to quick login, a silent re-login or the
 * home screen, finishing and returning before any layout is set. Only when none of those applies
 * does it inflate the form and wire the listeners. Typed credentials go into the "schooxAuth"
 * preferences with login mode 0 before handing off to Activity_LoggingIn. The SSO button runs
 * SamlUrlTask, whose SamlUrlCallback reaches back through the two static accessors.
 */
package dutch.schoox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.core.content.ContextCompat;
import androidx.transition.TransitionManager;

import core.schoox.Activity_Home;
import core.schoox.SchooxRegistry;
import core.schoox.login.Activity_LoggingIn;
import core.schoox.login.biometrics.Activity_QuickLogin;
import core.schoox.utils.CacheCleaner;
import core.schoox.utils.HttpRequests;
import core.schoox.utils.SchooxActivity;
import core.schoox.utils.SchooxUtils;
import core.schoox.utils.AnalyticsTracker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import vj.AcademyInfo;

public class Activity_DutchBrosLogin extends SchooxActivity {

    /**
     * Same object as this, kept so anonymous listeners and SamlUrlCallback can use it as a
     * Context.
     */
    private Activity activity;
    private AcademyInfo academyInfo;
    /**
     * The "schooxAuth" preferences: credentials, session values (lastlogin, userid), the
     * auto_logout flag and the clear_cache marker.
     */
    private SharedPreferences authPrefs;
    private EditText emailField, passwordField;
    private Button loginButton, dbuLoginButton, externalLoginButton, backButton;
    private LinearLayout autoLogoutContainer, mainLoginContainer, externalLoginContainer;
    private ImageView autoLogoutImage;
    private TextView autoLogoutLabel;

    /**
     * Package-level accessor so SamlUrlCallback can disable and re-enable the SSO button around
     * the request.
     */
    static Button getDbuLoginButton(Activity_DutchBrosLogin login) {
        return login.dbuLoginButton;
    }

    /**
     * Used by SamlUrlCallback as the Context for starting the SAML login activity.
     */
    static Activity getActivity(Activity_DutchBrosLogin login) {
        return login.activity;
    }

    /**
     * Check if device is rooted
     */
    private void checkRootedDevice() {
        if (SchooxUtils.isDeviceRooted()) {
            // Logging out happens before the dialog because show() does not block, so onCreate
            // keeps running after this call with the session already cleared.
            SchooxUtils.logout(this);
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setMessage(R.string.rooted_device_message);
            alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Activity_DutchBrosLogin.this.finish();
                }
            });
            // Not cancelable, so OK, which finishes the activity, is the only way to dismiss it.
            alertDialog.setCancelable(false);
            alertDialog.show();
        }

    }

    /**
     * Moves focus from email to password on the keyboard's Next action; returning false lets the
     * system also process the action.
     */
    TextView.OnEditorActionListener emailEditorListener = new TextView.OnEditorActionListener() {
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                passwordField.requestFocus();
            }
            return false;
        }
    };

    /**
     * On Done, stores the credentials and hands off to Activity_LoggingIn; it does nothing while
     * the email is blank or the trimmed password is empty.
     */
    TextView.OnEditorActionListener passwordEditorListener = new TextView.OnEditorActionListener() {
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                String email = emailField.getText().toString();
                String password = passwordField.getText().toString().trim();

                if (email.trim().equals("") || TextUtils.isEmpty(password)) {
                    return false;
                }

                SharedPreferences.Editor editor = authPrefs.edit();
                // The email is stored as typed, untrimmed, unlike the login button path which
                // trims it.
                editor.putString("email", email);
                editor.putString("password", password);
                SchooxUtils.setLoginMode(activity, 0);
                editor.apply();

                Intent intent = new Intent(activity, Activity_LoggingIn.class);
                startActivity(intent);
                // Zero enter and exit animations make the switch to the logging-in screen instant.
                Activity_DutchBrosLogin.this.overridePendingTransition(0, 0);
                activity.finish();
            }
            return false;
        }
    };

    /**
     * Fires on both gaining and losing focus: a password under 6 characters is wiped, e.g. "abc"
     * is cleared while "abcdef" stays.
     */
    View.OnFocusChangeListener passwordFocusListener = new View.OnFocusChangeListener() {
        public void onFocusChange(View view, boolean hasFocus) {
            EditText editText = (EditText) view;
            if (editText != null && editText.getText().toString().length() < 6) {
                editText.setText("");
            }
        }
    };

    /**
     * Returns from the external-members panel to the main login panel, animating the swap inside
     * the coordinator view.
     */
    private View.OnClickListener backClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            TransitionManager.beginDelayedTransition(findViewById(R.id.coordinator));
            mainLoginContainer.setVisibility(View.VISIBLE);
            externalLoginContainer.setVisibility(View.GONE);
        }
    };

    View.OnFocusChangeListener emailFocusListener = new View.OnFocusChangeListener() {
        public void onFocusChange(View view, boolean hasFocus) {
            EditText editText = (EditText) view;
            // Any email text beginning with "hs!" is cleared whenever the field gains or loses
            // focus.
            if (editText != null && editText.getText().toString().startsWith("hs!")) {
                editText.setText("");
            }
        }
    };

    private TextWatcher emailTextWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Login is enabled only when the trimmed email is non-empty and the password has at
            // least 6 characters; e.g. "a@b" with a 5-character password keeps it disabled.
            if (s.toString().trim().length() > 0 && passwordField.getText().length() > 5) {
                setLoginButtonEnabled(true);
            } else {
                setLoginButtonEnabled(false);
            }
        }
    };

    private TextWatcher passwordTextWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Same rule as the email watcher, so the button state is right whichever field was
            // edited last.
            if (s.length() > 5 && emailField.getText().toString().trim().length() > 0) {
                setLoginButtonEnabled(true);
            } else {
                setLoginButtonEnabled(false);
            }
        }
    };


    private View.OnClickListener loginClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Disabled first so repeated taps cannot start a second login; a blank email then
            // returns early and the button stays disabled until a text change re-enables it.
            setLoginButtonEnabled(false);
            String email = emailField.getText().toString().trim();
            String password = passwordField.getText().toString().trim();

            if (email.equals("")) {
                return;
            }

            // Any "@" counts as an email login for analytics; otherwise it is tracked as a
            // username login.
            if (email.contains("@")) {
                AnalyticsTracker.trackEvent("login", "email", "");
            } else {
                AnalyticsTracker.trackEvent("login", "username", "");
            }

            // Opens the same "schooxAuth" file that authPrefs holds.
            SharedPreferences.Editor editor = getSharedPreferences("schooxAuth", Context.MODE_PRIVATE).edit();
            editor.putString("email", email);
            editor.putString("password", password);
            SchooxUtils.setLoginMode(activity, 0);
            editor.apply();

            Intent intent = new Intent(activity, Activity_LoggingIn.class);
            startActivity(intent);
            Activity_DutchBrosLogin.this.overridePendingTransition(0, 0);
            finish();
        }
    };

    private void setLoginButtonEnabled(boolean state) {
        loginButton.setEnabled(state);
        // The disabled state is shown at 70% opacity.
        loginButton.setAlpha(state ? 1f : 0.7f);
    }

    private void startSamlLogin(View v) {
        // Runs the SSO URL request asynchronously; SamlUrlCallback disables the SSO button while
        // it is in flight.
        new SamlUrlTask(new SamlUrlCallback(this)).execute();
    }

    private void showExternalLogin(View v) {
        // Swaps to the external-members panel; backClickListener reverses this.
        TransitionManager.beginDelayedTransition(findViewById(R.id.coordinator));
        mainLoginContainer.setVisibility(View.GONE);
        externalLoginContainer.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this comes ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // Back is handled by backPressedCallback, which just finishes the activity.
        getOnBackPressedDispatcher().addCallback(this , backPressedCallback);

        SchooxUtils.initialize();
        // Registers the same AppInitializer type that Application_DutchBros registers at process
        // start.
        SchooxRegistry.register(new ok.AppInitializer());

        activity = this;
        academyInfo = SchooxUtils.getAcademyInfo(this);

        authPrefs = getSharedPreferences("schooxAuth", Context.MODE_PRIVATE);
        checkRootedDevice();

        // Runs once while the clear_cache key stays empty: after clearing, the app's version name
        // is saved there, so later launches skip this block.
        if (authPrefs.getString("clear_cache", "").equals("")) {
            new CacheCleaner(this).clearCache();
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                SharedPreferences.Editor preferencesEditor = authPrefs.edit();
                preferencesEditor.putString("clear_cache", pInfo.versionName);
                preferencesEditor.apply();
            } catch (PackageManager.NameNotFoundException e) {
                // own package is always present; nothing to record
            }
        }

        if (SchooxUtils.isLoggedIn(this)) {
            String lastLogin = authPrefs.getString("lastlogin", "0");
            // Routing only happens when both lastlogin and userid were stored; otherwise control
            // falls through to the login form.
            if (!lastLogin.equals("0") && Long.parseLong(authPrefs.getString("userid", "0")) != 0) {
                // kk is the 1–24 hour field; the parsed instant is placed on a GMT calendar so it
                // compares with the GMT "now" below.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", Locale.US);
                GregorianCalendar calendar = null;
                try {
                    Date date = sdf.parse(lastLogin);
                    calendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
                    calendar.setTimeInMillis(date.getTime());
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                GregorianCalendar now = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
                // The session counts as expired two hours after lastlogin; e.g. lastlogin 10:00
                // with now 12:01 gives expired = true, while 11:59 gives false.
                calendar.add(GregorianCalendar.HOUR_OF_DAY, 2);
                boolean expired = (now.compareTo(calendar) > 0);
                // With auto_logout on, the session is dropped and the form shown whatever the
                // expiry.
                if (authPrefs.getBoolean("auto_logout", false)) {
                    SchooxUtils.logout(this.getApplicationContext());
                } else {
                    // Quick login takes precedence over the expiry check; if it is enabled but not
                    // available, the user is logged out and sees the form.
                    if (SchooxUtils.isQuickLoginEnabled()) {
                        if (SchooxUtils.isQuickLoginAvailable()) {
                            Intent intent = new Intent(getApplicationContext(), Activity_QuickLogin.class);
                            Bundle b = new Bundle();
                            intent.putExtras(b);
                            startActivity(intent);
                            finish();
                            return;
                        } else {
                            SchooxUtils.logout(this.getApplicationContext());
                        }
                    } else if (expired || SchooxUtils.forceLogin) {
                        SchooxUtils.forceLogin = false;

                        Intent intent = new Intent(getApplicationContext(), Activity_LoggingIn.class);
                        Bundle b = new Bundle();
                        b.putBoolean("light", true);
                        intent.putExtras(b);
                        startActivity(intent);
                        overridePendingTransition(0, 0);
                        finish();
                        return;
                    } else {
                        // A still-valid session goes straight to the home screen.
                        startActivity(new Intent(getApplicationContext(), Activity_Home.class));
                        finish();
                        return;
                    }
                }
            }
        }
        setContentView(R.layout.new_login);
        // Set only on the path where the login form is actually shown.
        SchooxUtils.loginScreenVisible = true;

        mainLoginContainer = findViewById(R.id.main_login_container);
        externalLoginContainer = findViewById(R.id.external_members_login_container);

        dbuLoginButton = findViewById(R.id.login_via_dbu);
        dbuLoginButton.setOnClickListener(v -> startSamlLogin(v));

        externalLoginButton = findViewById(R.id.login_via_external_members);
        externalLoginButton.setOnClickListener(v -> showExternalLogin(v));

        loginButton = findViewById(R.id.login);
        loginButton.setTypeface(SchooxUtils.typeface);
        loginButton.setOnClickListener(loginClickListener);

        backButton = findViewById(R.id.back_button);
        backButton.setOnClickListener(backClickListener);

        emailField = findViewById(R.id.email);
        emailField.setVisibility(View.VISIBLE);
        emailField.setTypeface(SchooxUtils.typeface);

        passwordField = findViewById(R.id.password);
        passwordField.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        passwordField.setVisibility(View.VISIBLE);
        passwordField.setTypeface(SchooxUtils.typeface);
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String email = emailField.getText().toString();
                    String password = passwordField.getText().toString().trim();

                    if (email.equalsIgnoreCase("email")) {
                        return false;
                    }

                    if (TextUtils.isEmpty(password)) {
                        return false;
                    }

                    SharedPreferences.Editor prefsEditor = getSharedPreferences("schooxAuth", Context.MODE_PRIVATE).edit();
                    prefsEditor.putString("email", email);
                    prefsEditor.putString("password", password);
                    SchooxUtils.setLoginMode(activity, 0);
                    prefsEditor.apply();

                    Intent intent = new Intent(activity, Activity_LoggingIn.class);
                    startActivity(intent);
                    Activity_DutchBrosLogin.this.overridePendingTransition(0, 0);
                    finish();
                }
                return false;
            }
        });
        passwordField.setVisibility(View.VISIBLE);
        emailField.setVisibility(View.VISIBLE);

        passwordField.setOnFocusChangeListener(passwordFocusListener);
        passwordField.setOnEditorActionListener(passwordEditorListener);
        passwordField.addTextChangedListener(passwordTextWatcher);

        emailField.setOnFocusChangeListener(emailFocusListener);
        emailField.setOnEditorActionListener(emailEditorListener);
        emailField.addTextChangedListener(emailTextWatcher);
        // Focus starts on email, so the keyboard's Next action leads on to the password field.
        emailField.requestFocus();

        TextView forgot = findViewById(R.id.forgot);
        forgot.setTypeface(SchooxUtils.typeface);
        forgot.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens the password recovery page outside the app through an ACTION_VIEW intent.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.lms.example/recover.php?acadId=542315051"));
                startActivity(intent);
            }
        });

        TextView help = findViewById(R.id.help);
        help.setPaintFlags(help.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        help.setTypeface(SchooxUtils.typeface);
        // With academy info, visibility and label come from its help settings, using only the
        // first item; without it, the generic contact-support label is used.
        if (academyInfo != null) {
            if (academyInfo.getHelpSettings().isVisible()) {
                help.setVisibility(View.VISIBLE);
                help.setText(academyInfo.getHelpSettings().getItems().get(0).getLabel());
                help.setOnClickListener(helpClickListener);
            } else {
                help.setVisibility(View.GONE);
            }
        } else {
            help.setText(R.string.contact_support_button);
            help.setOnClickListener(helpClickListener);
        }

        autoLogoutContainer = findViewById(R.id.auto_logout);
        autoLogoutImage = findViewById(R.id.auto_logout_image);
        autoLogoutLabel = findViewById(R.id.auto_logout_label);
        // Shows the stored auto_logout flag as the toggle's icon and label.
        if (authPrefs.getBoolean("auto_logout", false)) {
            autoLogoutImage.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.circle_small_checked_login));
            autoLogoutLabel.setText(R.string.auto_logout_on);
        } else {
            autoLogoutImage.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.circle_small_unchecked));
            autoLogoutLabel.setText(R.string.auto_logout_off);
        }
        autoLogoutContainer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The flag is read at click time, and OK writes its negation; the message explains
                // whichever change is about to happen.
                boolean autoEnabled = authPrefs.getBoolean("auto_logout", false);
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                String message = "By turning this on, you’ll be logged out 5 minutes after you leave the app. Quick Login won’t be available.";
                if (autoEnabled) {
                    message = "You will stay connected after each session. Someone who has access to this device can use your account. This mode is enabled, possibly due to your work policy. Continue disabling?";
                }
                alertDialog.setMessage(message)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                authPrefs.edit().putBoolean("auto_logout", !autoEnabled).apply();
                                // autoEnabled is the value before the toggle, so false here means
                                // auto logout has just been turned on.
                                if (!autoEnabled) {
                                    autoLogoutImage.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.circle_small_checked_login));
                                    autoLogoutLabel.setText(R.string.auto_logout_on);
                                } else {
                                    autoLogoutImage.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.circle_small_unchecked));
                                    autoLogoutLabel.setText(R.string.auto_logout_off);
                                }
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setCancelable(false)
                        .show();
            }
        });

        if (authPrefs.getString("email", "") != "") {
            emailField.setText(authPrefs.getString("email", ""));
            emailField.setTextColor(Color.BLACK);
        }

        boolean openLogin = false;
        try {
            // getExtras() is null when the intent has no extras, and the resulting exception is
            // caught below, leaving the flag false.
            openLogin = getIntent().getExtras().getBoolean("openlogin");
        } catch (Exception e) {
            // no extras
        }
        if (openLogin) {
            // Simulates a tap, running loginClickListener with the current field contents.
            loginButton.performClick();
        }

        boolean showLoginFailed = false;
        try {
            showLoginFailed = getIntent().getExtras().getBoolean("showloginfailed");
        } catch (Exception e) {
            // no extras
        }
        if (showLoginFailed) {
            // Shown when the caller passes showloginfailed to report an expired login.
            Toast.makeText(activity, getResources().getString(R.string.message_login_expired), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Uses only the first help item: it opens that item's app if installed, or else opens contact
     * support when its action is "contact_support"; without academy info it opens a support email.
     */
    private View.OnClickListener helpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (academyInfo != null) {
                String appToOpen = academyInfo.getHelpSettings().getItems().get(0).getAppId();
                if (SchooxUtils.findInstalledApp(appToOpen) != null) {
                    SchooxUtils.openApp(activity, appToOpen);
                } else if (academyInfo.getHelpSettings().getItems().get(0).getAction().equals("contact_support")) {
                    SchooxUtils.openContactSupport(activity, academyInfo.getName(), academyInfo.getHelpSettings().getItems().get(0).getLabel(), academyInfo.getId());
                }
            } else {
                SchooxUtils.openSupportEmail(Activity_DutchBrosLogin.this, "support@academy.example");
            }
        }
    };

    /**
     * Fetches the academy's SSO entry URL off the main thread; the result goes to the HttpCallback
     * given to the constructor.
     */
    private class SamlUrlTask extends HttpRequests.HttpTask {
        public SamlUrlTask(HttpRequests.HttpCallback callback) {
            super(callback);
        }

        @Override
        public String doInBackground(Void... voids) {
            super.doInBackground(voids);
            // The academy id and action are fixed in the query string and appended to the shared
            // base URL.
            String url = SchooxUtils.baseUrl + "mobile/saml.php?acadId=542315051&action=getUrlForAcademy";
            return HttpRequests.INSTANCE.doGetRequest(url, false);
        }
    }

    /**
     * Enabled from construction, so it intercepts every back press.
     */
    private final OnBackPressedCallback backPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            finish();
        }
    };
}
