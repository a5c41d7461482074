/*
 * Lets the user pick a country, then an exchange, then a stock from the stock table, and save the
 * chosen symbol with a buy price into user_stock. Each spinner's selection listener loads the next
 * spinner through a background query: country leads to setExchange, exchange leads to setStock,
 * and stock fills the symbol field. Each query's result installs a fresh adapter and selects a
 * remembered index. The m_sel* indices and m_stock* strings are shared by the listeners, the tasks
 * and onSaveInstanceState, so a rotation can restore the same picks. getStore opens the store on
 * demand and onDestroy closes it.
 */
package com.appspot.sohguanh.StockTrackerAd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StockTrackerSetup extends Activity {
	
	public static String TAG = StockTrackerSetup.class.getSimpleName();
	
	/**
	 * Each of the three loading tasks shows a new dialog here in onPreExecute, and its
	 * onPostExecute cancels whatever dialog this field then holds.
	 */
	private ProgressDialog 				m_progressDialog;
	
	private Resources 					m_resources;
	
	private ScrollView 					m_scrollview;
	private EditText 					m_edtStockSymbol;
	private EditText 					m_edtBuyPrice;
	
	private Spinner 					m_spinnerCountry;
	private Spinner 					m_spinnerExchange;
	private Spinner 					m_spinnerStock;
	
	/**
	 * The three adapters are rebuilt whenever a query returns rows, and SelectedDropDown reads
	 * items from them by position.
	 */
	private ArrayAdapter<String> 		m_countryAdapter;
	private ArrayAdapter<String> 		m_exchangeAdapter;
	private ArrayAdapter<ArrayItem> 	m_stockAdapter;
	
	/**
	 * These are the values written with the stock on save. Country and exchange come from the
	 * first two spinners, and name and symbol come from the stock spinner.
	 */
	private String						m_stockCountry;
	private String						m_stockExchng;
	private String						m_stockName;
	private String						m_stockSymbol;
	
	private Button 						m_btnSave;
	private Button 						m_btnExit;

	private StockTrackerStore 			m_store;

	/**
	 * Remembered spinner positions. A parent pick that differs from the remembered one resets them
	 * to 0, they are saved across rotation, and each task applies its index with setSelection once
	 * its adapter is set.
	 */
	private int							m_selCountry;
	private int							m_selExchange;
	private int							m_selStock;

	/**
	 * One stock row. toString returns only the name, so the spinner shows the name while the
	 * symbol goes to m_edtStockSymbol.
	 */
	class ArrayItem {

		public String m_stockName;
		public String m_stockSymbol;
		
		public ArrayItem(String name, String symbol) {
			m_stockName = name;
			m_stockSymbol = symbol;
		}
		
		@Override
		public String toString() {
			return m_stockName;
		}
	}
	

	/**
	 * Builds one centred TextView per position and keeps it in m_listLayout under that position, so
	 * a position always gets back the view first built for it. convertView is never reused.
	 */
	class MyArrayAdapter<T> extends ArrayAdapter {
		
	    private List<ArrayItem> 	m_list;
	    /**
	     * Maps each position to the TextView first built for it, so repeated getView calls hand
	     * back the same object.
	     */
	    private Map<Integer, View> 	m_listLayout;
	    private Context 			m_context;

	    public MyArrayAdapter(Context context, int textViewResourceId, List<ArrayItem> objects) {
	        super(context, textViewResourceId, objects);
	        m_context = context;
	        m_list = objects;
	        m_listLayout = new HashMap<Integer, View>(); 
	    }

	    /**
	     * Every row is selectable, so the spinner treats no entry as a disabled separator.
	     */
	    public boolean areAllItemsEnabled() {
	        return true;
	    }

	    public boolean isEnabled(int position) {
	        return true;
	     }  
	    
		/**
		 * Returns null when the list is empty or the position is past its end. A new view is built
		 * only when none is cached for the position yet.
		 */
		private View getView(int position) {
			View view = null;
			
			// An empty or null list yields null without touching the cache.
			if (m_list != null && !m_list.isEmpty()) {
				if (m_listLayout.get(position) == null) {
					try {
						ArrayItem item = m_list.get(position);
						view = new TextView(m_context);
						((TextView)view).setTextSize(18);
						((TextView)view).setTextColor(Color.BLACK);
						((TextView)view).setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
						((TextView)view).setText(item.m_stockName);
						m_listLayout.put(position, view);
					} 
					catch (IndexOutOfBoundsException ex) {
						view = null;
					}						
				}
				else {
					try {
						view = m_listLayout.get(position);
					}
					catch (IndexOutOfBoundsException ex) {
					}							
				}
			}
			return view;
		}

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	View view = null;
	    	
	    	// Both branches look up the cached or newly built view for the position, so
	    	// convertView plays no part in the result.
	    	if (convertView == null) {
	    		view = getView(position);
	    	}
	    	else {
	    		view = getView(position);
	    	}	    	

	    	return view;
	    }
	    
	    @Override
	    public ArrayItem getItem(int position) {
	    	// Returns null on an empty list, which the stock listener checks before using the
	    	// item.
	    	return (m_list != null && !m_list.isEmpty() ? m_list.get(position) : null);
	    }
	}
	
	/**
	 * One listener class serves all three spinners. m_mode decides which fields it updates and
	 * which next query it starts.
	 */
	class SelectedDropDown implements AdapterView.OnItemSelectedListener {
		
		private Context m_context;
		private int m_mode; //0=country, 1=exchange, 2=stock
		
		public SelectedDropDown(Context context, int mode) {
			m_context = context;	
			m_mode = mode;
		}
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			
			if (m_mode == 0) {
				// A new pick of a country starts its exchange and stock at their first entry; the
				// same pick, as after a rotation, keeps the restored ones.
				if (position != ((StockTrackerSetup)m_context).m_selCountry) {
					((StockTrackerSetup)m_context).m_selExchange = 0;
					((StockTrackerSetup)m_context).m_selStock = 0;
				}
				((StockTrackerSetup)m_context).m_selCountry = position;
				((StockTrackerSetup)m_context).m_stockCountry = m_countryAdapter.getItem(position);
				
				((StockTrackerSetup)m_context).setExchange(m_countryAdapter.getItem(position));
			}
			else if (m_mode == 1) {
				// A different exchange starts the stock list at its first entry. Re-selecting the
				// same index keeps a restored stock position.
				if (position != ((StockTrackerSetup)m_context).m_selExchange) {
					((StockTrackerSetup)m_context).m_selStock = 0;
				}
				((StockTrackerSetup)m_context).m_selExchange = position;
				((StockTrackerSetup)m_context).m_stockExchng = m_exchangeAdapter.getItem(position);
				
				// The country name is read back through the remembered country index, because the
				// exchange callback is not given it.
				String ctry = m_countryAdapter.getItem(((StockTrackerSetup)m_context).m_selCountry);
				((StockTrackerSetup)m_context).setStock(ctry, m_exchangeAdapter.getItem(position));
			}
			else if (m_mode == 2) {
				((StockTrackerSetup)m_context).m_selStock = position;
				
				// With an empty list the adapter returns null, and the symbol field and stock
				// fields stay as they were.
				ArrayItem item = m_stockAdapter.getItem(position);
				if (item != null) {
					((StockTrackerSetup)m_context).m_edtStockSymbol.setText(item.m_stockSymbol);
					
					((StockTrackerSetup)m_context).m_stockName = item.m_stockName;
					((StockTrackerSetup)m_context).m_stockSymbol = item.m_stockSymbol;
				}
			}
			
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
		
	}
	
	/**
	 * Loads the distinct country names in ascending order on a worker thread. For example, stock
	 * rows for US, US and SG give ["SG", "US"], because group by keeps one row per country.
	 */
	private void setCountry() {
		AsyncTask<Void, Void, ArrayList<String>> async = new AsyncTask<Void, Void, ArrayList<String>>(){
			
			protected void onPreExecute() {
				m_progressDialog = ProgressDialog.show(StockTrackerSetup.this, null, m_resources.getString(R.string.loading));
				m_progressDialog.setIndeterminate(true);
				m_progressDialog.setCancelable(true);
			}

			@Override
			protected ArrayList<String> doInBackground(Void... params) {
				ArrayList<String> list = new ArrayList<String>();
				StringBuffer query = new StringBuffer("select country");
				query.append(" from stock group by country order by country asc");
				Cursor cursor = getStore().getFromStoreRawQuery(query.toString(), null);
				// On an empty cursor, isAfterLast is already true after moveToFirst, so the loop
				// adds nothing and an empty list is returned.
				cursor.moveToFirst();
				while(!cursor.isAfterLast()) {
					list.add(cursor.getString(0));
					cursor.moveToNext();
				}
				cursor.close();	
				return list;
			}
			
			protected void onPostExecute(ArrayList<String> result) {
				m_progressDialog.cancel();
				// No rows leaves the spinner without a new adapter. No selection callback then
				// follows, so the exchange and stock spinners are not reloaded.
				if (!result.isEmpty()) {
				    m_countryAdapter = new ArrayAdapter<String>(StockTrackerSetup.this, R.layout.spinner_view, result);
				    m_spinnerCountry.setAdapter(m_countryAdapter);		
				    // Setting the adapter and selection leads to the mode-0 callback, which stores
				    // the country and starts setExchange.
				    m_spinnerCountry.setSelection(m_selCountry);
				}
			}
			
		};
		
		async.execute();
	}
	
	/**
	 * Loads the distinct exchanges of one country, bound through the ? placeholder, sorted
	 * ascending.
	 */
	private void setExchange(String country) {
		AsyncTask<String, Void, ArrayList<String>> async = new AsyncTask<String, Void, ArrayList<String>>(){
			
			protected void onPreExecute() {
				m_progressDialog = ProgressDialog.show(StockTrackerSetup.this, null, m_resources.getString(R.string.loading));
				m_progressDialog.setIndeterminate(true);
				m_progressDialog.setCancelable(true);
			}

			@Override
			protected ArrayList<String> doInBackground(String... params) {
				ArrayList<String> list = new ArrayList<String>();
				StringBuffer query = new StringBuffer("select stock_exchg");
				query.append(" from stock where country=?" + " group by stock_exchg order by stock_exchg asc");
				// params[0] is the country passed to execute.
				Cursor cursor = getStore().getFromStoreRawQuery(query.toString(), new String[] { String.valueOf(params[0]) });
				cursor.moveToFirst();
				while(!cursor.isAfterLast()) {
					list.add(cursor.getString(0));
					cursor.moveToNext();
				}
				cursor.close();	
				return list;
			}
			
			protected void onPostExecute(ArrayList<String> result) {
				m_progressDialog.cancel();
				if (!result.isEmpty()) {
				    m_exchangeAdapter = new ArrayAdapter<String>(StockTrackerSetup.this, R.layout.spinner_view, result);
				    m_spinnerExchange.setAdapter(m_exchangeAdapter);		
				    m_spinnerExchange.setSelection(m_selExchange);				
				}
			}
			
		};
		
		async.execute(country);
	}
	
	/**
	 * Loads name and symbol for every stock in the given country and exchange, sorted by name.
	 */
	private void setStock(String country, String exchg) {
		AsyncTask<ArrayList<String>, Void, ArrayList<ArrayItem>> async = new AsyncTask<ArrayList<String>, Void, ArrayList<ArrayItem>>(){
			
			protected void onPreExecute() {
				m_progressDialog = ProgressDialog.show(StockTrackerSetup.this, null, m_resources.getString(R.string.loading));
				m_progressDialog.setIndeterminate(true);
				m_progressDialog.setCancelable(true);
			}

			@Override
			protected ArrayList<ArrayItem> doInBackground(ArrayList<String>... params) {
				ArrayList<ArrayItem> list = new ArrayList<ArrayItem>();
				StringBuffer query = new StringBuffer("select stock_name,stock_symbol");
				query.append(" from stock where country=?" + " and stock_exchg=? order by stock_name asc");
				// params[0] is the two-element list built below: index 0 is the country and index
				// 1 is the exchange.
				Cursor cursor = getStore().getFromStoreRawQuery(query.toString(), new String[] { String.valueOf(params[0].get(0)), String.valueOf(params[0].get(1)) });
				cursor.moveToFirst();
				while(!cursor.isAfterLast()) {
					list.add(new ArrayItem(cursor.getString(0), cursor.getString(1)));
					cursor.moveToNext();
				}
				cursor.close();	
				return list;
			}
			
			protected void onPostExecute(ArrayList<ArrayItem> result) {
				m_progressDialog.cancel();
				if (!result.isEmpty()) {
					// MyArrayAdapter is used here so that each stock row is a centred black
					// TextView built once per position.
					m_stockAdapter = new MyArrayAdapter<ArrayItem>(StockTrackerSetup.this, R.layout.spinner_view, result);
					m_spinnerStock.setAdapter(m_stockAdapter);
					m_spinnerStock.setSelection(m_selStock);
				}
			}
			
		};
		
		// Both strings travel as one list because the task takes a single parameter type. Their
		// order must match the get(0) and get(1) reads in doInBackground.
		ArrayList<String> list = new ArrayList<String>();
		list.add(country);
		list.add(exchg);
		async.execute(list);
	}
	
	/**
	 * Builds a new store when none exists yet or when either database handle has been closed. It
	 * is called both from worker threads and from the save click.
	 */
	private StockTrackerStore getStore() {
		if ((m_store == null) || (!m_store.isOpen())) {
			m_store = new StockTrackerStore(this);					
		}
		return m_store;
	}	
	
	/**
	 * Must run after setContentView, since every findViewById here depends on the setup layout.
	 */
	private void init(Bundle savedInstanceState) {
		
		m_resources = getResources();
		
		m_scrollview = (ScrollView)findViewById(R.id.scrollView);
		
		m_edtStockSymbol = (EditText)findViewById(R.id.edtStockSymbol);
		m_edtBuyPrice = (EditText)findViewById(R.id.edtBuyPrice);
		
		// Restores the chosen strings and the text fields before the spinners are wired. The
		// remembered indices are restored further down.
		if (savedInstanceState != null) {
			m_stockCountry = savedInstanceState.getString("stockCountry");
			m_stockExchng = savedInstanceState.getString("stockExchng");
			m_stockName = savedInstanceState.getString("stockName");
			m_stockSymbol = savedInstanceState.getString("stockSymbol");
			m_edtStockSymbol.setText(m_stockSymbol);
			m_edtBuyPrice.setText(savedInstanceState.getString("buyPrice"));
		}
		
		m_spinnerCountry = (Spinner)findViewById(R.id.spinnerCountry);
		m_spinnerCountry.setOnItemSelectedListener(new SelectedDropDown(this, 0));

		m_spinnerExchange = (Spinner)findViewById(R.id.spinnerExchange);
		m_spinnerExchange.setOnItemSelectedListener(new SelectedDropDown(this, 1));

		m_spinnerStock = (Spinner)findViewById(R.id.spinnerStock);
		m_spinnerStock.setOnItemSelectedListener(new SelectedDropDown(this, 2));
		
		setCountry();

		// These assignments run after setCountry() starts but before its onPostExecute, which is
		// posted to the main thread and waits until onCreate returns. So the task selects the
		// restored indices.
		if (savedInstanceState != null) {
			m_selCountry = savedInstanceState.getInt("selCountry");
			m_selExchange = savedInstanceState.getInt("selExchange");
			m_selStock = savedInstanceState.getInt("selStock");
		}
		else {
			// The spinners have no adapter yet at this point. Positions start from the fields'
			// default of 0.
			m_spinnerCountry.setSelection(0);
			m_spinnerExchange.setSelection(0);
			m_spinnerStock.setSelection(0);
		}

		m_btnSave = (Button)findViewById(R.id.btnSave);
		m_btnSave.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				String symbolName = m_edtStockSymbol.getText().toString();
				
				// An empty symbol field skips saving and shows the error_1 dialog instead.
				if ((symbolName != null) && (!"".equalsIgnoreCase(symbolName))) {
				
					// An empty or unparsable price is saved as 0.0. For example, "abc" gives 0.0
					// and "12.5" gives 12.5.
					float price = 0.0f;
					try {
						price = Float.parseFloat(m_edtBuyPrice.getText().toString());
					}
					catch(NumberFormatException ex) {						
					}
					
					// The symbol is re-read from the field and upper-cased, so a typed "d05" is
					// stored as "D05", and the record time is the current moment in milliseconds.
					// Country, exchange and name come from the last spinner picks, not from the
					// field.
					getStore().putToStore(new UserStock(-1, m_stockCountry, m_stockExchng, m_stockName, m_edtStockSymbol.getText().toString().toUpperCase(), price, Calendar.getInstance().getTimeInMillis()));
					
					AlertDialog.Builder builder = new AlertDialog.Builder(StockTrackerSetup.this);
					builder.setTitle(m_resources.getString(R.string.app_name));
					builder.setMessage(m_resources.getString(R.string.save_success));
					
					builder.setCancelable(false);
					builder.setPositiveButton(m_resources.getString(R.string.ok), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
								
					builder.show();
				}
				else {
					AlertDialog.Builder builder = new AlertDialog.Builder(StockTrackerSetup.this);
					builder.setTitle(m_resources.getString(R.string.app_name));
					builder.setMessage(m_resources.getString(R.string.error_1));
					
					builder.setCancelable(false);
					builder.setPositiveButton(m_resources.getString(R.string.ok), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
								
					builder.show();					
				}
				
			}
			
		});			
		
		m_btnExit = (Button)findViewById(R.id.btnExit);
		m_btnExit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				finish();
			}
			
		});
				
	}

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout must be set before init, which looks up its views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setup);
        
        init(savedInstanceState);        
    }

    /**
     * This is called the activity is about to be stop but yet to be destroyed so that
     * it can store temp data, NOT for persisting data
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	// The keys written here must match the ones init reads back from the bundle.
    	super.onSaveInstanceState(outState);
    	
    	outState.putInt("selCountry", m_selCountry);
    	outState.putInt("selExchange", m_selExchange);
    	outState.putInt("selStock", m_selStock);
    	
    	outState.putString("stockCountry", m_stockCountry);
    	outState.putString("stockExchng", m_stockExchng);
    	outState.putString("stockName", m_stockName);
    	outState.putString("stockSymbol", m_stockSymbol);
    	
    	outState.putString("buyPrice", m_edtBuyPrice.getText().toString());
    }
    
    @Override
    public void onStart() {
    	super.onStart();
    }

    @Override
    public void onStop() {
    	super.onStop();
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// m_store stays null if no query or save ever ran, so there may be nothing to close.
    	if (m_store != null) {
    		m_store.close();
    	}
    }		
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		boolean res = super.onCreateOptionsMenu(menu);		
		
		// Item ids 0 and 1 are the ones onOptionsItemSelected matches for About and Exit.
		menu.add(Menu.NONE, 0, Menu.NONE, m_resources.getString(R.string.about));
		menu.add(Menu.NONE, 1, Menu.NONE, m_resources.getString(R.string.exit));
				
		return res;
	}	

	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// The superclass result is returned unchanged whichever item was handled.
    	boolean res = super.onOptionsItemSelected(item);		

    	if (item.getItemId() == 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(m_resources.getString(R.string.app_name));
			builder.setMessage(m_resources.getString(R.string.about_msg));
			
			builder.setCancelable(false);
			builder.setPositiveButton(m_resources.getString(R.string.ok), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
						
			builder.show();
    	}
    	else if (item.getItemId() == 1) {
    		finish();
    	}
        return res;
    }	    

}
