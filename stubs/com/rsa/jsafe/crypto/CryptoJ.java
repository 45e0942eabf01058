// Stand-in for RSA BSAFE Crypto-J (proprietary): not FIPS 140 compliant; never used while the licence service refuses.
package com.rsa.jsafe.crypto;

public class CryptoJ {
    public static boolean isFIPS140Compliant() {
        return false;
    }

    public static boolean selfTestPassed() {
        return false;
    }

    public static void setMode(int mode) {
    }
}
