// Stand-in for the host framework's EnDecrypt: a text cipher.
package com.zoho.framework.utils.crypto;

public interface EnDecrypt {
    String encrypt(String plainText);

    String decrypt(String cipherText);
}
