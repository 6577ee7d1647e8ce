package com.android.g.sdk.m.p;

/**
 * Implemented by the app to hear what happens to its ads.
 */
public interface GSEventListener {
    void onAdsPrepared();

    void onAdsPrepareFailed(GSErrorCode errorCode);

    void onAdsExposure();

    void onAdsClicked();

    void onAdsClosed();

    void getMsg(String msg);
}
