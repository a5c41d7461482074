/*
 * Wraps a SQLite helper's read and write handles and a private SharedPreferences file named after
 * the class. Reads go through raw SQL with bound arguments. Inserts and deletes touch only
 * user_stock, and only while the write handle is open and not read-only, returning 0 or -1
 * otherwise. Static helpers lazily create a shared Calendar and date format for callers.
 */
package com.appspot.sohguanh.StockTrackerAd;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class StockTrackerStore {
	
	public static Calendar s_currCal;
	public static Calendar s_cal;
	
	public static String TAG = StockTrackerStore.class.getSimpleName();
	
	public static SimpleDateFormat s_sdf;

	public static String STORE_TAG = "store_folder";
	
	private StockTrackerDBHelper m_sqlHelper;	
	
	private SQLiteDatabase m_dbRead;
	private SQLiteDatabase m_dbWrite;	
	
	private SharedPreferences m_appInfo;
	private SharedPreferences.Editor m_appInfoEditor;


	/**
	 * Created on the first call and then shared by every caller, so changes one caller makes to it
	 * are seen by all.
	 */
	public static Calendar getCalendar() {
		if (s_cal == null) {
			s_cal = Calendar.getInstance();
		}
		return s_cal;
	}
	
	public static SimpleDateFormat getDateFormat() {
		if (s_sdf == null) {
			s_sdf = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());		
		}
		return s_sdf;
	}

	/**
	 * An SQLiteException is swallowed. Any handle not reached before the failure stays null.
	 */
	public StockTrackerStore(Context context) {
		try {
			m_sqlHelper = new StockTrackerDBHelper(context);
			m_dbRead = m_sqlHelper.getReadableDatabase();
			m_dbWrite = m_sqlHelper.getWritableDatabase();

			m_appInfo = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
			m_appInfoEditor = m_appInfo.edit();
		}
		catch(SQLiteException ex) {
		}
	}

	/**
	 * The value is committed to disk at once, not held in the editor.
	 */
	public void putStoreFolder(String storeFolder) {
		m_appInfoEditor.putString(STORE_TAG, storeFolder);
		writeToDisk();
	}
	
	public String getStoreFolder() {
		return m_appInfo.getString(STORE_TAG, null);
	}
	
	public void writeToDisk() {
		m_appInfoEditor.commit();
	}
	
	/**
	 * True only when both handles are open. getStore uses this to decide when to reopen.
	 */
	public boolean isOpen() {
		return (m_dbWrite.isOpen() && m_dbRead.isOpen());
	}

	/**
	 * The helper is closed after both handles, and this object is not reusable afterwards.
	 */
	public void close() {
		m_dbWrite.close();
		m_dbRead.close();
		m_sqlHelper.close();
	}

	/**
	 * The caller must close the returned cursor.
	 */
	public Cursor getFromStoreRawQuery(String sql, String[] selectionArgs) {
		return m_dbRead.rawQuery(sql, selectionArgs);
	}
	
	public int deleteFromStore(String whereClause, String[] whereArgs) {
		int retnCode = 0;
		// A null whereClause deletes every row, as SQLiteDatabase.delete does.
		if (m_dbWrite.isOpen() && !m_dbWrite.isReadOnly()) {
			retnCode = m_dbWrite.delete("user_stock", whereClause, whereArgs);
		}
		return retnCode;		
	}
	
	/**
	 * whereClause and whereArgs are ignored: only the row with this ROWID is matched.
	 */
	public int deleteFromStore(String whereClause, String[] whereArgs, long rowID) {
		int retnCode = 0;
		if (m_dbWrite.isOpen() && !m_dbWrite.isReadOnly()) {
			retnCode = m_dbWrite.delete("user_stock", "ROWID="+rowID, null);
		}
		return retnCode;		
	}
	
	/**
	 * Inserts the stock into user_stock.
	 * @param node
	 * @return the new row id, -1 if the insert failed or the database is not writable, 0 for a null node
	 */
	public long putToStore(UserStock node) {
		long rowID = 0;
		if (node == null) {
			return rowID;
		}
		
		// From here the default result is -1, so a non-writable database reports -1 and not 0.
		rowID = -1l;
		if (m_dbWrite.isOpen() && !m_dbWrite.isReadOnly()) {			
			ContentValues values = new ContentValues();
			// The keys must match the user_stock column names. BUY_PRICE takes a float and
			// STOCK_DATE the record time value.
			values.put("COUNTRY", node.m_country);
			values.put("STOCK_EXCHG", node.m_stockExchng);
			values.put("STOCK_NAME", node.m_stockName);
			values.put("STOCK_SYMBOL", node.m_stockSymbol);
			values.put("BUY_PRICE", node.m_buyPrice);
			values.put("STOCK_DATE", node.m_recDate);			
			
			rowID = m_dbWrite.insert("user_stock", null, values);		
		}
		return rowID;
	}
	

}
