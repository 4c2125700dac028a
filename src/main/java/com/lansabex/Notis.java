/*
 * Local notifications, vibration and small device queries for the game. Messages queued with push
 * wait in the static msgList until loop is called with elapsed time; loop then posts the due ones
 * through the single Notis instance that init creates. Constructing that instance binds and starts
 * the service action NotisService. The static context set by init must be in place before any
 * other method runs. ver and mac each answer a Lua handle once and then release it.
 */
package com.lansabex;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.Log;

import java.util.ArrayList;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONArray;
import org.json.JSONException;

public class Notis {
    /**
     * Each entry holds a message and its remaining time; push and remove change the list on the UI
     * thread.
     */
    public static ArrayList<NotisVo> msgList = new ArrayList<NotisVo>();

    /**
     * Incremented per posted message, so each notification gets its own id and its own
     * PendingIntent request code.
     */
    private int id = 0;


    private ServiceConnection conn = null;

    /**
     * Reads the static context, so it may only be constructed by init, after init has set that
     * field.
     */
    public Notis() {

        conn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {

            }

            @Override
            public void onServiceDisconnected(ComponentName name) {

            }
        };
        // Binding with BIND_AUTO_CREATE and also starting the service leaves it in the started
        // state, not only bound.
        context.bindService(new Intent("com.lansabex.NotisService").setPackage(context.getPackageName()), conn, Context.BIND_AUTO_CREATE);
        context.startService(new Intent("com.lansabex.NotisService").setPackage(context.getPackageName()));
    }

    public static void remove() {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                msgList.clear();
                NotificationManager nm =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                nm.cancelAll();
            }
        });
    }


    /**
     * Posts msg as a notification under a new id. Tapping it opens NotisActivity.
     */
    public void sendMsg(String msg) {
        // Using id as the request code keeps each message's PendingIntent separate from earlier
        // ones.
        PendingIntent pi = PendingIntent.getActivity(context, id,
                new Intent(context, NotisActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(msg)
                .setContentIntent(pi)
                .setAutoCancel(true)
                .build();
        NotificationManager nm =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(id++, notification);
    }

    private static Notis instance = null;

    private static Cocos2dxActivity context = null;

    /**
     * Replaces context on every call, but creates the instance, and so binds the service, only the
     * first time.
     */
    public static void init(Cocos2dxActivity context) {
        Notis.context = context;
        if (instance == null) {
            instance = new Notis();
        }
    }

    public static void clock(float t) {
    }

    public static void enable(float t) {

    }

    public static void push(final String msg, final float time) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                msgList.add(new NotisVo(msg, time));
            }
        });
    }


    /**
     * t is subtracted from every queued time. An entry at 3 stays queued at 1 with t=2, but with
     * t=5 it reaches -2 and is sent.
     */
    public static void loop(int t) {
        Log.v("Notis", "loop");
        ArrayList<NotisVo> list = new ArrayList<NotisVo>();
        for (NotisVo v : msgList) {
            v.setTime(v.getTime() - t);
            if (v.getTime() <= 0) {
                list.add(v);
            }
        }

        // Due entries are removed in a second pass so that msgList is not modified while it is
        // being iterated. Sending goes through instance.
        for (NotisVo v : list) {
            instance.sendMsg(v.getMsg());
            msgList.remove(v);
        }
    }

    public static void vibrate(final float t) {
        context.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Vibrator vibe = (Vibrator) (context
                        .getSystemService(Context.VIBRATOR_SERVICE));
                // The float duration is truncated to whole milliseconds.
                vibe.vibrate((long) t);
            }
        });
    }

    public static void vibrate(final String strarr) {
        context.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Vibrator vibe = (Vibrator) (context
                        .getSystemService(Context.VIBRATOR_SERVICE));

                long[] arr = null;
                try {
                    JSONArray json = new JSONArray(strarr);
                    arr = new long[json.length()];
                    // The JSON array becomes the pattern, played once because the repeat index is
                    // -1. For example, [0,200,100,200] waits 0 ms, vibrates 200, pauses 100 and
                    // vibrates 200.
                    for (int i = json.length() - 1; i >= 0; i--) {
                        arr[i] = json.getLong(i);
                    }
                    vibe.vibrate(arr, -1);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
            }
        });
    }


    /**
     * Runs on the calling thread. If the package is not found, versionName stays empty and is
     * still sent.
     */
    public static void ver(final int handler) {

        PackageManager manager = context.getPackageManager();
        String versionName = "";
        try {
            versionName = manager.getPackageInfo(
                    context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(handler, versionName);
        Cocos2dxLuaJavaBridge.releaseLuaFunction(handler);

    }

    public static void mac(final int handler) {
        String mac = "";
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The address is read only while the Wi-Fi network is connected; otherwise Lua receives an
        // empty string.
        NetworkInfo.State wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();

        boolean isWifi = false;
        if (wifi == NetworkInfo.State.CONNECTED) {
            isWifi = true;
        }

        if(isWifi){
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            // Turns the adapter on if it reports disabled before reading the connection info.
            if (!wifiManager.isWifiEnabled()) {
                wifiManager.setWifiEnabled(true);
            }

            WifiInfo info = wifiManager.getConnectionInfo();

            mac = info.getMacAddress();

        }
        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(handler, mac);
        Cocos2dxLuaJavaBridge.releaseLuaFunction(handler);
    }

    public static void url(final String url) {
        context.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Opens url in whatever app handles ACTION_VIEW for it.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                context.startActivity(intent);
            }
        });
    }

}
