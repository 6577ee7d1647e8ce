/*
 * Carries the parameters of one ad request: the mob key and channel are fixed at construction,
 * while form and dip size are set afterwards. sendRequest reads every field into the request map,
 * and unset ints go out as 0.
 */
package com.android.g.sdk.m.p.parser;

public class AdRequest {
	
	private int widthDip;
	private int heightDip;
	
	
	public int getHeightDip() {
		return heightDip;
	}

	public void setHeightDip(int heightDip) {
		this.heightDip = heightDip;
	}

	public int getWidthDip() {
		return widthDip;
	}

	public void setWidthDip(int widthDip) {
		this.widthDip = widthDip;
	}

	public AdRequest(String mobkey, String channelId){
		gsMobKey = mobkey;
		gsChannelID = channelId;
	}
	
	private int adForm;
	
	
	public int getAdForm() {
		return adForm;
	}

	public void setAdForm(int adForm) {
		this.adForm = adForm;
	}

	public String getGsMobKey() {
		return gsMobKey;
	}

	public String getGsChannelID() {
		return gsChannelID;
	}

	private String gsMobKey;
	private String gsChannelID;
}
