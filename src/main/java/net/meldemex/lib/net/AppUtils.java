/*
 * Collects static Android helpers: reading manifest meta-data and version, probing network and
 * telephony state, building a device-and-app JSON snapshot, finding the foreground package, moving
 * bytes and strings between streams, files and assets, playing asset audio, and small conversions
 * for dates, country names and JSON arrays. The only shared state is the lazily built country-name
 * map and the debug flag, which widens what getPhoneInfo collects. getPhoneInfo composes
 * getMacAddress, getVersionName, getVersionCode and getMetaData, and the file and asset readers
 * pass through readBytes or readFileBytes. Many Android lookups catch Throwable and fall back to
 * "", null, zero or false instead of throwing.
 */
package net.meldemex.lib.net;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils
{
    /**
     * These formatters are shared instances built with the default locale when the class loads;
     * the Z pattern appends a numeric zone offset.
     */
    public static final SimpleDateFormat DATE_TIME_ZONE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ", Locale.getDefault());
    public static final SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

    // When set, device identifiers and the Google account are read into the phone info
    public static boolean debug = false;

    /**
     * Reads one string from the application's manifest meta-data bundle. A null bundle or a failed
     * package lookup is caught and gives "". A missing key, or one holding a non-string value,
     * makes Bundle.getString return null, so callers can receive either "" or null.
     */
    public static String getMetaData(Context context, String metaKey)
    {
        String value = "";

        try
        {
            Bundle metaData = context.getPackageManager().getApplicationInfo
                    (context.getPackageName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES).metaData;
            value = metaData.getString(metaKey);
        }
        catch (Throwable e)
        {
            Log.w("MELDEMEX", "Not found meta data:" + metaKey);
        }

        return value;
    }

    /**
     * Returns the Wi-Fi MAC address with colons stripped, so "aa:bb:cc:11:22:33" becomes
     * "aabbcc112233". A missing manager, connection info or address, or any exception, gives "" so
     * callers can concatenate without null checks.
     */
    public static String getMacAddress(Context context)
    {
        try
        {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager == null)
                return "";

            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo == null)
                return "";

            String macAddr = wifiInfo.getMacAddress();
            if (macAddr == null)
                return "";

            return macAddr.replaceAll(":", "");
        }
        catch(Throwable t)
        {
            Log.w("MELDEMEX", "getMacAddr exception:" + t);
            return "";
        }
    }

    /**
     * The "1.0" fallback applies only when the lookup throws; a package without a versionName
     * still returns null.
     */
    public static String getVersionName(Context context)
    {
        String version = "1.0";

        try
        {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }

        return version;
    }

    /**
     * Returns 0 when the package lookup throws.
     */
    public static int getVersionCode(Context context)
    {
        int version = 0;

        try
        {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }

        return version;
    }

    /**
     * If getSystemService returns null, the NullPointerException from tm is caught and "" is
     * returned.
     */
    public static String getNetworkCountryIso(Context context)
    {
        String isoCode = "";

        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            isoCode = tm.getNetworkCountryIso();

            if (isoCode == null)
                isoCode = "";
        }
        catch (Throwable t) {
            t.printStackTrace();
        }

        return isoCode;
    }

    /**
     * Builds a flat JSON object of device, OS and app fields. The nullable locals are turned into
     * "" before being stored, and phone_number is never assigned, so it is always "". IMEI, IMSI
     * and the first account of the "com.google" type are read only when debug is true; otherwise
     * those keys hold "". If the telephony block throws after getting some ids, those ids are kept
     * and only isoCode stays null.
     */
    @SuppressLint("MissingPermission")
    public static JSONObject getPhoneInfo(Context context)
    {
        String deviceId = null;
        String subscriberId = null;
        String phoneNumber = null;
        String isoCode = null;

        try
        {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (debug)
            {
                deviceId = tm.getDeviceId();
                subscriberId = tm.getSubscriberId();
            }

            isoCode = tm.getNetworkCountryIso();
        }
        catch(Throwable t)
        {
            Log.w("MELDEMEX", "getPhoneInfo exception:" + t.getMessage());
            isoCode = null;
        }

        String googleAcount = null;
        try
        {
            if(debug)
            {
                AccountManager manager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
                Account[] accounts = manager.getAccountsByType("com.google");
                // Only the first matching account is reported; finding none stores "".
                if (accounts != null && accounts.length > 0) {
                    googleAcount = accounts[0].name;
                } else {
                    googleAcount = "";
                }
            }
        }
        catch(Throwable t)
        {
            Log.w("MELDEMEX", "getPhoneInfo exception:" + t.getMessage());
        }

        JSONObject info = new JSONObject();
        try
        {
            // ANDROID_ID is read whatever debug is. JSONObject.put with a null value removes the
            // key, so dev_id is left out rather than stored empty when the setting returns null.
            info.put("dev_id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
            info.put("imei", deviceId != null ? deviceId : "");
            info.put("imsi", subscriberId != null ? subscriberId : "");
            info.put("phone_number", phoneNumber != null ? phoneNumber : "");
            info.put("phone_country", isoCode != null ? isoCode : "");
            info.put("google_account", googleAcount != null ? googleAcount : "");

            info.put("os_name", "Android");
            info.put("os_ver", Build.VERSION.RELEASE);
            info.put("os_lang", Locale.getDefault().toString());
            info.put("dev_model", Build.MODEL);
            info.put("dev_manufacturer", Build.MANUFACTURER);
            info.put("dev_mac_addr", getMacAddress(context));

            info.put("app_package_name", context.getPackageName());
            info.put("app_ver_name", getVersionName(context));
            // app_ver_code is stored as an int, unlike the string fields around it.
            info.put("app_ver_code", getVersionCode(context));
            // getMetaData can return null for a missing key, and put then leaves app_dist_channel
            // out.
            info.put("app_dist_channel", AppUtils.getMetaData(context, "UMENG_CHANNEL"));
        }
        catch(JSONException je)
        {
            Log.w("MELDEMEX", "getPhoneInfo exception:" + je.getMessage());
        }

        return info;
    }

    /**
     * True for any connected active network, whatever its transport. Unlike most lookups here,
     * exceptions are not caught.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null)
            return false;

        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info!=null && info.isConnected();
    }

    /**
     * True only when the active network is Wi-Fi and connected; a Wi-Fi network that is not the
     * active one reports false.
     */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null)
            return false;

        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info == null)
            return false;

        if (info.getType() != ConnectivityManager.TYPE_WIFI)
            return false;

        return info.isConnected();
    }

    /**
     * An unknown package makes getApplicationInfo throw NameNotFoundException, which maps to
     * false.
     */
    public static boolean isPackageInstalled(Context context, String packageName)
    {
        try
        {
            return context.getPackageManager().getApplicationInfo(packageName, 0) != null;
        }
        catch(Throwable t)
        {
            return false;
        }
    }

    /**
     * Returns null for an unknown package. loadLabel returns a CharSequence, and any result that
     * is not a String makes the cast throw, which the catch also turns into null.
     */
    public static String getAppLabel(Context context, String packageName)
    {
        try
        {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo app = pm.getApplicationInfo(packageName, 0);

            return app == null? null : (String) app.loadLabel(pm);
        }
        catch(Throwable t)
        {
            return null;
        }
    }

    /**
     * Picks a strategy by API level. Below 21 it takes the single most recent task, at exactly 21
     * it scans running processes by reflection, and above 21 it uses the foreground-app list from
     * a process library. Every failure, including an empty list, is swallowed and leaves "".
     */
    public static String getTopPackageName(Context context)
    {
        String packageName = "";

        try
        {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

            if (Build.VERSION.SDK_INT == 21) {
                packageName = getTopPackageFromProcesses(am);
            }
            else if (Build.VERSION.SDK_INT > 21) {
                // Element 0 of the returned list is cast and its getPackageName() result used; an
                // empty list or a failed cast is swallowed below, so the method returns "".
                packageName = ((com.jaredrummler.android.processes.models.AndroidAppProcess) com.jaredrummler.android.processes.AndroidProcesses.getRunningForegroundApps(context).get(0)).getPackageName();
            } else {
                // getRunningTasks(1) returns at most the top task; an empty list throws
                // IndexOutOfBoundsException, which is caught below.
                packageName = am.getRunningTasks(1).get(0).topActivity.getPackageName();
            }
        }
        catch(Throwable t)
        {
        }

        return packageName;
    }

    /**
     * Scans running processes for one that is foreground, has importance reason code 0 and whose
     * processState field, read by reflection, equals 2, and returns its first package name.
     * Returns "" when nothing matches. Reflection errors, or a null process list, go to the
     * caller, where getTopPackageName swallows them.
     */
    private static  String getTopPackageFromProcesses(ActivityManager am) throws NoSuchFieldException, IllegalAccessException {

        String packageName = "";
        Field f = ActivityManager.RunningAppProcessInfo.class.getDeclaredField("processState");

        for (ActivityManager.RunningAppProcessInfo process : am.getRunningAppProcesses()) {
            // Reason code 0 is REASON_UNKNOWN, which leaves out processes held in the foreground
            // because another process depends on them.
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && process.importanceReasonCode == 0) {

                Integer state = f.getInt(process);

                // process state 2 marks the top process
                if (state == 2) {
                    // A process can host several packages; only the first in pkgList is returned.
                    packageName = process.pkgList[0];
                    break;
                }
            }
        }

        return packageName ;
    }

    /**
     * Scales by the display density and truncates toward zero: at density 2.625, 10 dp gives 26.25
     * and returns 26.
     */
    public static int dpToPx(Context context, int dp)
    {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                               dp, context.getResources().getDisplayMetrics());

    }

    /**
     * Reads to end of stream and does not close it; the caller owns the stream. A stream already
     * at its end gives an empty array.
     */
    public static byte[] readBytes(InputStream inputStream) throws IOException
    {
        // this dynamically extends to take the bytes you read
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        // this is storage overwritten on each iteration with bytes
        int bufferSize = 4096;
        byte[] buffer = new byte[bufferSize];

        // we need to know how may bytes were read to write them to the byteBuffer
        int len = 0;
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }

        return byteBuffer.toByteArray();
    }

    /**
     * Always decodes as UTF-8, whatever the platform default; malformed byte sequences become
     * replacement characters instead of throwing.
     */
    public static String readString(InputStream inputStream) throws IOException
    {
        return new String(readBytes(inputStream), "UTF-8");
    }

    /**
     * Memory-maps the whole file read-only and copies it into a heap array sized by the channel
     * length, cast to int, so the file must be under 2 GB. A missing file throws
     * FileNotFoundException before stream is set, so the finally skips close. Closing the stream
     * also closes its channel.
     */
    public static byte[] readFileBytes(String fileName)  throws IOException
    {
        FileInputStream stream = null;
        try
        {
            stream = new FileInputStream(new File(fileName));
            FileChannel chan = stream.getChannel();
            MappedByteBuffer buf = chan.map(FileChannel.MapMode.READ_ONLY, 0, chan.size());
            byte[] bytes = new byte[(int) chan.size()];
            buf.get(bytes);

            return bytes;
        }
        finally
        {
            if (stream != null)
                stream.close();
        }
    }

    /**
     * Null or empty input returns silently: no file is created and an existing one is left as it
     * was. Otherwise missing parent directories are created and the file is overwritten, not
     * appended.
     */
    public static void writeFileBytes(String fileName, byte[] bytes) throws IOException
    {
        if (bytes == null || bytes.length == 0)
            return;

        FileOutputStream out = null;
        try
        {
            File parent = new File(fileName).getParentFile();
            if (parent != null)
                parent.mkdirs();
            out = new FileOutputStream(fileName);
            out.write(bytes);
        }
        finally
        {
            if (out != null)
                out.close();
        }
    }

    /**
     * A null or empty charset falls back to the platform default; an unknown charset name throws
     * UnsupportedEncodingException.
     */
    public static String readFileString(String fileName, String charset) throws IOException
    {
        if (charset != null && charset.length() > 0)
            return new String(readFileBytes(fileName), charset);
        else
            return new String(readFileBytes(fileName), Charset.defaultCharset().toString());
    }

    /**
     * Uses the same charset fallback as readFileString. Empty text encodes to zero bytes, which
     * writeFileBytes skips, so no file is written.
     */
    public static void writeFileString(String fileName, String text, String charset) throws IOException
    {
        if (charset != null && charset.length() > 0)
            writeFileBytes(fileName, text.getBytes(charset));
        else
            writeFileBytes(fileName, text.getBytes(Charset.defaultCharset().toString()));
    }

    /**
     * Replaces each character other than letters, digits, underscore and dot with an underscore.
     * When isOneFileName is false, '/' is kept too, so the path structure survives. Example: "a
     * b/c?.png" becomes "a_b_c_.png" as one name, or "a_b/c_.png" as a path.
     */
    public static String sanitizeFileName(String name, boolean isOneFileName)
    {
        String pattern = isOneFileName? "[^a-zA-Z0-9_\\.]" : "[^a-zA-Z0-9_\\./]";

        return name.replaceAll(pattern, "_");
    }

    public static String urlToFileName(String url, boolean isOneFileName)
    {
        String fileName = "";

        try
        {
            URL urlObj = new URL(url);

            String host = urlObj.getHost();
            // With no host there is no separator prefix, so only the file part is used.
            if(host != null && host.length() > 0)
                fileName = File.separator + host;

            String file = urlObj.getFile();
            if(file != null && file.length() > 0)
                fileName += file;
        }
        catch(Throwable e)
        {
            e.printStackTrace();
        }

        return sanitizeFileName(fileName, isOneFileName);
    }

    /**
     * Reads the whole asset as UTF-8 through readString and closes the stream itself; a missing
     * asset throws IOException from open.
     */
    public static String readAssetString(Context context, String resName) throws IOException
    {
        String ret = "";
        InputStream is = null;

        try
        {
            AssetManager am = context.getResources().getAssets();
            is = am.open(resName);

            ret = readString(is);
        }
        finally
        {
            if(is != null)
                is.close();
        }

        return ret;
    }

    /**
     * decodeStream returns null for data it cannot decode; the drawable is still created around
     * that null bitmap instead of the method returning null.
     */
    public static BitmapDrawable loadAssetDrawable(Context context, String resName) throws IOException
    {
        BitmapDrawable drawable = null;
        InputStream is = null;

        try
        {
            AssetManager am = context.getResources().getAssets();
            is = am.open(resName);

            drawable = new BitmapDrawable(context.getResources(), BitmapFactory.decodeStream(is));
        }
        finally
        {
            if(is != null)
                is.close();
        }

        return drawable;
    }

    /**
     * Plays an asset once without keeping a reference. The descriptor can be closed right after
     * setDataSource, and prepare runs synchronously. The completion listener releases the player
     * when playback ends, and any failure releases it at once. openFd needs the asset stored
     * uncompressed.
     */
    public static void playAsset(Context context, String assetName) {
        MediaPlayer mp = null;
        try {
            AssetFileDescriptor descriptor = context.getAssets().openFd(assetName);
            mp = new MediaPlayer();
            mp.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            descriptor.close();
            mp.prepare();
            mp.setOnCompletionListener(new ReleaseOnCompletion());
            mp.start();
        } catch (Throwable t) {
            t.printStackTrace();
            if (mp != null)
                mp.release();
        }
    }

    /**
     * Maps country code to display name. It is built on the first getCountryName call and kept for
     * the life of the process, with names in the default locale at build time.
     */
    private static Map<String, String> countryNames;

    /**
     * Several locales share one country, for example en_US and es_US. Later entries overwrite
     * earlier ones under the same code, but getDisplayCountry uses the default locale, so the
     * values match.
     */
    private static Map<String, String> buildCountryNameMap()
    {
        Map<String, String> countryNames = new HashMap<String, String>();
        for (Locale locale : Locale.getAvailableLocales())
        {
            String code = locale.getCountry();
            if (code == null || code.length() == 0)
                continue;

            countryNames.put(code, locale.getDisplayCountry());
        }

        return countryNames;
    }

    /**
     * Codes not in the map come back unchanged, so "ZZ" returns "ZZ". Lookup is case-sensitive:
     * "us" misses the "US" entry.
     */
    public static String getCountryName(String country)
    {
        if (countryNames == null)
            countryNames = buildCountryNameMap();

        String name = countryNames.get(country);
        return name == null? country : name;
    }

    /**
     * Releases the player once playback ends, so playAsset needs no reference to it afterwards.
     */
    private static class ReleaseOnCompletion implements MediaPlayer.OnCompletionListener {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            mediaPlayer.release();
        }
    }

    /**
     * Compares calendar year, month and day in the default time zone. Times of 23:00 and 01:00 on
     * the next local morning give false even though they are two hours apart.
     */
    public static boolean isSameDay(long timeStamp1, long timeStamp2)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(timeStamp1));
        int y1 = calendar.get(Calendar.YEAR);
        int m1 = calendar.get(Calendar.MONTH);
        int d1 = calendar.get(Calendar.DAY_OF_MONTH);

        calendar.setTime(new Date(timeStamp2));
        int y2 = calendar.get(Calendar.YEAR);
        int m2 = calendar.get(Calendar.MONTH);
        int d2 = calendar.get(Calendar.DAY_OF_MONTH);

        return (y1 == y2 && m1 == m2 && d1 == d2);
    }

    /**
     * A missing file, an unreadable file or invalid JSON all give an empty object, so callers
     * cannot tell them apart from an empty file.
     */
    public static JSONObject readJsonFile(String fileName)
    {
        try {
            return new JSONObject(readFileString(fileName, "UTF-8"));
        }
        catch(Throwable t)
        {
            return new JSONObject();
        }
    }

    /**
     * JSONArray.get throws on a raw null element, which lands in the catch and makes the method
     * return null, as a null array does. JSONObject.NULL placeholders are not Java null and are
     * kept.
     */
    public static List<Object> toNonNullList(JSONArray array)
    {
        try {
            List<Object> objects = new ArrayList<Object>();

            for(int i=0; i<array.length(); ++i)
            {
                Object o = array.get(i);
                if(o != null) {
                    objects.add(o);
                }
            }

            return objects;
        }
        catch(Throwable t)
        {
            t.printStackTrace();
            return null;
        }
    }

    /**
     * Opens the system package installer for an existing, non-empty file. Returns true once
     * startActivity returns. Returns false for a blank path, a missing or empty file, or a start
     * that throws.
     */
    public static boolean installApk(Context context, String path) {
        if (!TextUtils.isEmpty(path)) {
            File apkFile = new File(path);
            if (apkFile.exists() && apkFile.length() > 0) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");

                    context.startActivity(intent);
                    return true;
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
        return false;
    }

    private static final char[] HEX_CHARS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
}
