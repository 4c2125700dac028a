/*
 * Copies five keys into DataEye; optString and optInt yield an empty string or 0 for a missing
 * key, so absent fields are overwritten too.
 */
package com.lansabex;

import org.json.JSONObject;

/**
 * Lua hands in the role that SDK.post reports.
 */
public class DataEyeInfo extends LuaFunc {
    public void setRole(JSONObject role, int handler) {
        DataEye.roleId = role.optString("roleId");
        DataEye.roleName = role.optString("roleName");
        DataEye.roleLevel = role.optString("roleLevel");
        DataEye.zoneId = role.optInt("zoneId");
        DataEye.zoneName = role.optString("zoneName");
    }
}
