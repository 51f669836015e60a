package com.solsaria.piup;

import app.base.AppBase;
import app.graphics.Graphics;
import app.graphics.Image;
import app.graphics.TextFont;

public class GameCanvas extends AppBase implements Runnable {

    public static final Object lock = new Object();
    protected static final Object[] cachedFonts = new Object[19];
    protected static final Cell[] cellInfos = new Cell[19];
    protected static final Menu[] animEntries = new Menu[19];
    private static int[] channelVolume = {3, 3, 3};
    private static int[] channelSavedVolume = {3, 3, 3};
    private static boolean[] channelPending = new boolean[3];
    private static final int NFACES = 8;                          // font faces 0..7
    protected static final int[] sinTable = new int[513];
    protected static final byte[] dbData;

    // Font face state
    private static byte[][] entryBytesB;              // raw font entries [entry][bytes]
    private static TextFont[] fontFaces;
    private static byte[][][] glyphKerning;           // glyph pages of bitmap entries [entry][page][char%64]
    private static byte[][][] fontSlotsA;           // glyph pages [slot][page][char%64], -2 where unset
    private static byte[][][] fontSlotsB;           // glyph pages [slot][page][char%64], -1 where unset
    private static boolean decodeReady = false;

    // Character count of each wrapped line, -1 after the last one.
    private static short[] itemSizes;
    private static Thread[] threads;
    private static Image[] images;
    private static char markerChar;                          // current special character
    private static int eventCountA;
    private static int eventCountB;
    private static long frameStartMillis;
    private static int maxLineWidth;
    private static byte[] keyBuffer3;
    static boolean[] flagBytes;
    static String checkResult;
    static int frameCount;
    static int accumX[];
    static int accumY[];
    static int activeCount, activeCount2;
    static int counter;
    static int scrollPos;
    static boolean soundOn, soundOn2;
    // Entity type per slot, -1 when the slot is free.
    static byte[] byteTable;
    static int entityMinX[];
    static int yPositions[];
    static int accelX[];
    static int accelY[];

    static int[] baseX;
    static int[] animTable;
    static int[] entityState;
    static int[] entityFrame;
    static int[] entityAnim;
    static byte[] cellTypes;
    static byte[] entityFlags;
    static int layoutStartX;
    static int layoutStartY;

    // Minimum time between two key events, by key code.
    static final int[] charWidths;

    static Image canvasBuffer;

    static GameCanvas instance;
    protected static Graphics canvas;
    protected static int screenWidth;
    protected static int screenHeight;
    static String language;
    static int messageLine;
    static int messageOffset;
    static int menuSelection;
    static int currentIndex;
    static int mode;
    static int currentTick;
    static int commandCount;
    static int cameraX;
    static int cameraOffsetY;
    static int runStart;
    static int heightCells;
    static int areaWidth;
    static int areaHeight;
    static int mapWidth;
    static int bannerTimer;
    static boolean debugFlag;
    static final int[] animTableEi;
    static final int[] animFrameTick;
    static final byte[] dugTypeLast;

    static int[] slotValues;
    static int pendingCount;
    static int[] entityLinks;
    static int[] entityTargets;
    static int itemCount;
    static int pageNumber;
    static int pageTotal;
    static int spriteCount;
    static int heightIndex;
    static int actionCount;
    static boolean entriesDirty;
    static int eventBase;
    static int angleValue;
    static int dirtyCount;
    static int cellCount;
    static int[] directionTable;
    static final String[] labels;
    static boolean altMode;
    static int[] entityValues;

    protected static final void loadFonts() {
        loadResourceSize(stripLeadingSlash("/fnt"));
        // Reading starts at offset 3, with the slot count byte.
        int pos = 3;
        byte slotCount = dbData[pos++];
        fontSlotsA  = new byte[slotCount][][];
        fontSlotsB  = new byte[slotCount][][];
        for (int slot = 0; slot < slotCount; slot++) {
            pos++;
            pos++;               // skip two bytes
            pos = readFontPage(slot, fontSlotsA, pos, -2);
            pos = readFontPage(slot, fontSlotsB, pos, -1);
            for (int page = 0, maxWidthPage = instance.getPageCount(); page < maxWidthPage; page++) {
                // Each page holds a count byte and records of a 2-byte char and two width bytes.
                // Only the page matching getPageIndex is applied.
                int n = readByte(dbData, pos++);
                for (int i = 0; i < n; i++) {
                    if (page == instance.getPageIndex()) {
                        char ch = (char) readChar(dbData, pos);
                        pos += 2;
                        byte chw0 = readByte(dbData, pos++);
                        byte chw1 = readByte(dbData, pos++);
                        setGlyphValue(ch, fontSlotsA[slot], chw0, -2);
                        setGlyphValue(ch, fontSlotsB[slot], chw1, -1);
                    } else {
                        pos += n << 2;
                    }
                }
            }
        }
        byte geCodeList = dbData[pos++];
        glyphKerning = new byte[geCodeList][][];
        for (int e = 0; e < geCodeList; e++) {
            pos += 2;
            short size = readShort(dbData, pos);
            pos += 2;
            // entryBytesB is not allocated here; it must already hold geCodeList rows.
            entryBytesB[e] = new byte[size];
            System.arraycopy(dbData, pos, entryBytesB[e], 0, size);
            pos += size;
            // Only entries with byte 0 and byte 12 both 1 carry a glyph table, filled with byte 1
            // where unset. The entry bytes are read first, so pos stays aligned whether or not the
            // table follows.
            if (entryBytesB[e][0] != 1 || entryBytesB[e][12] != 1) continue;
            pos = readFontPage(e, glyphKerning, pos, entryBytesB[e][1]);
        }

        // Plain entries use a system font built from their style byte.
        for (int f = 0; f < NFACES; f++) {
            if (entryBytesB[f][0] != 0) continue;
            int g = entryBytesB[f][1];
            // The style byte is split into three bit fields, 0x60, 0x07 and 0x18, which are passed
            // as the three TextFont.get arguments.
            fontFaces[f] = TextFont.get(g & 0x60, g & 7, g & 0x18);
        }
    }

    // Changes the volume of channel c to v.
    private static final void setChannelVolume(int v, int c) {

        if (channelVolume[c] != v) {
            int cur = channelVolume[c];
            // Going to 0 switches the channel off before the new volume is recorded.
            if (v == 0 && cur != 0) {

                setChannelOn(false, c);
                channelVolume[c] = v;
            } else if (v != 0 && cur == 0) {
                // Coming back from 0 only keeps v in channelSavedVolume and switches the channel
                // on; channelVolume is not changed in this branch.
                channelSavedVolume[c] = v;

                setChannelOn(true, c);
            } else {
                // A change between two nonzero volumes is only flagged in channelPending. An
                // unchanged volume does nothing.
                channelPending[c] = true;
                channelVolume[c] = v;
            }
        }
    }

    // Moves to the next font entry and collects the characters its glyph table holds.
    static final void advanceFontIndex() {
        int n = ++messageLine;
        messageOffset = 0;
        // Past the last entry the scan ends: messageLine goes back to -1, language is cleared and
        // markDirty(true) is called.
        if (n >= NFACES) {
            messageLine = -1;
            language = null;

            markDirty(true);
            return;
        }
        if (entryBytesB[messageLine][0] != 1) {
            advanceFontIndex();
            return;
        }

        // Entries whose two frames cannot be found are skipped like non-glyph entries. Each skip
        // recurses once, so the depth stays below NFACES.
        if (lookupFrame(readLittleEndianShort(entryBytesB[messageLine]), 0) == null || lookupFrame(readEntryKey(entryBytesB[messageLine]), 0) == null) {
            advanceFontIndex();
            return;
        }

        byte slot = entryBytesB[messageLine][13];
        byte[][] gA = fontSlotsA[slot];

        StringBuffer result = new StringBuffer();
        int cp, page, offset;
        for (page = 0; page < gA.length; page++) {
            if (gA[page] != null) {
                for (int v = 0; v < 64; v++) {

                    // The code point comes from page and column; for example, page 2, column 5
                    // gives 133.
                    cp = (page << 6) + v;
                    offset = findGlyphIndex(gA, (char) cp);
                    // -2 is the fill value readFontPage gives unset entries of fontSlotsA, so only
                    // characters with a real glyph are collected.
                    if (offset == -1 || offset == -2) continue;
                    result.append((char) cp);
                }
            }
        }
        language = result.toString();
    }

    public static final void Action(int ind) {
        int stateId = getCursorPos();
        switch (getCurrentState()) {
            case 32:
                currentIndex = ind;
                break;
            case 21:
                scrollPos = ind;
                break;
            case 29:
                menuSelection = ind;
                break;
            case 41:
                mode = ind;
                break;
            default:
                recordEvent(ind);
                break;
        }
        // stateId is read before the switch, and finishLoading runs only when ind differs from it.
        if (ind == stateId) return;

        finishLoading();
    }

    // Whether slot ind has nothing cached yet and holds a shown cell with the given id.
    private static final boolean isSpriteAt(int ei, int ind) {

        return cachedFonts[ind] == null && cellInfos[ind] != null && hasSprite(ind) && cellInfos[ind].getCellId() == ei;
    }

    static final int getKeyDirection() {
        // Flags are tested in a fixed order and the first set one wins, so only one direction is
        // returned. With no flag set the result is 0.
        if (isFlagSet(1)) return 1;
        if (isFlagSet(6)) return 4;
        if (isFlagSet(2)) return 8;
        if (isFlagSet(5)) return 2;
        return 0;
    }

    public final static int getMeasure(int ind) {
        int ret;
        switch (getCurrentState()) {
            case 32:
                ret = instance.getScaleA(ind);
                break;
            case 41:
                ret = instance.getScaleC(ind);
                break;
            default:
                ret = instance.getScaleB(ind);
                break;
        }

        return ret;
    }

    /**
     * Returns true when entry index-1 matches platform and either has an image or the same holds
     * for the entry before it. Reaching index 0 without an image gives false. The recursion depth
     * can reach index.
     */
    private static boolean checkFontChain(int platform, int index) {
        return decodeReady && index > 0
                && platform == readEntryHeight(index - 1)
                && (images[index - 1] != null ? true : checkFontChain(platform, index - 1));
    }

    public final static String getLabel(int ind) {
        String ret;
        switch (getCurrentState()) {
            case 32:
                ret = instance.getGroupName(ind);
                break;
            case 21:
                ret = instance.getRowName(ind);
                break;
            case 29:
                ret = instance.getColName(ind);
                break;
            case 41:
                ret = instance.getEntryName(ind);
                break;
            default:
                ret = getItemName(ind);
                break;
        }

        return ret;
    }

    static final void resetFrameTime() {
        frameStartMillis = 0L;
    }

    private static boolean isOutsideBounds(int rx, int ry) {

        // The area is half-open: x from layoutStartX to layoutStartX+areaWidth-1 is inside, and
        // likewise for y.
        return (ry < layoutStartY || rx < layoutStartX) ||  // Top/left
                (ry >= layoutStartY + areaHeight || rx >= layoutStartX + areaWidth);    // Bottom/right
    }

    static final void clearKeyBuffer() {
        // keyBuffer3 must hold at least 64 bytes; only the first 64 are cleared.
        int i = 64;
        while (--i >= 0) keyBuffer3[i] = 0;
    }

    // Queues a key event; code 5 is only queued once its delay has passed.
    private static final void tickTimed(int code, int charIdx) {
        int gg = getTimerValue();

        if (code != 5) {
            queueKey(code, charIdx);
        } else if (bannerTimer + charWidths[code] < gg) {
            queueKey(code, charIdx);
            bannerTimer = gg;
        }

    }

    static final int getFontOrigin() {
        return eventCountA;
    }

    // Draw the edge arrow for an off-screen cell.
    private static final void drawPointer(int tx, int ty) {
        if (!isOutOfBounds(tx, ty, 1)) return;
        Graphics g = canvas;

        // Cells are 48 pixels, so a cell's centre is tx*48+24; for example, tx 3 gives 168. The
        // camera centre is its origin plus half of runStart and heightCells.
        int cx = cameraX + (runStart >> 1);
        int cy = cameraOffsetY + (heightCells >> 1);
        int ccx = (tx * 48 + 24) - cx;
        int ccy = (ty * 48 + 24) - cy;
        int edgeX = ccx > 0 ? cameraX + runStart - cx : cameraX - cx;
        int edgeY = ccy < 0 ? cameraOffsetY - cy : cameraOffsetY + heightCells - cy;
        int py;
        // This is where the line from the centre meets the left or right edge. A vertical line
        // with ccy nonzero gives ±Integer.MAX_VALUE, so the top/bottom branch is taken.
        if (ccx != 0) py = cy + edgeX * ccy / ccx;
        else {
            py = signum(ccy) * Integer.MAX_VALUE;
        }
        int px, py2;
        if (py >= cameraOffsetY && py <= cameraOffsetY + heightCells) {
            // The arrow stays 10 pixels inside the near edges and 42 inside the far ones; 14 is
            // then added to both coordinates.
            py2 = clamp(py - 10, cameraOffsetY + 10, cameraOffsetY + heightCells - 42);
            px = ccx > 10 ? cameraX + runStart - 42 : cameraX + 10;
        } else {
            int px2;
            if (ccy != 0) px2 = cx + (edgeY * ccx / ccy);
            else px2 = cx;
            px = clamp(px2 - 10, cameraX + 10, cameraX + runStart - 42);
            py2 = ccy < 10 ? cameraOffsetY + 10 : cameraOffsetY + heightCells - 42;
        }
        px += 14;
        py2 += 14;
        int angle = angleOf(packLongs(ccy, ccx));
        int phase = currentTick % 16;
        int c = 16777215;
        // phase folds into a 0..7..0 triangle over 16 ticks, so the size shrinks from 21 at phase
        // 0 to 12 at phase 7.
        drawTileBorder(px, py2, angle, 21 - ((phase > 7 ? 15 - phase : phase) * 21 >> 4), c);

    }

    // Whether thread slot i is not held by the current thread.
    static final boolean isNotOwner(int i) {
        boolean ret;
        if (threads == null) {
            ret = true;
        } else {
            // threads is read and written only while synchronized on the array itself. A null
            // array counts as not owned.
            synchronized (threads) {
                ret = threads[i] != Thread.currentThread();
            }
        }

        return ret;
    }


    static final int getLastMoveCount() {
        return eventCountB;
    }

    // Clears thread slot i.
    static final void releaseThread(int i) {
        // threads must be non-null here, since synchronizing on null throws NullPointerException.
        synchronized (threads) {
            threads[i] = null;
        }
    }

    private static final boolean applyStickInput(int col, int row) {
        if (!isValidCell(col, row)) return false;
        int ck = cellTypes[mapWidth * row + col];
        // Cell codes 115..126 and 91..102 both map onto 32..43, and ck++ then makes ap 1..12. For
        // example, 91 gives 32, then ap 1.
        if (ck >= (char) 115 && ck <= (char) 126) ck = ck - 115 + 32;
        if (ck >= 32 && ck <= 43 || ck >= 91 && ck <= 102) {
            if (ck >= 91 && ck <= 102) ck = ck - 59;
            ck++;
            int ap = ck - 32;
            int v = 20480;
            int dx = dirFromFlags(ap);
            int dy = dirHorizontal(ap);
            // A diagonal push gets half the force per axis, 10240 instead of 20480.
            if (dx != 0 && dy != 0) v = 20480 >> 1;
            // Pushing against entity 1's current acceleration on either axis queues action 5
            // before the push is added.
            if (accelX[1] > 0 && dx < 0 || accelX[1] < 0 && dx > 0 || accelY[1] > 0 && dy < 0 || accelY[1] < 0 && dy > 0) {
                queueAction5();
            }
            accelX[1] += dx * v;
            accelY[1] += dy * v;
            entityFlags[1] |= 2;
            return true;
        }
        return false;
    }

    // Insert a slot and set properties. Returns the new index, or -1 if no slot found.
    static final int addEntry(byte u, int x, int y, int w, int time, int base, int baseY, int size) {
        // Type 33 is capped at 20 live entries, counted in activeCount2.
        if (u == 33 && activeCount2 >= 20) return -1;
        int s = -1;
        // The search starts at activeCount, so slots below it are not checked. There are 65 slots,
        // and (byte)255 is -1, the free marker.
        for (int ck = activeCount; ck < 65; ck++) {
            if (byteTable[ck] == (byte) 255) {
                s = ck;
                activeCount = s + 1;
                break;
            }
        }
        if (s == -1) return -1;
        byteTable[s] = u;
        setCoords(s, x, y);
        accumX[s] = 0;
        accumY[s] = 0;
        baseX[s] = w;
        animTable[s] = time;
        entityState[s] = base;
        entityFrame[s] = abs(baseY);
        entityAnim[s] = abs(size);
        int p = getEventDelay(s);
        // entityMinX is -1 when the slot has no event delay; otherwise it holds the current event
        // time.
        entityMinX[s] = p == -1 ? -1 : getEventTime();
        resetEntry(s);
        reorderEntity(s);
        if (u == 33) activeCount2++;
        return s;
    }

    static final int measureChar(int i, char c) {
        byte g = entryBytesB[i][0];
        int ret;
        if (g == 0) ret = getCharWidth(i, c);
        else if (g == 1) {
            byte[] ent = entryBytesB[i];
            boolean bold = ent[12] != 0;
            ret = measureGlyph(ent, glyphKerning[i], c, bold);
        } else ret = 0;
        return ret;
    }

    // Returns how many characters of text, from startPos, go on one line of width letterSpace.
    static final int wrapTextLine(int fontIndex, int letterSpace, String text, int startPos) {
        int textLen = text.length();
        if (textLen < 1 || startPos >= textLen) return 0;

        int otherFfHByB = 0;
        if (fontIndex < NFACES && getSlotType(fontIndex) == 1) {
            otherFfHByB = getFrameValue(fontIndex, 14);
        }
        findLanguageMarker(text, startPos - 2);
        // Lines start a tenth of the screen width in when the marker is 'i'.
        int x = ('i' == markerChar) ? (ScreenSize.width / 10) : 0;
        int lastBreakPos = -1;
        boolean done = false;
        int pos = startPos;
        int gapPending = 0;
        int prevCharW = 0;
        int c;
        while (!done && x < letterSpace && pos < textLen) {
            c = text.charAt(pos);
            if (c == '{') {
                gapPending = 0;
                ++pos;
                // Everything up to and including '}' takes no width. An unclosed '{' consumes the
                // rest of the text.
                for (; c != '}' && pos < textLen; pos++) {
                    c = text.charAt(pos);
                    // Code 't' advances x to the next tab stop, a tenth of the screen width apart.
                    if (c == 't') {
                        int tabW = ScreenSize.width / 10;
                        // For example, width 240 gives 24-pixel stops, and x 30 moves to 48.
                        x = ((x / tabW) + 1) * tabW;
                    }
                }
                continue;
            }

            int thisCharW = measureChar2(fontIndex, (char) c);
            // Each character's measureChar2 width is carried as prevCharW and added with the next
            // character.
            x = x + prevCharW + measureChar(fontIndex, (char) c);

            if (c != ' ' && c != '\t') {
                if (pos > 0 && c == '-' && x < letterSpace) {
                    // A hyphen after a word is a break point.
                    gapPending = 0;
                    char ch0 = text.charAt(pos - 1);
                    if (ch0 != ' ' && ch0 != '}') {
                        if (x > maxLineWidth) maxLineWidth = x;
                        lastBreakPos = pos;
                    }
                    pos++;
                } else if ((!(c == ((char) 173) || c == ((char) 8203)) || x >= letterSpace)) {
                    if (c == '|') {
                        gapPending = 0;
                        done = true;
                        ++pos;
                    } else {
                        // A character that reaches letterSpace is not consumed: pos stays on it,
                        // and the loop ends because x is no longer below letterSpace.
                        if (x > 0 && x < letterSpace) {
                            ++pos;
                            x -= gapPending;
                            gapPending = otherFfHByB;
                        }
                    }
                } else {
                    // Soft hyphen or zero-width space: a break point that takes no width.
                    gapPending = 0;
                    if (x > maxLineWidth) maxLineWidth = x;
                    lastBreakPos = pos;
                    x -= measureChar(fontIndex, (char) c) + thisCharW;
                    ++pos;
                }
            } else {
                // Space or tab: a break point, except before a number that follows a digit
                // and before ':', '?' or '!'.
                gapPending = 0;
                if (pos < textLen - 1) {
                    char ch2 = text.charAt(pos + 1);
                    // A space between two digits is not a break point, which keeps "1 000"
                    // together.
                    if (ch2 >= '0' && ch2 <= '9') {
                        if (pos > 0) {
                            char ch0 = text.charAt(pos - 1);
                            if (ch0 < '0' || ch0 > '9') {
                                if (x > maxLineWidth) maxLineWidth = x;
                                lastBreakPos = pos;
                            }
                        }
                    } else if (ch2 != ':' && ch2 != '?' && ch2 != '!') {
                        if (x > maxLineWidth) maxLineWidth = x;
                        lastBreakPos = pos;
                    }
                } else {
                    if (x > maxLineWidth) maxLineWidth = x;
                    lastBreakPos = pos;
                }
                pos++;
            }
            prevCharW = thisCharW;
        }

        // Spaces after a full line are counted into it, so the next line does not start with them.
        if (!done && pos < textLen && (text.charAt(pos) == ' ' || text.charAt(pos) == '\t')) {
            // Skip subsequent spaces/tabs.
            while (pos < textLen && (text.charAt(pos) == ' ' || text.charAt(pos) == '\t')) {
                ++pos;
            }
        } else if (!done && pos < textLen && lastBreakPos > -1) {
            // The line ends inside a word: break after the last break point.
            pos = lastBreakPos + 1;
        }
        if (x < letterSpace && x > maxLineWidth) {
            maxLineWidth = x;
        }
        return pos - startPos;  // characters up to the start of the next line
    }

    // Wraps the text into at most 20 lines and stores each line's character count in itemSizes.
    // Returns the total height, or more than letterSpace when 20 lines were reached.
    static final int wrapTextBlock(int fontIndex, int letterSpace, String text, int N_HID, int N_HIH) {
        int textLen = text.length();
        int textIdx = 0;
        int line = 0;
        int total = 0;
        int p = -1;

        int gap;
        while (line < 20 && textIdx < textLen && total < letterSpace) {
            p = findBreak(p, text, textIdx, N_HID, N_HIH);
            gap = getLineStep(p);
            int lineH = gap;
            int w = wrapTextLine(p, fontIndex, text, textIdx);
            itemSizes[line] = (short) w;
            total += lineH;
            // A zero-length line does not advance textIdx, but line still grows, so the loop ends
            // after at most 20 lines.
            textIdx += itemSizes[line];
            ++line;
        }
        // If the 20-line limit was reached, mark as overflow (+1 beyond limit)
        if (line >= 20) {
            // Overflow is reported as letterSpace+1, so callers can test total > letterSpace.
            total = letterSpace + 1;
        } else {
            // Unused entries are set to -1, so itemSizes must hold at least 20.
            while (line < 20) {
                itemSizes[line] = -1;
                ++line;
            }
        }
        return total;
    }

    static final int scrollIndex(int n, int size, boolean to_top) {
        return wrapIndex(n, size, to_top, dirHorizontal(getKeyDirection()));
    }

    // Moves n by dirV within 0..size-1; with to_top set it wraps around at both ends.
    static final int wrapIndex(int n, int size, boolean to_top, int dirV) {
        if (dirV != 0) {
            n += dirV;
            int last = size - 1;
            if (n < 0) {
                if (to_top)
                    n = last;
                else
                    n = 0;
            }
            // The else binds to the inner if, so past the end n wraps to 0 with to_top set and
            // stays at last without it.
            if (n > last) if (to_top) n = 0;
            else n = last;
            // Frame time and the key buffer are reset only when the index moves.
            resetFrameTime();
            clearKeyBuffer();
        }
        return n;
    }


    // Draws text with the font of entry i, by the entry's kind.
    static final int drawEntry(int i, Graphics g, Object data, int offset, int length, int x, int y,
                               int anchor) {
        byte kind = entryBytesB[i][0];
        int ret;
        if (kind == 0) ret = drawDefaultText(i, g, data, offset, length, x, y, anchor);
        else if (kind == 1) ret = drawGlyphText(i, g, data, offset, length, x, y, anchor);
        else ret = 0;
        return ret;
    }

    // Convenience overload: draw the entire string.
    static final int drawEntry(int i, Graphics g, String str, int x, int y, int anchor) {
        return drawEntry(i, g, str, 0, str.length(), x, y, anchor);
    }

    // Measures the whole text, a String or a char array.
    static final int measureEntry(int ck, Object data) {
        if (data instanceof String) {
            return measureCharArray(ck, data, 0, ((String) data).length());
        }
        return measureCharArray(ck, data, 0, ((char[]) data).length);
    }

    // Measures part of the text with the font of entry i; plain fonts skip leading {...} codes
    // and one trailing space.
    static final int measureCharArray(int i, Object data, int offset, int length) {
        byte kind = entryBytesB[i][0];
        int ret;
        if (kind == 0) {
            if (length == 0) ret = 0;
            else {
                final boolean isStr = data instanceof String;
                int pos = offset;
                final int end = offset + length;
                // Leading {...} groups are skipped before measuring, and a trailing space is not
                // counted.
                int tagStart = (isStr ? (((String) data).charAt(pos)) : ((char[]) data)[pos]) == '{' ? 1 : 0;
                while (pos < end && tagStart != 0) {
                    ++pos;
                    tagStart = (isStr ? (((String) data).charAt(pos)) : ((char[]) data)[pos]) != '}' ? 1 : 0;
                    if (tagStart != 0) continue;
                    ++pos;
                    if (pos >= end) continue;
                    tagStart = (isStr ? (((String) data).charAt(pos)) : ((char[]) data)[pos]) == '{' ? 1 : 0;
                }
                length = end - pos;
                if ((isStr ? (((String) data).charAt(pos + length - 1)) : ((char[]) data)[pos + length - 1]) == ' ') --length;
                int w = (isStr ? fontFaces[i].measureRange((String) data, pos, length)
                        : fontFaces[i].measureChars((char[]) data, pos, length));
                // Entry byte 5 is added between characters; for example, 5 characters with spacing
                // 2 add 8.
                w += (length - 1) * entryBytesB[i][5];
                ret = w;
            }
        } else
            ret = kind == 1 ? measureText(i, data, offset, length) : 0;
        return ret;
    }

    // Draws s on the canvas, placed by flags: 8 at the right edge, 1 at the horizontal centre,
    // 32 at the bottom edge, 2 at the vertical centre, 64 at the entry's slot value; else at 0.
    static final int drawText(int i, String s, int flags) {
        if (s == null) return 0;
        // The right edge wins over the centre, and the bottom over the centre over the slot value.
        // The flags are also passed on as the anchor.
        int x = (flags & 8) != 0 ? (screenWidth + 0) : (flags & 1) != 0 ? ((screenWidth >> 1) + 0) : 0;
        int y = (flags & 32) != 0 ? (screenHeight + 0) : (flags & 2) != 0 ? ((screenHeight >> 1) + 0) : (flags & 64) != 0 ? (getSlotValue(i) + 0) : 0;
        return drawTextAt(i, s, x, y, flags);
    }

    static final int drawTextAt(int i, String s, int x, int y, int anchor) {
        return drawEntry(i, canvas, s, x, y, anchor);
    }

    // Advances the animation of index and returns its current byte; each frame lasts
    // initial ticks, and debugFlag is set on the last tick of the period.
    static int nextTimedByte(int index, byte[] data, byte initial, byte period) {
        int clock = (getCurrentState() == 62) ? currentTick : commandCount;
        int ts = animTableEi[index];
        // Frame f shows while r is below (f+1)*initial. For example, initial 3 and period 9 give
        // frames 0, 1 and 2 for r 0-2, 3-5 and 6-8.
        int r = (clock - ts) % period;
        if (r == 0) {
            animFrameTick[index] = 0;
            dugTypeLast[index] = 0;
        }
        dugTypeLast[index]++;
        // The frame moves at most one step per call and restarts only on a call where r is 0, so
        // missed ticks leave it behind. data needs at least period/initial entries.
        if (r >= ((animFrameTick[index] + 1) * initial)) animFrameTick[index]++;
        if (r == period - 1) {
            // debugFlag is true only for the call on the period's last tick.
            debugFlag = true;
        } else {
            debugFlag = false;
        }
        byte canceled = data[animFrameTick[index]];
        return canceled;
    }

    // Like nextTimedByte, with the tick at which each frame ends given in frameEnds.
    static int nextStepByte(int index, byte[] data, byte[] frameEnds, byte period) {
        int clock = (getCurrentState() == 62) ? currentTick : commandCount;
        int ts = animTableEi[index];
        int r = (clock - ts) % period;
        if (r == 0) {
            animFrameTick[index] = 0;
            dugTypeLast[index] = 0;
        }
        dugTypeLast[index]++;
        // frameEnds[f] is the first tick of frame f+1.
        if (r >= frameEnds[animFrameTick[index]]) animFrameTick[index]++;
        if (r == period - 1) {
            debugFlag = true;
        } else {
            debugFlag = false;
        }
        return data[animFrameTick[index]];
    }

    // Reads a table of 64-entry pages for fontIdx from dbData at off, filling the entries
    // a page does not set with initialVal. Returns the offset after the table.
    private static final int readFontPage(int fontIdx, byte[][][] dest, int off, int initialVal) {
        // The table starts with a short page count, then a length byte per page. A nonzero length
        // is followed by a start column and that many bytes.
        int lineCount = readShort(dbData, off);
        off += 2;
        if (lineCount > 0) {
            dest[fontIdx] = new byte[lineCount][];
            for (int e = 0; e < lineCount; e++) {
                int len = dbData[off++] & 255;
                // Pages with length 0 stay null.
                if (len != 0) {
                    int startCell = dbData[off++] & 255;
                    byte[] page = new byte[64];
                    dest[fontIdx][e] = page;
                    // Unset columns get initialVal, and startCell+len must not exceed 64. For
                    // example, len 3 at start 10 fills columns 10..12.
                    for (int k = 0; k < 64; k++) page[k] = (byte) initialVal;
                    System.arraycopy(dbData, off, page, startCell, len);
                    off += len;
                }
            }
        }
        return off;
    }

    static int encodeFlags(long a, long b, boolean c, boolean d, boolean e, boolean f) {
        return encodeFlagsFull(a, b, c, d, e, f, false, 0);
    }

}
