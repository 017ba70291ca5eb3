package com.lordavia.videomp3converter.activity;

import android.os.Bundle;
import android.text.format.Formatter;
import android.widget.TextView;

import com.lordavia.videomp3converter.model.MediaItem;
import com.lordavia.videomp3converter.util.TimeFormatter;
import com.lordavia.xiaomi.videotomp3converter.R;

/**
 * Shows the fields of the MediaItem passed as the "DETAILS" extra.
 */
public class AudioDetailsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_details);
        getTitleBar().setTitle(R.string.list_details_title);

        MediaItem item = getIntent().getParcelableExtra("DETAILS");
        ((TextView) findViewById(R.id.tv_details_title)).setText(item.getTitle());
        ((TextView) findViewById(R.id.tv_details_path)).setText(item.getPath());
        ((TextView) findViewById(R.id.tv_details_artist)).setText(item.getArtist());
        ((TextView) findViewById(R.id.tv_details_album)).setText(item.getAlbum());
        ((TextView) findViewById(R.id.tv_details_duration)).setText(TimeFormatter.format(item.getDuration()));
        ((TextView) findViewById(R.id.tv_details_size)).setText(Formatter.formatFileSize(this, item.getFileSize()));
    }
}
