/*
 * Robolectric tests of the settings screen. They cover its store links and their market-or-web
 * choice, the rate and share rows, the rows this flavour hides, and how the remove-ad purchase is
 * shown and recorded. Each test opens the screen through open(), which keeps the controller in a
 * field. tearDown uses that field to pause, stop and destroy the screen and to clear added
 * purchases. A test that reopens the screen replaces the controller, so only the last screen is
 * torn down. Flags are read back from the shared preferences file named by
 * AppConstants.PREFS_NAME.
 */
package com.lordavia.videomp3converter.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.lordavia.videomp3converter.AppConstants;
import com.lordavia.videomp3converter.util.BroadcastHelper;
import com.lordavia.videomp3converter.util.MarketHelper;
import com.lordavia.xiaomi.videotomp3converter.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    /**
     * Package of the paid edition; the pro row's links must point at it rather than at the running
     * app's package.
     */
    private static final String PRO = "com.lordavia.videotomp3converter.pro";
    /**
     * Set by open(); tearDown expects every test to have called open, because a null controller
     * throws there.
     */
    private ActivityController<SettingActivity> controller;

    @After
    public void tearDown() {
        // Clears purchases a test added with addPurchase, so the next test starts with the store
        // holding none.
        InAppBillingService.clearPurchases();
        // Unregisters the screen's receiver from the process-wide broadcast manager.
        controller.pause().stop().destroy();
    }

    private SettingActivity open() {
        controller = Robolectric.buildActivity(SettingActivity.class).setup();
        // Idles the main looper so anything the screen posted during setup has run before a test
        // reads its views.
        shadowOf(getMainLooper()).idle();
        return controller.get();
    }

    private static SharedPreferences prefs(Context context) {
        // Opens the same preferences file the screen uses, so tests can check or preset flags such
        // as KEY_COMMENTED and KEY_IS_BUY_REMOVE_AD.
        return context.getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Clicks a row and returns the data string of the activity it started; a click that started
     * nothing makes getNextStartedActivity return null and this line throw.
     */
    private String clickAndGetData(SettingActivity s, int id) {
        s.findViewById(id).performClick();
        return shadowOf(s).getNextStartedActivity().getDataString();
    }

    @Test
    public void rateAndShare() {
        SettingActivity s = open();
        final List<String> received = new ArrayList<>();
        // Records each action it receives, so the test can count how many commented broadcasts one
        // click sends.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction());
            }
        };
        // Registered before the click, or a broadcast sent during the click would be missed.
        BroadcastHelper.registerReceiver(receiver, new IntentFilter(BroadcastHelper.commentedAction));

        // No store app here: rating stores the flag, broadcasts it and falls back to the web page.
        assertEquals("https://play.google.com/store/apps/details?id=" + s.getPackageName(), clickAndGetData(s, R.id.tv_comment));
        assertTrue(prefs(s).getBoolean(AppConstants.KEY_COMMENTED, false));
        // Idling first lets a broadcast queued on the main looper reach the receiver; exactly one
        // is expected per rating click.
        shadowOf(getMainLooper()).idle();
        assertEquals(1, received.size());
        // Unregistered here so the receiver does not outlive this test in the shared broadcast
        // helper.
        BroadcastHelper.unregisterReceiver(receiver);

        // The share row (hidden in this flavour) shows the store URL and sends it through a chooser.
        s.findViewById(R.id.tv_shareapp).performClick();
        shadowOf(getMainLooper()).idle();
        // The share click shows an AlertDialog whose message must equal the store URL from
        // MarketHelper.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String url = MarketHelper.getStoreUrl(s);
        assertEquals(url, shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // The positive button wraps a send intent in a chooser; the inner intent's text only has
        // to contain the URL.
        Intent chooser = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(url));
    }

    @Test
    public void storeLinksUseTheMarketAppElseTheWeb() throws Exception {
        SettingActivity s = open();
        // With no activity yet able to handle market: URIs, each row falls back to an https store
        // page.
        assertEquals("https://play.google.com/store/apps/details?id=" + PRO, clickAndGetData(s, R.id.llPGetPro));
        assertEquals("https://play.google.com/store/search?q=pub:ExampleStudio", clickAndGetData(s, R.id.tv_moreapp));
        // Only checked to be a web link; the exact address is not pinned.
        assertTrue(clickAndGetData(s, R.id.tv_protips).startsWith("http"));

        // Adds a store activity that handles ACTION_VIEW with CATEGORY_DEFAULT on the market
        // scheme. market: intents then resolve, and the same rows switch from web links to market
        // links.
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity");
        ShadowPackageManager pm = shadowOf(s.getPackageManager());
        pm.addActivityIfNotPresent(store);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("market");
        pm.addIntentFilterForActivity(store, filter);

        assertEquals("market://details?id=" + s.getPackageName(), clickAndGetData(s, R.id.tv_comment));
        // Clicked directly instead of through clickAndGetData, because the intent's package must
        // also be pinned to the store app.
        s.findViewById(R.id.llPGetPro).performClick();
        Intent pro = shadowOf(s).getNextStartedActivity();
        assertEquals("market://details?id=" + PRO, pro.getDataString());
        assertEquals("com.android.vending", pro.getPackage());
        assertEquals("market://search?q=pub:ExampleStudio", clickAndGetData(s, R.id.tv_moreapp));
    }

    @Test
    public void rowsFollowFlavourAndPurchaseState() {
        SettingActivity s = open();
        // Rows this flavour hides, each listed with its divider line.
        int[] hidden = {R.id.tvSettingLabel, R.id.ll_buy, R.id.tv_protips, R.id.line_protips,
                R.id.tv_moreapp, R.id.line_moreapp, R.id.tv_shareapp, R.id.line_shareapp};
        for (int id : hidden) {
            assertEquals(View.GONE, s.findViewById(id).getVisibility());
        }
        assertEquals(View.VISIBLE, s.findViewById(R.id.tv_comment).getVisibility());
        // The options menu is built by hand on a RoboMenu so the remove-ad item's visibility can
        // be read.
        Menu menu = new RoboMenu(s);
        s.onCreateOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.action_ad).isVisible());
        TextView buy = (TextView) s.findViewById(R.id.tvBuyRemoveAd);
        assertEquals(s.getString(R.string.setting_remove_ad), buy.getText().toString());
        assertTrue(buy.isClickable());

        // The remove-ad broadcast switches the open screen to purchased.
        BroadcastHelper.sendRemoveAdBroadcast();
        shadowOf(getMainLooper()).idle();
        assertEquals(s.getString(R.string.mall_purchased), buy.getText().toString());
        assertFalse(buy.isClickable());
        assertFalse(s.findViewById(R.id.ll_removeAd).isClickable());
        assertEquals(View.GONE, s.findViewById(R.id.lvAds).getVisibility());

        // A stored purchase opens the screen purchased.
        controller.pause().stop().destroy();
        // Written with commit so the flag is stored before the new screen reads it at startup.
        prefs(s).edit().putBoolean("KEY_IS_BUY_REMOVE_AD", true).commit();
        s = open();
        buy = (TextView) s.findViewById(R.id.tvBuyRemoveAd);
        assertEquals(s.getString(R.string.mall_purchased), buy.getText().toString());
        assertFalse(buy.isClickable());
        assertFalse(s.findViewById(R.id.ll_removeAd).isClickable());
    }

    @Test
    public void removeAdIsRecordedOnlyWhenPaid() {
        SettingActivity s = open();
        // The store answers unpaid: nothing is recorded.
        s.findViewById(R.id.ll_removeAd).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(prefs(s).getBoolean("KEY_IS_BUY_REMOVE_AD", false));
        assertEquals(s.getString(R.string.setting_remove_ad), ((TextView) s.findViewById(R.id.tvBuyRemoveAd)).getText().toString());

        // A purchase the store holds is recorded, through the menu's remove-ad item.
        InAppBillingService.addPurchase("remove_ad");
        shadowOf(s).clickMenuItem(R.id.action_ad);
        shadowOf(getMainLooper()).idle();
        assertTrue(prefs(s).getBoolean("KEY_IS_BUY_REMOVE_AD", false));
        assertEquals(s.getString(R.string.mall_purchased), ((TextView) s.findViewById(R.id.tvBuyRemoveAd)).getText().toString());
    }
}
