/*
 * Shows a dialog pairing the user's message with a reply rendered from HTML, whose links can be
 * tapped. A close button dismisses it, and a second button opens the feedback dialog.
 */
package net.meldemex.app.vpn.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import net.meldemex.app.zerovpp.R;

public class ReplyDialog {

	public static Dialog showReplyDialog(final Context context, String message, String reply) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_reply, null);
		((TextView) view.findViewById(R.id.textViewMessage)).setText(message);
		((TextView) view.findViewById(R.id.textViewReply)).setText(Html.fromHtml(reply));
		((TextView) view.findViewById(R.id.textViewReply)).setMovementMethod(LinkMovementMethod.getInstance());
		
		builder.setView(view);
		builder.setTitle(R.string.dialog_reply_title);
		builder.setPositiveButton(R.string.dialog_close, null);
		builder.setNegativeButton(R.string.dialog_reply_feedback, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				FeedbackDialog.createFeedbackDialog(context);
			}
		});
		
		// Failures while showing are caught and printed, so callers receive null instead of a
		// dialog and must handle it.
		try {
			return builder.show();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return null;
	}
	
}
