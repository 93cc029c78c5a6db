package net.meldemex.testing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import net.meldemex.app.vpn.server.ApiEndpoints;
import net.meldemex.app.vpn.server.VpnState;
import net.meldemex.app.vpn.task.ActivateTask;
import net.meldemex.app.vpn.task.PingService;
import net.meldemex.app.vpn.task.ReplyFetchTask;
import net.meldemex.lib.billing.google.util.IabHelper;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.ApiServer;

/**
 * Does the system's and the operator's part for a test: starts the API/VPN stand-in on loopback,
 * points the app at it through the online config, installs the OpenVPN client stand-in where the
 * app runs it, and clears the process-wide state a test before may have left.
 */
public class TestEnv extends ExternalResource {
    public ApiServer server;
    public File dataDir;
    public Application app;

    @Override
    protected void before() throws Throwable {
        app = RuntimeEnvironment.getApplication();
        dataDir = Files.createTempDirectory("api").toFile();
        Files.copy(new File("stubs/server-data/servers.json").toPath(), new File(dataDir, "servers.json").toPath());
        server = new ApiServer(0, dataDir);
        setApiBase(app, "http://127.0.0.1:" + server.getPort());
        installClient(app);
        VpnState.serversByCountry.clear();
        VpnState.vipServersByCountry.clear();
        VpnState.bestServerByCountry.clear();
        VpnState.selectedServer = null;
        setStatic(ReplyFetchTask.class, "lastFetchTime", 0L);
        IabHelper.clearStore();
    }

    @Override
    protected void after() {
        idleUntil(() -> !PingService.isRunning() && !(Boolean) getStatic(ActivateTask.class, "running"));
        server.stop();
    }

    /** Installs the OpenVPN client stand-in where the app runs its client program. */
    public static void installClient(Application app) throws IOException {
        File client = new File(app.getFilesDir().getParentFile(), "lib/libvpn5.so");
        client.getParentFile().mkdirs();
        Files.copy(new File("stubs/openvpn/libvpn5.py").toPath(), client.toPath(), StandardCopyOption.REPLACE_EXISTING);
        client.setExecutable(true);
    }

    /** Points the app's API at the stand-in through the online config setting. */
    public static void setApiBase(Application app, String base) {
        app.getSharedPreferences("online_config", Context.MODE_PRIVATE).edit()
                .putString("api_server_v3", "{\"default\":\"" + base + "\",\"stat\":\"" + base + "\"}").commit();
        ApiEndpoints.loadApiConfig(app);
    }

    /** Runs the main looper, its clock going on, until the condition holds; at most 30 seconds. */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the PingService the app asked for, as the system would, to the end of its ping. */
    public static void runStartedPingService(Application app) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertTrue(intent != null && intent.getComponent().getClassName().equals(PingService.class.getName()));
        Robolectric.buildService(PingService.class, intent).create().startCommand(0, 1);
        idleUntil(() -> !PingService.isRunning());
    }

    public static Object getStatic(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    public static void setStatic(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
