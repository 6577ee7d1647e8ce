/*
 * Keeps the signed-in session in static fields shared with MsdkCallback. It also forwards login
 * result codes, through the inherited QinUnityMessage, to target DontDestroy_Qin with method
 * TencentResult.
 */
package com.mellevex.game.inApp;

import android.app.Activity;
import android.util.Log;

import com.mellevex.game.E2WApp;

public class InAppWXGAME extends InAppBase
{
	public static String openId  = "";
	public static String pf      = "";
	public static String pfKey   = "";
	public static Activity instance ; 
	public static int platform;


	void LoginSResult(String str)
	{
		// On any other platform the code is dropped without a log.
		if(E2WApp.Platform == 1001)
		{
	       	Log.e("IAP", "LoginSResult" + str);
	    	// Both Exception and Error are caught, so a failing forward only prints a stack trace.
	    	try
	    	{
		       	Log.e("IAP", "LoginSResult_1" + str);
	    		QinUnityMessage("DontDestroy_Qin", "TencentResult", str);
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    	} catch (Error e) {
	    		e.printStackTrace();
	    	} 
		}
	}

	
}
