/*
 * Checks the scripts that tests send into tab 0's page: bridge injection when a page finishes
 * loading, reading and applying the nick and skin, the 8 s nick rotation, and the pulse rates of
 * Space and gold. Page answers are fed by hand into the last evaluated callback.
 */
package com.selnelor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class BridgeTest extends Harness {
    /**
     * The nick field's label; colons in its text separate the names to rotate.
     */
    static final String NICK = "Oyundaki nick kutusu (8sn döngü için: nick1:nick2)";

    void pageAnswers(String value) { web(0).getLastEvaluatedJavascriptCallback().onReceiveValue(value); }

    /**
     * Looks only at the last script sent, so each check must follow its send directly.
     */
    boolean sent(String nick) { return web(0).getLastEvaluatedJavascript().contains("sendNickAndPlay(\"" + nick + "\")"); }

    @Test public void nickAndSkinAreReadAppliedAndRotated() throws Exception {
        enter();
        web(0).getWebViewClient().onPageFinished(slots().get(0).web, "https://arena.example/");
        // onPageFinished sends the slot assignment and the bridge script directly, without the
        // guard that readState and follow add.
        assertEquals("window.__selnelor_slot=0;" + get("gameBridge"), web(0).getLastEvaluatedJavascript());
        click("Otomasyon");
        // Answers the read that opening Otomasyon started, filling both fields.
        pageAnswers("{\"nick\":\"Kaptan\",\"skin\":\"ejder\"}");
        assertEquals("Kaptan ejder", edit(NICK).getText() + " " + edit("Oyundaki skin kutusu").getText());
        // Three names; the first is sent on apply, then one every 8000 ms, wrapping from c back to
        // a.
        edit(NICK).setText("a:b:c");
        click("Ayarları uygula");
        assertTrue(sent("a"));
        pageAnswers("{\"nick\":true,\"skin\":{\"found\":true}}");
        assertEquals("Nick rotatörü devrede (8 sn döngü: 3 isim · nick + otomatik Oyna).", text("status"));
        settle(8000); assertTrue(sent("b"));
        settle(8000); assertTrue(sent("c"));
        settle(8000); assertTrue(sent("a"));
        click("Ayarları uygula");
        // Both lookups failing produces the not-found status.
        pageAnswers("{\"nick\":false,\"skin\":{\"found\":false}}");
        assertEquals("Oyun nick/skin alanı bulunamadı. Oyunun giriş ekranını açıp tekrar uygula.", text("status"));
    }

    @Test public void spaceAndGoldPulsesKeepTheirRates() throws Exception {
        enter();
        click("Otomasyon");
        click("Oto Space"); click("Oto Gold (Z + X)");
        // 10 TPS means 10 Z+X per second.
        edit("Gold / ZX TPS (1 - 100)").setText("10");
        click("Ayarları uygula");
        settle(10);
        int macros = 0, jumps = 0;
        Pattern pulse = Pattern.compile("automationPulse\\((\\d+),(\\d+)\\)");
        // One second after the first pulses, in half-tick steps so that each step sees one pulse at most.
        for (int step = 0; step < 100; step++) {
            // Overwrites the last script with an empty one, so a pulse is counted only in the step
            // that sent it.
            slots().get(0).web.evaluateJavascript("", null);
            settle(10);
            Matcher m = pulse.matcher(web(0).getLastEvaluatedJavascript());
            if (m.find()) { macros += Integer.parseInt(m.group(1)); jumps += Integer.parseInt(m.group(2)); }
        }
        // 10 Z+X at the set 10 TPS, and 5 Space in the same second.
        assertEquals("10 Z+X, 5 Space", macros + " Z+X, " + jumps + " Space");
    }
}
