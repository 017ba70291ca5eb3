/*
 * Robolectric tests of the home screen. One test clicks each home button in turn and checks which
 * screen it starts. The other drives the back key into the exit dialog and then presses that
 * dialog's exit button. Each test builds a fresh activity. The main looper is idled after back and
 * after the exit click, so posted fragment and finish work has run before the asserts read state.
 */
package com.lordavia.videomp3converter.activity;

import android.app.DialogFragment;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.lordavia.xiaomi.videotomp3converter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void entriesOpenTheirScreens() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The two arrays are paired by index, so a button added to one needs its target screen at
        // the same position in the other.
        int[] buttons = {R.id.btn_convert_video, R.id.btn_my_audio, R.id.btn_record, R.id.btn_settings};
        Class<?>[] screens = {VideoSelectActivity.class, AudioActivity.class, AudioEditActivity.class, SettingActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each click is checked
            // against its own start and not an earlier one.
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
        }
        // The loop checks only the target class; this second record click checks the data Uri the
        // intent carries.
        main.findViewById(R.id.btn_record).performClick();
        assertEquals("record", shadowOf(main).getNextStartedActivity().getData().toString());
    }

    @Test
    public void backShowsFreeExitDialogThatFinishes() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onBackPressed();
        shadowOf(getMainLooper()).idle();
        // Back on its own must not finish the screen; it only brings up the dialog.
        assertFalse(main.isFinishing());

        // The dialog is looked up by the tag it is added under; any other tag gives null here and
        // a NullPointerException on the next line.
        DialogFragment exit = (DialogFragment) main.getFragmentManager().findFragmentByTag("ExitDialogFragment");
        View view = exit.getView();
        // Free flavour: no rate button or prompt, one exit button, and the ad slot stays empty (no fill).
        assertEquals(View.GONE, view.findViewById(R.id.btn_sure).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.rate_prompt_layout).getVisibility());
        LinearLayout ads = (LinearLayout) view.findViewById(R.id.lvAds);
        assertEquals(0, ads.getChildCount());
        assertEquals(View.GONE, ads.getVisibility());
        Button exitButton = (Button) view.findViewById(R.id.btn_cancel);
        assertEquals(main.getString(R.string.sure_exit_app), exitButton.getText().toString());

        // After the click, idling runs any work the dialog posted before isFinishing is read.
        exitButton.performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }
}
