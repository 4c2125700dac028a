/*
 * Bridges Lua to the SFOnlineHelper login, payment, exit and role-data calls. call resolves a
 * public method of the singleton by name, appends the Lua handle and runs the method on the UI
 * thread. Results go back to Lua on the GL thread through callBack, which also releases the
 * handle. A channel login is confirmed by an HTTPS check before its user id reaches Lua; failures
 * and logouts call the global Lua function relogin. init must run before call or getInstance give
 * useful results.
 */
package com.lansabex;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.snowfish.cn.ganga.helper.SFOnlineExitListener;
import com.snowfish.cn.ganga.helper.SFOnlineHelper;
import com.snowfish.cn.ganga.helper.SFOnlineLoginListener;
import com.snowfish.cn.ganga.helper.SFOnlinePayResultListener;
import com.snowfish.cn.ganga.helper.SFOnlineUser;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SDK {

    private static final String LOG = "com.lansabex.SDK";
    public static final String NAME = "pg1";
    private static SDK instance = null;


    private Cocos2dxActivity context = null;
    private JSONObject luaParam = null;
    private ProgressDialog proDlg = null;

    /**
     * Built from getMethods, so each name maps to one method, and inherited public methods are
     * reachable too.
     */
    private HashMap<String, Method> methodMap = new HashMap<String, Method>();
    /**
     * Lua handle saved by login and consumed by the verified-login callback; 0 means no login is
     * waiting.
     */
    private int loginRhand = 0;
    /**
     * Keeps a verified channel id when a login succeeds with no handle waiting; the next login
     * call returns it at once and clears it.
     */
    private String userId = "";
    private String url = "";


    public SDK(Cocos2dxActivity context) {
        this.context = context;
        Method[] ms = this.getClass().getMethods();
        for (Method m : ms) {
            this.methodMap.put(m.getName(), m);
        }

        SFOnlineHelper.setLoginListener(context, new SFOnlineLoginListener() {
            @Override
            public void onLoginFailed(String msg, Object obj) {
                // Each outcome first brings NotisActivity to the front through backGame, before
                // Lua is told.
                backGame();
                relogin();
            }

            @Override
            public void onLoginSuccess(final SFOnlineUser user, Object obj) {
                backGame();
                // The game hears of the login only after the check server answers "0" for the
                // session. Any other reply, or none, sends Lua back to relogin.
                check(user, new Runnable() {

                    @Override
                    public void run() {
                        JSONArray arr = new JSONArray();
                        String ret = user.getChannelUserId();
                        Log.e(LOG, "登录成功：" + ret);
                        // For example, "12_34" becomes "12A34".
                        ret = ret.replaceAll("_", "A");
                        userId = ret;
                        // An empty or "0" id, or no waiting handle, sends Lua to relogin instead.
                        // With no handle waiting, the id stays in userId for the next login.
                        if(userId.isEmpty() || userId.equals("0") || loginRhand == 0){
                            Log.e(LOG,"退出登录界面");
                            relogin();
                            return;
                        }
                        userId = "";
                        arr.put(ret);
                        callBack(loginRhand, arr.toString());
                        // Resetting to 0 makes a later success that has no new login call take the
                        // relogin branch.
                        loginRhand = 0;
                        Log.e(LOG, "回调用游戏");
                    }
                });
            }

            @Override
            public void onLogout(Object obj) {
                backGame();
                relogin();
            }
        });

    }

    /**
     * Same dispatch as LuaCall.call, but on the SDK singleton. For example, "pay" with
     * [1,2,650,{...}] and rhand 9 invokes pay(1, 2, 650, JSONObject, 9). A mismatch only prints
     * the exception.
     */
    public static void call(final String methodName, final String json, final int rhand) {
        if (instance == null) {
            Log.e(LOG, "SDK not init");
            return;
        }

        if (!instance.methodMap.containsKey(methodName)) {
            Log.e(LOG, methodName + "not find");
            return;
        }

        instance.context.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Method m = instance.methodMap.get(methodName);
                try {
                    ArrayList<Object> obj = new ArrayList<Object>();
                    JSONArray arr = new JSONArray(json);
                    for (int i = 0; i < arr.length(); i++) {

                        obj.add(arr.get(i));
                    }
                    obj.add(rhand);

                    m.invoke(instance, obj.toArray());
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    private void callBack(final int rhand, final String param) {
        // Lua is invoked on the GL thread. The handle is released right after, so each rhand can
        // be answered only once.
        context.runOnGLThread(new Runnable() {

            @Override
            public void run() {
                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(rhand, param);
                Cocos2dxLuaJavaBridge.releaseLuaFunction(rhand);
            }
        });
    }

    public static SDK getInstance() {
        return instance;
    }

    /**
     * Only the first activity is kept; later calls with another activity do not replace it.
     */
    public static void init(Cocos2dxActivity context) {
        if (instance == null) {
            instance = new SDK(context);
        }
    }

    /**
     * Sends the channel id, product code, user id and token as the query string, over HTTPS. The
     * POST body is a fixed field. verified runs on the UI thread when the server answers "0".
     */
    private void check(SFOnlineUser user, final Runnable verified) {
        String channel = user.getChannelId();
        String app = user.getProductCode();
        String uin = user.getChannelUserId();
        String sess = user.getToken();
        String args = "sdk=" + channel + "&app=" + app + "&uin=" + uin + "&sess=" + sess;
        String url = "https://sync.1sdk.cn/login/check.html?" + args;
        HashMap<String, String> postData = new HashMap<String, String>();
        postData.put("fd", "fd");
        HttpUtil.post(url, postData, new HttpUtilCallback() {
            @Override
            public void call(final String str) {
                // The reply is handled on the UI thread, where the login fields are also changed.
                context.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if ("0".equals(str)) {
                            verified.run();
                        } else {
                            relogin();
                        }
                    }
                });
            }
        });
    }

    private void relogin() {
        // Calls the global Lua function relogin with an empty string on the GL thread; no handle
        // is used or released.
        context.runOnGLThread(new Runnable() {

            @Override
            public void run() {
                Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("relogin", "");
            }
        });
    }

    public void autoLogin(final int auto) {
    }

    public void backGame() {
        // Used after login, logout and payment results to bring NotisActivity to the front.
        Intent intent = new Intent(context, NotisActivity.class);
        context.startActivity(intent);
    }

    public void exit(final int handler) {
        // If the channel provides no exit screen, a local dialog asks first. Confirming finishes
        // the activity and ends the process; cancelling does nothing.
        SFOnlineHelper.exit(context, new SFOnlineExitListener() {
            @Override
            public void onNoExiterProvide() {
                AlertDialog.Builder dlg = new AlertDialog.Builder(context);
                dlg.setTitle("你是否退出游戏");
                dlg.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                dlg.setPositiveButton("退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        context.finish();
                        System.exit(0);
                    }
                });

                dlg.show();
            }

            @Override
            public void onSDKExit(boolean isExit) {
                if (isExit) {
                    if (context != null) {
                        context.finish();
                        context = null;
                    }
                    System.exit(0);
                }
            }
        });
    }

    public void initData(JSONObject json, int handler) {
        try {
            // Keeps the Lua parameters and always answers {"isExit":true}.
            luaParam = json;
            JSONObject data = new JSONObject();
            data.put("isExit", true);
            callBack(handler, data.toString());

        } catch (Exception e) {
        }
    }

    public void login(final int handler) {
        // A kept userId skips the channel login: it is sent to handler at once and then cleared.
        if (!"".equals(userId)) {
            JSONArray arr = new JSONArray();
            arr.put(userId);
            callBack(handler, arr.toString());
            userId = "";
            Log.e(LOG, "已经登录，直接进入游戏");
            return;
        }
        // Otherwise the handle waits in loginRhand for the login listener set up in the
        // constructor.
        this.loginRhand = handler;

        SFOnlineHelper.login(context, "Login");
    }

    public void logoff(final int handler) {
        // handler is not answered here; the logout listener calls relogin instead.
        SFOnlineHelper.logout(context, "LoginOut");
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    public void onDestroy() {

    }

    public void onPause() {

    }

    public void onResume() {

    }

    /**
     * price is passed through as the amount, and the name is derived from it by integer division.
     * For example, 650 gives 6, then 6*200 = 1200.
     * The handler answers "true" for a payment made, else "false".
     */
    public void pay(int goodsId, int count, int price, JSONObject param, final int handler) {
        String goodsName = "";
        int vipnum = 0;

        try {
            vipnum = price / 100;
            int zuanshi = vipnum * 200;
            goodsName = "钻石x" + zuanshi;
            // Joins goodsId, the uid from param, count, price and NAME with underscores, for
            // example 3_u1_1_650_pg1. A missing uid throws, so no payment starts.
            String orderId = goodsId + "_" + param.getString("uid") + "_" + count + "_" + price + "_" + NAME;

            // Sends price as the amount with a quantity of 1; the order-number callback does
            // nothing.
            SFOnlineHelper.pay(context, price, goodsName, 1, orderId, url, new SFOnlinePayResultListener() {
                @Override
                public void onFailed(String msg) {
                    backGame();
                    callBack(handler, "false");
                }

                @Override
                public void onOderNo(String s) {

                }

                @Override
                public void onSuccess(String msg) {
                    backGame();
                    callBack(handler, "true");
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void platform(final int handler) {
        // Answers the fixed channel tag NAME.
        callBack(handler, NAME);
    }

    /**
     * Ignores args and handler. The role fields come from static fields of DataEye, and the same
     * JSON is reported under createrole, levelup and enterServer on every call.
     */
    public void post(JSONObject args, final int handler) {
        String roleid = DataEye.roleId;
        String rolename = DataEye.roleName;
        String rolelevel = DataEye.roleLevel;
        String zoneid = DataEye.zoneId + "";
        String zonename = DataEye.zoneName;
        SFOnlineHelper.setRoleData(context, roleid, rolename, rolelevel, zoneid, zonename);
        JSONObject data = new JSONObject();
        try {
            data.put("roleId", roleid);
            data.put("roleName", rolename);
            data.put("roleLevel", rolelevel);
            data.put("zoneId", zoneid);
            data.put("zoneName", zonename);
            // balance, vip and partyName are fixed values; both times are the current Unix time in
            // seconds.
            data.put("balance", "0");
            data.put("vip", "1");
            data.put("partyName", "无帮派");
            data.put("roleCTime", (int) (System.currentTimeMillis() / 1000) + "");
            data.put("roleLevelMTime", (int) (System.currentTimeMillis() / 1000) + "");
        } catch (JSONException e2) {
            e2.printStackTrace();
        }

        SFOnlineHelper.setData(context, "createrole", data.toString());
        SFOnlineHelper.setData(context, "levelup", data.toString());
        SFOnlineHelper.setData(context, "enterServer", data.toString());
    }
}
