/*
 * Turns the server's JSON reply into an AdInfo holding size, click type, HTML, traceback URL and
 * tracker lists. A missing required key or a wrong type throws JSONException, which is printed,
 * and parse then returns null. The caller treats that null as an internal error.
 */
package com.android.g.sdk.m.p.parser;

import com.android.g.sdk.ads.model.AdInfo;
import com.android.g.sdk.ads.model.HtmlTemplate;
import gemstone.testlibrary.sdk.ads.util.Base64Decoder;
import com.android.g.sdk.m.p.util.Logger;
import com.android.g.sdk.m.p.util.StreamUtil;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdResponseParser {
	
	public static AdInfo parse(String src) {
		try {
			JSONObject jsonObject = new JSONObject(src);
			
			AdInfo adInfo = new AdInfo();
			
			adInfo.setAdForm(jsonObject.getInt("form"));
			adInfo.setHeightPix(jsonObject.getInt("height"));
			adInfo.setWidthPix(jsonObject.getInt("width"));
			adInfo.setDownload(jsonObject.getInt("clicktype"));
			
			// The material type decides the HTML: 1 means base64-encoded HTML that is decoded
			// here, and 2 means an image URL and a click URL placed into the interstitial
			// template. Any other value leaves the HTML unset.
			int materialType = jsonObject.getInt("metairalType");
			
			if(materialType == 1){
				String base64_html = jsonObject.getString("html");
				Logger.debug("GSAdParser", "base64 html length " +base64_html.length());
				String html = StreamUtil.readString(new ByteArrayInputStream(Base64Decoder.decode(base64_html)));
				adInfo.setHtml(html);
			}
			
			if(materialType == 2){
				String img_url = jsonObject.getString("showurl");
				String outer_url = jsonObject.getString("clickurl");
				adInfo.setHtml(HtmlTemplate.buildInterstitialHtml(outer_url, img_url));
			}
			
			// tracebackurl is required, because getString throws when the key is absent.
			adInfo.setTracebackUrl(jsonObject.getString("tracebackurl"));
			JSONObject trackJson = null;
			
			if (jsonObject.has("trackurl")) {
				trackJson = jsonObject.getJSONObject("trackurl");
				if(trackJson != null){
					
					Logger.verbose("GSAdParser", trackJson.toString());
			
					// Inside trackurl, "show" is required. Its keys are delays in seconds that
					// trackEvent schedules, each mapped to its own URL list.
					JSONObject exposure_json = trackJson.getJSONObject("show");
					
					Map<String, ArrayList<String>> tracks = new HashMap<String, ArrayList<String>>();
					
					
					Iterator<String> it = exposure_json.keys();
					while(it.hasNext()){
						String key = it.next();
						tracks.put(key, parseTrackUrls(exposure_json, key));
					}
					
					adInfo.setExposureTrack(tracks);
					
					adInfo.setClickTrack(parseTrackUrls(trackJson, "click"));
	
					adInfo.setDownloadTrack(parseTrackUrls(trackJson, "sdurl"));
					
					adInfo.setDownloadCompleteTrack(parseTrackUrls(trackJson, "edurl"));
					
					adInfo.setInstallTrack(parseTrackUrls(trackJson, "iurl"));
	
				}
			}
			
			return adInfo;
			
		} catch (JSONException e) {
			e.printStackTrace();
		} 
		
		return null;
	}
	
	/**
	 * Returns null when the key is absent or its array is empty, so callers get a list only when
	 * there is at least one URL.
	 */
	private static ArrayList<String> parseTrackUrls(JSONObject json, String position ) throws JSONException{
		
		ArrayList<String> track = null;

		if(json != null ){
			if ( json.has(position)) {
				JSONArray json_array = json.getJSONArray(position);
				if (json_array != null && json_array.length() > 0) {
					track = new ArrayList<String>();
					for (int i = 0; i < json_array.length(); i++) {
						track.add(json_array.getString(i));
					}
				}
			}
		}
		return track;
	}
}
