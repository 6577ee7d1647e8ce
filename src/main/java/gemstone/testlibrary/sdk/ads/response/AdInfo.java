/*
 * Plain holder for one parsed ad: lists of exposure and click tracking URLs, the show and landing
 * URLs, its size, its HTML markup and a form code.
 */
package gemstone.testlibrary.sdk.ads.response;

import java.util.ArrayList;

public class AdInfo {
    /**
     * The lists are stored as passed, not copied, and the getters return those same instances, so
     * a caller's changes show through.
     */
    private ArrayList<String> exposureTracks;
    private ArrayList<String> clickTracks;
    private String showUrl;

    private String landingUrl;
    private int width, height;
    private String html;

    private int adForm;

    public void setExposureTracks(ArrayList<String> exposureTracks) {
        this.exposureTracks = exposureTracks;
    }

    public void setClickTracks(ArrayList<String> clickTracks) {
        this.clickTracks = clickTracks;
    }

    public String getLandingUrl() {
        return landingUrl;
    }

    public void setWidth(int widthPix) {
        this.width = widthPix;
    }

    public void setHeight(int heightPix) {
        this.height = heightPix;
    }

    public String getShowUrl() {
        return showUrl;
    }

    public void setShowUrl(String show_url) {
        this.showUrl = show_url;
    }

    public ArrayList<String> getExposureTracks() {
        return this.exposureTracks;
    }

    public ArrayList<String> getClickTracks() {
        return this.clickTracks;
    }

    public void setLandingUrl(String land_url) {
        this.landingUrl = land_url;
    }

    public void setHtml(String html) {
        this.html = html;

    }

    public void setAdForm(int adForm) {
        this.adForm = adForm;
    }
}
