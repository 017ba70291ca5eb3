/*
 * Decrypts hex text with AES: decrypt hex-decodes its second argument through hexToBytes and
 * passes it, together with the bytes of its first argument, to decryptBytes. The first argument's
 * bytes serve as the key, and the plaintext bytes are turned back into a String using the platform
 * default charset.
 */
package com.lordavia.videomp3converter.util;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {

    /**
     * The raw bytes are used directly as the AES key, so they must be 16, 24 or 32 bytes long or
     * init throws InvalidKeyException. The plain "AES" transformation leaves the mode and padding
     * to the provider default.
     */
    private static byte[] decryptBytes(byte[] raw, byte[] encrypted) throws NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        //最终数据
        return cipher.doFinal(encrypted);
    }

    /**
     * 进行AES解密
     */
    public static String decrypt(String cleartext, String seedHex) throws InvalidKeyException,
            NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
         byte[] result = decryptBytes(cleartext.getBytes(), hexToBytes(seedHex));
        return result == null ? null : new String(result);
    }


    /**
     * 十六进制字符串转二进制方法
     */
    private static byte[] hexToBytes(String str) {
        //每两个字符转为一个字节
        int len = str.length() / 2;
        byte[] key = new byte[len];
        for (int i = 0; i < len; i++) {
            // Each pair of hex digits is parsed in base 16 and narrowed to a byte, e.g. "0aff"
            // gives {10, -1}. An odd trailing digit is ignored, and a non-hex pair throws
            // NumberFormatException.
            key[i] = Integer.valueOf(str.substring(2 * i, 2 * i + 2), 16).byteValue();
        }
        return key;
    }

}
