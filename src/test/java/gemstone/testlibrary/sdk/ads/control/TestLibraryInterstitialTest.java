package gemstone.testlibrary.sdk.ads.control;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

import support.AdServerTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class TestLibraryInterstitialTest extends AdServerTest {

    private InterstitialController prepare(String key) throws InterruptedException {
        InterstitialController controller = new InterstitialController(Robolectric.buildActivity(Activity.class).setup().get());
        controller.setCredentials(key, "channel");
        controller.setEventListener(listener());
        controller.prepare();
        waitFor(() -> !heard.isEmpty());
        return controller;
    }

    @Test
    public void prepareGivesTheListenerTheReplyThroughGetMsg() throws Exception {
        InterstitialController controller = prepare("key-9");
        assertEquals(1, heard.size());
        assertTrue(heard.get(0), heard.get(0).startsWith("msg {\"form\":2,\"width\":320,\"height\":480,\"metairalType\":2"));
        assertFalse(controller.isReady());
        String request = requests("POST /romeapi_v2.php").get(0);
        assertEquals("key-9 channel 2", field(request, "gamegsId") + " " + field(request, "channelId") + " "
                + field(request, "adtype"));
    }

    @Test
    public void emptyKeyFailsWithInvalidRequest() throws Exception {
        prepare("");
        assertEquals(Arrays.asList("failed INVALID_REQUEST"), heard);
    }
}
