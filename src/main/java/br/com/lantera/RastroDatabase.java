/*
 * Keeps fixes in a SQLite table, one row per location, each with a sent flag that starts at 0.
 * insertLocation flattens a Location and the readings carried in its extras into a row.
 * getPendingRecords returns the unsent rows in insertion order. markAsSent sets the flag for a
 * batch of ids inside one transaction, so the whole batch is marked or none of it is.
 */
package br.com.lantera;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.os.Bundle;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class RastroDatabase extends SQLiteOpenHelper {
	static final String TABLE = "rastro";

	RastroDatabase(Context context) {
		super(context, "rastro.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, data_hora TEXT,"
				+ " lat REAL, long REAL, veloc REAL, bat REAL, bat2 INTEGER, temp INTEGER,"
				+ " entradas INTEGER, saidas INTEGER, enviado INTEGER NOT NULL DEFAULT 0)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	void insertLocation(Location loc) {
		Bundle extras = loc.getExtras();
		ContentValues values = new ContentValues();
		// The time is formatted in the device's default time zone with Locale.US, so the digits
		// stay ASCII whatever the phone's language.
		values.put("data_hora", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(loc.getTime())));
		values.put("lat", loc.getLatitude());
		values.put("long", loc.getLongitude());
		// Speed arrives in metres per second and is stored in km/h, so 10 m/s becomes 36.
		values.put("veloc", loc.getSpeed() * 3.6f);
		// Extra keys that are absent from the Bundle read as 0, so a fix without module readings
		// still gets a full row.
		values.put("bat", extras.getFloat("bat"));
		values.put("bat2", extras.getInt("bat2"));
		values.put("temp", extras.getInt("temp"));
		values.put("entradas", extras.getInt("entradas"));
		values.put("saidas", extras.getInt("saidas"));
		getWritableDatabase().insert(TABLE, null, values);
	}

	Cursor getPendingRecords() {
		// Ordering by _id returns rows in insertion order, which makes the oldest unsent fix come
		// first.
		return getReadableDatabase().query(TABLE, null, "enviado = 0", null, null, null, "_id");
	}

	void markAsSent(long[] ids) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			for (long id : ids)
				db.execSQL("UPDATE " + TABLE + " SET enviado = 1 WHERE _id = ?", new Object[] { id });
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
}
