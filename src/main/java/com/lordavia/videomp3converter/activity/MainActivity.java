package com.lordavia.videomp3converter.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.lordavia.videomp3converter.ui.ExitDialogFragment;
import com.lordavia.xiaomi.videotomp3converter.R;

/**
 * Main screen: convert a video, my audio, record, settings. Back asks before leaving.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getTitleBar().setTitle(R.string.app_name);
        findViewById(R.id.btn_convert_video).setOnClickListener(this);
        findViewById(R.id.btn_my_audio).setOnClickListener(this);
        findViewById(R.id.btn_record).setOnClickListener(this);
        findViewById(R.id.btn_settings).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_convert_video) {
            startActivity(new Intent(this, VideoSelectActivity.class));
        } else if (v.getId() == R.id.btn_my_audio) {
            startActivity(new Intent(this, AudioActivity.class));
        } else if (v.getId() == R.id.btn_record) {
            startActivity(new Intent(Intent.ACTION_EDIT, Uri.parse("record")).setClass(this, AudioEditActivity.class));
        } else if (v.getId() == R.id.btn_settings) {
            startActivity(new Intent(this, SettingActivity.class));
        }
    }

    @Override
    public void onBackPressed() {
        new ExitDialogFragment().show(getFragmentManager(), "ExitDialogFragment");
    }
}
