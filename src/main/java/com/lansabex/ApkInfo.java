/*
 * Adds nothing to LuaFunc; once Main starts, LuaCall finds it as ApkInfo.
 */
package com.lansabex;

public class ApkInfo extends LuaFunc {
}
