/*
 * Turns a string into the uppercase hex form of its AES-encrypted UTF-8 bytes, and turns such hex
 * back into the string. Both directions build the key the same way in createAesKey: the password
 * is padded with '0' or cut to 16 characters, and its bytes become the key. encrypt runs encode,
 * encryptBytes, then hex; decrypt runs hex parse, decryptBytes, then decode. Exceptions are
 * printed rather than thrown, and a failed decryption makes decrypt return null.
 */
package com.alvonor.alvonor.utils;

import android.os.Build;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encryption or decryption using the "AES" cipher, with the result hex encoded.
 * Key is a character string, up to 16 characters, if it is more than 16 characters, take the top 16 characters. If it is less than 16 characters, complement ' 0 '.
 */
public final class AesCipher {
    /**
     * Example: "abc" becomes "abc0000000000000", and a 20-character password keeps its first 16.
     * Sixteen characters give a 16-byte key only when each one encodes to a single UTF-8 byte.
     */
    private static SecretKeySpec createAesKey(String password) {
        StringBuilder sb = new StringBuilder();
        sb.append(password);
        //Fill to 16 character
        while (sb.length() < 16) {
            sb.append("0");
        }
        //Take the top 16 characters
        if (sb.length() > 16) {
            sb.setLength(16);
        }

        try {
            byte[] data = null;
            // Below KitKat the platform default charset is used instead of naming UTF-8.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                data = sb.toString().getBytes(StandardCharsets.UTF_8);
            } else {
                data = sb.toString().getBytes();
            }
            return new SecretKeySpec(data, "AES");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns null when key creation, cipher setup or encryption throws, because the exception is
     * only printed.
     */
    private static byte[] encryptBytes(byte[] data, String password) {
        byte encryptedbytes[] = null;
        SecretKeySpec key;

        try {
            key = createAesKey(password);
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            encryptedbytes = cipher.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return encryptedbytes;
    }

    /**
     * Hex output uses two characters per byte, so 16 cipher bytes give a 32-character result.
     */
    public static String encrypt(String encryptString, String password) {
        byte[] encryptbytes = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                encryptbytes = encryptString.getBytes(StandardCharsets.UTF_8);
            } else {
                encryptbytes = encryptString.getBytes();
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

        encryptbytes = encryptBytes(encryptbytes, password);

        StringBuffer closeSb;
        // The capacity is two hex digits for each encrypted byte.
        closeSb = new StringBuffer(encryptbytes.length * 2);
        for (int i = 0; i < encryptbytes.length; i++) {
            // The mask turns a signed byte into 0..255, so -1 becomes 255 and is written "ff"
            // rather than a negative number.
            int digital = encryptbytes[i] & 0xFF;
            String str = Integer.toHexString(digital);
            // Pads a single digit so every byte takes two characters, for example 10 gives "a",
            // which is written "0a"; decrypt depends on this fixed width.
            if (1 == str.length()) {
                closeSb.append("0");
            }
            closeSb.append(str);
        }


        return closeSb.toString().toUpperCase();
    }

    /**
     * Mirrors encryptBytes and returns null on any failure, such as a wrong key or corrupt input.
     */
    private static byte[] decryptBytes(byte[] encrypted, String password) {
        byte decryptedbytes[] = null;
        SecretKeySpec key;

        try {
            key = createAesKey(password);
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, key);
            decryptedbytes = cipher.doFinal(encrypted);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return decryptedbytes;
    }

    public static String decrypt(String decryptString, String password) {
        byte bytes[] = null;
        try {
            // Lowercasing lets both "AB" and "ab" parse. An odd length drops the last character
            // because length / 2 rounds down, so "ABC" yields one byte from "ab". Null or shorter
            // input is passed on as an empty array.
            if (decryptString != null && decryptString.length() >= 2) {
                String str = decryptString.toLowerCase();
                byte bs[] = new byte[str.length() / 2];
                for (int i = 0; i < bs.length; i++) {
                    bs[i] = (byte) (Integer.parseInt(str.substring(i * 2, i * 2 + 2), 16) & 0xFF);
                }
                bytes = bs;
            } else {
                bytes = new byte[0];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        bytes = decryptBytes(bytes, password);

        // Null here means decryption failed, and callers receive null instead of an exception.
        if (bytes == null) {
            return null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return new String(bytes, StandardCharsets.UTF_8);
        } else {
            return new String(bytes);
        }
    }
}
