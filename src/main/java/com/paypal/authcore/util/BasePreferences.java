/*
 * Encrypts string values into a named SharedPreferences file and decrypts them back, for
 * subclasses that call the protected methods. Both encrypt and decrypt fetch the key through
 * readOrMakeKey, so whichever runs first creates it; after clear() the next call makes a new key.
 */
package com.paypal.authcore.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A private preference file whose values are stored AES-GCM encrypted, each with a fresh random
 * IV kept as Base64 beside its ciphertext. The key is made on first use and kept in the same file,
 * so a new instance over the file decrypts what an earlier one stored, and clear() takes the key
 * along with the values.
 */
public class BasePreferences {

    private static final String KEY_PREFERENCE = "com.paypal.authcore.encryptionKey";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_BYTES = 12;
    private static final int TAG_BITS = 128;

    /**
     * Package-visible so code in the same package, such as tests, can read the raw stored entries.
     */
    final SharedPreferences preferences;

    public BasePreferences(Context context, String name) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    protected void encryptAndAddToPreference(String key, String value) {
        try {
            byte[] iv = new byte[IV_BYTES];
            // A new IV on every write keeps any IV from being reused under the same key, which GCM
            // requires.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, readOrMakeKey(), new GCMParameterSpec(TAG_BITS, iv));
            // With a 128-bit tag the output is the UTF-8 length plus 16 bytes, so 11 bytes of text
            // become 27.
            byte[] sealed = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            // Stored as iv, a colon, then ciphertext; Base64 never yields a colon, so the split in
            // decryptString finds the boundary.
            preferences.edit().putString(key, encode(iv) + ":" + encode(sealed)).apply();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Could not encrypt " + key, e);
        }
    }

    protected String decryptString(String key, String defaultValue) {
        String stored = preferences.getString(key, null);
        if (stored == null) {
            return defaultValue;
        }
        String[] parts = stored.split(":", 2);
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, readOrMakeKey(),
                    new GCMParameterSpec(TAG_BITS, Base64.decode(parts[0], Base64.NO_WRAP)));
            // A wrong key or altered data fails the GCM tag check, surfacing as
            // IllegalStateException rather than a garbled value.
            byte[] plain = cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP));
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Could not decrypt " + key, e);
        }
    }

    protected void clear() {
        preferences.edit().clear().apply();
    }

    private SecretKeySpec readOrMakeKey() throws GeneralSecurityException {
        String encoded = preferences.getString(KEY_PREFERENCE, null);
        if (encoded == null) {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256);
            encoded = encode(generator.generateKey().getEncoded());
            // apply() updates the in-memory map at once, so later reads in this process see the
            // key before it reaches disk.
            preferences.edit().putString(KEY_PREFERENCE, encoded).apply();
        }
        return new SecretKeySpec(Base64.decode(encoded, Base64.NO_WRAP), "AES");
    }

    private static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
