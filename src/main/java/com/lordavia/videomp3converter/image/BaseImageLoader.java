package com.lordavia.videomp3converter.image;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.lordavia.videomp3converter.application.MyApp;

/**
 * Loads bitmaps into ImageViews off the UI thread. A bitmap is looked up in the memory cache
 * first, then in the disk cache, and only then made by processBitmap; a new bitmap goes into both
 * caches.
 */
public abstract class BaseImageLoader {

    protected Resources resources;
    private ImageCacheFactory.ImageCache imageCache;

    protected BaseImageLoader(Context context) {
        resources = context.getResources();
    }

    public void setImageCache(ImageCacheFactory.ImageCache imageCache) {
        this.imageCache = imageCache;
    }

    /**
     * Shows the bitmap for path in imageView. The view is tagged with the path, so a recycled row
     * that now shows another path ignores a late result.
     */
    public void loadImage(String path, ImageView imageView) {
        // The tag is set before the cache lookup, so a task still running for an earlier path
        // finds a different tag and drops its result.
        imageView.setTag(path);
        RecyclingBitmapDrawable drawable = imageCache == null ? null : imageCache.getFromMemory(path);
        if (drawable != null) {
            imageView.setImageDrawable(drawable);
            return;
        }
        // Clears the previous bitmap so a recycled view shows nothing rather than another path's
        // image while loading.
        imageView.setImageDrawable(null);
        // Runs on MyApp's executor rather than execute, so ordering follows that executor. The tag
        // check in onPostExecute drops stale results either way.
        new LoadBitmapTask(imageView).executeOnExecutor(MyApp.getExecutor(), path);
    }

    /**
     * Makes the bitmap for path; runs on a background thread. Returns null when none can be made.
     */
    protected abstract Bitmap processBitmap(String path);

    private class LoadBitmapTask extends BaseAsyncTask<String, Integer, RecyclingBitmapDrawable> {

        private ImageView imageView;
        private String path;

        LoadBitmapTask(ImageView imageView) {
            this.imageView = imageView;
        }

        @Override
        protected RecyclingBitmapDrawable doInBackground(String[] params) {
            // onPostExecute reads path, and doInBackground always sets it first.
            path = params[0];
            Bitmap bitmap = null;
            if (imageCache != null) {
                bitmap = imageCache.getFromDisk(path);
            }
            // A bitmap read from disk is not written back to disk.
            boolean fromDisk = bitmap != null;
            if (bitmap == null) {
                bitmap = processBitmap(path);
            }
            if (bitmap == null) {
                return null;
            }
            RecyclingBitmapDrawable drawable = new RecyclingBitmapDrawable(resources, bitmap);
            if (imageCache != null) {
                imageCache.add(path, drawable, !fromDisk);
            }
            return drawable;
        }

        @Override
        protected void onPostExecute(RecyclingBitmapDrawable drawable) {
            // The drawable stays in the memory cache even when the view has moved on.
            if (drawable != null && path.equals(imageView.getTag())) {
                imageView.setImageDrawable(drawable);
            }
        }
    }
}
