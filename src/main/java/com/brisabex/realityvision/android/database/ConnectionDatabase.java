/*
 * Stores connection profiles in a SQLite table and marks at most one of them as active. The
 * constructor opens a writable database, which stays open until close(). Profiles are inserted as
 * inactive. makeActive moves the active flag to one profile, getActive reads it back, and getAll
 * lists every profile with the active one first. Delete, activation and username updates all match
 * rows by profile name.
 */
package com.brisabex.realityvision.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import com.brisabex.realityvision.android.data.ConnectionProfile;

import java.util.ArrayList;
import java.util.List;

public class ConnectionDatabase {

	private static final String DATABASE_NAME = "connections.db";
	private static final String DATABASE_TABLE = "connections";
	private static final int DATABASE_VERSION = 4;
	private DatabaseHelper helper;
	private SQLiteDatabase db;

	/**
	 * The database opens immediately, and it must be released with close().
	 */
	public ConnectionDatabase(Context context) {
		
		helper = new DatabaseHelper(context);
        db = helper.getWritableDatabase();	
	}
	
	private static class Columns implements BaseColumns {
		private static final String NAME = "_name";
		private static final String EXTERNAL = "_external";
		private static final String ACTIVE = "_active";
		private static final String URI = "_uri";
		private static final String USERNAME = "_username";
	}
	
	private static class DatabaseHelper extends SQLiteOpenHelper{

		DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }
		
		@Override
        public void onCreate(SQLiteDatabase db) {
            // The schema does not make names unique. Rows that share a name are therefore deleted,
            // activated or updated together.
            db.execSQL("create table " + DATABASE_TABLE + " (" + 
            		Columns._ID + " integer primary key autoincrement, " +
            		Columns.NAME + " text not null, " + 
            		Columns.EXTERNAL + " integer not null, " + 
            		Columns.URI + " text not null, " + 
            		Columns.USERNAME + " text, " +
            		Columns.ACTIVE + " integer not null" +
            		");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
             Log.w(ConnectionDatabase.class.getName(),
                   "Upgrading database from version " + oldVersion + " to "
                   + newVersion + ", destroying all old data");
             
             // Dropping the table on any version change discards every saved profile.
             db.execSQL("drop table if exists " + DATABASE_TABLE);
             
             onCreate(db);
        }
		
	}
	
	public void insert(ConnectionProfile info) {
		if (info!=null) {		
			ContentValues values = new ContentValues();
			values.put(Columns.NAME, info.getName());
			values.put(Columns.EXTERNAL, info.isExternal() ? 1 : 0);
			// The configuration URI is stored as text and parsed back with Uri.parse when read.
			// The username may be null.
			values.put(Columns.URI, info.getConfigurationUrl().toString());
			values.put(Columns.USERNAME, info.getUsername());
			// New profiles start inactive, so inserting one never changes which profile getActive
			// returns.
			values.put(Columns.ACTIVE, 0);
			
			db.insert(DATABASE_TABLE, null, values);
		}
	}
	
	public boolean delete(ConnectionProfile info) {
		boolean result;
		if (info!=null) {
			
			// Returns true if at least one row with that name was removed.
			result = db.delete(DATABASE_TABLE, Columns.NAME+"=?", new String[] {info.getName()})>0;
		} else
			result=false;
		
		return result;
	}
	
	public List<ConnectionProfile> getAll() {
		List<ConnectionProfile> profiles = new ArrayList<ConnectionProfile>();
		
        // Sorting by the active flag in descending order puts the active profile, if any, first.
        // The reads below use column indexes 1 to 4 because _ID is at index 0.
        Cursor c = db.query(DATABASE_TABLE,   
                new String[] {Columns._ID, Columns.NAME, Columns.EXTERNAL, Columns.URI, Columns.USERNAME}, 
                null, 
                null, 
                null, 
                null, 
                Columns.ACTIVE+" DESC");
        
        // Get the data
        while (c.moveToNext()) {
        	String name = c.getString(1);
        	boolean external = c.getInt(2)>0;
        	Uri uri = Uri.parse(c.getString(3));
        	String username = c.getString(4);
        	
        	profiles.add(new ConnectionProfile(name, external, uri, username));
        	
        }
        
        c.close();
		
		return profiles;
	}
	
	public void makeActive(ConnectionProfile profile) {
		if (profile!=null) {
			ContentValues values;
			// Clear all previous active flags
			values = new ContentValues();
			values.put(Columns.ACTIVE, 0);
			// Clears the flag on every row first, so at most one name ends up active. If no row
			// matches the name, no profile is active afterwards.
			db.update(DATABASE_TABLE, values, null, null);
			
			// Set the active status
			values.clear();
			values.put(Columns.ACTIVE, 1);
			db.update(DATABASE_TABLE, values, Columns.NAME+ "=?", new String[]{profile.getName()});
		}
	}
	
	public void updateUsername(String profileName, String username) {
		if (profileName!=null) {
			ContentValues values;
			values = new ContentValues();
			values.put(Columns.USERNAME, username);
			// A null username clears the stored value, while a null profile name does nothing.
			db.update(DATABASE_TABLE, values, Columns.NAME+ "=?", new String[]{profileName});
		}
	}
	
	public ConnectionProfile getActive() {
		ConnectionProfile activeProfile = null;
		
		Cursor c = db.query(DATABASE_TABLE,   
				new String[] {Columns.NAME, Columns.EXTERNAL, Columns.URI, Columns.USERNAME}, 
                Columns.ACTIVE+"=1", 
                null, 
                null, 
                null, 
                null);
		
		// Only the first row with the flag set is read, and the method returns null when none is
		// active.
		if (c.moveToNext()) {
			String name = c.getString(0);
        	boolean external = c.getInt(1)>0;
        	Uri uri = Uri.parse(c.getString(2));
        	String username = c.getString(3);
			
			activeProfile = new ConnectionProfile(name, external, uri, username);
		}
		
		c.close();
		
		return activeProfile;
	}

	public void close() {
		if (db!=null) {
			helper.close();
			db.close();
		}
	}
}
