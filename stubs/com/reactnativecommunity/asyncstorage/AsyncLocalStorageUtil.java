// Stand-in for AsyncStorage's AsyncLocalStorageUtil (the React Native library cannot run here; see
// README): reads and writes one key of catalystLocalStorage.
package com.reactnativecommunity.asyncstorage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public final class AsyncLocalStorageUtil {
    private AsyncLocalStorageUtil() {}

    public static String getItemImpl(SQLiteDatabase db, String key) {
        try (Cursor cursor = db.query(ReactDatabaseSupplier.TABLE_CATALYST, new String[] {"value"}, "key=?",
                new String[] {key}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    public static void setItemImpl(SQLiteDatabase db, String key, String value) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        db.insertWithOnConflict(ReactDatabaseSupplier.TABLE_CATALYST, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
