/*
 * Drives the loaded game through the settings, help, about and credits screens by taps on a
 * portrait 480 by 854 surface, then checks state numbers, pager texts, volumes and pixels. Before
 * each test the game shows the splash and switches straight to the main menu, state 1, under
 * Game.lock, and then runs frames. Every screen change made by hand happens under that lock so a
 * frame never sees a half-made switch. Reads come after a run, once the game has reacted.
 */
package com.solsaria.piup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.PixelFormat;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Settings, help, about and credits, and a rotation, through the started game. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsHelpTest {

	/**
	 * The tap coordinates below fit this portrait size until a test turns the surface.
	 */
	private final BitmapSurface surface = new BitmapSurface(480, 854);
	private AndroidViewNimbus view;

	@Before
	public void start() throws Exception {
		view = surface.startLoaded();
		// Statics carry over from the previous test, so the menu and settings cursor are set here
		// rather than left as found.
		synchronized (Game.lock) {
			GameCanvas.showSplash();
			GameCanvas.switchScreen(1, false);
			GameCanvas.screenCursors[11] = 0; // settings open on row 0
		}
		// Lets the switch be drawn before the first tap lands.
		BitmapSurface.run(300);
	}

	@After
	public void stop() {
		surface.stop();
	}

	private void tap(int x, int y) throws InterruptedException {
		BitmapSurface.tap(view, x, y);
	}

	private void back() throws InterruptedException {
		BitmapSurface.back(view);
	}

	@Test
	public void aSettingsRowChangesAtOnceAndIsReadBackAtTheNextStart() throws Exception {
		// Both volumes start at 3, so one step up gives 4 and one step down gives 2, whatever an
		// earlier test left.
		GameCanvas.channelVolume[1] = 3;
		GameCanvas.channelVolume[2] = 3;
		// The Settings row at y 190 opens state 11, whose first row is Music.
		tap(240, 190);
		assertEquals(11, GameCanvas.getCurrentState());
		assertEquals("Music", GameCanvas.getLabel(0));
		tap(460, 610); // row 0's right arrow: one step up
		assertEquals(4, GameCanvas.channelVolume[1]);
		assertEquals(0x20000004, GameCanvas.getMeasure(0));
		tap(90, 664); // row 1's left arrow, which also selects the row
		assertEquals(2, GameCanvas.channelVolume[2]);
		// Both fields are put back to 3 before the load, so the 4 and 2 read afterwards can only
		// come from the saved store.
		GameCanvas.channelVolume[1] = GameCanvas.channelVolume[2] = 3;
		GameCanvas.loadSettings(); // as initGame does
		assertEquals(4, GameCanvas.channelVolume[1]);
		assertEquals(2, GameCanvas.channelVolume[2]);
	}

	@Test
	public void inLandscapeBothSettingsRowsStandAboveTheSoftKeys() throws Exception {
		tap(240, 190);
		// Landscape is 854 by 480, where the same row's left arrow lies at 130, 380.
		surface.resize(view, 854, 480);
		BitmapSurface.run(300);
		GameCanvas.channelVolume[2] = 3;
		tap(130, 380); // row 1's left arrow
		assertEquals(2, GameCanvas.channelVolume[2]);
	}

	@Test
	public void helpShowsItsPagesAndSelectTurnsThem() throws Exception {
		// The Help row at y 255 opens state 12 on the page holding text 61.
		tap(240, 255);
		assertEquals(12, GameCanvas.getCurrentState());
		assertEquals(GameCanvas.text(61), GameCanvas.activePager().getText());
		// The left soft key at 30, 825 turns to the next page; three turns from the first page
		// reach the last one.
		tap(30, 825);
		assertEquals(GameCanvas.text(62), GameCanvas.activePager().getText());
		assertTrue(GameCanvas.helpHasMore);
		tap(30, 825);
		tap(30, 825);
		assertFalse(GameCanvas.helpHasMore); // the last page
		// Lines wrap by the advance: a space takes room.
		assertTrue(app.graphics.TextFont.getDefault().measure(' ') > 0);
	}

	@Test
	public void aboutShowsNameAndVersionAndCreditsTheirTwoTexts() throws Exception {
		// The About row at y 320 opens state 13; its pager holds two texts joined by '|'.
		tap(240, 320);
		assertEquals(13, GameCanvas.getCurrentState());
		assertEquals("Piup|Version 1.0.0", GameCanvas.activePager().getText());
		assertTrue(headingShows());
		// The right soft key returns to the menu, where the Credits row at y 385 opens state 14
		// with texts 48 and 49.
		tap(450, 825);
		tap(240, 385);
		assertEquals(14, GameCanvas.getCurrentState());
		assertEquals(GameCanvas.text(48) + "|" + GameCanvas.text(49), GameCanvas.activePager().getText());
		assertTrue(headingShows());
	}

	/** The title strip (layout120) shows more than its background's colour. */
	private boolean headingShows() {
		// Pixels are read under the lock, so no frame draws into the bitmap while it is read.
		synchronized (Game.lock) {
			// Row 17 from x 150 to 329 crosses the strip; any pixel that differs from the one at x
			// 150 means something besides the background is drawn.
			for (int x = 150; x < 330; x++) {
				if (surface.bitmap.getPixel(x, 17) != surface.bitmap.getPixel(150, 17)) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void afterARotationThePagerTakesTheNewBoundsAndTheMenuArrowLeavesTheRowsFree() throws Exception {
		tap(240, 255);
		// surfaceChanged is called directly while help is open, so the pager must take the new
		// bounds itself.
		view.surfaceChanged(surface, PixelFormat.RGBA_8888, 854, 480);
		BitmapSurface.run(300);
		// In landscape the help pager uses layout110's rectangle, which is 708 pixels wide, and it
		// stays on its first page.
		assertEquals(ScreenLayout.layout110, GameCanvas.getPager(2).area);
		assertEquals(708, GameCanvas.rectWidth(GameCanvas.getPager(2).area));
		assertEquals(GameCanvas.text(61), GameCanvas.activePager().getText());
		back();
		tap(427, 350); // the foot of the About row, where the down arrow lay
		// Reaching state 13 proves the About row, and not an arrow, took the tap.
		assertEquals(13, GameCanvas.getCurrentState());
	}
}
