/*
 * Lets the user choose a new name and folder for an existing file while keeping its extension,
 * then hands the target File to a FileNameListener without renaming anything. The name box starts
 * with the file's base name and the folder with its parent. The folder button starts
 * FileDirectorySelectActivity for a result with request code 1, and a chosen folder takes effect
 * only when setDirectory is called. OK rejects an empty name or an existing target, otherwise
 * dismisses, stores the folder under LAST_DIRECTORY_KEY and calls onFileNamed; the Cancel button
 * and system cancels reach onCancelled.
 */
package com.lordavia.videomp3converter.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lordavia.videomp3converter.AppConstants;
import com.lordavia.videomp3converter.activity.FileDirectorySelectActivity;
import com.lordavia.xiaomi.videotomp3converter.R;

import java.io.File;

/**
 * 文件重命名对话框
 */
public class RenameFileDialog  extends Dialog implements View.OnClickListener {
    private Button okButton;
    private Button cancelButton;
    private EditText nameEdit;
    private TextView directoryView;
    private File directory;
    private FileNameListener listener;
    private File originalFile;
    // 源文件扩展名
    private String extension = "";
    private Activity activity;
    public RenameFileDialog(Activity activity, File file) {
        this(activity, R.style.default_dialog, file);
    }

    public RenameFileDialog(Activity activity, int theme, File file) {
        super(activity, theme);
        this.activity = activity;
        setContentView(R.layout.dialog_save_file_name);
        setTitle(R.string.change);
        originalFile = file;
        okButton = (Button) findViewById(R.id.butOK);
        cancelButton = (Button) findViewById(R.id.butCancel);

        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        findViewById(R.id.butSelectFileDirectory).setOnClickListener(this);

        nameEdit = (EditText) findViewById(R.id.etFileName);
        directoryView = (TextView) findViewById(R.id.tvFileDirectory);
        String fileName = originalFile.getName();
        if (fileName.contains(".")) {
            // The extension runs from the last dot to the end, dot included. Example:
            // "song.live.mp3" gives name "song.live" and extension ".mp3"; a name with no dot
            // keeps an empty extension, and ".nomedia" becomes an empty name with extension
            // ".nomedia".
            extension = fileName.substring(fileName.lastIndexOf("."), fileName.length());
            fileName = fileName.substring(0, fileName.lastIndexOf("."));
        }
        nameEdit.setText(fileName);
        // The file must have a parent path; getParentFile returns null for a bare name, and the
        // next line dereferences it.
        directory = originalFile.getParentFile();
        directoryView.setText(directory.getAbsolutePath());
        setOnCancelListener(new OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                if (listener != null) {
                    listener.onCancelled();
                }
            }
        });
    }

    public void setListener(FileNameListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.butOK) {
            String name = nameEdit.getText().toString();
            if (TextUtils.isEmpty(name)) {
                Toast.makeText(getContext(), R.string.file_not_empty, Toast.LENGTH_SHORT).show();
            } else {
                // The original extension is always re-appended, so typing "a.mp3" for an ".mp3"
                // file gives "a.mp3.mp3". Keeping the same name and folder targets the original
                // file itself, which exists, so that is refused too.
                File toFile = new File(directory, name + extension);
                if (toFile.exists()) {
                    String message = getContext().getString(R.string.file_exist_new_name, toFile.getName());
                    Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                } else {
                    dismiss();
                    // The folder is remembered only on success; SaveFileDialog reads the same key
                    // for its starting folder.
                    SharedPreferences sharedPreferences = getContext().getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString(AppConstants.LAST_DIRECTORY_KEY, directory.getAbsolutePath());
                    editor.apply();
                    if (listener != null) {
                        listener.onFileNamed(toFile);
                    }
                }
            }
        } else if (v.getId() == R.id.butCancel) {
            dismiss();
            if (listener != null) {
                listener.onCancelled();
            }
        } else if (v.getId() == R.id.butSelectFileDirectory) {
            Intent intent = new Intent(activity, FileDirectorySelectActivity.class);
            intent.putExtra("EXTRA_DEFAULT_FILE_PATH", directory.getAbsolutePath());
            // The picked folder arrives in the activity's onActivityResult, not here; request code
            // 1 sets it apart from SaveFileDialog's 3.
            activity.startActivityForResult(intent, 1);
        }
    }

    /**
     * Only replaces the folder and its label; nothing checks that it exists or is writable.
     */
    public void setDirectory(File file) {
        directory = file;
        directoryView.setText(directory.getAbsolutePath());
    }

    public interface FileNameListener {
        void onFileNamed(File file);
        void onCancelled();
    }

}
