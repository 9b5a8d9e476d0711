/*
 * Sends an INSTALL_REFERRER broadcast straight to InstallReferrerReceiver. It then checks that the
 * "referrer" extra can be read from InstallReferrerHandler under "install.referrer".
 */
package com.zenletia.sdk.base.receiver;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;

import com.zenletia.internal.sdk.base.InstallReferrerHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstallReferrerReceiverTest {

    @Test
    public void referrerBroadcastIsStored() {
        // Clears the static handler before and after, so this test neither reads a handler left by
        // another test nor leaves its own behind.
        InstallReferrerHandler.instance = null;
        Application app = RuntimeEnvironment.getApplication();
        new InstallReferrerReceiver().onReceive(app,
                new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=shop"));
        assertEquals("utm_source=shop", InstallReferrerHandler.getInstance().getString("install.referrer"));
        InstallReferrerHandler.instance = null;
    }
}
