/*
 * Exercises the game's login SDK callback object. Results come in through the On...Notify methods
 * and are observed through the AdSDK, Unity, WGPlatform and MSDK log tags, the statics on
 * InAppWXGAME, toasts, and local broadcasts on LOCAL_ACTION. Setup sets E2WApp.Platform to 1001
 * and points InAppWXGAME.instance at a fresh activity. The login-failure path depends on Platform,
 * and unregister reads instance.
 */
package com.mellevex.game.inApp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mellevex.game.E2WApp;
import com.tencent.msdk.api.LoginRet;
import com.tencent.msdk.api.ShareRet;
import com.tencent.msdk.api.WakeupRet;
import com.tencent.msdk.remote.api.PersonInfo;
import com.tencent.msdk.remote.api.RelationRet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MsdkCallbackTest {

    private MsdkCallback callback;
    /**
     * Collects the Result extra of each local broadcast in arrival order.
     */
    private final List<String> broadcasts = new ArrayList<String>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent.getStringExtra("Result"));
        }
    };

    @Before
    public void createCallback() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        E2WApp.Platform = 1001;
        InAppWXGAME.instance = activity;
        callback = new MsdkCallback(activity);
        LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, new IntentFilter(MsdkCallback.LOCAL_ACTION));
    }

    @After
    public void unregister() {
        LocalBroadcastManager.getInstance(InAppWXGAME.instance).unregisterReceiver(receiver);
    }

    /**
     * Returns the messages logged under one tag, then clears the whole log. Every later read
     * therefore sees only logs written after this call, for any tag.
     */
    private static List<String> logged(String tag) {
        List<String> lines = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            lines.add(item.msg);
        }
        ShadowLog.clear();
        return lines;
    }

    private static LoginRet login(int flag, int platform) {
        LoginRet ret = new LoginRet();
        ret.flag = flag;
        ret.platform = platform;
        ret.open_id = "open";
        ret.pf = "pf";
        ret.pf_key = "key";
        return ret;
    }

    private static WakeupRet wakeup(int flag, int platform) {
        WakeupRet ret = new WakeupRet();
        ret.flag = flag;
        ret.platform = platform;
        return ret;
    }

    @Test
    public void loginSuccessGivesTheAdSdkTheLoginKeepsTheSessionAndLetsTheUserIn() {
        // A successful login on platform 2 hands the ad SDK its login data and the start ad view.
        // The session values land in InAppWXGAME's statics.
        callback.OnLoginNotify(login(0, 2));
        assertEquals(Arrays.asList("setLoginData 0 YOUR_QQ_APP_ID open 0", "showStartAdView"), logged("AdSDK"));
        assertEquals("open pf key 2", InAppWXGAME.openId + " " + InAppWXGAME.pf + " " + InAppWXGAME.pfKey + " "
                + InAppWXGAME.platform);
        // A successful login on platform 1 logs stopWaiting and letUserLogin on Unity. Reading
        // those logs also cleared the AdSDK lines, so the login is repeated to read its
        // setLoginData line, which now carries 1 and the other app id.
        callback.OnLoginNotify(login(0, 1));
        assertEquals(Arrays.asList("DontDestroy_Qin stopWaiting ", "DontDestroy_Qin letUserLogin "), logged("Unity"));
        callback.OnLoginNotify(login(0, 1));
        assertEquals("setLoginData 1 YOUR_WX_APP_ID open 1", logged("AdSDK").get(0));
    }

    @Test
    public void loginFailuresGoToUnityOn1001AndToAToastElsewhere() {
        // With Platform 1001, flag -2 logs result code 0 on Unity and flag 1003 logs nothing. Flag
        // 3100 logs code 0, then letUserLogout, then stopWaiting.
        callback.OnLoginNotify(login(-2, 2));
        assertEquals(Arrays.asList("DontDestroy_Qin TencentResult 0"), logged("Unity"));
        callback.OnLoginNotify(login(1003, 2));
        assertEquals(Collections.emptyList(), logged("Unity"));
        callback.OnLoginNotify(login(3100, 2));
        assertEquals(Arrays.asList("DontDestroy_Qin TencentResult 0", "DontDestroy_Qin letUserLogout ",
                "DontDestroy_Qin stopWaiting "), logged("Unity"));

        // On another Platform, a failure such as flag 2000 shows a toast instead. idle runs the
        // main looper before the latest toast is read, and nothing goes to Unity.
        E2WApp.Platform = 1;
        callback.OnLoginNotify(login(2000, 2));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("授权失败", ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.emptyList(), logged("Unity"));
        // With Platform 1, LoginSResult("1") also logs nothing on Unity.
        new InAppWXGAME().LoginSResult("1");
        assertEquals(Collections.emptyList(), logged("Unity"));
    }

    @Test
    public void wakeupOfAnotherAccountLoginAgainOrLogout() {
        // Flag 3003 logs result code 5 on platform 1 and code 6 on platform 2.
        callback.OnWakeupNotify(wakeup(3003, 1));
        callback.OnWakeupNotify(wakeup(3003, 2));
        assertEquals(Arrays.asList("DontDestroy_Qin TencentResult 5", "DontDestroy_Qin TencentResult 6"), logged("Unity"));
        // Flag 3001 on platform 2 starts a new login, which is logged under WGPlatform.
        callback.OnWakeupNotify(wakeup(3001, 2));
        assertEquals(Arrays.asList("WGLogin ePlatform_QQ"), logged("WGPlatform"));
        // Flags 0, 3002, 3004 and 1 on platform 1 together log a single letUserLogout and nothing
        // else on Unity.
        callback.OnWakeupNotify(wakeup(0, 1));
        callback.OnWakeupNotify(wakeup(3002, 1));
        callback.OnWakeupNotify(wakeup(3004, 1));
        callback.OnWakeupNotify(wakeup(1, 1));
        assertEquals(Arrays.asList("DontDestroy_Qin letUserLogout "), logged("Unity"));
    }

    @Test
    public void shareAndRelationResultsAreBroadcast() {
        ShareRet share = new ShareRet();
        // A fresh ShareRet has flag 0 and gives the success text. Flag 1 gives the failure text
        // with its desc.
        callback.OnShareNotify(share);
        share.flag = 1;
        share.desc = "cancelled";
        callback.OnShareNotify(share);
        RelationRet relation = new RelationRet();
        PersonInfo person = new PersonInfo();
        person.nickName = "friend";
        relation.persons.add(person);
        callback.OnRelationNotify(relation);
        // Local broadcasts are delivered on the main looper, so it idles before the three results
        // are counted.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(3, broadcasts.size());
        assertTrue(broadcasts.get(0).startsWith("Share success\nShareRet{flag=0"));
        assertTrue(broadcasts.get(1).startsWith("Share faild: \nShareRet{flag=1, desc=cancelled"));
        // The relation result text includes each person's nickName, and the MSDK log line also
        // carries the friend's name.
        assertTrue(broadcasts.get(2).contains("nickName=friend"));
        assertEquals(Arrays.asList("zyqwx---iii---friend----"), logged("MSDK"));
    }

    @Test
    public void crashReportExtras() {
        // The extra crash message begins with fixed text, and no extra crash data is given.
        assertTrue(callback.OnCrashExtMessageNotify().startsWith("new Upload extra crashing message for rqd1.7.8 on "));
        assertNull(callback.OnCrashExtDataNotify());
    }
}
