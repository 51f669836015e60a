/*
 * A run for the command line, not a check: it starts the game on a -Dwidth by -Dheight surface
 * (480 by 854 by default), runs it, plays each step of -Dkeys and saves what the screen shows as a
 * PNG. Each step is split on ':' and its first part chooses the action; after every step the game
 * runs another -Dms milliseconds. Screens are compressed under Game.lock, so no frame draws into
 * the bitmap during the save.
 */
package com.solsaria.piup;

import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start command (README): runs the game for -Dms milliseconds, gives each step of -Dkeys
 * (comma-separated) with -Dms milliseconds after each, and writes what the screen shows to -Dpng.
 * A step is a key (a KeyEvent name without KEYCODE_, or a number), tap:x:y, down:x:y, move:x:y,
 * up:x:y, drag:x1:y1:x2:y2 (a finger moved in ten steps), focus:true or focus:false (the window's
 * focus), size:w:h (the screen turned to w by h pixels), wait:ms (that much longer), sounds (prints each sound slot's MediaPlayer as Robolectric
 * records it) or png:file (what the screen shows now).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRun {

	@Test
	public void run() throws Exception {
		// 3000 ms by default, used for the first run and again after every step.
		long ms = Long.getLong("ms", 3000);
		BitmapSurface surface = new BitmapSurface(Integer.getInteger("width", 480), Integer.getInteger("height", 854));
		AndroidViewNimbus view = surface.start();
		BitmapSurface.run(ms);
		// An empty -Dkeys gives a single empty step, which is skipped.
		for (String key : System.getProperty("keys", "").split(",")) {
			if (key.isEmpty()) {
				continue;
			}
			String[] a = key.split(":");
			if (a[0].equals("focus")) {
				view.onWindowFocusChanged(Boolean.parseBoolean(a[1]));
			} else if (a[0].equals("sounds")) {
				// Slots 0 to 16 are printed as au0 to au16, each with its shadow's state, its
				// looping flag and its left volume.
				for (int i = 0; i < 17; i++) {
					ShadowMediaPlayer p = BitmapSurface.player(i);
					System.out.println("au" + i + ": " + p.getState() + (BitmapSurface.mediaPlayer(i).isLooping() ? " looping" : "") + " volume " + p.getLeftVolume());
				}
			} else if (a[0].equals("size")) {
				surface.resize(view, Integer.parseInt(a[1]), Integer.parseInt(a[2]));
			} else if (a[0].equals("wait")) {
				BitmapSurface.run(Long.parseLong(a[1]));
			} else if (a[0].equals("png")) {
				save(surface, a[1]);
			} else if (a[0].equals("drag")) {
				int x = Integer.parseInt(a[1]), y = Integer.parseInt(a[2]);
				// The ten moves are spread evenly. For a drag from 0,0 to 100,50, move 3 goes to
				// 30,15 after 50 ms. Move 10 ends on the end point, where the finger lifts.
				int dx = Integer.parseInt(a[3]) - x, dy = Integer.parseInt(a[4]) - y;
				touch(view, MotionEvent.ACTION_DOWN, x, y);
				for (int i = 1; i <= 10; i++) {
					BitmapSurface.run(50);
					touch(view, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10);
				}
				touch(view, MotionEvent.ACTION_UP, x + dx, y + dy);
			} else if (a.length == 3) {
				int x = Integer.parseInt(a[1]), y = Integer.parseInt(a[2]);
				if (!a[0].equals("up") && !a[0].equals("move")) {
					touch(view, MotionEvent.ACTION_DOWN, x, y);
				}
				if (a[0].equals("move")) {
					touch(view, MotionEvent.ACTION_MOVE, x, y);
				}
				if (a[0].equals("tap")) {
					BitmapSurface.run(100);
				}
				if (a[0].equals("tap") || a[0].equals("up")) {
					touch(view, MotionEvent.ACTION_UP, x, y);
				}
			} else {
				// Any other step is a key: digits give the code directly, while a name such as
				// BACK is looked up as the field KEYCODE_BACK, and an unknown name throws
				// NoSuchFieldException.
				int code = key.matches("\\d+") ? Integer.parseInt(key) : KeyEvent.class.getField("KEYCODE_" + key).getInt(null);
				view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
				view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
			}
			BitmapSurface.run(ms);
		}
		// After the last step the screen goes to -Dpng, screen.png by default.
		save(surface, System.getProperty("png", "screen.png"));
		surface.stop();
	}

	private static void touch(AndroidViewNimbus view, int action, int x, int y) throws InterruptedException {
		BitmapSurface.touch(view, action, x, y, 0);
	}

	private static void save(BitmapSurface surface, String png) throws Exception {
		synchronized (Game.lock) {
			try (FileOutputStream out = new FileOutputStream(png)) {
				// PNG is lossless, so the quality of 100 has no effect.
				surface.bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
	}
}
