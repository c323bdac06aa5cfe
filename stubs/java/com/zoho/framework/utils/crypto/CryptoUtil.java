// Stand-in for the host framework's CryptoUtil: hands on to the EnDecrypt instance set.
package com.zoho.framework.utils.crypto;

public class CryptoUtil {
    private static EnDecrypt enDecrypt;

    public static void setEnDecryptInstance(EnDecrypt instance) {
        enDecrypt = instance;
    }

    public static String encrypt(String plainText) {
        return enDecrypt.encrypt(plainText);
    }

    public static String decrypt(String cipherText) {
        return enDecrypt.decrypt(cipherText);
    }
}
