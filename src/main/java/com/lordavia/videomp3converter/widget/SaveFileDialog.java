/*
 * Collects a name, folder, audio format and bitrate for a new audio file and hands them to a
 * SaveFileListener as one target File plus the two choices. The name starts as the given file's
 * base name, the folder as the one saved under LAST_DIRECTORY_KEY or else the default directory,
 * and both spinners at their first enum value. The folder button starts
 * FileDirectorySelectActivity for a result with request code 3, and a chosen folder takes effect
 * only through setDirectory. OK builds the target from the name and the format's extension,
 * refuses empty or existing names, then dismisses, remembers the folder and calls onFileSaved;
 * Cancel and system cancels reach onCancelled.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lordavia.videomp3converter.AppConstants;
import com.lordavia.videomp3converter.activity.FileDirectorySelectActivity;
import com.lordavia.videomp3converter.audio.AudioFormats.AudioFormat;
import com.lordavia.videomp3converter.audio.AudioFormats.Bitrate;
import com.lordavia.videomp3converter.util.FileUtils;
import com.lordavia.xiaomi.videotomp3converter.R;

import java.io.File;

public class SaveFileDialog extends Dialog implements View.OnClickListener {

    private Button okButton;
    private Button cancelButton;
    private EditText nameEdit;
    private TextView directoryView;
    private File directory;
    private SaveFileListener listener;
    private Activity activity;
    private Spinner typeSpinner;
    private Spinner bitrateSpinner;


    public SaveFileDialog(Activity activity, File file) {
        this(activity, R.style.default_dialog, file);
    }

    public SaveFileDialog(Activity activity, int theme, File file) {
        super(activity, theme);
        this.activity = activity;
        setContentView(R.layout.dialog_save_file);

        String fileName = file.getName();
        if (fileName.contains(".")) {
            // Only the base name is kept, because the extension is re-added from the chosen format
            // on OK; "clip.mp4" shows as "clip".
            fileName = fileName.substring(0, fileName.lastIndexOf("."));
        }

        okButton = (Button) findViewById(R.id.butOK);
        cancelButton = (Button) findViewById(R.id.butCancel);

        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        findViewById(R.id.butSelectFileDirectory).setOnClickListener(this);

        nameEdit = (EditText) findViewById(R.id.etFileName);
        directoryView = (TextView) findViewById(R.id.tvFileDirectory);
        nameEdit.setText(fileName);
        SharedPreferences sharedPreferences = getContext().getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
        // The default directory is computed on every open, even when a saved path exists, since it
        // is passed as an argument; a saved path is used as is, whether or not that folder still
        // exists.
        String directoryStr = sharedPreferences.getString(AppConstants.LAST_DIRECTORY_KEY, FileUtils.getDefaultDirectory(getContext()).getAbsolutePath());
        directory = new File(directoryStr);
        directoryView.setText(directory.getAbsolutePath());
        setOnCancelListener(new OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                if (listener != null) {
                    listener.onCancelled();
                }
            }
        });
        ArrayAdapter<AudioFormat> typeSpinnerAdapter = new ArrayAdapter<>(getContext(),
                R.layout.audio_type_spinner_item, AudioFormat.values());
        typeSpinnerAdapter.setDropDownViewResource(R.layout.audio_type_spinner_dropdown_item);
        typeSpinner = (Spinner)findViewById(R.id.type);
        typeSpinner.setAdapter(typeSpinnerAdapter);
        typeSpinner.setSelection(0);
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes AudioFormat.values() directly, which holds because the
                // adapter was built from that same array. Only MP3 enables the bitrate spinner;
                // with any other format it is disabled, yet its selected value is still passed on.
                AudioFormat audioFormat = AudioFormat.values()[position];
                if (audioFormat != AudioFormat.MP3) {
                    bitrateSpinner.setEnabled(false);
                } else {
                    bitrateSpinner.setEnabled(true);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        ArrayAdapter<Bitrate> bitrateSpinnerAdapter = new ArrayAdapter<>(getContext(),
                R.layout.audio_type_spinner_item, Bitrate.values());
        bitrateSpinnerAdapter.setDropDownViewResource(R.layout.audio_type_spinner_dropdown_item);
        bitrateSpinner = (Spinner)findViewById(R.id.bitrate);
        bitrateSpinner.setAdapter(bitrateSpinnerAdapter);
        // Index 0 is the first Bitrate constant, so reordering the enum changes the default.
        bitrateSpinner.setSelection(0);
    }

    public void setListener(SaveFileListener lsn) {
        listener = lsn;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.butOK) {
            String name = nameEdit.getText().toString();
            if (TextUtils.isEmpty(name)) {
                Toast.makeText(getContext(), R.string.file_not_empty, Toast.LENGTH_SHORT).show();
            } else {
                // The selected items are cast back to the enum types the adapters were built from;
                // the bitrate is read even while its spinner is disabled.
                AudioFormat audioFormat = (AudioFormat) typeSpinner.getSelectedItem();
                Bitrate bitRate = (Bitrate) bitrateSpinner.getSelectedItem();
                // Example: name "clip" with a format whose getExtension() returns ".mp3" gives
                // "clip.mp3" in the current folder.
                File toFile = new File(directory, name + audioFormat.getExtension());
                // An existing file is never chosen as target; the toast names the clash and the
                // dialog stays open for another name.
                if (toFile.exists()) {
                    String message = getContext().getString(R.string.file_exist_new_name, toFile.getName());
                    Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                } else {
                    dismiss();
                    SharedPreferences sharedPreferences = getContext().getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    // Saving the folder here makes it the starting folder the next time this
                    // dialog, or any reader of this key, opens.
                    editor.putString(AppConstants.LAST_DIRECTORY_KEY, directory.getAbsolutePath());
                    editor.apply();
                    if (listener != null) {
                        listener.onFileSaved(toFile, audioFormat, bitRate);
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
            // Request code 3 marks this picker result in the activity's onActivityResult.
            activity.startActivityForResult(intent, 3);
        }
    }

    public void setDirectory(File file) {
        directory = file;
        directoryView.setText(directory.getAbsolutePath());
    }

    /**
     * onFileSaved only names the target and the chosen format and bitrate; this dialog writes no
     * file.
     */
    public interface SaveFileListener {
        void onFileSaved(File file, AudioFormat audioFormat, Bitrate bitRate);
        void onCancelled();
    }


}
