/*
 * Keeps one shared connection to the request table and converts rows to and from TrackedItem
 * objects. getInstance builds the store once, and its constructor opens a writable database. close
 * clears the instance, so the next getInstance builds a fresh store. Every list query orders
 * newest check first. They differ only in filter: all rows, requests whose state matches neither
 * finished pattern, withdrawn requests, and finished requests with a given withdrawn flag. insert,
 * update and deleteBySerial handle writes, and update and deleteBySerial pick their rows by
 * serial.
 */
package com.selnolor.rgitracker.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.selnolor.rgitracker.model.TrackedItem;

public class RequestStore {

	/**
	 * The shared store; close resets it to null.
	 */
	private static RequestStore instance;
	SQLiteDatabase database;
	RequestDbHelper helper;

	private RequestStore(Context context) {
		helper = new RequestDbHelper(context);
		open();
	}

	/**
	 * Synchronized so two threads cannot each create a store. Only the first caller's context
	 * reaches the helper.
	 */
	public static synchronized RequestStore getInstance(Context context) {
		if (instance == null) {
			instance = new RequestStore(context);
		}
		return instance;
	}

	/**
	 * Builds a request from the cursor's current row.
	 */
	private TrackedItem fromCursor(Cursor cursor) {
		TrackedItem request;

		// Columns are looked up by name, so the same method reads both SELECT * rows and the
		// explicit column lists of the filtered queries.
		String owner = cursor.getString(cursor.getColumnIndex("owner"));
		String serial = cursor.getString(cursor.getColumnIndex("bcpi_nr_year"));
		int requestNumber = cursor.getInt(cursor.getColumnIndex("cerere_no"));
		String office = cursor.getString(cursor
				.getColumnIndex("cerere_req_params"));
		String comment = cursor.getString(cursor.getColumnIndex("raw_html"));
		String status = cursor.getString(cursor.getColumnIndex("state"));
		long lastCheckLong = cursor.getLong(cursor.getColumnIndex("last_check"));
		// Any nonzero value reads as withdrawn.
		int ridicata = cursor.getInt(cursor.getColumnIndex("ridicata"));

		request = new TrackedItem(owner, serial, office, requestNumber, new Date(
				lastCheckLong), ridicata != 0, comment);
		request.setStatus(status);
		return request;
	}

	/**
	 * The serial is the primary key, so inserting one already stored fails and
	 * SQLiteDatabase.insert returns -1 instead of a row id.
	 */
	public long insert(TrackedItem request) {
		ContentValues values = new ContentValues();
		values.put("owner", request.getOwner());
		values.put("cerere_no", request.getRequestNumber());
		values.put("cerere_req_params", request.getQuery());
		values.put("bcpi_nr_year", request.getSerial());
		values.put("last_check", request.getLastCheck().getTime());
		values.put("raw_html", request.getHtml());
		values.put("state", request.getStatus());
		// Booleans are stored as 1 or 0, matching the ridicata == 1 filter in getWithdrawn.
		values.put("ridicata", request.isWithdrawn() ? 1 : 0);

		return database.insert(RequestDbHelper.TABLE, null, values);
	}

	public List<TrackedItem> getAll() {
		List<TrackedItem> requests = new ArrayList<TrackedItem>();

		Cursor cursor = database.rawQuery("SELECT * FROM " + RequestDbHelper.TABLE
				+ " ORDER BY last_check DESC", null);

		// On an empty result, moveToFirst returns false and the empty list is returned.
		if (cursor != null && cursor.moveToFirst()) {
			do {
				TrackedItem request = fromCursor(cursor);
				requests.add(request);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return requests;
	}

	/**
	 * Active means the state contains neither finished pattern. With % on both sides, LIKE matches
	 * the text anywhere in state, and SQLite's LIKE ignores ASCII case.
	 */
	public List<TrackedItem> getActive() {
		List<TrackedItem> requests = new ArrayList<TrackedItem>();
		Cursor cursor = database
				.query(RequestDbHelper.TABLE, new String[] { "cerere_no",
						"owner", "bcpi_nr_year", "cerere_req_params", "state",
						"ridicata", "raw_html", "last_check" },
						"state NOT LIKE ? AND state NOT LIKE ? ",
						new String[] { "%Solutionat%",
								"%Confirmare primire solutie%" }, null, null,
						"last_check DESC ", null);
		if (cursor != null && cursor.moveToFirst()) {
			do {
				TrackedItem request = fromCursor(cursor);
				requests.add(request);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return requests;
	}

	public List<TrackedItem> getWithdrawn() {
		List<TrackedItem> requests = new ArrayList<TrackedItem>();
		Cursor cursor = database
				.query(RequestDbHelper.TABLE, new String[] { "cerere_no",
						"owner", "bcpi_nr_year", "cerere_req_params", "state",
						"ridicata", "raw_html", "last_check" },
						"ridicata == 1", // 1 = true; 0 = false
						null, null, null, "last_check DESC ", null);

		if (cursor != null && cursor.moveToFirst()) {
			do {
				TrackedItem request = fromCursor(cursor);
				requests.add(request);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return requests;
	}

	/**
	 * Returns finished requests, those whose state contains either pattern, with the given flag;
	 * for example, false binds "0", so only unwithdrawn finished requests come back.
	 */
	public List<TrackedItem> getByWithdrawn(boolean withdrawn) {
		List<TrackedItem> requests = new ArrayList<TrackedItem>();

		Cursor cursor = database
				.query(RequestDbHelper.TABLE, new String[] { "cerere_no",
						"owner", "bcpi_nr_year", "cerere_req_params", "state",
						"ridicata", "raw_html", "last_check" },
						"ridicata == ? AND (state LIKE ? OR state LIKE ? )",
						new String[] { withdrawn ? "1" : "0", "%Solutionat%",
								"%Confirmare primire solutie%" },
						null, null, "last_check DESC ", null);

		if (cursor != null && cursor.moveToFirst()) {
			do {
				TrackedItem request = fromCursor(cursor);
				requests.add(request);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return requests;
	}

	/**
	 * The helper creates the table through onCreate the first time the database is opened.
	 */
	public void open() {
		database = helper.getWritableDatabase();
	}

	public void deleteBySerial(String serial) {
		String[] whereArgs = { serial };
		database.delete(RequestDbHelper.TABLE, "bcpi_nr_year = ?", whereArgs);
	}

	/**
	 * Writes only the query, last check, HTML, status and withdrawn flag; owner and request number
	 * keep their stored values. Returns the number of rows changed, 0 when the serial is not
	 * stored.
	 */
	public int update(TrackedItem request) {
		String selection = "bcpi_nr_year = ?";
		ContentValues values = new ContentValues();

		values.put("cerere_req_params", request.getQuery());
		values.put("last_check", request.getLastCheck().getTime());
		values.put("raw_html", request.getHtml());
		values.put("state", request.getStatus());
		values.put("ridicata", request.isWithdrawn() ? 1 : 0);

		String[] selectionArgs = { request.getSerial() };
		// Reopens the connection if it has been closed.
		if (!database.isOpen())
			database = helper.getWritableDatabase();
		return database.update(RequestDbHelper.TABLE, values, selection,
				selectionArgs);
	}

	/**
	 * Clearing the instance makes the next getInstance build a new store with its own helper and
	 * connection.
	 */
	public void close() {
		instance = null;
		helper.close();
	}

}
