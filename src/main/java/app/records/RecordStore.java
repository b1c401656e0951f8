/*
 * Stores card transaction records in the records table and reads them back as TransactionRecord
 * objects. Each method gets its connection from one RecordDbHelper, which opens the database on
 * first use and reuses it until close is called. Writes run in a transaction that is marked
 * successful only after the statement returns, so a throwing statement is rolled back. Reads fill
 * records by column position, so insert, queryAll and queryPending must keep the same pairing of
 * fields to columns.
 */
package app.records;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.card.TransactionRecord;
import app.util.AppConfig;
import app.telrerel.util.AppUtils;
import app.telrerel.util.DebugLog;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * 交易记录数据库访问类
 * 
 */
public class RecordStore {
	private static String TAG = AppUtils.getLogTag(RecordStore.class); // 日志标签
	private RecordDbHelper dbHelper; // 数据库管理类对象
	private static final String TABLE_NAME = "records"; // 数据库表名

	/**
	 * 构造函数
	 * 
	 * @param context
	 */
	public RecordStore(Context context) {
		// When the database is first opened, the version passed here is compared with the one
		// stored in the file; a new file runs onCreate.
		dbHelper = new RecordDbHelper(context, RecordDbHelper.DATABASE_VERSION);
	}

	/**
	 * 根据源数据查询本地是否存在此记录
	 * 
	 * @param sourceBytes
	 *            ic卡返回的源数据
	 * @return 0-不存在 非0-存在
	 */
	public int countBySrcBytes(String sourceBytes) {
		// 打开只读连接
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		int count = 0;
		// src_bytes holds the card number written by insert, so this matches on that value.
		Cursor cursor = db.rawQuery("select count(*) from " + TABLE_NAME
				+ " where " + RecordDbHelper.COL_SRC_BYTES + " = ?",
				new String[] { sourceBytes });
		// A count(*) query yields exactly one row, so the loop runs once and count holds the
		// number of matches; 0 means the value is not stored.
		while (cursor.moveToNext()) {
			count = cursor.getInt(0);
		}
		cursor.close();
		return count;
	}

	/**
	 * 根据打印流水号和交易序号查询本地是否存在此记录
	 * 
	 * @param printNo
	 *            打印流水号
	 * @param tradeIndex
	 *            交易序号
	 * @param tradeType
	 *            交易类型
	 * @return 0-不存在 非0-存在
	 */
	public int countByPrintNoSeqType(String printNo, int tradeIndex,
			int tradeType) {
		// 打开只读连接
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		int count = 0;
		// The two ints are bound as text; SQLite applies the INTEGER affinity of trade_seq and
		// trade_type to them, so "5" matches a stored 5. print_no holds the device number written
		// by insert.
		Cursor cursor = db.rawQuery("select count(*) from " + TABLE_NAME
				+ " where " + RecordDbHelper.COL_PRINT_NO + " = ? and "
				+ RecordDbHelper.COL_TRADE_SEQ + " = ? and "
				+ RecordDbHelper.COL_TRADE_TYPE + " = ?", new String[] {
				printNo, "" + tradeIndex, "" + tradeType });
		while (cursor.moveToNext()) {
			count = cursor.getInt(0);
		}
		cursor.close();
		return count;
	}

	/**
	 * 删除
	 * 
	 * @param id
	 */
	public void deleteById(int id) {
		// 打开可写连接
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		// 开启事务
		db.beginTransaction();
		try {
			// Matches at most one row because _id is the primary key; an id with no row deletes
			// nothing and still commits.
			db.delete(TABLE_NAME, "_id=?", new String[] { id + "" });
			// 事务成功
			db.setTransactionSuccessful();
		} finally {
			// 结束事务
			db.endTransaction();
		}
	}

	/**
	 * 批量删除
	 * 
	 * @param startId
	 * @param endId
	 */
	public void deleteIdRange(int startId, int endId) {
		// 打开可写连接
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		// 开启事务
		db.beginTransaction();
		try {
			// Both bounds are inclusive: startId 3 and endId 5 remove ids 3, 4 and 5, and a
			// startId above endId removes nothing. With the bounds from getIdRange it removes
			// every stored row.
			db.execSQL("delete from " + TABLE_NAME + " where _id>=? and _id <=?",
					new String[] { startId + "", endId + "" });
			// 事务成功
			db.setTransactionSuccessful();
		} finally {
			// 结束事务
			db.endTransaction();
		}
	}

	/**
	 * 更新上传结果
	 * 
	 * @param status
	 *            上传状态
	 * @param point
	 *            上传获得的积分
	 * @param postTime
	 *            上传时间
	 * @param terminalType
	 *            终端类型
	 * @param merchantName
	 *            终端地点
	 * @param id
	 *            本地数据库主键id
	 */
	public void updateUploadResult(int status, int point, String postTime,
			int terminalType, String merchantName, int id) {
		// 打开可写连接
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Setting status to any value other than 1 takes the row out of queryPending's result.
		ContentValues values = new ContentValues();
		values.put(RecordDbHelper.COL_STATUS, status);
		values.put(RecordDbHelper.COL_POINT, point);
		values.put(RecordDbHelper.COL_TERMINAL_TYPE, terminalType);
		values.put(RecordDbHelper.COL_TERMINAL_PLACE, merchantName);
		values.put(RecordDbHelper.COL_POINT, point);
		values.put(RecordDbHelper.COL_UPLOAD_TIME, postTime);

		// 开启事务
		db.beginTransaction();
		try {
			db.update(TABLE_NAME, values, "_id=?",
					new String[] { id + "" });
			// 事务成功
			db.setTransactionSuccessful();
		} finally {
			// 结束事务
			db.endTransaction();
		}
	}

	/**
	 * 插入交易数据
	 * 
	 * @param tr
	 *            {@link TransactionRecord}
	 */
	public void insert(TransactionRecord tr) {
		// 打开可写连接
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		// 构建记录BO对象
		ContentValues values = new ContentValues();

		// Fields are stored under columns whose names differ from them, for example the
		// description in ext_id and the card number in src_bytes; queryAll reads them back by
		// position with the same pairing.
		values.put(RecordDbHelper.COL_EXT_ID, tr.getDescription());
		values.put(RecordDbHelper.COL_CARD_NO, tr.getMerchantName());
		values.put(RecordDbHelper.COL_PRINT_NO, tr.getDeviceNo());
		values.put(RecordDbHelper.COL_TRADE_SEQ, tr.getTradeCode());
		values.put(RecordDbHelper.COL_TRADE_AMOUNT, tr.getAmount());
		values.put(RecordDbHelper.COL_TRADE_TYPE, tr.getTradeType());
		values.put(RecordDbHelper.COL_TRADE_TIME,
				AppConfig.dateTimeFormat.format(tr.getTradeTime()));
		values.put(RecordDbHelper.COL_TERMINAL_NO, tr.getTerminalId());
		values.put(RecordDbHelper.COL_TERMINAL_PLACE, tr.getMerchantId());
		values.put(RecordDbHelper.COL_TERMINAL_TYPE, tr.getBalanceAfter());
		values.put(RecordDbHelper.COL_SRC_BYTES, tr.getCardNo());
		// status is filled from getBalanceBefore, so a new row shows up in queryPending only when
		// that value is 1.
		values.put(RecordDbHelper.COL_STATUS, tr.getBalanceBefore());
		values.put(RecordDbHelper.COL_POINT, tr.getFee());
		// Any exception while formatting the post time stores an empty string instead; queryAll
		// then fails to parse it, logs a warning and leaves the post time unset.
		try {
			values.put(RecordDbHelper.COL_UPLOAD_TIME,
					AppConfig.dateTimeFormat.format(tr.getPostTime()));
		} catch (Exception e) {
			values.put(RecordDbHelper.COL_UPLOAD_TIME, "");
		}

		// 开启事务
		db.beginTransaction();
		try {
			db.insert(TABLE_NAME, null, values);
			// 事务成功
			db.setTransactionSuccessful();
		} finally {
			// 结束事务
			db.endTransaction();
		}
	}

	/**
	 * 获取当前数据库中数据的id范围
	 * 
	 * @return int[0]-最小id int[1]-最大id
	 */
	public int[] getIdRange() {
		int[] range = new int[2];
		// 打开只读链接
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// The aggregate query returns one row; with ids 4, 7 and 9 stored, the result is {4, 9}.
		Cursor cursor = db.rawQuery(
				"select min(_id),max(_id) from " + TABLE_NAME, new String[] {});
		while (cursor.moveToNext()) {
			range[0] = cursor.getInt(0);
			range[1] = cursor.getInt(1);
		}
		cursor.close();
		return range;
	}

	/**
	 * 查询记录总数
	 * 
	 * @return 记录条数
	 */
	public int countAll() {
		// 打开只读链接
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		int count = 0;
		Cursor cursor = db.rawQuery("select count(*) from " + TABLE_NAME,
				new String[] {});
		while (cursor.moveToNext()) {
			count = cursor.getInt(0);
		}
		cursor.close();
		return count;
	}

	/**
	 * 查询全部数据, 按交易时间倒序
	 * 
	 * @return {@link List} 交易记录列表
	 */
	public List<TransactionRecord> queryAll() {
		List<TransactionRecord> records = new ArrayList<TransactionRecord>();
		// 打开只读链接
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// trade_time is stored as text in AppConfig.dateTimeFormat, so the newest-first order
		// compares the string form that insert writes.
		Cursor cursor = db.rawQuery("select * from " + TABLE_NAME
				+ " order by trade_time desc", null);
		while (cursor.moveToNext()) {
			TransactionRecord tr = new TransactionRecord();
			// Positions follow CREATE_TABLE_SQL: 0 is _id, 1 is ext_id, through 14 for
			// upload_time; adding or reordering columns there shifts every index here and in
			// queryPending.
			tr.setIndex(cursor.getInt(0));
			tr.setDescription(cursor.getString(1));
			tr.setMerchantName(cursor.getString(2));
			tr.setDeviceNo(cursor.getString(3));
			tr.setTradeCode(cursor.getInt(4));
			tr.setAmount(cursor.getInt(5));
			tr.setTradeType(cursor.getInt(6));
			// A trade time that fails to parse prints a stack trace and leaves the record's trade
			// time unset; the row is still added.
			try {
				tr.setTradeTime(AppConfig.dateTimeFormat.parse(cursor
						.getString(7)));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			tr.setTerminalId(cursor.getString(8));
			tr.setMerchantId(cursor.getString(9));
			tr.setBalanceAfter(cursor.getInt(10));
			tr.setCardNo(cursor.getString(11));
			tr.setBalanceBefore(cursor.getInt(12));
			tr.setFee(cursor.getInt(13));
			try {
				tr.setPostTime(AppConfig.dateTimeFormat.parse(cursor
						.getString(14)));
			} catch (ParseException e) {
				DebugLog.logWarn(TAG, e.getMessage());
			}
			records.add(tr);
		}
		cursor.close();

		return records;
	}

	/**
	 * 查询状态为1的数据
	 * 
	 * @return {@link List} 交易记录列表
	 */
	public List<TransactionRecord> queryPending() {
		List<TransactionRecord> records = new ArrayList<TransactionRecord>();
		// 打开只读链接
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Returns only rows whose status is exactly 1, with no ordering clause.
		Cursor cursor = db.rawQuery("select * from " + TABLE_NAME
				+ " where status = 1", null);
		while (cursor.moveToNext()) {
			TransactionRecord tr = new TransactionRecord();
			tr.setIndex(cursor.getInt(0));
			tr.setDescription(cursor.getString(1));
			tr.setMerchantName(cursor.getString(2));
			tr.setDeviceNo(cursor.getString(3));
			tr.setTradeCode(cursor.getInt(4));
			tr.setAmount(cursor.getInt(5));
			tr.setTradeType(cursor.getInt(6));
			try {
				tr.setTradeTime(AppConfig.dateTimeFormat.parse(cursor
						.getString(7)));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			tr.setTerminalId(cursor.getString(8));
			tr.setMerchantId(cursor.getString(9));
			tr.setBalanceAfter(cursor.getInt(10));
			tr.setCardNo(cursor.getString(11));
			tr.setBalanceBefore(cursor.getInt(12));
			// Columns 13 and 14 are not read here, so fee and post time stay unset on these
			// records.
			records.add(tr);
		}
		cursor.close();

		return records;
	}

	/**
	 * 删除全部数据
	 */
	public void deleteAll() {
		// 打开可写链接
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// 开启事务
		db.beginTransaction();
		try {
			// 执行删除
			db.delete(TABLE_NAME, null, null);
			// 事务成功
			db.setTransactionSuccessful();
		} finally {
			// 结束事务
			db.endTransaction();
		}
	}

	/**
	 * 释放资源
	 */
	public void close() {
		// After this, a later call through the same store makes the helper open the database
		// again.
		if (dbHelper != null) {
			dbHelper.close();
		}
	}
}
