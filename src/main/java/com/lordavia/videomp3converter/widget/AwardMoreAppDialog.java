/*
 * Shows another app as a prize, with its name, icon and description and ways to open its store
 * page. showAwardMoreApp copies those fields and the store URL from the prize into the fragment's
 * arguments, replaces any dialog still added under the same tag, and shows the new one.
 * onCreateDialog reads the arguments back into fields and binds the views. The install button and
 * the app area both open the store page, but only the app area also closes the dialog.
 */
package com.lordavia.videomp3converter.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordavia.lib.award.prize.WheelCouponPrize;
import com.lordavia.videomp3converter.util.MarketHelper;
import com.lordavia.xiaomi.videotomp3converter.R;

public class AwardMoreAppDialog extends DialogFragment {
    private TextView nameView;
    private TextView descView;
    private ImageView iconView;
    private Button okButton;
    private ViewGroup contentView;
    private Button installButton;
    private String appName;
    private String appDesc;
    private int appIcon;
    private String appUrl;

    /**
     * Sets no arguments; onCreateDialog needs the four that showAwardMoreApp adds, so show this
     * dialog through that method.
     */
    public static AwardMoreAppDialog createInstance() {
        AwardMoreAppDialog dialog = new AwardMoreAppDialog();
        dialog.setStyle(R.style.LuckyRollerFragmentDialog, 0);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The arguments are kept in fields so the click handlers below can open the store page
        // with appUrl.
        appName = getArguments().getString("ARG_APP_NAME");
        appDesc = getArguments().getString("ARG_APP_DESC");
        appIcon = getArguments().getInt("ARG_APP_ICON");
        appUrl = getArguments().getString("ARG_APP_URL");

        View view = View.inflate(getContext(),
                R.layout.dlg_award_more_app, null);

        nameView = (TextView) view.findViewById(R.id.app_name);
        nameView.setText(appName);

        descView = (TextView) view.findViewById(R.id.app_desc);
        descView.setText(appDesc);

        iconView = (ImageView) view.findViewById(R.id.app_icon);
        iconView.setImageResource(appIcon);

        installButton = (Button) view.findViewById(R.id.btn_install);
        // Opens the store page but leaves the dialog up.
        installButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MarketHelper.openAppPage(getContext(), appUrl);
            }
        });

        contentView = (ViewGroup) view.findViewById(R.id.app_content);
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the app area opens the store page and closes the dialog together.
                MarketHelper.openAppPage(getContext(), appUrl);
                dismiss();
            }
        });

        okButton = (Button) view.findViewById(R.id.btn_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AwardMoreAppDialog.this.dismiss();
            }
        });
        Dialog dialog = new Dialog(getActivity(),
                R.style.LuckyRollerFragmentDialog);
        dialog.setContentView(view);
        return dialog;
    }

    public static AwardMoreAppDialog showAwardMoreApp(Context context, FragmentManager fragmentManager, WheelCouponPrize prize) {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        AwardMoreAppDialog prev = (AwardMoreAppDialog) fragmentManager.findFragmentByTag("AwardMoreAppDlg");
        // Removal and show run in one transaction, so an earlier dialog under this tag is replaced
        // rather than stacked.
        if (prev != null) {
            ft.remove(prev);
        }
        AwardMoreAppDialog dialog = createInstance();
        Bundle args = new Bundle();
        // These keys must match the ones read in onCreateDialog.
        args.putCharSequence("ARG_APP_NAME", prize.getName(context));
        args.putInt("ARG_APP_ICON", prize.getIconRes());
        args.putString("ARG_APP_URL", prize.getUrl());
        args.putString("ARG_APP_DESC", prize.getDescription(context));
        dialog.setArguments(args);
        dialog.show(ft, "AwardMoreAppDlg");
        return dialog;
    }
}
