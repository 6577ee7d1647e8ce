/* Stand-in for the Tencent MSDK (a sign-in service that can't be had here): only what the game's sign-in glue calls. */
package com.tencent.msdk.api;

public class WakeupRet {
    public int flag;
    public String desc = "";
    public int platform;

    @Override
    public String toString() {
        return "WakeupRet{flag=" + flag + ", desc=" + desc + ", platform=" + platform + "}";
    }
}
