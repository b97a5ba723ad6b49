/*
 * Reads a value that the JavaScript side stored with AsyncStorage: the database RKStorage, table
 * catalystLocalStorage, one row per key.
 */
package support

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException

object AsyncStorageReader {
    /** The value stored under [key], or null when the database, its table or the key is missing. */
    fun read(context: Context, key: String): String? {
        val file = context.getDatabasePath("RKStorage")
        if (!file.exists()) return null
        return try {
            SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY).use { database ->
                database.rawQuery("SELECT value FROM catalystLocalStorage WHERE key = ?", arrayOf(key)).use { cursor ->
                    if (cursor.moveToFirst()) cursor.getString(0) else null
                }
            }
        } catch (_: SQLiteException) {
            null
        }
    }
}
