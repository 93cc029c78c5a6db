/*
 * Android service that loads the VPN server list, pings a subset of hosts and broadcasts progress.
 * Starting or binding launches one background PingThread, held in a static field so a second start
 * during a run does nothing. The thread loads servers from the API, then the encrypted cache, then
 * the bundled asset. Unless a VPN connection is being set up, it then pings up to three servers
 * per country and tier in parallel, tracks the best server per country on the main thread, and
 * finally sorts, saves and reports the results.
 */
package net.meldemex.app.vpn.task;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import com.stealthcopter.networktools.Ping;
import com.stealthcopter.networktools.ping.PingResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.meldemex.app.vpn.AppContext;
import net.meldemex.app.vpn.server.ApiEndpoints;
import net.meldemex.app.vpn.server.Server;
import net.meldemex.app.vpn.server.VpnState;
import net.meldemex.app.vpn.server.VpnUtils;
import net.meldemex.lib.analytics.Analytics;
import net.meldemex.lib.net.AppUtils;
import net.meldemex.lib.net.EncryptedJsonStore;
import net.meldemex.lib.net.HttpsClient;
import net.meldemex.lib.openvpn.OpenVpnService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the server list and pings the selected servers, broadcasting progress
 * and results.
 * */
public class PingService extends Service {
    /**
     * True while a PingThread runs; the thread clears the static reference as its last step.
     */
    public static boolean isRunning(){
        return pingThread != null;
    }

    public static String getActionName() {
        return AppContext.getInstance().getPackageName() + ".PingService";
    }

    /**
     * Used only in averageLatency: a host with no replies gets pingTimeout as its latency, or -1
     * when pinging is disabled.
     */
    private static boolean pingEnabled = true;
    private static int pingTimeout = 5000;
    /**
     * Every distinct port-protocol pair from the last parse. parseServers clears it and assigns
     * this same list to VpnState.pings, so a later parse also clears what VpnState.pings points
     * to.
     */
    private static List<Server.ServerPing> allPings = new ArrayList<>();

    /**
     * Prefers the network's two-letter country ISO code; any other length falls back to the saved
     * user's country, or to "__", the key of the global server group.
     */
    private static String getCountry() {
        String country = AppUtils.getNetworkCountryIso(AppContext.getInstance()).toUpperCase(Locale.US);
        if(country.length() != 2) {
            if (VpnState.currentUser != null) {
                country = VpnState.currentUser.deviceCountry;
            } else {
                country = "__";
            }
        }
        return country;
    }

    public PingService() {
        super();
    }

    /**
     * Binding also starts pinging but returns no binder, so bound clients get results only through
     * broadcasts.
     */
    @Override
    public IBinder onBind(Intent intent) {
        startPing();
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startPing();
        return START_NOT_STICKY;
    }

    /**
     * Both callers run on the main thread, so this check and assignment cannot interleave; a run
     * already in progress makes this a no-op.
     */
    private void startPing(){
        if(!isRunning()){
            pingThread = new PingThread();
            pingThread.start();
        }
    }

    /**
     * progress is the stage number (1 start, 2 servers loaded, 3 best-server or round update, 4
     * finished) and result is the success flag; params is added only for a non-null result.
     */
    private void broadcastProgress(int progress, boolean succeed, Object result){
        Intent intent = new Intent(getActionName());
        intent.putExtra("progress", progress);
        intent.putExtra("result", succeed);
        if(result != null){
            intent.putExtra("params", result.toString());
        }
        sendBroadcast(intent);
    }

    /**
     * Merges the global "__" array with the array for the current country, both using the
     * top-level "config" object as defaults. For country "US", {"__":[a,b],"US":[c]} yields
     * [a,b,c]; a missing country key yields only the global servers. A missing "__" array or
     * "config" object makes parsing throw, which every caller catches.
     */
    private static List<Server> parseServers(JSONObject json) throws JSONException {
        String countryCode = getCountry();
        JSONObject globalConfig = json.optJSONObject("config");
        JSONArray globalServerConfigs = json.optJSONArray("__");
        allPings.clear();
        List<Server> servers = parseServerArray(globalServerConfigs, globalConfig);
        if(!countryCode.equals("__")) {
            JSONArray countryServerConfigs = null;
            if (json.has(countryCode)) {
                countryServerConfigs = json.optJSONArray(countryCode);
                servers.addAll(parseServerArray(countryServerConfigs, globalConfig));
            }
        }
        VpnState.pings = allPings;
        return servers;
    }

    private static List<Server> parseServerArray(JSONArray jsonArray, JSONObject globalConfig) throws JSONException {
        List<Server> servers = new ArrayList<>();
        for(int index = 0; index < jsonArray.length(); index++){
            servers.add(parseServer(jsonArray.getJSONObject(index), globalConfig));
        }
        return servers;
    }

    /**
     * Per-server "config" values override the global ones key by key, with cc_mtu finally
     * defaulting to 1400. Only DNS, FUDP and FTCP ports are read, in that order.
     */
    private static Server parseServer(JSONObject serverConfig, JSONObject globalConfig){
        JSONObject config = serverConfig.optJSONObject("config");
        if(config == null){
            config = new JSONObject();
        }
        Server server = new Server();
        server.country = serverConfig.optString("country", "US");
        server.host = serverConfig.optString("host", "127.0.0.1");
        server.loadPercent = serverConfig.optInt("load", 0);
        server.vip = serverConfig.optBoolean("vip", false);
        server.blocked = serverConfig.optBoolean("blocked", false);
        server.ccMtu = config.optInt("cc_mtu", globalConfig.optInt("cc_mtu", 1400));
        server.linkKey = config.optString("link_key", globalConfig.optString("link_key", ""));
        server.configName = config.optString("config", globalConfig.optString("config"));
        server.ports = new ArrayList<>();
        server.ports.addAll(parsePorts(Server.Protocol.DNS, config.optJSONArray("dns"), globalConfig.optJSONArray("dns")));
        server.ports.addAll(parsePorts(Server.Protocol.FUDP, config.optJSONArray("fudp"), globalConfig.optJSONArray("fudp")));
        server.ports.addAll(parsePorts(Server.Protocol.FTCP, config.optJSONArray("ftcp"), globalConfig.optJSONArray("ftcp")));
        return server;
    }

    /**
     * A server's own port array replaces the global one rather than merging: server dns [53] with
     * global dns [53,5353] gives only DNS:53. Non-numeric entries become port 0. Each new pair is
     * also added once to allPings, deduplicated through ServerPing.equals.
     */
    private static List<Server.ServerPing> parsePorts(Server.Protocol protocol, JSONArray specificPorts, JSONArray globalPorts){
        List<Server.ServerPing> ports = new ArrayList<>();
        JSONArray portsArray = specificPorts != null ? specificPorts : globalPorts;
        for(int index = 0; portsArray != null && index < portsArray.length(); index++){
            Server.ServerPing ping =new Server.ServerPing(protocol, portsArray.optInt(index));
            ports.add(ping);
            if(!allPings.contains(ping)){
                allPings.add(ping);
            }
        }
        return ports;
    }

    /**
     * Parsing runs before the raw JSON is cached and the fetch time stamped, so a response that
     * fails to parse never replaces the cache. Returns null on any failure; record only controls
     * the analytics event, whose value is the elapsed milliseconds.
     */
    @SuppressLint("SdCardPath")
    public static List<Server> fetchServers(boolean record){
        try {
            List<Server> servers;
            long startTime = System.currentTimeMillis();
            String serversContent = HttpsClient.getInstance().get(ApiEndpoints.getUrl(ApiEndpoints.ApiRequest.USER_GET_SERVERS), (Map) null);
            JSONObject serversJson = new JSONObject(serversContent);
            servers = parseServers(serversJson);
            EncryptedJsonStore.saveFileQuietly(AppContext.getFilesDirPath() + "/servers.dat", serversJson);
            AppContext.getPrefs().edit().putLong("last_get_servers_time", System.currentTimeMillis()).apply();
            if(record) {
                Map<String, String> eventArgs = new HashMap<>();
                eventArgs.put("country", getCountry());
                eventArgs.put("servers", String.valueOf(servers.size()));
                Analytics.logEventWithParamsAndValue(AppContext.getInstance(), "stat_3_0_0_get_server_from_api", eventArgs, System.currentTimeMillis() - startTime);
            }
            return servers;
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Reads the encrypted copy written by fetchServers; an empty object or a failed load returns
     * null, so loadServers moves on to the bundled asset.
     */
    private List<Server> loadCachedServers(){
        try {
            JSONObject cachedServers = EncryptedJsonStore.loadFile(AppContext.getFilesDirPath() + "/servers.dat");
            if(cachedServers.length() != 0) {
                List<Server> servers = parseServers(cachedServers);
                Map<String, String> eventArgs = new HashMap<>();
                eventArgs.put("country", PingService.getCountry());
                eventArgs.put("servers", String.valueOf(servers.size()));
                Analytics.logEventWithParams(this, "stat_3_0_0_get_server_from_cache", eventArgs);
                return servers;
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return null;
    }

    private List<Server> loadBundledServers(){
        try {
            JSONObject bundledServers = EncryptedJsonStore.loadAsset(this, "servers.dat");
            if(bundledServers.length() != 0) {
                List<Server> servers = parseServers(bundledServers);
                Map<String, String> eventArgs = new HashMap<>();
                eventArgs.put("country", PingService.getCountry());
                eventArgs.put("servers", String.valueOf(servers.size()));
                Analytics.logEventWithParams(this, "stat_3_0_0_get_server_from_apk", eventArgs);
                return servers;
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the first non-null list from API, cache and bundled asset in that order, or null
     * when all three fail; an empty list is still accepted.
     */
    private List<Server> loadServers(){
        List<Server> servers = fetchServers(true);
        return (servers != null ? servers : (servers = loadCachedServers()) != null ? servers : (servers = loadBundledServers()) != null ? servers : null);
    }

    /**
     * Groups servers by VIP flag and country and keeps at most max of the least-loaded per group.
     * Shuffling before the stable sort picks randomly among equal loads. With max 3 and free US
     * servers at loads 10, 10, 20, 30, the two at 10 and the one at 20 are kept. VIP groups come
     * first and only for VIP users. The source list itself is reordered.
     */
    public static List<Server> selectServers(List<Server> source, int max){
        Map<String, List<Server>> freeServers = new HashMap<>();
        Map<String, List<Server>> vipServers = new HashMap<>();
        Comparator<Server> comparator = new Comparator<Server>() {
            @Override
            public int compare(Server lhs, Server rhs) {
                return ((Integer)lhs.loadPercent).compareTo(rhs.loadPercent);
            }
        };

        Collections.shuffle(source);
        Collections.sort(source, comparator);
        for(Server server : source){
            Map<String, List<Server>> servers = server.vip ? vipServers : freeServers;
            if(!servers.containsKey(server.country)){
                servers.put(server.country, new ArrayList<Server>());
            }
            List<Server> serverList = servers.get(server.country);
            if(serverList.size() < max) {
                serverList.add(server);
            }
        }

        List<Server> selectedServers = new ArrayList<>();
        if(VpnUtils.isVip()) {
            for (List<Server> servers : vipServers.values()) {
                selectedServers.addAll(servers);
            }
        }
        for(List<Server> servers : freeServers.values()){
            selectedServers.addAll(servers);
        }
        return selectedServers;
    }

    private static Thread pingThread;
    private class PingThread extends Thread {
        private int pingCount = 3;
        /**
         * Pings started but not yet finished; guarded by the PingThread monitor because listener
         * callbacks decrement it while this thread increments it.
         */
        private int pendingCount = 0;
        private Handler handler = new Handler(Looper.getMainLooper());

        private synchronized boolean allDone() {
            return pendingCount == 0;
        }

        /**
         * Keeps the server with the lower load-adjusted latency from Server.getLatency per
         * country; a tie keeps the one recorded first, and stage 3 is broadcast only when the
         * entry changes.
         */
        private void updateBestServer(final Server server){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if(!VpnState.bestServerByCountry.containsKey(server.country)){
                        VpnState.bestServerByCountry.put(server.country, server);
                        broadcastProgress(3, true, null);
                    }else{
                        Server existed = VpnState.bestServerByCountry.get(server.country);
                        if(server.getLatency() < existed.getLatency()){
                            VpnState.bestServerByCountry.put(server.country, server);
                            broadcastProgress(3, true, null);
                        }
                    }
                }
            });
        }

        /**
         * Logs one event when the device is online: count is the number of countries with a usable
         * server, and server names the first entry of the already sorted list.
         */
        private void reportPingStats(List<Server> servers){
            Context context = PingService.this;
            if(AppUtils.isNetworkConnected(context)){
                Map<String, Server> usableServers = new HashMap<>();
                for(Server server : servers) {
                    if (server.isUsable() && !usableServers.containsKey(server.country)) {
                        usableServers.put(server.country, server);
                    }
                }
                Map<String, String> eventArgs = new HashMap<>();
                if(usableServers.size() == 0){
                    eventArgs.put("count", "0");
                    Analytics.logEventWithParams(context, "stat_2_2_3_vpn_ping", eventArgs);
                }else{
                    eventArgs.put("server", servers.get(0).toString());
                    eventArgs.put("count", Integer.valueOf(usableServers.size()).toString());
                    Analytics.logEventWithParams(context, "stat_2_2_3_vpn_ping", eventArgs);
                }
            }
        }

        /**
         * The mean is multiplied by pingCount and divided by the reply count, so lost replies
         * raise the result: replies 40 and 60 out of 3 give mean 50, then 50*3/2 = 75, while three
         * replies of 50 give 50. Results below 1 become 1.
         */
        private int averageLatency(List<Float> values){
            if(values.size() == 0){
                return pingEnabled ? pingTimeout : -1;
            }else{
                float total = 0;
                for(float value : values){
                    total += value;
                }
                float averageLatency = total / values.size();
                float latency = averageLatency * pingCount / values.size();
                return latency < 1 ? 1 : (int)latency;
            }
        }

        /**
         * Starts one asynchronous ping per server, waits until every started ping has finished,
         * then sorts, reports and saves. The wait blocks this worker thread, not the main thread.
         */
        private void pingAll(List<Server> servers){
            pendingCount = 0;
            // Runs before any updateBestServer post because the handler runs posts in order, so
            // stale entries never overwrite new ones.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    VpnState.bestServerByCountry.clear();
                    broadcastProgress(3, true, null);
                }
            });

            for (final Server server : servers) {
                Ping.PingListener listener = new Ping.PingListener() {
                    // Each server gets its own listener and sample list; only reachable replies
                    // are averaged.
                    private List<Float> samples = new ArrayList<>();

                    @Override
                    public void onResult(PingResult result) {
                        if (result.isReachable()) {
                            samples.add(result.getTimeTaken());
                        }
                    }
                    @Override
                    public void onFinished() {
                        // checking is cleared before the latency is stored so getStatus reports a
                        // real status. The decrement comes last so the wait loop ends only after
                        // the latency is set.
                        server.checking = false;
                        server.setLatency(averageLatency(samples));
                        updateBestServer(server);
                        synchronized (PingThread.this) {
                            pendingCount--;
                        }
                    }
                };
                // Marked before starting, as the listener may finish before the start call returns.
                // The count rises only when starting succeeded, so a host that throws never blocks
                // the wait below.
                server.checking = true;
                try {
                    Ping.onAddress(server.host).
                            setTimeOutMillis(1000).setTimes(pingCount).doPing(listener);
                    synchronized (this) {
                        pendingCount++;
                    }
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }
            while (!allDone()) {
                SystemClock.sleep(100);
            }

            // Sorts ascending by load-adjusted latency (Server.compareTo) before reporting and
            // saving.
            Collections.sort(servers);
            reportPingStats(servers);
            VpnUtils.updateBlacklist(servers);
            VpnUtils.savePingResults(servers);
            VpnUtils.cacheServers(servers);
            broadcastProgress(3, VpnUtils.hasAnyServers(), null);
            AppContext.getPrefs().edit().putLong("last_check_servers_time", System.currentTimeMillis()).apply();
        }

        /**
         * Returns false only when every server source fails or an exception escapes; a skipped
         * ping step still counts as success.
         */
        private boolean pingServers(){
            try {
                List<Server> servers = loadServers();
                if(servers == null){
                    return false;
                }
                broadcastProgress(2, true, null);
                if(!OpenVpnService.isConnecting()) {
                    // At most three servers per country and tier keeps the number of concurrent
                    // pings bounded.
                    pingAll(PingService.selectServers(servers, 3));
                }
                if(VpnUtils.isSpecialBuild()){
                    VpnState.servers = servers;
                }
                return true;
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
            return false;
        }

        /**
         * Stage 4 carries the overall result; clearing pingThread last lets a later start launch a
         * new run.
         */
        @Override
        public void run() {
            broadcastProgress(1, true, null);
            broadcastProgress(4, pingServers(), null);
            pingThread = null;
        }
    }
}
