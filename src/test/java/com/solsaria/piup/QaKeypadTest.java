/*
 * Drives the QA keypad of a loaded game. A long press and then a quick tap in the top-left corner
 * open a 3 by 5 keypad. The code * 7 8 7 # writes a report to GameCanvas.checkResult. ok then
 * closes the keypad, so the same taps no longer reach the code. The help page is shown first, so
 * the check has page text to read.
 */
package com.solsaria.piup;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The QA keypad of the started game: the corner taps open it and a code runs its branch. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QaKeypadTest {

	private final BitmapSurface surface = new BitmapSurface(480, 854);
	private AndroidViewNimbus view;

	@After
	public void stop() {
		surface.stop();
	}

	private void touch(int action, int x, int y, long after) throws InterruptedException {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
		BitmapSurface.run(after);
	}

	private void tap(int x, int y) throws InterruptedException {
		touch(MotionEvent.ACTION_DOWN, x, y, 150);
		// 150 ms after the down and 150 ms after the up, so a tap spans 300 ms of the game.
		touch(MotionEvent.ACTION_UP, x, y, 150);
	}

	@Test
	public void theCornerTapsOpenTheKeypadStar787HashReportsTheTextFitCheckAndOkClosesIt() throws Exception {
		view = surface.startLoaded();
		synchronized (Game.lock) {
			// Cleared so that the assertion sees only this test's report.
			GameCanvas.checkResult = null;
			GameCanvas.showScreen(12); // the help page, whose text getPageText gives
		}
		BitmapSurface.run(300);
		// Down in the top-left corner, up 3 s later, then a quick tap.
		touch(MotionEvent.ACTION_DOWN, 20, 20, 3200);
		touch(MotionEvent.ACTION_UP, 20, 20, 150);
		tap(20, 20);
		synchronized (Game.lock) {
			// The first key drawn in black at (100, 140) shows the keypad is open.
			assertEquals("key 1 drawn", 0xff000000, surface.bitmap.getPixel(100, 140));
		}
		// * 7 8 7 # on the 3 x 5 keypad
		int[][] keys = {{127, 548}, {127, 424}, {239, 424}, {127, 424}, {351, 548}};
		for (int[] k : keys) {
			tap(k[0], k[1]);
		}
		assertEquals("61=0:1; 62=0:2", GameCanvas.checkResult);
		// ok closes the keypad: the same taps no longer reach the code, which would clear the report.
		tap(239, 672);
		for (int[] k : keys) {
			tap(k[0], k[1]);
		}
		assertEquals("61=0:1; 62=0:2", GameCanvas.checkResult);
	}
}
