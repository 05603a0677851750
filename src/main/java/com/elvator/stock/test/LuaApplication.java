/*
 * Holds an instance flag and a static map shared by all instances; abcdefg sets the flag, stores
 * one fixed entry and returns true.
 */
package com.elvator.stock.test;

import java.util.HashMap;

public class LuaApplication
{
    private boolean mVip;
    private static HashMap<String, Object> data = new HashMap<String, Object>();

    public final boolean abcdefg()
    {
        mVip = true;
        data.put("_YouTu_Key", "000000000000000000000");
        return true;
    }
}
