/*
 * Drives AudioActivity's two tab lists, tagged "my" and "all", over MediaStore rows that setUp
 * inserts through ListKit. A row whose artist and album are the app's common name shows in both
 * lists; the other row shows only in "all". Each list shows every row twice (see ListKit). The
 * tests then cover tab switching, search filtering, pull-to-refresh, recreation, preview playback
 * and select mode, which returns the tapped file.
 */
package com.lordavia.videomp3converter.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SearchView;
import android.widget.TextView;

import com.lordavia.videomp3converter.ListKit;
import com.lordavia.videomp3converter.widget.AudioSaveSucceedDialog;
import com.lordavia.xiaomi.videotomp3converter.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;

import static android.os.Looper.getMainLooper;
import static com.lordavia.videomp3converter.ListKit.list;
import static com.lordavia.videomp3converter.ListKit.titles;
import static com.lordavia.videomp3converter.ListKit.waitFor;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioActivityTest {

    @Before
    public void setUp() throws Exception {
        // The fake provider has to be installed before the inserts below, because they go through
        // the content resolver.
        ListKit.mediaStore();
        String app = RuntimeEnvironment.getApplication().getString(R.string.app_name_common);
        // Rain is inserted first, so it gets the smaller date_added and sorts after Mine.
        ListKit.audio("rain.m4a", "Rain", "Band", "Weather", 5000);
        ListKit.audio("mine.mp3", "Mine", app, app, 61000);
    }

    /**
     * Waits on laid-out children rather than adapter items. The count is 2 because the "my" list
     * shows Mine twice.
     */
    private static AudioActivity start(Intent intent) throws InterruptedException {
        AudioActivity activity = Robolectric.buildActivity(AudioActivity.class, intent).setup().get();
        waitFor(() -> list(activity, "my").getChildCount() == 2);
        return activity;
    }

    private static RecyclerView showAll(AudioActivity activity) throws InterruptedException {
        activity.findViewById(R.id.tab_all_audio).performClick();
        RecyclerView all = list(activity, "all");
        // The count is 4: Mine and Rain, each shown twice.
        waitFor(() -> all.getChildCount() == 4);
        return all;
    }

    @Test
    public void tabsSwitchListsAndSearchFiltersUntilHidden() throws Exception {
        AudioActivity activity = start(new Intent());
        assertEquals(asList("Mine", "Mine"), titles(list(activity, "my")));
        // The tab that is showing has its button disabled.
        assertFalse(activity.findViewById(R.id.tab_my_audio).isEnabled());

        RecyclerView all = showAll(activity);
        // Both external rows come first, newest first, and then the same two again.
        assertEquals(asList("Mine", "Rain", "Mine", "Rain"), titles(all));
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("my").isHidden());
        assertTrue(activity.findViewById(R.id.tab_my_audio).isEnabled());

        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        SearchView search = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // "weath" matches Rain only through its album "Weather", so the filter looks at the album
        // and ignores letter case.
        search.setQuery("weath", true);
        waitFor(() -> titles(all).equals(asList("Rain", "Rain")));

        // Hiding the list clears its search.
        activity.findViewById(R.id.tab_my_audio).performClick();
        activity.findViewById(R.id.tab_all_audio).performClick();
        // The adapter count is back to 4, which shows the filter was dropped when the list was
        // hidden.
        waitFor(() -> all.getAdapter().getItemCount() == 4);

        // Pulling the list down reloads it. The pull gesture ends in a view-animation callback
        // Robolectric never makes, so the list's refresh listener is called as that callback would.
        ListKit.audio("new.mp3", "New", "Band", "Weather", 1000);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) all.getParent();
        // Setting the refreshing state first makes the final isRefreshing check prove that the
        // reload turned it off.
        swipe.setRefreshing(true);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // New has the largest date_added, so it leads each half.
        waitFor(() -> titles(all).equals(asList("New", "Mine", "Rain", "New", "Mine", "Rain")));
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void recreatedWhileShowingAllAudioListsItAgain() throws Exception {
        ActivityController<AudioActivity> controller = Robolectric.buildActivity(AudioActivity.class).setup();
        waitFor(() -> list(controller.get(), "my").getChildCount() == 2);
        showAll(controller.get());
        // recreate rebuilds the activity from its saved state. The "all" tab must still be the
        // selected (disabled) one, and its list must load again.
        controller.recreate();
        AudioActivity activity = controller.get();
        assertFalse(activity.findViewById(R.id.tab_all_audio).isEnabled());
        waitFor(() -> list(activity, "all").getChildCount() == 4);
    }

    @Test
    public void tapPreviewsAndPlaysWhenPrepared() throws Exception {
        String mine = new File(ListKit.dir(), "mine.mp3").getAbsolutePath();
        // MediaInfo registered for this path is what lets ShadowMediaPlayer prepare it: a 61000 ms
        // duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mine), new ShadowMediaPlayer.MediaInfo(61000, 0));
        AudioActivity activity = start(new Intent());
        // Child 0 is Mine.
        list(activity, "my").getChildAt(0).performClick();
        shadowOf(getMainLooper()).idle();

        AudioSaveSucceedDialog dialog = (AudioSaveSucceedDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(mine, ((TextView) dialog.findViewById(R.id.tvFileName)).getText().toString());
        // The dialog is used here as a preview, so its saved message stays hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.tvSaveSucceed).getVisibility());
        ImageButton play = (ImageButton) dialog.findViewById(R.id.ibPlay);
        // The pause drawable shows that playback started once the player was prepared.
        assertEquals(R.drawable.pause_black, shadowOf(play.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void selectModeReturnsTappedPath() throws Exception {
        // As AudioMakerView's select button starts it.
        AudioActivity activity = start(new Intent().putExtra("EXTRA_IS_SELECT", true));
        // In select mode the rows' menu button is hidden.
        assertEquals(View.GONE, list(activity, "my").getChildAt(0).findViewById(R.id.ib_audio_menu).getVisibility());

        // In "all", child 1 is Rain (order Mine, Rain, …).
        showAll(activity).getChildAt(1).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(new File(ListKit.dir(), "rain.m4a").getAbsolutePath(),
                shadowOf(activity).getResultIntent().getStringExtra("RESULT_SELECT_FILE_PATH"));
        // A tap in select mode finishes with the path instead of opening the preview dialog.
        assertFalse(ShadowDialog.getLatestDialog() instanceof AudioSaveSucceedDialog);
    }
}
