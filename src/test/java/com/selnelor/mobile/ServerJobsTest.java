/*
 * Covers jobs that talk to the server once the workspace is open: saving the game profile, a site
 * that the server no longer offers, a heartbeat that finds the session on another device, the
 * announcement shown once, and logout when it succeeds and when it fails.
 */
package com.selnelor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.selnelor.mobile.core.AccountRole;

import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class ServerJobsTest extends Harness {
    @Test public void profileIsCheckedSavedAndListedAgain() throws Exception {
        enter();
        click("Profil ve çıkış");
        edit("Oyun e-postası").setText("posta-değil");
        click("Bilgileri kaydet");
        // An address without @ is refused before any request is made.
        assertEquals("Hesap etiketi veya e-postayı kontrol edin.", text("status"));
        edit("Hesap etiketi").setText("Ana Karakter");
        edit("Oyun e-postası").setText("ana@oyun.example");
        click("Bilgileri kaydet");
        await(() -> text("status").equals("Bilgilerin kaydedildi."));
        assertTrue(text("gameTitle").startsWith("Ana Karakter · "));
        // Reads the profile back from the server to confirm it was saved as slot 1.
        JSONObject saved = new ApiClient(server.base).request("game_profiles/list.php", null, TOKEN).getJSONArray("profiles").getJSONObject(0);
        assertEquals("1 Ana Karakter ana@oyun.example", saved.getInt("slotNo") + " " + saved.getString("label") + " " + saved.getString("email"));
    }

    @Test public void aSiteDroppedByTheServerLeavesItsTab() throws Exception {
        enter();
        // Rewrites the server's data so the tab's site address becomes an ftp one; after a
        // refresh, tab 0 is given an HTML page saying that access was removed.
        Files.write(data, new String(Files.readAllBytes(data), "UTF-8").replace("https://arena.example/", "ftp://kaldirildi").getBytes("UTF-8"));
        click("Site");
        click("Site listesini yenile");
        await(() -> web(0).getLastLoadDataWithBaseURL() != null);
        assertTrue(web(0).getLastLoadDataWithBaseURL().data.contains("Bu siteye erişim kaldırıldı"));
    }

    @Test public void heartbeatConnectsAndASecondDeviceEndsTheSession() throws Exception {
        enter();
        // The same token now comes from another device first.
        new ApiClient(server.base).request("auth/logout.php", new JSONObject(), TOKEN);
        // Another device heartbeats first; then the app's own heartbeat runnable is run directly
        // instead of waiting for its timer.
        heartbeatFrom("başka-cihaz");
        ((Runnable) get("heartbeat")).run();
        await(() -> !(boolean) get("busy"));
        assertEquals("Başka bilgisayarda oturum açık", LoginTest.title(ShadowAlertDialog.getLatestAlertDialog()));
        assertEquals("", new TokenStore(app).load());
        // The session is cleared both in storage and in the activity's field.
        assertEquals("", get("token"));
    }

    @Test public void theLatestAnnouncementShowsOnceAndIsListed() throws Exception {
        enter();
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Son duyuru", LoginTest.title(shown));
        shown.dismiss();
        ((Runnable) get("announcementPoll")).run();
        await(() -> !(boolean) get("busy"));
        assertNull(get("announcementDialog"));
        click("Site");
        // The announcement still appears in the Site section's list.
        view("Bakım duyurusu");
    }

    @Test public void logoutForgetsTheSessionOnBothSides() throws Exception {
        enter();
        click("Profil ve çıkış");
        click("Çıkış yap");
        await(() -> !(boolean) get("busy"));
        assertEquals("Kullanıcı adı ve lisans şifrenle giriş yap.", text("loginStatus"));
        // Logout clears the stored token, and the next heartbeat from another device succeeds.
        assertEquals("", new TokenStore(app).load());
        // The stand-in forgot the app's device along with the token.
        heartbeatFrom("başka-cihaz");
    }

    @Test public void aLogoutThatFailsKeepsTheWorkspaceAndItsLeader() throws Exception {
        enter();
        click("Sağ paneli aç / kapat"); settle(20);
        // With the server closed, logout fails with the connection message and slot 0 stays MAIN.
        server.close();
        click("Profil ve çıkış");
        click("Çıkış yap");
        await(() -> !(boolean) get("busy"));
        assertEquals("Sunucuya bağlanılamadı. İnternet bağlantını kontrol edip tekrar dene.", text("status"));
        assertEquals(AccountRole.MAIN, accounts().getRole(0));
    }
}
