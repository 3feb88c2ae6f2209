/*
 * Sends one form-encoded POST to the server and delivers the reply text to a callback on the main
 * thread. A caller builds the request with an id and an optional progress message, attaches an
 * ApiCallback, then calls execute. The callback field is read only when the reply arrives, so
 * attach must come before that point. execute shows the dialog, runs post on a new thread, then
 * posts back to the main looper to dismiss the dialog and call onResponse. The method and id
 * passed to onResponse let one callback tell several requests apart; a failed call dismisses the
 * dialog but never reaches the callback.
 */
package webapi;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.fw.gps.anytracking.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * One call to the tracking server: POSTs the parameters, form-encoded, to the base URL (the
 * api_url setting) plus the method name, off the main thread, and hands the body text to the
 * attached callback on the main thread.
 */
public class ApiRequest {
    public interface ApiCallback {
        void onResponse(String method, int requestId, String response);
    }

    private final Context context;
    private final int requestId;
    private final String progressMessage;
    private final String method;
    private ApiCallback callback;

    /**
     * With showProgress, the default loading message shows while the call runs.
     */
    public ApiRequest(Context context, int requestId, boolean showProgress, String method) {
        // The loading string is fetched only when showProgress is true; otherwise the message is
        // null and execute shows no dialog.
        this(context, requestId, showProgress ? context.getString(R.string.loading) : null, method);
    }

    /**
     * Shows progressMessage in a progress dialog while the call runs.
     */
    public ApiRequest(Context context, int requestId, String progressMessage, String method) {
        this.context = context;
        this.requestId = requestId;
        this.progressMessage = progressMessage;
        this.method = method;
    }

    public void attach(ApiCallback callback) {
        this.callback = callback;
    }

    public void execute(final Map parameters) {
        final ProgressDialog dialog = progressMessage == null ? null
                : ProgressDialog.show(context, null, progressMessage);
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        // The method name is appended to the api_url string with no separator, so the setting must
        // already end with the separator the server expects.
        final String url = context.getString(R.string.api_url) + method;
        new Thread(new Runnable() {
            @Override
            public void run() {
                String body = null;
                try {
                    body = post(url, parameters);
                } catch (Exception e) {
                    // No answer: the callback is not called, as there is nothing to read.
                    e.printStackTrace();
                }
                final String response = body;
                // Posted after a successful call and after a caught exception alike, so the dialog
                // is dismissed in both cases.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        // An empty body still reaches the callback; only a null body from a caught
                        // exception, or no attached callback, skips it.
                        if (response != null && callback != null) {
                            callback.onResponse(method, requestId, response);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Keys and values go through String.valueOf before URL encoding, so {Name=demo, Pass=a b}
     * becomes "Name=demo&Pass=a+b", in the map's iteration order.
     */
    private static String post(String url, Map<?, ?> parameters) throws Exception {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<?, ?> entry : parameters.entrySet()) {
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(String.valueOf(entry.getKey()), "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Allows 15 s to connect and 30 s to read; running over either throws, and execute
            // treats that as no answer.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();
            // HttpURLConnection throws here for an HTTP error status, so an error reply counts as
            // a failure and never reaches the callback.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            // The loop ends at end of stream, when read returns -1.
            for (int n; (n = in.read(chunk)) > 0; ) {
                buffer.write(chunk, 0, n);
            }
            in.close();
            return buffer.toString("UTF-8");
        } finally {
            // Runs after success and after an exception, releasing the connection either way.
            connection.disconnect();
        }
    }
}
