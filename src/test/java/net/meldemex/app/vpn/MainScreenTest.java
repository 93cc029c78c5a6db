package net.meldemex.app.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import net.meldemex.app.vpn.server.AddAppEntry;
import net.meldemex.app.vpn.server.ServerInfo;
import net.meldemex.app.vpn.server.VpnState;
import net.meldemex.app.vpn.server.VpnUtils;
import net.meldemex.app.vpn.ui.LaunchDialog;
import net.meldemex.app.zerovpp.R;
import net.meldemex.lib.net.AppUtils;
import net.meldemex.lib.openvpn.OpenVpnService;
import net.meldemex.testing.TestEnv;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Rule
    public TestEnv env = new TestEnv();

    private MainActivity start(long expiredTimeLocal) {
        VpnState.currentUser = TestEnv.user(expiredTimeLocal);
        VpnState.selectedCountry = "US";
        VpnState.serversByCountry.put("US", new ArrayList<>(Arrays.asList(TestEnv.server("US", "127.0.0.11", 0, 50))));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestEnv.idleUntil(() -> true);
        return activity;
    }

    private static String startedComponent(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private static View drawerRow(MainActivity activity, int id) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentDrawer).getView().findViewById(id);
    }

    @Test
    public void drawerRowsRunTheirActions() {
        MainActivity activity = start(0);
        DrawerLayout drawer = activity.findViewById(R.id.drawerLayout);
        drawer.openDrawer(GravityCompat.START, false);
        drawerRow(activity, R.id.textViewAbout).performClick();
        assertNull(shadowOf(activity).peekNextStartedActivity());
        drawer.closeDrawer(GravityCompat.START, false);
        assertEquals(AboutActivity.class.getName(), startedComponent(activity));

        drawerRow(activity, R.id.textViewHelp).performClick();
        assertEquals(GuideActivity.class.getName(), startedComponent(activity));
        drawerRow(activity, R.id.textViewShare).performClick();
        assertEquals(Intent.ACTION_SEND, shadowOf(activity).getNextStartedActivity().getAction());
        drawerRow(activity, R.id.textViewFeedback).performClick();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.editText));
        drawerRow(activity, R.id.textViewRating).performClick();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.layoutTags));
        drawerRow(activity, R.id.textViewChooseServer).performClick();
        TestEnv.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(ServerActivity.class.getName(), startedComponent(activity));
    }

    @Test
    public void hideSwitchHidesServersOfMyCountry() {
        shadowOf((TelephonyManager) env.app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("us");
        MainActivity activity = start(0);
        assertNotNull(VpnUtils.getCurrentServer());
        ((SwitchCompat) drawerRow(activity, R.id.switchHideServer)).setChecked(true);
        assertTrue(AppContext.getPrefs().getBoolean("hide_in_my_country", false));
        assertNull(VpnUtils.getCurrentServer());
        TestEnv.idleUntil(() -> true);
        assertEquals("No server", ((TextView) activity.findViewById(R.id.textViewCountry)).getText().toString());
    }

    @Test
    public void portChoiceIsStoredThenConnects() {
        MainActivity activity = start(0);
        activity.schedulePort(200);
        TestEnv.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(2, list.getCount());
        list.performItemClick(null, 1, 1);
        assertEquals("FTCP:20443", VpnState.selectedHost);
        assertEquals("FTCP:20443", AppContext.getPrefs().getString("server_port", null));
        Intent permission = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(env.app).clearStartedServices();
        shadowOf(activity).receiveResult(permission, Activity.RESULT_OK, null);
        TestEnv.idleUntil(() -> shadowOf(env.app).peekNextStartedService() != null);
        Robolectric.buildService(OpenVpnService.class, shadowOf(env.app).getNextStartedService()).create().startCommand(0, 1);
        try {
            TestEnv.idleUntil(() -> !LaunchDialog.connectedPort.isEmpty());
            assertEquals("FTCP:20443", LaunchDialog.connectedPort);
            assertEquals("Disconnect", ((TextView) activity.findViewById(R.id.buttonConnect)).getText().toString());
        } finally {
            OpenVpnService.stopVpnService();
            TestEnv.idleUntil(() -> ProcessHandle.current().children().noneMatch(ProcessHandle::isAlive));
        }
    }

    @Test
    public void disconnectAsksForARatingFirst() throws Exception {
        MainActivity activity = start(0);
        Robolectric.buildService(OpenVpnService.class).create();
        TestEnv.setStatic(OpenVpnService.class, "connected", true);
        try {
            activity.findViewById(R.id.buttonConnect).performClick();
            assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.layoutTags));
            AppContext.getPrefs().edit().putLong("rating_time", 1).commit();
            activity.findViewById(R.id.buttonConnect).performClick();
            assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.layoutTags));
            assertTrue(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).isShown());
        } finally {
            TestEnv.setStatic(OpenVpnService.class, "connected", false);
        }
    }

    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    private static View cell(View root, String label) {
        View text = TestEnv.find(root, view -> view instanceof TextView && label.equals(((TextView) view).getText().toString()));
        return text == null ? null : (View) text.getParent();
    }

    @Test
    public void appPagerLaunchesInstalledAppsAndListsOthers() throws Exception {
        ComponentName wikipedia = new ComponentName("org.wikipedia", "org.wikipedia.Main");
        shadowOf(env.app.getPackageManager()).addActivityIfNotPresent(wikipedia);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(env.app.getPackageManager()).addIntentFilterForActivity(wikipedia, filter);
        MainActivity activity = start(0);
        assertTrue(VpnUtils.getAppList(activity).get(3) instanceof AddAppEntry);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageViewFrozenMask).getVisibility());
        View root = activity.findViewById(R.id.viewPagerApps);
        TestEnv.idleUntil(() -> cell(root, "Chrome") != null);

        tap(cell(root, "Chrome"));
        assertEquals("market://details?id=com.android.chrome", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(1, VpnState.config.getJSONObject("com.android.chrome").getInt("view"));
        tap(cell(root, AppUtils.getAppLabel(activity, "org.wikipedia")));
        assertEquals("org.wikipedia", shadowOf(activity).getNextStartedActivity().getPackage());
        assertEquals(1, VpnState.config.getJSONObject("org.wikipedia").getInt("launch"));
    }

    @Test
    public void appSelectionIsSavedAndReloaded() throws Exception {
        MainActivity activity = start(0);
        View root = activity.findViewById(R.id.viewPagerApps);
        TestEnv.idleUntil(() -> cell(root, "Add") != null);
        tap(cell(root, "Add"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = (ListView) TestEnv.find(dialog.getWindow().getDecorView(), view -> view instanceof ListView);
        TestEnv.idleUntil(() -> list.getCount() >= 3);
        int youtube = 0;
        while (!"com.google.android.youtube".equals(((ServerInfo) list.getAdapter().getItem(youtube)).packageName)) {
            youtube++;
        }
        list.performItemClick(list.getAdapter().getView(youtube, null, list), youtube, 0);
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertTrue(new File(AppContext.getFilesDirPath(), "apps.json").exists());
        TestEnv.idleUntil(() -> cell(root, "Chrome") != null);
        assertNull(cell(root, "YouTube"));
    }

    @Test
    public void vipExpiryNoticeShowsOnceIn2DaysWithin7DaysOfExpiry() {
        start(System.currentTimeMillis() + 10 * 86400000L);
        assertNull(ShadowDialog.getLatestDialog());
        start(System.currentTimeMillis() + 3 * 86400000L);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.textViewExpire));
        ShadowDialog.reset();
        start(System.currentTimeMillis() + 3 * 86400000L);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void updatePromptShowsForANewerVersionOncePerDay() throws Exception {
        File newVersion = new File(AppContext.getFilesDirPath(), "new_ver.json");
        int versionCode = AppUtils.getVersionCode(env.app);
        AppUtils.writeFileString(newVersion.getPath(), "{\"ver_code\":" + versionCode + "}", "UTF-8");
        start(0);
        assertNull(ShadowDialog.getLatestDialog());
        AppUtils.writeFileString(newVersion.getPath(), new JSONObject().put("ver_code", versionCode + 1).put("ver_name", "2.0")
                .put("text", "Faster").put("store_url", "https://example.com/app").toString(), "UTF-8");
        start(0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.getButton(Dialog.BUTTON_POSITIVE).isShown());
        assertTrue(dialog.getButton(Dialog.BUTTON_NEUTRAL).isShown());
        dialog.dismiss();
        TestEnv.idleUntil(() -> true);
        ShadowDialog.reset();
        start(0);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void noNetworkOffersTheSystemSettings() {
        ConnectivityManager manager = (ConnectivityManager) env.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(null);
        MainActivity activity = start(0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        TestEnv.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse(AppUtils.isNetworkConnected(activity));
    }
}
