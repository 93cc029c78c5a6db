/*
 * Runs one VPN connection attempt inside a progress dialog that outside touches cannot close.
 * launch writes an OpenVPN config for the chosen server and port, shows the dialog and starts
 * OpenVpnService half a second later. Status broadcasts from the service then drive the outcome:
 * CONNECTED ends in success, DISCONNECTED moves to the server's next port or ends in failure, and
 * an authentication failure or TUN error ends the attempt. Each ending is logged to analytics at
 * most once and passed to the ConnectListener. A one-second timer updates the elapsed-time label
 * and stops the service once ten seconds pass without a fresh start; the public static connected*
 * fields hold the last successful server for code outside the dialog.
 */
package net.meldemex.app.vpn.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.meldemex.app.vpn.AppContext;
import net.meldemex.app.vpn.server.Server;
import net.meldemex.app.vpn.server.UserInfo;
import net.meldemex.app.vpn.server.VpnUtils;
import net.meldemex.app.zerovpp.R;
import net.meldemex.lib.analytics.Analytics;
import net.meldemex.lib.net.AppUtils;
import net.meldemex.lib.openvpn.OpenVpnService;

public class LaunchDialog extends Dialog {
	/**
	 * Gates the diagnostic Log calls; while it is false they are skipped.
	 */
	private static boolean debugEnabled = false;
	
	private Context context;

	private ConnectListener listener;
	
	private Handler handler;
	
	private Server server;
	/**
	 * The port being attempted; retryNextPort replaces it with the next entry of server.ports.
	 */
	private Server.ServerPing port;
	/**
	 * startTime is set when the dialog is shown and drives both the displayed time and the
	 * analytics duration. connectTime is reset on every service start and every STARTING status
	 * and drives the ten-second check in timerRunnable. getElapsedMillis zeroes both.
	 */
	private long startTime;
	private long connectTime;
	/**
	 * True only while the latest status was STARTING; onBackPressed does nothing then.
	 */
	private boolean connecting;
	
	/**
	 * Cleared when a service start runs and set only by successRunnable, so they describe the last
	 * connection that succeeded through this dialog.
	 */
	public static String connectedHost = "";
	public static String connectedPort = "";
	public static Server connectedServer = null;
	
	private TextView timeView, connectingView;
	private TextView reconnectingView;
	
	/**
	 * Each ending of an attempt calls one of these: success, error after ports run out, cancel on
	 * back or authentication failure, or onUnapproved after a TUN open error.
	 */
	public interface ConnectListener {
		void onSuccess(Server server);
		
		void onError(Server server);
		
		/** Called when the user cancels or the authentication fails */
		void onCancelled();
		
		void onUnapproved();
	}
	
	/**
	 * Clears the published connection and the service's stopped notification before starting
	 * OpenVpnService, then switches the labels from reconnecting to connecting. removeCallbacks
	 * before re-posting keeps a retry from starting a second timer chain.
	 */
	private Runnable startVpnRunnable = new Runnable() {
		@Override
		public void run() {
			connectedHost = "";
			connectedPort = "";
			OpenVpnService.setStoppedNotification(null);
			OpenVpnService.removeStoppedNotification(getContext());
			getContext().startService(new Intent(getContext(), OpenVpnService.class));
			
			reconnectingView.setVisibility(View.INVISIBLE);
			connectingView.setVisibility(View.VISIBLE);
			timeView.setVisibility(View.VISIBLE);
			connectTime = System.currentTimeMillis();
			handler.removeCallbacks(timerRunnable);
			handler.postDelayed(timerRunnable, 1000);
		}
	};
	
	/**
	 * The stop and the report run before the listener, so the dialog is gone and the result
	 * recorded before the caller reacts.
	 */
	private Runnable failRunnable = new Runnable() {
		@Override
		public void run() {
			stopConnection();
			reportResult("error");
			
			if (listener != null) {
				listener.onError(server);
			}
		}
	};
	
	/**
	 * connectedHost and friends are set before reportResult, which needs server and port to be
	 * non-null for the success fields.
	 */
	private Runnable successRunnable = new Runnable() {
		@Override
		public void run() {
			dismiss();
			
			connectedHost = server.host;
			connectedPort = port.toString();
			connectedServer = server;
			
			reportResult("success");

			if (listener != null) {
				listener.onSuccess(server);
			}
		}
	};
	
	/**
	 * Reschedules itself every second until dismiss removes it. Example: 75 s after startTime the
	 * label gets minutes 1 and seconds 15; at an hour or more, or if the clock moved backwards,
	 * the label is blanked. Once more than 10,000 ms pass since connectTime, the service is
	 * stopped on every tick until a new start resets connectTime.
	 */
	private Runnable timerRunnable = new Runnable() {
		@Override
		public void run() {
			handler.removeCallbacks(this);
			handler.postDelayed(this, 1000);
			
			long timeMillis = System.currentTimeMillis();
			int timeSecs = (int) ((timeMillis - startTime) / 1000);
			if (timeSecs >= 0 && timeSecs < 3600) {
				timeView.setText(getContext().getString(R.string.dialog_vpn_dial_time, timeSecs / 60, timeSecs % 60));
			} else {
				timeView.setText("");
			}
			
			if (timeMillis - connectTime > 1000 * 10) {
				OpenVpnService.stopVpnService();
			}
		}
	};
	
	/**
	 * The no-argument Handler binds to the constructing thread's looper, so the dialog must be
	 * built on a looper thread, normally the main thread. Back is handled by onBackPressed because
	 * the dialog is not cancelable.
	 */
	public LaunchDialog(Context context, ConnectListener listener) {
		super(context, R.style.NoTitleDialog);
		
		setContentView(R.layout.dialog_launch);
		setCancelable(false);
		
		this.listener = listener;
		timeView = (TextView) findViewById(R.id.textViewTime);
		connectingView = (TextView) findViewById(R.id.textViewConnecting);
		reconnectingView = (TextView) findViewById(R.id.textViewReconnecting);
		
		this.context = context;
		handler = new Handler();
	}
	
	/**
	 * Back cancels only outside the STARTING phase: it stops the service, reports "abort" and
	 * calls onCancelled.
	 */
	@Override
	public void onBackPressed() {
		if (!connecting) {
			stopConnection();
			reportResult("abort");
			
			if (listener != null) {
				listener.onCancelled();
			}
		}
	}
	
	/**
	 * Returns false without showing anything when the server is null or unusable or no config
	 * could be written, and also when show() throws. After a successful show the service start is
	 * delayed 500 ms through startVpnRunnable, and the status receivers are registered.
	 */
	public boolean launch(Server server, Server.ServerPing port) {
		this.server = server;
		this.port = port;
		
		// Credentials are handed to the service before any start is scheduled.
		OpenVpnService.setVpnAccount(UserInfo.getLoginName());
		OpenVpnService.setVpnPassword(UserInfo.getLoginPwd());
		
		Drawable myFlag = VpnUtils.getCountryFlag(getContext());
        Drawable serverFlag = VpnUtils.getServerFlag(getContext(), server);
		if (myFlag != null) {
			((ImageView) findViewById(R.id.imageViewMe)).setImageDrawable(myFlag);
		}
		if (serverFlag != null) {
			((ImageView) findViewById(R.id.imageViewServer)).setImageDrawable(serverFlag);
		}

		if (startConnection()) {
			try {
				show();
			} catch (Throwable ex) {
				ex.printStackTrace();
				
				return false;
			}
			
			ImageView imageViewProgress = (ImageView) findViewById(R.id.imageViewProgress);
			((AnimationDrawable) imageViewProgress.getDrawable()).start();
			
			handler.postDelayed(startVpnRunnable, 1000 / 2);
			
			// Set only after show(), so getElapsedMillis measures from when the dialog appeared.
			startTime = System.currentTimeMillis();

			timeView.setText(getContext().getString(R.string.dialog_vpn_dial_time, 0, 0));
			
			// Both receivers are removed in dismiss, which every ending path reaches, directly or
			// through stopConnection.
			IntentFilter trafficFilter= new IntentFilter("openvpn_broadcast_traffic");
			LocalBroadcastManager.getInstance(getContext()).registerReceiver(trafficReceiver, trafficFilter);
			
			IntentFilter statusFilter= new IntentFilter("openvpn_broadcast_status");
			LocalBroadcastManager.getInstance(getContext()).registerReceiver(statusReceiver, statusFilter);
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * dismiss can run more than once for one attempt, for example from successRunnable and
	 * stopConnection. Each step is guarded separately, so the pending start and timer callbacks
	 * are removed even if an earlier step fails.
	 */
	@Override
	public void dismiss() {
		try {
			super.dismiss();

		} catch (Throwable ex) {
			ex.printStackTrace();
		}
			
		try {
			LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(trafficReceiver);
			LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(statusReceiver);

		} catch (Throwable ex) {
			ex.printStackTrace();
		}
		
		handler.removeCallbacks(startVpnRunnable);
		handler.removeCallbacks(timerRunnable);
	}
	
	/**
	 * Clamps the duration to 1,000–60,000 ms: shown 300 ms ago gives 1,000, and 90 s ago gives
	 * 60,000. Zeroing startTime makes every later call return 0, so reportResult logs only the
	 * first outcome of a launch.
	 */
	private long getElapsedMillis() {
		if (startTime <= 0) {
			return 0;
			
		} else {
			long elapsed = System.currentTimeMillis() - startTime;
			if (elapsed < 1000) elapsed = 1000;
			if (elapsed > 1000 * 60) elapsed = 1000 * 60;
			
			startTime = 0;
			connectTime = 0;
			return elapsed;
		}
	}
	
	/**
	 * Takes the base config from VpnUtils.getConfig and disables directives by prefixing "# " to
	 * every "proto ", "fragment " or "mssfix " (replaceAll reads these as regular expressions,
	 * which here match literally). TCP variants comment out proto and name tcp on the remote line,
	 * while UDP variants keep proto. The F variants add server-specific cc-mtu and link-key lines,
	 * and both UDP kinds add udp-pretend-dns false. The connection itself is started later by
	 * startVpnRunnable.
	 */
	private boolean writeConfigAndConnect(String host, Server.ServerPing port) {
		boolean result = false;
		
		try {
			String config = VpnUtils.getConfig(null);
			if (config != null) {
				int portNo = port.port;

				if (port.protocol == Server.Protocol.FTCP) { // "tcp" config
					config = config.replaceAll("proto ", "# proto ");
					config = config.replaceAll("fragment ", "# fragment ");
					config = config.replaceAll("mssfix ", "# mssfix ");
					
					config += String.format(Locale.US, "\r\nremote %s %d tcp\r\n", host, portNo);
					config += "cc-mtu " + server.ccMtu + "\r\n";

					config += "link-key " + server.linkKey + "\r\n";
					
				} else if (port.protocol == Server.Protocol.FUDP) { // "udp" config
					config = config.replaceAll("fragment ", "# fragment ");
					config = config.replaceAll("mssfix ", "# mssfix ");
					
					config += String.format(Locale.US, "\r\nremote %s %d\r\n", host, portNo);
					config += "cc-mtu " + server.ccMtu + "\r\n";

					config += "link-key " + server.linkKey + "\r\n";
					config += "udp-pretend-dns false\r\n";

				} else if (port.protocol == Server.Protocol.TCP) { // common "tcp" config
					config = config.replaceAll("proto ", "# proto ");
					config = config.replaceAll("fragment ", "# fragment ");
					config = config.replaceAll("mssfix ", "# mssfix ");
					
					config += String.format(Locale.US, "\r\nremote %s %d tcp\r\n", host, portNo);

				} else if (port.protocol == Server.Protocol.UDP) { // common "udp" config
					config = config.replaceAll("fragment ", "# fragment ");
					config = config.replaceAll("mssfix ", "# mssfix ");
					
					config += String.format(Locale.US, "\r\nremote %s %d\r\n", host, portNo);
					config += "udp-pretend-dns false\r\n";

				} else if (port.protocol == Server.Protocol.DNS) {
					config += String.format(Locale.US, "\r\nremote %s %d\r\n", host, portNo);

				} else {
					config += String.format(Locale.US, "\r\nremote %s %d\r\n", host, portNo);
				}
				
				// Every protocol ends with the same block: a management unix socket in the app's
				// cache directory, client mode, password queries, a hold at start, auth-nocache
				// and machine-readable output.
				config += String.format(Locale.US, "management /data/data/%s/cache/mgmtsocket unix\r\n", AppContext.getInstance().getPackageName());
				config += "management-client\r\n";
				config += "management-query-passwords\r\n";
				config += "management-hold\r\n";
				config += "auth-nocache\r\n";
				config += "machine-readable-output\r\n";
				
				AppUtils.writeFileString(AppContext.getCacheDirPath() + File.separator + "client.conf", config, "UTF-8");

				if (debugEnabled) {
					Log.i("TEST", "Prepared connect to " + host + ":" + port);
				}

				String protocolStr = Server.isTcp(port.protocol) ? "TCP" : "UDP";
				connectingView.setText(getContext().getString(R.string.dialog_vpn_connecting, protocolStr, port.port));
				
				result = true;
			}
			
		} catch (Throwable ex) {
			ex.printStackTrace();
			
			result = false;
		}
		
		return result;
	}
	
	/**
	 * A null or unusable server returns false before any config is built.
	 */
	private boolean startConnection() {
		if (server != null && server.isUsable()) {
			return writeConfigAndConnect(server.host, port);
		}
		
		return false;
	}
	
	/**
	 * Walks server.ports in order, finds the entry matching the current protocol and port number,
	 * and tries only the entry right after it. Example: with ports A, B, C and B current, only C
	 * is tried; with C current, nothing is. When the checked-port list is non-empty, an unchecked
	 * next port stops the retry. Returns true only when a new config was written and a start was
	 * posted.
	 */
	private boolean retryNextPort() {
		if (port == null || server == null || server.ports == null) {
			return false;
		}

		boolean nextFound = false;
		List<Server.ServerPing> checkedPorts = VpnUtils.loadCheckedPorts();
		
		for (Server.ServerPing currentPort : server.ports) {
			if (nextFound) {
				if (checkedPorts.size() > 0 && !checkedPorts.contains(currentPort)) {
					if (debugEnabled) {
						Log.w("Launch", "Port not checked:" + currentPort);
					}
					
					return false;
				}

				port = currentPort;
				
				if (startConnection()) {
					handler.postDelayed(startVpnRunnable, 1000 / 2);
					return true;
				}
				
				return false; // Only try once
			}
			
			/*
			 * Find the current port; the one after it is tried next
			 */
			if (currentPort.protocol.equals(port.protocol) && currentPort.port == port.port) {
				nextFound = true;
			}
		}
		
		if (debugEnabled) {
			Log.w("Launch", "No more port to retry");
		}
		
		return false;
	}
	
	/**
	 * Dismissing first removes the receivers and timer before the service is told to stop.
	 */
	private void stopConnection() {
		dismiss();

		OpenVpnService.stopVpnService();
	}

	/**
	 * On success the port and server are added, the connection goes to VpnUtils.logConnection and
	 * connected_count is incremented. The analytics value is whole elapsed seconds, 1 to 60 after
	 * the clamp.
	 */
	private void reportResult(String result) {
		long elapsed = getElapsedMillis();
		if (elapsed > 0) {
			Map<String, String> params = VpnUtils.getNetworkDetails(context);
			params.put("user_type", VpnUtils.getAccountType());
			params.put("connect_result", result);
			if (result.equalsIgnoreCase("success")) {
				params.put("port", port.toString());
				params.put("server", server.toString());
				VpnUtils.logConnection(server.host, port.protocol.toString(), elapsed);

				int count = AppContext.getPrefs().getInt("connected_count", 0);
				AppContext.getPrefs().edit().putInt("connected_count", ++count).apply();
			}

			Analytics.logEventWithParamsAndValue(getContext(), "stat_2_2_2_vpn_connect", params, (int) (elapsed / 1000));
		}
	}

	/**
	 * Registered alongside the status receiver; traffic updates are ignored.
	 */
	private BroadcastReceiver trafficReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Traffic updates are not shown in this dialog
		}
	};
	
	private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing status, or a name VpnStatus.valueOf does not know, is ignored.
			if (!intent.hasExtra("status")) {
				return;
			}

			OpenVpnService.VpnStatus status;
			try {
				status = OpenVpnService.VpnStatus.valueOf(intent.getStringExtra("status"));
			} catch (Throwable ex) {
				ex.printStackTrace();
				return;
			}

			// A STARTING status also pushes back the ten-second timeout by resetting connectTime.
			connecting = (status == OpenVpnService.VpnStatus.STARTING);
			if (connecting) {
				connectTime = System.currentTimeMillis();
			}

			if (status == OpenVpnService.VpnStatus.CONNECTED) {
				handler.post(successRunnable);
				
			} else if (status == OpenVpnService.VpnStatus.AUTH_FAILED) {
				// An authentication failure stops the attempt and calls onCancelled without
				// logging a result.
				stopConnection();
				
				if (listener != null) {
					listener.onCancelled();
				}
				
			} else if (status == OpenVpnService.VpnStatus.DISCONNECTED) {
				// DISCONNECTED first tries the next port; failRunnable reports the error only when
				// no retry was started.
				if (!retryNextPort()) {
					handler.post(failRunnable);
				}
				
			} else if (status == OpenVpnService.VpnStatus.RECONNECTING) {
				// A reconnect by the service is cut short by stopping it.
				OpenVpnService.stopVpnService();
				
			} else if (status == OpenVpnService.VpnStatus.SETTING) {
				String errmsg = intent.getStringExtra("error");
				// Only a SETTING error mentioning "Cannot open TUN" ends the attempt, as
				// unapproved; other SETTING messages are ignored.
				if (errmsg != null && errmsg.contains("Cannot open TUN")) {
					stopConnection();
					reportResult("unapproved");
					
					if (listener != null) {
						listener.onUnapproved();
					}
				}
			}
		}
		
	};
}
