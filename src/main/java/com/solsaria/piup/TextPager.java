/*
 * Lays out one wrapped text inside a page area and shows it in one of three modes chosen at
 * construction. Mode 1 scrolls by pixels through touch flicks, held keys or an automatic scroll.
 * Mode 2 reveals the text one character at a time, line after line. Any other mode moves by whole
 * lines while a key is held. setup gives the area and font, setText loads the text and lays out
 * the first page, and the owner calls update and draw each frame. The text, the line cache and the
 * scroll position are static, so every instance shares them.
 */
package com.solsaria.piup;

import app.graphics.Graphics;

class TextPager
{
	static int firstLine;
	static int visibleLines;
	private static String text;
	private static int textLength;
	private static int lineStart;
	/**
	 * Characters per wrapped line, indexed by line number. -1 marks a line not yet measured, which
	 * layoutPage fills in when needed. 131 is also the most lines that ever get laid out.
	 */
	private static short[] lineCharCounts = new short[131];
	/**
	 * Pixel offset of the top line. -1 puts it flush with the area top, and lower values push it
	 * up by less than one line height before firstLine advances.
	 */
	private static int scrollOffset;
	/**
	 * Lead-in distance that is used up before scrollOffset moves.
	 */
	private static int scrollPixels;
	private static int lastTick;
	private static int initialDelay;
	private static int lineProgress;
	private static int lineCursor;
	private static int charOffset;
	private static int scrollAccum;
	private static boolean hasMore;
	private static boolean wrapLines;

	private boolean touchActive;
	/**
	 * dragY is the last pointer y seen while dragging; flingVelocity is pixels per draw call times
	 * 256.
	 */
	private int dragY, flingVelocity;

	private int mode;
	private int fontHeight, pageHeight, fontStyle, fontSize, lineLimit;
	private boolean paused = false;

	boolean centered = false;
	boolean autoScroll = false;
	boolean stopOnMatch = false;

	long area;

	TextPager(int aMode)
	{
		mode = aMode;
	}

	/**
	 * A positive shift lowers scrollOffset and needs more text below; a negative one raises it and
	 * needs canScrollBack. With a line height of 20, scrollBy(20) from -1 reaches -21, so
	 * firstLine advances and the offset returns to -1.
	 */
	private void scrollBy(int aPixels)
	{
		boolean downward = aPixels < 0;
		int prevOffset = scrollOffset;
		int prevPixels = scrollPixels;
		int line = Game.lineHeight(Game.lineStyleAt(-1, text, lineStart, fontSize, fontStyle));
		if (scrollPixels > 0) {
			if ((downward && canScrollBack()) || (!downward && canScrollForward())) {
				scrollPixels -= aPixels;
			}
		} else {
			if ((downward && canScrollBack()) || !downward && canScrollForward()) {
				scrollOffset -= aPixels;
			}
		}
		if (scrollOffset != prevOffset) {
			if (scrollOffset < prevOffset) {
				if (canScrollForward()) {
					if (scrollOffset + line < 0) {
						++firstLine;
						scrollOffset += line;
					}
				} else {
					scrollOffset = prevOffset;
				}
			} else if (scrollOffset >= 0) {
				if (firstLine > 0) {
					--firstLine;
					recomputeLineStart();
					scrollOffset -= Game.lineHeight(Game.lineStyleAt(-1, text, lineStart, fontSize, fontStyle));
				} else {
					scrollOffset = -1;
				}
			}
		}
		if (scrollOffset != prevOffset || scrollPixels != prevPixels) {
			layoutPage();
			Game.setDirty(true);
		}
	}

	private void moveCursor(int direction, int tick)
	{
		// Direction 1 moves back and 4 moves forward, by one line, or by a page when stopOnMatch
		// is set. A forward move is undone when no text lies past the page.
		int prevCursor = firstLine;
		if (direction == 1) {
			if (stopOnMatch) {
				rewindPage();
			} else {
				--firstLine;
			}
		} else if (direction == 4) {
			if (stopOnMatch) {
				firstLine += visibleLines;
			} else {
				++firstLine;
			}
		}
		if (firstLine < 0) {
			firstLine = 0;
		} else if (firstLine > prevCursor && !canScrollForward()) {
			firstLine = prevCursor;
		}
		if (firstLine != prevCursor) {
			layoutPage();
			Game.setDirty(true);
			lastTick = tick;
		}
	}

	private void scrollByKey(int aDirection)
	{
		int prevOffset = scrollOffset;
		int prevPixels = scrollPixels;
		int line = Game.lineHeight(Game.lineStyleAt(-1, text, lineStart, fontSize, fontStyle));
		if (scrollPixels > 0) {
			if (aDirection == 1 && canScrollBack()) {
				// Held keys scroll a fixed 2 pixels per call, using up the lead-in first; the
				// carry-over between lines below works as in scrollBy.
				scrollPixels += 2;
			} else if (aDirection == 4 && canScrollForward()) {
				scrollPixels -= 2;
			}
		} else {
			if (aDirection == 1 && canScrollBack()) {
				scrollOffset += 2;
			} else if (aDirection == 4 && canScrollForward()) {
				scrollOffset -= 2;
			}
		}
		if (scrollOffset != prevOffset) {
			if (scrollOffset < prevOffset) {
				if (canScrollForward()) {
					if (scrollOffset + line < 0) {
						++firstLine;
						scrollOffset += line;
					}
				} else {
					scrollOffset = prevOffset;
				}
			} else if (scrollOffset >= 0) {
				if (firstLine > 0) {
					--firstLine;
					recomputeLineStart();
					scrollOffset -= Game.lineHeight(Game.lineStyleAt(-1, text, lineStart, fontSize, fontStyle));
				} else {
					scrollOffset = -1;
				}
			}
		}
		if (scrollOffset != prevOffset || scrollPixels != prevPixels) {
			layoutPage();
			Game.setDirty(true);
		}
	}

	private void setHasMore(boolean aHasMore)
	{
		if (aHasMore != hasMore) {
			hasMore = aHasMore;
			Game.refreshLayout();
			Game.setDirty(true);
		}
	}

	/**
	 * Starts at scrollOffset + 1, so -1 means 0, and fills lines until height reaches pageHeight.
	 * Mode 1 also counts a last line that is only partly visible.
	 */
	private void layoutPage()
	{
		int height = scrollOffset + 1;
		visibleLines = 0;
		recomputeLineStart();
		int pos = lineStart;
		int charcode = -1;
		while (pos < textLength && height < pageHeight
				&& firstLine + visibleLines < 131) {
			charcode = Game.lineStyleAt(charcode, text, pos, fontSize, fontStyle);
			if (lineCharCounts[firstLine + visibleLines] < 0) {
				lineCharCounts[firstLine + visibleLines] = (short) Game.wrapTextLine(charcode,
						fontHeight, text, pos);
			}
			height += Game.lineHeight(charcode);
			// In mode 1 a line fits only if it ends before pageHeight; in other modes it may end
			// on it. With pageHeight 100 and 20-pixel lines from offset -1, both count five lines,
			// but mode 1 leaves pos at the fifth line's start, so that line still counts as text
			// to come.
			if (mode == 1 ? height < pageHeight : height <= pageHeight) {
				pos += lineCharCounts[firstLine + visibleLines];
				if (mode != 1) {
					++visibleLines;
				}
			}
			if (mode == 1) {
				++visibleLines;
			}
			int lineBegin = Game.max(0,
					pos - lineCharCounts[firstLine + visibleLines - 1]);
			// With stopOnMatch set, a line containing 'p' ends the page; lineBegin is that line's
			// first character.
			int tagPos = Game.indexOf(text, 'p', lineBegin, pos);
			if (tagPos >= lineBegin && tagPos < pos && stopOnMatch) {
				break;
			}
		}
		// canScrollForward() stays true while text remains beyond the page.
		if (pos < textLength && firstLine + visibleLines < 131) {
			setHasMore(true);
		} else if (mode == 1 && autoScroll && lineStart < textLength) {
			setHasMore(true);
		} else {
			setHasMore(false);
		}
	}

	/**
	 * Needs lineCharCounts measured for every line before firstLine.
	 */
	private void recomputeLineStart()
	{
		lineStart = 0;
		for (int i = 0; i < firstLine; ++i) {
			lineStart += lineCharCounts[i];
		}
	}

	private void handleTimedScroll()
	{
		// The held direction moves a line only when Game.tickAfter gives a non-negative value.
		int diff = Game.tickAfter(lastTick, 800);
		if (diff >= 0) {
			moveCursor(Game.heldDirection(), diff);
		}
	}

	/**
	 * Steps firstLine back within one page height. It stops before the second line containing 'p'.
	 */
	private void rewindPage()
	{
		int pageBreakSeen = 0;
		int height = Game.lineHeight(Game.lineStyleAt(-1, text, lineStart, fontSize, fontStyle));
		int lineEnd = lineStart;
		while (height <= pageHeight && firstLine > 0) {
			// Steps back one line at a time, using the cached count of the line before to find
			// where it begins.
			int lineBegin = lineEnd - lineCharCounts[firstLine - 1];
			int tagPos = Game.indexOf(text, 'p', lineBegin, lineEnd);
			if (tagPos >= lineBegin && tagPos < lineEnd) {
				if (pageBreakSeen != 0) {
					return;
				}
				pageBreakSeen = 1;
			}
			--firstLine;
			height += Game.lineHeight(Game.lineStyleAt(-1, text, lineBegin, fontSize, fontStyle));
			lineEnd = lineBegin;
		}
	}

	private void updateScroll()
	{
		if (paused) {
			int now = Game.now();
			if (canScrollForward()) {
				// While paused is true the text moves up by itself, by elapsed ticks over
				// Game.scrollDelay and at least 1 pixel per call: with scrollDelay 10, 35 ticks
				// give 3 pixels.
				int diff = Game.max((now - lastTick) / Game.scrollDelay, 1);
				lastTick = now;
				if (scrollPixels > 0) {
					scrollPixels -= diff;
				} else {
					int charcode;
					scrollOffset -= diff;
					if (scrollOffset + (charcode = Game.lineHeight(Game.lineStyleAt(-1, text, lineStart, fontSize, fontStyle))) < 0) {
						++firstLine;
						scrollOffset += charcode;
					}
				}
				layoutPage();
				Game.setDirty(true);
			}
		} else {
			scrollByKey(Game.heldDirection());
		}
	}

	private void stepReveal()
	{
		if (!isDone()) {
			// Once the current line is fully shown, the reveal moves to the next line, adding this
			// line's height to scrollAccum, the y where the next line is drawn.
			boolean flag = lineProgress >= lineCharCounts[lineCursor];
			if (flag) {
				lineProgress = 0;
				int charcode;
				charcode = Game.lineStyleAt(-1, text, charOffset, fontSize, fontStyle);
				scrollAccum += Game.lineHeight(charcode);
				charOffset += lineCharCounts[lineCursor];
				++lineCursor;
			} else {
				int now = Game.now();
				// One character is added per 30 ticks. lastTick moves only when a character is
				// added, so calls under 30 ticks apart still add up: calls 12 ticks apart add one
				// character on the third call.
				int diff = (now - lastTick) / 30;
				lineProgress = Game.min(lineProgress + diff, lineCharCounts[lineCursor]);
				if (diff > 0) {
					lastTick = now;
				}
			}
			if (isDone()) {
				Game.refreshLayout();
				Game.setDirty(true);
			} else {
				Game.setDirty(false);
			}
		}
	}

	private void resetLineWidths()
	{
		for (int i = 0; i < 131; ++i) {
			lineCharCounts[i] = -1;
		}
	}

	private void reset()
	{
		firstLine = 0;
		lineStart = 0;
		hasMore = true;
		scrollOffset = -1;
		if (autoScroll) {
			// Automatic scrolling starts with the text a page height plus initialDelay below the
			// area, and setPaused(true) turns the movement on.
			scrollPixels = pageHeight + initialDelay;
			setPaused(true);
		} else {
			scrollPixels = 0;
		}
		lineProgress = 0;
		lineCursor = 0;
		charOffset = 0;
		scrollAccum = 0;
		lastTick = Game.now();
	}

	/**
	 * fontHeight takes the area width, used as the wrap width, and pageHeight the area height,
	 * used as the page limit.
	 */
	final void setup(long time, int aFontStyle, int aFontSize, int aLineLimit)
	{
		area = time;
		fontHeight = Game.rectWidth(time);
		pageHeight = Game.rectHeight(time);
		fontStyle = aFontStyle;
		fontSize = aFontSize;
		firstLine = 0;
		lineStart = 0;
		hasMore = true;
		lineLimit = aLineLimit;
		// The wrap width may have changed, so every cached line count is dropped.
		resetLineWidths();
	}

	public final void draw(Graphics aGraphics, int dx, int scrollY)
	{
		if (mode == 1) {
			Game.pushState(area, dx, scrollY);
			if (touchActive || flingVelocity != 0) {
				int line = Game.lineHeight(Game.lineStyleAt(-1, text, lineStart, fontSize, fontStyle));
				int scrollDistance = 0;
				if (Game.isPointerPressed() && Game.isInClip(Game.pointerX, Game.pointerY)) {
					// dragY holds the pointer's y; drags are vertical.
					dragY = Game.pointerY;
					touchActive = true;
				} else if (Game.isPointerReleased()) {
					touchActive = false;
				}
				if (touchActive) {
					scrollDistance = Game.pointerY - dragY;
					dragY = Game.pointerY;
				}
				// The velocity eases toward the drag distance times 256, closing 60/256 of the gap
				// when slowing and 130/256 otherwise. A 3-pixel upward drag from rest gives -390,
				// which scrolls 1 pixel forward.
				if (Game.abs(scrollDistance << 8) < Game.abs(flingVelocity)) {
					flingVelocity += ((scrollDistance << 8) - flingVelocity) * 60 >> 8;
				} else {
					flingVelocity += ((scrollDistance << 8) - flingVelocity) * 130 >> 8;
				}
				boolean flag = false;
				int absVel;
				if (flingVelocity < 0) {
					flag = true;
					absVel = -flingVelocity;
				} else {
					absVel = flingVelocity;
				}
				int i = absVel >> 8;
				if (i == 0 || !flag && !canScrollBack() || flag && !canScrollForward()) {
					flingVelocity = 0;
				}
				// Each step is at most half a line, because scrollBy advances firstLine by no more
				// than one line per call.
				for (; i > 0; i -= line >> 1) {
					int dist = Game.min(i, line >> 1);
					if (!flag) {
						dist = -dist;
					}
					scrollBy(dist);
				}
			} else if (Game.isPointerPressed() && Game.isInClip(Game.pointerX, Game.pointerY)) {
				dragY = Game.pointerY;
				touchActive = true;
			} else if (Game.isPointerReleased()) {
				touchActive = false;
			}
			Game.popState();
		}
		Game.pushState(area, dx, scrollY);
		int align = centered ? 17 : 20;

		// While mode 2 is still revealing, earlier lines of the page are drawn whole if
		// Game.showsHistory allows. The current line is then drawn at scrollAccum with
		// lineProgress characters.
		if (mode == 2 && !isDone()) {
			if (Game.showsHistory()) {
				Game.drawTextLines(aGraphics, 0, 0, text, lineStart, lineCharCounts, -1,
						firstLine, lineCursor - firstLine, fontSize,
						fontStyle, align, wrapLines);
			}
			Game.drawTextLines(aGraphics, 0, scrollAccum, text, charOffset, lineCharCounts,
					lineProgress, lineCursor, 1, fontSize, fontStyle,
					align, wrapLines);
		} else {
			// Adding 1 makes the resting offset of -1 draw at y 0, and the lead-in shifts the text
			// down.
			Game.drawTextLines(aGraphics, 0, scrollOffset + scrollPixels + 1, text,
					lineStart, lineCharCounts, -1, firstLine, visibleLines,
					fontSize, fontStyle, align, wrapLines);
		}
		Game.popState();
	}

	final void setText(String aText)
	{
		text = aText;
		if (mode == 1) {
			touchActive = false;
			flingVelocity = 0;
		}
		textLength = text.length();
		// Trailing '|' and space characters are left out of textLength, so "Hi| " lays out as
		// length 2.
		for (int i = text.length() - 1; i >= 0; --i) {
			char ch = text.charAt(i);
			if (ch != '|' && ch != ' ') {
				break;
			}
			--textLength;
		}
		wrapLines = Game.hasSoftBreaks(text);
		resetLineWidths();
		reset();
		layoutPage();
	}

	final void setPaused(boolean aPaused)
	{
		paused = aPaused;
		lastTick = Game.now();
	}

	final boolean isPaused()
	{
		return paused;
	}

	public final void nextPage()
	{
		if (!isDone()) {
			// If the reveal is unfinished, it jumps to the page's last line, fully shown, with
			// charOffset moved to that line's start.
			for (int i = lineCursor; i < firstLine + visibleLines - 1; ++i) {
				charOffset += lineCharCounts[i];
			}
			lineProgress = lineCharCounts[lineCursor = firstLine + visibleLines - 1];
		} else {
			// If the reveal is finished, any remaining lead-in is skipped first; otherwise the
			// page turns.
			if (scrollPixels > 0) {
				scrollPixels = 0;
			} else {
				firstLine += visibleLines;
				if (mode == 2) {
					lineProgress = 0;
					for (int i = lineCursor; i < firstLine; ++i) {
						charOffset += lineCharCounts[i];
					}
					lineCursor = firstLine;
					scrollAccum = 0;
				}
				if (mode == 1) {
					scrollOffset = -1;
					// Mode 1 keeps the old page's last line, which may have been only partly
					// visible, as the new top line.
					--firstLine;
				}
			}
			layoutPage();
		}
		lastTick = Game.now();
		Game.setDirty(true);
	}

	public final void previousPage()
	{
		rewindPage();
		if (mode == 1) {
			scrollOffset = -1;
		}
		if (mode == 2) {
			lineProgress = 0;
			// charOffset moves back over the lines between the new firstLine and the reveal line,
			// so both point at the same line.
			for (int i = lineCursor - 1; i >= firstLine; --i) {
				charOffset -= lineCharCounts[i];
			}
			lineCursor = firstLine;
			scrollAccum = 0;
		}
		layoutPage();
		lastTick = Game.now();
		Game.setDirty(true);
	}

	/**
	 * Only mode 2 can be unfinished: it is done once the last laid-out line is fully shown.
	 * With no line laid out, it is done at once.
	 */
	public boolean isDone()
	{
		boolean done;
		if (mode == 2) {
			boolean atLastLine = lineCursor >= firstLine + visibleLines - 1;
			boolean scrolledToEnd = lineProgress >= lineCharCounts[lineCursor];
			done = atLastLine && scrolledToEnd;
		} else {
			done = true;
		}
		return done;
	}

	public final boolean canScrollForward()
	{
		return hasMore;
	}

	public final boolean canScrollBack()
	{
		return firstLine > 0 || scrollOffset < -1;
	}

	public int getAlpha()
	{
		// Gives -128 once nothing remains to show or while paused, and lineLimit otherwise.
		return !canScrollForward() && isDone() || isPaused() ? -128 : lineLimit;
	}

	final String getText()
	{
		return text;
	}

	final void clearText()
	{
		text = null;
		textLength = 0;
	}

	void update()
	{
		switch (mode) {
		case 1:
			updateScroll();
			break;
		case 2:
			stepReveal();
			break;
		default:
			handleTimedScroll();
			break;
		}
	}
}
