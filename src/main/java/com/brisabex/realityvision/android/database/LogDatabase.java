/*
 * Acts as a java.util.logging Handler that writes each loggable record as a row in a SQLite table.
 * Once the table holds more than a maximum number of rows, a batch of rows is deleted. The
 * writable database and a precompiled row-count statement are opened in the constructor and shared
 * by every synchronized method. close() releases them and sets the database to null, after which
 * publish stores nothing.
 */
package com.brisabex.realityvision.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.provider.BaseColumns;
import android.util.Log;

import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * Log Database, stores log info and deletes the oldest entries when the table grows past a maximum row count.
 * WARNING: Opening and closing can be a very heavy operation. All operations perform a synchronized
 * lock. And duplicate Log Databases are not necessary, the same instance can handle the log from different loggers.
 *
 */
public class LogDatabase extends Handler {

	private static final String DATABASE_NAME = "log.db";
	private static final String DATABASE_TABLE = "log";
	private static final int DATABASE_VERSION = 5;
	private DatabaseHelper helper;
	private SQLiteDatabase db;

	/**
	 * Inserting one row beyond this limit starts the trimming in publish.
	 */
	private static final int DATABASE_MAX_ROWS = 2000;

	/**
	 * Compiled once and reused on every publish, then closed in close().
	 */
	private SQLiteStatement rowCountStatement;
	
	public LogDatabase(Context context) {
		helper = new DatabaseHelper(context);
        db = helper.getWritableDatabase();	

		this.rowCountStatement = db.compileStatement("select Count(*) from "+DATABASE_TABLE);
	}
	
	/**
	 * Same as SQLiteQueryBuilder
	 */
	public synchronized Cursor query(String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
		// The caller owns the returned Cursor and must close it.
		return db.query(DATABASE_TABLE, columns, selection, selectionArgs, groupBy, having, orderBy); 
	}
	
	public synchronized int delete(String selection, String[] selectionArgs) {
		return db.delete(DATABASE_TABLE, selection, selectionArgs);
	}
	
	public static class Columns implements BaseColumns {
		public static final String TIME = "_time";
		public static final String SOURCE = "_source";
		public static final String LEVEL = "_level";
		public static final String MESSAGE = "_message";
	}
	
	private static class DatabaseHelper extends SQLiteOpenHelper{
		
		private DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }
		
		@Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("create table " + DATABASE_TABLE + " (  " + 
            		Columns._ID + " integer primary key autoincrement, " +
            		Columns.TIME + " integer not null, " + 
            		Columns.SOURCE + " text not null, " + 
            		Columns.LEVEL + " text not null, " + 
            		Columns.MESSAGE + " text not null " +
            		");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
             Log.w(LogDatabase.class.getName(),
                   "Upgrading database from version " + oldVersion + " to "
                   + newVersion + ", destroying all old data");
             
             db.execSQL("drop table if exists " + DATABASE_TABLE);
             
             onCreate(db);
        }
		
	}
	
	@Override
	public synchronized void close() {
		if (db!=null) {
			rowCountStatement.close();
			helper.close();
			db.close();
			
			// Setting the database to null makes later publish calls do nothing and makes a second
			// close() do nothing.
			db=null;
		}
	}
	
	@Override
	public synchronized void publish(LogRecord record) {
		// isLoggable applies the level and filter set on this Handler.
		if (isLoggable(record) && db!=null) {
			String source = record.getLoggerName();
			ContentValues values = new ContentValues();
			// Stored as milliseconds since the epoch.
			values.put(Columns.TIME, record.getMillis());
			values.put(Columns.SOURCE, source);
			values.put(Columns.LEVEL, record.getLevel().getName());
			// getMessage() returns the raw message, so any record parameters are not substituted.
			values.put(Columns.MESSAGE, record.getMessage());
			
			db.insert(DATABASE_TABLE, null, values);

			// Trim the oldest rows once the table exceeds the maximum size
			if (rowCountStatement.simpleQueryForLong()>DATABASE_MAX_ROWS) {
				int limit = 1000;
				delete("_id in (select "+Columns._ID+" from "+DATABASE_TABLE+" limit "+String.valueOf(limit)+")", null);
			}
		}
	}

	@Override
	public void flush() {
		// There is nothing to flush, because each record is inserted as soon as it is published.
		;
	}
}
