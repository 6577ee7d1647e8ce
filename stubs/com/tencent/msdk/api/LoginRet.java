/* Stand-in for the Tencent MSDK (a sign-in service that can't be had here): only what the game's sign-in glue calls. */
package com.tencent.msdk.api;

import java.util.Vector;

/**
 * A login result.
 */
public class LoginRet {
    public int flag;
    public String desc = "";
    public int platform;
    public String open_id = "";
    public String user_id = "";
    public String pf = "";
    public String pf_key = "";
    public Vector<TokenRet> token = new Vector<TokenRet>();

    @Override
    public String toString() {
        return "LoginRet{flag=" + flag + ", desc=" + desc + ", platform=" + platform + ", open_id=" + open_id
                + ", user_id=" + user_id + ", pf=" + pf + ", pf_key=" + pf_key + ", token=" + token + "}";
    }
}
