/*
 * Keeps per-slot page bridges, roles and gold settings, and runs a 100 ms main-thread loop that
 * reads the leader page's state, passes it to LeaderManager and moves the followers. The loop runs
 * only while the manager is resumed and at least one account is registered: registerAccount and
 * resume start it, suspend and dispose stop it. setRole keeps at most one MAIN and keeps
 * LeaderManager's leader in step with the roles. Nothing is locked, so every call must come from
 * the main thread.
 */
package com.selnelor.mobile.core;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Accounts by slot index, their roles and auto-gold state, and the leader/follower bot. Everything
 * runs on the main thread, where the WebViews live.
 */
public final class AccountManager {
    public interface RoleChangeListener { void onRoleChanged(int index, AccountRole role); }

    private static final long TICK_MS = 100;

    private final Map<Integer, AndroidGameWebViewBridge> bridges = new HashMap<>();
    private final Map<Integer, AccountRole> roles = new HashMap<>();
    private final Map<Integer, Boolean> autoGold = new HashMap<>();
    private final Map<Integer, Integer> goldIntervals = new HashMap<>();
    private final LeaderManager leaderManager = new LeaderManager();
    /**
     * FollowerManager is given these same two map objects, so every role or bridge change made
     * here is visible to it at once.
     */
    private final FollowerManager followerManager = new FollowerManager(roles, bridges);
    private final BotSettings botSettings = new BotSettings();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private RoleChangeListener roleChangeListener;
    /**
     * Starts false, so registering accounts alone does not start the loop until resume is called.
     */
    private boolean resumed;

    // Reads the leader's state; followers move only while the bot is on and the leader is alive,
    // so they wait while it is dead.
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            Integer leader = leaderManager.getActiveLeaderSlotIndex();
            AndroidGameWebViewBridge bridge = leader == null ? null : bridges.get(leader);
            // readState answers later, through a WebView callback, so by the time it runs the
            // manager may have been suspended or the leader may have changed.
            if (bridge != null) bridge.readState(state -> {
                // Drops a late answer, so an old leader's state never becomes the baseline or the
                // move target for a new leader.
                if (!resumed || !leader.equals(leaderManager.getActiveLeaderSlotIndex())) return;
                leaderManager.update(state);
                if (botSettings.globalBotEnabled && state.alive) followerManager.follow(state);
            });
            // Reposts even when there is no leader or bridge, so a leader set later is picked up
            // within one tick.
            handler.postDelayed(this, TICK_MS);
        }
    };

    public LeaderManager getLeaderManager() { return leaderManager; }

    public FollowerManager getFollowerManager() { return followerManager; }

    public BotSettings getBotSettings() { return botSettings; }

    public void setRoleChangeListener(RoleChangeListener listener) { roleChangeListener = listener; }

    public void registerAccount(int index, AndroidGameWebViewBridge bridge) { bridges.put(index, bridge); schedule(); }

    public AccountRole getRole(int index) { return roles.getOrDefault(index, AccountRole.MANUAL); }

    /**
     * A new MAIN turns the old one MANUAL. An unchanged role is silent, since the Hesaplar section
     * sets the leader on every render and the listener renders again.
     */
    public void setRole(int index, AccountRole role) {
        // The early return keeps the listener quiet; otherwise each render that sets the same
        // leader would trigger another render.
        if (getRole(index) == role) return;
        List<Integer> changed = new ArrayList<>();
        if (role == AccountRole.MAIN) {
            for (Map.Entry<Integer, AccountRole> entry : roles.entrySet()) {
                // Demotes every existing MAIN in place and records its slot, so the listener can
                // redraw it.
                if (entry.getValue() == AccountRole.MAIN) { entry.setValue(AccountRole.MANUAL); changed.add(entry.getKey()); }
            }
        }
        roles.put(index, role); changed.add(index);
        if (role == AccountRole.MAIN) leaderManager.setLeader(index);
        else if (Objects.equals(leaderManager.getActiveLeaderSlotIndex(), index)) leaderManager.setLeader(null);
        // Old MAINs come first, then the new slot: with slot 0 as MAIN, setRole(2, MAIN) calls (0,
        // MANUAL) and then (2, MAIN).
        if (roleChangeListener != null) for (int slot : changed) roleChangeListener.onRoleChanged(slot, roles.get(slot));
    }

    /** The interval is kept as given, so turning gold off keeps the last one. */
    public void setAutoGold(int index, boolean enabled, int intervalMs) {
        // Both values are stored per slot, and the interval is stored even when enabled is false.
        autoGold.put(index, enabled); goldIntervals.put(index, intervalMs);
    }

    public void resume() { resumed = true; schedule(); }

    public void suspend() { resumed = false; handler.removeCallbacks(tick); }

    /** Stops the bot and forgets accounts, roles and leader; a later login registers them again. */
    public void dispose() {
        handler.removeCallbacks(tick);
        // resumed is left as it was, so a later registerAccount restarts the loop at once if the
        // screen is still resumed.
        bridges.clear(); roles.clear(); autoGold.clear(); goldIntervals.clear();
        leaderManager.setLeader(null);
    }

    private void schedule() {
        handler.removeCallbacks(tick);
        // Removing first guarantees that repeated calls never leave two loops running.
        if (resumed && !bridges.isEmpty()) handler.postDelayed(tick, TICK_MS);
    }
}
