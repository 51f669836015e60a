package com.solsaria.piup;

import app.base.AppBase;
import app.graphics.ActivityHandle;
import app.graphics.Graphics;
import app.graphics.Image;
import com.app.render.RendererFactory;

public class GameCanvas extends AppBase implements Runnable
{

    static int cursorX;

    static int[] callCounts;

    static int dbCount;

    static int dbGameCount;

    static byte[][] dbEntries;

    static byte[] byteBuffer;

    static boolean isBoss;

    static int animFrame;

    static int blinkTimer;

    static int mapWidth;

    static int boardCols;

    protected static GameEngine currentScene;

    static int cameraX;

    protected static ActivityHandle fontCache;

    static int currentLevel;

    static GameCanvas instance;

    static int pendingKey;

    private static short[][] spriteData;

    private static Image[] images;

    private static TextPager activeMenu;

    private static char markerChar;

    private static int[] bufferIndices;

    private static int lastInputCode;

    protected static Graphics canvas;

    protected static int screenWidth;

    protected static int screenHeight;

    static int cameraY;

    static int frameIndex;

    public static final Object lock = new Object();

    protected static final Object[] cachedFonts = new Object[19];

    static int[] progress;

    protected static final byte[] dbData;

    private static int defaultColor;

    private static final TextPager[] entries;

    private static short[] lineLengths;

    private static byte[][] stateBits;

    static final int[] colorTableA;

    static final int[] colorTableB;

    static int[] animTable2;

    static boolean[] animEnabled;

    static short[] shortTable;

    static byte[] cellTypes;

    static int scratchValue;

    static final byte[] animDataC;

    static final byte[] animDataD;

    static final byte[] animDataF;

    static boolean hasPendingInput;

    /**
     * Draws one entry of spriteData. The set holds the anchor at [1], the x/y offset at [3] and
     * [4], the frame width and height at [5] and [6], and the animation frame count at [7], all
     * read as unsigned. Per-frame records follow from index 8.
     */
    static final void drawTile(Graphics graphics, int index, int x, int y, int time)
    {
        short[] set = spriteData[index];
        int drawX = x + set[3];
        int drawY = y + set[4];
        int w = set[5] & 0xffff;
        int h = set[6] & 0xffff;
        short anchor = set[1];
        int unit = set[7] & 0xffff;
        int frameTime = frameCountOf(set);
        short transform;
        if (unit > 0)
        {
            // each animation frame takes four shorts starting at index 8
            int frameBase = time / frameTime % unit * 4 + 8;
            transform = set[frameBase + 1];
            drawX += set[frameBase + 2];
            drawY += set[frameBase + 3];
            // From here on, time holds the frame's own value, not the clock. It is used as the
            // grid slot or as the image index below.
            time = set[frameBase + 0] & 0xffff;
        }
        else
        {
            transform = 0;
        }
        int useGrid = 1;
        // A set no longer than its frame records plus five shorts names one image, which is cut
        // into a grid. A longer set names one image per frame, and the grid is never used.
        int gridEnd = unit * 4 + 13;
        Image img;
        if (set.length <= gridEnd)
        {
            img = images[frameIndexAt(set, 0)];
            int imgWidth = img.getWidth();
            int imgHeight = img.getHeight();
            // The grid is skipped when the cell size is zero or the image fits in one cell, either
            // way round.
            if (w == 0 || h == 0 || imgWidth <= w && imgHeight <= h || imgHeight <= w && imgWidth <= h)
            {
                useGrid = 0;
            }
        }
        else
        {
            useGrid = 0;
            img = null;
        }
        if (useGrid != 0)
        {
            // The grid path always draws at anchor 20, so the anchor bits are applied here by
            // hand. Bit 8 subtracts w, bit 1 subtracts w / 2, bit 32 subtracts h, and bit 2
            // subtracts h / 2.
            drawGridSprite(graphics, (anchor & 8) > 0 ? drawX - w : (anchor & 1) > 0 ? drawX - (w >> 1) : drawX,
                (anchor & 32) > 0 ? drawY - h : (anchor & 2) > 0 ? drawY - (h >> 1) : drawY, w, h, img, time, transform);
        }
        else
        {
            Image frame = images[frameIndexAt(set, time)];
            if (transform == 0)
            {
                graphics.drawImage(frame, drawX, drawY, anchor);
            }
            else
            {
                drawSpriteAt(graphics, frame, drawX, drawY, anchor, transform);
            }
        }
    }

    static final void fillRectColored(Graphics graphics, int x, int y, int w, int h, int color)
    {
        // The caller's color is read first and handed back to drawOverlay once the fill is done.
        int previousColor = graphics.getColor();
        applyColor(graphics, color);
        fillIfPositive(graphics, x, y, w, h);
        drawOverlay(graphics, previousColor);
    }

    static final void drawHighlight(Graphics graphics, int x1, int y1, int x2, int y2, int x3, int y3)
    {
        // The color is forced opaque. If its RGB equals defaultColor, defaultColor itself is used,
        // including its alpha.
        int g = graphics.getColor() | 0xFF000000;
        int fill = (g & 0x00FFFFFF) == (defaultColor & 0x00FFFFFF) ? defaultColor : g;
        RendererFactory.asRenderer(graphics).fillTriangle(x1, y1, x2, y2, x3, y3, fill);
    }

    static final void drawCell(Graphics graphics, int col, int row, int w, int h, int x, int y, int layer)
    {
        int cellIndex = mapWidth * row + col;
        byte cellType = cellTypes[cellIndex];
        int overlay = getBitmask(toPixelIndex(col, row));
        if (layer == 0)
        {
            int q1 = colorTableA[currentLevel];
            int q2 = colorTableB[currentLevel];
            int step = 4096 / boardCols;
            // Colors are blended by row with weights on a 0..256 scale. With boardCols 16, step is
            // 256, so row 2 spans weights 16 to 32. Row 0 starts at 0. boardCols must not be zero.
            drawTiledStrip(graphics, x, y, 48, 48, blendRgb(q1, q2, row == 0 ? 0 : (row - 1) * step >> 4), blendRgb(q1, q2, row * step >> 4));
        }
        if (overlay != 0)
        {
            // the overlay value packs sprite frames (plus one) in single bytes, chosen by layer
            int first = overlay >> 32 - (layer == 0 ? 8 : 24) & 0xFF;
            if (first > 0)
            {
                drawSpriteFrame(graphics, x, y, currentLevel + 66, first - 1, cellIndex);
            }
            int second = overlay >> 32 - (layer == 0 ? 16 : 32) & 0xFF;
            if (second > 0)
            {
                drawSpriteFrame(graphics, x, y, currentLevel + 66, second - 1, cellIndex);
            }
        }
    }

    static final void drawGridSprite(Graphics graphics, int x, int y, int w, int h, Image img, int frameIndex, int transform)
    {
        int gridCols = img.getWidth();
        // There is at least one column even if the image is narrower than a cell. Example: a 96
        // wide image with w 32 gives 3 columns, so frame 4 is read from 32, 32.
        gridCols = (w > gridCols ? w : gridCols) / w;
        int slotX = frameIndex % gridCols;
        int slotY = frameIndex / gridCols;
        drawSpriteFull(graphics, img, slotX * w, slotY * h, w, h, transform, x, y, 20);
    }

    static final void drawWrappedText(Graphics graphics, int x, int y, int w, int h, String text, int font, int fontStyle, int align)
    {
        drawWrappedText(graphics, x, y, w, h, text, font, fontStyle, align, true);
    }

    static final void drawWrappedText(Graphics graphics, int x, int y, int w, int h, String text, int font, int fontStyle, int align, boolean wrap)
    {
        boolean includesi = wrap ? containsInvisible(text) : false;

        // wrapTextBlock fills lineLengths. It returns the block height, which is used for vertical
        // alignment. At most 20 lines are drawn, and a negative length ends the list.
        int totalHeight = wrapTextBlock(w, h, text, font, fontStyle);
        int offset = 0;
        int lineFont = -1;
        int line = 0;

        while (line < 20)
        {
            short length = lineLengths[line];
            if (length < 0)
            {
                break;
            }

            lineFont = wrapTextLine(lineFont, text, offset, font, fontStyle);
            int dy = lineHeight(lineFont) + 0;

            if (line == 0)
            {
                // Vertical centering (2) or bottom alignment (32) is done once by moving y. The
                // flag is then swapped for 16 so each line is drawn from its top.
                if ((align & 2) != 0)
                {
                    align = (align & ~2) | 16;
                    y += ((h - totalHeight) >> 1);
                }
                else if ((align & 32) != 0)
                {
                    align = (align & ~32) | 16;
                    y = y + h - totalHeight;
                }
            }

            drawTextObject(graphics, lineFont, text, offset, length, -1, x, y, align, includesi, w);

            line++;
            offset += length;
            y = dy + y;
        }
    }

    static final void drawTextLines(Graphics graphics, int x, int y, String text, int offset, short[] lengths, int forceLength, int start, int count, int font, int fontStyle, int align, boolean wrap)
    {
        int line = 0;
        int lineFont = -1;

        while (line < count)
        {
            short length = lengths[start + line];
            populateBitmap(text, offset + length - 2);
            lineFont = wrapTextLine(lineFont, text, offset, font, fontStyle);
            drawTextObject(graphics, lineFont, text, offset, length, forceLength, x, y, align, wrap, boxWidth(activeBox()));
            y = lineHeight(lineFont) + y + 0;
            line++;
            offset += length;
        }
    }

    private static final void drawTextObject(Graphics graphics, int font, String s, int offset, int length, int forceLength, int x, int y, int align, boolean includesi, int boxWidth)
    {
        char c;
        int len;

        // trailing blanks and line markers are not drawn
        for (len = length; len > 0; len--)
        {
            c = s.charAt(offset + len - 1);
            if (c != ' ' && c != '\t' && c != '|')
            {
                break;
            }
        }
        if (forceLength >= 0)
        {
            length = forceLength;
        }
        for (; length > 0; length--)
        {
            c = s.charAt(offset + length - 1);
            if (c != ' ' && c != '\t' && c != '|')
            {
                break;
            }
        }
        String text;
        if (includesi)
        {
            // soft hyphens and zero width spaces only show at the end of a line
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < length; i++)
            {
                c = s.charAt(offset + i);
                if (c != '\u00ad' && c != '\u200b')
                {
                    sb.append(c);
                }
                else if (i == length - 1)
                {
                    if (c == '\u00ad')
                    {
                        sb.append('-');
                    }
                    else
                    {
                        sb.append(' ');
                    }
                }
            }
            text = sb.toString();
            len = text.length();
            length = len;
            offset = 0;
        }
        else
        {
            text = s;
        }
        int lastColorTagOffset = offset + length;
        int colorTagOffset = indexOfTag(text, 'r', offset, lastColorTagOffset);
        // Drawing on this line stops three characters past the 'r' tag. The rest goes to the
        // recursive call below.
        if (colorTagOffset >= offset)
        {
            lastColorTagOffset = colorTagOffset + 3;
        }

        if (markerChar != '\0')
        {
            // Marker 'c' forces centering. Any other marker forces left alignment. Marker 'i' also
            // indents by a tenth of the display width unless an "{i}" tag sits inside the line and
            // is not preceded by '}'.
            if (markerChar == 'c')
            {
                align = (align | 1) & ~12;
            }
            else
            {
                align = (align | 4) & ~9;
                if (markerChar == 'i')
                {
                    int iconOffset = text.indexOf("{i}", offset);
                    if (!(offset < iconOffset && iconOffset < offset + length && text.charAt(iconOffset - 1) != '}'))
                    {
                        x += Display.width / 10;
                    }
                }
            }
        }

        if ((align & 1) != 0)
        {
            // After centering, x is the left edge, so the anchor switches to left (4).
            x = ((boxWidth - stringWidth(font, text, offset, len)) >> 1) + x;
            align = (align & ~1) | 4;
        }
        else if ((align & 8) != 0)
        {
            x += boxWidth;
        }

        int n = text.indexOf('{', offset);
        int partStart = offset;
        for (; n >= 0 && n < lastColorTagOffset; n = text.indexOf('{', partStart))
        {
            x = drawTextRun(font, graphics, text, partStart, n - partStart, x, y, align) + x;
            partStart = text.indexOf('}', partStart);
            // An unclosed brace, or one past the drawn range, ends the tag loop. The rest is drawn
            // as plain text.
            if (partStart < 0 || partStart >= lastColorTagOffset)
            {
                partStart = lastColorTagOffset;
                break;
            }
            // a tag ending in 't' moves to the next tab stop
            if (text.charAt(partStart - 1) == 't')
            {
                int tab = Display.width / 10;
                // Example: display width 240 gives a tab of 24, so x 50 moves to 72.
                x = (x / tab + 1) * tab;
            }
            partStart++;
        }
        drawTextRun(font, graphics, text, partStart, lastColorTagOffset - partStart, x, y, align);
        if (lastColorTagOffset < offset + length)
        {
            char savedMarker = markerChar;
            markerChar = '\0';
            // The remainder is drawn with x 0 and anchor 24. Since bit 8 adds boxWidth, it ends
            // flush with the right edge of the box. The marker is cleared so it applies once, then
            // restored.
            drawTextObject(graphics, font, text, lastColorTagOffset, length + offset - lastColorTagOffset, forceLength, 0, y, 24, includesi, boxWidth);
            markerChar = savedMarker;
        }
    }

    static final void drawSpriteAt(Graphics graphics, Image img, int dstX, int dstY, int anchor, int transform)
    {
        drawSpriteFull(graphics, img, 0, 0, img.getWidth(), img.getHeight(), transform, dstX, dstY, anchor);
    }

    static final void drawSpriteFull(Graphics graphics, Image img, int srcX, int srcY, int srcW, int srcH, int transform, int dstX, int dstY, int anchor)
    {
        graphics.drawImageRegion(img, srcX, srcY, srcW, srcH, transform, dstX, dstY, anchor);
    }

    static final void setCurrentScreen(TextPager menu)
    {
        activeMenu = menu;
    }

    static final void pushScreen(TextPager menu, int slot, long bounds, int a, int b, int c)
    {
        menu.setup(bounds, a, b, c);
        entries[slot] = menu;
    }

    static final void updateSoftKeys(TextPager pager, long bounds, long nextArrow, long prevArrow, int tx, int ty, boolean action, boolean disableBT, boolean iconsEnabled, boolean draw)
    {
        long allowed;

        if (draw)
        {
            // The frame is drawn only if bounds is nonzero. With disableBT set, isBusy() must also
            // hold.
            if (bounds != 0L && (!disableBT || isBusy()))
            {
                applyOffset(bounds, tx, ty);
                markPacked(bounds, pager != null);
                popState();
            }
            if (pager == null)
            {
                // When drawing with no pager, this also skips handleAction.
                return;
            }
            if (iconsEnabled && !pager.hasPrevious() && !pager.hasNext())
            {
                drawWrappedText(canvas, Theme.softKeyTextX + tx, highHalfWord(bounds) + ty, Theme.softKeyTextWidth, lowWord(bounds), pager.getText(), 1, 7, 3, true);
            }
            else
            {
                pager.draw(canvas, tx, ty);
            }
            if ((!disableBT) && pager.hasPrevious())
            {
                applyOffset(prevArrow, tx, ty);
                popState();
                // touch area three times the size of the arrow
                allowed = packCoords(extractX(prevArrow) - extractY(prevArrow), highHalfWord(prevArrow) - lowWord(prevArrow), extractY(prevArrow) * 3, lowWord(prevArrow) * 3);
                applyOffset(allowed, tx, ty);
                int hit = hitTest(allowed, allowed, false, false, false, true);
                // Hit bit 2 turns the page, and bit 1 only shows the arrow as pressed.
                if ((hit & 2) != 0)
                {
                    pager.previous();
                }
                boolean pressed;
                if ((hit & 1) != 0)
                {
                    pressed = true;
                }
                else
                {
                    pressed = false;
                }
                popState();
                applyOffset(prevArrow, tx, ty);
                if (action)
                {
                    drawPanelEdge(2, pressed, false);
                }
                else
                {
                    drawPanelEdge(4, pressed, false);
                }
                popState();
            }
            if ((!disableBT) && pager.hasNext())
            {
                applyOffset(nextArrow, tx, ty);
                popState();
                allowed = packCoords(extractX(nextArrow) - extractY(nextArrow), highHalfWord(nextArrow) - lowWord(nextArrow), extractY(nextArrow) * 3, lowWord(nextArrow) * 3);
                applyOffset(allowed, tx, ty);
                int hit = hitTest(allowed, allowed, false, false, false, true);
                if ((hit & 2) != 0)
                {
                    pager.next();
                }
                boolean pressed;
                if ((hit & 1) != 0)
                {
                    pressed = true;
                }
                else
                {
                    pressed = false;
                }
                popState();
                applyOffset(nextArrow, tx, ty);
                if (action)
                {
                    drawPanelEdge(8, pressed, false);
                }
                else
                {
                    drawPanelEdge(1, pressed, false);
                }
                popState();
            }

        }
        // handleAction runs even when draw is false.
        if (action)
        {
            handleAction(pager);
        }

    }

    static void initTileRules(GameEngine mm)
    {

        clearQueue();

        stateBits[2][0] = 0x20;
        stateBits[2][1] = (byte) 0x80;
        stateBits[2][2] = (byte) 0xC1;
        stateBits[2][4] = (byte) 0x81;
        stateBits[2][5] = 0x01;


        stateBits[3][0] = 0x0C;

        stateBits[4][0] = 0x0C;

        stateBits[6][0] = 0x40;

        stateBits[7][5] = 0x18;

        stateBits[8][0] = 0x40;
        stateBits[8][1] = 0x40;
        stateBits[8][2] = 0x02;

        stateBits[10][2] = 0x02;

        stateBits[11][2] = 0x02;

        stateBits[12][2] = 0x02;

        stateBits[14][2] = 0x02;

        stateBits[15][2] = 0x02;


        stateBits[16][0] = 0x20;

        stateBits[16][3] = 0x28;
        stateBits[16][4] = 0x03;

        stateBits[19][5] = 0x10;
        stateBits[19][6] = 0x08;

        stateBits[20][5] = 0x10;

        stateBits[21][0] = 0x60;

        stateBits[22][0] = 0x40;

        stateBits[26][2] = 0x02;

        stateBits[27][5] = 0x18;
        stateBits[27][6] = 0x30;

        stateBits[28][0] = 0x60;
        stateBits[28][2] = (byte) 0xC1;
        stateBits[28][4] = 0x18;

        stateBits[29][0] = 0x60;

        stateBits[32][0] = 0x20;
        stateBits[32][1] = 0x40;

        stateBits[35][2] = 0x02;

        stateBits[36][2] = 0x02;

        stateBits[37][0] = 0x0C;

        stateBits[39][2] = 0x02;

        stateBits[41][0] = 0x60;

        stateBits[42][2] = 0x02;

        stateBits[43][0] = 0x60;
        stateBits[43][3] = 0x03;

        stateBits[44][0] = 0x0C;

        stateBits[46][2] = 0x02;

        stateBits[47][0] = 0x60;
        stateBits[47][1] = 0x40;
        stateBits[47][4] = 0x60;

        stateBits[48][0] = 0x40;
        stateBits[48][2] = 0x02;

        stateBits[49][0] = 0x40;
        stateBits[49][2] = 0x02;

        stateBits[51][2] = 0x02;

        stateBits[52][2] = 0x02;

        stateBits[56][1] = 0x02;
        stateBits[56][2] = 0x02;

        stateBits[57][1] = 0x02;
        stateBits[57][2] = 0x02;

        stateBits[61][2] = 0x02;

        stateBits[62][1] = 0x08;

        stateBits[64][2] = 0x02;

        stateBits[65][2] = 0x02;

        stateBits[66][1] = 0x30;

        stateBits[67][2] = 0x02;

        selectItem(5, false);
    }

    static final void initialize(GameCanvas outerInstance)
    {

        instance = outerInstance;
        fontCache = ActivityHandle.of(outerInstance.getCanvas());
        currentScene = new GameEngine();

    }

    static final void showMessage(String text, int slot)
    {
        if (text == null || text.length() == 0)
        {
            return;
        }
        if (getCurrentState() != 22)
        {
            if (slot == 3)
            {
                saveRecord(Theme.messageRecord);
            }
        }
        setColor(Theme.messageColor);
        drawMessage(text);

        popState();
    }

    static final void drawProgressBar(String text, int cur, int max)
    {
        if (max == 0)
        {
            // A zero max is shown as a full bar.
            max = 1;
            cur = 1;
        }
        if (text != null)
        {
            setColor(Theme.progressTextColor);
            drawText(1, text, 3);
            popState();
        }

        setColor(Theme.progressBarColor);

        // Example: width 240 gives 17 wide segments every 18 pixels, starting at 3. With cur 5 of
        // 10, p is 6, so segments 0-5 are lit and segment 6 blinks.
        int bw = screenWidth / 14, bs = screenWidth / 13, bh = screenHeight - 4, bl = (screenWidth - 13 * bs) >> 1, p = 13 * cur / max;

        // Without this, the last segment could blink before completion. Now it lights only when
        // cur reaches max, which gives p 13, and then no segment blinks.
        if (p == 12 && cur < max)
        {
            p--;
        }

        // The blinking segment toggles every 200 units of getProgressPercent().
        boolean nonblank = (getProgressPercent() / 200 & 1) == 1;

        for (int i = 0; i < 13; i++)
        {

            drawOverlay(canvas, i <= p ? p == i ? nonblank ? 0xED2E2E : 0xFF9797 : 0xED2E2E : 0x451111);
            fillIfPositive(canvas, i * bs + bl, 0, bw, bh);

            drawOverlay(canvas, i <= p ? p == i ? nonblank ? 0x9F5B00 : 0xED2E2E : 0x9F5B00 : 0x9F5B00);
            fillIfPositive(canvas, i * bs + bl, bh, bw, 4);

        }

        popState();

    }

    static final void showDialog(String title, String text, int flags)
    {

        if (isActive2())
        {
            applyScreenState(flags, false);
            if (title != null)
            {
                showStatus(title);
            }
        }
        drawProgressBar(text, progress[1], progress[0]);
    }

    static final void showDialogAt(String title, String text, int offsetX, int offsetY, int groupMask)
    {

        if (isActive2())
        {
            applyScreenState(groupMask, false);
            showDefaultDialog2();
            drawTextAt(text, offsetX, offsetY);
            showStatus(title);
            showSecondaryDialog();
        }

    }

    // replaces the placeholder "{<i>}" with the given text
    static final void replaceArgument(StringBuffer stringbuffer, int i, String s1)
    {
        for (int j = 0; j < stringbuffer.length(); j++)
        {
            if (stringbuffer.charAt(j) == '{')
            {
                // Up to two digits may follow the brace. "{}" counts as index 0. The '}' check
                // relies on its code being 48 + 77.
                int k = j + 1;
                int l = 0;
                for (; k < j + 4 && k < stringbuffer.length(); k++)
                {
                    int i1 = stringbuffer.charAt(k) - 48;
                    if (i1 < 0 || i1 >= 10)
                    {
                        if (i1 == 77 && l == i)
                        {
                            k++;
                            stringbuffer.delete(j, k);
                            stringbuffer.insert(j, s1);
                            // Scanning resumes after the inserted text, so braces in s1 are never
                            // replaced. Every matching placeholder is replaced, not just the
                            // first.
                            j += s1.length() - 1;
                        }
                        break;
                    }
                    l = l * 10 + i1;
                }

            }
        }
    }

    static final void drawBorder(boolean prepare)
    {

        setChannelOn(prepare, 1);

    }

    static final void drawFrame(boolean prepare, int flags)
    {
        drawPanel(prepare, false, false, 0);
        drawPanelEdge(flags, prepare, true);
    }

    static final void drawNothing(boolean prepare, String text)
    {
    }

    static final void drawPanel(boolean prepare, boolean usebig, boolean dither, int flags)
    {
        final Graphics g = canvas;

        final int v = getTimerValue(1, 4);

        // The 8 pixel side margin applies only for the big style with flags 0 and prepare off.
        int x = (flags == 0 && !prepare && usebig) ? 8 : 0;
        int width = screenWidth - (x << 1);
        int y = (screenHeight + 1) - ((v + 1) >> 1);
        int step = usebig ? 28 : 16;

        int h = width
            - (((flags & 2) == 0) ? step : 0)
            - ((flags == 0 && prepare && usebig) ? 8 : 0);

        beginClip(g);
        drawRect(g, x, 0, h, screenHeight);
        for (int offsetX = 0; offsetX < h; offsetX += step)
        {
            // The tile set is 57 (big) or 60 (small), plus 1 when prepare is set, or plus 2 for
            // dither when it is not. The last argument is 0 for the first piece unless flags bit 8
            // is set, 1 for the other pieces, and 2 for the closing piece.
            drawTile(canvas, (usebig ? 57 : 60) + (prepare ? 1 : 0) + ((dither && !prepare) ? 2 : 0), offsetX + x, 0, (offsetX < step && (flags & 8) == 0) ? 0 : 1);
        }
        setPauseFlag(g);
        if ((flags & 2) == 0)
        {
            drawTile(canvas, (usebig ? 57 : 60) + (prepare ? 1 : 0) + ((dither && !prepare) ? 2 : 0), h, 0, 2);
        }
        int bottomOffset = usebig ? 54 : 46;
        if (screenHeight >= bottomOffset)
        {
        }
        int bp = (screenHeight >> 1) + 1;
        beginClip(g);
        drawRect(g, x, screenHeight >> 1, h, bp);
        for (int offsetX = 0; offsetX < h; offsetX += step)
        {
            drawTile(canvas, (usebig ? 57 : 60) + (prepare ? 1 : 0) + ((dither && !prepare) ? 2 : 0), offsetX + x, screenHeight - bottomOffset, (offsetX < step && (flags & 8) == 0) ? 0 : 1);
        }
        setPauseFlag(g);
        beginClip(g);
        drawRect(g, x, screenHeight >> 1, width, bp);
        Graphics target = canvas;
        int tile = ((dither && !prepare) ? 2 : 0) + ((usebig ? 57 : 60) + (prepare ? 1 : 0));
        drawTile(target, tile, h, screenHeight - bottomOffset, 2);
        setPauseFlag(g);
    }

    static final void loadDbEntries(byte[] data)
    {
        int datalen;
        final String dbpath;
        int shift;

        // A null data loads "/db" into slots 0..dbCount-1. Otherwise "/dbgame" is loaded into the
        // slots after dbCount.
        if (data == null)
        {

            datalen = dbCount;
            dbpath = "/db";
            shift = 0;

        }
        else
        {

            datalen = dbGameCount;
            shift = dbCount;
            dbpath = "/dbgame";
        }

        // Each record is a 2-byte unsigned length followed by its bytes, after a 4-byte header.
        int offset = 4;
        boolean needsToRead = false;

        for (int i = 0; i < datalen; i++)
        {

            boolean requiredFileActive = true;

            // Because checkEntry returns false, an entry with a nonzero byteBuffer byte is never
            // loaded and any copy is cleared.
            if (byteBuffer[i] != 0 && !checkEntry(byteBuffer[i], data))
            {
                requiredFileActive = false;
            }

            if ((dbEntries[shift + i] == null) && requiredFileActive)
            {

                // The resource is read only when the first missing entry is met. Entries that are
                // already loaded are kept.
                if (!needsToRead)
                {
                    readResource(openResource(dbpath));
                    // skip the entries before the first one that is read
                    for (int j = 0; j < i; j++)
                    {
                        offset += readUnsignedShort(dbData, offset) + 2;
                    }
                    needsToRead = true;
                }

                int infoLen = readUnsignedShort(dbData, offset);
                byte[] entry = new byte[infoLen];
                System.arraycopy(dbData, offset + 2, entry, 0, infoLen);
                dbEntries[shift + i] = entry;

            }
            else if (!requiredFileActive)
            {
                dbEntries[shift + i] = null;
            }

            // The offset is only advanced once reading has started, because earlier records were
            // skipped in one pass.
            if (needsToRead)
            {
                offset += readUnsignedShort(dbData, offset) + 2;
            }

        }

    }

    static final void fillBytes(byte[] array, int count, byte value)
    {

        for (int i = 0; i < count; i++)
        {
            array[i] = value;
        }
    }

    static final void fillChars(char[] array, int count, char j)
    {

        for (int i = 0; i < count; i++)
        {
            array[i] = j;
        }

    }

    static final boolean inScreen(int x, int y)
    {
        // Both screen edges are inclusive.
        return (x >= 0) && (y >= 0) && (x <= screenWidth) && (y <= screenHeight);
    }

    static final boolean inScreenMargin(int x, int y, int margin)
    {
        return (x + margin >= 0) && (y + margin >= 0) && (x - margin <= screenWidth) && (y - margin <= screenHeight);
    }

    private static boolean drawAndWait(int max, int value, boolean byLoop, Image image)
    {
        if (isBusy())
        {
            setColor(Theme.overlayColor);
            if (byLoop)
            {
                setColor(0xFFFFFF);
            }
            else
            {
                applyScreenState(4, false);
            }
            canvas.drawImage(image, screenWidth / 2, screenHeight / 2, 3);
            showSecondaryDialog();
            popState();
        }
        // The result depends only on value and max, whether or not anything was drawn.
        return value >= max;
    }

    static boolean handleKey(int action, int keyCode, int[] info)
    {
        boolean handled = false;
        // Bit 16 releases the canvas buffer before the input is processed.
        if ((action & 16) == 16)
        {
            releaseCanvasBuffer();
        }
        lastInputCode = action;
        pendingKey = keyCode;
        if (handleInput(action, info))
        {
            pendingKey = 0;
            hasPendingInput = true;
            // isBoss chooses key 58 over 57 and is cleared, so it affects only one handled input.
            if (isBoss)
            {
                setLastKey(58);
            }
            else
            {
                setLastKey(57);
            }
            isBoss = false;
            handled = true;
        }
        return handled;
    }

    public static final boolean checkEntry(int id, byte[] data)
    {
        return false;
    }

    static final boolean handleInput(int action, int[] info)
    {
        return processInput(action, info, true, false);
    }

}
