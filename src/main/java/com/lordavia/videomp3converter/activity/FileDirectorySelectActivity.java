package com.lordavia.videomp3converter.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lordavia.videomp3converter.util.FileUtils;
import com.lordavia.videomp3converter.widget.NewFileDialog;
import com.lordavia.xiaomi.videotomp3converter.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 保存目录选择界面：列出当前目录下的子目录，点击进入，可返回上一级、新建文件夹，
 * "选择"时以RESULT_SELECT_FILE_PATH返回当前目录。
 */
public class FileDirectorySelectActivity extends BaseActivity implements View.OnClickListener {

    private File currentDirectory;
    private TextView pathView;
    private View upButton;
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_directory_select);
        getTitleBar().setTitle(R.string.dir_select_title);
        pathView = (TextView) findViewById(R.id.tvCurrentPath);
        upButton = findViewById(R.id.butUp);
        upButton.setOnClickListener(this);
        findViewById(R.id.butNewFolder).setOnClickListener(this);
        findViewById(R.id.butSelect).setOnClickListener(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView listView = (ListView) findViewById(R.id.lvDirectories);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showDirectory(new File(currentDirectory, adapter.getItem(position)));      //进入子目录
            }
        });

        // A start folder that no longer exists falls back to the default save folder.
        String path = getIntent().getStringExtra("EXTRA_DEFAULT_FILE_PATH");
        File start = path == null ? null : new File(path);
        if (start == null || !start.isDirectory()) {
            start = FileUtils.getDefaultDirectory(this);
        }
        showDirectory(start);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.butUp) {
            showDirectory(currentDirectory.getParentFile());                  //返回上一级
        } else if (v.getId() == R.id.butNewFolder) {
            NewFileDialog dialog = new NewFileDialog(this);
            dialog.setListener(new NewFileDialog.NewFileListener() {
                @Override
                public void onNamed(String fileName) {
                    // The new folder is created and opened at once.
                    File dir = new File(currentDirectory, fileName);
                    if (dir.isDirectory() || dir.mkdirs()) {
                        showDirectory(dir);
                    } else {
                        Toast.makeText(FileDirectorySelectActivity.this, R.string.dir_create_failed, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onCancelled() {

                }
            });
            dialog.show();
        } else if (v.getId() == R.id.butSelect) {
            setResult(RESULT_OK, new Intent().putExtra("RESULT_SELECT_FILE_PATH", currentDirectory.getAbsolutePath()));
            finish();
        }
    }

    /**
     * 显示指定目录下的子目录（按名称排序）
     */
    private void showDirectory(File directory) {
        currentDirectory = directory;
        pathView.setText(directory.getAbsolutePath());
        upButton.setEnabled(directory.getParentFile() != null);
        List<String> names = new ArrayList<>();
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    names.add(file.getName());
                }
            }
        }
        Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
        adapter.clear();
        adapter.addAll(names);
    }
}
