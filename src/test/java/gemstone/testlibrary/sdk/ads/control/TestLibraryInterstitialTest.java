/*
 * Runs the test library's interstitial controller against the fake ad server. prepare sets
 * credentials and the recording listener, calls prepare, and waits for the first event. The
 * prepared ad is then shown in a dialog, reported as exposed when its page finishes, and closed
 * with the close button. The POST to /romeapi_v2.php carries the key, the channel and the ad type.
 */
package gemstone.testlibrary.sdk.ads.control;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ImageView;

import com.android.g.sdk.m.p.parser.AdWebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import support.AdServerTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TestLibraryInterstitialTest extends AdServerTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Waiting on heard being non-empty covers both outcomes, because prepare's first event is
     * either the raw ad message or a failure.
     */
    private InterstitialController prepare(String key) throws InterruptedException {
        InterstitialController controller = new InterstitialController(activity);
        controller.setCredentials(key, "channel");
        controller.setEventListener(listener());
        controller.prepare();
        waitFor(() -> !heard.isEmpty());
        return controller;
    }

    @Test
    public void preparedAdIsShownInADialogUntilClosed() throws Exception {
        InterstitialController controller = prepare("key-9");
        assertEquals(1, heard.size());
        // The first event carries the raw ad JSON after the "msg " prefix.
        assertTrue(heard.get(0), heard.get(0).startsWith("msg {\"form\":2,\"width\":320,\"height\":480,\"metairalType\":2"));
        assertTrue(controller.isReady());

        controller.showInDialog(activity);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        AdWebView adView = find(dialog.getWindow().getDecorView(), AdWebView.class);
        assertTrue(shadowOf(adView).getLastLoadDataWithBaseURL().data.contains("src=\"http://ads.example/image/ad.png\""));
        pageFinished(adView);
        // Index 2 is checked because one more event comes before exposure, and exposure is
        // reported once pageFinished runs.
        assertEquals("msg exposure", heard.get(2));
        // The close button is the dialog's ImageView. Closing it reports closed, and the
        // controller is no longer ready.
        find(dialog.getWindow().getDecorView(), ImageView.class).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals("closed", heard.get(3));
        assertFalse(controller.isReady());
        String request = requests("POST /romeapi_v2.php").get(0);
        // The key, the channel and adtype 2 are sent as request fields.
        assertEquals("key-9 channel 2", field(request, "gamegsId") + " " + field(request, "channelId") + " "
                + field(request, "adtype"));
    }

    @Test
    public void emptyKeyFailsWithInvalidRequest() throws Exception {
        // An empty key never reaches ready, and INVALID_REQUEST is its only event.
        assertFalse(prepare("").isReady());
        assertEquals(Arrays.asList("failed INVALID_REQUEST"), heard);
    }
}
