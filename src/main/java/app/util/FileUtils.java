/*
 * Static file helpers for the app's media. They copy bundled assets into internal storage, list
 * captured files newest-first from the app's external DCIM folder, write bitmaps or raw bytes to
 * paths, expose files through a FileProvider URI and ask the media scanner to index them.
 * appFilesDir is shared static state that initAppFilesDir must fill before listVideoFiles is used.
 * dcimCaptureDir is computed once, when the class loads.
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FileUtils {
    public static String appFilesDir;

    /**
     * Copies only when the target is absent, so an existing file is never refreshed even if the
     * asset changes. On an I/O error the partial file is deleted so the next call retries. The
     * File is returned either way and does not exist after a failed copy.
     */
    public static File copyAssetIfAbsent(Context context, String fileName) {
        File file = new File(context.getFilesDir() + File.separator + fileName);
        if (!file.exists()) {
            try (InputStream inputStream = context.getAssets().open(fileName);
                 OutputStream outputStream = new FileOutputStream(file)) {
                byte buffer[] = new byte[1024 * 100];
                int read;

                while ((read = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, read);
                }
                inputStream.close();
                outputStream.flush();
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
                file.delete();
            }
        }
        return file;
    }

    public static File copyAssetToFile(Context context, String relativePath, String fileName) {

        File file = new File(context.getFilesDir() + File.separator + fileName);
        // The asset path is relativePath and fileName joined with no separator, so relativePath
        // must end in "/": "models/" plus "face.bin" opens "models/face.bin". The copy lands in
        // the files directory under fileName alone, and the target is always overwritten.
        try (InputStream inputStream = context.getAssets().open(relativePath + fileName);
             OutputStream outputStream = new FileOutputStream(file)) {
            byte buffer[] = new byte[1024 * 10];
            int read;

            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
            inputStream.close();
            outputStream.flush();
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }

    /**
     * fileName is used as a complete path; the context is not consulted.
     */
    public static void deleteFile(Context context, String fileName) {
        File file = new File(fileName);
        if (file.exists()) {
            file.delete();
        }
    }

    public static void deleteFileAtPath(String path) {
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * listVideoFiles 方法用于列出应用DCIM目录下的文件，按文件名中的时间戳从新到旧排序.
     *
     * @return ArrayList<String> ：包含所有文件路径的ArrayList。
     */
    public static ArrayList<String> listVideoFiles() {
        ArrayList<String> list = new ArrayList<>();
        File dir = new File(appFilesDir);
        File[] files = dir.listFiles();
        if (files != null){
            // Only regular files directly in the folder are listed; subfolders are neither listed
            // nor entered.
            for (File file : files) {
                if (file.isFile()){
                    list.add(file.getAbsolutePath());
                }
            }
        }
        try {
            // 对文件名称进行排序，最新的时间在最前 转换为long类型后的值
            Collections.sort(list, new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    // 获取文件中的时间戳
                    long aa = 0;
                    long bb = 0;
                    try {
                        // 去掉mp4后缀
                        o1 = o1.replace("mp4", "");
                        o2 = o2.replace("mp4", "");
                        //获取时间戳并转化为long型数据
                        String a = FileNameParser.extractTimestamp(o1);
                        // If extraction or parsing fails, the timestamp stays 0, so such files
                        // sort after every file with a positive timestamp.
                        aa = Long.parseLong(a);
                    } catch (Exception e) {
                        //
                    }
                    try {
                        String b = FileNameParser.extractTimestamp(o2);
                        bb = Long.parseLong(b);

                    } catch (Exception e) {
                        //
                    }
                    // 比较时间戳
                    return Long.compare(bb, aa);
                }
            });
        } catch (Exception ignored) {
        }


        return list;
    }

    /**
     * getFileUri 方法用于根据文件对象创建文件的URI.
     *
     * @param context Context对象，用于访问ContentProvider。
     * @param file    需要访问的文件对象。
     * @return Uri 表示访问文件的URI。
     */
    public static Uri getFileUri(Context context, File file) {
        // The authority must match a FileProvider declared in the manifest, and the file must sit
        // under one of its configured paths; otherwise getUriForFile throws
        // IllegalArgumentException.
        return FileProvider.getUriForFile(context, "com.dy.fileprovider", file);

    }

    public static String dcimCaptureDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString() + "/Capture";

    public static void ensureDcimDirExists() {
        // The folder is only created on API 28 and below; on newer versions this method does
        // nothing.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            File dcimDir = new File(FileUtils.dcimCaptureDir);
            if (!dcimDir.exists()) {
                dcimDir.mkdirs();
            }
        }
    }

    public static File saveBitmapAsJpeg(String filePath, Bitmap bitmap) {
        File file = new File(filePath);
        try (OutputStream os = new FileOutputStream(file)) {
            // Quality 100 is the highest JPEG setting. I/O errors are printed, and the File is
            // returned whether or not writing succeeded.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
            os.flush();
            os.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }

    public static File saveBytesToFile(String filePath, byte[] bytes) {
        File file = new File(filePath);
        try (OutputStream os = new FileOutputStream(file)) {
            os.write(bytes);
            os.flush();
            os.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }

    public static void scanMediaFile(Context context, File file) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(file);
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);
    }

    public static void initAppFilesDir(Context context) {
        // App-specific external DCIM folder, which listVideoFiles reads from.
        appFilesDir = context.getExternalFilesDir(Environment.DIRECTORY_DCIM).toString();
    }
}
