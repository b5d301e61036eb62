package com.heytap.env;

// The test environment: the public half (hex X.509) of the EC key that signs its config files.
public final class TestEnv {
    private TestEnv() {
    }

    /**
     * Hex text, not key bytes: hex-decode it before building an X.509 key spec.
     */
    public static String cloudConfigSignatureKey() {
        return "3059301306072a8648ce3d020106082a8648ce3d030107034200041bc31aeba30b07d196caa786d0e4fcc62d8e585738fb4a37856a7aeca4ecad004f064539f92c6b68cbca726a47e253517a5d6863b38b593ed9b5fbabf52772f1";
    }
}
