/*
 * Holds one user's account state and converts it to and from JSON, persisting it through an
 * encrypted store in the app's files directory. The static getters read VpnState.currentUser and
 * fall back to fixed defaults when no user is set. fromJson accepts both the server's form, which
 * carries a UTC expiry, and the saved form written by saveUserInfo, which always stores the local
 * expiry.
 */
package net.meldemex.app.vpn.server;

import java.io.File;

import net.meldemex.app.vpn.AppContext;
import net.meldemex.lib.net.EncryptedJsonStore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Information of a VPN user: credentials, remaining bytes and seconds, and expiry time.
 * Parsed from and saved to json.
 * */
public class UserInfo {
    public long deviceId;
    public String loginName;
    public String loginPwd;
    public String deviceCountry;
    public long remainBytes;
    public long remainSeconds;
    public long expiredTimeLocal;
    /**
     * Records whether expiredTimeLocal was read directly from a saved file (true) or converted
     * from the server's UTC value (false).
     */
    public boolean localExpiry = true;

    public UserInfo(){

    }

    public static long getDeviceId(){
        return VpnState.currentUser == null ? 0 : VpnState.currentUser.deviceId;
    }

    public static String getLoginName(){
        return VpnState.currentUser == null ? "demo" : VpnState.currentUser.loginName;
    }

    public static String getLoginPwd(){
        return VpnState.currentUser == null ? "demo" : VpnState.currentUser.loginPwd;
    }

    /**
     * Throws JSONException if any of the six required keys is missing, or if neither expiry key
     * exists.
     */
    public static UserInfo fromJson(JSONObject json) throws JSONException {
        UserInfo info = new UserInfo();
        info.deviceId = json.getLong("device_id");
        info.loginName = json.getString("login_name");
        info.loginPwd = json.getString("login_pwd");
        info.deviceCountry = json.getString("device_country");
        info.remainBytes = json.getLong("remain_bytes");
        info.remainSeconds = json.getLong("remain_seconds");

        if(json.has("expired_time_local")) {
            info.expiredTimeLocal = json.getLong("expired_time_local");
            info.localExpiry = true;
        }else{
            long utcTime = json.getLong("expired_time");
            info.expiredTimeLocal = VpnUtils.toExpiryMillis(utcTime);
            info.localExpiry = false;
        }
        return info;
    }

    public static void saveUserInfo(UserInfo info){
        try {
            JSONObject json = new JSONObject();
            json.put("device_id", info.deviceId);
            json.put("login_name", info.loginName);
            json.put("login_pwd", info.loginPwd);
            json.put("device_country", info.deviceCountry);
            json.put("remain_bytes", info.remainBytes);
            json.put("remain_seconds", info.remainSeconds);
            json.put("expired_time_local", info.expiredTimeLocal);
            EncryptedJsonStore.saveFileQuietly(AppContext.getFilesDirPath() + File.separator + "user_info.dat", json);
        }catch (Throwable ex){
            ex.printStackTrace();
        }
    }

    public static UserInfo loadUserInfo(){
        JSONObject cachedUserInfo;
        try {
            cachedUserInfo = EncryptedJsonStore.loadFile(AppContext.getFilesDirPath() + File.separator + "user_info.dat");
            // Returns null when the store yields nothing, yields an empty object, or the content
            // fails to parse.
            if(cachedUserInfo != null && cachedUserInfo.length() > 0) {
                return fromJson(cachedUserInfo);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }
}
