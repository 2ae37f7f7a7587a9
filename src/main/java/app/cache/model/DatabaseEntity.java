/*
 * Gives entities that save through compiled SQLite statements bind helpers that turn an unset
 * string into SQL NULL instead of failing.
 */
package app.cache.model;

import android.database.sqlite.SQLiteStatement;

/**
 * Base of the entities that save themselves through compiled statements. The bind helpers take
 * values that may be unset: a null string is bound as SQL NULL.
 */
public abstract class DatabaseEntity {

	protected static void bindString(SQLiteStatement statement, int index, String value) {
		if (value == null) {
			statement.bindNull(index);
		} else {
			statement.bindString(index, value);
		}
	}

	/**
	 * A long is a primitive and can never be unset, so it is bound as given.
	 */
	protected static void bindLong(SQLiteStatement statement, int index, long value) {
		statement.bindLong(index, value);
	}
}
