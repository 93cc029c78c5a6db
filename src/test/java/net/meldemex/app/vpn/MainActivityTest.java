package net.meldemex.app.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.TextView;

import net.meldemex.app.vpn.server.Server;
import net.meldemex.app.vpn.server.VpnUtils;
import net.meldemex.app.zerovpp.R;
import net.meldemex.lib.net.AppUtils;
import net.meldemex.testing.TestEnv;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TestEnv env = new TestEnv();

    @Test
    public void startShowsServerFromPingedList() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestEnv.runStartedPingService(env.app);
        Server server = VpnUtils.getCurrentServer();
        assertNotNull(server);
        assertEquals(AppUtils.getCountryName(server.country),
                ((TextView) activity.findViewById(R.id.textViewCountry)).getText().toString());
        assertEquals("Connect", ((TextView) activity.findViewById(R.id.buttonConnect)).getText().toString());
    }
}
