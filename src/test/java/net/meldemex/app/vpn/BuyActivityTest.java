package net.meldemex.app.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import net.meldemex.app.vpn.server.VpnState;
import net.meldemex.app.zerovpp.R;
import net.meldemex.lib.billing.google.util.IabHelper;
import net.meldemex.lib.billing.google.util.Purchase;
import net.meldemex.lib.billing.google.util.SkuDetails;
import net.meldemex.testing.TestEnv;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BuyActivityTest {
    @Rule
    public TestEnv env = new TestEnv();

    private BuyActivity start(long expiredTimeLocal) {
        VpnState.currentUser = TestEnv.user(expiredTimeLocal);
        BuyActivity activity = Robolectric.buildActivity(BuyActivity.class).setup().get();
        TestEnv.idleUntil(() -> activity.findViewById(R.id.textViewStatus).getVisibility() == View.INVISIBLE);
        return activity;
    }

    private static String text(BuyActivity activity, int row, int child, int index) {
        View view = ((ViewGroup) activity.findViewById(row)).getChildAt(child);
        return ((TextView) (index < 0 ? view : ((ViewGroup) view).getChildAt(index))).getText().toString();
    }

    @Test
    public void unpaidStoreShowsNoPriceAndBuysNothing() {
        BuyActivity activity = start(0);
        assertEquals("", text(activity, R.id.layoutMonth1, 1, 0));
        activity.findViewById(R.id.layoutMonth1).performClick();
        TestEnv.idleUntil(() -> true);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("Buy VIP", ((TextView) activity.findViewById(R.id.textViewVip)).getText().toString());
    }

    private static void addStoreItems() {
        IabHelper.addStoreItem("vip_months_1", new SkuDetails("$4.99", 4990000, "USD"));
        IabHelper.addStoreItem("vip_months_3", new SkuDetails("$11.97", 11970000, "USD"));
        IabHelper.addStoreItem("vip_months_6", new SkuDetails("$20.94", 20940000, "USD"));
        IabHelper.addStoreItem("vip_months_12", new SkuDetails("$35.88", 35880000, "USD"));
    }

    @Test
    public void storeItemsShowPricePerMonthAndDiscount() {
        addStoreItems();
        BuyActivity activity = start(0);
        assertEquals("$11.97", text(activity, R.id.layoutMonth3, 1, 0));
        assertEquals("(-21%)", text(activity, R.id.layoutMonth3, 1, 1));
        assertEquals("3.99 a month", text(activity, R.id.layoutMonth3, 2, -1));
        assertEquals("(-0%)", text(activity, R.id.layoutMonth1, 1, 1));
    }

    @Test
    public void ownedPurchaseIsRefusedByTheServer() throws Exception {
        Files.writeString(new File(env.dataDir, "users.json").toPath(),
                "{\"1\":{\"dev_id\":\"d\",\"device_id\":1,\"login_name\":\"user1\",\"login_pwd\":\"pw\"}}");
        AppContext.getPrefs().edit().putString("vip_account", "user@example.com").commit();
        addStoreItems();
        IabHelper.addOwnedPurchase(new Purchase("{\"orderId\":\"GPA.1\",\"productId\":\"vip_months_1\"}"));
        start(0);
        TestEnv.idleUntil(() -> new IabHelper(env.app, null).queryInventory(false, null).getAllPurchases().isEmpty());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void expiryTextCountsDaysHoursOrMinutes() {
        long now = System.currentTimeMillis();
        assertEquals("VIP: 3 days left", ((TextView) start(now + 3 * 86400000L).findViewById(R.id.textViewVip)).getText().toString());
        assertEquals("VIP: 5 hours left", ((TextView) start(now + 5 * 3600000L).findViewById(R.id.textViewVip)).getText().toString());
        assertEquals("VIP: 42 minutes left", ((TextView) start(now + 42 * 60000L + 30000).findViewById(R.id.textViewVip)).getText().toString());
    }
}
