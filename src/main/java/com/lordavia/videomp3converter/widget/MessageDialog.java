/*
 * Shows a themed dialog with a title, a message and OK and Cancel buttons whose text and callbacks
 * the caller sets before show(). Each button setter makes its button visible and stores its
 * listener; a click dismisses the dialog first and then calls the stored listener, if any, with
 * the clicked button as argument.
 */
package com.lordavia.videomp3converter.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lordavia.xiaomi.videotomp3converter.R;

public class MessageDialog extends Dialog implements View.OnClickListener {

    private TextView titleView;
    private TextView messageView;
    private Button okButton;
    private Button cancelButton;
    private View.OnClickListener okListener;
    private View.OnClickListener cancelListener;

    public MessageDialog(Context context) {
        this(context, R.style.default_dialog);
    }

    public MessageDialog(Context context, int theme) {
        super(context, theme);
        setContentView(R.layout.dialog_tip_layout);
        titleView = (TextView) findViewById(R.id.tvTitle);
        messageView = (TextView) findViewById(R.id.tvMessage);
        okButton = (Button) findViewById(R.id.butOK);
        cancelButton = (Button) findViewById(R.id.butCancel);

        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    @Override
    public void setTitle(int titleId) {
        titleView.setText(titleId);
    }

    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    public void setMessage(CharSequence text) {
        messageView.setText(text);
    }

    /**
     * Also forces the button visible; passing a null listener gives a button that only dismisses.
     */
    public void setOkButton(int textId, View.OnClickListener lsn) {
        okButton.setText(textId);
        okButton.setVisibility(View.VISIBLE);
        okListener = lsn;
    }

    public void setCancelButton(int textId, View.OnClickListener lsn) {
        cancelButton.setText(textId);
        cancelButton.setVisibility(View.VISIBLE);
        cancelListener = lsn;
    }

    @Override
    public void onClick(View v) {
        // dismiss runs before the callback, so the callback already sees the dialog closed and may
        // open another dialog or screen.
        if (v.getId() == R.id.butOK) {
            dismiss();
            if (okListener != null) {
                okListener.onClick(v);
            }
        } else if (v.getId() == R.id.butCancel) {
            dismiss();
            if (cancelListener != null) {
                cancelListener.onClick(v);
            }
        }
    }
}
