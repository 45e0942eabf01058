// Stand-in for the RSA BSAFE Crypto-J JCE provider (proprietary): an empty provider; never installed while the licence service refuses.
package com.rsa.jsafe.provider;

import java.security.Provider;

public class JsafeJCE extends Provider {
    public JsafeJCE() {
        super("JsafeJCE", "1.0", "Stand-in for RSA BSAFE Crypto-J (no algorithms)");
    }
}
