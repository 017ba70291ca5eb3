/*
 * Sends and registers broadcasts through LocalBroadcastManager on the application context, so
 * intents with these actions stay inside this process. The action strings are prefixed with the
 * package name, and the remove-ad action has a matching send helper and register helper.
 */
package com.lordavia.videomp3converter.util;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.lordavia.videomp3converter.application.MyApp;

public class BroadcastHelper {

    /**
     * Read once when the class is first loaded, so MyApp.getAppContext() must already return a
     * context by then.
     */
    public static final String packageName = MyApp.getAppContext().getPackageName();

    public static final String commentedAction = packageName + ".COMMENTED";
    public static final String deleteVideoAction = packageName + ".DELETE_VIDEO";

    public static final String removeAdAction = packageName + ".ACTION_REMOVE_AD";

    public static void sendBroadcast(Intent intent) {
        LocalBroadcastManager.getInstance(MyApp.getAppContext()).sendBroadcast(intent);
    }

    public static void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        LocalBroadcastManager.getInstance(MyApp.getAppContext()).registerReceiver(receiver, filter);
    }

    public static void unregisterReceiver(BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(MyApp.getAppContext()).unregisterReceiver(receiver);
    }


    /**
     * Send commented broadcast
     */
    public static void sendCommentedBroadcast() {
        Intent intent = new Intent();
        intent.setAction(commentedAction);
        sendBroadcast(intent);
    }

    public static void sendRemoveAdBroadcast(){
        Intent intent = new Intent();
        intent.setAction(removeAdAction);
        sendBroadcast(intent);
    }

    /**
     * Receivers registered here stay registered until they are passed to unregisterReceiver.
     */
    public static void registerRemoveAdReceiver(BroadcastReceiver receiver){
        IntentFilter filter = new IntentFilter(removeAdAction);
        registerReceiver(receiver, filter);
    }
}
