package com.lordavia.videomp3converter.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Builds bitmap caches: a memory cache of RecyclingBitmapDrawable sized as a share of the heap,
 * and optionally a disk cache of JPEG files in a sub-directory of the app's cache directory.
 */
public class ImageCacheFactory {

    public static ImageCache createImageCache(ImageCacheParams params) {
        return new ImageCache(params);
    }

    /**
     * Settings of one cache; uniqueName names its disk directory.
     */
    public static class ImageCacheParams {
        private File diskCacheDir;
        private boolean diskCacheEnabled = true;
        // In kilobytes
        private int memCacheSize = 5 * 1024;

        public ImageCacheParams(Context context, String uniqueName) {
            diskCacheDir = new File(context.getCacheDir(), uniqueName);
        }

        public void setDiskCacheEnabled(boolean diskCacheEnabled) {
            this.diskCacheEnabled = diskCacheEnabled;
        }

        /**
         * percent is a share of the maximum heap, e.g. 0.3f for 30%.
         */
        public void setMemCacheSizePercent(float percent) {
            // Example: 0.3f with a 268435456-byte max heap gives 0.3 * 262144 = 78643.2, stored as
            // 78643 KB.
            memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
        }
    }

    /**
     * Memory and disk cache keyed by a string (the image's path). Safe to use from several threads.
     */
    public static class ImageCache {
        private LruCache<String, RecyclingBitmapDrawable> memoryCache;
        // null when the disk cache is disabled
        private File diskCacheDir;

        private ImageCache(ImageCacheParams params) {
            // The maximum size is in kilobytes, the same unit sizeOf returns; the two must stay in
            // the same unit.
            memoryCache = new LruCache<String, RecyclingBitmapDrawable>(params.memCacheSize) {

                @Override
                protected int sizeOf(String key, RecyclingBitmapDrawable value) {
                    // In kilobytes, at least 1 so an entry always counts.
                    return Math.max(1, value.getBitmap().getByteCount() / 1024);
                }

                @Override
                protected void entryRemoved(boolean evicted, String key, RecyclingBitmapDrawable oldValue,
                                            RecyclingBitmapDrawable newValue) {
                    // The cache no longer uses the drawable.
                    oldValue.setInUse(false);
                }
            };
            if (params.diskCacheEnabled) {
                diskCacheDir = params.diskCacheDir;
                // The result of mkdirs is ignored. If the directory is missing, writes fail with
                // an IOException caught in add, and reads find no file.
                diskCacheDir.mkdirs();
            }
        }

        public RecyclingBitmapDrawable getFromMemory(String key) {
            return memoryCache.get(key);
        }

        /**
         * Reads the bitmap stored for key on disk, or null; call it off the UI thread.
         */
        public Bitmap getFromDisk(String key) {
            if (diskCacheDir == null) {
                return null;
            }
            File file = new File(diskCacheDir, hashKey(key));
            if (!file.exists()) {
                return null;
            }
            // Returns null when the file cannot be decoded.
            return BitmapFactory.decodeFile(file.getAbsolutePath());
        }

        /**
         * Puts the drawable in the memory cache and, when toDisk is true, writes its bitmap to the
         * disk cache; call it off the UI thread.
         */
        public void add(String key, RecyclingBitmapDrawable drawable, boolean toDisk) {
            // The drawable is marked in use before the cache holds it.
            drawable.setInUse(true);
            memoryCache.put(key, drawable);
            // The memory cache is always filled; the disk cache only when it is enabled and toDisk
            // is true.
            if (diskCacheDir == null || !toDisk) {
                return;
            }
            File file = new File(diskCacheDir, hashKey(key));
            OutputStream out = null;
            try {
                out = new FileOutputStream(file);
                // JPEG at quality 70 keeps no alpha, so a bitmap read back from disk loses
                // transparency.
                drawable.getBitmap().compress(Bitmap.CompressFormat.JPEG, 70, out);
            } catch (IOException e) {
                // Removes a partly written file so getFromDisk does not decode it later.
                file.delete();
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        /**
         * File name for a key: the hex MD5 of the key.
         */
        private static String hashKey(String key) {
            try {
                // 16 digest bytes give a 32-character name, valid as a file name whatever the key
                // contains.
                byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
                StringBuilder sb = new StringBuilder();
                for (byte b : digest) {
                    // The mask makes a negative byte print as two digits, e.g. -1 as "ff".
                    sb.append(String.format("%02x", b & 0xff));
                }
                return sb.toString();
            } catch (NoSuchAlgorithmException | IOException e) {
                // With this fallback, different keys can share a file name, and the name may start
                // with "-".
                return String.valueOf(key.hashCode());
            }
        }
    }
}
