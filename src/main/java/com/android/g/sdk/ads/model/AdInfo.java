/*
 * Holds one parsed ad: composed HTML, pixel size, media type, ad form, a download flag, lists of
 * click, install, download and download-complete tracking strings, and a map of exposure tracking
 * lists. Setters store and getters return the same list and map instances, so a caller changing a
 * returned list changes this object. type has a getter and no setter here, while adForm has a
 * setter and no getter.
 */
package com.android.g.sdk.ads.model;

import java.util.ArrayList;
import java.util.Map;

/**
 * Advertising data object.
 */
public class AdInfo {
    /**
     * The markup the interstitial controller loads into the ad web view.
     */
    private String html; // composited html
    private int type; // ad media type
    /**
     * Sizes in pixels; the interstitial controller uses the matching values of the web view to
     * size it in its container.
     */
    private int widthPix, heightPix;
    private int adForm;// ad form
    private boolean download;//download or not
    private ArrayList<String> clickTrack;
    private ArrayList<String> installTrack;
    private ArrayList<String> downloadTrack;
    private ArrayList<String> downloadCompleteTrack;
    /**
     * Each key maps to its own list of exposure tracking strings; null until set.
     */
    private Map<String, ArrayList<String>> exposureTrack;

    private String tracebackUrl;

    public ArrayList<String> getInstallTrack() {
        return this.installTrack;
    }

    public void setInstallTrack(ArrayList<String> install_tracker) {
        this.installTrack = install_tracker;
    }

    public String getTracebackUrl() {
        return tracebackUrl;
    }

    public void setTracebackUrl(String tracebackUrl) {
        this.tracebackUrl = tracebackUrl;
    }

    public int getType() {
        return this.type;
    }

    public int getWidthPix() {
        return this.widthPix;
    }

    public int getHeightPix() {
        return this.heightPix;
    }

    public String getHtml() {
        return html;
    }

    public void setHtml(String html) {
        this.html = html;
    }

    public void setWidthPix(int widthPix) {
        this.widthPix = widthPix;
    }

    public void setHeightPix(int heightPix) {
        this.heightPix = heightPix;
    }

    public void setAdForm(int adForm) {
        this.adForm = adForm;
    }

    public Map<String, ArrayList<String>> getExposureTrack() {
        return exposureTrack;
    }

    public void setExposureTrack(Map<String, ArrayList<String>> exposure_track) {
        exposureTrack = exposure_track;
    }

    public ArrayList<String> getClickTrack() {
        return clickTrack;
    }

    public void setClickTrack(ArrayList<String> click_track) {
        this.clickTrack = click_track;
    }

    public void setDownloadTrack(ArrayList<String> download_track) {
        this.downloadTrack = download_track;
    }

    public void setDownloadCompleteTrack(ArrayList<String> download_Complete_track) {
        this.downloadCompleteTrack = download_Complete_track;
    }

    public ArrayList<String> getDownloadTrack() {
        return this.downloadTrack;
    }

    public ArrayList<String> getDownloadCompleteTrack() {
        return this.downloadCompleteTrack;
    }

    /**
     * Only the value 2 marks a download ad; 1, 0 or any other number gives false.
     */
    public void setDownload(int download){
        if (download == 2){
            this.download = true;
        }else {
            this.download = false;
        }
    }

    public boolean isDownload() {
        return download;
    }

}
