/*
 * Runs the app under Robolectric from its launcher intent, replays the comma-separated taps in the
 * tap property, then reports the front screen's texts and saves a screenshot of it. Open screens
 * are kept on a stack of activity controllers. open pushes a fully set-up controller, a click that
 * starts an activity opens the next one, and "back" pops and tears down the top. settle runs after
 * each open and click, so posted main-thread work and any task behind a progress dialog finish
 * before the next tap reads views. The static settle is also the wait used by TestScreens.
 */
package com.appspot.sohguanh.StockTrackerAd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app in Robolectric as Android would: the manifest's launcher activity. Optional taps,
 * -Dtap=btnSetupStock,edtBuyPrice=4000,btnSave,back,btnViewStock, click the views of those ids in
 * turn on the front screen, or type into them after "=" ("back" leaves the screen). Then it prints
 * the front screen's texts and saves a screenshot (-Dscreenshot=FILE, target/screenshot.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	/**
	 * Open screens with the front one on top. open pushes, "back" pops, and peek gives the screen
	 * every tap acts on.
	 */
	private final Deque<ActivityController<? extends Activity>> m_screens = new ArrayDeque<>();

	@Test
	public void start() throws Exception {
		// Set before the launcher activity is built, so every screen created in this run is built
		// with it on; SetupTest sets the same property.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		Context app = RuntimeEnvironment.getApplication();
		// The package manager's launch intent names the activity the manifest marks as launcher,
		// so the start screen is the same one a device would show.
		open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		// With no tap property the default "" splits to one empty entry, which the last branch
		// skips, so only the start screen is reported. For example, tap=btnSave,back gives a click
		// and then a pop.
		for (String tap : System.getProperty("tap", "").split(",")) {
			// Each entry is "back", "id=text", or a bare id to click. The text is split with limit
			// 2, so typed text may itself contain "=", as in "edtNote=a=b" typing "a=b".
			if (tap.equals("back")) {
				// Takes the front controller through pause, stop and destroy and drops it; the
				// screen below becomes front again without being resumed.
				m_screens.pop().pause().stop().destroy();
			} else if (tap.contains("=")) {
				((TextView) frontView(tap.split("=")[0])).setText(tap.split("=", 2)[1]);
			} else if (!tap.isEmpty()) {
				// A click may post work or start a background task, so settle runs before the
				// started intent is looked for.
				frontView(tap).performClick();
				settle();
				// getNextStartedActivity consumes the recorded intent, so each started activity is
				// opened once; a click that starts nothing leaves the same screen in front.
				Intent next = shadowOf(m_screens.peek().get()).getNextStartedActivity();
				if (next != null) {
					open(next);
				}
			}
		}
		Activity front = m_screens.peek().get();
		// The latest dialog of the whole run may belong to an earlier screen or be dismissed, so
		// it replaces the activity window as the drawn root only while it is showing.
		Dialog dialog = ShadowDialog.getLatestDialog();
		View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : front.getWindow().getDecorView();
		System.out.println("Screen: " + front.getClass().getSimpleName() + (front.isFinishing() ? " (finished)" : ""));
		printTexts(front.getWindow().getDecorView());
		// Dialog texts are printed as a separate block only when the drawn root is not the
		// activity's own window.
		if (root != front.getWindow().getDecorView()) {
			System.out.println("Dialog:");
			printTexts(root);
		}
		// A relative default resolves against the working directory, and the absolute path is what
		// gets printed.
		File png = new File(System.getProperty("screenshot", "target/screenshot.png")).getAbsoluteFile();
		// The bitmap takes the root's laid-out size; NATIVE graphics mode makes draw render real
		// pixels into it.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality value of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png);
	}

	/** The view with this id name on the front screen. */
	private View frontView(String idName) {
		Activity front = m_screens.peek().get();
		// getIdentifier maps an id name such as "btnSave" to its resource id in the app package,
		// and returns 0 for a name it does not know.
		return front.findViewById(front.getResources().getIdentifier(idName, "id", front.getPackageName()));
	}

	private void open(Intent intent) throws Exception {
		// The class is loaded by the name in the intent's component, so the intent must name its
		// activity explicitly.
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup runs create, start, post-create, resume and visible. The intent is passed along so
		// its extras reach the new screen.
		m_screens.push(Robolectric.buildActivity(cls, intent).setup());
		settle();
	}

	/** Runs the main thread's work until no progress dialog is left waiting for a background task. */
	public static void settle() throws InterruptedException {
		// Stops waiting after 60 seconds even if a progress dialog still shows, so a stuck task
		// cannot hang the run.
		long end = System.nanoTime() + 60_000_000_000L;
		do {
			// The first idle runs queued work, the 50 ms sleep lets background threads post their
			// results, and the second idle runs those results. When no progress dialog shows, the
			// loop makes a single pass.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		} while (ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog
				&& ShadowDialog.getLatestDialog().isShowing() && System.nanoTime() < end);
	}

	/**
	 * Depth-first walk in child order. A view that is not VISIBLE is skipped together with its
	 * whole subtree, and only non-empty texts are printed.
	 */
	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
