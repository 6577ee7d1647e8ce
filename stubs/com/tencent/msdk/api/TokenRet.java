/* Stand-in for the Tencent MSDK (a sign-in service that can't be had here): only what the game's sign-in glue calls. */
package com.tencent.msdk.api;

/**
 * One token of a login: its type, value and expiration.
 */
public class TokenRet {
    public int type;
    public String value = "";
    public long expiration;

    @Override
    public String toString() {
        return "TokenRet{type=" + type + ", value=" + value + ", expiration=" + expiration + "}";
    }
}
