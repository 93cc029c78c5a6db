package com.stealthcopter.networktools.ping;

/**
 * Stand-in for one ping result of the ICMP ping library AndroidNetworkTools.
 */
public class PingResult {
    private final boolean reachable;
    private final float timeMs;

    public PingResult(boolean reachable, float timeMs) {
        this.reachable = reachable;
        this.timeMs = timeMs;
    }

    /** Whether the host answered. */
    public boolean isReachable() {
        return reachable;
    }

    /** The round trip in milliseconds. */
    public float getTimeTaken() {
        return timeMs;
    }
}
