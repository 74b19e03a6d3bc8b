/*
 * Unit tests for account roles in AccountManager, which feeds LeaderManager and FollowerManager,
 * and for the order of LeaderManager's death and respawn events. The listeners record events as
 * strings so that the exact sequence, including the events that are left out, can be compared.
 */
package com.selnelor.mobile.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {
    @Test public void rolesKeepOneMainStaySilentWhenUnchangedAndAreForgotten() {
        AccountManager accounts = new AccountManager();
        List<String> heard = new ArrayList<>();
        accounts.setRoleChangeListener((index, role) -> heard.add(index + " " + role));
        accounts.setRole(0, AccountRole.MAIN);
        // Setting the same role again sends no notification.
        accounts.setRole(0, AccountRole.MAIN);
        // Moving MAIN to slot 2 first demotes slot 0 to MANUAL, so exactly one main is kept.
        accounts.setRole(2, AccountRole.MAIN);
        assertEquals("[0 MAIN, 0 MANUAL, 2 MAIN]", heard.toString());
        assertEquals(Integer.valueOf(2), accounts.getLeaderManager().getActiveLeaderSlotIndex());
        // Turning the main into a follower leaves no leader.
        accounts.setRole(2, AccountRole.FOLLOWER);
        assertNull(accounts.getLeaderManager().getActiveLeaderSlotIndex());
        // Only followers that have a tab count.
        accounts.registerAccount(2, new AndroidGameWebViewBridge(new WebView(RuntimeEnvironment.getApplication()), 2, ""));
        accounts.setRole(3, AccountRole.FOLLOWER);
        // Slots 2 and 3 are both followers, but only slot 2 has a registered bridge, so the count
        // is 1.
        assertEquals(1, accounts.getFollowerManager().getActiveFollowerCount());
        accounts.setRole(1, AccountRole.MAIN);
        // dispose resets every role to MANUAL and clears the leader set on slot 1 and the
        // followers.
        accounts.dispose();
        assertEquals(AccountRole.MANUAL, accounts.getRole(2));
        assertEquals(0, accounts.getFollowerManager().getActiveFollowerCount());
        assertNull(accounts.getLeaderManager().getActiveLeaderSlotIndex());
    }

    static PlayerState state(boolean alive) { PlayerState state = new PlayerState(); state.alive = alive; return state; }

    @Test public void aLeaderDiesAndRespawnsOnlyAfterItsFirstState() {
        LeaderManager leader = new LeaderManager();
        List<String> heard = new ArrayList<>();
        leader.setListener(new LeaderManager.Listener() {
            @Override public void onLeaderChanged(Integer slot) { heard.add("leader " + slot); }
            @Override public void onLeaderStateUpdated(PlayerState state) {}
            @Override public void onLeaderDied() { heard.add("died"); }
            @Override public void onLeaderRespawned() { heard.add("respawned"); }
        });
        leader.setLeader(1);
        // The first state after setLeader only sets a baseline: dead here gives no event, alive
        // then gives respawned, a second alive gives nothing, and dead gives died.
        leader.update(state(false));
        leader.update(state(true));
        leader.update(state(true));
        leader.update(state(false));
        // Setting the same leader again is silent; switching to 4 resets the baseline, so its
        // first alive state gives no respawn.
        leader.setLeader(1);
        leader.setLeader(4);
        leader.update(state(true));
        assertEquals("[leader 1, respawned, died, leader 4]", heard.toString());
    }
}
