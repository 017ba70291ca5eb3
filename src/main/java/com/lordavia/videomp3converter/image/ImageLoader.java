/*
 * Makes video thumbnails for BaseImageLoader's background task. processBitmap reads one frame
 * through MediaMetadataRetriever, then scales and crops it to the size last passed to
 * setImageSize. Any file the retriever cannot read yields null.
 */
package com.lordavia.videomp3converter.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;

import java.io.IOException;

/**
 * Loads the thumbnail of a video file, scaled and cropped to the size set by setImageSize.
 */
public class ImageLoader extends BaseImageLoader {

    private int imageWidth;
    private int imageHeight;

    public ImageLoader(Context context) {
        super(context);
    }

    public void setImageSize(int width, int height) {
        imageWidth = width;
        imageHeight = height;
    }

    @Override
    protected Bitmap processBitmap(String path) {
        Bitmap frame;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            // With no time argument, the retriever chooses the frame itself; the result can be
            // null.
            frame = retriever.getFrameAtTime();
        } catch (RuntimeException e) {
            // Not a file the retriever can read
            frame = null;
        } finally {
            try {
                // Released in finally, so the retriever is freed even when setDataSource throws.
                retriever.release();
            } catch (IOException e) {
            }
        }
        if (frame == null) {
            return null;
        }
        // OPTIONS_RECYCLE_INPUT lets the full-size frame be recycled once the thumbnail is cut
        // from it.
        return ThumbnailUtils.extractThumbnail(frame, imageWidth, imageHeight, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
    }
}
