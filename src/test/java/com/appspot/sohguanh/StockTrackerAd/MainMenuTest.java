/*
 * Checks the main menu's buttons, the About and Exit options menu on all four screens, the limits
 * on interstitial ads, and the timed swap of the banner slots. The ad count and last-ad time are
 * static, so they are reset before each test to act as a new process. The interstitial test moves
 * the recorded time back rather than waiting, and the banner test advances the main looper's
 * clock.
 */
package com.appspot.sohguanh.StockTrackerAd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

	@Before
	public void newProcess() {
		// Without this reset, ads counted in one test would count against the next one in the same
		// JVM.
		StockTracker.loadAdCnt = 0;
		StockTracker.loadAdTime = 0;
	}

	@Test
	public void buttonsOpenSetupAndViewAndExitCloses() {
		StockTracker menu = TestScreens.mainMenu().get();
		TestScreens.tap(menu, R.id.btnSetupStock, StockTrackerSetup.class);
		TestScreens.tap(menu, R.id.btnViewStock, StockTrackerView.class);
		menu.findViewById(R.id.btnExit).performClick();
		assertTrue(menu.isFinishing());
	}

	@Test
	public void optionsMenuShowsAboutAndExitsOnEveryScreen() {
		// The options menu is checked on each screen built straight from its class, with no
		// intent.
		for (Class<? extends Activity> screen : new Class[] { StockTracker.class, StockTrackerSetup.class, StockTrackerView.class, StockTrackerExport.class }) {
			Activity activity = Robolectric.buildActivity(screen).setup().get();
			TestScreens.settle();
			Menu menu = shadowOf(activity).getOptionsMenu();
			assertEquals(TestScreens.string(R.string.about), menu.getItem(0).getTitle());
			// Item id 0 is About, which shows the about message; id 1 is Exit.
			menu.performIdentifierAction(0, 0);
			assertEquals(TestScreens.string(R.string.about_msg), TestScreens.latestMessage());
			TestScreens.latestDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
			TestScreens.settle();
			// OK closes the About dialog and leaves the screen open.
			assertTrue(!TestScreens.latestDialog().isShowing() && !activity.isFinishing());
			menu.performIdentifierAction(1, 0);
			assertTrue(screen.getSimpleName(), activity.isFinishing());
		}
	}

	@Test
	public void interstitialIsAskedForAtMostMaxTimesSpanMinutesApart() {
		// The first launch fills the first interstitial field only.
		StockTracker first = TestScreens.mainMenu().get();
		assertNotNull(ReflectionHelpers.getField(first, "smaatoInterstitial"));
		assertNull(ReflectionHelpers.getField(first, "interstitial"));

		// A second launch within the span asks for no ad.
		StockTracker second = TestScreens.mainMenu().get();
		assertNull(ReflectionHelpers.getField(second, "smaatoInterstitial"));
		assertNull(ReflectionHelpers.getField(second, "interstitial"));

		spanPasses();
		// Once a span has passed, the other interstitial field is filled instead of the first.
		StockTracker third = TestScreens.mainMenu().get();
		assertNotNull(ReflectionHelpers.getField(third, "interstitial"));
		assertNull(ReflectionHelpers.getField(third, "smaatoInterstitial"));

		// Starts at 2 because two ads are already counted. Each pass moves the time back a span
		// and opens the menu, so with a maximum of 5 three more launches bring loadAdCnt to 5.
		for (int shown = 2; shown < StockTracker.INTERSTITIAL_AD_MAX; shown++) {
			spanPasses();
			TestScreens.mainMenu();
		}
		assertEquals(StockTracker.INTERSTITIAL_AD_MAX, StockTracker.loadAdCnt);
		spanPasses();
		// At the maximum, even after a span, neither field is set.
		StockTracker past = TestScreens.mainMenu().get();
		assertNull(ReflectionHelpers.getField(past, "interstitial"));
		assertNull(ReflectionHelpers.getField(past, "smaatoInterstitial"));
	}

	/** The rule reads the wall clock, which Robolectric leaves running: the last ad is moved back a span instead. */
	private static void spanPasses() {
		// INTERSTITIAL_AD_SPAN is taken as minutes; multiplying by 60000L, a long, gives
		// milliseconds without int overflow.
		StockTracker.loadAdTime -= StockTracker.INTERSTITIAL_AD_SPAN * 60000L;
	}

	@Test
	public void bannerSlotsSwapEveryFifteenSeconds() {
		StockTracker menu = TestScreens.mainMenu().get();
		ViewGroup top = menu.findViewById(R.id.rlTop);
		ViewGroup bottom = menu.findViewById(R.id.rlBottom);
		// Each slot holds a view found by id and a second child; the test expects the ones found
		// by id to show first.
		View adMob = menu.findViewById(R.id.adView), adcash = top.getChildAt(1);
		View smaato = menu.findViewById(R.id.adView2), facebook = bottom.getChildAt(1);
		for (int swaps = 0; swaps < 3; swaps++) {
			// Even passes expect the views found by id VISIBLE and the second children GONE, and
			// odd passes the reverse; three passes check two swaps.
			int first = swaps % 2 == 0 ? View.VISIBLE : View.GONE, second = swaps % 2 == 0 ? View.GONE : View.VISIBLE;
			assertEquals(first, adMob.getVisibility());
			assertEquals(second, adcash.getVisibility());
			assertEquals(first, smaato.getVisibility());
			assertEquals(second, facebook.getVisibility());
			// Advances the main looper's clock by 15 seconds, which runs the posted swap.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		}
	}
}
