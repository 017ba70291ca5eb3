package com.lordavia.videomp3converter.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lordavia.videomp3converter.AppConstants;
import com.lordavia.xiaomi.videotomp3converter.R;

/**
 * How-to-edit help shown before the editor until the user has gone past it once. The intent's
 * action and data (the audio to edit) are handed on to AudioEditActivity. With EXTRA_ISHELP true
 * the screen is only help, and its button just closes it.
 */
public class EditHelpActivity extends BaseActivity implements View.OnClickListener {

    private boolean isHelp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_help);
        getTitleBar().setTitle(R.string.list_edit_help_title);
        isHelp = getIntent().getBooleanExtra("EXTRA_ISHELP", false);
        findViewById(R.id.btn_start_edit).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_start_edit) {
            if (!isHelp) {
                // From now on the context menu's edit item opens the editor directly.
                getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE).edit()
                        .putBoolean("KEY_IS_TIP_EDIT", true)
                        .apply();
                Intent intent = new Intent(getIntent().getAction(), getIntent().getData());
                intent.setClass(this, AudioEditActivity.class);
                startActivity(intent);
            }
            finish();
        }
    }
}
