/*
 * Runs LoginManager against a LoginServer on Robolectric. It covers start-up registration,
 * automatic login that registers once and then reuses saved credentials, fastLogin and logout. It
 * also checks the dialogs, toasts and banners shown for wrong passwords, an unreachable or stopped
 * service, and a successful login. Recorder appends each callback to events and keeps the user, so
 * tests compare exact callback sequences. The singletons of LoginClient, InstallReferrerHandler
 * and ActivityTracker are nulled before and after each test, and await drains the main looper
 * where callbacks are posted.
 */
package com.zenletia.internal.sdk.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zenletia.core.login.ConfiguredLoginPlatform;
import com.zenletia.core.login.LoginPlatform;
import com.zenletia.internal.sdk.base.BaseSdkLib;
import com.zenletia.internal.sdk.base.InstallReferrerHandler;
import com.zenletia.lifecycle.ActivityTracker;
import com.zenletia.sdk.base.dialog.LoadingDialog;
import com.zenletia.sdk.login.LoginAdapter;
import com.zenletia.sdk.login.LoginClient;
import com.zenletia.sdk.login.R;
import com.zenletia.sdk.login.bean.ErrorInfo;
import com.zenletia.sdk.login.bean.UserInfo;
import com.zenletia.stub.LoginServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    LoginServer server;
    LoginManager manager;
    /**
     * Callback log shared by every Recorder, in call order.
     */
    final List<String> events = new ArrayList<>();
    UserInfo user;

    class Recorder extends LoginAdapter {
        @Override public void onSuccess(UserInfo u) { user = u; events.add("success " + u.getUsername()); }
        @Override public void onCancel() { events.add("cancel"); }
        @Override public void onError(ErrorInfo e) { events.add("error " + e.getCode()); }
        @Override public void onLogout() { events.add("logout"); }
        @Override public void onUserUpdate(UserInfo u) { events.add("update"); }
    }

    @Before
    public void setUp() throws Exception {
        // The server starts before the SDK, so start can reach it.
        server = LoginServer.startForSetting();
        reset();
        manager = start();
    }

    @After
    public void tearDown() {
        server.stop();
        // The singletons are nulled again so that no state reaches the next test.
        reset();
    }

    static void reset() {
        LoginClient.instance = null;
        InstallReferrerHandler.instance = null;
        ActivityTracker.instance = null;
    }

    LoginManager start() {
        // Only LoginClient is dropped, so a second start in a test builds a new manager over the
        // data already stored in InstallReferrerHandler.
        LoginClient.instance = null;
        BaseSdkLib.start(RuntimeEnvironment.getApplication(), new LoginSdkLib());
        LoginManager m = (LoginManager) LoginClient.getInstance();
        // Attached after start, so any callbacks fired during start itself are not recorded.
        m.listeners.add(new Recorder());
        return m;
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
            // Posted callbacks run only when the main looper is idled, after a 5 ms sleep gives
            // server threads time.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    void saveCredentials(String username, String password) {
        InstallReferrerHandler.getInstance().putString("login.lastUsername", username);
        // Stores credentials under the keys that release reads for automatic login.
        InstallReferrerHandler.getInstance().putString("login.lastPassword", password);
    }

    @Test
    public void startRegistersPropertiesAndPlatforms() {
        assertTrue(manager.initialized);
        assertTrue(InstallReferrerHandler.getInstance().properties.keySet()
                .containsAll(Arrays.asList("user.pid", "user.type", "user.noAds")));
        // Three login plugins are registered, and plugin 3 is the configured platform.
        assertEquals(3, manager.plugins.size());
        assertTrue(manager.getPlugin(3) instanceof ConfiguredLoginPlatform);
    }

    @Test
    public void autoLoginRegistersThenUsesSavedCredentials() throws Exception {
        manager.channelUid = "c1";
        // Set before release so the registration sends them; the server's account record shows c1
        // afterwards.
        manager.channelToken = "t1";
        manager.release();
        // Waits for three callbacks and four server requests, so registration and the follow-up
        // calls are done.
        await(() -> events.size() >= 3 && server.handled.size() >= 4);
        String username = manager.getUserInfo().getUsername();
        // The user is updated, then login succeeds, then the user is updated again.
        assertEquals(Arrays.asList("update", "success " + username, "update"), events);
        assertTrue(server.handled.containsAll(Arrays.asList("FastReg", "Login", "PlayerInfo", "RoleLogin")));
        assertEquals("c1", server.accounts.get(username).channelUid);

        server.handled.clear();
        events.clear();
        // A restart reuses the stored data, so the user is known before release.
        manager = start();
        assertEquals(username, manager.getUserInfo().getUsername());
        manager.release();
        await(() -> !manager.isLoginPending());
        // The second run first reports a logout, then logs in again without FastReg.
        assertEquals(0, events.indexOf("logout"));
        assertTrue(events.contains("success " + username));
        assertFalse(server.handled.contains("FastReg"));
    }

    @Test
    public void fastLoginGivesUserOrError() throws Exception {
        LoginManager.fastLogin(2, "Ann", "token", "g1", "ann@example.com", "pic", new Recorder());
        await(() -> user != null);
        assertEquals(2, user.getPlat());
        assertEquals("Ann", user.getNickname());
        assertEquals("ann@example.com", user.getEmail());
        assertEquals("pic", user.getPicture());
        assertNotNull(user.getPid());

        // An empty token gives error code 2 instead of a user.
        LoginManager.fastLogin(2, "Ann", "", "g1", null, null, new Recorder());
        await(() -> events.contains("error 2"));
    }

    @Test
    public void logoutClearsUserAndPlatform() throws Exception {
        manager.release();
        await(() -> user != null);
        manager.logout();
        assertNull(manager.getUserInfo());
        // Logout clears the stored user info as well as the in-memory user.
        assertNull(InstallReferrerHandler.getInstance().getString("login.userInfo"));
        assertEquals("logout", events.get(events.size() - 1));

        LoginPlatform platform = manager.getPlugin(3);
        // Marks platform 3 as logged in through its store, and the user is then saved as a
        // platform 3 user.
        platform.store.edit().putString(platform.accountKey(), "someone").apply();
        user.setPlat(3);
        manager.saveUserInfo(user);
        manager.logout();
        // Logout also logs out the platform recorded on the saved user.
        assertFalse(platform.isLoggedIn());
    }

    @Test
    public void wrongPasswordToastsAndCancels() throws Exception {
        // A resumed activity is needed for the loading dialog and toast to appear.
        Robolectric.buildActivity(Activity.class).setup();
        saveCredentials("nobody", "wrong");
        manager.release();
        // release shows the loading dialog before the server answers.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof LoadingDialog && loading.isShowing());
        await(() -> events.contains("cancel"));
        assertEquals(Arrays.asList("error 2", "cancel"), events);
        // Wrong credentials give error 2 and then a cancel; the toast shows the server's 403 code,
        // and the loading dialog is dismissed.
        assertEquals("Server error code: 403", ShadowToast.getTextOfLatestToast());
        assertFalse(loading.isShowing());
    }

    @Test
    public void serverDownIsNetworkError() throws Exception {
        server.stop();
        manager.release();
        await(() -> events.contains("cancel"));
        // An unreachable server is error 1, and no login stays pending.
        assertEquals(Arrays.asList("error 1", "cancel"), events);
        assertFalse(manager.isLoginPending());
    }

    @Test
    public void stoppedServiceShowsRemovedInfoDialogOnResumedOrNextActivity() throws Exception {
        server.setStopped(true);
        // Tips and support text that the removed-info dialog joins with a blank line.
        InstallReferrerHandler.getInstance().putString("remote_config",
                "{\"removed_info\":{\"tips\":\"Closed.\",\"support\":\"Write to us.\"}}");
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        saveCredentials("someone", "secret");
        manager.release();
        await(() -> events.contains("cancel"));
        // A stopped service gives error 3 and shows no toast.
        assertEquals(Arrays.asList("error 3", "cancel"), events);
        assertNull(ShadowToast.getLatestToast());
        assertRemovedInfoShownOn(first.get());
        assertEquals("Closed.\n\nWrite to us.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.zenletia_msg)).getText().toString());

        // With the first activity paused, the dialog waits for the next activity instead.
        first.pause();
        events.clear();
        manager.release();
        await(() -> events.contains("cancel"));
        assertEquals(Arrays.asList("error 3", "cancel"), events);
        assertRemovedInfoShownOn(Robolectric.buildActivity(Activity.class).setup().get());
    }

    static void assertRemovedInfoShownOn(Activity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof RemovedInfoDialog && dialog.isShowing());
        // The dialog's context wraps the activity, so its base context identifies where it is
        // shown.
        assertEquals(activity, ((ContextWrapper) dialog.getContext()).getBaseContext());
    }

    @Test
    public void welcomeBannerAfterLoginWithLoadingDialog() throws Exception {
        Robolectric.buildActivity(Activity.class).setup();
        manager.release();
        await(() -> user != null);
        Activity next = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout content = next.findViewById(android.R.id.content);
        // After login, the next activity's content gets one banner holding the user's nickname.
        assertEquals(1, content.getChildCount());
        assertEquals(user.getNickname(), ((TextView) content.getChildAt(0)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // The banner is removed within four seconds of looper time.
        assertEquals(0, content.getChildCount());
    }
}
