// Stand-in for the build's test-environment settings: the public key (EC P-256, X.509 DER in hex)
// that config packages of the test environment are signed for. Its private key is in the tests only.
package com.heytap.env;

public final class TestEnv {
    private TestEnv() {
    }

    public static String cloudConfigSignatureKey() {
        return "3059301306072a8648ce3d020106082a8648ce3d03010703420004978a0801280621d90a7d2fe6e7e58c0a20559e92bfd93b66abbd04a7d4067f8604f285851dedfd95d7f34e6810bc189f6cd66281296b0d1bb2379442e11c1e29";
    }
}
