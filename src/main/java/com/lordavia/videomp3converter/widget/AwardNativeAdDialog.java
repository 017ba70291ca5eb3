/*
 * Shows a native ad as a prize in a dialog that only its OK button can close. onCreateDialog asks
 * NativeAdManager for a view of the current ad unit. A view returned at once goes straight into
 * the container; one delivered later through the listener is added only while the fragment is
 * still added. Either path clears the container first, so it holds only the newest ad view.
 * showAwardNativeAd replaces any dialog still added under its tag in the same transaction that
 * shows the new one.
 */
package com.lordavia.videomp3converter.widget;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.lordavia.lib.award.prize.WheelSongPrize;
import com.lordavia.ad.api.AdListener.AdViewListener;
import com.lordavia.videomp3converter.ad.NativeAdManager;
import com.lordavia.xiaomi.videotomp3converter.R;

public class AwardNativeAdDialog extends DialogFragment {
    private Button okButton;

    private static AwardNativeAdDialog createInstance() {
        AwardNativeAdDialog dialog = new AwardNativeAdDialog();
        dialog.setStyle(R.style.LuckyRollerFragmentDialog, 0);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back presses and outside touches do not close it; only OK does.
        setCancelable(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = View.inflate(getContext(),
                R.layout.dlg_award_native_ad, null);
        final FrameLayout adContainer = (FrameLayout) view.findViewById(R.id.frame_ad);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // The call may return a view at once; the null check below covers the case where it does
        // not, and onLoadAdView receives a view that arrives later.
        View adView = NativeAdManager.getInstance().getAdView(NativeAdManager.currentAdUnit, new AdViewListener() {
            @Override
            public boolean onLoadAdView(View adView) {
                // Returning false tells the manager the late view was not used because this
                // fragment is no longer added: detached or already dismissed.
                if (!AwardNativeAdDialog.this.isAdded()) {
                    return false;
                } else {
                    adContainer.removeAllViews();
                    adContainer.addView(adView);
                    return true;
                }
            }

            @Override
            public void onLoadFailedAdView() {

            }
        });
        if (adView != null) {
            adContainer.removeAllViews();
            adContainer.addView(adView);
        }
        okButton = (Button) view.findViewById(R.id.btn_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AwardNativeAdDialog.this.dismiss();
            }
        });
        Dialog dialog = new Dialog(getActivity(),
                R.style.LuckyRollerFragmentDialog);
        dialog.setContentView(view);
        return dialog;
    }

    public static AwardNativeAdDialog showAwardNativeAd(FragmentManager fragmentManager, WheelSongPrize prize) {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // The lookup and removal share the transaction with show, so the old dialog is swapped for
        // the new one in a single commit.
        AwardNativeAdDialog prev = (AwardNativeAdDialog) fragmentManager.findFragmentByTag("AwardNativeAdDlg");
        if (prev != null) {
            ft.remove(prev);
        }
        AwardNativeAdDialog dialog = createInstance();
        dialog.show(ft, "AwardNativeAdDlg");
        return dialog;
    }

}
