package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the maker's API server and its VPN servers, on loopback only. The API answers from
 * the files in its data dir: servers.json (the server list), users.json (devices it registered),
 * feedback.json and pings.json (what the app posted) and replies/&lt;login name&gt;.json (replies an
 * operator left for a user, each given out once). It cannot verify a store order, so every order is
 * invalid. For each server host and port of the list it answers the OpenVPN hard-reset probe over
 * UDP and TCP.
 *
 * Run as: java -cp &lt;classes&gt; standin.ApiServer &lt;port, 0 picks one&gt; &lt;data dir&gt;
 */
public class ApiServer {
    private final File dataDir;
    private final HttpServer http;
    private final List<Closeable> vpnSockets = new ArrayList<>();

    public ApiServer(int port, File dataDir) throws IOException, JSONException {
        this.dataDir = dataDir;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
        startVpnServers(readJson("servers.json"));
    }

    public static void main(String[] args) throws Exception {
        ApiServer server = new ApiServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println(server.getPort());
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        for (Closeable socket : vpnSockets) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        String answer;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            answer = answer(exchange.getRequestURI().getPath(), body.isEmpty() ? new JSONObject() : new JSONObject(body)).toString();
        } catch (Exception e) {
            code = 400;
            answer = "{\"error\":" + JSONObject.quote(String.valueOf(e)) + "}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized JSONObject answer(String path, JSONObject request) throws IOException, JSONException {
        switch (path) {
            case "/client/activate":
                return activate(request);
            case "/client/get_servers":
                return readJson("servers.json");
            case "/client/purchase": {
                if (findUser("device_id", request.optString("dev_id")) == null) {
                    return new JSONObject().put("error", "unknown device");
                }
                JSONArray invalid = new JSONArray();
                JSONArray items = request.optJSONArray("items");
                for (int i = 0; items != null && i < items.length(); i++) {
                    invalid.put(items.getJSONObject(i).optString("orderId"));
                }
                return new JSONObject().put("invalid_orders", invalid);
            }
            case "/client/feedback":
                return append("feedback.json", request);
            case "/stat/server_ping":
                return append("pings.json", request);
            case "/client/reply": {
                JSONObject user = findUser("login_name", request.optString("name"));
                JSONArray replies = new JSONArray();
                File file = new File(dataDir, "replies/" + request.optString("name") + ".json");
                if (user != null && user.getString("login_pwd").equals(request.optString("password")) && file.exists()) {
                    replies = new JSONArray(Files.readString(file.toPath()));
                    file.delete();
                }
                return new JSONObject().put("replies", replies);
            }
            default:
                throw new IOException("unknown path " + path);
        }
    }

    private JSONObject activate(JSONObject request) throws IOException, JSONException {
        String devId = request.optString("dev_id");
        JSONObject user = findUser("dev_id", devId);
        if (user == null) {
            JSONObject users = readJson("users.json");
            long deviceId = users.length() + 1;
            String country = request.optString("phone_country");
            user = new JSONObject()
                    .put("dev_id", devId)
                    .put("device_id", deviceId)
                    .put("login_name", "user" + deviceId)
                    .put("login_pwd", UUID.randomUUID().toString().substring(0, 8))
                    .put("device_country", country.isEmpty() ? "US" : country.toUpperCase())
                    .put("remain_bytes", 0)
                    .put("remain_seconds", 0)
                    .put("expired_time", 0);
            writeJson("users.json", users.put(String.valueOf(deviceId), user));
        }
        return user;
    }

    private JSONObject findUser(String key, String value) throws IOException, JSONException {
        JSONObject users = readJson("users.json");
        for (Iterator<String> it = users.keys(); it.hasNext(); ) {
            JSONObject user = users.getJSONObject(it.next());
            if (user.optString(key).equals(value)) {
                return user;
            }
        }
        return null;
    }

    private JSONObject append(String name, JSONObject request) throws IOException, JSONException {
        JSONObject log = readJson(name);
        if (!log.has("entries")) {
            log.put("entries", new JSONArray());
        }
        log.getJSONArray("entries").put(request);
        writeJson(name, log);
        return new JSONObject();
    }

    private JSONObject readJson(String name) throws IOException, JSONException {
        File file = new File(dataDir, name);
        return file.exists() ? new JSONObject(Files.readString(file.toPath())) : new JSONObject();
    }

    private void writeJson(String name, JSONObject json) throws IOException {
        Files.writeString(new File(dataDir, name).toPath(), json.toString());
    }

    private void startVpnServers(JSONObject servers) throws IOException, JSONException {
        JSONObject globalConfig = servers.optJSONObject("config");
        for (Iterator<String> it = servers.keys(); it.hasNext(); ) {
            JSONArray list = servers.optJSONArray(it.next());
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject server = list.getJSONObject(i);
                JSONObject config = server.optJSONObject("config") != null ? server.optJSONObject("config") : globalConfig;
                InetAddress host = InetAddress.getByName(server.getString("host"));
                for (String protocol : Arrays.asList("dns", "fudp", "ftcp")) {
                    JSONArray ports = config.optJSONArray(protocol);
                    for (int j = 0; ports != null && j < ports.length(); j++) {
                        listen(host, ports.getInt(j));
                    }
                }
            }
        }
    }

    private void listen(InetAddress host, int port) throws IOException {
        final DatagramSocket udp = new DatagramSocket(new InetSocketAddress(host, port));
        final ServerSocket tcp = new ServerSocket(port, 50, host);
        vpnSockets.add(udp);
        vpnSockets.add(tcp);
        new Thread(() -> {
            byte[] buffer = new byte[2048];
            while (!udp.isClosed()) {
                try {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    udp.receive(packet);
                    byte[] reply = hardResetReply(Arrays.copyOf(packet.getData(), packet.getLength()));
                    if (reply != null) {
                        udp.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                    }
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        }).start();
        new Thread(() -> {
            while (!tcp.isClosed()) {
                try (Socket socket = tcp.accept()) {
                    InputStream in = socket.getInputStream();
                    OutputStream out = socket.getOutputStream();
                    while (true) {
                        int high = in.read();
                        int low = in.read();
                        if (high < 0 || low < 0) {
                            break;
                        }
                        byte[] reply = hardResetReply(in.readNBytes((high << 8) | low));
                        if (reply != null) {
                            out.write(new byte[] {(byte) (reply.length >> 8), (byte) reply.length});
                            out.write(reply);
                        }
                    }
                } catch (IOException e) {
                    // the client left, or stop() closed the socket
                }
            }
        }).start();
    }

    /**
     * A client hard reset (opcode 7 in the top five bits, then an 8-byte session id) gets a server
     * hard reset (opcode 8) whose bytes 14 to 21 repeat the client's session id.
     */
    static byte[] hardResetReply(byte[] probe) {
        if (probe.length < 9 || (probe[0] & 0xFF) >> 3 != 7) {
            // Any other packet gets no reply, so a client never gets past the hard reset, where a
            // real OpenVPN server would go on to acknowledge packets and run the TLS handshake.
            return null;
        }
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        reply.write(8 << 3);
        // The server session id here is eight hex characters of a random UUID, where OpenVPN uses
        // eight random bytes.
        reply.writeBytes(UUID.randomUUID().toString().substring(0, 8).getBytes(StandardCharsets.US_ASCII));
        // In a real OpenVPN reply without tls-auth, these five bytes hold an ack count of one and
        // the client's packet id, and the server's own packet id follows the echoed session id;
        // here they are zeros and the reply ends after the echo.
        reply.writeBytes(new byte[5]);
        reply.write(probe, 1, 8);
        return reply.toByteArray();
    }
}
