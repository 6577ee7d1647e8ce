/* Stand-in for the Tencent MSDK (a sign-in service that can't be had here): only what the game's sign-in glue calls. */
package com.tencent.msdk.api;

import com.tencent.msdk.remote.api.RelationRet;

/**
 * The MSDK's callbacks to the game.
 */
public interface WGPlatformObserver {
    void OnLoginNotify(LoginRet ret);

    void OnShareNotify(ShareRet ret);

    void OnWakeupNotify(WakeupRet ret);

    void OnRelationNotify(RelationRet relationRet);

    void OnLocationNotify(RelationRet relationRet);

    void OnLocationGotNotify(LocationRet locationRet);

    void OnFeedbackNotify(int flag, String desc);

    String OnCrashExtMessageNotify();

    byte[] OnCrashExtDataNotify();

    void OnAddWXCardNotify(CardRet cardRet);
}
