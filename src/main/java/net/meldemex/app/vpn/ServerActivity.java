/*
 * Shows VPN servers in a two-page pager, VIP on page 0 and free on page 1, with two checkable tabs
 * kept in step with the current page. Lists are built from shared VpnState data: in the special
 * build, a flat list filtered by the vip flag, otherwise one server per country taken from the
 * country maps. Pull-to-refresh or the refresh menu item starts PingService, and its progress
 * broadcasts drive the spinner and rebuild the visible list. Tapping a usable server stores the
 * choice in VpnState and preferences, then returns RESULT_OK.
 */
package net.meldemex.app.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.meldemex.app.vpn.server.Server;
import net.meldemex.app.vpn.server.VpnState;
import net.meldemex.app.vpn.server.VpnUtils;
import net.meldemex.app.vpn.task.PingService;
import net.meldemex.app.vpn.ui.SwipeRefreshLayoutEx;
import net.meldemex.app.vpn.ui.UiContainer;
import net.meldemex.app.zerovpp.R;
import net.meldemex.lib.net.AppUtils;
import net.meldemex.lib.openvpn.OpenVpnService;

public class ServerActivity extends BaseActivity {
	
	private Handler uiHandler;
	private ViewPager pager;
	private SwipeRefreshLayoutEx swipeRefresh;
	private CheckedTextView vipTab;
	private CheckedTextView freeTab;
	private ServerPagerAdapter pagerAdapter;
	
	/**
	 * Points the swipe layout at the current page's view so it can tell whether the list is
	 * scrolled before allowing pull-to-refresh. This is null if that page has not been
	 * instantiated yet.
	 */
	private Runnable scrollableChildUpdater = new Runnable() {
		@Override
		public void run() {
			View view = pagerAdapter.getPageView(pager.getCurrentItem());
			swipeRefresh.setScrollableChildView(view);
		}
	};
	
	private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
		@Override
		public void onRefresh() {
			refreshServers();
		}
	};
	
	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}
		@Override
		public void onPageSelected(int position) {
			vipTab.setChecked(position == 0);
			freeTab.setChecked(position == 1);
			// Removing any pending run before posting means quick successive page changes produce
			// a single update, 100 ms after the last selection.
			uiHandler.removeCallbacks(scrollableChildUpdater);
			uiHandler.postDelayed(scrollableChildUpdater, 100);
		}
		@Override
		public void onPageScrollStateChanged(int state) {
		}
	};
	
	private View.OnClickListener tabClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (view.getId() == R.id.checkedTextViewVip) {
				pager.setCurrentItem(0, true);
			} else if (view.getId() == R.id.checkedTextViewFree) {
				pager.setCurrentItem(1, true);
			} else if (view.getId() == R.id.textViewGo) {
				// Reached from the Go button on the VIP purchase page, which shares this listener.
				// This screen closes so that returning from the purchase does not land on a stale
				// list.
				startActivity(new Intent(ServerActivity.this, BuyActivity.class));
				finish();
			}
		}
	};
	
	private UiContainer.Marker placeholderCallback = new UiContainer.Marker() {
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_server);
		// set toolbar
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null ) {
			setSupportActionBar(toolbar);
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.setDisplayHomeAsUpEnabled(true);
			}
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
		}
		uiHandler = new Handler();
		pager = (ViewPager) findViewById(R.id.viewPagerServers);
		swipeRefresh = (SwipeRefreshLayoutEx) findViewById(R.id.swipeRefreshLayout);
		swipeRefresh.setOnRefreshListener(refreshListener);
		vipTab = (CheckedTextView) findViewById(R.id.checkedTextViewVip);
		freeTab = (CheckedTextView) findViewById(R.id.checkedTextViewFree);
		vipTab.setOnClickListener(tabClickListener);
		freeTab.setOnClickListener(tabClickListener);
		pagerAdapter = new ServerPagerAdapter();
		pager.addOnPageChangeListener(pageChangeListener);
		pager.setAdapter(pagerAdapter);
		// Paired with the unregister in onDestroy. BaseActivity keeps its own receiver, so two
		// receivers are live for this activity.
		registerReceiver(progressReceiver, new IntentFilter(PingService.getActionName()));
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(progressReceiver);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Runs each time the activity becomes visible, so the page always resets to VIP for VIP
		// users and to free otherwise, whatever page was showing before.
		if (VpnUtils.isVip()) {
			vipTab.setChecked(true);
			freeTab.setChecked(false);
			pager.setCurrentItem(0, true);
		} else {
			vipTab.setChecked(false);
			freeTab.setChecked(true);
			pager.setCurrentItem(1, true);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.servers, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_refresh) {
			refreshServers();
		}
		return super.onOptionsItemSelected(item);
	}
	
	private ListView createServerList(boolean isVipList) {
		ListView listView = new ListView(this);
		listView.setDivider(getResources().getDrawable(R.drawable.listitem_div_color));
		listView.setDividerHeight(1);
		ServerListAdapter adapter = createServerAdapter(isVipList);
		listView.setAdapter(adapter);
		return listView;
	}
	
	/**
	 * In the special build, servers are filtered by their vip flag against the requested page. For
	 * example, hosts with vip flags true, false, true give two rows on the VIP page and one on the
	 * free page. Otherwise the per-country map for that page is passed to the map constructor.
	 */
	private ServerListAdapter createServerAdapter(boolean isVipList) {
		ServerListAdapter adapter;
		if (VpnUtils.isSpecialBuild()) {
			List<Server> servers = new ArrayList<>();
			for (Server server : VpnState.servers) {
				if (server.vip == isVipList) {
					servers.add(server);
				}
			}
			adapter = new ServerListAdapter(servers);
		} else {
			Map<String, List<Server>> serverMap;
			if (isVipList) {
				serverMap = VpnState.vipServersByCountry;
			} else {
				serverMap = VpnState.serversByCountry;
			}
			adapter = new ServerListAdapter(serverMap);
		}
		return adapter;
	}
	
	private void refreshServers() {
		// A ping run starts only when no connection attempt and no earlier run is in progress.
		// Otherwise the spinner that the swipe gesture switched on is cleared, because no
		// broadcast would come to stop it.
		if (!OpenVpnService.isConnecting() && !PingService.isRunning()) {
			startService(new Intent(ServerActivity.this, PingService.class));
			swipeRefresh.setRefreshing(true);
		} else {
			swipeRefresh.setRefreshing(false);
		}
	}
	
	private void refreshListView(View pageView, boolean isVipList) {
		if (pageView instanceof ListView) {
			ListView listView = (ListView) pageView;
			listView.setAdapter(createServerAdapter(isVipList));
			listView.setSelection(0);
		}
	}
	
	private BroadcastReceiver progressReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only two progress values matter here. A value of 1 makes sure the spinner shows,
			// even when the run was started elsewhere. A value of 4 rebuilds the list and stops
			// the spinner. Every other value is ignored.
			int progress = intent.getExtras().getInt("progress");
			// update UI
			switch (progress) {
			case 1:
				if (!swipeRefresh.isRefreshing()) {
					swipeRefresh.setRefreshing(true);
				}
				break;
			case 4:
				// Only the visible page gets a fresh adapter, with page 0 treated as the VIP list.
				// The other page keeps its old rows until it is instantiated again.
				int currentPage = pager.getCurrentItem();
				View pageView = pagerAdapter.getPageView(currentPage);
				refreshListView(pageView, currentPage == 0);
				if (swipeRefresh.isRefreshing()) {
					swipeRefresh.setRefreshing(false);
				}
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Keeps the choice both in VpnState, for this run, and in preferences, for later launches. A
	 * null serverPing stores an empty host.
	 */
	public void selectServer(Server server, Server.ServerPing serverPing) {
		VpnState.selectedCountry = server.country;
		VpnState.premium = server.vip;
		VpnState.selectedHost = serverPing == null ? "" : serverPing.toString();
		SharedPreferences.Editor editor = AppContext.getPrefs().edit();
		editor.putString("server_country", VpnState.selectedCountry);
		editor.putString("server_port", VpnState.selectedHost);
		editor.putBoolean("server_vip", VpnState.premium);
		// apply writes the preferences asynchronously, so finish does not wait for the disk write.
		editor.apply();
		// Only the special build pins an exact server. Otherwise the selection is by country,
		// which is also how bindView marks the selected row.
		if (VpnUtils.isSpecialBuild()) {
			VpnState.selectedServer = server;
		}
		setResult(RESULT_OK);
		finish();
	}
	
	private class ServerListAdapter extends BaseAdapter {
		
		private LayoutInflater inflater;
		private List<Server> servers;
		private DisplayImageOptions displayOptions;
		
		private View.OnClickListener itemClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ServerItemHolder holder = (ServerItemHolder) view.getTag();
				Server server = holder.server;
				// Taps on servers that are not usable do nothing.
				if (server.isUsable()) {
					selectServer(server, null);
				}
			}
		};
		
		/**
		 * The list is used as given: no hiding, no sorting, and no image options are set.
		 */
		ServerListAdapter(List<Server> rawServers) {
			inflater = LayoutInflater.from(ServerActivity.this);
			this.servers = rawServers;
		}
		
		ServerListAdapter(Map<String, List<Server>> serverMap) {
			inflater = LayoutInflater.from(ServerActivity.this);
			this.servers = new ArrayList<Server>();
			displayOptions = new DisplayImageOptions.Builder()
					.showImageOnLoading((Drawable) null)
					.cacheInMemory(true)
					.build();
			// Keeps the first server of each country, skipping hidden ones, then sorts the result.
			// For example, a map with DE holding [a, b] and US holding [c] yields [a, c] before
			// sorting. Each country's list must be non-empty, or get(0) throws.
			if (serverMap != null && serverMap.size() != 0) {
				for (List<Server> aCountryServers : serverMap.values()) {
					// get only the first server
					Server server = aCountryServers.get(0);
					if (VpnUtils.isServerHidden(server)) {
						continue;
					}
					servers.add(server);
				}
				if (VpnUtils.isSpecialBuild()) {
					// special build has its own sort order
					VpnUtils.sortServers(servers);
				} else {
					Collections.sort(servers);
				}
			}
		}

		@Override
		public int getCount() {
			return servers.size();
		}

		@Override
		public Object getItem(int position) {
			return servers.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so item ids cannot tell rows apart.
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// The holder is created once per inflated row and reused when a row is recycled. The
			// click listener reads holder.server, which bindView overwrites, so a recycled row
			// selects the server it currently shows.
			if (view == null) {
				view = inflater.inflate(R.layout.dialog_server_listitem, null);
				view.setOnClickListener(itemClickListener);
				ServerItemHolder holder = new ServerItemHolder();
				holder.flagView = (ImageView) view.findViewById(R.id.imageViewFlag);
				holder.progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
				holder.countryText = (TextView) view.findViewById(R.id.textViewCountry);
				holder.signalView = (ImageView) view.findViewById(R.id.imageViewSignal);
				holder.selectedMark = view.findViewById(R.id.viewChoosed);
				view.setTag(holder);
			}
			Server server = servers.get(position);
			return bindView(view, server);
		}
		
		private View bindView(View view, Server server) {
			ServerItemHolder holder = (ServerItemHolder) view.getTag();
			holder.server = server;
			String country = AppUtils.getCountryName(server.country);
			// The VIP suffix is added only when both the server and the current user are VIP.
			if (server.vip && VpnUtils.isVip()) {
				country += getString(R.string.dialog_server_vip);
			}
			String uri = String.format(Locale.US, "assets://flags/%s.png", server.country.toUpperCase(Locale.US));
			// Cleared first so that a recycled row does not show the previous flag while the new
			// one loads.
			holder.flagView.setImageDrawable(null);
			ImageLoader.getInstance().displayImage(uri, holder.flagView, displayOptions);
			if (VpnUtils.isSpecialBuild()) {
				holder.countryText.setText(server.host);
			} else {
				holder.countryText.setText(country);
			}
			// While a server is being pinged, a progress bar replaces the signal icon. Otherwise
			// its latency is turned into a score that picks the icon's drawable level.
			if (server.getStatus() == Server.ServerStatus.CHECKING) {
				holder.progressBar.setVisibility(View.VISIBLE);
				holder.signalView.setVisibility(View.GONE);
			} else {
				holder.progressBar.setVisibility(View.GONE);
				holder.signalView.setVisibility(View.VISIBLE);
				int signalLevel = Server.latencyToScore((long) server.getLatency());
				holder.signalView.setImageLevel(signalLevel);
			}
			// Rows are matched by country by default. Once a specific server is pinned, the match
			// is by host instead, so only that one row is marked.
			boolean selected = server.country.equals(VpnState.selectedCountry);
			if (VpnState.selectedServer != null) {
				selected = server.host.equals(VpnState.selectedServer.host);
			}
			holder.selectedMark.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
			return view;
		}
		
		private class ServerItemHolder {
			ImageView flagView;
			ProgressBar progressBar;
			TextView countryText;
			ImageView signalView;
			View selectedMark;
			Server server;
		}
		
	}
	
	private class ServerPagerAdapter extends PagerAdapter {
		
		private View[] pageViews;
		
		ServerPagerAdapter() {
			pageViews = new View[2];
		}
		
		/**
		 * Returns the view last built for the position, or null if that page has not been created
		 * yet.
		 */
		View getPageView(int position) {
			if (position >= 0 && position <= pageViews.length) {
				return pageViews[position];
			} else {
				return null;
			}
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Pages are identified by the view itself, because instantiateItem returns the view as
			// the key object.
			return view == object;
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = null;
			if (position == 0) { // VIP
				// Page 0 shows the VIP list to VIP users and in the special build. Everyone else
				// sees a purchase prompt, and its Go button is routed through tabClickListener.
				if (VpnUtils.isVip() || VpnUtils.isSpecialBuild()) {
					view = createServerList(true);
				} else {
					LayoutInflater inflater = LayoutInflater.from(ServerActivity.this);
					view = inflater.inflate(R.layout.layout_vip_buy, null);
					View textViewGo = view.findViewById(R.id.textViewGo);
					textViewGo.setOnClickListener(tabClickListener);
				}
			} else { // free
				view = createServerList(false);
			}
			container.addView(view);
			// Cached so getPageView can reach it for scroll tracking and refresh. destroyItem does
			// not clear the slot, so the last view stays referenced until the page is built again.
			pageViews[position] = view;
			return view;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			if (!(object instanceof View)) {
				return;
			}
			View view = (View) object;
			container.removeView(view);
		}
		
	}
}
