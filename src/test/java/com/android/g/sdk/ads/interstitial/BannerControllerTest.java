/*
 * Tests BannerController against the local ad server set up by AdServerTest. The tests check the
 * request fields, the size sent for each GSAdSize, refresh timing around exposure, pause and
 * destroy, the tracking and landing-page flow, and the error heard for each kind of bad reply.
 * Each test builds a new activity, GSBanner and controller through the banner helper. The helper's
 * listener records what it hears in heard, and the tests read the server's requests back with
 * requests and waitForRequests.
 */
package com.android.g.sdk.ads.interstitial;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.android.g.sdk.m.p.GSAdSize;
import com.android.g.sdk.m.p.GSBanner;
import com.android.g.sdk.m.p.GSBrowserActivity;
import com.android.g.sdk.m.p.parser.AdWebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import support.AdServerTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BannerControllerTest extends AdServerTest {

    private GSBanner banner;

    /**
     * The GSBanner is kept in a field so the tests can look at the views the controller places in
     * it.
     */
    private BannerController banner(String key, GSAdSize size) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        banner = new GSBanner(activity);
        BannerController controller = new BannerController(activity);
        controller.setContainer(banner);
        controller.setAdKeys(key, "channel");
        controller.setAdSize(size);
        controller.setEventListener(listener());
        return controller;
    }

    @Test
    public void requestAdPlacesTheAdInTheBannerAndLoadsItsHtml() throws Exception {
        BannerController controller = banner("key-1", GSAdSize.BANNER);
        System.clearProperty("http.proxyHost"); // the ad request reaches the stand-in only over https
        controller.requestAd();
        waitFor(() -> banner.getChildCount() == 1);

        AdWebView adView = (AdWebView) banner.getChildAt(0);
        // 320x50 because BANNER on the default screen, which is not large, gives the phone size.
        assertTrue(shadowOf(adView).getLastLoadDataWithBaseURL().data.contains("Ad for key-1, 320x50"));
        String request = requests("POST /romeapi_v2.php").get(0);
        assertTrue(request, request.contains("adtype=1") && request.contains("networktype=WIFI")
                && request.contains("gamegsId=key-1") && request.contains("channelId=channel"));
        // A successful request alone makes the listener hear nothing; exposure is heard only once
        // the page has finished loading.
        assertEquals(Collections.emptyList(), heard);
        controller.destroy();
    }

    @Test
    public void sizeFollowsTheDeviceForBannerAndIsFixedOtherwise() throws Exception {
        // The fixed sizes are sent as they are, while BANNER follows the screen: 320x50 before the
        // +large qualifier is set and 728x90 after it.
        BannerController controller = banner("key", GSAdSize.BANNER_728x90);
        controller.requestAd();
        controller.setAdSize(GSAdSize.BANNER);
        controller.requestAd();
        // From here on the screen layout is large, so isTablet is true for the remaining requests.
        RuntimeEnvironment.setQualifiers("+large");
        controller.requestAd();
        controller.setAdSize(GSAdSize.BANNER_320x50);
        controller.requestAd();
        waitForRequests("POST", 4);

        String[] sizes = new String[4];
        for (int i = 0; i < 4; i++) {
            String request = requests("POST").get(i);
            sizes[i] = field(request, "width") + "x" + field(request, "height");
        }
        assertEquals(Arrays.asList("728x90", "320x50", "728x90", "320x50"), Arrays.asList(sizes));
        controller.destroy();
    }

    @Test
    public void refreshComesAfterExposureHeldByPauseAndStoppedByDestroy() throws Exception {
        BannerController controller = banner("key", GSAdSize.BANNER);
        // A refresh interval of 5 s, and the first ad is exposed by finishing its page.
        controller.setRefreshSeconds(5);
        controller.requestAd();
        waitFor(() -> banner.getChildCount() == 1);
        pageFinished((AdWebView) banner.getChildAt(0));
        assertEquals(Arrays.asList("exposure"), heard);

        // After 14 s of looper time the server has still seen only the first request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        assertEquals(1, requests("POST").size());
        // While paused, 1 s of looper time plus 200 ms of real time must not bring a second
        // request; after resume, one arrives.
        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Thread.sleep(200);
        assertEquals(1, requests("POST").size());
        controller.resume();
        waitForRequests("POST", 2);
        assertEquals(2, requests("POST").size());

        waitFor(() -> shadowOf((AdWebView) banner.getChildAt(0)).getLastLoadDataWithBaseURL() != null);
        AdWebView second = (AdWebView) banner.getChildAt(0);
        controller.pause();
        controller.resume();
        // With the interval at 0, an exposure brings no request over 60 s; with 20, the destroy
        // that follows must stop it, so the count stays at 2 and the banner ends empty.
        controller.setRefreshSeconds(0);
        pageFinished(second);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        controller.setRefreshSeconds(20);
        pageFinished(second);
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        Thread.sleep(200);
        assertEquals(0, banner.getChildCount());
        assertEquals(2, requests("POST").size());
    }

    @Test
    public void exposureAndClickSendTheirTrackersAndOpenTheLandingPage() throws Exception {
        BannerController controller = banner("key", GSAdSize.BANNER);
        controller.requestAd();
        waitFor(() -> banner.getChildCount() == 1);
        AdWebView adView = (AdWebView) banner.getChildAt(0);

        pageFinished(adView);
        // Trackers are sent through services the SDK starts, so the test runs the queued services
        // by hand after each step.
        runStartedServices();
        waitForRequests("GET /track/show?", 1);
        // The exposure tracker is a GET with empty lat and lon.
        assertEquals(Arrays.asList("GET /track/show?lat=&lon="), requests("GET /track/show"));
        controller.requestAd();
        // Three seconds after a second request, the show3 tracker is sent exactly once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        runStartedServices();
        waitForRequests("GET /track/show3", 1);
        assertEquals(1, requests("GET /track/show3").size());

        click(adView, "http://ads.example/landing?key=key");
        runStartedServices();
        waitForRequests("GET /track/click", 1);
        assertEquals(Arrays.asList("exposure", "clicked"), heard);
        Intent landing = shadowOf(app).getNextStartedActivity();
        assertEquals(GSBrowserActivity.class.getName(), landing.getComponent().getClassName());
        assertEquals("http://ads.example/landing?key=key", landing.getStringExtra("url"));
        // The default here is true, so this passes only when the intent sets isDownload to false.
        assertFalse(landing.getBooleanExtra("isDownload", true));
        Activity browser = Robolectric.buildActivity(GSBrowserActivity.class, landing).setup().get();
        WebView page = find(browser.getWindow().getDecorView(), WebView.class);
        assertEquals("http://ads.example/landing?key=key", shadowOf(page).getLastLoadedUrl());
        controller.destroy();
    }

    @Test
    public void failedRepliesReachOnAdsPrepareFailed() throws Exception {
        // Four bad cases, in order: an empty key gives INVALID_REQUEST, a reply that is not JSON
        // gives INTERNAL_ERROR, a JSON reply from which no ad is made gives NO_FILL, and a refused
        // connection gives NETWORK_ERROR.
        BannerController controller = banner("", GSAdSize.BANNER);
        controller.requestAd();
        waitFor(() -> heard.size() == 1);
        answerWith("not json");
        controller.setAdKeys("key", "channel");
        controller.requestAd();
        waitFor(() -> heard.size() == 2);
        answerWith("{\"form\":1,\"width\":320,\"height\":50,\"clicktype\":1,\"metairalType\":3,\"tracebackurl\":\"\"}");
        controller.requestAd();
        waitFor(() -> heard.size() == 3);
        // A socket opened and closed at once leaves a port that nothing listens on, so the proxied
        // connection is refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        pointProxyAt(closed.getLocalPort(), closed.getLocalPort());
        controller.requestAd();
        waitFor(() -> heard.size() == 4);

        assertEquals(Arrays.asList("failed INVALID_REQUEST", "failed INTERNAL_ERROR", "failed NO_FILL",
                "failed NETWORK_ERROR"), heard);
        // None of the failures places a view in the banner.
        assertEquals(0, banner.getChildCount());
        controller.destroy();
    }
}
