/*
 * Opens the app's SQLCipher-encrypted database once per process and brings its schema up to date,
 * tracking progress in two SharedPrefs keys: "Init" for the base table and "SP_DB_VER" for the
 * migration level. getInstance must run first, because updateTable and putData read the static
 * inst and mSqliteDatabase it sets.
 */
package net.norvito.waple;

import android.content.ContentValues;
import android.content.Context;

import java.io.File;

import net.sqlcipher.database.SQLiteDatabase;
import net.norvito.waplesdk.SharedPrefs;

public class SecretDBProxy{
	
	private static SecretDBProxy inst = null;
	private static SQLiteDatabase mSqliteDatabase = null;
	private Context mContext = null;
		
	private SecretDBProxy(Context con){
		mContext = con;
		InitSecretDB();
	}
	
	//TODO SQLiteDatabase 공통으로 사용하기 위해 생성하는 시점을 App Start 로
	//해당 객체 사용시점을 Util 이용하기전 App 시작시 Application 에서 생성하거나 Activitiy onCreate 시 해야함 
	public static SQLiteDatabase getInstance(Context con){
		// Only the first call builds the proxy and migrates; later calls ignore their context and
		// return the same database.
		if(inst == null){
			inst = new SecretDBProxy(con);
			updateTable();
		}
		
		return mSqliteDatabase;
	}
	
	//Application 에서 호출할만 한 메쏘드
	public static synchronized void updateTable(){
		//1. db 테이블 생성
		if(!SharedPrefs.getbooleanSharedPreference(inst.mContext,"Init")){
			// The composite key makes putData's replace overwrite a row with the same BSSID and
			// APKEY pair.
			mSqliteDatabase.rawExecSQL("CREATE TABLE IF NOT EXISTS WAPLE_DATA ( "
								+ "BSSID TEXT, "
								+ "   SSID TEXT, "
								+ "   TIMESTAMP TEXT NOT NULL, "
								+ "   APKEY TEXT, "
								+ "   ADDRESS TEXT, "
								+ "   LAT REAL, "
								+ "   LNG REAL, "
								+ " FOURSQUARE_ID TEXT, STATUS INTEGER, PLACE_NAME TEXT, PRIMARY KEY( BSSID, APKEY ))");			
			SharedPrefs.putbooleanSharedPreference(inst.mContext,"Init",true);
		}
		
		//2. db 버젼 확인
		String strVer = SharedPrefs.getStringSharedPreference(inst.mContext,"SP_DB_VER");
		// An empty version, as on a new or reset file, counts as 0 and runs both steps below; a
		// stored "2" runs only the second, and "3" skips both.
		int ver = 0;
		if(strVer.isEmpty())
			ver = 0;
		else
			ver = Integer.parseInt(strVer);
		
		//3. table migration
		if(ver < 3){
			// WAPLE_DATA 테이블에 컬럼 추가(프리미엄 계정, 업소 오픈 상태)
			if(ver < 2){
				// ADD COLUMN has no existence check, so these steps rely on the stored version
				// matching the file, which is why InitSecretDB resets it for a new file.
				mSqliteDatabase.rawExecSQL("ALTER TABLE WAPLE_DATA ADD COLUMN PREMIUM INTEGER DEFAULT 0");
				mSqliteDatabase.rawExecSQL("ALTER TABLE WAPLE_DATA ADD COLUMN OPENSTATUS INTEGER DEFAULT 0");
			}		
			
			// DB 스키마 변경
			if(ver < 3){
				mSqliteDatabase.rawExecSQL("DROP TABLE IF EXISTS WAPLE_BUSSINES_DATA");
				mSqliteDatabase.rawExecSQL("ALTER TABLE WAPLE_DATA ADD COLUMN SHOP_IDX INTEGER");
				mSqliteDatabase.rawExecSQL("CREATE TABLE IF NOT EXISTS WAPLE_SHOP ( SHOP_IDX INTEGER NOT NULL PRIMARY KEY, "
								+ " NAME_KR TEXT, "
								+ "  NAME_US TEXT, "
								+ "  ADDRESS_KR TEXT, "
								+ "   ADDRESS_US TEXT, "
								+ " INTRODUCE_KR TEXT, "
								+ "   INTRODUCE_US TEXT, "
								+ " TEL TEXT, "
								+ "  LAT REAL, "
								+ "  LNG REAL, "
								+ "   AP_USE  NUMERIC )");
			}
			
			SharedPrefs.putStringSharedPreference(inst.mContext,"SP_DB_VER", String.valueOf(3));
		}
	}
	
	public static synchronized void putData(ContentValues values, String tableName){
		
		// replace returns -1 on failure, which is shown as a toast and not passed to the caller.
		if(mSqliteDatabase.replace(tableName, null, values) == -1)		
			WapleToastMakerProxy.getInstance(inst.mContext).showToast(inst.mContext.getResources().getString(R.string.DB_Insert_Fail_Msg));
	}

	 private synchronized void InitSecretDB() {
	    		// The native SQLCipher libraries must load before any database is opened.
	    		SQLiteDatabase.loadLibs(mContext);
	    		File databaseFile = mContext.getDatabasePath("waple.sqlite");
	    		// Creates the databases directory if it does not exist yet, so the open below can
	    		// create the file.
	    		databaseFile.getParentFile().mkdirs();
	    		// WapleDatabase deletes this file: a new file gets its tables again.
	    		if(!databaseFile.exists()) {
	    			SharedPrefs.putbooleanSharedPreference(mContext,"Init",false);
	    			SharedPrefs.putStringSharedPreference(mContext,"SP_DB_VER","");
	    		}
	    		
	    		if(mSqliteDatabase == null){
	    			mSqliteDatabase = SQLiteDatabase.openOrCreateDatabase(databaseFile,"<DB_PASSWORD>",null);
	    		}
	 }
	 
}
