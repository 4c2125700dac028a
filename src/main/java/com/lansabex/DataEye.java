/*
 * The fields are process-wide statics: the latest setRole wins, and a read before any call sees
 * the initial values, with zoneId 0.
 */
package com.lansabex;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The role that DataEyeInfo sets and SDK.post reports.
 */
public class DataEye {
    public static Cocos2dxActivity context = null;
    public static String roleId = "";
    public static String roleName = "";
    public static String roleLevel = "";
    public static int zoneId = 0;
    public static String zoneName = "";
}
