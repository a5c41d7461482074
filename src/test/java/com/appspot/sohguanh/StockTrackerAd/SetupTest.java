/*
 * Checks the setup screen's chained country, exchange and stock spinners, the saving of a user
 * stock, and the store's filling of the stock table from asset CSV files. Each test opens setup
 * from the main menu with the real-spinner-selection property on, and clears it afterwards so
 * other test classes run with the framework default. pick selects an entry by its label and
 * settles so the dependent spinners refill. shown reports a spinner's entries and the text it
 * displays, while count queries the store directly.
 */
package com.appspot.sohguanh.StockTrackerAd;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {

	private ActivityController<StockTrackerSetup> m_setup;

	@Before
	public void openSetup() {
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		// The property is set before this tap, so the setup screen is built with it already on.
		m_setup = TestScreens.tap(TestScreens.mainMenu().get(), R.id.btnSetupStock, StockTrackerSetup.class);
	}

	@After
	public void frameworkSpinners() {
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	private Spinner spinner(int id) {
		return m_setup.get().findViewById(id);
	}

	private void pick(int id, String entry) {
		Spinner spinner = spinner(id);
		for (int i = 0; i < spinner.getCount(); i++) {
			// Entries are matched exactly by their toString; a label that is not listed fails the
			// test.
			if (spinner.getItemAtPosition(i).toString().equals(entry)) {
				spinner.setSelection(i);
				TestScreens.settle();
				return;
			}
		}
		throw new AssertionError(entry + " is not listed");
	}

	/** The entries the spinner lists, then the one it shows, as "A,B|B". */
	private String shown(int id) {
		Spinner spinner = spinner(id);
		StringBuilder entries = new StringBuilder();
		for (int i = 0; i < spinner.getCount(); i++) {
			entries.append(i == 0 ? "" : ",").append(spinner.getItemAtPosition(i));
		}
		// Reads the text drawn in the selected view, so the check covers what is displayed and not
		// only the selection index; for example "A,B,C|B".
		return entries + "|" + ((TextView) spinner.getSelectedView()).getText();
	}

	private String symbol() {
		return ((EditText) m_setup.get().findViewById(R.id.edtStockSymbol)).getText().toString();
	}

	private void save(String symbol, String price) {
		((EditText) m_setup.get().findViewById(R.id.edtStockSymbol)).setText(symbol);
		((EditText) m_setup.get().findViewById(R.id.edtBuyPrice)).setText(price);
		m_setup.get().findViewById(R.id.btnSave).performClick();
	}

	@Test
	public void seedLoadsEachFileInItsColumns() {
		// The seed data holds 14 countries, and the country spinner lists each of them once.
		assertEquals(14, TestScreens.count("select count(distinct country) from stock"));
		assertEquals(14, spinner(R.id.spinnerCountry).getCount());
		assertEquals(1, TestScreens.count("select count(*) from stock where country=? and stock_exchg=? and stock_name=? and stock_symbol=?", "UK", "LSE", "Tesco", "TSCO.L"));
		// Seeding fills only the stock table; user_stock starts empty.
		assertEquals(0, TestScreens.count("select count(*) from user_stock"));
	}

	@Test
	public void seedFileThatFailsTakesOutOnlyItsOwnRows() throws Exception {
		// A zip with CSVs under assets/ can be added to an AssetManager and read like an app
		// package's assets.
		final File apk = File.createTempFile("assets", ".zip");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
			zip.putNextEntry(new ZipEntry("assets/stock_uk.csv"));
			// The test expects none of this file's rows to remain while the other file's row
			// stays, so one file's failure removes only its own rows.
			zip.write("Tesco,TSCO.L,LSE,UK\n\nBP,BP.L,LSE,UK\n".getBytes());
			zip.putNextEntry(new ZipEntry("assets/stock_usa.csv"));
			zip.write("Apple,AAPL,NASDAQ,USA\n".getBytes());
		}
		final AssetManager assets = new AssetManager();
		assets.addAssetPath(apk.getPath());
		Context context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
			public AssetManager getAssets() {
				return assets;
			}

			// A fresh database file beside the zip makes this store build its stock table from
			// these assets instead of opening the app's database.
			public File getDatabasePath(String name) {
				return new File(apk.getParent(), apk.getName() + ".db");
			}
		};
		StockTrackerStore store = new StockTrackerStore(context);
		// group_concat joins every symbol into one string, so the single value "AAPL" shows that
		// exactly one row was loaded.
		Cursor cursor = store.getFromStoreRawQuery("select group_concat(stock_symbol) from stock", null);
		cursor.moveToFirst();
		assertEquals("AAPL", cursor.getString(0));
		cursor.close();
		store.close();
	}

	@Test
	public void pickedStockIsSavedWithUpperCaseSymbolAndPrice() {
		pick(R.id.spinnerCountry, "USA");
		assertEquals("NASDAQ,NYSE|NASDAQ", shown(R.id.spinnerExchange));
		pick(R.id.spinnerExchange, "NYSE");
		assertEquals("Coca-Cola,International Business Machines|Coca-Cola", shown(R.id.spinnerStock));
		pick(R.id.spinnerStock, "International Business Machines");
		assertEquals("IBM", symbol());

		// A lower-case symbol is stored upper-cased, together with the picked country, exchange
		// and name.
		save("ibm", "123.5");
		assertEquals(TestScreens.string(R.string.save_success), TestScreens.latestMessage());
		assertEquals(1, TestScreens.count("select count(*) from user_stock where country=? and stock_exchg=? and stock_name=? and stock_symbol=? and buy_price=123.5",
				"USA", "NYSE", "International Business Machines", "IBM"));

		// A price that is not a number is stored as 0. The total of 2 checked below shows this
		// second save of the same symbol adds a new row.
		save("ibm", "a lot");
		assertEquals(1, TestScreens.count("select count(*) from user_stock where buy_price=0"));

		// An empty symbol is refused with error_1 and adds no row.
		save("", "5");
		assertEquals(TestScreens.string(R.string.error_1), TestScreens.latestMessage());
		assertEquals(2, TestScreens.count("select count(*) from user_stock"));
	}

	@Test
	public void picksSurviveARecreate() {
		pick(R.id.spinnerCountry, "UK");
		pick(R.id.spinnerStock, "Tesco");
		// recreate destroys the activity and rebuilds it from saved state; the picks and the
		// symbol they set are expected back.
		m_setup.recreate();
		TestScreens.settle();
		// Only the selected part is compared because the country list is long.
		assertEquals("UK", shown(R.id.spinnerCountry).split("\\|")[1]);
		assertEquals("LSE|LSE", shown(R.id.spinnerExchange));
		assertEquals("BP,Tesco,Vodafone Group|Tesco", shown(R.id.spinnerStock));
		assertEquals("TSCO.L", symbol());
	}

	@Test
	public void newParentPickStartsItsChildrenAtTheirFirstEntry() {
		pick(R.id.spinnerCountry, "USA");
		pick(R.id.spinnerExchange, "NYSE");
		// A new country resets the exchange to its first entry, and the stock and symbol to that
		// exchange's first stock.
		pick(R.id.spinnerCountry, "Canada");
		assertEquals("TSX|TSX", shown(R.id.spinnerExchange));
		assertEquals("ENB.TO", symbol());

		pick(R.id.spinnerCountry, "USA");
		pick(R.id.spinnerStock, "Microsoft");
		// Changing the exchange after a stock pick drops that pick and shows the new exchange's
		// first stock and its symbol.
		pick(R.id.spinnerExchange, "NYSE");
		assertEquals("Coca-Cola,International Business Machines|Coca-Cola", shown(R.id.spinnerStock));
		assertEquals("KO", symbol());
	}

	@Test
	public void stockSpinnerShowsThePickedName() {
		pick(R.id.spinnerCountry, "USA");
		pick(R.id.spinnerStock, "Apple");
		// Picks in quick succession must leave the spinner showing the last one, with its symbol.
		pick(R.id.spinnerStock, "Microsoft");
		pick(R.id.spinnerStock, "Intel");
		assertEquals("Apple,Intel,Microsoft|Intel", shown(R.id.spinnerStock));
		assertEquals("INTC", symbol());
	}
}
