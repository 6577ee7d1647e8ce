/*
 * Feeds JSON ad responses straight into AdResponseParser.parse and checks the AdInfo it returns.
 * Form 1 carries base64 HTML, which is decoded as is. Form 2 has its HTML built from a template
 * around showurl and clickurl. Clicktype 2 marks the ad as a download, and trackurl supplies the
 * exposure, click, download, download-complete and install tracker lists.
 */
package com.android.g.sdk.m.p.parser;

import android.util.Base64;

import com.android.g.sdk.ads.model.AdInfo;
import com.android.g.sdk.ads.model.HtmlTemplate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AdResponseParserTest {

    @Test
    public void htmlAdIsDecodedAndItsTrackersRead() {
        // The HTML is encoded with the platform Base64 so the parser's decoding is its exact
        // inverse. trim drops the trailing newline that DEFAULT adds.
        String html = Base64.encodeToString("<p>ad</p>".getBytes(), Base64.DEFAULT);
        AdInfo ad = AdResponseParser.parse("{\"form\":1,\"width\":320,\"height\":50,\"clicktype\":1,"
                + "\"metairalType\":1,\"html\":\"" + html.trim() + "\",\"tracebackurl\":\"\",\"trackurl\":{"
                + "\"show\":{\"0\":[\"a\",\"b\"],\"5\":[\"c\"]},\"click\":[\"d\"],\"sdurl\":[\"e\"],"
                + "\"edurl\":[\"f\"],\"iurl\":[\"g\"]}}");

        assertEquals("<p>ad</p>", ad.getHtml());
        assertEquals(320, ad.getWidthPix());
        assertEquals(50, ad.getHeightPix());
        assertFalse(ad.isDownload());
        // Exposure trackers are kept per key of the show object: here "0" with two URLs and "5"
        // with one.
        assertEquals(Arrays.asList("a", "b"), ad.getExposureTrack().get("0"));
        assertEquals(Arrays.asList("c"), ad.getExposureTrack().get("5"));
        // click, sdurl, edurl and iurl map, in that order, to the click, download,
        // download-complete and install trackers.
        assertEquals("d e f g", ad.getClickTrack().get(0) + " " + ad.getDownloadTrack().get(0) + " "
                + ad.getDownloadCompleteTrack().get(0) + " " + ad.getInstallTrack().get(0));
    }

    @Test
    public void imageAdIsBuiltFromTheTemplateAndDownloadsOnlyOnClickType2() {
        AdInfo ad = AdResponseParser.parse("{\"form\":2,\"width\":320,\"height\":480,\"clicktype\":2,"
                + "\"metairalType\":2,\"showurl\":\"http://x/a.png\",\"clickurl\":\"http://x/l?a=1&b=\\\"2\\\"\","
                + "\"tracebackurl\":\"http://x/t\"}");

        // The ampersand and double quotes in the click URL come out HTML-escaped inside the
        // anchor.
        assertTrue(ad.getHtml().contains("<a href=\"http://x/l?a=1&amp;b=&quot;2&quot;\" target=\"_blank\">"));
        assertTrue(ad.getHtml().contains("<img id=\"imgs\" src=\"http://x/a.png\">"));
        assertTrue(ad.isDownload());
        assertEquals("http://x/t", ad.getTracebackUrl());
        // With no trackurl in the response, the click track is null rather than empty.
        assertNull(ad.getClickTrack());
        ad.setDownload(0);
        assertFalse(ad.isDownload());
        // The template also escapes single quotes, as &#39;.
        assertTrue(HtmlTemplate.buildInterstitialHtml("'q'", null).contains("href=\"&#39;q&#39;\""));
    }
}
