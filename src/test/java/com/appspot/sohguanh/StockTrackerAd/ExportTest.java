/*
 * Checks the export screen, reached from the view screen with two saved stocks whose quotes come
 * from a local quote server, together with the folder chooser dialog it opens. Before each test,
 * storage is marked mounted and a temp folder is built with a subfolder holding one file, an empty
 * folder, a CSV file and a dot file. The quote server is stopped after each test that started one.
 * Helpers read the chooser's entries from the latest alert dialog, tap an entry and then a button,
 * and walk the chooser down from "/" one path part at a time. Tests cover writing the CSV to a
 * chosen folder, refusing bad input, listing and navigating, and the chooser's file mode.
 */
package com.appspot.sohguanh.StockTrackerAd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExportTest {

	private HttpServer m_server;
	private Path m_folder;
	/**
	 * Label of the chooser's go-up entry, read from resources so the expected lists match whatever
	 * text the app uses.
	 */
	private String GO_UP;

	@Before
	public void mountedStorageAndAFolder() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The real path is used so the folder text the tests expect equals the path reached by
		// opening each of its parts in turn.
		m_folder = Files.createTempDirectory("export").toRealPath();
		Files.createDirectories(m_folder.resolve("sub"));
		Files.createFile(m_folder.resolve("sub/inside.csv"));
		Files.createDirectories(m_folder.resolve("Alpha"));
		Files.createFile(m_folder.resolve("b.csv"));
		// A dot file, which the listing test expects not to appear.
		Files.createFile(m_folder.resolve(".hidden"));
		GO_UP = TestScreens.string(R.string.go_up);
	}

	@After
	public void stopServer() {
		if (m_server != null) {
			TestScreens.stop(m_server);
		}
	}

	private StockTrackerExport openExport() throws Exception {
		// Quotes for both symbols that saveTwoStocks stores, so the exported CSV has real prices
		// to check.
		m_server = TestScreens.quoteServer("TSCO.L,10.9,11.1,11", "BHP.AX,14.9,15.1,15");
		ViewTest.saveTwoStocks();
		StockTrackerView view = ViewTest.openView();
		// Taps the first child of the view screen's container with id 1; tap fails the test unless
		// that starts the export screen.
		return TestScreens.tap(view, ((ViewGroup) view.findViewById(1)).getChildAt(0), StockTrackerExport.class).get();
	}

	private static List<String> listed() {
		// Each adapter item's toString is the name the chooser shows, in list order.
		ListAdapter adapter = TestScreens.latestDialog().getListView().getAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			names.add(adapter.getItem(i).toString());
		}
		return names;
	}

	/** Taps the entry, then the button. */
	private static void choose(String entry, int button) {
		AlertDialog dialog = TestScreens.latestDialog();
		if (entry != null) {
			// Selects the entry by its position in the current list. In these tests the following
			// negative button opens a selected folder, and the positive button accepts the current
			// folder or, in file mode, the selected file.
			shadowOf(dialog).clickOnItem(listed().indexOf(entry));
		}
		dialog.getButton(button).performClick();
		TestScreens.settle();
	}

	/** Opens the folders of the path one after another from the chooser's start, "/". */
	private static void openFolders(Path path) {
		// Iterating a Path yields its name parts without the root, so /tmp/export1 opens "tmp" and
		// then "export1".
		for (Path part : path) {
			choose(part.toString(), DialogInterface.BUTTON_NEGATIVE);
		}
	}

	private static String text(StockTrackerExport export, int id) {
		return ((TextView) export.findViewById(id)).getText().toString();
	}

	@Test
	public void chosenFolderGetsTheCsvAndIsOfferedNextTime() throws Exception {
		StockTrackerExport export = openExport();
		// The default file name is eight digits followed by .csv.
		assertTrue(text(export, R.id.edtFile).matches("\\d{8}\\.csv"));
		export.findViewById(R.id.btnGetFolder).performClick();
		openFolders(m_folder);
		// With no entry tapped, the positive button accepts the folder the chooser is in.
		choose(null, DialogInterface.BUTTON_POSITIVE);
		assertEquals(m_folder.toString(), text(export, R.id.txtFolder));

		((EditText) export.findViewById(R.id.edtFile)).setText("stocks.csv");
		export.findViewById(R.id.btnSave).performClick();
		TestScreens.settle();
		assertEquals(TestScreens.string(R.string.export_success), TestScreens.latestMessage());
		// Every field is quoted. The change column is last price against buy price to two
		// decimals, so buy 20 and last 15 give (15-20)/20 = -25.00, and buy 10 and last 11 give
		// (11-10)/10 = 10.00.
		assertEquals(Arrays.asList(
				"\"Stock Name\",\"Stock Symbol\",\"Your Buy Price\",\"Bid Price\",\"Ask Price\",\"Last Traded Price\",\"Percentage Change\"",
				"\"BHP Group\",\"BHP.AX\",\"20\",\"14.9\",\"15.1\",\"15\",\"-25.00\"",
				"\"Tesco\",\"TSCO.L\",\"10\",\"10.9\",\"11.1\",\"11\",\"10.00\""),
				Files.readAllLines(m_folder.resolve("stocks.csv")));

		// A fresh export screen shows the folder chosen before, so the choice outlives the
		// activity that made it.
		StockTrackerExport next = Robolectric.buildActivity(StockTrackerExport.class).setup().get();
		assertEquals(m_folder.toString(), text(next, R.id.txtFolder));
		next.findViewById(R.id.btnClose).performClick();
		assertTrue(next.isFinishing());
	}

	@Test
	public void missingNameUnmountedStorageAndUnwritableFolderAreRefused() throws Exception {
		StockTrackerExport export = openExport();
		((TextView) export.findViewById(R.id.txtFolder)).setText(m_folder.toString());
		((EditText) export.findViewById(R.id.edtFile)).setText("");
		// With a folder set but the name empty, saving shows error_3.
		export.findViewById(R.id.btnSave).performClick();
		assertEquals(TestScreens.string(R.string.error_3), TestScreens.latestMessage());

		((EditText) export.findViewById(R.id.edtFile)).setText("stocks.csv");
		// Unmounted storage makes both saving and opening the chooser show error_2, and no file is
		// written.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		export.findViewById(R.id.btnSave).performClick();
		assertEquals(TestScreens.string(R.string.error_2), TestScreens.latestMessage());
		export.findViewById(R.id.btnGetFolder).performClick();
		assertEquals(TestScreens.string(R.string.error_2), TestScreens.latestMessage());
		assertFalse(Files.exists(m_folder.resolve("stocks.csv")));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		((TextView) export.findViewById(R.id.txtFolder)).setText(m_folder.resolve("missing").toString());
		// A folder that does not exist gets past the earlier checks; the failed write reports
		// export_fail, which is only seen after settle.
		export.findViewById(R.id.btnSave).performClick();
		TestScreens.settle();
		assertEquals(TestScreens.string(R.string.export_fail), TestScreens.latestMessage());
	}

	@Test
	public void chooserListsSortedVisibleEntriesAndGoesUpAndDown() throws Exception {
		StockTrackerExport export = openExport();
		export.findViewById(R.id.btnGetFolder).performClick();
		openFolders(m_folder);
		// The go-up entry comes first, then the visible entries by name with folders and files
		// together; ".hidden" is left out.
		assertEquals(Arrays.asList(GO_UP, "Alpha", "b.csv", "sub"), listed());
		choose("sub", DialogInterface.BUTTON_NEGATIVE);
		assertEquals(Arrays.asList(GO_UP, "inside.csv"), listed());
		// Going up from "sub" gives back the parent's listing unchanged.
		choose(GO_UP, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(Arrays.asList(GO_UP, "Alpha", "b.csv", "sub"), listed());
		choose(null, DialogInterface.BUTTON_POSITIVE);
		assertEquals(m_folder.toString(), text(export, R.id.txtFolder));
	}

	@Test
	public void chooserInFileModeHandsTheTappedFile() {
		final List<String> chosen = new ArrayList<String>();
		// Built directly, with no screen behind it, and started in the temp folder; in this mode
		// the test expects no go-up entry.
		FileChooserDialog chooser = new FileChooserDialog(RuntimeEnvironment.getApplication());
		chooser.setStartPath(m_folder.toFile());
		chooser.setOnFileSelectedListener(new FileChooserDialog.FileSelectedListener() {
			public void fileSelected(FileChooserDialog.FileSelectedEvent event) {
				chosen.add(event.getSelectedFile());
			}
		});
		chooser.show();
		assertEquals(Arrays.asList("Alpha", "b.csv", "sub"), listed());
		// Positive with a file selected passes the file's full path to the listener once.
		choose("b.csv", DialogInterface.BUTTON_POSITIVE);
		assertEquals(Arrays.asList(new File(m_folder.toFile(), "b.csv").getPath()), chosen);
	}
}
