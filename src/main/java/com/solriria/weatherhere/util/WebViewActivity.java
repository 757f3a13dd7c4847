/*
 * Shows a web page or an HTML string in a full-screen WebView with a cancelable loading dialog.
 * The launching intent supplies "data" (HTML), "url" or neither, plus an optional "msg" shown as a
 * toast. HTML wins over the URL; with neither, the activity shows an error toast and closes. The
 * dialog is shown at each page start and hidden when a page finishes. The back key steps through
 * the WebView history before leaving the activity.
 */
package com.solriria.weatherhere.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.solriria.weatherhere.R;

public class WebViewActivity extends Activity {

    private WebView webView;

    /**
     * Kept so onDestroy can dismiss a dialog that is still showing.
     */
    private ProgressDialog loadingDialog;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        setContentView(webView);
        // Shown before any page starts loading; the page client hides it and shows it again for
        // later navigations.
        final ProgressDialog progressDialog = ProgressDialog.show(this, "", "Loading...", true);
        loadingDialog = progressDialog;
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {

            }
        });

        // JavaScript and zoom with on-screen controls are enabled for every page shown.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);

        webView.setWebViewClient(new WebViewClient());
        webView.setWebViewClient(new WebViewClient() {

            public void onPageFinished(WebView view, String url) {
                try {
                    // dismiss can throw IllegalArgumentException when the dialog's window is gone;
                    // the exception is only printed.
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Skipped while finishing, so the dialog is not shown on a closing activity.
                if (!WebViewActivity.this.isFinishing()) {
                    progressDialog.show();
                }
                super.onPageStarted(view, url, favicon);
            }

        });

        String URL = getIntent().getStringExtra("url");
        String data = getIntent().getStringExtra("data");
        String msg = getIntent().getStringExtra("msg");

        // A null savedInstanceState means this is the first creation, so the message is not shown
        // again after a recreation such as a rotation.
        if(msg != null && savedInstanceState == null)
            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();

        // When both extras are present, data is loaded and url is ignored; the HTML is loaded with
        // a null encoding.
        if(URL == null && data == null) {
            progressDialog.dismiss();
            Toast.makeText(getApplicationContext(), "Can't find webpage", Toast.LENGTH_LONG).show();
            finish();
        }
        else if(data != null)
            webView.loadData(data, "text/html", null);
        else {
            Log.d("WebViewActivity", "loading URL: " + URL);
            webView.loadUrl(URL);
        }
    }

    @Override
    protected void onDestroy() {
        // The dialog may still be up if the activity closes during a load.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_menu, menu);
        return true;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the WebView history first; the activity handles the key only when
        // there is no earlier page.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The returnToApp item closes the viewer; every item still reaches the base handler.
        if(item.getItemId() == R.id.returnToApp)
            finish();
        return super.onOptionsItemSelected(item);
    }
}
