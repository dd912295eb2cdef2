/*
 * Encrypts a string with AES in CBC mode, using a key and IV decoded from fixed strings, then
 * wraps the result in two text encodings.
 */
package org.lanvolia.payments_lanvolia;

import android.util.Base64;

import encoding.TextCodec;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PaymentEncryptor {
    public static byte[] getIv() throws GeneralSecurityException, UnsupportedEncodingException {
        byte[] s = TextCodec.getInstance().decode("EBESExQVFhcYGRobHB0eHw==");
        byte[] newByte = new String(s,"UTF-8").getBytes("UTF-8");
        // Here and in getKey, the UTF-8 round trip replaces any invalid byte sequences. copyOf
        // then truncates to 16 bytes or pads with zeros, so the result always fits AES-128 and the
        // 16-byte IV.
        newByte = Arrays.copyOf(newByte,16);
        return newByte;
    }

    public static byte[] getKey() throws GeneralSecurityException, UnsupportedEncodingException {
        byte[] s = TextCodec.getInstance().decode("MTIzNDU2NzgxMjM0NTY3OA==");
        byte[] newByte = new String(s,"UTF-8").getBytes("UTF-8");
        newByte = Arrays.copyOf(newByte,16);
        return newByte;
    }
    public String encrypt(String plaintext) {
        try {
            // Initialize the cipher
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            SecretKeySpec keySpec = new SecretKeySpec(getKey(), "AES");
            IvParameterSpec ivParameterSpec = new IvParameterSpec(getIv());
            // Key and IV are rebuilt on every call. A null plaintext or any cipher failure ends in
            // the catch, which returns null.
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivParameterSpec);

            // Encrypt the plaintext
            byte[] encryptedBytes = TextCodec.getInstance().encode(cipher.doFinal(plaintext.getBytes("UTF-8"))).getBytes("UTF-8");

            // Convert the encrypted bytes to Base64 encoded string
            String base64Encoded = Base64.encodeToString(encryptedBytes, Base64.DEFAULT);

            return base64Encoded;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

}
