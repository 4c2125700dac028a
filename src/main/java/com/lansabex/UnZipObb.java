/*
 * Lua-callable extraction of zip archives into the game's writable folder. unObb looks for the
 * newest main expansion file in the external obb folder, counting down from the installed version
 * code, and extracts it unless a file named zipName already exists in the writable path. unZip
 * extracts a given archive and answers "true" or "false". Both use upZipFile, which skips entries
 * whose decoded path would fall outside the target folder and writes each file through
 * getRealFileName.
 */
package com.lansabex;

import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

public class UnZipObb extends LuaFunc {

    /**
     * Taken relative to the external storage root; the package name is appended to form the folder
     * that is searched.
     */
    private static final String EXP_PATH = "/Android/obb/";

    // Entry names are re-decoded from ISO-8859-1 to GB2312 to keep Chinese file names readable.
    public File getRealFileName(String baseDir, String absFileName) {
        // Every segment except the last becomes a directory under baseDir. For example,
        // "a/b/c.png" creates baseDir/a/b and returns baseDir/a/b/c.png. A name without a slash
        // lands directly in baseDir. Missing folders, baseDir included, are created.
        String[] dirs = absFileName.split("/");
        File ret = new File(baseDir);
        if (dirs.length > 1) {
            for (int i = 0; i < dirs.length - 1; i++) {
                String s = dirs[i];
                try {
                    s = new String(s.getBytes("8859_1"), "GB2312");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                ret = new File(ret, s);
            }
        }
        if (!ret.exists()) {
            ret.mkdirs();
        }

        // The last segment is the file name; it is decoded the same way but not created.
        String s = dirs[dirs.length - 1];
        try {
            s = new String(s.getBytes("8859_1"), "GB2312");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        ret = new File(ret, s);
        return ret;
    }

    public void unObb(int code, final String zipName, final int handler) {
        // Runs on the calling thread, then calls callBack(handler) with no result, whether or not
        // anything was extracted.
        unZipObb(code, zipName);
        callBack(handler);
    }

    /**
     * Answers "false" when the file is missing or extraction fails, the exception printed, else
     * "true".
     */
    public void unZip(final String zipFile, final String descDir, final int handler) {
        File zip = new File(zipFile);

        if (!zip.exists()) {
            callBack(handler, "false");
            return;
        }

        String ret = "true";
        try {
            upZipFile(zip, descDir);
        } catch (ZipException e) {
            e.printStackTrace();
            ret = "false";
        } catch (IOException e) {
            e.printStackTrace();
            ret = "false";
        }

        callBack(handler, ret);
    }

    public void unZipObb(int code, String zipName) {
        // Nothing happens when external storage is not mounted, or when zipName already exists in
        // the writable path.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            if (!new File(Cocos2dxHelper.getCocos2dxWritablePath() + File.separator + zipName).exists()) {

                String packagePath = Cocos2dxActivity.getContext().getPackageName();
                String sdPath = Environment.getExternalStorageDirectory().toString();
                File mainFileDir = new File(sdPath + EXP_PATH + packagePath);

                if (mainFileDir.exists()) {
                    try {
                        // The code argument is replaced by the installed versionCode; the passed
                        // value is used only if the lookup fails.
                        code = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionCode;
                    } catch (PackageManager.NameNotFoundException e) {
                    }

                    File obbf = null;

                    // Look for the newest main expansion file, counting the version code down.
                    while (code > 0) {
                        // For example, versionCode 5 tries main.5.<package>.obb, then main.4 and
                        // so on, stopping at the first file found. If none exists down to 1, obbf
                        // stays null.
                        obbf = new File(mainFileDir + File.separator + "main." + code + "." + packagePath + ".obb");
                        if (obbf.exists() && obbf.isFile()) {
                            break;
                        } else {
                            obbf = null;
                            code--;
                        }
                    }

                    if (obbf != null && obbf.exists() && obbf.isFile()) {

                                try {
                                    // Extraction errors are only printed.
                                    upZipFile(obbf, Cocos2dxHelper.getCocos2dxWritablePath() + File.separator);
                                } catch (ZipException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

                    }
                }
            }
        }
    }

    /**
     * target is made canonical, so ".." segments and links are resolved before the prefix test,
     * while base is used as given. Adding the separator stops a sibling such as /data/game2 from
     * matching base /data/game.
     */
    private static boolean isInside(File base, File target) throws IOException {
        String basePath = base.getPath();
        String targetPath = target.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.equals(basePath) || targetPath.startsWith(prefix);
    }

    public int upZipFile(File zipFile, String folderPath) throws ZipException, IOException {
        // The canonical form of the target folder is the reference for every isInside test.
        File base = new File(new File(folderPath), ".").getCanonicalFile();
        ZipFile zf = new ZipFile(zipFile);
        try {
            for (Enumeration<? extends ZipEntry> entries = zf.entries(); entries.hasMoreElements(); ) {
                int BUFFER = 1024;
                ZipEntry entry = entries.nextElement();


                if (entry.isDirectory()) {
                    String name = entry.getName();
                    // Directory entries are decoded as a whole path; for example, folderPath
                    // "out/" plus "img/" gives out/img. mkdir creates only the last level, and
                    // file entries create any missing parents later.
                    File dir = new File(new String((folderPath + name).getBytes("8859_1"), "GB2312"));
                    if (!isInside(base, dir)) {
                        continue;
                    }
                    dir.mkdir();
                    continue;
                }


                String decodedName = new String(entry.getName().getBytes("8859_1"), "GB2312");
                // The decoded name is checked before getRealFileName builds the path, so an entry
                // such as ../x is skipped rather than written outside the folder.
                if (!isInside(base, new File(new File(folderPath), decodedName))) {
                    continue;
                }

                File targetFile = getRealFileName(folderPath, entry.getName());

                // Each stream is closed in its own finally block, input first, so a failed read
                // still closes the output file. An existing file is overwritten.
                BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(targetFile));
                try {
                    BufferedInputStream is = new BufferedInputStream(zf.getInputStream(entry));
                    try {
                        byte[]  buff         = new byte[BUFFER];
                        int     readLen      = 0;
                        while ((readLen = is.read(buff, 0, BUFFER)) != -1) {
                            os.write(buff, 0, readLen);
                        }
                    } finally {
                        is.close();
                    }
                } finally {
                    os.close();
                }
            }
        } finally {
            // The archive is closed even when an entry fails; the exception then reaches the
            // caller.
            zf.close();
        }

        // Always returns 0; callers learn of errors only through exceptions.
        return 0;
    }
}
