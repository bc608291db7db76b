/*
 * Static helpers for the app's file handling on Android: picking app, cache and external storage
 * folders, creating files and folders, naming and saving images, sharing them as Uris and deleting
 * them. Failures are logged through KGLog rather than thrown, so callers see null, an empty string
 * or a missing file instead of an exception. DownloadHelper relies on isExistsFile() to skip
 * finished downloads and on createFile() to prepare the target before writing.
 */
package com.lorlabex.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.lorlabex.tools.support.KGFileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtil {
    /**
     * 获取应用files目录
     */
    public static File getAppFilesDir(Context context, String name) {
        return new File(context.getFilesDir(), name);
    }

    /**
     * 获取SD卡 缓存文件目录
     */
    public static File getSdCardDir(Context context, String name) {
        // Returns null when external storage isn't mounted or the platform gives no external files
        // folder for this name, so callers must check for null.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File file = context.getExternalFilesDir(name);
            if (file != null) return file;
        }
        KGLog.w("[sdk-log-tools]", "[FileUtil | getSdCardDir] ==> not found sdcard");
        return null;
    }

    /**
     * 获取系统DCIM目录
     */
    public static String getSystemDcim() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath();
    }

    /**
     * 单个文件扫描 更新到系统相册
     */
    public static void scanFileToSystemDcim(
            Context context,
            final File file,
            final MediaScannerConnection.MediaScannerConnectionClient client) {
        // Every file is announced as image/jpeg, whatever its real type; the client receives the
        // scan result.
        MediaScannerConnection.scanFile(context,
                new String[]{file.getPath()},
                new String[]{"image/jpeg"}, client);
    }

    /**
     * 文件是否已存在
     *
     * @param file 指定文件
     * @return 返回true，标识存在这个文件
     */
    public static boolean isExistsFile(File file) {
        // A folder at the same path gives false, so it is never mistaken for a finished file.
        return file.exists() && file.isFile();
    }

    /**
     * 生成带包名的图片名称
     *
     * @return 带包名的图片命名
     */
    public static String buildPictureName() {
        // Unique only per millisecond: two calls in the same millisecond give the same name, of
        // the form pkgName_millis.jpg.
        return KGTools.pkgName + "_" + System.currentTimeMillis() + ".jpg";
    }

    /**
     * 通过Url生成文件名
     */
    public static String buildFileNameFromUrl(String url) {
        try {
            final String md5 = KGTools.md5(url);
            // Keeps everything from the last '.' on, so ".../a.png" gives md5 + ".png". With no
            // '.' after the last '/', the name is the md5 alone. With neither, index is -1, the
            // append throws and the catch returns "".
            int index = url.lastIndexOf('.');
            if (index < url.lastIndexOf('/'))
                index = url.length();
            return new StringBuilder(md5)
                    .append(url, index, url.length())
                    .toString();
        } catch (Exception e) {
            KGLog.w("[sdk-log]", "[FileUtil|buildFileNameFromUrl]==> url: " + url, e);
            return "";
        }
    }

    /**
     * 创建文件
     */
    public static void createFile(File file){
        if (file.exists()) {
            // 已存在但不是普通文件（如同名文件夹）
            if (!file.isFile()) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    KGLog.e("[sdk-log-tools]", "[FileUtil | createFile-1] ==> create new file failed: " + file.getPath(), e);
                }
            }
        } else {
            // Parent folders are made first because createNewFile() throws IOException when the
            // parent is missing; that failure is logged, not rethrown.
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            try {
                file.createNewFile();
            } catch (IOException e) {
                KGLog.e("[sdk-log-tools]", "[FileUtil | createFile-2] ==> create new file failed: " + file.getPath(), e);
            }
        }
    }

    /**
     * Variant for callers that already know the parent folder: returns early if the file exists as
     * a regular file, otherwise makes the parent when it is missing and creates the file, logging
     * any exception.
     */
    public static void createFile(File parentFolder, File file) {
        try {
            if(file.isFile() && file.exists()){
                return;
            }

            if(parentFolder.isFile() || !parentFolder.exists()){
                parentFolder.mkdirs();
            }

            file.createNewFile();

        }catch (Exception e){
            KGLog.format(Log.ERROR,
                    "[FileUtil|createFile]==> create new file failed: parent={0} file={1}", parentFolder, file);
        }

    }

    /**
     * 创建文件夹
     */
    public static void createFolder(File folder) {
        // Does nothing when the path already exists, even if it is a regular file.
        if (!folder.exists()) folder.mkdirs();
    }


    /**
     * 获取可以给第三方用的Uri
     */
    public static Uri getUriForFile(Context context, File imageFile) {
        if (KGLog.isLogD()) {
            KGLog.d("[sdk-log-tools]", "[FileUtil | getUriForFile] ==> file:" + imageFile.getPath());
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//android7.0
            final Context applicationContext = context.getApplicationContext();
            final Uri uri = KGFileProvider.getUriForFile(applicationContext,
                    applicationContext.getPackageName() + ".kg.tools.fileprovider", imageFile);
            KGLog.i("[sdk-log-tools]", "[FileUtil | getUriForFile] ==> uri: ", uri);
            return uri;
        } else {
            final Uri uri = Uri.fromFile(imageFile);
            KGLog.i("[sdk-log-tools]", "[FileUtil | getUriForFile] ==> uri: ", uri);
            return uri;
        }
    }

    /**
     * 保存bitmap到指定文件（JPEG格式）
     *
     * @param bitmap    bitmap
     * @param imageFile 创建成功的文件
     */
    public static void saveBitmap2File(Bitmap bitmap, final File imageFile) {
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(imageFile);
            // Quality 100 writes the least-compressed JPEG; an IOException from opening the file
            // is logged and the stream is still closed in finally.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);

            if (KGLog.isLogD()) {
                KGLog.d("[sdk-log-tools]", "[FileUtil|saveBitmap2File]==> save file path:\n" + imageFile);
            }
        } catch (IOException e) {
            KGLog.e("[sdk-log-tools]", "[FileUtil | saveBitmap2File] ==> save bitmap to local failed: ", e);
        } finally {
            KGTools.closeIO(outputStream);
        }

    }

    /**
     * 删除文件夹下的文件（不含子文件夹）
     */
    public static void clearFolder(File folder){
        // Null folders, paths that aren't folders (listFiles() gives null) and empty folders
        // return at once.
        if (folder == null) return;
        File[] files = folder.listFiles();
        if(files == null || files.length == 0) return;

        try {
            // Only regular files directly inside are deleted; subfolders and their contents stay.
            for (File f : files) {
                if (f.isFile()) {
                    f.delete();
                }
            }

            if (KGLog.isLogD()) {
                KGLog.d("[sdk-log-tools]", "[FileUtil|clearFolder]==> clear folder succeed: " + folder);
            }

        }catch (Exception e){
            KGLog.w("[sdk-log-tools]", "[FileUtil | clearFolder] ==> clear folder failed: " + folder, e);
        }
    };

    /**
     * 递归删除文件夹
     *
     * @param f 需要删除的文件夹
     */
    public static void delete(File f) {
        if (f.isFile()) {
            f.delete();
            return;
        }
        // Children are deleted first because File.delete() removes only empty folders; a path that
        // doesn't exist has no listing and its delete() just returns false.
        File[] files = f.listFiles();
        if (files != null && files.length != 0) {
            for (File file : files) {
                delete(file);
            }
            f.delete();
        } else {
            f.delete();
        }
    }

    /**
     * 获取app内部缓存目录
     *
     * @param context   Context
     * @param cacheName 自定义目录
     */
    public static File getAppCacheDir(Context context, String cacheName) {
        String cachePath;
        // Prefers the external cache folder when storage is mounted and the platform provides it,
        // else the internal cache folder; the named subfolder is created if missing.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File externalCacheDir = context.getExternalCacheDir();
            if (externalCacheDir == null) {
                cachePath = context.getCacheDir().getPath();
            } else {
                cachePath = externalCacheDir.getPath();
            }
        } else {
            cachePath = context.getCacheDir().getPath();
        }
        File file = new File(cachePath, cacheName);
        if (!file.exists() || !file.isDirectory()) {
            file.mkdirs();
        }
        return file;
    }

    /**
     * 获取app内部缓存目录
     *
     * @param context Context
     * @param cacheName 自定义目录
     */
    public static File getFilesCacheDir(Context context, String cacheName) {
        File filePath;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // getExternalFilesDir() can return null; the null check below then skips mkdirs() and
            // null is returned to the caller.
            filePath = context.getExternalFilesDir(cacheName);
        } else {
            File filesDir = context.getFilesDir();
            filePath = new File(filesDir, cacheName);
        }

        if (filePath != null && (!filePath.exists() || !filePath.isDirectory())) {
            filePath.mkdirs();
        }

        return filePath;
    }

    public static void clearFolder(File folder, int capacity){
    }
}
