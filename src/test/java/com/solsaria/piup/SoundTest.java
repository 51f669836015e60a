/*
 * Plays one session through the menus, a stage, a pause, two settings rows and the results,
 * checking which sound slots Robolectric reports as started. From the asserts, slot 9 is the
 * menus' music, 10 the game's, 11 the results', 0 the cursor sound, 1 Select's and 8 the stage
 * cleared. Game statics are changed under Game.lock and followed by a run, so the game reacts on
 * its own frame. The teardown turns music and channel 2 back on, empties the queue and returns to
 * the title.
 */
package com.solsaria.piup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SoundTest {

	private final BitmapSurface surface = new BitmapSurface(480, 854);

	private static boolean playing(int slot) throws Exception {
		// A player that has finished or been stopped is no longer in STARTED, so a short sound
		// that has ended reads as not playing.
		return BitmapSurface.player(slot).getState() == ShadowMediaPlayer.State.STARTED;
	}

	// Statics outlive a test in the sandbox: the next one finds sound on and the title.
	@After
	public void stop() {
		surface.stop();
		synchronized (Game.lock) {
			GameCanvas.setMusicEnabled(true);
			GameCanvas.setChannelOn(true, 2);
			GameCanvas.clearQueue();
			GameCanvas.switchScreen(0, true);
		}
	}

	@Test
	public void menuSoundsAndTheScreensMusicPlayAndStop() throws Exception {
		AndroidViewNimbus view = surface.startLoaded();
		// As at the end of loading, with sound on at full volume: the splash, which has no music.
		synchronized (Game.lock) {
			GameCanvas.soundEnabled = true;
			GameCanvas.setMusicEnabled(true);
			GameCanvas.channelVolume[1] = 3;
			// The queue is emptied before the switch so that no sound left from an earlier screen
			// plays after it.
			GameCanvas.clearQueue();
			GameCanvas.switchScreen(0, true);
			GameCanvas.showSplash();
		}
		BitmapSurface.run(300);
		// State 5 is the splash, which has no music.
		assertEquals(5, GameCanvas.getCurrentState());
		assertFalse(playing(9));

		// BACK skips a picture, with no sound before the sound question is answered; the others
		// skipped, and Yes to it, the title; Select opens the main menu.
		do {
			BitmapSurface.back(view);
			assertFalse(playing(1));
		} while (GameCanvas.getCurrentState() == 5);
		// State 8 is the sound question; Yes on the left soft key answers it, and one more Select
		// on the title opens the menu.
		if (GameCanvas.getCurrentState() == 8) {
			BitmapSurface.tap(view, 30, 825);
		}
		BitmapSurface.tap(view, 30, 825);
		// The menus' music plays from the title on.
		assertEquals(1, GameCanvas.getCurrentState());
		assertTrue(playing(9));
		// A finger on another row moves the cursor, with its sound.
		BitmapSurface.touch(view, MotionEvent.ACTION_DOWN, 240, 180, 300);
		// The cursor sound is slot 0.
		assertTrue(playing(0));
		BitmapSurface.touch(view, MotionEvent.ACTION_UP, 240, 700, 300);

		// Arcade, then Select through the mode, the difficulty, the stage and the intro: the game
		// has its own music.
		BitmapSurface.tap(view, 240, 115);
		BitmapSurface.tap(view, 30, 825);
		BitmapSurface.tap(view, 30, 825);
		BitmapSurface.tap(view, 30, 825);
		BitmapSurface.tap(view, 30, 825);
		// Entering state 2 swaps the music: slot 9 stops and slot 10 starts.
		assertEquals(2, GameCanvas.getCurrentState());
		assertFalse(playing(9));
		assertTrue(playing(10));
		// It loops, as the audio file says (the host gives the music an hour); Select's sound, a
		// second long, has ended.
		BitmapSurface.run(1500);
		assertTrue(BitmapSurface.mediaPlayer(10).isLooping());
		assertTrue(playing(10));
		assertFalse(playing(1));

		// Focus lost stops the music and pauses; it comes back with the focus and the pause
		// screen's Continue row while sound is on.
		view.onWindowFocusChanged(false);
		BitmapSurface.run(300);
		assertFalse(playing(10));
		view.onWindowFocusChanged(true);
		BitmapSurface.tap(view, 30, 825);
		assertEquals(2, GameCanvas.getCurrentState());
		assertTrue(playing(10));

		// The first settings row, channel 1's volume, changes the music at once: level 3 - 2 of 4.
		synchronized (Game.lock) {
			// The key goes straight to handleMenuKey under the lock; with the cursor on row 0, key
			// -2 steps channel 1 from 3 down to 2, and the player's left volume shows it after a
			// run.
			GameCanvas.screenCursors[2] = 0;
			GameCanvas.handleMenuKey(-2);
		}
		BitmapSurface.run(300);
		assertEquals(0.25f, BitmapSurface.player(10).getLeftVolume(), 0.01f);

		// The second row, Sound effects, from 1 to Off: the stage cleared sounds nothing, the
		// results' music plays.
		synchronized (Game.lock) {
			GameCanvas.screenCursors[2] = 1;
			// Channel 2 starts at 1, so the single -1 step reaches Off.
			GameCanvas.channelVolume[2] = 1;
			GameCanvas.handleMenuKey(-1);
			// Finding every slot's item counts the stage cleared on the next frame and leads to
			// state 9, the results.
			GameCanvas.itemsFound = GameCanvas.slotCount;
		}
		BitmapSurface.run(300);
		assertEquals(9, GameCanvas.getCurrentState());
		assertFalse(playing(8));
		assertTrue(playing(11));

		synchronized (Game.lock) {
			GameCanvas.setMusicEnabled(false);
		}
		// After a frame with music disabled, the results' music has stopped.
		BitmapSurface.run(300);
		assertFalse(playing(11));
	}
}
