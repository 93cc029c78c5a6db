/*
 * Process-wide state shared by service and UI code through static volatile fields. Volatile covers
 * only each field's reference; PingService changes the contents of bestServerByCountry only in
 * runnables posted to the main thread.
 */
package net.meldemex.app.vpn.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class VpnState {
    public static volatile UserInfo currentUser;
    public static volatile List<ServerInfo> serverInfos;
    public static volatile List<Server> servers;
    public static volatile Map<String, List<Server>> vipServersByCountry = new HashMap<>();
    public static volatile Map<String, List<Server>> serversByCountry = new HashMap<>();
    public static volatile Map<String, Server> bestServerByCountry = new HashMap<>();
    public static volatile Map<String, JSONObject> countryConfigs = new HashMap<>();
    public static volatile JSONObject config;
    public static volatile String selectedCountry = "";
    public static volatile String selectedHost = "";
    public static volatile boolean premium = false;
    public static volatile Server selectedServer = null;
    public static volatile List<Server.ServerPing> pings = new ArrayList<>();
}
