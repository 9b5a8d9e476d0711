/*
 * Broadcast receiver that hands each received intent and its context to the shared
 * InstallReferrerHandler instance and does no work of its own.
 */
package com.zenletia.sdk.base.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenletia.internal.sdk.base.InstallReferrerHandler;

public class InstallReferrerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        InstallReferrerHandler.getInstance().handleReferrer(context, intent);
    }
}
