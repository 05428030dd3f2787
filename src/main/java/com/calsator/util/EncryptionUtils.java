/*
 * Provides two separate AES encrypt/decrypt pairs, random key and string generation, and storage
 * of the customer AES key through KeyStoreUtils. Text made by encrypt must go back through
 * decrypt, and text made by encrypt2 through decrypt2, because the pairs derive key bytes and
 * handle padding differently. The crypto and keystore methods catch and log their exceptions. The
 * string methods then return null, or an empty string for loadKey, so callers must check the
 * result.
 */
package com.calsator.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base32;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EncryptionUtils {
    public static final int NO_OF_BYTES_FOR_SECRET = 10;
    private static final Logger LOGGER = LogManager.getLogger(EncryptionUtils.class.getName());
    private static final String ENCRYPTION_ALGORITHM = "AES";

    /**
     * Ten random bytes are 80 bits, and Base32 packs 5 bits per character, so the result is always
     * 16 characters with no padding.
     */
    public static String generateKey() {
        byte[] buffer = new byte[NO_OF_BYTES_FOR_SECRET];
        new SecureRandom().nextBytes(buffer);
        return new String(new Base32().encode(buffer));
    }

    /**
     * Uses the key's platform-default bytes, cut to 16 if longer. A shorter key is kept as is, so
     * a key under 16 bytes makes init fail and the method return null. With no mode given, "AES"
     * means the provider's default, which is ECB with PKCS5 padding in the standard JDK provider.
     */
    public static String encrypt(String data, String encryptionKey) {
        try {

            byte[] decodedKey = encryptionKey.getBytes();
            byte[] truncatedKey = decodedKey.length > 16 ? Arrays.copyOf(decodedKey, 16) : decodedKey;
            Key key = new SecretKeySpec(
                    truncatedKey, ENCRYPTION_ALGORITHM);
            Cipher cipher = Cipher.getInstance(ENCRYPTION_ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] encVal = cipher.doFinal(data.getBytes());
            return Base64.encodeBase64String(encVal);

        } catch (Exception ex) {
            LOGGER.debug("Exception occurred while encrypting the data. ", ex);
            LOGGER.error(ex.getMessage(), ex);
        }
        return null;
    }

    public static String decrypt(String data, String encryptionKey) {
        try {

            LOGGER.trace("\nVerification Key " + data);
            byte[] decodedDataString = Base64.decodeBase64(data);
            byte[] decodedKey = encryptionKey.getBytes();
            byte[] truncatedKey = decodedKey.length > 16 ? Arrays.copyOf(decodedKey, 16) : decodedKey;
            Key key = new SecretKeySpec(
                    truncatedKey, ENCRYPTION_ALGORITHM);
            Cipher cipher = Cipher.getInstance(ENCRYPTION_ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, key);
            byte[] decVal = cipher.doFinal(decodedDataString);
            return new String(decVal);
        } catch (Exception ex) {
            LOGGER.debug("Exception occurred while decrypting the data. ", ex);
            LOGGER.error(ex.getMessage(), ex);

        }
        return null;
    }


    public static String encrypt2(String data, String encryptionKey) {
        try {
            byte[] key = encryptionKey.getBytes(StandardCharsets.UTF_8);
            // Arrays.copyOf always yields exactly 16 bytes, zero-filling a short key and cutting a
            // long one, so any key string works. For example, "abc" becomes a, b, c followed by 13
            // zero bytes. UTF-8 is fixed, so results do not depend on the platform charset.
            key = Arrays.copyOf(key, 16);
            Key secretKey = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5PADDING");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            return Base64.encodeBase64String(cipher.doFinal(data.getBytes(StandardCharsets.UTF_8))).trim();
        } catch (Exception ex) {
            LOGGER.debug("Exception occurred while encrypting the data. ", ex);
            LOGGER.error(ex.getMessage(), ex);

        }
        return null;
    }

    public static String decrypt2(String data, String encryptionKey) {
        try {

            LOGGER.trace("Verification key: " + data);
            byte[] key = encryptionKey.getBytes(StandardCharsets.UTF_8);
            key = Arrays.copyOf(key, 16);
            Key secretKey = new SecretKeySpec(key, "AES");
            // NoPadding leaves encrypt2's PKCS5 padding bytes in the plaintext. Those bytes have
            // values 1 to 16, all at or below a space, so the trim() below strips them. Ciphertext
            // whose length is not a multiple of 16 makes doFinal fail and the method return null.
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            return new String(cipher.doFinal(Base64.decodeBase64(data)), StandardCharsets.UTF_8).trim();
        } catch (Exception ex) {
            LOGGER.debug("Exception occurred while decrypting the data. ");
        }
        return null;
    }

    public static String generateRandomAlphaNumericKey() {
        // Passing 0 for both bounds lets the library pick the range, filtered to letters and
        // digits, with the SecureRandom supplying the randomness.
        return RandomStringUtils.random(32, 0, 0, true, true, null, new SecureRandom());
    }

    /**
     * Expects the key as Base64 text and stores its decoded bytes as an AES entry. loadKey returns
     * the same Base64 form, so the two round-trip. Errors inside are logged and not rethrown.
     */
    public static void saveKey(String key) throws IOException {
        try {
            byte[] decodedKey = new Base64().decode(key.getBytes());
            SecretKey originalKey = new SecretKeySpec(decodedKey, 0, decodedKey.length, "AES");
            KeyStoreUtils.storeSecretKey(originalKey, Constants.KEY_STORE.CUSTOMER_AES_ENTRY_KEY, Constants.KEY_STORE.CUSTOMER_AES_ENTRY_PASSWORD);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    public static String loadKey() {
        try {
            return KeyStoreUtils.retrieveSecretKey(Constants.KEY_STORE.CUSTOMER_AES_ENTRY_KEY, Constants.KEY_STORE.CUSTOMER_AES_ENTRY_PASSWORD);
        } catch (Exception e) {
            // a missing or unreadable key yields an empty result
        }
        return "";
    }
}
