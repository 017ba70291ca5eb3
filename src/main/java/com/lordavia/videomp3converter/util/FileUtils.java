package com.lordavia.videomp3converter.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;

import com.lordavia.videomp3converter.application.MyApp;
import com.lordavia.videomp3converter.audio.AudioFormats;
import com.lordavia.xiaomi.videotomp3converter.R;

import java.io.File;

/**
 * File helpers: the MediaStore insert for saved audio, Uri-to-path, the default save folder and
 * the app's temp and sub folders.
 */
public class FileUtils {

    /** 默认保存目录在系统音乐目录下的文件夹名 */
    private static final String APP_FOLDER = "VideoToMP3";

    public enum MediaType {
        Audio,
        Video
    }

    /**
     * Registers a saved audio file in MediaStore. Artist and album are both the app's common name:
     * the "my audio" list filters by artist, ContextMenuDialog compares the album.
     *
     * @param durationMs duration in milliseconds
     * @return the new row's Uri, or null if the provider refused the insert
     */
    public static Uri addToMediaStore(File file, long durationMs, AudioFormats.AudioFormat format) {
        Context context = MyApp.getAppContext();
        String appName = context.getString(R.string.app_name_common);
        String fileName = file.getName();
        // The cut is at the last dot, e.g. "song.v1.mp3" gives "song.v1". A name starting with its
        // only dot, like ".mp3", gives an empty title.
        String title = fileName.contains(".") ? fileName.substring(0, fileName.lastIndexOf(".")) : fileName;

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        // Any format other than M4A and WAV is stored as audio/mpeg. A null format throws
        // NullPointerException in the switch.
        values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(format));
        // File.length() is 0 for a missing file, so SIZE is then 0.
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.Audio.Media.DURATION, durationMs);
        values.put(MediaStore.Audio.Media.ARTIST, appName);
        values.put(MediaStore.Audio.Media.ALBUM, appName);
        values.put(MediaStore.Audio.Media.IS_MUSIC, true);
        values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
        values.put(MediaStore.Audio.Media.IS_ALARM, false);
        ContentResolver resolver = context.getContentResolver();
        // Below Android 10 the path can go in with the insert itself.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            return resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        }
        // Scoped storage refuses a raw path on insert: the row is made first, then pointed at the
        // file.
        Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // Only a row that was actually made gets its path. The update's row count is not checked,
        // and the Uri is returned either way.
        if (uri != null) {
            ContentValues data = new ContentValues();
            data.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            resolver.update(uri, data, null, null);
        }
        return uri;
    }

    private static String getMimeType(AudioFormats.AudioFormat format) {
        switch (format) {
            case M4A:
                return "audio/mp4";
            case WAV:
                return "audio/x-wav";
            case MP3:
            default:
                return "audio/mpeg";
        }
    }

    /**
     * Resolves a file:// or content:// Uri to a file path.
     *
     * @return the path, or null when the Uri has no file behind it
     */
    public static String getPathFromUri(Context context, Uri uri, MediaType type) {
        // Any scheme other than file goes to the content resolver query.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        // Both constants name the same MediaColumns.DATA column.
        String column = type == MediaType.Video ? MediaStore.Video.Media.DATA : MediaStore.Audio.Media.DATA;
        String path = null;
        // query may return null. An empty cursor or a null column value leaves path null.
        Cursor cursor = context.getContentResolver().query(uri, new String[]{column}, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    path = cursor.getString(cursor.getColumnIndex(column));
                }
            } finally {
                cursor.close();
            }
        }
        return path;
    }

    /**
     * 默认保存目录：系统音乐目录下的应用文件夹（不存在时创建）
     */
    public static File getDefaultDirectory(Context context) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), APP_FOLDER);
        // The result of mkdirs is ignored, so the returned directory may not exist, for example
        // when external storage is unavailable.
        dir.mkdirs();
        return dir;
    }

    /**
     * 临时文件目录（缓存目录下，不存在时创建）
     */
    public static String getTempDir(Context context) {
        File dir = new File(context.getCacheDir(), "temp");
        // The same directory is returned on every call, so files from earlier calls remain until
        // deleted.
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /**
     * 解码出的PCM临时文件目录（缓存目录下，不存在时创建）
     */
    public static File getPcmTempDir(Context context) {
        File dir = new File(context.getCacheDir(), "pcm");
        dir.mkdirs();
        return dir;
    }

    /**
     * 应用私有目录下的子目录（不存在时创建）
     */
    public static File getSubDirectory(Context context, String name) {
        File dir = new File(context.getFilesDir(), name);
        dir.mkdirs();
        return dir;
    }

    /**
     * Whether the app may set a default ringtone, notification or alarm sound. From Android 6 the
     * user grants this on a system screen, which is opened when it is not granted yet.
     */
    public static boolean canWriteSettings(Context context) {
        // Below Android 6 no runtime check is made and true is returned.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(context)) {
            return true;
        }
        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + context.getPackageName()));
        // NEW_TASK is needed because context may not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        // Returns false at once. The grant happens later on the settings screen, so the caller has
        // to check again afterwards.
        return false;
    }
}
