/*
 * Unit tests of the server and networking rules: latency scoring and status, port ping parsing,
 * the per-country server cache and blacklist file, current-server selection for VIP and free
 * users, rating and expiry rules, encrypted user storage, app ordering, API endpoint selection,
 * and HttpsClient retry and error behaviour. Tests share static VpnState fields and app
 * preferences and set what they read before each assertion.
 */
package net.meldemex.app.vpn.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.meldemex.app.vpn.AppContext;
import net.meldemex.lib.net.EncryptedJsonStore;
import net.meldemex.lib.net.HttpsClient;
import net.meldemex.lib.openvpn.PingUtils;
import net.meldemex.testing.TestEnv;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Rule
    public TestEnv env = new TestEnv();

    @Test
    public void serverScoresStatusAndOrder() {
        // The boundaries are pinned: -1 scores 0, anything below 100 scores 5, 100 drops to 4, 599
        // still scores 3, 999 scores 2 and 1000 scores 1.
        assertEquals(0, Server.latencyToScore(-1));
        assertEquals(5, Server.latencyToScore(99));
        assertEquals(4, Server.latencyToScore(100));
        assertEquals(3, Server.latencyToScore(599));
        assertEquals(2, Server.latencyToScore(999));
        assertEquals(1, Server.latencyToScore(1000));
        Server server = TestEnv.server("US", "a", 50, 200);
        // The server was built with load 50 and latency 200, and the expected 450 is also what
        // getLatency reports, so a server's latency is the load-adjusted value; a raw latency of 0
        // yields -1.
        assertEquals(450, server.applyLoad(200));
        assertEquals(-1, server.applyLoad(0));
        assertEquals(Server.Protocol.FUDP, server.ports.get(0).protocol);
        assertEquals(450, server.getLatency());
        assertEquals(Server.ServerStatus.GOOD, server.getStatus());
        assertEquals(Server.ServerStatus.NORMAL, TestEnv.server("US", "a", 0, 500).getStatus());
        assertEquals(Server.ServerStatus.BAD, TestEnv.server("US", "a", 0, 1000).getStatus());
        // A zero latency counts as unmeasured: the status is INVALID and the server is not usable.
        Server unmeasured = TestEnv.server("US", "a", 0, 0);
        assertEquals(Server.ServerStatus.INVALID, unmeasured.getStatus());
        assertFalse(unmeasured.isUsable());
        // A server still being checked is unusable even though its status is GOOD.
        server.checking = true;
        assertFalse(server.isUsable());
        List<Server> servers = new ArrayList<>(Arrays.asList(TestEnv.server("US", "slow", 0, 300), TestEnv.server("US", "fast", 0, 100)));
        // Servers sort by ascending latency, so the 100 ms server comes before the 300 ms one.
        Collections.sort(servers);
        assertEquals("fast", servers.get(0).host);
    }

    @Test
    public void serverPingParsesAndAdjustsLatency() {
        // The text is protocol:port with a trailing field that does not affect these two values;
        // an unknown protocol or an empty string gives null rather than an exception.
        Server.ServerPing tcp = Server.ServerPing.parse("tcp:443:x");
        assertEquals(Server.Protocol.TCP, tcp.protocol);
        assertEquals(443, tcp.port);
        assertNull(Server.ServerPing.parse("icmp:1"));
        assertNull(Server.ServerPing.parse(""));
        // With no samples, the adjusted latency is -1; raw 250 over 100 samples gives 300.
        assertEquals(-1, tcp.getAdjustedLatency());
        tcp.rawLatency = 250;
        tcp.sampleCount = 100;
        assertEquals(300, tcp.getAdjustedLatency());
        // A zero first argument gives -1, the same unmeasured marker that Server uses.
        assertEquals(144, PingUtils.getPingLatency(80, 100));
        assertEquals(-1, PingUtils.getPingLatency(0, 100));
    }

    @Test
    public void pingUtilsMeasuresTheVpnStandIn() {
        PingUtils ping = new PingUtils(env.app);
        PingUtils.PingHost host = new PingUtils.PingHost("127.0.0.11");
        host.addUdpPort(21194, null, false);
        host.addTcpPort(20443, null);
        ping.addHost(host);
        // The results are read straight after startPing, so the measurement has finished by the
        // time it returns.
        ping.startPing();
        assertTrue(host.getBestPercent() > 0);
        assertTrue(host.getLatency() > 0);
    }

    @Test
    public void cacheKeepsThreeUsableServersPerCountryAndTheBlacklistFollowsUsability() throws Exception {
        Server bad = TestEnv.server("US", "bad", 0, 0);
        // Of the five US servers one has latency 0, and only three US servers are cached, so the
        // cache holds at most three usable servers per country; the DE server is flagged VIP and
        // lands only in the VIP map.
        List<Server> servers = new ArrayList<>(Arrays.asList(TestEnv.server("US", "1", 0, 50), bad, TestEnv.server("US", "2", 0, 50),
                TestEnv.server("US", "3", 0, 50), TestEnv.server("US", "4", 0, 50), TestEnv.server("DE", "5", 0, 50)));
        servers.get(5).vip = true;
        VpnUtils.cacheServers(servers);
        assertEquals(3, VpnState.serversByCountry.get("US").size());
        assertEquals("5", VpnState.vipServersByCountry.get("DE").get(0).host);

        // The blacklist file holds the hosts of unusable servers; once the bad host gets a
        // latency, the next update leaves the array empty, so the file is rewritten rather than
        // appended.
        VpnUtils.updateBlacklist(servers);
        String black = AppContext.getFilesDirPath() + "/black.data";
        assertEquals("[\"bad\"]", EncryptedJsonStore.loadFileOrEmpty(black).getJSONArray("servers").toString());
        bad.setLatency(50);
        VpnUtils.updateBlacklist(servers);
        assertEquals(0, EncryptedJsonStore.loadFileOrEmpty(black).optJSONArray("servers").length());
    }

    @Test
    public void currentServerFollowsCountryVipAndSelectedPort() throws Exception {
        VpnState.currentUser = new UserInfo();
        // An expiry one minute ahead with premium set makes the VIP server current; an expiry of 1
        // ms lies in the past, so the free server is chosen for the same country.
        VpnState.currentUser.expiredTimeLocal = System.currentTimeMillis() + 60000;
        Server free = TestEnv.server("US", "free", 0, 50);
        Server vip = TestEnv.server("US", "vip", 0, 50);
        VpnState.serversByCountry.put("US", new ArrayList<>(Arrays.asList(free)));
        VpnState.vipServersByCountry.put("US", new ArrayList<>(Arrays.asList(vip)));
        VpnState.selectedCountry = "US";
        VpnState.premium = true;
        assertSame(vip, VpnUtils.getCurrentServer());
        VpnState.currentUser.expiredTimeLocal = 1;
        assertSame(free, VpnUtils.getCurrentServer());
        // An empty selected host accepts the server; a protocol:port value judges only that port,
        // and a raw latency of 900 on the second port fails it.
        VpnState.selectedHost = "";
        assertTrue(VpnUtils.isCurrentServerGood());
        VpnState.selectedHost = "FTCP:20443";
        free.ports.get(1).rawLatency = 900;
        assertFalse(VpnUtils.isCurrentServerGood());
        // The selection is cleared so the port-ordering check below is not affected.
        VpnState.selectedHost = "";

        // Ports listed in the checked_ports JSON array are moved to the front, which is why the
        // FTCP port now comes first.
        AppContext.getPrefs().edit().putString("checked_ports", "[\"FTCP:20443\"]").commit();
        assertEquals("FTCP:20443", VpnUtils.sortPortsByChecked(free.ports).get(0).toString());
    }

    @Test
    public void ratingPromptVipAndExpiryRules() {
        assertTrue(VpnUtils.shouldPromptRating());
        // A low rating recorded just now suppresses the prompt that is otherwise shown.
        AppContext.getPrefs().edit().putLong("low_rating_time", System.currentTimeMillis()).commit();
        assertFalse(VpnUtils.shouldPromptRating());
        VpnState.currentUser = null;
        assertFalse(VpnUtils.isVip());
        VpnState.currentUser = new UserInfo();
        // A null user is never VIP, while an expiry of -1 counts as VIP.
        VpnState.currentUser.expiredTimeLocal = -1;
        assertTrue(VpnUtils.isVip());
        // -1 passes through unchanged, while 60 seconds become an absolute time about 60000 ms
        // ahead, checked within one second.
        assertEquals(-1, VpnUtils.toExpiryMillis(-1));
        long expiry = VpnUtils.toExpiryMillis(60);
        assertTrue(Math.abs(expiry - System.currentTimeMillis() - 60000) < 1000);
    }

    @Test
    public void userInfoAndEncryptedStoreRoundTrip() throws Exception {
        UserInfo user = UserInfo.fromJson(new JSONObject("{\"device_id\":7,\"login_name\":\"n\",\"login_pwd\":\"p\","
                + "\"device_country\":\"DE\",\"remain_bytes\":1,\"remain_seconds\":2,\"expired_time\":0}"));
        // An expired_time of 0 leaves localExpiry false, but the reloaded user has it true, so
        // saving or loading sets it.
        assertFalse(user.localExpiry);
        UserInfo.saveUserInfo(user);
        // The file is read as ISO-8859-1 so that any byte decodes; the JSON key must not appear,
        // so the stored form is not plain JSON.
        assertFalse(new String(java.nio.file.Files.readAllBytes(new File(AppContext.getFilesDirPath(), "user_info.dat").toPath()),
                StandardCharsets.ISO_8859_1).contains("login_name"));
        UserInfo loaded = UserInfo.loadUserInfo();
        assertEquals(7, loaded.deviceId);
        assertEquals("DE", loaded.deviceCountry);
        assertTrue(loaded.localExpiry);
    }

    @Test
    public void comparatorPutsPinnedThenPriorityThenTitle() throws Exception {
        ServerInfo a = info("a", "Zed", false, 1);
        ServerInfo b = info("b", "Alpha", false, 1);
        ServerInfo c = info("c", "Mid", true, 0);
        ServerInfo d = info("d", "Low", false, 5);
        List<ServerInfo> list = new ArrayList<>(Arrays.asList(a, b, c, d));
        Collections.sort(list, new ServerInfo.ServerComparator(null));
        // Pinned entries come first, then higher priority, then title in alphabetical order: c,
        // d(5), then b before a because Alpha sorts before Zed.
        assertEquals(Arrays.asList(c, d, b, a), list);
        Collections.sort(list, new ServerInfo.ServerComparator(new JSONObject("{\"a\":9}")));
        // The JSON maps a package name to a priority that replaces the field, so a at 9 moves
        // ahead of d at 5.
        assertEquals(Arrays.asList(c, a, d, b), list);
    }

    /**
     * Sets only the four fields the comparator reads.
     */
    private static ServerInfo info(String name, String title, boolean pinned, int priority) {
        ServerInfo info = new ServerInfo();
        info.packageName = name;
        info.title = title;
        info.pinned = pinned;
        info.priority = priority;
        return info;
    }

    @Test
    public void apiConfigAppliesDefaultStatAndCountryOverride() {
        String config = "{\"default\":\"http://d\",\"backup\":\"http://b\",\"stat\":\"http://s\",\"DE\":\"http://de\"}";
        // The config is read from the online_config preferences under api_server_v3, with separate
        // bases for ordinary and stat requests.
        env.app.getSharedPreferences("online_config", Context.MODE_PRIVATE).edit().putString("api_server_v3", config).commit();
        ApiEndpoints.loadApiConfig(env.app);
        assertEquals("http://d/client/activate", ApiEndpoints.getUrl(ApiEndpoints.ApiRequest.USER_ACTIVATE));
        assertEquals("http://s/stat/server_ping", ApiEndpoints.getUrl(ApiEndpoints.ApiRequest.STAT_PING));
        // The lowercase network country matches the uppercase key, and the config is loaded again
        // because the country is read at load time.
        shadowOf((TelephonyManager) env.app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("de");
        ApiEndpoints.loadApiConfig(env.app);
        assertEquals("http://de", ApiEndpoints.getApiBase());
    }

    @Test
    public void httpsClientRetriesADroppedConnectionButNotAnErrorCode() throws Exception {
        // Port 0 picks a free port; the helper thread closes the first connection without replying
        // and answers the second, so a "{}" result shows that the client reconnected after the
        // drop.
        try (ServerSocket socket = new ServerSocket(0)) {
            new Thread(() -> {
                try {
                    socket.accept().close();
                    try (Socket second = socket.accept()) {
                        // The request is read first so the response is written only once the
                        // client has sent its request.
                        second.getInputStream().read(new byte[4096]);
                        OutputStream out = second.getOutputStream();
                        out.write("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: 2\r\n\r\n{}".getBytes());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }).start();
            assertEquals("{}", HttpsClient.create(5000, 2, "UTF-8").get("http://127.0.0.1:" + socket.getLocalPort(), null));
        }
        try {
            // An error status is reported as an IOException whose message carries the code.
            HttpsClient.create(5000, 2, "UTF-8").get("http://127.0.0.1:" + env.server.getPort() + "/unknown", null);
            fail();
        } catch (IOException e) {
            assertEquals("Received response code:400", e.getMessage());
        }
    }
}
