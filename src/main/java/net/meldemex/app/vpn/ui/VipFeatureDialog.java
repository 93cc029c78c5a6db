/*
 * Routes the user to the purchase screen, either directly or through a dialog describing VIP
 * features that they can choose to hide next time. The hide_vip_feature preference decides which
 * path runs, and only the dialog's buy button can set it. Both paths start BuyActivity for a
 * result with the same request code and slide transition.
 */
package net.meldemex.app.vpn.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import net.meldemex.app.vpn.AppContext;
import net.meldemex.app.vpn.BuyActivity;
import net.meldemex.app.vpn.MainActivity;
import net.meldemex.app.zerovpp.R;

public class VipFeatureDialog {

    /**
     * Opens the purchase screen, first showing this feature dialog unless the user chose to hide
     * it. Returns null when the dialog is skipped. Request code MainActivity.REQUEST_BUY is the one
     * callers receive in onActivityResult.
     */
    public static Dialog showVipFeatureDialog(final Activity activity) {
        boolean hideDialog = AppContext.getPrefs().getBoolean("hide_vip_feature", false);
        if (hideDialog) {
            activity.startActivityForResult(new Intent(activity, BuyActivity.class), MainActivity.REQUEST_BUY);
            // Must follow the startActivityForResult call so that launch uses the slide animation
            // instead of the default one.
            activity.overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
            return null;
        }

        final Dialog dialog;
        class MyClickListener implements DialogInterface.OnClickListener {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // The dialog interface is cast to Dialog to reach the checkbox inside the inflated
                // layout. The hide choice is saved only when the user presses buy, so cancelling
                // with the box ticked keeps the dialog for next time.
                if (((CheckBox) ((Dialog) dialogInterface).findViewById(R.id.checkBoxHide)).isChecked()) {
                    AppContext.getPrefs().edit().putBoolean("hide_vip_feature", true).commit();
                }

                activity.startActivityForResult(new Intent(activity, BuyActivity.class), MainActivity.REQUEST_BUY);
                activity.overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_vip_feature, null);

        builder.setTitle(R.string.dialog_vip_feature_title);
        builder.setView(view);
        builder.setNegativeButton(R.string.dialog_cancel, null);
        builder.setPositiveButton(R.string.dialog_vip_feature_buy, new MyClickListener());
        // show both creates and displays the dialog, and the shown instance is returned so callers
        // can dismiss it.
        dialog = builder.show();

        return dialog;
    }

}
