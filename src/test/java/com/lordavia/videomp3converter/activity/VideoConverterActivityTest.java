/*
 * End-to-end Robolectric tests of the video-to-audio converter screen. start() opens the screen on
 * a generated video and hands its VideoView a prepared MediaPlayer with a chosen duration. drag()
 * moves the cut handles by touch. The tests then convert, rename and pick folders, and check the
 * written file, its MediaStore row and the dialogs and toasts shown. ConvertKit supplies the test
 * videos, PCM content, waiting and MP3 decoding, and its TimedExtractor is installed as a shadow
 * for every test. Results of a conversion are awaited with ConvertKit.waitFor, not read right
 * after the click.
 */
package com.lordavia.videomp3converter.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.VideoView;

import com.lordavia.videomp3converter.ConvertKit;
import com.lordavia.videomp3converter.audio.AudioFormats;
import com.lordavia.videomp3converter.util.FileUtils;
import com.lordavia.videomp3converter.widget.AudioSaveSucceedDialog;
import com.lordavia.videomp3converter.widget.RenameFileDialog;
import com.lordavia.xiaomi.videotomp3converter.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConvertKit.TimedExtractor.class)
public class VideoConverterActivityTest {
    /**
     * Static because the static start() sets it; each call replaces it, so the closing test
     * destroys the screen it started last.
     */
    private static ActivityController<VideoConverterActivity> controller;
    private File dir;

    @Before
    public void setUp() {
        // Test videos go in a videos folder under the app's external files directory.
        dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "videos");
    }

    @Test
    public void convertsCutOfVideoSoundToMp3AndOpensSavedDialog() throws Exception {
        String video = ConvertKit.video(dir, "holiday.mp4", ConvertKit.pcm(2000));
        // 2000 is the player duration, so handle fractions map onto a 2000 ms track.
        VideoConverterActivity activity = start(video, 2000);
        View region = activity.findViewById(R.id.vrsvCut);
        // Start handle from 0 to 0.25 gives 0.25 × 2000 = 500 ms: the field shows 0.5 and the
        // video seeks there. The end handle from 1 to 0.75 gives 1500 ms, shown as 1.5.
        drag(region, 0f, 0.25f);
        drag(region, 1f, 0.75f);
        assertEquals(500, ((VideoView) activity.findViewById(R.id.videoView)).getCurrentPosition());
        assertEquals("0.5", ((EditText) activity.findViewById(R.id.etCutStartTime)).getText().toString());
        assertEquals("1.5", ((EditText) activity.findViewById(R.id.etCutEndTime)).getText().toString());
        ((Spinner) activity.findViewById(R.id.bitrate)).setSelection(2);
        File mp3 = new File(FileUtils.getDefaultDirectory(activity), "holiday.mp3");
        // Registers a 1000 ms duration for the output path, which the DURATION column of its
        // MediaStore row must then show.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mp3.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));

        activity.findViewById(R.id.butConvert).performClick();
        // The saved dialog appearing is the signal that conversion finished.
        ConvertKit.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AudioSaveSucceedDialog);

        int[] decoded = ConvertKit.decodeMp3(mp3);
        assertEquals(192, decoded[0]);
        assertEquals(ConvertKit.RATE, decoded[1]);
        // Looks up the output's MediaStore row by file path; artist and album must both be the
        // common app name.
        try (Cursor row = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DURATION},
                MediaStore.Audio.Media.DATA + "=?", new String[]{mp3.getAbsolutePath()}, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(activity.getString(R.string.app_name_common), row.getString(0));
            assertEquals(activity.getString(R.string.app_name_common), row.getString(1));
            assertEquals(1000, row.getLong(2));
        }
        // The saved dialog shows the full output path, not only the file name.
        TextView shownName = ShadowDialog.getLatestDialog().findViewById(R.id.tvFileName);
        assertEquals(mp3.getAbsolutePath(), shownName.getText().toString());
    }

    @Test
    public void cutHandlesStayASecondApartAndPreviewStopsAtCutEnd() throws Exception {
        VideoConverterActivity activity = start(ConvertKit.video(dir, "clip.mp4", ConvertKit.pcm(100)), 3000);
        View region = activity.findViewById(R.id.vrsvCut);
        VideoView videoView = activity.findViewById(R.id.videoView);
        // Start dragged to the far end stops at 2.0 s, one second before the 3000 ms end, and the
        // video seeks to 2000.
        drag(region, 0f, 1f);
        assertEquals("2.0", ((EditText) activity.findViewById(R.id.etCutStartTime)).getText().toString());
        assertEquals(2000, videoView.getCurrentPosition());
        // End dragged to the start stops at 3.0 s, since start sits at 2.0 and the handles keep
        // one second apart.
        drag(region, 1f, 0f);
        assertEquals("3.0", ((EditText) activity.findViewById(R.id.etCutEndTime)).getText().toString());
        // Grabs the start handle at about 0.66, where 2.0 of 3.0 s sits, and returns it to 0. The
        // end is then dragged to 0.5, which is 1500 ms, shown as 1.5.
        drag(region, 0.66f, 0f);
        drag(region, 1f, 0.5f);
        assertEquals("1.5", ((EditText) activity.findViewById(R.id.etCutEndTime)).getText().toString());

        // Preview pauses at the cut end; play then starts the cut again.
        videoView.seekTo(1400);
        activity.findViewById(R.id.ivPlay).performClick();
        assertTrue(videoView.isPlaying());
        // Moves past the cut end, then advances the looper so the screen's position check can
        // pause the player.
        videoView.seekTo(1600);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(videoView.isPlaying());
        // Play after that pause restarts from the cut start at 0 and does not resume at 1600.
        activity.findViewById(R.id.ivPlay).performClick();
        assertTrue(videoView.isPlaying());
        assertEquals(0, videoView.getCurrentPosition());
    }

    @Test
    public void outputNameFollowsVideoFormatChosenNameAndFolder() throws Exception {
        // With two dots, only the last extension is replaced, so clip.v2 becomes clip.v2.mp3.
        VideoConverterActivity activity = start(ConvertKit.video(dir, "clip.v2.mp4", ConvertKit.pcm(100)), 100);
        File music = FileUtils.getDefaultDirectory(activity);
        assertEquals(new File(music, "clip.v2.mp3").getAbsolutePath(), outputName(activity));
        select(activity, R.id.type, AudioFormats.AudioFormat.WAV);
        assertEquals(new File(music, "clip.v2.wav").getAbsolutePath(), outputName(activity));
        // WAV takes no bitrate, so the bitrate spinner is disabled.
        assertFalse(activity.findViewById(R.id.bitrate).isEnabled());

        // Rename, and pick another folder through the folder screen.
        File folder = new File(music, "Ringtones");
        folder.mkdirs();
        activity.findViewById(R.id.butSaveFileName).performClick();
        RenameFileDialog rename = (RenameFileDialog) ShadowDialog.getLatestDialog();
        EditText name = rename.findViewById(R.id.etFileName);
        assertEquals("clip.v2", name.getText().toString());
        name.setText("song");
        rename.findViewById(R.id.butSelectFileDirectory).performClick();
        // The folder screen is started for a result and receives the current folder as its default
        // path.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(music.getAbsolutePath(), pick.getStringExtra("EXTRA_DEFAULT_FILE_PATH"));
        FileDirectorySelectActivity picker = Robolectric.buildActivity(FileDirectorySelectActivity.class, pick).setup().get();
        ListView folders = picker.findViewById(R.id.lvDirectories);
        // Ringtones is the only folder the test creates under the music folder, so it is expected
        // at position 0.
        shadowOf(folders).performItemClick(0);
        picker.findViewById(R.id.butSelect).performClick();
        // Hands the folder screen's result back to the converter under the same request intent.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals(folder.getAbsolutePath(), ((TextView) rename.findViewById(R.id.tvFileDirectory)).getText().toString());
        rename.findViewById(R.id.butOK).performClick();
        assertEquals(new File(folder, "song.wav").getAbsolutePath(), outputName(activity));
        // Changing the format after a rename keeps the chosen name and folder and swaps only the
        // extension.
        select(activity, R.id.type, AudioFormats.AudioFormat.M4A);
        assertEquals(new File(folder, "song.m4a").getAbsolutePath(), outputName(activity));

        // The next video's default name goes to the folder last chosen; a name with no dot keeps it.
        VideoConverterActivity next = start(ConvertKit.video(dir, "noext", ConvertKit.pcm(100)), 100);
        assertEquals(new File(folder, "noext.mp3").getAbsolutePath(), outputName(next));
    }

    @Test
    public void refusesExistingOutputAndEmptyName() throws Exception {
        VideoConverterActivity activity = start(ConvertKit.video(dir, "clip.mp4", ConvertKit.pcm(100)), 100);
        File output = new File(outputName(activity));
        // An empty file at the output path makes the target name already taken.
        output.createNewFile();

        activity.findViewById(R.id.butConvert).performClick();
        assertEquals(activity.getString(R.string.file_exist_new_name, "clip.mp3"), ShadowToast.getTextOfLatestToast());
        // A length of 0 shows the existing file was not written over.
        assertEquals(0, output.length());

        activity.findViewById(R.id.butSaveFileName).performClick();
        RenameFileDialog rename = (RenameFileDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.etFileName)).setText("");
        rename.findViewById(R.id.butOK).performClick();
        assertEquals(activity.getString(R.string.file_not_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(rename.isShowing());
        ((EditText) rename.findViewById(R.id.etFileName)).setText("clip");
        rename.findViewById(R.id.butOK).performClick();
        assertEquals(activity.getString(R.string.file_exist_new_name, "clip.mp3"), ShadowToast.getTextOfLatestToast());
        assertTrue(rename.isShowing());
    }

    @Test
    public void failedConversionAndUnreadableVideoSayWhatWentWrong() throws Exception {
        VideoConverterActivity activity = start(ConvertKit.video(dir, "clip.mp4", ConvertKit.pcm(500)), 500);
        // An AAC encoder that throws on its first buffer, so the M4A conversion fails while
        // running.
        ShadowMediaCodec.addEncoder(ConvertKit.AAC, new ShadowMediaCodec.CodecConfig(8192, 64, (in, out) -> {
            throw new IllegalStateException("encoder failed");
        }));
        select(activity, R.id.type, AudioFormats.AudioFormat.M4A);
        File output = new File(outputName(activity));

        activity.findViewById(R.id.butConvert).performClick();
        ConvertKit.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.convert_failed), ShadowToast.getTextOfLatestToast());
        // After a failure the partial output is gone and the progress dialog is dismissed.
        assertFalse(output.exists());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        VideoView videoView = activity.findViewById(R.id.videoView);
        // Fires the VideoView's own error listener, as a player that cannot read the video would.
        shadowOf(videoView).getOnErrorListener().onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        AlertDialog error = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.video_error), shadowOf(error).getMessage().toString());
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // Confirming the error dialog closes the screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void screenClosedDuringConversionStillSavesTheAudio() throws Exception {
        VideoConverterActivity activity = start(ConvertKit.video(dir, "clip.mp4", ConvertKit.pcm(500)), 500);
        String mp3 = outputName(activity);
        activity.findViewById(R.id.butConvert).performClick();
        Dialog saving = ShadowDialog.getLatestDialog();
        // Destroys the screen while conversion runs; its progress dialog goes away with it.
        controller.pause().stop().destroy();
        assertFalse(saving.isShowing());

        // The MediaStore row appearing shows the audio was still saved after the screen closed.
        ConvertKit.waitFor(() -> {
            try (Cursor row = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                    MediaStore.Audio.Media.DATA + "=?", new String[]{mp3}, null)) {
                return row.getCount() > 0;
            }
        });
        shadowOf(getMainLooper()).idle();
        // The latest dialog is still the dismissed progress dialog, so no saved dialog was opened
        // for the closed screen.
        assertSame(saving, ShadowDialog.getLatestDialog());
    }

    private static String outputName(VideoConverterActivity activity) {
        // The name field holds the full output path.
        return ((TextView) activity.findViewById(R.id.tvFileName)).getText().toString();
    }

    private static void select(VideoConverterActivity activity, int spinner, AudioFormats.AudioFormat format) {
        ((Spinner) activity.findViewById(spinner)).setSelection(format.ordinal());
        // Idles so the selection listener has run before the name or bitrate is read.
        shadowOf(getMainLooper()).idle();
    }

    /** Starts the converter on the video and lets the player report it prepared. */
    private static VideoConverterActivity start(String video, int durationMs) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoConverterActivity.class)
                .putExtra("EXTRA_VIDEO_PATH", video);
        controller = Robolectric.buildActivity(VideoConverterActivity.class, intent).setup();
        VideoConverterActivity activity = controller.get();
        // Media info is registered before prepare so the shadow player reports this duration for
        // the path.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(video);
        player.prepare();
        VideoView videoView = activity.findViewById(R.id.videoView);
        // Calls the VideoView's own prepared listener with this player, as the platform would once
        // the video loaded.
        shadowOf(videoView).getOnPreparedListener().onPrepared(player);
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    /** Drags a handle of the range selector from one place on its track to another (0 to 1). */
    private static void drag(View region, float from, float to) {
        touch(region, MotionEvent.ACTION_DOWN, from);
        touch(region, MotionEvent.ACTION_MOVE, to);
        touch(region, MotionEvent.ACTION_UP, to);
    }

    private static void touch(View view, int action, float fraction) {
        // Each end of the track is inset by a 10 dp handle radius plus padding. For example, with
        // no padding, density 1 and a width of 220 px, the track spans 10 to 210, so 0.25 lands at
        // x = 60.
        float radius = 10 * view.getResources().getDisplayMetrics().density;
        float left = view.getPaddingLeft() + radius;
        float width = view.getWidth() - view.getPaddingLeft() - view.getPaddingRight() - 2 * radius;
        // Touches at the view's vertical middle; the down time and event time are both 0.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, left + width * fraction, view.getHeight() / 2f, 0));
    }
}
