/*
 * Reads the platform media store for videos or audio files in internal storage (0) or external
 * storage (1) and turns each row into a model object; any other storage value returns null.
 * queryVideos asks for fixed video columns sorted newest first. It drops rows whose file is gone,
 * whose path contains ".vob", or whose duration is not positive. queryAudios builds its WHERE
 * clause step by step from its flags and text, keeping a parallel argument list, then drops rows
 * whose file is gone and gives each kept item a content URI built from its id. Each method closes
 * its cursor in a finally block.
 */
package com.lordavia.videomp3converter.util;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.lordavia.videomp3converter.application.MyApp;
import com.lordavia.videomp3converter.audioedit.AudioRegion;
import com.lordavia.videomp3converter.model.ClipSegment;
import com.lordavia.videomp3converter.model.MediaItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaQuery {

    /**
     * Returns newest-first ClipSegment items for the chosen storage, or null when storage is
     * neither 0 nor 1. An empty list means the query ran but no row qualified.
     */
    public static List<ClipSegment> queryVideos(int storage) {
        List<ClipSegment> videoItems = new ArrayList<>();
        Cursor cursor;
        Uri videoUri;
        String idKey;
        String dateTakenKey;
        String latitude;
        String longitude;
        String data;
        String dateAdded;
        String size;
        String pathKey;
        String duration;

        // Storage 0 reads the internal video collection and storage 1 reads the external one. The
        // column names are identical in both branches, so only the collection URI changes.
        switch (storage) {
            case 0: // internal storage
                videoUri = MediaStore.Video.Media.INTERNAL_CONTENT_URI;

                idKey = "_id";
                dateTakenKey = MediaStore.Video.VideoColumns.DATE_TAKEN;
                latitude = MediaStore.Video.VideoColumns.LATITUDE;
                longitude = MediaStore.Video.VideoColumns.LONGITUDE;
                data = MediaStore.Video.VideoColumns.DATA;
                dateAdded = MediaStore.Video.VideoColumns.DATE_ADDED;
                size = MediaStore.Video.VideoColumns.SIZE;
                pathKey = "\"" + MediaStore.Video.Media.INTERNAL_CONTENT_URI + "\"";
                duration = MediaStore.Video.VideoColumns.DURATION;

                cursor = MyApp.getAppContext()
                        .getContentResolver()
                        .query(videoUri, new String[]{idKey,
                                dateTakenKey, latitude, longitude, data, size, duration,
                                dateAdded, pathKey}, null, null, "date_added desc");
                break;

            case 1: // external storage
                videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

                idKey = "_id";
                dateTakenKey = MediaStore.Video.VideoColumns.DATE_TAKEN;
                latitude = MediaStore.Video.VideoColumns.LATITUDE;
                longitude = MediaStore.Video.VideoColumns.LONGITUDE;
                data = MediaStore.Video.VideoColumns.DATA;
                dateAdded = MediaStore.Video.VideoColumns.DATE_ADDED;
                size = MediaStore.Video.VideoColumns.SIZE;
                pathKey = "\"" + MediaStore.Video.Media.EXTERNAL_CONTENT_URI + "\"";
                duration = MediaStore.Video.VideoColumns.DURATION;

                cursor = MyApp.getAppContext()
                        .getContentResolver()
                        .query(videoUri, new String[]{idKey,
                                dateTakenKey, latitude, longitude, data, size, duration,
                                dateAdded, pathKey}, null, null, "date_added desc");
                break;
            default:
                return null;

        }

        // A null cursor falls through to an empty list, and the finally block closes a non-null
        // cursor even if reading a row throws.
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        ClipSegment mediaItem = new ClipSegment();

                        // Column indexes are looked up on every row, but they depend only on the
                        // projection, so they are the same each time.
                        int columnIndexId = cursor.getColumnIndex(idKey);
                        int columnIndexDateTaken = cursor.getColumnIndex(dateTakenKey);
                        int columnIndexLatitude = cursor.getColumnIndex(latitude);
                        int columnIndexLongitude = cursor.getColumnIndex(longitude);
                        int columnIndexPath = cursor.getColumnIndex(data);
                        int columnIndexSize = cursor.getColumnIndex(size);
                        int columnIndexDuration = cursor.getColumnIndex(duration);
                        int columnIndexDateAdded = cursor.getColumnIndex(dateAdded);

                        int id = cursor.getInt(columnIndexId);
                        long dateTaken = cursor.getLong(columnIndexDateTaken);
                        double lat = cursor.getDouble(columnIndexLatitude);
                        double lon = cursor.getDouble(columnIndexLongitude);
                        String path = cursor.getString(columnIndexPath);

                        // An empty or null path is kept without a file check. Otherwise, rows
                        // whose file no longer exists, or whose absolute path contains ".vob"
                        // anywhere, are skipped. Inside a do-while, continue jumps to the
                        // moveToNext test, so the cursor still advances.
                        if (!TextUtils.isEmpty(path)) {
                            File file = new File(path);
                            if (!file.exists() || file.getAbsolutePath().contains(".vob")) {
                                continue;
                            }
                        }

                        long dateAdd = cursor.getLong(columnIndexDateAdded);
                        long sizeBytes = cursor.getLong(columnIndexSize);
                        long durationMs = cursor.getLong(columnIndexDuration);

                        // Only rows with a positive duration become items; for example, a row
                        // whose duration reads as 0 is dropped.
                        if (durationMs > 0) {
                            mediaItem.setId(id);
                            mediaItem.setLatitude(lat);
                            mediaItem.setLongitude(lon);
                            // A date taken of 0 is treated as missing, and the date added is used
                            // instead.
                            mediaItem.setDate((dateTaken != 0) ? dateTaken : dateAdd);
                            mediaItem.setSizeBytes(sizeBytes);
                            mediaItem.setPath(path);
                            mediaItem.setDuration(durationMs);

                            videoItems.add(mediaItem);
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return videoItems;
    }


    /**
     * Returns newest-first MediaItem entries for storage 0 or 1, and null for any other value.
     * showAll skips the extension filter, queryName narrows by a substring of title, artist or
     * album, and a non-empty artist requires an exact artist match.
     */
    public static List<MediaItem> queryAudios(int storage, boolean showAll,String artist, String queryName) {
        List<MediaItem> audioItems = new ArrayList<MediaItem>();
        Cursor cursor;
        Uri audioUri;
        String id;
        String data;
        String dateAdded;
        String duration;
        String size;
        String ringtone;
        String alarm;
        String notification;
        String music;
        String title;
        String artistKey;
        String album;
        String pathKey;
        // Arguments are added in the same order as the ? placeholders appended to the selection,
        // which binds each value to the right clause.
        List<String> selectionArgs = new ArrayList<>();

        // Column names are the same for both storages. Only audioUri and the quoted URI in pathKey
        // differ, and pathKey is what the row loop later reads back to build each item's URI.
        switch (storage) {
            case 0: // internal storage
                audioUri = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;

                id = MediaStore.Audio.Media._ID;
                data = MediaStore.Audio.Media.DATA;
                dateAdded = MediaStore.Audio.Media.DATE_ADDED;
                title = MediaStore.Audio.Media.TITLE;
                artistKey = MediaStore.Audio.Media.ARTIST;
                album = MediaStore.Audio.Media.ALBUM;
                duration = MediaStore.Audio.Media.DURATION;
                size = MediaStore.Audio.Media.SIZE;
                ringtone = MediaStore.Audio.Media.IS_RINGTONE;
                alarm = MediaStore.Audio.Media.IS_ALARM;
                notification = MediaStore.Audio.Media.IS_NOTIFICATION;
                music = MediaStore.Audio.Media.IS_MUSIC;
                pathKey = "\"" + MediaStore.Audio.Media.INTERNAL_CONTENT_URI + "\"";
                break;
            case 1: // external storage
                audioUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

                id = MediaStore.Audio.Media._ID;
                data = MediaStore.Audio.Media.DATA;
                dateAdded = MediaStore.Audio.Media.DATE_ADDED;
                title = MediaStore.Audio.Media.TITLE;
                artistKey = MediaStore.Audio.Media.ARTIST;
                album = MediaStore.Audio.Media.ALBUM;
                duration = MediaStore.Audio.Media.DURATION;
                size = MediaStore.Audio.Media.SIZE;
                ringtone = MediaStore.Audio.Media.IS_RINGTONE;
                alarm = MediaStore.Audio.Media.IS_ALARM;
                notification = MediaStore.Audio.Media.IS_NOTIFICATION;
                music = MediaStore.Audio.Media.IS_MUSIC;
                pathKey = "\"" + MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "\"";
                break;
            default:
                return null;
        }

        // Filter by file name.
        StringBuilder selection = new StringBuilder();

        // With showAll the clause is _DATA LIKE '%', which matches any non-null path.
        if(showAll){
            selection.append("(");
            selection.append("_DATA");
            selection.append(" LIKE ?");
            selection.append(")");

            selectionArgs.add("%");
        }
        else{
            // The getSupportedExtensions result must hold at least one entry, or the OR group
            // would be empty. With {"mp3", "wav"}, the loop and the wrapping below produce
            // (((_DATA LIKE ?) OR (_DATA LIKE ?))) AND (_DATA NOT LIKE ?) with the arguments
            // "%.mp3", "%.wav" and "%espeak-data/scratch%".
            String[] extensions = AudioRegion.getSupportedExtensions();

            selection.append("(");
            for (String ext : extensions){
                selectionArgs.add("%." + ext);
                // Only the opening parenthesis precedes the first clause, so a length above 1
                // means a clause is already present and an OR is needed.
                if(selection.length() > 1){
                    selection.append(" OR ");
                }
                selection.append("(");
                selection.append("_DATA");
                selection.append(" LIKE ?");
                selection.append(")");
            }
            selection.append(")");
            selection.insert(0, "(");
            selection.append(") AND (");
            selection.append("_DATA");
            selection.append(" NOT LIKE ?");
            selection.append(")");
            // Paths containing espeak-data/scratch are excluded in this branch only; showAll keeps
            // them.
            selectionArgs.add("%espeak-data/scratch%");
        }

        // Filter by title, artist or album
        if ((queryName != null) && (queryName.length() > 0)) {
            StringBuilder sb = new StringBuilder();
            sb.append("(");
            sb.append("TITLE");
            sb.append(" LIKE ?");
            sb.append(")");

            sb.append(" OR ");
            sb.append("(");
            sb.append("ARTIST");
            sb.append(" LIKE ?");
            sb.append(")");

            sb.append(" OR ");
            sb.append("(");
            sb.append("ALBUM");
            sb.append(" LIKE ?");
            sb.append(")");

            sb.insert(0, "(");
            sb.append(")");
            selection.insert(0, "(");
            selection.append(" AND ");
            selection.append(sb);
            selection.append(")");
            // The same %queryName% value is bound three times, once for each column, after the
            // path arguments.
            String filter = "%" + queryName + "%";
            selectionArgs.add(filter);
            selectionArgs.add(filter);
            selectionArgs.add(filter);
        }

        // 过滤特定的作者
        if (!TextUtils.isEmpty(artist)) {
            // This clause is appended last and its argument is added last, so it matches the final
            // ?. The earlier clauses are either parenthesized or joined only by AND, so operator
            // precedence does not change their meaning.
            selection.append(" and artist = ? ");
            selectionArgs.add(artist);
        }

        // Query
        cursor = MyApp.getAppContext().getContentResolver()
                .query(audioUri, new String[]{id, data, dateAdded, title, artistKey, album, duration, size,
                                ringtone, alarm, notification, music, pathKey}, selection.toString(),
                        selectionArgs.toArray(new String[selectionArgs.size()]),
                        MediaStore.Audio.Media.DATE_ADDED + " desc");

        // A null cursor yields an empty list, and the finally block closes the cursor whatever
        // happens while reading.
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        // Rows whose file is gone from disk are skipped; an empty or null path is
                        // kept without a check.
                        String path = cursor.getString(cursor.getColumnIndex(data));

                        if (!TextUtils.isEmpty(path)) {
                            File file = new File(path);
                            if (!file.exists()) {
                                continue;
                            }
                        }
                        // Convert each item to MediaItem
                        MediaItem mediaItem = new MediaItem();
                        mediaItem.setId(cursor.getInt(cursor.getColumnIndex(id)));
                        mediaItem.setPath(cursor.getString(cursor.getColumnIndex(data)));
                        mediaItem.setDateAdded(cursor.getLong(cursor
                                .getColumnIndex(dateAdded)));
                        mediaItem.setDuration(cursor.getLong(cursor
                                .getColumnIndex(duration)));
                        mediaItem.setFileSize(cursor.getLong(cursor
                                .getColumnIndex(size)));
                        mediaItem.setTitle(cursor.getString(cursor
                                .getColumnIndex(title)));
                        mediaItem.setArtist(cursor.getString(cursor
                                .getColumnIndex(artistKey)));
                        mediaItem.setAlbum(cursor.getString(cursor
                                .getColumnIndex(album)));
                        // The IS_* flag columns hold integers, and any nonzero value counts as
                        // true.
                        mediaItem.setRingtone(cursor.getInt(cursor
                                .getColumnIndex(ringtone)) != 0);
                        mediaItem.setNotification(cursor.getInt(cursor
                                .getColumnIndex(notification)) != 0);
                        mediaItem.setMusic(cursor.getInt(cursor
                                .getColumnIndex(music)) != 0);
                        mediaItem.setAlarm(cursor.getInt(cursor
                                .getColumnIndex(alarm)) != 0);

                        // 构造手机内音频文件的URI
                        int index = -1;
                        // The collection URI column is looked up first by its bare name and then
                        // by the quoted spelling used in the projection. If neither name is found,
                        // index stays at -1.
                        switch (storage) {
                            case 0:
                                index = cursor.getColumnIndex(android.provider.MediaStore.Audio.Media.INTERNAL_CONTENT_URI.toString());
                                if (index < 0) {
                                    index = cursor.getColumnIndex("\"" + android.provider.MediaStore.Audio.Media.INTERNAL_CONTENT_URI + "\"");
                                }
                                break;
                            case 1:
                                index = cursor.getColumnIndex(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString());
                                if (index < 0) {
                                    index = cursor.getColumnIndex("\"" + android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "\"");
                                }
                                break;
                        }

                        if (index != -1) {
                            Uri uri = Uri.parse(cursor.getString(index) + "/"
                                    + cursor.getString(cursor.getColumnIndex(id)));
                            mediaItem.setUri(uri);
                        }

                        audioItems.add(mediaItem);
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

        }
        // The list is never null here; null comes only from the default storage branch above.
        return audioItems;
    }

}
