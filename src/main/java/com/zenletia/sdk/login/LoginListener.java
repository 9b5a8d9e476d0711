package com.zenletia.sdk.login;

import com.zenletia.sdk.login.bean.ErrorInfo;
import com.zenletia.sdk.login.bean.UserInfo;

/**
 * Authorization and login operation callback
 */
public interface LoginListener {

    /**
     * Authorization and login success
     *
     * @param userInfo User information
     */
    void onSuccess(UserInfo userInfo);

    /**
     * User cancellation
     */
    void onCancel();

    /**
     * Error in the process of authorization and login
     *
     * @param error Error information
     */
    void onError(ErrorInfo error);

    /**
     * User has logged out
     */
    void onLogout();

    /**
     * User information has been updated
     *
     * @param userInfo User information
     */
    void onUserUpdate(UserInfo userInfo);

}
