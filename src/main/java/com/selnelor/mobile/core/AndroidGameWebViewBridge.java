/*
 * Wraps one WebView and runs calls into its page. Each call is prefixed with a guard that defines
 * the slot and runs the bridge script only when window.selnelorBridge is missing. readState parses
 * the JSON result of state() into a PlayerState; follow sends coordinates and ignores the result.
 */
package com.selnelor.mobile.core;

import android.webkit.WebView;

import java.util.Locale;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to window.selnelorBridge in one tab's page. A page that has no bridge yet (still loading,
 * or navigated since onPageFinished) gets the slot and the script first, as onPageFinished does.
 */
public final class AndroidGameWebViewBridge {
    private final WebView web;
    private final String inject;

    public AndroidGameWebViewBridge(WebView web, int slot, String bridgeScript) {
        this.web = web;
        // The newline before the closing brace keeps a line comment at the end of the script from
        // commenting out the brace.
        this.inject = "if(!window.selnelorBridge){window.__selnelor_slot=" + slot + ";" + bridgeScript + "\n}";
    }

    /** The callback runs on the main thread; a page that answers no state is skipped. */
    void readState(Consumer<PlayerState> done) {
        web.evaluateJavascript(inject + "window.selnelorBridge.state()", result -> {
            try {
                // The callback gets the JSON text of the script's value; "null", a non-object or a
                // missing key throws JSONException, and that read is then dropped without calling
                // done.
                JSONObject value = new JSONObject(result);
                PlayerState state = new PlayerState();
                state.alive = value.getBoolean("alive"); state.x = value.getDouble("x"); state.y = value.getDouble("y");
                done.accept(state);
            } catch (JSONException ignored) {}
        });
    }

    void follow(double x, double y) {
        // Locale.US keeps a dot as the decimal separator on every device; 0.25 and 0.5 become
        // follow(0.2500,0.5000).
        web.evaluateJavascript(inject + String.format(Locale.US, "window.selnelorBridge.follow(%.4f,%.4f)", x, y), null);
    }
}
