/*
 * Receives SDK callbacks for login, sharing, wakeup, relations and crash reports, and routes each
 * one on its flag. Login and wakeup results update the static session fields of InAppWXGAME. Each
 * callback builds a fresh InAppWXGAME instance to stop waiting, log the user in or out, or report
 * a code through LoginSResult. Share and relation results are also broadcast locally through
 * sendResult, which works only after the constructor has set the shared broadcast manager.
 */
package com.mellevex.game.inApp;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.mellevex.game.E2WApp;
import com.tencent.msdk.api.CardRet;
import com.tencent.msdk.api.LocationRet;
import com.tencent.msdk.api.LoginRet;
import com.tencent.msdk.api.ShareRet;
import com.tencent.msdk.api.TokenRet;
import com.tencent.msdk.api.WGPlatform;
import com.tencent.msdk.api.WGPlatformObserver;
import com.tencent.msdk.api.WakeupRet;
import com.tencent.msdk.consts.EPlatform;
import com.tencent.msdk.remote.api.PersonInfo;
import com.tencent.msdk.remote.api.RelationRet;
import com.tencent.msdk.tools.Logger;
import com.tencent.singlegame.adsdk.AdSDK;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

public class MsdkCallback implements WGPlatformObserver{
	/**
	 * Action of every Intent sent by sendResult; a local receiver must register for exactly this
	 * value to get results.
	 */
	public static final String LOCAL_ACTION ="com.tencent.tmgp.thesandbox";
	/**
	 * Static, so all sendResult calls use the manager set by the most recently built instance; it
	 * stays null until one is constructed.
	 */
	private static LocalBroadcastManager lbm;


	/**
	 * Gets the LocalBroadcastManager from the activity's application context and overwrites the
	 * static field.
	 */
	public MsdkCallback(Activity instance){
		lbm = LocalBroadcastManager.getInstance(instance.getApplicationContext());
	}
	
	
	/**
	 * Puts the text under the extra key Result. Does nothing when no MsdkCallback has been
	 * constructed yet.
	 */
	public static void sendResult(String strResult){
		if(lbm != null){
			Intent intent = new Intent(LOCAL_ACTION);
			intent.putExtra("Result", strResult);
			Log("send: " + strResult);
			lbm.sendBroadcast(intent);
		}
	}

	/**
	 * Flag -2 and the listed failure flags show the failure message. Flag 0 records the session
	 * and logs the user in. Flag 1003 is ignored. Any other flag also logs the user out and stops
	 * waiting.
	 */
	@Override
	public void OnLoginNotify(LoginRet ret) {
		InAppWXGAME inApp = new InAppWXGAME();
		Log("called" + "----------------------inApp");
		Log("ret.flag" + ret.flag);
		Log("OnLoginNotify - user_id=" + ret.user_id);
		Log("OnLoginNotify - open_id=" + ret.open_id);
		Log("OnLoginNotify - platform=" + ret.platform);
		Log("OnLoginNotify - pf=" + ret.pf);
		Log("OnLoginNotify - pf_key=" + ret.pf_key);
		switch (ret.flag){
		case -2:
			Log(ret.desc);
			Message("授权失败");
			break;
	    case 0://登陆成功
			// Platform 2 goes to the ad SDK as type 0 with the QQ id string. Every other platform,
			// including 1, goes as type 1 with the WX id string.
			if(ret.platform == 2)
			{
				AdSDK.setLoginData("0", "YOUR_QQ_APP_ID", ret.open_id, 0);
			}
			else
			{   
				AdSDK.setLoginData("1", "YOUR_WX_APP_ID", ret.open_id, 1);
			}
			
			
			inApp.stopWaiting();
	    	// Static fields, so InAppWXGAME instances created later, such as in OnShareNotify,
	    	// share this session.
	    	InAppWXGAME.openId = ret.open_id;
	    	InAppWXGAME.pf = ret.pf;
	    	InAppWXGAME.pfKey = ret.pf_key;
	    	InAppWXGAME.platform = ret.platform;

			
			
	        for (TokenRet tr : ret.token){
	        	switch (tr.type){
	        case 3:
	        	{
	        		String value = tr.value;
	        		long expiration = tr.expiration;
	        	}
	            break;
	    case 5:
	    	{
	    		String value = tr.value;
	    		long expiration = tr.expiration;
	    	}
	        break;
	        	}
	        }
	        // The login signal comes only after the session fields are set, and the start ad is
	        // shown after it.
	        inApp.letUserLogin();
	        
    		AdSDK.showStartAdView();
	        break;
		// These flags only show the message. Unlike default, they neither log the user out nor
		// stop waiting.
		case 1002:
		case 2000:
		case 2001:
		case 2002:
		case 2004:
		Message("授权失败");
		break;
		// Flag 1003 causes no message, no logout and no state change.
		case 1003:
		break;
		default:
			Message("授权失败");
		inApp.letUserLogout();
	    inApp.stopWaiting();
		break;
		}
		
	}
	
	/**
	 * On platform 1001 nothing is displayed: only the exact failure text is forwarded as
	 * LoginSResult("0"), and any other text is only logged. Elsewhere the text is shown as a short
	 * Toast on InAppWXGAME.instance, which must be set first.
	 */
	void Message(String str)
	{
		InAppWXGAME inApp = new InAppWXGAME();
		if(E2WApp.Platform == 1001)
    	{
			if (str.equals("授权失败")){
				inApp.LoginSResult("0");
			}
			E2WApp.LogLocal("[MsdkCallback]->" + "Message:" + "Unity");
    	}
    	else
    	{
    		E2WApp.LogLocal("[MsdkCallback]->" + "Message");
    		Toast.makeText(InAppWXGAME.instance, str, Toast.LENGTH_SHORT).show();
    	}
	}

	public void OnShareNotify(ShareRet ret) {
		InAppWXGAME inApp = new InAppWXGAME();
        String log;
        // Only flag 0 returns early. Every other flag continues to the failure path below, which
        // reports the failure itself unless a case of the switch has already reported it.
        boolean reported = false;
        switch (ret.flag) {
            case 0:
                log = "Share success";
                log += "\n" + ret.toString();
                sendResult(log);
                return;
            case 1001:
            case 2000:
            case 2001:
            case 2002:
                reported = true;
                // On platform 1001 these flags report LoginSResult("0") and skip onLoginFailed;
                // elsewhere they report the not-supported reason instead.
                if(E2WApp.Platform == 1001)
        		{
        			inApp.LoginSResult("0");
        			break;
        		}
                inApp.onLoginFailed("eFlag_WX_NotSupportApi");
                break;
            default:
                break;
        }
        Log(ret.desc);
        // Every non-zero flag reaches here and broadcasts the failure. For example, flag 2000 on
        // platform 1001 sends one LoginSResult("0") and then this broadcast.
        log = "Share faild: \n" + ret.toString();
        // For an unlisted flag on platform 1001, both LoginSResult("0") and
        // onLoginFailed("default") run; on other platforms only the latter runs.
        if(!reported && E2WApp.Platform == 1001)
		{
			inApp.LoginSResult("0");
		}
        if(!reported)
        {
        	inApp.onLoginFailed("default");
        }
        sendResult(log);
	}

	
	/**
	 * Flags 0 and 3004 count as success and only log. Flag 3002 does nothing. Flag 3003 reports
	 * code 5 for platform 1 or 6 for platform 2. Flag 3001 logs out and starts a new login. Any
	 * other flag logs out.
	 */
	@Override
	public void OnWakeupNotify(WakeupRet ret) {
		InAppWXGAME inApp = new InAppWXGAME();
		Log("called");
		Log(ret.toString() + ":flag:" + ret.flag);
		Log(ret.toString() + "desc:" + ret.desc);
		Log(ret.toString() + "platform:" + ret.platform);
		
		// Saved before the flag is checked, so the platform is updated even when the wakeup fails.
		InAppWXGAME.platform = ret.platform;
        if (ret.flag != 0 && 3004 != ret.flag)
        {
            if (3002 != ret.flag)
            {
            	if (ret.flag == 3003)
            	{
            		Log.e("IAP", "diff account ret.platform=" + ret.platform);
	                // On an account mismatch, platforms other than 1 and 2 report nothing.
	                if (ret.platform == 1)
	                {
	    	        	inApp.LoginSResult("5");
	                }	
	                else if (ret.platform == 2)
	                {
	    	        	inApp.LoginSResult("6");
	                }
            	}
            	else if (ret.flag == 3001)
            	{
            		Log("need login");
            		inApp.letUserLogout();
            		// Platform 1 logs in again through Weixin and platform 2 through QQ; any other
            		// platform stays logged out.
            		if(ret.platform == 1){
            			WGPlatform.WGLogin(EPlatform.ePlatform_Weixin);
		    		}else if(ret.platform == 2){
		    			WGPlatform.WGLogin(EPlatform.ePlatform_QQ);
		    		}
            	}
            	else{
            		Log("logout");
            		inApp.letUserLogout();
            	}
            }
        }
        else
        {
			Log("login success flag:" + ret.flag);
			Log("QQ" + ":flag:" + ret.flag);
        }
	}
	
	 public void OnRelationNotify(RelationRet relationRet)
	 {
	    // Persons are read only on flag 0, but the result text is logged and broadcast for every
	    // flag.
	    switch (relationRet.flag) {
	        case 0:
	            Vector<PersonInfo> persons = relationRet.persons;
	            // only the first person is logged
	            for(int i=0; i<1 && i<persons.size(); ++i){
	                PersonInfo person = persons.elementAt(i);
	                Logger.d("zyqwx" + "---" + "iii" + "---" + person.nickName + "----" + person.pictureLarge);
	            }
	            break;
	        default:
	            break;
	    }
	    String logStr = relationRet.toString();
		Log("OnRelationNotify" + logStr);
		sendResult(logStr);
	 }
	 
	 public void OnLocationGotNotify(LocationRet locationRet)
	 {
		
	 }

	@Override
	public void OnLocationNotify(RelationRet arg0) {
		
	}


	@Override
	public void OnFeedbackNotify(int arg0, String arg1) {
		
	}
	/**
	 * Unqualified Log(...) calls reach this helper, while Log.e and Log.d still resolve to
	 * android.util.Log. Output is at debug level with tag IAP and the prefix <MsdkCallback>.
	 */
	private static void Log(String strMessage){
		String TAG="IAP";
		Log.d(TAG, "<" + "MsdkCallback"+">"+strMessage);
	}


	/**
	 * Supplies no extra binary data for crash reports.
	 */
	@Override
	public byte[] OnCrashExtDataNotify() {
		return null;
		
	}
	
	/**
	 * Crash report text that ends with the current local time, formatted as year-month-day and
	 * 24-hour hours:minutes:seconds.
	 */
	@Override
	public String OnCrashExtMessageNotify() {
		Log("OnCrashExtMessageNotify called");
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return "new Upload extra crashing message for rqd1.7.8 on " + sdf.format(date);
	}
	
	@Override
	public void OnAddWXCardNotify(CardRet arg0) {
		
	}


	
}
