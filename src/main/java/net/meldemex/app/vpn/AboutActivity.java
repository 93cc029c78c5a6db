/*
 * Shows the about screen. It has a toolbar whose arrow goes back, a line with the app's version
 * name, and a policy link that opens the bundled privacy policy page in a web view inside a
 * dialog.
 */
package net.meldemex.app.vpn;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import net.meldemex.app.zerovpp.R;
import net.meldemex.lib.net.AppUtils;

public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The layout may lack a toolbar, and then no action bar or back arrow is set up.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            // After setSupportActionBar the action bar is this toolbar, so the call here does not
            // return null.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Routing through onBackPressed makes the arrow act just like the device back
                    // key.
                    AboutActivity.this.onBackPressed();
                }
            });
        }
        ((TextView) findViewById(R.id.textViewVersion)).setText("VER: " + AppUtils.getVersionName(this));
        findViewById(R.id.textViewPolicy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AboutActivity.this.showPolicy();
            }
        });
    }

    private void showPolicy() {
        WebView webView = new WebView(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.about_policy);
        builder.setView(webView);
        // With a null listener the button just closes the dialog.
        builder.setNeutralButton(R.string.dialog_agree, null);
        builder.show();
        // The android_asset path reads the page from the app's assets folder, and the WebView is
        // already the dialog's content, so loading after show still fills it.
        webView.loadUrl("file:///android_asset/privacy_policy.html");
    }
}
