/*
 * Checks that binding a VideoAdapter row fills its thumbnail with a video frame scaled to the icon
 * dimensions. The result must be kept both in the process-wide VideoIconCache and as a file under
 * VideoIconDir. Frames come from ShadowMediaMetadataRetriever, so clearing it proves that a later
 * icon came from a cache. Clearing VideoIconCache's static instance as well leaves the disk as the
 * only source. The second test also rebinds one holder to another video and back, and checks that
 * the earlier load's late result does not replace what the row shows.
 */
package com.lordavia.videomp3converter.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lordavia.videomp3converter.adapter.VideoAdapter;
import com.lordavia.videomp3converter.model.ClipSegment;
import com.lordavia.xiaomi.videotomp3converter.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Each video whose icon is loaded adds one file here: one after trip, and two once dog has
     * loaded too.
     */
    private final File diskCache = new File(context.getCacheDir(), "VideoIconDir");

    @Before
    public void newProcess() {
        // VideoIconCache is process-wide; each test's app starts with none, as a new process does.
        ReflectionHelpers.setStaticField(VideoIconCache.class, "instance", null);
    }

    @Test
    public void rowShowsTheFrameAtIconSizeKeptInMemoryAndOnDisk() throws Exception {
        String trip = video("trip.mp4");
        RecyclerView.ViewHolder row = bind(null, trip);
        waitFor(() -> thumb(row).getDrawable() != null);
        assertIconSize(thumb(row));
        assertEquals(1, diskCache.list().length);
        // Bound again when the video can no longer be read: the same drawable, at once.
        ShadowMediaMetadataRetriever.reset();
        // With no frames left, only the memory cache can supply this, so the fresh row must get
        // the identical drawable object.
        assertSame(thumb(row).getDrawable(), thumb(bind(null, trip)).getDrawable());
    }

    @Test
    public void afterRestartTheDiskServesTheIconAndARecycledRowIgnoresALateResult() throws Exception {
        String trip = video("trip.mp4");
        RecyclerView.ViewHolder first = bind(null, trip);
        waitFor(() -> thumb(first).getDrawable() != null);
        File file = diskCache.listFiles()[0];
        // A marker time, checked after the disk hit, shows that serving the icon from disk leaves
        // the file untouched.
        file.setLastModified(1000);
        ShadowMediaMetadataRetriever.reset();
        // Memory cache and frames are both gone now, so the icon below can come only from the disk
        // file.
        newProcess();
        RecyclerView.ViewHolder row = bind(null, trip);
        waitFor(() -> thumb(row).getDrawable() != null);
        assertIconSize(thumb(row));
        assertEquals(1000, file.lastModified());

        // The row starts loading another video, then is bound to trip again before that ends.
        bind(row, video("dog.mp4"));
        bind(row, trip);
        // A second file means dog's load finished and stored its icon, after the row was already
        // rebound to trip.
        waitFor(() -> diskCache.list().length == 2);
        Thread.sleep(200);
        // The real sleep lets background work end; idling then runs whatever it posted to the main
        // thread, including dog's late result.
        shadowOf(getMainLooper()).idle();
        // The row must still show trip's cached drawable, the same object a fresh row gets.
        assertSame(thumb(bind(null, trip)).getDrawable(), thumb(row).getDrawable());
    }

    private String video(String name) {
        String path = new File(context.getFilesDir(), name).getPath();
        // The shadow's getFrameAtTime() serves the frame at 1 us.
        ShadowMediaMetadataRetriever.addFrame(path, 1, Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888));
        return path;
    }

    @SuppressWarnings("unchecked")
    private RecyclerView.ViewHolder bind(RecyclerView.ViewHolder holder, String video) {
        ClipSegment clip = new ClipSegment();
        clip.setPath(video);
        // A new adapter on every call, so anything shared between binds lives in VideoIconCache or
        // on disk, not in the adapter.
        VideoAdapter adapter = new VideoAdapter(context);
        adapter.setData(Collections.singletonList(clip));
        if (holder == null) {
            // Passing a holder in instead reuses it, as RecyclerView does when it recycles a row.
            holder = adapter.createViewHolder(new FrameLayout(context), 0);
        }
        ((RecyclerView.Adapter) adapter).bindViewHolder(holder, 0);
        return holder;
    }

    private static ImageView thumb(RecyclerView.ViewHolder row) {
        return (ImageView) row.itemView.findViewById(R.id.iv_video_thumb);
    }

    private void assertIconSize(ImageView view) {
        Bitmap icon = ((RecyclingBitmapDrawable) view.getDrawable()).getBitmap();
        // Width and height are joined into one "WxH" string, so a failure shows both.
        assertEquals(context.getResources().getDimensionPixelOffset(R.dimen.video_icon_width) + "x"
                + context.getResources().getDimensionPixelOffset(R.dimen.video_icon_height),
                icon.getWidth() + "x" + icon.getHeight());
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 rounds of 25 ms real sleep plus 25 ms of looper time, about 5 s in all. It
        // returns quietly on timeout and leaves the failure to the next assertion.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(25));
        }
    }
}
