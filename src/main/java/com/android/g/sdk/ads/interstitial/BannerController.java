/*
 * Drives one banner slot by asking the base controller for an ad, swapping the delivered web view
 * into the container, and refreshing on a timer. requestAd turns adSize into a dip size, builds an
 * AdRequest with form 1 and hands it to sendRequest. BannerListener receives the base controller's
 * callbacks: a prepared ad is shown and its HTML loaded, and each exposure is tracked and arms the
 * next refresh through refreshHandler. pause and resume gate those refreshes, and resume replays
 * one that fell due while paused. setAdSize must come before requestAd, because adSize is
 * dereferenced there.
 */
package com.android.g.sdk.ads.interstitial;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.android.g.sdk.m.p.GSAdSize;
import com.android.g.sdk.m.p.GSBanner;
import com.android.g.sdk.m.p.GSErrorCode;
import com.android.g.sdk.m.p.GSEventListener;
import com.android.g.sdk.m.p.util.DeviceUtil;
import com.android.g.sdk.m.p.util.Logger;
import com.android.g.sdk.m.p.parser.AdRequest;
import com.android.g.sdk.m.p.parser.AdWebView;

public class BannerController extends BaseAdController{
	
	private final String tag = "GSBannerCtrl";
	
	private String gsMobKey;
	private String gsChannelID;
	private GSAdSize adSize;
	
	private boolean running = true;
	private boolean refreshPending = false;
	
	private int refreshSeconds;
	
	private GSEventListener eventListener;
	
	public BannerController(Context context) {
		super(context);
		
		super.setListener(new BannerListener());
	}
	
	private GSBanner container;
	
	public void setContainer(GSBanner bannerContainer){
		container = bannerContainer;
	}
	
	public void setAdKeys(String mobkey, String channelId){
		gsMobKey = mobkey;
		gsChannelID = channelId;
	}
	
	public void requestAd(){
		
		AdRequest request = new AdRequest(gsMobKey, gsChannelID);
		request.setAdForm(1);
		
		int width = 0;
		int height = 0;
		
		// BANNER follows the device: tablets get 728x90 and phones 320x50. A size matching none of
		// the three checks leaves the request at 0x0.
		if (adSize.equals(GSAdSize.BANNER)) {
			if(DeviceUtil.isTablet(getContext())){
				width = 728;
				height = 90;
			} else {
				width = 320;
				height = 50;
			}
		}
		
		if (adSize.equals(GSAdSize.BANNER_320x50)) {
			width = 320;
			height = 50;
		}
		
		if (adSize.equals(GSAdSize.BANNER_728x90)) {
			width = 728;
			height = 90;
		}
		
		request.setWidthDip(width);
		request.setHeightDip(height);
		
		sendRequest(request);
		// Drops any refresh already queued, so that after this request only the one armed by the
		// next exposure can fire.
		cancelRefresh();
	}
	
	/**
	 * Message 2 means "refresh now". While paused, the refresh is only recorded in refreshPending
	 * so that resume can perform it.
	 */
	private final Handler refreshHandler =  new Handler(){
		public void handleMessage(android.os.Message msg) {
			if(msg.what == 2){
				if(running == true) {
					requestAd();
				} else {
					refreshPending = true;
				}
			}
			
			super.handleMessage(msg);
		};
	};
	
	/**
	 * Overrides the base version, which clears the base handler's message 2 (delayed exposure
	 * trackers), so calls from this class leave those trackers queued.
	 */
	@Override
	void cancelRefresh() {
		refreshHandler.removeMessages(2);
	}
	
	/**
	 * A value of 0 turns auto refresh off. Any other value below 15, negatives included, is raised
	 * to 15, so 5 gives 15 while 30 stays 30.
	 */
	public void setRefreshSeconds(int second){
		if(second == 0){
			refreshSeconds = 0;
		} else if ( second < 15){
			refreshSeconds = 15;
		} else {
			refreshSeconds = second;
		}
	}

	public void setEventListener(GSEventListener eventListener) {
		this.eventListener = eventListener;
	}

	public void setAdSize(GSAdSize size) {
		adSize = size;
	}

	@Override
	String getAdType() {
		return "Banner";
	}
	
	private class BannerListener implements AdStateListener{

		@Override
		public void onRequestStart() {
			Logger.info(tag, "banner start to request new ad");
		}

		@Override
		public void onPrepareFailed(GSErrorCode msg) {
			// The base controller reports SUCCESS through this callback before parsing, so it is
			// filtered out and only real failures reach the app.
			if (!msg.equals(GSErrorCode.SUCCESS)) {
				if(eventListener != null) {
					eventListener.onAdsPrepareFailed(msg);
				}
			}
		}

		@Override
		public void onPrepared(String html, AdWebView webView) {
			Logger.info(tag, "Banner material prepared");
			showAdView(webView);
			loadHtml(html, webView);
		}

		@Override
		public void onLoading() {
			Logger.info(tag, "banner web start to load ads");
		}

		/**
		 * Each exposure arms the next refresh, so the refresh chain continues only while new ads
		 * keep loading to exposure.
		 */
		@Override
		public void onExposure() {
			
			trackEvent("exposure");
			
			if(eventListener != null){
				eventListener.onAdsExposure();
			}
			scheduleRefresh();
		}

		@Override
		public void onClicked(String url) {
			trackEvent("clicked");
			onAdClicked(url);
			if(eventListener != null){
				eventListener.onAdsClicked();
			}
		}
		
		
	}
	
	/**
	 * The delay is in milliseconds, so 15 seconds gives 15000.
	 */
	private void scheduleRefresh() {
		if(refreshSeconds != 0){
			refreshHandler.sendEmptyMessageDelayed(2, refreshSeconds * 1000);
		}
	}
	
	/**
	 * Replaces the container's first child with the new view and leaves any other children in
	 * place.
	 */
	private void showAdView(AdWebView adWebView ){
		
		if(container != null){
			Logger.info(tag, "Banner container has child view " + container.getChildCount());
			if(container.getChildCount() > 0 ){
				container.removeViewAt(0);
			}
			container.addView(adWebView);
			Logger.info(tag, "Banner container set new banner ad , and has child view count is " + container.getChildCount());
		}
	}
	
	public void pause(){
		running = false;
	}

	public void resume() {
		running = true;
		if(refreshPending == true){
			Logger.info(tag, "Auto Refresh in pause and start to request new ad");
			refreshPending = false;
			requestAd();
		}
	}
	
	/**
	 * Clears refresh messages and the shown view before the base controller unbinds the service
	 * and unregisters the download receiver.
	 */
	@Override
	public void destroy() {
		if (refreshHandler.hasMessages(2)) {
			refreshHandler.removeMessages(2);
		}
		if(container != null){
			container.removeAllViews();
		}
		
		super.destroy();
	}
}
