/*
 * Draws onto an Android Canvas with integer coordinates and anchor flags: each call first shifts x
 * and y by the anchor bits, then draws with the shared Paint. setCanvas must come before any
 * drawing, since it stores the canvas and the save count that setClip rolls back to. Clip bounds
 * are cached for the four getters and dropped whenever translate, clipRect or setClip change them.
 */
package app.graphics;

import com.app.render.Renderer;

// Anchor bits: 8 right, 1 horizontal centre, 0x20 bottom, 2 vertical centre, 0x40 baseline
public class Graphics implements Renderer {

	private android.graphics.Canvas canvas;
	private android.graphics.Matrix matrix;
	/**
	 * Filled lazily by the getClip getters and set to null by every call that changes the clip or
	 * origin.
	 */
	private android.graphics.Rect clipCache;
	private android.graphics.RectF rectF;
	private android.graphics.Rect destRect;
	private android.graphics.Rect sourceRect;
	private android.graphics.Path path;
	private TextFont font;
	private int originX;
	private int originY;
	/**
	 * Save count from setCanvas; setClip restores to it so a new clip replaces the old one instead
	 * of intersecting it.
	 */
	private int savedState;

	private final android.graphics.Paint paint;
	private final android.graphics.Paint bitmapPaint;

	public Graphics() {
		this.matrix = new android.graphics.Matrix();
		this.rectF = new android.graphics.RectF();
		this.destRect = new android.graphics.Rect();
		this.sourceRect = new android.graphics.Rect();
		this.path = new android.graphics.Path();
		this.paint = new android.graphics.Paint();
		this.bitmapPaint = new android.graphics.Paint();

		this.paint.setFilterBitmap(false);
		this.paint.setDither(false);

		this.font = TextFont.getDefault();
	}

	public int getColor() {
		return this.paint.getColor() & 0x00ffffff;
	}

	public void drawChar(char c, int x, int y, int anchor) {
		this.drawChars(new char[]{c}, 0, 1, x, y, anchor);
	}

	@Override
	public void setARGBColor(int color) {
		this.paint.setColor(color);
	}

	public void translate(int x, int y) {
		this.originX += x;
		this.originY += y;
		this.canvas.translate(x, y);
		this.clipCache = null;
	}

	public void clipRect(int x, int y, int width, int height) {
		this.canvas.clipRect(x, y, x + width, y + height);
		this.clipCache = null;
	}

	public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
		this.rectF.set(x, y, x + width, y + height);
		// Canvas takes corner radii, so the arc sizes are halved: arcWidth 10 gives a radius of 5.
		this.canvas.drawRoundRect(this.rectF, arcWidth / 2f, arcHeight / 2f, this.paint);
	}

	@Override
	public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3 , int color) {
		// The colour is swapped in and restored afterwards so the triangle's colour does not carry
		// into later calls.
		int old = this.paint.getColor();
		this.paint.setColor(color);
		this.path.reset();
		this.path.moveTo(x1, y1);
		this.path.lineTo(x2, y2);
		this.path.lineTo(x3, y3);
		this.path.close();
		this.canvas.drawPath(this.path, this.paint);
		this.paint.setColor(old);
	}

	public void setFont(TextFont font) {
		this.font = (font != null) ? font : TextFont.getDefault();
	}

	/**
	 * A right or horizontal-centre anchor moves x left by the full or half width; with a
	 * 41-pixel-wide image and a centre anchor, x drops by 20.
	 */
	public void drawImage(Image image, int x, int y, int anchor) {
		if ((anchor & 8) != 0)
			x -= image.getWidth();
		else if ((anchor & 1) != 0)
			x -= image.getWidth() >> 1;
		if ((anchor & 0x20) != 0)
			y -= image.getHeight();
		else if ((anchor & 2) != 0)
			y -= image.getHeight() >> 1;
		this.canvas.drawBitmap(image.bitmap, x, y, this.bitmapPaint);
	}

	public void drawImageRegion(Image image, int x, int y, int width, int height, int transformation, int dx, int dy, int anchor) {
		// With no transformation the source region is copied 1:1 to a same-sized destination at
		// the anchored point.
		if (transformation == 0) {
			if ((anchor & 8) != 0)
				dx -= width;
			else if ((anchor & 1) != 0)
				dx -= width >> 1;
			if ((anchor & 0x20) != 0)
				dy -= height;
			else if ((anchor & 2) != 0)
				dy -= height >> 1;

			this.destRect.left = dx;
			this.destRect.right = dx + width;
			this.destRect.top = dy;
			this.destRect.bottom = dy + height;

			this.sourceRect.left = x;
			this.sourceRect.right = x + width;
			this.sourceRect.top = y;
			this.sourceRect.bottom = y + height;

			this.canvas.drawBitmap(image.bitmap, sourceRect, destRect, this.bitmapPaint);
		} else {
			// transformations with bit 4 set swap width and height
			int turnedWidth, turnedHeight;
			if ((transformation & 4) != 0) {
				turnedWidth = height;
				turnedHeight = width;
			} else {
				turnedWidth = width;
				turnedHeight = height;
			}

			if ((anchor & 8) != 0)
				dx -= turnedWidth;
			else if ((anchor & 1) != 0)
				dx -= turnedWidth >> 1;
			if ((anchor & 0x20) != 0)
				dy -= turnedHeight;
			else if ((anchor & 2) != 0)
				dy -= turnedHeight >> 1;

			// The canvas is saved and turned or mirrored about its origin, and dx and dy are
			// remapped into that turned frame so destRect, drawn there, lands on the anchored
			// screen spot; restoreToCount then undoes the turn.
			int saveCount = this.canvas.save();
			this.sourceRect.left = x;
			this.sourceRect.right = x + width;
			this.sourceRect.top = y;
			this.sourceRect.bottom = y + height;

			switch (transformation) {
				case 1:
					// Mirroring then rotating 180 maps (u,v) to (u,-v), a vertical flip, so only
					// dy is negated.
					this.canvas.scale(-1, 1);
					this.canvas.rotate(180);
					dy = -dy - height;
					break;
				case 2:
					this.canvas.scale(-1, 1);
					dx = -dx - width;
					break;
				case 3:
					// Rotating 180 maps (u,v) to (-u,-v): with dx 10 and width 20 the rect spans
					// -30..-10, which lands at 10..30 on screen.
					this.canvas.rotate(180);
					dx = -dx - width;
					dy = -dy - height;
					break;
				case 4: {
					this.canvas.rotate(270);
					this.canvas.scale(-1, 1);
					int temp = dx;
					dx = dy;
					dy = temp;
					break;
				}
				case 5: {
					this.canvas.rotate(90);
					int temp = -dx - height;
					dx = dy;
					dy = temp;
					break;
				}
				case 6: {
					this.canvas.rotate(270);
					int temp = dx;
					dx = -dy - width;
					dy = temp;
					break;
				}
				case 7: {
					this.canvas.rotate(90);
					this.canvas.scale(-1, 1);
					int temp = -dx - height;
					dx = -dy - width;
					dy = temp;
					break;
				}
			}

			this.destRect.left = dx;
			this.destRect.right = dx + width;
			this.destRect.top = dy;
			this.destRect.bottom = dy + height;

			this.canvas.drawBitmap(image.bitmap, sourceRect, destRect, this.bitmapPaint);
			this.canvas.restoreToCount(saveCount);
		}
	}

	public void setCanvas(android.graphics.Canvas canvas) {
		this.canvas = canvas;
		// Only the clip is saved here, and the returned count is the level that setClip rolls back
		// to.
		this.savedState = this.canvas.save(android.graphics.Canvas.CLIP_SAVE_FLAG);
	}

	public void drawString(String s, int x, int y, int anchor) {
		if ((anchor & 8) != 0)
			x -= this.font.measure(s);
		if ((anchor & 1) != 0)
			x -= this.font.measure(s) >> 1;
		if ((anchor & 0x20) != 0)
			y -= this.font.getLineHeight();
		if ((anchor & 0x40) != 0)
			y -= this.font.getAscent();

		// Canvas draws text at its baseline, so adding the ascent makes y the top, and a baseline
		// anchor subtracts it first so y stays the baseline; with ascent 15, line height 19 and a
		// bottom anchor, y 100 becomes baseline 96.
		y += this.font.getAscent();
		android.graphics.Paint textPaint = this.font.getPaint();
		// The font paint is shared through TextFont's cache, so it is recoloured on every call.
		textPaint.setColor(this.paint.getColor());
		this.canvas.drawText(s, x, y, textPaint);
	}

	public void drawSubstring(String s, int offset, int length, int x, int y, int anchor) {
		int endIndex = offset + length;
		if ((anchor & 8) != 0)
			x -= this.font.measureRange(s, offset, length);
		if ((anchor & 1) != 0)
			x -= this.font.measureRange(s, offset, length) / 2;
		if ((anchor & 0x20) != 0)
			y -= this.font.getLineHeight();
		if ((anchor & 0x40) != 0)
			y -= this.font.getAscent();
		y += this.font.getAscent();

		android.graphics.Paint textPaint = this.font.getPaint();
		textPaint.setColor(this.paint.getColor());
		// This drawText overload takes an end index, hence offset plus length, whereas drawChars
		// passes a count.
		this.canvas.drawText(s, offset, endIndex, x, y, textPaint);
	}

	public void drawChars(char[] data, int offset, int length, int x, int y, int anchor){
		if ((anchor & 8) != 0)
			x -= this.font.measureChars(data, offset, length);
		if ((anchor & 1) != 0)
			x -= this.font.measureChars(data, offset, length) / 2;
		if ((anchor & 0x20) != 0)
			y -= this.font.getLineHeight();
		if ((anchor & 0x40) != 0)
			y -= this.font.getAscent();
		y += this.font.getAscent();

		android.graphics.Paint textPaint = this.font.getPaint();
		textPaint.setColor(this.paint.getColor());
		this.canvas.drawText(data, offset, length, x, y, textPaint);
	}

	public int getClipX() {
		if(this.clipCache == null)
			this.clipCache = this.canvas.getClipBounds();
		return this.clipCache.left;
	}

	public void setRgb(int color) {
		this.paint.setColor(0xff000000 | color);
	}

	public void setClip(int x, int y, int width, int height) {
		// Rolling back to the count from setCanvas drops the earlier clip, and a fresh save keeps
		// that level for the next setClip.
		this.canvas.restoreToCount(this.savedState);
		this.canvas.save(android.graphics.Canvas.CLIP_SAVE_FLAG);
		this.canvas.clipRect(x, y, x + width, y + height);
		this.clipCache = null;
	}

	public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
		this.rectF.set(x, y, x + width, y + height);
		// Canvas angles run clockwise on screen, so both are negated: startAngle 90 starts at the
		// top of the oval and a positive sweep turns counterclockwise.
		this.canvas.drawArc(this.rectF, -startAngle, -arcAngle, false, this.paint);
	}

	public int getClipY() {
		if(this.clipCache == null)
			this.clipCache = this.canvas.getClipBounds();
		return this.clipCache.top;
	}

	public void drawLine(int x1, int y1, int x2, int y2) {
		this.canvas.drawLine(x1, y1, x2, y2, this.paint);
	}

	public int getClipWidth() {
		if(this.clipCache == null)
			this.clipCache = this.canvas.getClipBounds();
		return this.clipCache.width();
	}

	public void drawRect(int x, int y, int width, int height) {
		this.canvas.drawRect(x, y, x + width, y + height, this.paint);
	}

	public int getClipHeight() {
		if(this.clipCache == null)
			this.clipCache = this.canvas.getClipBounds();
		return this.clipCache.height();
	}

	public void drawRectOutline(int x, int y, int width, int height) {
		// The style is switched to STROKE for one draw and set back to FILL, which the other shape
		// calls draw with.
		this.paint.setStyle(android.graphics.Paint.Style.STROKE);
		this.canvas.drawRect(x, y, x + width, y + height, this.paint);
		this.paint.setStyle(android.graphics.Paint.Style.FILL);
	}

}
