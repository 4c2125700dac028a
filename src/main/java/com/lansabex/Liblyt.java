/*
 * Gives the game's Java helpers their activity and registers Lua-callable objects at startup, then
 * forwards activity lifecycle events. Only onResume does any work: it clears queued and shown
 * notifications. testKeyHash logs and toasts the Base64 SHA digest of each signing certificate.
 */
package com.lansabex;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.cocos2dx.lib.Cocos2dxActivity;


public class Liblyt {
    public static void init(Cocos2dxActivity context, String id) {
        DownloadApk.context = context;
        Notis.init(context);
        VideoActivity.context = context;
        DataEye.context = context;
        // Registration keys on the simple class name, so these become reachable from LuaCall.call
        // as "ApkInfo", "DataEyeInfo" and "UnZipObb". A second object of the same class is
        // refused.
        LuaCall.add(new ApkInfo());
        LuaCall.add(new DataEyeInfo());
        LuaCall.add(new UnZipObb());
    }

    public static void onPause(Activity context) {
    }

    public static void onResume(Activity context) {
        // Runs on the UI thread: it empties Notis.msgList and cancels every notification this app
        // has posted.
        Notis.remove();
    }

    public static void onDestroy(Activity context) {
    }

    public static void testException(Activity context) {
    }

    public static void testKeyHash(Activity context){
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            Signature[] signs = info.signatures;
            // Each certificate is digested with its own fresh MessageDigest, so one hash is shown
            // per signature.
            for (final Signature sign : signs) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(sign.toByteArray());
                String hash = Base64.encodeToString(md.digest(), Base64.DEFAULT);

                Log.d("KeyHash:",
                        hash
                );
                Toast.makeText(context, hash, Toast.LENGTH_SHORT).show();
            }
        } catch (PackageManager.NameNotFoundException e) {
        } catch (NoSuchAlgorithmException e) {
        }
    }

}
