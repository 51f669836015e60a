/*
 * Checks under Robolectric that PlayerManager.create builds a MediaPlayer for au3.mid that play
 * starts and setRepeat(-1) loops. It also checks that VolumeControl caps levels at 100 and maps
 * them to the MediaPlayer's left volume, and that a name without a dot is rejected. A create
 * listener catches the MediaPlayer the code builds, so the test can read its state.
 */
package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import app.audio.control.VolumeControl;
import com.solsaria.piup.AndroidActivityNimbus;
import com.solsaria.piup.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerManagerTest {

	@Test
	public void createdPlayerPlaysLoopsAndSetsVolume() throws Exception {
		AndroidActivityNimbus.instance = Robolectric.buildActivity(Activity.class).get();
		// The host's part: Robolectric plays a source only once media info is registered for it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.solsaria.piup/" + R.raw.au3),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		// A one-element array, because the lambda below can only write through a final reference.
		MediaPlayer[] made = new MediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> made[0] = mediaPlayer);

		Player player = PlayerManager.create("au3.mid");
		player.setRepeat(-1);
		player.play();
		VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");

		assertTrue(made[0].isPlaying());
		assertTrue(made[0].isLooping());
		// 150 is above the top, so 100 comes back and the left volume is the full 1.0.
		assertEquals(100, volume.setVolume(150));
		assertEquals(1f, shadowOf(made[0]).getLeftVolume(), 0);
		// Level 25 of 100 maps to a volume of 0.25.
		assertEquals(25, volume.setVolume(25));
		assertEquals(0.25f, shadowOf(made[0]).getLeftVolume(), 0);
	}

	@Test(expected = PlayerException.class)
	public void sourceWithoutDotThrows() throws Exception {
		PlayerManager.create("au3");
	}

}
