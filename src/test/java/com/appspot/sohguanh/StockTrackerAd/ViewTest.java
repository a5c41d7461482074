/*
 * Checks the view screen's list of saved stocks, with quotes fetched over HTTP through the proxy
 * that TestScreens sets. It covers retries, prices that are not numbers, a comma locale, reloads
 * and deletion. rows renders each list row through the adapter into one line of text, so a test
 * compares the whole list at once; openView and saveTwoStocks are also used by ExportTest.
 * busyServer swaps in a server that always answers 503 and sets the retry wait to zero.
 */
package com.appspot.sohguanh.StockTrackerAd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ViewTest {

	private HttpServer m_server;

	/**
	 * Every test in this class sets m_server, because stop is called without a null check.
	 */
	@After
	public void stopServer() {
		TestScreens.stop(m_server);
	}

	static StockTrackerView openView() {
		return TestScreens.tap(TestScreens.mainMenu().get(), R.id.btnViewStock, StockTrackerView.class).get();
	}

	/** Each shown row as "name buy bid ask last change colour". */
	static String rows(StockTrackerView view) {
		StringBuilder rows = new StringBuilder();
		ListAdapter adapter = view.getListAdapter();
		// A null adapter, as before any list is set, renders as no rows.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, view.getListView());
			for (int id : new int[] { R.id.txtStockName, R.id.txtBuyPrice, R.id.txtBidPrice, R.id.txtAskPrice, R.id.txtLastTradePrice, R.id.txtPctChange }) {
				rows.append(((TextView) row.findViewById(id)).getText()).append(' ');
			}
			int colour = ((TextView) row.findViewById(R.id.txtPctChange)).getCurrentTextColor();
			// Colours other than red and green print as their int value, so an unexpected colour
			// shows up in the failure message.
			rows.append(colour == Color.RED ? "red" : colour == Color.GREEN ? "green" : colour).append('\n');
		}
		return rows.toString();
	}

	static void saveTwoStocks() {
		TestScreens.saveStock("UK", "LSE", "Tesco", "TSCO.L", 10);
		TestScreens.saveStock("Australia", "ASX", "BHP Group", "BHP.AX", 20);
	}

	/** A quote service that runs onAsk, then answers every query 503; retries wait no time. */
	private void busyServer(final Runnable onAsk) throws Exception {
		m_server = HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
		m_server.createContext("/", exchange -> {
			onAsk.run();
			// A length of -1 sends the 503 with no body.
			exchange.sendResponseHeaders(503, -1);
			exchange.close();
		});
		m_server.start();
		TestScreens.proxyTo(m_server.getAddress().getPort());
		// The retry wait is set to 0 by reflection, so retries follow one another at once.
		ReflectionHelpers.setStaticField(StockTrackerView.class, "RETRY_URL_INTVL", 0L);
	}

	@Test
	public void rowsShowQuotesAndChangeAgainstBuyPrice() throws Exception {
		m_server = TestScreens.quoteServer("TSCO.L,10.9,11.1,11", "BHP.AX,14.9,15.1,15");
		saveTwoStocks();
		TestScreens.saveStock("USA", "NYSE", "Coca-Cola", "KO", 50);
		StockTrackerView view = openView();
		// (15-20)/20 = -25.00 shows red and (11-10)/10 = 10.00 shows green. The third symbol has
		// no quote line, so its row shows zeros and a change of 0 in green.
		assertEquals("BHP Group 20 14.9 15.1 15 -25.00 red\n"
				+ "Tesco 10 10.9 11.1 11 10.00 green\n"
				+ "Coca-Cola 50 0 0 0 0 green\n", rows(view));
		// The list view's own adapter reports four items for the three stock rows.
		assertEquals(4, view.getListView().getAdapter().getCount());
	}

	@Test
	public void failedQuoteIsRetriedThenRowKeepsZero() throws Exception {
		final AtomicInteger asked = new AtomicInteger();
		busyServer(asked::incrementAndGet);
		TestScreens.saveStock("UK", "LSE", "Tesco", "TSCO.L", 10);
		StockTrackerView view = openView();
		// One first request plus RETRY_CNT retries, every one answered 503, after which the row
		// keeps zeros.
		assertEquals(1 + (int) ReflectionHelpers.getStaticField(StockTrackerView.class, "RETRY_CNT"), asked.get());
		assertEquals("Tesco 10 0 0 0 0 green\n", rows(view));
	}

	@Test
	public void priceThatIsNoNumberAndCommaLocaleStillShowRows() throws Exception {
		Locale locale = Locale.getDefault();
		// The German locale uses a comma as decimal separator, yet the expected change is still
		// written "10.00".
		Locale.setDefault(Locale.GERMANY);
		try {
			// "N/A" prices are shown as sent, with a change of 0.
			m_server = TestScreens.quoteServer("TSCO.L,10.9,11.1,11", "BHP.AX,N/A,N/A,N/A");
			ReflectionHelpers.setStaticField(StockTrackerView.class, "RETRY_URL_INTVL", 0L);
			saveTwoStocks();
			assertEquals("BHP Group 20 N/A N/A N/A 0 green\n"
					+ "Tesco 10 10.9 11.1 11 10.00 green\n", rows(openView()));
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void reloadChangesNoShownRowUntilItEnds() throws Exception {
		final AtomicBoolean hold = new AtomicBoolean();
		final CountDownLatch asked = new CountDownLatch(1);
		final CountDownLatch release = new CountDownLatch(1);
		// Once hold is set, the server signals that a request arrived and blocks until release,
		// freezing the reload at its quote request.
		busyServer(() -> {
			if (hold.get()) {
				asked.countDown();
				try {
					release.await(30, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
			}
		});
		saveTwoStocks();
		StockTrackerView view = openView();
		hold.set(true);
		// Deleting the first row starts a reload, and that reload's request is the one held.
		view.getListAdapter().getView(0, null, view.getListView()).findViewById(R.id.btnDelete).performClick();
		try {
			assertTrue(asked.await(30, TimeUnit.SECONDS));
			// While the reload is held, rows reports nothing.
			assertEquals("", rows(view));
		} finally {
			release.countDown();
		}
		TestScreens.settle();
		// After release and settle, the remaining stock shows with zero quotes, since every answer
		// was 503.
		assertEquals("Tesco 10 0 0 0 0 green\n", rows(view));
	}

	@Test
	public void deleteRemovesOneStockAndDeleteAllAsksFirst() throws Exception {
		m_server = TestScreens.quoteServer("TSCO.L,10.9,11.1,11");
		saveTwoStocks();
		StockTrackerView view = openView();
		// The first row is the second saved stock, so this delete leaves only the other one.
		view.getListAdapter().getView(0, null, view.getListView()).findViewById(R.id.btnDelete).performClick();
		TestScreens.settle();
		assertEquals("Tesco 10 10.9 11.1 11 10.00 green\n", rows(view));
		assertEquals(0, TestScreens.count("select count(*) from user_stock where stock_symbol='BHP.AX'"));

		// The second child of the container with id 1 is delete-all, which asks for confirmation
		// with delete_all_msg.
		View deleteAll = ((ViewGroup) view.findViewById(1)).getChildAt(1);
		deleteAll.performClick();
		assertEquals(TestScreens.string(R.string.delete_all_msg), TestScreens.latestMessage());
		// The negative button keeps every row.
		TestScreens.latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		TestScreens.settle();
		assertEquals(1, TestScreens.count("select count(*) from user_stock"));

		deleteAll.performClick();
		// The positive button deletes every row and empties the list.
		TestScreens.latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestScreens.settle();
		assertEquals(0, TestScreens.count("select count(*) from user_stock"));
		assertEquals("", rows(view));
	}
}
