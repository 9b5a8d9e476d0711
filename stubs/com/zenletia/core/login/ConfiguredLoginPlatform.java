// Stand-in (stubs/): an outside sign-in service (plat 3) that keeps its session in the settings
// store it is given rather than in its own.
package com.zenletia.core.login;

import android.content.SharedPreferences;

public class ConfiguredLoginPlatform extends LoginPlatform {

    public ConfiguredLoginPlatform(SharedPreferences settings) {
        super(3);
        store = settings;
    }
}
