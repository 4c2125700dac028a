/*
 * Splash screen on a black background; when the splash ends it starts Main and finishes itself.
 */
package com.lansabex;

import android.content.Intent;
import android.graphics.Color;

import com.snowfish.cn.ganga.helper.SFOnlineSplashActivity;

public class MySplashActivity extends SFOnlineSplashActivity {
    @Override
    public void onSplashStop() {
        startActivity(new Intent(this, Main.class));
        finish();
    }

    @Override
    public int getBackgroundColor() {
        return Color.BLACK;
    }
}
