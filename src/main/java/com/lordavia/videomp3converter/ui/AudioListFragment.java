/*
 * Shows audio entries in a RecyclerView with pull-to-refresh. Each load is a LoadAudioTask:
 * doInBackground gathers MediaQuery results, and onPostExecute hands a copy to AudioListAdapter
 * and stops the refresh spinner. The loaded flag makes the first automatic load happen once, from
 * onCreate or from the first onHiddenChanged(false). Refresh, search, and hiding with an active
 * search start more loads using the current appName and keyword.
 */
package com.lordavia.videomp3converter.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lordavia.common.util.LogUtil;
import com.lordavia.videomp3converter.adapter.AudioListAdapter;
import com.lordavia.videomp3converter.model.MediaItem;
import com.lordavia.videomp3converter.image.BaseAsyncTask;
import com.lordavia.videomp3converter.util.MediaQuery;
import com.lordavia.videomp3converter.widget.WrapContentLinearLayoutManager;
import com.lordavia.xiaomi.videotomp3converter.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the phone's audio. Loads lazily when first shown, except in the my-audio mode,
 * which loads in onCreate.
 */
public class AudioListFragment extends Fragment {

    private SwipeRefreshLayout swipeRefresh;

    private AudioListAdapter adapter;
    /**
     * Null in the normal mode; in my-audio mode it holds the app_name_common string and is the
     * first argument of every query.
     */
    private String appName = null;
    private boolean loaded = false; // 是否加载过内容
    private boolean showMyAudio = false; // 是否显示我的音频

    /**
     * Automatic first loads pass null as the keyword, while refresh and search pass this field,
     * which can be the empty string.
     */
    private String searchKeyword = "";

    public AudioListFragment() {
        super();
    }

    /**
     * selectShow is read when initViews builds the adapter; showMyAudio is read in onCreate.
     */
    public static AudioListFragment newInstance(boolean selectShow, boolean showMyAudio) {
        AudioListFragment fragment = new AudioListFragment();
        Bundle args = new Bundle();
        args.putBoolean("EXTRA_IS_SELECT", selectShow);
        args.putBoolean("EXTRA_IS_MY_AUDIO", showMyAudio);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requires the arguments Bundle set by newInstance; without it, getBoolean is called on
        // null and throws.
        Bundle args = getArguments();
        showMyAudio = args.getBoolean("EXTRA_IS_MY_AUDIO");
        if (showMyAudio) {
            appName = getResources().getString(R.string.app_name_common);
            loaded = true;
            LogUtil.debug("MY_AUDIO first Load");
            new LoadAudioTask().execute(appName, null);
        } else if (savedInstanceState != null && !isHidden()) {
            // Recreated while shown (e.g. rotated): no onHiddenChanged comes, so load now.
            loaded = true;
            new LoadAudioTask().execute(appName, null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_audil_list, container, false);
        initViews(view);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();

        adapter.release();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void initViews(View view) {
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        WrapContentLinearLayoutManager layoutManager = new WrapContentLinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        // Selection mode is fixed from the arguments when the view is built.
        adapter = new AudioListAdapter(getActivity(), getArguments().getBoolean("EXTRA_IS_SELECT"));
        recyclerView.setAdapter(adapter);

        // refresh list
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swiperefreshlayout);
        // A pull reloads with the current keyword, keeping any filter; onPostExecute stops the
        // spinner.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new LoadAudioTask().execute(appName, searchKeyword);
            }
        });
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Only the first reveal loads; loaded also blocks this path when onCreate has already
        // started a load.
        if (!loaded && !hidden) {
            loaded = true;
            new LoadAudioTask().execute(appName, null);
        }
        // Hiding during a search resets the keyword to "" and reloads, so the list is unfiltered
        // when next shown.
        if (hidden) {
            // 清除查询结果
            if (!TextUtils.isEmpty(searchKeyword)) {
                searchKeyword = "";
                new LoadAudioTask().execute(appName, searchKeyword);
            }
        }
    }

    public void search(String queryString) {
        // The same text again does nothing; typing "rock" twice runs one query.
        if (!searchKeyword.equals(queryString)) {
            searchKeyword = queryString;
            new LoadAudioTask().execute(appName, searchKeyword);
        }
    }

    /**
     * Takes (appName, keyword). Every execute creates a new task, and overlapping tasks update the
     * adapter in the order they finish.
     */
    private class LoadAudioTask extends BaseAsyncTask<String, Integer, List<MediaItem>> {

        @Override
        protected List<MediaItem> doInBackground(String[] objs) {
            String appName = objs[0];
            String keyword = objs[1];
            List<MediaItem> data = new ArrayList<>();
            // External (1) and internal (0) storage results are concatenated, external first. A
            // null result from either query is skipped.
            List<MediaItem> externalAudios = MediaQuery.queryAudios(1, false, appName, keyword);
            if (externalAudios != null) {
                data.addAll(externalAudios);
            }
            List<MediaItem> internalAudios = MediaQuery.queryAudios(0, false, appName, keyword);
            if (internalAudios != null) {
                data.addAll(internalAudios);
            }

            return data;
        }

        @Override
        protected void onPostExecute(List<MediaItem> data) {
            // No view updates once the fragment is detached from its activity.
            if (isDetached()) {
                return;
            }
            if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
            // Copies into a fresh list so the adapter gets its own instance, not the task's
            // result.
            List<MediaItem> items = new ArrayList<>();
            items.addAll(data);
            adapter.setItems(items);
        }
    }
}
