/*
 * Finds, on every call, the slots whose role is FOLLOWER and that also have a registered bridge,
 * reading AccountManager's maps live, so the count and the moves always match the current roles.
 * follow sends the leader's x and y to each of them.
 */
package com.selnelor.mobile.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Moves the FOLLOWER accounts that have a tab to the leader's pointer. Roles and bridges are the
 * AccountManager's own maps.
 */
public final class FollowerManager {
    private final Map<Integer, AccountRole> roles;
    private final Map<Integer, AndroidGameWebViewBridge> bridges;

    FollowerManager(Map<Integer, AccountRole> roles, Map<Integer, AndroidGameWebViewBridge> bridges) {
        this.roles = roles; this.bridges = bridges;
    }

    /**
     * The order follows the HashMap's iteration and is not fixed; a FOLLOWER slot without a bridge
     * is skipped.
     */
    private List<AndroidGameWebViewBridge> followers() {
        List<AndroidGameWebViewBridge> found = new ArrayList<>();
        for (Map.Entry<Integer, AccountRole> entry : roles.entrySet()) {
            AndroidGameWebViewBridge bridge = bridges.get(entry.getKey());
            if (entry.getValue() == AccountRole.FOLLOWER && bridge != null) found.add(bridge);
        }
        return found;
    }

    /**
     * Rebuilds the list on each call, so the count reflects roles changed since the last render.
     */
    public int getActiveFollowerCount() { return followers().size(); }

    void follow(PlayerState leader) { for (AndroidGameWebViewBridge bridge : followers()) bridge.follow(leader.x, leader.y); }
}
