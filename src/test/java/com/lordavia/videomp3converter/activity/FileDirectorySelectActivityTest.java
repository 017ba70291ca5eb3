/*
 * Drives the folder picker through its intent extra for the starting folder, its list of
 * subfolders, the up button, the new-folder dialog and the select button. Select returns the
 * current folder in RESULT_SELECT_FILE_PATH. Each step's effect is read back from the current-path
 * text.
 */
package com.lordavia.videomp3converter.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lordavia.videomp3converter.util.FileUtils;
import com.lordavia.xiaomi.videotomp3converter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileDirectorySelectActivityTest {

    private FileDirectorySelectActivity open(File start) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDirectorySelectActivity.class)
                .putExtra("EXTRA_DEFAULT_FILE_PATH", start.getAbsolutePath());
        return Robolectric.buildActivity(FileDirectorySelectActivity.class, intent).setup().get();
    }

    private static String path(Activity a) {
        return ((TextView) a.findViewById(R.id.tvCurrentPath)).getText().toString();
    }

    private static void newFolder(Activity a, String name) {
        a.findViewById(R.id.butNewFolder).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etFileName)).setText(name);
        dialog.findViewById(R.id.butOK).performClick();
        // Idles the looper so the picker has refreshed after the dialog closes.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void browseCreateAndSelectAFolder() throws Exception {
        File base = new File(RuntimeEnvironment.getApplication().getFilesDir(), "music");
        new File(base, "b").mkdirs();
        new File(base, "A").mkdirs();
        new File(base, "song.mp3").createNewFile();
        FileDirectorySelectActivity a = open(base);
        assertEquals(base.getAbsolutePath(), path(a));
        ListView list = (ListView) a.findViewById(R.id.lvDirectories);
        // song.mp3 is a file, not a folder, so only the two folders are listed, with "A" before
        // "b".
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("A", list.getAdapter().getItem(0));

        // Position 1 is "b", and clicking it enters that folder.
        list.performItemClick(null, 1, 1);
        assertEquals(new File(base, "b").getAbsolutePath(), path(a));
        a.findViewById(R.id.butUp).performClick();
        assertEquals(base.getAbsolutePath(), path(a));

        newFolder(a, "new");
        File created = new File(base, "new");
        assertTrue(created.isDirectory());
        // Creating a folder also moves into it.
        assertEquals(created.getAbsolutePath(), path(a));

        a.findViewById(R.id.butSelect).performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(created.getAbsolutePath(), shadowOf(a).getResultIntent().getStringExtra("RESULT_SELECT_FILE_PATH"));
    }

    @Test
    public void emptyNameIsRefusedUntilCorrectedAndMissingStartFallsBack() {
        File base = new File(RuntimeEnvironment.getApplication().getFilesDir(), "music");
        base.mkdirs();
        FileDirectorySelectActivity a = open(base);
        newFolder(a, "");
        assertEquals(a.getString(R.string.file_not_empty), ShadowToast.getTextOfLatestToast());
        // The empty name created nothing and the current folder stayed the same.
        assertEquals(0, base.list().length);
        assertEquals(base.getAbsolutePath(), path(a));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog stays open so the name can be corrected.
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.etFileName)).setText("late");
        dialog.findViewById(R.id.butOK).performClick();
        assertEquals(new File(base, "late").getAbsolutePath(), path(a));

        // A start folder that does not exist falls back to FileUtils.getDefaultDirectory.
        a = open(new File(base, "gone"));
        assertEquals(FileUtils.getDefaultDirectory(a).getAbsolutePath(), path(a));
    }
}
