package com.lordavia.videomp3converter.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.lordavia.videomp3converter.AppConstants;

import java.util.List;

/**
 * 这个类用于点击评论或查看pro版.
 */
public class MarketHelper {

    /**
     * Tries the market: scheme first and falls back to the web store page when no app can handle
     * it. The uriPrefix argument is not read.
     */
    private static void openMarketLink(Context context, String uriPrefix, String pkgId){
        String marketUrl = "market://details?id=" + pkgId;

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(marketUrl));

        // try to open in market app
        if(intent.resolveActivity(context.getPackageManager()) != null){
            context.startActivity(intent);
        }
        else { // else try market in browser
            marketUrl = "https://play.google.com/store/apps/details?id=" + pkgId;
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl)));
        }
    }

    // "market://details?id="
    private static void openPlayStoreUrl(Context context, String urlPrefix, String param) {
        String marketUrl = urlPrefix + param;

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(marketUrl));

        // find play store to open
        List<ResolveInfo> acts = context.getPackageManager().queryIntentActivities(intent, 0);
        for(ResolveInfo act : acts){
            if(act.activityInfo.packageName.equals("com.android.vending")){
                // Pinning the package keeps the chooser from appearing and sends the link straight
                // to the Play Store.
                intent.setPackage("com.android.vending");
                context.startActivity(intent);
                return;
            }
        }

        // no play store found, try web browser
        if(urlPrefix.contains("search")){
            marketUrl = "https://play.google.com/store/search?q=pub:" + param;
        }
        else{
            marketUrl = "https://play.google.com/store/apps/details?id=" + param;
        }
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl)));
    }

    /**
     * Open market application to comment the application.
     *
     * @param context The {@link Context}
     */
    public static void rateApp(Context context) {

        // Save the app commented state in the shared preferences
        SharedPreferences pref = context.getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
        // The commented flag is saved and broadcast before the store opens, so it is set even if
        // the user leaves without rating.
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(AppConstants.KEY_COMMENTED, true);
        editor.apply();

        // Send the broadcast that the app has been commented.
        BroadcastHelper.sendCommentedBroadcast();

        // Open the play store
        openMarketLink(context, "market://details?id=", context.getPackageName());
    }

    /**
     * open pro version application in google play store
     *
     * @param context The {@link Context}
     */
    public static void openProVersion(Context context) {

        openPlayStoreUrl(context, "market://details?id=", "com.lordavia.videotomp3converter.pro");
    }

    /**
     * Opens application in google play store page
     *
     * @param context The {@link Context}
     */
    public static void openAppPage(Context context, String packageName) {

        openPlayStoreUrl(context, "market://details?id=", packageName);
    }

    /**
     * Open home web page in a browser
     * @param context The {@link Context}
     */
    public static void openWebsite(Context context) {

        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse("http://www.app-home.example"));
        context.startActivity(browserIntent);
    }

    /**
     * Open developer's other apps in google play store
     * @param context The {@link Context}
     */
    public static void openDeveloperStore(Context context) {
        // Uses a search prefix, so the browser fallback in openPlayStoreUrl turns into a publisher
        // search.
        openPlayStoreUrl(context, "market://search?q=pub:", "ExampleStudio");
    }

    public static String getStoreUrl(Context context) {
        return "https://play.google.com/store/apps/details?id=" + context.getPackageName();
    }

}
