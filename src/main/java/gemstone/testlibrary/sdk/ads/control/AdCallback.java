/*
 * Events an ad request reports back: its start, a result code, and tracking messages.
 */
package gemstone.testlibrary.sdk.ads.control;

import com.android.g.sdk.m.p.GSErrorCode;

public interface AdCallback {
    void onRequestStart();

    void notifyError(GSErrorCode errorCode);

    void trackEvent(String msg);
}
