package app.graphics;

public final class TextFont {

	private static TextFont[] cache = new TextFont[128];

	private int face;
	private int style;
	private int size;

	private android.graphics.Paint paint;
	private android.graphics.Paint.FontMetricsInt metrics;

	private char[] charBuffer = new char[1];
	private android.graphics.Rect bounds = new android.graphics.Rect();

	private TextFont(int face, int style, int size){
		this.face = face;
		this.style = style;
		this.size = size;

		// face bit 0x20 selects the monospace face
		android.graphics.Typeface fontFace =
				((this.face & 0x20) != 0) ?
						android.graphics.Typeface.MONOSPACE :
						android.graphics.Typeface.SANS_SERIF;
		// size 0x10 is the large size, size 8 the small one
		int fontSize = ((this.size & 0x10) != 0) ? 20 :
				((this.size & 8) != 0) ? 12 : 16;

		this.paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG
				| android.graphics.Paint.SUBPIXEL_TEXT_FLAG);
		this.paint.setTextSize(fontSize);

		// style is passed as the Typeface style (NORMAL, BOLD, ITALIC, BOLD_ITALIC).
		android.graphics.Typeface typeface = android.graphics.Typeface.create(fontFace, this.style);
		this.paint.setTypeface(typeface);

		this.metrics = this.paint.getFontMetricsInt();
	}

	public static TextFont getDefault() {
		return get(0, 0, 0);
	}

	public static TextFont get(int face, int style, int size) {
		// The slot is (face | style | size) % 128, so face 0x20 with size 0x10 gives 48. The
		// first font built for a slot serves every later call that maps there.
		int index = (face | style | size) % cache.length;
		TextFont font = cache[index];
		if(font == null) {
			font = new TextFont(face, style, size);
			cache[index] = font;
		}
		return font;
	}

	/**
	 * Width is the advance, what layout steps by; a space has one though it has no ink.
	 */
	public int measure(char c) {
		this.charBuffer[0] = c;
		this.paint.getTextBounds(this.charBuffer, 0, 1, this.bounds);
		this.bounds.right = Math.round(this.paint.measureText(this.charBuffer, 0, 1));
		return this.bounds.right;
	}

	public int measure(String s) {
		this.paint.getTextBounds(s, 0, s.length(), this.bounds);
		return this.bounds.right;
	}

	public int measureRange(String s, int offset, int length) {
		int endIndex = offset + length;
		// End is clamped to the string length; this overload takes an end index.
		endIndex = endIndex > s.length() ? s.length() : endIndex;
		this.paint.getTextBounds(s, offset, endIndex, this.bounds);
		return this.bounds.right;
	}

	public int measureChars(char[] chars, int offset, int length) {
		// The char[] overload takes a count, not an end index.
		this.paint.getTextBounds(chars, offset, length, this.bounds);
		return this.bounds.right;
	}

	public int getLineHeight() {
		return (int)this.paint.getFontSpacing();
	}

	public int getAscent() {
		// top is negative above the baseline, so a top of -19 gives 19.
		return -this.metrics.top;
	}

	android.graphics.Paint getPaint() {
		return this.paint;
	}

}
