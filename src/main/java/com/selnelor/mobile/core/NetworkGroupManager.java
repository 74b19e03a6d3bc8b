/*
 * On a background thread, posts the device id and account count to network/assign.php through the
 * given Caller. It then reports on the main thread: each assignment, then stateListener, then
 * killSwitchListener if the answer sets kill_switch, then onReady. Any exception from the request
 * becomes a null answer, which reports no assignments but still runs stateListener and onReady.
 * The listener fields are called without null checks, so they must be set before initialize.
 */
package com.selnelor.mobile.core;

import android.content.Context;
import android.os.Handler;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Asks the server which network each account plays through. Listeners and onReady run on the
 * main thread; on failure the accounts stay direct.
 */
public final class NetworkGroupManager {
    /**
     * Has the same shape as ApiClient.request, so that request can be passed in as this Caller.
     */
    public interface Caller { JSONObject request(String endpoint, JSONObject body, String token) throws Exception; }

    public interface AccountAssignedListener { void onAccountAssigned(int accountId, String ip, String gameNetworkToken); }

    public AccountAssignedListener accountAssignedListener;
    public Runnable stateListener, killSwitchListener;
    private final Handler ui;

    public NetworkGroupManager(Context context) { ui = new Handler(context.getMainLooper()); }

    public void initialize(Caller caller, String token, String deviceId, int accounts, Runnable onReady) {
        new Thread(() -> {
            JSONObject answer;
            try {
                answer = caller.request("network/assign.php", new JSONObject().put("device_id", deviceId).put("accounts", accounts), token);
            } catch (Exception error) { answer = null; }
            // An effectively final copy, needed because the posted lambda captures it.
            JSONObject result = answer;
            ui.post(() -> {
                JSONArray assignments = result == null ? null : result.optJSONArray("assignments");
                for (int i = 0; assignments != null && i < assignments.length(); i++) {
                    JSONObject a = assignments.optJSONObject(i);
                    // Missing fields arrive as 0 or an empty string, the optInt and optString
                    // defaults.
                    accountAssignedListener.onAccountAssigned(a.optInt("account_id"), a.optString("ip"), a.optString("token"));
                }
                stateListener.run();
                // Runs after stateListener and before onReady.
                if (result != null && result.optBoolean("kill_switch")) killSwitchListener.run();
                onReady.run();
            });
        }, "network-groups").start();
    }
}
