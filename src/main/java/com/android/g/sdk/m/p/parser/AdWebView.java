/*
 * Hosts ad HTML and reports its lifecycle to an AdStateListener. A page start is reported as
 * loading and a finished page as an exposure. Any navigation is reported as a click and blocked
 * inside the view. JavaScript is enabled and the background is transparent. setSize stores the
 * pixel size and applies it as layout params.
 */
package com.android.g.sdk.m.p.parser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.g.sdk.ads.interstitial.AdStateListener;
import com.android.g.sdk.m.p.util.Logger;

public class AdWebView extends WebView{

	private final String tag = "GSAdView";
	private final AdStateListener listener;
	
	private int widthPix;
	private int heightPix;
	
	private final Context context;
	
	private boolean downloadFlag=false;
	
	private String key;
	
	public int getWidthPix() {
		return widthPix;
	}

	public int getHeightPix() {
		return heightPix;
	}

	/**
	 * The clients are installed here, so callbacks are live before the controller loads any HTML.
	 */
	public AdWebView(Context context, AdStateListener listener, String key){
		super(context);
		
		this.key = key;
		this.context = context;
		this.listener = listener;
		
		setWebViewClient(new AdWebViewClient());
		setBackgroundColor(Color.TRANSPARENT);
		getSettings().setJavaScriptEnabled(true);
		setWebChromeClient(new AdChromeClient());
		setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		getSettings().setDefaultTextEncodingName("UTF-8");
		getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);
	}
	
	public void setIsDownload(boolean isDownload){
		downloadFlag = isDownload;
	}
	
	public void setSize(int widthPixel, int heightPixel){
		Logger.info(tag, String.format("Ad view set width %d and height %d", widthPixel, heightPixel));
		
		this.widthPix = widthPixel;
		this.heightPix = heightPixel;
		
		// A zero in either dimension makes the view fill its parent in both directions. For
		// example, 640x0 gives MATCH_PARENT by MATCH_PARENT.
		if(widthPixel == 0 || heightPixel == 0 ){
			setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		} else {
			setLayoutParams(new ViewGroup.LayoutParams(widthPixel, heightPixel));
		}
		
		
	}
	
	
	private class AdWebViewClient extends WebViewClient{

		@Override
		public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
			Logger.debug(tag, "error on page");
			super.onReceivedHttpError(view, request, errorResponse);
		}

		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			Logger.debug(tag, "error on page");
			super.onReceivedError(view, request, error);
		}

		/**
		 * Returning true stops the WebView from navigating, so each link goes to onClicked and the
		 * controller opens it instead.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			notifyClick(url);
			Logger.info(tag, "Ad onclick and override url loading " + url);
			return true;
		}

		/**
		 * Each finished page is reported as an exposure. For a banner, that sends exposure
		 * trackers and arms the next refresh.
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			Logger.info(tag, "Ad loading done " + url);
			Logger.info(tag, "web load finished " + view.getProgress());
			notifyExposure();
			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Logger.debug(tag, "Ad start loading " + url);
			notifyLoadStarted();
			super.onPageStarted(view, url, favicon);
			
		}
		
		
	}
	
	private class AdChromeClient extends WebChromeClient {

		@Override
		public void onCloseWindow(WebView window) {
			Logger.debug(tag, "on close windows");
			super.onCloseWindow(window);
		}
	}

	private void notifyLoadStarted(){
		listener.onLoading();
	}
	
	private void notifyExposure(){
		listener.onExposure();
	}
	
	private void notifyClick(String url){
		listener.onClicked(url);
	}
}
