/*
 * Checks MediaQuery against a media store filled through ListKit. It covers queryAudios with its
 * storage, show-all, artist and search arguments, queryVideos, and how each returned row survives
 * Parcel. Results are compared as ordered title lists, or byte for byte against parcels built by
 * hand, so these tests fix both the order and the field layout. Storage 2 yields null rather than
 * a list.
 */
package com.lordavia.videomp3converter.util;

import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Parcel;
import android.provider.MediaStore;

import com.lordavia.videomp3converter.ListKit;
import com.lordavia.videomp3converter.model.ClipSegment;
import com.lordavia.videomp3converter.model.MediaItem;
import com.lordavia.xiaomi.videotomp3converter.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MediaQueryTest {

    @Before
    public void setUp() {
        // Runs before every test; each test then adds its own rows through ListKit.
        ListKit.mediaStore();
    }

    /**
     * Keeps the order queryAudios returns, so the list assertions check order as well as content.
     */
    private static List<String> titles(int storage, boolean showAll, String artist, String search) {
        List<String> titles = new ArrayList<>();
        for (MediaItem item : MediaQuery.queryAudios(storage, showAll, artist, search)) {
            titles.add(item.getTitle());
        }
        return titles;
    }

    @Test
    public void queryAudiosFiltersByExtensionSearchAndArtist() throws Exception {
        // Audio with the app name as artist and album counts as made by the app.
        String app = RuntimeEnvironment.getApplication().getString(R.string.app_name_common);
        ListKit.audio("rain.mp3", "Rain", "Band", "Weather", 5000);
        ListKit.audio("sun.m4a", "Sun", app, app, 3000);
        ListKit.audio("rain notes.txt", "Rain notes", "Band", "Weather", 1000);
        ListKit.audio("espeak-data/scratch/rain.wav", "Rain speech", "Band", "Weather", 1000);
        ListKit.audio("gone.mp3", "Gone", app, app, 1000);
        // Only the file goes; its media store row remains, which is what the missing-file filter
        // is checked against.
        assertTrue(new File(ListKit.dir(), "gone.mp3").delete());

        // Newest first; only the supported extensions, no speech scratch files, no missing files.
        assertEquals(asList("Sun", "Rain"), titles(1, false, null, null));
        // Show-all drops the extension and scratch filters but still leaves out the missing file,
        // giving four of five rows, newest first.
        assertEquals(asList("Rain speech", "Rain notes", "Sun", "Rain"), titles(1, true, null, null));
        // The search looks in title, artist and album, and stays inside the extension filter.
        assertEquals(asList("Rain"), titles(1, false, null, "rain"));
        // "BAND" finds artist "Band", so matching ignores case.
        assertEquals(asList("Rain"), titles(1, false, null, "BAND"));
        // "eath" finds album "Weather", so the search is a substring match.
        assertEquals(asList("Rain"), titles(1, false, null, "eath"));
        assertEquals(asList("Rain notes"), titles(1, true, null, "notes"));
        // The artist must match exactly, and together with a search.
        assertEquals(asList("Sun"), titles(1, false, app, null));
        // "Ban" is only part of "Band", so the artist filter gives nothing.
        assertEquals(asList(), titles(1, false, "Ban", null));
        // Artist and search must both match, and the app's only audio is Sun.
        assertEquals(asList(), titles(1, false, app, "rain"));
        assertEquals(asList("Sun"), titles(1, false, app, "su"));
        assertNull(MediaQuery.queryAudios(2, false, null, null));
    }

    @Test
    public void audioRowMapsToMediaItemThatSurvivesParcel() throws Exception {
        File file = new File(ListKit.dir(), "bell.mp3");
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, "Bell");
        values.put(MediaStore.Audio.Media.ARTIST, "Band");
        values.put(MediaStore.Audio.Media.ALBUM, "Weather");
        values.put(MediaStore.Audio.Media.DURATION, 5000);
        values.put(MediaStore.Audio.Media.DATE_ADDED, 1234);
        values.put(MediaStore.Audio.Media.IS_RINGTONE, 1);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, 0);
        values.put(MediaStore.Audio.Media.IS_MUSIC, 0);
        // Ringtone 1, notification 0, music 0 and alarm 1 become the last four ints of the parcel.
        values.put(MediaStore.Audio.Media.IS_ALARM, 1);
        Uri uri = ListKit.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "audio/mpeg", file, values);

        MediaItem item = MediaQuery.queryAudios(1, false, null, null).get(0);
        assertEquals(uri, item.getUri());
        // Every field as writeToParcel lays it out (some have no getter): date added, duration,
        // size, title, date modified, uri, path, album, artist, selected, favorite, deleted,
        // converted, id, ringtone, notification, music, alarm.
        Parcel expected = Parcel.obtain();
        expected.writeLong(1234);
        expected.writeLong(5000);
        // Size 1000, the size expected for a file added through ListKit.insert.
        expected.writeLong(1000);
        expected.writeString("Bell");
        // Date modified is 0, as no value for it was given.
        expected.writeLong(0);
        expected.writeString(uri.toString());
        expected.writeString(file.getAbsolutePath());
        expected.writeString("Weather");
        expected.writeString("Band");
        // Selected, favorite, deleted and converted are all 0; the id is the number at the end of
        // the inserted row's URI.
        for (int value : new int[]{0, 0, 0, 0, (int) ContentUris.parseId(uri), 1, 0, 0, 1}) {
            expected.writeInt(value);
        }
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // marshall compares raw bytes, so every field's order and type must match exactly.
        assertArrayEquals(expected.marshall(), parcel.marshall());

        // Rewinds so CREATOR reads from the start of what writeToParcel wrote.
        parcel.setDataPosition(0);
        MediaItem copy = MediaItem.CREATOR.createFromParcel(parcel);
        Parcel again = Parcel.obtain();
        copy.writeToParcel(again, 0);
        // Writing the copy gives the same bytes only if CREATOR reads the fields in the order
        // writeToParcel writes them.
        assertArrayEquals(expected.marshall(), again.marshall());
        assertEquals(uri, copy.getUri());
        assertEquals(file.getAbsolutePath(), copy.getPath());
    }

    /**
     * Every video gets latitude 1.5 and longitude 2.5, which assertClip expects.
     */
    private static void video(String name, long dateTaken, long dateAdded, long durationMs) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DATE_TAKEN, dateTaken);
        values.put(MediaStore.Video.Media.DATE_ADDED, dateAdded);
        values.put(MediaStore.Video.Media.DURATION, durationMs);
        values.put(MediaStore.Video.Media.LATITUDE, 1.5);
        values.put(MediaStore.Video.Media.LONGITUDE, 2.5);
        ListKit.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/mp4", new File(ListKit.dir(), name), values);
    }

    @Test
    public void videoRowsMapToClipSegments() throws Exception {
        video("clip.mp4", 5000, 100, 3000);
        video("old.mp4", 0, 200, 2000);
        // Valid except for its zero duration.
        video("empty.mp4", 5000, 300, 0);
        // Valid except for its .vob extension.
        video("dvd.vob", 5000, 400, 1000);
        video("gone.mp4", 5000, 500, 1000);
        assertTrue(new File(ListKit.dir(), "gone.mp4").delete());

        // Newest first; no zero duration, .vob or missing file. Without date taken, date added.
        List<ClipSegment> clips = MediaQuery.queryVideos(1);
        assertEquals(2, clips.size());
        // old has no date taken (0), so its date is its date added, 200. It still comes before
        // clip, dated 5000, so the order does not follow this date; old was inserted after clip.
        assertClip(clips.get(0), 2, 200, 2000, "old.mp4");
        assertClip(clips.get(1), 1, 5000, 3000, "clip.mp4");
        assertNull(MediaQuery.queryVideos(2));
    }

    /** Every field as writeToParcel lays it out: id, latitude, longitude, date, duration, path, size. */
    private static void assertClip(ClipSegment clip, int id, long date, long duration, String name) {
        Parcel expected = Parcel.obtain();
        expected.writeInt(id);
        expected.writeDouble(1.5);
        expected.writeDouble(2.5);
        expected.writeLong(date);
        expected.writeLong(duration);
        expected.writeString(new File(ListKit.dir(), name).getAbsolutePath());
        // Every file in this test reports a size of 1000.
        expected.writeLong(1000);
        Parcel parcel = Parcel.obtain();
        clip.writeToParcel(parcel, 0);
        assertArrayEquals(expected.marshall(), parcel.marshall());
    }
}
