/*
 * Drives the ad SDK and the game's sign-in glue end to end under Robolectric and prints what each
 * step produced. All HTTP and HTTPS traffic goes through proxies that point at a local ad server,
 * so the ad requests and tracking calls land there and can be listed at the end. The steps run in
 * a fixed order: banner, interstitial with click, landing page, download and install, queued
 * tracking services, then the sign-in callbacks. The main looper is idled after each step so that
 * posted work runs. The finally block clears the proxy properties and stops the server even when a
 * step throws.
 */
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.BroadcastReceiver;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.android.g.sdk.ads.interstitial.BannerController;
import com.android.g.sdk.ads.interstitial.InterstitialController;
import com.android.g.sdk.m.p.GSAdSize;
import com.android.g.sdk.m.p.GSBanner;
import com.android.g.sdk.m.p.GSBrowserActivity;
import com.android.g.sdk.m.p.GSErrorCode;
import com.android.g.sdk.m.p.GSEventListener;
import com.android.g.sdk.m.p.parser.AdWebView;
import com.android.g.sdk.tracking.service.GSEventHandleService;
import com.mellevex.game.E2WApp;
import com.mellevex.game.inApp.InAppWXGAME;
import com.mellevex.game.inApp.MsdkCallback;
import com.tencent.msdk.api.LoginRet;
import com.tencent.msdk.api.ShareRet;
import com.tencent.msdk.api.WakeupRet;
import com.tencent.msdk.remote.api.PersonInfo;
import com.tencent.msdk.remote.api.RelationRet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import adserver.AdServerStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: an app that shows a banner and an interstitial, and a game whose sign-in goes
 * through MsdkCallback. It does the host's part (the app, Android where Robolectric doesn't, the
 * MSDK and Unity) and prints what the SDK and the glue did.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    /**
     * Assigned at the start of run and read by playMsdk and runStartedServices, so those helpers
     * work only after run has set it.
     */
    private Application app;

    @Test
    public void run() throws Exception {
        AdServerStandIn adServer = new AdServerStandIn(0);
        // Plain HTTP goes to the server's main port and HTTPS to its tunnel port, so every
        // HttpURLConnection opened in this JVM reaches the local server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(adServer.getPort()));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(adServer.getTunnelPort()));
        // HttpsURLConnection uses the local server's SSL context for new connections, so the
        // handshakes through the tunnel port can complete; this default is not reset in the
        // finally block.
        HttpsURLConnection.setDefaultSSLSocketFactory(AdServerStandIn.sslContext().getSocketFactory());
        try {
            app = RuntimeEnvironment.getApplication();
            // A set-up activity gives the banner a window to sit in and the interstitial an
            // activity to show over.
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
            // mTypeName is set by reflection so that getTypeName reports WIFI; the ad request
            // carries this name as networktype, as the banner test checks.
            ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);

            System.out.println("== banner");
            final GSBanner banner = new GSBanner(activity);
            activity.setContentView(banner);
            BannerController bannerController = new BannerController(activity);
            bannerController.setContainer(banner);
            bannerController.setAdKeys("demo-key", "demo-channel");
            bannerController.setAdSize(GSAdSize.BANNER);
            bannerController.setEventListener(new PrintingListener("banner"));
            bannerController.requestAd();
            // The HTTP reply is handled on a background thread and placed through the looper, so
            // the loop sleeps and idles until the GSBanner has a child.
            waitFor(() -> banner.getChildCount() > 0);
            System.out.println("banner: ad placed in the GSBanner");
            // Robolectric's WebView never finishes loading by itself, so onPageFinished is called
            // by hand; in the banner test this is what makes the exposure be heard.
            pageFinished((AdWebView) banner.getChildAt(0));

            System.out.println("== interstitial");
            final InterstitialController interstitial = new InterstitialController(activity);
            interstitial.setAppKeys("demo-key", "demo-channel");
            interstitial.setEventListener(new PrintingListener("interstitial"));
            interstitial.bindDownloadService();
            // Polls showAd until it returns true, or until the roughly 10 s limit of waitFor ends
            // without failing.
            waitFor(interstitial::showAd);
            interstitial.show(activity);
            idle();
            // The interstitial shows in a dialog, so its AdWebView is looked for in the latest
            // dialog's view tree.
            AdWebView adView = findAdView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
            pageFinished(adView);
            // Simulates a tap on a link in the ad page; the SDK answers by starting an activity,
            // whose intent is then taken from the shadow application.
            shadowOf(adView).getWebViewClient().shouldOverrideUrlLoading(adView, "http://ads.example/landing");
            waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
            Intent browser = shadowOf(app).getNextStartedActivity();
            System.out.println("landing page opened: " + browser.getStringExtra("url"));
            // Building the activity runs GSBrowserActivity.onCreate, which is what enqueues the
            // DownloadManager request that the next step marks as complete.
            Robolectric.buildActivity(GSBrowserActivity.class, browser).setup();
            idle();

            DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
            // Request 0 is marked successful before the broadcast, so whatever handles
            // ACTION_DOWNLOAD_COMPLETE for id 0 sees a finished download.
            shadowOf(shadowOf(downloads).getRequest(0)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
            System.out.println("download complete");
            Intent complete = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            complete.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L);
            app.sendBroadcast(complete);
            idle();
            // Null when the completion handling started no activity; the line then prints null.
            Intent install = shadowOf(app).getNextStartedActivity();
            System.out.println("install started: " + (install != null ? install.getData() : null));

            // Advancing the looper 3 s lets delayed work run, such as the show3 tracker that the
            // banner test also expects after idling 3 s.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            runStartedServices();
            // Both trackers must reach the server before the controllers are destroyed; if they
            // don't arrive within about 10 s, waitFor returns and the run goes on without failing.
            waitFor(() -> adServer.getRequests().toString().contains("/track/show3")
                    && adServer.getRequests().toString().contains("/track/install"));
            interstitial.destroy();
            bannerController.destroy();

            System.out.println("== game sign-in");
            playMsdk(activity);

            System.out.println("== requests the ad server got");
            for (String request : adServer.getRequests()) {
                // Requests longer than 160 characters are cut to 160 and followed by "..." for
                // printing.
                System.out.println(request.length() > 160 ? request.substring(0, 160) + "..." : request);
            }
        } finally {
            // These are cleared even when a step throws, so later code in the same JVM doesn't
            // route through a stopped server.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
            adServer.stop();
        }
    }

    private void playMsdk(Activity activity) {
        E2WApp.Platform = 1001;
        InAppWXGAME.instance = activity;
        MsdkCallback callback = new MsdkCallback(activity);
        BroadcastReceiver printer = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println("broadcast: " + intent.getStringExtra("Result"));
            }
        };
        // The receiver is registered before the callbacks, because LocalBroadcastManager delivers
        // through the main looper; the idle at the end delivers every pending Result before
        // unregistering.
        LocalBroadcastManager.getInstance(app).registerReceiver(printer, new IntentFilter(MsdkCallback.LOCAL_ACTION));

        LoginRet login = new LoginRet();
        login.platform = 2;
        login.open_id = "open-1";
        login.pf = "qq_m";
        callback.OnLoginNotify(login);
        ShareRet share = new ShareRet();
        share.flag = 2000;
        share.desc = "not installed";
        callback.OnShareNotify(share);
        WakeupRet wakeup = new WakeupRet();
        wakeup.flag = 3003;
        wakeup.platform = 1;
        callback.OnWakeupNotify(wakeup);
        RelationRet relation = new RelationRet();
        PersonInfo friend = new PersonInfo();
        friend.nickName = "friend";
        relation.persons.add(friend);
        callback.OnRelationNotify(relation);
        idle();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(printer);

        // ShadowLog keeps every log line of the run, and only lines under these three tags are
        // printed.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.equals("Unity") || item.tag.equals("AdSDK") || item.tag.equals("WGPlatform")) {
                System.out.println(item.tag + ": " + item.msg);
            }
        }
    }

    /**
     * Starts the services the SDK asked for, as Android would.
     */
    private void runStartedServices() {
        Intent intent;
        // Drains the started-service queue, running each intent in a new GSEventHandleService with
        // start id 1; an intent queued while another runs is picked up by the same loop.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Robolectric.buildService(GSEventHandleService.class, intent)
                    .create().startCommand(0, 1);
        }
    }

    private static void pageFinished(WebView webView) {
        // Tells the page's WebViewClient that loading finished, since Robolectric's WebView never
        // does, then idles so that the work it posts runs.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "about:blank");
        idle();
    }

    /**
     * Searches the tree depth-first and returns the first AdWebView in child order, or null when
     * the tree holds none.
     */
    private static AdWebView findAdView(View view) {
        if (view instanceof AdWebView) {
            return (AdWebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AdWebView found = findAdView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Checks first, then sleeps 20 ms and idles, at most 500 times (about 10 s); when time
        // runs out it returns without failing, so later lines see whatever state there is.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
    }

    /**
     * Prints each listener callback prefixed with the ad's name, so the output shows which ad
     * heard what.
     */
    private static class PrintingListener implements GSEventListener {
        private final String name;

        PrintingListener(String name) {
            this.name = name;
        }

        public void onAdsPrepared() {
            System.out.println(name + ": onAdsPrepared");
        }

        public void onAdsPrepareFailed(GSErrorCode errorCode) {
            System.out.println(name + ": onAdsPrepareFailed " + errorCode);
        }

        public void onAdsExposure() {
            System.out.println(name + ": onAdsExposure");
        }

        public void onAdsClicked() {
            System.out.println(name + ": onAdsClicked");
        }

        public void onAdsClosed() {
            System.out.println(name + ": onAdsClosed");
        }

        public void getMsg(String msg) {
            System.out.println(name + ": getMsg " + msg);
        }
    }
}
