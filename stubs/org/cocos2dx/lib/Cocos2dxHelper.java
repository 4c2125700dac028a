// Stand-in for the Cocos2d-x engine's helper: only the writable path.
package org.cocos2dx.lib;

public class Cocos2dxHelper {
    /**
     * The running activity's files folder.
     */
    public static String getCocos2dxWritablePath() {
        return Cocos2dxActivity.getContext().getFilesDir().getAbsolutePath();
    }
}
