package com.zenletia.sdk.login;

import com.zenletia.sdk.login.bean.ErrorInfo;
import com.zenletia.sdk.login.bean.UserInfo;

/**
 * Event-based abstract implementation of LoginListener, intended to simplify the implementation of handling
 */
public abstract class LoginAdapter implements LoginListener {

    /**
     * Authorization logon successful
     *
     * @param userInfo User information
     */
    @Override
    public void onSuccess(UserInfo userInfo) {
    }

    /**
     * The user cancels the authorization login operation or the authorization interface is closed
     */
    @Override
    public void onCancel() {
    }

    /**
     * Authorization login call error
     *
     * @param info Error information
     */
    @Override
    public void onError(ErrorInfo info) {
    }

    /**
     * User logs out
     */
    @Override
    public void onLogout() {
    }

    /**
     * The user information has been updated.
     *
     * @param userInfo User information
     */
    @Override
    public void onUserUpdate(UserInfo userInfo) {
    }
}
