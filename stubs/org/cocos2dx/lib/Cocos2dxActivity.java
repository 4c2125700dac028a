// Stand-in for the Cocos2d-x engine's activity: no GL view and no engine, only what the game's
// Java side calls.
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {
    private static Cocos2dxActivity context = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
    }

    public static Context getContext() {
        return context;
    }

    /**
     * There is no GL thread here, so the runnable goes to the UI thread.
     */
    public void runOnGLThread(Runnable runnable) {
        // Cocos2d-x itself queues the runnable on the GL view's render thread instead.
        runOnUiThread(runnable);
    }
}
