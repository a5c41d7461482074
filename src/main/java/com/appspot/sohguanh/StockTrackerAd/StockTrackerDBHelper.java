package com.appspot.sohguanh.StockTrackerAd;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;

/**
 * Creates StockTracker.db and seeds the stock table from the bundled CSV assets. user_stock starts
 * empty.
 */
public class StockTrackerDBHelper extends SQLiteOpenHelper {

	/**
	 * onUpgrade is empty, so raising this number keeps the existing tables and data as they are.
	 */
	private static final int DATABASE_VERSION = 1;
	private Context m_context;

	private static final String DATABASE_NAME = "StockTracker.db";
	private static final String DB_TABLE_CREATE = "CREATE TABLE stock (COUNTRY TEXT NOT NULL, STOCK_EXCHG TEXT NULL, STOCK_NAME TEXT NOT NULL, STOCK_SYMBOL TEXT NOT NULL, STOCK_DATE NUMERIC NOT NULL);";
	private static final String DB_TABLE_CREATE_2 = "CREATE TABLE user_stock (COUNTRY TEXT NOT NULL, STOCK_EXCHG TEXT NULL, STOCK_NAME TEXT NOT NULL, STOCK_SYMBOL TEXT NOT NULL, BUY_PRICE NUMERIC NOT NULL, STOCK_DATE NUMERIC NOT NULL);";
	private static final String DB_INDEX_CREATE = "CREATE INDEX IDX_1 ON stock (STOCK_SYMBOL);";
	private static final String DB_INDEX_CREATE_2 = "CREATE INDEX IDX_2 ON user_stock (STOCK_SYMBOL);";

    public static final String TABLE_NAME = "stock";
    public static final String TABLE_NAME_2 = "user_stock";

	public StockTrackerDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        m_context = context;        
	}
	
	/**
	 * Runs only when the database file does not exist yet, so the CSV seed happens once per
	 * install.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {		
		db.execSQL(DB_TABLE_CREATE);
		db.execSQL(DB_INDEX_CREATE);
		db.execSQL(DB_TABLE_CREATE_2);
		db.execSQL(DB_INDEX_CREATE_2);
		oneTimeLoad(db,"stock_argentina.csv");
		oneTimeLoad(db,"stock_australia.csv");
		oneTimeLoad(db,"stock_brazil.csv");
		oneTimeLoad(db,"stock_canada.csv");
		oneTimeLoad(db,"stock_france.csv");
		oneTimeLoad(db,"stock_germany.csv");
		oneTimeLoad(db,"stock_hongkong.csv");
		oneTimeLoad(db,"stock_india.csv");
		oneTimeLoad(db,"stock_italy.csv");
		oneTimeLoad(db,"stock_mexico.csv");
		oneTimeLoad(db,"stock_newzealand.csv");
		oneTimeLoad(db,"stock_singapore.csv");
		oneTimeLoad(db,"stock_uk.csv");
		oneTimeLoad(db,"stock_usa.csv");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {		
	}
	
	/**
	 * Each file loads in its own transaction, nested in the one that SQLiteOpenHelper runs onCreate
	 * in. A nested transaction that ends unsuccessful fails that outer one and so every table, so
	 * after any exception the file's own rows are deleted and its transaction still ends
	 * successful; the other files still load.
	 */
	private void oneTimeLoad(SQLiteDatabase dbWrite, String csvFileName) {
		SQLiteStatement insertStmt = null;
		BufferedReader br = null;
		boolean loaded = false;
		// Rows past this ROWID are the ones this file adds.
		long lastRowID = DatabaseUtils.longForQuery(dbWrite, "select ifnull(max(ROWID), 0) from stock", null);
		try {
			StringBuilder insertSQL = new StringBuilder();
			
			insertSQL.append("insert into stock (COUNTRY,STOCK_EXCHG,STOCK_NAME,STOCK_SYMBOL,STOCK_DATE) values (?, ?, ?, ?, ?)");
			insertStmt = dbWrite.compileStatement(insertSQL.toString());
			
			dbWrite.beginTransaction();
		
			// Every row from one file gets the same load time, in epoch milliseconds.
			long currDate = Calendar.getInstance().getTimeInMillis();
								
			AssetManager assetManager = m_context.getAssets();
						
			InputStream is = assetManager.open(csvFileName);
        	br = new BufferedReader(new InputStreamReader(is));
        	
            String line;
            while ((line = br.readLine()) != null) {
                // Expected order is name, symbol, exchange, country. A plain split breaks quoted
                // commas, and a line with fewer than 4 fields throws and takes out the whole
                // file.
                String[] res = line.split(","); 
                
            	insertStmt.bindString(1, res[3]);  //country
            	insertStmt.bindString(2, res[2]);  //stock exchange
        		insertStmt.bindString(3, res[0]);  //stock name
        		insertStmt.bindString(4, res[1]);  //stock symbol
        		insertStmt.bindLong(5, currDate);  //date record
        		insertStmt.execute();
            }

  			dbWrite.setTransactionSuccessful();
  			loaded = true;
        }
        catch (IOException ioe) {
            System.out.println(ioe.getMessage());
        }
        catch (Exception e) {
            System.out.println(e.getMessage());
        }
        finally {
			if (!loaded) {
				dbWrite.delete("stock", "ROWID > ?", new String[] { String.valueOf(lastRowID) });
				dbWrite.setTransactionSuccessful();
			}
			dbWrite.endTransaction();
			if (insertStmt != null) {
				insertStmt.close();
			}
			try {
				if (br != null) {
					br.close();
				}
			}
			catch (IOException ioe) {
				System.out.println(ioe.getMessage());
			}
        }
        	
	}

}
