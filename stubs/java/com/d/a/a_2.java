package com.d.a;

import com.d.a.a.b;

import java.net.InetAddress;

/**
 * Stand-in for the ICMP ping library's builder, under the names its caller uses. It really pings:
 * on a background thread, InetAddress.isReachable (an ICMP echo where the process may send one)
 * is timed once per ping; each result is reported, then the end.
 */
public class a_2 {
    private final String host;
    private int timeoutMs = 1000;
    private int times = 1;

    /**
     * Stand-in for the ping listener.
     */
    public interface a_3 {
        /** Called with each ping's result. */
        void a(b result);

        /** Called once every ping has finished. */
        void a();
    }

    private a_2(String host) {
        this.host = host;
    }

    /** Starts a builder for the host. */
    public static a_2 a(String host) {
        return new a_2(host);
    }

    /** Sets the timeout of each ping in milliseconds. */
    public a_2 a(int timeoutMs) {
        this.timeoutMs = timeoutMs;
        return this;
    }

    /** Sets how many pings are sent. */
    public a_2 b(int times) {
        this.times = times;
        return this;
    }

    /** Runs the pings in the background, reporting to the listener. */
    public a_2 a(final a_3 listener) {
        new Thread() {
            @Override
            public void run() {
                for (int i = 0; i < times; i++) {
                    long start = System.nanoTime();
                    boolean reachable;
                    try {
                        reachable = InetAddress.getByName(host).isReachable(timeoutMs);
                    } catch (Exception e) {
                        reachable = false;
                    }
                    listener.a(new b(reachable, (System.nanoTime() - start) / 1e6f));
                }
                listener.a();
            }
        }.start();
        return this;
    }
}
