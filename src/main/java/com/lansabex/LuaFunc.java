/*
 * Subclasses answer a Lua handle via callBack, which queues the call on the GL thread so any Java
 * thread may answer; context is read once per object, at construction.
 */
package com.lansabex;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

/**
 * Base of the objects that Liblyt registers with LuaCall. Answers Lua the way SDK does.
 */
public class LuaFunc {
    protected Cocos2dxActivity context = (Cocos2dxActivity) Cocos2dxActivity.getContext();

    protected void callBack(int rhand) {
        // Lua receives an empty string here.
        callBack(rhand, "");
    }

    /**
     * Lua runs on the GL thread. The function is released after one call.
     */
    protected void callBack(final int rhand, final String param) {
        context.runOnGLThread(new Runnable() {

            @Override
            public void run() {
                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(rhand, param);
                Cocos2dxLuaJavaBridge.releaseLuaFunction(rhand);
            }
        });
    }
}
