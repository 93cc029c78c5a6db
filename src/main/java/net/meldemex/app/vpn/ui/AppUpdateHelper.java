/*
 * Offers an app update when a locally cached JSON descriptor (new_ver.json in the files directory)
 * names a higher version code than the installed one. promptUpdateIfNeeded checks three things:
 * that version, that no download of the same version is still in progress, and that at least a day
 * has passed since the dialog was last dismissed. createUpdateDialog then builds the prompt, and
 * its buttons lead to installOrOpenStore or startDownload. All of these share the "new_ver"
 * preferences: startDownload writes download_id and download_ver, and dismissal writes
 * display_time. getDownloadedFilePath turns a finished, non-empty download of the expected version
 * into an installable file path.
 */
package net.meldemex.app.vpn.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import net.meldemex.app.vpn.AppContext;
import net.meldemex.app.zerovpp.R;
import net.meldemex.lib.analytics.Analytics;
import net.meldemex.lib.net.AppUtils;

import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class AppUpdateHelper {
	/**
	 * Returns true only when a dialog was actually shown. A missing or empty descriptor, or a
	 * ver_code not above the installed version code, returns false without reading or writing any
	 * preferences.
	 */
	public static boolean promptUpdateIfNeeded(final Context context) {
        JSONObject json = AppUtils.readJsonFile(AppContext.getFilesDirPath() + File.separator + "new_ver.json");
        if (json != null && json.length() != 0 && AppUtils.getVersionCode(context) < json.optInt("ver_code")) {
            SharedPreferences prefs = context.getSharedPreferences("new_ver", Context.MODE_PRIVATE);
            long downloadId = prefs.getLong("download_id", 0);
            int downloadVer = prefs.getInt("download_ver", 0);

            // The prompt is held back only while a download recorded for this same version is
            // paused, pending or running. A zero id, a download of another version, or a finished,
            // failed or vanished download lets it through.
            if (downloadId <= 0 || downloadVer != json.optInt("ver_code")
                || !isDownloadInProgress(getDownloadStatus(context, downloadId))) {

                long displayTime = prefs.getLong("display_time", 0);
                // 3600 * 1000 * 24 is 86,400,000 ms, one day, which still fits in an int. If the
                // dialog was dismissed 20 hours ago the difference is about 72,000,000 and nothing
                // is shown; a display_time of 0 always passes.
                if (System.currentTimeMillis() - displayTime >= 3600 * 1000 * 24) {
                    return createUpdateDialog(context, json) != null;
                }
            }
        }

        return false;
    }

    private static Dialog createUpdateDialog(final Context context, final JSONObject json) {
        Dialog dialog;

        // One listener serves every button: positive installs a finished download or opens the
        // store, and negative starts a download. The neutral "later" button has no case, so
        // clicking it only closes the dialog.
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        try {
                            installOrOpenStore(context, json);
                        } catch (Throwable ex) {
                            ex.printStackTrace();
                        }
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE: {
                        try {
                            startDownload(context, json);
                        } catch (Throwable ex) {
                            ex.printStackTrace();
                        }
                        break;
                    }
                }
            }
        };

        // Records when the dialog went away, whatever caused it, and this starts the one-day wait
        // checked in promptUpdateIfNeeded. commit() writes synchronously.
        DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                SharedPreferences prefs = context.getSharedPreferences("new_ver", Context.MODE_PRIVATE);

                SharedPreferences.Editor ed = prefs.edit();
                ed.putLong("display_time", System.currentTimeMillis());
                ed.commit();
            }
        };

        String title = context.getString(R.string.dialog_new_ver_title) + " " + json.optString("ver_name");

        String playUrl = json.optString("store_url");
        final String downloadUrl = json.optString("download_url");

        // Non-null only when a completed download of exactly this ver_code exists on disk, which
        // decides below whether an Install button replaces the Update/Download pair.
        String file = getDownloadedFilePath(context, json.optInt("ver_code"));
        String text = json.optString("text");
        String html = json.optString("html");

        int verticalPadding = AppUtils.dpToPx(context, 16);

        int horizontalPadding = AppUtils.dpToPx(context, 24);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        FrameLayout layout = new FrameLayout(context);
        layout.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        builder.setView(layout);

        // html takes precedence over text. html is rendered in a WebView, while text is parsed as
        // simple HTML into a TextView whose links are clickable through LinkMovementMethod. If
        // both are empty the padded layout stays empty.
        if (!TextUtils.isEmpty(html)) {
            WebView webView = new WebView(context);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);

            layout.addView(webView);

        } else if (!TextUtils.isEmpty(text)) {
            TextView textView = new TextView(context);
            textView.setText(Html.fromHtml(text));
            textView.setMovementMethod(LinkMovementMethod.getInstance());

            layout.addView(textView);
        }

        builder.setTitle(title);

        builder.setOnDismissListener(onDismissListener);
        builder.setNeutralButton(R.string.dialog_later, onClickListener);
        // With a file already downloaded, only Install and Later are offered. Otherwise Update
        // appears only with a store_url and Download only with a download_url, so a descriptor
        // with neither leaves just Later.
        if (file != null) {
            builder.setPositiveButton(R.string.dialog_new_ver_install, onClickListener);

        } else {
            if (!TextUtils.isEmpty(playUrl)) {
                builder.setPositiveButton(R.string.dialog_new_ver_update, onClickListener);
            }

            if (!TextUtils.isEmpty(downloadUrl)) {
                builder.setNegativeButton(R.string.dialog_new_ver_download, onClickListener);
            }
        }

        dialog = null;

        // The "show" event is logged before show() is attempted; if show() throws, null is
        // returned and promptUpdateIfNeeded reports false.
        try {
            reportUpdateAction(context, "show");

            dialog = builder.show();

        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        return dialog;
    }

    /**
     * Looks the downloaded file up again at click time rather than reusing the path found when the
     * dialog was built. When AppUtils.installApk reports false, the store_url is opened with
     * ACTION_VIEW instead; any exception here is caught and printed by the click listener.
     */
    private static void installOrOpenStore(Context context, JSONObject json) {
        String file = getDownloadedFilePath(context, json.optInt("ver_code"));
        boolean downloaded = AppUtils.installApk(context, file);
        if (downloaded) {
            reportUpdateAction(context, "install");
        } else {
            reportUpdateAction(context,"update");
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(json.optString("store_url"))));
        }
    }

    private static void startDownload(Context context, JSONObject json) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Uri uri = Uri.parse(json.optString("download_url"));

        // The file name is the last segment of the package name plus ver_name: a package ending in
        // ".demo" with ver_name "1.2" gives "demo-1.2.apk", saved under the app's external
        // Downloads directory.
        String[] list = context.getPackageName().split("\\.");
        String fileName = list[list.length - 1] + "-" + json.optString("ver_name") + ".apk";

        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, fileName);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setMimeType("application/vnd.android.package-archive");
        // The id and version are stored together so later calls can tell whether a download
        // belongs to the version now offered; each new enqueue overwrites the previous id.
        long downloadId = downloadManager.enqueue(request);

        SharedPreferences.Editor ed = context.getSharedPreferences("new_ver", Context.MODE_PRIVATE).edit();
        ed.putLong("download_id", downloadId);
        ed.putInt("download_ver", json.optInt("ver_code"));
        ed.commit();

        reportUpdateAction(context, "download");
    }

    /**
     * Maps every problem to STATUS_FAILED: no row for the id, or any exception while querying. The
     * cursor is closed in finally on every path, including the early return.
     */
    private static int getDownloadStatus(Context context, long downloadId) {
        Cursor cursor = null;
        try {
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            cursor = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId));
            if (!cursor.moveToFirst()) {
                return DownloadManager.STATUS_FAILED;
            }

            return cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
        } catch (Throwable ex) {
            ex.printStackTrace();

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return DownloadManager.STATUS_FAILED;
    }

    /**
     * Only paused, pending and running count as in progress, so once a download succeeds or fails
     * the prompt can appear again.
     */
    private static boolean isDownloadInProgress(int status) {
        switch (status) {
            case DownloadManager.STATUS_PAUSED:
            case DownloadManager.STATUS_PENDING:
            case DownloadManager.STATUS_RUNNING: {
                return true;
            }

            default: {
                return false;
            }
        }
    }

    /**
     * Returns the local path only when every check passes: a stored id (0 means none), a matching
     * version, a row for that id, STATUS_SUCCESSFUL, and a file that exists with nonzero length.
     * Any failure or exception yields null, which callers treat as nothing downloaded.
     */
    private static String getDownloadedFilePath(Context context, int ver) {
        SharedPreferences prefs = context.getSharedPreferences("new_ver", Context.MODE_PRIVATE);
        long downloadId = prefs.getLong("download_id", 0);
        int downloadVer = prefs.getInt("download_ver", 0);
        if (downloadId == 0 || downloadVer != ver) {
            return null;
        }
        Cursor c = null;
        try {
            DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            c = dm.query(new DownloadManager.Query().setFilterById(downloadId));
            if (!c.moveToFirst()) {
                return null;
            }

            if (c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) != DownloadManager.STATUS_SUCCESSFUL) {
                return null;
            }

            String localUri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
            File file = new File(localUri);
            if (!file.exists()) {
                return null;
            }

            if (file.length() <= 0) {
                return null;
            }

            return localUri;

        } catch (Throwable ex) {
            ex.printStackTrace();

        } finally {
            if (c != null) {
                c.close();
            }
        }

        return null;
    }

    /**
     * All update events share one analytics event name with a single "action" parameter: show,
     * install, update or download.
     */
    private static void reportUpdateAction(Context context, String action) {
        Map<String, String> params = new HashMap<>();
        params.put("action", action);

        Analytics.logEventWithParams(context, "stat_2_3_9_app_update", params);
    }
}
