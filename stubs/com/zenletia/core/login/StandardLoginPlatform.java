// Stand-in (stubs/): an outside sign-in service (plat 2); its session is kept by LoginPlatform.
package com.zenletia.core.login;

public class StandardLoginPlatform extends LoginPlatform {

    public StandardLoginPlatform() {
        super(2);
    }
}
