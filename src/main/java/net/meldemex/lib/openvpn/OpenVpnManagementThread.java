package net.meldemex.lib.openvpn;

import android.content.Intent;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;

import net.meldemex.lib.net.HttpsClient;

/**
 * Talks to the OpenVPN client over its management interface (client mode): the client connects
 * to the unix socket this thread listens on, and every state, password request and tun setup step
 * it reports is answered here and passed on to the listener.
 */
public class OpenVpnManagementThread extends Thread {

	private OpenVpnService service;
	private VpnService.Builder builder;
	private ManagementListener listener;

	private LocalSocket bindSocket;
	private LocalServerSocket serverSocket;
	private LocalSocket clientSocket;
	private OutputStream output;
	private boolean disconnected;
	private OpenVpnService.VpnStatus lastStatus;

	public interface ManagementListener {
		void onStatus(OpenVpnService.VpnStatus vpnStatus);

		void onError(OpenVpnService.VpnStatus vpnStatus, String errorMsg);
	}

	public OpenVpnManagementThread(OpenVpnService service, VpnService.Builder builder, ManagementListener listener) {
		this.service = service;
		this.builder = builder;
		this.listener = listener;
	}

	@Override
	public void run() {
		// The client config names this socket: "management <cache dir>/mgmtsocket unix".
		String socketPath = service.getCacheDir().getAbsolutePath() + File.separator + "mgmtsocket";
		try {
			new File(socketPath).delete();
			bindSocket = new LocalSocket();
			bindSocket.bind(new LocalSocketAddress(socketPath, LocalSocketAddress.Namespace.FILESYSTEM));
			serverSocket = new LocalServerSocket(bindSocket.getFileDescriptor());
			reportStatus(OpenVpnService.VpnStatus.STARTTED);
			LocalSocket client = serverSocket.accept();
			synchronized (this) {
				clientSocket = client;
				output = client.getOutputStream();
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null) {
				processLine(line);
			}
		} catch (Throwable t) {
			if (!disconnected) {
				Log.w(OpenVpnService.TAG, "Management interface error:" + t);
			}
		}
		disconnect();
		new File(socketPath).delete();
		if (lastStatus != OpenVpnService.VpnStatus.DISCONNECTED) {
			reportStatus(OpenVpnService.VpnStatus.DISCONNECTED);
		}
	}

	/**
	 * Asks the client to exit and closes both sockets; a second call does nothing.
	 */
	public synchronized void disconnect() {
		if (disconnected) {
			return;
		}
		disconnected = true;
		try {
			if (output != null) {
				sendCommand("signal SIGTERM");
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		HttpsClient.closeQuietly(clientSocket);
		HttpsClient.closeQuietly(serverSocket);
		HttpsClient.closeQuietly(bindSocket);
	}

	private synchronized void sendCommand(String command) throws IOException {
		if (OpenVpnService.isDebug()) {
			Log.v(OpenVpnService.TAG, "CMD:" + command);
		}
		output.write((command + "\n").getBytes("UTF-8"));
		output.flush();
	}

	private void reportStatus(OpenVpnService.VpnStatus status) {
		lastStatus = status;
		listener.onStatus(status);
	}

	private void processLine(String line) throws IOException {
		if (OpenVpnService.isDebug()) {
			Log.v(OpenVpnService.TAG, "MGMT:" + line);
		}
		if (line.startsWith(">HOLD:")) {
			sendCommand("bytecount 1");
			sendCommand("hold release");
		} else if (line.startsWith(">PASSWORD:Verification Failed")) {
			reportStatus(OpenVpnService.VpnStatus.AUTH_FAILED);
		} else if (line.startsWith(">PASSWORD:Need 'Auth'")) {
			sendCommand("username 'Auth' " + quote(OpenVpnService._vpnAccount));
			sendCommand("password 'Auth' " + quote(OpenVpnService._vpnPassword));
		} else if (line.startsWith(">STATE:")) {
			OpenVpnService.VpnStatus status = toVpnStatus(line.substring(7).split(",")[1]);
			if (status != null) {
				reportStatus(status);
			}
		} else if (line.startsWith(">BYTECOUNT:")) {
			String[] counts = line.substring(11).split(",");
			Intent trafficIntent = new Intent(OpenVpnService.BROADCAST_SERVICE_TRAFFIC);
			trafficIntent.putExtra("in", Long.parseLong(counts[0]));
			trafficIntent.putExtra("out", Long.parseLong(counts[1]));
			LocalBroadcastManager.getInstance(service).sendBroadcast(trafficIntent);
		} else if (line.startsWith(">NEED-OK:")) {
			processNeedOk(line);
		} else if (line.startsWith(">FATAL:")) {
			listener.onError(lastStatus == null ? OpenVpnService.VpnStatus.STARTTED : lastStatus, line.substring(7));
		}
	}

	static OpenVpnService.VpnStatus toVpnStatus(String state) {
		switch (state) {
		case "CONNECTING":
		case "WAIT":
		case "RESOLVE":
		case "TCP_CONNECT":
			return OpenVpnService.VpnStatus.CONNECTING;
		case "AUTH":
			return OpenVpnService.VpnStatus.AUTHING;
		case "GET_CONFIG":
		case "ASSIGN_IP":
		case "ADD_ROUTES":
			return OpenVpnService.VpnStatus.SETTING;
		case "CONNECTED":
			return OpenVpnService.VpnStatus.CONNECTED;
		case "RECONNECTING":
			return OpenVpnService.VpnStatus.RECONNECTING;
		case "EXITING":
			return OpenVpnService.VpnStatus.DISCONNECTED;
		default:
			return null;
		}
	}

	/**
	 * ">NEED-OK:Need 'NAME' confirmation MSG:args": sets up the tun device through the builder.
	 */
	private void processNeedOk(String line) throws IOException {
		String need = line.substring(line.indexOf('\'') + 1, line.indexOf('\'', line.indexOf('\'') + 1));
		int msgIndex = line.indexOf("MSG:");
		String[] args = msgIndex < 0 ? new String[0] : line.substring(msgIndex + 4).split(" ");
		String answer = "ok";
		if (need.equals("IFCONFIG")) {
			builder.addAddress(args[0], new NetworkAddress(args[0], args[1]).getPrefixLength());
			builder.setMtu(Integer.parseInt(args[2]));
		} else if (need.equals("ROUTE")) {
			NetworkAddress route = new NetworkAddress(args[0], args[1]);
			builder.addRoute(route.getNetworkAddress(), route.getPrefixLength());
		} else if (need.equals("DNSSERVER")) {
			builder.addDnsServer(args[0]);
		} else if (need.equals("PROTECTFD")) {
			FileDescriptor[] fds = clientSocket.getAncillaryFileDescriptors();
			if (fds != null && fds.length > 0) {
				ParcelFileDescriptor pfd = ParcelFileDescriptor.dup(fds[0]);
				service.protect(pfd.getFd());
				pfd.close();
			}
		} else if (need.equals("OPENTUN")) {
			ParcelFileDescriptor tun = null;
			try {
				tun = builder.establish();
			} catch (Throwable t) {
				t.printStackTrace();
			}
			if (tun == null) {
				listener.onError(OpenVpnService.VpnStatus.SETTING, "Cannot open TUN device");
				answer = "cancel";
			} else {
				clientSocket.setFileDescriptorsForSend(new FileDescriptor[] {tun.getFileDescriptor()});
				sendCommand("needok 'OPENTUN' ok");
				clientSocket.setFileDescriptorsForSend(null);
				NativeUtils.jniclose(tun.detachFd());
				return;
			}
		}
		sendCommand("needok '" + need + "' " + answer);
	}

	private static String quote(String value) {
		return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
