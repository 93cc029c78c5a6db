/*
 * Shows a paged set of apps with a frozen mask that can be laid over them. onCreateView wires the
 * pager and the mask, and onStart reloads the app list from VpnUtils each time the fragment
 * starts. A tap on the add entry opens a selection dialog whose callback reloads the list. A tap
 * on a pinned app goes to the launch listener and counts as a launch, and a tap on any other app
 * opens its store listing and counts as a view. The mask fades in and out, and a tap on it plays a
 * sound.
 */
package net.meldemex.app.vpn;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;

import net.meldemex.app.vpn.server.ServerInfo;
import net.meldemex.app.vpn.server.VpnUtils;
import net.meldemex.app.vpn.ui.AppPagerView;
import net.meldemex.app.vpn.ui.AppSelectDialog;
import net.meldemex.app.zerovpp.R;
import net.meldemex.lib.net.AppUtils;

public class AppPagerFragment extends Fragment {
    private AppPagerView pager;
    private View frozenMask;
    private OnAppLaunchListener launchListener;
    /**
     * This listener is only set on the mask, so the id check passes for every tap it gets.
     */
    private View.OnClickListener frozenMaskClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.imageViewFrozenMask) {
                AppUtils.playAsset(getActivity(), "knock_glass.mp3");
            }
        }
    };
    /**
     * Once the user applies a choice in the dialog, the list is reloaded so the pager shows it.
     */
    private AppSelectDialog.AppSelectCallback addAppCallback = new AppSelectDialog.AppSelectCallback() {
        @Override
        public void onApplied() {
            AppPagerFragment.this.loadApps();
        }
    };
    private AppPagerView.OnAppClickListener onClickAppListener = new AppPagerView.OnAppClickListener() {
        @Override
        public void onAppClick(ServerInfo app) {
            // A fixed package name picks out the entry that opens the app-selection dialog instead
            // of an app.
            if (app.packageName.equals("net.meldemex.app.vpn.add_app")) {
                AppSelectDialog.createDialog(AppPagerFragment.this.getActivity(), AppPagerFragment.this.addAppCallback);
            } else if (app.pinned) {
                // The launch listener is optional, but the launch is counted even when none is
                // set.
                if (AppPagerFragment.this.launchListener != null) {
                    AppPagerFragment.this.launchListener.onAppLaunch(app.packageName);
                }
                VpnUtils.incrementUsage(app.packageName, "launch");
            } else {
                VpnUtils.openStoreListing(AppPagerFragment.this.getActivity(), app.packageName);
                VpnUtils.incrementUsage(app.packageName, "view");
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null parent, the layout_ attributes on the root element are not applied.
        View rootView = inflater.inflate(R.layout.fragment_app_pager, null);
        this.pager = (AppPagerView) rootView.findViewById(R.id.viewPagerApps);
        this.pager.setPagerIndicator(R.drawable.main_app_pager_ind);
        // The first color is for app names and the second for descriptions.
        this.pager.setTextColors(getResources().getColor(R.color.theme_text_color), getResources().getColor(R.color.theme_desc_color));
        this.pager.setOnClickAppListener(this.onClickAppListener);
        this.frozenMask = rootView.findViewById(R.id.imageViewFrozenMask);
        this.frozenMask.setOnClickListener(this.frozenMaskClickListener);
        return rootView;
    }

    public void setOnAppLaunchListener(OnAppLaunchListener launchListener) {
        this.launchListener = launchListener;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloading on every start shows changes made while the fragment was stopped.
        loadApps();
    }

    /**
     * Needs pager, so call only after onCreateView(...) has built the view, or it throws.
     */
    public void loadApps() {
        this.pager.setApps(VpnUtils.getAppList(getActivity()));
    }

    public void showFrozenMask() {
        // isShown checks the view and all its ancestors, so the fade-in runs only when the mask is
        // not already on screen.
        if (!this.frozenMask.isShown()) {
            this.frozenMask.setVisibility(View.VISIBLE);
            this.frozenMask.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
        }
    }

    public void hideFrozenMask() {
        // Nothing happens when the mask is already off screen, so no stray fade-out plays.
        if (this.frozenMask.isShown()) {
            // The fade-out still plays on the view just hidden.
            this.frozenMask.setVisibility(View.GONE);
            this.frozenMask.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out));
        }
    }

    /**
     * The argument is the package name of the pinned app that was tapped.
     */
    public interface OnAppLaunchListener {
        void onAppLaunch(String str);
    }
}
