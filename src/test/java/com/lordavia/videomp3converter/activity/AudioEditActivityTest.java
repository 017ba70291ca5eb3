/*
 * Exercises AudioEditActivity against WAV and MP3 files written by TestAudio. The activity has a
 * main audio view and a clip view, and each carries a text info line of the form "name, seconds s"
 * that the tests parse to read lengths. Actions are reached by clicking a marker and then an item
 * in the popup it opens, or through the save menu item. Other steps stand in for results from
 * other activities: AudioActivity under request code 1 and the folder picker under code 3. Results
 * load on background threads, so every check waits on the info line or on the latest dialog.
 */
package com.lordavia.videomp3converter.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.lordavia.videomp3converter.audioedit.TestAudio;
import com.lordavia.videomp3converter.widget.AudioSaveSucceedDialog;
import com.lordavia.videomp3converter.widget.CompoundOffsetDialog;
import com.lordavia.videomp3converter.widget.RecordingDialog;
import com.lordavia.videomp3converter.widget.SaveFileDialog;
import com.lordavia.xiaomi.videotomp3converter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioEditActivityTest {
    /**
     * All input and output files for the tests live under the app's external files directory.
     */
    private final File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);

    /**
     * Allows up to 500 rounds of 20 ms, about 10 s, because decoding and encoding run in the
     * background.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Seconds in the view's info line "name, seconds s". */
    private static double seconds(View view) {
        String info = text(view, R.id.info);
        // For "song.wav, 2.0 s" the substring runs from after the first ", " up to the last space,
        // giving "2.0".
        return Double.parseDouble(info.substring(info.indexOf(", ") + 2, info.lastIndexOf(' ')));
    }

    /**
     * The data is a bare file path, or "record", parsed as a Uri with no scheme.
     */
    private static AudioEditActivity open(String data) {
        return Robolectric.buildActivity(AudioEditActivity.class,
                new Intent(Intent.ACTION_EDIT, Uri.parse(data))).setup().get();
    }

    private static void menu(View view, int marker, int item) {
        view.findViewById(marker).performClick();
        // The marker opens a popup window, and the item is looked up in the newest popup's
        // content.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
    }

    @Test
    public void cutsUndoesInsertsAndSaves() throws Exception {
        // TestAudio.fill counts samples over all channels. Here 4 × 44100 samples in 2 channels at
        // 44100 Hz make 2.0 s. The clip has 22050 mono samples, which make 0.5 s.
        File song = TestAudio.file(dir, "song.wav", 44100, 2, TestAudio.fill(4 * 44100, 1000));
        File clip = TestAudio.file(dir, "clip.mp3", 44100, 1, TestAudio.fill(22050, 3000));
        AudioEditActivity activity = open(song.getPath());
        ShadowActivity shadow = shadowOf(activity);
        View main = activity.findViewById(R.id.amv_main);
        View clipView = activity.findViewById(R.id.amv_clip);
        waitFor(() -> text(main, R.id.info).startsWith("song.wav"));
        assertEquals(2.0, seconds(main), 0.03);

        // Play the selection: its samples go to the AudioTrack; a second tap stops.
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        // Collects every byte written to an AudioTrack, so what was played can be checked.
        ShadowAudioTrack.addAudioDataListener((track, bytes, format) -> played.write(bytes, 0, bytes.length));
        main.findViewById(R.id.play).performClick();
        waitFor(() -> played.size() >= 4);
        // The first 16-bit sample is little-endian: the high byte is at 1, and the low byte at 0
        // is masked to stop sign extension. It must equal the fill value 1000.
        assertEquals(1000, (played.toByteArray()[1] << 8) | (played.toByteArray()[0] & 0xFF));
        main.findViewById(R.id.play).performClick();

        // Cut to the first second, undo through the tip dialog, then redo without it.
        EditText end = main.findViewById(R.id.endtext);
        // The value is typed with the field focused, as a user would, and focus is then released.
        end.requestFocus();
        end.setText("1.0");
        end.clearFocus();
        menu(main, R.id.endmarker, R.id.cut);
        // An edited result is shown under a name starting with "new".
        waitFor(() -> text(main, R.id.info).startsWith("new"));
        assertEquals(1.0, seconds(main), 0.03);
        // The first undo shows a tip dialog. Ticking its no-tip box and pressing OK carries the
        // undo out.
        main.findViewById(R.id.repeal).performClick();
        Dialog tip = ShadowDialog.getLatestDialog();
        ((CheckBox) tip.findViewById(R.id.cbNoTip)).setChecked(true);
        tip.findViewById(R.id.butOK).performClick();
        waitFor(() -> text(main, R.id.info).startsWith("song.wav"));
        main.findViewById(R.id.redo).performClick();
        waitFor(() -> text(main, R.id.info).startsWith("new"));
        // Only one tip dialog was ever shown, so the redo went ahead without it.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d.getClass() == tip.getClass()).count());

        // The clip view's marker does nothing before an audio is chosen; then the chosen audio
        // is appended to the main one.
        clipView.findViewById(R.id.startmarker).performClick();
        clipView.findViewById(R.id.selectAudio).performClick();
        ShadowActivity.IntentForResult select = shadow.getNextStartedActivityForResult();
        assertEquals(AudioActivity.class.getName(), select.intent.getComponent().getClassName());
        // The clip picker is AudioActivity, started for result with request code 1.
        assertEquals(1, select.requestCode);
        shadow.receiveResult(select.intent, Activity.RESULT_OK,
                new Intent().putExtra("RESULT_SELECT_FILE_PATH", clip.getPath()));
        waitFor(() -> text(clipView, R.id.info).startsWith("clip.mp3"));
        menu(clipView, R.id.endmarker, R.id.add_behind);
        // Waits past 1.2 s, which lies between the old length of 1.0 s and the expected one.
        waitFor(() -> seconds(main) > 1.2);
        // The 1.0 s main audio plus the appended 0.5 s clip gives 1.5 s.
        assertEquals(1.5, seconds(main), 0.03);

        // Save the selection as WAV into a folder chosen in the folder picker.
        shadow.clickMenuItem(R.id.action_save);
        SaveFileDialog save = (SaveFileDialog) ShadowDialog.getLatestDialog();
        save.findViewById(R.id.butSelectFileDirectory).performClick();
        ShadowActivity.IntentForResult folder = shadow.getNextStartedActivityForResult();
        // Request code 3 is the folder picker.
        assertEquals(3, folder.requestCode);
        File out = new File(dir, "out");
        out.mkdirs();
        shadow.receiveResult(folder.intent, Activity.RESULT_OK,
                new Intent().putExtra("RESULT_SELECT_FILE_PATH", out.getPath()));
        ((EditText) save.findViewById(R.id.etFileName)).setText("edited");
        ((Spinner) save.findViewById(R.id.type)).setSelection(2);
        save.findViewById(R.id.butOK).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AudioSaveSucceedDialog);
        File wav = new File(out, "edited.wav");
        // 44 header bytes plus 4 bytes per 16-bit stereo frame. 1.5 s × 44100 = 66150 frames. The
        // tolerance is 4 KiB.
        assertEquals(44 + 4 * 66150, wav.length(), 4 * 1024);
        // The first insert recorded on the resolver is the MediaStore row for the saved file.
        ContentValues row = shadowOf(activity.getContentResolver()).getInsertStatements().get(0)
                .getContentValues();
        assertEquals("edited.wav", row.getAsString("_display_name"));
        // Duration in ms is data bytes ÷ 4 per frame ÷ 44.1 frames per ms. For example, 66150
        // frames give 1500 ms, within 25 ms.
        assertEquals((wav.length() - 44) / 4 / 44.1, row.getAsLong("duration"), 25);
    }

    private static AlertDialog alert() throws InterruptedException {
        // The alert appears asynchronously after the file is examined, so it is waited for.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void unsupportedAndExtensionlessFilesShowTheirMessages() throws Exception {
        String app = RuntimeEnvironment.getApplication().getString(R.string.app_name_common);
        // An unknown extension gets its message with the extension appended after a space. A name
        // with no extension gets a different message.
        String[][] cases = {
                {"notes.xyz", RuntimeEnvironment.getApplication().getString(R.string.bad_extension_error, app) + " xyz"},
                {"notes", RuntimeEnvironment.getApplication().getString(R.string.no_extension_error, app)}};
        for (String[] c : cases) {
            File file = new File(dir, c[0]);
            // The file is empty, so only its name decides which message appears.
            file.createNewFile();
            AudioEditActivity activity = open(file.getPath());
            AlertDialog alert = alert();
            assertEquals(c[1], shadowOf(alert).getMessage().toString());
            alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(getMainLooper()).idle();
            // Confirming the alert closes the editor.
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void saveRefusesAnEmptyNameAnExistingFileAndATooSmallOutput() throws Exception {
        File song = TestAudio.file(dir, "song.wav", 44100, 1, TestAudio.fill(44100, 1000));
        AudioEditActivity activity = open(song.getPath());
        View main = activity.findViewById(R.id.amv_main);
        waitFor(() -> text(main, R.id.info).startsWith("song.wav"));
        shadowOf(activity).clickMenuItem(R.id.action_save);
        SaveFileDialog save = (SaveFileDialog) ShadowDialog.getLatestDialog();
        EditText name = save.findViewById(R.id.etFileName);

        name.setText("");
        save.findViewById(R.id.butOK).performClick();
        assertEquals(activity.getString(R.string.file_not_empty), ShadowToast.getTextOfLatestToast());
        // The file is created in the directory shown in the dialog, under the MP3 extension, so
        // the name "taken" collides with it.
        File taken = new File(text(save.getWindow().getDecorView(), R.id.tvFileDirectory), "taken.mp3");  // MP3 is preselected
        taken.createNewFile();
        name.setText("taken");
        save.findViewById(R.id.butOK).performClick();
        assertEquals(activity.getString(R.string.file_exist_new_name, "taken.mp3"), ShadowToast.getTextOfLatestToast());
        // A refused name leaves the dialog open for another try.
        assertTrue(save.isShowing());

        // An empty selection writes only a WAV header: too small to keep.
        for (int id : new int[]{R.id.starttext, R.id.endtext}) {
            EditText field = main.findViewById(id);
            field.requestFocus();
            // Start and end both at 0.5 select nothing.
            field.setText("0.5");
        }
        name.setText("empty");
        ((Spinner) save.findViewById(R.id.type)).setSelection(2);
        save.findViewById(R.id.butOK).performClick();
        assertEquals(activity.getString(R.string.too_small_error), shadowOf(alert()).getMessage().toString());
        // The undersized output is not kept on disk.
        assertFalse(new File(taken.getParentFile(), "empty.wav").exists());
    }

    @Test
    public void mixesTheClipAtAnOffsetWithinTheMainAudio() throws Exception {
        File song = TestAudio.file(dir, "song.wav", 44100, 1, TestAudio.fill(44100, 1000));
        File clip = TestAudio.file(dir, "clip.wav", 44100, 1, TestAudio.fill(22050, 3000));
        AudioEditActivity activity = open(song.getPath());
        View main = activity.findViewById(R.id.amv_main);
        View clipView = activity.findViewById(R.id.amv_clip);
        waitFor(() -> text(main, R.id.info).startsWith("song.wav"));
        // Delivers the clip as AudioActivity's result would arrive, under request code 1.
        activity.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("RESULT_SELECT_FILE_PATH", clip.getPath()));
        waitFor(() -> text(clipView, R.id.info).startsWith("clip.wav"));

        // Text that is no number steps from 0, and is refused by OK.
        menu(clipView, R.id.endmarker, R.id.compound);
        CompoundOffsetDialog steps = (CompoundOffsetDialog) ShadowDialog.getLatestDialog();
        EditText field = steps.findViewById(R.id.etCompoundOffset);
        field.setText("-");
        steps.findViewById(R.id.butAdd).performClick();
        // OK refuses "-", but Add treats it as 0 and steps it to 1.0.
        assertEquals("1.0", field.getText().toString());
        steps.findViewById(R.id.butCancel).performClick();
        for (String offset : new String[]{"1.5", "-", "-0.6", "0.8"}) {
            menu(clipView, R.id.endmarker, R.id.compound);
            CompoundOffsetDialog dialog = (CompoundOffsetDialog) ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.etCompoundOffset)).setText(offset);
            // The last offset, 0.8, places the 0.5 s clip so it ends at 1.3 s, past the end of the
            // 1.0 s main audio.
            dialog.findViewById(R.id.butOK).performClick();
        }
        // The latest toast is the overrun message, raised for an offset out of range.
        assertEquals(activity.getString(R.string.offsettimeoverrun), ShadowToast.getTextOfLatestToast());
        waitFor(() -> text(main, R.id.info).startsWith("new"));
        // The main audio grows to cover the clip: 0.8 + 0.5 = 1.3 s.
        assertEquals(1.3, seconds(main), 0.03);
    }

    @Test
    public void recordFromTheMainScreenOpensTheEditorRecording() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.btn_record).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        // The record button opens the editor with the data "record" in place of a file.
        assertEquals("record", intent.getData().toString());

        // A fake microphone. It sleeps as long as the samples would take at 44100 Hz (for example,
        // 4410 samples take 100 ms) and fills them with the constant 500.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(size * 1000L / 44100);  // as fast as a microphone
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that sleep cleared.
                    Thread.currentThread().interrupt();
                }
                java.util.Arrays.fill(data, offset, offset + size, (short) 500);
                return size;
            }
        });
        AudioEditActivity activity = Robolectric.buildActivity(AudioEditActivity.class, intent).setup().get();
        View main = activity.findViewById(R.id.amv_main);
        // The recording dialog is shown as the editor is created.
        RecordingDialog dialog = (RecordingDialog) ShadowDialog.getLatestDialog();
        String zero = text(dialog.getWindow().getDecorView(), R.id.tvTime);
        dialog.findViewById(R.id.butStartPause).performClick();
        // OK is pressed only once the timer has moved off its first text and OK is enabled.
        waitFor(() -> !text(dialog.getWindow().getDecorView(), R.id.tvTime).equals(zero) && dialog.findViewById(R.id.butOK).isEnabled());
        dialog.findViewById(R.id.butOK).performClick();
        waitFor(() -> text(main, R.id.info).startsWith("new"));
        assertTrue(seconds(main) > 0);
    }

    @Test
    public void typedTimesStayWithinTheAudio() throws Exception {
        File song = TestAudio.file(dir, "song.wav", 44100, 1, TestAudio.fill(44100, 1000));
        AudioEditActivity activity = open(song.getPath());
        View main = activity.findViewById(R.id.amv_main);
        waitFor(() -> text(main, R.id.info).startsWith("song.wav"));
        EditText clipStart = activity.findViewById(R.id.amv_clip).findViewById(R.id.starttext);
        clipStart.requestFocus();
        // This text is ignored while no clip audio is loaded.
        clipStart.setText("1");  // no clip audio yet: ignored
        EditText start = main.findViewById(R.id.starttext);
        EditText end = main.findViewById(R.id.endtext);
        start.requestFocus();
        start.setText("0.5");
        end.requestFocus();
        // 99 lies past the 1 s audio, so it is held at the end, and the cut keeps 0.5 to 1.0 s.
        end.setText("99");
        end.clearFocus();
        menu(main, R.id.endmarker, R.id.cut);
        waitFor(() -> text(main, R.id.info).startsWith("new"));
        assertEquals(0.5, seconds(main), 0.03);
    }
}
