/*
 * Plugs the login module into the BaseSdkLib framework under the name "login", declares a
 * dependency on "base", and in initModule initialises the shared LoginManager with the context.
 */
package com.zenletia.internal.sdk.login;

import android.content.Context;

import com.zenletia.internal.sdk.base.BaseSdkLib;
import com.zenletia.internal.sdk.base.InstallReferrerHandler;
import com.zenletia.sdk.login.LoginClient;

/**
 * Login 模块的 {@link BaseSdkLib} 实现。
 */
public class LoginSdkLib extends BaseSdkLib {
    public LoginSdkLib() {
        super("1.2.2.beta6");
        addDependency("base");
    }

    @Override
    public String getName() {
        return "login";
    }

    @Override
    public void registerUserProperties(Context context) {
        InstallReferrerHandler.getInstance().registerProperty("user.pid", new InstallReferrerHandler.PropertyProvider() {
        });
        InstallReferrerHandler.getInstance().registerProperty("user.type", new InstallReferrerHandler.PropertyProvider() {
        });
        InstallReferrerHandler.getInstance().registerProperty("user.noAds", new InstallReferrerHandler.PropertyProvider() {
        });
    }

    /**
     * Assumes LoginClient.getInstance() is a LoginManager; the cast throws ClassCastException
     * otherwise.
     */
    @Override
    public void initModule(Context context) {
        ((LoginManager) LoginClient.getInstance()).init(context);
    }
}
