/*
 * Shows a dialog that lists the entries from VpnState.serverInfos, already ticked, followed by
 * launchable installed apps that a background thread adds later. The user ticks or unticks each
 * row. AppListAdapter owns the item list and an icon cache. AppLoaderThread queries the package
 * manager away from the dialog's thread and hands its results back through a Handler, and
 * ItemClickListener flips an item's selected flag. DialogButtonListener takes over both buttons
 * and cancel: OK saves the ticked items, and every closing path ends in dismissDialog, which drops
 * the references the listener holds.
 */
package net.meldemex.app.vpn.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.meldemex.app.vpn.server.ServerInfo;
import net.meldemex.app.vpn.server.VpnState;
import net.meldemex.app.vpn.server.VpnUtils;
import net.meldemex.app.zerovpp.R;
import net.meldemex.lib.net.AppUtils;

public class AppSelectDialog {

    /**
     * Notified after the selection is saved or the stored app file is deleted, just before the
     * dialog is dismissed.
     */
    public interface AppSelectCallback {
        void onApplied();
    }

    /**
     * Call on a thread with a Looper, normally the UI thread, because the loader builds its
     * Handler on the calling thread and the dialog is shown right away.
     */
    public static Dialog createDialog(Context context, AppSelectCallback callback) {
        AppListAdapter appsAdapter = new AppListAdapter(context);

        ListView listView = new ListView(context);
        listView.setAdapter(appsAdapter);
        listView.setOnItemClickListener(new ItemClickListener());

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.dialog_app_title);
        builder.setView(listView);
        builder.setNegativeButton(R.string.dialog_cancel, null);
        builder.setPositiveButton(R.string.dialog_ok, null);

        // show() must come before the getButton calls below, since AlertDialog creates its buttons
        // only when the dialog is created or shown.
        AlertDialog dialog = builder.show();

        // Replace the default button handlers so the dialog only closes through the listener.
        DialogButtonListener listener = new DialogButtonListener(dialog, context, callback, appsAdapter);
        // The button constant is stored as the view tag so the shared onClick can tell the two
        // buttons apart.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTag(DialogInterface.BUTTON_NEGATIVE);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(listener);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTag(DialogInterface.BUTTON_POSITIVE);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(listener);
        // Back-press and outside-touch cancels go through the same listener, so they also clear
        // its references.
        dialog.setOnCancelListener(listener);
        return dialog;
    }


    //////////////////////////////////
    ////////////////////////////////// AppListAdapter
    //////////////////////////////////

    private static class AppListAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private Context context;
        private List<AppItem> items;

        /**
         * Icons are keyed by package name, so each loaded icon is fetched once; a null icon is
         * never stored and is looked up again on the next bind.
         */
        private Map<String, Drawable> iconCache;

        public AppListAdapter(Context context) {
            this.context = context;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.items = new ArrayList<>();
            this.iconCache = new HashMap<>();

            // Saved entries come first and start ticked; apps found by the loader are appended
            // unticked.
            for (ServerInfo info : VpnState.serverInfos) {
                this.items.add(new AppItem(info).setSelected(true));
            }

            // Items arrive in two steps: saved entries at once, and installed apps when addItems
            // runs on the Handler's thread.
            AppLoaderThread loader = new AppLoaderThread(context, this);
            loader.start();
        }

        /**
         * Runs on the thread that built the loader's Handler; notifyDataSetChanged makes the
         * ListView rebind so the appended rows appear.
         */
        public void addItems(List<AppItem> items) {
            this.items.addAll(items);
            notifyDataSetChanged();
        }

        /**
         * Returns the AppItem objects themselves as ServerInfo, in list order, and an empty list
         * when nothing is ticked.
         */
        public List<ServerInfo> getSelectedApps() {
            List<ServerInfo> apps = new ArrayList<ServerInfo>();

            for (AppItem item : items) {
                if (item.selected) {
                    apps.add(item);
                }
            }

            return apps;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so item clicks are resolved by position only.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Row views are inflated once and then recycled; the ViewHolder in the tag saves
            // repeated findViewById calls.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.dialog_app_listitem, null);

                ViewHolder viewHolder = new ViewHolder();
                viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBoxAdded);
                viewHolder.icon = (ImageView) convertView.findViewById(R.id.imageViewAppIcon);
                viewHolder.installed = (TextView) convertView.findViewById(R.id.textViewInstalled);
                viewHolder.name = (TextView) convertView.findViewById(R.id.textViewAppName);
                convertView.setTag(viewHolder);
            }

            AppItem info = items.get(position);

            // Lookup order is the cache, then the installed package's icon, then for a missing
            // package either an asset named by iconUrl or the not-installed placeholder.
            Drawable icon = iconCache.get(info.packageName);

            if (icon == null) {
                PackageManager pm = context.getPackageManager();
                try {
                    icon = pm.getApplicationIcon(info.packageName);
                } catch (PackageManager.NameNotFoundException e) {
                    // Not installed: fall back to a bundled asset icon or a placeholder
                    if (info.iconUrl.startsWith("assets://")) {
                        try {
                            icon = AppUtils.loadAssetDrawable(context, info.iconUrl.substring(9));
                        } catch (IOException e1) {
                            // On failure the icon stays null, so the row shows no image.
                            e1.printStackTrace();
                        }
                    } else {
                        icon = context.getResources().getDrawable(R.drawable.ic_not_install);
                    }

                }
            }

            // containsKey keeps the first stored icon for a package.
            if (icon != null && !iconCache.containsKey(info.packageName)) {
                iconCache.put(info.packageName, icon);
            }

            ViewHolder viewHolder = (ViewHolder) convertView.getTag();
            viewHolder.icon.setImageDrawable(icon);
            viewHolder.name.setText(info.title);
            viewHolder.checkBox.setChecked(info.selected);
            // The label is hidden for pinned items; loaded apps are always pinned, so it shows
            // only on saved entries whose pinned flag is false.
            viewHolder.installed.setVisibility(info.pinned ? View.GONE : View.VISIBLE);
            return convertView;
        }
    }

    //////////////////////////////////
    ////////////////////////////////// ViewHolder
    //////////////////////////////////

    private static class ViewHolder {
        public ImageView icon;
        public TextView name;
        public CheckBox checkBox;
        public TextView installed;
    }

    //////////////////////////////////
    ////////////////////////////////// AppLoaderThread
    //////////////////////////////////

    private static class AppLoaderThread extends Thread {
        private Context context;
        private Handler handler;
        /**
         * Seeded with every saved entry's package and grown with each app that is accepted, so no
         * package is listed twice.
         */
        private Set<String> seenPackages;

        private AppListAdapter adapter;
        private List<AppItem> apps;

        public AppLoaderThread(Context context, AppListAdapter adapter) {
            this.context = context;
            // Created in the constructor, so the Handler is bound to the constructing thread's
            // Looper, not to this worker; the post in run() lands there.
            this.handler = new Handler();
            this.adapter = adapter;
            seenPackages = new HashSet<>();

            for (ServerInfo info : VpnState.serverInfos) {
                seenPackages.add(info.packageName);
            }
        }

        @Override
        public void run() {
            apps = loadInstalledApps();

            handler.post(new Runnable() {
                @Override
                public void run() {
                    // An empty result adds nothing, and the adapter keeps only the saved entries.
                    if (apps != null && apps.size() > 0) {
                        adapter.addItems(apps);
                    }
                }
            });
        }

        /**
         * Builds one unticked, pinned item per package that has a MAIN/LAUNCHER activity, titled
         * with the app label, with empty iconUrl and summary.
         */
        private List<AppItem> loadInstalledApps() {
            List<AppItem> list = new ArrayList<>();
            PackageManager pm = context.getPackageManager();
            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

            List<ResolveInfo> pkgAppsList = pm.queryIntentActivities(mainIntent, 0);

            // An app with several launcher activities comes back once per activity; shouldSkip
            // keeps only the first.
            for (ResolveInfo ri : pkgAppsList) {
                ApplicationInfo app = ri.activityInfo.applicationInfo;

                if(app.enabled && !shouldSkip(app)){
                    AppItem item = new AppItem(false);

                    item.iconUrl = "";
                    item.summary = "";
                    item.title = app.loadLabel(pm).toString();
                    item.packageName = app.packageName;
                    item.pinned = true;
                    list.add(item);
                }
            }
            // Sorted with a ServerInfo.ServerComparator built with a null argument.
            Collections.sort(list, new ServerInfo.ServerComparator(null));

            return list;
        }

        // Skips this app itself and packages that are already listed
        private boolean shouldSkip(ApplicationInfo info) {
            boolean res = true;

            // Records the package as it is accepted, so a later call for it returns true. Example:
            // with saved package A and launcher results A, B, B, only one B is added.
            if (!context.getPackageName().equals(info.packageName) && !seenPackages.contains(info.packageName)) {
                res = false;
                seenPackages.add(info.packageName);
            }

            return res;
        }
    }

    //////////////////////////////////
    ////////////////////////////////// DialogButtonListener
    //////////////////////////////////

    private static class DialogButtonListener implements DialogInterface.OnCancelListener, View.OnClickListener {
        private DialogInterface dialog;
        private Context context;
        private AppSelectCallback callback;
        private AppListAdapter adapter;
        /**
         * Read only in handleCancel; while it is false, Cancel closes at once without asking.
         */
        private boolean hasChanges = false;

        public DialogButtonListener(DialogInterface dialog, Context context, AppSelectCallback callback, AppListAdapter adapter) {
            this.dialog = dialog;
            this.context = context;
            this.callback = callback;
            this.adapter = adapter;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            dismissDialog();
        }

        @Override
        public void onClick(View v) {
            // Only the two buttons set up in createDialog use this listener, each tagged with its
            // Integer constant.
            if (DialogInterface.BUTTON_NEGATIVE == (Integer) v.getTag()) {
                handleCancel();
            } else if (DialogInterface.BUTTON_POSITIVE == (Integer) v.getTag()) {
                handleSave();
            }
        }

        private void handleCancel() {
            // When hasChanges is set, a second AlertDialog asks first, and its OK deletes the
            // stored app file rather than saving.
            if (!hasChanges) {
                dismissDialog();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.dialog_app_title);
                builder.setMessage(R.string.dialog_app_reset_confirm);
                builder.setNegativeButton(R.string.dialog_cancel, null);
                builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (DialogInterface.BUTTON_POSITIVE == which) {
                            resetSettings();
                        }
                    }
                });

                builder.show();
            }
        }

        /**
         * Deletes the saved file instead of saving an empty selection, then notifies the callback
         * and closes.
         */
        private void resetSettings() {
            VpnUtils.deleteAppsFile(context);
            if (callback != null) {
                callback.onApplied();
            }
            dismissDialog();
        }

        private void handleSave() {
            // Saves the whole ticked list, so saved entries the user unticked drop out.
            VpnUtils.saveApps(context, adapter.getSelectedApps());
            if (callback != null) {
                callback.onApplied();
            }
            dismissDialog();
        }

        /**
         * After the first call the dialog field is null, so repeat calls only reassign nulls.
         */
        private void dismissDialog() {
            if (dialog != null) {
                try {
                    // A Throwable from dismiss is printed and ignored so the fields below are
                    // still cleared.
                    dialog.dismiss();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                dialog = null;
            }

            context = null;
            callback = null;
            adapter = null;
        }
    }


    //////////////////////////////////
    ////////////////////////////////// ItemClickListener
    //////////////////////////////////

    private static class ItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The adapter is read from the ListView rather than stored, so this listener needs no
            // fields.
            AppListAdapter adapter = (AppListAdapter) parent.getAdapter();
            AppItem item = (AppItem) adapter.getItem(position);

            // Updates the model and the visible checkbox directly instead of calling
            // notifyDataSetChanged, so only the tapped row changes.
            item.selected = !item.selected;

            CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBoxAdded);
            checkBox.setChecked(item.selected);
        }
    }

    //////////////////////////////////
    ////////////////////////////////// AppItem
    //////////////////////////////////

    private static class AppItem extends ServerInfo {
        public boolean selected = false;

        /**
         * Builds a new object from six fields, so ticking a row sets the flag on the copy rather
         * than on the object in VpnState.serverInfos.
         */
        public AppItem(ServerInfo info) {
            this.iconUrl = info.iconUrl;
            this.title = info.title;
            this.summary = info.summary;
            this.pinned = info.pinned;
            this.packageName = info.packageName;
            this.priority = info.priority;
        }

        /**
         * Used by the loader, which fills in the remaining fields afterwards.
         */
        public AppItem(boolean selected) { this.selected = selected; }

        /**
         * Returns this so it can be chained on the constructor, as the adapter does.
         */
        public AppItem setSelected(boolean selected) {
            this.selected = selected;
            return this;
        }
    }

}
