// Stand-in for SQLCipher's SQLiteOpenHelper (its native library is Android-only): opens the
// database through Android's own SQLiteOpenHelper. The file is not encrypted; a hash of the first
// password is kept in the file's application_id, and a later open with another password fails.
package net.sqlcipher.database;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteException;

public abstract class SQLiteOpenHelper {
    private final android.database.sqlite.SQLiteOpenHelper helper;

    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        helper = new android.database.sqlite.SQLiteOpenHelper(context, name, null, version) {
            @Override
            public void onCreate(android.database.sqlite.SQLiteDatabase db) {
                SQLiteOpenHelper.this.onCreate(new SQLiteDatabase(db));
            }

            @Override
            public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
                SQLiteOpenHelper.this.onUpgrade(new SQLiteDatabase(db), oldVersion, newVersion);
            }

            @Override
            public void onOpen(android.database.sqlite.SQLiteDatabase db) {
                SQLiteOpenHelper.this.onOpen(new SQLiteDatabase(db));
            }
        };
    }

    public SQLiteDatabase getWritableDatabase(String password) {
        android.database.sqlite.SQLiteDatabase db = helper.getWritableDatabase();
        long keyId = DatabaseUtils.longForQuery(db, "PRAGMA application_id", null);
        if (keyId == 0) {
            db.execSQL("PRAGMA application_id = " + password.hashCode());
        } else if (keyId != password.hashCode()) {
            throw new SQLiteException("file is not a database");
        }
        return new SQLiteDatabase(db);
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public void onOpen(SQLiteDatabase db) {
    }
}
