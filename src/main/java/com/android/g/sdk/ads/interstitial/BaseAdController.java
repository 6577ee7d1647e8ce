/*
 * Holds the request, display, tracking and click logic shared by ad controllers. sendRequest
 * collects app, device, network and location fields, posts them to the ad server, parses the reply
 * into adBean and wraps its HTML in an AdWebView for the listener. handler message 1 replays
 * pendingRequest when a ready ad is not loaded in time, and message 2 carries a tracker URL list
 * to send. Tracker URLs go to GSEventHandleService. A shared DownloadReceiver attaches completion
 * and install trackers when a download begins. setListener must be called before sendRequest,
 * because the notify methods dereference listener.
 */
package com.android.g.sdk.ads.interstitial;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.android.g.sdk.ads.location.LocationTracker;
import com.android.g.sdk.ads.model.AdInfo;
import com.android.g.sdk.m.p.GSBrowserActivity;
import com.android.g.sdk.m.p.GSErrorCode;
import gemstone.testlibrary.sdk.ads.util.AdIdProvider;
import com.android.g.sdk.m.p.util.AppInfoUtil;
import com.android.g.sdk.m.p.util.DeviceInfoUtil;
import com.android.g.sdk.m.p.util.DeviceUtil;
import com.android.g.sdk.m.p.util.DimenUtil;
import com.android.g.sdk.m.p.util.Logger;
import gemstone.testlibrary.sdk.ads.util.NetworkUtils;
import gemstone.testlibrary.sdk.ads.util.StringUtils;
import com.android.g.sdk.m.p.util.http.HttpClient;
import com.android.g.sdk.m.p.util.http.HttpRequest;
import com.android.g.sdk.m.p.util.http.HttpResponse;
import com.android.g.sdk.m.p.parser.AdRequest;
import com.android.g.sdk.m.p.parser.AdResponseParser;
import com.android.g.sdk.m.p.parser.AdWebView;
import com.android.g.sdk.tracking.service.DownloadReceiver;
import com.android.g.sdk.tracking.service.DownloadStatusListener;
import com.android.g.sdk.tracking.service.GSEventHandleService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

abstract class BaseAdController {
	
	private AdStateListener listener;
	private AdInfo adBean = null;
	private AdRequest pendingRequest;
	
	private final Context context;
	/**
	 * what 1 marks an expired ad that is re-requested. what 2 holds an ArrayList of tracker URLs,
	 * placed there by trackEvent.
	 */
	private final Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 1){
				adBean = null;
				sendRequest(pendingRequest);
			}
			
			if(msg.what == 2){
				sendTrackers((ArrayList<String>)msg.obj);
			}
			
			super.handleMessage(msg);
		}
		
	};
	
	/**
	 * serviceBound keeps unbindService from unbinding a connection that bindService did not
	 * accept.
	 */
	private ServiceConnection serviceConnection = null;
	private boolean serviceBound = false;
	
	protected void unbindService(){
		Logger.info("BASE", "unbind");
		if(serviceConnection != null && serviceBound == true){
			context.getApplicationContext().unbindService(serviceConnection);
			serviceBound = false;
		}
	}
	
	private void bindDownloadService() {
		serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				serviceBound = true;
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				
			}
		};
		
		Intent downloadService = new Intent(getContext(), GSEventHandleService.class);
		
		// bindService returns whether the bind was accepted. onServiceConnected also sets the flag
		// once the service is connected.
		serviceBound = context.getApplicationContext().bindService(downloadService, serviceConnection, Context.BIND_AUTO_CREATE);
	}
	
	Context getContext() {
		return context;
	}
	
	/**
	 * getAdType() runs here, before the subclass constructor body, so a subclass must answer it
	 * without relying on its own fields.
	 */
	BaseAdController(Context context){
		this.context = context;
		bindDownloadService();
		
		// downloadReceiver is a field initializer, so it already holds the shared instance here
		// even though it is declared further down.
		if(downloadReceiver != null) {
			downloadReceiver.addListener(getAdType(), new DownloadStatusListener() {
				@Override
				public void onDownloadBegin(String downloadUrl) {
					Logger.debug("Download", "download start");
					
					// Reads the current adBean and clickId at the moment the download begins, so
					// the trackers reflect the most recently shown and clicked ad.
					downloadReceiver.setDownloadDoneTrackers(downloadUrl, replaceMacros(adBean.getDownloadCompleteTrack()));
					downloadReceiver.setInstallTrackers(downloadUrl, replaceMacros(adBean.getInstallTrack()));
					
					trackEvent("DownloadStart");
				}
			});
		}
		
		downloadReceiver.register(this.context);
	}

	void setListener(AdStateListener listener){
		this.listener = listener;
	}
	
	/**
	 * The request is kept in pendingRequest so that expiry message 1 can send it again unchanged.
	 */
	void sendRequest(AdRequest adRequest){
		
		this.pendingRequest = adRequest;
		
		Map<String, Object> map = new HashMap<String, Object>(); 
		
		map.put("gamegsId", adRequest.getGsMobKey());
		map.put("version", AppInfoUtil.getVersionName(context));
		map.put("channelId", adRequest.getGsChannelID());
		map.put("sdkversion", "1.3.4");
		map.put("apiversion", "1.0.0");
		map.put("secure", 0);
		map.put("ads", 1);
		map.put("adtype", adRequest.getAdForm());
		map.put("height", adRequest.getHeightDip());
		map.put("width", adRequest.getWidthDip());
		map.put("pkgname", context.getPackageName());
		map.put("os", "android");
		map.put("osversion", DeviceInfoUtil.getOsVersion());
		map.put("devicetype", DeviceUtil.isTablet(context) ? "1" : "0");
		map.put("vendor", DeviceInfoUtil.getVendor());
		map.put("model", DeviceInfoUtil.getModel());
		map.put("screenwidth", DeviceUtil.getScreenSize(context)[0]);
		map.put("screenheight", DeviceUtil.getScreenSize(context)[1]);
		map.put("dpr", DeviceUtil.getDensity(context));
		map.put("mac", DeviceInfoUtil.getMacAddress(context));
		map.put("imei", DeviceInfoUtil.getImei(context));
		map.put("imsi", DeviceInfoUtil.getImsi(context));
		map.put("gpid", AdIdProvider.getAdvertisingId(context));
		map.put("o1", DeviceInfoUtil.getO1(context));
		map.put("ua", DeviceInfoUtil.getUserAgent(context));

		String netType = NetworkUtils.getNetworkType(context);
		// A network type of "unknown" is reported to the server as "CELLULAR UNKNOWN".
		if (netType.equals("unknown")) {
			netType = "CELLULAR UNKNOWN";
		}
		map.put("networktype", netType);

		// Orientation is sent as 3 for landscape and 1 otherwise.
		map.put("orientation", DeviceUtil.isLandscape(context) ? 3 : 1 );
		map.put("carrierno", DeviceInfoUtil.getCarrierNumber(context));
		map.put("bssid", NetworkUtils.getBssid(context));
		map.put("ssid", NetworkUtils.getSsid(context));
		
		map.put("time", System.currentTimeMillis());
		
		LocationTracker locationTracker = LocationTracker.getInstance();
		LocationTracker.LocationFix locFix = locationTracker.getLastFix(this.context);
		// Coordinates are sent only when the fix carries a location. Cell lac and cid are sent for
		// any non-null fix.
		if(locFix != null){
			if(locFix.getLocation() != null){
				map.put("lat", locFix.getLocation().getLatitude());
				map.put("lon", locFix.getLocation().getLongitude());
				map.put("accu",locFix.getLocation().getAccuracy());
				// geotype is 1 for a fix of type "FINAL" and 2 for any other type.
				map.put("geotype", locFix.getLocType().equals("FINAL") ? 1 : 2);
			}
			
			map.put("lac", locationTracker.getCellLac(this.context));
			map.put("cid", locationTracker.getCellId(this.context));
			
		}
		
		HttpRequest httpRequest = new HttpRequest("https://ads.example/romeapi_v2.php", map);
		// The listener hears about the start before the HTTP call is executed.
		notifyRequestStart();
		
		new HttpClient(true, new HttpClient.ResponseCallback() {
			@Override
			public void onResponse(HttpResponse response) {
				// A 200 response with a non-empty body reports SUCCESS and then parses the body.
				// An empty body gives INVALID_REQUEST and any other status gives NETWORK_ERROR. If
				// parsing returns null, showAd reports INTERNAL_ERROR.
				if(response != null && response.getStatusCode() == 200){
					String resultJson = response.getBody();
					if(StringUtils.isNotEmpty(resultJson)){
						notifyError(GSErrorCode.SUCCESS);
						adBean = AdResponseParser.parse(response.getBody());
						showAd();
					} else {
						notifyError(GSErrorCode.INVALID_REQUEST);
					}
				}else {
					notifyError(GSErrorCode.NETWORK_ERROR);
				}
			}
		}).execute(httpRequest);
		
	}
	
	private void showAd() {
		if(adBean != null){
			String html = adBean.getHtml();
			
			if(!StringUtils.isNotEmpty(html)){
				notifyError(GSErrorCode.NO_FILL);
			} else {
				AdWebView view = new AdWebView(context, listener, getAdType());
				
				view.setIsDownload(adBean.isDownload());
				
				// The width and height from the response are treated as dip and converted to
				// pixels for the view.
				int[] size = DimenUtil.dipToPixels(context, adBean.getWidthPix(), adBean.getHeightPix());
				
				view.setSize(size[0], size[1]);
				
				if(handler != null ) {
					// The ready ad expires after 1800 seconds unless the response type is
					// positive. For example, a type of 600 queues message 1 after 600000 ms.
					// loadHtml cancels that message.
					int expiredTime = 1800;
					
					if(adBean.getType() > 0){
						expiredTime = adBean.getType();
					}
					
					handler.sendEmptyMessageDelayed(1, expiredTime * 1000);
				}
				
				notifyAdReady(html, view);
			}
		} else {
			notifyError(GSErrorCode.INTERNAL_ERROR);
		}
	}

	/**
	 * Once the HTML is loaded, the pending expiry is removed, so expiry only covers the gap
	 * between ready and load.
	 */
	void loadHtml(String html, AdWebView adWebView){
		if(handler != null && handler.hasMessages(1)){
			handler.removeMessages(1);
		}
		
		adWebView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
		
	}
	
	abstract String getAdType();
	
	/**
	 * For "exposure", one delayed message 2 is queued for each key of the exposure map, and the
	 * key is taken as seconds: "0" sends at once and "5" after 5000 ms. A key that is not an
	 * integer string makes Integer.valueOf throw. The direct send at the end then receives null
	 * for this position.
	 */
	void trackEvent(String trackerPosition){
		
		if(trackerPosition.equals("exposure")) {
			Map<String, ArrayList<String>> exposure_track = adBean.getExposureTrack();
			if (exposure_track != null && exposure_track.size() > 0) {
				Set<String> keySet = exposure_track.keySet();
				for (String key : keySet) {
					int second = Integer.valueOf(key);
					
					ArrayList<String> tracker = exposure_track.get(key);
					Message msg = Message.obtain();
					msg.what = 2;
					msg.obj = tracker;
					handler.sendMessageDelayed(msg, second * 1000);
				}
			}
		}

		ArrayList<String> url_tracker = null;
		
		Logger.debug("GSBaseAdCtrl", "mbean"+adBean);
		
		if(adBean != null){
		
			// "clicked" sends the click trackers as they are. "DownloadStart" sends the download
			// trackers after click-id substitution.
			if(trackerPosition.equals("clicked")){
				url_tracker = adBean.getClickTrack();
			}
		
			if(trackerPosition.equals("DownloadStart") ){
				url_tracker = adBean.getDownloadTrack();
			
				url_tracker = replaceMacros(url_tracker);
			}
		}
		
		sendTrackers(url_tracker);
		
	}
	
	private boolean hasTracebackUrl(){
		return StringUtils.isNotEmpty(adBean.getTracebackUrl());
	}
	
	/**
	 * When the ad has a traceback URL, this returns a new list in which every %%ClickID%% is
	 * replaced by the current clickId, which stays empty until a traceback reply sets it. Without
	 * a traceback URL, the input list is returned unchanged.
	 */
	private ArrayList<String> replaceMacros(ArrayList<String> url_tracker) {
		
		// substitutes the click id for the %%ClickID%% macro
		if (hasTracebackUrl()) {
			ArrayList<String> urls = url_tracker;

			if (url_tracker != null && url_tracker.size() > 0) {
				urls = new ArrayList<String>();

				for (String url : url_tracker) {
					Logger.debug("GSBaseAdCtrl", "replace marco" + url);
					if (StringUtils.isNotEmpty(url) && url.contains("%%ClickID%%")) {
						String download_url = url.replace("%%ClickID%%", clickId);
						urls.add(download_url);
					} else {
						urls.add(url);
					}
				}
			}

			return urls;
		}
		
		return url_tracker;
	}

	/**
	 * Null or empty lists send nothing. Otherwise the whole list goes to the service in one bundle
	 * with action 1.
	 */
	private void sendTrackers(ArrayList<String> url_tracker) {
		if(url_tracker != null && url_tracker.size() > 0 ){
			Bundle bundle = new Bundle();
			bundle.putInt("action", 1);
			bundle.putStringArrayList("trackerUrl", url_tracker);
			
			Intent trackerIntent = new Intent(context, GSEventHandleService.class);
			trackerIntent.putExtra("bundle", bundle);
			
			context.startService(trackerIntent);
		}
	}
	
	/**
	 * Removes pending exposure tracker messages from this controller's handler.
	 */
	void cancelRefresh() {
		if (handler != null && handler.hasMessages(2)) {
			handler.removeMessages(2);
		}
	}
	
	private void notifyAdReady(String html, AdWebView view){
		listener.onPrepared(html, view);
	}

	private void notifyRequestStart() {
		listener.onRequestStart();
	}

	private void notifyError(GSErrorCode errorMsg){
		listener.onPrepareFailed(errorMsg);
	}
	
	private final DownloadReceiver downloadReceiver = DownloadReceiver.getInstance();
	
	void destroy() {
		unbindService();
		if(downloadReceiver != null){
			downloadReceiver.unregister(context);
		}
	}
	
	/**
	 * clickId is set from a traceback reply and read by replaceMacros.
	 */
	private CharSequence clickId = "";
	private String downloadUrl = "";
	
	/**
	 * With a traceback URL, the click first fetches that URL. A reply of ret 0 supplies
	 * data.dstlink and data.clickid, and the link is opened as a download after macro
	 * substitution. Unparseable JSON falls back to the original URL with the ad's download flag. A
	 * non-zero ret opens nothing.
	 */
	void onAdClicked(String url) {
		if(hasTracebackUrl()){
			Logger.debug("GSBaseAdCtrl", "use specific url");
			HttpRequest httpRequest = new HttpRequest(adBean.getTracebackUrl(), null);
			
			new HttpClient(false, new HttpClient.ResponseCallback() {
				@Override
				public void onResponse(HttpResponse response) {
					try {
						JSONObject json = new JSONObject(response.getBody());
						if(json.getInt("ret") == 0){
							JSONObject dataJson = json.getJSONObject("data");
							if(dataJson != null){
								String realUrl = dataJson.getString("dstlink");
								clickId = dataJson.getString("clickid");
								if(StringUtils.isNotEmpty(realUrl)){
									openUrl(true, realUrl.replace("%%ClickID%%", clickId));
								}
							}
						}
					} catch (JSONException e) {
						openUrl(adBean.isDownload(), url);
					}
				}
			}).execute(httpRequest);
		} else {
			openUrl(adBean.isDownload(), url);
		}
    }

	/**
	 * Opens GSBrowserActivity with the URL, the ad type and the download flag. NEW_TASK is set
	 * because context need not be an Activity. A download URL is also kept in downloadUrl. An
	 * empty URL is only logged.
	 */
	private void openUrl(boolean isDownload, String url) {
		if (StringUtils.isNotEmpty(url)) {
			Intent intent = new Intent();
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(Intent.ACTION_VIEW);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.setClass(context, GSBrowserActivity.class);
			intent.putExtra("url", url);
			intent.putExtra("key", getAdType());
			intent.putExtra("isDownload", isDownload);
			if (isDownload) {
				downloadUrl = url;
			}
			context.startActivity(intent);
		} else {
			Logger.debug("GSBaseAdCtrl", "landing page url error");
		}
	}
}
