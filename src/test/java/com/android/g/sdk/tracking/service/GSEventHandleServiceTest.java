/*
 * Checks the event service that fires tracker URLs, and the download receiver. start packs an
 * action code and a URL list into the bundle extra and runs one start command. The fake server's
 * GET log then shows which URLs were fetched.
 */
package com.android.g.sdk.tracking.service;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import support.AdServerTest;

import static org.junit.Assert.assertEquals;

public class GSEventHandleServiceTest extends AdServerTest {

    /**
     * Each call creates a fresh service instance and delivers exactly one start command, with the
     * bundle under the "bundle" extra.
     */
    private void start(int action, String... urls) {
        Bundle bundle = new Bundle();
        bundle.putInt("action", action);
        bundle.putStringArrayList("trackerUrl", new ArrayList<String>(Arrays.asList(urls)));
        Robolectric.buildService(GSEventHandleService.class, new Intent().putExtra("bundle", bundle))
                .create().startCommand(0, 1);
    }

    @Test
    public void eachTrackerIsRequestedWithItsMacrosStripped() throws Exception {
        // Only the two action-1 URLs are expected among the GETs read; the action-2 URL is not one
        // of them.
        start(2, "http://ads.example/track/other");
        // Every %% macro in the URL is replaced by an empty string before the GET.
        start(1, "http://ads.example/track/a?lat=%%LAT%%&lon=%%LON%%&dx=%%DOWNX%%&dy=%%DOWNY%%&ux=%%UPX%%&uy=%%UPY%%",
                "http://ads.example/track/b");
        waitForRequests("GET", 2);
        List<String> got = requests("GET");
        // The list is sorted because the two trackers may arrive in either order.
        Collections.sort(got);
        assertEquals(Arrays.asList("GET /track/a?lat=&lon=&dx=&dy=&ux=&uy=", "GET /track/b"), got);
    }

    @Test
    public void downloadBeginReachesOnlyTheListenerOfItsAdType() {
        final List<String> begun = new ArrayList<String>();
        DownloadReceiver receiver = DownloadReceiver.getInstance();
        // A listener registered for "Banner" receives the dUrl of a Download_Begin broadcast only
        // when its key is "Banner". The interstitial broadcast is ignored.
        receiver.addListener("Banner", begun::add);
        receiver.register(app);
        app.sendBroadcast(new Intent("Download_Begin").putExtra("key", "interstitial").putExtra("dUrl", "u1"));
        app.sendBroadcast(new Intent("Download_Begin").putExtra("key", "Banner").putExtra("dUrl", "u2"));
        idle();
        receiver.unregister(app);
        assertEquals(Arrays.asList("u2"), begun);
    }
}
