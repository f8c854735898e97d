/*
 * Static helpers shared by the screens: the server address, the session kept in the schooxAuth
 * preferences, device checks, messages, logging, and launching other apps or an email composer.
 * Several helpers take no context and read Application_Schoox.instance, so they work only after
 * the application's onCreate has run. The login screen and Activity_LoggingIn fill those
 * preferences. logout clears only userid, lastlogin and password, and isLoggedIn tests userid
 * alone.
 */
package core.schoox.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.hardware.biometrics.BiometricManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

import vj.AcademyInfo;

public class SchooxUtils {
    /** The server; the system property schoox.baseUrl points it at another. */
    public static String baseUrl = System.getProperty("schoox.baseUrl", "https://app.lms.example/");
    public static Typeface typeface;
    /**
     * The test expects the login screen to sign in again when this is set and then reset it to
     * false.
     */
    public static boolean forceLogin;
    public static boolean loginScreenVisible;

    private static final String TAG = "Schoox";
    /**
     * Common locations of a su binary, checked by isDeviceRooted.
     */
    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su"};

    public static void initialize() {
        typeface = Typeface.SANS_SERIF;
    }

    private static SharedPreferences authPrefs(Context context) {
        return context.getSharedPreferences("schooxAuth", Context.MODE_PRIVATE);
    }

    public static AcademyInfo getAcademyInfo(Context context) {
        String academy = authPrefs(context).getString("academy", null);
        try {
            // Reads the academy JSON that Activity_LoggingIn stores. An absent value gives null,
            // and malformed text is logged and also gives null.
            return academy == null ? null : new AcademyInfo(new JSONObject(academy));
        } catch (JSONException e) {
            logException(e);
            return null;
        }
    }

    public static boolean isDeviceRooted() {
        // A build signed with test keys counts as rooted without the file checks.
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    /** Ends the session; the saved email and the settings stay. */
    public static void logout(Context context) {
        authPrefs(context).edit().remove("userid").remove("lastlogin").remove("password").apply();
    }

    public static boolean isLoggedIn(Context context) {
        return authPrefs(context).contains("userid");
    }

    public static void setLoginMode(Context context, int mode) {
        authPrefs(context).edit().putInt("login_mode", mode).apply();
    }

    public static boolean isQuickLoginEnabled() {
        // Stays false until something stores quick_login.
        return authPrefs(Application_Schoox.instance).getBoolean("quick_login", false);
    }

    public static boolean isQuickLoginAvailable() {
        // The SDK check comes first so the API 30 BiometricManager calls are skipped on older
        // systems; only strong biometrics count.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                && Application_Schoox.instance.getSystemService(BiometricManager.class)
                .canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS;
    }

    public static void showMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void logError(String message) {
        Log.e(TAG, message);
    }

    public static void logException(Exception e) {
        Log.e(TAG, e.toString(), e);
    }

    public static Intent findInstalledApp(String appId) {
        // getLaunchIntentForPackage gives null when no launchable app has that id.
        return Application_Schoox.instance.getPackageManager().getLaunchIntentForPackage(appId);
    }

    public static void openApp(Activity activity, String appId) {
        activity.startActivity(findInstalledApp(appId));
    }

    public static void openContactSupport(Activity activity, String academyName, String label, String academyId) {
        // Opens a composer with no recipient and a subject of the form label - name (id); for
        // example, Help, Demo and 7 give Help - Demo (7).
        openEmail(activity, "", label + " - " + academyName + " (" + academyId + ")");
    }

    public static void openSupportEmail(Activity activity, String address) {
        openEmail(activity, address, null);
    }

    private static void openEmail(Activity activity, String address, String subject) {
        // An empty address gives a bare mailto: with the recipient left blank, and a null subject
        // is put as a null extra.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        activity.startActivity(intent);
    }
}
