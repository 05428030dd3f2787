/*
 * Saves and reads secret keys in a JCEKS keystore file found at the classpath root. Both public
 * methods resolve that file and open it through getKeyStore with the file password from Constants.
 * The key itself is guarded by a separate per-entry password, and storeSecretKey then rewrites the
 * whole file.
 */
package com.calsator.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;

import javax.crypto.SecretKey;

import org.apache.commons.codec.binary.Base64;

public class KeyStoreUtils {
    /**
     * Loads the file if it exists. Otherwise it initialises an empty keystore and writes it out at
     * once, so later calls find a file. A wrong password makes load throw.
     */
    private static KeyStore getKeyStore(File keyStoreFile, String password) throws Exception {
        KeyStore keyStore = KeyStore.getInstance(Constants.KEY_STORE.KEY_STORE_IMPLEMENTATION);

        if (keyStoreFile.exists()) {
            try (FileInputStream in = new FileInputStream(keyStoreFile)) {
                keyStore.load(in, password.toCharArray());
            }
        } else {
            keyStore.load(null, null);
            try (FileOutputStream out = new FileOutputStream(keyStoreFile.getPath())) {
                keyStore.store(out, password.toCharArray());
            }
        }
        return keyStore;
    }

    public static void storeSecretKey(SecretKey secretKey, String key, String password) throws Exception {
        // The resource must resolve to a plain file on disk so it can be written back, and the
        // lookup fails if no such resource exists.
        File file = new File(KeyStoreUtils.class.getResource("/" + Constants.KEY_STORE.KEY_STORE_FILE).toURI());
        KeyStore keyStore = getKeyStore(file, Constants.KEY_STORE.KEY_STORE_PASSWORD);
        KeyStore.SecretKeyEntry keyStoreEntry = new KeyStore.SecretKeyEntry(secretKey);
        KeyStore.PasswordProtection keyPassword = new KeyStore.PasswordProtection(password.toCharArray());

        // Add the key to keystore
        keyStore.setEntry(key, keyStoreEntry, keyPassword);
        // Any entry already under the same alias is replaced, and the whole keystore is saved over
        // the file.
        try (FileOutputStream out = new FileOutputStream(file.getPath())) {
            keyStore.store(out, Constants.KEY_STORE.KEY_STORE_PASSWORD.toCharArray());
        }
    }

    public static String retrieveSecretKey(String key, String password) throws Exception {

        File file = new File(KeyStoreUtils.class.getResource("/" + Constants.KEY_STORE.KEY_STORE_FILE).toURI());
        KeyStore keyStore = getKeyStore(file, Constants.KEY_STORE.KEY_STORE_PASSWORD);
        KeyStore.PasswordProtection keyPassword = new KeyStore.PasswordProtection(password.toCharArray());
        KeyStore.Entry entry = keyStore.getEntry(key, keyPassword);
        // If no entry exists under the alias, entry is null and this line throws, which loadKey
        // turns into an empty string.
        SecretKey keyFound = ((KeyStore.SecretKeyEntry) entry).getSecretKey();
        return new String(new Base64().encode(keyFound.getEncoded()));
    }
}
