/*
 * Builds and shows an alert dialog that asks the user to set up the network, and returns the shown
 * dialog. Its confirm button opens the device's system settings screen, and its cancel button only
 * dismisses the dialog.
 */
package net.meldemex.app.vpn.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import net.meldemex.app.zerovpp.R;

public class NetworkSetupDialog {

	public static Dialog showNetworkSetupDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.dialog_network_setup_title);
		builder.setMessage(R.string.dialog_network_setup_message);
		builder.setNegativeButton(R.string.dialog_cancel, null);
		// Any error from launching settings is caught and printed, so a failed launch leaves the
		// dialog closed without crashing the click handler.
		builder.setPositiveButton(R.string.dialog_network_setup_turn_on, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					openSystemSettings(context);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		});
		
		return builder.show();
	}
	
	private static void openSystemSettings(Context context) {
		Intent intent = new Intent(Settings.ACTION_SETTINGS);
		// The context may not be an activity, and starting an activity from such a context needs
		// FLAG_ACTIVITY_NEW_TASK.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
}
