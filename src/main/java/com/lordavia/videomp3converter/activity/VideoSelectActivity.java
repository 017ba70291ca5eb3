/*
 * Lists the device's videos and opens VideoConverterActivity with the path of the one the user
 * taps. A background task merges the results of MediaQuery.queryVideos for arguments 0 and 1 into
 * one list for the adapter. A menu action instead picks a video through the system content
 * chooser, and the returned Uri is resolved to a file path before opening the converter.
 */
package com.lordavia.videomp3converter.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.lordavia.videomp3converter.AppConstants;
import com.lordavia.videomp3converter.ScreenNames;
import com.lordavia.videomp3converter.adapter.VideoAdapter;
import com.lordavia.videomp3converter.adapter.base.ItemClickListener;
import com.lordavia.videomp3converter.application.MyApp;
import com.lordavia.videomp3converter.model.ClipSegment;
import com.lordavia.videomp3converter.ad.AnalyticsTracker;
import com.lordavia.videomp3converter.image.BaseAsyncTask;
import com.lordavia.videomp3converter.util.FileUtils;
import com.lordavia.videomp3converter.util.MediaQuery;
import com.lordavia.videomp3converter.widget.WrapContentLinearLayoutManager;
import com.lordavia.xiaomi.videotomp3converter.R;

import java.util.ArrayList;
import java.util.List;

public class VideoSelectActivity extends BaseActivity {

    private VideoAdapter videoAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_slelect);
        getTitleBar().setTitle(R.string.select_video);
        RecyclerView rv = (RecyclerView) findViewById(R.id.recycler_view);
        rv.setLayoutManager(new WrapContentLinearLayoutManager(this));
        videoAdapter = new VideoAdapter(this);
        rv.setAdapter(videoAdapter);
        // Clicks that deliver a null item are ignored.
        videoAdapter.setOnItemClickListener(new ItemClickListener<ClipSegment>() {
            @Override
            public void onItemClick(ClipSegment bean) {
                if(bean != null){
                    startActivity(new Intent(VideoSelectActivity.this, VideoConverterActivity.class).putExtra("EXTRA_VIDEO_PATH", bean.getPath()));
                }
            }
        });
        // The list is loaded off the main thread and filled into the adapter in onPostExecute;
        // until then the adapter shows nothing.
        new LoadVideosTask().execute(new String[0]);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A screen view is reported on every start, including returns from the converter.
        AnalyticsTracker.getInstance().sendScreenView(ScreenNames.VIDEO_SELECT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 matches the chooser started from the action_other item; if the Uri cannot
        // be resolved to a non-empty path, nothing opens.
        if(resultCode == RESULT_OK && requestCode == 1){
            String path = FileUtils.getPathFromUri(this, data.getData(), FileUtils.MediaType.Video);
            if (!TextUtils.isEmpty(path)) {
                startActivity(new Intent(this, VideoConverterActivity.class).putExtra("EXTRA_VIDEO_PATH", path));
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.select_video, menu);
        MenuItem adItem = menu.findItem(R.id.action_ad);
        //如果是付费版，或者已经点击“去广告”按钮，或者在广告有效期内，则影藏广告按钮
        SharedPreferences sp = getSharedPreferences(AppConstants.PREFS_NAME, MODE_PRIVATE);
        // -1 means no expiry time is stored, and that case never hides the item.
        long expire = sp.getLong("KEY_NO_AD_EXPIRE", -1L);
        // The ad item is hidden when the remove-ad purchase flag is set, when a stored expiry time
        // is still in the future, or when isFreeVersion() returns true.
        if("com.lordavia.xiaomi.videotomp3converter".equals("com.lordavia.videotomp3converter.pro")
                ||sp.getBoolean("KEY_IS_BUY_REMOVE_AD", false)
                ||(expire != -1L && System.currentTimeMillis() < expire)
                || MyApp.isFreeVersion()){
            adItem.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()){
            case R.id.action_other:
                Intent intent = new Intent();
                // Any video type can be picked; request code 1 routes the result to
                // onActivityResult.
                intent.setType("video/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(intent, 1);
                break;
            default:
                // Other items, such as home navigation, fall through to the base activity.
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * 获取视频
     */
    private class LoadVideosTask extends BaseAsyncTask<String, Integer, List<ClipSegment>> {

        @Override
        protected List<ClipSegment> doInBackground(String[] params) {
            List<ClipSegment> videos = new ArrayList<>();
            // Null results are skipped; results for argument 0 come before those for argument 1 in
            // the merged list.
            List<ClipSegment> internalList = MediaQuery.queryVideos(0);
            if (internalList != null) {
                videos.addAll(internalList);
            }
            List<ClipSegment> externalList = MediaQuery.queryVideos(1);
            if (externalList != null) {
                videos.addAll(externalList);
            }
            return videos;
        }

        @Override
        protected void onPostExecute(List<ClipSegment> videos) {
            // This runs on the main thread, so the adapter can be updated directly.
            videoAdapter.setData(videos);
        }
    }
}
