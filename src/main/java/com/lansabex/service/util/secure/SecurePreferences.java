/*
 * Wraps an Android SharedPreferences file so that every key is stored as a Base64 digest and every
 * value as an encrypted string from EncryptedValueCodec. The getters hash the key, read the stored
 * string, decrypt it, then parse it back to the requested type. SecureEditor does the reverse: it
 * turns each typed value into text, encrypts it, and writes it through the wrapped editor. Nothing
 * is stored until the editor's commit or apply runs. Because keys go through a one-way digest, the
 * original key names cannot be listed back.
 */
package com.lansabex.service.util.secure;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.lansabex.service.util.cache.TextWindow;
import com.lansabex.service.util.secure.cipher.EncryptedValueCodec;
import com.lansabex.service.util.secure.cipher.Hasher;
import com.lansabex.tunnel.StringDecryptor;

import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class SecurePreferences implements SharedPreferences {

    /**
     * Charset used for both key hashing and value text. It must stay the same, or stored entries
     * will no longer match or decode.
     */
    private final static String charsetName = StringDecryptor.decrypt("");

    private SharedPreferences prefs;
    private final EncryptedValueCodec cipher;

    /**
     * Rejects null arguments up front. It passes the application context, so the instance does not
     * hold on to an activity.
     */
    public static SecurePreferences create(Context context, String storage, TextWindow config) {
        if (context == null || storage == null || config == null) {
            throw new IllegalArgumentException(StringDecryptor.decrypt(""));
        }

        return new SecurePreferences(context.getApplicationContext(), storage, config);
    }

    private SecurePreferences(Context ctx, String storage, TextWindow config) {

        // The codec picks a fresh random salt per instance, but each stored value carries its own
        // salt, so reads still work across instances that share the same config.
        this.cipher = EncryptedValueCodec.create(config);
        this.prefs = ctx.getSharedPreferences(storage, Context.MODE_PRIVATE);
    }

    /**
     * The digest is deterministic, so the same key always maps to the same stored name, which is
     * what lets lookups and contains work.
     */
    private String encryptKey(String key) {
        try {
            byte[] bytes = key.getBytes(charsetName);

            return Base64.encodeToString(Hasher.digest(bytes), Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    /**
     * The codec uses a new random IV on each call, so writing the same value twice gives different
     * stored strings.
     */
    private String encryptValue(String value) {
        try {
            byte[] bytes = value.getBytes(charsetName);

            return cipher.encrypt(bytes);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    private String decryptValue(String hash) {
        try {
            byte[] bytes = cipher.decrypt(hash);

            return new String(bytes, charsetName);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    @Override
    public Map<String, ?> getAll() {
        // Unsupported because stored keys are digests that cannot be turned back into the caller's
        // key names.
        throw new UnsupportedOperationException(StringDecryptor.decrypt(""));
    }

    @Override
    public String getString(String key, String defaultValue) {
        String hash = encryptKey(key);
        String value = prefs.getString(hash, null);

        // A missing entry returns the default without decrypting. A present entry is decrypted in
        // full, which includes deriving the key again from its salt.
        return value != null ? decryptValue(value) : defaultValue;
    }

    @Override
    public int getInt(String key, int defaultValue) {
        String value = getString(key, null);

        // All typed values are stored as text. Reading an entry under a different type than it was
        // written with can throw NumberFormatException; for example, after putString("n", "abc"),
        // getInt("n", 0) throws.
        return value != null ? Integer.parseInt(value) : defaultValue;
    }

    @Override
    public long getLong(String key, long defaultValue) {
        String value = getString(key, null);

        return value != null ? Long.parseLong(value) : defaultValue;
    }

    @Override
    public float getFloat(String key, float defaultValue) {
        String value = getString(key, null);

        return value != null ? Float.parseFloat(value) : defaultValue;
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        String value = getString(key, null);

        // Boolean.parseBoolean never throws, so an entry written as "42" reads back as false.
        return value != null ? Boolean.parseBoolean(value) : defaultValue;
    }

    @Override
    public boolean contains(String key) {
        String hash = encryptKey(key);

        return prefs.contains(hash);
    }

    @Override
    public SecureEditor edit() {
        return new SecureEditor();
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        // The listener is registered on the wrapped preferences, so its callbacks receive the
        // hashed key names, not the caller's.
        prefs.registerOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        prefs.unregisterOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public Set<String> getStringSet(String key, Set<String> defaultValues) {
        String encKey = encryptKey(key);
        Set<String> encodedSet = prefs.getStringSet(encKey, null);

        // When the set exists, results go into a new HashSet, so the caller's default set is never
        // changed.
        defaultValues = encodedSet == null ? defaultValues : new HashSet<String>();

        if(encodedSet != null){
            for (String encodedValue : encodedSet) {
                String decValue = decryptValue(encodedValue);
                defaultValues.add(decValue);
            }
        }

        return defaultValues;
    }

    /**
     * Editor that encrypts before delegating. It holds a single editor from the wrapped
     * preferences, opened when the SecureEditor is created.
     */
    public final class SecureEditor implements Editor {

        protected Editor delegate;

        public SecureEditor(){
            this.delegate = prefs.edit();
        }

        @Override
        public SecureEditor putBoolean(String key, boolean value) {

            String _key = encryptKey(key);
            String clearText = Boolean.toString(value);
            String hash = encryptValue(clearText);

            // Every type is written with putString, which is why all the getters go through
            // getString and parse the text.
            delegate.putString(_key, hash);

            return this;
        }

        @Override
        public SecureEditor putString(String key, String value) {

            String _key = encryptKey(key);
            // A null value removes the entry, matching how SharedPreferences treats a null string.
            if (value == null) {
                delegate.remove(_key);
                return this;
            }
            String hash = encryptValue(value);

            delegate.putString(_key, hash);

            return this;
        }

        @Override
        public SecureEditor putFloat(String key, float value) {

            String _key = encryptKey(key);
            String clearText = Float.toString(value);
            String hash = encryptValue(clearText);

            delegate.putString(_key, hash);

            return this;
        }

        @Override
        public SecureEditor putInt(String key, int value) {

            String _key = encryptKey(key);
            String clearText = Integer.toString(value);
            String hash = encryptValue(clearText);

            delegate.putString(_key, hash);

            return this;
        }

        @Override
        public SecureEditor putLong(String key, long value) {

            String _key = encryptKey(key);
            String clearText = Long.toString(value);
            String hash = encryptValue(clearText);

            delegate.putString(_key, hash);

            return this;
        }

        @Override
        public SecureEditor remove(String key) {

            delegate.remove(encryptKey(key));

            return this;
        }

        @Override
        public SecureEditor clear() {

            // Clears the whole underlying file, including entries not written through this class.
            delegate.clear();

            return this;
        }

        @Override
        public boolean commit() {

            return delegate.commit();
        }

        @Override
        public void apply() {

            delegate.apply();
        }

        @Override
        public SecureEditor putStringSet(String key, Set<String> values) {
            String _key = encryptKey(key);
            Set<String> valuesSet = new HashSet<>();
            // Each member is encrypted on its own, so getStringSet can decrypt them one by one.
            // Equal members still become different ciphertexts.
            for (String val : values) {
                String hash = encryptValue(val);
                valuesSet.add(hash);
            }
            delegate.putStringSet(_key, valuesSet);
            return this;
        }
    }
}
