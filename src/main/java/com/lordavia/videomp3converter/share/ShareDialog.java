/*
 * A dialog fragment whose message is the app's store link. Its send button builds a plain-text
 * ACTION_SEND intent and opens it through a chooser. The subject is the app name, and the text is
 * sharedlg_text filled with the app name and the link. Cancel only closes the dialog.
 */
package com.lordavia.videomp3converter.share;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.lordavia.videomp3converter.util.MarketHelper;
import com.lordavia.xiaomi.videotomp3converter.R;

/**
 * Shows the app's store link and shares it through the system's share chooser.
 */
public class ShareDialog extends DialogFragment {

    public static ShareDialog newInstance() {
        return new ShareDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Read once when the dialog is built, and final so the click listener below can use it.
        final String storeUrl = MarketHelper.getStoreUrl(getActivity());
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.sharedlg_title)
                .setMessage(storeUrl)
                .setPositiveButton(R.string.sharedlg_send, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                        // sharedlg_text gets two format arguments in this order: the app name,
                        // then the store URL.
                        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.sharedlg_text, getString(R.string.app_name), storeUrl));
                        // createChooser makes the system show the list of share targets each time.
                        startActivity(Intent.createChooser(intent, getString(R.string.sharedlg_title)));
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
