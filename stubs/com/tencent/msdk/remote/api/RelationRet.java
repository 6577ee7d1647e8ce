/* Stand-in for the Tencent MSDK (a sign-in service that can't be had here): only what the game's sign-in glue calls. */
package com.tencent.msdk.remote.api;

import java.util.Vector;

/**
 * A relation (friends) result.
 */
public class RelationRet {
    public int flag;
    public Vector<PersonInfo> persons = new Vector<PersonInfo>();

    @Override
    public String toString() {
        return "RelationRet{flag=" + flag + ", persons=" + persons + "}";
    }
}
