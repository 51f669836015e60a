package com.solsaria.piup;

import android.graphics.Bitmap;
import android.view.KeyEvent;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): runs the game for -Dms milliseconds, presses each key of -Dkeys
 * (KeyEvent names without KEYCODE_, or numbers, comma-separated) with -Dms milliseconds after
 * each, and writes what the screen shows to -Dpng.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRun {

	@Test
	public void run() throws Exception {
		long ms = Long.getLong("ms", 3000);
		BitmapSurface surface = new BitmapSurface(Integer.getInteger("width", 480), Integer.getInteger("height", 854));
		AndroidViewNimbus view = surface.start();
		BitmapSurface.run(ms);
		for (String key : System.getProperty("keys", "").split(",")) {
			if (key.isEmpty()) {
				continue;
			}
			int code = key.matches("\\d+") ? Integer.parseInt(key) : KeyEvent.class.getField("KEYCODE_" + key).getInt(null);
			view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
			view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
			BitmapSurface.run(ms);
		}
		synchronized (Game.lock) {
			try (FileOutputStream out = new FileOutputStream(System.getProperty("png", "screen.png"))) {
				surface.bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
		surface.stop();
	}
}
