/*
 * Drives the bot through the app's own UI under Robolectric. It covers choosing the leader by
 * spinner or button, the follower count and the Global Bot pause, follower moves, the leader's
 * death and respawn texts, and the gold presets. The leader page's state reads are answered by
 * hand through the shadow WebView's last callback.
 */
package com.selnelor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.selnelor.mobile.core.AccountRole;
import com.selnelor.mobile.core.GoldSpeedMode;

import org.junit.Test;

public class BotTest extends Harness {
    /** The Hesaplar panel makes slot 0 the leader; slot 1 follows from the Otomasyon switch. */
    void leaderAndFollower() throws Exception {
        // enter leaves the workspace connected with no request under way.
        enter();
        click("Hesap 2"); click("Otomasyon"); click("Follower (Ana hesabı takip et)");
        // settle(20) lets the Hesaplar panel lay out and set slot 0 as leader.
        click("Hesaplar"); settle(20);
    }

    /** Answers the leader page's next state read as the page would. */
    void leaderSays(String state) { settle(100); web(0).getLastEvaluatedJavascriptCallback().onReceiveValue(state); settle(0); }

    @Test public void oneLeaderIsChosenByTheSpinnerOrTheAutomationButton() throws Exception {
        enter();
        click("Sağ paneli aç / kapat"); settle(20);
        // Opening the right panel alone makes slot 0 MAIN.
        assertEquals(AccountRole.MAIN, accounts().getRole(0));
        spinner(0).setSelection(2); settle(20);
        click("Hesap 3");
        view("★ Hesap 3");
        // After spinner selection 2, tab Hesap 3 carries the star and the old leader is demoted to
        // MANUAL.
        assertEquals(AccountRole.MANUAL, accounts().getRole(0));
        click("Hesap 2"); click("Otomasyon"); click("★ BU HESABI ANA HESAP YAP"); settle(20);
        int mains = 0;
        // All five slots are checked, so a second MAIN anywhere would fail the count of 1.
        for (int i = 0; i < 5; i++) if (accounts().getRole(i) == AccountRole.MAIN) mains++;
        assertEquals(1, mains);
        assertEquals(AccountRole.MAIN, accounts().getRole(1));
        click("Hesaplar"); settle(20);
        // Keeps the panel's first child; if it is still the same object 500 ms later, setRole did
        // not trigger endless re-renders.
        View title = ((ViewGroup) get("drawerBody")).getChildAt(0);
        settle(500);
        assertSame(title, ((ViewGroup) get("drawerBody")).getChildAt(0));
    }

    @Test public void theFollowerSwitchCountsAndGlobalBotPauses() throws Exception {
        leaderAndFollower();
        assertEquals(AccountRole.FOLLOWER, accounts().getRole(1));
        // One follower with a tab gives "1 aktif"; turning Global Bot off shows the same count as
        // stopped.
        view("1 aktif");
        click("Global Bot");
        view("1 (DURDU)");
    }

    @Test public void followersTrackALiveLeaderOnlyWhileTheBotIsOn() throws Exception {
        leaderAndFollower();
        leaderSays("{\"alive\":true,\"x\":0.25,\"y\":0.5}");
        // 0.25 and 0.5 reach tab 1 with four decimals, as follow formats them.
        assertTrue(web(1).getLastEvaluatedJavascript().endsWith("window.selnelorBridge.follow(0.2500,0.5000)"));
        click("Global Bot");
        leaderSays("{\"alive\":true,\"x\":0.75,\"y\":0.5}");
        // With the bot off, the 0.75 move must not reach the follower.
        assertFalse(web(1).getLastEvaluatedJavascript().contains("0.7500"));
        click("Global Bot");
        leaderSays("{\"alive\":false,\"x\":0.125,\"y\":0.5}");
        // The bot is on again but the leader is dead, so 0.125 is not sent either.
        assertFalse(web(1).getLastEvaluatedJavascript().contains("0.1250"));
    }

    @Test public void theLeadersDeathAndRespawnAreAnnounced() throws Exception {
        enter();
        click("Sağ paneli aç / kapat"); settle(20);
        // The first state only sets the baseline; the dead state that follows produces the death
        // status.
        leaderSays("{\"alive\":true,\"x\":0.5,\"y\":0.5}");
        leaderSays("{\"alive\":false,\"x\":0.5,\"y\":0.5}");
        assertEquals("★ Lider öldü! Follower'lar beklemede.", text("status"));
        leaderSays("{\"alive\":true,\"x\":0.5,\"y\":0.5}");
        assertEquals("★ Lider yeniden doğdu! Takip devam ediyor.", text("status"));
    }

    @Test public void goldPresetsApplyToEveryTabAndCustomKeepsTheTypedSpeed() throws Exception {
        enter();
        click("Sağ paneli aç / kapat"); settle(20);
        spinner(1).setSelection(2); settle(20);
        click("Tümünde Oto Gold Aç");
        // Preset 2 is 40 TPS, so every slot gets 1000 / 40 = 25 ms.
        for (MainActivity.Slot slot : slots()) assertTrue(slot.gold && slot.macroInterval == 25);
        assertEquals("Oto Gold tüm hesaplarda açıldı · 40 TPS", text("status"));
        spinner(1).setSelection(3); settle(20);
        click("Hesaplar"); settle(20);
        assertEquals(GoldSpeedMode.CUSTOM, accounts().getBotSettings().goldMode);
        ((EditText) all(v -> v instanceof EditText).get(0)).setText("20");
        click("Tümünde Oto Gold Aç");
        // CUSTOM with a typed 20 TPS gives 1000 / 20 = 50 ms; slot 4 is the last of the five.
        assertEquals(50, slots().get(4).macroInterval);
    }
}
