/* Stand-in for the Tencent MSDK (a sign-in service that can't be had here): only what the game's sign-in glue calls. */
package com.tencent.msdk.remote.api;

public class PersonInfo {
    public String nickName = "";
    public String pictureLarge = "";

    @Override
    public String toString() {
        return "PersonInfo{nickName=" + nickName + ", pictureLarge=" + pictureLarge + "}";
    }
}
