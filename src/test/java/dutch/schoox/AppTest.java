/*
 * Robolectric tests that drive the login flow end to end against an LmsServer loaded from a data
 * file. Each test gets a fresh server, and serve points SchooxUtils.baseUrl at it, so every
 * request the app makes reaches that server. The screens share state only through the schooxAuth
 * preferences, which the tests seed and inspect through prefs. Requests run on HttpTask's own
 * thread, so the helpers idle the main looper and poll with short sleeps until the result shows up
 * as a started activity or a re-enabled button.
 */
package dutch.schoox;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.hardware.biometrics.BiometricManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import core.schoox.Activity_Home;
import core.schoox.SchooxRegistry;
import core.schoox.login.Activity_LoggingIn;
import core.schoox.login.Activity_SamlLogin;
import core.schoox.login.biometrics.Activity_QuickLogin;
import core.schoox.utils.SchooxUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import lms.LmsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    final Context context = RuntimeEnvironment.getApplication();
    /**
     * Same file name that Activity_LoggingIn and SchooxUtils use, so the tests see and seed the
     * app's session.
     */
    final SharedPreferences prefs = context.getSharedPreferences("schooxAuth", Context.MODE_PRIVATE);
    /**
     * Same pattern Activity_LoggingIn writes lastlogin with, so returning can set a past login and
     * a test can parse a stored one back.
     */
    final SimpleDateFormat loginFormat = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", Locale.US);
    LmsServer server;

    void serve(Path data) throws Exception {
        server = new LmsServer(0, data);
        // Must be repointed for each new server, since the app builds every URL from baseUrl.
        SchooxUtils.baseUrl = server.url();
    }

    @Before
    public void startServer() throws Exception {
        // The default data holds the academy and the account the sign-in tests use.
        serve(Paths.get("stubs/server/lms-data.txt"));
    }

    @After
    public void stopServer() {
        // Some tests stop the server earlier so that requests fail.
        server.stop();
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup drives the activity through create, start and resume, so onCreate's work has run
        // by the time this returns.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static Intent awaitNext(Activity activity) throws InterruptedException {
        // Up to 500 rounds of 20 ms, about ten seconds, for the background request to post its
        // result and the callback to start the next screen.
        for (int i = 0; i < 500; i++) {
            // Running the queued main-thread tasks delivers the callback that HttpTask posted.
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no activity started");
    }

    /** As the launcher starts it. */
    Activity_DutchBrosLogin launch(boolean openLogin) {
        // The launcher intent, which AppInitializer also returns as the login intent, so the
        // screen starts the same way the app reopens it.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The test of openlogin shows it makes the screen press Log in at once.
        return start(Activity_DutchBrosLogin.class, intent.putExtra("openlogin", openLogin));
    }

    /** The class started next, or an implicit intent's action and data. */
    static String next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // getNextStartedActivity consumes the intent it returns, so each call sees the next start.
        // An implicit intent is rendered as its action, a space and its data.
        return intent == null ? null : intent.getComponent() == null ? intent.getAction() + " " + intent.getData() : intent.getComponent().getClassName();
    }

    static void type(Activity_DutchBrosLogin login, String email, String password) {
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
    }

    static AlertDialog clickDialog(int button) {
        // Acts on the most recent dialog, then idles the looper so the click handler has run
        // before the caller asserts.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void startOpensLoginScreenClearsCacheOnceAndFillsSavedEmail() throws Exception {
        // The app registers its initializer at start, before any screen needs the login intent.
        assertNotNull(SchooxRegistry.initializer);
        File cached = new File(context.getCacheDir(), "old");
        assertTrue(cached.createNewFile());
        prefs.edit().putString("email", "jo@academy.example").apply();
        Activity_DutchBrosLogin login = launch(false);
        // The first launch empties the cache and stores a marker. The second launch leaves the new
        // file alone, which shows the cleanup runs once.
        assertFalse(cached.exists());
        assertEquals("1.0", prefs.getString("clear_cache", ""));
        assertEquals("jo@academy.example", ((EditText) login.findViewById(R.id.email)).getText().toString());
        assertTrue(cached.createNewFile());
        launch(false);
        assertTrue(cached.exists());
    }

    @Test
    public void logInIsEnabledOnlyWithEmailAndSixCharacterPassword() {
        Activity_DutchBrosLogin login = launch(false);
        // Log in stays disabled for a five-character password or an empty email, and enables at
        // six characters when an email is present.
        type(login, "jo@academy.example", "12345");
        assertFalse(login.findViewById(R.id.login).isEnabled());
        type(login, "jo@academy.example", "123456");
        assertTrue(login.findViewById(R.id.login).isEnabled());
        type(login, "", "123456");
        assertFalse(login.findViewById(R.id.login).isEnabled());
    }

    @Test
    public void logInSavesCredentialsTracksAndOpensLoggingIn() {
        Activity_DutchBrosLogin login = launch(false);
        // A plain user name is tracked as login/username and stored as login mode 0, and the login
        // screen finishes as Activity_LoggingIn starts.
        type(login, "barista7", "espresso");
        login.findViewById(R.id.login).performClick();
        assertTrue(ShadowLog.getLogsForTag("AnalyticsTracker").get(0).msg.contains("login/username"));
        assertEquals("barista7", prefs.getString("email", ""));
        assertEquals("espresso", prefs.getString("password", ""));
        assertEquals(0, prefs.getInt("login_mode", -1));
        assertEquals(Activity_LoggingIn.class.getName(), next(login));
        assertTrue(login.isFinishing());

        login = launch(false);
        type(login, "jo@academy.example", "secret12");
        ((EditText) login.findViewById(R.id.password)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("secret12", prefs.getString("password", ""));
        assertEquals(Activity_LoggingIn.class.getName(), next(login));
    }

    @Test
    public void openLoginPressesLogInWhichNeedsAnEmail() {
        // Without a saved email the automatic press does nothing and the screen stays open; with
        // one it goes on to Activity_LoggingIn.
        Activity_DutchBrosLogin login = launch(true);
        assertNull(next(login));
        assertFalse(login.isFinishing());
        prefs.edit().putString("email", "jo@academy.example").apply();
        assertEquals(Activity_LoggingIn.class.getName(), next(launch(true)));
    }

    @Test
    public void externalMembersPanelOpensAndBackReturns() {
        Activity_DutchBrosLogin login = launch(false);
        View main = login.findViewById(R.id.main_login_container), external = login.findViewById(R.id.external_members_login_container);
        // The external members link swaps the main panel for the external one, and back swaps them
        // again.
        login.findViewById(R.id.login_via_external_members).performClick();
        assertEquals(View.GONE, main.getVisibility());
        assertEquals(View.VISIBLE, external.getVisibility());
        login.findViewById(R.id.back_button).performClick();
        assertEquals(View.VISIBLE, main.getVisibility());
        assertEquals(View.GONE, external.getVisibility());
    }

    @Test
    public void forgotOpensRecoverPageInBrowser() {
        Activity_DutchBrosLogin login = launch(false);
        // Forgot opens the server's recovery page for the academy as an ACTION_VIEW intent.
        login.findViewById(R.id.forgot).performClick();
        assertEquals(Intent.ACTION_VIEW + " https://app.lms.example/recover.php?acadId=542315051", next(login));
    }

    @Test
    public void helpWithoutAcademyInfoEmailsSupport() {
        Activity_DutchBrosLogin login = launch(false);
        TextView help = login.findViewById(R.id.help);
        // With no academy stored, help reads Contact support and emails the support address.
        assertEquals("Contact support", help.getText().toString());
        help.performClick();
        assertEquals(Intent.ACTION_SENDTO + " mailto:support@academy.example", next(login));
    }

    @Test
    public void helpWithAcademyInfoOpensItsAppOrContactSupport() throws Exception {
        // Signing in stores the academy, and logout keeps it, so the login screen can still use
        // the help settings afterwards.
        logIn("secret12", false);
        SchooxUtils.logout(context);
        Activity_DutchBrosLogin login = launch(false);
        TextView help = login.findViewById(R.id.help);
        assertEquals("Help center", help.getText().toString());
        help.performClick();
        // While the help app is not installed, help falls back to a support email whose subject is
        // label - academy name (id).
        Intent email = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("Help center - Dutch Academy (542315051)", email.getStringExtra(Intent.EXTRA_SUBJECT));

        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.example.helpcenter";
        app.activityInfo.name = "com.example.helpcenter.Main";
        // Registers a launcher activity for the help app's package so its launch intent resolves,
        // and help then opens that app.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.helpcenter"), app);
        help.performClick();
        assertEquals("com.example.helpcenter.Main", next(login));

        // An academy whose help is marked not visible hides the help link.
        prefs.edit().putString("academy", "{\"help\":{\"visible\":false}}").apply();
        assertEquals(View.GONE, launch(false).findViewById(R.id.help).getVisibility());
    }

    @Test
    public void autoLogoutToggleAsksThenFlipsOnOk() {
        Activity_DutchBrosLogin login = launch(false);
        TextView label = login.findViewById(R.id.auto_logout_label);
        // Off by default. The first dialog warns before turning it on, and cancelling leaves the
        // preference false.
        assertEquals("Auto-logout is off", label.getText().toString());
        login.findViewById(R.id.auto_logout).performClick();
        assertTrue(shadowOf(clickDialog(AlertDialog.BUTTON_NEGATIVE)).getMessage().toString().startsWith("By turning this on"));
        assertFalse(prefs.getBoolean("auto_logout", false));
        login.findViewById(R.id.auto_logout).performClick();
        // OK turns it on and updates the label; the next press shows the message for turning it
        // off.
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(prefs.getBoolean("auto_logout", false));
        assertEquals("Auto-logout is on", label.getText().toString());
        login.findViewById(R.id.auto_logout).performClick();
        assertTrue(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString().startsWith("You will stay connected"));
    }

    @Test
    public void rootedDeviceLogsOutAndOkCloses() {
        // test-keys makes isDeviceRooted true. The login screen then logs out the stored user and
        // shows a dialog that is not cancelable and whose OK closes the screen.
        ShadowBuild.setTags("test-keys");
        prefs.edit().putString("userid", "1001").apply();
        Activity_DutchBrosLogin login = launch(false);
        assertFalse(prefs.contains("userid"));
        assertFalse(shadowOf(clickDialog(AlertDialog.BUTTON_POSITIVE)).isCancelable());
        assertTrue(login.isFinishing());
    }

    @Test
    public void backClosesLoginScreen() {
        Activity_DutchBrosLogin login = launch(false);
        // Back finishes the login screen.
        login.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(login.isFinishing());
    }

    /**
     * Types and submits the credentials, runs Activity_LoggingIn from the intent the login screen
     * started with the given light extra, and returns where it sends the user.
     */
    Intent logIn(String password, boolean light) throws InterruptedException {
        Activity_DutchBrosLogin login = launch(false);
        type(login, "jo@academy.example", password);
        login.findViewById(R.id.login).performClick();
        return awaitNext(start(Activity_LoggingIn.class, shadowOf(login).getNextStartedActivity().putExtra("light", light)));
    }

    @Test
    public void rightPasswordStoresSessionAndOpensHome() throws Exception {
        // The accepted password opens Home, stores the server's user id and leaves a lastlogin
        // within 60 seconds of now.
        assertEquals(Activity_Home.class.getName(), logIn("secret12", false).getComponent().getClassName());
        assertEquals("1001", prefs.getString("userid", ""));
        assertTrue(Math.abs(loginFormat.parse(prefs.getString("lastlogin", "")).getTime() - System.currentTimeMillis()) < 60_000);
    }

    @Test
    public void failedSignInGoesBackToLoginWithWhy() throws Exception {
        // A rejected password shows the server's reason and returns to login with showloginfailed
        // copied from light, which is false here.
        Intent back = logIn("wrong-one", false);
        assertEquals(Activity_DutchBrosLogin.class.getName(), back.getComponent().getClassName());
        assertFalse(back.getBooleanExtra("showloginfailed", true));
        assertEquals("Wrong email or password", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.contains("userid"));

        // With light set, the login screen reports an expired login instead.
        back = logIn("wrong-one", true);
        start(Activity_DutchBrosLogin.class, back);
        assertEquals(context.getString(R.string.message_login_expired), ShadowToast.getTextOfLatestToast());

        // With the server down the request fails, so even the right password ends on the login
        // screen.
        server.stop();
        assertEquals(Activity_DutchBrosLogin.class.getName(), logIn("secret12", false).getComponent().getClassName());
    }

    /** Starts the login screen as a returning user who last logged in hoursAgo hours ago. */
    Activity_DutchBrosLogin returning(int hoursAgo) {
        // hoursAgo times 3,600,000 ms in long arithmetic, so large hour counts cannot overflow; 3
        // gives a lastlogin 10,800,000 ms before now.
        String lastLogin = loginFormat.format(new Date(System.currentTimeMillis() - hoursAgo * 3_600_000L));
        prefs.edit().putString("userid", "1001").putString("lastlogin", lastLogin).apply();
        return launch(false);
    }

    @Test
    public void returningUserRoutes() {
        // A login one hour ago goes straight to Home; one three hours ago signs in again through
        // Activity_LoggingIn with light set.
        assertEquals(Activity_Home.class.getName(), next(returning(1)));
        Intent expired = shadowOf(returning(3)).getNextStartedActivity();
        assertEquals(Activity_LoggingIn.class.getName(), expired.getComponent().getClassName());
        assertTrue(expired.getBooleanExtra("light", false));
        // forceLogin signs in again even after a recent login, and the login screen resets the
        // flag.
        SchooxUtils.forceLogin = true;
        assertEquals(Activity_LoggingIn.class.getName(), next(returning(1)));
        assertFalse(SchooxUtils.forceLogin);

        ShadowBiometricManager biometrics = Shadow.extract(context.getSystemService(BiometricManager.class));
        // With quick login enabled but no usable biometrics, the user is logged out and the screen
        // starts nothing; with biometrics it opens Activity_QuickLogin.
        biometrics.setCanAuthenticate(false);
        prefs.edit().putBoolean("quick_login", true).apply();
        assertNull(shadowOf(returning(1)).getNextStartedActivity());
        assertFalse(prefs.contains("userid"));
        biometrics.setCanAuthenticate(true);
        assertEquals(Activity_QuickLogin.class.getName(), next(returning(1)));

        // Auto-logout takes precedence over quick login, which is still enabled here: the user is
        // logged out and the screen stays open.
        prefs.edit().putBoolean("auto_logout", true).apply();
        Activity_DutchBrosLogin login = returning(1);
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(prefs.contains("userid"));
        assertFalse(login.isFinishing());
    }

    @Test
    public void quickLoginSignsInAgainOrLogsOut() {
        prefs.edit().putString("userid", "1001").apply();
        // Only userid is seeded. After the simulated success, the looper must be idled so the
        // callback runs on the main executor.
        Activity_QuickLogin quick = start(Activity_QuickLogin.class, null);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(quick).getNextStartedActivity();
        assertEquals(Activity_LoggingIn.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("light", false));

        quick = start(Activity_QuickLogin.class, null);
        // An authentication error logs out and returns to the login screen.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED, "none");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity_DutchBrosLogin.class.getName(), next(quick));
        assertFalse(prefs.contains("userid"));
    }

    static View content(Activity activity) {
        // The view that was passed to setContentView, such as the Home button or the SSO WebView.
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Presses the SSO button, which is disabled while the request runs and enabled after. */
    Activity_DutchBrosLogin pressSso() throws InterruptedException {
        Activity_DutchBrosLogin login = launch(false);
        // Polls like awaitNext, for up to about ten seconds, until the button is enabled again
        // after the request.
        View sso = login.findViewById(R.id.login_via_dbu);
        sso.performClick();
        assertFalse(sso.isEnabled());
        for (int i = 0; i < 500 && !sso.isEnabled(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(sso.isEnabled());
        return login;
    }

    @Test
    public void ssoOpensAcademyPageOrShowsWhyNot() throws Exception {
        // With SSO set up, the server answers with its sso page for the academy, and
        // Activity_SamlLogin loads exactly that URL.
        Intent saml = shadowOf(pressSso()).getNextStartedActivity();
        String page = server.url() + "sso/542315051";
        assertEquals(page, saml.getStringExtra("url"));
        assertEquals(page, shadowOf((WebView) content(start(Activity_SamlLogin.class, saml))).getLastLoadedUrl());

        server.stop();
        // A data file holding only an academy record without SSO makes the screen stay open and
        // explain why.
        Path data = Files.createTempFile("lms", ".txt");
        Files.writeString(data, "academy|542315051|Dutch Academy|no|false|||\n");
        serve(data);
        assertNull(next(pressSso()));
        assertEquals("Single sign-on is not set up for Dutch Academy", ShadowToast.getTextOfLatestToast());
        // With no server at all the request fails, and a generic message appears.
        server.stop();
        pressSso();
        assertEquals("SSO is not available. Try again later", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void homeLogOutLogsOutAndOpensLogin() {
        prefs.edit().putString("userid", "1001").putString("email", "jo@academy.example").apply();
        Activity_Home home = start(Activity_Home.class, null);
        // Home's content is the Log out button, and its click starts Activity_Logout.
        content(home).performClick();
        Activity_Logout logout = start(Activity_Logout.class, shadowOf(home).getNextStartedActivity());
        // Logout returns to the login screen and ends the session, but the saved email stays.
        assertEquals(Activity_DutchBrosLogin.class.getName(), next(logout));
        assertFalse(prefs.contains("userid"));
        assertEquals("jo@academy.example", prefs.getString("email", ""));
    }

    @Test
    public void dataBinderMapperListsDependenciesAndBindsNothing() {
        // The app's mapper lists the base adapters' mapper, then the core's, and binds nothing for
        // the new_login layout.
        DataBinderMapperImpl mapper = new DataBinderMapperImpl();
        assertEquals(androidx.databinding.library.baseAdapters.DataBinderMapperImpl.class, mapper.collectDependencies().get(0).getClass());
        assertEquals(core.schoox.DataBinderMapperImpl.class, mapper.collectDependencies().get(1).getClass());
        assertNull(mapper.getDataBinder(null, new View(context), R.layout.new_login));
    }
}
