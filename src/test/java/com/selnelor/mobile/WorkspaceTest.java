package com.selnelor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.selnelor.mobile.core.NetworkGroupManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class WorkspaceTest extends Harness {
    /**
     * Returns the "active" field, the index of the selected tab.
     */
    int active() { return (int) get("active"); }

    /**
     * Returns the visibility of the view held in the activity field with that name.
     */
    int visible(String name) { return ((View) get(name)).getVisibility(); }

    /** Robolectric's WebView provider never takes focus; the game takes it here as the real one does. */
    void focusGame(int slot) { shadowOf(app).setCurrentFocus(slots().get(slot).web); }

    /**
     * Sends only a key-down event, with down time, event time and repeat all 0; meta carries
     * modifiers such as META_SHIFT_ON.
     */
    void key(int code, int meta) { app.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0, meta)); }

    @Test public void enteringOpensTheLicensedTabsWithTheFirstOneLoaded() throws Exception {
        // The profile is saved before build(), so slot_no 2 becomes the label of the second tab
        // (index 1), giving "Hesap 01 Okçu Hesap 05".
        new ApiClient(server.base).request("game_profiles/update.php", new JSONObject().put("slot_no", 2).put("label", "Okçu").put("email", ""), TOKEN);
        build();
        assertEquals("● Çalışma alanı hazır", text("status"));
        assertEquals(5, slots().size());
        assertEquals("Hesap 01 Okçu Hesap 05", slots().get(0).label + " " + slots().get(1).label + " " + slots().get(4).label);
        assertEquals("https://arena.example/", web(0).getLastLoadedUrl());
        // Only the first tab gets a WebView at entry; the others stay null until they are
        // selected.
        assertNull(slots().get(1).web);
        // The prefix is "selnelor_" followed by exactly 24 lowercase hex digits.
        assertTrue(((String) get("profilePrefix")).matches("selnelor_[0-9a-f]{24}"));
    }

    @Test public void tabsSwitchByStripArrowsAndYOutsideTextFields() throws Exception {
        enter();
        click("Hesap 3");
        assertEquals(2, active());
        assertEquals(View.VISIBLE, slots().get(2).web.getVisibility());
        assertEquals(View.INVISIBLE, slots().get(0).web.getVisibility());
        // The previous button wraps around, so three presses from index 2 go 2→1→0→4, and next
        // from 4 wraps to 0.
        click("Önceki hesap"); click("Önceki hesap"); click("Önceki hesap");
        assertEquals(4, active());
        click("Sonraki hesap");
        assertEquals(0, active());
        focusGame(0);
        // Y is decided only after the focused tab answers the evaluated JavaScript: "false" lets
        // Shift+Y step back from 0 to 4, while "true" leaves the tab unchanged, as inside a text
        // field; plain Y then steps forward from 4 to 0.
        key(KeyEvent.KEYCODE_Y, KeyEvent.META_SHIFT_ON);
        web(0).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(4, active());
        focusGame(4);
        key(KeyEvent.KEYCODE_Y, 0);
        web(4).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals(4, active());
        key(KeyEvent.KEYCODE_Y, 0);
        web(4).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(0, active());
    }

    @Test public void sitesOpenInAllTabsOrInTheSelectedOne() throws Exception {
        enter();
        click("Hesap 2");
        click("Tüm Sekmeleri Değiştir");
        // Item 1 is the Kale site, and it loads in every tab that already has a WebView (tabs 0
        // and 1).
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("https://kale.example/oyun", web(0).getLastLoadedUrl());
        assertEquals("https://kale.example/oyun", web(1).getLastLoadedUrl());
        click("Site");
        // Selection 0 is the arena site, which "Seçili hesapta aç" loads only into the active tab
        // (index 1), so tab 0 keeps Kale.
        spinner(0).setSelection(0);
        click("Seçili hesapta aç ↗");
        assertEquals("https://arena.example/", web(1).getLastLoadedUrl());
        assertEquals("https://kale.example/oyun", web(0).getLastLoadedUrl());
        // After the bulk open, tab 2, which is unopened, gets the arena URL when it is first
        // selected, so the site choice carries over to tabs created later.
        click("⚡ Tüm sekmelerde aç (Toplu Değiştir)");
        assertEquals("https://arena.example/", web(0).getLastLoadedUrl());
        click("Hesap 3");
        assertEquals("https://arena.example/", web(2).getLastLoadedUrl());
    }

    @Test public void focusFullScreenAndPanelLeaveByBackAndEscAndAreKept() throws Exception {
        enter();
        click("Odak modu");
        assertEquals(View.GONE, visible("toolbar"));
        app.onBackPressed();
        assertEquals(View.VISIBLE, visible("toolbar"));
        key(KeyEvent.KEYCODE_F11, 0);
        assertEquals(View.VISIBLE, visible("floating"));
        key(KeyEvent.KEYCODE_ESCAPE, 0);
        assertEquals(View.GONE, visible("floating"));
        click("Sağ paneli aç / kapat");
        click("Odak modu");
        // With both the panel and focus mode on, Back closes only the drawer and focus mode stays
        // (toolbar still GONE).
        click("Sağ panel");
        app.onBackPressed();
        assertEquals(View.GONE, visible("drawer"));
        assertEquals(View.GONE, visible("toolbar"));
        click("Sağ panel");
        // Entering again keeps both the reopened drawer and focus mode.
        enter();
        assertEquals(View.VISIBLE, visible("drawer"));
        assertEquals(View.GONE, visible("toolbar"));
    }

    @Test public void serverSelectionConnectsToTheChosenSiteOrLogsOut() throws Exception {
        launch(); grant();
        call("showServerSelectionModal");
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        // Sites are listed as "Name (url)"; item 1 is Kale.
        assertEquals("Kale (https://kale.example/oyun)", shadowOf(choice).getItems()[1]);
        shadowOf(choice).clickOnItem(1);
        choice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(0);
        await(() -> !slots().isEmpty());
        assertEquals("https://kale.example/oyun", web(0).getLastLoadedUrl());
        launch(); grant();
        call("showServerSelectionModal");
        // The negative button logs out, so the token is emptied and the login prompt returns.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle(0);
        await(() -> !(boolean) get("busy"));
        assertEquals("", get("token"));
        assertEquals("Kullanıcı adı ve lisans şifrenle giriş yap.", text("loginStatus"));
    }

    @Test public void networkAssignmentsArriveOnTheMainThreadBeforeReady() throws Exception {
        launch(); grant();
        NetworkGroupManager manager = (NetworkGroupManager) get("networkManager");
        List<String> heard = new ArrayList<>();
        // This local named app holds the activity's own listener; the wrapper forwards to it so
        // the workspace still receives every assignment.
        NetworkGroupManager.AccountAssignedListener app = manager.accountAssignedListener;
        manager.accountAssignedListener = (id, ip, gameToken) -> {
            heard.add(id + "@" + ip + (Looper.myLooper() == Looper.getMainLooper()));
            app.onAccountAssigned(id, ip, gameToken);
        };
        call("prepareWorkspace", "https://arena.example/");
        await(() -> !slots().isEmpty() && slots().get(4).networkGroup.equals("DIRECT"));
        assertEquals("[0@127.0.0.1true, 1@127.0.0.1true, 2@127.0.0.1true, 3@127.0.0.1true, 4@127.0.0.1true]", heard.toString());
    }

    @Test public void withoutTheServerTheAccountsStayDirectAndReadyStillRuns() throws Exception {
        launch();
        NetworkGroupManager manager = (NetworkGroupManager) get("networkManager");
        List<String> heard = new ArrayList<>();
        manager.stateListener = () -> heard.add("state");
        manager.accountAssignedListener = (id, ip, gameToken) -> heard.add("assigned");
        // The server is closed before initialize, so the assign request fails; only the state
        // change and ready are expected, with no assignment.
        server.close();
        manager.initialize((endpoint, body, token) -> new ApiClient(server.base).request(endpoint, body, token), TOKEN, "cihaz", 5, () -> heard.add("ready"));
        await(() -> heard.contains("ready"));
        assertEquals("[state, ready]", heard.toString());
    }
}
