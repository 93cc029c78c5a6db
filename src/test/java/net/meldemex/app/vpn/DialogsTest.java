package net.meldemex.app.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import net.meldemex.app.vpn.ui.FeedbackDialog;
import net.meldemex.app.vpn.ui.ReplyDialog;
import net.meldemex.app.vpn.ui.ServerRatingDialog;
import net.meldemex.app.zerovpp.R;
import net.meldemex.lib.openvpn.OpenVpnService;
import net.meldemex.testing.TestEnv;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    @Rule
    public TestEnv env = new TestEnv();

    private Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static Dialog showRating(Activity activity, boolean exitAfterRating) {
        ServerRatingDialog.showRatingDialog(activity, exitAfterRating);
        Dialog dialog = ShadowDialog.getLatestDialog();
        TestEnv.idleUntil(() -> dialog.findViewById(R.id.imageViewStar1).hasOnClickListeners());
        return dialog;
    }

    @Test
    public void highRatingOnDisconnectOpensTheStoreListingAndStopsTheVpn() {
        Activity activity = activity();
        ServiceController<OpenVpnService> vpn = Robolectric.buildService(OpenVpnService.class).create();
        Dialog dialog = showRating(activity, true);
        dialog.findViewById(R.id.imageViewStar5).performClick();
        assertTrue(shadowOf(vpn.get()).isStoppedBySelf());
        vpn.destroy();
        assertEquals("market://details?id=net.meldemex.app.zerovpp", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(AppContext.getPrefs().getLong("rating_time", 0) > 0);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void lowRatingShowsTagsAndReportsTheSelectedOnes() {
        Dialog dialog = showRating(activity(), false);
        dialog.findViewById(R.id.imageViewStar2).performClick();
        ViewGroup tags = dialog.findViewById(R.id.layoutTags);
        assertEquals(View.VISIBLE, tags.getVisibility());
        assertTrue(AppContext.getPrefs().getLong("low_rating_time", 0) > 0);
        tags.getChildAt(1).performClick();
        assertTrue(tags.getChildAt(1).isSelected());
        ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        TestEnv.idleUntil(() -> true);
        String report = ShadowLog.getLogsForTag("MobclickAgent").get(ShadowLog.getLogsForTag("MobclickAgent").size() - 1).msg;
        assertTrue(report, report.startsWith("stat_3_2_0_user_rate"));
        assertTrue(report, report.contains("stars=2") && report.contains("too_slow=checked") && !report.contains("cant_connect"));
    }

    @Test
    public void feedbackSendsTextAndNothingWhenEmpty() throws Exception {
        Activity activity = activity();
        Dialog empty = FeedbackDialog.createFeedbackDialog(activity);
        ((AlertDialog) empty).getButton(Dialog.BUTTON_POSITIVE).performClick();
        TestEnv.idleUntil(() -> true);
        Dialog dialog = FeedbackDialog.createFeedbackDialog(activity);
        ((TextView) dialog.findViewById(R.id.editText)).setText("Too slow in the evening");
        ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        TestEnv.idleUntil(() -> ShadowToast.getLatestToast() != null);
        JSONObject sent = new JSONObject(Files.readString(new File(env.dataDir, "feedback.json").toPath()));
        assertEquals(1, sent.getJSONArray("entries").length());
        assertEquals("Too slow in the evening", sent.getJSONArray("entries").getJSONObject(0).getString("text"));
    }

    @Test
    public void replyDialogShowsMessageAndReply() {
        Dialog dialog = ReplyDialog.showReplyDialog(activity(), "Cannot connect", "Try <b>TCP</b>");
        assertEquals("Cannot connect", ((TextView) dialog.findViewById(R.id.textViewMessage)).getText().toString());
        assertEquals("Try TCP", ((TextView) dialog.findViewById(R.id.textViewReply)).getText().toString());
    }

    @Test
    public void guidePagesFollowTheIndicatorAndCloseOnTheLastPage() {
        GuideActivity activity = Robolectric.buildActivity(GuideActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.viewPagerStep);
        assertEquals(4, pager.getAdapter().getCount());
        pager.setCurrentItem(3, false);
        assertEquals(3, ((ImageView) activity.findViewById(R.id.imageViewStepInd)).getDrawable().getLevel());
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        TestEnv.idleUntil(() -> activity.findViewById(R.id.textViewClose) != null);
        activity.findViewById(R.id.textViewClose).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aboutShowsVersionAndThePolicy() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("VER: 1.0", ((TextView) activity.findViewById(R.id.textViewVersion)).getText().toString());
        activity.findViewById(R.id.textViewPolicy).performClick();
        WebView webView = (WebView) TestEnv.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), view -> view instanceof WebView);
        assertNotNull(webView);
        assertEquals("file:///android_asset/privacy_policy.html", shadowOf(webView).getLastLoadedUrl());
    }
}
