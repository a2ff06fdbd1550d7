/*
 * A list of patterns that can rewrite each stored order_num to match its position in the list.
 */
package com.galsara.apps.remind.mindobjects;

import android.database.sqlite.SQLiteDatabase;

public class Patterns extends MindObjectsList {
	@Override
	protected MindObject getNewMindObject() {
		return new Pattern();
	}
	
	public Pattern getPattern(int index) {
		return (Pattern)this.get(index);
	}
	
	public void confirmOrder(SQLiteDatabase db) {
		// Renumbers rows 0..n-1 in one transaction, updating only rows whose stored order differs;
		// lists under two entries are left untouched.
		if (this.size()<2) return; // nothing to confirm
		db.beginTransaction();
		try {
			for (int i=0; i<this.size(); i++) {
				Pattern p = getPattern(i);
				if (p.getOrderNum()!=i) {
					p.setOrderNum(i);
					db.execSQL("update patterns set order_num = "+i+" where _id = "+p.getId());
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
}
