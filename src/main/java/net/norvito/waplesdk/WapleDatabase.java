/*
 * Opens one app-wide SQLite file and builds its tables, with a schema that depends on whether
 * private mode is on. getInstance must be called first: it creates the singleton, whose
 * constructor deletes an older database file, opens waple.db and creates the base tables, and it
 * sets the target version. updateTable then compares that target with the version kept in shared
 * preferences and, in private mode, adds columns and tables step by step before saving the target.
 * putData and putDataWithInsert write rows through the same static connection.
 */
package net.norvito.waplesdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import net.norvito.waple.R;

public class WapleDatabase {

	/**
	 * Shared by all the static methods; it is set once in createTables and left open.
	 */
	private static SQLiteDatabase database;
	/**
	 * Target schema version, chosen by the mode on the first getInstance call.
	 */
	private static int dbVersion;
	private static WapleDatabase instance;

	private Context appContext = null;

	private WapleDatabase(Context c) {
		appContext = c.getApplicationContext();
		createTables();
	}

	/**
	 * Returns the raw connection, not the wrapper; later calls ignore their Context and keep the
	 * mode chosen on the first call.
	 */
	public static SQLiteDatabase getInstance(Context c) {
		if (instance == null) {
			instance = new WapleDatabase(c);
			if (WapleSDKJniManager.isPrivateMode(c)) {
				dbVersion = 7;
			} else {
				// With 0, updateTable makes no schema change, because createTables already builds
				// this mode's tables.
				dbVersion = 0;
			}
		}
		return database;
	}

	
	
	private static boolean hasColumn(String tableName, String col) {
		
		int columnIndex = 1;
		String query = String.format("pragma table_info ( %s )", tableName);
		Cursor c = database.rawQuery(query, null);

		if (c.getCount() > 0) {
			// 0 : cid / 1 : name / 2 : data Type / 3 : notnull / 4 : default value
			String colName = "name";
			columnIndex = c.getColumnIndex(colName);

			for (int i = 0; i < c.getCount(); i++) {
				c.moveToNext();
				String colRead = c.getString(columnIndex);
				if (colRead.equals(col)) {
					// The cursor is closed on every return path.
					c.close();
					return true;
				}
			}
			c.close();
			return false;
		}
		else{
			c.close();
			return false;
		}
	}
	

	/**
	 * Requires getInstance to have run, because it reads the stored version through the
	 * singleton's context.
	 */
	public synchronized static void updateTable() {
		String storedVersion = SharedPrefs.getStringSharedPreference(instance.appContext, "SP_DB_VER_NEW");
		
		int version = 0;
		// A missing preference reads as version 0, so every step below runs; a non-numeric value
		// makes parseInt throw NumberFormatException.
		if(storedVersion.isEmpty()) version = 0;
		else version = Integer.parseInt(storedVersion);
		
		// For example, a stored 7 in private mode returns here with nothing changed.
		if (version >= dbVersion) return;
		if (WapleSDKJniManager.isPrivateMode(instance.appContext)) {

			// Each step runs when the stored version is below its number, so upgrades chain: a
			// stored 4 runs the steps for 5, 6 and the last block, then saves 7. Column checks and
			// IF NOT EXISTS make it harmless to rerun a step.
			if ( version < 2 ) {
				if (!hasColumn("WAPLE_DATA", "PREMIUM")) {
					database.execSQL("ALTER TABLE WAPLE_DATA ADD COLUMN PREMIUM INTEGER DEFAULT 0");
				}
				if (!hasColumn("WAPLE_DATA", "OPENSTATUS")) {
					database.execSQL("ALTER TABLE WAPLE_DATA ADD COLUMN OPENSTATUS INTEGER DEFAULT 0");
				}
			}

			if ( version < 3 ) {
				// Runs unconditionally within this step and removes that table and its rows if
				// they exist.
				database.execSQL("DROP TABLE IF EXISTS WAPLE_BUSSINES_DATA");
				if (!hasColumn("WAPLE_DATA", "SHOP_IDX")) {
					database.execSQL("ALTER TABLE WAPLE_DATA ADD COLUMN SHOP_IDX INTEGER");
				}
				database.execSQL("CREATE TABLE IF NOT EXISTS WAPLE_SHOP ( SHOP_IDX INTEGER NOT NULL PRIMARY KEY, "
						+ " NAME_KR TEXT,   NAME_US TEXT,   ADDRESS_KR TEXT,    ADDRESS_US TEXT, "
						+ " INTRODUCE_KR TEXT,    INTRODUCE_US TEXT,  TEL TEXT,   "
						+ "LAT REAL,   LNG REAL,    AP_USE  NUMERIC )");
			}

			if ( version < 4 ) {
				database.execSQL("CREATE TABLE IF NOT EXISTS WAPLE_LOG ( KIND INTEGER NOT NULL, TIMESTAMP "
						+ "TEXT NOT NULL );");
			}

			if( version < 5 ){
				if (!hasColumn("WAPLE_DATA", "WIFI_IDX")) {
					database.execSQL("ALTER TABLE WAPLE_DATA ADD COLUMN WIFI_IDX INTEGER");
				}
			}

			if( version < 6 ){
				database.execSQL("CREATE TABLE IF NOT EXISTS WAPLE_HISTORY ( SSID TEXT NOT NULL,   "
						+ " TIMESTAMP TEXT );");

				if (!hasColumn("AUTH_KEY", "USERKEY")) {
					database.execSQL("ALTER TABLE AUTH_KEY ADD COLUMN USERKEY TEXT;");
				}

				database.execSQL("CREATE TABLE IF NOT EXISTS WAPLE_CC ( SCANDATA BLOB NOT NULL, TIMESTAMP TEXT NOT NULL );");
				database.execSQL("CREATE TABLE IF NOT EXISTS WAPLE_PE ( IDX INTEGER NOT NULL, PI BLOB NOT NULL, TIMESTAMP TEXT NOT NULL, PRIMARY KEY( IDX ));");
				database.execSQL("CREATE TABLE IF NOT EXISTS WAPLE_NS ( IDX INTEGER NOT NULL, TICKER TEXT, TITLE TEXT, CONTENT TEXT, TIMESTAMP TEXT, PRIMARY KEY( IDX ));");
			}
			// Always true here, because the early return already handled version >= dbVersion, so
			// these tables are created on every upgrade pass.
			if(version < dbVersion ){
				database.execSQL("CREATE TABLE IF NOT EXISTS WAPLE_ACC ( NAME TEXT, ID TEXT, PROFILE TEXT );");
				database.execSQL("CREATE TABLE IF NOT EXISTS WAPLE_ADS ( IDX INTEGER NOT NULL, "
						+ "NAME TEXT, DESC TEXT, ICON TEXT, PACKAGE TEXT, COIN INTEGER, "
						+ "TYPE INTEGER, URL TEXT, EXPIRE_TIME TEXT, PRIMARY KEY( IDX, PACKAGE )); ");

				database.execSQL("CREATE TABLE IF NOT EXISTS WAPLE_ADL ( KIND INTEGER NOT NULL, AID INTEGER NOT NULL, "
						+ "TIMESTAMP TEXT NOT NULL ); ");
			}
			
		}

		// Reached only in private mode, after the steps above.
		SharedPrefs.putStringSharedPreference(instance.appContext, "SP_DB_VER_NEW", String.valueOf(dbVersion));

	}

	/**
	 * replace inserts the row or, on a primary-key conflict, deletes the old row and inserts the
	 * new one; it returns -1 on failure, which shows a toast here instead of throwing.
	 */
	public synchronized static void putData(ContentValues data, String tableName) {
		if(database.replace(tableName, null, data) == -1) {
			ToastHelper.getInstance(instance.appContext).showToast(instance.appContext.getResources().getString(R.string.net_norvito_waplesdk_fail_checkdb));
		}		
	}

	public synchronized static void putDataWithInsert(ContentValues data, String tableName) {
		// The result is ignored, so a conflicting or failed insert is not reported.
		database.insert(tableName, null, data);
	}

	private synchronized void createTables() {

		// The older file is deleted together with its data before the current file is opened.
		File oldFile = appContext.getDatabasePath("waple.sqlite");
		
		if (oldFile.exists() ){
			oldFile.delete();
		}

		File newFile = appContext.getDatabasePath("waple.db");

		// Makes sure the database directory exists before the file is opened.
		newFile.getParentFile().mkdirs();

		// Opened only once per process and shared from then on.
		if ( database == null) {
			database = SQLiteDatabase.openOrCreateDatabase(newFile, null);
		}

		// Private mode starts with the older columns and tables, and updateTable adds the rest.
		// The other mode creates its tables here at once.
		if ( WapleSDKJniManager.isPrivateMode(appContext)) {
			database.execSQL("CREATE TABLE IF NOT EXISTS AUTH_KEY "
					+ "(M TEXT NOT NULL, E TEXT NOT NULL);");

			database.execSQL("CREATE TABLE IF NOT EXISTS WAPLE_DATA ( BSSID TEXT,    SSID "
					+ "TEXT,    TIMESTAMP TEXT NOT NULL,    APKEY TEXT,"
					+ "    ADDRESS TEXT,    LAT REAL,    LNG REAL,  "
					+ "FOURSQUARE_ID TEXT, STATUS INTEGER, PLACE_NAME " + "TEXT, PRIMARY KEY( BSSID ))");

		} else {
			database.execSQL( "CREATE TABLE IF NOT EXISTS AUTH_KEY "
					+ "(M TEXT NOT NULL, E TEXT NOT NULL, USERKEY TEXT);");

			database.execSQL( "CREATE TABLE IF NOT EXISTS WAPLE_DATA ( BSSID TEXT,   SSID "
					+ "TEXT,   TIMESTAMP TEXT NOT NULL,   APKEY TEXT,   "
					+ "ADDRESS TEXT,   LAT REAL,   LNG REAL,  "
					+ "FOURSQUARE_ID TEXT,  STATUS INTEGER, PLACE_NAME TEXT, "
					+ "SHOP_IDX INTEGER, WIFI_IDX INTEGER, PREMIUM INTEGER DEFAULT 0, OPENSTATUS INTEGER DEFAULT 0, PRIMARY KEY( BSSID ));");

			database.execSQL( "CREATE TABLE IF NOT EXISTS WAPLE_HISTORY ( SSID TEXT NOT NULL,   "
					+ " TIMESTAMP TEXT );");

			database.execSQL( "CREATE TABLE IF NOT EXISTS WAPLE_LOG ( KIND INTEGER NOT NULL, TIMESTAMP "
					+ "TEXT NOT NULL );");

			database.execSQL( "CREATE TABLE IF NOT EXISTS WAPLE_CC ( SCANDATA BLOB NOT NULL, TIMESTAMP TEXT );");
			
			database.execSQL( "CREATE TABLE IF NOT EXISTS WAPLE_PE ( IDX INTEGER NOT NULL, PI "
					+ "BLOB NOT NULL, TIMESTAMP TEXT NOT NULL, PRIMARY KEY( IDX ));");
			
			database.execSQL( "CREATE TABLE IF NOT EXISTS WAPLE_NS ( IDX INTEGER NOT NULL, TICKER "
					+ "TEXT, TITLE TEXT, CONTENT TEXT, TIMESTAMP TEXT, PRIMARY KEY( IDX ));");
		
		}
	}
}
