/*
 * Taps through the menus of a loaded game on a 480 by 854 portrait surface, and checks the state
 * reached, the ticker text, the saved progress and a few pixels. Each test starts from a reset
 * title in arcade mode on normal, because GameCanvas's statics carry over between tests. select
 * and back tap the bottom-left and bottom-right soft keys. The states seen are 0 for the title, 1
 * the main menu, 41 the mode screen, 47 the difficulty screen, 32 the stage list, 3 the stage
 * intro and 16 the reset question.
 */
package com.solsaria.piup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The menus as a player taps through them: soft keys, backgrounds, ticker, mode, difficulty, stage, reset. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuTest {

	// List rows (layoutList, portrait): row i is centred at y = 104 + 64 i + 30.
	static final int ROW0 = 134, ROW1 = 198, ROW2 = 262, ROW3 = 326;

	/**
	 * Portrait: 480 wide and 854 high, which the row and key coordinates below assume.
	 */
	private final BitmapSurface surface = new BitmapSurface(480, 854);
	private AndroidViewNimbus view;

	@Before
	public void start() throws Exception {
		view = surface.startLoaded();
		// Statics outlive a test: each begins on the title of a fresh game in arcade, normal.
		synchronized (Game.lock) {
			// These writes are made under the lock, so no frame runs between them.
			GameCanvas.clearQueue();
			GameCanvas.switchScreen(0, true);
			GameCanvas.resetProgress();
			GameCanvas.gameMode = GameCanvas.mode = 0;
			GameCanvas.hardMode = false;
			GameCanvas.screenCursors[47] = GameCanvas.stageCursor = 0;
		}
		// 300 ms lets the title draw before the first assertion.
		BitmapSurface.run(300);
	}

	@After
	public void stop() {
		surface.stop();
		// Back on the title, the state a new game starts from, for the tests that follow.
		GameCanvas.switchScreen(0, true);
	}

	private void tap(int x, int y) throws InterruptedException {
		BitmapSurface.tap(view, x, y);
	}

	private void select() throws InterruptedException {
		// Select is the soft key at x 30, y 825, at the bottom left; back is at x 450 on the same
		// row.
		tap(30, 825);
	}

	private void back() throws InterruptedException {
		tap(450, 825);
	}

	private int pixel(int x, int y) {
		synchronized (Game.lock) {
			// The lock keeps a frame from drawing while the pixel is read.
			return surface.bitmap.getPixel(x, y);
		}
	}

	@Test
	public void theSoftKeysShowOnTheirKeys() throws Exception {
		// The key panels stand out from the background on the same row, which is one colour.
		assertNotEquals(pixel(240, 806), pixel(12, 806));
		assertNotEquals(pixel(240, 806), pixel(468, 806));
		assertEquals(pixel(12, 806), pixel(12, 840)); // the key reaches down under its word
	}

	@Test
	public void theMainMenuRowsReadOverTheDisk() throws Exception {
		select();
		assertEquals(0xfffffffd, pixel(330, 545)); // the menu background's pale disk, behind "Quit Piup?"
		int dark = 0;
		for (int y = 514; y < 534; y++) {
			for (int x = 250; x < 290; x++) {
				int p = pixel(x, y);
				// Counts the pixels whose red, green and blue add up to less than 300: the dark
				// text of a row over the pale disk.
				dark += (p >> 16 & 255) + (p >> 8 & 255) + (p & 255) < 300 ? 1 : 0;
			}
		}
		assertTrue(dark > 0);
	}

	@Test
	public void turnedToLandscapeTheMainMenusDownArrowScrollsItsRows() throws Exception {
		select();
		// Width and height swap: 854 wide and 480 high.
		surface.resize(view, 854, 480);
		BitmapSurface.run(300);
		// Each tap scrolls by one row, so two taps give a listScroll of 2.
		tap(424, 378); // the arrow under the fourth row
		tap(424, 378);
		assertEquals(2, GameCanvas.listScroll); // About on top, the cursor still on Arcade
		assertEquals(0, GameCanvas.getCursorPos());
	}

	@Test
	public void theTitleShowsTheModeTickerAndTheMainMenuItsOwnBackground() throws Exception {
		// Text 52 is the ticker line for arcade; after free play the title shows text 53.
		assertEquals(GameCanvas.text(52), GameCanvas.getPager(2).getText());
		assertEquals(0xfffefbdd, pixel(240, 700)); // the ticker's box below the panel
		assertEquals(0xfffefbdd, pixel(75, 300)); // the title's panel
		select();
		assertEquals(1, GameCanvas.getCurrentState());
		assertNotEquals(0xfffefbdd, pixel(75, 300)); // the panel no longer shows through
	}

	@Test
	public void freePlayIsChosenByTouchAndTheTitleThenShowsItsTextAndProgress() throws Exception {
		select();
		tap(240, ROW0); // Arcade: the mode screen
		assertEquals(41, GameCanvas.getCurrentState());
		tap(240, ROW1); // Free play
		assertEquals(47, GameCanvas.getCurrentState());
		assertEquals(1, GameCanvas.gameMode);
		// Back three times: from 47 to 41, then to 1, then to 0.
		back();
		back();
		back();
		assertEquals(0, GameCanvas.getCurrentState());
		assertEquals(GameCanvas.text(53), GameCanvas.getPager(2).getText());
		synchronized (Game.lock) { // the progress line the panel shows: no extra, so no stage's items
			assertEquals("Extras unlocked: 0|Items on their stages: 0|The two counts match.", GameCanvas.instance.progressText());
		}
	}

	@Test
	public void hardIsChosenByTouchAndShownByTheTicker() throws Exception {
		select();
		tap(240, ROW0);
		// The second ROW0 tap picks Arcade on the mode screen, which leads to the difficulty
		// screen.
		tap(240, ROW0); // Arcade: the difficulty screen
		// Text 55 shows before a choice, and text 56 once Hard is chosen.
		assertEquals(GameCanvas.text(55), GameCanvas.getPager(2).getText());
		tap(240, ROW1); // Hard
		assertEquals(32, GameCanvas.getCurrentState());
		assertEquals(1, GameCanvas.difficulty());
		back();
		assertEquals(47, GameCanvas.getCurrentState());
		assertEquals(GameCanvas.text(56), GameCanvas.getPager(2).getText());
	}

	@Test
	public void theStagePickedIsTheStageTheIntroNamesAndLockedStagesAreNotListed() throws Exception {
		// Only flag 2 is set, yet the asserts below find three rows, and the third is stage 2.
		GameCanvas.setStageFlag(0, 2); // arcade has reached the third stage
		GameCanvas.clearStageFlag(0, 0);
		select();
		tap(240, ROW0);
		tap(240, ROW0);
		tap(240, ROW0);
		assertEquals(32, GameCanvas.getCurrentState());
		// A tap below the last row leaves the list open.
		tap(240, ROW3); // no fourth row
		assertEquals(32, GameCanvas.getCurrentState());
		tap(240, ROW2);
		assertEquals(3, GameCanvas.getCurrentState());
		assertEquals(2, GameCanvas.currentStage());
	}

	@Test
	public void aGameWithNoSaveOpensOnlyTheFirstArcadeStage() throws Exception {
		GameCanvas.setStageFlag(0, 5);
		// With saveSize 0, loadScores reads no save, and the flag set above does not count:
		// firstStageIndex is 1.
		GameCanvas.saveSize = 0;
		GameCanvas.loadScores();
		assertEquals(1, GameCanvas.instance.firstStageIndex());
	}

	@Test
	public void freePlayWithNoStageClearedOffersNoStage() throws Exception {
		select();
		tap(240, ROW0);
		tap(240, ROW1);
		// Free play, then ROW0 on the difficulty screen, reaches the stage list; with no stage
		// cleared, Select there stays on 32.
		tap(240, ROW0);
		assertEquals(32, GameCanvas.getCurrentState());
		select();
		assertEquals(32, GameCanvas.getCurrentState());
	}

	@Test
	public void resetClearsProgressAndSavesItButBackKeepsIt() throws Exception {
		GameCanvas.highScore = 90000;
		GameCanvas.unlockExtra(1);
		GameCanvas.setStageFlag(1, 0);
		// All three are set to 1, so after the reset their sum must be 0.
		GameCanvas.stageCount = GameCanvas.lastStage = GameCanvas.stageCursor = 1; // Warm-up reached
		select();
		// Row 5 of the main menu, at y 104 + 320 + 30 = 454.
		tap(240, 104 + 64 * 5 + 30); // Reset all progress?
		assertEquals(16, GameCanvas.getCurrentState());
		// Back on the question returns to the main menu with nothing cleared.
		back();
		assertEquals(1, GameCanvas.getCurrentState());
		assertEquals(90000, GameCanvas.highScore);
		tap(240, 104 + 64 * 5 + 30);
		// Select on the question answers yes.
		select();
		assertEquals(1, GameCanvas.getCurrentState());
		assertEquals(0, GameCanvas.highScore);
		assertEquals(0, GameCanvas.unlockMask);
		assertEquals(0, GameCanvas.unlockedCount);
		assertFalse(GameCanvas.hasStageFlag(1, 0));
		assertTrue(GameCanvas.hasStageFlag(0, 0)); // the first stage stays reached
		assertEquals(0, GameCanvas.stageCount + GameCanvas.lastStage + GameCanvas.stageCursor);
		// What was saved reads back as the cleared state.
		GameCanvas.highScore = 1;
		GameCanvas.openStorage();
		GameCanvas.loadScores();
		assertEquals(0, GameCanvas.highScore);
	}
}
