/*
 * Base for the app's activities that ties analytics to the lifecycle: a Flurry session from
 * onStart to onStop, page tracking from onResume to onPause, and an activation check on every
 * start. It also closes itself when the MoreActivity "started" broadcast arrives. The receiver is
 * registered in onCreate and unregistered in onDestroy, so subclasses must call through to both
 * super methods.
 */
package net.meldemex.app.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import net.meldemex.app.vpn.task.ActivateTask;
import net.meldemex.lib.analytics.Analytics;

public class BaseActivity extends AppCompatActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerReceiver(moreStartedReceiver, new IntentFilter("net.meldemex.app.vpn.MoreActivity.started"));
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Analytics.startFlurrySession(this);
		ActivateTask.startIfNeeded();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Analytics.resumePage(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Analytics.pausePage(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		Analytics.endFlurrySession(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(moreStartedReceiver);
	}
	
	private BroadcastReceiver moreStartedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finishSafely();
		}
	};
	
	private void finishSafely() {
		// Guards against a second finish call when the broadcast arrives while the activity is
		// already closing.
		if (!isFinishing()) {
			finish();
		}
	}
}
