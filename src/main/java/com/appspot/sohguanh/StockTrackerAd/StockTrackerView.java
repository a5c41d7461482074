package com.appspot.sohguanh.StockTrackerAd;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Main activity which performs the stock tracking. <br />
 * <br />
 * 
 * This program will use the Yahoo Query API to query for the stock quote. Note
 * that sometimes the query API may not return the result but will return a
 * server busy/error code.<br />
 * <br />
 * 
 * What this program does is to initially get all the stock quotes and also
 * whenever the user have deleted a stock.<br />
 * <br />
 * 
 * A failed quote query is retried a few times, with a pause between the
 * attempts, in the background task. <br />
 * <br />
 */
public class StockTrackerView extends ListActivity {

	/*
	 * Class attributes
	 */
	private static String TAG = "StockTrackerView";
	/**
	 * A failed quote gets up to 3 more attempts after the first, so one stock can take 4 attempts
	 * and 15 seconds of pauses.
	 */
	private static int RETRY_CNT = 3;
	/**
	 * The pause is in milliseconds and runs on the background thread, never on the UI thread.
	 */
	private static long RETRY_URL_INTVL = 5000; // 5 seconds

	/*

	 * Member variables
	 */
	private ProgressDialog m_progressDialog;
	private StockTrackerStore m_store;
	private ArrayList<ListItem> m_list = new ArrayList<ListItem>();
	private MyListAdapter<ListItem> m_adapter;

	private LinearLayout m_topView;
	private LinearLayout m_bottomView;
	private ListView m_listView;

	private Resources m_resources;
	private DisplayMetrics m_metrics;

	private Button m_btnDelAll;
	private Button m_btnExport;
	private Button m_btnExit;

	/**
	 * The store is reopened if it was never opened or has been closed, so callers always get an
	 * open store.
	 */
	private StockTrackerStore getStore() {
		if (m_store == null || !m_store.isOpen()) {
			m_store = new StockTrackerStore(StockTrackerView.this);
		}
		return m_store;
	}

	/**
	 * Deleting one row reloads the whole list and fetches a quote again for every remaining stock.
	 */
	public void delete(long rowID) {
		getStore().deleteFromStore(null, null, rowID);
		refreshListView();
	}

	public void deleteAll() {
		getStore().deleteFromStore("1", null);
		refreshListView();
	}

	/**
	 * Rows are read and quoted on a background thread, with a progress dialog shown until the load
	 * finishes.
	 */
	private void populate(final Bundle savedInstanceState) {
		AsyncTask<Void, Void, ArrayList<ListItem>> asyncTask = new AsyncTask<Void, Void, ArrayList<ListItem>>() {
			@Override
			protected void onPreExecute() {
				m_progressDialog = ProgressDialog.show(StockTrackerView.this, null,
								m_resources.getString(R.string.loading));
				m_progressDialog.setIndeterminate(true); // start in animation
				// Cancelling the dialog only hides it, because no cancel listener is set and the
				// background load keeps running.
				m_progressDialog.setCancelable(true);
			}

			// Returns 0 on success, -1 for a bad URL, -2 for a parse error (a missing or
			// non-numeric price among them) and -3 for an I/O error, so the caller can decide
			// whether to retry.
			private int loadData(ListItem item) {
				int retnCode = 0;
				try {
					// Things can fail here such as:-
					// 1. Yahoo Query API down
					// 2. Yahoo Query API busy, come back later
					// 3. Not able to connect to Yahoo Query API
					// Therefore a retry can be done in the caller of this method
					String YQLStr = "http://query.yahooapis.com/v1/public/yql?" + "q=select%20Bid,Ask,LastTradePriceOnly%20"
						+ "from%20yahoo.finance.quotes%20where%20symbol%20in%20('" + item.m_stockSymbol + "')"
						+ "&env=http://datatables.org/alltables.env" + "&format=xml";

					URL yahooQuery = new URL(YQLStr);
					SAXBuilder builder = new SAXBuilder();
					// never resolve external entities of the downloaded document
					builder.setEntityResolver(new EntityResolver() {
						@Override
						public InputSource resolveEntity(String publicId, String systemId) {
							// Any DTD or entity the response refers to is read as empty text, so
							// parsing never makes a second fetch.
							return new InputSource(new StringReader(""));
						}
					});
					Document document = builder.build(yahooQuery);

					Element rootNode = document.getRootElement();
					List<Element> results = rootNode.getChildren();
					// The first child of the root is taken as the results element, and its quote
					// children hold one entry per symbol.
					List<Element> quoteEle = results.get(0).getChildren("quote");

					// One symbol is queried at a time, so this runs once, and if several quotes
					// came back the last one would win.
					for (Element ele : quoteEle) {
						item.m_bidPrice = ele.getChild("Bid").getValue();
						item.m_askPrice = ele.getChild("Ask").getValue();
						item.m_lastTradePrice = ele.getChild("LastTradePriceOnly").getValue();

						float lastTradePrice = Float.parseFloat(item.m_lastTradePrice);
						float buyPrice = Float.parseFloat(item.m_buyPrice);
						// For example, a last trade of 11.00 against a buy price of 10.00 gives
						// ((11-10)/10)*100, which is "10.00".
						// Formatted with a point in every locale, as getView parses it back.
						item.m_pctChange = String.format(Locale.US, "%.2f", ((lastTradePrice - buyPrice) / buyPrice) * 100);
					}
				} catch (MalformedURLException me) {
					System.out.println("me:" + me.getMessage());
					retnCode = -1;
				} catch (JDOMException je) {
					System.out.println("je:" + je.getMessage());
					retnCode = -2;
				} catch (NumberFormatException | NullPointerException pe) {
					System.out.println("pe:" + pe.getMessage());
					retnCode = -2;
				} catch (IOException ioe) {
					System.out.println("ioe:" + ioe.getMessage());
					retnCode = -3;
				}
				return retnCode;
			}

			// Makes the first attempt plus up to RETRY_CNT retries. If every attempt fails the
			// item keeps its earlier values, which are the "0" defaults on a fresh load, but for
			// the price texts of a quote that holds no number.
			private void getStockQuote(ListItem item) {
				int retryCount = 0;
				int retnCode = loadData(item);
				while (retnCode != 0 && retryCount < StockTrackerView.RETRY_CNT) {
					retryCount++;
					// An interrupt only cuts the pause short, and the retry still goes ahead.
					try {
						Thread.sleep(StockTrackerView.RETRY_URL_INTVL);
					} catch (InterruptedException e) {
						// nothing
					}
					retnCode = loadData(item);
				}
			}

			@Override
			protected ArrayList<ListItem> doInBackground(Void... uris) {
				// Load a list of its own with values; m_list, which the adapter shows, only
				// takes it over on the UI thread in onPostExecute.
				ArrayList<ListItem> list = new ArrayList<ListItem>();

				// The column order here fixes the cursor indexes 0 to 3 read below, and the ORDER
				// BY sets the display order.
				StringBuffer query = new StringBuffer("select rowid,stock_name,stock_symbol,buy_price");
				query.append(" from user_stock order by country,stock_exchg,stock_name asc");

				Cursor cursor = getStore().getFromStoreRawQuery(query.toString(), null);
				// On an empty table, moveToFirst leaves the cursor after the last row, so the loop
				// is skipped and the list stays empty.
				cursor.moveToFirst();

				while (!cursor.isAfterLast()) {
					// Prices start as "0" so a row can still show something if its quote never
					// arrives. A pctChange of "0" is shown in green.
					list.add(new ListItem(cursor.getLong(0), cursor.getString(1), // stockName,
									cursor.getString(2), // stockSymbol,
									cursor.getString(3), // buyPrice
									"0", // bidPrice
									"0", // askPrice
									"0", // lastTradePrice
									"0" // pctChange
									));
					cursor.moveToNext();
				}
				cursor.close();

				// Retrieve the stock quote
				for (ListItem item : list) {
					// Quotes are fetched one stock after another, so the total wait grows with the
					// number of stocks and their retries.
					getStockQuote(item);
				}
				return list;
			}

			@Override
			protected void onPostExecute(ArrayList<ListItem> result) {
				m_progressDialog.cancel(); // always remember to cancel the
											// displayed dialog
				m_list.clear();
				m_list.addAll(result);
				if (!m_list.isEmpty()) {
					// A new adapter on each load also drops the old adapter's per-position view
					// cache. When the list is empty, the previous adapter stays, and it already
					// shows the cleared m_list.
					m_adapter = new MyListAdapter<ListItem>(StockTrackerView.this,
									R.layout.list_item, m_list);
					setListAdapter(m_adapter);
				}
			}
		};

		asyncTask.execute();
	}

	/**
	 * The adapter shares m_list, so clearing it and notifying blanks the rows before the reload
	 * starts.
	 */
	protected void refreshListView() {
		m_list.clear();
		if (m_adapter != null) {
			m_adapter.notifyDataSetChanged();
		}
		populate(null);
	}

	private void init(Bundle savedInstanceState) {
		// Add the header row on top of the ListView
		m_topView =
			(LinearLayout) this.getLayoutInflater().inflate(R.layout.list_header, null);
		// The header is added before any adapter is set. It is not selectable and does not count
		// as an adapter position.
		m_listView.addHeaderView(m_topView, null, false);
		populate(savedInstanceState);
	}

	private View getBottomView() {

		LinearLayout.LayoutParams lllp =
			new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
		lllp.gravity = Gravity.CENTER;
		// All three buttons share these params, so each gets an equal share of the bar's width.
		lllp.weight = 0.5f;

		m_btnExport = new Button(this);
		m_btnExport.setPadding(2, 2, 2, 2);
		m_btnExport.setText(m_resources.getString(R.string.export));
		m_btnExport.setTextSize(20);
		m_btnExport.setLayoutParams(lllp);
		m_btnExport.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent exportIntent = new Intent();
				exportIntent.setClass(StockTrackerView.this, StockTrackerExport.class);
				Bundle bundle = new Bundle();
				// This sends whatever the list holds at the time of the click, which is empty
				// while a reload is running.
				bundle.putParcelableArrayList("list", m_list);
				exportIntent.putExtra("bundle", bundle);
				startActivity(exportIntent);
			}
		});

		m_btnDelAll = new Button(this);
		m_btnDelAll.setPadding(2, 2, 2, 2);
		m_btnDelAll.setText(m_resources.getString(R.string.delete_all));
		m_btnDelAll.setTextSize(20);
		m_btnDelAll.setLayoutParams(lllp);
		m_btnDelAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(StockTrackerView.this);
				builder.setTitle(m_resources.getString(R.string.app_name));
				builder.setMessage(m_resources.getString(R.string.delete_all_msg));
				// Back cannot dismiss this prompt, so the user must choose OK or Cancel.
				builder.setCancelable(false);

				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteAll();
					}
				};
				builder.setPositiveButton(m_resources.getString(R.string.ok), listener);

				listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}

				};
				builder.setNegativeButton(m_resources.getString(R.string.cancel), listener);
				builder.show();
			}
		});

		m_btnExit = new Button(this);
		m_btnExit.setPadding(2, 2, 2, 2);
		m_btnExit.setText(m_resources.getString(R.string.exit));
		m_btnExit.setTextSize(20);
		m_btnExit.setLayoutParams(lllp);
		m_btnExit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish(); // finish is enough
			}
		});

		m_bottomView = new LinearLayout(this);
		// The id lets the list be placed above this bar through RelativeLayout.ABOVE, and it must
		// be set before onCreate reads it.
		m_bottomView.setId(1); // Give it a value

		m_bottomView.addView(m_btnExport);
		m_bottomView.addView(m_btnDelAll);
		m_bottomView.addView(m_btnExit);

		return m_bottomView;
	}

	/**
	 * ListActivity needs a ListView with id android.R.id.list in the content view. This also sets
	 * m_listView, which init uses.
	 */
	private View getListSubView() {
		// retrieve the layout as a view so that it can be setup
		View subView = this.getLayoutInflater().inflate(R.layout.display, null);

		// retrieve the view for list_display
		m_listView = (ListView) subView.findViewById(android.R.id.list);
		m_listView.setScrollbarFadingEnabled(false);
		return subView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_resources = this.getResources();
		m_metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(m_metrics);

		// The bar is built first so that its id exists when the list's ABOVE rule is added.
		View bottomView = getBottomView();
		RelativeLayout mainView = new RelativeLayout(this);

		// (1) Layout ListView
		RelativeLayout.LayoutParams lp =
			new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
							ViewGroup.LayoutParams.FILL_PARENT);
		// top of it is top parent
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		// bottom of it is above the button bar
		lp.addRule(RelativeLayout.ABOVE, bottomView.getId());
		mainView.addView(getListSubView(), lp);

		// (2) Layout button bar
		RelativeLayout.LayoutParams lp1 =
			new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
		// It is at the bottom of the parent
		lp1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		mainView.addView(bottomView, lp1);

		setContentView(mainView);
		// This must come after getListSubView has set m_listView, because init adds the header to
		// it.
		init(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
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
		if (m_store != null) {
			m_store.close();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean res = super.onCreateOptionsMenu(menu);
		// The ids 0 and 1 are the ones matched in onOptionsItemSelected.
		menu.add(Menu.NONE, 0, Menu.NONE, m_resources.getString(R.string.about));
		menu.add(Menu.NONE, 1, Menu.NONE, m_resources.getString(R.string.exit));
		return res;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = super.onOptionsItemSelected(item);
		if (item.getItemId() == 0) {
			// show about
			AlertDialog.Builder builder = new AlertDialog.Builder(StockTrackerView.this);
			builder.setTitle(m_resources.getString(R.string.app_name));
			builder.setMessage(m_resources.getString(R.string.about_msg));
			builder.setCancelable(false);

			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			};

			builder.setPositiveButton(m_resources.getString(R.string.ok), listener);
			builder.show();
		} else if (item.getItemId() == 1) {
			finish(); // finish is enough
		}
		return res;
	}

	/**
	 * This is the adapter class to display the List. This is the data
	 * structure which is loaded from data store asynchronously.<br>
	 * <br>
	 * It retains whatever the order which is being fetched from the data store.
	 * <br>
	 * <br>
	 * 
	 * The view of each row is built once and then kept per position.
	 * <br>
	 * <br>
	 */
	class MyListAdapter<T> extends ArrayAdapter implements ListAdapter {

		/**
		 * Maps a position to its row view. A row is built once and reused for as long as this
		 * adapter lives, so later changes to an item do not show in its row.
		 */
		private Map<Integer, View> m_listLayout;
		private Context m_context;
		private List<ListItem> m_list;

		public MyListAdapter(Context context, int textViewResourceId, List<ListItem> objects) {
			super(context, textViewResourceId, objects);
			m_context = context;
			m_list = objects;
			m_listLayout = new HashMap<Integer, View>();
		}

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}

		private View getView(final int position) {

			View itemView = null;

			// An empty or missing list yields no row view.
			if (m_list == null || m_list.isEmpty()) {
				return null;
			}

			try {
				if (m_listLayout.get(position) == null) {
					final ListItem item = m_list.get(position);

					itemView = StockTrackerView.this.getLayoutInflater().inflate(R.layout.list_item, null);

					TextView txtStockName = (TextView) itemView.findViewById(R.id.txtStockName);
					txtStockName.setText(item.m_stockName);

					TextView txtBuyPrice = (TextView) itemView.findViewById(R.id.txtBuyPrice);
					txtBuyPrice.setText(item.m_buyPrice);

					TextView txtBidPrice = (TextView) itemView.findViewById(R.id.txtBidPrice);
					txtBidPrice.setText(item.m_bidPrice);

					TextView txtAskPrice = (TextView) itemView.findViewById(R.id.txtAskPrice);
					txtAskPrice.setText(item.m_askPrice);

					TextView txtLastTradePrice = (TextView) itemView.findViewById(R.id.txtLastTradePrice);
					txtLastTradePrice.setText(item.m_lastTradePrice);

					TextView txtPctChange = (TextView) itemView.findViewById(R.id.txtPctChange);
					txtPctChange.setText(item.m_pctChange);

					// A negative change is shown in red, and zero or above in green.
					if (Float.parseFloat(item.m_pctChange) < 0) {
						txtPctChange.setTextColor(Color.RED);
					} else {
						txtPctChange.setTextColor(Color.GREEN);
					}

					Button btnDelete = (Button) itemView.findViewById(R.id.btnDelete);

					btnDelete.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							delete(item.m_rowID);
						}
					});
					m_listLayout.put(position, itemView);
				} else {
					itemView = m_listLayout.get(position);
				}
			} catch (IndexOutOfBoundsException e) {
				itemView = null; // this is hack solution
			}

			return itemView;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View itemView;
			if (convertView == null) {
				itemView = getView(position);
			} else {
				itemView = getView(position);
			}
			return itemView;
		}
	}

	/**
	 * Holds one display row, with prices kept as text. writeToParcel and the Parcel constructor
	 * must read and write the fields in the same order.
	 */
	static class ListItem implements Parcelable {
		public long m_rowID;
		public String m_stockName;
		public String m_stockSymbol;
		public String m_buyPrice;
		public String m_bidPrice;
		public String m_askPrice;
		public String m_lastTradePrice;
		public String m_pctChange;

		public ListItem(long rowID, String stockName, String stockSymbol, String buyPrice,
						String bidPrice, String askPrice, String lastTradePrice, String pctChange) {
			m_rowID = rowID;
			m_stockName = stockName;
			m_stockSymbol = stockSymbol;
			m_buyPrice = buyPrice;
			m_bidPrice = bidPrice;
			m_askPrice = askPrice;
			m_lastTradePrice = lastTradePrice;
			m_pctChange = pctChange;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			out.writeLong(m_rowID);
			out.writeString(m_stockName);
			out.writeString(m_stockSymbol);
			out.writeString(m_buyPrice);
			out.writeString(m_bidPrice);
			out.writeString(m_askPrice);
			out.writeString(m_lastTradePrice);
			out.writeString(m_pctChange);
		}

		/**
		 * Android finds this factory through the field name CREATOR when it rebuilds items from a
		 * parcel.
		 */
		public static final Parcelable.Creator<ListItem> CREATOR = new Parcelable.Creator<ListItem>() {
			@Override
			public ListItem createFromParcel(Parcel in) {
				return new ListItem(in);
			}

			@Override
			public ListItem[] newArray(int size) {
				return new ListItem[size];
			}
		};

		private ListItem(Parcel in) {
			m_rowID = in.readLong();
			m_stockName = in.readString();
			m_stockSymbol = in.readString();
			m_buyPrice = in.readString();
			m_bidPrice = in.readString();
			m_askPrice = in.readString();
			m_lastTradePrice = in.readString();
			m_pctChange = in.readString();
		}
	}
}
