/*
 * Shows a confirmation dialog with a padded message. OK stops the VPN through
 * OpenVpnService.stopVpnService, Cancel just closes it, and any error while building or showing it
 * is printed, not thrown.
 */
package net.meldemex.app.vpn.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.FrameLayout;
import android.widget.TextView;

import net.meldemex.app.zerovpp.R;
import net.meldemex.lib.openvpn.OpenVpnService;
import net.meldemex.lib.net.AppUtils;

public class DisconnectDialog {

    public static void showDisconnectDialog(final Context context) {
        try {
            // 24dp is converted to pixels once and used as the padding on all four sides.
            int dp_24 = AppUtils.dpToPx(context, 24);

            FrameLayout contentLayout = new FrameLayout(context);
            contentLayout.setPadding(dp_24, dp_24, dp_24, dp_24);
            TextView msgText = new TextView(context);
            msgText.setText(R.string.dialog_disconnect_message);
            contentLayout.addView(msgText);

            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    OpenVpnService.stopVpnService();
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.dialog_disconnect_title);
            builder.setView(contentLayout);
            builder.setPositiveButton(R.string.dialog_ok, listener);
            builder.setNegativeButton(R.string.dialog_cancel, null);

            builder.show();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
