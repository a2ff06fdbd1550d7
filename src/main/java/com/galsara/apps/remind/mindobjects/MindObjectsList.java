/*
 * A list of records that fills itself from a cursor or a whole table, creating one blank record
 * per row through the subclass factory.
 */
package com.galsara.apps.remind.mindobjects;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public abstract class MindObjectsList extends ArrayList<MindObject> {
	protected abstract MindObject getNewMindObject();

	public void loadFromCursor(Cursor c) {
		clear();
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
			MindObject mo = getNewMindObject();
			mo.loadFromCursor(c);
			this.add(mo);
		}
	}

	public void loadFromDatabase(SQLiteDatabase db) {
		// The fresh record is built only to learn the table name and is then discarded.
		String query = "select * from " + getNewMindObject().getTableName();
		Cursor c = db.rawQuery(query, null);
		this.loadFromCursor(c);
		c.close();
	}

	public int findIndexById(long id) {
		for (int i = 0; i < this.size(); i++) {
			if (this.get(i).getId() == id) {
				return i;
			}
		}
		return -1;
	}
}
