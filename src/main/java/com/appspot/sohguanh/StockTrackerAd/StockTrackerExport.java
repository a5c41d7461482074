/*
 * Exports a list of stock items, carried in the launching intent, to a CSV file on external
 * storage. The user picks a folder through a folder-only FileChooserDialog and edits a file name.
 * Pressing Save checks that storage is writable and both fields are non-empty, saves the folder in
 * StockTrackerStore, and starts a background task. That task writes a header row and one row per
 * item, shows a progress dialog while it runs, then shows a success or failure alert. Folder and
 * file name survive activity recreation through saved instance state, while the store is opened
 * lazily by getStore and closed on destroy and on state save.
 */
package com.appspot.sohguanh.StockTrackerAd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import au.com.bytecode.opencsv.CSVWriter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

public class StockTrackerExport extends Activity {
	
	private static String TAG = "StockTrackerExport";
	
	/**
	 * Created in the task's onPreExecute and cancelled in its onPostExecute, so a single field
	 * carries the dialog across the two UI-thread callbacks.
	 */
	private ProgressDialog m_progressDialog;
	
	private ScrollView m_scrollView;
	private FileChooserDialog m_fileChooserDialog;
	private FileChooserDialog.FileSelectedListener m_fileChooserListener;
	protected Resources m_resources;
	private Intent m_thisIntent;
	/**
	 * May be closed by onSaveInstanceState, which is why code reaches it through getStore, as that
	 * reopens it when it is closed.
	 */
	private StockTrackerStore m_store;
	private Button m_btnGetFolder,m_btnSave,m_btnClose;
	private EditText m_edtFile;
	private TextView m_txtFolder;
	/**
	 * Copied from the form fields only when Save passes validation, and read by the background
	 * task to build the target path, so they must be set before writeCSV runs.
	 */
	private String m_filename, m_folder;	
	
	/**
	 * 
	 * @return true if we can write to the mobile phone media
	 */
	public static boolean canGetExternalStorageWrite() {			
		String state = Environment.getExternalStorageState();
		boolean mExternalStorageWriteable;
		// Only MEDIA_MOUNTED counts as writable; read-only media and every other state return
		// false.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			mExternalStorageWriteable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
			mExternalStorageWriteable = false;
		} else {
			// Something else is wrong. It may be one of many other states, but
			// all we need
			// to know is we can neither read nor write
			mExternalStorageWriteable = false;
		}  
		return mExternalStorageWriteable;
	}
	
	/**
	 * Writes the passed stock list to the selected CSV file in the background.
	 */
	@SuppressWarnings("deprecation")
	private void writeCSV() { 
		// The task's result code is 0 on success, -1 when the bundle is missing or an IOException
		// occurs, and -2 for any other exception; onPostExecute treats 0 as success and any other
		// value as failure.
		AsyncTask<Intent, Void, Integer> asyncTask=new AsyncTask<Intent, Void, Integer>() {
			 	
			    @Override
			    protected void onPreExecute() {
			    	/** Create Progress Dialog **/
					m_progressDialog = ProgressDialog.show(StockTrackerExport.this, null, m_resources.getString(R.string.exporting));
					m_progressDialog.setIndeterminate(true);
					m_progressDialog.setCancelable(true);					
			    }

				// Reads the "list" parcelable array from the intent's "bundle" extra; an empty
				// list writes nothing and still returns 0, so the export reports success for an
				// empty file.
				private int processCSVForExport(FileWriter writer, Intent intent) {
			    	int res = 0;		    			    	
			    	try {
			    		Bundle bundle = intent.getBundleExtra("bundle");
			    		if (bundle == null) {
			    			res = -1;
			    		} else {
				    		ArrayList<StockTrackerView.ListItem> list = bundle.getParcelableArrayList("list");
				    		if(!list.isEmpty() ) {
				    			/** Create the csv file **/	
				    			CSVWriter csvWriter = new CSVWriter(writer,',','"',"\n");
								/*
								 * write Column titles
								 */
								String[] columns =
				                { 
				                    "Stock Name",
				                    "Stock Symbol",
				                    "Your Buy Price",
				                    "Bid Price",
				                    "Ask Price",
				                    "Last Traded Price",
				                    "Percentage Change"
				                }; 					
								// The seven header titles are in the same order as the seven item
								// fields written in each row below.
								csvWriter.writeNext(columns);							
								/*
								 * write one row of values per stock item
								 */
								Iterator<StockTrackerView.ListItem> itr = list.iterator();
								while(itr.hasNext()) {
									StockTrackerView.ListItem item = itr.next();
									String row[] =
					                { 
					                    item.m_stockName,
					                    item.m_stockSymbol,
					                    item.m_buyPrice,
					                    item.m_bidPrice,
					                    item.m_askPrice,
					                    item.m_lastTradePrice,
					                    item.m_pctChange
					                }; 												
									// Each value goes out as written, since the row is built
									// directly from the item's fields with no formatting or
									// conversion.
									csvWriter.writeNext(row);
								}
								// Flushing before close makes sure buffered rows reach the
								// FileWriter that doInBackground opened.
								csvWriter.flush();
								csvWriter.close();		    			    			
				    		}
			    		}
					} catch (IOException ioe) {
						System.out.println(ioe.getMessage());
					 	res = -1;						
					} catch(Exception e) {
						System.out.println(e.getMessage());
					 	res = -2;						
					}
			    	return res;
			    }	
				
				
				@Override 
			    protected Integer doInBackground(Intent... uris) {
			    	// With append false an existing file at the path is overwritten rather than
			    	// extended.
			    	boolean append = false;
			    	int res = 0;
			    	FileWriter writer = null;
			    	// The path joins the folder and name taken from the form, e.g. folder
			    	// "/mnt/sdcard" and name "export.csv" give "/mnt/sdcard/export.csv".
			    	File path = new File(m_folder, m_filename);
			    	
					try {
						// The file is created or truncated before the bundle is checked, so a
						// missing bundle leaves an empty file behind and returns -1.
						writer = new FileWriter(path, append);
						Bundle bundle = uris[0].getBundleExtra("bundle");
						if (bundle == null) {
							writer.close();
							return Integer.valueOf(-1);
						}
						// The writer is handed over open; processCSVForExport checks the bundle
						// again and maps its own exceptions to result codes.
						res = processCSVForExport(writer, uris[0]);
						writer.close();						
					} catch (IOException ioe) {
						System.out.println(ioe.getMessage());
					 	res = -1;						
					} catch(Exception e) {
						System.out.println(e.getMessage());
					 	res = -2;						
					}   				
			    
			    	return Integer.valueOf(res);
			    }
			 			
				@Override 
			    protected void onPostExecute(Integer res) {
		    		// The progress dialog is dismissed first so the result alert is the only
		    		// dialog left showing.
		    		m_progressDialog.cancel();
					if (res.intValue()==0) {		    		
			    		AlertDialog.Builder builder = new AlertDialog.Builder(StockTrackerExport.this);
						builder.setTitle(m_resources.getString(R.string.app_name));
						builder.setMessage(m_resources.getString(R.string.export_success));
						builder.setCancelable(false);
						builder.setPositiveButton(m_resources.getString(R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}});
						builder.show();		    			    		
		    		} else {
		    			AlertDialog.Builder builder = new AlertDialog.Builder(StockTrackerExport.this);
						builder.setTitle(m_resources.getString(R.string.app_name));
						builder.setMessage(m_resources.getString(R.string.export_fail));
						builder.setCancelable(false);
						builder.setPositiveButton(m_resources.getString(R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}});
						builder.show();
		    		} 													
			    }			    
		};
		// The intent saved in onCreate is the single parameter, read as uris[0] in doInBackground.
		asyncTask.execute(new Intent[]{m_thisIntent});
	}	
	
	/**
	 * Returns the cached store, creating a new one when none exists yet or the current one has
	 * been closed.
	 */
	private StockTrackerStore getStore() {
		if (m_store==null || !m_store.isOpen()) {
			m_store = new StockTrackerStore(this);
		}
		return m_store;
	}		
	
	/**
	 * Initialize all the controls etc
	 */
	private void init(Bundle savedInstanceState) {
		m_resources = this.getResources();
		m_store = getStore();
		/*
		 * screen components found from activity
		 */
		m_scrollView = (ScrollView) findViewById(R.id.scrollView);
		
		m_btnGetFolder = (Button) findViewById(R.id.btnGetFolder);
		m_btnGetFolder.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!StockTrackerExport.canGetExternalStorageWrite()) {
		    		AlertDialog.Builder builder = new AlertDialog.Builder(StockTrackerExport.this);
					builder.setTitle(m_resources.getString(R.string.app_name));
					builder.setMessage(m_resources.getString(R.string.error_2));
					builder.setCancelable(false);
					builder.setPositiveButton(m_resources.getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}});
					builder.show();
				} else {					
					//get folder here
					m_fileChooserDialog = new FileChooserDialog(StockTrackerExport.this);
					// Restricts the chooser to folders, because the file name comes separately
					// from the edit field.
					m_fileChooserDialog.setFolderOnly(true); //only folder to be selected!
					m_fileChooserListener = new MyFileListener(StockTrackerExport.this, 1);
					m_fileChooserDialog.setOnFileSelectedListener(m_fileChooserListener); 
					m_fileChooserDialog.show();    				
				}
			}
		});	
		m_txtFolder = (TextView) findViewById(R.id.txtFolder);
    	// A recreated activity restores the folder the user last had on screen; a fresh start
    	// shows the folder last saved in the store.
    	if (savedInstanceState != null) {
    		m_txtFolder.setText(savedInstanceState.getString("folder"));
    	} else {
    		m_txtFolder.setText(getStore().getStoreFolder());
    	}		
		
		m_edtFile = (EditText) findViewById(R.id.edtFile);
    	if (savedInstanceState != null) {
    		m_edtFile.setText(savedInstanceState.getString("filename"));
    	} else {
    		// The default name is the store calendar's current date as eight digits in
    		// year-month-day order, followed by ".csv".
    		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
    		m_edtFile.setText(formatter.format(StockTrackerStore.getCalendar().getTime()) + ".csv");
    	}			
		
		m_btnSave = (Button) findViewById(R.id.btnSave);
		m_btnSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!StockTrackerExport.canGetExternalStorageWrite()) {
		    		AlertDialog.Builder builder = new AlertDialog.Builder(StockTrackerExport.this);
					builder.setTitle(m_resources.getString(R.string.app_name));
					builder.setMessage(m_resources.getString(R.string.error_2));
					builder.setCancelable(false);
					builder.setPositiveButton(m_resources.getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}});
					builder.show();
				} else {					
					/*
					 * get form field values
					 */
					m_folder = m_txtFolder.getText().toString();
					m_filename = m_edtFile.getText().toString();					
					// Text from a view is never null here, so this is really an empty-string
					// check; whitespace-only values are not trimmed and pass.
					if (m_folder == null || "".equalsIgnoreCase(m_folder) || m_filename == null || "".equalsIgnoreCase(m_filename)) {
						AlertDialog.Builder builder = new AlertDialog.Builder(StockTrackerExport.this);
						builder.setTitle(m_resources.getString(R.string.app_name));
						builder.setMessage(m_resources.getString(R.string.error_3));
						builder.setCancelable(false);
						builder.setPositiveButton(m_resources.getString(R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}});
						builder.show();									
					} else {
						// The folder is saved before the export runs, so it is remembered even
						// when the write then fails.
						getStore().putStoreFolder(m_folder);
						writeCSV();
					}
				}				
			}
		});	    	    
		
		m_btnClose = (Button) findViewById(R.id.btnClose);
		m_btnClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		// Keeps the soft keyboard hidden when the screen opens, even though it contains an edit
		// field.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}	
	
	/**
	 * Receives the chooser's selection and writes the chosen path into the folder text view.
	 */
	class MyFileListener implements FileChooserDialog.FileSelectedListener {
		
		private StockTrackerExport m_context;
		private int m_mode;
		
		public MyFileListener(Context mContext, int mode) {
			// The cast requires that the listener be built with this activity as its context.
			this.m_context = (StockTrackerExport)mContext;
			this.m_mode = mode;
		}
		
		@Override
		public void fileSelected(FileChooserDialog.FileSelectedEvent obj) {
			String selectedFile = obj.getSelectedFile();
			m_context.m_txtFolder.setText(selectedFile);
		}		
	};        
	
	public void onDestroy() {
		super.onDestroy();
		if (m_store != null) {
			m_store.close();
		}
	}
	
	/**
	 * Closes the store while saving state; later calls through getStore reopen it.
	 */
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (m_store != null) {
			m_store.close();
		}
		// These keys match the ones init reads back when the activity is recreated.
		outState.putString("folder", m_txtFolder.getText().toString());
		outState.putString("filename", m_edtFile.getText().toString());
	}	

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	// The launching intent is kept before init so the export task can later read its "bundle"
    	// extra.
    	m_thisIntent = getIntent();
        /** Associate screen to layout */
        setContentView(R.layout.csv_export);
        /** Initialize values */
        init(savedInstanceState);
    }
    
    /**
     * This will call when user click on menu button
     * 
     * @param Menu
     */
    public boolean onCreateOptionsMenu(Menu menu) {
    	boolean res = super.onCreateOptionsMenu(menu);
    	// Item ids 0 and 1 are the values onOptionsItemSelected compares against to show About or
    	// finish.
    	menu.add(Menu.NONE, 0, Menu.NONE, m_resources.getString(R.string.about));
    	menu.add(Menu.NONE, 1, Menu.NONE, m_resources.getString(R.string.exit));
    	return res;
    }    
    
    /**
     * This will call when user clicked on the menu
     * 
     * @param MenuItem
     */
    public boolean onOptionsItemSelected(MenuItem item) {
    	// The superclass result is returned whichever item was chosen, including the About and
    	// Exit items handled here.
    	boolean res =  super.onOptionsItemSelected(item);
    	/** Menu About */
    	if (item.getItemId() == 0) {
    		/** Show Info on the App */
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
    	} else
    	/** Exit */
    	if (item.getItemId() == 1) {
    		finish();
    	} 
    	return res;
    }
}
