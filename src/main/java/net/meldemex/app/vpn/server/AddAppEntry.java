/*
 * Pinned list entry with a localized title and a bundled asset icon; pinned entries sort ahead of
 * unpinned ones in ServerComparator.
 */
package net.meldemex.app.vpn.server;

import android.content.Context;

import net.meldemex.app.zerovpp.R;

public class AddAppEntry extends ServerInfo {
    public AddAppEntry(Context context){
        title = context.getString(R.string.dialog_app_add);
        iconUrl = "assets://app_add.png";
        packageName = "net.meldemex.app.vpn.add_app";
        summary = "";
        pinned = true;
    }
}
