package com.d.a.a;

/**
 * Stand-in for one ICMP ping result of the ping library, under the names its caller uses.
 */
public class b {
    private final boolean reachable;
    private final float timeMs;

    public b(boolean reachable, float timeMs) {
        this.reachable = reachable;
        this.timeMs = timeMs;
    }

    /** Whether the host answered. */
    public boolean a() {
        return reachable;
    }

    /** The round trip in milliseconds. */
    public float b() {
        return timeMs;
    }
}
