/*
 * Decides when to warn a VIP user that their membership is about to expire, and shows that warning
 * with the formatted expiry time. shouldShowVipExpireNotice allows a notice only while expiry lies
 * within the next seven days and the last notice was at least two days ago. showVipExpireDialog
 * records the time it shows the dialog, which resets that two-day wait.
 */
package net.meldemex.app.vpn.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

import net.meldemex.app.vpn.AppContext;
import net.meldemex.app.vpn.server.VpnState;
import net.meldemex.app.zerovpp.R;

public class VipExpireDialog {

    public static boolean shouldShowVipExpireNotice() {
        boolean approve = false;
        if (VpnState.currentUser != null) {
            long timeLeft = VpnState.currentUser.expiredTimeLocal - System.currentTimeMillis();
            // Seven days is 604,800,000 ms; an already-expired membership gives timeLeft of zero
            // or less and is rejected.
            if (timeLeft > 0 && timeLeft <= 7 * 24 * 3600 * 1000) {
                // The default of 0 means a user never notified passes the two-day check below.
                long lastShownTime = AppContext.getPrefs().getLong("last_vip_expire_notify", 0);
                // Two days is 172,800,000 ms, so a notice shown 30 hours ago blocks another.
                if (System.currentTimeMillis() - lastShownTime >= 2 * 24 * 3600 * 1000) {
                    approve = true;
                }
            }
        }

        return approve;
    }

    public static void showVipExpireDialog(final Activity activity, final boolean buyEntry) {
        if (VpnState.currentUser != null) {
            // An expired membership shows nothing and leaves the stored notice time unchanged.
            if (System.currentTimeMillis() > VpnState.currentUser.expiredTimeLocal) {
                return;
            }

            // Formats the expiry in the locale's short date and time style.
            DateFormat dateTimeInstance = DateFormat.getInstance();
            final String expire = dateTimeInstance.format(new Date(VpnState.currentUser.expiredTimeLocal));
            LayoutInflater inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.dialog_vip_expire, null);
            ((TextView) view.findViewById(R.id.textViewExpire)).setText(expire);
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    VipFeatureDialog.showVipFeatureDialog(activity);
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(
                    activity);
            // With buyEntry the dialog gets a title, a close button and a buy button that opens
            // the VIP feature dialog. Without it, a lone neutral close button is shown and no
            // title is set.
            if (buyEntry) {
                builder.setTitle(R.string.dialog_vip_expire_title);
                builder.setNegativeButton(R.string.dialog_close, null);
                builder.setPositiveButton(R.string.dialog_vip_feature_buy, listener);
            } else {
                builder.setNeutralButton(R.string.dialog_close, null);
            }
            builder.setView(view);
            builder.show();

            // Written synchronously with commit, and for both variants, so the two-day wait starts
            // from any shown notice.
            AppContext.getPrefs().edit().putLong("last_vip_expire_notify", System.currentTimeMillis()).commit();
        }
    }

}
