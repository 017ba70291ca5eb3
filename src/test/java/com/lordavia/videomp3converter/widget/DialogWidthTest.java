/*
 * Opens three of the app's dialogs in Robolectric on a 360x640 dp screen with native graphics, so
 * text is measured as on a device. These are the audio editor's save dialog, a save-succeeded
 * dialog and a coupon award dialog. For each listed control, assertWhole checks that the view has
 * a positive width and that its text fits on one line within the height left after padding. Each
 * dialog gets the main looper idled before it is checked, so its views have been laid out.
 */
package com.lordavia.videomp3converter.widget;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.lordavia.lib.award.prize.WheelPointPrize;
import com.lordavia.videomp3converter.ConvertKit;
import com.lordavia.videomp3converter.activity.AudioEditActivity;
import com.lordavia.videomp3converter.activity.MainActivity;
import com.lordavia.videomp3converter.audioedit.TestAudio;
import com.lordavia.xiaomi.videotomp3converter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's dialogs on a phone-sized screen, with real text measurement. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DialogWidthTest {

    /** The view has width and its text lies whole inside it. */
    private static void assertWhole(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        // A Spinner's visible text is its selected view, so that view is measured instead of the
        // spinner itself.
        TextView text = view instanceof Spinner ? (TextView) ((Spinner) view).getSelectedView() : (TextView) view;
        assertTrue(text.getText() + " is " + view.getWidth() + " px wide", view.getWidth() > 0);
        // The space the text may use is the view height less the compound padding. For example, a
        // 48 px view with 12 px above and 12 px below leaves 24, so a 28 px layout fails.
        int room = text.getHeight() - text.getCompoundPaddingTop() - text.getCompoundPaddingBottom();
        assertTrue(text.getText() + " has " + text.getLineCount() + " lines in " + room + " px",
                text.getLineCount() == 1 && text.getLayout().getHeight() <= room);
    }

    @Test
    public void saveAndAwardDialogsShowTheirControlsWhole() throws Exception {
        File song = TestAudio.file(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "song.wav",
                44100, 1, TestAudio.fill(44100, 1000));
        AudioEditActivity editor = Robolectric.buildActivity(AudioEditActivity.class,
                new Intent(Intent.ACTION_EDIT, Uri.parse(song.getPath()))).setup().get();
        TextView info = editor.findViewById(R.id.amv_main).findViewById(R.id.info);
        // Waits until the info line names the file, meaning the editor has loaded it before the
        // save menu is used.
        ConvertKit.waitFor(() -> info.getText().toString().startsWith("song.wav"));
        shadowOf(editor).clickMenuItem(R.id.action_save);
        // Runs the posted work so the save dialog is shown and laid out before getLatestDialog
        // reads it; unlaid views report width 0.
        shadowOf(getMainLooper()).idle();
        Dialog save = ShadowDialog.getLatestDialog();
        for (int id : new int[]{R.id.etFileName, R.id.tvFileDirectory, R.id.butSelectFileDirectory,
                R.id.type, R.id.bitrate, R.id.butCancel, R.id.butOK}) {
            assertWhole(save, id);
        }

        // Saved: six actions, as after a conversion.
        Dialog saved = new AudioSaveSucceedDialog(editor, 1, Uri.fromFile(song));
        // Shown and then idled so that its buttons get measured.
        saved.show();
        shadowOf(getMainLooper()).idle();
        for (int id : new int[]{R.id.butSetPhoneRinging, R.id.butSetNotification, R.id.butSetAlarm,
                R.id.butSetContactRingtone, R.id.butShare, R.id.btnDelete}) {
            assertWhole(saved, id);
        }

        MainActivity host = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Shown through the host's fragment manager; the idle below lets that run before getDialog
        // is read.
        AwardCouponDialog award = AwardCouponDialog.showAwardCoupon(host.getSupportFragmentManager(), new WheelPointPrize());
        shadowOf(getMainLooper()).idle();
        Dialog coupon = award.getDialog();
        for (int id : new int[]{R.id.desc, R.id.btn_copy, R.id.btn_ok}) {
            assertWhole(coupon, id);
        }
    }
}
