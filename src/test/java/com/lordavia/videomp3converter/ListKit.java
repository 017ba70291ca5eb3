package com.lordavia.videomp3converter;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.lordavia.xiaomi.videotomp3converter.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.FakeMediaProvider;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Audio-list tests: MediaStore rows over real files in Robolectric's media provider, and the rows
 * a list shows. That provider keeps one table for every volume, so the lists' internal-storage
 * query returns the external rows again: a list shows each row twice, external copies first.
 */
public class ListKit {
    /**
     * Grows by one per inserted row and is never reset, so values keep climbing across tests; only
     * their order matters, for the newest-first sort.
     */
    private static long dateAdded = 1000;

    /**
     * Must run before any audio() or insert() call, so that the inserts reach this provider.
     */
    public static void mediaStore() {
        Robolectric.setupContentProvider(FakeMediaProvider.class, MediaStore.AUTHORITY);
    }

    /**
     * Creates the folder on first use; on later calls it already exists and is returned as is.
     */
    public static File dir() {
        File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "media");
        dir.mkdirs();
        return dir;
    }

    /** An audio row over a new 1000-byte file; rows added later sort first (date_added desc). */
    public static Uri audio(String name, String title, String artist, String album, long durationMs) throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        values.put(MediaStore.Audio.Media.ALBUM, album);
        values.put(MediaStore.Audio.Media.DURATION, durationMs);
        // Post-increment: the first row gets 1000 and the next 1001, so the later row sorts first.
        values.put(MediaStore.Audio.Media.DATE_ADDED, dateAdded++);
        return insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "audio/mpeg", new File(dir(), name), values);
    }

    /** Writes the file and inserts its row; the provider takes _data only on update. */
    public static Uri insert(Uri collection, String mime, File file, ContentValues values) throws IOException {
        file.getParentFile().mkdirs();
        // Overwrites any file of that name, so each row's file is always exactly 1000 zero bytes.
        Files.write(file.toPath(), new byte[1000]);
        ContentValues type = new ContentValues();
        type.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri uri = resolver.insert(collection, type);
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        // The size is read back from the file just written, so it is 1000.
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        resolver.update(uri, values, null, null);
        return uri;
    }

    /** The list of the activity's fragment with that tag. */
    public static RecyclerView list(FragmentActivity activity, String tag) {
        return (RecyclerView) activity.getSupportFragmentManager().findFragmentByTag(tag).getView()
                .findViewById(R.id.recycler_view);
    }

    /** The titles of all the list's rows, bound as the list binds them (not only those on screen). */
    public static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // View type 0 assumes one row layout. A new holder per position reads rows that have
            // no child view on screen.
            RecyclerView.ViewHolder row = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(row, i);
            titles.add(((TextView) row.itemView.findViewById(R.id.tv_audio_title)).getText().toString());
        }
        return titles;
    }

    /** Idles the main looper until the condition holds (loads run on background threads). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 250 tries of 20 ms each: about 5 s of real time before the final check.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        // Checked once more, so a timeout fails here instead of passing silently.
        assertTrue(condition.getAsBoolean());
    }
}
