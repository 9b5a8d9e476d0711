/*
 * Handles the reply to the Login request sent by LoginManager.passwordLogin. On success it
 * dismisses the loading dialog, turns the body into a UserInfo carrying the password that was
 * sent, and hands it to onLoginSuccess. When a dialog was shown, it also queues a welcome tip for
 * the next resumed activity. On failure it dismisses the dialog, shows a toast, and ends the
 * attempt with onLoginError followed by cancelLogin.
 */
package com.zenletia.internal.sdk.login;

import android.content.Context;

import com.zenletia.lifecycle.ActivityState;
import com.zenletia.lifecycle.ActivityTracker;
import com.zenletia.sdk.base.http.HttpCallback;
import com.zenletia.sdk.base.http.HttpError;
import com.zenletia.sdk.base.http.HttpRequest;
import com.zenletia.sdk.base.http.HttpResponse;
import com.zenletia.sdk.base.dialog.LoadingDialog;
import com.zenletia.sdk.login.LoginClient;
import com.zenletia.sdk.login.bean.ErrorInfo;
import com.zenletia.sdk.login.bean.UserInfo;

/**
 * 密码登录回调，包含欢迎提示逻辑
 */
public class PasswordLoginCallback implements HttpCallback {
    public final LoginManager loginManager;
    public final LoadingDialog loadingDialog;
    /**
     * Kept because parseUserInfo reads no password; onLoginSuccess stores it for platform 1
     * logins.
     */
    public final String password;

    public PasswordLoginCallback(LoginManager loginManager, LoadingDialog loadingDialog, String password) {
        this.loginManager = loginManager;
        this.loadingDialog = loadingDialog;
        this.password = password;
    }

    @Override
    public void onSuccess(HttpRequest ticket, HttpResponse response) {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        LoginManager client = (LoginManager) LoginClient.getInstance();
        UserInfo userInfo = LoginManager.parseUserInfo(response);
        userInfo.setPassword(password);
        client.onLoginSuccess(userInfo);

        // 欢迎提示
        if (loadingDialog != null) {
            // Happens only when a dialog was shown, that is, when an activity was resumed as the
            // login began; WelcomeTipListener reads the saved user through loginManager.
            ActivityTracker.getInstance()
                    .addStateListener(
                            ActivityState.RESUMED,
                            new WelcomeTipListener(this),
                            true);
        }
    }

    @Override
    public void onError(HttpRequest ticket, HttpError error) {
        LoginManager client = (LoginManager) LoginClient.getInstance();

        ErrorInfo errorInfo = LoginManager.toErrorInfo(error);
        if (loadingDialog != null) {
            // Read before dismiss and then used for the toast.
            Context context = loadingDialog.getContext();
            loadingDialog.dismiss();
            LoginManager.showErrorToast(context, errorInfo);
        }
        // Listeners get onError first; cancelLogin then clears loginPending and sends onCancel.
        client.onLoginError(errorInfo);
        client.cancelLogin();
    }
}
