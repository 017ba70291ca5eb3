/*
 * Collects a volume choice and a numeric offset, and passes both to a listener when OK is pressed
 * with an offset inside the given bounds. The plus and minus buttons step the offset text by one.
 * The volume spinner's position indexes the volumes string array, whose entries are parsed as
 * floats. OK closes the dialog before validating, so an out-of-range offset only produces a toast
 * after the dialog is gone.
 */
package com.lordavia.videomp3converter.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.lordavia.xiaomi.videotomp3converter.R;

public class CompoundOffsetDialog extends Dialog implements View.OnClickListener {
    private Button okButton;
    private Button cancelButton;
    private ImageView addButton;
    private ImageView minusButton;
    private EditText offsetEdit;
    /**
     * Public and may be null; with no listener, OK only closes the dialog.
     */
    public CompoundListener listener;
    private Spinner volumeSpinner;
    private double upperBound;
    private double lowerBound;

    /**
     * upperBound and lowerBound are inclusive limits for the offset; the content view must be set
     * before any of the findViewById calls below.
     */
    public CompoundOffsetDialog(Context context, double upperBound, double lowerBound, CompoundListener listener) {
        super(context, R.style.default_dialog);
        this.upperBound = upperBound;
        this.lowerBound = lowerBound;
        this.listener = listener;
        setContentView(R.layout.dialog_compound_layout);
        okButton = (Button) findViewById(R.id.butOK);
        cancelButton = (Button) findViewById(R.id.butCancel);
        addButton = (ImageView) findViewById(R.id.butAdd);
        minusButton = (ImageView) findViewById(R.id.butMinus);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        addButton.setOnClickListener(this);
        minusButton.setOnClickListener(this);
        offsetEdit = (EditText) findViewById(R.id.etCompoundOffset);
        volumeSpinner = (Spinner) findViewById(R.id.sbVolume);
        // Preselects position 4; OK reads the same position from the volumes array.
        volumeSpinner.setSelection(4);
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.butOK) {
            // The dialog closes before validation, so an invalid offset shows the toast with the
            // dialog already gone and no listener call.
            dismiss();
            if(listener != null) {
                String offsetStr = offsetEdit.getText().toString();
                float offsetValue = 0;
                // Empty text means an offset of 0; text that is no number, such as a lone "-",
                // is out of range.
                try {
                    if(!TextUtils.isEmpty(offsetStr)) {
                        offsetValue = Float.parseFloat(offsetStr);
                    }
                } catch (NumberFormatException e) {
                    offsetValue = Float.NaN;
                }
                // The NaN test is needed because every comparison with NaN is false. With bounds
                // -10 and 10, "12" is rejected, while "-10" and empty text (0) pass.
                if(offsetValue > upperBound || offsetValue < lowerBound || Float.isNaN(offsetValue)) {
                    Toast.makeText(getContext(), R.string.offsettimeoverrun, Toast.LENGTH_SHORT).show();
                } else {
                    // The spinner position indexes R.array.volumes, so that array must line up
                    // with the spinner entries, and each entry must parse as a float.
                    float volumeValue = Float.parseFloat(getContext().getResources().getStringArray(R.array.volumes)[volumeSpinner.getSelectedItemPosition()]);
                    // The float offset widens to double in this call.
                    listener.onCompoundConfirmed(volumeValue, offsetValue);

                }
            }
        } else if(view.getId() == R.id.butCancel) {
            dismiss();
        } else if(view.getId() == R.id.butAdd) {
            String offsetStr = offsetEdit.getText().toString();
            double offsetValue = 0;
            try {
                if(!TextUtils.isEmpty(offsetStr)) {
                    offsetValue = Float.parseFloat(offsetStr);
                }
            } catch (NumberFormatException e) {
                // Text that is no number, such as a lone "-", steps from 0 as empty text does.
            }
            // Steps up by one from the parsed value: "2.5" becomes "3.5", and empty text becomes
            // "1.0", since String.valueOf prints a double with a decimal point.
            offsetValue ++;
            offsetEdit.setText(String.valueOf(offsetValue));
        } else if(view.getId() == R.id.butMinus) {
            String offsetStr = offsetEdit.getText().toString();
            double offsetValue = 0;
            try {
                if(!TextUtils.isEmpty(offsetStr)) {
                    offsetValue = Float.parseFloat(offsetStr);
                }
            } catch (NumberFormatException e) {
                // Text that is no number, such as a lone "-", steps from 0 as empty text does.
            }
            // Same as the add step but downward: "0.5" becomes "-0.5".
            offsetValue --;
            offsetEdit.setText(String.valueOf(offsetValue));
        }
    }

    /**
     * Called only from OK, when the offset lies within bounds; the volume comes from the volumes
     * array.
     */
    public interface CompoundListener {
        void onCompoundConfirmed(float volume, double offset);
    }
}
