package com.selnelor.mobile.core;

/** MAIN is the leader the followers track; at most one account holds it. */
public enum AccountRole { MAIN, FOLLOWER, MANUAL }
