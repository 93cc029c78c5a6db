/*
 * Shows a feedback form. Send reads its text field and starts FeedbackSender when the text is
 * non-empty. That thread posts a JSON body with the device id, the text, the account email and the
 * app version to the feedback endpoint, then shows a Toast on the thread that created it.
 */
package net.meldemex.app.vpn.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.TextView;
import android.widget.Toast;

import net.meldemex.app.vpn.server.ApiEndpoints;
import net.meldemex.app.vpn.server.UserInfo;
import net.meldemex.app.vpn.server.VpnUtils;
import net.meldemex.app.zerovpp.R;
import net.meldemex.lib.net.AppUtils;
import net.meldemex.lib.net.HttpsClient;

import org.json.JSONObject;

public class FeedbackDialog {


    public static Dialog createFeedbackDialog(final Context context) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Both buttons share this listener, but only the positive button acts; the
                // AlertDialog closes itself either way.
                if(which == DialogInterface.BUTTON_POSITIVE){
                    Dialog current = (Dialog)dialog;
                    TextView feedbackText = (TextView)current.findViewById(R.id.editText);
                    String msg = feedbackText.getText().toString();

                    // TextUtils.isEmpty checks only for zero length, so text made of spaces is
                    // still sent.
                    if(!TextUtils.isEmpty(msg)) {
                        FeedbackSender task = new FeedbackSender(context, msg);
                        task.start();
                    }
                }
            }
        };

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.dialog_feedback_title);
        builder.setView(inflater.inflate(R.layout.dialog_feedback, null));
        builder.setNegativeButton(R.string.dialog_cancel, listener);
        builder.setPositiveButton(R.string.dialog_send, listener);

        return builder.show();
    }

    private static class FeedbackSender extends Thread {
        private Handler handler;

        private Context context;
        private String text;

        public FeedbackSender(Context context, String text) {
            // The Handler is built on the calling thread, the click thread, so the Toast below
            // runs there rather than on this worker.
            this.handler = new Handler();

            this.context = context;
            this.text = text;
        }

        @Override
        public void run() {
            try {
                JSONObject request = new JSONObject();
                request.put("dev_id", UserInfo.getDeviceId());
                request.put("text", text);
                request.put("email", VpnUtils.getGoogleAccountEmail(context));
                request.put("version", AppUtils.getVersionName(context));

                String url = ApiEndpoints.getUrl(ApiEndpoints.ApiRequest.USER_FEEDBACK);
                HttpsClient.getInstance().postJson(url, request);
            } catch (Throwable e) {
                e.printStackTrace();
            }

            // The Toast is posted after the try block, so it appears whether or not the request
            // succeeded.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, R.string.dialog_feedback_finish, Toast.LENGTH_LONG).show();
                }
            });
        }
    }
}
