/*
 * Lazily builds one process-wide image loader for video thumbnails, sized to the video icon
 * dimensions. Its cache is named VideoIconDir, has disk caching enabled and a memory size setting
 * of 0.3f, and is created by ImageCacheFactory. Callers get the loader through getImageLoader,
 * typed as BaseImageLoader.
 */
package com.lordavia.videomp3converter.image;

import com.lordavia.videomp3converter.application.MyApp;
import com.lordavia.xiaomi.videotomp3converter.R;

public class VideoIconCache {

    private ImageLoader imageLoader;
    private static VideoIconCache instance;

    private VideoIconCache() {
        ImageCacheFactory.ImageCacheParams cacheParams =
                new ImageCacheFactory.ImageCacheParams(MyApp.getAppContext(), "VideoIconDir");
        cacheParams.setDiskCacheEnabled(true);
        // Passes 0.3f as the memory cache size setting.
        cacheParams.setMemCacheSizePercent(0.3f);
        imageLoader = new ImageLoader(MyApp.getAppContext());
        // Decoded images are sized to the video_icon_width and video_icon_height dimension
        // resources.
        imageLoader.setImageSize(MyApp.getAppContext().getResources().getDimensionPixelOffset(R.dimen.video_icon_width),
                MyApp.getAppContext().getResources().getDimensionPixelOffset(R.dimen.video_icon_height)
        );
        // The cache is built from the parameters set above and attached to the loader.
        imageLoader.setImageCache(ImageCacheFactory.createImageCache(cacheParams));
    }

    /**
     * Synchronized, so concurrent first calls share one instance.
     */
    public static synchronized VideoIconCache getInstance() {
        if (instance == null) {
            instance = new VideoIconCache();
        }
        return instance;
    }

    /**
     * Returns the single loader built in the constructor, exposed through its base type.
     */
    public BaseImageLoader getImageLoader() {
        return imageLoader;
    }

}
