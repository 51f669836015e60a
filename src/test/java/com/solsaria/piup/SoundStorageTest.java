/*
 * Checks without a surface that settings and the high score written to their stores come back on a
 * reload, and that a queued sound starts its MediaPlayer. Before each test a bare Robolectric
 * activity becomes the host and a Game is made.
 */
package com.solsaria.piup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.media.MediaPlayer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SoundStorageTest {

	@Before
	public void host() {
		// The game finds its host through this static, so it is set before the Game is built.
		AndroidActivityNimbus.instance = Robolectric.buildActivity(Activity.class).get();
		new Game();
	}

	@Test
	public void aSettingAndTheHighScoreAreReadBackFromTheirStores() {
		// Loading first gives every setting its stored value before the changes are made and
		// saved.
		GameCanvas.loadSettings();
		GameCanvas.soundEnabled = true;
		GameCanvas.channelVolume[1] = 1;
		GameCanvas.saveSettings();
		GameCanvas.highScore = 123456;
		GameCanvas.saveResult();

		// The next run starts from other values and reads the stores back.
		GameCanvas.soundEnabled = false;
		GameCanvas.channelVolume[1] = 3;
		GameCanvas.highScore = 0;
		GameCanvas.loadSettings();
		// openStorage comes before loadScores, in the same order as at a start.
		GameCanvas.openStorage();
		GameCanvas.loadScores();

		assertTrue(GameCanvas.soundEnabled);
		assertEquals(1, GameCanvas.channelVolume[1]);
		assertEquals(123456, GameCanvas.highScore);
	}

	@Test
	public void aQueuedSoundPlaysThroughItsPlayer() {
		// The host's part: Robolectric plays a source only once media info is registered for it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.solsaria.piup/" + R.raw.au1),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		// A one-slot array lets the listener lambda hand out the player Robolectric creates.
		MediaPlayer[] made = new MediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> made[0] = mediaPlayer);

		GameCanvas.loadAudio();
		GameCanvas.playConfirmSound();
		// The sound is only queued by playConfirmSound, so the player is checked after an update
		// has run.
		GameCanvas.updateAll();

		assertTrue(made[0].isPlaying());
	}
}
