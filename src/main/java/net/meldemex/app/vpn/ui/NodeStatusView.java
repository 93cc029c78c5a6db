/*
 * Shows a node icon for one server, chosen from its latency score and from whether the node is
 * checked, and animates changes between icons. setServer and setChecked both funnel into
 * updateStatusImage, which compares the new drawable with the last one set and only acts on a
 * change. setAnimationDelay should be called before the first image is set, because that image's
 * zoom-in is offset by the delay. getNodeSize measures the drawable for the current state without
 * changing the view.
 */
package net.meldemex.app.vpn.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageSwitcher;
import android.widget.ImageView;

import net.meldemex.app.vpn.server.Server;
import net.meldemex.app.zerovpp.R;

public class NodeStatusView extends ImageSwitcher {

    /**
     * Holds zero until the first image is set, and updateStatusImage treats zero as the first
     * appearance.
     */
    private int currentStatusRes;
    private Server server;
    private boolean checked;
    private float delayBase;
    private float delayStep;

    private ViewFactory viewFactory = new ViewFactory() {
        @Override
        public View makeView() {
            return new ImageView(getContext());
        }
    };

    public NodeStatusView(Context context) {
        super(context);

        setFactory(viewFactory);
    }

    public void setServer(Server server) {
        this.server = server;
        updateStatusImage();
    }

    public void setAnimationDelay(float delayBase, float delayStep) {
        this.delayBase = delayBase;
        this.delayStep = delayStep;
    }

    public void setChecked(boolean checked) {
        if (this.checked != checked) {
            this.checked = checked;
            updateStatusImage();
        }
    }

    public void updateStatusImage() {
        int statusRes = getNodeStatusDrawable();
        if (currentStatusRes != statusRes) {
            // Delay in milliseconds, for example delayBase 0.5 and delayStep 3 give 30 + 500 =
            // 530.
            long animationDelay = (long) (10 * delayStep + 1000 * delayBase);
            // On first appearance the new image zooms in after the delay, and the old one fades
            // out.
            if (currentStatusRes == 0) {
                Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.zoom_in);
                animation.setStartOffset(animationDelay);
                setInAnimation(animation);
                setOutAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out));
            } else if (checked) {
                setInAnimation(null);
                setOutAnimation(null);
                Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.zoom_checked);
                animation.setStartOffset(animationDelay + 100);
                startAnimation(animation);
            }

            currentStatusRes = statusRes;
            setImageResource(currentStatusRes);
        }
    }

    public int[] getNodeSize() {
        int statusRes = getNodeStatusDrawable();
        Drawable drawable = getContext().getResources().getDrawable(statusRes);
        return new int[] {
            drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()
        };
    }

    public Server getServer() {
        return server;
    }

    /**
     * Score 4 or more picks good, 2 to 3 normal, and 1 bad. A lower score, or no server, keeps the
     * unknown icon, which has no checked variant.
     */
    private int getNodeStatusDrawable() {
        int statusRes = R.drawable.main_net_unknown;
        if (server != null) {
            int nodeScore = Server.latencyToScore(server.getLatency());
            if (nodeScore >= 4) {
                statusRes = checked ? R.drawable.main_net_good_checked : R.drawable.main_net_good_normal;
            } else if (nodeScore >= 2) {
                statusRes = checked ? R.drawable.main_net_normal_checked : R.drawable.main_net_normal_normal;
            } else if (nodeScore >= 1) {
                statusRes = checked ? R.drawable.main_net_bad_checked : R.drawable.main_net_bad_normal;
            }
        }
        return statusRes;
    }
}
