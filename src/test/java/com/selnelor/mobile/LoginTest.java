/*
 * Covers the login screen and ApiClient against the licence server. It checks the opening text,
 * the input checks, the licence refusal with its dialog and link, a stored token refused at
 * startup, the login links, and ApiClient's error codes, messages, device counts, network failure
 * and root check.
 */
package com.selnelor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class LoginTest extends Harness {
    static String title(AlertDialog dialog) { return shadowOf(dialog).getTitle().toString(); }

    /**
     * settle(0) runs pending tasks, then the data URI of the activity started last is read.
     */
    String opened() { settle(0); return shadowOf(app).getNextStartedActivity().getDataString(); }

    @Test public void startsAtTheLoginScreenWithTheBridgeRead() throws Exception {
        launch();
        assertEquals("Kullanıcı adı ve lisans şifrenle giriş yap.", text("loginStatus"));
        assertTrue(((String) get("gameBridge")).contains("window.selnelorBridge"));
        view("Çalışma alanını aç →");
    }

    @Test public void loginChecksItsInputThenShowsTheLicenceRefusal() throws Exception {
        launch();
        click("Çalışma alanını aç →");
        // The terms box is checked before anything else.
        assertEquals("Giriş yapabilmek için Kullanıcı Sözleşmesini onaylamanız zorunludur.", text("loginStatus"));
        ((CheckBox) get("termsBox")).setChecked(true);
        ((EditText) get("usernameBox")).setText("ab"); ((EditText) get("passwordBox")).setText("gizli");
        click("Çalışma alanını aç →");
        // A two-letter username is refused with the same message as empty fields.
        assertEquals("Kullanıcı adı ve şifreni gir.", text("loginStatus"));
        ((EditText) get("usernameBox")).setText("oyuncu");
        click("Çalışma alanını aç →");
        // busy clears once the login request has answered.
        await(() -> !(boolean) get("busy"));
        assertTrue(text("loginStatus").contains("geçerli bir lisans bulunamadı"));
        AlertDialog expired = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("⚠️ Lisans Süreniz Doldu", title(expired));
        expired.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("https://license.example", opened());
        // A refused login leaves no stored token and no workspace.
        assertEquals("", new TokenStore(app).load());
        assertFalse((boolean) get("workspaceReady"));
    }

    @Test public void aStoredTokenIsCheckedWithTheServerAndRefused() throws Exception {
        // A saved server and token make launch check the token with the server instead of waiting
        // for input.
        RuntimeEnvironment.getApplication().getSharedPreferences("workspace", 0).edit().putString("server", server.base).commit();
        new TokenStore(RuntimeEnvironment.getApplication()).save(TOKEN);
        launch();
        await(() -> text("loginStatus").contains("lisans"));
        assertFalse((boolean) get("workspaceReady"));
        // The heartbeat came first: the stand-in now holds this token for the app's device.
        try { heartbeatFrom("başka"); fail(); }
        catch (ApiClient.ApiException conflict) { assertEquals("ACTIVE_SESSION_OTHER_DEVICE", conflict.code); }
    }

    @Test public void loginLinksOpenTheTermsAndTheLicenceSite() {
        launch();
        click("Sözleşme Maddelerini Oku ➔");
        assertEquals("Kullanıcı ve Lisans Sözleşmesi", title(ShadowAlertDialog.getLatestAlertDialog()));
        click("Lisans Al (license.example) ➔");
        assertEquals("https://license.example", opened());
    }

    @Test public void serverErrorsCarryTheirTextCodeAndDeviceCounts() throws Exception {
        ApiClient api = new ApiClient("https://license.example/api/v1/");
        // The property set by the harness replaces the root passed in.
        assertEquals(server.base, api.base);
        // A login without a licence password is refused as LICENSE_INVALID, with text that
        // mentions the licence.
        try { api.request("auth/login.php", new JSONObject().put("username", "oyuncu"), null); fail(); }
        catch (ApiClient.ApiException refused) { assertEquals("LICENSE_INVALID", refused.code); assertTrue(refused.getMessage().contains("lisans")); }
        // A request with no token is refused as UNAUTHORIZED.
        try { api.request("sites/list.php", null, null); fail(); }
        catch (ApiClient.ApiException refused) { assertEquals("UNAUTHORIZED", refused.code); }
        heartbeatFrom("bir");
        try { heartbeatFrom("iki"); fail(); }
        catch (ApiClient.ApiException conflict) { assertEquals(1, conflict.maxDevices); assertEquals(2, conflict.activeDevices); }
        server.close();
        // With the server closed, the failure reaches the caller as an IOException, not as an
        // ApiException.
        try { api.request("sites/list.php", null, TOKEN); fail(); }
        catch (ApiClient.ApiException wrong) { fail(); } catch (java.io.IOException expected) { }
        // An ftp root makes the constructor throw; the next test's setup resets the property.
        System.setProperty("selnelor.api", "ftp://127.0.0.1/");
        try { new ApiClient("https://license.example/api/v1/"); fail(); } catch (IllegalArgumentException expected) { }
    }
}
