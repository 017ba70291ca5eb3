package com.lordavia.videomp3converter.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SearchView;

import com.lordavia.videomp3converter.ui.AudioListFragment;
import com.lordavia.xiaomi.videotomp3converter.R;

/**
 * Audio lists: my audio (made by this app) and all audio, switched with two tabs. With the
 * EXTRA_IS_SELECT extra a tap on a row returns its path to the caller instead of previewing it.
 */
public class AudioActivity extends BaseActivity implements View.OnClickListener {

    private AudioListFragment allAudioFragment;
    private AudioListFragment myAudioFragment;
    private AudioListFragment currentFragment;
    private View allAudioTab;
    private View myAudioTab;
    private MenuItem searchItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio);
        getTitleBar().setTitle(R.string.list_audio_title);
        myAudioTab = findViewById(R.id.tab_my_audio);
        allAudioTab = findViewById(R.id.tab_all_audio);
        myAudioTab.setOnClickListener(this);
        allAudioTab.setOnClickListener(this);

        boolean isSelect = getIntent().getBooleanExtra("EXTRA_IS_SELECT", false);
        FragmentManager fm = getSupportFragmentManager();
        if (savedInstanceState == null) {
            myAudioFragment = AudioListFragment.newInstance(isSelect, true);
            allAudioFragment = AudioListFragment.newInstance(isSelect, false);
            // The all-audio list loads when it is first shown (onHiddenChanged), so it starts
            // hidden; my audio loads as it is created.
            fm.beginTransaction()
                    .add(R.id.fragment_container, allAudioFragment, "all")
                    .hide(allAudioFragment)
                    .add(R.id.fragment_container, myAudioFragment, "my")
                    .commit();
            currentFragment = myAudioFragment;
        } else {
            myAudioFragment = (AudioListFragment) fm.findFragmentByTag("my");
            allAudioFragment = (AudioListFragment) fm.findFragmentByTag("all");
            currentFragment = allAudioFragment.isHidden() ? myAudioFragment : allAudioFragment;
        }
        updateTabs();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tab_my_audio) {
            showFragment(myAudioFragment);
        } else if (v.getId() == R.id.tab_all_audio) {
            showFragment(allAudioFragment);
        }
    }

    private void showFragment(AudioListFragment fragment) {
        if (fragment == currentFragment) {
            return;
        }
        if (searchItem != null) {
            searchItem.collapseActionView();
        }
        getSupportFragmentManager().beginTransaction()
                .hide(currentFragment)
                .show(fragment)
                .commit();
        currentFragment = fragment;
        updateTabs();
    }

    /**
     * The tab of the visible list is disabled, the other one can be tapped.
     */
    private void updateTabs() {
        myAudioTab.setEnabled(currentFragment != myAudioFragment);
        allAudioTab.setEnabled(currentFragment != allAudioFragment);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_audio, menu);
        searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                currentFragment.search(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                currentFragment.search(newText);
                return true;
            }
        });
        return true;
    }
}
