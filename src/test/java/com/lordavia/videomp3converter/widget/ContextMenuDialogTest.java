/*
 * Drives AudioActivity's all-audio tab over two audios, Rain by an outside artist and Mine by the
 * app, and checks each context menu item against the item its row holds. menu opens a row's dialog
 * and checks its title, and choose taps one item and checks that the menu closes. started takes
 * the next launched intent and checks its target screen. The edit, contact and details tests then
 * build the launched screen from that intent to follow the flow into it. The sound, share and
 * delete tests check settings, intents, files and media store rows directly.
 */
package com.lordavia.videomp3converter.widget;

import android.app.AppOpsManager;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Process;
import android.provider.ContactsContract.Contacts;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.text.format.Formatter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lordavia.videomp3converter.ListKit;
import com.lordavia.videomp3converter.activity.AudioActivity;
import com.lordavia.videomp3converter.activity.AudioDetailsActivity;
import com.lordavia.videomp3converter.activity.AudioEditActivity;
import com.lordavia.videomp3converter.activity.ContactActivity;
import com.lordavia.videomp3converter.activity.EditHelpActivity;
import com.lordavia.xiaomi.videotomp3converter.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static com.lordavia.videomp3converter.ListKit.list;
import static com.lordavia.videomp3converter.ListKit.titles;
import static com.lordavia.videomp3converter.ListKit.waitFor;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each action of a row's menu, on the item it was opened for, through the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class ContextMenuDialogTest {
    /**
     * The app's name, used as artist and album of Mine.
     */
    private String app;
    private Uri rain;
    private Uri mine;
    /**
     * Rain's file; several screens get its absolute path as data.
     */
    private final File rainFile = new File(ListKit.dir(), "rain.m4a");
    private AudioActivity activity;
    private RecyclerView all;

    @Before
    public void setUp() throws Exception {
        ListKit.mediaStore();
        app = RuntimeEnvironment.getApplication().getString(R.string.app_name_common);
        rain = ListKit.audio("rain.m4a", "Rain", "Band", "Weather", 5000);
        mine = ListKit.audio("mine.mp3", "Mine", app, app, 61000);
        activity = Robolectric.buildActivity(AudioActivity.class).setup().get();
        // Shows the all-audio tab before its list is looked up.
        activity.findViewById(R.id.tab_all_audio).performClick();
        all = list(activity, "all");
        // Two audios give four rows, each audio also appearing through its internal-volume copy
        // (see ListKit).
        waitFor(() -> all.getChildCount() == 4);
    }

    /** Opens the menu of the all-audio list's row: 0 Mine, 1 Rain. */
    private ContextMenuDialog menu(int row) {
        all.getChildAt(row).findViewById(R.id.ib_audio_menu).performClick();
        // The menu is whichever dialog opened last.
        ContextMenuDialog menu = (ContextMenuDialog) ShadowDialog.getLatestDialog();
        // The title confirms the menu belongs to the tapped row.
        assertEquals(row == 0 ? "Mine" : "Rain", text(menu.findViewById(R.id.tv_title)));
        return menu;
    }

    private void choose(int row, int item) {
        ContextMenuDialog menu = menu(row);
        menu.findViewById(item).performClick();
        assertFalse(menu.isShowing());
    }

    private static String text(Object view) {
        return ((TextView) view).getText().toString();
    }

    private Intent started(Class<?> screen) {
        // Each call takes one started intent off the queue, so successive calls check launches in
        // order.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void editShowsHelpOnceThenOpensEditor() {
        choose(1, R.id.tv_item1);
        Intent help = started(EditHelpActivity.class);
        // The help screen gets the file path, not the content URI.
        assertEquals(rainFile.getAbsolutePath(), help.getData().toString());

        EditHelpActivity helpScreen = Robolectric.buildActivity(EditHelpActivity.class, help).setup().get();
        helpScreen.findViewById(R.id.btn_start_edit).performClick();
        Intent edit = shadowOf(helpScreen).getNextStartedActivity();
        assertEquals(AudioEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals(rainFile.getAbsolutePath(), edit.getData().toString());
        // Starting the editor also ends the help screen.
        assertTrue(helpScreen.isFinishing());

        // The second time, edit goes straight to the editor without the help screen.
        choose(1, R.id.tv_item1);
        assertEquals(rainFile.getAbsolutePath(), started(AudioEditActivity.class).getData().toString());
    }

    @Test
    public void deleteConfirmsThenRemovesFileRowAndListEntry() throws Exception {
        choose(1, R.id.tv_item2);
        MessageDialog confirm = (MessageDialog) ShadowDialog.getLatestDialog();
        // Audio not made by the app: the question names the app.
        assertEquals(activity.getString(R.string.confirm_delete_non_ringtonemaker, app), text(confirm.findViewById(R.id.tvMessage)));
        confirm.findViewById(R.id.butCancel).performClick();
        assertTrue(rainFile.exists());
        assertEquals(1, count(rain));
        // Cancel leaves the file, its row and all four list entries.
        assertEquals(4, all.getAdapter().getItemCount());

        choose(0, R.id.tv_item2);
        confirm = (MessageDialog) ShadowDialog.getLatestDialog();
        // Mine's artist is the app's name, so the plain message is used.
        assertEquals(activity.getString(R.string.confirm_delete_ringdroid), text(confirm.findViewById(R.id.tvMessage)));
        confirm.findViewById(R.id.butOK).performClick();
        assertFalse(new File(ListKit.dir(), "mine.mp3").exists());
        assertEquals(0, count(mine));
        // The row leaves the list; its internal-volume copy (see ListKit) stays until the next load.
        assertEquals(asList("Rain", "Mine", "Rain"), titles(all));
    }

    private int count(Uri uri) {
        try (Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null)) {
            // Rows the resolver returns for the URI; 0 once the row is deleted.
            return cursor.getCount();
        }
    }

    @Test
    public void setsDefaultRingtoneNotificationAndAlarm() {
        // Parallel arrays: the menu item, ringtone type and toast text at the same index belong
        // together.
        int[] items = {R.id.tv_item3, R.id.tv_item4, R.id.tv_item5};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        int[] toasts = {R.string.default_ringtone_success_message, R.string.default_notification_success_message,
                R.string.default_alarm_success_message};
        // Without the user's grant to write system settings, the screen that grants it opens.
        AppOpsManager ops = activity.getSystemService(AppOpsManager.class);
        // Denied first, so the ringtone item opens the grant screen instead of writing.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        choose(1, R.id.tv_item3);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        for (int i = 0; i < 3; i++) {
            // Unset before each item, so the check after it proves that this item wrote it.
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, types[i]));
            choose(1, items[i]);
            assertEquals(rain, RingtoneManager.getActualDefaultRingtoneUri(activity, types[i]));
            assertEquals(activity.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void contactScreenGivesTappedContactTheRingtone() throws Exception {
        RoboCursor contacts = new RoboCursor();
        contacts.setColumnNames(asList(Contacts._ID, Contacts.CUSTOM_RINGTONE, Contacts.DISPLAY_NAME,
                Contacts.LAST_TIME_CONTACTED, Contacts.STARRED, Contacts.TIMES_CONTACTED));
        // Ann is id 7 and Dan id 9; neither has a ringtone yet.
        contacts.setResults(new Object[][]{{7L, null, "Ann", 0L, 1, 0L}, {9L, null, "Dan", 0L, 0, 0L}});
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        resolver.setCursor(Contacts.CONTENT_URI, contacts);

        choose(1, R.id.tv_item6);
        Intent intent = started(ContactActivity.class);
        assertEquals(rain, intent.getData());
        ContactActivity screen = Robolectric.buildActivity(ContactActivity.class, intent).setup().get();
        ListView names = (ListView) screen.findViewById(R.id.lv_contacts);
        // The list fills asynchronously, first with no filter.
        waitFor(() -> names.getCount() == 2);
        assertNull(contacts.selection);

        ((EditText) screen.findViewById(R.id.et_contact_filter)).setText("an");
        // Typing a filter queries again with it wrapped as "%an%".
        waitFor(() -> contacts.selectionArgs != null);
        assertArrayEquals(new String[]{"%an%"}, contacts.selectionArgs);
        ((EditText) screen.findViewById(R.id.et_contact_filter)).setText("");
        // Clearing the filter goes back to an unfiltered query; idling then lets the list refresh
        // before the tap.
        waitFor(() -> contacts.selectionArgs == null);
        shadowOf(getMainLooper()).idle();

        // Position 1 is Dan.
        shadowOf(names).performItemClick(1);
        List<ShadowContentResolver.UpdateStatement> updates = resolver.getUpdateStatements();
        // The newest update, the one this tap made.
        ShadowContentResolver.UpdateStatement update = updates.get(updates.size() - 1);
        // Dan's row, id 9.
        assertEquals(Uri.withAppendedPath(Contacts.CONTENT_URI, "9"), update.getUri());
        assertEquals(rain.toString(), update.getContentValues().getAsString(Contacts.CUSTOM_RINGTONE));
        assertEquals(screen.getString(R.string.list_contact_ringtone_set, "Dan"), ShadowToast.getTextOfLatestToast());
        // Success toasts Dan's name and closes the contact screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void shareSendsTheAudioUriThroughChooser() {
        choose(1, R.id.tv_item7);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/*", send.getType());
        assertEquals(rain, send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void detailsShowTheItemsFields() {
        choose(1, R.id.tv_item8);
        AudioDetailsActivity details = Robolectric.buildActivity(AudioDetailsActivity.class,
                started(AudioDetailsActivity.class)).setup().get();
        assertEquals("Rain", text(details.findViewById(R.id.tv_details_title)));
        assertEquals(rainFile.getAbsolutePath(), text(details.findViewById(R.id.tv_details_path)));
        assertEquals("Band", text(details.findViewById(R.id.tv_details_artist)));
        assertEquals("Weather", text(details.findViewById(R.id.tv_details_album)));
        // 5000 ms shows as "00:05".
        assertEquals("00:05", text(details.findViewById(R.id.tv_details_duration)));
        // Size 1000 bytes, formatted as Android's Formatter does for this screen.
        assertEquals(Formatter.formatFileSize(details, 1000), text(details.findViewById(R.id.tv_details_size)));
    }
}
