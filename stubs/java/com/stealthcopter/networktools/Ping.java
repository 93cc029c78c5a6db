package com.stealthcopter.networktools;

import com.stealthcopter.networktools.ping.PingResult;

import java.net.InetAddress;

/**
 * Stand-in for the ping builder of the ICMP ping library AndroidNetworkTools. It really pings:
 * on a background thread, InetAddress.isReachable (an ICMP echo where the process may send one)
 * is timed once per ping; each result is reported, then the end.
 */
public class Ping {
    private final String host;
    private int timeoutMs = 1000;
    private int times = 1;

    /**
     * The ping listener.
     */
    public interface PingListener {
        /** Called with each ping's result. */
        void onResult(PingResult result);

        /** Called once every ping has finished. */
        void onFinished();
    }

    private Ping(String host) {
        this.host = host;
    }

    /** Starts a builder for the host. */
    public static Ping onAddress(String host) {
        return new Ping(host);
    }

    /** Sets the timeout of each ping in milliseconds. */
    public Ping setTimeOutMillis(int timeoutMs) {
        this.timeoutMs = timeoutMs;
        return this;
    }

    /** Sets how many pings are sent. */
    public Ping setTimes(int times) {
        this.times = times;
        return this;
    }

    /** Runs the pings in the background, reporting to the listener. */
    public Ping doPing(final PingListener listener) {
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
                    listener.onResult(new PingResult(reachable, (System.nanoTime() - start) / 1e6f));
                }
                listener.onFinished();
            }
        }.start();
        return this;
    }
}
