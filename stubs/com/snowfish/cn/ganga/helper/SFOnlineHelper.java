// Stand-in for the sign-in and billing service. It signs nobody in and takes no money: login
// succeeds only for the user that a test's own call put in signedIn, and pay answers unpaid
// unless a test's own call set paid. What the game hands it is kept for the test to read.
package com.snowfish.cn.ganga.helper;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class SFOnlineHelper {
    public static SFOnlineUser signedIn = null;
    public static boolean paid = false;

    public static SFOnlineLoginListener loginListener = null;
    /** "<price>|<name>|<count>|<orderId>" of each pay call. */
    public static final List<String> payments = new ArrayList<String>();
    /** "<roleId>|<roleName>|<roleLevel>|<zoneId>|<zoneName>" of the last setRoleData. */
    public static String roleData = null;
    /** "<key>=<value>" of each setData call. */
    public static final List<String> data = new ArrayList<String>();

    public static void onCreate(Activity activity) {
    }

    public static void onDestroy(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onRestart(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }

    public static void setLoginListener(Context context, SFOnlineLoginListener listener) {
        loginListener = listener;
    }

    public static void login(Context context, Object customParams) {
        if (signedIn != null) {
            loginListener.onLoginSuccess(signedIn, customParams);
        } else {
            loginListener.onLoginFailed("not signed in", customParams);
        }
    }

    public static void logout(Context context, Object customParams) {
        signedIn = null;
        loginListener.onLogout(customParams);
    }

    public static void exit(Context context, SFOnlineExitListener listener) {
        listener.onNoExiterProvide();
    }

    public static void pay(Context context, int unitPrice, String itemName, int count,
                           String callBackInfo, String callBackUrl, SFOnlinePayResultListener listener) {
        payments.add(unitPrice + "|" + itemName + "|" + count + "|" + callBackInfo);
        if (paid) {
            listener.onSuccess("paid");
        } else {
            listener.onFailed("unpaid");
        }
    }

    public static void setRoleData(Context context, String roleId, String roleName, String roleLevel,
                                   String zoneId, String zoneName) {
        roleData = roleId + "|" + roleName + "|" + roleLevel + "|" + zoneId + "|" + zoneName;
    }

    public static void setData(Context context, String key, String value) {
        data.add(key + "=" + value);
    }
}
