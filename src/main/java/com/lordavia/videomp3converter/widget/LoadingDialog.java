package com.lordavia.videomp3converter.widget;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.lordavia.xiaomi.videotomp3converter.R;

/**
 * 加载/保存中的进度对话框：一个转圈进度条和一行提示文字。
 * Some callers dismiss it from a worker thread; Dialog.dismiss() posts itself to the UI thread
 * in that case.
 */
public class LoadingDialog extends Dialog {
    private TextView messageView;

    public LoadingDialog(Context context) {
        this(context, R.style.default_dialog);
    }

    public LoadingDialog(Context context, int theme) {
        super(context, theme);
        setContentView(R.layout.dialog_loading);
        // setMessage needs the layout to contain tvLoadingMessage.
        messageView = (TextView) findViewById(R.id.tvLoadingMessage);
    }

    /**
     * setText must run on the UI thread, unlike dismiss.
     */
    public void setMessage(String message) {
        messageView.setText(message);
    }
}
