/*
 * Asks the user to confirm with OK or Cancel and offers a check box. OK dismisses and, when a
 * listener was given, stores KEY_IS_TIP_REPEAL as true in shared preferences if the box is
 * checked, then calls the listener; Cancel only dismisses.
 */
package com.lordavia.videomp3converter.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.lordavia.videomp3converter.AppConstants;
import com.lordavia.xiaomi.videotomp3converter.R;

@SuppressWarnings({"FieldCanBeLocal", "unused"})
public class RepealTipDialog extends Dialog implements View.OnClickListener {

    private Button okButton;
    private Button cancelButton;
    private CheckBox noTipCheckBox;
    private View.OnClickListener okListener;


    public RepealTipDialog(Context context, View.OnClickListener okListener) {
        this(context, R.style.default_dialog);
        this.okListener = okListener;
    }

    // This constructor sets no listener, so a dialog built only through it has an OK that just
    // dismisses and never saves the check box.
    public RepealTipDialog(Context context, int theme) {
        super(context, theme);
        setContentView(R.layout.dialog_repeal_tip_layout);
        okButton = (Button) findViewById(R.id.butOK);
        cancelButton = (Button) findViewById(R.id.butCancel);
        noTipCheckBox = (CheckBox) findViewById(R.id.cbNoTip);

        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.butOK) {
            dismiss();
            if (okListener != null) {
                // The flag is written only here, so it needs both a checked box and a non-null
                // listener.
                if (noTipCheckBox.isChecked()) {
                    SharedPreferences sharedPreferences = getContext().getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("KEY_IS_TIP_REPEAL", true);
                    editor.apply();
                }
                okListener.onClick(v);
            }
        } else if (v.getId() == R.id.butCancel) {
            dismiss();
        }
    }
}
