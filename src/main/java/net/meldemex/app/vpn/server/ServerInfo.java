/*
 * Describes an entry in a list (title, icon, package name, summary) and sorts such entries.
 * ServerComparator orders pinned entries first, then by a per-package priority looked up in a JSON
 * object, then by the entry's own priority field, and finally by title.
 */
package net.meldemex.app.vpn.server;

import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerInfo {
    public String title;
    public String iconUrl;
    public String packageName;
    public String summary;
    public boolean pinned;
    public int priority;

    public static class ServerComparator implements Comparator {
        private JSONObject priorities;

        public ServerComparator(JSONObject priorities){
            this.priorities = priorities;
        }

        /**
         * Higher values sort earlier: an entry with JSON priority 5 precedes one with 2 even if
         * its own priority field is lower. Titles break a full tie alphabetically.
         */
        public int compareEntries(ServerInfo lhs, ServerInfo rhs) {
            if(lhs.pinned && !rhs.pinned){
                return -1;
            }else if(rhs.pinned && !lhs.pinned){
                return 1;
            }else{
                int priorityL = getPriority(lhs.packageName);
                int priorityR = getPriority(rhs.packageName);
                if(priorityL > priorityR){
                    return -1;
                }else if(priorityL < priorityR){
                    return 1;
                }else if(lhs.priority > rhs.priority){
                    return -1;
                }else if(lhs.priority < rhs.priority){
                    return 1;
                }else{
                    return lhs.title.compareTo(rhs.title);
                }
            }
        }

        private int getPriority(String name){
            int priority = 0;
            // A missing key, a JSON null, a null priorities object or a non-integer value all
            // yield priority 0.
            if(priorities != null && !priorities.isNull(name)){
                try {
                    priority = priorities.getInt(name);
                } catch (JSONException ex){
                    ex.printStackTrace();
                }
            }
            return priority;
        }

        @Override
        public int compare(Object o, Object o2) {
            return compareEntries((ServerInfo)o, (ServerInfo)o2);
        }
    }
}
