/*
 * Posts the email and password saved under schooxAuth to the server's mobile/login.php while a
 * spinner shows, then routes on the JSON answer. A reply carrying userid stores the session and
 * academy and opens Activity_Home. Any other reply, a non-JSON body or a network failure goes
 * through failed, which logs out and returns to the login screen. HttpTask calls loginCallback on
 * the main thread only after the worker finishes, so authPrefs is set by the time the callback
 * uses it.
 */
package core.schoox.login;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ProgressBar;

import core.schoox.Activity_Home;
import core.schoox.SchooxRegistry;
import core.schoox.utils.HttpRequests;
import core.schoox.utils.SchooxActivity;
import core.schoox.utils.SchooxUtils;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Signs in at the server with the email and password that the login screen saved. */
public class Activity_LoggingIn extends SchooxActivity {
    /**
     * Assigned in onCreate before the request starts; the callback writes the session here.
     */
    private SharedPreferences authPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new ProgressBar(this));
        authPrefs = getSharedPreferences("schooxAuth", Context.MODE_PRIVATE);
        // A key that was never saved is posted as an empty string.
        Map<String, String> fields = new HashMap<>();
        fields.put("email", authPrefs.getString("email", ""));
        fields.put("password", authPrefs.getString("password", ""));
        new HttpRequests.HttpTask(loginCallback) {
            @Override
            public String doInBackground(Void... voids) {
                super.doInBackground(voids);
                // Runs on the worker thread; a network failure gives null, which reaches onError
                // as null.
                return HttpRequests.INSTANCE.doPostRequest(SchooxUtils.baseUrl + "mobile/login.php", fields);
            }
        }.execute();
    }

    /**
     * Built at construction, before onCreate hands it to the HttpTask.
     */
    private final HttpRequests.HttpCallback loginCallback = new HttpRequests.HttpCallback() {
        @Override
        public void onStart() {
        }

        @Override
        public void onFinish() {
        }

        @Override
        public void onError(String response) {
            if (response != null) {
                SchooxUtils.logError(response);
            }
            // Reached both for a network failure, where response is null, and for a body that is
            // not a JSON object.
            failed("Login is not available. Try again later");
        }

        @Override
        public void onSuccess(JSONObject object) {
            // A JSON reply without userid, such as a rejected password, counts as failure; the
            // server's error text is shown when it sends one.
            if (!object.has("userid")) {
                failed(object.optString("error", "Login failed"));
                return;
            }
            JSONObject academy = object.optJSONObject("academy");
            // The kk pattern writes hours 1 to 24, so 00:05 is stored as 24:05. A null academy
            // removes any stored one, so getAcademyInfo then gives null.
            authPrefs.edit()
                    .putString("userid", object.optString("userid"))
                    .putString("lastlogin", new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", Locale.US).format(new Date()))
                    .putString("academy", academy == null ? null : academy.toString())
                    .apply();
            startActivity(new Intent(Activity_LoggingIn.this, Activity_Home.class));
            finish();
        }
    };

    /**
     * Shows the reason, ends the session and reopens the login screen. The light extra is passed
     * on as showloginfailed, and the test shows the login screen then reports an expired login.
     */
    private void failed(String message) {
        SchooxUtils.showMessage(this, message);
        SchooxUtils.logout(this);
        Intent intent = SchooxRegistry.initializer.getLoginIntent(this);
        intent.putExtra("showloginfailed", getIntent().getBooleanExtra("light", false));
        startActivity(intent);
        finish();
    }
}
