/*
 * Creates the SQLite database that holds tracked requests in one table keyed by the serial text
 * column. The withdrawn flag and the last-check time are stored as integers. Both upgrade and
 * downgrade hand back to onCreate, which runs the same create statement.
 */
package com.selnolor.rgitracker.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class RequestDbHelper extends SQLiteOpenHelper{
	
	// Database Information
    static final String DB_NAME = "Cereri.db";
 
    // database version
    static final int DB_VERSION = 1;
	
	// Table Name
    static final String TABLE = "cerere";
    
    /**
     * Making bcpi_nr_year the primary key allows one row per serial.
     */
    private static final String CREATE_TABLE = "CREATE TABLE " + TABLE + " ("
			+ "bcpi_nr_year TEXT PRIMARY KEY," 
			+ "owner TEXT," 
			+ "cerere_no INTEGER,"
			+ "cerere_req_params TEXT," 
			+ "state TEXT,"
			+ "ridicata INTEGER,"
			+ "last_check INTEGER," 
			+ "raw_html TEXT"
			+ " )";
    
	public RequestDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		onCreate(db);
	}
	
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		onUpgrade(db, oldVersion, newVersion);
	}
    
}
