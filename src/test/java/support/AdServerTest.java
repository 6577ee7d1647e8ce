/*
 * Base class for Robolectric tests that drive the SDK against a local ad server over a connected
 * Wi-Fi network. Before each test it starts an AdServerStandIn on a free port and points the JVM's
 * http and https proxy properties at its plain port and tunnel port. It also makes
 * HttpsURLConnection use that server's TLS context. After each test it clears those properties,
 * stops every server it started and resets two process-wide singletons. Subclasses trigger SDK
 * calls, pump the main looper with idle or waitFor, run started services and drive WebView
 * clients. They then check the adServer request log through requests and field, and the listener
 * events collected in heard.
 */
package support;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.android.g.sdk.ads.location.LocationTracker;
import com.android.g.sdk.m.p.GSErrorCode;
import com.android.g.sdk.m.p.GSEventListener;
import com.android.g.sdk.tracking.service.DownloadReceiver;
import com.android.g.sdk.tracking.service.GSEventHandleService;
import com.sun.net.httpserver.HttpExchange;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import adserver.AdServerStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test against the ad-server stand-in, on a Wi-Fi network, as the example does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AdServerTest {

    /**
     * A new server per test; requests and waitForRequests read only this server's log.
     */
    protected AdServerStandIn adServer;
    protected Application app;
    /** What the app's listener heard, in order. */
    protected final List<String> heard = new ArrayList<String>();
    /**
     * Set only by answerWith, and otherwise null, which stopAdServer checks before stopping it.
     */
    private AdServerStandIn fixedServer;

    @Before
    public void startAdServer() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Port 0 asks the system for a free port.
        adServer = new AdServerStandIn(0);
        pointProxyAt(adServer);
        // This default is static, so it applies to every HttpsURLConnection created later in this
        // JVM. The context trusts its own key, so the SDK's https calls through the tunnel pass
        // the TLS check.
        HttpsURLConnection.setDefaultSSLSocketFactory(AdServerStandIn.sslContext().getSocketFactory());
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // newInstance takes no type name, so "WIFI" is set by reflection.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
    }

    @After
    public void stopAdServer() {
        // These are JVM-wide system properties. If they were left set, later code would still send
        // requests through the ports of a stopped server.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        adServer.stop();
        if (fixedServer != null) {
            fixedServer.stop();
        }
        // process-wide singletons outlive the test's application
        ReflectionHelpers.setField(DownloadReceiver.getInstance(), "registered", false);
        LocationTracker.getInstance().reset();
    }

    /**
     * Plain http requests go to port, and https requests send their CONNECT to tunnelPort, both on
     * the loopback address.
     */
    protected static void pointProxyAt(int port, int tunnelPort) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(tunnelPort));
    }

    private static void pointProxyAt(AdServerStandIn server) {
        pointProxyAt(server.getPort(), server.getTunnelPort());
    }

    /** Points the SDK at a server that answers every request with this body. */
    protected void answerWith(final String body) throws IOException {
        // This handler replaces the recording one and does not call it, so nothing it serves
        // appears in any request log, including adServer's.
        fixedServer = new AdServerStandIn(0) {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] bytes = body.getBytes("UTF-8");
                // HttpExchange takes -1 as "no body" and 0 as chunked. An empty body therefore
                // sends -1, while "ok" sends 2.
                exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        };
        // From here on, adServer stays running but gets no new traffic. Both servers are stopped
        // after the test.
        pointProxyAt(fixedServer);
    }

    protected static void idle() {
        // Runs the tasks already queued on the paused main looper, such as callbacks that
        // background threads have posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, as the HTTP replies come in. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds. Each round sleeps first so HTTP threads
        // can post their results, then idles so the posts run. If time runs out it returns
        // silently, so callers must assert the condition themselves.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    /** The requests the ad server got that start with this, e.g. "GET /track/click". */
    protected List<String> requests(String start) {
        // getRequests gives a copy taken under the server's lock, so this loop is unaffected by
        // requests arriving meanwhile.
        List<String> found = new ArrayList<String>();
        for (String request : adServer.getRequests()) {
            if (request.startsWith(start)) {
                found.add(request);
            }
        }
        return found;
    }

    /** A form field of a POST the ad server got. */
    protected static String field(String request, String name) {
        // The logged form is "POST /path body", so the first field follows a space and later ones
        // follow an ampersand. For example, field("POST /romeapi_v2.php gamegsId=k&adtype=1",
        // "adtype") gives "1". The value stays URL-encoded, and a missing field gives null.
        Matcher matcher = Pattern.compile("[ &]" + name + "=([^&]*)").matcher(request);
        return matcher.find() ? matcher.group(1) : null;
    }

    protected void waitForRequests(String start, int count) throws InterruptedException {
        // count is a minimum, so extra requests still end the wait.
        waitFor(() -> requests(start).size() >= count);
    }

    /** Runs the tracker services the SDK started, as Android would. */
    protected void runStartedServices() {
        Intent intent;
        // Each intent is taken off the queue once. Services started while this loop runs are
        // picked up too, because it stops only when the queue is empty.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Creates the service and delivers one start command with flags 0 and start id 1. The
            // service is never destroyed.
            Robolectric.buildService(GSEventHandleService.class, intent).create().startCommand(0, 1);
        }
    }

    protected static void pageFinished(WebView webView) {
        // Calls the installed client's callback directly instead of loading a page, then runs
        // whatever the callback posted.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "about:blank");
        idle();
    }

    protected static void click(WebView webView, String url) {
        // Hands the url to the client as if the user had tapped it. The boolean result is ignored.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
        idle();
    }

    /**
     * Depth-first search in child order that returns the first match, which can be the view
     * itself. A null view or no match gives null.
     */
    protected static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    protected GSEventListener listener() {
        // Each callback appends one entry, with the error code or the message text added where
        // there is one. A test can then compare the whole ordered list, for example ["prepared",
        // "exposure", "clicked"].
        return new GSEventListener() {
            public void onAdsPrepared() {
                heard.add("prepared");
            }

            public void onAdsPrepareFailed(GSErrorCode errorCode) {
                heard.add("failed " + errorCode);
            }

            public void onAdsExposure() {
                heard.add("exposure");
            }

            public void onAdsClicked() {
                heard.add("clicked");
            }

            public void onAdsClosed() {
                heard.add("closed");
            }

            public void getMsg(String msg) {
                heard.add("msg " + msg);
            }
        };
    }
}
