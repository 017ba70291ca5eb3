package com.ringdroid;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

import java.io.File;

/**
 * Reads the title and artist tags of an audio file. A file without a title tag, or one that
 * cannot be read, gets its file name without the extension as the title.
 */
public class SongMetadataReader {
    public String mTitle;
    public String mArtist;

    /**
     * @param activity the calling screen; the tags are read from the file itself
     * @param path     the audio file
     */
    public SongMetadataReader(Activity activity, String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            mTitle = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            mArtist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        } catch (RuntimeException e) {
            // An unreadable path or format drops both tags together, so the file name becomes the
            // title.
            mTitle = null;
            mArtist = null;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // Nothing more to free.
            }
        }

        // Covers both a missing tag and an empty one. mArtist may stay null.
        if (TextUtils.isEmpty(mTitle)) {
            mTitle = new File(path).getName();
            int dot = mTitle.lastIndexOf('.');
            // "song.live.mp3" becomes "song.live". A name like ".mp3" is kept whole.
            if (dot > 0) {
                mTitle = mTitle.substring(0, dot);
            }
        }
    }
}
