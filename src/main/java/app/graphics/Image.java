/*
 * Wraps an Android Bitmap with its width and height fixed at creation; blank, pixel-built and
 * resource-loaded images all go through the private constructor.
 */
package app.graphics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

public class Image {

	final Bitmap bitmap;
	private Graphics graphics;
	private int width;
	private int height;

	private Image(Bitmap bitmap) {
		this.bitmap = bitmap;
		this.width = bitmap.getWidth();
		this.height = bitmap.getHeight();

		// Only mutable bitmaps get a Graphics bound to a Canvas on them; decoded resources and
		// pixel-built bitmaps are immutable, so getGraphics returns null for those.
		if (bitmap.isMutable()) {
			this.graphics = new Graphics();
			this.graphics.setCanvas(new android.graphics.Canvas(bitmap));
		}
	}

	public static Image createBlank(int width, int height) {
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		return new Image(bmp);
	}

	public static Image load(String source) {
		InputStream stream = null;

		try {
			stream = com.solsaria.piup.GameRenderer.class.getResourceAsStream(source);
			Bitmap bmp = BitmapFactory.decodeStream(stream);
			return new Image(bmp);
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					// Skip exception
				}
			}
		}
	}

	public static Image createFromPixels(int[] pixels, int width, int height, boolean hasAlpha) {
		// Without alpha, RGB_565 is used and any alpha in the pixels is dropped.
		Bitmap bmp = Bitmap.createBitmap(pixels, width, height, hasAlpha ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
		return new Image(bmp);
	}

	public Graphics getGraphics() {
		return this.graphics;
	}

	public int getHeight() {
		return this.height;
	}

	public int getWidth() {
		return this.width;
	}

}
