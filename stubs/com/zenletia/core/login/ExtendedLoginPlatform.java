// Stand-in (stubs/): an outside sign-in service (plat 4); its session is kept by LoginPlatform.
package com.zenletia.core.login;

public class ExtendedLoginPlatform extends LoginPlatform {

    public ExtendedLoginPlatform() {
        super(4);
    }
}
