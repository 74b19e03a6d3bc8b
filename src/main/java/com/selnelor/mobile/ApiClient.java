/*
 * Sends one JSON request per call to the licence server over HttpURLConnection and returns the
 * parsed JSON answer. An error status becomes an ApiException that carries the server's text, code
 * and device counts. The constructor fixes the root once, preferring the selnelor.api property.
 * Each request appends a relative endpoint such as "sites/list.php" to that root, opens its own
 * connection and disconnects it whether it returns or throws. The only state shared between calls
 * is the final root.
 */
package com.selnelor.mobile;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Blocking JSON client for the licence server. Calls run on the caller's (network) thread.
 */
final class ApiClient {
    /**
     * An error answer of the server. The message is the server's text for the user.
     */
    static final class ApiException extends Exception {
        /**
         * code is null and the two counts are 0 when the error answer lacks those keys, because
         * optString and optInt fall back to these defaults.
         */
        final String code; final int maxDevices, activeDevices;
        ApiException(String message, String code, int maxDevices, int activeDevices) {
            super(message); this.code = code; this.maxDevices = maxDevices; this.activeDevices = activeDevices;
        }
    }

    final String base;

    /**
     * The system property selnelor.api, when set, replaces the given root, so a run can point the
     * app at a server on this machine.
     */
    ApiClient(String base) {
        // The property beats the argument: the tests pass a public root here and still end up at
        // the local server's root.
        String root = System.getProperty("selnelor.api", base);
        // A root with an ftp scheme is refused here with IllegalArgumentException, as the login
        // test shows, so no client ever holds a root that webUrl rejects.
        if (!MainActivity.webUrl(root)) throw new IllegalArgumentException("Sunucu adresi geçersiz: " + root);
        this.base = root;
    }

    /**
     * GET when body is null, else POST of the JSON. An HTTP error status throws ApiException with
     * the server's error text; network failures throw as they are.
     */
    JSONObject request(String endpoint, JSONObject body, String token) throws Exception {
        // Plain concatenation, so the root must end with a slash and the endpoint must not start
        // with one; a root ending in api/v1/ plus sites/list.php gives api/v1/sites/list.php.
        HttpURLConnection connection = (HttpURLConnection) new URL(base + endpoint).openConnection();
        // 15 s to connect and 20 s between reads; a stalled server raises a
        // SocketTimeoutException, which is an IOException and passes to the caller unwrapped.
        connection.setConnectTimeout(15000); connection.setReadTimeout(20000);
        connection.setRequestProperty("Accept", "application/json");
        if (token != null && !token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
        try {
            if (body != null) {
                connection.setRequestMethod("POST"); connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
            }
            // Sends the request, including any body written above, and blocks for the status, so
            // the body must be fully written and closed before this line.
            int status = connection.getResponseCode();
            JSONObject answer;
            // For statuses of 400 and above the body is on the error stream; getInputStream would
            // throw an IOException there instead of giving the server's JSON.
            try (InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096]; int count;
                while ((count = in.read(buffer)) != -1) bytes.write(buffer, 0, count);
                // A body that is not a JSON object throws JSONException here, for error statuses
                // too, so the caller then sees that exception rather than an ApiException.
                answer = new JSONObject(bytes.toString("UTF-8"));
            }
            if (status >= 400) {
                // When the answer has no error text, the message names the status instead, for
                // example "(HTTP 502)".
                throw new ApiException(answer.optString("error", "Sunucu hatası (HTTP " + status + ")"), answer.optString("code", null),
                        answer.optInt("max_devices"), answer.optInt("active_devices"));
            }
            // The finally block below disconnects on this return and on every throw above.
            return answer;
        } finally { connection.disconnect(); }
    }
}
