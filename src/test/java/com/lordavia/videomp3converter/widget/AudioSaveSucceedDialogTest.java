/*
 * Checks the dialog shown after an audio file is saved: a player with play/pause, elapsed and
 * remaining time and a seek bar. Its buttons set the file as ringtone, notification sound or
 * alarm, open the contact screen, share the file and delete it. Setup writes a file into
 * FileUtils' default directory and gives ShadowMediaPlayer a 3000 ms duration for its path. It
 * then adds the file to the media store and shows the dialog for the resulting URI, which every
 * action uses.
 */
package com.lordavia.videomp3converter.widget;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Process;
import android.provider.Settings;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lordavia.videomp3converter.activity.ContactActivity;
import com.lordavia.videomp3converter.audio.AudioFormats;
import com.lordavia.videomp3converter.util.FileUtils;
import com.lordavia.xiaomi.videotomp3converter.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioSaveSucceedDialogTest {
    private Activity activity;
    private File file;
    private Uri uri;
    private AudioSaveSucceedDialog dialog;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        file = new File(FileUtils.getDefaultDirectory(activity), "song.mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // ShadowMediaPlayer, not the file's contents, supplies the duration used below.
            out.write(new byte[100]);
        }
        // A 3000 ms track with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        uri = FileUtils.addToMediaStore(file, 3000, AudioFormats.AudioFormat.MP3);
        dialog = new AudioSaveSucceedDialog(activity, 1, uri);
        dialog.show();
        // Runs work the dialog posted while showing, before any view is read.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void playsAndPausesWithProgress() {
        assertEquals(file.getAbsolutePath(), text(R.id.tvFileName));
        // Remaining time carries a minus sign: 3000 ms reads "-00:03" before playing.
        assertEquals("-00:03", text(R.id.tvAudioTime));
        SeekBar progress = dialog.findViewById(R.id.sbProgress);

        dialog.findViewById(R.id.ibPlay).performClick();
        // After 1100 ms, 1900 ms remain; both read as one second, so partial seconds are dropped.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("00:01", text(R.id.tvCurrentTime));
        assertEquals("-00:01", text(R.id.tvAudioTime));
        int playedTo = progress.getProgress();
        // The bar runs from 0 to 1000: 1100 of 3000 ms is about 367, and the range allows for when
        // the last update ran.
        assertTrue(playedTo > 300 && playedTo < 400);

        // A second tap pauses, so a further second of looper time leaves the bar where it was.
        dialog.findViewById(R.id.ibPlay).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(playedTo, progress.getProgress());

        // A third tap resumes; 2500 ms covers the remaining 1900, so the bar ends at its maximum.
        dialog.findViewById(R.id.ibPlay).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(1000, progress.getProgress());
        assertEquals("-00:00", text(R.id.tvAudioTime));
    }

    @Test
    public void setsSoundsOpensContactsSharesAndDeletes() {
        // Without the user's grant to write system settings, the screen that grants it opens.
        AppOpsManager ops = activity.getSystemService(AppOpsManager.class);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        dialog.findViewById(R.id.butSetAlarm).performClick();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // Nothing was stored while the grant was missing.
        assertNull(Settings.System.getString(activity.getContentResolver(), Settings.System.ALARM_ALERT));
        // Once granted, each sound button stores the URI string in its Settings.System key and
        // shows its own toast.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        dialog.findViewById(R.id.butSetPhoneRinging).performClick();
        assertSound(Settings.System.RINGTONE, R.string.default_ringtone_success_message);
        dialog.findViewById(R.id.butSetNotification).performClick();
        assertSound(Settings.System.NOTIFICATION_SOUND, R.string.default_notification_success_message);
        dialog.findViewById(R.id.butSetAlarm).performClick();
        assertSound(Settings.System.ALARM_ALERT, R.string.default_alarm_success_message);

        dialog.findViewById(R.id.butSetContactRingtone).performClick();
        Intent contact = shadowOf(activity).getNextStartedActivity();
        // The contact screen gets the audio URI as its data.
        assertEquals(ContactActivity.class.getName(), contact.getComponent().getClassName());
        assertEquals(uri, contact.getData());

        dialog.findViewById(R.id.butShare).performClick();
        // Share starts a chooser; the send intent sits in its EXTRA_INTENT, with the URI as the
        // stream.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(uri, share.getParcelableExtra(Intent.EXTRA_STREAM));

        dialog.findViewById(R.id.btnDelete).performClick();
        // Delete asks first in a new dialog. OK removes the file and its media store row, toasts
        // the file name and closes this dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.butOK).performClick();
        assertFalse(file.exists());
        try (Cursor row = activity.getContentResolver().query(uri, null, null, null, null)) {
            // The deleted row's URI still yields a cursor, with no rows.
            assertEquals(0, row.getCount());
        }
        assertEquals(activity.getString(R.string.delete_succeed, "song.mp3"), ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
    }

    private void assertSound(String setting, int message) {
        // The setting holds the URI as a string.
        assertEquals(uri.toString(), Settings.System.getString(activity.getContentResolver(), setting));
        assertEquals(activity.getString(message), ShadowToast.getTextOfLatestToast());
    }

    private String text(int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
