/*
 * Shows a five-star rating dialog, either from settings or before disconnecting, and logs the
 * rating to analytics. createRatingView builds the stars and a tag list of complaints. A star
 * click stores the rating as view tags and passes it to a ProgressListener. A high rating closes
 * the dialog through that listener, while a low rating waits for OK. reportRating later reads the
 * stars' tags and the selected tags back out of the dialog's layout to build the event. The rating
 * views share no fields; all state lives in view tags, shared preferences and closures.
 */
package net.meldemex.app.vpn.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.meldemex.app.vpn.AppContext;
import net.meldemex.app.vpn.ads.AdManager;
import net.meldemex.app.vpn.server.ProgressListener;
import net.meldemex.app.vpn.server.VpnUtils;
import net.meldemex.app.zerovpp.R;
import net.meldemex.lib.analytics.Analytics;
import net.meldemex.lib.net.AppUtils;
import net.meldemex.lib.openvpn.OpenVpnService;

public class ServerRatingDialog {

    /**
     * exitAfterRating selects the disconnect wording, stops the VPN service when the rating is
     * confirmed, and sets the scene reported with the event.
     */
    public static void showRatingDialog(final Context context, final boolean exitAfterRating) {
        try {
            final int padding = AppUtils.dpToPx(context, 24);
            final FrameLayout layout = new FrameLayout(context);
            layout.setPadding(padding, padding, padding, padding);

            final Dialog dialog;
            // On OK the VPN is stopped in the exit case even if no star was chosen, and
            // reportRating then logs nothing because the first star has no tag.
            class MyClickListener implements DialogInterface.OnClickListener {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (exitAfterRating) {
                        OpenVpnService.stopVpnService();
                    }
                    reportRating(layout, exitAfterRating);
                }
            }

            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(exitAfterRating ? R.string.dialog_disconnect_title : R.string.dialog_rating_title);
            builder.setView(layout);
            builder.setPositiveButton(R.string.dialog_ok, new MyClickListener());
            builder.setNegativeButton(R.string.dialog_cancel, null);
            // The dialog is created before the rating view so the listener below can capture it
            // and dismiss it.
            dialog = builder.create();

            // Ratings of 4 or 5 close the dialog, stop the VPN in the exit case and report at once.
            // Ratings of 1 to 3 keep it open so tags can be picked; those are reported on OK.
            // Cancel reports nothing.
            View view = createRatingView(context, new ProgressListener() {
                @Override
                public void onProgress(int progress) {
                    if (progress >= 4) {
                        try {
                            dialog.dismiss();
                            if (exitAfterRating) {
                                OpenVpnService.stopVpnService();
                            }
                            reportRating(layout, exitAfterRating);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            // The rating view goes inside the padded FrameLayout, which is why reportRating can
            // find the stars and tags by searching that layout.
            layout.addView(view);

            dialog.show();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private static void playStarPulse(ImageView star) {
        // Scales to 1.6 times around the centre for 400 ms. One reversed repeat brings it back, so
        // each pulse lasts 800 ms.
        ScaleAnimation animation = new ScaleAnimation(1f, 1.6f, 1f, 1.6f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(400);
        animation.setRepeatCount(1);
        animation.setRepeatMode(Animation.REVERSE);
        star.startAnimation(animation);
    }

    private static void setStarRating(ImageView[] stars, int rating) {
        for (int i = 0; i < stars.length; i++) {
            stars[i].setImageResource(i < rating ? R.drawable.ic_star_full : R.drawable.ic_star_empty);
            // The "True" tag on each star below the rating is the only record of the chosen
            // rating. For example, a rating of 3 tags stars 1 to 3 and clears stars 4 and 5.
            stars[i].setTag(i < rating ? "True" : null);
        }

        // Low ratings record their time under low_rating_time, and high ratings record nothing
        // here.
        if (rating <= 3) {
            AppContext.getPrefs().edit().putLong("low_rating_time", System.currentTimeMillis()).apply();
        }
    }

    private static void rateApp(Context context) {
        AdManager.backdateLastAdTime();
        VpnUtils.openStoreListing(context, context.getPackageName());
        // store rating time
        AppContext.getPrefs().edit().putLong("rating_time", System.currentTimeMillis()).apply();
    }

    private static View createRatingView(final Context context, final ProgressListener progressListener) {
        View view = LayoutInflater.from(context).inflate(R.layout.fragment_rate, null);

        final ImageView[] stars = {
                (ImageView) view.findViewById(R.id.imageViewStar1),
                (ImageView) view.findViewById(R.id.imageViewStar2),
                (ImageView) view.findViewById(R.id.imageViewStar3),
                (ImageView) view.findViewById(R.id.imageViewStar4),
                (ImageView) view.findViewById(R.id.imageViewStar5)
        };
        final TagFlowLayout tagLayout = (TagFlowLayout) view.findViewById(R.id.layoutTags);

        // Posting to the main looper keeps the delayed star updates on the UI thread.
        final Handler handler = new Handler(Looper.getMainLooper());

        String[] items = context.getResources().getStringArray(R.array.suggest_items);
        tagLayout.setAdapter(new TagAdapter<String>(items) {
            @Override
            public View getView(FlowLayout parent, int position, String s) {
                TextView tv = new TextView(context);
                tv.setText(s);
                tv.setTextColor(context.getResources().getColorStateList(R.color.tag_text));
                tv.setBackgroundResource(R.drawable.tag_bg);
                return tv;
            }
        });
        // The complaint tags stay hidden until a rating of 3 or less is chosen.
        tagLayout.setVisibility(View.GONE);

        // start animation
        for (int i = 0; i < stars.length; i++) {
            final ImageView star = stars[i];
            // Intro: each star fills and pulses in turn, at 100, 300, 500, 700 and 900 ms.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    star.setImageResource(R.drawable.ic_star_full);
                    playStarPulse(star);
                }
            }, 100 + i * 200);
        }

        final View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                // Ratings 4 and 5 open the store listing before the listener dismisses the dialog.
                // Ratings 1 to 3 reveal the complaint tags instead.
                switch (clickedView.getId()) {
                    case R.id.imageViewStar1:
                        setStarRating(stars, 1);
                        progressListener.onProgress(1);
                        tagLayout.setVisibility(View.VISIBLE);
                        break;
                    case R.id.imageViewStar2:
                        setStarRating(stars, 2);
                        progressListener.onProgress(2);
                        tagLayout.setVisibility(View.VISIBLE);
                        break;
                    case R.id.imageViewStar3:
                        setStarRating(stars, 3);
                        progressListener.onProgress(3);
                        tagLayout.setVisibility(View.VISIBLE);
                        break;
                    case R.id.imageViewStar4:
                        rateApp(context);
                        setStarRating(stars, 4);
                        progressListener.onProgress(4);
                        break;
                    case R.id.imageViewStar5:
                        rateApp(context);
                        setStarRating(stars, 5);
                        progressListener.onProgress(5);
                        break;
                }
            }
        };

        // At 2000 ms, after the intro pulses end, all stars are emptied and made clickable, so
        // taps before then are ignored.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                for (ImageView star : stars) {
                    star.setImageResource(R.drawable.ic_star_empty);
                    star.setOnClickListener(listener);
                }
            }
        }, 2000);

        return view;
    }

    private static void reportRating(View dialogView, boolean exitAfterRating) {
        TagFlowLayout flowLayout = (TagFlowLayout) dialogView.findViewById(R.id.layoutTags);
        // Returning early here and on the next check skips the event, either when the view is not
        // the rating layout or when no star has been chosen.
        if (flowLayout == null) {
            return;
        }
        if (dialogView.findViewById(R.id.imageViewStar1).getTag() == null) {
            return;
        }

        // The last tagged star wins, so with stars 1 to 4 tagged, stars ends as "4".
        String stars = "1";
        stars = dialogView.findViewById(R.id.imageViewStar2).getTag() != null ? "2" : stars;
        stars = dialogView.findViewById(R.id.imageViewStar3).getTag() != null ? "3" : stars;
        stars = dialogView.findViewById(R.id.imageViewStar4).getTag() != null ? "4" : stars;
        stars = dialogView.findViewById(R.id.imageViewStar5).getTag() != null ? "5" : stars;

        Set<Integer> checkedItems = flowLayout.getSelectedList();
        Map<String, String> params = new HashMap<>();
        params.put("stars", stars);
        params.put("scene", exitAfterRating ? "disconnect" : "setting");

        String[] itemKeys = {"cant_connect", "too_slow", "no_my_language", "servers_been_blocked", "need_more_server", "unstable"};
        for (int checkedIndex : checkedItems) {
            // Selected positions are indexes into the suggest_items array. Positions with no
            // matching key are skipped, so the key order must match that array.
            if (checkedIndex >= itemKeys.length) {
                continue;
            }

            String key = itemKeys[checkedIndex];
            String value = "checked";
            if (checkedIndex == 2) { // no_my_language
                // For the language complaint the value is the device locale, such as en_US,
                // instead of "checked".
                value = Locale.getDefault().toString();
            }

            params.put(key, value);
        }

        Analytics.logEventWithParams(AppContext.getInstance(), "stat_3_2_0_user_rate", params);
    }
}
