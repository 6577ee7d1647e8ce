/*
 * Drives the interstitial controller end to end against the fake ad server from AdServerTest. Each
 * test builds a fresh activity and controller, then binds the download service so an ad is
 * requested, and polls showAd until the ad is ready. It then shows the ad and checks the dialog,
 * the POST fields, the listener events collected in heard and the activities that get started. The
 * last two tests follow a click through the traceback answer into the browser screen, the download
 * manager, the installer intent and the tracker GETs. Every test ends by calling destroy on the
 * controller.
 */
package com.android.g.sdk.ads.interstitial;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ImageView;

import com.android.g.sdk.m.p.GSBrowserActivity;
import com.android.g.sdk.m.p.parser.AdWebView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;

import support.AdServerTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class InterstitialControllerTest extends AdServerTest {

    private Activity activity;
    private InterstitialController controller;

    /**
     * Every test starts from a set-up activity and a controller that has keys and the recording
     * listener, so all controller events land in heard.
     */
    @Before
    public void prepareAd() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        controller = new InterstitialController(activity);
        controller.setAppKeys("key-2", "channel");
        controller.setEventListener(listener());
    }

    /**
     * Brings one ad all the way on screen. Binding the download service triggers the ad request,
     * waitFor polls showAd until it reports ready, and show puts up the dialog. idle then runs the
     * main looper so the dialog is really showing before the latest dialog is taken.
     */
    private Dialog show() throws InterruptedException {
        controller.bindDownloadService();
        waitFor(controller::showAd);
        controller.show(activity);
        idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void preparedAdIsShownInADialogAndCloseEndsIt() throws Exception {
        Dialog dialog = show();
        assertTrue(dialog.isShowing());
        AdWebView adView = find(dialog.getWindow().getDecorView(), AdWebView.class);
        // The image URL from the ad must reach the HTML loaded into the web view. The default
        // portrait screen makes the request ask for 320x480.
        assertTrue(shadowOf(adView).getLastLoadDataWithBaseURL().data.contains("src=\"http://ads.example/image/ad.png\""));
        assertEquals("320x480", field(requests("POST").get(0), "width") + "x" + field(requests("POST").get(0), "height"));

        // The dialog's only ImageView is the close button. Clicking it dismisses the dialog and
        // uses up the ad, so showAd is false afterwards and heard holds just prepared then closed.
        find(dialog.getWindow().getDecorView(), ImageView.class).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertFalse(controller.showAd());
        assertEquals(Arrays.asList("prepared", "closed"), heard);
        controller.destroy();
    }

    @Test
    public void noRequestWhileReadyAndLandscapeAsksForLandscape() throws Exception {
        // No ad is prepared yet, so show returns false.
        assertFalse(controller.show(activity));
        // Switching to landscape before the request makes the controller send width and height
        // swapped, 480x320.
        RuntimeEnvironment.setQualifiers("+land");
        controller.bindDownloadService();
        waitFor(controller::showAd);
        // A second bind while an ad is ready must not request again. The sleep gives a stray
        // request time to arrive before the count of one is checked.
        controller.bindDownloadService();
        Thread.sleep(200);
        assertEquals(1, requests("POST").size());
        assertEquals("480x320", field(requests("POST").get(0), "width") + "x" + field(requests("POST").get(0), "height"));
        controller.destroy();
    }

    @Test
    public void unusedAdExpiresAndIsRequestedAgain() throws Exception {
        controller.bindDownloadService();
        waitFor(controller::showAd);
        // Advancing the main looper by 1800 seconds expires the unused ad. After that showAd is
        // false, a second POST follows, and a second prepared event is heard.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1800));
        assertFalse(controller.showAd());
        waitForRequests("POST", 2);
        waitFor(controller::showAd);
        assertEquals(Arrays.asList("prepared", "prepared"), heard);
        controller.destroy();
    }

    @Test
    public void closeButtonSizeFromXwhIsKeptWithin35And45() throws Exception {
        // The xwh values 60, 10 and 40 come out as 45, 35 and 40 dp. Values above 45 or below 35
        // are clamped, and values in between are kept.
        int[] sizes = new int[3];
        int[] xwh = {60, 10, 40};
        for (int i = 0; i < 3; i++) {
            Bundle metaData = new Bundle();
            metaData.putInt("xwh", xwh[i]);
            // The close button size is read from the application meta-data, so each round
            // overwrites the package's meta-data before showing the ad.
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                    .applicationInfo.metaData = metaData;
            Dialog dialog = show();
            sizes[i] = find(dialog.getWindow().getDecorView(), ImageView.class).getLayoutParams().width;
            // dismiss plus idle clears this dialog, so the next round's show opens a new one.
            dialog.dismiss();
            idle();
        }
        float density = app.getResources().getDisplayMetrics().density;
        // The expected pixels are dp times density, rounded half up. For example, 45 dp at density
        // 1.5 gives (int)(67.5 + 0.5) = 68.
        assertEquals((int) (45 * density + 0.5f), sizes[0]);
        assertEquals((int) (35 * density + 0.5f), sizes[1]);
        assertEquals((int) (40 * density + 0.5f), sizes[2]);
        controller.destroy();
    }

    @Test
    public void unreadableTracebackOpensTheAdsOwnLink() throws Exception {
        AdWebView adView = find(show().getWindow().getDecorView(), AdWebView.class);
        pageFinished(adView);
        // The traceback request is answered with a body that isn't JSON, so the click falls back
        // to the ad's own landing link as the url extra.
        answerWith("not json");
        click(adView, "http://ads.example/landing?key=key-2");
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals("http://ads.example/landing?key=key-2", shadowOf(app).getNextStartedActivity().getStringExtra("url"));
        controller.destroy();
    }

    @Test
    public void clickFetchesTheRealLinkAndTheDownloadReportsItsTrackers() throws Exception {
        Dialog dialog = show();
        AdWebView adView = find(dialog.getWindow().getDecorView(), AdWebView.class);
        pageFinished(adView);
        // Here the server's default traceback answer supplies the APK link with its clickid, and
        // the browser intent is flagged as a download. The click is followed by closed in heard.
        click(adView, "http://ads.example/landing?key=key-2");
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals("http://ads.example/apk/game.apk?clickid=click1", browser.getStringExtra("url"));
        assertTrue(browser.getBooleanExtra("isDownload", false));
        assertEquals(Arrays.asList("prepared", "exposure", "clicked", "closed"), heard);

        // the landing page screen downloads and tells the receiver of this ad type
        Robolectric.buildActivity(GSBrowserActivity.class, browser).setup();
        // idle and runStartedServices deliver the service work started by the browser screen,
        // which sends the start tracker with the clickid.
        idle();
        runStartedServices();
        waitForRequests("GET /track/start", 1);
        assertEquals(Arrays.asList("GET /track/start?clickid=click1"), requests("GET /track/start"));

        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals("http://ads.example/apk/game.apk?clickid=click1",
                shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());
        // A completion broadcast for download id 0 must start no install while the request is not
        // yet marked successful.
        Intent complete = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L);
        app.sendBroadcast(complete);
        idle();
        assertNull(shadowOf(app).getNextStartedActivity());

        // Once the status is successful, the same broadcast opens the installer with the APK MIME
        // type and fires the install and done trackers. The done tracker fires only once across
        // both broadcasts.
        shadowOf(shadowOf(downloads).getRequest(0)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(complete);
        idle();
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getData().toString().endsWith("/Download/game.apk"));
        runStartedServices();
        waitForRequests("GET /track/install", 1);
        waitForRequests("GET /track/done", 1);
        assertEquals(1, requests("GET /track/done").size());
        controller.destroy();
    }
}
