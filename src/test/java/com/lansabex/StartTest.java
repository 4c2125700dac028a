/*
 * Runs the start-up chain without GameTest's resets: the splash is built, the looper clock is
 * advanced by the splash time so its delayed hand-over fires, and Main is built from the intent it
 * started. The checks cover what Main's start leaves in place: the engine context, three LuaCall
 * classes, the SDK instance, the helper's login listener and keep-screen-on.
 */
package com.lansabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.WindowManager;

import com.snowfish.cn.ganga.helper.SFOnlineHelper;
import com.snowfish.cn.ganga.helper.SFOnlineSplashActivity;

import java.time.Duration;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: the launcher's splash hands over to Main, which sets up the helpers and the SDK.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashStartsMainWhichSetsUpHelpersAndSdk() {
        MySplashActivity splash = Robolectric.buildActivity(MySplashActivity.class).setup().get();
        System.out.println("ran: " + splash.getClass().getSimpleName());
        // idleFor advances Robolectric's clock by 2000 ms, running the onSplashStop posted with
        // that delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SFOnlineSplashActivity.SPLASH_MILLIS));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(Main.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Building Main from the splash's own intent keeps any extras it set.
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class, next).setup();
        Main main = controller.get();
        assertTrue(main.isResumed());
        System.out.println("ran: " + main.getClass().getSimpleName() + ", resumed");
        assertEquals(main, Cocos2dxActivity.getContext());
        assertNotNull(LuaCall.get("ApkInfo"));
        assertNotNull(LuaCall.get("DataEyeInfo"));
        assertNotNull(LuaCall.get("UnZipObb"));
        assertNotNull(SDK.getInstance());
        assertNotNull(SFOnlineHelper.loginListener);
        // Keep-screen-on is one bit of the window flags, so it is masked out.
        assertTrue((main.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }
}
