/*
 * Each test drives a helper as Lua would, through LuaCall.call(class, method, JSON array of
 * arguments, handle) or Notis's statics, then reads Robolectric's shadows and the bridge log.
 * Every answer adds two log entries, "function N: value" then "release N", so a test reading
 * calls.get(i) counts two entries per earlier answer; an unknown class adds none.
 */
package com.lansabex;

import static org.cocos2dx.lib.Cocos2dxLuaJavaBridge.calls;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Vibrator;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The helpers that Lua reaches through LuaCall and Notis's statics.
 */
public class HelpersTest extends GameTest {

    /** Writes a zip with the given entries, each holding its own name. */
    private static File zip(File file, String... names) throws Exception {
        // Parent folders are made first, since FileOutputStream fails when they are missing.
        file.getParentFile().mkdirs();
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(file));
        for (String name : names) {
            zos.putNextEntry(new ZipEntry(name));
            // Each entry's bytes are its own name, so a test can tell which entry ended up in
            // which file.
            zos.write(name.getBytes("UTF-8"));
            zos.closeEntry();
        }
        zos.close();
        return file;
    }

    /**
     * Quotes each argument without escaping, so arguments must hold no quote or backslash.
     */
    private static String json(String... args) {
        StringBuilder sb = new StringBuilder("[");
        for (String a : args) {
            // A length above 1 means something follows the bracket, so a comma precedes every
            // argument but the first: json("x", "y") gives ["x","y"].
            sb.append(sb.length() > 1 ? "," : "").append('"').append(a).append('"');
        }
        return sb.append(']').toString();
    }

    @Test
    public void luaCallUnzipsNestedFoldersAndAnswers() throws Exception {
        File dir = main.getCacheDir();
        // Only "a/" has its own directory entry; "a/b/" has none, so unZip must create that folder
        // itself before writing c.txt.
        File zip = zip(new File(dir, "in.zip"), "a/", "a/b/c.txt", "top.txt");
        File out = new File(dir, "out");
        LuaCall.call("UnZipObb", "unZip", json(zip.getPath(), out.getPath() + File.separator), 21);
        assertEquals("a/b/c.txt", new String(Files.readAllBytes(new File(out, "a/b/c.txt").toPath()), "UTF-8"));
        assertTrue(new File(out, "top.txt").isFile());
        // unZip answers true once, and the handle is released after it.
        assertEquals(Arrays.asList("function 21: true", "release 21"), calls);
        // LuaCall.get gives a registered class as a map keyed by method name.
        assertTrue(((Map<?, ?>) LuaCall.get("UnZipObb")).containsKey("unZip"));
    }

    @Test
    public void luaCallLogsUnknownClassAndRunsNothing() {
        LuaCall.call("Nothing", "unZip", "[]", 22);
        // No answer at all, so handle 22 is never called or released.
        assertTrue(calls.isEmpty());
        assertNull(LuaCall.get("Nothing"));
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("com.lansabex.Call");
        assertEquals("Nothing is not find!", logs.get(logs.size() - 1).msg);
    }

    @Test
    public void unZipAnswersFalseForMissingOrBrokenFileAndSkipsEntriesOutsideFolder() throws Exception {
        File dir = main.getCacheDir();
        LuaCall.call("UnZipObb", "unZip", json(new File(dir, "none.zip").getPath(), dir.getPath()), 23);
        assertEquals("function 23: false", calls.get(0));

        // "../x" would resolve to dir/x, one level above out, so its absence there shows the entry
        // was skipped while ok.txt still came out.
        File zip = zip(new File(dir, "evil.zip"), "../x", "ok.txt");
        File out = new File(dir, "out");
        out.mkdirs();
        LuaCall.call("UnZipObb", "unZip", json(zip.getPath(), out.getPath() + File.separator), 24);
        assertTrue(new File(out, "ok.txt").isFile());
        assertFalse(new File(dir, "x").exists());
        // Index 2, because the first answer took two entries; skipping an entry still answers
        // true.
        assertEquals("function 24: true", calls.get(2));

        File broken = new File(dir, "broken.zip");
        Files.write(broken.toPath(), "not a zip".getBytes("UTF-8"));
        // Content that is not a zip answers false rather than throwing; index 4 follows the two
        // earlier answers.
        LuaCall.call("UnZipObb", "unZip", json(broken.getPath(), out.getPath()), 25);
        assertEquals("function 25: false", calls.get(4));
    }

    @Test
    public void unObbUnpacksNewestObbAtOrBelowVersionUnlessMarkerIsThere() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PackageInfo info = shadowOf(main.getPackageManager()).getInternalMutablePackageInfo("com.lansabex");
        // Both the int and long version codes are 3, so whichever one is read gives the same
        // bound.
        info.versionCode = 3;
        info.setLongVersionCode(3);
        File obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.lansabex");
        // With version 3, the 4 archive is too new, 2 is the newest allowed and 1 is older, so
        // only the 2 archive is unpacked.
        zip(new File(obbDir, "main.4.com.lansabex.obb"), "four.txt");
        zip(new File(obbDir, "main.2.com.lansabex.obb"), "two.txt", "res/img.png");
        zip(new File(obbDir, "main.1.com.lansabex.obb"), "one.txt");
        File writable = new File(Cocos2dxHelper.getCocos2dxWritablePath());

        // The second argument names a path in the writable folder; the archive brings res/img.png,
        // so res exists there after this run.
        LuaCall.call("UnZipObb", "unObb", "[1,\"res\"]", 25);
        assertTrue(new File(writable, "two.txt").isFile());
        assertTrue(new File(writable, "res/img.png").isFile());
        assertFalse(new File(writable, "four.txt").exists());
        assertFalse(new File(writable, "one.txt").exists());
        assertEquals(Arrays.asList("function 25: ", "release 25"), calls);

        // Only two.txt is deleted and res stays, so the second call unpacks nothing, which the
        // missing two.txt shows.
        new File(writable, "two.txt").delete();
        LuaCall.call("UnZipObb", "unObb", "[1,\"res\"]", 26);
        assertFalse(new File(writable, "two.txt").exists());
        assertEquals("function 26: ", calls.get(2));
    }

    @Test
    public void vibrateTakesMillisOrPatternAndIgnoresMalformedPattern() {
        Vibrator vibrator = (Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE);
        // The malformed pattern goes first, because after a real vibration isVibrating could no
        // longer show that this call did nothing.
        Notis.vibrate("[0,x");
        assertFalse(shadowOf(vibrator).isVibrating());
        // A float is taken as milliseconds, and a JSON array string becomes the long[] pattern.
        Notis.vibrate(300f);
        assertEquals(300, shadowOf(vibrator).getMilliseconds());
        Notis.vibrate("[0,100,50,200]");
        assertArrayEquals(new long[]{0, 100, 50, 200}, shadowOf(vibrator).getPattern());
    }

    @Test
    public void verAnswersVersionNameAndMacAnswersOnlyOnWifi() {
        // ver answers the package's version name, here 1.0; before Wi-Fi is connected, mac answers
        // an empty string.
        Notis.ver(31);
        Notis.mac(32);
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Marks Wi-Fi connected and gives the connection a MAC address, after which mac(33)
        // answers that address.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiManager wifi = (WifiManager) main.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi.getConnectionInfo()).setMacAddress("02:11:22:33:44:55");
        Notis.mac(33);
        assertEquals(Arrays.asList("function 31: 1.0", "release 31", "function 32: ", "release 32",
                "function 33: 02:11:22:33:44:55", "release 33"), calls);
    }

    @Test
    public void urlOpensViewIntent() {
        Notis.url("http://example.com/news");
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://example.com/news", intent.getDataString());
    }

    @Test
    public void noticesAreSentWhenDueOpenNotisActivityAndClearOnResume() {
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // Times are seconds to wait: "a" is due at 5, "b" at 12.
        Notis.push("a", 5);
        Notis.push("b", 12);
        // A loop of 5 reaches only "a"; its notification carries the text as EXTRA_TEXT and opens
        // NotisActivity when tapped.
        Notis.loop(5);
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("a", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(NotisActivity.class.getName(),
                shadowOf(shown.get(0).contentIntent).getSavedIntent().getComponent().getClassName());
        // 5 + 7 = 12, so "b" is now due too.
        Notis.loop(7);
        assertEquals(2, shadowOf(nm).getAllNotifications().size());

        Notis.push("c", 5);
        // A second Main's resume empties the queue, dropping the not yet due "c", and cancels
        // every shown notice.
        Robolectric.buildActivity(Main.class).setup();
        assertTrue(Notis.msgList.isEmpty());
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void testKeyHashToastsSignatureDigest() throws Exception {
        byte[] cert = {1, 2, 3, 4};
        shadowOf(main.getPackageManager()).getInternalMutablePackageInfo("com.lansabex").signatures =
                new Signature[]{new Signature(cert)};
        Liblyt.testKeyHash(main);
        // The toast shows the Base64 of the signature's SHA-1 digest plus a newline; "SHA" is
        // Java's name for SHA-1.
        String digest = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA").digest(cert));
        assertEquals(digest + "\n", ShadowToast.getTextOfLatestToast());
    }
}
