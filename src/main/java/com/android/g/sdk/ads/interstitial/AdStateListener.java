/*
 * Callbacks for an ad's lifecycle: request start, failed or successful preparation with its HTML
 * and web view, loading, exposure and click.
 */
package com.android.g.sdk.ads.interstitial;

import com.android.g.sdk.m.p.GSErrorCode;
import com.android.g.sdk.m.p.parser.AdWebView;

/**
 * Listener to listen the advertising state
 */
public interface AdStateListener {
    void onRequestStart();
    void onPrepareFailed(GSErrorCode code);
    void onClicked(String url);
    void onPrepared(String html, AdWebView adView);
    void onLoading();
    void onExposure();
}
