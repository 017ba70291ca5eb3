/*
 * Shows a won coupon code in a non-cancelable dialog with a congratulation line, a copy button and
 * an OK button. showAwardCoupon removes any fragment still added under the same tag in the same
 * transaction that shows the new one, so repeated calls do not stack dialogs. The code is not
 * passed in: onCreateDialog reads it from the app's shared preferences, where it must already be
 * stored.
 */
package com.lordavia.videomp3converter.widget;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lordavia.lib.award.prize.WheelPointPrize;
import com.lordavia.videomp3converter.application.MyApp;
import com.lordavia.videomp3converter.AppConstants;
import com.lordavia.xiaomi.videotomp3converter.R;

public class AwardCouponDialog extends DialogFragment {
    private TextView couponCodeView;
    private TextView descView;

    public AwardCouponDialog() {
    }

    public static AwardCouponDialog showAwardCoupon(FragmentManager fragmentManager, WheelPointPrize prize) {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // The lookup and removal share one transaction with show, so the old dialog goes and the
        // new one appears in a single commit.
        AwardCouponDialog prev = (AwardCouponDialog) fragmentManager.findFragmentByTag("AwardCouponDlg");
        if (prev != null) {
            ft.remove(prev);
        }
        AwardCouponDialog dialog = createInstance();
        dialog.show(ft, "AwardCouponDlg");
        return dialog;
    }

    private static AwardCouponDialog createInstance() {
        return new AwardCouponDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back presses and outside touches do not close it; only the OK button does.
        setCancelable(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = View.inflate(getContext(),
                R.layout.dlg_award_coupon, null);

        couponCodeView = (TextView) view.findViewById(R.id.coupon_code);
        SharedPreferences prefs = MyApp.getAppContext().getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
        // When no code is stored the lookup yields null and the label shows nothing.
        String code = prefs.getString("KEY_COUPON_CODE", null);
        couponCodeView.setText(code);

        descView = (TextView) view.findViewById(R.id.desc);
        // Fills the congratulation template with the free coupon label.
        descView.setText(String.format(this.getString(R.string.note_congratulation), this.getString(R.string.label_free_coupon)));

        view.findViewById(R.id.btn_ok).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });

        view.findViewById(R.id.btn_copy)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ClipboardManager clipboard = (ClipboardManager) AwardCouponDialog.this
                                .getContext().getSystemService(
                                        Context.CLIPBOARD_SERVICE);
                        // Copies whatever the label currently holds, so an empty label copies
                        // empty text.
                        ClipData clip = ClipData.newPlainText(
                                "coupon code", couponCodeView.getText());
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(AwardCouponDialog.this.getContext(),
                                R.string.note_copy_to_clipboard,
                                Toast.LENGTH_SHORT).show();
                    }
                });

        Dialog dialog = new Dialog(getActivity(),
                R.style.LuckyRollerFragmentDialog);
        dialog.setContentView(view);
        return dialog;
    }
}
