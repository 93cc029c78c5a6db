/*
 * Runs an OpenVPN session inside an Android VpnService, driven by a management thread and a client
 * thread, and reports progress to the app through in-process local broadcasts. Static setters hold
 * settings such as the configure intent, session name, credentials, debug flag and stop delay,
 * which onStartCommand reads when it builds the VpnService.Builder. onCreate publishes the
 * instance and registers a connectivity receiver. When the management thread reports STARTTED, the
 * client thread is launched. Revocation, client stop or error, DISCONNECTED and a lasting network
 * loss all call stopVpn, which runs cleanup and then stopSelf; onDestroy also runs cleanup.
 */
package net.meldemex.lib.openvpn;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

public class OpenVpnService extends VpnService {
	public static final String TAG = "openvpn";
	public static int NOTIFICATION_BG_COLOR = -9920712;
	public static final int SERVICE_STOPPED_NOTIFICATION_ID = 10000;
	public static final int SERVICE_CONNECTED_NOTIFICATION_ID = 10001;
	public static final String CLIENT_CONFIG_FILE = "client.conf";
	/**
	 * Action of the local status broadcasts; each one carries the status enum name under "status",
	 * and failure broadcasts also carry "error".
	 */
	public static final String BROADCAST_SERVICE_STATUS = "openvpn_broadcast_status";
	public static final String BROADCAST_SERVICE_TRAFFIC = "openvpn_broadcast_traffic";
	/**
	 * onBind returns the LocalBinder only for intents with this action; any other intent falls
	 * through to VpnService's own binding.
	 */
	public static final String ACTION_BIND_SERVICE = "openvpn_bind_service";

	/**
	 * 当前实例
	 */
	private static volatile OpenVpnService instance;
	/**
	 * 客户端配置
	 */
	private static volatile PendingIntent configIntent;
	/**
	 * 是否启用调试模式
	 */
	private static boolean debug = false;
	/**
	 * 网络断开时停止的延时
	 */
	private static long stopTimeAfterNetworkLost = 5 * 60 * 1000;

	/**
	 * VPN 建立了连接
	 */
	private static volatile boolean connected = false;

	/**
	 * VPN 帐号
	 */
	public static volatile String _vpnAccount = "unknown";
	public static volatile String _vpnPassword = "unknown";
	/**
	 * The session name is passed to Builder.setSession in onStartCommand; the setters ignore null,
	 * so a null argument keeps the previous value.
	 */
	public static volatile String _vpnSessionName = "OpenVPN";

	/**
	 * VPN service 提供的状态
	 */
	public enum VpnStatus {
		STARTING,       // VPN正在启动
		/**
		 * This status is what makes onStatus launch the client thread.
		 */
		STARTTED,       // VPN已启动
		CONNECTING,     // VPN正在连接
		AUTHING,        // VPN正在认证
		AUTH_FAILED,    // VPN认证失败
		SETTING,        // VPN正在设置
		/**
		 * The only status that sets the static connected flag to true.
		 */
		CONNECTED,      // VPN已连接
		RECONNECTING,   // VPN正在重连
		/**
		 * Receiving this status makes onStatus stop the whole service.
		 */
		DISCONNECTED,   // VPN已断开
	}

	/**
	 * 连接断开或服务开时显示的通知
	 */
	private Notification stoppedNotification;

	/**
	 * 本地绑定
	 */
	private LocalBinder binder;

	/**
	 * 延时处理
	 */
	private Handler handler;

	/**
	 * 网络连接断开事件监听
	 */
	private NetworkChangedReceiver networkReceiver;

	/**
	 * VPN 管理线程
	 */
	private OpenVpnManagementThread managementThread;

	/**
	 * VPN 客户连接线程
	 */
	private OpenVpnClientThread clientThread;

	///////////////////////////////////////////////////////////////////////////
	// 静态方法
	///////////////////////////////////////////////////////////////////////////

	private static synchronized void setInstance(OpenVpnService service) {
		// Synchronized on the class monitor, the same lock the static queries below hold while
		// they read the instance.
		OpenVpnService.instance = service;
	}

	/**
	 * 获取当前实例
	 *
	 * @return 实例
	 */
	public static OpenVpnService getInstance() {
		// Not synchronized; it relies on the volatile field and returns null before onCreate or
		// after onDestroy.
		return OpenVpnService.instance;
	}

	/**
	 * 当前是否在连接中
	 *
	 * @return 是否
	 */
	public static synchronized boolean isConnecting() {
		// True from the moment the management thread exists, which also covers the connected
		// state, until cleanup clears the thread.
		return instance != null && instance.managementThread != null;
	}

	/**
	 * 当前是否已连接
	 *
	 * @return 是否
	 */
	public static synchronized boolean isConnected() {
		// Also checks the instance, so a connected flag left true by a destroyed service still
		// reads as false.
		return instance != null && connected;
	}

	/**
	 * 内部 Socket 使用了 VPN 通道，需要先跳过
	 *
	 * @param socketFd Socket 句柄
	 * @return 跳过是否成功
	 */
	public static synchronized boolean protectSocket(int socketFd) {
		// protect keeps the socket's traffic out of the VPN tunnel; this returns false when no
		// instance exists or the call throws.
		try {
			if (instance != null) {
				return instance.protect(socketFd);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return false;
	}

	/**
	 * 停止 VPN，断开连接
	 */
	public static synchronized void stopVpnService() {
		if (instance != null) {
			instance.stopVpn();
		}
	}

	/**
	 * 设置是否显示调试信息
	 *
	 * @param enabled 是否
	 */
	public static synchronized void enableDebug(boolean enabled) {
		OpenVpnService.debug = enabled;
	}

	/**
	 * 是否处于调试模式
	 *
	 * @return 是否
	 */
	public static boolean isDebug() {
		return debug;
	}

	/**
	 * 设置客户端的配置，必须在调用 startService 之前设置
	 *
	 * @param intent 配置界面的 PendingIntent
	 */
	public static synchronized void setConfigIntent(PendingIntent intent) {
		OpenVpnService.configIntent = intent;
	}

	/**
	 * 设置网络连接断开之后的停止 VPN 的时间
	 *
	 * @param seconds 停止的时间，小于等于0时表示不停止
	 */
	public static synchronized void setStopTimeAfterNetworkLost(int seconds) {
		// Converted to milliseconds, so 300 gives 300000; the network receiver schedules no stop
		// when the result is zero or negative.
		OpenVpnService.stopTimeAfterNetworkLost = seconds * 1000;
	}

	public static synchronized void setVpnAccount(String account) {
		if (account != null) {
			_vpnAccount = account;
		}
	}

	public static synchronized void setVpnPassword(String password) {
		if (password != null) {
			_vpnPassword = password;
		}
	}

	public static synchronized void setVpnSessionName(String sessionName) {
		if (sessionName != null) {
			_vpnSessionName = sessionName;
		}
	}

	/**
	 * 设置断开时的固定通知
	 *
	 * @param notification 通知
	 */
	public static synchronized void setStoppedNotification(Notification notification) {
		// Stored only while a service instance exists, so a call made before onCreate is dropped;
		// cleanup shows it once and then clears it.
		if (instance != null) {
			instance.stoppedNotification = notification;
		}
	}

	/**
	 * 清除断开通知
	 *
	 * @param context Context
	 */
	public static void removeStoppedNotification(Context context) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels by the fixed ID, so any Context works and no running instance is needed.
		manager.cancel(SERVICE_STOPPED_NOTIFICATION_ID);
	}

	public static void removeConnectedNotification(Context context) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel(SERVICE_CONNECTED_NOTIFICATION_ID);
	}

	///////////////////////////////////////////////////////////////////////////
	// 生命周期
	///////////////////////////////////////////////////////////////////////////

	@Override
	public void onCreate() {
		super.onCreate();

		// The instance is published before the receiver is registered, so the static helpers see
		// this service as soon as callbacks can run.
		setInstance(this);

		binder = new LocalBinder();
		// The Handler is bound to the thread that runs onCreate, and stopRunnable is posted to it.
		handler = new Handler();

		networkReceiver = new NetworkChangedReceiver();
		registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Override
	public IBinder onBind(Intent intent) {
		String action = intent.getAction();
		// The system binds a VpnService with its own action, and this check sends those intents to
		// the superclass.
		return action != null && action.equals(ACTION_BIND_SERVICE)
				? binder : super.onBind(intent);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Clearing the instance first makes isConnected and isConnecting report false while the
		// teardown runs.
		setInstance(null);
		cleanup();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Repeated start commands do not create a second management thread; once cleanup nulls the
		// field, the next start creates a new one.
		if (managementThread == null) {
			Builder builder = new Builder();
			// The configure intent is read only here, which is why it must be set before the
			// service is started.
			if (configIntent != null) {
				builder.setConfigureIntent(configIntent);
			}
			if (_vpnSessionName != null) {
				builder.setSession(_vpnSessionName);
			}
			managementThread = new OpenVpnManagementThread(this, builder, managementListener);
			managementThread.start();
		}
		return START_STICKY_COMPATIBILITY;
	}

	@Override
	public boolean protect(int socket) {
		// Adds only debug logging; the superclass does the protecting.
		if (isDebug()) {
			Log.i(TAG, "Protecting fd out of VPN:" + socket);
		}
		return super.protect(socket);
	}

	public class LocalBinder extends Binder {
		public OpenVpnService getService() {
			return OpenVpnService.this;
		}
	}

	/**
	 * VPN 管理线程事件监听
	 */
	private OpenVpnManagementThread.ManagementListener managementListener = new OpenVpnManagementThread.ManagementListener() {
		@Override
		public void onStatus(VpnStatus vpnStatus) {
			if (OpenVpnService.isDebug()) {
				Log.i(TAG, "Current status:" + vpnStatus);
			}
			if (vpnStatus == VpnStatus.STARTTED) {
				// At most one client thread exists per session; cleanup nulls it so a later
				// session can create a new one.
				if (null == clientThread) {
					clientThread = new OpenVpnClientThread(OpenVpnService.this);
					clientThread.setClientListener(clientListener);
					clientThread.start();
				}
			} else if (vpnStatus == VpnStatus.DISCONNECTED) {
				// The broadcast below still goes out after the teardown, so listeners receive
				// DISCONNECTED.
				stopVpn();
			}
			// The flag is reassigned on every status, so any status after CONNECTED clears it.
			connected = (vpnStatus == VpnStatus.CONNECTED);
			Intent statusIntent = new Intent(BROADCAST_SERVICE_STATUS);
			statusIntent.putExtra("status", vpnStatus.toString());
			// A LocalBroadcastManager broadcast reaches only receivers in this process that
			// registered for BROADCAST_SERVICE_STATUS.
			LocalBroadcastManager.getInstance(OpenVpnService.this).sendBroadcast(statusIntent);
		}

		@Override
		public void onError(VpnStatus vpnStatus, String errorMsg) {
			// A management error is only logged and broadcast; it does not stop the service.
			Log.w(TAG, vpnStatus.toString() + " error:" + errorMsg);
			Intent statusIntent = new Intent(BROADCAST_SERVICE_STATUS);
			statusIntent.putExtra("status", vpnStatus.toString());
			statusIntent.putExtra("error", errorMsg);
			LocalBroadcastManager.getInstance(OpenVpnService.this).sendBroadcast(statusIntent);
		}
	};

	/**
	 * VPN client 事件监听
	 */
	private OpenVpnClientThread.ClientListener clientListener = new OpenVpnClientThread.ClientListener() {
		@Override
		public void onStart() {
			if (OpenVpnService.isDebug()) {
				Log.i(TAG, "Client thread started");
			}
		}

		@Override
		public void onStop() {
			if (OpenVpnService.isDebug()) {
				Log.i(TAG, "Client thread stopped");
			}
			// The end of the client thread ends the whole VPN service.
			stopVpn();
		}

		@Override
		public void onError(String errorMsg) {
			Log.w(TAG, "Client thread error:" + errorMsg);
			stopVpn();
		}
	};

	/**
	 * 清理关闭状态
	 */
	private synchronized void cleanup() {
		// 1. Stop client thread
		if (clientThread != null) {
			clientThread.stopClient();
			// Each reference is nulled after its thread is stopped, so the second cleanup, from
			// stopVpn and then onDestroy, skips it.
			clientThread = null;
		}

		// 2. Stop management thread
		if (managementThread != null) {
			managementThread.disconnect();
			managementThread = null;
		}

		// 3. Display delayed stopped notification if possible
		if (stoppedNotification != null) {
			try {
				NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				// Posted only once, because the field is cleared afterwards and a repeated cleanup
				// finds it null.
				manager.notify(SERVICE_STOPPED_NOTIFICATION_ID, stoppedNotification);
			} catch (Throwable t) {
				t.printStackTrace();
			}
			stoppedNotification = null;
		}

		// 4. Unregister network state receiver
		if (networkReceiver != null) {
			try {
				// Wrapped in try because unregistering a receiver that is not registered throws;
				// the field is nulled either way.
				unregisterReceiver(networkReceiver);
			} catch (Throwable t) {
				t.printStackTrace();
			}
			networkReceiver = null;
		}
	}

	@Override
	public void onRevoke() {
		Log.w(TAG, "VPN onRevoke");
		// The system calls onRevoke when VPN permission is withdrawn, and the teardown is the same
		// as a normal stop.
		stopVpn();
	}

	/**
	 * 停止 VPN，取消连接
	 */
	private void stopVpn() {
		cleanup();
		// stopSelf leads to onDestroy, whose extra cleanup finds every field already null.
		stopSelf();
	}

	/**
	 * 延时停止 VPN
	 */
	private Runnable stopRunnable = new Runnable() {
		@Override
		public void run() {
			Log.i(TAG, "VPN auto stopped");
			stopVpn();
		}
	};

	private class NetworkChangedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Each connectivity broadcast either cancels all pending auto-stops or schedules one;
			// with the default of 5 × 60 × 1000 = 300000 ms, the VPN stops five minutes after a
			// loss unless a connected broadcast arrives first.
			if (isNetworkConnected(context)) {
				Log.i(TAG, "Network connected, keep VPN running");
				handler.removeCallbacks(stopRunnable);
			} else {
				if (stopTimeAfterNetworkLost > 0) {
					Log.i(TAG, "Network disconnected, VPN would stop after " + stopTimeAfterNetworkLost / 1000 + " seconds");
					handler.postDelayed(stopRunnable, stopTimeAfterNetworkLost);
				}
			}
		}
	}

	/**
	 * 网络是否连接
	 *
	 * @param context Context
	 * @return true为连接上
	 */
	private static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo ni = cm.getActiveNetworkInfo();
			// Having no active network counts as disconnected, the same as a network that is
			// present but not connected.
			return ni != null && ni.isConnected();
		}
		return false;
	}
}
