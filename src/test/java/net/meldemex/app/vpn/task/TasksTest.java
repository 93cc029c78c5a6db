/*
 * Tests of the background tasks against the TestEnv server: activation, the ping service with its
 * progress broadcasts and fallbacks, TLS certificate checking, load-based sorting, ping upload,
 * and reply fetching. State moves between tasks through VpnState statics and files in the app
 * files directory, which the file helper resolves.
 */
package net.meldemex.app.vpn.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import net.meldemex.app.vpn.AppContext;
import net.meldemex.app.vpn.server.Server;
import net.meldemex.app.vpn.server.UserInfo;
import net.meldemex.app.vpn.server.VpnState;
import net.meldemex.app.vpn.server.VpnUtils;
import net.meldemex.lib.net.EncryptedJsonStore;
import net.meldemex.lib.net.HttpsClient;
import net.meldemex.testing.TestEnv;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TasksTest {
    @Rule
    public TestEnv env = new TestEnv();

    private File file(String name) {
        return new File(AppContext.getFilesDirPath(), name);
    }

    @Test
    public void activationSavesTheUserOnceAndBroadcasts() {
        // With no current user, activation is needed; the test waits for the finish broadcast,
        // then checks the user in memory and on disk.
        VpnState.currentUser = null;
        ActivateTask.startIfNeeded();
        TestEnv.idleUntil(() -> shadowOf(env.app).getBroadcastIntents().stream()
                .anyMatch(intent -> ActivateTask.activateFinishAction().equals(intent.getAction())));
        assertEquals("user1", VpnState.currentUser.loginName);
        assertFalse(VpnState.currentUser.localExpiry);
        assertEquals("user1", UserInfo.loadUserInfo().loginName);

        // The in-memory name is changed and activation requested again; the running flag staying
        // false shows no second activation begins while a user exists.
        VpnState.currentUser.loginName = "kept";
        ActivateTask.startIfNeeded();
        assertFalse((Boolean) TestEnv.getStatic(ActivateTask.class, "running"));
    }

    /**
     * Collects the progress extra of every PingService broadcast in arrival order. The service is
     * only recorded by startService, so TestEnv runs it explicitly.
     */
    private List<Integer> runPing() {
        final List<Integer> progress = new ArrayList<>();
        env.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progress.add(intent.getIntExtra("progress", 0));
            }
        }, new IntentFilter(PingService.getActionName()));
        env.app.startService(new Intent(env.app, PingService.class));
        TestEnv.runStartedPingService(env.app);
        return progress;
    }

    @Test
    public void pingServiceFetchesPingsAndCaches() throws Exception {
        List<Integer> progress = runPing();
        // The first two broadcasts are progress 1 and 2, while 3 and 4 only need to appear
        // somewhere after them.
        assertEquals(1, (int) progress.get(0));
        assertEquals(2, (int) progress.get(1));
        assertTrue(progress.contains(3));
        assertTrue(progress.contains(4));
        assertEquals(Arrays.asList("DE", "GB", "JP", "US"), sorted(VpnState.serversByCountry.keySet()));
        assertTrue(VpnState.serversByCountry.get("JP").get(0).getLatency() > 0);
        // The cache file keeps its server array under the key "__", with six entries here.
        assertEquals(6, EncryptedJsonStore.loadFile(file("servers.dat").getPath()).getJSONArray("__").length());
    }

    /**
     * The keys are sorted so the comparison does not depend on map iteration order.
     */
    private static List<String> sorted(java.util.Collection<String> keys) {
        List<String> list = new ArrayList<>(keys);
        Collections.sort(list);
        return list;
    }

    @Test
    public void pingServiceFallsBackToSavedThenBundledServers() throws Exception {
        // Port 1 makes the API unreachable, yet the run still ends with the four countries.
        TestEnv.setApiBase(env.app, "http://127.0.0.1:1");
        runPing();
        assertEquals(Arrays.asList("DE", "GB", "JP", "US"), sorted(VpnState.serversByCountry.keySet()));

        // Once servers.dat holds only an FR entry, the next failed fetch yields only FR, so the
        // saved file is preferred when it exists.
        EncryptedJsonStore.saveEncrypted(file("servers.dat").getPath(), new JSONObject(
                "{\"config\":{\"fudp\":[21194]},\"__\":[{\"country\":\"FR\",\"host\":\"127.0.0.11\"}]}"));
        runPing();
        assertEquals(Arrays.asList("FR"), sorted(VpnState.serversByCountry.keySet()));
    }

    @Test
    public void requestsRefuseAnUntrustedCertificateAndLeaveTheDefaultsAlone() throws Exception {
        File keys = new File(env.dataDir, "keys.p12");
        // waitFor ensures the keystore exists before it is loaded. The certificate names the
        // loopback IP as CN and SAN, so the hostname matches and only trust can fail.
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
                "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-keystore", keys.getPath(),
                "-storepass", "secret").start().waitFor();
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(new FileInputStream(keys), "secret".toCharArray());
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, "secret".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Only key managers are given, so the server presents the self-signed key.
        ssl.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            // The request must throw an IOException; any completed response fails the test.
            HttpsClient.getInstance().get("https://127.0.0.1:" + server.getAddress().getPort() + "/", null);
            fail("untrusted certificate accepted");
        } catch (IOException expected) {
        } finally {
            server.stop(0);
        }
        // The name-prefix check also catches nested and anonymous classes of HttpsClient, so the
        // client must not replace the process-wide hostname verifier.
        assertFalse(HttpsURLConnection.getDefaultHostnameVerifier().getClass().getName().startsWith(HttpsClient.class.getName()));
    }

    @Test
    public void serverSortTaskAppliesFetchedLoads() throws Exception {
        // One host is reachable and starts with load 90, the other starts with load 0; after the
        // task the reachable host is first with load 20 and the other shows 99, so loads come from
        // the fetch and decide the order.
        List<Server> group = new ArrayList<>(Arrays.asList(TestEnv.server("US", "10.9.9.9", 0, 100), TestEnv.server("US", "127.0.0.11", 90, 100)));
        VpnState.serversByCountry.put("US", group);
        ServerSortTask task = new ServerSortTask();
        // join waits for the thread so the assertions see the final order.
        task.start();
        task.join();
        assertEquals("127.0.0.11", group.get(0).host);
        assertEquals(20, group.get(0).loadPercent);
        assertEquals(99, group.get(1).loadPercent);
    }

    @Test
    public void pingResultsUploadAndStayWhenThePostFails() throws Exception {
        VpnUtils.savePingResults(Arrays.asList(TestEnv.server("US", "127.0.0.11", 0, 100)));
        // With the API unreachable, the upload fails and ping.dat is kept for a later attempt.
        TestEnv.setApiBase(env.app, "http://127.0.0.1:1");
        VpnUtils.uploadPingResults();
        assertTrue(file("ping.dat").exists());

        // Against the test server the upload succeeds and the file is deleted; the server's
        // pings.json records the posted host as the first server of the first entry.
        TestEnv.setApiBase(env.app, "http://127.0.0.1:" + env.server.getPort());
        VpnUtils.uploadPingResults();
        assertFalse(file("ping.dat").exists());
        JSONObject posted = new JSONObject(Files.readString(new File(env.dataDir, "pings.json").toPath()))
                .getJSONArray("entries").getJSONObject(0);
        assertEquals("127.0.0.11", posted.getJSONArray("servers").getJSONObject(0).getString("ip"));
    }

    @Test
    public void repliesAreFetchedAndPoppedOldestFirst() throws Exception {
        // The test server is given one account and two queued replies for it.
        Files.writeString(new File(env.dataDir, "users.json").toPath(),
                "{\"1\":{\"dev_id\":\"d\",\"device_id\":1,\"login_name\":\"user1\",\"login_pwd\":\"pw\"}}");
        new File(env.dataDir, "replies").mkdir();
        Files.writeString(new File(env.dataDir, "replies/user1.json").toPath(),
                "[{\"message\":\"m1\",\"reply\":\"r1\"},{\"message\":\"m2\",\"reply\":\"r2\"}]");
        VpnState.currentUser = TestEnv.user(0);
        ReplyFetchTask task = new ReplyFetchTask();
        task.start();
        task.join();
        // Replies pop oldest first, and popReply returns null once none are left.
        assertEquals("m1", VpnUtils.popReply().getString("message"));
        assertEquals("r2", VpnUtils.popReply().getString("reply"));
        assertNull(VpnUtils.popReply());
    }
}
