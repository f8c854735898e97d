/*
 * Sends blocking HTTP GETs and form-encoded POSTs and returns the body as a UTF-8 string, or null
 * on any IO failure. HttpTask moves such a call onto a new thread and brings its answer back to
 * the main thread. There, a body that parses as a JSON object goes to onSuccess, and anything
 * else, including null, goes to onError. Callers subclass HttpTask and override doInBackground to
 * make the request.
 */
package core.schoox.utils;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class HttpRequests {
    public static final HttpRequests INSTANCE = new HttpRequests();

    /**
     * All callbacks run on the main thread except onStart, which runs on whichever thread calls
     * execute.
     */
    public interface HttpCallback {
        void onStart();

        void onFinish();

        void onError(String response);

        void onSuccess(JSONObject object);
    }

    /** Runs doInBackground off the main thread and hands its answer to the callback on the main thread. */
    public static class HttpTask {
        private final HttpCallback callback;

        public HttpTask(HttpCallback callback) {
            this.callback = callback;
        }

        public String doInBackground(Void... voids) {
            return null;
        }

        /**
         * Each call starts a new thread; onFinish always comes before onSuccess or onError.
         */
        public void execute() {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            callback.onStart();
            new Thread(() -> {
                // Calls the override with no arguments; the base version returns null, which ends
                // in onError(null).
                String response = doInBackground();
                mainHandler.post(() -> {
                    callback.onFinish();
                    JSONObject object = null;
                    try {
                        // A JSON object that reports an error still reaches onSuccess, so callers
                        // must check its fields. A JSON array fails to parse here and goes to
                        // onError.
                        object = response == null ? null : new JSONObject(response);
                    } catch (JSONException e) {
                        // not JSON: onError gets the answer as it came
                    }
                    if (object != null) {
                        callback.onSuccess(object);
                    } else {
                        callback.onError(response);
                    }
                });
            }).start();
        }
    }

    /** The answer's body, or null; so too for the POST. */
    public String doGetRequest(String url, boolean logErrors) {
        return request(url, null, logErrors);
    }

    public String doPostRequest(String url, Map<String, String> fields) {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            // Keys and values are percent-encoded and joined with &, so a=1 and b=x y give
            // a=1&b=x%20y; the map's iteration order decides the field order.
            body.append(body.length() > 0 ? "&" : "").append(Uri.encode(field.getKey())).append('=').append(Uri.encode(field.getValue()));
        }
        return request(url, body.toString(), true);
    }

    private String request(String url, String body, boolean logErrors) {
        try {
            // The connection defaults to GET; setting doOutput makes it a POST once the body is
            // written.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // getInputStream throws an IOException for error statuses, so those also come back as
            // null.
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream answer = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Copies in 4096-byte chunks until read reports the end of the stream.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    answer.write(buffer, 0, n);
                }
                return answer.toString("UTF-8");
            }
        } catch (IOException e) {
            // Failures are logged only when the caller asks; doPostRequest always asks.
            if (logErrors) {
                SchooxUtils.logException(e);
            }
            return null;
        }
    }
}
