// Stand-in (stubs/): the front of an outside sign-in service, which cannot be had here. It keeps
// the service's session the way such a client does, as the signed-in account stored on the device.
package com.zenletia.core.login;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class LoginPlatform {

    public int platType;
    public SharedPreferences store;

    protected LoginPlatform(int platType) {
        this.platType = platType;
    }

    public void init(Context context) {
        if (store == null) {
            store = context.getSharedPreferences("zenletia_plat_" + platType, Context.MODE_PRIVATE);
        }
    }

    public boolean isLoggedIn() {
        return store != null && store.getString(accountKey(), null) != null;
    }

    public void logout() {
        store.edit().remove(accountKey()).apply();
    }

    public String accountKey() {
        return "plat" + platType + ".account";
    }
}
