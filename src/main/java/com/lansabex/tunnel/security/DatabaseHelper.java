/*
 * Stores encoded string values in a single-table SQLite database at schema version 1, with the
 * table, column and SQL text resolved through StringDecryptor. insertValue and updateValue write
 * the value column, while query and exists append caller text to a fixed SQL prefix.
 * readDecryptedValue reads the first row, gets a key by AES-decrypting RemoteX11AcceptThread.key,
 * and XXTEA-decrypts the stored column with it.
 */
package com.lansabex.tunnel.security;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lansabex.tunnel.StringDecryptor;
import com.trilead.ssh2.channel.RemoteX11AcceptThread;

import java.security.GeneralSecurityException;

public class DatabaseHelper extends SQLiteOpenHelper {
    public static final String TABLE = StringDecryptor.decrypt("");

    public DatabaseHelper(Context context) {
        // Schema version 1 with the default cursor factory; onUpgrade runs only if a later version
        // number is passed here.
        super(context, StringDecryptor.decrypt(""), null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(StringDecryptor.decrypt(""));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(StringDecryptor.decrypt(""));
    }

    public boolean insertValue(String encodedValue) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(StringDecryptor.decrypt(""), encodedValue);
        long rowId = db.insert(TABLE, null, cv);
        db.close();
        // SQLiteDatabase.insert returns -1 on failure, which becomes false.
        return rowId != -1;
    }

    public boolean updateValue(String condition, String encodedValue) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(StringDecryptor.decrypt(""), encodedValue);
        // The condition is bound as a selection argument, and the result is true when at least one
        // row changed.
        int rows = db.update(TABLE, cv, StringDecryptor.decrypt(""), new String[] { condition });
        return rows > 0;
    }

    public Cursor query(String condition) {
        final SQLiteDatabase db = getReadableDatabase();
        // The condition is appended to the SQL text as it is, so it must be a valid SQL fragment.
        return db.rawQuery(StringDecryptor.decrypt("")+condition, null);
    }

    public String readDecryptedValue() {
        Cursor c = query(StringDecryptor.decrypt(""));
        c.moveToFirst();
        String decodedValue = null;
        try {
            // The XXTEA key is itself the AES decryption of RemoteX11AcceptThread.key, done on
            // each call.
            decodedValue = AesDecryptor.decrypt(new String(new byte[] {}), RemoteX11AcceptThread.key);
            decodedValue = XxteaCipher.decryptString(c.getString(c.getColumnIndex(StringDecryptor.decrypt(""))), decodedValue);
        }
        catch(GeneralSecurityException e) {
            
            // If AES decryption throws, the same column is XXTEA-decrypted with an empty key
            // string instead.
            decodedValue = XxteaCipher.decryptString(c.getString(c.getColumnIndex(StringDecryptor.decrypt(""))), "");
        }
        return decodedValue;
    }

    public boolean exists(String condition) {
        SQLiteDatabase db = getReadableDatabase();
        // try-with-resources closes the cursor, and the result is true when the query matched at
        // least one row.
        try (Cursor c = db.rawQuery(StringDecryptor.decrypt("")+condition, null)) {
            return c.getCount() > 0;
        }
    }
}
