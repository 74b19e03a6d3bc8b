/*
 * Keeps the current leader slot and its last known alive flag, and reports through one listener.
 * setLeader reports a leader change. update reports every state, and also reports a death or a
 * respawn when the alive flag flips. A new leader resets the flag, so its first state never counts
 * as a death or a respawn.
 */
package com.selnelor.mobile.core;

import java.util.Objects;

/**
 * Tracks the leader slot and turns its state reads into died and respawned events.
 */
public final class LeaderManager {
    public interface Listener {
        void onLeaderChanged(Integer newLeaderSlot);
        void onLeaderStateUpdated(PlayerState state);
        void onLeaderDied();
        void onLeaderRespawned();
    }

    private Listener listener;
    private Integer leader;
    // Null until the first state of the current leader, which only sets the baseline.
    private Boolean alive;

    public void setListener(Listener listener) { this.listener = listener; }

    public Integer getActiveLeaderSlotIndex() { return leader; }

    void setLeader(Integer slot) {
        // Setting the same slot again, null included, neither resets the baseline nor notifies.
        if (Objects.equals(slot, leader)) return;
        leader = slot; alive = null;
        if (listener != null) listener.onLeaderChanged(slot);
    }

    void update(PlayerState state) {
        Boolean before = alive; alive = state.alive;
        // The flag is stored before this check, so the baseline stays current even while no
        // listener is set.
        if (listener == null) return;
        listener.onLeaderStateUpdated(state);
        // Only a flip is reported: true then false calls onLeaderDied, false then true calls
        // onLeaderRespawned, and true then true calls neither.
        if (before == null || before == state.alive) return;
        if (state.alive) listener.onLeaderRespawned(); else listener.onLeaderDied();
    }
}
