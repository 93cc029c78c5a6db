/*
 * Drawer menu fragment whose row actions are deferred: a click only records the row's id and
 * notifies MainActivity through onDrawerItemClicked. The action runs when performPendingAction is
 * called later; it dispatches on the saved id and then clears it. The switch takes effect at once,
 * saving the hide-in-my-country preference and broadcasting a map update. Server and port choosers
 * are handed to MainActivity with a 200 ms delay, while the other rows open dialogs, activities or
 * a share intent.
 */
package net.meldemex.app.vpn;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import net.meldemex.app.vpn.ui.FeedbackDialog;
import net.meldemex.app.vpn.ui.ServerRatingDialog;
import net.meldemex.app.vpn.ads.AdManager;
import net.meldemex.app.vpn.server.VpnUtils;
import net.meldemex.app.zerovpp.R;
import net.meldemex.lib.analytics.Analytics;
import net.meldemex.lib.net.AppUtils;

public class SettingsFragment extends Fragment {
	
	/**
	 * Id of the row awaiting its action; 0 means nothing is pending. It is set by clicks and
	 * consumed by performPendingAction.
	 */
	private int clickedViewId;
	
	private View.OnClickListener rowClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			clickedViewId = view.getId();
			requestServerRefresh();
		}
	};
	
	private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton view,
				boolean checked) {
			// The switch id matches no case in performPendingAction, so a pending call after a
			// toggle only resets the field.
			clickedViewId = view.getId();
			AppContext.getPrefs().edit().putBoolean("hide_in_my_country", checked).apply();
			FragmentActivity activity = getActivity();
			activity.sendBroadcast(new Intent("net.meldemex.app.vpn.MapFragment.update"));
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_drawer, null);
		view.findViewById(R.id.textViewChooseServer).setOnClickListener(rowClickListener);
		view.findViewById(R.id.textViewChoosePort).setOnClickListener(rowClickListener);
		view.findViewById(R.id.textViewRating).setOnClickListener(rowClickListener);
		view.findViewById(R.id.textViewShare).setOnClickListener(rowClickListener);
		view.findViewById(R.id.textViewFeedback).setOnClickListener(rowClickListener);
		view.findViewById(R.id.textViewHelp).setOnClickListener(rowClickListener);
		view.findViewById(R.id.textViewAbout).setOnClickListener(rowClickListener);
		SwitchCompat switchHide = (SwitchCompat) view.findViewById(R.id.switchHideServer);
		switchHide.setChecked(AppContext.getPrefs().getBoolean("hide_in_my_country", false));
		// 12 dp of horizontal padding, converted to pixels for the screen density.
		switchHide.setPadding(AppUtils.dpToPx(getActivity(), 12), 0, AppUtils.dpToPx(getActivity(), 12), 0);
		switchHide.setOnCheckedChangeListener(checkedChangeListener);
		return view;
	}
	
	public void performPendingAction() {
		switch (clickedViewId) {
		case R.id.textViewAbout:
			openAbout();
			break;
		case R.id.textViewChoosePort:
			openPortChooser();
			break;
		case R.id.textViewChooseServer:
			openServerChooser();
			break;
		case R.id.textViewFeedback:
			sendFeedback();
			break;
		case R.id.textViewHelp:
			openGuide();
			break;
		case R.id.textViewRating:
			ServerRatingDialog.showRatingDialog(getActivity(), false);
			break;
		case R.id.textViewShare:
			shareApp();
			break;
		}
		// Reset so that a repeated call does not run the same action twice.
		clickedViewId = 0;
	}
	
	private void requestServerRefresh() {
		final FragmentActivity activity = getActivity();
		// Only a MainActivity host is notified. Under any other host, the recorded action waits
		// until something calls performPendingAction.
		if (activity instanceof MainActivity) {
			MainActivity mainActivity = (MainActivity) activity;
			mainActivity.onDrawerItemClicked();
		}
	}
	
	private void openServerChooser() {
		final FragmentActivity activity = getActivity();
		if (activity instanceof MainActivity) {
			MainActivity mainActivity = (MainActivity) activity;
			mainActivity.scheduleConnect(200);
		}
	}
	
	private void openPortChooser() {
		final FragmentActivity activity = getActivity();
		if (activity instanceof MainActivity) {
			MainActivity mainActivity = (MainActivity) activity;
			mainActivity.schedulePort(200);
		}
	}
	
	private void sendFeedback() {
		FragmentActivity activity = getActivity();
		FeedbackDialog.createFeedbackDialog(activity);
		// The analytics event is logged after the dialog is created.
		Analytics.logEvent(activity, "stat_1_0_0_user_feedback");
	}
	
	private void shareApp() {
		AdManager.backdateLastAdTime();
		FragmentActivity activity = getActivity();
		startActivity(VpnUtils.createShareIntent(activity));
		Analytics.logEvent(activity, "stat_1_0_0_user_share");
	}
	
	private void openGuide() {
		FragmentActivity activity = getActivity();
		// With CLEAR_TOP, an existing instance of the target activity in the task is brought
		// forward, and activities above it are removed, instead of stacking a new copy.
		startActivity(new Intent(activity, GuideActivity.class)
				.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}
	
	private void openAbout() {
		FragmentActivity activity = getActivity();
		startActivity(new Intent(activity, AboutActivity.class)
				.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		// Applies slide animations to the transition into the About screen.
		activity.overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
	}
}
