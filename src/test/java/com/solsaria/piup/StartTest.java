/*
 * Two smoke checks on a fresh start: that something is drawn on the surface within ten seconds,
 * and that a BACK key pressed and released reaches the game as lastKey.
 */
package com.solsaria.piup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	private final BitmapSurface surface = new BitmapSurface(480, 854);

	@After
	public void stop() {
		surface.stop();
	}

	@Test
	public void theFirstScreenIsDrawn() throws Exception {
		surface.start();
		// Up to 100 runs of 100 ms each; the loop stops at the first drawn frame.
		for (int i = 0; i < 100 && !surface.drawn(); i++) {
			BitmapSurface.run(100);
		}
		assertTrue("nothing drawn", surface.drawn());
	}

	@Test
	public void aKeyReachesTheGame() throws Exception {
		AndroidViewNimbus view = surface.start();
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(KeyEvent.KEYCODE_BACK, GameCanvas.lastKey);
	}
}
