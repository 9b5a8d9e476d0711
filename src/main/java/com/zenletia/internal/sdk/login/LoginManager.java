/*
 * Keeps the SDK's login session: it registers the login platforms, restores the saved user on
 * init, and runs the password and fast-registration logins against the API URL. A login starts
 * with release(), which sets loginPending and goes through autoLogin and passwordLogin. The
 * network callbacks end in onLoginSuccess, onLoginError or cancelLogin, and each of these reaches
 * listeners only while loginPending is set. The signed-in user is held both in the userInfo field
 * and under the "login.userInfo" key of InstallReferrerHandler; saveUserInfo and logout keep the
 * two in step. After a success the player info is refreshed and, when channel credentials are set,
 * the role channel is bound with up to three tries. init must run before release or logout, which
 * throw otherwise.
 */
package com.zenletia.internal.sdk.login;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;
import android.widget.Toast;

import com.zenletia.core.login.ConfiguredLoginPlatform;
import com.zenletia.core.login.ExtendedLoginPlatform;
import com.zenletia.core.login.LoginPlatform;
import com.zenletia.core.login.StandardLoginPlatform;
import com.zenletia.internal.sdk.base.InstallReferrerHandler;
import com.zenletia.internal.sdk.base.RequestInfoStore;
import com.zenletia.internal.sdk.base.SdkConstants;
import com.zenletia.lifecycle.ActivityState;
import com.zenletia.lifecycle.ActivityStateListener;
import com.zenletia.lifecycle.ActivityTracker;
import com.zenletia.lifecycle.TrackedActivity;
import com.zenletia.sdk.base.http.HttpCallback;
import com.zenletia.sdk.base.http.HttpClient;
import com.zenletia.sdk.base.http.HttpError;
import com.zenletia.sdk.base.http.HttpRequest;
import com.zenletia.sdk.base.http.HttpResponse;
import com.zenletia.sdk.base.http.RequestInfo;
import com.zenletia.sdk.base.util.EventReporter;
import com.zenletia.sdk.base.util.ZenletiaLog;
import com.zenletia.sdk.base.dialog.LoadingDialog;
import com.zenletia.sdk.login.LoginClient;
import com.zenletia.sdk.login.LoginListener;
import com.zenletia.sdk.login.bean.ErrorInfo;
import com.zenletia.sdk.login.bean.UserInfo;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LoginManager extends LoginClient {

    /**
     * Copy-on-write, so a listener may add or remove listeners from inside a callback while the
     * loops below are iterating, without a ConcurrentModificationException.
     */
    public List<LoginListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Set once by init; it makes repeat init calls no-ops and is what ensureInitialized checks.
     */
    public boolean initialized = false;
    /**
     * True from release until onLoginSuccess or cancelLogin clears it; onLoginSuccess,
     * onLoginError and cancelLogin do nothing while it is false.
     */
    public boolean loginPending;
    /**
     * Login platforms keyed by their platType, the same number that UserInfo.getPlat() holds.
     */
    public SparseArray<LoginPlatform> plugins;
    /**
     * logout and release both reset this to 1; no other value is written in this class.
     */
    public int loginState = 1;
    /**
     * Null means there is no session; saveUserInfo stores info.clone() here, not the object it was
     * passed.
     */
    public UserInfo userInfo;
    public ZenletiaLog logger = new ZenletiaLog("Login");
    /**
     * Credentials for bindRoleChannel, which does nothing while either is empty; logout clears
     * both.
     */
    public String channelUid;
    public String channelToken;
    /**
     * Counts RoleLogin requests sent since the last logout; bindRoleChannel stops retrying once it
     * reaches 3.
     */
    public int bindRetryCount = 0;

    /**
     * Creates the plugin table, registers three platforms and initialises each with the context,
     * then restores the saved user; later calls return at once. A platform whose platType matches
     * an earlier one replaces it in the SparseArray, so the init loop only reaches the ones that
     * remain.
     */
    public void init(Context c) {
        if (initialized) {
            return;
        }

        plugins = new SparseArray<>();
        registerPlugin(new StandardLoginPlatform());
        registerPlugin(new ConfiguredLoginPlatform(InstallReferrerHandler.getInstance().getSettings()));
        registerPlugin(new ExtendedLoginPlatform());

        for (int i = 0; i < plugins.size(); i++) {
            plugins.valueAt(i).init(c);
        }

        initialized = true;
        // Restores the user written by saveUserInfo; a null result leaves hasValidSession false.
        userInfo = InstallReferrerHandler.getInstance().getObject("login.userInfo", UserInfo.class);

        // 如果检测到 token，就获取用户属性
        if (hasValidSession()) {
            fetchPlayerInfo();
        }
    }

    /**
     * Asks the server for the PlayerInfo of userInfo's pid and platform and saves the answer.
     * userInfo must be non-null, as it is at both call sites, which run after a session check or a
     * save.
     */
    private void fetchPlayerInfo() {
        HttpClient.getInstance()
                .newRequest()
                .url(SdkConstants.TIT_API_URL)
                .get()
                .param("func", "PlayerInfo")
                .param("pid", userInfo.getPid())
                .param("plat_type", userInfo.getPlat())
                .callback(new HttpCallback() {
                    @Override
                    public void onSuccess(HttpRequest ticket, HttpResponse response) {
                        // The reply may arrive after a logout or a different login; isSameAccount
                        // drops it unless the current session still has the same pid and platform,
                        // so an old reply never overwrites a newer user.
                        UserInfo info = parseUserInfo(response);
                        // 检查当前登录的用户信息与最新的是否一致
                        if (!isSameAccount(info.getPid(), info.getPlat())) {
                            return;
                        }
                        saveUserInfo(info);
                    }

                    @Override
                    public void onError(HttpRequest ticket, HttpError error) {
                        // A failure is reported only when a stored RequestInfo exists for this
                        // request; otherwise the error is dropped without a report.
                        RequestInfo item = RequestInfoStore.find(ticket);
                        if (item == null) {
                            return;
                        }
                        EventReporter.getInstance()
                                .report(
                                        502,
                                        500,
                                        item,
                                        error);
                    }
                })
                .enqueue();
    }

    /**
     * Completes a pending login. loginPending is cleared first, so a second success for the same
     * attempt is ignored. It then remembers or forgets the credentials for autoLogin, saves the
     * user, notifies the listeners, and finally refreshes player info and binds the channel.
     */
    public void onLoginSuccess(UserInfo userInfo) {
        if (!loginPending) {
            return;
        }
        loginPending = false;

        // Platform 1 is the one passwordLogin sends as plat_type, and its credentials are kept so
        // the next release logs in with them. Any other platform clears them, which makes
        // autoLogin fall back to FastReg.
        if (userInfo.getPlat() == 1) {
            InstallReferrerHandler.getInstance().putString("login.lastUsername", userInfo.getUsername());
            InstallReferrerHandler.getInstance()
                    .putString("login.lastPassword", userInfo.getPassword());
        } else {
            InstallReferrerHandler.getInstance().putString("login.lastUsername", null);
            InstallReferrerHandler.getInstance().putString("login.lastPassword", null);
        }

        saveUserInfo(userInfo);

        for (LoginListener listener : listeners) {
            listener.onSuccess(userInfo);
        }

        // Runs after saveUserInfo, so the isSameAccount check in its callback compares against
        // this user.
        fetchPlayerInfo();
        bindRoleChannel();
    }

    /**
     * Maps an HttpError to an ErrorInfo, and a throwable takes priority over a status code. An
     * IOException gives CODE_NETWORK with "Network error."; any other throwable gives CODE_OTHER
     * with the error's message. With no throwable, status 510 gives CODE_STOP_SUPPORTED and any
     * other status gives CODE_SERVER, both with a message such as "Server error code: 510". With
     * neither, the result is CODE_OTHER and the message. An empty or null message becomes "Unknown
     * error."
     */
    public static ErrorInfo toErrorInfo(HttpError error) {
        ErrorInfo result = new ErrorInfo();
        String msg;
        if (error.throwable != null) {
            if (error.throwable instanceof IOException) {
                result.setCode(ErrorInfo.CODE_NETWORK);
                msg = "Network error.";
            } else {
                result.setCode(ErrorInfo.CODE_OTHER);
                msg = error.message;
            }
        } else if (error.statusCode != null) {
            result.setCode(error.statusCode == 510 ? ErrorInfo.CODE_STOP_SUPPORTED : ErrorInfo.CODE_SERVER);
            msg = "Server error code: " + error.statusCode;
        } else {
            result.setCode(ErrorInfo.CODE_OTHER);
            msg = error.message;
        }
        result.setMsg(msg);
        if (TextUtils.isEmpty(result.getMsg())) {
            result.setMsg("Unknown error.");
        }
        result.setThrowable(error.throwable);
        result.setRaw(error.raw);
        return result;
    }

    /**
     * Tells listeners about a failure while a login is pending, but leaves loginPending set. The
     * callers in this package follow it with cancelLogin, so listeners see onError and then
     * onCancel.
     */
    public void onLoginError(ErrorInfo errorInfo) {
        if (!loginPending) {
            return;
        }

        // A stop-supported error shows RemovedInfoDialog on the resumed activity, or on the next
        // activity to resume when none is resumed now.
        if (errorInfo.getCode() == ErrorInfo.CODE_STOP_SUPPORTED) {
            TrackedActivity current = ActivityTracker.getInstance().getResumedActivity();
            if (current == null) {
                ActivityTracker.getInstance()
                        .addStateListener(
                                ActivityState.RESUMED,
                                new ActivityStateListener() {
                                    @Override
                                    public void onActivityResumed(TrackedActivity thisActivity) {
                                        new RemovedInfoDialog(thisActivity.getActivity()).show();
                                    }
                                },
                                true);
            } else {
                new RemovedInfoDialog(current.getActivity()).show();
            }
        }

        for (LoginListener listener : listeners) {
            listener.onError(errorInfo);
        }
    }

    /**
     * Builds a UserInfo from the body fields. Password and picture are not read here, so callers
     * set them when needed. noAds is true only when is_ad gives 1.
     */
    public static UserInfo parseUserInfo(HttpResponse response) {
        UserInfo userInfo = new UserInfo();
        userInfo.setUsername(response.body.get("username").asString());
        userInfo.setPid(response.body.get("pid").asString());
        userInfo.setUid(response.body.get("uid").asString());
        userInfo.setNickname(response.body.get("nickname").asString());
        userInfo.setPlat(response.body.get("plat").asInt());
        userInfo.setEmail(response.body.get("email").asString());
        userInfo.setToken(response.body.get("token").asString());
        userInfo.setNoAds(response.body.get("is_ad").optInt(0) == 1);
        userInfo.setSex(response.body.get("sex").asInt());
        userInfo.setBirthday(response.body.get("birthday").asString());
        userInfo.setPhone(response.body.get("phone").asString());
        return userInfo;
    }

    // region About Login State
    public void setLoginState(int state) {
        loginState = state;
    }

    /**
     * Ends a pending login without a user and sends onCancel; a second call, or a call after a
     * success, does nothing.
     */
    public void cancelLogin() {
        if (!loginPending) {
            return;
        }
        loginPending = false;
        for (LoginListener listener : listeners) {
            listener.onCancel();
        }
    }

    public boolean isLoginPending() {
        return loginPending;
    }

    /**
     * Guards logout and canStartLogin; it throws IllegalStateException until init has run.
     */
    private void ensureInitialized() {
        if (!initialized) {
            throw new IllegalStateException("Zenletia sdk not initial.");
        }
    }

    // endregion

    // region About Session

    public boolean hasValidSession() {
        // A session exists when a user is stored and its platform either has no registered plugin
        // or reports isLoggedIn. For example, a user whose plat matches no plugin counts as signed
        // in, while a plugin reporting logged out ends the session even though userInfo is kept.
        if (userInfo != null) {
            LoginPlatform plugin = getPlugin(userInfo.getPlat());
            return plugin == null || plugin.isLoggedIn();
        }
        return false;
    }

    /**
     * Throws if init has not run, refuses while another login is pending, and logs out any current
     * session so the new login starts from none.
     */
    private boolean canStartLogin() {
        ensureInitialized();
        if (isLoginPending()) {
            return false;
        }
        if (hasValidSession()) {
            logout();
        }
        return true;
    }

    /**
     * Always clears the channel credentials and the retry count; the user, the saved copy, the
     * plugin and onLogout are touched only when a session exists.
     */
    public void logout() {
        ensureInitialized();

        channelUid = null;
        channelToken = null;
        bindRetryCount = 0;

        if (hasValidSession()) {
            // The plugin is looked up before userInfo is set to null, because getPlugin needs the
            // user's platform.
            LoginPlatform plugin = getPlugin(userInfo.getPlat());
            setLoginState(1);
            userInfo = null;
            // Clears the saved copy as well, so init will not restore this user.
            InstallReferrerHandler.getInstance().putObject("login.userInfo", null);
            if (plugin != null) {
                plugin.logout();
            }
            for (LoginListener listener : listeners) {
                listener.onLogout();
            }
        }
    }

    /**
     * Starts a login: after canStartLogin it marks the login pending and shows a loading dialog on
     * the resumed activity, if there is one. With no resumed activity the dialog is null, which
     * later skips the dismiss, the error toast and the welcome tip.
     */
    @Override
    public void release() {
        if (canStartLogin()) {
            loginPending = true;
            setLoginState(1);
            TrackedActivity current = ActivityTracker.getInstance().getResumedActivity();
            LoadingDialog loadingDialog = null;
            if (current != null) {
                loadingDialog = new LoadingDialog(current.getActivity());
                loadingDialog.show();
            }
            autoLogin(loadingDialog);
        }
    }

    // endregion

    // region About User Info

    public UserInfo getUserInfo() {
        return userInfo;
    }

    // endregion

    // region About Login Flow and Plugin

    public LoginPlatform getPlugin(int plat) {
        // Returns null when no platform is registered for plat.
        return plugins.get(plat);
    }

    /**
     * True only with a valid session whose pid (compared null-safely by TextUtils.equals) and
     * platform both match.
     */
    public boolean isSameAccount(String pid, int plat) {
        return hasValidSession()
                && TextUtils.equals(userInfo.getPid(), pid)
                && userInfo.getPlat() == plat;
    }

    /**
     * Saves info under login.userInfo, keeps info.clone() in memory, and passes the argument
     * itself to listeners.
     */
    public void saveUserInfo(UserInfo info) {
        InstallReferrerHandler.getInstance().putObject("login.userInfo", info);
        userInfo = info.clone();
        for (LoginListener listener : listeners) {
            listener.onUserUpdate(info);
        }
    }

    /**
     * Keyed by platType, so a second plugin with the same platType replaces the first.
     */
    private void registerPlugin(LoginPlatform plugin) {
        plugins.put(plugin.platType, plugin);
    }

    // endregion

    // region About Channel
    private void bindRoleChannel() {
        // Sends RoleLogin to link the channel credentials to the current user, and is skipped
        // while either credential is empty. userInfo must be set, as it is right after
        // saveUserInfo.
        if (TextUtils.isEmpty(channelUid) || TextUtils.isEmpty(channelToken)) {
            return;
        }

        // Counted before sending, so at most three requests go out: counts 1, 2 and 3 are sent,
        // and the error after the third finds 3 < 3 false. Only logout resets the count.
        bindRetryCount++;
        HttpClient.getInstance()
                .newRequest()
                .url(SdkConstants.TIT_API_URL)
                .get()
                .param("func", "RoleLogin")
                .param("pid", userInfo.getPid())
                .param("plat_type", userInfo.getPlat())
                .param("channel_uid", channelUid)
                .param("channel_token", channelToken)
                .callback(
                        new HttpCallback() {
                            @Override
                            public void onSuccess(HttpRequest ticket, HttpResponse response) {
                                logger.debug("bindChannelInfo.success");
                            }

                            @Override
                            public void onError(HttpRequest ticket, HttpError error) {
                                logger.error("bindChannelInfo.error: " + error.message, error.throwable);
                                // Retries only while a session still exists, so a logout between
                                // tries stops the chain.
                                if (bindRetryCount < 3 && hasValidSession()) {
                                    bindRoleChannel();
                                }
                            }
                        })
                .enqueue();
    }

    // endregion

    // region About Auto Login
    private void autoLogin(final LoadingDialog loadingDialog) {
        // Uses the credentials remembered by onLoginSuccess when both are present; otherwise it
        // registers a new account with FastReg and logs in with the username and password it
        // returns.
        String username = InstallReferrerHandler.getInstance().getString("login.lastUsername");
        String password = InstallReferrerHandler.getInstance().getString("login.lastPassword");

        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
            passwordLogin(loadingDialog, username, password);
        } else {
            HttpClient.getInstance()
                    .newRequest()
                    .url(SdkConstants.TIT_API_URL)
                    .post()
                    .param("func", "FastReg")
                    .param("plat_type", 1L)
                    .callback(
                            new HttpCallback() {
                                @Override
                                public void onSuccess(HttpRequest ticket, HttpResponse response) {
                                    String username = response.body.get("username").asString();
                                    String password = response.body.get("password").asString();
                                    passwordLogin(loadingDialog, username, password);
                                }

                                @Override
                                public void onError(HttpRequest ticket, HttpError error) {
                                    LoginManager client =
                                            (LoginManager) LoginClient.getInstance();

                                    // On failure the dialog is dismissed, listeners get onError,
                                    // and then cancelLogin clears loginPending and sends onCancel;
                                    // unlike a failed password login, no toast is shown.
                                    ErrorInfo errorInfo = toErrorInfo(error);
                                    if (loadingDialog != null) {
                                        loadingDialog.dismiss();
                                    }
                                    client.onLoginError(errorInfo);
                                    client.cancelLogin();
                                }
                            })
                    .enqueue();
        }
    }

    /**
     * Logs in on platform 1. The password is handed to the callback because parseUserInfo does not
     * read one, and onLoginSuccess stores it for the next autoLogin.
     */
    private void passwordLogin(LoadingDialog loadingDialog, String username, String password) {
        HttpClient.getInstance()
                .newRequest()
                .url(SdkConstants.TIT_API_URL)
                .post()
                .param("func", "Login")
                .param("plat_type", 1L)
                .param("username", username)
                .param("password", password)
                .callback(new PasswordLoginCallback(this, loadingDialog, password))
                .enqueue();
    }

    /**
     * Exchanges a platform token and id for a user on any plat and gives the result only to the
     * listener passed in. It neither checks nor clears loginPending, saves the user, or notifies
     * the registered listeners. The caller's plat, email, picture and nickname replace the ones
     * parsed from the response.
     */
    public static void fastLogin(final int plat, final String nickname, String token, String uid, final String email, final String picture, LoginListener listener) {
        HttpClient.getInstance()
                .newRequest()
                .url(SdkConstants.TIT_API_URL)
                .post()
                .param("plat_type", plat)
                .param("func", "FastLogin")
                .param("g_token", token)
                .param("g_id", uid)
                .callback(
                        new HttpCallback() {
                            @Override
                            public void onSuccess(HttpRequest ticket, HttpResponse response) {
                                UserInfo userInfo = parseUserInfo(response);
                                userInfo.setPlat(plat);
                                userInfo.setEmail(email);
                                userInfo.setPicture(picture);
                                userInfo.setNickname(nickname);
                                listener.onSuccess(userInfo);
                            }

                            @Override
                            public void onError(HttpRequest ticket, HttpError error) {
                                RequestInfo item =
                                        RequestInfoStore.find(ticket);
                                // Without a stored request only the report is skipped; the
                                // listener still hears of the failure.
                                if (item != null) {
                                    EventReporter.getInstance()
                                            .report(
                                                    502,
                                                    500,
                                                    item,
                                                    error);
                                }

                                listener.onError(toErrorInfo(error));
                            }
                        })
                .enqueue();
    }

    /**
     * Stop-supported errors get no toast, since onLoginError shows RemovedInfoDialog for them.
     */
    public static void showErrorToast(Context context, ErrorInfo errorInfo) {
        if (errorInfo.getCode() == ErrorInfo.CODE_STOP_SUPPORTED) {
            return;
        }

        Toast.makeText(context, errorInfo.getMsg(), Toast.LENGTH_SHORT).show();
    }
    // endregion
}
