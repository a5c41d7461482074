/*
 * Shared helpers for the Robolectric tests. They open screens the way the app's buttons do, wait
 * for queued work, read the latest dialog, resolve strings, and write to or query the app's store
 * directly. quoteServer starts a local HTTP server on a free port over a temporary quotes file and
 * points the JVM's HTTP proxy properties at it, so the app's quote requests reach it. stop undoes
 * both, so every test that starts a server must call it afterwards.
 */
package com.appspot.sohguanh.StockTrackerAd;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import quotes.QuoteServer;

/** Opens the app's screens as its buttons do, and reads what they show. */
final class TestScreens {

	/** Clicks the view with this id (or the view) and opens the screen that the click starts. */
	static <T extends Activity> ActivityController<T> tap(Activity from, int id, Class<T> screen) {
		return tap(from, from.findViewById(id), screen);
	}

	static <T extends Activity> ActivityController<T> tap(Activity from, View view, Class<T> screen) {
		view.performClick();
		// getNextStartedActivity consumes the intent the click started, and the assertion fails
		// the test unless it names the expected class.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		// The started intent is passed on so the new screen receives its extras, and setup runs it
		// through to visible before settle.
		ActivityController<T> controller = Robolectric.buildActivity(screen, next).setup();
		settle();
		return controller;
	}

	static ActivityController<StockTracker> mainMenu() {
		// Each call builds a new main menu, which MainMenuTest counts as one launch for the ad
		// rule.
		return Robolectric.buildActivity(StockTracker.class).setup();
	}

	static void settle() {
		try {
			StartApp.settle();
		} catch (InterruptedException e) {
			// An interruption becomes a test failure, so callers need no throws clause.
			throw new AssertionError(e);
		}
	}

	static AlertDialog latestDialog() {
		// The most recent alert dialog created anywhere in the test, whether or not it is still
		// showing.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String latestMessage() {
		return shadowOf(latestDialog()).getMessage().toString();
	}

	static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** Saves the stock as the Setup screen does. */
	static void saveStock(String country, String exchange, String name, String symbol, float buyPrice) {
		// Writes through the app's own store class, so rows use its schema; the store is closed
		// after each call.
		StockTrackerStore store = new StockTrackerStore(RuntimeEnvironment.getApplication());
		store.putToStore(new UserStock(-1, country, exchange, name, symbol, buyPrice, 0));
		store.close();
	}

	static int count(String sql, String... args) {
		StockTrackerStore store = new StockTrackerStore(RuntimeEnvironment.getApplication());
		Cursor cursor = store.getFromStoreRawQuery(sql, args);
		// Expects a result with one row and one numeric first column, such as count(*); args fill
		// the ? placeholders in order.
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();
		store.close();
		return count;
	}

	/** Starts the quote server stand-in on these quote lines and points the app's HTTP proxy at it. */
	static HttpServer quoteServer(String... quotes) throws Exception {
		File file = File.createTempFile("quotes", ".csv");
		file.deleteOnExit();
		Files.write(file.toPath(), Arrays.asList(quotes));
		// Port 0 lets the system choose a free port, which is read back for the proxy.
		HttpServer server = QuoteServer.start(file, 0);
		proxyTo(server.getAddress().getPort());
		return server;
	}

	static void proxyTo(int port) {
		// Loopback address, so the proxy is this JVM's own server.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	static void stop(HttpServer server) {
		// A delay of 0 stops the server at once. Clearing the properties stops later requests from
		// going to a closed port.
		server.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}
}
