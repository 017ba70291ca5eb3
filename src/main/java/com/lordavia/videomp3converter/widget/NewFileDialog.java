/*
 * Asks for a file name in a themed dialog and reports the outcome to a NewFileListener. OK with a
 * non-empty name dismisses and calls onNamed with the text as typed; the Cancel button and any
 * cancel of the dialog, such as the back key, both end in onCancelled.
 */
package com.lordavia.videomp3converter.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lordavia.xiaomi.videotomp3converter.R;

public class NewFileDialog extends Dialog implements View.OnClickListener {

    private Button okButton;
    private Button cancelButton;
    private EditText nameEdit;
    private NewFileListener listener;

    public NewFileDialog(Context context) {
        this(context, R.style.default_dialog);
    }

    public NewFileDialog(Context context, int theme) {
        super(context, theme);
        setContentView(R.layout.dialog_new_file);

        okButton = (Button) findViewById(R.id.butOK);
        cancelButton = (Button) findViewById(R.id.butCancel);

        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        nameEdit = (EditText) findViewById(R.id.etFileName);
        // Catches system cancels only; the Cancel button goes through dismiss, which does not fire
        // this, so onCancelled is called once either way.
        setOnCancelListener(new OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                if (listener != null) {
                    listener.onCancelled();
                }
            }
        });
    }

    public void setListener(NewFileListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.butOK) {
            // An empty name shows a toast and keeps the dialog open to correct it.
            String name = nameEdit.getText().toString();
            // Only an empty string is rejected; a name of spaces passes unchanged, and no
            // extension or trimming is applied.
            if (TextUtils.isEmpty(name)) {
                Toast.makeText(getContext(), R.string.file_not_empty, Toast.LENGTH_SHORT).show();
                return;
            }
            dismiss();
            if (listener != null) {
                listener.onNamed(name);
            }
        } else if (v.getId() == R.id.butCancel) {
            dismiss();
            if (listener != null) {
                listener.onCancelled();
            }
        }
    }

    /**
     * Implemented by the caller to receive the name; with no listener set, both buttons just close
     * the dialog.
     */
    public interface NewFileListener {
        void onNamed(String fileName);
        void onCancelled();
    }
}
