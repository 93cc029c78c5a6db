/*
 * A JUnit rule that sets up each test's surroundings and also offers static helpers to tests and
 * AppLauncher. before() copies the servers.json fixture into a temp folder and starts ApiServer on
 * it. It then writes that address into the online_config preferences, installs the client program
 * and resets static app state. after() waits for PingService and ActivateTask to finish before
 * stopping the server. idleUntil is the common way to wait for work on other threads or processes.
 */
package net.meldemex.testing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import net.meldemex.app.vpn.server.ApiEndpoints;
import net.meldemex.app.vpn.server.Server;
import net.meldemex.app.vpn.server.UserInfo;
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
        // A fresh folder per test means each ApiServer starts from an unchanged copy of
        // servers.json.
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
        // Waits, at most 30 seconds, for ping and activation work begun during the test to finish,
        // so neither still calls the server after it stops. running is read reflectively and must
        // hold a Boolean.
        idleUntil(() -> !PingService.isRunning() && !(Boolean) getStatic(ActivateTask.class, "running"));
        server.stop();
    }

    /** Installs the OpenVPN client stand-in where the app runs its client program. */
    public static void installClient(Application app) throws IOException {
        File client = new File(app.getFilesDir().getParentFile(), "lib/libvpn5.so");
        client.getParentFile().mkdirs();
        Files.copy(new File("stubs/openvpn/libvpn5.py").toPath(), client.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // The app starts this file as a program, so it must be executable whatever mode the copy
        // left.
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
        // The limit is wall time, not looper time, since the awaited work may run on other threads
        // or in a child process.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each round moves the looper clock 20 ms, running posts that fall due, then sleeps 20
            // ms of real time. 30 seconds thus allow about 750 rounds at most.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // One last idle runs anything already due, such as callbacks posted by the thread that
        // made the condition true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the PingService the app asked for, as the system would, to the end of its ping. */
    public static void runStartedPingService(Application app) {
        // The intent is taken off the queue. It is null when the app asked for no service, which
        // the assert reports.
        Intent intent = shadowOf(app).getNextStartedService();
        assertTrue(intent != null && intent.getComponent().getClassName().equals(PingService.class.getName()));
        Robolectric.buildService(PingService.class, intent).create().startCommand(0, 1);
        idleUntil(() -> !PingService.isRunning());
    }

    /** A server on the VPN stand-in's ports, measured at the given latency. */
    public static Server server(String country, String host, int load, int latency) {
        // ports.get(0) is FUDP 21194 and the one fallback is FTCP 20443. The list is mutable, so a
        // test may add or drop ports.
        Server server = new Server();
        server.country = country;
        server.host = host;
        server.loadPercent = load;
        server.ports = new ArrayList<>(Arrays.asList(new Server.ServerPing(Server.Protocol.FUDP, 21194),
                new Server.ServerPing(Server.Protocol.FTCP, 20443)));
        server.setLatency(latency);
        return server;
    }

    /** The stand-in's first user, whose VIP ends at the given time; activation has run. */
    public static UserInfo user(long expiredTimeLocal) {
        UserInfo user = new UserInfo();
        user.deviceId = 1;
        user.loginName = "user1";
        user.loginPwd = "pw";
        user.deviceCountry = "US";
        user.expiredTimeLocal = expiredTimeLocal;
        user.localExpiry = false;
        return user;
    }

    /** The first view under root, depth first, that matches. */
    public static View find(View root, Predicate<View> match) {
        // The root is tested before its children, so a matching ViewGroup wins over its
        // descendants. A root that is no ViewGroup is the only view tested, and null means nothing
        // matched.
        if (match.test(root)) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public static Object getStatic(Class<?> type, String name) {
        try {
            // Only fields declared on type itself are found, not inherited ones. Failures become
            // RuntimeException, so this can run inside lambdas such as after's idleUntil
            // condition.
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    public static void setStatic(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        // Unlike getStatic, failures stay checked for the caller. A value unsuited to the field's
        // type makes Field.set throw.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
