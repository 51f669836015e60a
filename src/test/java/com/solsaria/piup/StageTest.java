/*
 * Enters a stage from the title with Select taps, then checks walking, the clear at the map's end,
 * picking up an item, the timer across a pause, leaving through the pause menu, the score across a
 * run and the save after the last stage. Before each test the game returns to the title under
 * Game.lock, and mode, progress, scores, cursor and stage flags are set to zero. After each test
 * stageStarted is cleared and the title shown before the surface stops. Statics are changed under
 * the lock and then frames run, so the game reacts on its own frame.
 */
package com.solsaria.piup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** A stage entered by taps from the title: played, paused, ended and saved. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StageTest {

	private final BitmapSurface surface = new BitmapSurface(480, 854);
	private AndroidViewNimbus view;

	@Before
	public void start() throws Exception {
		view = surface.startLoaded();
		// Statics outlive a test in the sandbox: each test begins on the title with no progress.
		synchronized (Game.lock) {
			GameCanvas.switchScreen(0, true);
			// The chained assignment sets every one of these fields to 0.
			GameCanvas.mode = GameCanvas.stageCount = GameCanvas.lastStage = GameCanvas.score = GameCanvas.highScore = GameCanvas.stageCursor = 0;
			// Twelve flag entries, one per stage; index 11 is the last stage, as picked below.
			for (int i = 0; i < 12; i++) {
				GameCanvas.stageFlags[i] = 0;
			}
		}
		BitmapSurface.run(300);
	}

	@After
	public void stop() {
		// The next test class starts with no back link left to a stage screen, and no stage.
		synchronized (Game.lock) {
			GameCanvas.stageStarted = false;
			GameCanvas.switchScreen(0, true);
		}
		surface.stop();
	}

	private void touch(int action, int x, int y) throws InterruptedException {
		BitmapSurface.touch(view, action, x, y, 0);
	}

	private void select() throws InterruptedException {
		// In portrait the left soft key at 30, 825 is Select; the 100 ms run lets the next screen
		// settle before the next tap.
		BitmapSurface.tap(view, 30, 825);
		BitmapSurface.run(100);
	}

	/** Select on the title, the main menu, the mode, the difficulty, the stage list and the intro. */
	private void enterStage() throws InterruptedException {
		for (int i = 0; i < 6; i++) {
			select();
		}
		// State 2 is the stage being played.
		assertEquals(2, GameCanvas.getCurrentState());
	}

	@Test
	public void theFigureStandsAndAHeldPointerWalksItRight() throws Exception {
		enterStage();
		// A second and a half lets the figure come to rest before its feet are measured.
		BitmapSurface.run(1500);
		// The feet rest on the ground, the top of row 17 (816 px), a radius below their centre.
		assertEquals(816, GameCanvas.fromFixed(GameCanvas.positionY[2] + GameCanvas.radius[2]), 4);
		int x = GameCanvas.positionX[2];
		// A pointer held near the right edge for three seconds must walk the figure more than 48
		// pixels.
		touch(MotionEvent.ACTION_DOWN, 470, 500);
		BitmapSurface.run(3000);
		touch(MotionEvent.ACTION_UP, 470, 500);
		assertTrue(GameCanvas.fromFixed(GameCanvas.positionX[2] - x) > 48);
	}

	@Test
	public void turnedToLandscapeTheWalkShowsTheMapsLastDecorAndClearsTheStage() throws Exception {
		// The surface is turned before entering, so Select lies at 30, 455, the bottom left of a
		// 480 high screen.
		surface.resize(view, 854, 480);
		for (int i = 0; i < 6; i++) {
			BitmapSurface.tap(view, 30, 455);
			BitmapSurface.run(100);
		}
		assertEquals(2, GameCanvas.getCurrentState());
		// Held at x 840 for fourteen seconds, the figure walks to the map's end and clears the
		// stage.
		touch(MotionEvent.ACTION_DOWN, 840, 300);
		BitmapSurface.run(14000);
		touch(MotionEvent.ACTION_UP, 840, 300);
		assertEquals(GameCanvas.decorCount - 1, GameCanvas.lastVisibleItem);
		assertEquals(9, GameCanvas.getCurrentState()); // the frames went on to the last item
	}

	@Test
	public void anItemTouchedCountsOnTheCounter() throws Exception {
		enterStage();
		synchronized (Game.lock) {
			// The first level item is moved onto the figure's position, so the next frames find
			// the two touching.
			int item = GameCanvas.levelItemIds[0];
			GameCanvas.xPositions[item] = GameCanvas.positionX[2];
			GameCanvas.yPositions[item] = GameCanvas.positionY[2];
		}
		BitmapSurface.run(300);
		// After the touch the count is 1, the counter's digit '1' sits in charBuffer at index 2,
		// and the item's slot type is -1.
		assertEquals(1, GameCanvas.itemsFound);
		assertEquals('1', GameCanvas.charBuffer[2]);
		assertEquals(-1, GameCanvas.slotTypes[GameCanvas.levelItemIds[0]]);
	}

	@Test
	public void pausedTimeIsNotCountedAndTheTimerFailsTheStage() throws Exception {
		enterStage();
		BitmapSurface.run(1000);
		int played = GameCanvas.elapsedMillis;
		// A combo of 5 is set so the check after the pause can show it was kept.
		GameCanvas.comboCount = 5;
		// After a second of play the deadline minus the current time must leave between 55 and 60
		// seconds.
		int left = GameCanvas.timerDeadline - GameCanvas.currentTime();
		assertTrue(left > 55000 && left <= 60000);
		// Losing focus pauses into state 4, and regaining focus leaves the game paused until the
		// resume row is chosen.
		view.onWindowFocusChanged(false);
		BitmapSurface.run(2000);
		assertEquals(4, GameCanvas.getCurrentState());
		view.onWindowFocusChanged(true);
		BitmapSurface.run(300);
		assertEquals(4, GameCanvas.getCurrentState());
		select(); // the resume row
		assertEquals(2, GameCanvas.getCurrentState());
		// About 2.3 seconds pass while paused, yet under 1.5 seconds of the timer are lost, so the
		// paused time was not counted.
		assertTrue(GameCanvas.timerDeadline - GameCanvas.currentTime() > left - 1500);
		assertTrue(GameCanvas.elapsedMillis >= played); // the stage goes on where it was held
		assertEquals(5, GameCanvas.comboCount);
		synchronized (Game.lock) {
			// A deadline already past fails the stage on the next frame: state 9, no stage counted
			// and no cleared flag.
			GameCanvas.timerDeadline = GameCanvas.currentTime() - 1;
		}
		BitmapSurface.run(300);
		assertEquals(9, GameCanvas.getCurrentState());
		assertEquals(0, GameCanvas.stageCount);
		assertFalse(GameCanvas.hasStageFlag(1, 0));
	}

	@Test
	public void backPausesTheStageAndThePausesMainMenuLeavesIt() throws Exception {
		enterStage();
		// BACK opens the pause with the stage still started; the row at 240, 198 goes to the main
		// menu and ends the stage.
		BitmapSurface.back(view);
		assertEquals(4, GameCanvas.getCurrentState());
		assertTrue(GameCanvas.stageStarted);
		BitmapSurface.tap(view, 240, 198); // Main menu
		assertEquals(1, GameCanvas.getCurrentState());
		assertFalse(GameCanvas.stageStarted);
	}

	@Test
	public void aRunFromTheMainMenuStartsFromScore0AndTheGradeGoesOnWithIt() throws Exception {
		GameCanvas.score = 235353; // the last run's
		enterStage();
		// Entering from the main menu sets the score back to 0.
		assertEquals(0, GameCanvas.score);
		synchronized (Game.lock) {
			// Finding every item clears the stage; the four Selects below reach the next stage's
			// intro.
			GameCanvas.itemsFound = GameCanvas.slotCount;
		}
		BitmapSurface.run(300);
		int score = GameCanvas.score;
		assertTrue(score > 0);
		for (int i = 0; i < 4; i++) {
			select(); // results, grade, the list (Warm-up), the intro
		}
		assertEquals(2, GameCanvas.getCurrentState());
		assertEquals(1, GameCanvas.currentStage());
		assertEquals(score, GameCanvas.score);
	}

	@Test
	public void fromTheGradeFreePlayStartsOnlyAListedStage() throws Exception {
		// With mode 1, two Selects after the clear open state 32, whose cursor limit of 1 covers
		// only the one stage flagged as cleared.
		GameCanvas.setStageFlag(1, 0); // First Steps cleared: free play lists it
		GameCanvas.mode = 1;
		enterStage();
		synchronized (Game.lock) {
			GameCanvas.itemsFound = GameCanvas.slotCount;
		}
		BitmapSurface.run(300);
		select();
		select();
		assertEquals(32, GameCanvas.getCurrentState());
		assertEquals(1, GameCanvas.getCursorLimit());
		select(); // no row lit: Warm-up is not listed
		assertEquals(32, GameCanvas.getCurrentState());
	}

	@Test
	public void theLastStageClearedIsGradedSavedAndEnds() throws Exception {
		GameCanvas.stageCount = GameCanvas.stageCursor = 11; // the last stage reached and picked
		enterStage();
		synchronized (Game.lock) {
			GameCanvas.itemsFound = GameCanvas.slotCount;
		}
		BitmapSurface.run(300);
		// Clearing stage index 11 sets lastStage to 12 and flag 11.
		assertEquals(9, GameCanvas.getCurrentState());
		assertEquals(12, GameCanvas.lastStage);
		assertTrue(GameCanvas.hasStageFlag(1, 11));
		assertTrue(GameCanvas.score > 0);
		// The first score becomes the high score, saved in store "sc" as an int that
		// DataInputStream reads back big-endian.
		assertEquals(GameCanvas.score, GameCanvas.highScore);
		byte[] saved = GameCanvas.readStore("sc");
		assertEquals(GameCanvas.highScore, new DataInputStream(new ByteArrayInputStream(saved)).readInt());
		// A score under the first limit is grade 0, the lowest text.
		assertEquals("Keep practising", GameCanvas.text(205 + GameCanvas.gradeFor(GameCanvas.score)));
		synchronized (Game.lock) {
			// Its first square lit, the last not; no bar on the soft keys' band left of the middle.
			assertNotEquals(surface.bitmap.getPixel(119, 473), surface.bitmap.getPixel(361, 473));
			assertEquals(surface.bitmap.getPixel(400, 845), surface.bitmap.getPixel(150, 845));
		}
		// Three Selects go from the results through states 10 and 17 back to the title, state 0.
		select();
		assertEquals(10, GameCanvas.getCurrentState());
		select();
		assertEquals(17, GameCanvas.getCurrentState());
		select();
		assertEquals(0, GameCanvas.getCurrentState());
		// A new start reads the high score back.
		int high = GameCanvas.highScore;
		// Zeroing the field before reloading shows the value came from the store.
		GameCanvas.highScore = 0;
		GameCanvas.openStorage();
		GameCanvas.loadScores();
		assertEquals(high, GameCanvas.highScore);
	}
}
