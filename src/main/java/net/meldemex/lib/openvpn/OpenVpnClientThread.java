/*
 * Runs an OpenVPN client from client.conf in the app cache directory, either in-process through a
 * native call or as a child executable from the app's lib directory, as a static flag chooses. run
 * reports onStart, then reports onError and returns if the config is missing; otherwise it waits
 * for the client to end and reports onStop, even after an exception, which is printed and
 * swallowed. stopClient aborts the native run or destroys the child, sharing the process and
 * stopped fields with run under the object lock.
 */
package net.meldemex.lib.openvpn;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;

class OpenVpnClientThread extends Thread {
	
	static private boolean useNativeThread = false;
	static private boolean logProcessOutput = false;
	private Context context;
	private Process process;
	private boolean stopped;
	private ClientListener listener;

	public OpenVpnClientThread(Context context) {
		this.context = context.getApplicationContext();
	}
	
	public void setClientListener(ClientListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		
		if(this.listener != null)
			this.listener.onStart();

		String clientConfigFile = this.context.getCacheDir().getAbsolutePath() + File.separator + "client.conf";
		
		if(!new File(clientConfigFile).exists()) {
			if(this.listener != null)
				this.listener.onError("Failed to open client config file, thread abort");
			return;
		}
			
		try {

			if(useNativeThread) {
				
				NativeUtils.runVpnThread(new String[] {"--config", clientConfigFile});
			
			} else {

				String nativeLibraryPath = this.context.getFilesDir().getParentFile().getAbsolutePath() + "/lib";
				// For example, SDK 21 yields the lib directory path followed by /libvpn5.so.
				String cmd = nativeLibraryPath + selectLibraryName();
				
				ProcessBuilder pbuilder = new ProcessBuilder(cmd, clientConfigFile);

				if(OpenVpnService.isDebug()) Log.v("openvpn", "cmd:"+cmd+" "+clientConfigFile+", libs:"+nativeLibraryPath);

				// Appends the lib directory to any inherited LD_LIBRARY_PATH so the executable can
				// load its shared libraries.
				String envSuffix = pbuilder.environment().get("LD_LIBRARY_PATH");
				if(envSuffix == null) {
					envSuffix = nativeLibraryPath;
				} else {
					envSuffix = envSuffix + ":" + nativeLibraryPath;
				}
				
				pbuilder.environment().put("LD_LIBRARY_PATH", envSuffix);
				pbuilder.redirectErrorStream(true);
				
				// A stop that came before the child existed destroys it as soon as it starts.
				synchronized (this) {
					this.process = pbuilder.start();
					if(stopped)
						this.process.destroy();
				}

				// Nothing to send to child process
				this.process.getOutputStream().close();
				
				InputStream outputStream = this.process.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(outputStream));
				// Reading until end of stream keeps this thread alive for the child's lifetime;
				// readLine returns null once the child's output ends, as when it exits or is
				// destroyed.
				while(true) {
					String l = reader.readLine();
					if(l == null)
						break;
					if(logProcessOutput)
						Log.v("Console", l);
				}
				
			}
			
		} catch (Throwable ex) {
			ex.printStackTrace();
		}

		if(this.listener != null)
			this.listener.onStop();
		
	}
	
	public synchronized void stopClient() {
		try {
			if(useNativeThread) {
				
				NativeUtils.abortVpnThread();
				
			} else {
				
				stopped = true;
				if(process != null) {
					process.destroy();
					process = null;
				}
				
			}
		} catch(Throwable ex) {
			ex.printStackTrace();
		}
	}
	
	private String selectLibraryName() {
		// Executable /libvpn5.so for SDK 16 and newer, /libvpn4.so for older versions
		return Build.VERSION.SDK_INT >= 16 ? "/libvpn5.so" : "/libvpn4.so";
	}
	
	public interface ClientListener {
		public void onStart();
		public void onStop();
		public void onError(String msg);
	}
}
