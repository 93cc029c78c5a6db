/*
 * Robolectric tests of the server picker: the first seeds the static VpnState maps with free and
 * VIP servers, opens the activity, clicks a row on the free page and checks the stored preferences
 * and the activity result. The second checks that the refresh menu item starts PingService.
 */
package net.meldemex.app.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;

import net.meldemex.app.vpn.server.Server;
import net.meldemex.app.vpn.server.VpnState;
import net.meldemex.app.vpn.task.PingService;
import net.meldemex.app.zerovpp.R;
import net.meldemex.testing.TestEnv;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerActivityTest {
    @Rule
    public TestEnv env = new TestEnv();

    @Test
    public void freeUserPicksACountryFromTheFreePage() {
        // Two free countries and one VIP country are seeded, so the free page should list exactly
        // two rows.
        VpnState.currentUser = TestEnv.user(0);
        VpnState.serversByCountry.put("US", new ArrayList<>(Arrays.asList(TestEnv.server("US", "127.0.0.11", 0, 50))));
        VpnState.serversByCountry.put("DE", new ArrayList<>(Arrays.asList(TestEnv.server("DE", "127.0.0.21", 0, 50))));
        VpnState.vipServersByCountry.put("US", new ArrayList<>(Arrays.asList(TestEnv.server("US", "127.0.0.12", 0, 50))));
        ServerActivity activity = Robolectric.buildActivity(ServerActivity.class).setup().get();
        // The pager fills its pages later, so the test waits until both child pages exist before
        // inspecting them.
        TestEnv.idleUntil(() -> ((ViewPager) activity.findViewById(R.id.viewPagerServers)).getChildCount() == 2);
        ViewPager pager = activity.findViewById(R.id.viewPagerServers);
        assertEquals(1, pager.getCurrentItem());
        assertNotNull(activity.findViewById(R.id.textViewGo));
        // The child order is not assumed, so whichever child is a ListView is taken as the free
        // list.
        ListView freeList = (ListView) (pager.getChildAt(0) instanceof ListView ? pager.getChildAt(0) : pager.getChildAt(1));
        assertEquals(2, freeList.getAdapter().getCount());

        Server picked = (Server) freeList.getAdapter().getItem(1);
        // The row view is built and clicked through the adapter, which fires its click handler
        // without laying out the list.
        freeList.getAdapter().getView(1, null, freeList).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        SharedPreferences prefs = AppContext.getPrefs();
        // The non-matching defaults of null and true make a missing key fail, so the pick must
        // store an empty port and a false VIP flag.
        assertEquals(picked.country, prefs.getString("server_country", null));
        assertEquals("", prefs.getString("server_port", null));
        assertFalse(prefs.getBoolean("server_vip", true));
    }

    @Test
    public void refreshStartsThePing() {
        VpnState.currentUser = TestEnv.user(0);
        ServerActivity activity = Robolectric.buildActivity(ServerActivity.class).setup().get();
        // Robolectric only records started services, so the check reads the next started intent.
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        assertEquals(PingService.class.getName(), shadowOf(env.app).getNextStartedService().getComponent().getClassName());
    }
}
