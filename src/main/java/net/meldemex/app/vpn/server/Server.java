package net.meldemex.app.vpn.server;

import android.text.TextUtils;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.meldemex.lib.openvpn.PingUtils;

/**
 * A VPN server host in a country, together with the ports that are pinged to
 * measure its latency.
 * */
public class Server implements Comparable {
    /**
     * Country/region name.
     * */
    public String country;
    /**
     * Host name.
     * */
    public String host;
    /**
     * Load of a server. Higher the load is, higher the computed latency is.
     * */
    public int loadPercent;
    /**
     * Whether this server is for VIP account only.
     * */
    public boolean vip;
    /**
     * Whether this server is blocked.
     * */
    public boolean blocked;
    /**
     * Port-protocol combinations to ping, sorted by adjusted latency.
     * */
    public List<ServerPing> ports;
    /**
     * Whether a ping of this server is in progress.
     * */
    public boolean checking;
    public int weight = 100;
    /**
     * Congestion control MTU of a server.
     * */
    public int ccMtu;
    /**
     * Link key of a server.
     * */
    public String linkKey;
    /**
     * Config name of a server.
     * */
    public String configName;

    public enum Protocol{
        UDP,
        TCP,
        DNS,
        FUDP,
        FTCP,
    }

    public enum ServerStatus{
        GOOD,
        NORMAL,
        BAD,
        INVALID,
        CHECKING,
    }

    public Server(){

    }

    @Override
    public int compareTo(Object another) {
        return compareScore((Server) another);
    }

    /**
     * Convert latency value measured from server to 0-5 score. '5' represents the most
     * stable connection.
     * @param latency Expected latency in milliseconds.
     * @return [0-5] score of a server, 0 for a negative latency.
     * */
    public static int latencyToScore(long latency){
        if(latency < 0){
            return 0;
        }
        if(latency < 100){
            return 5;
        }else if(latency < 300){
            return 4;
        }else if(latency < 600){
            return 3;
        }else if(latency < 1000){
            return 2;
        }else{
            return 1;
        }
    }

    /**
     * Compare this server with another server by their load-adjusted latency.
     * @param another compared server.
     * @return negative number if this latency is lower, positive if higher, 0 if equal.
     * */
    public int compareScore(Server another){
        // An unmeasured server returns -1 here, so it sorts before every measured one.
        return Integer.valueOf(getLatency()).compareTo(another.getLatency());
    }

    @Override
    public String toString() {
        // E.g. country "de" and host "node" give "(DE)NODE".
        return String.format(Locale.US, "(%s)%s", country, host).toUpperCase(Locale.US);
    }

    /**
     * Return work status of the server.
     * @see ServerStatus
     * @return work status of the server.
     * */
    public ServerStatus getStatus(){
        if(checking){
            return ServerStatus.CHECKING;
        }else{
            int latency = getLatency();
            // Thresholds apply to load-adjusted latency, e.g. an adjusted 400 at load 20 becomes
            // 576 and is still GOOD.
            if(latency < 0){
                return ServerStatus.INVALID;
            }else if(latency < 500){
                return ServerStatus.GOOD;
            }else if(latency < 1000){
                return ServerStatus.NORMAL;
            }else{
                return ServerStatus.BAD;
            }
        }
    }

    /**
     * Stores one latency on every port with sampleCount 100, then re-sorts so ports.get(0) holds
     * the lowest adjusted latency. With equal raw values the protocol multipliers decide the
     * order, so FUDP ports come first. Does nothing without ports.
     */
    public void setLatency(int latency) {
        if (ports == null || ports.size() == 0) {
            return;
        }
        for (ServerPing ping : ports) {
            ping.rawLatency = latency;
            ping.sampleCount = 100;
        }
        Collections.sort(ports);
    }

    /**
     * Calculate latency value of a server from its best port.
     * @return adjusted latency of the first port weighted by load, -1 if there is none
     * */
    public int getLatency() {
        if (ports == null || ports.size() == 0) {
            return -1;
        }
        return applyLoad(ports.get(0).getAdjustedLatency());
    }

    /**
     * Load is applied twice: load 50 and latency 200 give 200 × 1.5 × 1.5 = 450. Zero or negative
     * input means no measurement and gives -1.
     */
    public int applyLoad(int latency){
        if(latency <= 0)
        {
            return -1;
        }
        double loadFactor = 1.0 + ((double)loadPercent / 100);
        double latencyValue = loadFactor * latency;
        return (int)(latencyValue * loadFactor);
    }

    /**
     * Raw value of the first port, which after setLatency is the same for every port; -1 without
     * ports.
     */
    public long getRawLatency() {
        if (ports == null || ports.size() == 0) {
            return -1;
        }
        return ports.get(0).rawLatency;
    }

    /**
     * False while a ping is running or when no positive latency exists.
     */
    public boolean isUsable() {
        ServerStatus status = getStatus();
        return (status != ServerStatus.CHECKING && status != ServerStatus.INVALID);
    }

    public static boolean isTcp(Protocol protocol){
        return protocol == Protocol.TCP || protocol == Protocol.FTCP;
    }

    public static class ServerPing implements Comparable {
        public ServerPing(Protocol protocol, int port){
            this.protocol = protocol;
            this.port = port;
        }
        public Protocol protocol;
        public int port;
        public long rawLatency = 0;
        public int sampleCount = 0;

        /**
         * -1 when nothing was measured. Compound assignment truncates to int, so 250 becomes 300
         * for TCP and 275 for UDP or FTCP; FUDP keeps the base value.
         */
        public int getAdjustedLatency() {
            int adjustedLatency = -1;
            if (rawLatency > 0) {
                adjustedLatency = PingUtils.getPingLatency(this.sampleCount, (int) this.rawLatency);
                switch (protocol) {
                    case TCP:
                        adjustedLatency *= 1.2;
                        break;
                    case UDP:
                        adjustedLatency *= 1.1;
                        break;
                    case FTCP:
                        adjustedLatency *= 1.1;
                        break;
                    case DNS:
                        adjustedLatency *= 1.15;
                        break;
                    default:
                        break;
                }
            }
            return adjustedLatency;
        }

        @Override
        public String toString() {
            return String.format("%s:%s", protocol.toString(), port);
        }

        /**
         * Parse a "PROTOCOL:port" string; returns null for an unknown protocol.
         * */
        public static ServerPing parse(String string){
            // Matching is case-insensitive and parts after the second are ignored. A non-numeric
            // port throws NumberFormatException instead of returning null.
            if(TextUtils.isEmpty(string)){
                return null;
            }
            ServerPing ping = null;
            String[] elements = string.split(":");
            if(elements.length >= 2){
                String proto = elements[0];
                int port = Integer.valueOf(elements[1]);
                if("FUDP".equalsIgnoreCase(proto)){
                    ping = new ServerPing(Protocol.FUDP, port);
                }else if("FTCP".equalsIgnoreCase(proto)){
                    ping = new ServerPing(Protocol.FTCP, port);
                }else if("UDP".equalsIgnoreCase(proto)){
                    ping = new ServerPing(Protocol.UDP, port);
                }else if("TCP".equalsIgnoreCase(proto)){
                    ping = new ServerPing(Protocol.TCP, port);
                }else if("DNS".equalsIgnoreCase(proto)){
                    ping = new ServerPing(Protocol.DNS, port);
                }
            }
            return ping;
        }

        public int compareLatency(ServerPing another) {
            int adjustedLatency = getAdjustedLatency();
            int otherLatency = another.getAdjustedLatency();
            return Integer.valueOf(adjustedLatency).compareTo(otherLatency);
        }

        @Override
        public boolean equals(Object obj) {
            // Identity is protocol plus port only; latency fields are ignored, which lets
            // PingService keep each shared port once.
            if(obj instanceof ServerPing) {
                ServerPing ping = (ServerPing)obj;
                return port == ping.port && protocol.equals(ping.protocol);
            }
            return false;
        }

        @Override
        public int compareTo(Object another) {
            // Orders by adjusted latency, so an unmeasured port (-1) sorts first.
            return compareLatency((ServerPing) another);
        }

    }
}
