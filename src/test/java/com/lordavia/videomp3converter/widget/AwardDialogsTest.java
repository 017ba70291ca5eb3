/*
 * Checks four award dialogs shown on a MainActivity's support fragment manager. The coupon dialog
 * shows a code stored in shared preferences and copies it to the clipboard. The more-app dialog
 * links to a package's store page, and the native-ad and ad-free dialogs are checked too. Each
 * static show method is followed by idling the main looper, and only then is getDialog read.
 */
package com.lordavia.videomp3converter.widget;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lordavia.lib.award.prize.WheelAdFreePrize;
import com.lordavia.lib.award.prize.WheelCouponPrize;
import com.lordavia.lib.award.prize.WheelPointPrize;
import com.lordavia.lib.award.prize.WheelSongPrize;
import com.lordavia.videomp3converter.AppConstants;
import com.lordavia.videomp3converter.activity.MainActivity;
import com.lordavia.xiaomi.videotomp3converter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AwardDialogsTest {

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void idle() {
        // Runs posted main-thread work, such as a pending fragment transaction, so dialogs appear
        // or go before the next check.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void couponCodeIsCopiedAndMoreAppLinksToItsPage() {
        MainActivity host = Robolectric.buildActivity(MainActivity.class).setup().get();
        FragmentManager fm = host.getSupportFragmentManager();
        // Committed synchronously, so the coupon dialog reads CODE42 when it shows.
        host.getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE).edit().putString("KEY_COUPON_CODE", "CODE42").commit();

        AwardCouponDialog coupon = AwardCouponDialog.showAwardCoupon(fm, new WheelPointPrize());
        idle();
        Dialog dialog = coupon.getDialog();
        assertEquals("CODE42", text(dialog, R.id.coupon_code));
        // This prize's description includes the label_free_coupon text.
        assertTrue(text(dialog, R.id.desc).contains(host.getString(R.string.label_free_coupon)));
        dialog.findViewById(R.id.btn_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) host.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("CODE42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Copying also shows a toast note.
        assertEquals(host.getString(R.string.note_copy_to_clipboard), ShadowToast.getTextOfLatestToast());
        dialog.findViewById(R.id.btn_ok).performClick();
        idle();
        assertFalse(dialog.isShowing());

        AwardMoreAppDialog moreApp = AwardMoreAppDialog.showAwardMoreApp(host, fm,
                new WheelCouponPrize(R.string.app_name, R.drawable.splash_ic_launcher, "com.example.other", R.string.label_free_coupon));
        idle();
        dialog = moreApp.getDialog();
        assertEquals(host.getString(R.string.app_name), text(dialog, R.id.app_name));
        assertEquals(host.getString(R.string.label_free_coupon), text(dialog, R.id.app_desc));
        dialog.findViewById(R.id.btn_install).performClick();
        // Install opens the package's details page and leaves the dialog open.
        assertEquals("https://play.google.com/store/apps/details?id=com.example.other",
                shadowOf(host).getNextStartedActivity().getDataString());
        assertTrue(dialog.isShowing());
        // Tapping the content opens the same page but also closes the dialog.
        dialog.findViewById(R.id.app_content).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals("https://play.google.com/store/apps/details?id=com.example.other",
                shadowOf(host).getNextStartedActivity().getDataString());
    }

    @Test
    public void nativeAdSlotAndAdFreeTitle() {
        MainActivity host = Robolectric.buildActivity(MainActivity.class).setup().get();
        FragmentManager fm = host.getSupportFragmentManager();

        AwardNativeAdDialog nativeAd = AwardNativeAdDialog.showAwardNativeAd(fm, new WheelSongPrize());
        idle();
        Dialog dialog = nativeAd.getDialog();
        // No fill: the slot keeps its own content.
        ViewGroup slot = (ViewGroup) dialog.findViewById(R.id.frame_ad);
        // With no ad loaded here, the slot keeps its single own child.
        assertEquals(1, slot.getChildCount());
        // Not cancelable, so the OK button is the way out.
        assertFalse(nativeAd.isCancelable());
        dialog.findViewById(R.id.btn_ok).performClick();
        idle();
        // OK removes the fragment itself, found by its tag.
        assertNull(fm.findFragmentByTag("AwardNativeAdDlg"));

        AwardNoAdDialog noAd = AwardNoAdDialog.showAwardNoAd(host, fm, new WheelAdFreePrize(R.string.label_free_coupon));
        idle();
        // The description is note_congratulation formatted with the prize's label.
        assertEquals(host.getString(R.string.note_congratulation, host.getString(R.string.label_free_coupon)),
                text(noAd.getDialog(), R.id.desc));
    }
}
