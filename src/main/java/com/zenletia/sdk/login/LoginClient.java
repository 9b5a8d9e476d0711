package com.zenletia.sdk.login;

import com.zenletia.internal.sdk.login.LoginManager;

/**
 * Authorization and login client
 */
public abstract class LoginClient {

    /**
     * Holds the single shared client; release is declared for freeing its resources.
     */
    public static volatile LoginClient instance;

    /**
     * Get an instance of the authorization and login client
     *
     * @return An instance of the authorization login client
     */
    public static LoginClient getInstance() {
        if (instance == null) {
            synchronized (LoginClient.class) {
                if (instance == null) {
                    instance = new LoginManager();
                }
            }
        }
        return instance;
    }

    /**
     * Release authorization login client
     */
    public abstract void release();

}
