/*
 * loadAd posts the request's key, channel, ad form and size in dip to the ad server. On a 200
 * reply with a body, it parses the body into the kept AdInfo and builds an AdWebView sized from
 * it. showAd later loads the kept html into the view it is given, and release drops both.
 * Subclasses supply prepare and isReady. setListener must be called before loadAd, which calls the
 * callback at once.
 */
package gemstone.testlibrary.sdk.ads.control;

import android.content.Context;

import com.android.g.sdk.ads.interstitial.AdStateListener;
import com.android.g.sdk.ads.model.AdInfo;
import com.android.g.sdk.m.p.GSErrorCode;
import com.android.g.sdk.m.p.parser.AdRequest;
import com.android.g.sdk.m.p.parser.AdResponseParser;
import com.android.g.sdk.m.p.parser.AdWebView;
import com.android.g.sdk.m.p.util.DimenUtil;
import com.android.g.sdk.m.p.util.http.HttpClient;
import com.android.g.sdk.m.p.util.http.HttpRequest;
import com.android.g.sdk.m.p.util.http.HttpResponse;

import java.util.HashMap;
import java.util.Map;

import gemstone.testlibrary.sdk.ads.util.StringUtils;

/**
 * Requests an ad from the ad server and keeps it until it is shown or released. Every outcome
 * reaches the AdCallback: the reply through trackEvent, the result through notifyError. A parsed
 * ad gets its AdWebView, whose exposure and clicks also reach trackEvent.
 */
public abstract class BaseController {

    private final Context context;
    /**
     * Used by loadAd, showAd and the page listener without a null check, so it must be set first.
     */
    private AdCallback callback;
    private AdInfo adInfo;
    private AdWebView adView;

    public BaseController(Context context) {
        this.context = context;
    }

    public void setListener(AdCallback callback) {
        this.callback = callback;
    }

    public Context getContext() {
        return context;
    }

    public abstract void prepare();

    public abstract boolean isReady();

    public void loadAd(AdRequest request) {
        // Reported before the request leaves, so the callback hears the start even when the
        // request then fails.
        callback.onRequestStart();

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("gamegsId", request.getGsMobKey());
        params.put("channelId", request.getGsChannelID());
        params.put("adtype", request.getAdForm());
        params.put("width", request.getWidthDip());
        params.put("height", request.getHeightDip());

        // The response callback runs on the main thread after the request completes, so adInfo and
        // adView change there and not within loadAd.
        new HttpClient(true, new HttpClient.ResponseCallback() {
            @Override
            public void onResponse(HttpResponse response) {
                // Only exactly 200 counts as a reply; any other status, including -1 for a failed
                // connection, becomes NETWORK_ERROR.
                if (response.getStatusCode() == 200) {
                    String body = response.getBody();
                    if (StringUtils.isNotEmpty(body)) {
                        // The raw body goes to trackEvent before parsing, so it is reported even
                        // when it doesn't parse.
                        callback.trackEvent(body);
                        // Each reply replaces the kept ad; a body that parses to null clears the
                        // previous one, and no new view is made.
                        adInfo = AdResponseParser.parse(body);
                        if (adInfo != null) {
                            adView = new AdWebView(context, new PageListener(), "interstitial");
                            // The ad's width and height are converted as dip values: 320x50 at
                            // density 2 gives 640x100 px.
                            int[] size = DimenUtil.dipToPixels(context, adInfo.getWidthPix(), adInfo.getHeightPix());
                            adView.setSize(size[0], size[1]);
                        }
                        callback.notifyError(adInfo != null ? GSErrorCode.SUCCESS : GSErrorCode.INTERNAL_ERROR);
                    } else {
                        callback.notifyError(GSErrorCode.INVALID_REQUEST);
                    }
                } else {
                    callback.notifyError(GSErrorCode.NETWORK_ERROR);
                }
            }
        }).execute(new HttpRequest("https://ads.example/romeapi_v2.php", params));
    }

    public void showAd(String placementId, AdWebView adView) {
        if (adInfo != null) {
            // With no kept ad the view is left untouched, but the show is still tracked.
            adView.loadDataWithBaseURL(null, adInfo.getHtml(), "text/html", "UTF-8", null);
        }
        callback.trackEvent("show " + placementId);
    }

    /** The view of the kept ad, or null when none is kept. */
    public AdWebView getAdView() {
        return adView;
    }

    /**
     * After this, getAdView returns null and showAd loads nothing until the next successful
     * loadAd.
     */
    public void release() {
        adInfo = null;
        adView = null;
    }

    /** Reports what the ad's page does, under the names the SDK's controllers use. */
    private class PageListener implements AdStateListener {
        public void onExposure() {
            callback.trackEvent("exposure");
        }

        public void onClicked(String url) {
            callback.trackEvent("clicked");
        }

        public void onRequestStart() {
        }

        public void onPrepareFailed(GSErrorCode code) {
        }

        public void onPrepared(String html, AdWebView adView) {
        }

        public void onLoading() {
        }
    }
}
