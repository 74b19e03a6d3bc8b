/*
 * A mutable holder that readState fills from the page's JSON: the alive flag and the x and y
 * position.
 */
package com.selnelor.mobile.core;

/** What the leader's page reports. x and y are fractions of the page, 0–1. */
public final class PlayerState {
    public boolean alive;
    public double x, y;
}
