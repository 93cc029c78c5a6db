/*
 * Drives the connect path under Robolectric. LaunchDialog asks for OpenVpnService, and the test
 * plays the system's part by starting that service from the recorded intent. The service then runs
 * the client program that the TestEnv rule installed before each test. Listener callbacks are the
 * outcome, collected in results. Because the client is a real process, every wait goes through
 * TestEnv.idleUntil, which lets wall time pass along with the looper's clock.
 */
package net.meldemex.lib.openvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.meldemex.app.vpn.AppContext;
import net.meldemex.app.vpn.server.Server;
import net.meldemex.app.vpn.ui.LaunchDialog;
import net.meldemex.lib.net.AppUtils;
import net.meldemex.testing.TestEnv;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    @Rule
    public TestEnv env = new TestEnv();

    /**
     * Each callback appends one word. Comparing the whole list therefore checks both which outcome
     * arrived and that exactly one did.
     */
    private final List<String> results = new ArrayList<>();

    private final LaunchDialog.ConnectListener listener = new LaunchDialog.ConnectListener() {
        public void onSuccess(Server server) { results.add("success"); }
        public void onError(Server server) { results.add("error"); }
        public void onCancelled() { results.add("cancelled"); }
        public void onUnapproved() { results.add("unapproved"); }
    };

    /** Lets LaunchDialog's delayed start run, then starts the OpenVpnService it asked for. */
    private void startRequestedService() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // getNextStartedService removes the intent it returns, so a second call handles the next
        // request. With none pending the intent is null and the next line throws.
        Intent intent = shadowOf(env.app).getNextStartedService();
        assertEquals(OpenVpnService.class.getName(), intent.getComponent().getClassName());
        // Robolectric records startService calls without running them, so the service is built
        // from that intent here and given startId 1.
        Robolectric.buildService(OpenVpnService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void connectsThenStopEndsTheClient() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Server server = TestEnv.server("US", "127.0.0.11", 0, 50);
        // ports.get(0) is the FUDP 21194 entry that TestEnv.server puts first.
        assertTrue(new LaunchDialog(activity, listener).launch(server, server.ports.get(0)));
        startRequestedService();
        // The client runs as a separate process, so this waits in wall time too, up to 30 seconds,
        // for the first callback.
        TestEnv.idleUntil(() -> !results.isEmpty());
        assertEquals(Arrays.asList("success"), results);
        assertTrue(OpenVpnService.isConnected());
        assertEquals("127.0.0.11", LaunchDialog.connectedHost);
        JSONArray log = new JSONArray(AppUtils.readFileString(AppContext.getFilesDirPath() + "/speeds.json", "UTF-8"));
        assertEquals("127.0.0.11", log.getJSONObject(0).getString("server"));

        OpenVpnService.stopVpnService();
        // The test waits until no child process of this JVM, the client included, is still alive
        // before checking the state.
        TestEnv.idleUntil(() -> ProcessHandle.current().children().noneMatch(ProcessHandle::isAlive));
        assertFalse(OpenVpnService.isConnected());
    }

    @Test
    public void clientThatExitsStopsTheService() throws Exception {
        // The service is started with no intent from LaunchDialog, only this client.conf in the
        // cache folder. The only check is that the service stops itself.
        AppUtils.writeFileString(AppContext.getCacheDirPath() + "/client.conf", "remote 127.0.0.11\n", "UTF-8");
        OpenVpnService service = Robolectric.buildService(OpenVpnService.class).create().startCommand(0, 1).get();
        TestEnv.idleUntil(() -> shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void serverWithNoAnswerFailsAfterTheNextPort() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Server server = TestEnv.server("US", "127.0.0.99", 0, 50);
        assertTrue(new LaunchDialog(activity, listener).launch(server, server.ports.get(0)));
        startRequestedService();
        // peek leaves the intent queued, so this only waits for the second start request, which
        // the next call then consumes.
        TestEnv.idleUntil(() -> shadowOf(env.app).peekNextStartedService() != null);
        startRequestedService();
        TestEnv.idleUntil(() -> !results.isEmpty());
        // Two service runs took place, yet the listener heard a single outcome, an error.
        assertEquals(Arrays.asList("error"), results);
    }
}
