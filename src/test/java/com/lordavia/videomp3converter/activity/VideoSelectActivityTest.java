/*
 * A Robolectric test of the video list. It feeds a fake MediaStore cursor with four rows and
 * checks that only one playable entry is listed, with its name and duration. It then checks that
 * tapping that entry, or picking a file through the system picker, opens the converter with the
 * file's path. touch() creates empty files so those paths exist on disk. assertConverterOpens
 * idles the main looper before reading the started intent.
 */
package com.lordavia.videomp3converter.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.lordavia.videomp3converter.ConvertKit;
import com.lordavia.xiaomi.videotomp3converter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.util.Arrays;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoSelectActivityTest {

    @Test
    public void listsPlayableVideosAndOpensTheTappedOrPickedOneInTheConverter() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        String trip = touch(dir, "trip.mp4");
        String dvd = touch(dir, "dvd.vob");
        String empty = touch(dir, "empty.mp4");
        String gone = new File(dir, "gone.mp4").getAbsolutePath();
        RoboCursor videos = new RoboCursor();
        videos.setColumnNames(Arrays.asList("_id", "datetaken", "latitude", "longitude", "_data", "_size",
                "duration", "date_added"));
        // Only trip is expected in the list: gone has no file on disk, dvd has a .vob name and
        // empty has a duration of 0.
        videos.setResults(new Object[][]{
                {1, 0, 0.0, 0.0, gone, 2048, 65000, 100},
                {2, 0, 0.0, 0.0, dvd, 2048, 65000, 100},
                {3, 0, 0.0, 0.0, empty, 2048, 0, 100},
                {4, 0, 0.0, 0.0, trip, 2048, 65000, 100}});
        // Robolectric's MediaStore provider does not tell the internal and external volumes apart,
        // so MediaStore is served here through the resolver's own cursors, external videos only.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .setCursor(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videos);

        VideoSelectActivity activity = Robolectric.buildActivity(VideoSelectActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // The list fills in after setup, so the test waits for a first child before counting.
        ConvertKit.waitFor(() -> list.getChildCount() > 0);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("trip.mp4", ((TextView) list.getChildAt(0).findViewById(R.id.tv_video_name)).getText().toString());
        // 65000 ms is 1 minute 5 seconds, shown as minutes:seconds.
        assertEquals("01:05", ((TextView) list.getChildAt(0).findViewById(R.id.tv_video_duration)).getText().toString());
        list.getChildAt(0).performClick();
        assertConverterOpens(activity, trip);

        // Other video: the system picker's content Uri is resolved to the file path.
        String picked = touch(dir, "picked.mp4");
        // Content Uri with id 7, whose cursor maps to the picked file's path through the DATA
        // column.
        Uri uri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "7");
        RoboCursor row = new RoboCursor();
        row.setColumnNames(Arrays.asList(MediaStore.Video.Media.DATA));
        row.setResults(new Object[][]{{picked}});
        shadowOf(activity.getContentResolver()).setCursor(uri, row);
        // The menu item starts ACTION_GET_CONTENT for any video type.
        shadowOf(activity).clickMenuItem(R.id.action_other);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("video/*", pick.intent.getType());
        // Returns the Uri as the picker's result; the screen must resolve it through the cursor to
        // the path.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        assertConverterOpens(activity, picked);
    }

    private static void assertConverterOpens(Activity activity, String video) {
        // Idles first so a start posted to the main looper has happened before the intent is read.
        shadowOf(getMainLooper()).idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoConverterActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(video, next.getStringExtra("EXTRA_VIDEO_PATH"));
    }

    private static String touch(File dir, String name) throws Exception {
        File file = new File(dir, name);
        // createNewFile leaves an existing file as it is, so a rerun still finds the path present.
        file.createNewFile();
        return file.getAbsolutePath();
    }
}
