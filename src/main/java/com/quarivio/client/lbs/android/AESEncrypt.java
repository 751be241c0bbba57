/*
 * Encrypts a byte array with AES under a key built from a string's bytes, and turns any byte array
 * into lowercase hex. The two static helpers are independent, so ciphertext from encrypt can be
 * passed to byte2HexString to get printable text.
 */
package com.quarivio.client.lbs.android;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

class AESEncrypt {
    static byte[] encrypt(byte[] byteContent, String password) {
        byte[] result = null;

        try {
            SecretKeySpec sksSpec = new SecretKeySpec(password.getBytes(), "AES");
            // ECB with no padding means the input length must be a multiple of 16 bytes, or
            // doFinal throws IllegalBlockSizeException. The password's bytes must number 16, 24 or
            // 32, or init throws InvalidKeyException.
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, sksSpec);
            result = cipher.doFinal(byteContent);
        } catch (NoSuchAlgorithmException e) {
// discard
        } catch (NoSuchPaddingException e) {
// discard
        } catch (InvalidKeyException e) {
// discard
        } catch (IllegalBlockSizeException e) {
// discard
        } catch (BadPaddingException e) {
// discard
        }

        // Stays null when any of the caught exceptions occurred, so callers must check for null
        // before using the result.
        return result;
    }

/**
 * Encodes each byte as two lowercase hex digits.
 */
    static String byte2HexString(byte[] enbyte) {
        int enbyteLength = enbyte.length;
        StringBuffer encryptDatabuffer = new StringBuffer();
        for (int i = 0; i < enbyteLength; i++) {
            // Masking with 0xff stops sign extension: byte -1 becomes 255 and gives "ff", not
            // "ffffffff".
            String temp = Integer.toHexString(enbyte[i] & 0xff);
            // Single-digit values get a leading zero, so 10 gives "a" and is written as "0a",
            // keeping every byte at two characters.
            if (temp.length() < 2) {
                encryptDatabuffer.append("0");
            }

            encryptDatabuffer.append(temp);
        }

        return encryptDatabuffer.toString();
    }
}
