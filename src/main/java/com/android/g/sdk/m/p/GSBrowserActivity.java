/*
 * Acts on the url an ad intent carries, in one of two ways. The download path enqueues a
 * DownloadManager request into the public Downloads folder, named after the url's last path
 * segment, broadcasts the start and finishes at once. The other path loads the url in a
 * JavaScript-enabled WebView that fills the activity.
 */
package com.android.g.sdk.m.p;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Opens an ad's landing page. With "isDownload" the url is downloaded instead, and
 * "Download_Begin" is broadcast with the ad type ("key") and the url ("dUrl").
 */
public class GSBrowserActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String url = intent.getStringExtra("url");

        // The default is false, so an intent without the extra opens the page.
        if (intent.getBooleanExtra("isDownload", false)) {
            Uri uri = Uri.parse(url);
            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, uri.getLastPathSegment());
            DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            downloadManager.enqueue(request);

            Intent begin = new Intent("Download_Begin");
            begin.putExtra("key", intent.getStringExtra("key"));
            begin.putExtra("dUrl", url);
            sendBroadcast(begin);
            // Finishing right after the enqueue means a download shows no screen.
            finish();
        } else {
            WebView webView = new WebView(this);
            webView.setWebViewClient(new WebViewClient());
            webView.getSettings().setJavaScriptEnabled(true);
            setContentView(webView);
            webView.loadUrl(url);
        }
    }
}
