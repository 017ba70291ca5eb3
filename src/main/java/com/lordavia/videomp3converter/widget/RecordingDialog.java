/*
 * Controls a recording session from a themed dialog that the back key cannot close. Start/pause
 * disables itself and calls onStartPause, and stays disabled until enableControls or resetControls
 * re-enables it; enableControls also enables OK and shows the pause image, while resetControls
 * shows the start image. OK dismisses and then calls onConfirm, stop calls onStop and then
 * dismisses, and setTime shows the elapsed-time text it is given.
 */
package com.lordavia.videomp3converter.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lordavia.xiaomi.videotomp3converter.R;

public class RecordingDialog extends Dialog implements View.OnClickListener {

    private ImageButton okButton;
    private ImageButton cancelButton;
    private ImageButton startPauseButton;
    private TextView timeView;
    private RecordListener listener;


    public RecordingDialog(Context context) {
        this(context, R.style.default_dialog);
    }

    public RecordingDialog(Context context, int theme) {
        super(context, theme);
        setContentView(R.layout.dialog_recording_layout);

        okButton = (ImageButton) findViewById(R.id.butOK);
        cancelButton = (ImageButton) findViewById(R.id.butCancel);
        startPauseButton = (ImageButton) findViewById(R.id.butStartPause);
        timeView = (TextView) findViewById(R.id.tvTime);

        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        startPauseButton.setOnClickListener(this);
        // OK stays disabled until enableControls is called.
        okButton.setEnabled(false);
        // Without this the back key could close the dialog with no listener call at all.
        setCancelable(false);
    }

    /**
     * 设置当前的录制时长
     *
     * @param time 当前的录制时长
     */
    public void setTime(String time) {
        timeView.setText(time);
    }

    public void setListener(RecordListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.butOK) {// 选择确定
            dismiss();
            if (listener != null) {
                listener.onConfirm();
            }
        } else if (v.getId() == R.id.butStartPause) {// 选择开始或暂停
            // With no listener the tap does nothing and the button stays enabled.
            if (listener != null) {
                startPauseButton.setEnabled(false);
                listener.onStartPause();
            }
        } else if (v.getId() == R.id.butCancel) {// 选择停止（取消）
            // Stop is reported before dismiss, the reverse of OK's order.
            if (listener != null) {
                listener.onStop();
            }
            dismiss();
        }
    }

    public void enableControls() {
        okButton.setEnabled(true);
        startPauseButton.setImageResource(R.drawable.record_pause_pressed);
        startPauseButton.setEnabled(true);
    }

    public void resetControls() {
        startPauseButton.setImageResource(R.drawable.record_start_pressed);
        startPauseButton.setEnabled(true);
    }

    /**
     * Package-private, so only classes in this package can implement it and pass it to
     * setListener.
     */
    interface RecordListener {
        void onStartPause();
        void onConfirm();
        void onStop();
    }
}
