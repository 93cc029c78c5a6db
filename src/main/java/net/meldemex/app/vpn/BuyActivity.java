/*
 * Shows VIP subscription plans, buys them through Google Play in-app billing and passes owned
 * purchases to PurchaseTask for crediting. onStart begins billing setup; the setup callback
 * queries SKU details on a worker thread, applyInventory fills the four price rows on the main
 * thread, then a second worker reads owned purchases and handlePurchases sends them with a stored
 * account. A successful reply updates the shared VpnState.currentUser, consumes the reported
 * orders and may show a welcome dialog. Purchases made here return through onActivityResult to
 * IabHelper and rejoin the same handlePurchases path, and worker threads reach views only by
 * posting to handler.
 */
package net.meldemex.app.vpn;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.CheckedTextView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.meldemex.app.vpn.ads.AdManager;
import net.meldemex.app.vpn.server.VpnState;
import net.meldemex.app.vpn.server.VpnUtils;
import net.meldemex.app.vpn.task.PurchaseTask;
import net.meldemex.app.vpn.ui.VipExpireDialog;
import net.meldemex.app.zerovpp.R;
import net.meldemex.lib.analytics.Analytics;
import net.meldemex.lib.billing.google.util.IabHelper;
import net.meldemex.lib.billing.google.util.IabResult;
import net.meldemex.lib.billing.google.util.Inventory;
import net.meldemex.lib.billing.google.util.Purchase;
import net.meldemex.lib.billing.google.util.SkuDetails;
import net.meldemex.lib.net.AppUtils;
import net.meldemex.lib.openvpn.OpenVpnService;

import org.json.JSONArray;
import org.json.JSONObject;

public class BuyActivity extends BaseActivity {

	/**
	 * Product ids used both to query details and to launch purchases; getSkuList and
	 * applyInventory expect exactly these four.
	 */
	private static String skuMonth1 = "vip_months_1";
	private static String skuMonth3 = "vip_months_3";
	private static String skuMonth6 = "vip_months_6";
	private static String skuMonth12 = "vip_months_12";

	private CheckedTextView vipTextView;
	private CheckedTextView statusTextView;
	private View buyLayout;
	private ViewGroup layoutMonth1;
	private ViewGroup layoutMonth3;
	private ViewGroup layoutMonth6;
	private ViewGroup layoutMonth12;

	private Handler handler;
	/**
	 * Account picked in the chooser dialog; it starts as the first account and changes with each
	 * selection until OK stores it.
	 */
	private String selectedAccount;
	/**
	 * Rebuilt on every applyInventory call, keyed by product id.
	 */
	private Map<String, PriceInfo> priceInfos;

	private IabHelper billingHelper;
	private PurchaseListener purchaseListener;
	/**
	 * Set once startSetup has been called, so a pending setup is not started twice; cleared by
	 * disposeBilling and hideStatus.
	 */
	private boolean billingReady;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_buy);

		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
		}

		handler = new Handler();
		vipTextView = (CheckedTextView) findViewById(R.id.textViewVip);
		statusTextView = (CheckedTextView) findViewById(R.id.textViewStatus);
		buyLayout = findViewById(R.id.layoutBuy);
		layoutMonth1 = (ViewGroup) findViewById(R.id.layoutMonth1);
		layoutMonth3 = (ViewGroup) findViewById(R.id.layoutMonth3);
		layoutMonth6 = (ViewGroup) findViewById(R.id.layoutMonth6);
		layoutMonth12 = (ViewGroup) findViewById(R.id.layoutMonth12);
		vipTextView.setOnClickListener(clickListener);
		layoutMonth1.setOnClickListener(clickListener);
		layoutMonth3.setOnClickListener(clickListener);
		layoutMonth6.setOnClickListener(clickListener);
		layoutMonth12.setOnClickListener(clickListener);

		// Plan rows stay hidden until applyInventory has prices to show.
		buyLayout.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Without a current user there is nothing to credit or show, so the screen closes before
		// any billing work starts.
		if (VpnState.currentUser == null) {
			finish();
			return;
		}
		// Runs on every start, but setupBilling skips itself while a helper is set up or a setup
		// is pending.
		setupBilling();
		// Shows the expiry held locally now; applyDevInfo refreshes it after a server reply.
		updateExpiryText(VpnState.currentUser.expiredTimeLocal);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The helper gets the purchase-flow result only once set up; if it does not claim the
		// result, or is not ready, the base class handles it.
		if (!isBillingReady()
				|| !billingHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		disposeBilling();
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.textViewVip:
				VipExpireDialog.showVipExpireDialog(BuyActivity.this, false);
				break;
			case R.id.layoutMonth1:
				launchPurchase(skuMonth1);
				break;
			case R.id.layoutMonth3:
				launchPurchase(skuMonth3);
				break;
			case R.id.layoutMonth6:
				launchPurchase(skuMonth6);
				break;
			case R.id.layoutMonth12:
				launchPurchase(skuMonth12);
				break;
			}
		}
	};

	/**
	 * Releases the helper and clears both ready checks, so a later setupBilling builds a new one;
	 * dispose errors are only logged.
	 */
	private void disposeBilling() {
		if (billingHelper != null) {
			try {
				billingHelper.dispose();
			} catch (Throwable e) {
				e.printStackTrace();
			}
			billingHelper = null;
		}
		billingReady = false;
	}

	private void showStatusText(int msgId) {
		statusTextView.setChecked(false);
		statusTextView.setText(msgId);
	}

	private void hideStatus() {
		billingReady = false;
		statusTextView.setVisibility(View.INVISIBLE);
	}

	/**
	 * Disposes billing first so the retry button can run a full new setup, then marks the status
	 * as an error.
	 */
	private void showErrorDialog(int msgId) {
		if (isFinishing())
			return;

		disposeBilling();

		statusTextView.setChecked(true);
		statusTextView.setText(msgId);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dialog_vip_feature_title);
		builder.setNegativeButton(R.string.dialog_cancel, null);
		// With the VPN connected a plain retry is offered; otherwise the positive button returns
		// RESULT_OK and closes the screen.
		if (OpenVpnService.isConnected()) {
			builder.setMessage(R.string.error_no_bill_service2);
			builder.setPositiveButton(R.string.dialog_retry,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							setupBilling();
						}
					});
		} else {
			builder.setMessage(R.string.error_no_bill_service1);
			builder.setPositiveButton(R.string.dialog_connect,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							setResult(RESULT_OK);
							finish();
						}
					});
		}
		builder.show();
	}

	private void setupBilling() {
		// Both checks matter: isBillingReady covers a finished setup, billingReady covers one
		// started but not yet reported.
		if (!isBillingReady() && !billingReady) {
			try {
				billingHelper = new IabHelper(this,
						AppUtils.getMetaData(this, "IAB_APPKEY"));
				purchaseListener = new PurchaseListener();
				billingHelper.startSetup(purchaseListener);
				billingReady = true;
				showStatusText(R.string.vip_iab_setup);
			} catch (Throwable e) {
				Log.w("ZeroVPN", "IAB exception:" + e.getMessage());
				showErrorDialog(R.string.vip_iab_setup_failed);
			}
		}
	}

	private boolean isBillingReady() {
		return billingHelper != null && billingHelper.isSetupDone();
	}

	private List<String> getSkuList() {
		String[] items = new String[] { skuMonth1, skuMonth3, skuMonth6,
				skuMonth12 };
		return new ArrayList<String>(Arrays.asList(items));
	}

	/**
	 * Called from the setup callback; queryInventory blocks, so it runs on SkuDetailsThread and
	 * the result comes back through handler.
	 */
	private void queryPurchases() {
		if (isBillingReady()) {
			showStatusText(R.string.vip_iab_query);
			new SkuDetailsThread().start();
		} else {
			showErrorDialog(R.string.vip_iab_setup_failed);
		}
	}

	private void applyInventory(Inventory inv) {
		// A null inventory means the worker's query failed or threw.
		if (inv == null) {
			showErrorDialog(R.string.vip_iab_query_failed);
			return;
		}
		if (!buyLayout.isShown()) {
			buyLayout.setVisibility(View.VISIBLE);
			buyLayout.startAnimation(AnimationUtils.loadAnimation(this,
					R.anim.fade_in));
		}
		SkuDetails sku = null;
		priceInfos = new HashMap<String, PriceInfo>();
		// If a product is absent, getSkuDetails yields null and the catch stops here, leaving
		// later entries out of priceInfos.
		try {
			sku = inv.getSkuDetails(skuMonth1);
			// The one-month price is the base every plan's discount is measured against.
			long oneMonthPricePerS = sku.getPriceAmountMicros();
			priceInfos.put(skuMonth1, new PriceInfo(sku.getPrice(), sku.getPriceAmountMicros(), 1,
					oneMonthPricePerS));
			sku = inv.getSkuDetails(skuMonth3);
			priceInfos.put(skuMonth3, new PriceInfo(sku.getPrice(), sku.getPriceAmountMicros(), 3,
					oneMonthPricePerS));
			sku = inv.getSkuDetails(skuMonth6);
			priceInfos.put(skuMonth6, new PriceInfo(sku.getPrice(), sku.getPriceAmountMicros(), 6,
					oneMonthPricePerS));
			sku = inv.getSkuDetails(skuMonth12);
			priceInfos.put(skuMonth12, new PriceInfo(sku.getPrice(), sku.getPriceAmountMicros(), 12,
					oneMonthPricePerS));
		} catch (Throwable e) {
			e.printStackTrace();
		}

		// When the store currency differs from the local one, prices come from the online config
		try {
			Currency currency = Currency.getInstance(Locale.getDefault());
			// Compares the device locale's currency with that of the last SKU read; if sku is
			// still null this throws and the catch keeps the store prices.
			if (!currency.getCurrencyCode().equalsIgnoreCase(sku.getPriceCurrencyCode())) {
				String content = Analytics.getOnlineConfigParam("iab_items");
				JSONObject itemsConfig = new JSONObject(content);
				JSONObject itemObject = null;
				// Takes the entry for the device's country code, falling back to "all"; each
				// product needs a "price" display string and an "mprice" passed where PriceInfo
				// expects micros.
				if (itemsConfig.has(VpnUtils.getCountryCode(this)))
					itemObject = itemsConfig.getJSONObject(VpnUtils
							.getCountryCode(this));
				else
					itemObject = itemsConfig.getJSONObject("all");
				JSONObject skuObject = itemObject.getJSONObject(skuMonth1);
				long oneMonthPricePerS = skuObject.getLong("mprice");
				priceInfos.put(
						skuMonth1,
						new PriceInfo(skuObject.getString("price"),
								skuObject.getLong("mprice"), 1,
								oneMonthPricePerS));
				skuObject = itemObject.getJSONObject(skuMonth3);
				priceInfos.put(
						skuMonth3,
						new PriceInfo(skuObject.getString("price"),
								skuObject.getLong("mprice"), 3,
								oneMonthPricePerS));
				skuObject = itemObject.getJSONObject(skuMonth6);
				priceInfos.put(
						skuMonth6,
						new PriceInfo(skuObject.getString("price"),
								skuObject.getLong("mprice"), 6,
								oneMonthPricePerS));
				skuObject = itemObject.getJSONObject(skuMonth12);
				priceInfos.put(
						skuMonth12,
						new PriceInfo(skuObject.getString("price"),
								skuObject.getLong("mprice"), 12,
								oneMonthPricePerS));
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}

		// If any product lacks an entry, bindPriceRow throws on the null PriceInfo, the status is
		// hidden and owned purchases are not queried.
		try {
			bindPriceRow(layoutMonth1, priceInfos.get(skuMonth1));
			bindPriceRow(layoutMonth3, priceInfos.get(skuMonth3));
			bindPriceRow(layoutMonth6, priceInfos.get(skuMonth6));
			bindPriceRow(layoutMonth12, priceInfos.get(skuMonth12));

			// Owned purchases are read only after prices are bound, on a second worker thread.
			new InventoryThread().start();
		} catch (Throwable e) {
			hideStatus();
			e.printStackTrace();
		}
	}

	/**
	 * Relies on the row layout: child 1 is a group holding the price and discount texts, child 2
	 * is the per-month text.
	 */
	private void bindPriceRow(ViewGroup container, PriceInfo priceInfo) {
		((TextView) ((ViewGroup) container.getChildAt(1)).getChildAt(0))
				.setText(priceInfo.price);
		((TextView) ((ViewGroup) container.getChildAt(1)).getChildAt(1))
				.setText(priceInfo.discountText);
		((TextView) container.getChildAt(2)).setText(priceInfo.perMonthText);
	}

	private void showWelcomeDialog() {
		if (isFinishing())
			return;

		// The welcome dialog appears only while the user still has unexpired time.
		if (VpnState.currentUser == null)
			return;
		if (System.currentTimeMillis() > VpnState.currentUser.expiredTimeLocal)
			return;

		String time = DateFormat.getInstance().format(
				new Date(VpnState.currentUser.expiredTimeLocal));
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.dialog_vip_welcome, null);
		((TextView) view.findViewById(R.id.textViewExpire)).setText(time);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.vip_complete_title);
		builder.setView(view);
		builder.setNeutralButton(R.string.dialog_ok, null);
		builder.show();
	}

	private void handlePurchases(List<Purchase> purchases) {
		if (purchases == null || purchases.size() == 0) {
			hideStatus();
			return;
		}
		// Purchases are credited against the stored account; with none stored, the chooser runs
		// first and re-enters here after OK.
		String account = AppContext.getPrefs().getString("vip_account", null);
		if (account == null) {
			chooseAccountAndPurchase(purchases);
			return;
		}
		showStatusText(R.string.vip_iab_processing);
		PurchaseTask purchaseTask = new PurchaseTask(purchases, account,
				new PurchaseTask.PurchaseCallback() {
					@Override
					public void onSuccess(List<Purchase> purchases,
							JSONObject response) {
						hideStatus();
						// Applies the server's user state before consuming, so the expiry text
						// reflects the new time.
						applyDevInfo(response.optJSONObject("dev"));
						// Orders the server reports as valid, already handled or invalid are all
						// consumed so the store stops returning them as owned.
						consumeOrders(purchases,
								response.optJSONArray("valid_orders"));
						consumeOrders(purchases,
								response.optJSONArray("handled_orders"));
						consumeOrders(purchases,
								response.optJSONArray("invalid_orders"));
						JSONArray validOrders = response
								.optJSONArray("valid_orders");
						// Only a reply listing at least one valid order counts as a new purchase
						// worth welcoming.
						if (validOrders != null && validOrders.length() > 0) {
							showWelcomeDialog();
						}
					}

					@Override
					public void onError(String errorMessage) {
						showErrorDialog(R.string.vip_iab_processing_failed);
					}
				});
		purchaseTask.start();
	}

	/**
	 * Consumes each purchase whose order id is listed; unmatched ids are skipped, and nothing
	 * happens once the helper is disposed or not set up.
	 */
	private void consumeOrders(List<Purchase> purchases, JSONArray orders) {
		if (orders == null)
			return;
		if (!isBillingReady())
			return;
		for (int i = 0; i < orders.length(); i++) {
			try {
				String orderId = orders.getString(i);
				for (Purchase purchase : purchases)
					if (orderId.equals(purchase.getOrderId())) {
						billingHelper.consumeAsync(purchase, purchaseListener);
					}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns null if account lookup throws and an empty array if there are no Google accounts;
	 * the chooser returns silently in both cases.
	 */
	private String[] getGoogleAccounts() {
		String[] accountNames = null;
		try {
			AccountManager accountManager = (AccountManager) getSystemService(ACCOUNT_SERVICE);
			Account[] accounts = accountManager
					.getAccountsByType("com.google");
			accountNames = new String[accounts.length];
			for (int i = 0; i < accounts.length; i++)
				accountNames[i] = accounts[i].name;
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return accountNames;
	}

	private void showPermissionDialog(final List<Purchase> purchases) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogZeroStyle);
		builder.setTitle(R.string.dialog_permission_request_title);
		builder.setMessage(R.string.dialog_permission_request_message);
		builder.setPositiveButton(R.string.dialog_agree,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Agreeing stores the consent and sets AppUtils.debug, which lets
						// chooseAccountAndPurchase skip this dialog on re-entry; disagreeing
						// closes the screen.
						AppContext
								.getPrefs()
								.edit()
								.putBoolean("allow_get_dev_info", true)
								.apply();
						AppUtils.debug = true;
						chooseAccountAndPurchase(purchases);
					}
				});
		builder.setNegativeButton(R.string.dialog_disagree,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
		builder.show();
	}

	private void chooseAccountAndPurchase(final List<Purchase> purchases) {
		if (isFinishing() || purchases == null || purchases.size() == 0)
			return;
		// The permission dialog comes before any account access until consent has set
		// AppUtils.debug.
		if (!AppUtils.debug) {
			showPermissionDialog(purchases);
			return;
		}
		final String[] accountNames = getGoogleAccounts();
		if (accountNames == null || accountNames.length == 0)
			return;
		selectedAccount = accountNames[0];
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.vip_choose_account);
		builder.setNeutralButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Nothing is stored or sent unless an account name is selected.
				if (!TextUtils.isEmpty(selectedAccount)) {
					AppContext.getPrefs().edit()
							.putString("vip_account", selectedAccount).apply();
					handlePurchases(purchases);
				}
			}
		});
		builder.setSingleChoiceItems(accountNames, 0, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					selectedAccount = accountNames[which];
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		});
		builder.show();
	}

	/**
	 * Missing keys throw part-way through, so fields assigned before the failing key keep their
	 * new values.
	 */
	private void applyDevInfo(JSONObject devInfo) {
		if (devInfo == null)
			return;
		try {
			VpnState.currentUser.remainBytes = devInfo.getLong("remain_bytes");
			VpnState.currentUser.remainSeconds = devInfo
					.getLong("remain_seconds");
			VpnState.currentUser.expiredTimeLocal = VpnUtils
					.toExpiryMillis(devInfo.getLong("expired_time"));
			updateExpiryText(VpnState.currentUser.expiredTimeLocal);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private void updateExpiryText(long expiredTime) {
		// A negative expiry is shown as a checked state with the subscription text.
		if (expiredTime < 0) {
			vipTextView.setChecked(true);
			vipTextView.setText(R.string.vip_remaining_sub);
		} else {
			long remainTime = (expiredTime - System.currentTimeMillis());
			if (remainTime <= 0) {
				vipTextView.setChecked(false);
				vipTextView.setText(R.string.vip_remaining_buy);
			} else {
				vipTextView.setChecked(true);
				// Adds one hour before dividing, so 23.5 h (84,600,000 ms) becomes 88,200,000 and
				// shows 1 day; hours likewise add one minute, so 59.5 min shows 1 hour, while
				// minutes are simply floored.
				if (remainTime + 3600000L >= 86400000L)
					vipTextView.setText(getString(R.string.vip_remaining_days,
							(remainTime + 3600000L) / 86400000L));
				else if (remainTime + 60000L >= 3600000L)
					vipTextView.setText(getString(
							R.string.vip_remaining_hours, (remainTime + 60000L)
									/ 3600000L));
				else
					vipTextView.setText(getString(
							R.string.vip_remaining_minutes, remainTime
									/ 60000L));
			}
		}
	}

	private void launchPurchase(String sku) {
		// Clicks before setup finishes do nothing; the flow's result arrives through
		// onActivityResult and then onPurchaseFinished.
		if (isBillingReady()) {
			AdManager.backdateLastAdTime();
			try {
				billingHelper.launchPurchaseFlow(this, sku,
						1902,
						purchaseListener);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	private class PriceInfo {

		public String price;
		public String discountText;
		public String perMonthText;

		// Discount is relative to the one-month price
		public PriceInfo(String price, long priceMicros, int months,
						 long oneMonthPricePerS) {
			// Example: 3 months at 12,000,000 micros with a 5,000,000 one-month base gives
			// 4,000,000 per month, ratio 80 and "(-20%)"; the one-month plan always shows "(-0%)".
			// A zero base throws ArithmeticException.
			long pricePerM = priceMicros / months;
			long th = pricePerM * 100 / oneMonthPricePerS;
			this.price = price;
			// Micros are divided by one million to get the per-month amount in currency units.
			perMonthText = getString(R.string.vip_per_month, Double.valueOf(priceMicros / 1E06 / months));
			discountText = "(-" + String.valueOf(100L - th) + "%)";
		}
	}

	private class SkuDetailsThread extends Thread {

		/**
		 * Stays null when the query throws, which applyInventory reports as a failed query.
		 */
		private Inventory inventory = null;

		public void run() {
			try {
				inventory = billingHelper.queryInventory(true, getSkuList());
			} catch (Throwable e) {
				Log.w("ZeroVPN", "IAB exception:" + e.getMessage());
			}
			handler.post(new Runnable() {
				@Override
				public void run() {
					applyInventory(inventory);
				}
			});
		}
	}

	private class InventoryThread extends Thread {

		private Inventory inventory = null;

		public void run() {
			try {
				inventory = billingHelper.queryInventory(false, null);
			} catch (Throwable e) {
				Log.w("ZeroVPN", "IAB exception:" + e.getMessage());
			}
			// When the query fails nothing is posted, so the status text is left as it was.
			if (inventory != null) {
				final List<Purchase> purchases = inventory.getAllPurchases();
				handler.post(new Runnable() {
					@Override
					public void run() {
						handlePurchases(purchases);
					}
				});
			}
		}
	}

	private class PurchaseListener implements
			IabHelper.OnSetupFinishedListener,
			IabHelper.OnConsumeFinishedListener,
			IabHelper.OnPurchaseFinishedListener {

		@Override
		public void onSetupFinished(IabResult result) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					queryPurchases();
				}
			});
		}

		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			handler.post(new Runnable() {
				@Override
				public void run() {
				}
			});
		}

		@Override
		public void onPurchaseFinished(IabResult result, Purchase purchase) {
			// Failed or empty results are ignored; a successful single purchase is wrapped in a
			// list and sent through the same crediting path.
			if (!result.isSuccess())
				return;
			if (purchase == null)
				return;
			final List<Purchase> purchases = new ArrayList<Purchase>();
			purchases.add(purchase);
			handler.post(new Runnable() {
				@Override
				public void run() {
					handlePurchases(purchases);
				}
			});
		}
	}
}
