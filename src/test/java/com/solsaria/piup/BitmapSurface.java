/*
 * Plays the device's part for the game tests. As a SurfaceHolder, its lockCanvas draws into a
 * Bitmap that the tests read. start registers media info for every raw sound, launches
 * AndroidActivityNimbus, waits for GameCanvas.initialized and then hands the view this surface.
 * The static helpers send touches and keys, then advance both real time, which the game's Timer
 * thread runs on, and the main looper's clock. Reads and swaps of the bitmap hold Game.lock, so
 * they never overlap a drawing that holds it.
 */
package com.solsaria.piup;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import java.lang.reflect.Field;
import java.time.Duration;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The device's part under Robolectric: a surface whose canvas draws into a Bitmap, and media
 * info for the raw sounds, without which MediaPlayer.create gives null.
 */
final class BitmapSurface implements SurfaceHolder {

	/**
	 * Replaced by resize; lockCanvas always wraps the current bitmap.
	 */
	Bitmap bitmap;
	AndroidActivityNimbus activity;

	BitmapSurface(int width, int height) {
		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	}

	/** Starts the activity, then gives its view this surface, as the device does once the window shows. */
	AndroidViewNimbus start() throws Exception {
		// A second each, but the looping music (au9 .. au16) an hour: Robolectric schedules a
		// looping sound's events twice on each loop, so they would double each second of a run.
		for (Field f : R.raw.class.getFields()) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.solsaria.piup/" + f.getInt(null)),
					new ShadowMediaPlayer.MediaInfo(Integer.parseInt(f.getName().substring(2)) >= 9 ? 3600000 : 1000, 0));
		}
		// setup() takes the activity through create, start and resume.
		activity = Robolectric.buildActivity(AndroidActivityNimbus.class).setup().get();
		AndroidViewNimbus view = activity.findViewById(R.id.nimbus);
		// As on a device, the surface comes after the game has begun to load; resize waits for the lock.
		for (int i = 0; i < 1000 && !GameCanvas.initialized; i++) {
			Thread.sleep(10);
		}
		view.surfaceCreated(this);
		view.surfaceChanged(this, PixelFormat.RGBA_8888, bitmap.getWidth(), bitmap.getHeight());
		return view;
	}

	/** start(), then lets the game run until content set 1 is loaded, as a player waits for it. */
	AndroidViewNimbus startLoaded() throws Exception {
		AndroidViewNimbus view = start();
		// Up to 600 runs of 50 ms, about 30 s of game time.
		for (int i = 0; i < 600 && !GameCanvas.contentLoaded; i++) {
			run(50);
		}
		return view;
	}

	/** The screen turned: a new surface of w by h pixels, as the device gives after a rotation. */
	void resize(AndroidViewNimbus view, int width, int height) {
		// The swap holds the lock, so it cannot happen while a holder of the lock is drawing.
		synchronized (Game.lock) {
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		}
		view.surfaceChanged(this, PixelFormat.RGBA_8888, width, height);
	}

	/** A finger at x, y (a MotionEvent action), then ms milliseconds of the game. */
	static void touch(AndroidViewNimbus view, int action, int x, int y, long ms) throws InterruptedException {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
		run(ms);
	}

	/** A tap at x, y: the finger down for 100 ms, then 300 ms of the game. */
	static void tap(AndroidViewNimbus view, int x, int y) throws InterruptedException {
		touch(view, MotionEvent.ACTION_DOWN, x, y, 100);
		touch(view, MotionEvent.ACTION_UP, x, y, 300);
	}

	/** The BACK key pressed and let go, then 300 ms of the game. */
	static void back(AndroidViewNimbus view) throws InterruptedException {
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		run(300);
	}

	/** Lets the game run for ms milliseconds, of real time and of the main looper's time. */
	static void run(long ms) throws InterruptedException {
		// Steps of 50 ms, one frame each, so ms rounds up to a multiple of 50: 130 runs as 150.
		for (long t = 0; t < ms; t += 50) {
			Thread.sleep(50);
			// Idling the main looper by the same span runs what was posted to it, including the
			// MediaPlayer's events.
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	/** The MediaPlayer of sound slot n, the game's own (AnimSlot, MidiPlayer), made at loading. */
	static MediaPlayer mediaPlayer(int slot) throws Exception {
		// Reads two private fields by reflection: the slot's player, then that player's own
		// player, which is the MediaPlayer.
		return (MediaPlayer) field(field(GameCanvas.soundPlayers[slot], "player"), "player");
	}

	static ShadowMediaPlayer player(int slot) throws Exception {
		return Shadows.shadowOf(mediaPlayer(slot));
	}

	private static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** Whether anything has been drawn. */
	boolean drawn() {
		synchronized (Game.lock) {
			// Sampling every fourth pixel in both directions takes a sixteenth of the reads, but
			// it can miss a mark narrower than 4 pixels.
			for (int y = 0; y < bitmap.getHeight(); y += 4) {
				for (int x = 0; x < bitmap.getWidth(); x += 4) {
					if (bitmap.getPixel(x, y) != 0) {
						return true;
					}
				}
			}
			return false;
		}
	}

	void stop() {
		activity.getEngine().stop();
	}

	/**
	 * Makes a new Canvas on each call, on whatever bitmap is current. unlockCanvasAndPost has
	 * nothing to post, since the drawing is already in the bitmap.
	 */
	public Canvas lockCanvas() {
		return new Canvas(bitmap);
	}

	public Canvas lockCanvas(Rect dirty) {
		return lockCanvas();
	}

	public void unlockCanvasAndPost(Canvas canvas) {}
	public void addCallback(Callback callback) {}
	public void removeCallback(Callback callback) {}
	public boolean isCreating() { return false; }
	public void setType(int type) {}
	public void setFixedSize(int width, int height) {}
	public void setSizeFromLayout() {}
	public void setFormat(int format) {}
	public void setKeepScreenOn(boolean screenOn) {}
	public Rect getSurfaceFrame() { return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()); }
	public Surface getSurface() { return null; }
}
