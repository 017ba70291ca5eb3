/*
 * Shows a themed dialog with an optional title, an optional five-star image and OK and Cancel
 * buttons. The title becomes visible only through setTitle, the image only through showFiveStar,
 * and each button is made visible and given its listener by its setter. A click dismisses first,
 * then calls that button's listener if one is set.
 */
package com.lordavia.videomp3converter.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordavia.xiaomi.videotomp3converter.R;

/**
 * 评分对话框
 */
@SuppressWarnings({"FieldCanBeLocal", "unused"})
public class RatingDialog extends Dialog implements View.OnClickListener {

	private ImageView fiveStarView;
	private TextView titleView;
	private Button okButton;
	private Button cancelButton;
	private View.OnClickListener okListener;
	private View.OnClickListener cancelListener;

	public RatingDialog(Context context) {
		this(context, R.style.default_dialog);
	}

	public RatingDialog(Context context, int theme) {
		super(context, theme);
		setContentView(R.layout.dialog_default_layout);
		titleView = (TextView) findViewById(R.id.tvTitle);
		okButton = (Button) findViewById(R.id.butOK);
		cancelButton = (Button) findViewById(R.id.butCancel);
		fiveStarView = (ImageView) findViewById(R.id.dlgIvFiveStar);

		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
	}

	@Override
	public void setTitle(int titleId) {
		// Both setTitle overloads also make the title visible, so without a setTitle call the
		// title keeps whatever visibility the layout gives it.
		titleView.setText(titleId);
		titleView.setVisibility(View.VISIBLE);
	}

	@Override
	public void setTitle(CharSequence title) {
		titleView.setText(title);
		titleView.setVisibility(View.VISIBLE);
	}

	public void showFiveStar() {
		fiveStarView.setVisibility(View.VISIBLE);
	}

	// A null listener leaves a visible button that only dismisses.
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
