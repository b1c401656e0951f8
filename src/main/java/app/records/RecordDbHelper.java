/*
 * Creates and opens the SQLite database telrerel.db, which holds one table of card transaction
 * records. RecordStore constructs this helper with DATABASE_VERSION and uses the column name
 * constants to build its queries. The open helper runs onCreate, which executes CREATE_TABLE_SQL,
 * when the database file is new, and onUpgrade when the stored version is lower than the one
 * passed in.
 */
package app.records;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.telrerel.util.AppUtils;
import app.telrerel.util.DebugLog;

/**
 * Opens the single "records" table in telrerel.db. The schema version comes from the caller.
 */
public class RecordDbHelper extends SQLiteOpenHelper {
	/**
	 * Column names shared with RecordStore in this package.
	 */
	final static String COL_EXT_ID = "ext_id";
	final static String COL_CARD_NO = "card_no";
	final static String COL_PRINT_NO = "print_no";
	final static String COL_TRADE_SEQ = "trade_seq";
	final static String COL_TRADE_AMOUNT = "trade_amount";
	final static String COL_TRADE_TYPE = "trade_type";
	final static String COL_TRADE_TIME = "trade_time";
	final static String COL_TERMINAL_NO = "terminal_no";
	final static String COL_TERMINAL_PLACE = "terminal_place";
	final static String COL_TERMINAL_TYPE = "terminal_type";
	final static String COL_SRC_BYTES = "src_bytes";
	final static String COL_STATUS = "status";
	final static String COL_POINT = "point";
	final static String COL_UPLOAD_TIME = "upload_time";
	/**
	 * RecordStore reads rows by position and relies on this column order: _id is 0, ext_id is 1,
	 * and so on through upload_time at 14.
	 */
	final static String CREATE_TABLE_SQL = "CREATE TABLE " + "records"
			+ " " + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ COL_EXT_ID + " TEXT, "
			+ COL_CARD_NO + " TEXT, "
			+ COL_PRINT_NO + " TEXT, "
			+ COL_TRADE_SEQ + " INTEGER,"
			+ COL_TRADE_AMOUNT + " INTEGER,"
			+ COL_TRADE_TYPE + " INTEGER,"
			+ COL_TRADE_TIME + " TEXT,"
			+ COL_TERMINAL_NO + " TEXT,"
			+ COL_TERMINAL_PLACE + " TEXT,"
			+ COL_TERMINAL_TYPE + " TEXT,"
			+ COL_SRC_BYTES + " TEXT,"
			+ COL_STATUS + " INTEGER,"
			+ COL_POINT + " INTEGER,"
			+ COL_UPLOAD_TIME + " TEXT);";
	/**
	 * RecordStore passes this to the constructor; because onUpgrade only logs, raising it leaves
	 * an existing table unchanged.
	 */
	public static final int DATABASE_VERSION = 2; // 数据库版本号
	private static final String TAG = AppUtils.getLogTag(RecordDbHelper.class); // 日志标签
	private static final String TABLE_NAME = "records"; // 数据库表名
	private static final String DB_NAME = "telrerel.db"; // 数据库名称

	/**
	 * 构造函数
	 * 
	 * @param context
	 * @param version
	 *            数据库版本号
	 */
	public RecordDbHelper(Context context, int version) {
		// Null selects the default cursor factory.
		super(context, DB_NAME, null, version);
	}

	/**
	 * 创建数据库表结构
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		DebugLog.logVerbose(TAG, "onCreate--> " + CREATE_TABLE_SQL);
		// If execSQL throws, the exception is dropped and endTransaction rolls back, since
		// setTransactionSuccessful was never reached.
		try {
			db.beginTransaction();
			db.execSQL(CREATE_TABLE_SQL);
			db.setTransactionSuccessful();
		} catch (Exception e) {
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * 更新数据库结构
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		DebugLog.logVerbose(TAG, "onUpgrade--> " + oldVersion + " to "
				+ newVersion);
	}
}
