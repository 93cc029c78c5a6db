/*
 * Refreshes the load figures of the cached server groups and re-sorts each group, at most once per
 * five minutes counted from the saved last_get_servers_time. run() fetches a fresh list through
 * PingService.fetchServers(false). If that list is non-null, it updates the VIP groups and then
 * the regular groups by matching hosts.
 */
package net.meldemex.app.vpn.task;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.meldemex.app.vpn.AppContext;
import net.meldemex.app.vpn.server.Server;
import net.meldemex.app.vpn.server.VpnState;

public class ServerSortTask extends Thread {

    @Override
    public synchronized void start() {
        long lastGetTime = AppContext.getPrefs().getLong("last_get_servers_time", 0);
        // 300000 ms is five minutes; with no saved time the default of 0 makes the check pass.
        if (System.currentTimeMillis() - lastGetTime > 300000) {
            //距上次获取服务器列表超过5分钟才执行
            super.start();
        }
    }

    @Override
    public void run() {
        List<Server> servers = PingService.fetchServers(false);
        if (servers != null) {
            sortGroups(VpnState.vipServersByCountry.values(), servers);
            sortGroups(VpnState.serversByCountry.values(), servers);
        }
    }

    private void sortGroups(Collection<List<Server>> groups, List<Server> list) {
        for (List<Server> group : groups) {
            for (Server info : group) {
                boolean found = false;
                for (Server server : list) {
                    if (info.host.equals(server.host)) {
                        info.loadPercent = server.loadPercent;
                        found = true;
                        break;
                    }
                }
                // Servers missing from the fresh list get a load of 99 rather than keeping a stale
                // value; Collections.sort then reorders the group in place by Server's own
                // ordering.
                if (!found) {
                    info.loadPercent = 99;
                }
            }
            Collections.sort(group);
        }
    }
}
