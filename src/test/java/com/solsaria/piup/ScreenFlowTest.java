/*
 * Plays a loaded game through its first screens on a 480 by 854 surface: the loaded strings and
 * labels, the splash and title colours, BACK and Select. Each test goes back to the splash first,
 * because statics carry over and a game already loaded does not load again. State 5 is the splash,
 * 0 the title and 1 the main menu. ends runs code on a daemon thread, so a hang fails the test
 * instead of stopping the whole run.
 */
package com.solsaria.piup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The started game, as the player meets it: strings, the splash and title, keys and taps. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenFlowTest {

	private final BitmapSurface surface = new BitmapSurface(480, 854);
	private AndroidViewNimbus view;

	@Before
	public void start() throws Exception {
		view = surface.startLoaded();
		// Statics outlive a test in the sandbox, and a loaded game is not loaded again: as at the
		// end of loading, each test begins on the splash.
		synchronized (Game.lock) {
			GameCanvas.showSplash();
		}
		BitmapSurface.run(300);
	}

	@After
	public void stop() {
		surface.stop();
	}

	// From the splash: BACK skips its four pictures and answers No to "Enable sounds?".
	private void back() throws InterruptedException {
		for (int i = 0; i < 5; i++) {
			BitmapSurface.back(view);
		}
	}

	private int centre() {
		synchronized (Game.lock) {
			// (240, 427) is the centre of the 480 by 854 bitmap.
			return surface.bitmap.getPixel(240, 427);
		}
	}

	@Test
	public void theEnglishStringsAndLabelsAreLoadedAndTemplatesFilled() throws Exception {
		assertEquals("Piup", GameCanvas.text(34));
		for (int id : GameCanvas.mainMenuTexts) {
			assertTrue("text " + id, GameCanvas.text(id).length() > 0);
		}
		back();
		// The soft keys of the title are built-in labels in the chosen language.
		assertEquals("Select", GameCanvas.getPrimaryName());
		assertEquals("Back", GameCanvas.getSecondaryName());
		// Template 198 filled with 1234.
		assertEquals("Score: 1234", GameCanvas.formatText(198, 1234));
	}

	/** Whether run ends within 10 s; a run that hangs is left to spin on a daemon thread. */
	static boolean ends(Runnable run) throws InterruptedException {
		Thread t = new Thread(run);
		t.setDaemon(true);
		t.start();
		// Waits at most 10 s; a thread still alive then counts as hung.
		t.join(10000);
		return !t.isAlive();
	}

	@Test
	public void aMissingStringFileEndsThePass() throws Exception {
		// Cleared first, so a null afterwards shows that the pass loaded nothing.
		GameCanvas.langStrings[34] = null;
		GameCanvas.instance.setPage(1); // "" : no such string file
		GameCanvas.openDataFile();
		boolean[] done = new boolean[1];
		// loadNextString returns true when the pass ends, and with no file it must end at once
		// instead of spinning.
		assertTrue(ends(() -> done[0] = GameCanvas.loadNextString()));
		assertTrue(done[0]);
		assertNull(GameCanvas.text(34));
		// Page 0 and a full pass put the strings back for the tests that follow.
		GameCanvas.instance.setPage(0);
		GameCanvas.openDataFile();
		while (!GameCanvas.loadNextString()) {
		}
	}

	@Test
	public void theSplashThenTheTitleArePainted() throws Exception {
		assertEquals(0xffc82828, centre()); // the publisher splash's placeholder
		back();
		assertEquals(0xfffefbdd, centre()); // the title's text panel
	}

	@Test
	public void backLeavesTheSplashAndATapOnSelectOpensTheMainMenu() throws Exception {
		assertEquals(5, GameCanvas.getCurrentState());
		back();
		assertEquals(0, GameCanvas.getCurrentState());
		// Select is the soft key at the bottom left.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 30, 825, 0));
		// Down and up 50 ms apart on the Select key.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 30, 825, 0));
		BitmapSurface.run(300);
		assertEquals(1, GameCanvas.getCurrentState());
	}
}
