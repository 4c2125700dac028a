/*
 * The bridge's call log and the helper's user, paid flag, payments and data are static, so each is
 * cleared with SDK's instance before every test; roleData and loginListener are not.
 */
package com.lansabex;

import com.snowfish.cn.ganga.helper.SFOnlineHelper;

import java.lang.reflect.Field;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts Main as Android does. SDK keeps its first instance for the whole JVM, so each test drops
 * it first and gets an SDK bound to its own Main; the test plays Lua and reads the bridge.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {
    protected Main main;

    @Before
    public void startMain() throws Exception {
        Field instance = SDK.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Cocos2dxLuaJavaBridge.calls.clear();
        SFOnlineHelper.signedIn = null;
        SFOnlineHelper.paid = false;
        SFOnlineHelper.payments.clear();
        SFOnlineHelper.data.clear();
        // setup() runs create, start and resume, so Main's registrations are done before the test
        // body.
        main = Robolectric.buildActivity(Main.class).setup().get();
    }
}
