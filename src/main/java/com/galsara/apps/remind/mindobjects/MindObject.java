/*
 * Base for records stored one per row in a SQLite table keyed by _id. Subclasses name the table,
 * read a row from a cursor, fill column values and clamp fields before writing. load selects by id
 * and passes the first row to loadFromCursor. save normalizes, fills values and writes with
 * replace, keeping the returned row id. removeFromDatabase deletes by the current id.
 */
package com.galsara.apps.remind.mindobjects;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galsara.apps.remind.DatabaseHelper;

public abstract class MindObject {
	private long mId;
	protected boolean mChanged;

	public long getId() {
		return mId;
	}

	public void setId(long id) {
		mId = id;
	}

	public boolean load(long id, SQLiteDatabase db) {
		String query = "select * from " + getTableName() + " where _id ="
				+ String.valueOf(id);
		Cursor c = db.rawQuery(query, null);
		boolean loaded = false;
		if (c.getCount() == 0) {
			c.close();
		} else {
			mId = id;
			c.moveToFirst();
			loadFromCursor(c);
			c.close();
			loaded = true;
		}
		return loaded;
	}

	public boolean removeFromDatabase(SQLiteDatabase db) {
		return db.delete(getTableName(), "_id = ?",
				new String[] { String.valueOf(getId()) }) == 1;
	}

	public long save(Context context, SQLiteDatabase db) {
		SQLiteDatabase database = (db == null) ? DatabaseHelper.getInstance(
				context).getWritableDatabase() : db;
		normalize();
		ContentValues cv = new ContentValues();
		fillContentValues(cv);
		// SQLiteDatabase.replace returns -1 on failure, and that value then becomes the stored id.
		mId = database.replace(getTableName(), null, cv);
		return mId;
	}

	public abstract String getTableName();

	protected abstract void normalize();

	public abstract void loadFromCursor(Cursor c);

	protected abstract void fillContentValues(ContentValues cv);

	public boolean isChanged() {
		return mChanged;
	}
}
