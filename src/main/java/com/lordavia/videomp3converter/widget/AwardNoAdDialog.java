/*
 * Shows the ad-free prize in a dialog whose text fills the congratulation template with the prize
 * title. showAwardNoAd puts that title into the fragment's arguments, replaces any dialog under
 * the same tag in the same transaction, and shows the new one. onCreateDialog reads the title
 * back, so the arguments must be set before it runs. Unlike the coupon and native ad dialogs, this
 * one stays cancelable.
 */
package com.lordavia.videomp3converter.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.lordavia.lib.award.prize.WheelAdFreePrize;
import com.lordavia.xiaomi.videotomp3converter.R;

public class AwardNoAdDialog extends DialogFragment {
    private TextView descView;

    public static AwardNoAdDialog showAwardNoAd(Context context, FragmentManager fragmentManager, WheelAdFreePrize prize) {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        AwardNoAdDialog prev = (AwardNoAdDialog) fragmentManager.findFragmentByTag("AwardNoAdDlg");
        if (prev != null) {
            ft.remove(prev);
        }
        AwardNoAdDialog dialog = createInstance();
        Bundle args = new Bundle();
        args.putString("ARG_TITLE", prize.getTitle(context));
        dialog.setArguments(args);
        dialog.show(ft, "AwardNoAdDlg");
        return dialog;
    }

    /**
     * Sets no arguments; showAwardNoAd adds the title that onCreateDialog reads.
     */
    private static AwardNoAdDialog createInstance() {
        AwardNoAdDialog dialog = new AwardNoAdDialog();
        dialog.setStyle(R.style.LuckyRollerFragmentDialog, 0);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = View.inflate(getContext(),
                R.layout.dlg_award_no_ad, null);

        descView = (TextView) view.findViewById(R.id.desc);
        String title = getArguments().getString("ARG_TITLE");
        descView.setText(String.format(this.getString(R.string.note_congratulation), title));

        // OK only closes the dialog.
        view.findViewById(R.id.btn_ok).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });

        Dialog dialog = new Dialog(getActivity(),
                R.style.LuckyRollerFragmentDialog);
        dialog.setContentView(view);
        return dialog;
    }
}
