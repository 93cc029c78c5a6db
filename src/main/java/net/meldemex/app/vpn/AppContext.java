/*
 * Sets up shared state once when the process starts. onCreate first stores the instance so the
 * static helpers can reach prefs and directories. It then starts analytics and the image loader,
 * fills VpnState from VpnUtils, UserInfo and the prefs, and gives the VPN service a session name
 * and an intent that opens MainActivity. Every static helper goes through instance, so each needs
 * onCreate to have run first.
 */
package net.meldemex.app.vpn;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import net.meldemex.app.vpn.server.UserInfo;
import net.meldemex.app.vpn.server.VpnState;
import net.meldemex.app.vpn.server.VpnUtils;
import net.meldemex.app.zerovpp.R;
import net.meldemex.lib.analytics.Analytics;
import net.meldemex.lib.net.AppUtils;
import net.meldemex.lib.openvpn.OpenVpnService;

public class AppContext extends Application {
    /**
     * Null until onCreate sets it.
     */
    private static AppContext instance;

    public static AppContext getInstance() {
        return instance;
    }

    public static SharedPreferences getPrefs() {
        // Needs instance, so it fails before onCreate has run.
        return getInstance().getSharedPreferences("app.prefs", Context.MODE_PRIVATE);
    }

    /**
     * Like getPrefs, this throws when called before onCreate.
     */
    public static String getFilesDirPath() {
        return getInstance().getFilesDir().getAbsolutePath();
    }

    public static String getCacheDirPath() {
        return getInstance().getCacheDir().getAbsolutePath();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before every later step here, because the getPrefs and UserInfo calls below may need
        // it.
        instance = this;
        Analytics.initialize(this);
        Analytics.initFlurry(AppUtils.getMetaData(this, "FLURRY_API_KEY"));

        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(this);
        // Keeps one decoded size of each image in memory instead of several.
        config.denyCacheImageMultipleSizesInMemory();
        config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
        // 52428800 bytes is 50 × 1024 × 1024, so the disk cache holds 50 MB.
        config.diskCacheSize(52428800);
        // LIFO loads the most recently requested images first, so images asked for later do not
        // wait behind older requests.
        config.tasksProcessingOrder(QueueProcessingType.LIFO);
        ImageLoader.getInstance().init(config.build());

        VpnState.config = VpnUtils.loadUsages();
        // The saved country carries over between launches, while the host below is cleared on each
        // start.
        VpnState.selectedCountry = getPrefs().getString("server_country", "");
        VpnState.selectedHost = "";
        VpnState.premium = getPrefs().getBoolean("server_vip", false);
        VpnState.currentUser = UserInfo.loadUserInfo();
        VpnUtils.listenSignalStrength(this);
        // Debug output turns on for VIP users, or when the saved pref allows device info.
        if (VpnUtils.isVip() || getPrefs().getBoolean("allow_get_dev_info", false)) {
            AppUtils.debug = true;
        }
        Intent configIntent = new Intent(this, MainActivity.class);
        // A start outside an activity needs a new task.
        configIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        OpenVpnService.setVpnSessionName(getString(R.string.app_name));
        // Any earlier matching intent is replaced.
        OpenVpnService.setConfigIntent(PendingIntent.getActivity(this, 0, configIntent, PendingIntent.FLAG_CANCEL_CURRENT));
    }
}
