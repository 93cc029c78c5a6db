package net.meldemex.app.vpn.ads;

/**
 * Stand-in for the ad manager; the ad service is not rebuilt here, so no ad is ever shown.
 */
public class AdManager {
    private static long lastAdTime;

    /**
     * Moves the last ad time back, so leaving the app does not count as time since an ad.
     */
    public static void backdateLastAdTime() {
        lastAdTime = 0;
    }
}
