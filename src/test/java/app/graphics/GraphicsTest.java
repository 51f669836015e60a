/*
 * Draws into a 60 by 60 ARGB bitmap through Graphics and reads the pixels back. It covers
 * drawImageRegion with a turn, a mirror and anchors, and drawString anchored at its top, or at its
 * baseline and right edge. The bitmap starts transparent, so a pixel of 0 means nothing was drawn
 * there.
 */
package app.graphics;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GraphicsTest {

	private final Bitmap bitmap = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
	private final Graphics g = new Graphics();

	@Before
	public void setUp() {
		g.setCanvas(new Canvas(bitmap));
	}

	@Test
	public void drawImageRegionTurnsAndAnchorsTheRegion() {
		// 20 by 10, red left half, blue right half
		Image image = Image.createBlank(20, 10);
		image.getGraphics().setRgb(0xff0000);
		image.getGraphics().drawRect(0, 0, 10, 10);
		image.getGraphics().setRgb(0x0000ff);
		image.getGraphics().drawRect(10, 0, 10, 10);

		// 5 turns it a quarter clockwise (red on top, 10 wide); anchor 8 puts its right edge at 30
		g.drawImageRegion(image, 0, 0, 20, 10, 5, 30, 5, 8);
		assertEquals(0xffff0000, bitmap.getPixel(25, 10));
		assertEquals(0xff0000ff, bitmap.getPixel(25, 20));
		assertEquals(0, bitmap.getPixel(18, 10));
		assertEquals(0, bitmap.getPixel(32, 10));

		// 2 mirrors it, still spanning 10..30
		g.drawImageRegion(image, 0, 0, 20, 10, 2, 10, 40, 0);
		assertEquals(0xff0000ff, bitmap.getPixel(12, 45));
		assertEquals(0xffff0000, bitmap.getPixel(28, 45));
		assertEquals(0, bitmap.getPixel(32, 45));
	}

	@Test
	public void drawStringPutsTopOrBaselineAndRightEdgeAtTheAnchor() {
		int ascent = TextFont.getDefault().getAscent();
		g.drawString("H", 10, 10, 0);
		// ink gives the last row drawn, and + 1 turns it into the bottom edge. With the top at 10,
		// that edge lies at 10 + ascent, within 1.
		assertEquals(10 + ascent, ink()[1] + 1, 1);

		bitmap.eraseColor(0);
		g.drawString("H", 50, 40, 8 | 0x40);
		// With the right and baseline anchors, the ink ends at x 50 and sits on y 40.
		assertEquals(50, ink()[0] + 1, 1);
		assertEquals(40, ink()[1] + 1, 1);
	}

	/** right and bottom of the drawn pixels */
	private int[] ink() {
		// Both stay -1 when nothing has been drawn.
		int[] edge = {-1, -1};
		for (int x = 0; x < 60; x++)
			for (int y = 0; y < 60; y++)
				if (bitmap.getPixel(x, y) != 0) {
					edge[0] = Math.max(edge[0], x);
					edge[1] = Math.max(edge[1], y);
				}
		return edge;
	}

}
