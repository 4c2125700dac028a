/*
 * Holds one Cocos2dxActivity in a static field, null until assigned.
 */
package com.lansabex;

import org.cocos2dx.lib.Cocos2dxActivity;

public class DownloadApk {
    public static Cocos2dxActivity context = null;
}
