/*
 * Static helpers for a VPN client: they build notifications and share or store intents, keep small
 * JSON files in the app files directory (app list, usages, ping results, blacklist, connection
 * log, reply queue, cached configs), read network and signal state, and pick servers from the maps
 * in VpnState. Most methods read or replace shared static state in VpnState and AppContext
 * preferences, and one private field holds the latest GSM reading. Some calls depend on earlier
 * ones: getNetworkSignalLabel on mobile needs listenSignalStrength first, hasNetworkChanged
 * compares against what saveNetworkState stored, uploadPingResults sends what savePingResults
 * gathered, and getCurrentServer reads the maps that cacheServers fills.
 */
package net.meldemex.app.vpn.server;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.meldemex.app.vpn.AppContext;
import net.meldemex.app.vpn.MainActivity;
import net.meldemex.app.vpn.server.Server.ServerPing;
import net.meldemex.app.zerovpp.R;
import net.meldemex.lib.net.AppUtils;
import net.meldemex.lib.net.EncryptedJsonStore;
import net.meldemex.lib.net.HttpsClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VpnUtils
{
	/**
	 * Latest GSM strength as a percentage from 0 to 100, written only by the listener that
	 * listenSignalStrength registers and read by getNetworkSignalLabel; it stays -1 until the
	 * first GSM reading in range arrives.
	 */
	private static int signalLevel = -1;
	
	/**
	 * Builds an auto-cancelling, dismissible "VPN disconnected" notification whose tap opens
	 * MainActivity with auto_connect set to true. Request code 0 with FLAG_UPDATE_CURRENT means
	 * each call reuses one PendingIntent slot and refreshes its extras rather than adding another.
	 */
	public static Notification createVpnNotification(Activity activity)
	{
		Intent vpnIntent = new Intent(activity, MainActivity.class);
		vpnIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		vpnIntent.putExtra("auto_connect", true);
		
		Notification mNotify;
		
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
			activity);
		mBuilder.setSmallIcon(R.drawable.ic_launcher_small);
		mBuilder.setLargeIcon(BitmapFactory.decodeResource(
			activity.getResources(), R.drawable.ic_launcher));
		mBuilder.setContentTitle(activity.getString(R.string.notify_vpn_disconnected));
		mBuilder.setContentText(activity.getString(R.string.notify_vpn_reconnect));
		mBuilder.setTicker(activity.getString(R.string.notify_vpn_disconnected));
		mBuilder.setContentIntent(PendingIntent.getActivity(
			activity, 0,
			vpnIntent,
			PendingIntent.FLAG_UPDATE_CURRENT));
		mBuilder.setAutoCancel(true);
		mBuilder.setOngoing(false);
		
		mNotify = mBuilder.build();
		return mNotify;
		
	}
	
	/**
	 * Tries the store app's market: URI first; when no activity can handle it, falls back to the
	 * store's web page. The fallback startActivity is not guarded, so if nothing handles that
	 * either, the exception reaches the caller.
	 */
	public static void openStoreListing(Context context, String packageName)
	{
		try
		{
			context.startActivity(new Intent(Intent.ACTION_VIEW,
				Uri.parse("market://details?id=" + packageName)));
		} catch (ActivityNotFoundException anfe)
		{
			context.startActivity(new Intent(Intent.ACTION_VIEW,
				Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
		}
	}
	
	/**
	 * Reloads the app list on each call, then copies VpnState.serverInfos so that appending the
	 * AddAppEntry row does not change the shared list; that entry always comes last.
	 */
	public static List<ServerInfo> getAppList(Context context)
	{
		loadApps(context);
		ArrayList<ServerInfo> applist = new ArrayList<ServerInfo>(VpnState.serverInfos);
		applist.add(new AddAppEntry(context));
		return applist;
	}
	
	/**
	 * Builds the asset path from the network country code, e.g. "de" gives flags/DE.png. Any
	 * failure, including a null country code or a missing asset, returns null, so callers must
	 * handle a missing flag.
	 */
	public static Drawable getCountryFlag(Context context)
	{
		Drawable flag;
		
		try
		{
			String deviceCountry = AppUtils.getNetworkCountryIso(context);
			flag = AppUtils.loadAssetDrawable(context, String.format(Locale.US, "flags/%s.png", deviceCountry.toUpperCase(Locale.US)));
		} catch (Throwable e)
		{
			flag = null;
		}
		
		return flag;
	}
	
	/**
	 * Same lookup as getCountryFlag, but keyed by the server's country; a null country or a
	 * missing asset gives null.
	 */
	public static Drawable getServerFlag(Context context, Server server)
	{
		Drawable flag;
		
		try
		{
			flag = AppUtils.loadAssetDrawable(context, String.format(Locale.US, "flags/%s.png", server.country.toUpperCase(Locale.US)));
		} catch (Throwable e)
		{
			flag = null;
		}
		
		return flag;
	}
	
	private static String getAppsFilePath()
	{
		return AppContext.getFilesDirPath() + File.separator + "apps.json";
	}
	
	private static String getSpeedsFilePath()
	{
		return AppContext.getFilesDirPath() + File.separator + "speeds.json";
	}
	
	/**
	 * Every item must carry package_name, app_name, icon and url, otherwise getString throws and
	 * the whole load aborts. VpnState.serverInfos is assigned only after the loop and the sort, so
	 * a failed parse leaves the previous list in place and readers never see a half-built one.
	 */
	private static void loadAppsFromJson(Context context, JSONObject json)
		throws JSONException
	{
		JSONArray array = json.getJSONArray("apps");
		List<ServerInfo> serverInfos = new ArrayList<ServerInfo>();
		for (int i = 0; i < array.length(); ++i)
		{
			JSONObject item = array.getJSONObject(i);
			ServerInfo serverInfo = new ServerInfo();
			serverInfo.packageName = item.getString("package_name");
			// a label is only found for installed packages
			String label = AppUtils.getAppLabel(context, serverInfo.packageName);
			serverInfo.title = label == null ? item.getString("app_name") : label;
			serverInfo.iconUrl = item.getString("icon");
			serverInfo.summary = item.getString("url");
			// pinned is recomputed on every load from whether the package is installed, which is
			// why saveApps never writes it.
			serverInfo.pinned = label != null;
			if (item.has("sort_rank"))
				serverInfo.priority = item.getInt("sort_rank");
			else
				serverInfo.priority = 0;
			serverInfos.add(serverInfo);
		}
		
		Collections.sort(serverInfos, new ServerInfo.ServerComparator(null));
		VpnState.serverInfos = serverInfos;
	}
	
	/**
	 * Returns true as soon as one source parses. A missing or unreadable saved file (IOException)
	 * falls through to the bundled asset without a log, while bad JSON in either source is
	 * printed. false means neither source loaded and VpnState.serverInfos was left untouched.
	 */
	public static boolean loadApps(Context context)
	{
		try
		{
			JSONObject json = new JSONObject(AppUtils.readFileString(getAppsFilePath(), "UTF-8"));
			if (json != null)
			{
				loadAppsFromJson(context, json);
				return true;
			}
		} catch (JSONException e)
		{
			e.printStackTrace();
		} catch (IOException ie)
		{
		}
		
		// fall back to the bundled list
		try
		{
			AssetManager assetManager = context.getAssets();
			InputStream in = assetManager.open("apps.json");
			JSONObject json = new JSONObject(AppUtils.readString(in));
			loadAppsFromJson(context, json);
			return true;
		} catch (JSONException e)
		{
			e.printStackTrace();
		} catch (IOException ie)
		{
			ie.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Writes the same keys that loadAppsFromJson requires, storing null icon and url as "" so a
	 * later load does not fail on them. The list is written in the order given, and priority goes
	 * out as sort_rank. Any failure returns false and leaves the old file to whatever the write
	 * left behind.
	 */
	public static boolean saveApps(Context context, List<ServerInfo> serverInfos)
	{
		try
		{
			JSONArray array = new JSONArray();
			for (ServerInfo serverInfo : serverInfos)
			{
				JSONObject jsonEntry = new JSONObject();
				jsonEntry.put("package_name", serverInfo.packageName);
				jsonEntry.put("app_name", serverInfo.title);
				jsonEntry.put("icon", serverInfo.iconUrl == null ? "" : serverInfo.iconUrl);
				jsonEntry.put("url", serverInfo.summary == null ? "" : serverInfo.summary);
				jsonEntry.put("sort_rank", serverInfo.priority);
				array.put(jsonEntry);
			}
			JSONObject json = new JSONObject();
			json.put("apps", array);
			AppUtils.writeFileString(getAppsFilePath(), json.toString(), "UTF-8");
			return true;
		} catch (Throwable e)
		{
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Once the saved list is gone, the next loadApps falls back to the bundled apps.json asset.
	 */
	public static void deleteAppsFile(Context context)
	{
		try
		{
			File appsFile = new File(getAppsFilePath());
			appsFile.delete();
		} catch (Throwable e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Never returns null: a missing file gives an empty object, and a read or parse failure is
	 * printed and also gives an empty object.
	 */
	public static JSONObject loadUsages()
	{
		try
		{
			String usageFilePath = AppContext.getFilesDirPath() + File.separator + "usages.json";
			JSONObject json;
			if (new File(usageFilePath).exists())
				json = new JSONObject(AppUtils.readFileString(usageFilePath, "UTF-8"));
			else
				json = new JSONObject();
			return json;
		} catch (Throwable e)
		{
			e.printStackTrace();
		}
		return new JSONObject();
	}
	
	/**
	 * A null argument is written as {} so that a later loadUsages still parses.
	 */
	public static void saveUsages(JSONObject json)
	{
		try
		{
			AppUtils.writeFileString(AppContext.getFilesDirPath() + File.separator + "usages.json",
				(json == null ? new JSONObject() : json).toString(), "UTF-8");
		} catch (Throwable e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Counters live only in memory under VpnState.config[section][key], and the section and key
	 * are created as needed. For example, a first call with ("menu", "share") leaves
	 * {"menu":{"share":1}}. Nothing is written to disk here.
	 */
	public static void incrementUsage(String section, String key)
	{
		if (VpnState.config == null)
			VpnState.config = new JSONObject();
		
		try
		{
			if (!VpnState.config.has(section))
				VpnState.config.put(section, new JSONObject());
			
			JSONObject obj = VpnState.config.getJSONObject(section);
			if (!obj.has(key))
				obj.put(key, 0);
			
			long value = obj.getLong(key);
			value++;
			obj.put(key, value);
		} catch (Throwable e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * The body is the subject, a store link for this package, a download line and a direct link,
	 * joined with CRLF. NEW_TASK lets a non-activity context start the chooser target.
	 */
	public static Intent createShareIntent(Context context)
	{
		Intent mIntent;
		String subject = context.getString(R.string.main_app_share_content);
		String content = subject;
		content += "\r\n" + "https://play.google.com/store/apps/details?id=" +
			context.getPackageName();
		content += "\r\n" + context.getString(R.string.main_app_share_download);
		content += "\r\n" + "http://download.example/download/app.apk";
		
		mIntent = new Intent(Intent.ACTION_SEND);
		mIntent.setType("text/plain");
		mIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		mIntent.putExtra(Intent.EXTRA_TEXT, content);
		mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return mIntent;
	}
	
	/**
	 * Stores a fingerprint of the active network as type name, "_" and extra info, e.g. WIFI_
	 * followed by the network's extra info. It is written with commit, so it is on disk when this
	 * returns. With no active network nothing is saved, and the previous fingerprint is kept.
	 */
	public static void saveNetworkState()
	{
		try
		{
			ConnectivityManager connManager = (ConnectivityManager)AppContext.getInstance()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connManager != null)
			{
				NetworkInfo netInfo = connManager.getActiveNetworkInfo();
				if (netInfo != null)
				{
					String netState = netInfo.getTypeName() + "_" + netInfo.getExtraInfo();
					AppContext.getPrefs().edit().putString("last_network", netState).commit();
				}
			}
		} catch (Throwable e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * The stored value defaults to the current fingerprint, so with nothing saved yet the
	 * comparison is equal and the result is false. No active network, or any error, also gives
	 * false.
	 */
	public static boolean hasNetworkChanged()
	{
		try
		{
			ConnectivityManager connManager = (ConnectivityManager)AppContext.getInstance()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connManager != null)
			{
				NetworkInfo netInfo = connManager.getActiveNetworkInfo();
				if (netInfo != null)
				{
					String netState = netInfo.getTypeName() + "_" + netInfo.getExtraInfo();
					String lastNetState = AppContext.getPrefs().getString("last_network", netState);
					return !netState.equals(lastNetState);
				}
			}
		} catch (Throwable e)
		{
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * True when servers were fetched within 2 days (172,800,000 ms) or checked within 4 days
	 * (345,600,000 ms). Both products fit in int. A key never stored defaults to 0, so its
	 * difference is about the whole epoch time and does not count as recent.
	 */
	public static boolean serversRecentlyFetched()
	{
		long now = System.currentTimeMillis();
		long diff1 = now - AppContext.getPrefs().getLong("last_get_servers_time", 0);
		long diff2 = now - AppContext.getPrefs().getLong("last_check_servers_time", 0);
		return diff1 < 2 * 24 * 3600 * 1000 || diff2 < 4 * 24 * 3600 * 1000;
	}
	
	/**
	 * With 100 levels, calculateSignalLevel maps the current RSSI to 0..99. It returns -1 when
	 * anything fails, for example a missing Wi-Fi service.
	 */
	public static int getWifiSignalLevel()
	{
		try
		{
			WifiManager manager
				= (WifiManager)AppContext.getInstance().getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = manager.getConnectionInfo();
			int numberOfLevels = 100;
			int level = WifiManager.calculateSignalLevel(info.getRssi(), numberOfLevels);
			return level;
		} catch (Throwable e)
		{
			e.printStackTrace();
		}
		return -1;
	}
	
	/**
	 * Registers an anonymous listener that keeps updating signalLevel after this returns. A true
	 * result only means the registration call did not throw.
	 */
	public static boolean listenSignalStrength(Context context)
	{
		try
		{
			TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			tm.listen(new PhoneStateListener()
			{
				@Override
				public void onSignalStrengthsChanged(SignalStrength signalStrength)
				{
					super.onSignalStrengthsChanged(signalStrength);
					
					// Only GSM readings are used. A reading of 99, which means unknown, falls
					// outside 0..31 and leaves the old value. For example, 15 becomes 15 * 100 /
					// 31 = 48.
					if (signalStrength.isGsm())
					{
						int level = (int) signalStrength.getGsmSignalStrength();
						// GSM strength ranges 0..31, scaled to a percentage
						if (level >= 0 && level <= 31)
						{
							level = level * 100 / 31;
							VpnUtils.signalLevel = level;
						}
					}
				}
			}, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
			return true;
		} catch (Throwable e)
		{
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Gives labels such as GSM_40 or WIFI_70, since integer division drops the units: 48 becomes
	 * 40 and 99 becomes 90. A level of 0 or -1 returns N/A. Any non-mobile type, such as ethernet,
	 * uses the Wi-Fi reading. A null active network throws inside the try and also gives N/A.
	 */
	public static String getNetworkSignalLabel()
	{
		try
		{
			ConnectivityManager connManager = (ConnectivityManager)AppContext.getInstance()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
			boolean isConnected = activeNetwork.isConnected();
			
			if (isConnected)
			{
				int level = -1;
				
				if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
				{
					// Mobile networks use the cached listener value, so the label stays N/A until
					// listenSignalStrength has received a GSM reading.
					level = VpnUtils.signalLevel;
					if (level > 0)
						return "GSM_" + (level / 10 * 10);
				} else
				{
					level = getWifiSignalLevel();
					if (level > 0)
						return "WIFI_" + (level / 10 * 10);
				}
			}
		} catch (Throwable e)
		{
			e.printStackTrace();
		}
		return "N/A";
	}
	
	/**
	 * country is always present but may be "". net_signal is also always present, because
	 * getNetworkSignalLabel never returns null. net_type and sub_type are added uppercased only
	 * when an active network reports them.
	 */
	public static Map<String, String> getNetworkDetails(Context context)
	{
		HashMap<String, String> netDetails = new HashMap<String, String>();
		String countryCode =  getCountryCode(context);
		netDetails.put("country", countryCode);
		ConnectivityManager connManager = (ConnectivityManager)context
			.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connManager != null) {
			String signalLabel = getNetworkSignalLabel();
			if (signalLabel != null)
				netDetails.put("net_signal", signalLabel);
			NetworkInfo netInfo = connManager.getActiveNetworkInfo();
			if (netInfo != null)
			{
				String type = netInfo.getTypeName();
				if (type != null)
					netDetails.put("net_type", type.toUpperCase(Locale.US));
				String subType = netInfo.getSubtypeName();
				if (subType != null)
					netDetails.put("sub_type", subType.toUpperCase(Locale.US));
			}
		}
		
		return netDetails;
	}
	
	/**
	 * Prefers the network country, then the signed-in user's device country, then "", and the
	 * result is always uppercase, e.g. "fr" gives "FR". An empty network code also triggers the
	 * fallback, not only null.
	 */
	public static String getCountryCode(Context context)
	{
		String countryCode = AppUtils.getNetworkCountryIso(context);
		if (TextUtils.isEmpty(countryCode))
		{
			if (VpnState.currentUser != null)
			{
				countryCode = VpnState.currentUser.deviceCountry;
			}
		}
		if (countryCode == null)
			countryCode = "";
		return countryCode.toUpperCase(Locale.US);
	}
	
	/**
	 * A null country gives false. Otherwise the country is compared with the network country code,
	 * ignoring case.
	 */
	public static boolean isMyCountry(String country)
	{
		return country != null && country.equalsIgnoreCase(AppUtils.getNetworkCountryIso(AppContext.getInstance()));
	}
	
	/**
	 * Hiding applies only when the hide_in_my_country preference is on and the country matches the
	 * network country; the preference defaults to off.
	 */
	public static boolean shouldHideCountry(String country)
	{
		return AppContext.getPrefs().getBoolean("hide_in_my_country", false) &&
			isMyCountry(country);
	}
	
	public static boolean isServerHidden(Server server)
	{
		return shouldHideCountry(server.country);
	}
	
	/**
	 * Returns the name of the first account of that type, or "" when there is none or the lookup
	 * throws.
	 */
	public static String getGoogleAccountEmail(Context context)
	{
		String email = "";
		
		try
		{
			AccountManager manager = (AccountManager)context.getSystemService(Context.ACCOUNT_SERVICE);
			Account[] accounts = manager.getAccountsByType("com.google");
			if (accounts != null && accounts.length > 0)
				email = accounts[0].name;
		} catch (Throwable e)
		{
		}
		return email;
	}
	
	/**
	 * A value of exactly 0 matches neither branch, so it counts as expired. With no current user
	 * the result is false.
	 */
	public static boolean isVip()
	{
		if (VpnState.currentUser != null)
		{
			// a negative expiry means no expiry
			if (VpnState.currentUser.expiredTimeLocal < 0 ||
				VpnState.currentUser.expiredTimeLocal > System.currentTimeMillis())
			{
				return true;
			}
		}
		
		return false;
	}
	
	public static String getAccountType()
	{
		// "demo" means no user object at all, while a user whose expiry has passed is "free".
		return VpnState.currentUser != null ? (isVip() ? "vip" : "free") : "demo";
	}
	
	/**
	 * A positive value is taken as seconds from now, e.g. 3600 gives now + 3,600,000 ms. Zero and
	 * negative values pass through unchanged, so a negative value keeps meaning no expiry in isVip
	 * and 0 stays expired.
	 */
	public static long toExpiryMillis(long expiryTime)
	{
		if (expiryTime > 0)
			return System.currentTimeMillis() + 1000 * expiryTime;
		else
			return expiryTime;
	}
	
	/**
	 * Because && binds tighter than ||, this reads as (VIP map not empty and the user is VIP) or
	 * the free map is not empty.
	 */
	public static boolean hasAnyServers()
	{
		return VpnState.vipServersByCountry.size() > 0 && isVip() ||
			VpnState.serversByCountry.size() > 0;
	}
	
	/**
	 * An explicitly selected server wins even when its country is hidden. Otherwise a hidden
	 * country gives null. Failing both, the first cached server for the selected country is used:
	 * from the VIP map when premium is on and the user is VIP, falling back to the free map when
	 * the VIP map has no entry for that country.
	 */
	public static Server getCurrentServer()
	{
		if (VpnState.selectedServer != null)
		{
			return VpnState.selectedServer;
			
		} else if (shouldHideCountry(VpnState.selectedCountry))
		{
			return null;
			
		} else
		{
			List<Server> serverList = null;
			if (VpnState.premium && isVip())
			{
				serverList = VpnState.vipServersByCountry.get(VpnState.selectedCountry);
			}
			
			if (serverList == null)
			{
				serverList = VpnState.serversByCountry.get(VpnState.selectedCountry);
			}
			return serverList != null && serverList.size() != 0 ? serverList.get(0) : null;
		}
	}
	
	/**
	 * With no host selected, any port with a positive adjusted latency is enough. With a host
	 * selected, only the port whose toString equals it decides: it needs a score of at least 4,
	 * and the break stops the loop from checking other ports.
	 */
	public static boolean isCurrentServerGood()
	{
		Server server = getCurrentServer();
		if (server != null && server.ports != null)
		{
			for (ServerPing sp : server.ports)
			{
				if (TextUtils.isEmpty(VpnState.selectedHost))
				{
					if (sp.getAdjustedLatency() > 0)
					{
						return true;
					}
				} else if (sp.toString().equals(VpnState.selectedHost))
				{
					if (Server.latencyToScore(sp.getAdjustedLatency()) >= 4)
					{
						return true;
					}
					break;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * New entries are appended to any existing "servers" array in ping.dat, so results build up
	 * across calls until uploadPingResults deletes the file. "country" is overwritten each time
	 * with the current network country.
	 */
	public static void savePingResults(List<Server> servers)
	{
		try
		{
			String filePath = AppContext.getFilesDirPath() + "/ping.dat";
			JSONObject json = EncryptedJsonStore.loadFileOrEmpty(filePath);
			
			if (!json.has("servers"))
			{
				json.put("servers", new JSONArray());
			}
			JSONArray jsonArray = json.getJSONArray("servers");
			for (Server server : servers)
			{
				JSONObject jObj = new JSONObject();
				jObj.put("ip", server.host);
				jObj.put("ok", server.isUsable());
				jObj.put("ping", server.getRawLatency());
				jsonArray.put(jObj);
			}
			
			String deviceCountryCode = AppUtils.getNetworkCountryIso(AppContext.getInstance());
			json.put("country", deviceCountryCode);
			EncryptedJsonStore.saveFileQuietly(filePath, json);
		} catch (Throwable e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Does nothing when there are no saved entries. The file is deleted only after postJson
	 * returns without throwing, so a failed upload keeps the data for the next attempt.
	 */
	public static void uploadPingResults()
	{
		String filePath = AppContext.getFilesDirPath() + "/ping.dat";
		JSONObject json = EncryptedJsonStore.loadFileOrEmpty(filePath);
		JSONArray jsonArray = json.optJSONArray("servers");
		if (jsonArray == null || jsonArray.length() == 0)
		{
			return;
		}
		
		try
		{
			HttpsClient.getInstance().postJson(
				ApiEndpoints.getUrl(ApiEndpoints.ApiRequest.STAT_PING), json);
			new File(filePath).delete();
		} catch (Throwable e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Compares the installed version code with one fixed value.
	 */
	public static boolean isSpecialBuild()
	{
		return AppUtils.getVersionCode(AppContext.getInstance()) == 2099000001;
	}
	
	/**
	 * Sorts the given list in place and returns the same object. Countries sort in ascending
	 * string order, and ties within a country are broken by compareScore. A server with a null
	 * country makes compareTo throw.
	 */
	public static List<Server> sortServers(List<Server> servers)
	{
		Collections.sort(servers, new Comparator<Server>()
		{
			@Override
			public int compare(Server lhs, Server rhs)
			{
				int order = lhs.country.compareTo(rhs.country);
				if (order == 0)
				{
					order = lhs.compareScore(rhs);
				}
				return order;
			}
		});
		
		return servers;
	}
	
	/**
	 * Clears and rebuilds both maps on every call, skipping unusable servers. Each server's vip
	 * flag decides its map, and only the first three usable servers per country, in input order,
	 * are kept. After sortServers, for example, these are the first three by compareScore within
	 * each country.
	 */
	public static void cacheServers(List<Server> servers)
	{
		VpnState.serversByCountry.clear();
		VpnState.vipServersByCountry.clear();
		for (Server server : servers)
		{
			if (server.isUsable())
			{
				Map<String, List<Server>> serverListMap;
				if (server.vip)
					serverListMap = VpnState.vipServersByCountry;
				else
					serverListMap = VpnState.serversByCountry;
				
				if (!serverListMap.containsKey(server.country))
				{
					serverListMap.put(server.country, new ArrayList<Server>());
				}
				
				// keep at most three servers per country
				List<Server> serverList = serverListMap.get(server.country);
				if (serverList.size() < 3)
				{
					serverList.add(server);
				}
			}
		}
	}
	
	/**
	 * Works per host: usable hosts are removed and unusable ones added. If a host appears more
	 * than once in the input, the last occurrence decides.
	 */
	public static void updateBlacklist(List<Server> servers)
	{
		String path = AppContext.getFilesDirPath() + "/black.data";
		Set<String> blackList = loadBlacklist(path);
		
		for (Server server : servers)
		{
			if (server.isUsable())
				blackList.remove(server.host);
			else
				blackList.add(server.host);
		}
		
		saveBlacklist(blackList);
	}
	
	/**
	 * Returns an empty set when the file is missing or unreadable. The next save then holds only
	 * the current round's failures.
	 */
	private static Set<String> loadBlacklist(String path)
	{
		Set<String> blackList = new HashSet<String>();
		
		try
		{
			JSONObject json = EncryptedJsonStore.loadFileOrEmpty(path);
			JSONArray jsonArray = json.optJSONArray("servers");
			if (jsonArray != null)
			{
				for (int j = 0; j < jsonArray.length(); j++)
				{
					String s = jsonArray.getString(j);
					blackList.add(s);
				}
			}
		} catch (Throwable e)
		{
			e.printStackTrace();
		}
		
		return blackList;
	}
	
	/**
	 * black.data is rewritten on every call. blocked.data gets a copy at most once per calendar
	 * day, as judged by AppUtils.isSameDay against last_block_time, and that timestamp moves only
	 * when the copy is made.
	 */
	private static void saveBlacklist(Set<String> blackList)
	{
		try
		{
			String filePath = AppContext.getFilesDirPath() + File.separator + "black.data";
			
			JSONArray jsonArray = new JSONArray();
			for (String s : blackList)
			{
				jsonArray.put(s);
			}
			
			JSONObject json = new JSONObject();
			json.put("servers", jsonArray);
			EncryptedJsonStore.saveFileQuietly(filePath, json);
			
			long lastBlockTime = AppContext.getPrefs().getLong("last_block_time", 0);
			if (!AppUtils.isSameDay(lastBlockTime, System.currentTimeMillis()))
			{
				filePath = AppContext.getFilesDirPath() + File.separator + "blocked.data";
				EncryptedJsonStore.saveFileQuietly(filePath, json);
				AppContext.getPrefs().edit()
					.putLong("last_block_time", System.currentTimeMillis()).commit();
			}
		} catch (Throwable e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Note the argument order: server and protocol are passed to logConnectionDetail as protocol
	 * and server. Entries are tagged "vpn" and include network info.
	 */
	public static void logConnection(String server, String protocol, long speed)
	{
		logConnectionDetail("vpn", protocol, server, speed, true);
	}
	
	/**
	 * Reads the whole speeds.json array, appends one entry and rewrites the file. If the file is
	 * missing or unparsable, a new array replaces it, dropping the old content. speed is stored
	 * under "time", e.g. {"vpn":true,"server":"...","time":850,"proto":"udp","net":{...}}. If
	 * building the entry fails, the unchanged array is still written back.
	 */
	public static void logConnectionDetail(String key, String protocol, String server, long speed, boolean addNetwork)
	{
		String path = getSpeedsFilePath();
		JSONArray logArray = null;
		
		try
		{
			String content = AppUtils.readFileString(path, "UTF-8");
			logArray = new JSONArray(content);
		} catch (Throwable e)
		{
			logArray = new JSONArray();
		}
		
		try
		{
			JSONObject item = new JSONObject()
				.put(key, true)
				.put("server", server)
				.put("time", speed)
				.put("proto", protocol);
			
			if (addNetwork)
			{
				JSONObject netItem = getNetworkJson();
				item.put("net", netItem);
			}
			
			logArray.put(item);
		} catch (Throwable e)
		{
			e.printStackTrace();
		}
		
		try
		{
			AppUtils.writeFileString(path, logArray.toString(), "UTF-8");
		} catch (Throwable e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Unlike getNetworkDetails, the type names here stay in their original case. With no active
	 * network the object is empty.
	 */
	private static JSONObject getNetworkJson()
		throws org.json.JSONException
	{
		JSONObject netItem = new JSONObject();
		ConnectivityManager connManager
			= (ConnectivityManager)AppContext.getInstance().getSystemService(
			Context.CONNECTIVITY_SERVICE);
		if (connManager != null)
		{
			NetworkInfo netInfo = connManager.getActiveNetworkInfo();
			if (netInfo != null)
			{
				String type = netInfo.getTypeName();
				if (type != null)
					netItem.put("net_type", type);
				String subType = netInfo.getSubtypeName();
				if (subType != null)
					netItem.put("sub_type", subType);
			}
		}
		return netItem;
	}
	
	/**
	 * Prompts only if the user never rated (rating_time <= 0) and more than 3 days (259,200,000
	 * ms) have passed since a low rating. With no low rating stored, the difference is the whole
	 * epoch time, so it passes.
	 */
	public static boolean shouldPromptRating()
	{
		long ratingTime = AppContext.getPrefs().getLong("rating_time", 0);
		long lowRatingTime = AppContext.getPrefs().getLong("low_rating_time", 0);
		long duration = System.currentTimeMillis() - lowRatingTime;
		return ratingTime <= 0 && duration > 3 * 24 * 3600 * 1000;
	}
	
	/**
	 * Accepts null, and any error from close is printed instead of thrown.
	 */
	public static void closeQuietly(Closeable closeable)
	{
		if (closeable != null)
		{
			try
			{
				closeable.close();
			} catch (Throwable e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * replies.json works as a first-in, first-out queue with popReply: new replies go at the end
	 * of the "replies" array. A null or empty input leaves the file untouched.
	 */
	public static void appendReplies(JSONArray replies)
	{
		if (replies == null || replies.length() == 0)
		{
			return;
		}
		
		try
		{
			String replyFilePath = AppContext.getFilesDirPath() + File.separator + "replies.json";
			JSONObject replyJson = AppUtils.readJsonFile(replyFilePath);
			JSONArray replyArray = replyJson.optJSONArray("replies");
			if (replyArray == null)
				replyArray = new JSONArray();
			for (int i = 0; i < replies.length(); ++i)
			{
				replyArray.put(replies.get(i));
			}
			replyJson.put("replies", replyArray);
			AppUtils.writeFileString(replyFilePath, replyJson.toString(), "UTF-8");
		} catch (Throwable e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Removes and returns the head of the queue, rewriting the rest. It returns null when the
	 * queue is empty or on any error. If the head is not a JSONObject, the cast throws before the
	 * write, so the file is left unchanged.
	 */
	public static JSONObject popReply()
	{
		JSONObject first = null;
		try
		{
			String replyFilePath = AppContext.getFilesDirPath() + File.separator + "replies.json";
			JSONObject replyJson = AppUtils.readJsonFile(replyFilePath);
			JSONArray replyArray = replyJson.optJSONArray("replies");
			if (replyArray != null && replyArray.length() != 0)
			{
				List<Object> jsonList = AppUtils.toNonNullList(replyArray);
				first = (JSONObject) jsonList.remove(0);
				replyJson.put("replies", new JSONArray(jsonList));
				AppUtils.writeFileString(replyFilePath, replyJson.toString(), "UTF-8");
			}
		} catch (Throwable e)
		{
			e.printStackTrace();
		}
		return first;
	}
	
	/**
	 * Uses the same urlToFileName rule as getConfig, so both share one cache path per URL. Content
	 * that fails the check is not written, which keeps any earlier cached copy. Returns the
	 * written path, or null on rejection or error.
	 */
	private static String downloadConfig(final String configUrl)
	{
		String filePath = null;
		
		BufferedInputStream in = null;
		try
		{
			filePath = AppContext.getFilesDirPath() + "/" + AppUtils.urlToFileName(configUrl, true);
			URL url = new URL(configUrl);
			URLConnection urlConn = url.openConnection();
			in = new BufferedInputStream(urlConn.getInputStream());
			
			String content = new String(AppUtils.readBytes(in), "UTF-8");
			// only keep content that looks like an OpenVPN client config
			if (!content.contains("auth-user-pass") || !content.contains("dev tun"))
			{
				filePath = null;
			} else
			{
				AppUtils.writeFileString(filePath, content, "UTF-8");
			}
		} catch (Throwable e)
		{
			e.printStackTrace();
			filePath = null;
		} finally
		{
			closeQuietly(in);
		}
		return filePath;
	}
	
	/**
	 * Runs the download in the background and discards the result. The getConfig call that started
	 * it still returns the old cache or the bundled asset.
	 */
	private static void downloadConfigAsync(final String configUrl)
	{
		new Thread()
		{
			@Override
			public void run()
			{
				downloadConfig(configUrl);
			}
		}.start();
	}
	
	/**
	 * Returns the cached config when it is non-empty and passes the same check as downloadConfig.
	 * A missing or empty cache starts a background download, and this call falls back to the
	 * bundled client.conf. An empty URL goes straight to the asset. The result is null only if the
	 * asset also cannot be read.
	 */
	public static String getConfig(String configUrl)
	{
		String config = null;
		
		try
		{
			if (!TextUtils.isEmpty(configUrl))
			{
				String filePath = AppContext.getFilesDirPath() + "/" + AppUtils.urlToFileName(configUrl, true);
				File file = new File(filePath);
				if (file.exists() && file.length() > 0)
				{
					// refresh the cached config in the background once it is a day old
					long now = System.currentTimeMillis();
					long duration = now - file.lastModified();
					// Milliseconds are divided down to whole hours, truncated: a file 23h59m old
					// gives 23, so no refresh, while 30 hours triggers one and still returns the
					// current content.
					duration = duration / 3600 / 1000;
					if (duration >= 24)
					{
						downloadConfigAsync(configUrl);
					}
					
					config = AppUtils.readFileString(filePath, "UTF-8");
					if (!config.contains("auth-user-pass") || !config.contains("dev tun"))
					{
						config = null;
					}
				} else
				{
					downloadConfigAsync(configUrl);
				}
			}
		} catch (Throwable e)
		{
			e.printStackTrace();
		}
		
		if (config == null)
		{
			try
			{
				config = AppUtils.readAssetString(AppContext.getInstance(), "client.conf");
			} catch (Throwable e)
			{
				e.printStackTrace();
				config = null;
			}
		}
		
		return config;
	}
	
	/**
	 * Adds the sent and recv counters from the separate vpn_usage preferences file; a missing
	 * counter counts as 0.
	 */
	public static long getTotalTraffic()
	{
		SharedPreferences tinyDb = AppContext.getInstance().getSharedPreferences(
			"vpn_usage", Context.MODE_PRIVATE);
		long sent = tinyDb.getLong("sent", 0);
		long recv = tinyDb.getLong("recv", 0);
		return sent + recv;
	}
	
	/**
	 * Reads a JSON array of strings from the checked_ports preference and skips entries that
	 * ServerPing.parse returns null for. Malformed JSON gives an empty list, and an error partway
	 * through returns the ports read so far.
	 */
	public static List<ServerPing> loadCheckedPorts()
	{
		List<ServerPing> ports = new ArrayList<ServerPing>();
		
		try
		{
			String json = AppContext.getPrefs().getString("checked_ports", "[]");
			JSONArray jsonArray = new JSONArray(json);
			for (int i = 0; i < jsonArray.length(); ++i)
			{
				String port = jsonArray.getString(i);
				ServerPing serverPort = ServerPing.parse(port);
				if (serverPort != null)
				{
					ports.add(serverPort);
				}
			}
		} catch (Throwable e)
		{
			e.printStackTrace();
		}
		
		return ports;
	}
	
	/**
	 * Sorts the given list in place. A port's index in the checked list is its rank, and unknown
	 * ports get 1000. Because Collections.sort is stable, unknown ports keep their relative order
	 * after the known ones. For example, with checked [A, B], the input [C, B, A] becomes [A, B,
	 * C]. Checked entries at index 1000 or beyond tie with unknown ports.
	 */
	public static List<ServerPing> sortPortsByChecked(List<ServerPing> ports)
	{
		List<ServerPing> checkedPorts = loadCheckedPorts();
		
		if (checkedPorts.size() == 0)
		{
			return ports;
		}
		
		final Map<String, Integer> portOrder = new HashMap<String, Integer>();
		for (int j = 0; j < checkedPorts.size(); ++j)
		{
			portOrder.put(checkedPorts.get(j).toString(), j);
		}
		
		// previously checked ports first, in their stored order
		Collections.sort(ports, new Comparator<ServerPing>()
		{
			@Override
			public int compare(ServerPing lhs, ServerPing rhs)
			{
				Integer order1 = portOrder.get(lhs.toString());
				Integer order2 = portOrder.get(rhs.toString());
				if (order1 == null)
					order1 = 1000;
				if (order2 == null)
					order2 = 1000;
				return order1.compareTo(order2);
			}
		});
		return ports;
	}
}
