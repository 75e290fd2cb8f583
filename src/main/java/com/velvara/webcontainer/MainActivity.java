/*
 * Hosts a WebView with JavaScript on, loading the URL saved in this activity's private preferences
 * or, until one is saved, BuildConfig.TARGET_URL. Anything that requests a permission or starts an
 * activity for a result must first put an Action in the matching map under the same request code.
 * The two result callbacks only look that code up, so a code with no entry is ignored. The menu's
 * single item opens Setting under code 2 and loads whatever URL it returns.
 */
package com.velvara.webcontainer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.util.HashMap;

/**
 * Shows the target page in a WebView. Permission and activity results are handed to the Action
 * stored under their request code.
 */
public class MainActivity extends Activity {

    /**
     * Entries are never removed, and putting under a code already in use replaces the earlier
     * handler.
     */
    HashMap<Integer, Action<String[], int[]>> dictHandlerWithPermissionsResult = new HashMap<>();
    HashMap<Integer, Action<Integer, Intent>> dictHandlerWithActivityResult = new HashMap<>();

    WebView webView;
    String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        webView = findViewById(R.id.webView);
        ProgressBar progressBar = findViewById(R.id.progressBar);
        webView.getSettings().setJavaScriptEnabled(true);
        // Links open inside the WebView, not in a browser.
        webView.setWebViewClient(new WebViewClient());
        // The chrome client is given this activity so that its own permission requests and
        // choosers can be answered through the maps above.
        webView.setWebChromeClient(new HzWebClient(this, progressBar));

        url = getPreferences(MODE_PRIVATE).getString("url", BuildConfig.TARGET_URL);
        webView.loadUrl(url);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add("设置");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Setting answers under code 2; the returned URL is loaded and kept for the next start.
        dictHandlerWithActivityResult.put(2, (resultCode, data) -> {
            if (resultCode == RESULT_OK) {
                // Updating the field means the next Setting opens with this URL, not the one
                // loaded at start.
                url = data.getStringExtra("url");
                getPreferences(MODE_PRIVATE).edit().putString("url", url).apply();
                webView.loadUrl(url);
            }
        });
        Intent intent = new Intent(this, Setting.class);
        intent.putExtra("url", url);
        startActivityForResult(intent, 2);
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Action<String[], int[]> action = dictHandlerWithPermissionsResult.get(requestCode);
        if (action != null) {
            action.invoke(permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Action<Integer, Intent> action = dictHandlerWithActivityResult.get(requestCode);
        if (action != null) {
            action.invoke(resultCode, data);
        }
    }
}
