// Stand-in for the Cocos2d-x engine's Lua bridge. There is no Lua here: each call is logged and
// kept in calls, in order, for the code that plays Lua to read.
package org.cocos2dx.lib;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Cocos2dxLuaJavaBridge {
    /** "function <handler>: <value>", "global <name>: <value>" and "release <handler>". */
    public static final List<String> calls = new ArrayList<String>();

    private static int keep(String call) {
        Log.i("Cocos2dxLuaJavaBridge", call);
        calls.add(call);
        // Every call returns 0 here, and no Lua runs, whereas Cocos2d-x's bridge methods are
        // native and call into Lua.
        return 0;
    }

    public static int callLuaFunctionWithString(int luaFunctionId, String value) {
        return keep("function " + luaFunctionId + ": " + value);
    }

    public static int callLuaGlobalFunctionWithString(String luaFunctionName, String value) {
        return keep("global " + luaFunctionName + ": " + value);
    }

    public static int releaseLuaFunction(int luaFunctionId) {
        return keep("release " + luaFunctionId);
    }
}
