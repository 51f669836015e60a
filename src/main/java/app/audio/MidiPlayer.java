/*
 * Plays an Android raw resource through MediaPlayer and tracks it in an integer state that
 * MediaPlayer's callbacks also change, all under the instance lock. Loading moves the state from
 * 100 to 300. play starts from any state but 400 or 500 and sets 400, while stop or completion
 * sets 500 and prepares the player again. onPrepared returns the state to 300, and close releases
 * the player and sets 0, after which no other method may be called.
 */
package app.audio;

import android.media.MediaPlayer;

import app.audio.control.VolumeControl;
import com.solsaria.piup.AndroidActivityNimbus;
import com.solsaria.piup.R;

import java.io.IOException;
import java.lang.reflect.Field;

class MidiPlayer implements Player, VolumeControl, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnPreparedListener {

	private String source;
	private MediaPlayer player;
	private int volume;
	private int repeat;
	private int state;

	MidiPlayer(String source) throws PlayerException {
		this.volume = 100;
		this.repeat = 1;
		this.state = 100;

		this.source = source;
		this.load(source);
		this.player.setOnCompletionListener(this);
		this.player.setOnPreparedListener(this);
		this.player.setOnErrorListener(this);
	}

	private void load(String source) throws PlayerException {
		int id;
		try {
			// Everything before the first dot names an R.raw field read by reflection, so
			// "theme.mid" reads field theme; a name with no dot fails in substring and, like a
			// missing field, becomes a PlayerException.
			Field resource = R.raw.class.getDeclaredField(source.substring(0, source.indexOf('.')));
			id = resource.getInt(null);
		} catch (Exception e) {
			throw new PlayerException("Cannot read the MIDI sequence: " + source);
		}

		// MediaPlayer.create returns an already prepared player, or null on failure.
		this.player = MediaPlayer.create(AndroidActivityNimbus.instance.getApplicationContext(), id);
		if (this.player != null)
			this.state = 300;
		else
			throw new PlayerException("Cannot read the MIDI sequence: " + source);
	}

	public synchronized long mapTime(long time) {
		return time;
	}

	public synchronized Control getControl(String type) {
		return type.equals("VolumeControl") ? this : null;
	}

	public synchronized void markPending() {
		this.state = 200;
	}

	public synchronized void setRepeat(int repeat) {
		this.repeat = repeat;
		if (repeat != 1)
			this.player.setLooping(true);
	}

	public synchronized int setVolume(int level) {
		// Clamped to 0..100, then scaled to MediaPlayer's 0..1 gain: 150 gives 1.0 and 40 gives
		// 0.4.
		this.volume = (level < 0) ? 0 : ((level > 100) ? 100 : level);
		float volume = (float) this.volume / 100;
		this.player.setVolume(volume, volume);
		return this.volume;
	}

	public synchronized void reset() {
		if (this.state != 400 && this.state != 500)
			this.state = 300;
	}

	public synchronized void play() {
		if (this.state != 400 && this.state != 500) {
			this.state = 400;
			this.player.start();
		}
	}

	public synchronized void stop() throws PlayerException {
		if (this.state == 400) {
			this.state = 500;
			this.player.stop();
			try {
				// A stopped MediaPlayer must be prepared again before it can start, and looping is
				// applied again afterwards.
				this.player.prepare();
			} catch (IOException e) {
				throw new PlayerException(e.getMessage());
			}
			this.setRepeat(this.repeat);
		}
	}

	public synchronized void close() {
		this.player.release();
		this.player = null;
		this.state = 0;
	}

	public synchronized int getState() {
		return this.state;
	}

	public synchronized void onCompletion(MediaPlayer mediaPlayer) {
		// Skipped when stop has already stopped and prepared the player.
		if (this.state != 500) {
			this.state = 500;
			this.player.stop();
			try {
				this.player.prepare();
			} catch (IOException e) {
				// Skip exception
			}
		}
	}

	public synchronized boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		return false;
	}

	public synchronized void onPrepared(MediaPlayer mediaPlayer) {
		this.state = 300;
	}

}
