/*
 * Exit dialog shown at the bottom of the screen, whose layout is chosen in onCreateView. When the
 * stored KEY_COMMENTED flag is false and the build is not free, both buttons stay: one calls
 * MarketHelper.rateApp and logs an analytics event, the other exits, and the ad area is hidden.
 * Otherwise the rating button and prompt are hidden, the remaining button reads as a plain exit,
 * and an exit ad from NativeAdManager fills the ad area. onStart stretches the window to full
 * width.
 */
package com.lordavia.videomp3converter.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.lordavia.ad.api.AdListener;
import com.lordavia.videomp3converter.AppConstants;
import com.lordavia.videomp3converter.application.MyApp;
import com.lordavia.videomp3converter.ad.AnalyticsTracker;
import com.lordavia.videomp3converter.ad.NativeAdManager;
import com.lordavia.videomp3converter.util.MarketHelper;
import com.lordavia.xiaomi.videotomp3converter.R;

/**
 * 自定义的底部对话框，显示“去评分，退出应用”
 */
public class ExitDialogFragment extends DialogFragment {

    /**
     * Kept as a field so the ad callback, which may fire after onCreateView returns, can add the
     * ad view.
     */
    LinearLayout adContainer;

    public ExitDialogFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_bottom_exit, container, false);

        final Button btnOK = (Button) view.findViewById(R.id.btn_sure);
        Button btnCancel = (Button) view.findViewById(R.id.btn_cancel);
        adContainer = (LinearLayout) view.findViewById(R.id.lvAds);

        SharedPreferences prefs = getActivity().getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
        // False when the key was never written, so a new user of a non-free build sees the rating
        // layout.
        boolean hasVoted = prefs.getBoolean(AppConstants.KEY_COMMENTED, false);

        if (!hasVoted && !MyApp.isFreeVersion()) {
            btnOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Rating dismisses the dialog but keeps the activity open; only the exit
                    // button calls finish.
                    MarketHelper.rateApp(getActivity());
                    AnalyticsTracker.getInstance().sendEvent("点击", "去评论-退出", "");
                    ExitDialogFragment.this.dismiss();
                }
            });
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ExitDialogFragment.this.dismiss();
                    getActivity().finish();
                }
            });
            adContainer.setVisibility(View.GONE);
        } else {
            btnOK.setVisibility(View.GONE);
            btnCancel.setText(R.string.sure_exit_app);
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ExitDialogFragment.this.dismiss();
                    getActivity().finish();
                }
            });

            view.findViewById(R.id.rate_prompt_layout).setVisibility(View.GONE);

            // 加载广告代码
            View exitAdView = NativeAdManager.getInstance().getAdView(NativeAdManager.exitAdUnit, new AdListener.AdViewListener() {
                @Override
                public boolean onLoadAdView(View adView) {
                    // Returns true only when the ad was placed; a detached fragment declines it.
                    if (!isDetached()) {
                        adContainer.addView(adView);
                        adContainer.setVisibility(View.VISIBLE);
                        return true;
                    } else {
                        return false;
                    }
                }

                @Override
                public void onLoadFailedAdView() {

                }
            });
            if (exitAdView != null) {
                adContainer.setVisibility(View.VISIBLE);
                adContainer.addView(exitAdView);
            }
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // getDialog is null when the fragment is not shown as a dialog, and the window setup is
        // then skipped.
        if (dialog != null) {
            Window window = dialog.getWindow();
            window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public int getTheme() {
        return R.style.ActionSheetDialogStyle;
    }
}
