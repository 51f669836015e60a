package com.solsaria.piup;

import app.base.AppBase;
import app.graphics.Graphics;
import app.graphics.Image;
import java.io.DataInputStream;
import app.graphics.TextFont;
import app.graphics.ActivityHandle;
import com.app.render.RendererFactory;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;

/**
 * This is the game's canvas. It keeps all game state in static fields, and its run method is the
 * body of the worker threads.
 */
public class GameCanvas extends AppBase implements Runnable
{
    static final Clock gameClock = new Clock(Clock.now());
    static byte[] flagBytes;
    static int bufferCols;
    static int stageCursor;
    static int streamPos;
    static int dbCount;
    static int dbGameCount;
    static byte[][] dbEntries;
    static byte[][] gameEntries;
    static short[][] shortTables;
    static short[] entrySeeds;
    static byte[] byteBuffer;
    static int viewLeft;
    static int viewTop;
    static int viewWidth;
    static int viewHeight;
    static int viewStep;
    static int[] rowValues;
    static int rowTotal;
    static int menuState;
    static int menuTarget;
    static int menuTimer;
    static int menuPhase;
    static int[][] cellMap;
    static int itemTotal;
    static int itemIndex;
    static int listX;
    static int listY;
    static int listWidth;
    static int listHeight;
    static int listStep;
    static int cursorCol, cursorRow;
    static int charCount;
    static char[] charBuffer;
    static boolean simpleFigure;
    static boolean figureSettled;
    static boolean collisionsOn;
    static byte[] dbLimits;
    static int limbLength;
    static int figureStrength;
    static GameCanvas instance;
    static int selectedRow;
    static int scrollOffset;
    static int visibleRows;
    static boolean selectionChanged;
    private static boolean outfitsPending;
    private static int loadedOutfits;
    private static long heldActions;
    private static long pressedActions;
    private static long releasedKeysMask;
    private static int lastPressTime;
    private static int lastReleaseTime;
    private static boolean redrawRequested;
    private static byte[][] imageRecords;
    private static byte[][] itemData, itemExtras;
    private static Image[] images;
    private static byte[] imageFlags;
    private static int outfitCount;
    private static boolean pendingReset;
    private static boolean pendingImages;
    private static String languageCode;
    static int hintIndex;
    protected static Graphics canvas;
    static int textLeft;
    static int textTop;
    static int textWidth;
    static String checkResult;
    static DataInputStream dataStream;
    static int stringSetIndex;
    static int savedStringSetIndex;
    static int currentIndex;
    public static final Object lock = new Object();
    protected static final Sprite[] soundSlots = new Sprite[19];
    protected static final AnimSlot[] soundPlayers = new AnimSlot[19];
    static final String[] langStrings;
    private static final int[] counts = new int[241];
    protected static final int[] sinTable = new int[513];
    static int[] loadCounts;
    protected static final byte[] resourceBuffer;
    static int areaWidth;
    static int areaHeight;
    private static byte[] heldKeys;
    private static byte[] pressedKeys;
    private static byte[] releasedKeys;
    static int[] pathX;
    static int[] pathY;
    static int pathLength;
    static int[] queue;
    private static final TextPager[] entries;
    static int[] accelX;
    static int[] accelY;
    static int[] baseX;
    static int[] animTable;
    static final int[] bitmasks;
    static int[] baseRadius;
    static int[] bodyX;
    static int[] bodyY;
    static int[] bodyVelocityX;
    static int[] bodyVelocityY;
    static int[] bodyFrames;
    static int[] bodyTimers;
    static int[] bodyStates;
    static boolean[] animEnabled;
    static int[] bodyColors;
    static byte[] cellTypes;
    static byte[] cellStates;
    static int selectedItem;
    static final byte[] animFramesB = {0, 1}, animFramesC = {40, 80}, animFramesA = {0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0};
    static int lastPageId;

    /**
     * Boxes overlap when both axis gaps are within the summed radii. The anchor is then set to
     * ±65536 per axis, away from the other body, and a gap of 0 counts as negative.
     */
    static final void resolveCollision(int idx, int levels) {
        int dx = bodyX[idx] - bodyX[levels];
        int dy = bodyY[idx] - bodyY[levels];
        int dist = baseRadius[idx] + baseRadius[levels];
        if (abs(dx) <= dist && abs(dy) <= dist && collisionsOn) {
            bodyVelocityX[idx] = dx > 0 ? 65536 : -65536;
            bodyVelocityY[idx] = dy > 0 ? 65536 : -65536;
        }
    }

    /**
     * The field is cleared even when close fails, so the next open starts fresh.
     */
    static void closeStream() {
        if (dataStream != null) {
            try {
                dataStream.close();
            } catch (Exception e) {
            }
            dataStream = null;
        }
    }

    static final void handleKeyPress(int keyCode) {
        synchronized (lock) {
            if (keyCode != 0) {
                lastKey = keyCode;
                lastPressTime = getTimerValue();
                // Key bitmap slot: (keyCode & 0x1FF) >> 3 picks the byte and keyCode & 7 picks the
                // bit, so -255..255 map to distinct bits in 64 bytes. For example, -1 lands in
                // byte 63 bit 7 and 1 lands in byte 0 bit 1.
                int byteIndex = (keyCode & 0x1FF) >> 3;
                int bit = keyCode & 7;
                if (keyCode >= -255 && keyCode <= 255) {
                    pressedKeys[byteIndex] |= 1 << bit;
                    heldKeys[byteIndex] |= 1 << bit;
                    releasedKeys[byteIndex] = (byte) (releasedKeys[byteIndex] & (~(1 << bit)));
                }
                if (isStateReady() && keyToAction(keyCode) == 8) {
                    refreshView();
                    instance.flushCommands();
                    return;
                }
                // The raw key bitmaps are updated before this check, so they record the key even
                // when the instance consumes it.
                if (instance.isKeyAccepted(keyCode))
                    return;
                int action = keyToAction(keyCode);
                if (action != 0) {
                    pressedActions |= 1L << action;
                    heldActions |= 1L << action;
                    // The ^ applies after the <<, so this clears the action's bit, and a fresh
                    // press cancels a release still pending.
                    releasedKeysMask &= (1L << action ^ 0xFFFFFFFFFFFFFFFFL);
                }
                handleKeyInput(keyCode);

                // With nothing pending, adjustSelection gets the key first, then the soft-key
                // action. processKey(55) runs only if neither handled it.
                if (!isPendingActive() && (
                    !adjustSelection(keyCode) && (
                        action == 0 || !runActionCommand(action))
                    )) {
                    postEvent(55);
                }

            }
        }
    }

    static final void applyDirectionalSpeed(int idx, int dir) {
        int scale = 1000;
        if (dirX(dir) != 0 && dirY(dir) != 0)
            scale = 707;
        // Diagonals use 707 per axis, about 1000/√2, so unit components give roughly the straight
        // length. The squared accel over 70000 is subtracted toward accel's sign: accelX 5000 with
        // component 1 gives 1000 - 357 = 643. accel * accel overflows int above 46340.
        baseX[idx] = dirX(dir) * scale +
                (accelX[idx] > 0 ? -1 : 1) * accelX[idx] * accelX[idx] / 70000;
        animTable[idx] = dirY(dir) * scale +
                (accelY[idx] > 0 ? -1 : 1) * accelY[idx] * accelY[idx] / 70000;
    }

    static final void handleKeyRelease(int keyCode) {
        synchronized (lock) {
            if (keyCode != 0) {
                lastReleaseTime = getTimerValue();
                int byteIndex = (keyCode & 0x1FF) >> 3;
                int bit = keyCode & 7;
                if (keyCode >= -255 && keyCode <= 255)
                    if ((pressedKeys[byteIndex] & 1 << bit) != 0) {
                        releasedKeys[byteIndex] = (byte) (releasedKeys[byteIndex] | 1 << bit);
                    } else {
                        heldKeys[byteIndex] &= (byte) ((1 << bit) ^ 0xFFFFFFFF);
                    }
                int action = keyToAction(keyCode);
                if (action != 0) {
                    // The same deferral applies per action. A release after a recorded press goes
                    // to releasedKeysMask; otherwise the bit in heldActions is cleared
                    // directly.
                    if ((pressedActions & 1L << action) != 0L) {
                        releasedKeysMask |= 1L << action;
                    } else {
                        heldActions &= 1L << action ^ 0xFFFFFFFFFFFFFFFFL;
                    }
                }
            }
        }
    }

    static final void setTargetSpeed(int idx, int dir) {
        accelX[idx] = dirX(dir) * 5000;
        accelY[idx] = dirY(dir) * 5000;
    }

    static final int keyToAction(int keyCode) {
        return keyCode == 0 ? 8 : keyCode == 0 ? 0 : keyCode == 0 ? 0 : keyCode == 4 ? 13 : 0;
    }

    static final void setCursor(int col, int row) {
        cursorCol = col;
        cursorRow = row;
    }

    static final int getEntrySeed(int index) {
        // Reads the short as unsigned, so -1 returns 65535.
        return entrySeeds[index] & 0xffff;
    }

    static final void loadStringIndex() {
        try (DataInputStream dataInputStream = new DataInputStream(
                    instance.getClass().getResourceAsStream("piup" + instance.getResourceSuffix()))) {
            dataInputStream.readUnsignedByte();
            dataInputStream.readUnsignedByte();
            dataInputStream.readUnsignedByte();
            // The layout is three header bytes and a 2-byte count, then for each entry a 2-byte
            // id, a 2-byte length and the payload.
            int i2 = dataInputStream.readUnsignedShort();
            int offset = 5;
            for (int n = 0; n < i2; n++) {
                int id = dataInputStream.readUnsignedShort();
                // counts[id] holds the offset of the entry's length field, not of the id. The
                // first entry gives 7, and a 10-byte payload puts the next length field at 21.
                // Zero therefore means absent, and an id of 241 or more ends the scan through the
                // caught exception.
                counts[id] = offset += 2;
                int length = dataInputStream.readUnsignedShort();
                dataInputStream.skipBytes(length);
                offset += length + 2;
            }
        } catch (Exception exception) {
        }
    }

    static boolean isWithinLimit(int index, int value) {
        return value <= dbLimits[index];
    }

    /**
     * Strings in slots whose flag is off are dropped. The count covers flagged slots still empty
     * that have an index offset.
     */
    static final int countUnloadedEntries() {
        int c = 0;
        for (int i = 0; i < 241; i++) {
            if (inContentSet(readTable(5, i, 0))) {
                if (langStrings[i] == null &&
                        counts[i] != 0)
                    c++;
            } else {
                langStrings[i] = null;
            }
        }
        return c;
    }

    static final void collectDbEntries(int type) {
        int count = type == 0 ? dbCount : dbGameCount;
        int start;
        if (type == 0) {
            start = 0;
        } else {
            start = dbCount;
        }
        String path = type == 0 ? "/db" : "/dbgame";
        int pos = 4;
        boolean isFirst = true;

        for (int m = 0; m < count; m++) {
            // byteBuffer is indexed from 0 for both types, while type-1 dbEntries start after the
            // dbCount type-0 slots. A zero flag keeps the entry for either type.
            boolean keep = byteBuffer[m] == 0 || hasFlag(byteBuffer[m], type);

            if (dbEntries[start + m] == null && keep) {
                if (isFirst) {
                    // The resource is touched only at the first entry that needs loading. pos is
                    // then walked past the m earlier entries: sizes 3 and 5 before m = 2 give pos
                    // = 4 + 5 + 7 = 16.
                    loadResource(stripLeadingSlash(path));
                    for (int i = 0; i < m; i++)
                        pos += readUnsignedShort(resourceBuffer, pos) + 2;
                    isFirst = false;
                }
                int entrySize = readUnsignedShort(resourceBuffer, pos);
                byte[] entry = new byte[entrySize];
                System.arraycopy(resourceBuffer, pos + 2, entry, 0, entrySize);
                dbEntries[start + m] = entry;
            } else if (!keep) {
                // Entries that no longer pass the filter are freed. Kept entries that are already
                // loaded stay as they are.
                dbEntries[start + m] = null;
            }
            // pos advances only once the data is loaded; before that, the catch-up loop does it.
            if (!isFirst) {
                pos += readUnsignedShort(resourceBuffer, pos) + 2;
            }
        }
    }

    static void setDbLimit(int index, int value) {
        // Index 1 only ever rises. The cast to byte makes values above 127 wrap negative.
        if (index != 1 || value > dbLimits[index]) {
            dbLimits[index] = (byte) value;
        }
    }

    // Integer square root of a 12-bit fixed-point value.
    static final int fixedSqrt(int value) {
        // The shift by 12 keeps the result in the same 12-bit scale, so 16384 gives 8192 and 4096
        // gives 4096. The first bit, 2^42, covers any int shifted by 12, and negative input
        // returns 0.
        long remainder = (long) value << 12;
        long root = 0L;
        for (long bit = 4398046511104L; bit != 0L; bit >>= 2) {
            long trial = root + bit;
            root >>= 1;
            if (trial <= remainder) {
                remainder -= trial;
                root += bit;
            }
        }
        return (int) root;
    }

    static final void openDataFile() {
        if (dataStream == null) {
            dataStream = new DataInputStream(instance.getClass().getResourceAsStream("piup" + instance.getResourceSuffix()));
            streamPos = 0;
            loadIndex = -1;
            advanceStringIndex();
        }
    }

    static void clampDbLimit(int index, int limit) {
        int i = dbLimits[index];
        // A limit of 0 stores -1.
        if (i >= limit)
            i = limit - 1;
        dbLimits[index] = (byte) i;
    }

    // Cubic easing curve in 12-bit fixed point.
    static final int easeCurve(int value) {
        // The output is a plain integer, 80t - 16t³ for t = value/4096: 4096 gives 64, and 2048
        // gives 37 after truncation. 327664 * value overflows int above 6553, so keep |value|
        // within that.
        return -((65519 * ((value * value >> 12) * value >> 12) >> 12) - (327664 * value >> 12)) >> 12;
    }

    static final void setupFigure(int col, int row) {
        // Cells are 49152 wide. x is the cell center (col 2 gives 122880), and y starts four
        // cells, 196608, above the row.
        int x = col * 49152 + 24576;
        int y = 49152 * row - 196608;
        figureStrength = 1000;
        figureSettled = false;
        if (!simpleFigure) {
            limbLength = 122880;
            initBody(0, 2375680, 24576, x, y + 49152, 49152);
            initBody(1, 491520, 28672, x, y, -634880);
            initBody(2, 2457600, 16384, x, y + 98304, 57344);
            initBody(3, 2457600, 16384, x + 24576, y + 98304, 57344);
            initBody(4, 163840, 8192, x, y + 81920, 49152);
            initBody(5, 163840, 8192, x, y + 81920, 49152);
            initBody(6, 163840, 8192, x, y + 81920, 49152);
            initBody(7, 163840, 8192, x, y + 98304, 49152);
            initBody(8, 163840, 8192, x, y + 98304, 49152);
            initBody(9, 163840, 8192, x, y + 49152, 49152);
            initJoint(0, 24576, 12288, 0, 9, 2048, -8192, 0, 0);
            initJoint(1, 73728, 12288, 9, 1, 0, 0, 0, -12288);
            // segment is 122880 / 6 = 20480; joints 2 to 5 use 22528. Joints 6, 7 and 8 chain
            // bodies 4, 5 and 6 into body 0.
            int segment = limbLength / 6;
            initJoint(6, segment, 8192, 4, 5, 0, 0, 0, 0);
            initJoint(7, segment, 8192, 5, 6, 0, 0, 0, 0);
            initJoint(8, segment, 8192, 6, 0, 0, 0, -2048, 16384);
            initJoint(2, segment + 2048, 8192, 2, 7, 0, 0, 0, 0);
            initJoint(4, segment + 2048, 8192, 3, 8, 0, 0, 0, 0);
            initJoint(3, segment + 2048, 8192, 7, 4, 0, 0, 0, 0);
            initJoint(5, segment + 2048, 8192, 8, 4, 0, 0, 0, 0);
        } else {
            // Only bodies 0, 1 and 4 and joints 0 and 1 are set; body 4 takes body 9's place in
            // the chain.
            limbLength = 122880;
            initBody(0, 12288000, 32768, x, y + 262144, 49152);
            initBody(1, 389120, 28672, x, y, -819200);
            initBody(4, 163840, 8192, x, y + 196608, 49152);
            initJoint(0, 24576, 12288, 0, 4, 2048, -8192, 0, 0);
            initJoint(1, 73728, 12288, 4, 1, 0, 0, 0, -12288);
        }
    }

    // Reads the next missing string from the open data file; returns true once all have been read.
    static final boolean loadNextString() {
        boolean loaded = false;
        while (loadIndex < 241 && !loaded) {
            try {
                // The stream only moves forward and streamPos is the byte position already consumed,
                // so entries must be reached in ascending offset order. A negative skip moves
                // nothing.
                dataStream.skipBytes(counts[loadIndex] - streamPos);
                int length = dataStream.readUnsignedShort();
                if (langStrings[loadIndex] == null) {
                    langStrings[loadIndex] = dataStream.readUTF();
                    loadCounts[1]++;
                    loaded = true;
                } else {
                    dataStream.skipBytes(length);
                }
                // The stored length must cover the whole readUTF record, including its own 2-byte
                // prefix, or streamPos drifts from the real stream position.
                streamPos = length + (counts[loadIndex] + 2);
                advanceStringIndex();
            } catch (Exception e) {
                // A missing or broken file ends the pass.
                loadIndex = 241;
            }
        }
        boolean done;
        // Closing and nulling the stream at the end lets the next openDataFile start a new pass
        // from offset 0.
        if (loadIndex == 241) {
            try {
                dataStream.close();
            } catch (Exception e) {
            }
            dataStream = null;
            done = true;
        } else {
            done = false;
        }
        return done;
    }

    static final void toggleCheck() {
        // A second call only clears the report and redraws.
        if (checkResult != null) {
            checkResult = null;
            markDirty(true);
        } else {
            // The checks run against string set -1. Every string is reloaded for it, then the
            // saved set is restored and reloaded, and both loops block until all 241 slots are
            // read.
            savedStringSetIndex = stringSetIndex;
            stringSetIndex = -1;
            countUnloadedEntries();
            openDataFile();
            while (!loadNextString()) {
            }
            StringBuffer buffer = new StringBuffer();
            StringBuffer entryBuffer = new StringBuffer();
            try {
                DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream(stripLeadingSlash("/$check")));
                // Ids run until -1. Each id has a count byte, then per check a mode, a limit,
                // first, and second only when mode is nonzero; otherwise second equals first.
                for (short stringId = stream.readShort(); stringId != -1; stringId = stream.readShort()) {
                    byte checkCount = stream.readByte();
                    entryBuffer.setLength(0);
                    for (int i = 0; i < checkCount; i++) {
                        byte mode = stream.readByte();
                        int limit = stream.readUnsignedByte();
                        byte first = stream.readByte();
                        byte second = mode != 0 ? stream.readByte() : first;
                        String text = text(stringId);
                        if (text != null) {
                            int error = checkString(text, second, first, limit, mode != 0, mode == 2);
                            if (error != 0) {
                                if (entryBuffer.length() != 0) {
                                    entryBuffer.append(",");
                                }
                                entryBuffer.append(i);
                                entryBuffer.append(":");
                                entryBuffer.append(error);
                            }
                        }
                    }
                    if (entryBuffer.length() != 0) {
                        if (buffer.length() != 0) {
                            buffer.append("; ");
                        }
                        buffer.append(stringId);
                        buffer.append("=");
                        buffer.append(entryBuffer);
                    }
                }
                stream.close();
                System.gc();
                Thread.sleep(50L);
            } catch (Exception e) {
            }
            stringSetIndex = savedStringSetIndex;
            countUnloadedEntries();
            openDataFile();
            while (!loadNextString()) {
            }
            // The report reads like "12=0:3,2:1; 40=1:2". If reading fails partway, whatever was
            // collected is still reported and the strings are restored.
            checkResult = buffer.toString();
        }
    }

    static final void drawFirstAnimation(int x, int y) {
        int frame = nextTimedByte(0, animFramesA, (byte) 3, (byte) 39);
        drawTile(canvas, 44, x, y, frame);
    }

    static final int getCurrentIndex() {
        return stringSetIndex;
    }

    static final void drawSecondAnimation(int x, int y) {
        int frame = nextStepByte(1, animFramesB, animFramesC, (byte) 80);
        drawTile(canvas, 45, x, y, frame);
    }

    static String getLocalizedWord(int index) {
        // Fields in each labels entry follow the order en, de, es, fr, it. With no language code,
        // the first field is used.
        int i2 = languageCode == null ? 0 : indexOfWord("en,de,es,fr,it", languageCode);
        return extractField(labels[index], i2, ',');
    }

    static final void markDirty() {
        redrawRequested = true;
    }

    static final void drawStatusIcon(int x, int y) {
        int frame = selectDugFrame(-1);
        drawTile(canvas, 29, x, y, frame);
    }

    static final void drawBlinkIcon(int x, int y) {
        int frame = pickAnimation();
        drawTile(canvas, 30, x, y, frame);
    }

    /**
     * For 0x336699: red 0x33, green 0x66, blue 0x99. Any alpha byte is masked off.
     */
    static final int getRed(int color) {
        return color >> 16 & 0xff;
    }

    static final void loadOutfits() {
        // There is room for 83 shapes; more ends loading through the caught exception, keeping
        // what was read.
        spriteData = new short[83][];
        try (DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream(stripLeadingSlash("/outfits")))) {
            stream.skipBytes(3);
            outfitCount = stream.readUnsignedShort();
            imageRecords = new byte[outfitCount][];
            imageFlags = new byte[outfitCount];
            images = new Image[outfitCount];
            for (int i = 0; i < outfitCount; i++) {
                // The 3 file bytes go at offset 2. Bytes 0 and 1 come from the headers of shapes
                // using this part, and the last such shape wins.
                byte[] record = new byte[5];
                stream.readFully(record, 2, 3);
                imageRecords[i] = record;
            }
            int shapeCount = stream.readUnsignedShort();
            stream.readByte();
            for (int i = 0; i < shapeCount; i++) {
                byte[] header = new byte[14];
                stream.readFully(header, 0, 14);
                int pointCount = stream.readUnsignedShort();
                byte[] points = new byte[pointCount * 4 << 1];
                stream.readFully(points, 0, pointCount * 4 << 1);
                int partCount = stream.readUnsignedShort();
                byte[] parts = new byte[partCount << 1];
                stream.readFully(parts, 0, partCount << 1);
                // Shape layout: shorts 0 to 6 from the header, [7] the point count, 4 shorts per
                // point, then the part count and indices. 2 points and 3 parts give 20 shorts,
                // with the part count at 16.
                short[] shape = new short[pointCount * 4 + 8 + 1 + partCount];
                spriteData[i] = shape;
                for (int j = 0; j < 7; j++) {
                    shape[j] = readShort(header, j << 1);
                }
                shape[7] = (short) pointCount;
                for (int j = 0; j < pointCount * 4; j++) {
                    shape[j + 8] = readShort(points, j << 1);
                }
                shape[pointCount * 4 + 8] = (short) partCount;
                for (int j = 0; j < partCount; j++) {
                    shape[pointCount * 4 + 8 + 1 + j] = readShort(parts, j << 1);
                }
                int usedParts = readPartCount(i);
                for (int j = 0; j < usedParts; j++) {
                    int part = getPartIndex(shape, j);
                    imageRecords[part][0] = header[0];
                    imageRecords[part][1] = header[1];
                }
            }
            int itemCount = stream.readUnsignedShort();
            itemData = new byte[itemCount][];
            itemExtras = new byte[itemCount][];
            for (int i = 0; i < itemCount; i++) {
                // Sizes count 3-byte records. Items with no extra bytes keep a null extras entry.
                int size = stream.readUnsignedShort() * 3;
                byte[] data = new byte[size];
                stream.readFully(data, 0, size);
                itemData[i] = data;
                int extraSize = stream.readUnsignedShort();
                if (extraSize > 0) {
                    byte[] extra = new byte[extraSize];
                    stream.readFully(extra, 0, extraSize);
                    itemExtras[i] = extra;
                }
            }
        } catch (Exception e) {
        }
    }

    static final void drawList(int listType, int y) {
        if (lastPageId != getCurrentState()) {
            scrollOffset = 0;
            lastPageId = getCurrentState();
        }
        int selection = getCursorPos();
        if (selection != selectedRow) {
            selectionChanged = true;
        }
        selectedRow = selection;
        int span = getRowHeight(listType);
        int x;
        if (listType <= 1) {
            y += span / 2;
            x = ScreenLayout.hasMargin ? -ScreenLayout.margin : 0;
        } else {
            // The low 16 bits of the list rect modulo the column width are left over, and half of
            // that becomes the start offset: 250 and 80 give x = 5.
            span = ((int) getListRect(listType) & 0xffff) % ScreenLayout.layout46C;
            x = span / 2;
        }
        pushState(getListAreaRect(listType), 0, y);
        if (listType > 1) {
            drawHeader(layoutVisibleItems(listType));
        }
        if (scrollOffset > 0) {
            long upRect = getUpArrowRect(listType);
            pushState(upRect, 0, 0);
            // Touch bit 0 drives the pressed look and bit 1 the action.
            int touch = checkTouch(upRect, upRect, false, false, true, true);
            boolean pressed = (touch & 1) != 0;
            if ((touch & 2) != 0) {
                scrollOffset--;
                if (scrollOffset < 0) {
                    scrollOffset = 0;
                }
                selectionChanged = false;
                span = getRowHeight(listType);
            }
            drawArrow(pressed, 1);
            popState();
        }
        if (scrollOffset + instance.visibleRows() < getCursorLimit()) {
            long downRect = getDownArrowRect(listType);
            if (listType <= 1) {
                downRect = offsetRect(downRect, 0, -span);
            }
            pushState(downRect, 0, 0);
            int touch = checkTouch(downRect, downRect, false, false, true, true);
            boolean pressed = (touch & 1) != 0;
            if ((touch & 2) != 0) {
                scrollOffset++;
                int rowCount = getCursorLimit();
                if (scrollOffset >= rowCount) {
                    scrollOffset = rowCount - 1;
                }
                selectionChanged = false;
                getRowHeight(listType);
            }
            drawArrow(pressed, 4);
            popState();
        }
        int lastRow = min(scrollOffset + instance.visibleRows(), getCursorLimit()) - 1;
        long listRect = getListRect(listType);
        int rowX = x;
        // This pass only hit-tests rows; the next pass draws them.
        for (int row = scrollOffset; row <= lastRow; row++) {
            boolean selectable = checkValue(listType, getLabel(row));
            long rowRect = getRowRect(listType, selectable);
            pushState(rowRect, 0, rowX);
            // The pointer is in canvas coordinates: the row's box as pushState placed it.
            listRect = activeBox();
            rowRect = offsetRect(listRect, 0, -rowX);
            int touch = checkTouch(listRect, offsetRect(rowRect, 0, rowX), true, false, false, true);
            // Type-3 lists, and rows whose top nibble is 2, give no feedback.
            if (listType != 3 && (getMeasure(row) & 0xf0000000) != 536870912 && (touch & 2) != 0) {
                postEvent(getPrimaryId());
            }
            if ((touch & 1) != 0) {
                setCursorPos(row);
                selection = row;
            }
            popState();
            rowX = getRowSpacing(listType, selectable) + rowX;
        }
        for (int row = scrollOffset; row <= lastRow; row++) {
            drawListRow(listType, row, x);
            if (row == selectedRow) {
                if (hasPrevValue()) {
                    long leftRect = getLeftArrowRect(listType);
                    pushState(leftRect, 0, x);
                    leftRect = activeBox();
                    if ((checkTouch(leftRect, leftRect, false, true, true, false) & 2) != 0) {
                        handleMenuKey(-1);
                    }
                    drawArrow(false, 8);
                    popState();
                }
                if (hasNextValue()) {
                    long rightRect = getRightArrowRect(listType);
                    pushState(rightRect, 0, x);
                    rightRect = activeBox();
                    if ((checkTouch(rightRect, rightRect, false, true, true, false) & 2) != 0) {
                        handleMenuKey(1);
                    }
                    drawArrow(false, 2);
                    popState();
                }
            }
            x = getRowSpacing(listType, checkValue(listType, getLabel(row))) + x;
        }
        popState();
    }

    static final int countMissingImages() {
        // Marks images needed by any used outfit, frees the rest, and counts the needed ones not
        // yet loaded.
        for (int i = 0; i < outfitCount; i++) {
            imageFlags[i] = 0;
        }
        for (int i = 0; i < 83; i++) {
            if (isSpriteNeeded(i)) {
                int parts = readPartCount(i);
                short[] shape = spriteData[i];
                for (int j = 0; j < parts; j++) {
                    int part = getPartIndex(shape, j);
                    imageFlags[part] = 1;
                }
            }
        }
        loadedOutfits = 0;
        int missing = 0;
        for (int i = 0; i < outfitCount; i++) {
            if (imageFlags[i] == 0) {
                images[i] = null;
            } else if (images[i] == null) {
                missing++;
            }
        }
        // loadIndex and dataStream are shared with string loading, so an image pass and a
        // string pass must not run at the same time.
        loadIndex = 0;
        outfitsPending = true;
        return missing;
    }

    static final int getGreen(int color) {
        return color >> 8 & 0xff;
    }

    static boolean checkEntry(int type, int value) {
        return findEntry(type, value, null);
    }

    static final int getBlue(int color) {
        return color & 0xff;
    }

    static final boolean loadImageStep() {
        for (boolean cond = false; loadIndex < outfitCount && !cond; cond = loadNextImage()) {
        }
        boolean done;
        if (loadIndex == outfitCount) {
            try {
                dataStream.close();
            } catch (Exception e) {
            }
            dataStream = null;
            done = true;
        } else {
            done = false;
        }
        return done;
    }

    private static boolean checkTypeFlag(int j, int sprite) {
        return (soundSlots[sprite] == null) ? false :
                (j == 1 && isSlotReady(sprite)) ||
                        (j == 2 && isSlotFailed(sprite)) ||
                            (j == 0 && isSlotIdle(sprite));
    }

    static final TextPager getPager(int index) {
        return entries[index];
    }
    // Whether bit of the content-set mask is set.
    static final boolean hasFlag(int mask, int bit) {
        return (mask & 1 << bit) != 0;
    }

    // The selected row's value has left/right arrows when its measure's top nibble is 2.
    static final boolean hasPrevValue() {
        return (getMeasure(selectedRow) & 0xf0000000) == 536870912;
    }

    static final boolean hasNextValue() {
        return hasPrevValue();
    }

    // Like checkEntry(int, byte[]): no entry is found.
    static final boolean findEntry(int type, int value, byte[] data) {
        return false;
    }

    // Empty hooks.
    static final void queueAction5() {
    }

    static final void saveRecord(int record) {
    }

    static final int readValue(int id, boolean flag) {
        return 0;
    }

    // Bit index of cell (col, row) in bitmasks.
    static final int toCellIndex(int col, int row) {
        return mapWidth * row + col;
    }

    // Empty hooks, like onStart/onStop/onInit: nothing reads a message position.
    static final void setMessagePosition(int anchor, int offsetY) {
    }

    static final void resetMessagePosition() {
    }

    // The text pager's clock.
    static final int now() {
        return getTimerValue();
    }

    // The timer value once delay has passed since lastTick, else -1.
    static final int tickAfter(int lastTick, int delay) {
        int now = getTimerValue();
        return now - lastTick >= delay ? now : -1;
    }
    static int scrollDelay = 20;

    // Puts s into textBuffer, the buffer the text templates are filled in.
    static final void showText(String s) {
        textBuffer.setLength(0);
        textBuffer.append(s);
    }

    // Text id with its number placeholder {0} filled in.
    static final String formatText(int id, int value) {
        showMessage(id);
        replaceArg(textBuffer, 0, "" + value);
        return textBuffer.toString();
    }

    // Writes value into the last of the 8 glyphs that fillChars padded with digitChars[0].
    static final void formatNumber(int value, char[] chars) {
        for (int i = 7; i >= 0 && value > 0; i--, value /= 10) {
            chars[i] = digitChars[value % 10];
        }
    }

    // Each prefix and the four hex digits after it become that character.
    static final String replaceEscapes(String s, String prefix) {
        for (int i = s.indexOf(prefix); i >= 0; i = s.indexOf(prefix, i + 1)) {
            s = s.substring(0, i) + (char) Integer.parseInt(s.substring(i + prefix.length(), i + prefix.length() + 4), 16) + s.substring(i + prefix.length() + 4);
        }
        return s;
    }

    // The string file of the chosen language: "piup_en" for English.
    String getResourceSuffix() {
        return "_" + languageCode;
    }

    // Pages are the languages of languageList; choosing one sets languageCode and indexes its string file.
    void setPage(int page) {
        pageIndex = page;
        languageCode = extractField(languageList, page, ',');
        loadStringIndex();
    }

    int getPageCount() {
        return langTotal;
    }

    int getPageIndex() {
        return pageIndex;
    }

    // Field i of a list separated by sep, or "" past its end.
    static final String extractField(String s, int i, char sep) {
        int start = 0;
        for (; i > 0 && start >= 0; i--) {
            start = s.indexOf(sep, start);
            if (start >= 0) start++;
        }
        if (start < 0) return "";
        int end = s.indexOf(sep, start);
        return end < 0 ? s.substring(start) : s.substring(start, end);
    }

    // Position of word in a comma list, or -1.
    static final int indexOfWord(String list, String word) {
        for (int i = 0, n = countCommas(list); i < n; i++) {
            if (extractField(list, i, ',').equals(word)) return i;
        }
        return -1;
    }

    // Cell c&63 of page c>>6, or fill where the table or that page is absent.
    static final int glyphIndex(byte[][] pages, char c, int fill) {
        int p = c >> 6;
        return pages == null || p >= pages.length || pages[p] == null ? fill : pages[p][c & 63];
    }

    // Sets cell ch of a glyph table; a missing page is made and filled with fill, as readFontPage does.
    static final void setGlyphValue(char ch, byte[][] pages, byte v, int fill) {
        int p = ch >> 6;
        if (pages[p] == null) {
            pages[p] = new byte[64];
            java.util.Arrays.fill(pages[p], (byte) fill);
        }
        pages[p][ch & 63] = v;
    }

    // Advance of ch in a bitmap font: from the per-char table when kerned, else entry byte 1 for all.
    static final int measureGlyph(byte[] entry, byte[][] advances, char ch, boolean kerned) {
        return kerned ? glyphIndex(advances, ch, entry[1]) : entry[1];
    }

    // Gap added after a char: entry byte 5 for a system font; bitmap fonts space through their advances.
    static final int charSpacing(int i, char c) {
        return fontEntries[i][0] == 0 ? fontEntries[i][5] : 0;
    }

    // Width of a bitmap-font run, stepped as drawText moves its pen.
    static final int measureText(int font, Object text, int start, int length) {
        byte[] entry = fontEntries[font];
        byte[][] frames = glyphFrames[entry[13]];
        int w = 0, previousFrame = -1;
        for (int i = start; i < start + length; i++) {
            char ch = text instanceof String ? ((String) text).charAt(i) : ((char[]) text)[i];
            if (ch == '\u00ad') continue;
            int frame = glyphIndex(frames, ch, -2);
            if (frame == -1) {
                if (previousFrame != -1) w += entry[14];
            } else if (frame != -2 && i != start + length - 1) {
                w -= entry[14];
            }
            w += measureGlyph(entry, glyphAdvances[font], ch, entry[12] != 0) + charSpacing(font, ch);
            previousFrame = frame;
        }
        return w;
    }

    // Draws a run in system font i, placed by anchor, and returns its width.
    static final int drawDefaultText(int i, Graphics g, Object data, int offset, int length, int x, int y, int anchor) {
        g.setFont(fontFaces[i]);
        // Graphics places text by its top, bottom or baseline, so a vertical centre is done here.
        if ((anchor & 2) != 0) y -= fontFaces[i].getLineHeight() >> 1;
        // The face draws in its own colour, entry bytes 15-17 (RGB), as a bitmap face draws in its glyphs' own.
        int color = g.getColor();
        g.setRgb((fontEntries[i][15] & 0xff) << 16 | (fontEntries[i][16] & 0xff) << 8 | fontEntries[i][17] & 0xff);
        if (data instanceof String) g.drawSubstring((String) data, offset, length, x, y, anchor & ~2);
        else g.drawChars((char[]) data, offset, length, x, y, anchor & ~2);
        g.setRgb(color);
        return measureCharArray(i, data, offset, length);
    }

    // Line step of font f: the system face's spacing, or the bitmap font's height.
    static final int lineHeight(int f) {
        return fontEntries[f][0] == 0 ? fontFaces[f].getLineHeight() : bitmapLineHeight(f);
    }

    // Baseline of font f below the top of its line.
    static final int getBaseline(int f) {
        return fontEntries[f][0] == 0 ? fontFaces[f].getAscent() : bitmapLineHeight(f) - fontEntries[f][4];
    }

    // Font of the line at offset: a paragraph opening with "{b}" is set in fontB, its wrapped lines
    // carry the previous line's font, and a paragraph after '|' starts in fontA again.
    static final int lineStyleAt(int prevFont, String text, int offset, int fontA, int fontB) {
        if (text.startsWith("{b}", offset)) return fontB;
        return prevFont < 0 || offset == 0 || text.charAt(offset - 1) == '|' ? fontA : prevFont;
    }

    // Position of the tag "{c}" in text from from to before to, or -1.
    static final int indexOf(String text, char c, int from, int to) {
        int i = text.indexOf("{" + c + "}", from);
        return i < to ? i : -1;
    }

    // Soft hyphens and zero-width spaces show only at a line end, so such text is drawn char by char.
    static final boolean hasSoftBreaks(String text) {
        return text.indexOf('\u00ad') >= 0 || text.indexOf('\u200b') >= 0;
    }

    // Earlier lines stay on screen while a text is revealed line by line.
    static final boolean showsHistory() {
        return true;
    }

    // Font index: 1 plain, 0 the small plain one, 2 highlighted.
    static final int getFont(boolean plain, boolean small) {
        return plain ? small ? 0 : 1 : 2;
    }

    // Overlay sprite id of a bitmap font entry, little-endian after its flag byte 9.
    static final int readOverlaySprite(byte[] entry) {
        return (entry[10] & 0xff) | (entry[11] & 0xff) << 8;
    }

    // Frame height of sprite set s, the base of a bitmap font's line.
    static final int frameHeightOf(int s) {
        return spriteData[s][6];
    }

    // Nonzero when text does not fit its limit: 1 wider than limit on one line, 2 taller than
    // limit when wrapped to the screen width.
    static final int checkString(String text, byte fontB, byte fontA, int limit, boolean wrapped, boolean paged) {
        if (!wrapped) return measureEntry(fontA, text) > limit ? 1 : 0;
        return wrapTextBlock(ScreenSize.width, limit, text, fontA, fontB) > limit ? 2 : 0;
    }

    protected static final Object[] cachedFonts = new Object[19];
    static int[] channelVolume = {3, 3, 3};
    private static boolean[] channelPending = new boolean[3];
    private static final int NFACES = 8;                          // font faces 0..7

    // Font face state
    static byte[][] fontEntries = new byte[NFACES][];              // raw font entries [entry][bytes]
    static TextFont[] fontFaces = new TextFont[NFACES];
    private static byte[][][] glyphAdvances;           // glyph pages of bitmap entries [entry][page][char%64]
    static byte[][][] glyphFrames;           // glyph pages [slot][page][char%64], -2 where unset
    private static byte[][][] glyphOverlays;           // glyph pages [slot][page][char%64], -1 where unset
    private static boolean decodeReady;

    // Character count of each wrapped line, -1 after the last one.
    private static short[] lineLengths;
    private static Thread[] threads;
    private static char markerChar;                          // current special character
    private static int maxLineWidth;
    static int frameCount;
    static int accumX[];
    static int accumY[];
    static int firstFreeSlot, activeCount2;
    static int counter;
    static int scrollPos;
    static boolean soundOn, soundOn2;
    // Entity type per slot, -1 when the slot is free.
    static byte[] slotTypes;
    static int entityStartTime[];
    static int yPositions[];

    static int[] entityState;
    static int[] entityFrame;
    static int[] entityAnim;
    static int layoutStartX;
    static int layoutStartY;

    // Minimum time between two key events, by key code.
    static final int[] keyDelays;

    static Image canvasBuffer;

    protected static int screenWidth;
    protected static int screenHeight;
    static String language;
    static int glyphFontIndex;
    static int messageOffset;
    static int menuSelection;
    static int mode;
    static int currentTick;
    static int commandCount;
    static int cameraX;
    static int cameraOffsetY;
    static int playWidth;
    static int playHeight;
    static int mapWidth;
    static int lastTimedKeyTime;
    static boolean animCycleDone;
    static final int[] animStart;
    static final int[] animFrameIndex;
    static final byte[] animCycleTicks;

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
    static boolean altMode;
    static int[] entityValues;

    protected static final void loadFonts() {
        loadResource(stripLeadingSlash("/fnt"));
        // Reading starts at offset 3, with the slot count byte.
        int pos = 3;
        byte slotCount = resourceBuffer[pos++];
        glyphFrames  = new byte[slotCount][][];
        glyphOverlays  = new byte[slotCount][][];
        for (int slot = 0; slot < slotCount; slot++) {
            pos++;
            pos++;               // skip two bytes
            pos = readFontPage(slot, glyphFrames, pos, -2);
            pos = readFontPage(slot, glyphOverlays, pos, -1);
            for (int page = 0, languageCount = instance.getPageCount(); page < languageCount; page++) {
                // Each page holds a count byte and records of a 2-byte char and two width bytes.
                // Only the page matching getPageIndex is applied.
                int n = resourceBuffer[pos++];
                for (int i = 0; i < n; i++) {
                    if (page == instance.getPageIndex()) {
                        char ch = readChar(resourceBuffer, pos);
                        pos += 2;
                        byte frame = resourceBuffer[pos++];
                        byte overlay = resourceBuffer[pos++];
                        setGlyphValue(ch, glyphFrames[slot], frame, -2);
                        setGlyphValue(ch, glyphOverlays[slot], overlay, -1);
                    } else {
                        pos += 4;
                    }
                }
            }
        }
        byte faceCount = resourceBuffer[pos++];
        glyphAdvances = new byte[faceCount][][];
        for (int e = 0; e < faceCount; e++) {
            pos += 2;
            short size = readShort(resourceBuffer, pos);
            pos += 2;
            // fontEntries is not allocated here; it must already hold faceCount rows.
            fontEntries[e] = new byte[size];
            System.arraycopy(resourceBuffer, pos, fontEntries[e], 0, size);
            pos += size;
            // Only entries with byte 0 and byte 12 both 1 carry a glyph table, filled with byte 1
            // where unset. The entry bytes are read first, so pos stays aligned whether or not the
            // table follows.
            if (fontEntries[e][0] != 1 || fontEntries[e][12] != 1) continue;
            pos = readFontPage(e, glyphAdvances, pos, fontEntries[e][1]);
        }

        // Plain entries use a system font built from their style byte.
        for (int f = 0; f < NFACES; f++) {
            if (fontEntries[f][0] != 0) continue;
            int g = fontEntries[f][1];
            // The style byte is split into three bit fields, 0x60, 0x07 and 0x18, which are passed
            // as TextFont.get's face, style and size.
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
                // Coming back from 0 only keeps v in savedChannelVolume and switches the channel
                // on; channelVolume is not changed in this branch.
                savedChannelVolume[c] = v;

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
        int n = ++glyphFontIndex;
        messageOffset = 0;
        // Past the last entry the scan ends: glyphFontIndex goes back to -1, language is cleared and
        // markDirty(true) is called.
        if (n >= NFACES) {
            glyphFontIndex = -1;
            language = null;

            markDirty(true);
            return;
        }
        if (fontEntries[glyphFontIndex][0] != 1) {
            advanceFontIndex();
            return;
        }

        // Entries whose two frames cannot be found are skipped like non-glyph entries. Each skip
        // recurses once, so the depth stays below NFACES.
        if (lookupFrame(readHeaderWord(fontEntries[glyphFontIndex]), 0) == null || lookupFrame(readOverlaySprite(fontEntries[glyphFontIndex]), 0) == null) {
            advanceFontIndex();
            return;
        }

        byte slot = fontEntries[glyphFontIndex][13];
        byte[][] gA = glyphFrames[slot];

        StringBuffer result = new StringBuffer();
        int cp, page, offset;
        for (page = 0; page < gA.length; page++) {
            if (gA[page] != null) {
                for (int v = 0; v < 64; v++) {

                    // The code point comes from page and column; for example, page 2, column 5
                    // gives 133.
                    cp = (page << 6) + v;
                    offset = glyphIndex(gA, (char) cp, -2);
                    // -2 is the fill value readFontPage gives unset entries of glyphFrames, so only
                    // characters with a real glyph are collected.
                    if (offset == -1 || offset == -2) continue;
                    result.append((char) cp);
                }
            }
        }
        language = result.toString();
    }

    public static final void setCursorPos(int ind) {
        int previousPos = getCursorPos();
        switch (getCurrentState()) {
            case 32:
                stageCursor = ind;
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
                setScreenCursor(ind);
                break;
        }
        // previousPos is read before the switch; the label and the sound follow only when ind differs from it.
        if (ind == previousPos) return;

        updateMenuLabel();
        playSelectSound();
    }

    // Whether sound slot ind has nothing cached yet and plays the given source.
    private static final boolean isSpriteAt(int source, int ind) {

        return cachedFonts[ind] == null && soundSlots[ind] != null && hasSprite(ind) && soundSlots[ind].getSourceIndex() == source;
    }

    static final int heldDirection() {
        // Flags are tested in a fixed order and the first set one wins, so only one direction is
        // returned. With no flag set the result is 0.
        if (isActionHeld(1)) return 1;
        if (isActionHeld(6)) return 4;
        if (isActionHeld(2)) return 8;
        if (isActionHeld(5)) return 2;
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
    private static boolean canReusePixels(int platform, int index) {
        return decodeReady && index > 0
                && platform == readEntryHeight(index - 1)
                && (images[index - 1] != null ? true : canReusePixels(platform, index - 1));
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

    static final void clearHeldActions() {
        heldActions = 0L;
    }

    private static boolean isOutsideBounds(int rx, int ry) {

        // The area is half-open: x from layoutStartX to layoutStartX+areaWidth-1 is inside, and
        // likewise for y.
        return (ry < layoutStartY || rx < layoutStartX) ||  // Top/left
                (ry >= layoutStartY + areaHeight || rx >= layoutStartX + areaWidth);    // Bottom/right
    }

    static final void clearKeyBuffer() {
        // heldKeys must hold at least 64 bytes; only the first 64 are cleared.
        int i = 64;
        while (--i >= 0) heldKeys[i] = 0;
    }

    // Queues a key event; code 5 is only queued once its delay has passed.
    private static final void tickTimed(int code, int charIdx) {
        int now = getTimerValue();

        if (code != 5) {
            queueKey(code, charIdx);
        } else if (lastTimedKeyTime + keyDelays[code] < now) {
            queueKey(code, charIdx);
            lastTimedKeyTime = now;
        }

    }

    static final int getLastPressTime() {
        return lastPressTime;
    }

    // Draw the edge arrow for an off-screen cell.
    private static final void drawPointer(int tx, int ty) {
        if (!isOutOfBounds(tx, ty, 1)) return;

        // Cells are 48 pixels, so a cell's centre is tx*48+24; for example, tx 3 gives 168. The
        // camera centre is its origin plus half of playWidth and playHeight.
        int cx = cameraX + (playWidth >> 1);
        int cy = cameraOffsetY + (playHeight >> 1);
        int ccx = (tx * 48 + 24) - cx;
        int ccy = (ty * 48 + 24) - cy;
        int edgeX = ccx > 0 ? cameraX + playWidth - cx : cameraX - cx;
        int edgeY = ccy < 0 ? cameraOffsetY - cy : cameraOffsetY + playHeight - cy;
        int py;
        // This is where the line from the centre meets the left or right edge. A vertical line
        // with ccy nonzero gives ±Integer.MAX_VALUE, so the top/bottom branch is taken.
        if (ccx != 0) py = cy + edgeX * ccy / ccx;
        else {
            py = signum(ccy) * Integer.MAX_VALUE;
        }
        int px, py2;
        if (py >= cameraOffsetY && py <= cameraOffsetY + playHeight) {
            // The arrow stays 10 pixels inside the near edges and 42 inside the far ones; 14 is
            // then added to both coordinates.
            py2 = clamp(py - 10, cameraOffsetY + 10, cameraOffsetY + playHeight - 42);
            px = ccx > 10 ? cameraX + playWidth - 42 : cameraX + 10;
        } else {
            int px2;
            if (ccy != 0) px2 = cx + (edgeY * ccx / ccy);
            else px2 = cx;
            px = clamp(px2 - 10, cameraX + 10, cameraX + playWidth - 42);
            py2 = ccy < 10 ? cameraOffsetY + 10 : cameraOffsetY + playHeight - 42;
        }
        px += 14;
        py2 += 14;
        int angle = vectorAngle(packWords(ccy, ccx));
        int phase = currentTick % 16;
        int c = 16777215;
        // phase folds into a 0..7..0 triangle over 16 ticks, so the size shrinks from 21 at phase
        // 0 to 12 at phase 7.
        drawPointerTriangle(px, py2, angle, 21 - ((phase > 7 ? 15 - phase : phase) * 21 >> 4), c);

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


    static final int getLastReleaseTime() {
        return lastReleaseTime;
    }

    // Clears thread slot i.
    static final void releaseThread(int i) {
        // threads must be non-null here, since synchronizing on null throws NullPointerException.
        synchronized (threads) {
            threads[i] = null;
        }
    }

    private static final boolean applyStickInput(int col, int row) {
        if (isOutsideBounds(col, row)) return false;
        int ck = cellTypes[mapWidth * row + col];
        // Cell codes 115..126 and 91..102 both map onto 32..43, and ck++ then makes ap 1..12. For
        // example, 91 gives 32, then ap 1.
        if (ck >= (char) 115 && ck <= (char) 126) ck = ck - 115 + 32;
        if (ck >= 32 && ck <= 43 || ck >= 91 && ck <= 102) {
            if (ck >= 91 && ck <= 102) ck = ck - 59;
            ck++;
            int ap = ck - 32;
            int v = 20480;
            int dx = dirX(ap);
            int dy = dirY(ap);
            // A diagonal push gets half the force per axis, 10240 instead of 20480.
            if (dx != 0 && dy != 0) v = 20480 >> 1;
            // Pushing against entity 1's current acceleration on either axis queues action 5
            // before the push is added.
            if (accelX[1] > 0 && dx < 0 || accelX[1] < 0 && dx > 0 || accelY[1] > 0 && dy < 0 || accelY[1] < 0 && dy > 0) {
                queueAction5();
            }
            accelX[1] += dx * v;
            accelY[1] += dy * v;
            flagBytes[1] |= 2;
            return true;
        }
        return false;
    }

    // Insert a slot and set properties. Returns the new index, or -1 if no slot found.
    static final int addEntry(byte u, int x, int y, int w, int time, int base, int baseY, int size) {
        // Type 33 is capped at 20 live entries, counted in activeCount2.
        if (u == 33 && activeCount2 >= 20) return -1;
        int s = -1;
        // The search starts at firstFreeSlot, so slots below it are not checked. There are 65 slots,
        // and (byte)255 is -1, the free marker.
        for (int ck = firstFreeSlot; ck < 65; ck++) {
            if (slotTypes[ck] == (byte) 255) {
                s = ck;
                firstFreeSlot = s + 1;
                break;
            }
        }
        if (s == -1) return -1;
        slotTypes[s] = u;
        setCoords(s, x, y);
        accumX[s] = 0;
        accumY[s] = 0;
        baseX[s] = w;
        animTable[s] = time;
        entityState[s] = base;
        entityFrame[s] = abs(baseY);
        entityAnim[s] = abs(size);
        int p = getEventDelay(s);
        // entityStartTime is -1 when the slot has no event delay; otherwise it holds the current event
        // time.
        entityStartTime[s] = p == -1 ? -1 : getTimerValue();
        resetEntry(s);
        reorderEntity(s);
        if (u == 33) activeCount2++;
        return s;
    }

    static final int measureChar(int i, char c) {
        byte g = fontEntries[i][0];
        int ret;
        if (g == 0) ret = glyphWidth(i, c);
        else if (g == 1) {
            byte[] ent = fontEntries[i];
            boolean bold = ent[12] != 0;
            ret = measureGlyph(ent, glyphAdvances[i], c, bold);
        } else ret = 0;
        return ret;
    }

    // Returns how many characters of text, from startPos, go on one line of width limit.
    static final int wrapTextLine(int fontIndex, int limit, String text, int startPos) {
        int textLen = text.length();
        if (textLen < 1 || startPos >= textLen) return 0;

        int spacing = 0;
        if (fontIndex < NFACES && fontEntries[fontIndex][0] == 1) {
            spacing = fontEntries[fontIndex][14];
        }
        findAlignMarker(text, startPos - 2);
        // Lines start a tenth of the screen width in when the marker is 'i'.
        int x = ('i' == markerChar) ? (ScreenSize.width / 10) : 0;
        int lastBreakPos = -1;
        boolean done = false;
        int pos = startPos;
        int gapPending = 0;
        int prevCharW = 0;
        int c;
        while (!done && x < limit && pos < textLen) {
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

            int thisCharW = charSpacing(fontIndex, (char) c);
            // Each character's charSpacing width is carried as prevCharW and added with the next
            // character.
            x = x + prevCharW + measureChar(fontIndex, (char) c);

            if (c != ' ' && c != '\t') {
                if (pos > 0 && c == '-' && x < limit) {
                    // A hyphen after a word is a break point.
                    gapPending = 0;
                    char ch0 = text.charAt(pos - 1);
                    if (ch0 != ' ' && ch0 != '}') {
                        if (x > maxLineWidth) maxLineWidth = x;
                        lastBreakPos = pos;
                    }
                    pos++;
                } else if ((!(c == '\u00ad' || c == '\u200b') || x >= limit)) {
                    if (c == '|') {
                        gapPending = 0;
                        done = true;
                        ++pos;
                    } else {
                        // A character that reaches limit is not consumed: pos stays on it,
                        // and the loop ends because x is no longer below limit.
                        if (x < limit) {
                            ++pos;
                            x -= gapPending;
                            gapPending = spacing;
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
        if (x < limit && x > maxLineWidth) {
            maxLineWidth = x;
        }
        return pos - startPos;  // characters up to the start of the next line
    }

    // Wraps the text into at most 20 lines and stores each line's character count in lineLengths.
    // Returns the total height, or more than limit when 20 lines were reached.
    static final int wrapTextBlock(int fontIndex, int limit, String text, int fontA, int fontB) {
        int textLen = text.length();
        int textIdx = 0;
        int line = 0;
        int total = 0;
        int p = -1;

        int gap;
        while (line < 20 && textIdx < textLen && total < limit) {
            p = lineStyleAt(p, text, textIdx, fontA, fontB);
            gap = lineHeight(p);
            int lineH = gap;
            int w = wrapTextLine(p, fontIndex, text, textIdx);
            lineLengths[line] = (short) w;
            total += lineH;
            // A zero-length line does not advance textIdx, but line still grows, so the loop ends
            // after at most 20 lines.
            textIdx += lineLengths[line];
            ++line;
        }
        // If the 20-line limit was reached, mark as overflow (+1 beyond limit)
        if (line >= 20) {
            // Overflow is reported as limit+1, so callers can test total > limit.
            total = limit + 1;
        } else {
            // Unused entries are set to -1, so lineLengths must hold at least 20.
            while (line < 20) {
                lineLengths[line] = -1;
                ++line;
            }
        }
        return total;
    }

    static final int scrollIndex(int n, int size, boolean wrap) {
        return wrapIndex(n, size, wrap, dirY(heldDirection()));
    }

    // Moves n by dirV within 0..size-1; with wrap set it wraps around at both ends.
    static final int wrapIndex(int n, int size, boolean wrap, int dirV) {
        if (dirV != 0) {
            n += dirV;
            int last = size - 1;
            if (n < 0) {
                if (wrap)
                    n = last;
                else
                    n = 0;
            }
            // The else binds to the inner if, so past the end n wraps to 0 with wrap set and
            // stays at last without it.
            if (n > last) if (wrap) n = 0;
            else n = last;
            // Frame time and the key buffer are reset only when the index moves.
            clearHeldActions();
            clearKeyBuffer();
        }
        return n;
    }


    // Draws text with the font of entry i, by the entry's kind.
    static final int drawEntry(int i, Graphics g, Object data, int offset, int length, int x, int y,
                               int anchor) {
        byte kind = fontEntries[i][0];
        int ret;
        if (kind == 0) ret = drawDefaultText(i, g, data, offset, length, x, y, anchor);
        else if (kind == 1) ret = drawText(i, g, data, offset, length, x, y, anchor);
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
        byte kind = fontEntries[i][0];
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
                w += (length - 1) * fontEntries[i][5];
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
        int x = (flags & 8) != 0 ? screenWidth : (flags & 1) != 0 ? screenWidth >> 1 : 0;
        int y = (flags & 32) != 0 ? screenHeight : (flags & 2) != 0 ? screenHeight >> 1 : (flags & 64) != 0 ? getBaseline(i) : 0;
        return drawTextAt(i, s, x, y, flags);
    }

    static final int drawTextAt(int i, String s, int x, int y, int anchor) {
        return drawEntry(i, canvas, s, x, y, anchor);
    }

    // Advances the animation of index and returns its current byte; each frame lasts
    // frameTicks ticks, and animCycleDone is set on the last tick of the period.
    static int nextTimedByte(int index, byte[] data, byte frameTicks, byte period) {
        int clock = (getCurrentState() == 62) ? currentTick : commandCount;
        int ts = animStart[index];
        // Frame f shows while r is below (f+1)*frameTicks. For example, frameTicks 3 and period 9 give
        // frames 0, 1 and 2 for r 0-2, 3-5 and 6-8.
        int r = (clock - ts) % period;
        if (r == 0) {
            animFrameIndex[index] = 0;
            animCycleTicks[index] = 0;
        }
        animCycleTicks[index]++;
        // The frame moves at most one step per call and restarts only on a call where r is 0, so
        // missed ticks leave it behind. data needs at least period/frameTicks entries.
        if (r >= ((animFrameIndex[index] + 1) * frameTicks)) animFrameIndex[index]++;
        if (r == period - 1) {
            // animCycleDone is true only for the call on the period's last tick.
            animCycleDone = true;
        } else {
            animCycleDone = false;
        }
        return data[animFrameIndex[index]];
    }

    // Like nextTimedByte, with the tick at which each frame ends given in frameEnds.
    static int nextStepByte(int index, byte[] data, byte[] frameEnds, byte period) {
        int clock = (getCurrentState() == 62) ? currentTick : commandCount;
        int ts = animStart[index];
        int r = (clock - ts) % period;
        if (r == 0) {
            animFrameIndex[index] = 0;
            animCycleTicks[index] = 0;
        }
        animCycleTicks[index]++;
        // frameEnds[f] is the first tick of frame f+1.
        if (r >= frameEnds[animFrameIndex[index]]) animFrameIndex[index]++;
        if (r == period - 1) {
            animCycleDone = true;
        } else {
            animCycleDone = false;
        }
        return data[animFrameIndex[index]];
    }

    // Reads a table of 64-entry pages for fontIdx from resourceBuffer at off, filling the entries
    // a page does not set with initialVal. Returns the offset after the table.
    private static final int readFontPage(int fontIdx, byte[][][] dest, int off, int initialVal) {
        // The table starts with a short page count, then a length byte per page. A nonzero length
        // is followed by a start column and that many bytes.
        int lineCount = readShort(resourceBuffer, off);
        off += 2;
        if (lineCount > 0) {
            dest[fontIdx] = new byte[lineCount][];
            for (int e = 0; e < lineCount; e++) {
                int len = resourceBuffer[off++] & 255;
                // Pages with length 0 stay null.
                if (len != 0) {
                    int startCell = resourceBuffer[off++] & 255;
                    byte[] page = new byte[64];
                    dest[fontIdx][e] = page;
                    // Unset columns get initialVal, and startCell+len must not exceed 64. For
                    // example, len 3 at start 10 fills columns 10..12.
                    for (int k = 0; k < 64; k++) page[k] = (byte) initialVal;
                    System.arraycopy(resourceBuffer, off, page, startCell, len);
                    off += len;
                }
            }
        }
        return off;
    }

    static int checkTouch(long a, long b, boolean c, boolean d, boolean e, boolean f) {
        return encodeFlagsFull(a, b, c, d, e, f, false, 0);
    }


    // Region stack. pushState moves the origin to a packed rectangle (x << 48 | y << 32 | w << 16 |
    // h, as ScreenLayout packs it) taken in the current region and shifted by dx, dy, clips to it
    // and makes screenWidth and screenHeight its size; popState goes back to the region before.
    // regionX, regionY is the origin on the canvas; each level keeps 8 values.
    static int regionX;
    static int regionY;
    static int regionDepth;
    static final int[] regionStack = new int[8 * 32];

    static final void pushState(long rect, int dx, int dy) {
        Graphics g = canvas;
        int i = regionDepth++ * 8;
        regionStack[i] = regionX;
        regionStack[i + 1] = regionY;
        regionStack[i + 2] = g.getClipX() + regionX;
        regionStack[i + 3] = g.getClipY() + regionY;
        regionStack[i + 4] = g.getClipWidth();
        regionStack[i + 5] = g.getClipHeight();
        regionStack[i + 6] = screenWidth;
        regionStack[i + 7] = screenHeight;
        int x = rectLeft(rect) + dx;
        int y = rectTop(rect) + dy;
        screenWidth = rectWidth(rect);
        screenHeight = rectHeight(rect);
        regionX += x;
        regionY += y;
        g.translate(x, y);
        g.clipRect(0, 0, screenWidth, screenHeight);
    }

    static final void popState() {
        Graphics g = canvas;
        int i = --regionDepth * 8;
        // The clip is set back at the canvas origin, then the previous origin is restored.
        g.translate(-regionX, -regionY);
        g.setClip(regionStack[i + 2], regionStack[i + 3], regionStack[i + 4], regionStack[i + 5]);
        regionX = regionStack[i];
        regionY = regionStack[i + 1];
        g.translate(regionX, regionY);
        screenWidth = regionStack[i + 6];
        screenHeight = regionStack[i + 7];
    }

    /** The current region in canvas coordinates, packed like the rectangles pushState takes. */
    static final long activeBox() {
        return packCoords(regionX, regionY, screenWidth, screenHeight);
    }

    /** True when the canvas point x, y (the pointer, for example) lies in the current region. */
    static final boolean isInClip(int x, int y) {
        return x >= regionX && y >= regionY && x < regionX + screenWidth && y < regionY + screenHeight;
    }

    static final long packCoords(int x, int y, int w, int h) {
        return ((long) x << 48) | ((long) (y & 0xffff) << 32) | ((long) (w & 0xffff) << 16) | (h & 0xffff);
    }

    static final int rectLeft(long rect) {
        return (int) (rect >> 48);
    }

    static final int rectWidth(long rect) {
        return (int) (rect >>> 16) & 0xffff;
    }

    static final long offsetRect(long rect, int dx, int dy) {
        return packCoords(rectLeft(rect) + dx, rectTop(rect) + dy, rectWidth(rect), rectHeight(rect));
    }

    /** Keeps the clip for restoreClip. */
    static final void saveClip(Graphics graphics) {
        savedClipX = graphics.getClipX();
        savedClipY = graphics.getClipY();
        savedClipWidth = graphics.getClipWidth();
        savedClipHeight = graphics.getClipHeight();
    }

    // A paint opens on the whole current area; endPaint (popState) closes it.
    static final boolean beginFullPaint() {
        pushState(packCoords(0, 0, screenWidth, screenHeight), 0, 0);
        return true;
    }

    static final boolean beginOverlayPaint() {
        return beginFullPaint();
    }

    /** Ticks per animation frame of a sprite set: header short [2]. */
    static final int frameTicksOf(short[] set) {
        return set[2] & 0xffff;
    }

    /** Image index of part i of a sprite set: the parts follow the frame records and their count. */
    static final int getPartIndex(short[] set, int i) {
        return set[(set[7] & 0xffff) * 4 + 9 + i];
    }

    /** The image drawTile would draw for frame of sprite set index, or null if not loaded. */
    static final Image lookupFrame(int index, int frame) {
        short[] set = spriteData[index];
        int unit = set[7] & 0xffff;
        if (unit > 0) {
            frame = set[frame % unit * 4 + 8] & 0xffff;
        }
        return images[getPartIndex(set, frame)];
    }

    /** Decodes palette-indexed pixels (see decodeImage) into an image. */
    static final Image buildImage(byte[] pixels, int width, int height, byte[] palette, byte[] alpha, int flags) {
        int[] argb = new int[width * height];
        boolean swapped = decodeImage(argb, pixels, width, height, palette, alpha, flags);
        return Image.createFromPixels(argb, swapped ? height : width, swapped ? width : height, true);
    }

    /** A filled arrow over the current region, pointing by dir: 1 up, 2 right, 4 down, 8 left. */
    static final void drawArrow(boolean pressed, int dir) {
        int w = screenWidth;
        int h = screenHeight;
        int color = pressed ? 0xff9f5b00 : 0xffed2e2e;
        if ((dir & 1) != 0) {
            RendererFactory.asRenderer(canvas).fillTriangle(w >> 1, 0, w, h, 0, h, color);
        } else if ((dir & 4) != 0) {
            RendererFactory.asRenderer(canvas).fillTriangle(0, 0, w, 0, w >> 1, h, color);
        } else if ((dir & 8) != 0) {
            RendererFactory.asRenderer(canvas).fillTriangle(0, h >> 1, w, 0, w, h, color);
        } else {
            RendererFactory.asRenderer(canvas).fillTriangle(0, 0, w, h >> 1, 0, h, color);
        }
    }

    /** The pointer to an off-screen cell: a triangle of size pixels at x, y along angle (512 a turn). */
    static final void drawPointerTriangle(int x, int y, int angle, int size, int color) {
        int dx = scaleByCos(angle, size);
        int dy = scaleByTable(angle, size);
        RendererFactory.asRenderer(canvas).fillTriangle(x + dx, y + dy, x - dx - (dy >> 1), y - dy + (dx >> 1),
                x - dx + (dy >> 1), y - dy - (dx >> 1), 0xff000000 | color);
    }

    /** A screen title, centred in the title strip. */
    static final void drawTitle(String title) {
        pushState(ScreenLayout.layout120, 0, 0);
        drawText(1, title, 3);
        popState();
    }

    /** Fills the size of rect at the current origin in color; framed adds a darker outline. */
    static final void fillBackgroundColor(long rect, boolean framed, int color) {
        pushState(rect & 0xffffffffL, 0, 0);
        initialize(color);
        if (framed) {
            canvas.setRgb(blendRgb(color, 0, 96));
            canvas.drawRectOutline(0, 0, screenWidth - 1, screenHeight - 1);
        }
        popState();
    }

    /** Frames a dialog's title, message and button areas; callers draw it under or over their text. */
    static final void showDialogWithFlags(long title, long message, long buttons, boolean unused, boolean unused2) {
        canvas.setRgb(0x9f5b00);
        canvas.drawRectOutline(rectLeft(title), rectTop(title), rectWidth(title) - 1, rectHeight(title) - 1);
        canvas.drawRectOutline(rectLeft(message), rectTop(message), rectWidth(message) - 1, rectHeight(message) - 1);
        canvas.drawRectOutline(rectLeft(buttons), rectTop(buttons), rectWidth(buttons) - 1, rectHeight(buttons) - 1);
    }

    /** A text screen: the background of type, the text in the panel, the soft keys. */
    static final void drawPanel(String text, int type, boolean framed) {
        drawScreenBackground(type, false);
        pushState(ScreenLayout.layout117, 0, 0);
        fillBackgroundColor(ScreenLayout.layout117, framed, 0xfefbdd);
        drawWrappedText(canvas, 0, 0, screenWidth, screenHeight, text, 1, 1, 3, true);
        popState();
        drawSoftKeyLabels();
    }

    /** A menu screen: the background of type, the title, the current state's list, the soft keys. */
    static final void drawPlainMenu(String title, int type) {
        drawScreenBackground(type, false);
        drawTitle(title);
        layoutList(false);
        drawSoftKeyLabels();
    }

    /** One list row: its panel, pressed when clicked or under the cursor, and its label. */
    static final void drawListEntry(long bounds, int index, String label, int clicked, boolean dither) {
        pushState(bounds, 0, 0);
        boolean focused = index == clicked || index == getCursorPos();
        drawPanel(focused, true, dither, 0);
        drawText(focused ? 2 : 1, label, 3);
        popState();
    }

    /** A list scroll arrow at x, width wide, moved by dy from its layout place; true when tapped. */
    static final boolean hitScroll(int x, int width, int dy, boolean up) {
        long rect = packCoords(x, (up ? ScreenLayout.layout33B : ScreenLayout.layout34B) + dy, width, ScreenLayout.layout33D);
        pushState(rect, 0, 0);
        int touch = checkTouch(rect, rect, false, false, true, true);
        drawArrow((touch & 1) != 0, up ? 1 : 4);
        popState();
        return (touch & 2) != 0;
    }

    /** The header of a list: the labels layoutVisibleItems fitted, the width left over spread between them. */
    static final void drawHeader(int leftover) {
        int gap = leftover / (visibleCount + 1);
        int x = gap;
        for (int i = firstVisible; i < firstVisible + visibleCount; i++) {
            x += drawTextAt(1, getLabel(i), x, 0, 20) + gap;
        }
    }

    /** First row of a list type (0 and 1 the plain list, 2 and 3 the chooser list), taller for multi-line labels. */
    static final long getRowRect(int listType, boolean multiLine) {
        return listType <= 1 ? (multiLine ? ScreenLayout.layout39 : ScreenLayout.layout36)
                : (multiLine ? ScreenLayout.layout64 : ScreenLayout.layout59);
    }

    static final int getRowHeight(int listType) {
        return rectHeight(getRowRect(listType, false));
    }

    static final int getRowSpacing(int listType, boolean multiLine) {
        return rectHeight(getRowRect(listType, multiLine)) + ScreenLayout.rowSpacing;
    }

    // The panel and the text area inside a row of getRowRect, relative to the row.
    static final long getPanelRect(int listType, boolean multiLine) {
        long row = getRowRect(listType, multiLine);
        long inner = listType <= 1 ? (multiLine ? ScreenLayout.layout40 : ScreenLayout.layout37) : row;
        return offsetRect(inner, -rectLeft(row), -rectTop(row));
    }

    static final long getTextRect(int listType, boolean multiLine) {
        long row = getRowRect(listType, multiLine);
        long text = listType <= 1 ? (multiLine ? ScreenLayout.layout41 : ScreenLayout.layout38)
                : (multiLine ? ScreenLayout.layout65 : ScreenLayout.layout60);
        return offsetRect(text, -rectLeft(row), -rectTop(row));
    }

    /** The ticker refreshes while there is a ticker pager. */
    static final boolean tickerEnabled() {
        return getPager(2) != null;
    }

    /** Prompts blink about once a second. */
    static final boolean blinkVisible() {
        return (Clock.now() >> 9 & 1) == 0;
    }

    static int cursorX;






    static boolean isBoss;

    static int animFrame;

    static int blinkTimer;


    static int boardCols;

    protected static GameRenderer currentScene;


    protected static ActivityHandle fontCache;

    static int currentLevel;


    static int pendingKey;

    private static short[][] spriteData;


    static TextPager activeMenu;


    static int[] bufferIndices;

    private static int lastInputCode;




    static int cameraY;

    static int frameIndex;



    static int[] progress;


    private static int defaultColor;



    private static byte[][] stateBits;

    static final int[] levelTopColors;

    static final int[] levelBottomColors;

    static int[] bodyBy;


    static short[] shortTable;


    static int scratchValue;

    static final byte[] animDataC;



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
        int frameTime = frameTicksOf(set);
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
            time = set[frameBase] & 0xffff;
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
            img = images[getPartIndex(set, 0)];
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
            Image frame = images[getPartIndex(set, time)];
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

    static final void fillTranslucentRect(Graphics graphics, int x, int y, int w, int h, int color)
    {
        // The caller's color is read first and handed back to setRgb once the fill is done; the
        // fill colour keeps its alpha.
        int previousColor = graphics.getColor();
        graphics.setARGBColor(color);
        fillIfPositive(graphics, x, y, w, h);
        selectColor(graphics, previousColor);
    }

    static final void fillTriangle(Graphics graphics, int x1, int y1, int x2, int y2, int x3, int y3)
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
        int overlay = getBitmask(toCellIndex(col, row));
        if (layer == 0)
        {
            int q1 = levelTopColors[currentLevel];
            int q2 = levelBottomColors[currentLevel];
            int step = 4096 / boardCols;
            // Colors are blended by row with weights on a 0..256 scale. With boardCols 16, step is
            // 256, so row 2 spans weights 16 to 32. Row 0 starts at 0. boardCols must not be zero.
            drawGradient(graphics, x, y, 48, 48, blendRgb(q1, q2, row == 0 ? 0 : (row - 1) * step >> 4), blendRgb(q1, q2, row * step >> 4));
        }
        if (overlay != 0)
        {
            // the overlay value packs sprite frames (plus one) in single bytes, chosen by layer
            int first = overlay >> 32 - (layer == 0 ? 8 : 24) & 0xFF;
            if (first > 0)
            {
                drawCell(graphics, x, y, currentLevel + 66, first - 1, cellIndex);
            }
            int second = overlay >> 32 - (layer == 0 ? 16 : 32) & 0xFF;
            if (second > 0)
            {
                drawCell(graphics, x, y, currentLevel + 66, second - 1, cellIndex);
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
        boolean softBreaks = wrap && hasSoftBreaks(text);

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

            lineFont = lineStyleAt(lineFont, text, offset, font, fontStyle);
            int dy = lineHeight(lineFont);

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

            drawTextObject(graphics, lineFont, text, offset, length, -1, x, y, align, softBreaks, w);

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
            findAlignMarker(text, offset + length - 2);
            lineFont = lineStyleAt(lineFont, text, offset, font, fontStyle);
            drawTextObject(graphics, lineFont, text, offset, length, forceLength, x, y, align, wrap, rectWidth(activeBox()));
            y = lineHeight(lineFont) + y;
            line++;
            offset += length;
        }
    }

    private static final void drawTextObject(Graphics graphics, int font, String s, int offset, int length, int forceLength, int x, int y, int align, boolean softBreaks, int boxWidth)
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
        if (softBreaks)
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
        int leftEnd = offset + length;
        int rightTagOffset = indexOf(text, 'r', offset, leftEnd);
        // Drawing on this line stops three characters past the 'r' tag. The rest goes to the
        // recursive call below.
        if (rightTagOffset >= offset)
        {
            leftEnd = rightTagOffset + 3;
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
                        x += ScreenSize.width / 10;
                    }
                }
            }
        }

        if ((align & 1) != 0)
        {
            // After centering, x is the left edge, so the anchor switches to left (4).
            x = ((boxWidth - measureCharArray(font, text, offset, len)) >> 1) + x;
            align = (align & ~1) | 4;
        }
        else if ((align & 8) != 0)
        {
            x += boxWidth;
        }

        int n = text.indexOf('{', offset);
        int partStart = offset;
        for (; n >= 0 && n < leftEnd; n = text.indexOf('{', partStart))
        {
            x = drawEntry(font, graphics, text, partStart, n - partStart, x, y, align) + x;
            partStart = text.indexOf('}', partStart);
            // An unclosed brace, or one past the drawn range, ends the tag loop. The rest is drawn
            // as plain text.
            if (partStart < 0 || partStart >= leftEnd)
            {
                partStart = leftEnd;
                break;
            }
            // a tag ending in 't' moves to the next tab stop
            if (text.charAt(partStart - 1) == 't')
            {
                int tab = ScreenSize.width / 10;
                // Example: display width 240 gives a tab of 24, so x 50 moves to 72.
                x = (x / tab + 1) * tab;
            }
            partStart++;
        }
        drawEntry(font, graphics, text, partStart, leftEnd - partStart, x, y, align);
        if (leftEnd < offset + length)
        {
            char savedMarker = markerChar;
            markerChar = '\0';
            // The remainder is drawn with x 0 and anchor 24. Since bit 8 adds boxWidth, it ends
            // flush with the right edge of the box. The marker is cleared so it applies once, then
            // restored.
            drawTextObject(graphics, font, text, leftEnd, length + offset - leftEnd, forceLength, 0, y, 24, softBreaks, boxWidth);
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

    static final void setupPager(TextPager menu, int slot, long bounds, int a, int b, int c)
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
                pushState(bounds, tx, ty);
                fillBackgroundColor(bounds, pager != null, 16710621);
                popState();
            }
            if (pager == null)
            {
                // When drawing with no pager, this also skips handleAction.
                return;
            }
            if (iconsEnabled && !pager.canScrollBack() && !pager.canScrollForward())
            {
                drawWrappedText(canvas, ScreenLayout.layout110A + tx, rectTop(bounds) + ty, ScreenLayout.layout110C, rectHeight(bounds), pager.getText(), 1, 7, 3, true);
            }
            else
            {
                pager.draw(canvas, tx, ty);
            }
            if ((!disableBT) && pager.canScrollBack())
            {
                pushState(prevArrow, tx, ty);
                popState();
                // touch area three times the size of the arrow
                allowed = packCoords(rectLeft(prevArrow) - rectWidth(prevArrow), rectTop(prevArrow) - rectHeight(prevArrow), rectWidth(prevArrow) * 3, rectHeight(prevArrow) * 3);
                pushState(allowed, tx, ty);
                int hit = checkTouch(allowed, allowed, false, false, false, true);
                // Hit bit 2 turns the page, and bit 1 only shows the arrow as pressed.
                if ((hit & 2) != 0)
                {
                    pager.previousPage();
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
                pushState(prevArrow, tx, ty);
                if (action)
                {
                    drawArrow(pressed, 2);
                }
                else
                {
                    drawArrow(pressed, 4);
                }
                popState();
            }
            if ((!disableBT) && pager.canScrollForward())
            {
                pushState(nextArrow, tx, ty);
                popState();
                allowed = packCoords(rectLeft(nextArrow) - rectWidth(nextArrow), rectTop(nextArrow) - rectHeight(nextArrow), rectWidth(nextArrow) * 3, rectHeight(nextArrow) * 3);
                pushState(allowed, tx, ty);
                int hit = checkTouch(allowed, allowed, false, false, false, true);
                if ((hit & 2) != 0)
                {
                    pager.nextPage();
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
                pushState(nextArrow, tx, ty);
                if (action)
                {
                    drawArrow(pressed, 8);
                }
                else
                {
                    drawArrow(pressed, 1);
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

    static void initStateBits(GameRenderer mm)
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

        switchScreen(5, false);
    }

    static final void initialize(GameCanvas outerInstance)
    {

        instance = outerInstance;
        fontCache = ActivityHandle.of(outerInstance.getCanvas());
        currentScene = new GameRenderer();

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
                saveRecord(ScreenLayout.messageRecord);
            }
        }
        pushState(ScreenLayout.layout118, 0, 0);
        showMessage(text);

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
            pushState(ScreenLayout.layout9, 0, 0);
            drawText(1, text, 3);
            popState();
        }

        pushState(ScreenLayout.layout8, 0, 0);

        // Example: width 240 gives 17 wide segments every 18 pixels, starting at 3. With cur 5 of
        // 10, p is 6, so segments 0-5 are lit and segment 6 blinks.
        int bw = screenWidth / 14, bs = screenWidth / 13, bh = screenHeight - 4, bl = (screenWidth - 13 * bs) >> 1, p = 13 * cur / max;

        // Without this, the last segment could blink before completion. Now it lights only when
        // cur reaches max, which gives p 13, and then no segment blinks.
        if (p == 12 && cur < max)
        {
            p--;
        }

        // The blinking segment toggles every 200 units of getCappedElapsed().
        boolean nonblank = (getCappedElapsed() / 200 & 1) == 1;

        for (int i = 0; i < 13; i++)
        {

            selectColor(canvas, i <= p ? p == i ? nonblank ? 0xED2E2E : 0xFF9797 : 0xED2E2E : 0x451111);
            fillIfPositive(canvas, i * bs + bl, 0, bw, bh);

            selectColor(canvas, i <= p ? p == i ? nonblank ? 0x9F5B00 : 0xED2E2E : 0x9F5B00 : 0x9F5B00);
            fillIfPositive(canvas, i * bs + bl, bh, bw, 4);

        }

        popState();

    }

    static final void drawProgressScreen(String title, String text, int flags)
    {

        if (alwaysTrue())
        {
            drawScreenBackground(flags, false);
            if (title != null)
            {
                drawTitle(title);
            }
        }
        drawProgressBar(text, progress[1], progress[0]);
    }

    static final void drawSelector(String title, String text, int offsetX, int offsetY, int groupMask)
    {

        if (alwaysTrue())
        {
            drawScreenBackground(groupMask, false);
            drawSoftKeyLabels();
            showProgress(text, offsetX, offsetY);
            drawTitle(title);
            showSecondaryDialog();
        }

    }

    // replaces the placeholder "{<i>}" with the given text
    static final void replaceArg(StringBuffer stringbuffer, int i, String value)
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
                    int digit = stringbuffer.charAt(k) - 48;
                    if (digit < 0 || digit >= 10)
                    {
                        if (digit == 77 && l == i)
                        {
                            k++;
                            stringbuffer.delete(j, k);
                            stringbuffer.insert(j, value);
                            // Scanning resumes after the inserted text, so braces in value are never
                            // replaced. Every matching placeholder is replaced, not just the
                            // first.
                            j += value.length() - 1;
                        }
                        break;
                    }
                    l = l * 10 + digit;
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
        drawArrow(prepare, flags);
    }

    static final void drawNothing(boolean prepare, String text)
    {
    }

    static final void drawPanel(boolean prepare, boolean usebig, boolean dither, int flags)
    {
        final Graphics g = canvas;

        final int v = fontEntries[1][4];

        // The 8 pixel side margin applies only for the big style with flags 0 and prepare off.
        int x = (flags == 0 && !prepare && usebig) ? 8 : 0;
        int width = screenWidth - (x << 1);
        int y = (screenHeight + 1) - ((v + 1) >> 1);
        int step = usebig ? 28 : 16;

        int h = width
            - (((flags & 2) == 0) ? step : 0)
            - ((flags == 0 && prepare && usebig) ? 8 : 0);

        saveClip(g);
        g.setClip(x, 0, h, screenHeight);
        for (int offsetX = 0; offsetX < h; offsetX += step)
        {
            // The tile set is 57 (big) or 60 (small), plus 1 when prepare is set, or plus 2 for
            // dither when it is not. The last argument is 0 for the first piece unless flags bit 8
            // is set, 1 for the other pieces, and 2 for the closing piece.
            drawTile(canvas, (usebig ? 57 : 60) + (prepare ? 1 : 0) + ((dither && !prepare) ? 2 : 0), offsetX + x, 0, (offsetX < step && (flags & 8) == 0) ? 0 : 1);
        }
        restoreClip(g);
        if ((flags & 2) == 0)
        {
            drawTile(canvas, (usebig ? 57 : 60) + (prepare ? 1 : 0) + ((dither && !prepare) ? 2 : 0), h, 0, 2);
        }
        int bottomOffset = usebig ? 54 : 46;
        if (screenHeight >= bottomOffset)
        {
        }
        int bp = (screenHeight >> 1) + 1;
        saveClip(g);
        g.setClip(x, screenHeight >> 1, h, bp);
        for (int offsetX = 0; offsetX < h; offsetX += step)
        {
            drawTile(canvas, (usebig ? 57 : 60) + (prepare ? 1 : 0) + ((dither && !prepare) ? 2 : 0), offsetX + x, screenHeight - bottomOffset, (offsetX < step && (flags & 8) == 0) ? 0 : 1);
        }
        restoreClip(g);
        saveClip(g);
        g.setClip(x, screenHeight >> 1, width, bp);
        Graphics target = canvas;
        int tile = ((dither && !prepare) ? 2 : 0) + ((usebig ? 57 : 60) + (prepare ? 1 : 0));
        drawTile(target, tile, h, screenHeight - bottomOffset, 2);
        restoreClip(g);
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
        boolean resourceRead = false;

        for (int i = 0; i < datalen; i++)
        {

            boolean wanted = true;

            // Because checkEntry returns false, an entry with a nonzero byteBuffer byte is never
            // loaded and any copy is cleared.
            if (byteBuffer[i] != 0 && !checkEntry(byteBuffer[i], data))
            {
                wanted = false;
            }

            if ((dbEntries[shift + i] == null) && wanted)
            {

                // The resource is read only when the first missing entry is met. Entries that are
                // already loaded are kept.
                if (!resourceRead)
                {
                    loadResource(stripLeadingSlash(dbpath));
                    // skip the entries before the first one that is read
                    for (int j = 0; j < i; j++)
                    {
                        offset += readUnsignedShort(resourceBuffer, offset) + 2;
                    }
                    resourceRead = true;
                }

                int infoLen = readUnsignedShort(resourceBuffer, offset);
                byte[] entry = new byte[infoLen];
                System.arraycopy(resourceBuffer, offset + 2, entry, 0, infoLen);
                dbEntries[shift + i] = entry;

            }
            else if (!wanted)
            {
                dbEntries[shift + i] = null;
            }

            // The offset is only advanced once reading has started, because earlier records were
            // skipped in one pass.
            if (resourceRead)
            {
                offset += readUnsignedShort(resourceBuffer, offset) + 2;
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
            pushState(ScreenLayout.layout23, 0, 0);
            if (byLoop)
            {
                initialize(0xFFFFFF);
            }
            else
            {
                drawScreenBackground(4, false);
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
                postEvent(58);
            }
            else
            {
                postEvent(57);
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
        return stepContentLoad(action, info, true, false);
    }

    /**
     * The screens. The current screen is getCurrentState(); switchScreen (showScreen, goBack)
     * changes it and keeps the back chain. Ids and painters:
     * 0 title (paintTitle), 1 main menu (paintMainMenu), 2 game (renderFrame, once started),
     * 3 stage intro (paintStageIntro), 4 pause (paintPause), 5 splash (splashImage),
     * 6 options (paintOptions), 7 language list (layoutList), 8 sound prompt (paintSoundPrompt),
     * 9 results (paintResultScreen), 10 grade (paintGradeScreen), 11 settings (paintSettingsMenu),
     * 12 help (paintHelp), 13 about (paintAbout), 14 credits (paintCredits), 15 confirm exit
     * (paintConfirmExit), 16 confirm reset (paintConfirmReset), 32 stage select (paintStageSelect),
     * 17 ending (paintEnding), 41 mode (the list of modes under the one at the cursor),
     * 47 difficulty (its list under its title, as 41); the title, 41 and 47 show the ticker. Other
     * screens paint nothing.
     */
    static void paintScreen(Graphics g) {
        canvas = g;
        switch (getCurrentState()) {
            case 0: instance.paintTitle(); drawTicker(); break;
            case 1: instance.paintMainMenu(); break;
            case 2:
                if (stageStarted) { fitStageView(); renderFrame(true); drawSoftKeyLabels(); } else instance.paintStageBackground();
                break;
            case 3: instance.paintStageIntro(); break;
            case 4: instance.paintPause(); layoutList(false); drawSoftKeyLabels(); break;
            case 5:
                // The pictures on white; the game splash is the one for the orientation.
                initialize(0xFFFFFF);
                canvas.drawImage(splashImage != null ? splashImage : screenWidth > screenHeight ? splashLandscape : splashPortrait, screenWidth / 2, screenHeight / 2, 3);
                break;
            case 6: instance.paintOptions(); break;
            case 7: drawPlainMenu(text(35), 2); break;
            case 8:
                // While content set 1 loads (a background without images), its bar under the built-in
                // "Loading"; then the question.
                if (!contentLoaded) {
                    drawProgressScreen(text(34), getLocalizedWord(2), 4);
                } else {
                    instance.paintSoundPrompt();
                    drawSoftKeyLabels();
                }
                break;
            case 9: instance.paintResultScreen(); drawSoftKeyLabels(); break;
            case 10: instance.paintGradeScreen(); drawSoftKeyLabels(); break;
            case 11: instance.paintSettingsMenu(); drawSettingsList(); break;
            // Help, about and credits show their text in the ticker, entry 2, with its page arrows.
            case 12: instance.paintHelp(); drawMenu(true); break;
            case 13: instance.paintAbout(); drawMenu(true); drawTitle(text(79)); break;
            case 14: instance.paintCredits(); drawMenu(true); drawTitle(text(77)); break;
            case 15: instance.paintConfirmExit(); break;
            case 16: instance.paintConfirmReset(); break;
            case 17: instance.paintEnding(); drawSoftKeyLabels(); break;
            case 32: instance.paintStageSelect(); break;
            case 41: drawPlainMenu(getLevelName(), 2); drawTicker(); break;
            case 47: if (tickerEnabled()) showTicker(text(difficulty() + 55)); drawPlainMenu(text(78), 2); drawTicker(); break;
            default: break;
        }
        handleCheatKeypad(g);
    }

    // The ticker (entry 2) in the band between the panel and the soft keys: drawMenu(boolean)
    // draws its box at layout110, so the region starts layout110B above the band.
    static void drawTicker() {
        int top = ScreenLayout.layout117B + ScreenLayout.layout117D - ScreenLayout.layout110B;
        pushState(packCoords(0, top, screenWidth, ScreenLayout.layout5B - top), 0, 0);
        drawMenu(true);
        popState();
    }

    // The main menu's rows: the screen each opens, named by the title text of that screen.
    static final int[] mainMenuScreens = {41, 11, 12, 13, 14, 16, 15};
    static final int[] mainMenuTexts = {50, 30, 65, 79, 77, 44, 45};
    // Soft-key commands by game action (-128 is empty), the event waiting for the next tick,
    // the cursors of the screens without their own, and the queued pointer events (action, x, y).
    static int[] actionCommands = new int[16];
    static int pendingEvent = -1;
    static int[] screenCursors = new int[68];
    static int[] pointerQueue = new int[48];
    static int pointerQueueLength;
    // The node machine's tables (0 cues, 1 node slots, 2 rule lists, 3 rules, 4 transitions,
    // 5 string sets, 6 image sets, 7 sound sets, 10 level totals). Rows that are missing read 0.
    static int[][][] tables = new int[11][0][];

    // The settings rows are named by their item keys, text ids 22 and 23.
    static String getItemName(int ind) {
        if (getCurrentState() == 47) return text(55 + ind);
        if (getCurrentState() == 4) return ind == 0 ? getLocalizedWord(5) : text(37);
        return text(getCurrentState() == 11 ? getItemKey(ind) : mainMenuTexts[ind]);
    }

    static int defaultCursorLimit() {
        return getCurrentState() == 1 ? mainMenuScreens.length : getCurrentState() == 47 || getCurrentState() == 11 || getCurrentState() == 4 ? 2 : 0;
    }

    static void setScreenCursor(int ind) {
        screenCursors[getCurrentState()] = ind;
    }

    // Rows of the settings list: 22 is the first channel's volume, 23 the second's.
    static int getItemKey(int ind) {
        return 22 + ind;
    }

    /**
     * The start's screens in turn: loading (8) until content set 1 is in, the language list (7)
     * while no language is saved, then the splash pictures (5), the publisher's first.
     */
    static void showSplash() {
        initStateBits(currentScene);
        if (!contentLoaded) {
            showScreen(8);
        } else if (!chooseLanguage()) {
            splashStep = splashTimer = 0;
            instance.loadPublisherSplash();
        }
    }

    static boolean contentLoaded;
    static int splashStep;
    // Ticks each splash picture shows.
    static final int SPLASH_TICKS = 30;

    // Event 54, each tick: the loading screen loads a step; a splash picture counts its time, and
    // a tap ends it.
    static boolean tickStart() {
        if (getCurrentState() == 8 && !contentLoaded && !initNextStep()) {
            contentLoaded = true;
            showSplash();
        } else if (getCurrentState() == 5 && (++splashTimer >= SPLASH_TICKS || isPointerReleased())) {
            resetSelection();
            nextSplash();
        }
        return getCurrentState() == 8 || getCurrentState() == 5;
    }

    // Releases the picture shown and loads the next: studio, partner, the game splash; after it,
    // "Enable sounds?" when no setting is saved, else the title.
    static void nextSplash() {
        splashTimer = 0;
        switch (++splashStep) {
            case 1: instance.releasePublisherSplash(); instance.loadStudioSplash(); break;
            case 2: instance.releaseStudioSplash(); instance.loadPartnerSplash(); break;
            case 3: instance.releasePartnerSplash(); instance.loadGameSplash(); break;
            default:
                instance.releaseGameSplash();
                if (readStore(settingsPath) != null) {
                    switchScreen(0, true);
                    break;
                }
                showScreen(8);
        }
    }

    // Yes (46) or No (47) to "Enable sounds?": sound and the channels on or off, saved, then the
    // title.
    static void answerSound(boolean on) {
        soundEnabled = on;
        setMusicEnabled(on);
        setChannelOn(on, 2);
        saveSettings();
        switchScreen(0, true);
    }

    // Select on the language list: the language it shows chosen is saved ("la"), its strings
    // replace the loaded ones, and the start goes on.
    static void chooseListedLanguage() {
        saveLanguageChoice("la", instance.getPageIndex());
        java.util.Arrays.fill(langStrings, null);
        openDataFile();
        while (!loadNextString()) {
        }
        showSplash();
    }

    // Empties the back chain and the soft keys before the first screen is chosen.
    static void clearQueue() {
        for (int i = 0; i < 68; i++) backLinks[i] = 0;
        for (int i = 0; i < 16; i++) actionCommands[i] = -0x80;
    }

    // Leaving a screen drops the keys still recorded; a new screen's list starts at the top.
    static void releaseState() {
        clearKeyBuffer();
    }

    static void initCursor() {
        listScroll = 0;
    }

    // Back along the chain switchScreen keeps; the root screen 0 goes back to itself.
    static void goBack() {
        switchScreen(backLinks[getCurrentState()], true);
    }

    static boolean isInGame() {
        return getCurrentState() == 2;
    }

    static boolean isInMenu() {
        return getCurrentState() != 2;
    }

    static void selectRandomNode() {
        switchScreen(randomMod(68), false);
    }

    static int tableSize(int table) {
        return tables[table].length;
    }

    static int readTable(int table, int row, int col) {
        return row < tables[table].length ? tables[table][row][col] : 0;
    }

    // Event 36: the node machine starts over with no open node.
    static void resetState() {
        currentNode = 0;
        openNodeCount = 0;
    }

    /**
     * Runs the node machine's transition for the event. Without one, Back (49) goes back (from
     * the pause, back to the stage) and Select (43) moves on: splash to title, title to main
     * menu, main menu to the chosen row's screen, mode to difficulty, difficulty to stage select,
     * stage select (a row there) to the stage intro, intro to the game, the pause's rows to the
     * stage or the main menu, results to grade, grade to the stage list (after the last stage to
     * the ending, and that to the title); the exit confirmation exits, the reset confirmation
     * resets. The timer's event 62 ends a running stage; Back in a running stage pauses it.
     */
    static boolean handleEvent(int event) {
        if (executeCommand(getTransitionTarget(event))) return true;
        if (event == 54 && tickStart()) return true;
        if (event == 62 && isInGame() && stageStarted) {
            endStage(true);
            return true;
        }
        // The loading screen takes no key; the sound question takes Yes and No.
        if (getCurrentState() == 8) {
            if (contentLoaded && (event == 46 || event == 47)) answerSound(event == 46);
            return true;
        }
        if (event == 49 && getCurrentState() == 4) {
            continueStage();
            return true;
        }
        // BACK skips a splash picture as Select does; the language list has no way back.
        if (event == 49 && getCurrentState() == 5) event = 43;
        if (event == 49 && getCurrentState() != 7) {
            // BACK during a stage pauses it, as a focus loss does; the pause's "Main menu" leaves it.
            if (isInGame() && stageStarted) pauseStage();
            else goBack();
            return true;
        }
        if (event != 43) return false;
        processSelectKey();
        switch (getCurrentState()) {
            case 5: nextSplash(); break;
            case 7: chooseListedLanguage(); break;
            case 0: showScreen(1); break;
            case 1: helpPage = 0; instance.resetOption(); showScreen(mainMenuScreens[getCursorPos()]); updateMenuLabel(); break;
            case 12: helpPage = (helpPage + 1) % 4; updateMenuLabel(); break;
            case 41: showScreen(47); break;
            case 47: hardMode = getCursorPos() == 1; score = 0; showScreen(32); break;
            case 32:
                if (stageCursor >= getCursorLimit()) return false;
                if (gameMode == 0) stageCount = stageCursor; else lastStage = stageCursor;
                showScreen(3);
                break;
            case 3: showScreen(2); enterStage(); break;
            case 4: if (getCursorPos() == 0) continueStage(); else { instance.resume(); stageStarted = false; switchScreen(1, true); } break;
            case 9: showScreen(10); break;
            case 10: if (lastStage == 12) showScreen(17); else { showScreen(32); stageCursor = currentStage(); } break;
            case 17: showScreen(0); break;
            case 15: instance.requestExit(); break;
            case 16: resetProgress(); saveResult(); goBack(); break;
            default: return false;
        }
        // Nothing sounds before "Enable sounds?" is answered (no settings saved yet).
        if (readStore(settingsPath) == null) return true;
        playConfirmSound();
        return true;
    }

    // Posts an event (a command id or 55..62) for the next tick.
    static void postEvent(int id) {
        pendingEvent = id;
    }

    static boolean isPendingActive() {
        return pendingEvent != -1;
    }

    static void queueKey(int code, int arg) {
        postEvent(code);
    }

    static boolean isActionHeld(int action) {
        return (heldActions >> action & 1) != 0;
    }

    // The held directions as a mask: 1 up, 2 right, 4 down, 8 left.
    static int heldDirectionMask(boolean held) {
        return (isActionHeld(1) ? 1 : 0) | (isActionHeld(5) ? 2 : 0) | (isActionHeld(6) ? 4 : 0) | (isActionHeld(2) ? 8 : 0);
    }

    // Moves the cursor of the current list up or down; true when it moved.
    static boolean adjustSelection(int keyCode) {
        int cursor = getCursorPos();
        int limit = getCursorLimit();
        if (limit <= 0) return false;
        int moved = scrollIndex(cursor, limit, true);
        if (moved == cursor) return false;
        setCursorPos(moved);
        return true;
    }

    static void resetKeys() {
        clearKeyBuffer();
        clearHeldActions();
        pressedActions = 0L;
        releasedKeysMask = 0L;
    }

    // An empty hook, like onStart/onStop/onInit: nothing reads a key delay.
    static void setKeyDelay(int delay) {
    }

    static void queuePointer(int action, int x, int y) {
        // A move right after a move only updates the position.
        if (action == 2 && pointerQueueLength > 0 && pointerQueue[pointerQueueLength - 3] == 2) {
            pointerQueueLength -= 3;
        }
        if (pointerQueueLength < 48) {
            pointerQueue[pointerQueueLength++] = action;
            pointerQueue[pointerQueueLength++] = x;
            pointerQueue[pointerQueueLength++] = y;
        }
    }

    // A press (1) holds as 2 from the next frame, a release (4) clears to 0; a new pointer action
    // replaces either.
    static void stepPointerState(int mode) {
        pointerState = pointerAction != 0 ? pointerAction : mode == 1 ? 2 : mode == 4 ? 0 : mode;
        pointerAction = 0;
    }

    /**
     * Bit 0 while the pointer is held inside b, bit 1 when it is released there; b counts only
     * where it lies inside a, the area that shows it (the pointer and the rectangles in the same
     * coordinates). The four flags are not told apart.
     */
    static int encodeFlagsFull(long a, long b, boolean c, boolean d, boolean e, boolean f, boolean g, int h) {
        int flags = 0;
        boolean inside = inRect(a, pointerX, pointerY) && inRect(b, pointerX, pointerY);
        if (isPointerHeld() && inside) flags |= 1;
        if (isPointerReleased() && inside) flags |= 2;
        return flags;
    }

    static boolean inRect(long r, int x, int y) {
        return x >= rectLeft(r) && y >= rectTop(r) && x < rectLeft(r) + rectWidth(r) && y < rectTop(r) + rectHeight(r);
    }

    /**
     * Puts the commands in actionCommands by game action: Select (43) on the primary soft key and fire
     * (8), Back (49) on the secondary soft key and the back key (13). A mask of 0 clears them.
     * Returns true when the mask or the mode changed.
     */
    static boolean setCommands(int mask, int mode) {
        boolean changed = mask != commandMask || mode != commandMode;
        commandMask = mask;
        commandMode = mode;
        for (int i = 0; i < 16; i++) actionCommands[i] = -0x80;
        if (mask != 0) {
            // The sound question (8 once loaded) has Yes (46) and No (47) there, also after a resize.
            boolean question = getCurrentState() == 8 && contentLoaded;
            actionCommands[0] = actionCommands[8] = question ? 46 : 43;
            actionCommands[1] = actionCommands[13] = question ? 47 : 49;
        }
        return changed;
    }

    static int defaultCommands() {
        return 32888;
    }

    static int extraCommands() {
        return pauseCommands;
    }

    static int menuCommandMask() {
        return menuCommands;
    }

    static boolean isPending(int bit) {
        return (pendingMask & bit) != 0;
    }

    static void clearPending(int bit) {
        pendingMask &= ~bit;
    }

    /**
     * Once per tick under lock: a release whose press no tick has seen yet takes effect now, one
     * queued pointer event is taken, the click mode steps, and the pending event runs.
     */
    void drainKeys() {
        heldActions &= ~releasedKeysMask;
        pressedActions = 0L;
        releasedKeysMask = 0L;
        for (int i = 0; i < 64; i++) {
            heldKeys[i] &= (byte) ~releasedKeys[i];
            pressedKeys[i] = 0;
            releasedKeys[i] = 0;
        }
        synchronized (pointerLock) {
            if (pointerQueueLength > 0) {
                pointerAction = pointerQueue[0];
                pointerX = pointerQueue[1];
                pointerY = pointerQueue[2];
                pointerQueueLength -= 3;
                System.arraycopy(pointerQueue, 3, pointerQueue, 0, pointerQueueLength);
            }
        }
        updateState();
        int event = pendingEvent;
        pendingEvent = -1;
        if (event != -1) handleEvent(event);
    }

    /**
     * Hooks for subclasses: a key the subclass takes (true) skips the game's own handling; fire
     * while a frame is pending drops the waiting event; every cheat code reaches pressKey; loading
     * waits while loadingBlocked is true and counts pendingContent's items first; onSynced runs
     * after a sync; getPageText is the text of the page shown, if any.
     */
    boolean isKeyAccepted(int keyCode) { return false; }

    void flushCommands() { pendingEvent = -1; }

    void pressKey(int code) {}

    boolean loadingBlocked() { return false; }

    int pendingContent(int contentId) { return Integer.bitCount(pendingMask); }

    void onSynced() {}

    String getPageText() { return getCurrentState() == 12 ? helpText() : null; }

    // The rows and their counts of the lists with their own cursors: 21, 29, 32 (stages), 41 (modes).
    String getRowName(int ind) { return getItemName(ind); }

    String getColName(int ind) { return getItemName(ind); }

    String getGroupName(int ind) { return text((bonusMode ? 129 : 141) + ind); }

    String getEntryName(int ind) { return text(50 + ind); }

    int getScaleA(int ind) { return 0; }

    // A settings row is a chooser (top nibble 2) whose tier is its channel's volume 0..4.
    int getScaleB(int ind) { return getCurrentState() == 11 ? 0x20000000 | channelVolume[ind + 1] : 0; }

    int getScaleC(int ind) { return 0; }

    int cursorLimit21() { return visibleRows(); }

    int cursorLimit29() { return optionCount(); }

    int cursorLimit32() { return firstStageIndex(); }

    int cursorLimit41() { return visibleColumns(); }

    /**
     * Script actions (events 1-59 but 36) and conditions 1-27 of the node machine. These are
     * empty hooks for subclasses.
     */
    void scriptAction1() {}
    void scriptAction2() {}
    void scriptAction3() {}
    void scriptAction4() {}
    void scriptAction5() {}
    void scriptAction6() {}
    void scriptAction7() {}
    void scriptAction8() {}
    void scriptAction9() {}
    void scriptAction10() {}
    void scriptAction11() {}
    void scriptAction12() {}
    void scriptAction13() {}
    void scriptAction14() {}
    void scriptAction15() {}
    void scriptAction16() {}
    void scriptAction17() {}
    void scriptAction18() {}
    void scriptAction19() {}
    void scriptAction20() {}
    void scriptAction21() {}
    void scriptAction22() {}
    void scriptAction23() {}
    void scriptAction24() {}
    void scriptAction25() {}
    void scriptAction26() {}
    void scriptAction27() {}
    void scriptAction28() {}
    void scriptAction29() {}
    void scriptAction30() {}
    void scriptAction31() {}
    void scriptAction32() {}
    void scriptAction33() {}
    void scriptAction34() {}
    void scriptAction35() {}
    void scriptAction37() {}
    void scriptAction38() {}
    void scriptAction39() {}
    void scriptAction40() {}
    void scriptAction41() {}
    void scriptAction42() {}
    void scriptAction43() {}
    void scriptAction44() {}
    void scriptAction45() {}
    void scriptAction46() {}
    void scriptAction47() {}
    void scriptAction48() {}
    void scriptAction49() {}
    void scriptAction50() {}
    void scriptAction51() {}
    void scriptAction52() {}
    void scriptAction53() {}
    void scriptAction54() {}
    void scriptAction55() {}
    void scriptAction56() {}
    void scriptAction57() {}
    void scriptAction58() {}
    void scriptAction59() {}
    boolean scriptCondition1() { return false; }
    boolean scriptCondition2() { return false; }
    boolean scriptCondition3() { return false; }
    boolean scriptCondition4() { return false; }
    boolean scriptCondition5() { return false; }
    boolean scriptCondition6() { return false; }
    boolean scriptCondition7() { return false; }
    boolean scriptCondition8() { return false; }
    boolean scriptCondition9() { return false; }
    boolean scriptCondition10() { return false; }
    boolean scriptCondition11() { return false; }
    boolean scriptCondition12() { return false; }
    boolean scriptCondition13() { return false; }
    boolean scriptCondition14() { return false; }
    boolean scriptCondition15() { return false; }
    boolean scriptCondition16() { return false; }
    boolean scriptCondition17() { return false; }
    boolean scriptCondition18() { return false; }
    boolean scriptCondition19() { return false; }
    boolean scriptCondition20() { return false; }
    boolean scriptCondition21() { return false; }
    boolean scriptCondition22() { return false; }
    boolean scriptCondition23() { return false; }
    boolean scriptCondition24() { return false; }
    boolean scriptCondition25() { return false; }
    boolean scriptCondition26() { return false; }
    boolean scriptCondition27() { return false; }

    static int stageIndex;
    static int menuIndex;
    static int scrollY;
    static int[] slotLastSeen;
    static int liveEntityCount;
    static int scanIndex;
    static int visibleEntityCount;
    static int randomState;
    static int gridWidthPx;
    static int subColumnCount;
    static int scanColumnLimit;
    static int scanRowLimit;
    static boolean flagLocked;
    static int boundX;
    static int boundY;
    static int viewRight;
    static int viewBottom;
    static int targetX;
    static int targetY;
    static long lastTime;
    static int scrollX;
    static int frameCounter;
    static int pauseTimer;
    static int colCount;
    static int layerWidth;
    static Image backgroundImage;
    static int bufferLength;
    static int cursorIndex;
    static boolean muted;
    static boolean gameOver2;
    static boolean active;
    static int level;
    static int alertCount;
    private static int soundOpCount;
    private static boolean flagF;
    static int selectedIndex;
    private static int pointerState;
    private static String settingsPath;
    static int playingSoundCount;
    private static final int[] soundOps = new int[16];
    protected static final Object[] slotResources = new Object[19];
    private static boolean[] channelEnabled = {true, true, true};
    private static int[] cursors = {-1, -1, -1};
    private static Object monitor;
    static int[] xPositions;
    static int[] entitiesByX;
    static int[] activeIds;
    static int[] bodyGravity;
    static int[] anchors;
    static int[] sourceRowIdx;
    static StringBuffer textBuffer;

    static final void drawCell(Graphics graphics, int px, int py, int cellType, int arg, int index) {
        // Only types 66 to 77 with arg 0 to 8 are filled with a level colour. A negative arg
        // passes this check but reaches default and draws nothing.
        if (cellType >= 66 && cellType <= 77 && arg < 9) {
            switch (arg) {
                case 0:
                    applyColor(graphics, ScreenLayout.baseColors[currentLevel]);
                    break;
                case 1:
                    applyColor(graphics, ScreenLayout.lightColors[currentLevel]);
                    break;
                case 2:
                    applyColor(graphics, ScreenLayout.darkColors[currentLevel]);
                    break;
                case 3:
                    applyColor(graphics, ScreenLayout.edgeColors[currentLevel]);
                    break;
                case 4:
                    applyColor(graphics, ScreenLayout.shadowColors[currentLevel]);
                    break;
                case 5:
                    applyColor(graphics, ScreenLayout.highlightColors[currentLevel]);
                    break;
                case 6:
                    applyColor(graphics, 2040612);
                    break;
                case 7:
                    applyColor(graphics, ScreenLayout.outlineColors[currentLevel]);
                    break;
                case 8:
                    applyColor(graphics, ScreenLayout.detailColors[currentLevel]);
                    break;
                default:
                    return;
            }
            if (cellTypes[index] < 30) {
                // 127 falls in the 30-or-more range that computeRuns treats as empty.
                cellTypes[index] = 127;
            }

            fillIfPositive(graphics, px, py, 48, 48);
            
        } else {
            drawTile(graphics, cellType, px, py, arg);
        }
    }

    static final void drawSprite(Graphics graphics, int px, int py, int widthAddition, int heightAddition, int color, int type) {
        graphics.drawRoundRect(px, py, widthAddition, heightAddition, color, type);
    }

    private static void handleAction(TextPager scroller) {
        // Back scrolling takes precedence, so at most one page moves per call.
        if (scroller.canScrollBack() && isFullscreen(false)) {
            scroller.previousPage();
            clearKeyBuffer();
            markDirty(true);
            return;
        }
        if (scroller.canScrollForward() && isNetworkMode(false)) {
            scroller.nextPage();
            clearKeyBuffer();
            markDirty(true);
        }
    }

    static final void drawTitleBar(String string, int side) {
        if (alwaysTrue() || hasCursorMoved()) {
            drawScreenBackground(side, false);
            drawTitle(string);
            drawListUnshifted(0);
            drawSoftKeyLabels();
        }
    }

    static final void showProgress(String scrollerText, int scrollerIndex, int scrollerMax) {
        // The page counter appears only with more than one page. scrollerIndex is 0-based and is
        // shown as index + 1.
        if (scrollerMax > 1) {
            textBuffer.setLength(0);

            textBuffer.append(text(180));
            replaceArg(textBuffer, 0, "" + (scrollerIndex + 1));
            replaceArg(textBuffer, 1, "" + scrollerMax);

            pushState(ScreenLayout.layout91, 0, 0);
            drawText(7, textBuffer.toString(), 3);
            popState();
        }

            pushState(ScreenLayout.layout88, 0, 0);
            drawWrappedText(canvas, 0, 0, screenWidth, screenHeight, scrollerText, 1, 1, 3, true);
        
        popState();
        // The left arrow appears only after the first page and the right only before the last. Bit
        // 1 moves one page, and bit 0 goes to drawArrow.
        if (scrollerIndex > 0) {
            long area = ScreenLayout.layout94;
            pushState(area, 0, 0);
            int touch = checkTouch(area, area, false, false, false, true);
            boolean pressed = (touch & 1) != 0;
            boolean direction = (touch & 2) != 0;

            if (direction) {
                addScrollOffset(-1);
            }
            drawArrow(pressed, 8);
            popState();
        }
        if (scrollerIndex < scrollerMax - 1) {
            long area = ScreenLayout.layout93;
            pushState(area, 0, 0);
            int touch = checkTouch(area, area, false, false, false, true);
            boolean pressed = (touch & 1) != 0;
            boolean direction = (touch & 2) != 0;

            if (direction) {
                addScrollOffset(1);
            }
            drawArrow(pressed, 2);
            popState();
        }
    }

    static final void drawMenu(String string, int side, boolean primary) {
        if (alwaysTrue()) {
            drawScreenBackground(side, false);
            if (primary) {
                showTertiaryDialog();
            }
            else {
                showPrimaryDialog();
            }
            showMessage(string, side);
            drawSoftKeyLabels();
        }
    }

    static final void setEffectsOn(boolean on) {
        setChannelOn(on, 2);
    }

    static final void drawPanel(boolean down, int alpha) {
        drawPanel(down, false, true, 0);
        drawArrow(down, alpha);
    }

    static final void drawFrame(boolean pushedInLeft, boolean pushedInRight) {
        Graphics paint = canvas;
        applyColor(paint, 14279409);
        drawRowRange(paint, 0, 8, screenHeight - 6);
        drawRowRange(paint, 1, 6, screenHeight - 4);
        drawRowRange(paint, 2, screenHeight - 6, screenHeight - 3);
        drawRowRange(paint, 3, screenHeight - 4, screenHeight - 2);
        drawRowRange(paint, 4, screenHeight - 3, screenHeight - 2);
        drawRowRange(paint, 5, screenHeight - 3, screenHeight - 3);
        fillIfPositive(paint, 5, screenHeight - 2, screenWidth - 10, 2);
        drawRowRange(paint, screenWidth - 1, 8, screenHeight - 6);
        drawRowRange(paint, screenWidth - 2, 6, screenHeight - 4);
        drawRowRange(paint, screenWidth - 3, screenHeight - 6, screenHeight - 3);
        drawRowRange(paint, screenWidth - 4, screenHeight - 4, screenHeight - 2);
        drawRowRange(paint, screenWidth - 5, screenHeight - 3, screenHeight - 2);
        drawRowRange(paint, screenWidth - 6, screenHeight - 3, screenHeight - 3);
        applyColor(paint, 11387106);
        drawRowRange(paint, 2, screenHeight - 8, screenHeight - 7);
        drawRowRange(paint, 3, screenHeight - 6, screenHeight - 5);
        fillIfPositive(paint, 4, screenHeight - 5, 2, 2);
        fillIfPositive(paint, 6, screenHeight - 4, screenWidth - 12, 2);
        fillIfPositive(paint, screenWidth - 6, screenHeight - 5, 2, 2);
        drawRowRange(paint, screenWidth - 4, screenHeight - 6, screenHeight - 5);
        drawRowRange(paint, screenWidth - 3, screenHeight - 8, screenHeight - 7);
        applyColor(paint, pushedInLeft ? 6405867 : 12841215);
        fillSpan(paint, 6, 0, 6);
        fillSpan(paint, screenWidth - 7, 0, screenWidth - 7);
        fillSpan(paint, 4, 1, 4);
        fillSpan(paint, screenWidth - 5, 1, screenWidth - 5);
        fillSpan(paint, 3, 2, 3);
        fillSpan(paint, screenWidth - 4, 2, screenWidth - 4);
        fillSpan(paint, 2, 4, 2);
        fillSpan(paint, screenWidth - 3, 4, screenWidth - 3);
        applyColor(paint, pushedInLeft ? 6400478 : 12839417);
        fillSpan(paint, 2, screenHeight - 9, 2);
        fillSpan(paint, screenWidth - 3, screenHeight - 9, screenWidth - 3);
        fillSpan(paint, 3, screenHeight - 7, 3);
        fillSpan(paint, screenWidth - 4, screenHeight - 7, screenWidth - 4);
        fillSpan(paint, 4, screenHeight - 6, 4);
        fillSpan(paint, screenWidth - 5, screenHeight - 6, screenWidth - 5);
        fillSpan(paint, 6, screenHeight - 5, 6);
        fillSpan(paint, screenWidth - 7, screenHeight - 5, screenWidth - 7);
        applyColor(paint, pushedInLeft ? 29106 : 10479103);
        fillIfPositive(paint, 7, 0, screenWidth - 14, 1);
        fillIfPositive(paint, 5, 1, screenWidth - 10, 1);
        fillIfPositive(paint, 4, 2, screenWidth - 8, 1);
        fillIfPositive(paint, 3, 3, screenWidth - 6, 2);
        fillIfPositive(paint, 2, 5, screenWidth - 4, screenHeight - 14);
        fillIfPositive(paint, 3, screenHeight - 9, screenWidth - 6, 2);
        fillIfPositive(paint, 4, screenHeight - 7, screenWidth - 8, 1);
        fillIfPositive(paint, 5, screenHeight - 6, screenWidth - 10, 1);
        fillIfPositive(paint, 7, screenHeight - 5, screenWidth - 14, 1);
        applyColor(paint, pushedInLeft ? 2202329 : 12841215);
        fillIfPositive(paint, 7, 1, screenWidth - 14, 1);
        int rowY = 2;
        // pushedInRight grows the band from 3 to 5 rows and pushes the rows below down by 2.
        if (pushedInRight) {
            fillIfPositive(paint, 6, rowY, screenWidth - 12, 5);
            rowY += 5;
        } else {
            fillIfPositive(paint, 6, rowY, screenWidth - 12, 3);
            rowY += 3;
        }
        fillIfPositive(paint, 7, rowY, screenWidth - 14, 2);
        rowY += 2;
        fillIfPositive(paint, 8, rowY, screenWidth - 16, 1);
        rowY++;
        fillIfPositive(paint, 10, rowY, screenWidth - 20, 1);
        fillIfPositive(paint, 14, rowY + 1, screenWidth - 28, 1);
    }

    static final boolean checkValue(int mode, String string) {
        return false;
    }

    static final boolean layoutLabels(boolean bottom, String primaryName, String secondaryName, boolean allowSmall) {
        int textStyle = 1;
        boolean tapped = false;
        if (allowSmall) {
            textStyle = getFont(true, allowSmall);
        }
        // bottom swaps the given names. Otherwise both names come from the current soft-key state
        // and the given ones are ignored.
        if (bottom) {
            String text = secondaryName;
            secondaryName = primaryName;
            primaryName = text;
        } else {
            secondaryName = getPrimaryName();
            // These are identity comparisons: only the instances text returns match, not
            // equal text.
            if (secondaryName == text(10) || secondaryName == text(21)) {
                secondaryName = null;
            }
            primaryName = getSecondaryName();
            if (getSecondaryId() == 44) {
                primaryName = null;
            }
        }
        int primaryId = getPrimaryId();
        int secondaryId = getSecondaryId();
        if (secondaryName != null) {
            int drawWidth = measureEntry(textStyle, secondaryName) + (ScreenLayout.labelPadding - ScreenLayout.labelInset);
            tapped |= drawHud(allowSmall, packCoords(ScreenLayout.layout5A, ScreenLayout.layout5B, drawWidth, ScreenLayout.layout5D), primaryId, secondaryName);
        }
        if (primaryName != null) {
            int drawWidth = measureEntry(textStyle, primaryName) + (ScreenLayout.labelPadding - ScreenLayout.labelInset);
            // The primary label is right-aligned to the bar's right edge, and the secondary one
            // starts at its left edge.
            tapped |= drawHud(allowSmall, packCoords(ScreenLayout.layout5A + ScreenLayout.layout5C - drawWidth, ScreenLayout.layout5B, drawWidth, ScreenLayout.layout5D), secondaryId, primaryName);
        }
        return tapped;
    }

    static final boolean isPointerHeld() {
        return pointerState == 1 || pointerState == 2;
    }

    static final boolean isPointerPressed() {
        return pointerState == 1;
    }

    static final boolean isPointerReleased() {
        return pointerState == 4;
    }

    static final void updateState() {
        // The mode is read before stepPointerState so that a change to or from 0 still calls
        // markDirty.
        synchronized (monitor) {
            int curMode = pointerState;
            stepPointerState(curMode);
            if (pointerState != 0 || curMode != 0) {
                markDirty(true);
            }
        }
    }

    static void saveSettings() {
        // Nothing is saved without a path, and any exception from persisting is swallowed.
        if (settingsPath != null) {
            try {
                instance.persistSettings(settingsPath);
            } catch (Exception ignoredException) {
            }
        }
    }

    static final void initGrid() {
        clearCellMap();
        currentTick = 0;
        animFrame = toFixed(boardCols * 48);
        gridWidthPx = toFixed(mapWidth * 48);

        resetSprites();
    }

    static final void clearCellMap() {
        if(cellMap == null) {
            // Allocated once at 1020 rows and zeroed on every call, whatever mapWidth is.
            cellMap = new int[1020][8];
        }

        for(int i=0; i<1020; i++) {
            for(int j=0; j<8; j++) {
                cellMap[i][j] = 0;
            }
        }
        subColumnCount = mapWidth * 6;
        scanColumnLimit = mapWidth * 48 * 6;
        scanRowLimit = boardCols * 48 * 6;
    }

    /**
     * At most 16 events are held; further values are dropped without notice.
     */
    private static final void pushSoundOp(int value) {
        if (soundOpCount < 16) {
            soundOps[soundOpCount++] = value;
        }
    }

    /**
     * Builds the vertical runs of solid cells down the board for each of the mapWidth * 6
     * sub-columns. Each run is stored as begin << 16 | end in sixths of a cell, so boardCols * 6
     * must fit in 16 bits. A trailing 0 entry follows the last run of each column.
     */
    static final void computeRuns() {
        for (int col = 0; col < subColumnCount; col++) {
            int block = col / 6;
            int runCount = 0;
            int runBegin = -1;
            for (int row = 0; row < boardCols; row++) {
                // Six sub-columns share one map column, and cellTypes is row-major with mapWidth
                // cells per row.
                int cellValue = cellTypes[mapWidth * row + block];
                if (cellValue >= 57 && cellValue <= 60) {
                    // Values 57 to 60 map to 25, 18, 11 and 4, and 61 to 64 map to 24, 17, 10 and
                    // 3; for example, 59 gives 25 - 2 * 7 = 11.
                    cellValue = 25 - (cellValue - 57) * 7;
                }
                if (cellValue >= 61 && cellValue <= 64) {
                    cellValue = 24 - (cellValue - 61) * 7;
                }
                // Values of 0 or less and 30 or more count as empty and close any open run.
                if (cellValue <= 0 || cellValue >= 30) {
                    if (runBegin != -1) {
                        runCount = setGridValue(col, runCount, runBegin << 16 | row * 6);
                        runBegin = -1;
                    }
                } else if (runBegin == -1) {
                    int endCoord = (row + 1) * 6;
                    runBegin = applyRowOffset(cellValue, endCoord, col % 6);
                    // A start equal to the cell's bottom edge means the cell covers nothing in
                    // this sub-column, so no run opens.
                    if (runBegin == endCoord) {
                        runBegin = -1;
                    }
                } else if (cellValue > 1) {
                    int endCoord = (row + 1) * 6;
                    int endOther = offsetX(cellValue, endCoord, col % 6);
                    if (endOther != endCoord) {
                        runCount = setGridValue(col, runCount, runBegin << 16 | endOther);
                        runBegin = -1;
                    }
                }
            }
            // A run still open after the last row ends at the board bottom, boardCols * 6.
            setGridValue(col, runBegin != -1 ? setGridValue(col, runCount, runBegin << 16 | boardCols * 6) : runCount, 0);
        }
    }

    private static final boolean isEnabled(int channel) {
        return channelEnabled[channel];
    }

    static final void resetSprites() {
        for(int i=0; i<65; i++) {
            // -1 marks a free entity slot, which updateSprites and drawVisible skip. slotTypes
            // must already hold at least 65 entries.
            slotTypes[i] = -1;
        }
        // Allocated on the first call only; later resets leave their contents.
        if(slotLastSeen == null) {
            slotLastSeen = new int[65];
            accumX = new int[65];
            accumY = new int[65];
        }
        firstFreeSlot = 0;
        liveEntityCount = 0;
        activeCount2 = 0;
        scanIndex = 0;
    }

    private static final boolean playSoundOp(int info) {
        // packed as: bits 28-31 command, 22-27 entry, 15-21 second value, 0-14 first value
        int kind = (0xFC00000 & info) >> 22;
        int px = (0x3F8000 & info) >> 15;
        int py = 0x7FFF & info;
        // The arithmetic shift keeps the sign bit, so a command must stay below 8 to decode as
        // positive.
        int keyCode = (0xF0000000 & info) >> 28;
        // Commands 1 to 3 give slots 0 to 2, which index cursors. Command 1 takes the first
        // branch, so the other branches expect 2 or 3.
        int slot = keyCode - 1;
        // kind indexes the 19-entry arrays, so it must be below 19. A kind with no sprite returns
        // true without touching any slot.
        if (soundSlots[kind] == null) {
            return true;
        }
        // The effects (channel 2, not looping) start again too: a played-out one still holds its
        // slot, which is freed first.
        if (keyCode == 3 && !soundSlots[kind].isLooping() && soundPlayers[kind].isBound(true)) {
            soundPlayers[kind].release(0);
            playingSoundCount--;
            cursors[2] = -1;
        }

        if(keyCode == 1) {
            if(flagF)
                return true;
            // Command 1 first stops a bound slot of this entry, then falls through to load it
            // again.
            if(soundPlayers[kind] != null && soundPlayers[kind].isBound(true)) {
                soundPlayers[kind].release(0);
                playingSoundCount--;
            }
        }
        else if(kind == cursors[1] || kind == cursors[2]) {
            if(flagF)
                return false;
            AnimSlot b = findSlotFor(kind);
            if(b != null)
                b.setPosition(py, px);
            return b != null;
        }
        else {
            for(int i=0; i<19; i++) {
                if(soundPlayers[i] != null && soundPlayers[i].isBound(true) && soundPlayers[i].getSprite().getId() == kind) {
                    // Cannot be null: the loop has just found a bound slot with this id.
                    findSlotFor(kind).setPosition(py, px);
                    cursors[slot] = kind;
                    return true;
                }
            }
        }

        // With flagF set or the slot inactive, nothing loads, and the result tells whether the
        // entry is non-looping.
        if (flagF || !isChannelAudible(slot)) {
            return !soundSlots[kind].isLooping();
        }

        // An entry ranked below the one its channel cursor plays returns true without loading.
        if(slot != 0 && cursors[slot] != -1 && findSlotFor(cursors[slot]).getSlotPriority() > soundSlots[kind].getPriority())
            return true;

        // At the cap of 4 one slot is evicted first. If none qualifies, the count stays at 4 and
        // nothing loads, yet true is returned.
        if(playingSoundCount >= 4)
            evictSound(kind);

        if(playingSoundCount < 4) {
            if(soundPlayers[kind].start(py, px)) {
                playingSoundCount++;

                if(slot != 0)
                    cursors[slot] = kind;
            }
            else return false;
        }

        return true;
    }

    static final void updateSprites() {
        computeBounds();
        int processed = 0;
        for(int i=0; i<65; i++) {
            byte mode = slotTypes[i];
            if(mode != -1) {
                if(isTimedEvent(mode)) {
                    int delay = getEventDelay(i);
                    // Progress is counted in 1/1024 steps: a delay of 40 with 30 ticks elapsed
                    // gives (30 << 10) / 40 = 768. A delay of -1 keeps it at 0, so such entities
                    // never expire here.
                    int ratio = delay == -1 ? 0 : ((getTimerValue() - entityStartTime[i])<<10)/delay;
                    if (ratio > 1024)  {
                        ratio = 1024;
                    }
                    if (ratio == 1024) {
                        destroyEntity(i);
                        continue;
                    }
                }

                processed++;
                int oldX = xPositions[i];

                switch (slotTypes[i]) {
                    case 2:
                        // Pickups only count for entities drawn on this or the previous tick,
                        // since drawVisible stamps slotLastSeen.
                        if (slotLastSeen[i] >= currentTick - 1) {
                            if (gameOver2) {
                                if (isNearObject(0, i) || isNearObject(1, i)) {
                                    // A level of 0 or more ends at exactly 1600.
                                    level += 1600;
                                    if (level >= 1600) {
                                        level = 1600;
                                    }
                                    playPickupSound();
                                    destroyEntity(i);
                                    // Returning ends the whole pass, so entities after i are not
                                    // updated this tick.
                                    return;
                                }
                            } else if (isNearObject(3, i) || isNearObject(2, i)) {
                                // bodyGravity[1] is set only on the first pickup. The count is
                                // capped at 2 when active is set and at 3 otherwise.
                                if (alertCount <= 0) {
                                    bodyGravity[1] = -634880;
                                }
                                alertCount++;
                                if (alertCount > (active ? 2 : 3)) {
                                    alertCount = active ? 2 : 3;
                                }
                                playPickupSound();
                                destroyEntity(i);
                                return;
                            }
                        }
                        break;
                    case 4:
                        if (slotLastSeen[i] >= currentTick - 1 && !gameOver2 && (isNearObject(2, i) || isNearObject(3, i))) {
                            addCounter(1);
                            progressChanged = true;
                            destroyEntity(i);
                            markItemFound(i);
                            return;
                        }
                        break;
                    case 17:
                    case 18:
                        seedRandom(948914 * i);
                        int animIndex = animTable[i];
                        int isLeftBand = slotTypes[i] == 17 ? 1 : 0;
                        int triggerTick = baseX[i];
                        int dropScreenX = accumX[i] - cameraX;

                        // Type 18 triggers within 48 of the screen centre, and type 17 anywhere
                        // between 96 and width - 48. baseX holds the trigger tick and stays 0
                        // until then.
                        if (triggerTick == 0 && (isLeftBand == 0 && dropScreenX > (ScreenSize.width >> 1) - 48 && dropScreenX < (ScreenSize.width >> 1) + 48 || (isLeftBand != 0 && dropScreenX < ScreenSize.width - 48 && dropScreenX > 96))) {
                            triggerTick = currentTick;
                            baseX[i] = triggerTick;
                        }
                        if (triggerTick == 0) {
                            // Untriggered entities flip animTable between 0 and 1 every 64 ticks,
                            // phase-shifted by a random 0 to 511.
                            int idx = (currentTick + (nextRandom() & 0x1ff)) >> 6 & 1;
                            animTable[i] = idx;
                        }
                        else {
                            seedRandom(triggerTick + i);
                            int randomOffset = nextRandom() & 0x3f;
                            // Type 18 uses its last animTable value times 128 plus 16 to 79; type
                            // 17 uses 256 to 319.
                            int moveDirection = isLeftBand == 0 ? (animIndex << 7) + 16 + randomOffset : randomOffset + 256;
                            // Speed runs from 150 * 48 >> 10 = 7 to 213 * 48 >> 10 = 9.
                            int speedMultiplier = ((nextRandom() & 0x3f) + 150) * 48 >> 10;
                            int scaleToX = scaleByCos(moveDirection, speedMultiplier);
                            int scaleToY = scaleByTable(moveDirection, speedMultiplier);
                            // xPositions and yPositions take the step in toFixed units, while
                            // accumX and accumY take it raw; both pairs move together.
                            xPositions[i] += toFixed(scaleToX);
                            yPositions[i] -= toFixed(scaleToY);
                            accumX[i] += scaleToX;
                            accumY[i] -= scaleToY;

                            // With entityStartTime at 100, the entity is removed at tick 111.
                            if (currentTick - entityStartTime[i] > 10) {
                                destroyEntity(i);
                            }
                        }
                        break;
                    case 21:
                        updateSpriteTrack(i);
                        break;
                    case 23:
                    case 24:
                        updateSpriteCurve(i);
                        break;
                    case 33:
                        moveEntity(i);
                        break;
                    default:
                        break;
                }

                // updateVisible scans entitiesByX assuming ascending x and stops at the first
                // entity out of range, so a moved entity has to be reordered.
                if (slotTypes[i] != -1 && oldX != xPositions[i]) {
                    reorderEntity(i);
                }

                // The check follows the update, so at least one live entity is processed even when
                // liveEntityCount is 0.
                if (processed >= liveEntityCount) {
                    break;
                }
            }
        }
    }

    /**
     * Command minus 4 gives the channel, so commands 4 to 6 address channels 0 to 2. The low field
     * is passed to release, and bits 15 to 21 are not read.
     */
    private static final void stopSoundOp(int info) {
        int entry = (0xFC00000 & info) >> 22;
        int index = 0x7FFF & info;
        int channel = ((0xF0000000 & info) >> 28) - 4;
        for(int i=0; i<19; i++) {
            if (soundPlayers[i] != null && soundPlayers[i].isBound(true)) {
                if(soundPlayers[i].getSprite().getChannel() != channel) continue;
                // entry 63 releases every slot of the channel
                if(entry == 63 || soundPlayers[i].getSprite().getId() == entry) {
                    soundPlayers[i].release(index);
                    // One decrement per released slot keeps playingSoundCount in step with the cap of
                    // 4 that playSoundOp enforces.
                    playingSoundCount--;
                }
            }
        }

        if(channel != 0) {
            cursors[channel] = -1;
        }
    }

    /**
     * Picks a bound slot to evict for entryIndex and releases it, or returns null when none
     * qualifies. A channel 0 slot yields to equal or higher priority, and among ties the last
     * index wins. A slot on channel 1 or 2 yields to a channel 0 request only at strictly lower
     * priority, and to another nonzero channel at equal or lower priority; in both cases the first
     * index wins ties.
     */
    private static final AnimSlot evictSound(int entryIndex) {
        Sprite info = soundSlots[entryIndex];
        int priority = info.getPriority();
        int channel = info.getChannel();
        int minPriority = Integer.MAX_VALUE;

        int minIndex = -1;
        for(int i=0; i<19; i++) {
            if(soundPlayers[i] == null || !soundPlayers[i].isBound(true)) continue;

            int otherPriority = soundPlayers[i].getSlotPriority();
            int otherChannel = soundPlayers[i].getSprite().getChannel();
            if (
                    (otherChannel == 0 && otherPriority <= priority && otherPriority <= minPriority) ||
                    (otherChannel != 0 && channel == 0 && otherPriority < priority && otherPriority < minPriority) ||
                    (otherChannel != 0 && channel != 0 && otherPriority <= priority && otherPriority < minPriority)) {
                minPriority = otherPriority;
                minIndex = i;
            }
        }

        if (minIndex != -1) {
            boolean looping = soundPlayers[minIndex].getSprite().isLooping();
            int entryType = soundPlayers[minIndex].getSprite().getId();
            int otherChannel = soundPlayers[minIndex].getSprite().getChannel();
            // Read before the release below, which calls release on this slot, so the re-queued
            // event carries the value from before eviction.
            int playPosition = soundPlayers[minIndex].getPlayPosition();
            // Command channel + 4 with a zero low field releases every bound slot of this entry on
            // its channel. It decrements playingSoundCount once per slot and clears the channel cursor
            // unless the channel is 0.
            stopSoundOp(packOp(otherChannel + 4, entryType, 0, 0));

            // Non-looping entries and evictions within the same channel are simply dropped. Only a
            // looping entry pushed out by another channel is re-queued.
            if (!looping || otherChannel == channel) {
                return soundPlayers[minIndex];
            }

            // only re-queue the evicted entry when no pending event already refers to it
            boolean hasMatch = false;

            int i = 0;
            while (true) {
                if (i >= soundOpCount) break;
                int opType = (0xF0000000 & soundOps[i]) >> 28;
                // Command 7 matches regardless of channel. Release commands (channel + 4) and play
                // commands (channel + 1) match only for the same entry.
                if (opType == 7 || (opType == otherChannel + 4 && (((0xFC00000 & soundOps[i]) >> 22) == 63 || ((0xFC00000 & soundOps[i]) >> 22) == entryType)) || (opType == otherChannel + 1 && ((0xFC00000 & soundOps[i]) >> 22) == entryType)) {
                    hasMatch = true;
                    break;
                }

                i++;
            }

            if (!hasMatch) {
                queueSoundOp(otherChannel + 1, entryType, playPosition, 0);
            }

            return soundPlayers[minIndex];
        }

        return null;
    }


    static void updateVisible() {
        // Clamping to liveEntityCount - 1 and then to 0 leaves scanIndex at 0 when liveEntityCount is 0.
        if(scanIndex > liveEntityCount) {
            scanIndex = liveEntityCount - 1;
        }
        if(scanIndex < 0) {
            scanIndex = 0;
        }
        int ticker = scanIndex;
        int screenSpanX = toFixed(screenWidth);
        int screenSpanY = toFixed(screenHeight);
        int maxDistX = screenSpanX + 98304;
        int maxDistY = screenSpanY + 196608;
        int cameraLeft = boundX - 98304;
        // Steps the scan start back while earlier entities lie right of cameraLeft, or forward
        // past those left of it, so a small camera move costs only a few steps.
        while(ticker > 0 && xPositions[entitiesByX[ticker - 1]] > cameraLeft) {
            ticker--;
        }

        if(ticker == scanIndex) {
            while(ticker < liveEntityCount && xPositions[entitiesByX[ticker]] < cameraLeft)
                ticker++;
        }
        scanIndex = ticker;

        int maxDistX2 = maxDistX + boundX;

        int count = 0;
        while(ticker < liveEntityCount) {
            int idx = entitiesByX[ticker];
            int distX = abs(xPositions[idx] - boundX);

            if (distX <= maxDistX2) {
                int distY = abs(yPositions[idx] - boundY);

                if(distY <= maxDistY) {

                    if (distX < (entityWidth(slotTypes[idx]) >> 1) + screenSpanX && distY < entityHalfHeight(slotTypes[idx]) + screenSpanY) {
                        activeIds[count] = idx;
                        count++;
                    }

                }
            } else
                break;
            ticker++;
        }

        // drawVisible reads only the first visibleEntityCount entries of activeIds.
        visibleEntityCount = count;
    }

    static void drawVisible() {
        int nowTicks = getTimerValue();

        int idx;
        byte mode;
        int px;
        int py;
        int delay;
        int ratio;
        for(int i=0; i<visibleEntityCount; i++) {
            idx = activeIds[i];
            mode = slotTypes[idx];
            if(mode != -1) {
                px = accumX[idx];
                py = accumY[idx];

                // updateSprites checks this stamp before allowing a pickup.
                slotLastSeen[idx] = currentTick;
                if(isTimedEvent(mode)) {
                    delay = getEventDelay(idx);
                    ratio = delay == -1 ? 0 : ((nowTicks - entityStartTime[idx])<<10)/delay;
                    if (ratio > 1024)  {
                        ratio = 1024;
                    }
                    drawTile(canvas, slotTypes[idx] + 29, px, py, ratio);
                }
                else {
                    // Entities that are not printable get their start tick refreshed on every
                    // draw.
                    entityStartTime[idx] = currentTick;
                    drawIconAt(canvas, idx, px, py);
                }
            }
        }
    }

    private static final boolean hasLaterMatch(int r) {
        for (int i = r + 1; i < 19; i++) {
            if (isSpriteAt(r, i))
                return true;
        }

        return false;
    }

    static final int nextRandom() {
        // Advances the same state as advanceSeed, then returns a non-negative 31-bit value. The
        // multiply wraps in 32 bits, and + binds before &.
        randomState += 138805;
        randomState ^= 0x36728ae2;
        return randomState * 612124363 + 11 & 0x7fffffff;
    }

    private static boolean hasSprite(int r) {
        return soundSlots[r] != null && inContentSet(readTable(7, r, 0));
    }

    private static final AnimSlot findSlotFor(int entryIndex) {
        for (int i = 0; i < 19; i++) {
            AnimSlot anim = soundPlayers[i];

            if (anim != null && anim.getSprite() != null && anim.getSprite().getId() == entryIndex && anim.isBound(true)) {
                return anim;
            }
        }

        return null;
    }

    /**
     * Same state step as nextRandom without producing a value, so later draws stay in sequence.
     */
    static final void advanceSeed() {
        randomState += 138805;
        randomState ^= 0x36728ae2;
    }

    // Stage and score rules. Each stage keeps one bit per flag set in stageFlags.
    static final int currentStage() {
        return gameMode == 0 ? stageCount : lastStage;
    }

    static final int missCount() {
        return missFlag ? 1 : 0;
    }

    static final void setStageFlag(int set, int stage) {
        stageFlags[stage] |= 1 << set;
    }

    static final void clearStageFlag(int set, int stage) {
        stageFlags[stage] &= ~(1 << set);
    }

    static final boolean hasStageFlag(int set, int stage) {
        return (stageFlags[stage] >> set & 1) != 0;
    }

    // Sums column of table over the rows whose bit is set in mask.
    static final int countFlags(int table, int mask, int column) {
        int total = 0;
        for (int row = 0; row < 32; row++) {
            if ((mask >> row & 1) != 0) {
                total += readTable(table, row, column);
            }
        }
        return total;
    }

    static final void unlockExtra(int extra) {
        if ((unlockMask >> extra & 1) == 0) {
            unlockMask |= 1 << extra;
            unlockedCount++;
        }
    }

    // A cleared bonus stage is flagged in set 1, as a cleared normal stage is.
    static final void awardBonus() {
        setStageFlag(1, currentStage());
    }

    // A failed stage is the one shown again in mode 1.
    static final void failStage(int stage) {
        lastStage = stage;
    }

    // Adds points to the eight-digit number that scoreChars shows.
    static final void addScore(int points) {
        addPlayTime(points, scoreChars);
    }

    // The grade is the number of gradeLimits the score reaches, 0 to 4.
    static final int gradeFor(int points) {
        int grade = 0;
        while (grade < gradeLimits.length && points >= gradeLimits[grade]) {
            grade++;
        }
        return grade;
    }

    // 1 when the score is a new high score.
    static final int recordState() {
        return score > 0 && score == highScore ? 1 : 0;
    }

    // 0 normal, 1 hard (texts 55 and 56).
    static final int difficulty() {
        return hardMode ? 1 : 0;
    }

    static final void resetStage() {
        missFlag = false;
        comboCount = 0;
        elapsedMillis = 0;
    }

    // The game clock in milliseconds.
    static final int currentTime() {
        return getTimerValue();
    }

    static final int min(int a, int b) {
        return a < b ? a : b;
    }

    // Positions are in 1/1024 pixel: a 48-pixel cell is 49152.
    static final int toFixed(int pixels) {
        return pixels << 10;
    }

    static final int fromFixed(int position) {
        return position >> 10;
    }

    // Product with a 12-bit fixed-point factor.
    static final int scale(int value, int factor) {
        return (int) ((long) value * factor >> 12);
    }

    // Seeds nextRandom.
    static final void seedRandom(int seed) {
        randomState = seed;
    }

    // A value from 0 to 255 fixed by the three keys.
    static final int hashRandom(int a, int seed, int b) {
        int h = (a * 31 + seed) * 31 + b;
        h ^= h >>> 16;
        h *= 0x45d9f3b;
        h ^= h >>> 16;
        return h & 0xff;
    }

    // Arctangent of a 12-bit ratio from -4096 to 4096, in 512ths of a turn (-64 to 64).
    static final int atanLookup(int ratio) {
        return (int) Math.round(Math.atan(ratio / 4096.0) * 256 / Math.PI);
    }

    // The last 48-pixel cell that the span from offset, size long, reaches.
    static final int lastCellInView(int firstCell, int offset, int size) {
        return (offset + size - 1) / 48;
    }

    // Bodies of the figure: a body with a weight takes part in applySlotUpdates.
    static final void initBody(int i, int weight, int bodyRadius, int x, int y, int gravity) {
        bodyWeights[i] = weight;
        baseRadius[i] = bodyRadius;
        bodyX[i] = x;
        bodyY[i] = y;
        bodyVelocityX[i] = 0;
        bodyVelocityY[i] = 0;
        slopeTable[i] = 0;
        bodyGravity[i] = gravity;
    }

    // Joint j ties point (ax, ay) of bodyA to point (bx, by) of bodyB at restLength.
    static final void initJoint(int j, int restLength, int jointStiffness, int first, int second, int ax, int ay, int bx, int by) {
        heightTable[j] = restLength;
        stiffness[j] = jointStiffness;
        bodyA[j] = first;
        bodyB[j] = second;
        bodyAx[j] = ax;
        bodyAy[j] = ay;
        bodyBx[j] = bx;
        bodyBy[j] = by;
    }

    // An impulse at (px, py) changes the body's speed and, off its centre, its spin; the body's
    // weight divides both.
    static final void applyImpulse(int body, int ix, int iy, int px, int py) {
        bodyVelocityX[body] += (int) (((long) ix << 8) / bodyWeights[body]);
        bodyVelocityY[body] += (int) (((long) iy << 8) / bodyWeights[body]);
        slopeTable[body] += (int) (((long) (px - bodyX[body]) * iy - (long) (py - bodyY[body]) * ix) / bodyWeights[body]);
    }

    // Bit 0 of pointFlags[p] tells whether the cell under point p is solid ground.
    static final void updateGroundFlag(int p) {
        int col = positionX[p] / 49152;
        int row = (positionY[p] + radius[p]) / 49152;
        pointFlags[p] &= ~1;
        if (col >= 0 && col < mapWidth && row >= 0 && row < mapHeight && cellTypes[row * mapWidth + col] != 0) {
            pointFlags[p] |= 1;
        }
    }

    // Starts an effect of the tile's kind (tile - base) at x, y in the first free effect slot.
    static final void spawnTileEffect(int x, int y, byte tile, int base) {
        for (int i = 0; i < effectActive.length; i++) {
            if (!effectActive[i]) {
                effectActive[i] = true;
                effectX[i] = x;
                effectY[i] = y;
                effectTypes[i] = (byte) (tile - base);
                effectFrames[i] = 0;
                return;
            }
        }
    }

    // An empty hook, like onStart/onStop/onInit: nothing reads a tile's colour.
    static final void initTile(int index, int color) {
    }

    // Entities. entitiesByX[0..liveEntityCount) lists the live entities in rising x.
    static final void setCoords(int s, int x, int y) {
        xPositions[s] = x;
        yPositions[s] = y;
    }

    static final void resetEntry(int s) {
        slotLastSeen[s] = 0;
    }

    static final void reorderEntity(int s) {
        int at = 0;
        while (at < liveEntityCount && entitiesByX[at] != s) {
            at++;
        }
        if (at == liveEntityCount) {
            entitiesByX[liveEntityCount++] = s;
        }
        while (at > 0 && xPositions[entitiesByX[at - 1]] > xPositions[s]) {
            entitiesByX[at] = entitiesByX[at - 1];
            entitiesByX[--at] = s;
        }
        while (at < liveEntityCount - 1 && xPositions[entitiesByX[at + 1]] < xPositions[s]) {
            entitiesByX[at] = entitiesByX[at + 1];
            entitiesByX[++at] = s;
        }
    }

    static final void destroyEntity(int s) {
        if (slotTypes[s] == 33) {
            activeCount2--;
        }
        slotTypes[s] = -1;
        firstFreeSlot = min(firstFreeSlot, s);
        int at = 0;
        while (at < liveEntityCount && entitiesByX[at] != s) {
            at++;
        }
        if (at < liveEntityCount) {
            liveEntityCount--;
            for (; at < liveEntityCount; at++) {
                entitiesByX[at] = entitiesByX[at + 1];
            }
        }
    }

    // Type 33 moves by its speed in baseX and animTable (applyDirectionalSpeed).
    static final void moveEntity(int s) {
        xPositions[s] += baseX[s];
        yPositions[s] += animTable[s];
        accumX[s] = fromFixed(xPositions[s]);
        accumY[s] = fromFixed(yPositions[s]);
    }

    // Types 32, 33, 35 and 36 last a while (getEventDelay).
    static final boolean isTimedEvent(byte type) {
        return type == 32 || type == 33 || type == 35 || type == 36;
    }

    static final int getAnimDuration(int s) {
        return entityAnim[s];
    }

    static final void computeBounds() {
        boundX = toFixed(cameraX);
        boundY = toFixed(cameraOffsetY);
    }

    // Width and half height of an entity type's sprite (set type + 29), in position units.
    static final int entityWidth(byte type) {
        return toFixed(spriteData[type + 29][5]);
    }

    static final int entityHalfHeight(byte type) {
        return toFixed(spriteData[type + 29][6]) >> 1;
    }

    // A partly solid cell stays solid down to its bottom edge, so an open run goes on.
    static final int offsetX(int cellValue, int endCoord, int column) {
        return endCoord;
    }

    static final void enqueueEvent(int id, int arg) {
        queuedIds[queueLength] = id;
        queuedArgs[queueLength] = arg;
        queuedTimes[queueLength] = getTimerValue();
        queueLength++;
    }

    static final void beginJump() {
        framesSinceJump = 0;
    }

    static final void updateLevelProgress(int level) {
        collectedPerLevel[level] = (byte) bitCount(collectedMasks[level]);
    }

    // Mode 0: each cell of the range is drawn into the buffer canvasBuffer at its column and row
    // modulo the buffer's size in cells, where scrollView tiles it from.
    static final void paintTiles(int firstRow, int firstCol, int lastRow, int lastCol, int mode, boolean refresh) {
        for (int row = max(0, firstRow); row <= lastRow; row++) {
            for (int col = max(0, firstCol); col <= lastCol; col++) {
                drawCell(canvasSurface, min(col, mapWidth - 1), min(row, boardCols - 1), col * 48, row * 48, col % bufferCols * 48, row % gridRows * 48, mode);
            }
        }
    }
    static int textIndex;
    static volatile boolean showLoadingText;
    static int gameState;
    static int tick;
    static int subState;
    static int cameraX2;
    static int cameraY2;
    static int halfViewHeight;
    static int halfViewWidth;
    static int visibleColumns;
    static int visibleTileRows;
    static int mapColumns;
    static Image tileImage;
    static int dogCount;
    static int[] dogTurnTicks;
    static boolean[] dogJumping;
    static boolean[] dogStopping;
    static boolean[] dogActive;
    static boolean dogFacingRight;
    static int nextDogJumpTick;
    static byte[] dogImageIds;
    static int minTileX;
    static int minTileY;
    static int maxTileX;
    static int maxTileY;
    static int menuCount;
    static int menuTop;
    static int menuScroll;
    static int dialogState;
    static int dialogTimer;
    static int dialogResult;
    static int dialogLines;
    static boolean gameOver;
    static boolean timerRunning;
    static int timerDeadline;
    static byte[] collectedPerLevel;
    static byte[] totalPerLevel;
    static int collectedInLevel;
    static int levelItemCount;
    static boolean progressChanged;
    static int[] collectedMasks;
    static int levelCollectedMask;
    static int[] levelItemIds;
    static char[] counterChars;
    static boolean levelLost;
    static int levelTime;
    static int loadingStep;
    static boolean levelWon;
    private static boolean paused;
    private static boolean suspended;
    private static int openNodeCount;
    private static int savedClipX;
    private static int savedClipY;
    private static int savedClipWidth;
    private static int savedClipHeight;
    private static int dialogNode;
    private static int[] timerValues;
    private static byte[] timerKinds;
    private static int timerIndex;
    private static int timerCount;
    static int score;
    static int lives;
    static String statusText;
    static int frameDelay;
    protected static final Object[] soundData = new Object[19];
    protected static final AnimSlot[] sounds = soundPlayers;
    private static int[] savedChannelVolume = {3, 3, 3};
    private static boolean[] channelPlaying = new boolean[3];
    static final String[] texts;
    static int keyPressed;
    static int keyHeld;
    static int[] itemEntityIds;
    static volatile int lastKey;
    private static int currentNode;
    private static int[] activeNodes;
    private static int[] openNodes;
    private static int[] returnNodes;
    private static Object nodeLock;
    private static int queueLength;
    private static int[] queuedIds;
    private static int[] queuedArgs;
    private static int[] queuedTimes;
    static int[] itemPositions;
    static int[] glyphInfo;
    static int[] spriteYOffsets;
    static int[] spriteWidths;
    static byte[] spriteFlags;
    static int[] spriteX;
    static int[] spriteY;
    static int[] spriteSpeedX;
    static int[] spriteSpeedY;
    static int[] spriteHeights;
    static boolean[] spriteVisible;
    static byte[] tileMap;
    static final byte[] dogRunFrames;
    static final byte[] dogSpeedFrames;
    static final byte[] dogJumpFrames;
    static final byte[] dogLandFrames;
    static final byte[] sleepFrames;
    static final byte[] sleepExtraFrames;
    static int[] effectX;
    static boolean[] effectActive;
    static byte[] effectTypes;
    static int[] effectY;
    static int[] effectFrames;
    static boolean effectsEnabled;
    static int effectCount;
    static final char[] digitChars;
    static final int[] animStartTicks;
    static final byte[] animStates;

    static final int lookupValue(int id, String name) {
        // name is not used, and the value comes from readValue alone.
        return readValue(id, false);
    }

    static final int rectTop(long value) {
        // Bits 32-47, so 0x0001234500000000L gives 0x2345.
        return (int) (value >> 32) & 0xffff;
    }

    // Little-endian 16-bit value stored at offset 7.
    static final int readHeaderWord(byte[] data) {
        return data[7] & 0xff | (data[8] & 0xff) << 8;
    }

    static long getTimestamp(int source, boolean flag) {
        long time;
        // Sources 0 and 1 share the frame time, and every other source gives 0. flag is not used.
        switch (source) {
            case 0:
            case 1:
                time = ScreenLayout.frameTime;
                break;
            default:
                time = 0L;
                break;
        }
        return time;
    }

    public static final void playMusic(int track) {
        queueSoundOp(6, 63, 0, track);
    }

    static final void drawGlyph(int glyph, int x, int y, boolean large) {
        Graphics graphics = canvas;
        int image = large ? 14 : 13;
        int info = glyphInfo[glyph];
        // The low 12 bits hold the width and bits 12-19 the frame. For example, 0x05008 is width
        // 8, frame 5, and a large glyph is raised by 16.
        int width = info & 0xfff;
        drawTile(graphics, image, x, y - (large ? width << 1 : width), info >> 12 & 0xff);
    }

    static final void restoreClip(Graphics graphics) {
        graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    static final void drawRowRange(Graphics graphics, int x, int top, int bottom) {
        fillIfPositive(graphics, x, top, 1, bottom - top + 1);
    }

    static final void drawRect(Graphics graphics, int x, int y, int width, int height) {
        graphics.drawRect(x, y, width, height);
    }

    // Fills the area in 16-pixel bands blended from topColor to bottomColor.
    static final void drawGradient(Graphics graphics, int x, int y, int width, int height, int topColor, int bottomColor) {
        int end = height;
        for (int offset = 0; offset < end; offset += 16) {
            // Band colors mix the two ends with weights height - offset and offset, so the band at
            // offset 0 is pure topColor.
            graphics.setRgb(weightedBlend(topColor, height - offset, bottomColor, offset));
            fillIfPositive(graphics, x, y + offset, width, min(16, height - offset));
        }
    }

    static final void openMessage(String text, int type) {
        if (isInGame() || isInMenu()) {
            drawScreenBackground(type, false);
            // On screen 29 the game switches to screen 0 instead of pausing before the message.
            if (getCurrentState() == 29) {
                showScreen(0);
                showTicker(text);
            } else {
                GameScreen.pauseTimer();
                showTicker(text);
                setCurrentScreen(getPager(2));
            }
        }
    }

    private static final void drawLoadingProgress(String text, int progress, int total) {
        // A zero total would divide by zero, so it draws as a full bar.
        if (total == 0) {
            total = 1;
            progress = 1;
        }
        if (text != null && showLoadingText) {
            pushState(ScreenLayout.layout9, 0, 0);
            drawText(getFont(true, false), text, 3);
            popState();
        }
        pushState(ScreenLayout.layout8, 0, 0);
        // Drawn once with false, then with true inside the clip, so only the filled width shows
        // the second version.
        drawPanel(false, false, false, 0);
        // The clip is narrowed to the bar width for the second drawing and then restored, so later
        // drawing is not cut off.
        saveClip(canvas);
        Graphics graphics = canvas;
        int barWidth = ScreenLayout.layout8C;
        // The bar starts at 1/8 of the width and grows to full width. With width 160 and 1 of 2
        // done: (1*1120/2 + 160)/8 = 90. At 2 of 2: (1120 + 160)/8 = 160.
        graphics.clipRect(0, 0, (progress * (ScreenLayout.layout8C * 7) / total + barWidth) / 8, ScreenLayout.layout8D);
        drawPanel(true, false, false, 0);
        restoreClip(canvas);
        popState();
    }

    static final void showMessageText(String text, int type, boolean raised) {
        boolean shown;
        if (!isInGame() && !isInMenu()) {
            shown = false;
        } else {
            shown = true;
        }
        if (shown) {
            drawScreenBackground(type, false);
            if (raised) {
                // Raised by the soft key height in landscape or half of it in portrait, plus the
                // margin. The value is negative, meaning upward.
                setMessagePosition(3, -(ScreenSize.width > ScreenSize.height ? ScreenLayout.layout4D : ScreenLayout.layout4D >> 1) - ScreenLayout.messageMargin);
            } else {
                resetMessagePosition();
            }
            showTicker(text);
            setCurrentScreen(getPager(2));
        }
        // Recorded even when nothing was shown, so the flag is false then.
        setMessageShown(shown);
    }

    static final void setMusicEnabled(boolean enabled) {
        setChannelOn(enabled, 0);
        // The screens' music plays on channel 1 (the audio file), so it follows too.
        setChannelOn(enabled, 1);
    }

    // Channel 0 is music; the other channels pause and resume the sounds playing on them.
    static final void setChannelOn(boolean enabled, int channel) {
        // Nothing happens if the channel is already in the requested state.
        if (enabled != isEnabled(channel)) {
            channelEnabled[channel] = enabled;
            if (enabled) {
                if (savedChannelVolume[channel] != 0) {
                    channelVolume[channel] = savedChannelVolume[channel];
                } else {
                    channelVolume[channel] = 3;
                }
                if (channel != 0) {
                    for (int i = 0; i < 19; i++) {
                        // Only sounds whose clip is on this channel are resumed.
                        if (sounds[i] != null && sounds[i].getSprite() != null && sounds[i].getSprite().getChannel() == channel) {
                            sounds[i].play();
                            channelPlaying[channel] = true;
                        }
                    }
                }
            } else {
                // The volume is saved before muting so that enabling can restore it. A saved 0
                // falls back to 3.
                savedChannelVolume[channel] = channelVolume[channel];
                channelVolume[channel] = 0;
                if (channel == 0) {
                    queueSoundOp(4, 63, 0, 0);
                } else {
                    for (int i = 0; i < 19; i++) {
                        if (sounds[i] != null && sounds[i].getSprite() != null && sounds[i].getSprite().getChannel() == channel) {
                            sounds[i].stop(false);
                            channelPlaying[channel] = false;
                        }
                    }
                }
            }
        }
    }

    public static final void resetGameSession() {
        levelWon = false;
        levelLost = false;
        gameOver = false;
        resetBuffer();
        // State is reset before the progress arrays are refilled from the tables.
        instance.resetState();
        levelTime = 0;
        initLevelProgress();
    }

    static final void resetTimer() {
        timerRunning = false;
        timerDeadline = 0;
        timerIndex = 0;
        timerCount = 0;
        // The five-entry arrays are created once and reused on later resets.
        if (timerValues == null) {
            timerValues = new int[5];
            timerKinds = new byte[5];
        }
    }

    static final void startTimer() {
        timerRunning = true;
        // The deadline is the current time, so the first check after time advances reports expiry.
        timerDeadline = currentTime();
        timerIndex = 0;
        timerCount = 0;
    }

    static final boolean checkTimerExpired() {
        boolean expired;
        // The check is strictly later than the deadline. timerRunning stays true here, so event 62
        // fires on every call after the deadline.
        if (timerRunning && currentTime() > timerDeadline) {
            handleEvent(62);
            expired = true;
        } else {
            expired = false;
        }
        return expired;
    }

    static final String getTimerValueText() {
        // timerIndex must be below 5, and resetTimer must have run so the arrays exist.
        return String.valueOf(timerValues[timerIndex]);
    }

    static final int getTimerValueType() {
        return timerKinds[timerIndex];
    }

    static final void initLevelProgress() {
        if (collectedPerLevel == null) {
            collectedPerLevel = new byte[12];
        }
        fillBytes(collectedPerLevel, 12, (byte) 0);
        if (totalPerLevel == null) {
            totalPerLevel = new byte[12];
        }
        for (int level = 0; level < 12; level++) {
            // Table totals are narrowed to a byte.
            totalPerLevel[level] = (byte) readTable(10, level, 0);
        }
        if (collectedMasks == null) {
            collectedMasks = new int[12];
        }
        for (int level = 0; level < 12; level++) {
            collectedMasks[level] = 0;
        }
        progressChanged = false;
        // Allocated here and filled by initLevelCounter.
        if (counterChars == null) {
            counterChars = new char[8];
        }
    }

    static final void initLevelCounter() {
        // The total is shown as two digits, so it must stay below 100.
        levelItemCount = (byte) readTable(10, currentLevel, 0);
        // Layout: digitChars[10], "00", digitChars[11], the two-digit total, then "00".
        // counterChars must already exist, so initLevelProgress has to run first.
        counterChars[0] = digitChars[10];
        counterChars[1] = digitChars[0];
        counterChars[2] = digitChars[0];
        counterChars[3] = digitChars[11];
        counterChars[4] = digitChars[levelItemCount / 10];
        counterChars[5] = digitChars[levelItemCount % 10];
        counterChars[6] = digitChars[0];
        counterChars[7] = digitChars[0];
        collectedInLevel = 0;
        // collectedInLevel is zeroed first so that replaying the stored items can count up from
        // nothing.
        for (int item = 0; item < levelItemCount; item++) {
            // Bit i of the level mask marks item i. Java masks an int shift count to 5 bits, so
            // only items 0-31 have bits of their own.
            if ((collectedMasks[currentLevel] >> item & 1) == 1) {
                addCounter(1);
                markItemFound(levelItemIds[item]);
            }
        }
        // Assigned after the replay, so it ends equal to the stored mask whatever the replay calls
        // did.
        levelCollectedMask = collectedMasks[currentLevel];
        applyLevelScore(collectedPerLevel[currentLevel]);
    }

    static final void refreshAllLevels() {
        for (int level = 0; level < 12; level++) {
            updateLevelProgress(level);
        }
    }

    static final int getTotalItemCount() {
        int total = 0;
        for (int level = 0; level < 12; level++) {
            // Read again from the table rather than from totalPerLevel.
            total += (byte) readTable(10, level, 0);
        }
        return total;
    }

    static final String getProgressText() {
        int collected = 0;
        for (int level = 0; level < 12; level++) {
            collected += collectedPerLevel[level];
        }
        showMessage(155);
        replaceArg(textBuffer, 1, "" + collected);
        replaceArg(textBuffer, 2, "" + getTotalItemCount());
        // Placeholder 0 becomes "|" on portrait screens and a space on landscape ones.
        if (ScreenSize.width < ScreenSize.height) {
            replaceArg(textBuffer, 0, "|");
        } else {
            replaceArg(textBuffer, 0, " ");
        }
        return textBuffer.toString();
    }

    static final void resetDogs() {
        dogCount = 0;
        if (dogImageIds == null) {
            dogImageIds = new byte[5];
        }
    }

    // Dogs use sprites from 10 on and animation slots from 4 on.
    static final void initDogs() {
        for (int dog = 0; dog < dogCount; dog++) {
            // Dogs take animation slots from 4 on, starting in state 1 at the current tick.
            animStates[dog + 4] = 1;
            animFrameIndex[dog + 4] = 0;
            animStartTicks[dog + 4] = tick;
        }
        dogTurnTicks = null;
        // One entry per dog, so initDogs must run after dogCount is set. -15 means no turn
        // recorded.
        dogTurnTicks = new int[dogCount];
        for (int dog = 0; dog < dogTurnTicks.length; dog++) {
            dogTurnTicks[dog] = -15;
        }
        dogJumping = null;
        dogJumping = new boolean[dogCount];
        for (int dog = 0; dog < dogJumping.length; dog++) {
            dogJumping[dog] = false;
        }
        dogStopping = null;
        dogStopping = new boolean[dogCount];
        for (int dog = 0; dog < dogStopping.length; dog++) {
            dogStopping[dog] = false;
        }
        dogActive = null;
        dogActive = new boolean[dogCount];
        for (int dog = 0; dog < dogActive.length; dog++) {
            dogActive[dog] = false;
        }
        nextDogJumpTick = tick;
    }

    static final void updateDogs() {
        for (int dog = 0; dog < dogCount; dog++) {
            int sprite = dog + 10;
            int slot = dog + 4;
            boolean active = spriteVisible[sprite];
            if (active || dogActive[dog]) {
                // The bark plays only on the first tick the sprite is active. dogActive is never
                // cleared here, so the dog keeps updating after its sprite goes inactive.
                if (active && !dogActive[dog]) {
                    dogActive[dog] = true;
                    playBarkSound();
                }
                if ((spriteFlags[sprite] & 1) != 0 && animStates[slot] == 4) {
                    dogStopping[dog] = true;
                }
                // Each tick with flag 8 set either records the turn tick or clears it back to -15.
                // If the flag stays set, the turn tick toggles on alternate ticks.
                if ((spriteFlags[sprite] & 8) != 0 && dogTurnTicks[dog] == -15) {
                    dogTurnTicks[dog] = tick;
                } else if ((spriteFlags[sprite] & 8) != 0) {
                    dogTurnTicks[dog] = -15;
                }
                if ((spriteFlags[sprite] & 1) != 0 && !dogStopping[dog]) {
                    // Moves toward sprite 2 (+1), except during the 15 ticks after a turn tick is
                    // recorded, when it moves away. The sentinel -15 gives tick - (-15) - 15 =
                    // tick, so with no turn recorded the dog always heads toward it.
                    int direction = tick - dogTurnTicks[dog] - 15 >= 0 ? 1 : -1;
                    // Positions and speeds are in 1/1024 pixel, since one 48-pixel tile is 49152.
                    // Each update adds 2.5 px of speed and caps it at 40 px either way.
                    spriteSpeedX[sprite] += (direction * (spriteX[2] - spriteX[sprite]) > 0 ? 2560 : -2560);
                    if (abs(spriteSpeedX[sprite]) > 40960) {
                        spriteSpeedX[sprite] = (spriteSpeedX[sprite] < 0 ? -1 : 1) * 40960;
                    }
                }
                int movingRight = spriteSpeedX[sprite] < 0 ? 0 : 1;
                int playerRight = spriteX[2] - spriteX[sprite] < 0 ? 0 : 1;
                // A jump needs flag 1, the dog facing the side of sprite 2 or 3, and the shared
                // cooldown to be over. That sprite must be higher than the dog, under 140 px away
                // across and 20 to 151 px away vertically.
                if ((spriteFlags[sprite] & 1) != 0 && playerRight == movingRight && tick > nextDogJumpTick && !dogStopping[dog] && !dogJumping[dog] && (spriteY[2] - spriteY[sprite] < 0
                        && fromFixed(abs(spriteX[2] - spriteX[sprite])) < 140 && fromFixed(abs(spriteY[2] - spriteY[sprite])) < 152 && fromFixed(abs(spriteY[2] - spriteY[sprite])) > 19
                        || spriteY[3] - spriteY[sprite] < 0 && fromFixed(abs(spriteX[3] - spriteX[sprite])) < 140 && fromFixed(abs(spriteY[3] - spriteY[sprite])) < 152
                        && fromFixed(abs(spriteY[3] - spriteY[sprite])) > 19)) {
                    // Upward kick of 60 px in sprite units.
                    spriteSpeedY[sprite] -= 61440;
                    dogJumping[dog] = true;
                    // nextDogJumpTick is shared, so one jump holds back every dog for 40 ticks.
                    nextDogJumpTick = tick + 40;
                    playBarkSound();
                }
                resolveCollision(2, sprite);
                resolveCollision(3, sprite);
            }
        }
    }

    static final void drawDogs() {
        for (int dog = 0; dog < dogCount; dog++) {
            int sprite = dog + 10;
            int slot = dog + 4;
            // Culling leaves one tile of margin on each side of the view, which is twice the half
            // size.
            if (spriteX[sprite] >= cameraX2 - 49152 && spriteX[sprite] <= cameraX2 + (halfViewWidth << 1) + 49152 && spriteY[sprite] >= cameraY2 - 49152
                    && spriteY[sprite] <= cameraY2 + (halfViewHeight << 1) + 49152) {
                int x = fromFixed(spriteX[sprite]);
                int y = fromFixed(spriteY[sprite] + spriteYOffsets[sprite]);
                // State priority: stopping, then slow with flag 1, then jumping, then landing
                // (only after states 3 or 4), then running.
                if (dogStopping[dog]) {
                    animStates[slot] = 5;
                } else if ((spriteFlags[sprite] & 1) != 0 && abs(spriteSpeedX[sprite]) < 23405) {
                    animStates[slot] = 2;
                } else if (dogJumping[dog]) {
                    animStates[slot] = 3;
                } else if ((spriteFlags[sprite] & 1) == 0 && (animStates[slot] == 3 || animStates[slot] == 4)) {
                    animStates[slot] = 4;
                } else {
                    animStates[slot] = 1;
                }
                resetFrameState(slot);
                int frame;
                switch (animStates[slot]) {
                    case 1:
                        frame = nextTimedByte(slot, dogRunFrames, (byte) 2, (byte) 12);
                        break;
                    case 2:
                        {
                            int speed = abs(spriteSpeedX[sprite]);
                            // Below 23405 the speed is split into four bands of about 5851. For
                            // example, a speed of 12000 picks dogSpeedFrames[1], and the slowest
                            // band picks index 3.
                            if (speed < 5851) {
                                frame = dogSpeedFrames[3];
                                break;
                            }
                            if (speed < 11702) {
                                frame = dogSpeedFrames[2];
                                break;
                            }
                            if (speed < 17554) {
                                frame = dogSpeedFrames[1];
                                break;
                            }
                            frame = dogSpeedFrames[0];
                            break;
                        }
                    case 3:
                        frame = nextTimedByte(slot, dogJumpFrames, (byte) 2, (byte) 4);
                        // The jump state lasts until its animation runs out.
                        if (animCycleDone) {
                            dogJumping[dog] = false;
                        }
                        break;
                    case 4:
                        frame = nextTimedByte(slot, dogLandFrames, (byte) 3, (byte) 6);
                        break;
                    case 5:
                        frame = nextStepByte(slot, sleepFrames, sleepExtraFrames, (byte) 5);
                        if (animCycleDone) {
                            dogStopping[dog] = false;
                        }
                        break;
                    default:
                        drawNothing(false, "Unknown dog animation type");
                        frame = 0;
                        break;
                }
                // Frames from 17 on face the other way.
                if (spriteSpeedX[sprite] < 0) {
                    // Frame 17 on faces the other way.
                    frame += 17;
                    dogFacingRight = false;
                } else if (spriteSpeedX[sprite] > 0) {
                    dogFacingRight = true;
                } else {
                    // A stopped dog keeps the last facing. The flag is shared, so that facing
                    // comes from whichever moving dog last set it.
                    frame = !dogFacingRight ? frame + 17 : frame;
                }
                drawTile(canvas, dogImageIds[dog] + 46, x, y, frame);
            }
        }
    }

    public static final void spawnAmbientEffects() {
        int startX = maxTileX * 49152;
        // The inner loop walks the row right to left and moves tileIndex back by maxTileX -
        // minTileX + 1. Adding mapColumns on top of that lands on maxTileX of the next row. For
        // example, with 20 columns and x from 3 to 10, it steps back 8 and forward 28, a net +20.
        int rowStep = mapColumns + (maxTileX - minTileX) + 1;
        int y = minTileY * 49152;
        int tileIndex = minTileY * mapColumns + maxTileX;
        int row = minTileY;
        while (row <= maxTileY) {
            int column = maxTileX;
            int x = startX;
            while (column >= minTileX) {
                if (!isOutsideBounds(column, row)) {
                    byte tile = tileMap[tileIndex];
                    // Tiles 32-43 spawn an effect 1 time in 20 and tiles 91-102 1 time in 5. Each
                    // passes the first tile of its range as a base.
                    if (tile >= 32 && tile <= 43 && randomMod(20) == 0) {
                        spawnTileEffect(x, y, tile, 32);
                    } else if (tile >= 91 && tile <= 102 && randomMod(5) == 0) {
                        spawnTileEffect(x, y, tile, 91);
                    }
                }
                column--;
                x -= 49152;
                tileIndex--;
            }
            tileIndex += rowStep;
            row++;
            y += 49152;
        }
    }

    // Tiles are 48 pixels; the range reaches five tiles past the view.
    public static final void updateAmbientBounds() {
        // For example, with cameraX 480 the view starts at tile 10 and minTileX is 5. With 6
        // visible columns, maxTileX is 5 + 6 - 1 + 10 = 20.
        minTileX = cameraX / 48 - 5;
        minTileY = cameraOffsetY / 48 - 5;
        maxTileX = minTileX + visibleColumns - 1 + 10;
        maxTileY = minTileY + visibleTileRows - 1 + 10;
    }

    private static final void processEvent(int key) {
        // Events 1-59 call script actions, and 36 resets the state. Any other value does nothing.
        switch (key) {
            case 1:
                instance.scriptAction1();
                break;
            case 2:
                instance.scriptAction2();
                break;
            case 3:
                instance.scriptAction3();
                break;
            case 4:
                instance.scriptAction4();
                break;
            case 5:
                instance.scriptAction5();
                break;
            case 6:
                instance.scriptAction6();
                break;
            case 7:
                instance.scriptAction7();
                break;
            case 8:
                instance.scriptAction8();
                break;
            case 9:
                instance.scriptAction9();
                break;
            case 10:
                instance.scriptAction10();
                break;
            case 11:
                instance.scriptAction11();
                break;
            case 12:
                instance.scriptAction12();
                break;
            case 13:
                instance.scriptAction13();
                break;
            case 14:
                instance.scriptAction14();
                break;
            case 15:
                instance.scriptAction15();
                break;
            case 16:
                instance.scriptAction16();
                break;
            case 17:
                instance.scriptAction17();
                break;
            case 18:
                instance.scriptAction18();
                break;
            case 19:
                instance.scriptAction19();
                break;
            case 20:
                instance.scriptAction20();
                break;
            case 21:
                instance.scriptAction21();
                break;
            case 22:
                instance.scriptAction22();
                break;
            case 23:
                instance.scriptAction23();
                break;
            case 24:
                instance.scriptAction24();
                break;
            case 25:
                instance.scriptAction25();
                break;
            case 26:
                instance.scriptAction26();
                break;
            case 27:
                instance.scriptAction27();
                break;
            case 28:
                instance.scriptAction28();
                break;
            case 29:
                instance.scriptAction29();
                break;
            case 30:
                instance.scriptAction30();
                break;
            case 31:
                instance.scriptAction31();
                break;
            case 32:
                instance.scriptAction32();
                break;
            case 33:
                instance.scriptAction33();
                break;
            case 34:
                instance.scriptAction34();
                break;
            case 35:
                instance.scriptAction35();
                break;
            case 36:
                instance.resetState();
                break;
            case 37:
                instance.scriptAction37();
                break;
            case 38:
                instance.scriptAction38();
                break;
            case 39:
                instance.scriptAction39();
                break;
            case 40:
                instance.scriptAction40();
                break;
            case 41:
                instance.scriptAction41();
                break;
            case 42:
                instance.scriptAction42();
                break;
            case 43:
                instance.scriptAction43();
                break;
            case 44:
                instance.scriptAction44();
                break;
            case 45:
                instance.scriptAction45();
                break;
            case 46:
                instance.scriptAction46();
                break;
            case 47:
                instance.scriptAction47();
                break;
            case 48:
                instance.scriptAction48();
                break;
            case 49:
                instance.scriptAction49();
                break;
            case 50:
                instance.scriptAction50();
                break;
            case 51:
                instance.scriptAction51();
                break;
            case 52:
                instance.scriptAction52();
                break;
            case 53:
                instance.scriptAction53();
                break;
            case 54:
                instance.scriptAction54();
                break;
            case 55:
                instance.scriptAction55();
                break;
            case 56:
                instance.scriptAction56();
                break;
            case 57:
                instance.scriptAction57();
                break;
            case 58:
                instance.scriptAction58();
                break;
            case 59:
                instance.scriptAction59();
                break;
            default:
                break;
        }
    }

    public static final void playConfirmSound() {
        playSound(1);
    }

    private static final void setNextStateIfValid(int state) {
        // 255 means no next state.
        if (state != 255) {
            switchScreen(state, false);
        }
    }

    public static final void playJumpSound() {
        playSound(5);
    }

    // Returns false only for the empty command 0.
    private static final boolean executeCommand(int command) {
        boolean executed;
        if (command == 0) {
            executed = false;
        } else if (command == -3) {
            executed = true;
        } else {
            if (command == -2) {
                selectRandomNode();
            } else if (command == -1) {
                goBack();
            } else if (command == -4) {
                switchScreen(returnNodes[currentNode], true);
            } else if (command >= 68) {
                runConditionalCommand(command);
            } else {
                switchScreen(command, false);
            }
            executed = true;
        }
        return executed;
    }

    public static final void playFailSound() {
        playSound(7);
    }

    // Runs the action and the command of the first rule whose condition holds.
    private static final void runConditionalCommand(int command) {
        // A rule packs its condition in bits 0-7, its event in bits 8-15 and its next command from
        // bit 16 up. For example, 0x00450203 means condition 3, event 2 and command 69. The scan
        // stops only when a condition holds, so each rule list needs a final row whose condition
        // is 0, which always holds.
        int entry = readTable(2, command - 68, 0);
        while (true) {
            int rule = readTable(3, entry, 0);
            if (evaluateCondition(rule & 0xff)) {
                processEvent(rule >> 8 & 0xff);
                executeCommand(rule >>> 16);
                return;
            }
            entry++;
        }
    }

    // Bit 7 of the condition negates the result.
    private static final boolean evaluateCondition(int condition) {
        boolean result;
        switch (condition & 0x7f) {
            case 1:
                result = instance.scriptCondition1();
                break;
            case 2:
                result = instance.scriptCondition2();
                break;
            case 3:
                result = instance.scriptCondition3();
                break;
            case 4:
                result = instance.scriptCondition4();
                break;
            case 5:
                result = instance.scriptCondition5();
                break;
            case 6:
                result = instance.scriptCondition6();
                break;
            case 7:
                result = instance.scriptCondition7();
                break;
            case 8:
                result = instance.scriptCondition8();
                break;
            case 9:
                result = instance.scriptCondition9();
                break;
            case 10:
                result = instance.scriptCondition10();
                break;
            case 11:
                result = instance.scriptCondition11();
                break;
            case 12:
                result = instance.scriptCondition12();
                break;
            case 13:
                result = instance.scriptCondition13();
                break;
            case 14:
                result = instance.scriptCondition14();
                break;
            case 15:
                result = instance.scriptCondition15();
                break;
            case 16:
                result = instance.scriptCondition16();
                break;
            case 17:
                result = instance.scriptCondition17();
                break;
            case 18:
                result = instance.scriptCondition18();
                break;
            case 19:
                result = instance.scriptCondition19();
                break;
            case 20:
                result = instance.scriptCondition20();
                break;
            case 21:
                result = instance.scriptCondition21();
                break;
            case 22:
                result = instance.scriptCondition22();
                break;
            case 23:
                result = instance.scriptCondition23();
                break;
            case 24:
                result = instance.scriptCondition24();
                break;
            case 25:
                result = instance.scriptCondition25();
                break;
            case 26:
                result = instance.scriptCondition26();
                break;
            case 27:
                result = instance.scriptCondition27();
                break;
            // Unknown condition numbers, including 0, count as true.
            default:
                result = true;
                break;
        }
        // Conditions reach here as 0-255. Bit 7 inverts the result, so 0x83 is "not condition 3",
        // and 0x80 always yields false.
        if (condition > 127) {
            if (!result) {
                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }

    private static final int findTransition(int choice) {
        // The key holds the node in the low 16 bits and the choice above. Rows are scanned in
        // order, and the first match wins.
        int key = currentNode | choice << 16;
        int count = tableSize(4);
        for (int row = 0; row < count; row++) {
            if (readTable(4, row, 0) == key) {
                return row;
            }
        }
        return -1;
    }

    public static final void playSuccessSound() {
        playSound(8);
    }

    private static final int getTransitionTarget(int choice) {
        int row = findTransition(choice);
        // A missing transition yields 0, the value executeCommand treats as an empty command.
        return row == -1 ? 0 : readTable(4, row, 1);
    }

    public static final void playPickupSound() {
        playSound(4);
    }

    public static final void playLevelSound() {
        // Level 0 plays no sound.
        if (currentLevel != 0) {
            playSound(6);
        }
    }

    private static final boolean isNodeActive(int node) {
        // Slot 2 holds a list of open nodes, and every other slot holds a single node in
        // activeNodes.
        int slot = readTable(1, node, 0);
        if (slot == 2) {
            for (int i = 0; i < openNodeCount; i++) {
                if (openNodes[i] == node) {
                    return true;
                }
            }
        } else if (activeNodes[slot] == node) {
            return true;
        }
        return false;
    }

    public static final void playSelectSound() {
        playSound(0);
    }

    private static final void removeQueuedEntry(int index) {
        // Each entry after index moves down one. The loop reads element queueLength, so the arrays
        // must be longer than the queue, and index must be below queueLength.
        for (; index < queueLength; index++) {
            queuedIds[index] = queuedIds[index + 1];
            queuedArgs[index] = queuedArgs[index + 1];
            queuedTimes[index] = queuedTimes[index + 1];
        }
        queueLength--;
    }

    public static final void playBarkSound() {
        playSound(3);
    }
    // Empty hooks, like onStart/onStop/onInit.
    static void setScreenState(int value) {}
    static void startGame(boolean resume) {}
    static void tryResume(boolean force) {}
    static void refreshPager() {}

    // Cheat 2168 switches the 256-pixel buffer of mode 0 on and off.
    static void toggleBuffer() {
        smallBuffer = !smallBuffer;
    }

    static boolean needsSync() {
        return pendingSave;
    }

    static void prepareSync() {
        pendingSave = false;
    }

    static void commitSync() {
        saveResult();
    }

    // Empty hooks, like onStart/onStop/onInit: the stored level count, the save before queued
    // level events, the jump effect, the alert overlay, the first dug/kevin draws and the song
    // loader (sounds come from loadAudio).
    static void applyLevelScore(int collected) {}
    static void saveState() {}
    static void triggerEffect(int id) {}
    static void drawSelection() {}
    static void queueAction4() {}
    static void queueAction6() {}
    static void loadSongs() {}

    /**
     * The stages are the records of dbgame, after its 4-byte header each a 2-byte length and
     * the record: the header loadLevelHeader reads (score, seed, time limit in ms, play time),
     * the columns and rows of the map and its cells row by row, the start column and row, the
     * item count and each item's column and row, then the decor count and each decor's type, x
     * and y in pixels, by rising x. They follow db's records in dbEntries; table 10 gets each
     * stage's item total.
     */
    static void loadStages() {
        int size = loadResource("dbgame");
        int count = 0;
        for (int pos = 4; pos < size; pos += readUnsignedShort(resourceBuffer, pos) + 2) count++;
        dbGameCount = count;
        dbEntries = new byte[dbCount + count][];
        byteBuffer = new byte[count];
        collectDbEntries(1);
        tables[10] = new int[count][];
        for (int i = 0; i < count; i++) {
            byte[] rec = dbEntries[dbCount + i];
            tables[10][i] = new int[] {rec[20 + rec[16] * rec[17]]};
        }
    }

    // The figure's bodies (15) and joints (9) and the 65 entity slots, made once. Each second
    // name the stage code reads is the same array.
    static void allocStage() {
        bodyWeights = pointSpring = new int[15];
        baseRadius = radius = new int[15];
        bodyX = positionX = objectXs = new int[15];
        bodyY = positionY = objectYs = new int[15];
        bodyVelocityX = velocityX = velocities = new int[15];
        bodyVelocityY = velocityY = new int[15];
        slopeTable = new int[15];
        bodyGravity = pointGravity = new int[15];
        flagBytes = pointFlags = new byte[15];
        lastFreeX = new int[15];
        lastFreeY = new int[15];
        bodyAngles = pointLoad = entityDirections = new int[15];
        heightTable = jointAngles = new int[9];
        stiffness = new int[9];
        bodyA = new int[9];
        bodyB = jointBodyB = new int[9];
        bodyAx = jointBodyAx = new int[9];
        bodyAy = new int[9];
        bodyBx = jointBodyBx = new int[9];
        bodyBy = new int[9];
        slotTypes = new byte[65];
        xPositions = new int[65];
        yPositions = new int[65];
        entitiesByX = new int[65];
        activeIds = new int[65];
        baseX = new int[65];
        animTable = new int[65];
        entityState = new int[65];
        entityFrame = new int[65];
        entityAnim = new int[65];
        entityStartTime = new int[65];
        hudBuffer = new char[8];
    }

    // Select on the intro: the stage currentStage() from its record, set up by the stage code's
    // own calls; its timer runs out at the record's time limit.
    static void enterStage() {
        if (slotTypes == null) allocStage();
        currentLevel = currentStage();
        byte[] rec = dbEntries[dbCount + currentLevel];
        resetStage();
        int p = loadLevelHeader(rec, 0);
        mapWidth = rec[p];
        boardCols = mapHeight = rec[p + 1];
        cellTypes = new byte[mapWidth * boardCols];
        System.arraycopy(rec, p + 2, cellTypes, 0, cellTypes.length);
        p += 2 + cellTypes.length;
        initGrid();
        computeRuns();
        worldWidth = gridWidthPx;
        groundColumns = subColumnCount;
        fitStageView();
        GameScreen.createCanvasBuffer();
        GameScreen.clearSlotUpdates();
        setupFigure(rec[p], rec[p + 1]);
        levelItemIds = itemEntityIds = new int[rec[p + 2]];
        p += 3;
        for (int k = 0; k < levelItemIds.length; k++, p += 2) {
            int s = levelItemIds[k] = addEntry((byte) 4, rec[p] * 49152 + 24576, rec[p + 1] * 49152 + 24576, 0, 0, 0, 0, 0);
            accumX[s] = fromFixed(xPositions[s]);
            accumY[s] = fromFixed(yPositions[s]);
        }
        decorCount = readUnsignedShort(rec, p);
        decorTypes = new byte[decorCount];
        decorX = new short[decorCount];
        decorY = new short[decorCount];
        for (int k = 0; k < decorCount; k++) {
            decorTypes[k] = rec[p + 2 + k * 5];
            decorX[k] = (short) readUnsignedShort(rec, p + 3 + k * 5);
            decorY[k] = (short) readUnsignedShort(rec, p + 5 + k * 5);
        }
        firstVisibleItem = lastVisibleItem = -1;
        if (collectedMasks == null) initLevelProgress();
        charBuffer = counterChars;
        initLevelCounter();
        slotCount = levelItemCount;
        itemsFound = 0;
        foundItemMask = 0;
        resetTimer();
        startTimer();
        timerDeadline = currentTime() + levelTime;
        stageStarted = true;
    }

    // The view is the screen (scrollView's playWidth by playHeight), again on each paint so a
    // resize is followed; the camera keeps it inside the map, and mapCols/mapRows are the size
    // of the canvasBuffer ring that paintTiles draws into.
    static void fitStageView() {
        viewWidth = playWidth;
        viewHeight = playHeight;
        viewOffsetX = toFixed(viewWidth / 2);
        viewOffsetY = toFixed(viewHeight / 2);
        cameraMinX = viewOffsetX;
        cameraMaxX = max(cameraMinX, worldWidth - viewOffsetX);
        cameraMinY = viewOffsetY;
        cameraMaxY = max(cameraMinY, toFixed(boardCols * 48) - viewOffsetY);
        mapCols = GameScreen.bufferWidth;
        mapRows = bufferLength;
    }

    // One tick of a running stage: it ends when every item is found or its timer runs out.
    static void tickStage() {
        currentTick++;
        elapsedMillis += Game.FRAME_MS;
        updatePhysics();
        updateCameraPosition();
        if (slotCount > 0 && itemsFound >= slotCount) endStage(false);
        else checkTimerExpired();
    }

    // The end of a stage (timeUp: the fail branch): bonus, unlocks and flags, saved, then the
    // results.
    static void endStage(boolean timeUp) {
        missFlag = timeUp;
        instance.finishStage();
        stageStarted = false;
        timerRunning = false;
        pendingSave = !timeUp;
        GameScreen.syncIfNeeded();
        showScreen(9);
    }

    // Focus lost during a stage: the clock held and the pause screen; the timer keeps what was
    // left, so the paused time is not counted.
    static void pauseStage() {
        timerDeadline -= currentTime();
        instance.pause();
        showScreen(4);
    }

    static void continueStage() {
        instance.resume();
        goBack();
        timerDeadline += currentTime();
    }

    // The game-over value, centred on the bar of the given width, one text height above y.
    static void drawRow(int value, int textHeight, int y, int width) {
        drawEntry(1, canvas, String.valueOf(value), barHeight + (width >> 1), y - textHeight, 17);
    }

    // The HUD digits (play time in mode 0, else the counter) at the top left, in face 3, which reads on the sky; hidden under a dialog.
    static void drawCharBuffer(int pad, char[] chars, boolean timeRow, boolean noDialog) {
        if (noDialog) {
            drawEntry(3, canvas, chars, 0, chars.length, pad, pad, 20);
        }
    }

    // Big-endian 32-bit value.
    static int readInt(byte[] data, int offset) {
        return readUnsignedShort(data, offset) << 16 | readUnsignedShort(data, offset + 2);
    }

    // Adds units to the eight-digit number in chars.
    static void addPlayTime(int units, char[] chars) {
        int shown = 0;
        for (int i = 0; i < 8; i++) {
            shown = shown * 10 + max(0, new String(digitChars, 0, 10).indexOf(chars[i]));
        }
        formatNumber(shown + units, chars);
    }

    // Builds the descriptor of a sound slot read by loadAudio, and the player slot that plays it.
    Sprite createSlot(int slot, int channel, int volume, int priority, boolean looping, boolean preload, int sourceIndex, int offset) {
        Sprite sprite = new Sprite(slot, channel, volume, priority, looping, preload, sourceIndex, offset);
        soundPlayers[slot] = new AnimSlot(sprite);
        return sprite;
    }

    // One loading step: makes the player of the next preloaded slot; true once none is left.
    static boolean stepLoad() {
        for (int i = 0; i < 19; i++) {
            if (soundSlots[i] != null && soundSlots[i].preload && soundSlots[i].getState() == 0) {
                soundPlayers[i].load();
                loadCounts[1]++;
                return false;
            }
        }
        return true;
    }

    // The preloaded sound slots still to load, for the loading progress.
    static int countUnloadedSounds() {
        int c = 0;
        for (int i = 0; i < 19; i++) {
            if (soundSlots[i] != null && soundSlots[i].preload && soundSlots[i].getState() == 0) {
                c++;
            }
        }
        return c;
    }

    static boolean isSlotFailed(int n) {
        return soundSlots[n].getState() == 2;
    }

    static boolean isSlotIdle(int n) {
        return soundSlots[n].getState() == 0;
    }

    // Queues sound id on its own channel: command channel + 1 (see playSoundOp).
    static void playSound(int id) {
        if (id < 19 && soundSlots[id] != null) {
            queueSoundOp(soundSlots[id].getChannel() + 1, id, 0, 0);
        }
    }

    // A cue of 0 is none: table 0 holds 0 for a screen without one.
    static void playCue(int cue) {
        if (cue != 0) {
            playSound(cue);
        }
    }

    // With sound on, channel 0 is switched on again; with sound off nothing changes.
    static void resumeMusic() {
        if (soundEnabled) {
            setMusicEnabled(true);
        }
    }

    // Record 1 of store name, or null when nothing is saved.
    static byte[] readStore(String name) {
        try {
            app.storage.RecordStore store = app.storage.RecordStore.open(name, true);
            return store.getNumRecords() > 0 ? store.getRecord(1) : null;
        } catch (Exception e) {
            return null;
        }
    }

    // Writes data as record 1 of store name, into "<name>.rms".
    static void writeStore(String name, byte[] data) throws Exception {
        app.storage.RecordStore store = app.storage.RecordStore.open(name, true);
        if (store.getNumRecords() > 0) {
            store.writeRecord(1, data, 0, data.length);
        } else {
            store.addRecord(data, 0, data.length);
        }
        store.save();
    }

    // Store "la": one byte, the chosen language index (readLanguageIndex).
    static void loadLanguageChoice(String name) {
        byte[] data = readStore(name);
        if (data != null) {
            readLanguageIndex(data, 0);
        }
    }

    // The language chooser saves its choice with saveLanguageChoice("la", index).
    static void saveLanguageChoice(String name, int index) {
        groupIndex = index;
        byte[] data = new byte[1];
        writeLanguageIndex(data, 0);
        try {
            writeStore(name, data);
        } catch (Exception e) {
        }
    }

    // Store "se": sound on/off, then per channel its enabled flag, volume and saved volume.
    static void loadSettings() {
        settingsPath = "se";
        byte[] data = readStore(settingsPath);
        if (data != null) {
            soundEnabled = data[0] != 0;
            for (int c = 0; c < 3; c++) {
                channelEnabled[c] = data[1 + c * 3] != 0;
                channelVolume[c] = data[2 + c * 3];
                savedChannelVolume[c] = data[3 + c * 3];
            }
        }
    }

    void persistSettings(String path) throws Exception {
        byte[] data = new byte[10];
        data[0] = (byte) (soundEnabled ? 1 : 0);
        for (int c = 0; c < 3; c++) {
            data[1 + c * 3] = (byte) (channelEnabled[c] ? 1 : 0);
            data[2 + c * 3] = (byte) channelVolume[c];
            data[3 + c * 3] = (byte) savedChannelVolume[c];
        }
        writeStore(path, data);
    }

    // Store "sc" into saveData: high score, unlock mask, unlocked count, then the stage flag sets
    // 0 and 1 as bit masks over stages 0..11, each a big-endian int.
    static void openStorage() {
        saveData = readStore("sc");
        saveSize = saveData == null ? 0 : saveData.length;
        storageOpen = true;
    }

    static void loadScores() {
        if (saveSize == 0) {
            resetProgress();
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(saveData, 0, saveSize));
            highScore = in.readInt();
            unlockMask = in.readInt();
            unlockedCount = in.readInt();
            for (int set = 0; set < 2; set++) {
                int bits = in.readInt();
                for (int stage = 0; stage < 12; stage++) {
                    if ((bits >> stage & 1) != 0) {
                        setStageFlag(set, stage);
                    } else {
                        clearStageFlag(set, stage);
                    }
                }
            }
        } catch (IOException e) {
        }
    }

    // No high score, no unlocked extra, no stage cleared: only the first stage is reached.
    static void resetProgress() {
        highScore = 0;
        unlockMask = 0;
        unlockedCount = 0;
        for (int stage = 0; stage < 12; stage++) stageFlags[stage] = 0;
        setStageFlag(0, 0);
        stageCount = lastStage = stageCursor = 0;
    }

    static void saveResult() {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
        try {
            out.writeInt(highScore);
            out.writeInt(unlockMask);
            out.writeInt(unlockedCount);
            for (int set = 0; set < 2; set++) {
                int bits = 0;
                for (int stage = 0; stage < 12; stage++) {
                    if (hasStageFlag(set, stage)) {
                        bits |= 1 << stage;
                    }
                }
                out.writeInt(bits);
            }
            saveData = bytes.toByteArray();
            saveSize = saveData.length;
            writeStore("sc", saveData);
        } catch (Exception e) {
        }
    }
    static boolean globalFlag;
    static int stateCounter;
    static int auxCounter;
    static int tickValue;
    static int regionIndex;
    static int[] cursorTable;
    static int messageId;
    static int pointerX;
    static int pointerY;
    static int keyCode;
    static int groundColumns;
    static int tileUnit;
    static boolean touchActive;
    static int smoothCameraX;
    static int smoothCameraY;
    static int firstVisibleItem;
    static int lastVisibleItem;
    static int lastScrollX;
    static int viewOffsetY;
    static int viewOffsetX;
    static int spriteCounter;
    static int openState;
    static int mapHeight;
    static int decorCount;
    static Image bufferImage;
    static Graphics bufferGraphics;
    static boolean[] channelFlags;
    static int cursorY;
    static boolean selectionReset;
    static int levelSeed;
    static int resetCount;
    static int cameraMaxX;
    static int cameraMinX;
    static int cameraMinY;
    static int cameraMaxY;
    static boolean mirrored;
    static int coastDirection;
    static boolean thrustActive;
    static boolean boosting;
    static boolean landed;
    static int markerTimer;
    static int lastPointerY;
    static int pressStartTick;
    static int swipeCounter;
    static boolean cheatsEnabled;
    static boolean dialogVisible;
    static boolean dataLoaded;
    static byte[] runBuffer;
    static byte bufferPos;
    static int bufferCount;
    static int displayValue;
    static int enteredNumber;
    static int levelIndex;
    static int lineCount;
    static int bodyStretch;
    static int jumpCooldown;
    static int framesSinceJump;
    static boolean timerEnabled;
    static boolean tilesSpawned;
    static int bufferStart;
    static int bufferEnd;
    static int timerValue;
    static int energy;
    static int bodyState;
    static int savedCursor;
    static int gridOrigin;
    static int gridCount;
    static boolean editMode;
    static int firstVisibleRow;
    static int lastVisibleRow;
    static int firstVisibleCol;
    static int lastVisibleCol;
    private static int backgroundStyle;
    private static int cheatStage;
    private static int cheatTime;
    private static int offsetTargetX;
    private static int offsetTargetY;
    static int lineHeight;
    static int marginWidth;
    static int noteIndex;

    private static final int STR_ID_COUNT = 240;
    protected static final AnimSlot[] trackDescs = new AnimSlot[19];

    static final String[] labels;
    static int[] labelOffsets;
    static int effectId;
    static int fontHeight;
    static boolean pointerDown;
    static int[] pointForceX;
    static int[] pointSpring;
    static int[] radius;
    static int[] pointGravity;
    static byte[] pointFlags;
    static int[] positionX;
    static int[] positionY;
    static int[] pointMass;
    static int[] velocityX;
    static int[] velocityY;
    static int[] pointLoad;
    static int[] jointAngles;
    static int[] jointLengths;
    static int[] jointLimits;
    static boolean[] jointActive;
    static byte[] decorTypes;
    static short[] decorX;
    static short[] decorY;
    static int[] seedTable;

    /**
     * Turns edge cells (types 32..43) into their 91..102 variant when the neighbour
     * in the direction given by the cell type is neither the same type nor already such a variant.
     */
    public static final void refineTileEdges() {
        for (int edgeRow = 0; edgeRow < mapHeight; edgeRow++) {
            for (int edgeCol = 0; edgeCol < mapWidth; edgeCol++) {
                byte edgeCur = cellTypes[edgeCol + edgeRow * mapWidth];
                if (edgeCur < 32 || edgeCur > 43) {
                    continue;
                }

                // Neighbours outside the map read as -1, which never equals an edge type, so a
                // cell facing the border is always converted. For example, type 33 with no left
                // neighbour becomes 92.
                byte edgeLeftCell = (edgeCol > 0) ? cellTypes[(edgeCol - 1) + edgeRow * mapWidth] : -1;
                byte edgeRightCell = (edgeCol < mapWidth - 1) ? cellTypes[(edgeCol + 1) + edgeRow * mapWidth] : -1;
                byte edgeUpCell = (edgeRow > 0) ? cellTypes[edgeCol + (edgeRow - 1) * mapWidth] : -1;
                byte edgeDownCell = (edgeRow < mapHeight - 1) ? cellTypes[edgeCol + (edgeRow + 1) * mapWidth] : -1;
                byte edgeUpRightCell = (edgeRow > 0 && edgeCol < mapWidth - 1) ? cellTypes[(edgeCol + 1) + (edgeRow - 1) * mapWidth] : -1;
                byte edgeUpLeftCell = (edgeRow > 0 && edgeCol > 0) ? cellTypes[(edgeCol - 1) + (edgeRow - 1) * mapWidth] : -1;
                byte edgeDownRightCell = (edgeRow < mapHeight - 1 && edgeCol < mapWidth - 1) ? cellTypes[(edgeCol + 1) + (edgeRow + 1) * mapWidth] : -1;
                byte edgeDownLeftCell = (edgeRow < mapHeight - 1 && edgeCol > 0) ? cellTypes[(edgeCol - 1) + (edgeRow + 1) * mapWidth] : -1;

                byte edgeRef = -1;
                // Maps types 32..43 to 1..12. Types 36, 38, 41 and 42 fall to the default, whose
                // reference 0 never matches, so they are always converted.
                switch (edgeCur - 32 + 1) {
                    case 1:
                        edgeRef = edgeDownCell;
                        break;
                    case 2:
                        edgeRef = edgeLeftCell;
                        break;
                    case 3:
                        edgeRef = edgeDownLeftCell;
                        break;
                    case 4:
                        edgeRef = edgeUpCell;
                        break;
                    case 6:
                        edgeRef = edgeUpLeftCell;
                        break;
                    case 8:
                        edgeRef = edgeRightCell;
                        break;
                    case 9:
                        edgeRef = edgeDownRightCell;
                        break;
                    case 12:
                        edgeRef = edgeUpRightCell;
                        break;
                    default:
                        noOp(false);
                        edgeRef = 0;
                        break;
                }

                if (edgeRef == edgeCur || (edgeRef >= 91 && edgeRef <= 102)) {
                    continue;
                }

                // Cells are converted in place during a row-by-row scan, so neighbours to the left
                // and above may already hold a 91..102 variant; that is why such values count as a
                // match in the check above.
                cellTypes[edgeCol + edgeRow * mapWidth] = (byte) (cellTypes[edgeCol + edgeRow * mapWidth] - 32 + 91);
            }
        }
    }

    static final void drawHud() {
        drawPointer(cursorX, cursorY);
        if (markerTimer < 30) {
            // The symbol sits a full radius to the right of point 3 when mirrored and half a
            // radius otherwise. It shows for 30 ticks after markerTimer is reset.
            int hudX = fromFixed(positionX[3] + (radius[3] >> (mirrored ? 0 : 1)));
            int hudY = fromFixed(positionY[3] - (radius[3] >> 1));
            drawTile(canvas, 34, hudX, hudY, 0);
        }
    }

    static final String getLevelName() {
        return text(mode + 50);
    }

    static final int getLevel() {
        return mode;
    }

    /**
     * Returns true only when the key was consumed in state 41 or 32.
     */
    static final boolean processSelectKey() {
        switch (getCurrentState()) {
            case 41 -> {
                gameMode = mode;
                updateMenuLabel();
                markDirty(true);
                return true;
            }
            case 32 -> {
                setDbLimit(mode, stageCursor);
                updateMenuLabel();
                markDirty(true);
                return true;
            }
            default -> {}
        }

        return false;
    }

    static final void updateMenuLabel() {
        switch (getCurrentState()) {
            // State 43 uses message 198 when recordState() is 0 and 197 otherwise.
            case 43 -> showTicker(formatText(recordState() == 0 ? 198 : 197, displayValue));
            case 47 -> showTicker(text(getCursorPos() + 55));
            case 12 -> {
                helpHasMore = helpPage < 3;
                showTicker(instance.helpText());
            }
            case 13 -> showTicker(instance.aboutText());
            case 14 -> showTicker(text(48) + "|" + text(49));
            case 32 -> showTicker(getLabel(getCursorPos()));
            case 41 -> {
                int labelId = mode == 0 ? 52 : 53;
                showTicker(text(labelId));
            }
            default -> {}
        }
    }

    public static final boolean isStageSelect() {
        return getCurrentState() == 32;
    }

    static void initBuffer() {
        runBuffer = new byte[2];
    }

    /**
     * Expects initBuffer to have allocated runBuffer.
     */
    static void resetBuffer() {
        runBuffer[0] = 0;
        runBuffer[1] = -1;
        bufferPos = 0;
        bufferCount = 0;
    }

    static void resetState2() {
        resetState();
    }

    /** Builds message 202 followed by a blinking cursor and the entered number. */
    static String buildStatusLine() {
        showMessage(202);

        // Either branch appends one character, so the line length does not change as the cursor
        // blinks.
        if (blinkVisible()) {
            textBuffer.append("|");
        } else {
            textBuffer.append(" ");
        }

        textBuffer.append(enteredNumber);
        return textBuffer.toString();
    }

    static final boolean isIdle() {
        // With the timer disabled, this always reports idle.
        return timerEnabled ? timerValue == 0 : true;
    }

    /** Table lookup with the first argument offset by 128. */
    static final int scaleByCos(int base, int shade) {
        return scaleByTable(128 + base, shade);
    }

    /**
     * Interpolates two RGB colors by a fraction out of 256.
     * Red/blue and green are blended separately via bitmask arithmetic.
     */
    static final int blendRgb(int from, int to, int fraction) {
        // Green is blended alone and red with blue together; the final masks drop anything that
        // spilled out of each channel, along with any alpha. From 0x000000 to 0xFF00FF at fraction
        // 128 gives 0x7F007F; fraction 0 gives from, and 256 gives the RGB of to.
        return ((from & 0xFF00) + (((to & 0xFF00) - (from & 0xFF00)) * fraction >> 8)) & 0xFF00
                | ((from & 0xFF00FF) + (((to & 0xFF00FF) - (from & 0xFF00FF)) * fraction >> 8)) & 0xFF00FF;
    }

    static final int rectHeight(long n) {
        // The cast binds before the mask, so the result is the low 16 bits, 0..65535, whatever the
        // sign of n.
        return (int) n & 0xFFFF;
    }

    /** Looks up a value by key; a non-null result has its "\\u" escapes replaced. */
    static final String localize(String s) {
        String localized = instance.getProperty(s);

        // A null result from getProperty is returned as null.
        if (localized != null) localized = replaceEscapes(localized, "\\u");

        return localized;
    }

    /** Reads a big-endian short at offset. */
    static final short readShort(byte[] data, int offset) {
        // The low byte is masked to stay unsigned while the high byte keeps its sign, so 0x01,0xFF
        // reads as 511 and 0xFF,0x00 as -256. Needs offset + 1 inside the array.
        return (short) (data[offset] << 8 | data[offset + 1] & 255);
    }

    public static final void setChannel2Volume(int state) {
        setChannelVolume(state, 2);
    }

    /** Fills a band with horizontal slices fading from one color to the other. */
    static final void drawGradientBar(int fromColor, int toColor, int top, int height) {
        Graphics g = canvas;
        // Steps stay within 1..10. Height 50 gives 10 steps and 11 slices, each 6 high, at top +
        // i*50/11. The extra pixel in sliceHeight makes neighbouring slices overlap, so rounding
        // leaves no gaps.
        int steps = max(1, min(height / 5, 10));
        int sliceHeight = (height / steps) + 1;
        for (int i = 0; i <= steps; i++) {
            int yPos = (i * height) / (steps + 1) + top;
            int color = weightedBlend(fromColor, steps - i, toColor, i);
            selectColor(g, color);
            fillIfPositive(g, 0, yPos, screenWidth, sliceHeight);
            // Slices taller than 4 pixels also get a span 2 pixels above their top.
            if (sliceHeight > 4) {
                fillSpan(g, 0, (yPos - 2), screenWidth - 1);
            }
        }
    }

    /** Draws the background for the given screen type. */
    static final void drawScreenBackground(int type, boolean isGameOver) {
        switch (type) {
            case 0:
            case 4: {
                // With screenHeight 320, the bands at top and bottom are 10 high and the fill
                // covers y 10..309. One 53-high gradient sits below the top band and another ends
                // at the bottom band, at y 257..309.
                int bandH = screenHeight >> 5;
                int midH = screenHeight / 6;
                initialize(15189362);
                selectColor(canvas, 16643025);
                fillIfPositive(canvas, 0, bandH, screenWidth, screenHeight - (bandH << 1));
                drawGradientBar(15189362, 16643025, bandH, midH);
                drawGradientBar(16643025, 15189362, screenHeight - (bandH + midH), midH);
                break;
            }
            case 1:
            case 2:
                drawMenuBackground();
                break;
            case 3:
                // The game shows behind only while a stage is played; otherwise the menu background.
                if (!isGameOver && !stageStarted) drawMenuBackground();
                if (isGameOver || isBusy()) {
                    initialize(0);
                    renderFrame(false);
                }
                if (isGameOver || isBusy()) {
                    drawWhiteFade(isGameOver ? getCappedElapsed() : 301);
                }
                break;
            case 5:
                drawMenuBackgroundAlt();
                break;
            default:
        }
    }

    /**
     * Tracks the timed tap sequence in the top-left corner that opens the cheat keypad;
     * once it is open, draws the keypad on the given graphics and handles taps on its keys.
     */
    private static final void handleCheatKeypad(Graphics g) {
        Graphics savedCanvas = canvas;

        // Helpers draw through the static canvas, so it points at g for the whole call and is
        // restored at the end; a return placed before that would leave g installed.
        canvas = g;

        // Stage 0 is an isPointerPressed event in the top-left eighth of the screen. Stage 1 is an
        // isPointerReleased event there at least 3000 timer units later. Stages 2 and 3 each need an
        // event within 1000 units of the previous one. Stage 4 shows the keypad.
        if (((cheatStage == 0 && isPointerPressed())
                || (cheatStage == 1 && isPointerReleased() && getTimerValue() >= cheatTime + 3000)
                || (cheatStage == 2 && isPointerPressed() && getTimerValue() <= cheatTime + 1000)
                || (cheatStage == 3 && isPointerReleased() && getTimerValue() <= cheatTime + 1000))
                && pointerX < ScreenSize.width / 8 && pointerY < ScreenSize.height / 8
        ) {
            cheatStage++;
            cheatTime = getTimerValue();
        } else if (cheatStage == 4) {
            pushState(packCoords(ScreenSize.width / 8, ScreenSize.height / 8, ScreenSize.width * 3 / 4, ScreenSize.height * 3 / 4), 0, 0);
            canvas.setRgb(0);

            // 3 x 5 key grid; slot 12 stays empty
            for (int col = 0; col <= 2; col++) {
                for (int row = 0; row <= 4; row++) {
                    // The walk goes column by column; n 0..8 give keys 1..9, then come *, 0 and #;
                    // n 14 is skipped as well and n 13 is the ok key.
                    int n = row * 3 + col;
                    char button;

                    if (n < 9) {
                        button = (char) (n + '1');
                    } else if (n == 9) {
                        button = '*';
                    } else if (n == 10) {
                        button = '0';
                    } else if (n == 11) {
                        button = '#';
                    } else {
                        if (n != 13) {
                            continue;
                        }
                        button = ' ';
                    }

                    pushState(packCoords(screenWidth / 16 + screenWidth * 5 / 16 * col, screenHeight / 36 + screenHeight * 7 / 36 * row, screenWidth / 4, screenHeight / 6), 0, 0);
                    fillIfPositive(g, 0, 0, screenWidth, screenHeight);
                    String s = (n == 13) ? "ok" : ("" + button);
                    if (isPointerPressed() && isInClip(pointerX, pointerY)) {
                        canvas.setRgb(0);
                        if (n < 12) {
                            handleKeyPress(button);
                            resetSelection();
                        } else if (n == 13) {
                            // Ok resets the sequence, so the keypad is gone on the next call.
                            cheatStage = 0;
                            cheatTime = 0;
                        }

                        markDirty(true);
                    } else {
                        canvas.setRgb(0xffffff);
                        drawText(getFont(true, true), s, 3);
                        // Back to black for the next key, which is filled in the current colour.
                        canvas.setRgb(0);
                    }
                    popState();
                }
            }

            popState();
        } else if (isPointerPressed()) {
            cheatStage = 0;
            cheatTime = 0;
        }

        canvas = savedCanvas;
    }

    /**
     * Draws the decor items visible at the given scroll offset, starting from the range
     * remembered by the previous call and walking in the direction of the scroll.
     */
    static final void drawDecor(Graphics g, int offX, int offY) {
        int itemCount = decorCount;
        int index = 0;
        // The scroll direction decides which end of the remembered range the walk starts from and
        // which way it moves.
        boolean isLeft = offX < lastScrollX;
        int firstOnScreenId = -1;
        int end = 0 + itemCount;
        if (!isLeft) {
            if (firstVisibleItem != -1) {
                index = firstVisibleItem;
            }
        } else {
            index = lastVisibleItem != -1 ? lastVisibleItem : end - 1;
        }
        boolean firstFound = false;
        int lastIdx = -1;
        // At most decorCount items are visited. Stopping at the first item past the leading edge
        // relies on the items being ordered by x.
        while (--itemCount >= 0 && index >= 0 && index < end) {
            byte typ = decorTypes[index];
            short xPos = decorX[index];
            short yPos = decorY[index];
            Image whichImage = lookupFrame(49, typ);
            int w = whichImage.getWidth();
            int h = whichImage.getHeight();
            if (!isLeft) {
                // The index moves before the visibility checks; the +1/-1 in firstOnScreenId and
                // the -1 in lastIdx undo that step.
                index++;
            } else {
                index--;
            }
            if (w + xPos < offX) {
                if (!isLeft) {
                    continue;
                }
            } else {
                // Items are drawn up to 48 pixels beyond the right and bottom edges.
                if (xPos <= screenWidth + offX + 48) {
                    if (h + yPos >= offY && yPos <= screenHeight + offY + 48) {
                        firstOnScreenId = firstOnScreenId == -1 ? (isLeft ? 1 : -1) + index : firstOnScreenId;
                        lastIdx = index - 1;
                        drawTile(g, 49, xPos - offX, yPos - offY, typ);
                        firstFound = true;
                    }
                    continue;
                }
                if (isLeft) {
                    continue;
                }
            }
            break;
        }
        if (isLeft) {
            if (firstFound) {
                index++;
                firstVisibleItem = index;
                lastVisibleItem = firstOnScreenId;
            } else {
                // When nothing was drawn, the range is reset to the whole list, so the next call
                // scans from whichever end its direction needs.
                firstVisibleItem = 0;
                lastVisibleItem = end - 1;
            }
        } else {
            if (firstFound) {
                firstVisibleItem = firstOnScreenId;
                lastVisibleItem = min(lastIdx, end - 1);
            } else {
                firstVisibleItem = 0;
                lastVisibleItem = end - 1;
            }
        }
        lastScrollX = offX;
    }

    /** Draws frame 0-3 of sprite set 20, chosen by the value in steps of 250. */
    static final void drawBarSegment(Graphics g, int x, int y, int barLevel) {
        // Below 250 gives frame 0, 250..499 frame 1, 500..749 frame 2, and 750 and above frame 3;
        // negative values give frame 0.
        drawTile(g, 20, x, y, barLevel < 250 ? 0 : barLevel < 500 ? 1 : barLevel < 750 ? 2 : 3);
    }

    static final void drawRegion(Graphics g, int x, int y, int width, int height) {
        g.drawRectOutline(x, y, width, height);
    }

    static final void showMessage3(String root, int y) {
        drawText(0, root, y);
    }

    static final void noOp(boolean _b) {
    }

    static final boolean hasCursorMoved() {
        return getCursorPos() != savedCursor;
    }

    static final void drawSoftKeyLabels() {
        layoutLabels(false, null, null, false);
    }

    static final boolean alwaysTrue() {
        return true;
    }

    static final void showPrimaryDialog() {
        showDialogWithFlags(ScreenLayout.layout120, ScreenLayout.layout117, ScreenLayout.layout121, false, false);
    }

    static final void showSecondaryDialog() {
        showDialogWithFlags(ScreenLayout.layout120, ScreenLayout.layout119, ScreenLayout.layout121, false, false);
    }

    static final void showTertiaryDialog() {
        showDialogWithFlags(ScreenLayout.layout129, ScreenLayout.layout130, ScreenLayout.layout127, false, true);
    }

    /** Scrolls the landscape. */
    static final void updateCameraPosition() {
        if (!altMode) {
            int lookX = 1500;
            // The player position is clamped into the current view before its distance to the
            // edges is measured.
            int targetX = clamp(fromFixed(positionX[0]), cameraX, cameraX + viewWidth);

            // Reduce the look-ahead when the player nears either edge of the view
            if (targetX > cameraX + viewWidth - 96) {
                // The look-ahead drops by 50 per pixel inside the 96-pixel margin. One pixel in
                // gives 1450; at the edge itself it gives -3300, which reverses the velocity term.
                lookX = 1500 - 50 * (96 + (targetX - cameraX - viewWidth));
            } else if (targetX < cameraX + 96) {
                lookX = 1500 - 50 * (96 + (cameraX - targetX));
            }

            int sideOffset = (!mirrored) ? -30000 : 30000;
            int anchor = positionX[2];

            // The target is point 2 plus its velocity scaled by lookX/1024, shifted 30000 units to
            // the side set by mirrored.
            offsetTargetX = clamp((lookX * velocityX[2] >> 10) + anchor + sideOffset, cameraMinX, cameraMaxX) - viewOffsetX;
            // Shifts bind last, so the target is (midpoint of points 2 and 3 + point 0 - 49152) /
            // 2. 49152 is the cell size in position units used for rows and columns in
            // updatePhysics.
            offsetTargetY = clamp(positionY[2] + (positionY[3] - positionY[2] >> 1) + positionY[0] - 49152 >> 1, cameraMinY, cameraMaxY) - viewOffsetY;
        } else {
            offsetTargetX = clamp(positionX[0] + velocityX[0], cameraMinX, cameraMaxX) - viewOffsetX;
            offsetTargetY = clamp((positionY[0] + positionY[1] >> 1) + velocityY[0], cameraMinY, cameraMaxY) - viewOffsetY;
        }

        // On the first ticks the camera snaps to the target instead of sliding from a stale
        // position.
        if (currentTick <= 1) {
            smoothCameraX = offsetTargetX;
            smoothCameraY = offsetTargetY;
        } else {
            // Each tick closes 40/128 of the horizontal gap and 30/128 of the vertical one, so a
            // gap of 1280 shrinks by 400 and 300.
            smoothCameraX -= ((smoothCameraX - offsetTargetX) * 40) >> 7;
            smoothCameraY -= ((smoothCameraY - offsetTargetY) * 30) >> 7;
        }

        cameraX = fromFixed(smoothCameraX);
        cameraOffsetY = fromFixed(smoothCameraY);

        updateGridCells();
    }

    /** Processes touchscreen or cursor pad inputs and runs the body physics. */
    static final void updatePhysics() {
        applySlotUpdates();

        // Input bits: 1 up, 2 right, 4 down, 8 left
        int input = heldDirectionMask(true);
        if (isPointerHeld()) {
            // This is the midpoint of points 2 and 3 in screen pixels; a pointer more than 96
            // pixels to either side of it steers.
            int midX = (fromFixed(positionX[2]) + fromFixed(positionX[3]) >> 1) - cameraX;
            int boxX = ScreenLayout.layout124A;

            if (pointerX < boxX || pointerY < ScreenLayout.layout124B || pointerY > ScreenLayout.layout124B + ScreenLayout.layout124D || pointerX > boxX + ScreenLayout.layout124C) {
                if (pointerX < midX - 96) {
                    input |= 8;
                } else if (pointerX > midX + 96) {
                    input |= 2;
                }

                // Every 5 ticks.
                if (pressStartTick == -1) {
                    // pressStartTick is -1 while no press is tracked; the first tick of a press
                    // records it, so the drag is sampled on that tick and every 5th tick after.
                    pressStartTick = currentTick;
                }
                if ((currentTick - pressStartTick) % 5 == 0) {
                    sampleDrag();
                    lastPointerY = pointerY;
                }
            }
        } else if (pressStartTick != -1) {
            // On release, the drag is sampled once more before tracking stops.
            sampleDrag();
            pressStartTick = -1;
            lastPointerY = -1;
        }

        // swipeCounter moves toward zero, giving one tick of up input per negative step and one of
        // down input per positive step.
        if (swipeCounter < 0) {
            input |= 1;
            ++swipeCounter;
        } else if (swipeCounter > 0) {
            input |= 4;
            --swipeCounter;
        }

        if (!altMode) {
            if ((input & 2) != 0) {
                coastDirection = 0;
                mirrored = true;
                // Flag bit 1 is the same bit that allows the upward kick below. With it clear on
                // both points, both get the push and point 0 gets a third of it the other way.
                // Otherwise each flagged point is pushed harder, up to ±36864.
                if (((pointFlags[2] | pointFlags[3]) & 1) == 0) {
                    velocityX[2] += 2304;
                    velocityX[3] += 2304;
                    velocityX[0] -= 768;
                } else {
                    if ((pointFlags[2] & 1) != 0) {
                        velocityX[2] = min(velocityX[2] + 4096, 36864);
                    }
                    if ((pointFlags[3] & 1) != 0) {
                        velocityX[3] = min(velocityX[3] + 4096, 36864);
                    }
                }
            }
            if ((input & 8) != 0) {
                coastDirection = 0;
                mirrored = false;
                if (((pointFlags[2] | pointFlags[3]) & 1) == 0) {
                    velocityX[2] -= 2304;
                    velocityX[3] -= 2304;
                    velocityX[0] += 768;
                } else {
                    if ((pointFlags[2] & 1) != 0) {
                        velocityX[2] = max(velocityX[2] - 4096, -36864);
                    }
                    if ((pointFlags[3] & 1) != 0) {
                        velocityX[3] = max(velocityX[3] - 4096, -36864);
                    }
                }
            }
            // Coasting keeps a half-strength push after an up input while neither point has bit 1,
            // until point 3 reaches 51200 in either direction. It ends as soon as either point has
            // the bit.
            if (coastDirection == 2) {
                mirrored = true;
                if (((pointFlags[2] | pointFlags[3]) & 1) == 0) {
                    if (abs(velocityX[3]) < 51200) {
                        velocityX[2] += 1152;
                        velocityX[3] += 1152;
                        velocityX[0] -= 384;
                    }
                } else {
                    coastDirection = 0;
                }
            }
            if (coastDirection == 8) {
                mirrored = false;
                if (((pointFlags[2] | pointFlags[3]) & 1) == 0) {
                    if (abs(velocityX[3]) < 51200) {
                        velocityX[2] -= 1152;
                        velocityX[3] -= 1152;
                        velocityX[0] += 384;
                    }
                } else {
                    coastDirection = 0;
                }
            }
            // Down input only starts a jump when more than 40 ticks have passed since the last
            // one.
            if (((input & 4) != 0) && jumpCooldown > 40) {
                beginJump();
                playJumpSound();
                jumpCooldown = 0;
                triggerEffect(6);
                spawnJumpEffect((positionX[2]), (positionY[2] - radius[2] / 16));
                spawnJumpEffect((positionX[3]), (positionY[3] - radius[3] / 16));
            }
            boolean vertRecently = framesSinceJump < 40;
            int vertUseDelay = vertRecently ? 70 : 20;
            // Stretch shrinks by 5120 per tick, down to 40960, for the first 20 ticks after a jump
            // (70 if an up kick happened within 40 ticks). After that it grows by 2048 per tick up
            // to 143360.
            if (jumpCooldown < vertUseDelay) {
                bodyStretch = max(bodyStretch - 5120, 40960);
            } else {
                bodyStretch = min(bodyStretch + 2048, 143360);
            }
            jumpCooldown++;
            framesSinceJump++;

            // Points without bit 1 get half the spring, unless an up kick happened in the last 40
            // ticks.
            pointSpring[2] = !vertRecently && (pointFlags[2] & 1) == 0 ? 2457600 : 4915200;
            pointSpring[3] = !vertRecently && (pointFlags[3] & 1) == 0 ? 2457600 : 4915200;
            pointSpring[0] = vertRecently ? 1187840 : 2375680;

            if (energy > 0) {
                // With energy left, point 1's gravity value drops by 158720 per tick during ticks
                // 36..79 after a jump, or 36..37 without a recent kick. Otherwise, values below
                // -634880 recover by an eighth per tick.
                if ((jumpCooldown > 35 && jumpCooldown < (vertRecently ? 80 : 38))) {
                    pointGravity[1] -= 158720;
                } else if (pointGravity[1] < -634880) {
                    pointGravity[1] -= pointGravity[1] >> 3;
                }
            }

            thrustActive = false;
            if ((input & 1) != 0) {
                coastDirection = mirrored ? 2 : 8;
                thrustActive = true;
                if ((pointFlags[2] & 1) != 0) {
                    velocityY[2] = -86016;
                    framesSinceJump = 0;
                }
                if ((pointFlags[3] & 1) != 0) {
                    velocityY[3] = -86016;
                    framesSinceJump = 0;
                }
            }
            // Stretch 143360 gives joint angles 23893 and 25941; stretch 40960 gives 6826 and
            // 8874.
            int stretchAngle = bodyStretch / 6;
            jointAngles[6] = stretchAngle;
            jointAngles[8] = stretchAngle;
            jointAngles[2] = stretchAngle + 2048;
            jointAngles[4] = stretchAngle + 2048;
            jointAngles[5] = stretchAngle + 2048;
            jointAngles[7] = stretchAngle;
            jointAngles[3] = stretchAngle + 2048;

            // Push points 2 and 3 apart when they come too close.
            int dx = positionX[3] - positionX[2], dy = positionY[3] - positionY[2];
            // Squares are taken as long because a difference above 46340 would overflow int.
            int distance = fixedSqrt((int) ((long) dx * dx + (long) dy * dy >> 12));

            // The zero check avoids dividing when the points coincide. nx and ny are the direction
            // scaled to 4096, and each point gets half of it.
            if (distance < 24576 && distance > 0) {
                int nx = (int) (((long) dx << 12) / distance);
                int ny = (int) (((long) dy << 12) / distance);

                velocityX[3] += nx >> 1;
                velocityY[3] += ny >> 1;
                velocityX[2] -= nx >> 1;
                velocityY[2] -= ny >> 1;
            }

            advanceSeed();
        } else {
            if (energy > 0 && (isOpen() || isPointerHeld())) {
                pointSpring[0] -= 819200;
                boosting = true;
            } else {
                pointSpring[0] += 819200;
                boosting = false;
            }

            // Point 0's spring stays within 2048000..12288000 whatever the input.
            pointSpring[0] = clamp(pointSpring[0], 2048000, 12288000);

            velocityX[1] -= velocityX[1] >> 10;
            velocityX[0] -= velocityX[0] >> 10;
            if (velocityX[1] < 30720) {
                velocityX[1] += 30720;
            }
        }

        // Animate landscape
        if ((positionY[1] >= 0) && energy > 0) {
            int actorRow = positionY[1] / 49152;
            int actorCol = positionX[1] / 49152;

            // Bit 2 of point 1 is cleared every tick before its cell and the four cells around it
            // are processed.
            pointFlags[1] &= ~2;
            applyStickInput(actorCol, actorRow);
            applyStickInput(actorCol - 1, actorRow);
            applyStickInput(actorCol + 1, actorRow);
            applyStickInput(actorCol, actorRow + 1);
            applyStickInput(actorCol, actorRow - 1);
        }

        if (altMode) {
            updateGroundFlag(0);
        } else {
            updateGroundFlag(3);
            updateGroundFlag(2);

            // Scans the ground columns under point 0 for a crossing ground height.
            int pointRadius = radius[0];
            int nextX = positionX[0] + velocityX[0];
            int nextY = positionY[0] + velocityY[0];

            // Ground columns are 8192 units wide. The scan covers the columns overlapping point
            // 0's next position, capped at column 1019 and at groundColumns.
            int index = max(0, (nextX - pointRadius) / 8192);
            int endX = min(groundColumns, (nextX + pointRadius) / 8192);
            for (; index < 1020 && index <= endX; index++) {
                int cy = 0;

                while (cy < 8) {
                    // Each column has 8 entries whose upper 16 bits hold a height in steps of 8.
                    int sty = toFixed((cellMap[index][cy] >> 16) * 8);
                    if (nextY - pointRadius < sty && nextY + pointRadius >= sty) {
                        // A crossing while point 3 has bit 1 and the stretch is below 81920
                        // restarts the 30-tick marker that drawHud shows.
                        if ((pointFlags[3] & 1) != 0 && bodyStretch < 81920) {
                            markerTimer = 0;
                        }
                        break;
                    }
                    ++cy;
                }
            }

            if (markerTimer < 30) {
                markerTimer++;
            }

            if ((pointFlags[0] & 1) != 0) {
                // spawnLandingEffect runs only on the tick point 0 gains bit 1, not while the bit stays set.
                if (!landed) {
                    landed = true;
                    spawnLandingEffect(positionX[0], positionY[0] + radius[0]);
                }
            } else {
                landed = false;
            }
        }

        updateSprites();
    }

    public static final void clearPendingDrop() {
        lastPointerY = -1;
    }

    /** Turns a vertical pointer drag of more than 96 pixels into queued down or up input. */
    public static final void sampleDrag() {
        int yDelta = 0;
        if (lastPointerY != -1) {
            yDelta = pointerY - lastPointerY;
        }

        // A down drag queues 20 ticks of down input and an up drag 10 ticks of up input; neither
        // is added while the opposite direction is still queued.
        if (yDelta > 96 && swipeCounter >= 0) {
            swipeCounter += 20;
        } else if (yDelta < -96 && swipeCounter <= 0) {
            swipeCounter -= 10;
        }
    }

    /** Queues the level's seeded events when mode is 0. */
    static final void spawnRandomTiles() {
        tilesSpawned = true;

        if ((mode == 0)) {
            saveState();
            // The base event id is the hash plus 80; outside alt mode, bits 4..6 of the second
            // hash add 0..7.
            int n5 = hashRandom(10, levelSeed, 2) + 80;
            int n6 = hashRandom(10, levelSeed, 1);
            if (altMode) {
                n6 >>= 4;
            } else {
                n5 += (n6 >> 4) & 7;
            }
            // The low 3 bits give 0..7 events. Bit 3 clear starts the alternating second argument
            // at 0, and set starts it at 1. In alt mode these bits come from bits 4..7 because of
            // the shift above.
            int b3 = n6 & 7;
            int n7 = 0;
            if ((n6 & 8) == 0) {
                n7 = 1;
            }
            for (int n8 = 0; n8 < b3; ++n8) {
                enqueueEvent(n5 + n8, n7 != 0 ? 0 : 1);
                if (n7 == 0) {
                    n7 = 1;
                } else {
                    n7 = 0;
                }
            }
        }
    }

    static final void placeStartMarker() {
        if (mode == 0) {
            if (!altMode) {
                saveState();
                enqueueEvent(-1, 1);
            } else {
                saveState();
                enqueueEvent(-1, 0);
            }
        } else {
            saveState();
            enqueueEvent(-1, 1);
        }

        postEvent(61);
    }

    /** Reads the Enable-Cheats property; cheats are on when it is TRUE. */
    static final void readCheatFlag() {
        String s = localize("Enable-Cheats");
        String CHEATS_ON_TRUE_KEY = "TRUE";

        // A missing key gives false. Surrounding whitespace is ignored, but the match is
        // case-sensitive.
        cheatsEnabled = s != null && CHEATS_ON_TRUE_KEY.equals(s.trim());
    }

    static final int getGridCount() {
        return gridCount;
    }

    /** Works out the visible range of 48-pixel cells from the camera position. */
    static final void updateGridCells() {
        // Cells are 48 pixels; rows come from the vertical camera offset and columns from cameraX.
        firstVisibleRow = cameraOffsetY / 48;
        lastVisibleRow = lastCellInView(firstVisibleRow, cameraOffsetY, viewHeight);
        firstVisibleCol = cameraX / 48;
        lastVisibleCol = lastCellInView(firstVisibleCol, cameraX, viewWidth);
    }

    /** Draws frame 0-10 of sprite set 43 at point 0. */
    static final void drawPlayerMarker() {
        int x = fromFixed(positionX[0]);
        int y = fromFixed(positionY[0]);
        // The frame is (scaled load + 80) / 16, clamped to 0..10. A scaled load of 0 gives frame
        // 5, 80 and above give frame 10, and below -64 gives frame 0.
        int i = min(10, max(0, ((scaleByFactor(pointLoad[0]) + 80) >> 4)));
        drawTile(canvas, 43, x, y, i);
    }

    /**
     * Asks for a redraw; false, as in "only a real change counts", asks for nothing.
     */
    static final void markDirty(boolean dirty) {
        if (dirty) {
            markDirty();
        }
    }

    // TextPager's and the renderer's: true asks for a redraw, false says the screen is drawn.
    static final void setDirty(boolean dirty) {
        redrawRequested = dirty;
    }

    /**
     * Whether a message text is on screen (setMessageShown); a resize lays it out again.
     */
    static boolean textShown;

    static final void setMessageShown(boolean shown) {
        textShown = shown;
    }

    /**
     * finishPaint's test screen shows whether this is set; nothing sets it.
     */
    static Object testHook;

    static final TextPager activePager() {
        return activeMenu;
    }

    /**
     * After a resize the ticker, entry 2, takes its bounds from the new layout, and the active
     * pager's text is laid out again.
     */
    static final void reopenPager() {
        getPager(2).setup(ScreenLayout.layout110, 0, 1, 3);
        activeMenu.setText(activeMenu.getText());
    }

    static final void createBackBuffer() {
        backBuffer = Image.createBlank(currentScene.getWidth(), currentScene.getHeight()).getGraphics();
    }

    /**
     * The soft keys follow the pager's state, so a change there sets the commands again.
     */
    static final void refreshLayout() {
        instance.clearCommandMode();
    }

    /**
     * The slot of the calling thread, which startThread stores before it starts the thread; -1
     * if it has none.
     */
    static final int currentWorkerSlot() {
        for (int i = 0; i < threads.length; i++) {
            if (threads[i] == Thread.currentThread()) {
                return i;
            }
        }
        return -1;
    }

    static final void runWorker(int slot) {
        workItems[slot].run();
    }


   private static int[] screenState = new int[72];


   static int layoutLeft;
   static int layoutBottom;

   static int[] slotTable;
   static byte[][] frameData;
   static byte[][] frameMasks;
   static short[][] shortRows;
   static short[] shortValues;
   static byte[] byteValues;
   static int stepCount;
   static int targetState;
   static int viewLevel;
   static int listScroll;
   static int[] intStack;
   static int depthValue;
   static int lastKeyValue;
   static int scaleValue;
   static int eventHead;
   static int slotCount;
   static int randomSeed;
   static int randomSkip;
   static int primaryId;
   static int savedScore;
   static int animClock;
   private static boolean pendingRedraw;
   private static int menuX;
   private static int menuY;
   private static int menuStep;
   private static boolean stageOneDone;
   private static boolean stageTwoDone;
   private static boolean stageThreeDone;
   private static int pageStart;
   private static int pageEnd;
   private static int groupIndex;
   private static boolean localeChosen;
   private static int pointerAction;
   static int loopIndex;
   static int[] layerValues;
   private static int bufferSize;
   private static int opsSnapshot;
   private static Object pointerLock;
   private static int cursorDepth;
   private static int[] savedCursors;
   static final byte[] rowOffsets;
   static int[] itemIds;
   static int[] itemCounts;
   static int[] objectXs;
   static int[] objectYs;
   static int[] itemFlags;
   static int[] itemTimes;
   static int[] itemValues;
   static int entryIndex;
   static final int[] animCounters;
   static final byte[] idleFrames;
   static final byte[] shortAnimFrames;
   static final byte[] mediumAnimFrames;
   static final byte[] mediumAnimTimings;
   static final byte[] longAnimFrames;
   static final byte[] longAnimTimings;

   /**
    * The mask wraps the index modulo 512, so index 515 reads entry 3. The product is widened to
    * long before the 16-bit shift to avoid int overflow; an entry of 32768 with value 10 gives 5.
    */
   static final int scaleByTable(int index, int value)     { return (int)(((long)sinTable[index & 0x1FF] * value) >> 16); }

   static int   lowWord(long value)           { return (int)value; }
   static int  highWord(long value)           { return (int)(value >> 32); }
   /**
    * The low word is masked so a negative low cannot sign-extend over y. packWords(1, -1) is
    * 0x00000001FFFFFFFF; highWord gives 1 and lowWord gives -1.
    */
   static long packWords(int y, int low)      { return ((long)y << 32) | (low & 0xFFFFFFFFL); }

   static int pickAnimation() {
      int type;
      // randomMod is only drawn while the state is 0; any nonzero state is kept until changed
      // elsewhere.
      if (animStates[3] == 1 || (animStates[3] == 0 && randomMod(200) == 0))
         animStates[3] = 1;
      else if (animStates[3] == 2 || (animStates[3] == 0 && randomMod(200) == 0))
         animStates[3] = 2;
      else if (animStates[3] == 3 || (animStates[3] == 0 && randomMod(200) == 0))
         animStates[3] = 3;
      else
         animStates[3] = 0;
      resetFrameState(3);
      switch (animStates[3]) {
      case 1:
         type = nextTimedByte(3, shortAnimFrames, (byte)2, (byte)16);
         // In debug mode a special animation plays only once before reverting to idle.
         if (animCycleDone)
            animStates[3] = 0;
         break;
      case 2:
         type = nextStepByte(3, mediumAnimFrames, mediumAnimTimings, (byte)24);
         if (animCycleDone)
            animStates[3] = 0;
         break;
      case 3:
         type = nextStepByte(3, longAnimFrames, longAnimTimings, (byte)48);
         if (animCycleDone)
            animStates[3] = 0;
         break;
      case 0:
         type = nextTimedByte(3, idleFrames, (byte)25, (byte)25);
         break;
      default:
         drawNothing(false,"Unknown kevin animation type");
         type = 0;
         break;
      }
      return type;
   }

   static final void resetAnimations()
   {
      animStates[1] = 1;
      // Entries 0 and 1 restart in state 1; entries 2 and 3 return to state 0.
      animStates     [0] = 1;
      animStates     [2] = 0;
      animStates     [3] = 0;
      animFrameIndex[1] = 0;
      animFrameIndex[0] = 0;
      animFrameIndex[2] = 0;
      animFrameIndex[3] = 0;
      animCounters[1] = 0;
      animCounters     [0] = 0;
      animCounters     [2] = 0;
      animCounters     [3] = 0;
   }

   static final void drawSideIcons() 
   {
      int xDraw = fromFixed(objectXs[1]);
      int yDraw = fromFixed(objectYs[1]);
      int x1 = scaleByTable( getTimerValue() >> 2, 10 );
      // The 128 offset is a quarter of the 512-step table, putting y a quarter turn out of phase
      // with x.
      int y1 = scaleByTable( (getTimerValue() >> 2) + 128, 10 );
      // Outside mode 0 or while inactive, alertCount 1-3 shows that many icons. Otherwise it shows
      // one more: 1 shows two and 2 shows three.
      if ( mode != 0 || !active ) {
         if ( alertCount == 3 )
            drawTile( canvas, 42, xDraw, yDraw + ( y1 >> 2 ), 0 );
         if ( alertCount >= 2 )
             drawTile( canvas, 42, xDraw + ( x1 >> 3 ), yDraw - ( ( 5 - x1 ) >> 3 ), 1 );
         if ( alertCount > 0 )
             drawTile( canvas, 42, xDraw + ( ( 5 - x1 ) >> 2 ), yDraw, 2 );
       } else {
          if ( alertCount == 2 )
             drawTile( canvas, 42, xDraw, yDraw + ( y1 >> 2 ), 0 );
          if ( alertCount >= 1 )
             drawTile( canvas, 42, xDraw + ( x1 >> 3 ), yDraw - ( ( 5 - x1 ) >> 3 ), 1 );
          if ( alertCount > 0 )
             drawTile( canvas, 42, xDraw + ( ( 5 - x1 ) >> 2 ), yDraw, 2 );
        }
   }

   static void tickNoop(){}

   static final void drawPanel()
   {
      Graphics gr = canvas;
      if ( gameOver2 ) {
         int score = savedScore;
         int value = level >> 4;
         int ya = layoutBottom;
         // Height runs from 108 at value 0 down to 27 at value 100, ending at ya - 108 + height;
         // value 50 gives 27+40=67.
         int fillHeight = 27 + ((100 - value) * 81) / 100;
         int width = screenWidth - (barHeight << 1);
         int textHeight = barHeight;
         // Frame 2 is used while value is under 25.
         drawTile( gr, 35, layoutLeft,  ya, value < 25 ? 2 : 1 );
         saveClip( gr );
         gr.setClip( 0, ya - 108, screenWidth, fillHeight );
         drawTile( gr, 35, layoutLeft,  ya, 0 );
         restoreClip( gr );
         drawRow( score, textHeight, ya, width );
      }
      else if (!dirtyFlag) {
         drawCharBuffer(padding,mode == 0 ? hudBuffer : charBuffer,mode == 0,!dialogOpen);
      }
   }

   static boolean dirtyFlag;
   static int loadIndex;
   
   static boolean smallBuffer;
   
   static char[] hudBuffer;
   static int padding;
   static int barHeight;
   
   
   
   static boolean dialogOpen;


   static final int loadResource(String name) {
      int size = 0;
      try {
         DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream(name));
         // Reads at most 679298 bytes into resourceBuffer. Any exception is dropped, and the size read
         // so far is returned.
         size = stream.readNBytes(resourceBuffer, 0, 679298);
         stream.close();
         onResourceLoaded(name, size);
      } catch (Exception e) {}
      return size;
   }

   private static void onResourceLoaded(String name, int size) {}

   // Big-endian unsigned 16-bit value.
   static final int readUnsignedShort(byte[] data, int offset) {
      // Masking keeps bytes of 0x80 and above unsigned; 0x12, 0x34 gives 4660.
      return (data[offset] & 0xff) << 8 | data[offset + 1] & 0xff;
   }

   public static final void showScreen(int screen) {
      switchScreen(screen, false);
   }

   static final void switchScreen(int item,boolean clear)
   {
      int oldIndex = currentScreen;
      if (!clear) {
         if (backLinks[item] != 0) {
            // The item is already in the back chain, so unwind from the current item toward it and
            // zero each link. Index 0 ends the chain.
            for (int index = oldIndex; index != item && index != 0;) {
               int prevIndex = backLinks[index];
               backLinks[index] = 0;
               index = prevIndex;
            }
         }
         else {
            // First visit: remember where we came from so the chain can unwind back here.
            backLinks[item] = oldIndex;
         }
      }
      else {
         backLinks[oldIndex] = 0;
      }
      flagF2 = true;
      releaseState();
      // A screen with other music stops the music playing (channel 1); its own starts on the next tick.
      if (readTable(0, item, 0) != readTable(0, oldIndex, 0)) {
         queueSoundOp(5, 63, 0, 0);
      }
      currentScreen = item;
      initCursor();
      flagF2 = false;
      instance.clearCommandMode();
      // Only a real change of item counts as dirty.
      markDirty(oldIndex != item);
   }

   private static boolean flagF2;

   private static int[] backLinks;

   static final void drawMenuBackground() {
      Graphics gr = canvas;
      
      drawGradient(gr, 0, 0, screenWidth, screenHeight, 0x7dcace, 0xffefbe);
      selectColor(gr, 0xfffffd);
      drawArc(gr, ScreenSize.width >> 1, ScreenSize.height >> 1, 144, 144);

      // The 720-wide strip scrolls left and wraps. Extra copies at 720 and 1440 fill the gap, e.g.
      // offset 700 on a 240-wide canvas draws a second copy at x=20. The bottom strip scrolls the
      // other way.
      int offset = (getTimerValue() >> 6) % 720;
      drawFrameAt(gr, 63, -offset, 102);
      if (720 - offset < ScreenSize.width) {
         drawFrameAt(gr, 63, 720 - offset, 102);
      }
      if (1440 - offset < ScreenSize.width) {
         drawFrameAt(gr, 63, 1440 - offset, 102);
      }
      drawTile(gr, 63, offset - 720, ScreenSize.height - 102, 1);
      if (offset - 720 < ScreenSize.width) {
         drawTile(gr, 63, offset, ScreenSize.height - 102, 1);
      }
      if (720 < ScreenSize.width) {
         drawTile(gr, 63, offset + 720, ScreenSize.height - 102, 1);
      }
      drawFrameAt(gr, 54, (screenWidth / 2) + 58, screenHeight);
      drawFrameAt(gr, 50, 0, 0);
      drawTile(gr, 53, screenWidth, 0, 0);
      drawTile(gr, 51, 0, screenHeight, 0);
      drawFrameAt(gr, 52, screenWidth, screenHeight);
   }

   
   protected static Graphics g;


   static final void drawSettingsList() 
   {
      // The rows stand in the box paintSettingsMenu frames for them (layout128), the header above:
      // drawList puts row 0 at the area's top + y + the row's top + half the list rect's leftover.
      drawList(3, ScreenLayout.layout128B - ScreenLayout.layout54B - ScreenLayout.layout59B - ScreenLayout.layout71D % ScreenLayout.layout46C / 2);
   }

   static final void openOption() 
   {
      drawList(2, 0);
   }

   static final void openMainMenu() 
   {
      drawScreenBackground(4, false);
   }

   static final void firm()
   {
   }

   static final void drawIconAt(Graphics gr, int code, int x, int y)   { drawFrameAt( gr, slotTypes[ code ] + 29, x, y); }

   static final void fillIfPositive(Graphics gr, int x, int y, int width, int height) {
      if (width > 0 && height > 0) {
         gr.drawRect(x, y, width, height);
      }
   }

   // A one-pixel-high run from x1 to x2, both included.
   static final void fillSpan(Graphics gr, int x1, int y, int x2) {
      fillIfPositive(gr, x1, y, x2 - x1 + 1, 1);
   }

   static final void drawFrameAt(Graphics gr, int set, int x, int y) {
      drawTile(gr, set, x, y, 0);
   }

   static final void applyColor(Graphics gr, int color) {
      gr.setRgb(color);
   }

   static final void selectColor(Graphics gr, int color) {
      applyColor(gr, color);
   }

   static final void drawMenuBackgroundAlt() {
      Graphics gr = canvas;

      drawGradient(gr, 0, 0, screenWidth, screenHeight, 0x7dcace, 0xffefbe);
      selectColor(gr, 0xfffffd);
      drawArc(gr, ScreenSize.width >> 1, ScreenSize.height >> 1, 144, 144);

      // Same strips as drawMenuBackground, but the shift of 5 scrolls them twice as fast.
      int offset = (getTimerValue() >> 5) % 720;
      drawFrameAt(gr, 63, -offset, 102);
		if (720 - offset < ScreenSize.width) {
			drawFrameAt(gr, 63, 720 - offset, 102);
		}
		if (1440 - offset < ScreenSize.width) {
			drawFrameAt(gr, 63, 1440 - offset, 102);
		}
		drawTile(gr, 63, offset - 720, ScreenSize.height - 102, 1);
		if (offset - 720 < ScreenSize.width) {
			drawTile(gr, 63, offset, ScreenSize.height - 102, 1);
		}
		if (720 < ScreenSize.width) {
			drawTile(gr, 63, offset + 720, ScreenSize.height - 102, 1);
		}

		gr = canvas;
		// The bar stands on the soft keys' band (layout4), not in it.
		drawGradient(gr, 0, ScreenLayout.layout4B - ScreenLayout.layout4D - 11, ScreenLayout.layout4A + (ScreenLayout.layout4C * 4 / 9), ScreenLayout.layout4D + 11, 0x8c5958, 0xf5eda2);
		
		int y = ScreenLayout.layout4B - ScreenLayout.layout4D - 11;
		// Buttons are placed right to left from the right edge of the bar, with gaps of 42, 41 and
		// 48.
		int x = ScreenLayout.layout4A + ScreenLayout.layout4C * 4 / 9 - 10;
		drawFirstAnimation(x, y);
		x -= 42;
		drawSecondAnimation(x, y);
		x -= 41;
		drawStatusIcon(x, y);
		x -= 48;
		drawBlinkIcon(x, y);

		gr = canvas;
		
		drawFrameAt(gr, 54, (screenWidth / 2) + 58, screenHeight);
		drawFrameAt(gr, 50, 0, 0);
		drawTile(gr, 53, screenWidth, 0, 0);
		drawTile(gr, 51, 0, screenHeight, 0);
		drawFrameAt(gr, 52, screenWidth, screenHeight);
   }

   static final void resetToTitle() {
      switchScreen(0, true);
      renderFrame(true);
      drawSoftKeyLabels();
   }

   static final int setGridValue(int row, int column, int value) {
      cellMap[row][column] = value;
      // Returns the next column so calls can be chained.
      return column + 1;
   }

   static int readLanguageIndex(byte[] data, int offset) {
      groupIndex = data[offset];
      return offset + 1;
   }

   static int writeLanguageIndex(byte[] data, int offset) {
      // The cast keeps only the low 8 bits of the group index.
      data[offset] = (byte) groupIndex;
      return offset + 1;
   }
   
   private static final void queueSoundOp(int type, int param1, int param2, int param3) {
      pushSoundOp(packOp(type, param1, param2, param3));
   }
   
   // Type in bits 28-31, slot in bits 22-27, then the two parameters.
   private static final int packOp(int type, int param1, int param2, int param3) {
      // Fields are not masked, so an oversized parameter spills into its neighbour. Type 1 with
      // slot 63 and zero params gives 0x1FC00000.
      return (type << 28) | (param1 << 22) | (param2 << 15) | (param3 << 0);
   }

   static final void drawArc(Graphics gr, int x, int y, int width, int height) {
      gr.drawArc(x, y, width, height, 0, 360);
   }
   
   private static final void initScreenSize() {
      screenStateIndex = 0;
      viewOriginX = 0;
      viewOriginY = 0;
      // Width and height fill screenState[0] and [1], leaving the write index at 2.
      screenWidth = screenState[screenStateIndex++] = ScreenSize.width;
      screenHeight = screenState[screenStateIndex++] = ScreenSize.height;
   }
   
   private static int screenStateIndex;
   
   static int viewOriginX;

   static int viewOriginY;

   private static final void applyBitfieldOps() {
      // Walks the queue newest first. Types 4-6 also clear their matching 1-3 entries; 7 clears
      // every type and slot.
      for (int i = soundOpCount - 1; i >= 0; --i) {
         // Slot field 0x3f is the "no slot" value and becomes -1. The type uses a signed shift, so
         // types 8-15 (sign bit set) come out negative and fall to default.
         int data = (soundOps[i] & 0xfc00000) >> 22;
         // slot 63 stands for "no slot"
         if (data == 0x3f) {
            data = -1;
         }
         switch ((soundOps[i] & 0xf0000000) >> 28) {
            case 0: {
               break;
            }
            case 1: {
               clearSlots(i, 1, data);
               break;
            }
            case 2: {
               clearSlots(i, 2, data);
               break;
            }
            case 3: {
               clearSlots(i, 3, data);
               break;
            }
            case 4: {
               clearSlots(i, 1, data);
               clearSlots(i, 4, data);
               break;
            }
            case 5: {
               clearSlots(i, 2, -1);
               clearSlots(i, 5, data);
               break;
            }
            case 6: {
               clearSlots(i, 3, -1);
               clearSlots(i, 6, data);
               break;
            }
            case 7: {
               clearSlots(i, -1, -1);
               break;
            }
            default: {
               break;
            }
         }
      }
   }
   
   
   static final void drawFade(int param1, int param2, int param3, int param4) {
      // Both limits are scaled by 4 first. Past param1 the fade holds at param4; otherwise it runs
      // from param3 to param4 in proportion param2/param1, so param1 must be nonzero in that
      // branch.
      param3 <<= 2;
      param4 <<= 2;
      int max;
      if (param2 > param1) {
         max = param4;
      } else {
         max = param4 - param3;
         max = max * param2 / param1 + param3;
      }
      if (max != 0) {
         // Opacity peaks at 170 in the alpha byte. With param1=10, param2=5, param3=0, param4=10:
         // max=40*5/10=20, alpha=20*170/40=85, colour 0x55FFFFFF.
         max = max * 170 / max(param4, param3);
         fillTranslucentRect(canvas, 0, 0, screenWidth, screenHeight, 0xffffff | (max << 24));
      }
   }
   
   private static final void processOps() {
      // Works on a snapshot of the count. Types 1 and 4-7 always leave the queue, but 2 and 3 stay
      // queued until playSoundOp returns true.
      for (int soundOpCount = GameCanvas.soundOpCount, i = 0; i < soundOpCount; ++i) {
         switch ((GameCanvas.soundOps[i] & 0xf0000000) >> 28) {
            case 0: {
               break;
            }
            case 1: {
               playSoundOp(GameCanvas.soundOps[i]);
               GameCanvas.soundOps[i] = 0;
               break;
            }
            case 2: {
               if (playSoundOp(GameCanvas.soundOps[i])) {
                  GameCanvas.soundOps[i] = 0;
                  break;
               }
               break;
            }
            case 3: {
               if (playSoundOp(GameCanvas.soundOps[i])) {
                  GameCanvas.soundOps[i] = 0;
                  break;
               }
               break;
            }
            case 4: {
               stopSoundOp(soundOps[i]);
               soundOps[i] = 0;
               break;
            }
            case 5: {
               stopSoundOp(soundOps[i]);
               soundOps[i] = 0;
               break;
            }
            case 6: {
               stopSoundOp(soundOps[i]);
               soundOps[i] = 0;
               break;
            }
            case 7: {
               stopSounds();
               soundOps[i] = 0;
               break;
            }
         }
      }
   }
   
   private static final void stopSounds() {
      for (int i = 0; i < 19; ++i) {
         // Only ready entries are reset; cursors[0] is kept.
         if (soundPlayers[i] != null && soundPlayers[i].isBound(true)) {
            soundPlayers[i].release(0);
         }
      }
      playingSoundCount = 0;
      cursors[1] = -1;
      cursors[2] = -1;
   }
   
   
   
   
   static final boolean isSlotReady(int n) {
      return soundSlots[n].getState() == 1;
   }
   
   
   
   private static void advanceStringIndex() {
      loadIndex++;
      // Stops at the next index whose key is down and whose count is nonzero, or at 241.
      while (loadIndex < 241 && (!inContentSet(readTable(5, loadIndex, 0)) || counts[loadIndex] == 0)) {
         loadIndex++;
      }
   }
   
   static final int getBufferSize() {
      // The small 256 buffer applies only in mode 0.
      return (smallBuffer && mode == 0) ? 256 : 512;
   }
   
   // Runs one loading stage per call; returns false once every stage is done.
   static boolean initNextStep() {
      // Stages run in order; a stage repeats each call until its flag is true, and only then does
      // the next begin.
      if (!imagesLoaded) {
         imagesLoaded = loadImageStep();
         return true;
      }
      if (!soundsLoaded) {
         loadAudio();
         soundsLoaded = stepLoad();
         return true;
      }
      if (!stringsLoaded) {
         openDataFile();
         stringsLoaded = loadNextString();
         return true;
      }
      if (!isPaused) {
         isPaused = instance.processPendingEvents();
         return true;
      }
      return false;
   }
   
   private static boolean imagesLoaded;
   
   private static boolean soundsLoaded;
   
   static boolean stringsLoaded;
   
   private static boolean isPaused;
   
   
   
   private static int langTotal;
   
   private static String languageList;
   

   private static boolean loadNextImage() {
      boolean loaded = false;
      try {
         // Opened once and read sequentially; the first 5 bytes are a header.
         if (dataStream == null) {
            // Without a leading slash the resource resolves relative to this class's package.
            dataStream = new DataInputStream(instance.getClass().getResourceAsStream(stripLeadingSlash("/images")));
            dataStream.skipBytes(5);
         }
         int entryHeight = readEntryHeight(loadIndex);
         // A change of entry height starts a new group. If the previous group's pixels were not
         // consumed, skip them using the width*height of the header.
         if (loadIndex != 0 && entryHeight != readEntryHeight(loadIndex - 1)) {
            decodeReady = false;
            if (needSkip) {
               dataStream.skipBytes(readImageHeader());
            }
            needSkip = true;
         }
         boolean loadedOrSkipped = canReusePixels(entryHeight, loadIndex);
         if (imageFlags[loadIndex] == 1 && images[loadIndex] == null) {
            needSkip = false;
            images[loadIndex] = loadNextSprite(loadedOrSkipped);
            loaded = true;
         } else {
            loaded = false;
         }
      }
      catch (Exception ex) {}
      // Advances even after a failure, so one bad entry cannot stall the loop.
      loadIndex++;
      return loaded;
   }
   
   private static boolean needSkip;
   
   private static int decodeWidth;
   private static int decodeHeight;

   static String stripLeadingSlash(String input) {
      return input.startsWith("/") ? input.substring(1) : input;
   }
   
   private static int readImageHeader() throws IOException {
      decodeWidth = dataStream.readUnsignedShort();
      decodeHeight = dataStream.readUnsignedShort();
      // Pixel count, e.g. 16x8 gives 128 bytes to skip.
      return decodeWidth * decodeHeight;
   }
   
   static boolean chooseLanguage() {
      boolean b = false;
      loadLanguageOptions();
      langTotal = countCommas(languageList);
      // -1 marks "nothing saved"; a saved index outside the list is ignored.
      groupIndex = -1;
      if (langTotal == 1) {
         instance.setPage(0);
      } else {
         loadLanguageChoice("la");
         if (groupIndex >= 0 && groupIndex < langTotal) {
            instance.setPage(groupIndex);
         } else {
            b = true;
            showScreen(7);
            if (groupIndex == -1) {
               instance.setPage(0);
            }
         }
      }
      // True only when the player was asked to choose.
      return b;
   }
   
   private static void loadLanguageOptions() {
      String property = instance.getProperty("Multi-Language-Options");
      if (property == null) {
         languageList = "en,de,es,fr,it";
      } else {
         property = property.trim();
         final int countCommas = countCommas(property);
         final StringBuffer sb = new StringBuffer();
         String csvField;
         for (int i = 0; i < countCommas; ++i) {
            csvField = extractField(property, i, ',');
            // Keeps only supported codes, in the order the property lists them; with no match the
            // list is empty.
            if (indexOfWord("en,de,es,fr,it", csvField) != -1) {
               if (sb.length() != 0) {
                  sb.append(",");
               }
               sb.append(csvField);
            }
         }
         languageList = sb.toString();
      }
   }
   
   // Looks back from position i for a "{l}", "{c}" or "{i}" marker, stopping at '|'.
   private static final void findAlignMarker(final String s, int i) {
      // i must be within the string. A marker needs two characters before the '}', hence i > 1.
      while (i >= 0) {
         final char char1 = s.charAt(i);
         if (char1 == '|') {
            break;
         }
         if (char1 == '}' && i > 1 && s.charAt(i - 2) == '{') {
            final char code = s.charAt(i - 1);
            if (code == 'l' || code == 'c' || code == 'i') {
               markerChar = code;
               return;
            }
         }
         --i;
      }
      markerChar = '\0';
   }
   
   static final void handlePointer(int pointerX, int pointerY, int action) {
      synchronized (pointerLock) {
         if (isStateReady()) {
            // The frame is rendered with screen coordinates; afterwards the fields hold
            // camera-relative ones.
            GameCanvas.pointerX = pointerX;
            GameCanvas.pointerY = pointerY;
            GameCanvas.pointerAction = action;
            currentScene.renderFrame();
            GameCanvas.pointerX = pointerX - viewOriginX;
            GameCanvas.pointerY = pointerY - viewOriginY;
            GameCanvas.pointerAction = action;
         } else {
            // Input arriving before the state is ready is queued.
            queuePointer(action, pointerX, pointerY);
         }
      }
   }
   
   
   static int currentScreen;
   
   static final void layoutList(final boolean fixedRows) {
      final boolean isStateSeven = getCurrentState() == 7;
      int itemCount = getCursorLimit();
      int cursorPos = getCursorPos();
      // The rows end above the down arrow: in landscape it sits inside the list's area.
      final int rowRoom = min(ScreenLayout.layout35D, ScreenLayout.layout34B - ScreenLayout.layout36B);
      int listHeight = rowRoom;
      int rowHeight = ScreenLayout.layout36D;
      int listTop = fixedRows ? ScreenLayout.layout22B : ScreenLayout.layout36B;
      if (isStateSeven) {
         itemCount = instance.getPageCount();
         cursorPos = instance.getPageIndex();
         listHeight = ScreenSize.height - ScreenLayout.layout2D - ScreenLayout.layout33D - ScreenLayout.bottomMargin - (ScreenLayout.layout34B - (ScreenLayout.layout36B + ScreenLayout.layout35D)) * 2 - 2;
         if (ScreenLayout.hasSoftkeys) {
            listHeight -= ScreenLayout.layout4D;
         }
      }
      // Rows that fit with spacing, e.g. 200/(30+5)=5; the pixel height drops the trailing gap:
      // 5*35-5=170.
      final int visibleRows = listHeight / (rowHeight + ScreenLayout.rowSpacing);
      int shownRows = min(visibleRows, itemCount);
      final int listPixelHeight = shownRows * (rowHeight + ScreenLayout.rowSpacing) - ScreenLayout.rowSpacing;
      if (isStateSeven) {
         // Centred vertically: screen height 320 with 170 pixels of rows gives top 160-85=75.
         listTop = (ScreenSize.height >> 1) - (listPixelHeight >> 1);
      }
      // Scrolls only when the cursor moved, just enough to keep it in view.
      if (lastSelected != cursorPos) {
         if (cursorPos < listScroll) {
            listScroll = cursorPos;
         }
         if (cursorPos >= listScroll + visibleRows) {
            listScroll = cursorPos - visibleRows + 1;
         }
      }
      // Scroll never runs past the end; a short list scrolls to 0.
      if (listScroll + visibleRows > itemCount) {
         listScroll = max(0, itemCount - visibleRows);
      }
      shownRows = min(visibleRows, itemCount);
      if (listScroll > 0) {
         int arrowY = listTop - (ScreenLayout.layout36B - (ScreenLayout.layout33B + ScreenLayout.layout33D))
               - ScreenLayout.layout33D - ScreenLayout.layout33B;
         if (hitScroll(ScreenLayout.layout33A, ScreenLayout.layout33C, arrowY, true)) {
            markDirty(true);
            if (--listScroll < 0) {
               listScroll = 0;
            }
         }
      }
      if (listScroll + visibleRows < itemCount) {
         final int arrowY = ScreenLayout.layout34B - (ScreenLayout.layout36B + rowRoom)
               + (listTop + listPixelHeight) - ScreenLayout.layout34B;
         if (hitScroll(ScreenLayout.layout34A, ScreenLayout.layout34C, arrowY, false)) {
            markDirty(true);
            if (++listScroll >= itemCount) {
               listScroll = itemCount - 1;
            }
         }
      }
      int clicked = -1;
      for (int i = 0; i < shownRows; ++i) {
         long rowBounds;
         if (fixedRows) {
            if (i == 0) {
               rowBounds = packCoords(ScreenLayout.layout22A, ScreenLayout.layout22B,
                     ScreenLayout.layout22C, ScreenLayout.layout22D);
            } else {
               rowBounds = packCoords(ScreenLayout.layout21A, ScreenLayout.layout21B,
                     ScreenLayout.layout21C, ScreenLayout.layout21D);
            }
         } else {
            rowBounds = packCoords(ScreenLayout.layout36A, listTop + i * (rowHeight + ScreenLayout.rowSpacing),
                  ScreenLayout.layout36C, rowHeight);
         }
         pushState(rowBounds, 0, 0);
         final int flags = checkTouch(ScreenLayout.layout35, rowBounds, true,
               false, false, true);
         // Bit 0 picks the row; bit 1 also makes it the last key.
         if ((flags & 0x1) != 0x0) {
            clicked = listScroll + i;
            if (isStateSeven) {
               instance.setPage(clicked);
               saveLanguageChoice("la", clicked);
            } else {
               setCursorPos(clicked);
            }
         }
         if ((flags & 0x2) != 0x0) {
            setCursorPos(listScroll + i);
            postEvent(getPrimaryId());
         }
         popState();
         final String s = isStateSeven ? getLanguageName(listScroll + i)
               : getLabel(listScroll + i);
         drawListEntry(rowBounds, i + listScroll, s, clicked, false);
      }
      // The cursor shown now: the next call scrolls to it only once it has moved.
      lastSelected = cursorPos;
   }
   
   private static int lastSelected;

   static final int applyRowOffset(int row, int value, int column) {
      // Rows 0 and 1 subtract a fixed 6; later rows read from six columns per row starting at row
      // 2.
      return row <= 1 ? value - 6 : value - rowOffsets[(row - 2) * 6 + column];
   }

   // Direction of a packed vector (x in the high word, y in the low word) on a 512-step circle.
   static final int vectorAngle(long vector) {
      int angle;
      if (vector == 0L) {
         // A zero vector has no direction and is reported as 0.
         angle = 0;
      } else {
         int x = highWord(vector);
         int y = lowWord(vector);
         int absY;
         if (y < 0) {
            absY = -y;
         } else {
            absY = y;
         }
         if (x >= 0) {
            angle = 64 - atanLookup(scaleRatio(x - absY, x + absY));
         } else {
            angle = 192 - atanLookup(scaleRatio(x + absY, absY - x));
         }
         // The ratios above use |y|, so the result lies in the upper half circle; negative y
         // mirrors it to the lower half.
         if (y < 0) {
            angle = 512 - angle;
         }
      }
      return angle;
   }

   static final void drawFireworks(Graphics gr, int x, int y, int time, int seed) {
      // Seeded from position so each frame redraws the same bursts; only time moves them.
      seedRandom((x << 1) + seed + (y << 1));
      // alertCount 2 gives radius 60 and 0 gives 48.
      int radius = 60 - ((2 - alertCount) * 48 >> 3);
      for (int burst = 5; burst > 0; burst--) {
         int colorIndex = (nextRandom() >> 3) % 3;
         int age = time - (nextRandom() & 0xff);
         int angle = nextRandom() & 0x1ff;
         int distance = radius - nextRandom() % 6;
         int centerX = scaleByCos(angle, distance) + x;
         int centerY = scaleByTable(angle, distance) + y;
         selectColor(gr, colorIndex == 0 ? 0xff0000 : colorIndex == 1 ? 0xffff00 : 0x0000ff);
         if (age >= 0) {
            // Each burst shows frame 0 or 1 for its first 128 ticks, then only sparks remain.
            int frame = age / 64;
            if (frame < 2) {
               colorIndex += 8;
               drawTile(gr, colorIndex, centerX, centerY, frame);
            }
         }
         for (int spark = 3; spark > 0; spark--) {
            int sparkAge = age - (nextRandom() & 0x3f);
            if (sparkAge > 0 && sparkAge < 256) {
               // Sparks live 255 ticks and spread up to 47 pixels (255*48/256).
               int spread = sparkAge * 48 / 256;
               int direction = nextRandom();
               fillIfPositive(gr, centerX + scaleByTable(direction, spread), scaleByCos(direction, spread) + centerY, 2, 2);
            } else {
               // Balances the direction draw of the visible branch, so later bursts keep the same
               // random values as sparks age.
               advanceSeed();
            }
         }
      }
   }

   private static final void renderEmpty(final Graphics graphics) {
   }
   
   
    static short[][] entryHashes;
    static short[] shortData;
    static int pendingState;
    static int selectedValue;
    static int[] entityTypes;
    static int idCounter2;
    static int tileShift;
    static boolean activeFlag;
    static int inputMask;
    static int originX;
    static int gridRows;
    static boolean needsRefresh;
    static int mapCols;
    static int mapRows;
    static int queuedActions;
    static int pendingActions;
    static byte[] byteBuffer2;
    static byte[] missTable;
    static int introStep;
    static boolean hudVisible;
    static int levelScore;
    static int hudIndex;
    static boolean fireHeld;
    static int alertTimer;
    static boolean initFlagA;
    static boolean initFlagB;
    static String overrideText;
    static int boundsTop;
    static int boundsBottom;
    static int boundsLeft;
    static int boundsRight;
    private static byte[] decodeBuffer;
    private static boolean audioLoaded;
    private static int bitfieldOps;
    private static int plateCount;
    static int flagMask;
    private static int selectionIndex;
    static int timeOffset;
    static int modeValue;
    static int currentContentId;
    protected static final int[] valueTable = new int[513];
    private static int opCount;
    static int[] entityWidths;
    static int[] entityHeights;
    static int[] entityCellX;
    static int[] entityCellY;
    static int[] entityOffsets;
    static int[] entityAngles;
    static int[] entityDirections;
    static int[] slopeTable;
    static int[] heightTable;
    static int[] bodyA;
    static int[] entityFrames;
    static int[] entityTimers;
    static int[] cellFlags;

    static final void drawCursor(int unused, int x, int y) {
       Graphics g = canvas;
       int radius = min(ScreenSize.width, ScreenSize.height) >> 2;
       int eyeSize = 12;
       int gap = 3;
       int range = (eyeSize >> 1) - 1;
       int dx = fromFixed(bodyX[2]) - x;
       int dy = fromFixed(bodyY[2]) - y;
       selectColor(g, 16645931);
       // The mask makes the blink last one tick in every 128. Adding the position shifts that
       // tick, so cursors at different spots blink on different ticks.
       if ((currentTick + (x >> 2) + y & 127) == 0) {
          fillIfPositive(g, x - eyeSize - 1, y - 1, eyeSize + 2, 1);
          eyeSize += 2;
          fillIfPositive(g, x + gap - 1, y - 1, eyeSize, 1);
       } else {
          // The offset toward entity 2 is scaled into the eye's range, then clamped to plus or
          // minus range so the pupil stays inside. radius must not be zero.
          int lookX = dx * range / radius;
          int lookY = dy * range / radius;
          int pupilX = clamp(lookX, -range, range);
          int pupilY = clamp(lookY, -range, range);
          // Each eye is two overlapping rectangles, one a pixel narrower on each side and one a
          // pixel shorter, so the corners are cut.
          fillIfPositive(g, x - eyeSize + 1, y - (eyeSize >> 1), eyeSize - 2, eyeSize);
          fillIfPositive(g, x - eyeSize, y - (eyeSize >> 1) + 1, eyeSize, eyeSize - 2);
          fillIfPositive(g, x + gap + 1, y - (eyeSize >> 1), eyeSize - 2, eyeSize);
          fillIfPositive(g, x + gap, y - (eyeSize >> 1) + 1, eyeSize, eyeSize - 2);
          selectColor(g, 4002065);
          fillIfPositive(g, x - (eyeSize >> 1) + pupilX - 1, y + pupilY - 1, 2, 2);
          fillIfPositive(g, (eyeSize >> 1) + (gap + x) + pupilX - 1, pupilY + y - 1, 2, 2);
       }

    }

    static final void showMessage(String message) {
       if(ScreenLayout.textOnlyMode) {
          drawText(0, message, 3);
       } else {
          drawWrappedText(canvas, 0, 0, screenWidth, screenHeight, message, 0, 0, 3, true);
       }

    }

    /**
     * Returns value / divisor with 12 fractional bits, and the long shift keeps large values from
     * overflowing before the divide. Example: 3 and 4 give 3072, which is 0.75 times 4096. A zero
     * divisor throws ArithmeticException.
     */
    static final int scaleRatio(int value, int divisor) {
       return (int)(((long)value << 12) / divisor);
    }

    /**
     * Reads four consecutive ints (score, seed, time, play time) and returns the offset just past
     * them, offset + 16.
     */
    static final int loadLevelHeader(byte[] data, int offset) {
       levelScore = readInt(data, offset);
       int seedOffset = offset + 4;
       levelSeed = readInt(data, seedOffset);
       int timeOffsetPos = seedOffset + 4;
       levelTime = readInt(data, timeOffsetPos);
       int playTimeOffset = timeOffsetPos + 4;
       fillChars(hudBuffer, 8, digitChars[0]);
       hudIndex = 0;
       int playTime = readInt(data, playTimeOffset);
       int end = playTimeOffset + 4;
       // Play time is added at most 6000 at a time, so 13500 goes in as 6000, 6000, then 1500.
       int chunks = playTime / 6000;

       while(--chunks >= 0) {
          addPlayTime(6000, hudBuffer);
       }

       addPlayTime(playTime % 6000, hudBuffer);
       introStep = 0;
       addScore(levelScore * 100);
       return end;
    }

    static final String text(int index) {
       // Text -1 is blank: blankText, and the end of a help page that another follows.
       if (index == -1) return "";
       // A negative index returns null.
       return index < 0?null:langStrings[index];
    }

    static final void drawFrame(int x, int y, int frame) {
       Graphics g = canvas;
       // A frame of -1 draws nothing.
       if(frame != -1) {
          drawTile(g, 16, x, y, frame);
       }

    }

    static final void showTicker(String message) {
       getPager(2).setText(message);
    }

    /**
     * Always false; the argument is not used.
     */
    static boolean isTrialMode(boolean flag) {
       return false;
    }

    static final int entityCenterX(int entity, int forward, int side) {
       int angle = scaleByFactor(entityDirections[entity]);
       return bodyX[entity] + scaleByCos(angle, forward) - scaleByTable(angle, side);
    }

    static final String labelForIndex(int index) {
       // Indexes from 43 up go to localized words starting at 3, so 43 gives 3. Lower ones are
       // shifted by 5 into langStrings, so 10 reads langStrings[15].
       return index >= 43?getLocalizedWord(index + 3 - 43):langStrings[index + 5];
    }

    static final void reset2() {
       // Sounds are stopped before the game starts.
       stopSounds();
       startGame();
    }

    static final void startThread(int slot, int priority) {
       // The thread is stored in its slot before it starts.
       Thread thread = new Thread(instance);
       thread.setPriority(priority);
       synchronized(threads) {
          threads[slot] = thread;
       }

       thread.start();
    }

    static final void showStatus(String message) {
       drawTitleBar(message, 2);
    }

    static boolean isHeadless(boolean flag) {
       return false;
    }

    static final int signum(int value) {
       return value == 0?0:(value < 0?-1:1);
    }

    static final int entityCenterY(int entity, int side, int forward) {
       int angle = scaleByFactor(entityDirections[entity]);
       int base = bodyY[entity] + scaleByCos(angle, forward);
       return scaleByTable(angle, side) + base;
    }

    /**
     * Counts comma-separated fields. The final failed search also adds one, while a comma at index
     * 0 adds nothing. For "a,b,c" the searches return 1, 3, then -1, giving 3; an empty string
     * gives 1.
     */
    private static int countCommas(String text) {
       int count = 0;
       int pos = -1;

       do {
          pos++;
          pos = text.indexOf(",", pos);
          if (pos != 0) {
             count++;
          }
       } while(pos != -1);

       return count;
    }

    public static final void startGame() {
       queueSoundOp(7, 63, 0, 0);
    }

    static final void addOffset(int dx, int dy) {
       // Both coordinates change under one lock, so code that also locks monitor sees both updates
       // or neither.
       synchronized(monitor) {
          pointerX += dx;
          pointerY += dy;
       }

    }

    static boolean isFullscreen(boolean flag) {
       return false;
    }

    public static final int getChannel1Volume() {
       return channelVolume[1];
    }

    static final int abs(int value) {
       return value < 0?-value:value;
    }

    public static final void paintArea(int x, int y, int mode) {
       // The refresh request is consumed here and affects only this call.
       boolean refresh = needsRefresh;
       needsRefresh = false;
       int cols = mapWidth;
       int rows = boardCols;
       // tiles are 48 pixels square
       int firstCol = x / 48;
       int firstRow = y / 48;
       int lastCol = bufferCols + firstCol - 1;
       int lastRow = gridRows + firstRow - 1;
       // Only mode 0 limits rows to the board; other modes draw every row in the range.
       if(mode == 0 && lastRow >= boardCols) {
          lastRow = boardCols - 1;
          firstRow = max(0, lastRow - gridRows);
       }

       if(mode != 0) {
          Graphics g = canvas;
          int row = firstRow;
          int offsetY = firstRow * 48 - y;

          while(row <= lastRow) {
             if(row >= 0) {
                // Stop once a row starts below the visible height.
                if(clamp(playHeight - offsetY, 0, 48) == 0) {
                   break;
                }

                int col = firstCol;
                int offsetX = firstCol * 48 - x;

                for(; col <= lastCol; offsetX += 48) {
                   drawCell(g, min(col, cols - 1), min(row, rows - 1), offsetX + x, offsetY + y, offsetX, offsetY, mode);
                   ++col;
                }
             }

             ++row;
             offsetY += 48;
          }

          if(mode == 2) {
             drawDecor(g, x, y);
          }
       } else {
          paintTiles(firstRow, firstCol, lastRow, lastCol, mode, refresh);
       }

       // Mode 0 remembers the first visible cell.
       if(mode == 0) {
          cursorCol = firstCol;
          cursorRow = firstRow;
       }

    }

    static final boolean isNearObject(int entity, int object) {
       int reachX = baseRadius[entity] + (entityWidth(slotTypes[object]) >> 1);
       int reachY = baseRadius[entity] + entityHalfHeight(slotTypes[object]);
       // Box test on each axis. A distance exactly equal to the reach is not near.
       return abs(bodyX[entity] - xPositions[object]) < reachX && abs(bodyY[entity] - yPositions[object]) < reachY;
    }

    static boolean isNetworkMode(boolean flag) {
       return false;
    }

    public static final int getChannel2Volume() {
       return channelVolume[2];
    }

    /**
     * modulus must be nonzero.
     */
    static final int randomMod(int modulus) {
       return abs(Clock.randomValue()) % modulus;
    }

    static final void removeEntity(int cellX, int cellY) {
       // Only the first match is destroyed.
       for(int slot = 0; slot < idCounter2; ++slot) {
          int id = activeIds[slot];
          if(xPositions[id] / 49152 == cellX && yPositions[id] / 49152 == cellY) {
             destroyEntity(id);
             return;
          }
       }

    }

    static final void renderFrame(boolean withForeground) {
       pushState(lastTime, 0, 0);
       int camX = cameraX;
       int camY = cameraOffsetY;
       scrollView(camX, camY);
       canvas.translate(-camX, -camY);
       // Within 4000 ms of an alert, and never while a dialog is open, the sprites and entities
       // below are skipped on odd ticks, which makes them blink. An alertTimer of 0 means no
       // alert.
       boolean flashing = alertTimer != 0 && alertTimer + 4000 > getTimerValue() && (currentTick & 1) == 1 && !dialogOpen;
       updateVisible();
       if(alertCount > 0) {
          drawSprite(0);
          drawSprite(1);
          drawSelection();
       }

       if(!gameOver2 && !flashing) {
          drawSprite(6);
          drawSprite(8);
          drawSprite(2);
          drawSprite(4);
          drawSprite(5);
          drawSprite(3);
          drawSprite(7);
       }

       drawSideIcons();
       drawPlayerMarker();
       if(!gameOver2) {
          if(!flashing) {
             drawEntity(3);
             drawEntity(2);
          }

          drawDogs();
       }

       drawVisible();
       drawHud();
       // Undoes the camera translation above, so everything after this draws in screen
       // coordinates.
       canvas.translate(camX, camY);
       popState();
       if(withForeground) {
          drawPanel();
       }

    }

    static final boolean isInView(int entity, int halfWidth, int halfHeight) {
       // The bounds are strict, so an entity touching a view edge counts as out. playWidth and
       // playHeight act as the view width and height, as in scrollView.
       return fromFixed(bodyX[entity] + halfWidth) < cameraX + playWidth && fromFixed(bodyX[entity] - halfWidth) > cameraX && fromFixed(bodyY[entity] + halfHeight) < cameraOffsetY + playHeight && fromFixed(bodyY[entity] - halfHeight) > cameraOffsetY;
    }

    public static final int getChannel0Volume() {
       return channelVolume[0];
    }

    /**
     * Negative values also finish, after at most 32 passes. 11 (binary 1011) gives 3.
     */
    static final int bitCount(int value) {
       int count = 0;

       // each step clears the lowest set bit
       for(int bits = value; bits != 0; bits &= bits - 1) {
          ++count;
       }

       return count;
    }

    static final void drawStatus(int x, int y) {
       addEntry((byte) 32, x, y, getTimerValue(), 0, 0, 0, 0);
    }

    static final void drawMenu(boolean selected) {
       int offset = ScreenLayout.panelY + ScreenLayout.panelHeight - ScreenLayout.headerHeight - ScreenLayout.footerHeight;
       updateSoftKeys(getPager(2), ScreenLayout.layout110, ScreenLayout.layout111, ScreenLayout.layout112, 0, offset, true, false, false, selected);
    }

    static final boolean isOutOfBounds(int x, int y, int margin) {
       // A positive margin shrinks the box, so points within margin of an edge count as out.
       return x < boundsLeft + margin || x > boundsRight - margin || y < boundsTop + margin || y > boundsBottom - margin;
    }

    /**
     * Bit value 2 gives +1 and 8 gives -1; both or neither give 0.
     */
    static final int dirX(int flags) {
       return ((flags & 2) >> 1) - ((flags & 8) >> 3);
    }

    private static Image loadNextSprite(boolean reuse) throws IOException {
       Image image = decodeSprite(reuse);
       ++loadCounts[1];
       return image;
    }

    static final void spawnLandingEffect(int x, int y) {
       addEntry((byte) 35, x, y, 0, 0, 0, 0, 0);
    }

    /**
     * Star k uses frame 0 when rating >= k - 1. Rating 2 shows frame 0 on the first three stars
     * and frame 1 on the last two.
     */
    static final void drawGrade(int x, int y, int rating) {
       Graphics g = canvas;
       drawTile(g, 64, x - 121, y, rating >= 0?0:1);
       drawTile(g, 64, x - 60, y, rating >= 1?0:1);
       drawTile(g, 64, x, y, rating >= 2?0:1);
       drawTile(g, 64, x + 60, y, rating >= 3?0:1);
       drawTile(g, 64, x + 121, y, rating >= 4?0:1);
    }

    static final boolean hasAnyInput() {
       return isChannel1On() || isChannel2On() || isChannel0On();
    }

    /**
     * Bit value 4 gives +1 and 1 gives -1; both or neither give 0.
     */
    static final int dirY(int flags) {
       return ((flags & 4) >> 2) - (flags & 1);
    }

    private static final Image decodeSprite(boolean reuse) throws IOException {
       byte[] entry = imageRecords[loadIndex];
       // The first two entry bytes form an unsigned big-endian item index and the third is the
       // shift. Bytes 1 and 44 give item 300.
       int item = (entry[0] & 255) << 8 | entry[1] & 255;
       int shift = entry[2] & 255;
       // With reuse, the pixels from the last decode are used again, so a call without reuse must
       // come first. A new decode overwrites the shared resourceBuffer.
       if(!reuse) {
          decodeWidth = dataStream.readUnsignedShort();
          decodeHeight = dataStream.readUnsignedShort();
          decodeReady = true;
          decodeBuffer = resourceBuffer;
          dataStream.readFully(decodeBuffer, 0, decodeWidth * decodeHeight);
       }

       byte[] data = itemData[item];
       byte[] extras = itemExtras[item];
       return buildImage(decodeBuffer, decodeWidth, decodeHeight, data, extras, shift);
    }

    static final void spawnJumpEffect(int x, int y) {
       addEntry((byte) 36, x, y, 0, 0, 0, 0, 0);
    }

    static void playSound(int index, int x, int y) {
       // queueAction4 runs only on the first call.
       if(!initFlagB) {
          queueAction4();
          initFlagB = true;
       }

       int frame = selectDugFrame(index);
       drawTile(canvas, 29, x, y, frame);
    }

    static final boolean isChannel1On() {
       return isEnabled(1);
    }

    static final void drawSpinner(int x, int y) {
       Graphics g = canvas;
       seedRandom((x << 1) + 5191 + (y << 1));
       int phase = (getTimerValue() >> 3) + nextRandom() & 0x1ff;
       int spinX = scaleByTable(phase, 48) + x;
       // The 9-bit phase maps to steps 0 to 17, and steps past 8 count back down, so frames run 0
       // to 8 and back. Phase 300 gives step 10 and frame 7.
       int step = phase * 18 / 512;
       int frame = step > 8 ? 17 - step : step;
       drawTile(g, 18, spinX, scaleByTable((getTimerValue() >> 3) + nextRandom(), 12) + y, frame);
    }

    static void drawBanner(int index, int x, int y) {
       // queueAction6 runs only on the first call.
       if(!initFlagA) {
          initFlagA = true;
          queueAction6();
       }

       int frame = pickAnimation();
       // Frames from 18 up are used when the midpoint of entities 2 and 3 lies left of the object.
       int shownFrame = (bodyX[2] + bodyX[3] >> 1) - xPositions[index] < 0 ? frame + 18 : frame;
       drawTile(canvas, 30, x, y, shownFrame);
    }

    static final boolean isChannel2On() {
       return isEnabled(2);
    }

    static final boolean isVisibleAt(int index) {
       return stepContentLoad(index, null, true, false);
    }

    static final int pointVelocityX(int entity, int y) {
       return bodyVelocityX[entity] - scale(y - bodyY[entity], slopeTable[entity]);
    }

    static final void drawListRow(int state, int index, int row) {
       boolean focused = index == getCursorPos();
       String label = getLabel(index);
       // The top nibble of measure picks the row kind: 0x2 is the left/right chooser drawn below,
       // and 0x1 is the two-state row. The low 12 bits hold the chooser's tier.
       int measure = getMeasure(index);
       boolean multiLine = checkValue(state, label);
       long bounds = getRowRect(state, multiLine);
       // The row whose label is string 35 shows overrideText instead, when it is set.
       if (label.equals(text(35)) && overrideText != null)
          label = overrideText;

       pushState(bounds, 0, row);

       // Focus counts in state 0 only while the pointer is on screen and active.
       focused = focused & (state != 0 || inScreen(pointerX, pointerY) && isPointerHeld());

       if (state <= 1) {
          pushState(getPanelRect(state, multiLine), 0, 0);
          if ((measure & 0xf0000000) != 536870912)
             drawPanel(focused, true, false, 0);
          popState();
       } else if (focused)
          canvas.setRgb(13835292);

       // This block and the badge at the end use opposite conditions, so only one of them is
       // drawn.
       if (isStageSelect() && byteBuffer2[index] >= missTable[index])
          drawTile(canvas, 65, 4, (screenHeight >> 1), 0);

       if ((measure & 0xf0000000) == 536870912) {
          pushState(getPanelRect(state, multiLine), 0, 0);
       } else {
          pushState(getTextRect(state, multiLine), 0, 0);
       }

       int style;
       if (focused) {
          style = 2;
       } else {
          style = 1;
       }

       int width = measureEntry(style, label);
       int textX = screenWidth / 2 - width / 2;

       if ((measure & 0xf0000000) == 536870912) {
          pushState(packCoords(4, 0, screenHeight - 2, screenHeight), 0, 0);
          int event = checkTouch(activeBox(), activeBox(), false, false, false, true);
          // Event bit value 2 triggers the action, and bit value 1 sets the active look.
          if ((event & 2) != 0)
             handleMenuKey(-1);
          boolean active = (event & 1) != 0;
          drawPanel(active, true, true, 2);
          drawArrow(active, 8);
          popState();
          pushState(packCoords(screenWidth - screenHeight - 8, 0, screenHeight - 2, screenHeight), 0, 0);
          event = checkTouch(activeBox(), activeBox(), false, false, false, true);
          if ((event & 2) != 0)
             handleMenuKey(1);
          active = (event & 1) != 0;
          drawPanel(active, true, true, 8);
          drawArrow(active, 2);
          popState();
          pushState(packCoords(screenHeight + 5, 0, screenWidth - (screenHeight << 1) - 16, screenHeight), 0, 0);
          event = checkTouch(activeBox(), activeBox(), false, false, false, true);
          if ((event & 2) != 0)
             postEvent(getPrimaryId());
          active = (event & 1) != 0;
          drawPanel(active, true, false, 10);
          int idx;
          if (active) {
             idx = 2;
          } else {
             idx = 1;
          }
          popState();
          int tier = measure & 0xfff;
          String tierLabel;
          if (tier == 0) {
             tierLabel = text(212);
          } else {
             // Tier 0 uses string 212. Other tiers map by tier * 4 / 5 + 213, so tier 5 gives 217.
             tierLabel = text(tier * 4 / 5 + 213);
          }
          StringBuffer buf = textBuffer;
          buf.setLength(0);
          buf.append(text(210));
          replaceArg(buf, 0, label);
          replaceArg(buf, 1, tierLabel);

          if (multiLine) {
             drawWrappedText(canvas, 0, 0, screenWidth, screenHeight, buf.toString(), idx, idx, 3, true);
          } else {
             drawTextAt(idx, buf.toString(), screenWidth >> 1, screenHeight >> 1, 3);
          }
       } else if ((measure & 0xf0000000) == 268435456) {
          StringBuffer buf = textBuffer;
          buf.setLength(0);
          buf.append(text(210));
          // Bit 0 of measure picks between strings 211 and 212.
          String stateLabel = (measure & 1) == 0 ? text(212) : text(211);
          replaceArg(buf, 0, label);
          replaceArg(buf, 1, stateLabel);
          if (multiLine) {
             drawWrappedText(canvas, 0, 0, screenWidth, screenHeight, buf.toString(), style, style, 3, true);
          } else {
             drawTextAt(style, buf.toString(), screenWidth >> 1, screenHeight >> 1, 3);
          }
       } else if (multiLine) {
          drawWrappedText(canvas, 0, 0, screenWidth, screenHeight, label, style, style, 3, true);
       } else
          drawTextAt(style, label, textX, screenHeight >> 1, 6);

       popState();
       popState();
       if ((!isStageSelect() || byteBuffer2[index] < missTable[index]) && focused && state > 1) {
          long badge = packCoords(rectLeft(bounds) + rectWidth(bounds) - rectHeight(bounds), rectTop(bounds) - 5, rectHeight(bounds) + 10, rectHeight(bounds) + 10);
          pushState(badge, 0, row);

          long now = activeBox();
          int event = checkTouch(now, now, false, false, false, true);
          if ((event & 2) != 0)
             postEvent(getPrimaryId());
          drawArrow((event & 1) != 0, 2);
          popState();
       }
    }

    static final boolean isChannel0On() {
       return isEnabled(0);
    }

    public static final boolean inContentSet(int key) {
       return hasFlag(key, currentContentId);
    }

    static final int spriteFrameCount(int sprite) {
       // Read unsigned, as in spriteFrameWidth.
       return spriteData[sprite][7] & '\uffff';
    }

    static final int pointVelocityY(int entity, int x) {
       return bodyVelocityY[entity] + scale(x - bodyX[entity], slopeTable[entity]);
    }

    public static final void updateAll() {
       if(soundOpCount != 0) {
          playingSoundCount = 0;

          // Counts the entries still playing before the queued ops run.
          for(int slot = 0; slot < 19; ++slot) {
             if(soundPlayers[slot] != null && soundPlayers[slot].isBound(true)) {
                ++playingSoundCount;
             }
          }

          applyBitfieldOps();
          processOps();
          int count = soundOpCount;
          soundOpCount = 0;

          // drop cleared events and keep the rest packed at the front
          for(int pos = 0; pos < count; ++pos) {
             if(soundOps[pos] == 0) {
                for(int next = pos + 1; next < count; ++next) {
                   soundOps[next - 1] = soundOps[next];
                }

                // The vacated last slot is zeroed so it reads as cleared.
                soundOps[count - 1] = 0;
                --count;
                // Step back so the entry just shifted into this slot is checked too. soundOpCount is
                // rebuilt from the surviving entries only.
                --pos;
             } else {
                ++soundOpCount;
             }
          }
       }

       for(int slot = 0; slot < 19; ++slot) {
          AnimSlot entry = soundPlayers[slot];
          if(entry != null && entry.isBound(true)) {
             entry.update();
          }
       }

       // Pending flags are cleared on every call, even with no events.
       for(int channel = 0; channel < 3; ++channel) {
          channelPending[channel] = false;
       }

    }

    /**
     * Event words keep the type in the top 4 bits and the group in bits 22 to 27. A -1 for either
     * matches any value. Only the first count slots are scanned.
     */
    private static final void clearSlots(int count, int type, int group) {
       for(int pos = 0; pos < count; ++pos) {
          if((type == -1 || (soundOps[pos] & 0xf0000000) >> 28 == type) && (group == -1 || (soundOps[pos] & 0xfc00000) >> 22 == group)) {
             soundOps[pos] = 0;
          }
       }

    }

    static final int spriteFrameWidth(int sprite) {
       return spriteData[sprite][5] & '\uffff';
    }

    private static final int tileValue(int table, int unused, int index) {
       // Index 0 always yields 0. Other indexes are one-based into the table and read unsigned, so
       // a stored -1 gives 65535.
       return index == 0?0:entryHashes[table][index - 1] & '\uffff';
    }

    static final void scrollView(int x, int y) {
       int viewWidth = playWidth;
       int viewHeight = playHeight;
       int backgroundY;
       if(gridRows < boardCols) {
          // With more board rows than visible rows, the background moves vertically at half speed
          // with a 48 pixel lift. Horizontally it always moves at half speed. Example: viewHeight
          // 320 and y 200 give (160 + 200) / 2 - 48 = 132.
          backgroundY = ((viewHeight >> 1) + y >> 1) - 48;
       } else {
          backgroundY = y;
       }

       // The offsets wrap within the background image, so mapCols and mapRows must be nonzero.
       // Example: mapCols 240 and x 600 give offsetX 60 and restX 180, so a second copy starts at
       // 180.
       int offsetX = maxZero(x >> 1) % mapCols;
       int offsetY = backgroundY % mapRows;
       int restX = mapCols - offsetX;
       int restY = mapRows - offsetY;
       paintArea(x >> 1, backgroundY, 0);
       Graphics g = canvas;
       saveClip(g);
       int clipWidth;
       if(viewWidth < restX) {
          clipWidth = viewWidth;
       } else {
          clipWidth = restX;
       }

       int clipHeight;
       if(viewHeight < restY) {
          clipHeight = viewHeight;
       } else {
          clipHeight = restY;
       }

       // the background image is tiled to fill the view
       g.setClip(0, 0, clipWidth, clipHeight);
       g.clipRect(0, 0, viewWidth, viewHeight);
       g.drawImage(canvasBuffer, -offsetX, -offsetY, 20);
       if(restY < viewHeight) {
          g.setClip(0, restY, clipWidth, viewHeight - restY);
          g.clipRect(0, 0, viewWidth, viewHeight);
          g.drawImage(canvasBuffer, -offsetX, restY, 20);
       }

       if(restX < viewWidth) {
          g.setClip(restX, 0, viewWidth - restX, clipHeight);
          g.clipRect(0, 0, viewWidth, viewHeight);
          g.drawImage(canvasBuffer, restX, -offsetY, 20);
       }

       if(restX < viewWidth && restY < viewHeight) {
          g.setClip(restX, restY, viewWidth - restX, viewHeight - restY);
          g.clipRect(0, 0, viewWidth, viewHeight);
          g.drawImage(canvasBuffer, restX, restY, 20);
       }

       restoreClip(g);
       // Mode 2 runs after the clip state is restored, so it draws over the background.
       paintArea(x, y, 2);
    }

    /**
     * The stream holds 3 skipped bytes and a slot count, then per slot a presence flag. A present
     * slot has six setting bytes, plus 4 more bytes when it has its own data. offset mirrors the
     * stream position, so dataOffset points at those 4 bytes: the first own slot reaches 5 after
     * its flag, 11 after its settings and 15 after its data.
     */
    static final void loadAudio() {
       if(!audioLoaded) {
          try (InputStream input = instance.getClass().getResourceAsStream(stripLeadingSlash("/audio"));
               DataInputStream stream = new DataInputStream(input)) {
             stream.skipBytes(3);
             int count = stream.readUnsignedByte();
             int offset = 4;

             for(int slot = 0; slot < count; ++slot) {
                ++offset;
                if(stream.readBoolean()) {
                   boolean looping = stream.readBoolean();
                   int channel = stream.readUnsignedByte();
                   int volume = stream.readUnsignedByte();
                   int priority = stream.readUnsignedByte();
                   boolean preload = stream.readBoolean();
                   byte sharedIndex = stream.readByte();
                   offset += 6;
                   int sourceIndex;
                   if(sharedIndex == -1) {
                      sourceIndex = slot;
                   } else {
                      sourceIndex = sharedIndex;
                   }

                   // A shared slot copies the offset of soundSlots[sourceIndex], so that slot must
                   // come earlier in the stream. Otherwise the lookup fails and the catch below
                   // ends loading for all later slots.
                   int dataOffset = sourceIndex != slot ? soundSlots[sourceIndex].getOffset() : offset;
                   soundSlots[slot] = instance.createSlot(slot, channel, volume, priority, looping, preload, sourceIndex, dataOffset);
                   if(sharedIndex == -1) {
                      stream.skipBytes(4);
                      offset += 4;
                   }
                }
             }
          } catch (Exception e) {
             // loading errors are ignored
          }

          // Set even after a failure, so loading is tried only once.
          audioLoaded = true;
       }

    }
    static int[] layoutTable;
    static boolean layoutReady;
    static short[][] noteTracks;
    static int optionIndex;
    static int helpPage;
    static int lastStage;
    static int gameMode;
    static int[] arrowFrames;
    static int soundId;
    static int barCount;
    static int barLength;
    static int beatWindow;
    static int beatCount;
    static short[] noteTimes;
    static short[] noteTypes;
    static Graphics backBuffer;
    static byte[] saveData;
    static int saveSize;
    static int arrowSpeed;
    static boolean helpHasMore;
    static boolean initialized;
    static byte[] songData;
    static int unlockedCount;
    static boolean progressShown;
    static boolean lastBonusStage;
    static int unlockMask;
    static int comboTimer;
    static boolean resultShown;
    static int gradeIndex;
    static int modeIndex;
    static boolean missFlag;
    static boolean hardMode;
    static boolean soundEnabled;
    static int highScore;
    static int stageBonus;
    static char[] timeChars;
    static int elapsedMillis;
    static char[] scoreChars;
    static boolean resultPending;
    static boolean bonusMode;
    static boolean stageStarted;
    static int stageCount;
    static int maxCombo;
    static int comboCount;
    static int perfectCount;
    static boolean vibrationEnabled;
    static boolean lightsEnabled;
    static boolean tutorialDone;
    static int menuCursor;
    static int keyRepeat;
    static int menuSize;
    static boolean menuOpen;
    static String menuTitleText;
    public static Image splashImage;
    public static Image splashLandscape;
    public static Image splashPortrait;
    static int splashTimer;
    /**
     * start and resume set this to 1, pause sets it to 2 and stop sets it to 0. The menus are
     * drawn with style 2 only while it is 0.
     */
    static int runState;
    static Clock clock;
    static boolean gameCommands;
    static int commandMask;
    private static boolean fontsLoaded;
    private static byte[] fontData;
    private static int glyphHeight;
    private static int glyphWidth;
    private static boolean storageOpen;
    private static int recordId;
    private static byte[][][] spriteFrames;
    private static byte[][][] spriteMasks;
    private static byte[][][] spriteOffsets;
    private static long lastFrameTime;
    private static long lastKeyTime;
    private static long pauseTime;
    private static int soundVolume;
    private static int soundChannel;
    private static int soundLoop;
    private static boolean soundPlaying;
    private static boolean soundPaused;
    private static boolean soundLoaded;
    private static long startTime;
    private static boolean repaintPending;
    private static short[][] stepCharts;
    private static byte[][] imageData;
    private static byte[][] paletteData;
    private static byte[][] mapData;
    private static int imageCount;
    private static int touchX;
    private static int touchY;
    private static boolean keyLocked;
    private static boolean inputEnabled;
    private static int textLine;
    private static String pendingText;
    private static int textColor;
    private static String lastText;
    private static boolean textDirty;
    private static int textX;
    private static int textY;
    private static int textBoxWidth;
    private static int textBoxHeight;
    private static char lastChar;
    private static int charIndex;
    private static int stringCount;
    private static int stringCursor;
    private static long memoryFree;
    private static long memoryTotal;
    private static long memoryUsed;
    private static boolean lowMemory;
    private static boolean gcRequested;
    private static int loadProgress;
    static int debugUntil;
    private static int pauseCommands;
    private static int pendingMask;
    static int drawX;
    static int drawY;
    static int drawAnchor;
    private static int[] noteQueue = new int[72];
    private static final int[] keyBuffer = new int[16];
    private static int[] defaultLevels = {3, 3, 3};
    private static int[] currentLevels = {3, 3, 3};
    private static boolean[] levelChanged = new boolean[3];
    private static int[] levelRecords = {-1, -1, -1};
    private static final int[] sineTable = new int[241];
    private static int tableIndex = 0;
    private static boolean tableReady = false;
    protected static final int[] noteBuffer = new int[513];
    private static boolean soundSupported;
    private static TextFont[] fonts;
    private static int fontCount;
    private static byte[] keyMap;
    private static byte[] gameKeyMap;
    private static byte[] softKeyMap;
    private static short[] stringOffsets;
    private static byte[] stringData;
    private static int stringTableSize;
    static int commandMode;
    private static boolean[] workerDone;
    private static int workerCount;
    private static final WorkItem[] workItems;
    private static short[] soundLengths;
    private static int menuCommands;
    private static byte[][] recordBuffers;
    private static int[] recordSizes;
    private static int vibrateTime;
    private static int flashTime;
    private static int[] flashColors;
    private static int[] shadeColors;
    static int[] arrowX;
    static int[] arrowY;
    static int[] arrowState;
    static int[] arrowTime;
    static int[] judgeCounts;
    static int[] judgeScores;
    static byte[] stepData;
    static short[] stepTimes;
    static int[] rankScores;
    static final int[] gradeLimits;
    static final byte[] stageFlags;
    static int pageIndex;
    static int pageCount;
    static boolean pageChanged;
    Timer timer;
    FrameTask frameTask;

    public final void finishStage() {
        resultPending = false;
        if (stageStarted) {
            int stage = currentStage();
            // Only a missCount() of zero counts as cleared. Any other count goes to failStage and
            // skips every bonus and flag below.
            if (missCount() == 0) {
                playSuccessSound();
                if (!bonusMode) {
                    // Stages run from 0 to 11. Clearing any stage before the last moves the set-0
                    // flag from this stage to the next one, counts it in stageCount and copies
                    // that count to lastStage. Clearing stage 11 sets lastStage to 12 instead.
                    if (stage + 1 < 12) {
                        setStageFlag(0, stage + 1);
                        stageCount++;
                        clearStageFlag(0, stage);
                        lastStage = stageCount;
                    } else {
                        lastStage = 12;
                    }
                    if (stage == 0) {
                        unlockExtra(1);
                    }
                    setStageFlag(1, stage);
                    int baseBonus;
                    // the bonus drops with the time taken; after ten minutes there is none
                    if (elapsedMillis <= 600000) {
                        // baseBonus is (4 or 8) * 20000 / 4, so 20000 on normal and 40000 on hard.
                        baseBonus = (hardMode ? 8 : 4) * 20000 >> 2;
                        // 30 points come off per second taken. For example, normal mode at 300000
                        // ms gives 20000 - 9000 = 11000. At the ten-minute limit there is still
                        // 2000 left on normal and 22000 on hard, so this branch never goes
                        // negative. elapsedMillis * 30 stays at or under 18,000,000, well inside
                        // int.
                        stageBonus = baseBonus - elapsedMillis * 30 / 1000;
                        score += stageBonus;
                    } else {
                        stageBonus = 0;
                        baseBonus = 0;
                    }
                    // The high score only changes once the run has reached lastStage 12, not after
                    // each cleared stage.
                    if (lastStage == 12 && highScore < score) {
                        highScore = score;
                    }
                    // The shown number is first padded to eight zero glyphs. It formats baseBonus,
                    // not stageBonus, and baseBonus * 100 is at most 4,000,000, so it fits.
                    fillChars(scoreChars, 8, digitChars[0]);
                    formatNumber(baseBonus * 100, scoreChars);
                } else {
                    awardBonus();
                    stageBonus = 2500;
                    // addScore gets only the flat 250000. The combo share is added afterwards and
                    // goes into score alone, at 75 per full 16. For example, a combo of 40 adds 2
                    // * 75 = 150, for a bonus of 2650.
                    addScore(stageBonus * 100);
                    stageBonus += (comboCount >> 4) * 75;
                    score += stageBonus;
                }
            } else {
                playFailSound();
                failStage(stage);
            }
        }
    }

    public final void clearInput() {
        resetKeys();
        keyRepeat = 0;
    }

    public final String helpText() {
        // Help pages are text ids counted from 61.
        int page = helpPage + 61;
        String result;
        if (helpHasMore) {
            showMessage(page);
            textBuffer.append(text(-1));
            result = textBuffer.toString();
        } else {
            result = text(page);
        }
        return result;
    }

    public final String optionText() {
        return getLabel(optionIndex);
    }

    public final String aboutText() {
        String result;
        switch (optionIndex) {
            case 0:
                {
                    // A missing descriptor attribute yields null and is shown as "Not available".
                    String version = getProperty("MIDlet-Version");
                    String versionText = version == null ? "Not available" : version;
                    String name = getProperty("MIDlet-Name");
                    String nameText = name == null ? "Not available" : name;
                    StringBuffer buffer = new StringBuffer(text(3));
                    replaceArg(buffer, 0, versionText);
                    replaceArg(buffer, 1, nameText);
                    result = buffer.toString();
                    break;
                }
            default:
                // Options 1 and 2 map to text ids 48 and 49.
                result = text(optionIndex + 48 - 1);
                break;
        }
        return result;
    }

    public final String instructionsText() {
        return getPageText();
    }

    public final String progressText() {
        int total = countFlags(10, unlockMask, 0);
        showMessage(194);
        replaceArg(textBuffer, 0, "" + unlockedCount);
        replaceArg(textBuffer, 1, "" + total);
        // Text 195 is appended only when unlockedCount equals the counted total.
        if (unlockedCount == total) {
            textBuffer.append(text(195));
        }
        return textBuffer.toString();
    }

    public String loadingText() {
        return text(185);
    }

    public final String confirmText() {
        return text(189);
    }

    public final String pausedText() {
        return text(54);
    }

    public final String blankText() {
        return text(-1);
    }

    public final String rulesText() {
        return getPageText();
    }

    public final String stageTitleText() {
        showMessage(154);
        // Stage names sit in blocks of 12: bonus names from 129 and normal names from 141. The
        // second strings follow the same pattern from 156 and 168. A stageCount from 0 to 11 stays
        // inside its block.
        replaceArg(textBuffer, 0, "" + text((bonusMode ? 129 : 141) + stageCount));
        replaceArg(textBuffer, 1, "" + text((bonusMode ? 156 : 168) + stageCount));
        return textBuffer.toString();
    }

    public final String stageInfoText() {
        // stageTitleText fills textBuffer itself, so its result is taken as a String and loaded
        // back before more is appended.
        showText(stageTitleText());
        textBuffer.append(text(199));
        replaceArg(textBuffer, 0, text(soundEnabled ? 43 : 42));
        return textBuffer.toString();
    }

    public final void showModeTicker() {
        showTicker(text(gameMode == 0 ? 52 : 53));
    }

    public final void showScoreTicker() {
        showTicker(formatText(recordState() == 0 ? 198 : 197, score));
    }

    public final void showDifficultyTicker() {
        showTicker(text(difficulty() + 55));
    }

    public final String resultTitle() {
        return text(lastBonusStage ? 200 : 201);
    }

    public final int firstStageIndex() {
        int stage;
        // The flag set read is the one numbered by gameMode. Mode 0 returns one past the first
        // stage flagged in set 0, so 1 to 12. Mode 1 returns the first stage missing from set 1,
        // so 0 to 11. Both fall through to 12 when nothing matches, and so does any other
        // gameMode.
        for (stage = 0; stage < 12; stage++) {
            if (gameMode == 0 && hasStageFlag(gameMode, stage)) {
                stage++;
                return stage;
            }
            if (gameMode == 1 && !hasStageFlag(gameMode, stage)) {
                return stage;
            }
        }
        stage = 12;
        return stage;
    }

    public final void handleOptionKeys() {
        // Keys are ignored while there is only one option, or before getTimerValue() reaches 300.
        if (optionCount() > 1 && getTimerValue() >= 300) {
            int step = dirX(heldDirection());
            if (step == -1) {
                optionIndex--;
                // The index wraps in both directions. With three options, stepping left from 0
                // lands on 2.
                if (optionIndex < 0) {
                    optionIndex = optionCount() - 1;
                }
                playSound(56);
            } else if (step == 1) {
                optionIndex++;
                if (optionIndex >= optionCount()) {
                    optionIndex = 0;
                }
                playSound(56);
            }
        }
    }

    public final int optionCount() {
        return 3;
    }

    public final void addTimeOffset() {
        timeOffset += 60;
        markDirty();
    }

    public final void countFrame() {
        frameCount++;
    }

    public final void resetFrames() {
        frameCount = 0;
        resetAnimations();
    }

    public final void start() {
        GameCanvas.timeOffset = 0;
        GameCanvas.runState = 1;
        // The clock is made once and kept, so later calls to start reuse the same one.
        if (GameCanvas.clock == null) {
            GameCanvas.clock = new Clock(Clock.now());
        }
        GameCanvas.clock.start();
        resetStage();
        instance.onStart();
        resumeMusic();
        resetGameClock();
    }

    /**
     * This uses the clock made in start, so start has to have run first.
     */
    public final void pause() {
        GameCanvas.clock.pause();
        GameCanvas.runState = 2;
    }

    /**
     * Unlike start, resume keeps timeOffset and skips onStart. It resumes the music rather than
     * starting it, and it also restores input.
     */
    public final void resume() {
        GameCanvas.clock.start();
        GameCanvas.runState = 1;
        resumeMusic();
        resetKeys();
        resetGameClock();
    }

    public final void stop() {
        // Once stopped, further calls do nothing, so onStop fires once per stop.
        if (GameCanvas.runState != 0) {
            GameCanvas.clock.stop();
            GameCanvas.runState = 0;
            instance.onStop();
        }
    }

    public final void onBack() {
        goBack();
    }

    public final void resetOption() {
        optionIndex = 0;
    }

    public final void returnWithModeTicker() {
        goBack();
        showTicker(getLevelName());
    }

    public final boolean canPause() {
        return true;
    }

    public final boolean canResume() {
        return true;
    }

    public void onVisibilityChanged(boolean visible) {
        handleVisibility(visible);
    }

    public final boolean isReady() {
        return true;
    }

    public final void paintInfo() {
        drawTitleBar(text(67), 2);
    }

    public final void paintBlankMenu() {
        drawMenu(null, 2, true);
    }

    public final void paintLoadingGame() {
        drawTitleBar(text(66), 4);
    }

    public final void paintLoadingStage() {
        drawTitleBar(text(66), 4);
    }

    public final void showGameScreen() {
        showScreen(2);
    }

    public final void paintTitle() {
        int normalMode;
        if (gameMode == 0) {
            normalMode = 1;
        } else {
            normalMode = 0;
        }
        // The blink cycle is 50 steps of 64 timer units, 3200 in all. The score shows for
        // steps 26 to 49, which is 1536 units of each cycle.
        int showHighScore;
        // in normal mode the high score blinks in place of the title
        if (normalMode != 0 && highScore > 0 && (getTimerValue() >> 6) % 50 > 25) {
            showHighScore = 1;
        } else {
            showHighScore = 0;
        }
        if (tickerEnabled()) {
            showTicker(text(normalMode != 0 ? 52 : 53));
        }
        // In normal mode the panel text is blank while the grade is shown over it. The other mode
        // always shows progressText().
        drawPanel(normalMode != 0 ? showHighScore == 0 ? stageTitleText() : "" : progressText(), 2, true);
        if (showHighScore != 0) {
            drawGrade(ScreenLayout.layout117A + (ScreenLayout.layout117C >> 1), ScreenLayout.layout117B + 8 + 27, gradeFor(highScore));
        }
    }

    public final void paintModeSelect() {
        drawMenu(text(51), 2, true);
    }

    public final void paintStageSelect() {
        drawPlainMenu(text(34), 2);
    }

    public final void paintResults() {
        if (tickerEnabled()) {
            showTicker(getLevelName());
        }
        drawPanel(resultTitle(), 2, false);
    }

    public final void paintWarning() {
        showMessage(text(40), 2);
    }

    public final void paintMainMenu() {
        int style = runState == 0 ? 2 : 3;
        drawPlainMenu(text(37), style);
    }

    public final void paintBlankScreen() {
        drawMenu(null, 2, true);
    }

    public final void paintOptions() {
        drawSelector(text(73), optionText(), optionIndex, optionCount(), 2);
    }

    public final void paintInGameMenu() {
        int style = runState == 0 ? 2 : 3;
        drawMenu(text(72), style, false);
    }

    public final void paintBlinkPrompt() {
        if (blinkVisible()) {
            showMessage(text(34), 2);
        }
    }

    public final void paintStageMenu() {
        drawMenu(text(34), 2, true);
    }

    public final void paintSettingsMenu() {
        drawMenu(text(30), 2, true);
    }

    public final void paintDifficulty() {
        if (tickerEnabled()) {
            showTicker(text(difficulty() + 55));
        }
        drawPanel(text(78), 2, true);
    }

    public final void paintConfirmExit() {
        drawMenu(text(45), 3, true);
    }

    public final void paintConfirmReset() {
        drawMenu(text(44), 3, true);
    }

    public final void paintSoundChoice() {
        drawProgressScreen(text(70), text(68), 2);
    }

    public final void openHelpScreen() {
        showGameScreen();
    }

    public final void paintEnding() {
        if (beginFullPaint()) {
            drawScreenBackground(3, false);
        }
        resultShown = true;
        // This is the same ten-minute limit that gives no time bonus in finishStage. Over it, no
        // result is saved.
        if (elapsedMillis > 600000) {
            // The message is drawn on one line only if it fits with 24 to spare. Otherwise it goes
            // into a full-screen text box.
            if (measureEntry(0, text(193)) + 24 < screenWidth) {
                drawText(0, text(193), 3);
            } else {
                pushState(ScreenLayout.layout117, 0, 0);
                drawWrappedText(canvas, 0, 0, screenWidth, screenHeight, text(193), 0, 0, 3, false);
                popState();
            }
        } else {
            saveResult();
            paintResults();
        }
        popState();
    }

    public final void paintAbout() {
        drawMenu(text(79), 3, false);
    }

    public final void paintQuitConfirm() {
        if (beginFullPaint()) {
            drawScreenBackground(3, false);
        }
        paintConfirmExit();
        popState();
    }

    public final void paintScore() {
        if (tickerEnabled()) {
            showTicker(formatText(recordState() == 0 ? 198 : 197, score));
        }
        drawPanel(resultTitle(), 2, true);
    }

    public final int visibleRows() {
        return 4;
    }

    public final int visibleColumns() {
        return 2;
    }

    public final void openMenuScreen() {
        showScreen(1);
    }

    public final void paintSoundPrompt() {
        drawProgressScreen(text(34), text(67), 2);
    }

    public final void paintBlankDialog() {
        drawMenu(null, 4, true);
    }

    public final void paintBlankPopup() {
        drawMenu(null, 4, true);
    }

    public final void paintBlankPanel() {
        drawMenu(null, 4, true);
    }

    public final void paintBlankOverlay() {
        drawMenu(null, 4, true);
    }

    public final void paintBlankFrame() {
        drawMenu(null, 4, true);
    }

    public final void paintBlankLayer() {
        drawMenu(null, 4, true);
    }

    public final void paintMenuBackground() {
        fillBackgroundColor(ScreenLayout.layout1, true, 16245638);
    }

    public final void paintHelp() {
        drawPlainMenu(text(65), 3);
    }

    public final void paintHelpBlink() {
        if (blinkVisible()) {
            showMessage(text(65), 3);
        }
    }

    public final void paintInfoDialog() {
        drawMenu(text(186), 3, false);
    }

    public final void paintLoadingMenu() {
        drawTitleBar(text(66), 4);
    }

    public final void paintLoadingSong() {
        drawTitleBar(text(66), 4);
    }

    public final void paintSongLoading() {
        paintLoadingSong();
    }

    public final void paintLoadingScores() {
        drawTitleBar(text(66), 4);
    }

    public final void initGame() {
        initialized = true;
        resetKeys();
        loadSettings();
        openStorage();
        loadFonts();
        loadOutfits();
        // The onInit hook runs after settings, storage, fonts and images are loaded, and before
        // stage, song and score data.
        onInit();
        loadStages();
        loadSongs();
        loadScores();
        // This is zeroed after all loaders have run, so whatever they leave in it does not reach
        // the first stage.
        stageCount = 0;
        showSplash();
    }

    /**
     * The loop stops at the lowest set bit. The result reads pendingMask itself, not the bit just
     * handled.
     */
    public boolean processPendingEvents() {
        // handles the lowest pending bit only
        for (int bitIndex = 0; bitIndex < 32; bitIndex++) {
            int bit = 1 << bitIndex;
            if (isPending(bit)) {
                clearPending(bit);
                break;
            }
        }
        return pendingMask == 0;
    }

    public final void setInputDelays() {
        setKeyDelay(1000);
        keyRepeat = 1000;
    }

    public final void setupMenuCommands() {
        // gameCommands is set true here and by the play and replay setups, and false only by
        // setupBackCommands. The others leave it as it was.
        gameCommands = true;
        setCommands(32888, 1);
    }

    public final void setupPlayCommands() {
        gameCommands = true;
        setCommands(extraCommands() | 0x88 | menuCommandMask() | 0x20, 56);
    }

    public final void setupReplayCommands() {
        gameCommands = true;
        // This differs from setupPlayCommands only in the second argument, 57 instead of 56.
        setCommands(extraCommands() | 0x88 | menuCommandMask() | 0x20, 57);
    }

    public final void setupSelectCommands() {
        setCommands(defaultCommands(), 1);
    }

    public final void setupBackCommands() {
        gameCommands = false;
        // goBack runs only when setCommands returns true.
        if (setCommands(defaultCommands(), 64)) {
            goBack();
        }
    }

    public final void setupDialogCommands() {
        setCommands(32824, 2);
    }

    public void setupExitCommands() {
        setCommands(41016, 1);
    }

    public final void setupBasicCommands() {
        setCommands(32888, 0);
    }

    public final void setupToggleCommands() {
        setCommands(defaultCommands(), 128);
    }

    public final void clearCommandMode() {
        setCommands(defaultCommands(), 0);
    }

    /**
     * These are empty hooks for subclasses. start calls onStart, stop calls onStop and initGame
     * calls onInit.
     */
    protected void onStart() {}

    protected void onStop() {}

    protected void onInit() {}

    public final void paintPause() {
        if (beginOverlayPaint()) {
            drawScreenBackground(5, false);
            paintInGameMenu();
            popState();
        }
    }

    public final void paintResultScreen() {
        if (beginOverlayPaint()) {
            int grade = gradeFor(score);
            drawScreenBackground(5, false);
            pushState(ScreenLayout.layout117, 0, 0);
            fillBackgroundColor(ScreenLayout.layout117, true, 16710621);
            drawGrade(ScreenLayout.layout117C >> 1, ScreenLayout.layout117D - 54, grade);
            showMessage(190);
            replaceArg(textBuffer, 0, "" + score);
            // Grade texts are numbered from 205, one per grade index. paintGradeScreen uses the
            // same offset.
            grade += 205;
            replaceArg(textBuffer, 1, text(grade));
            // Text 191 is added only when the score equals the high score.
            replaceArg(textBuffer, 2, score == highScore ? text(191) : "");
            // The box ends 54 above the bottom of the screen, leaving room for the grade drawn
            // near the bottom.
            drawWrappedText(canvas, 0, 0, screenWidth, screenHeight - 54, textBuffer.toString(), 1, 7, 3, false);
            popState();
            popState();
        }
    }

    public final void paintLoadingOptions() {
        drawTitleBar(text(66), 4);
    }

    public final void paintLoadingHelp() {
        drawTitleBar(text(66), 4);
    }

    public final void paintModeMenu() {
        drawMenu(text(50), 2, false);
    }

    public final void paintEmptyDialog() {
        drawMenu((String) null, 3, false);
    }

    public final void paintGameBackground() {
        fillBackgroundColor(ScreenLayout.layout1, true, 16710621);
    }

    public final void paintStageBackground() {
        fillBackgroundColor(ScreenLayout.layout1, true, 16710621);
    }

    public final void paintCredits() {
        drawMenu(text(77), 5, false);
    }

    public final void paintBlankDialogMenu() {
        drawMenu("", 3, false);
    }

    public final void paintBlankMainMenu() {
        drawMenu("", 2, false);
    }

    public final void paintLoadingResults() {
        drawTitleBar(text(66), 4);
    }

    public final void paintBlankSubMenu() {
        drawMenu(null, 3, true);
    }

    public final void paintStageIntro() {
        drawMenu(text((lastBonusStage ? 129 : 141) + (gameMode == 0 ? stageCount : lastStage)), 3, false);
    }

    public final void paintStageOutro() {
        drawMenu(text((lastBonusStage ? 129 : 141) + (gameMode == 0 ? stageCount : lastStage)), 3, false);
    }

    public final void paintGradeScreen() {
        if (beginOverlayPaint()) {
            drawScreenBackground(3, false);
            popState();
            pushState(ScreenLayout.layout117, 0, 0);
            fillBackgroundColor(ScreenLayout.layout117, true, 16710621);
            popState();
            drawTextAt(1, text(188), ScreenLayout.layout117A + (ScreenLayout.layout117C >> 1), ScreenLayout.layout117B + 8, 17);
            int grade = gradeFor(score);
            drawGrade(ScreenLayout.layout117A + (ScreenLayout.layout117C >> 1), ScreenLayout.layout117B + 27 + lineHeight(1) + 16, grade);
            // With a line height of 16, the text starts 102 below panelY. The box height subtracts
            // that same offset, so the box ends at the panel's bottom edge.
            int textTop = ScreenLayout.layout117B + 54 + lineHeight(1) + 32;
            drawWrappedText(canvas, ScreenLayout.layout117A, textTop, ScreenLayout.layout117C, ScreenLayout.layout117D - (textTop - ScreenLayout.layout117B), text(grade + 205), 1, 1, 17, false);
        }
    }

    public final void paintLoadingAbout() {
        drawTitleBar(text(66), 4);
    }

    public final void loadPublisherSplash() {
        splashImage = Image.load(stripLeadingSlash("/splash-publisher.png"));
    }

    public final void loadStudioSplash() {
        splashImage = Image.load(stripLeadingSlash("/splash-studio.png"));
    }

    public final void loadGameSplash() {
        splashLandscape = Image.load(stripLeadingSlash("/splash-game-landscape.png"));
        splashPortrait = Image.load(stripLeadingSlash("/splash-game-portrait.png"));
    }

    public final void loadPartnerSplash() {
        splashImage = Image.load(stripLeadingSlash("/splash-partner.png"));
    }

    public final void releasePublisherSplash() {
        splashImage = null;
    }

    public final void releaseStudioSplash() {
        splashImage = null;
    }

    /**
     * Both orientations are dropped together, because loadGameSplash loads them together.
     */
    public final void releaseGameSplash() {
        splashLandscape = null;
        splashPortrait = null;
    }

    public final void releasePartnerSplash() {
        splashImage = null;
    }

    public final void clearScreen() {
        if (beginFullPaint()) {
            drawScreenBackground(0, false);
        }
    }

    public final void refresh() {
        markDirty(true);
    }

    final AppBase getCanvas() {
        return this;
    }

    /**
     * Any change in visibility, shown or hidden, releases held keys and stops sounds under the
     * shared lock. A repaint follows only when one is pending.
     */
    protected void handleVisibility(boolean visible) {
        synchronized (lock) {
            if (!visible && isInGame() && stageStarted) pauseStage();
            resetKeys();
            stopSounds();
            // Hidden, the sound stays off; shown again, the music comes back if sound is on.
            if (visible) {
                resumeMusic();
            } else {
                setMusicEnabled(false);
            }
            if (redrawRequested) {
                currentScene.renderFrame();
            }
            return;
        }
    }

    public final void finishPaint() {
        // The text-fit report of *787# shows at the top of every frame until *787# clears it.
        if (checkResult != null) {
            canvas.setRgb(0);
            drawWrappedText(canvas, 0, 0, ScreenSize.width, ScreenSize.height / 8, checkResult, 0, 0, 3);
        }
        if (debugUntil > 0) {
            // The test screen stays up, redrawn each frame, until currentTime() is more than 2500
            // past debugUntil. debugUntil is then cleared.
            if (debugUntil >= currentTime() - 2500) {
                canvas.setRgb(16777215);
                canvas.drawRect(0, 0, ScreenSize.width, ScreenSize.height);
                canvas.setRgb(0);
                canvas.drawString(new StringBuilder().append("TST ").append(testHook != null).toString(), ScreenSize.width / 2, ScreenSize.height / 2, 17);
                markDirty(true);
            } else {
                debugUntil = 0;
            }
        }
        // canvas only holds a Graphics during a paint pass and is null afterwards.
        canvas = null;
    }

    @Override
    public final void run() {
        // Each worker thread claims a slot index under the threads lock. A thread that gets -1 has
        // no slot and exits without running anything. If threads is null, the thread does nothing
        // at all.
        int currentThreadIndex = -1;
        if (threads != null) {
            synchronized (threads) {
                currentThreadIndex = currentWorkerSlot();
                if (currentThreadIndex == -1) {
                    return;
                }
            }
            // Any exception from the job is dropped here, so the slot release below still runs.
            try {
                runWorker(currentThreadIndex);
            }
            catch (Exception ex) {}
            // The null check is repeated before locking, because synchronizing on a null field
            // would throw.
            if (threads != null) {
                synchronized (threads) {
                    if (!isNotOwner(currentThreadIndex)) {
                        releaseThread(currentThreadIndex);
                    }
                }
            }
        }
    }

    public final void requestExit() {
        exit();
    }

    static final int max(int a, int b) {
        return a > b ? a : b;
    }

    static final int clamp(int value, int min, int max) {
        return value < min ? min : value > max ? max : value;
    }

    static final int getCurrentState() {
        return currentScreen;
    }

    static final int getTimerValue() {
        return gameClock.elapsedTicks();
    }

    static int[] bodyB;

    static int[] bodyAx;

    static int[] bodyBx;

    /**
     * Steps the loading of the given content. Returns true once everything is
     * loaded and at least a second has passed since loading began.
     */
    static final boolean stepContentLoad(int contentId, int[] newState,
                                              boolean force, boolean cleanup) {
        if (instance.loadingBlocked()) {
            loadCounts[0] = 1;
            loadCounts[1] = 0;
            return false;
        }

        long time = Clock.now();

        // The first call only records the start time and the pending count, then returns false.
        // Loading steps begin on the next call, and the one-second minimum is measured from here.
        if (!isPrimed) {
            loadStartTime = time;
            collectDbEntries(contentId);

            int pendingCount = instance.pendingContent(contentId);
            // A pending count of 0 means nothing was pending. In that case, progress starts from 1
            // so it is never shown as zero.
            isPaused = (pendingCount == 0);
            if (!isPaused) {
                loadCounts[0] = pendingCount;
                loadCounts[1] = 0;
            } else {
                loadCounts[0] = 1;
                loadCounts[1] = 0;
            }
            isPrimed = true;
            return false;
        }

        // Reloading happens when flagged, when the content id changes, or when the state values
        // differ. The values are copied so that later changes to the caller's array are still
        // detected.
        if (dirtyFlag2 || contentId != currentContentId || arraysDiffer(newState, requestedSlots)) {
            dirtyFlag2 = false;
            currentContentId = contentId;
            if (newState != null) {
                if (requestedSlots == null || requestedSlots.length != newState.length) {
                    requestedSlots = new int[newState.length];
                }
                System.arraycopy(newState, 0, requestedSlots, 0, newState.length);
            } else {
                requestedSlots = null;
            }

            // Each step returns 0 once finished. The sum of what remains becomes the progress
            // count.
            int loaded = 0;
            if (!isPaused) {
                loaded += loadCounts[0];
            }

            int stepA = countMissingImages();
            imagesLoaded = (stepA == 0);
            loaded += stepA;

            int stepB = countUnloadedSounds();
            soundsLoaded = (stepB == 0);
            loaded += stepB;

            int stepC = countUnloadedEntries();
            stringsLoaded = (stepC == 0);
            loaded += stepC;

            loadCounts[0] = loaded;
            if (cleanup) {
                System.gc();
            }
            return false;
        }

        // Completion requires all three steps to have returned 0 and nothing pending. It then
        // resets priming so that the next call starts over.
        if (stringsLoaded && imagesLoaded && soundsLoaded && isPaused) {
            if (time - loadStartTime >= 1000L) {
                isPrimed = false;
                return true;
            }
            return false;
        }

        int timeout = maxWaitMs;
        // This spins for up to maxWaitMs (60 by default) only when forced, and returns false
        // either way.
        while (isBusy() && force && Clock.now() - time < timeout) {
            // wait while busy, up to the timeout
        }
        return false;
    }

    static boolean drawHud(boolean allowSmall, long frame, int dialogContext, String message) {
        int frameLeft = rectLeft(frame);
        int frameTop = rectTop(frame);
        int frameWidth = rectWidth(frame);
        int frameHeight = rectHeight(frame);
        // The pad is half the frame height. For example, a height of 20 grows the backdrop by 10
        // on every side.
        int pad = frameHeight * 2 >> 2;

        pushState(packCoords(frameLeft - pad, frameTop - pad, frameWidth + (pad << 1), frameHeight + (pad << 1)), 0, 0);
        int state = checkTouch(frame, frame, false, false, false, true);
        boolean hoverYes = (state & 1) != 0;
        int phase;
        if (allowSmall) {
            phase = getFont(!hoverYes, allowSmall);
        } else {
            phase = hoverYes ? 2 : 1;
        }

        // The label's frame sits pad in from the padded region just entered.
        frame = packCoords(pad, pad, frameWidth, frameHeight);
        pushState(frame, 0, 0);
        if (getCurrentState() == 62) {
            Graphics g = canvas;
            int btnY = screenHeight - 12;
            int cx = screenWidth >> 1;
            drawTile(g, 41, cx, btnY, 0);
        } else {
            drawPanel(hoverYes, false, false, 0);
            drawText(phase, message, 3);
        }

        popState();
        boolean closeRequested = (state & 2) != 0;
        if (closeRequested) {
            // The close is recorded as the last key only while keys are not locked.
            if (!flagLocked) {
                postEvent(dialogContext);
            }
        }

        popState();
        return closeRequested;
    }

    /**
     * Turns indexed pixels into ARGB, rotating/flipping them per flags.
     * Returns true when width and height were swapped.
     */
    private static final boolean decodeImage(int[] palette, byte[] indexedData,
                                             int width, int height,
                                             byte[] paletteRgb, byte[] extraAlpha,
                                             int flags) {
        // The first four bytes of extraAlpha form a big-endian threshold. Palette indices below it
        // take their alpha from extraAlpha[8 + index], and all others are opaque. When extraAlpha
        // is null the threshold is 0, so every pixel is opaque.
        int alphaThreshold = extraAlpha != null
            ? (extraAlpha[0] & 0xFF) << 24
              | (extraAlpha[1] & 0xFF) << 16
              | (extraAlpha[2] & 0xFF) << 8
              | extraAlpha[3] & 0xFF
            : 0;

        int quarter = flags & 3;
        int decodedWidth = width;
        int decodedHeight = height;
        boolean swapped = quarter == 1 || quarter == 3;
        if (swapped) {
            decodedHeight = width;
            decodedWidth = height;
        }

        byte[] rotated = rotateImage(indexedData, width, height, decodedWidth, decodedHeight, flags);

        for (int y = 0; y < decodedHeight; ++y) {
            for (int x = 0; x < decodedWidth; ++x) {
                // Each palette entry takes three bytes in paletteRgb, in R, G, B order.
                int index = (rotated[y * decodedWidth + x] & 0xFF) * 3;
                int alpha = 0xFF000000;
                if ((rotated[y * decodedWidth + x] & 0xFF) < alphaThreshold) {
                    alpha = (extraAlpha[8 + (rotated[y * decodedWidth + x] & 0xFF)] & 0xFF) << 24;
                }

                palette[y * decodedWidth + x] = alpha
                    | (paletteRgb[index] & 0xFF) << 16
                    | (paletteRgb[index + 1] & 0xFF) << 8
                    | paletteRgb[index + 2] & 0xFF;
            }
        }

        return swapped;
    }

    static final int getEventDelay(int event) {
        // Codes that are not timed, and codes other than 32, 33, 35 and 36, give -1.
        if (isTimedEvent(slotTypes[event])) {
            switch (slotTypes[event]) {
                case 32:
                    return 1800;
                case 33:
                    return getAnimDuration(event);
                case 35:
                    return 500;
                case 36:
                    return 500;
            }
        }
        return -1;
    }

    public static final int getCursorPos() {
        // States 21, 29, 32 and 41 keep their own cursors. All other states use the current slot,
        // and getCursorLimit follows the same split.
        switch (getCurrentState()) {
            case 21:
                return scrollPos;
            case 29:
                return menuSelection;
            case 32:
                return stageCursor;
            case 41:
                return mode;
            default:
                return getCurrentStateParam();
        }
    }

    static final void updateSpriteTrack(int idx) {
        int baseXValue = baseX[idx];
        if (baseXValue - cameraX < -ScreenSize.width
                || baseXValue - cameraX > ScreenSize.width) {
            return;
        }

        seedRandom((baseXValue << 1) + idx);
        // anim cycles over 0..1499. Only 1..1023 are drawn; outside that range frame is -1. Each
        // 300 units move 48: the first 200 move in proportion, and the last 100 stand at frame 2.
        // For example, anim 450 gives an offset of 48 + 36 = 84 and frame 3.
        int anim = (getTimerValue() >> 5);
        anim = (anim + (nextRandom() & 1023)) << 10;
        anim /= 150;
        anim %= 1500;

        int frame;
        if (anim != 0 && anim < 1024) {
            int step = anim % 300;
            baseXValue += (anim / 300) * 48;
            if (step < 200) {
                frame = anim / 15 % 4 + 1;
                baseXValue += (step * 48) / 200;
            } else {
                frame = 2;
                baseXValue += 48;
            }
            if (anim < 30 || anim > 990) {
                frame = 0;
            }
        } else {
            frame = -1;
        }

        xPositions[idx] = toFixed(baseXValue);
        spritePositions[idx] = baseXValue;
        animTable[idx] = frame;
    }

    public static final int getCursorLimit() {
        switch (getCurrentState()) {
            case 21:
                return instance.cursorLimit21();
            case 29:
                return instance.cursorLimit29();
            case 32:
                return instance.cursorLimit32();
            case 41:
                return instance.cursorLimit41();
            default:
                return defaultCursorLimit();
        }
    }

    static final void updateSpriteCurve(int idx) {
        int baseXValue = baseX[idx];
        int baseYValue = yPositions[idx];
        if (baseXValue - cameraX < (-ScreenSize.width << 1)
                || baseXValue - cameraX > (ScreenSize.width << 1)) {
            return;
        }

        seedRandom((baseYValue << 1) + idx + (baseXValue << 1));
        int t = (getTimerValue() >> 2);
        // t cycles over 0..2047. The second half runs the path the other way, starting 192 back
        // and using lanes from 5.
        t = (t + (nextRandom() & 1023)) % 2048;
        baseXValue += (nextRandom() >> 2) % 48 + 96;

        int lane = 0;
        int dir = -1;
        if (t > 1024) {
            baseXValue -= 192;
            t = t - 1024;
            dir = 1;
            lane = 5;
        }

        int dist = t % 256;
        baseXValue += (t / 256) * 48 * dir;

        int y;
        int wave;
        if (dist < 128) {
            lane += (dist * 4) / 128;
            y = baseXValue + dir * ((dist * 48) / 156);
            // The lane sits above bit 12 and wave below it, so wave must fit in 12 bits. For
            // example, t = 1300 gives lane 5, dist 20 and a y offset of 6 beyond the shifted base.
            wave = scaleByTable(dist << 1, 12);
        } else {
            y = baseXValue + dir * 48;
            wave = 0;
        }

        xPositions[idx] = toFixed(y);
        spritePositions[idx] = y;
        animTable[idx] = (lane << 12) | wave;
    }

    static final int scaleByFactor(int v) {
        return (v * 20861) >> 20;
    }

    static final int maxZero(int a) {
        // This returns a when it is positive and 0 otherwise. Integer.MIN_VALUE negates to itself
        // and comes back unchanged.
        return (-a >> 31) & (a);
    }

    static int getBitmask(int idx) {
        // This returns the whole 32-bit word that holds bit idx; the caller picks bit idx & 31.
        return bitmasks[idx >> 5];
    }

    static final void showMessage(int id) {
        showText(text(id));
    }

    static final void handleMenuKey(int scroll) {
        int key = getItemKey(getCurrentStateParam());
        // Values wrap within 0..4, for example 4 + 1 gives 0 and 0 - 1 gives 4. A value of 0 also
        // turns the feature off.
        if (key == 22) {
            int val = getChannel1Volume() + scroll;
            if (val >= 5) {
                val = 0;
            }
            if (val < 0) {
                val = 4;
            }
            setChannelOn(val != 0, 1);
            setChannelVolume(val, 1);
            saveSettings();
        } else if (key == 23) {
            int val = getChannel2Volume() + scroll;
            if (val >= 5) {
                val = 0;
            }
            if (val < 0) {
                val = 4;
            }
            setChannelOn(val != 0, 2);
            setEffectsOn(val != 0);
            setChannel2Volume(val);
            setScreenState(val);
            saveSettings();
        }
        // The release is taken: the row's other arrow over the same place does not step again.
        pointerState = 0;
        needsRedraw = true;
        postEvent(60);
        clearHeldActions();
        markDirty(true);
    }

    static final void addCounter(int delta) {
        // The check comes before the add, so itemsFound can pass slotCount. The two digits only
        // cover 0..99.
        if (itemsFound < slotCount) {
            itemsFound += delta;
            charBuffer[1] = digitChars[(itemsFound / 10)];
            charBuffer[2] = digitChars[(itemsFound % 10)];
        }
    }

    static final void markItemFound(int value) {
        // Only the first slot with a matching key code is marked. Bits are 1 << i, so at most 32
        // slots can be marked.
        for (int i = 0; i < slotCount; ++i) {
            if (itemEntityIds[i] == value) {
                foundItemMask |= (1 << i);
                return;
            }
        }
    }

    static Graphics canvasSurface;

    static int firstVisible;

    static int visibleCount;

    static int[] bodyWeights;

    static int[] stiffness;

    static int[] bodyAy;

    static final void applySlotUpdates() {
        // The bounds 15 and 9 must match clearSlotUpdates and the lengths of bodyWeights and
        // heightTable.
        for (int i = 0; i < 15; i++) {
            if (bodyWeights[i] != 0) {
                moveBody(i);
            }
        }
        for (int i = 0; i < 9; i++) {
            if (heightTable[i] != 0) {
                applyJoint(i);
            }
        }
    }

    private static final boolean isChannelAudible(int slot) {
        // Valid only for slots 0 to 2. A channel counts as active only when it is enabled and its
        // volume is non-zero.
        return channelEnabled[slot] && channelVolume[slot] != 0;
    }

    static final void releaseCanvasBuffer() {
        canvasBuffer = null;
    }

    /**
     * Visible only when the slot has sprite data and either its key from flag table 6 is down or
     * the slot is listed in requestedSlots.
     */
    private static boolean isSpriteNeeded(int slot) {
        return hasSlotData(slot) &&
                (inContentSet(readTable(6, slot, 0)) ||
                        isRequestedSlot(slot));
    }

    private static int readEntryHeight(int index) {
        byte[] entry = imageRecords[index];
        // Bytes 3 and 4 form a big-endian unsigned 16-bit value; 0x01, 0x2C gives 300.
        int high = (entry[3] & 0xFF) << 8;
        return high | (entry[4] & 0xFF);
    }

    private static int readPartCount(int index) {
        return spriteData[index][spriteFrameCount(index) * 4 + 8];
    }

    private static final int bitmapLineHeight(int index) {
        byte[] entry = fontEntries[index];
        // Bytes 3 and 4 are added as signed bytes, so a stored value of 0x80 or more lowers the
        // result.
        int offset = frameHeightOf(readHeaderWord(entry)) + entry[3];
        return offset + entry[4];
    }

    // Collects digits between '*' and '#' and runs the command for the entered code.
    private static final void handleKeyInput(int key) {
        int k = key;
        switch (k) {
            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
                // Each digit fills one hex nibble, so typing 1 then 2 leaves 0x12 (18). Only the
                // last eight digits fit in the int, and the codes compared below are in this
                // nibble form.
                enteredCode <<= 4;
                enteredCode |= (k - '0');
                break;
            case '*':
                // A code must start with '*'. After '#' the buffer is -1, and shifting keeps its
                // high bits set until eight digits push them out, so no shorter code can match.
                enteredCode = 0;
                break;
            case '#':
                // An empty code becomes -1 instead of running a command with 0.
                if (enteredCode == 0) {
                    enteredCode = -1;
                } else {
                    instance.pressKey(enteredCode);
                    if (enteredCode == 2168) {
                        toggleBuffer();
                    } else if (enteredCode == 1927 &&
                            instance.getPageText() != null) {
                        toggleCheck();
                    } else if (enteredCode == 872) {
                        advanceFontIndex();
                    } else if (enteredCode == 13954) {
                        messageOffset++;
                    } else if (enteredCode == 13960) {
                        messageOffset--;
                    }
                    enteredCode = -1;
                }
                break;
        }
    }

    static boolean isOpen() {
        return false;
    }

    private static String getLanguageName(int index) {
        String langPacks = "English,Deutsch,Espa\u00f1ol,Fran\u00e7ais,Italiano";
        return extractField(langPacks,
                indexOfWord("en,de,es,fr,it", extractField(languageList, index, ',')),
                ',');
    }

    private static final boolean runActionCommand(int index) {
        // -0x80 (-128) marks an empty key slot, here and in the name and id getters below.
        if (actionCommands[index] != -0x80) {
            postEvent(actionCommands[index]);
            clearKeyBuffer();
            return true;
        } else return false;
    }

    static final void drawSprite(int index) {
        int firstBody = bodyA[index];
        int secondBody = jointBodyB[index];
        int x1 = fromFixed(entityCenterX(firstBody, jointBodyAx[index], bodyAy[index]));
        int y1 = fromFixed(entityCenterY(firstBody, jointBodyAx[index], bodyAy[index]));
        int x2 = fromFixed(entityCenterX(secondBody, jointBodyBx[index], bodyBy[index]));
        int y2 = fromFixed(entityCenterY(secondBody, jointBodyBx[index], bodyBy[index]));
        canvas.setRgb(0);
        canvas.drawLine(x1, y1, x2, y2);
    }

    static final void refreshView() {
        startGame(false);
    }

    static final void drawEntity(int index) {
        int frame = selectAnimationFrame(index);
        int x1 = fromFixed(bodyX[index]);
        int y1 = fromFixed(bodyY[index] +
                baseRadius[index]);
        // Sprite ids start at 42 for index 0. The frame is placed at the body's bottom, anchor y
        // plus baseRadius.
        drawTile(canvas, index + 42, x1, y1, frame);
    }

    static int selectDugFrame(int target) {
        // Horizontal distance from the midpoint of entities 2 and 3 to the target; 0 when there is
        // no target (-1).
        int diffX = (target != -1) ?
                ((bodyX[2] + bodyX[3]) >> 1)
                        - xPositions[target] : 0;
        // A target within 25 tiles always forces state 3. Otherwise states 1 and 2 persist. From
        // state 0, state 1 is entered when randomMod(10) returns 0 and the last type was 4; state
        // 2 likewise when it was 2.
        if (target != -1 && fromFixed(abs(diffX)) < 25)
            animStates[2] = 3;
        else if (animStates[2] == 1 ||
                (animStates[2] == 0 &&
                        animCycleTicks[2] == 4 &&
                        randomMod(10) == 0))
            animStates[2] = 1;
        else if (animStates[2] == 2 ||
                (animStates[2] == 0 &&
                        animCycleTicks[2] == 2 &&
                        randomMod(10) == 0))
            animStates[2] = 2;
        else animStates[2] = 0;
        resetFrameState(2);
        int result = 0;
        switch (animStates[2]) {
            case 0:
                result = nextTimedByte(2, animDataZ,
                        (byte) 3, (byte) 6);
                break;
            case 1:
                result = nextTimedByte(2, dugFramesB,
                        (byte) 3, (byte) 6);
                if (flagB) animStates[2] = 0;
                break;
            case 2:
                result = nextTimedByte(2, dugFramesC,
                        (byte) 3, (byte) 9);
                if (flagB) animStates[2] = 0;
                break;
            case 3:
                int distTiles = fromFixed(abs(diffX));
                // Closer targets pick higher animDataC entries. Under 7 tiles uses entry 4, 7 uses
                // 3, 8 to 9 use 2, 10 to 11 use 1, and 12 and over use 0.
                if (distTiles < 7) result = animDataC[4];
                else if (distTiles < 8) result = animDataC[3];
                else if (distTiles < 10) result = animDataC[2];
                else if (distTiles < 12) result = animDataC[1];
                else result = animDataC[0];
                break;
            default:
                drawNothing(false, "Unknown dug animation type");
        }
        // A target right of the midpoint gives a negative diffX and selects the frames 10 entries
        // later.
        if (target == -1 || diffX >= 0) return result;
        return result + 10;
    }

    static final boolean isStateReady() {
        return frameSync == 2;
    }

    static void resetFrameState(int index) {
        // On a state change, timing restarts from currentTick in state 62 and from commandCount
        // otherwise, and the frame tick returns to 0.
        if (animTypeLast[index] != animStates[index]) {
            animStart[index] = (getCurrentState() == 62 ?
                    currentTick : commandCount);
            animTypeLast[index] = animStates[index];
            animFrameIndex[index] = 0;
        }
    }

    static final void initialize(int color) {
        Graphics g = canvas;
        g.setRgb(color);
        // The two overlapping fills leave each corner pixel unpainted, giving one-pixel rounded
        // corners.
        fillIfPositive(g, 0, 1, screenWidth, screenHeight - 2);
        fillIfPositive(g, 1, 0, screenWidth - 2, screenHeight);
    }

    static final void drawWhiteFade(int delay) {
        drawFade(300, delay, 0, 0x4);
    }

    static final int getCappedElapsed() {
        // Elapsed time since timerStart, set against the span from timerStart to deadline.
        return min(getTimerValue() - timerStart,
                deadline - timerStart);
    }

    static void addScrollOffset(int delta) {
        switch (getCurrentState()) {
            // Only state 6 takes the offset; other states ignore delta.
            case 6:
                scoreAccum += delta;
                postEvent(56);
                break;
            default:
                break;
        }
    }

    // Fits as many item labels as possible into the available width and returns the width left over.
    static int layoutVisibleItems(int font) {
        // The font id also serves as the edit state, and only the low 16 bits of the configured
        // time are used as the width.
        int available = (int) getListRect(font) & 0xffff;
        int selected = getCursorPos();
        int count = getCursorLimit();
        // Moves the start back to the selected item when it lies before the current start.
        if (keepSelectionVisible && firstVisible > selected) {
            firstVisible = selected;
        }
        visibleCount = 0;
        int index = firstVisible;
        int used = 0;
        for (; index < count; index++) {
            int itemWidth = measureEntry(font, getLabel(index));
            // With keepSelectionVisible, items keep being added past the limit until the selected
            // one is included. The loop below then trims from the front.
            if (used + itemWidth > available) {
                if (!keepSelectionVisible) {
                    break;
                }
                if (index > selected) {
                    break;
                }
            }
            used += itemWidth;
            visibleCount++;
        }
        // Drops leading items until the row fits, which keeps the later selected item in view.
        while (used > available) {
            used -= measureEntry(font, getLabel(firstVisible));
            firstVisible++;
            visibleCount--;
        }
        boolean grew = true;
        // Fills any remaining space with earlier items first, then with later ones. Stops once
        // neither side can be added.
        while (used < available && grew) {
            if (firstVisible > 0) {
                int itemWidth = measureEntry(font, getLabel(firstVisible - 1));
                if (used + itemWidth <= available) {
                    firstVisible--;
                    visibleCount++;
                    used = itemWidth + used;
                    grew = true;
                } else {
                    grew = false;
                }
            } else {
                grew = false;
            }
            if (firstVisible + visibleCount < count) {
                int itemWidth = measureEntry(font, getLabel(firstVisible + visibleCount));
                if (used + itemWidth <= available) {
                    visibleCount++;
                    used += itemWidth;
                    grew = true;
                }
            }
        }
        // Never negative, since the trimming loop leaves used at or below available.
        return available - used;
    }

    static long getListAreaRect(int listType) {
        long time = 0;
        // States 0 and 1 share the normal settings, and any other state returns 0.
        switch (listType) {
            case 0:
            case 1:
                time = ScreenLayout.layout32;
                break;
            // The settings list (3) is drawn with the rows and arrows of the list type 2 set
            // (getRowRect, getLeftArrowRect), so it takes that set's area too.
            case 2:
            case 3:
                time = ScreenLayout.layout54;
                break;
        }
        return time;
    }

    static final String getPrimaryName() {
        int id = actionCommands[0];
        // Falls back from slot 0 to slot 5; null when both are empty.
        if (id == -0x80) id = actionCommands[5];
        return (id != -0x80) ?
                labelForIndex(id) :
                null;
    }

    static long getListRect(int listType) {
        long time = 0;
        switch (listType) {
            case 0:
            case 1:
                time = ScreenLayout.layout35;
                break;
            case 2:
                time = ScreenLayout.layout58;
                break;
            case 3:
                time = ScreenLayout.layout71;
                break;
        }
        return time;
    }

    static final String getSecondaryName() {
        int id = actionCommands[1];
        // Falls back from slot 1 to slot 3; null when both are empty.
        if (id == -0x80) id = actionCommands[3];
        return (id != -0x80) ?
                labelForIndex(id) :
                null;
    }

    static final int getPrimaryId() {
        // Returns -128 when both slots are empty.
        if (actionCommands[0] != -0x80) return actionCommands[0];
        return actionCommands[5];
    }

    static long getLeftArrowRect(int listType) {
        long time = 0;
        switch (listType) {
            case 2:
                time = ScreenLayout.layout61;
                break;
            case 3:
                time = ScreenLayout.layout61;
                break;
        }
        return time;
    }

    static final int getSecondaryId() {
        int id = actionCommands[1];
        if (id == -0x80) id = actionCommands[3];
        return id;
    }

    static long getRightArrowRect(int listType) {
        long time = 0;
        switch (listType) {
            case 2:
                time = ScreenLayout.layout62;
                break;
            case 3:
                time = ScreenLayout.layout62;
                break;
        }
        return time;
    }

    static long getUpArrowRect(int listType) {
        long time = 0;
        switch (listType) {
            case 0:
            case 1:
                time = ScreenLayout.layout33;
                break;
            case 2:
                time = ScreenLayout.layout56;
                break;
            case 3:
                time = ScreenLayout.layout69;
                break;
        }
        return time;
    }

    static long getDownArrowRect(int listType) {
        long time = 0;
        switch (listType) {
            case 0:
            case 1:
                time = ScreenLayout.layout34;
                break;
            case 2:
                time = ScreenLayout.layout57;
                break;
            case 3:
                time = ScreenLayout.layout70;
                break;
        }
        return time;
    }

    static final boolean isBusy() {
        // Busy while locked or while frameSync is 2.
        return flagLocked || isStateReady();
    }

    static final void resetGameClock() {
        gameClock.reset();
    }

    static final void drawListUnshifted(int value) {
        drawList(value, 0);
    }

    static final void resetSelection() {
        pointerState = 0;
        depth = -1;
    }

    static final char readChar(byte[] bytes, int offset) {
        // Big-endian UTF-16 unit. The unmasked high byte only affects bits that the char cast
        // drops, so 0x00, 0x41 gives 'A'.
        return (char)
                ((bytes[offset] << 8) | (bytes[offset + 1] & 0xFF));
    }

    private static final int glyphWidth(int font, char ch) {
        return fontFaces[font].measure(ch);
    }

    static final int weightedBlend(int from, int fromWeight, int to, int toWeight) {
        // The target weight becomes a fraction of 256: weights 1 and 3 give 192. Two zero weights
        // throw ArithmeticException.
        return blendRgb(from, to, (toWeight << 8) / (fromWeight + toWeight));
    }

    private static final int drawText(int font, Graphics g, Object text, int start, int length, int x, int y, int anchor) {
        int width;
        // An empty run returns 0 without reading the font entry.
        if (length == 0) {
            width = 0;
        } else {
            byte[] entry = fontEntries[font];
            // Entry bytes 3 to 14 are used as signed values.
            int drawY = y + entry[3];
            int sprite = readHeaderWord(entry);
            int lineHeight = bitmapLineHeight(font);
            byte overlayOffsetY = entry[6];
            // Horizontal anchor: 8 = right, 1 = centre.
            if ((anchor & 8) > 0) {
                x -= measureCharArray(font, text, start, length);
            } else if ((anchor & 1) > 0) {
                x -= measureCharArray(font, text, start, length) >> 1;
            }
            // Vertical anchor: 0x20 = bottom, 2 = centre, 0x40 = baseline.
            if ((anchor & 0x20) > 0) {
                drawY -= lineHeight;
            } else if ((anchor & 2) > 0) {
                drawY -= lineHeight >> 1;
            } else if ((anchor & 0x40) > 0) {
                drawY -= lineHeight - entry[4];
            }
            byte slot = entry[13];
            boolean kerned = entry[12] != 0;
            byte[][] frames = glyphFrames[slot];
            byte[][] advances = glyphAdvances[font];
            byte[][] overlays = glyphOverlays[slot];
            int hasOverlay;
            if (entry[9] != 0) {
                hasOverlay = 1;
            } else {
                hasOverlay = 0;
            }
            int overlaySprite;
            if (hasOverlay != 0) {
                overlaySprite = readOverlaySprite(entry);
                spriteFrameWidth(overlaySprite);
            } else {
                overlaySprite = 0;
            }
            byte spacing = entry[14];
            boolean isString = text instanceof String;
            String str;
            char[] chars;
            if (isString) {
                str = (String) text;
                chars = null;
            } else {
                str = null;
                chars = (char[]) text;
            }
            int end = length + start;
            int previousFrame = -1;
            int penX = x;
            for (; start < end; start++) {
                char ch;
                if (isString) {
                    ch = str.charAt(start);
                } else {
                    ch = chars[start];
                }
                // Soft hyphens are not drawn.
                if (ch != '\u00ad') {
                    int advance = measureGlyph(entry, advances, ch, kerned);
                    int frame = glyphIndex(frames, ch, -2);
                    switch (frame) {
                        // Frame -2 draws a red block, as wide as the font sprite and one line
                        // high, in place of the glyph.
                        case -2:
                            g.setRgb(0xFF0000);
                            fillIfPositive(g, penX, drawY, spriteFrameWidth(sprite), lineHeight);
                            break;
                        case -1:
                            // Frame -1 draws nothing and adds spacing only when an earlier
                            // character was drawn.
                            if (previousFrame != -1) {
                                penX += spacing;
                            }
                            break;
                        default:
                            drawTile(g, sprite, penX, drawY, frame);
                            if (hasOverlay != 0) {
                                int overlay = glyphIndex(overlays, ch, -1);
                                if (overlay != -1) {
                                    drawTile(g, overlaySprite, penX, drawY + overlayOffsetY, overlay);
                                }
                            }
                            // Every drawn glyph except the last pulls the pen back by spacing, so
                            // the returned width has no trailing adjustment.
                            if (start != end - 1) {
                                penX -= spacing;
                            }
                            break;
                    }
                    penX = penX + advance + charSpacing(font, ch);
                    previousFrame = frame;
                }
            }
            // Measured from x after alignment, so the width is the same for every anchor.
            width = penX - x;
        }
        return width;
    }

    static int[] spritePositions;

    static boolean needsRedraw;

    static int itemsFound;

    static int foundItemMask;

    private static long loadStartTime;

    private static boolean dirtyFlag2;

    static int maxWaitMs = 60;

    private static boolean isPrimed;

    /**
     * Low two flag bits select a quarter-turn rotation, bit 8 flips
     * vertically and bit 4 flips horizontally.
     */
    static byte[] rotateImage(byte[] src, int width, int height,
                              int targetWidth, int targetHeight,
                              int flags) {
        // With no flags the source array itself is returned, not a copy.
        if (flags == 0) {
            return src;
        }

        byte[] rotated = new byte[width * height];
        switch (flags & 3) {
            case 1:
                // Source (x, y) goes to row targetHeight-1-x, column y. The top-right source pixel
                // therefore becomes the top-left one. Case 3 mirrors this, and case 2 turns the
                // image by half.
                for (int y = 0; y < height; ++y) {
                    for (int x = 0; x < width; ++x) {
                        int srcIndex = y * width + x;
                        int destIndex = (targetHeight - x - 1) * targetWidth + y;
                        rotated[destIndex] = src[srcIndex];
                    }
                }
                break;

            case 2:
                for (int y = 0; y < height; ++y) {
                    for (int x = 0; x < width; ++x) {
                        int srcIndex = y * width + x;
                        int destIndex = (height - y - 1) * width + (width - x - 1);
                        rotated[destIndex] = src[srcIndex];
                    }
                }
                break;

            case 3:
                for (int y = 0; y < height; ++y) {
                    for (int x = 0; x < width; ++x) {
                        int srcIndex = y * width + x;
                        int destIndex = x * targetWidth + (targetWidth - y - 1);
                        rotated[destIndex] = src[srcIndex];
                    }
                }
                break;

            // This case means no rotation but a flip bit set, so the flips below work on a copy.
            default:
                System.arraycopy(src, 0, rotated, 0, width * height);
        }

        // Flips work in the rotated frame, after the turn. With an odd size, the middle row or
        // column stays in place.
        if ((flags & 8) != 0) {
            int half = targetHeight >> 1;
            for (int x = 0; x < targetWidth; ++x) {
                for (int y = 0; y < half; ++y) {
                    int topIndex = y * targetWidth + x;
                    int bottomIndex = (targetHeight - y - 1) * targetWidth + x;
                    byte tmp = rotated[topIndex];
                    rotated[topIndex] = rotated[bottomIndex];
                    rotated[bottomIndex] = tmp;
                }
            }
        }

        if ((flags & 4) != 0) {
            int half = targetWidth >> 1;
            for (int y = 0; y < targetHeight; ++y) {
                for (int x = 0; x < half; ++x) {
                    int leftIndex = y * targetWidth + x;
                    int rightIndex = y * targetWidth + targetWidth - x - 1;
                    byte tmp = rotated[leftIndex];
                    rotated[leftIndex] = rotated[rightIndex];
                    rotated[rightIndex] = tmp;
                }
            }
        }

        return rotated;
    }

    static final void moveBody(int idx) {
        // Positions are fixed point with 8192 units per map cell. Speed is applied at 1/16 per
        // step. Gravity is added after the next position is computed, so it only takes effect on
        // the following step.
        int nextX = bodyX[idx] + (bodyVelocityX[idx] >> 4);
        int nextY = bodyY[idx] + (bodyVelocityY[idx] >> 4);

        bodyVelocityY[idx] += bodyGravity[idx] >> 4;
        // The speed caps differ between the two modes, and each axis is clamped separately to the
        // signed limit.
        if (muted) {
            if (abs(bodyVelocityY[idx]) > 81920) {
                bodyVelocityY[idx] = bodyVelocityY[idx] > 0 ? 81920 : -81920;
            }
            if (abs(bodyVelocityX[idx]) > 102400) {
                bodyVelocityX[idx] = bodyVelocityX[idx] > 0 ? 102400 : -102400;
            }
        } else {
            if (abs(bodyVelocityY[idx]) > 126976) {
                bodyVelocityY[idx] = bodyVelocityY[idx] > 0 ? 126976 : -126976;
            }
            if (abs(bodyVelocityX[idx]) > 69632) {
                bodyVelocityX[idx] = bodyVelocityX[idx] > 0 ? 69632 : -69632;
            }
        }

        bodyAngles[idx] += slopeTable[idx] >> 4;
        int radius = baseRadius[idx];

        if (idx == 0) {
            // scaleByAngle(80) = 80 * 12868 >> 8 = 4021, and scaleByFactor(4021) = 4021 * 20861 >>
            // 20 = 79. A clamped value therefore falls back under the 80 test on the next step.
            int scaled = scaleByFactor(bodyAngles[idx]);
            if (abs(scaled) > 80) {
                bodyAngles[idx] = scaleByAngle(bodyAngles[idx] > 0 ? 80 : -80);
            }
        }

        // Bits 1 and 8 are recomputed every step. Bit 4 is only ever set here, never cleared.
        flagBytes[idx] &= ~1;
        flagBytes[idx] &= ~8;

        // These are the covered column range i..overlap and row range minRow..j. For example,
        // nextX = 20000 with radius 3000 spans 17000..23000, which is column 2 only.
        int i = max(0, (nextX - radius) / 8192);
        int overlap = min(scanColumnLimit, (nextX + radius) / 8192);
        int minRow = max(0, (nextY - radius) / 8192);
        int j = min(scanRowLimit, (nextY + radius) / 8192);
        // When the sprite is above the map (j < 0), 16384 is added to its vertical speed and it
        // does not move this step.
        if (j < 0 || (muted && nextY < (randomSeed >> 1))) {
            bodyVelocityY[idx] += 16384;
            if (j < 0) {
                return;
            }
            if (minRow < 0) {
                minRow = 0;
            }
        }

        boolean horizontal = false;
        // Scanning stops at column 1020 whatever scanColumnLimit holds, so cellMap needs at least that
        // many columns, each with 8 entries.
        while (i < 1020 && i <= overlap) {
            for (int k = 0; k < 8; ++k) {
                // Each entry packs a span's top row in the high 16 bits and its bottom row in the
                // low 16 bits. A zero entry, or a span starting below row j, ends the column's
                // list, so the spans must be stored in rising order of top row.
                int span = cellMap[i][k];
                int upY = span >> 16;
                int downY = 0xFFFF & span;

                if (upY - 1 == j) {
                    flagBytes[idx] |= 1;
                }
                if (span == 0 || upY > j) {
                    break;
                }
                if (downY > minRow) {
                    flagBytes[idx] |= 4;
                    int upYPx = toFixed(upY * 8);
                    int downYPx = toFixed(downY * 8);
                    if (nextY - radius < upYPx) {
                        int penetrationY = upYPx - (nextY - (bodyVelocityY[idx] >> 4));
                        int leftGap = i * 8192 - nextX;
                        int rightGap = nextX - (i + 1) * 8192;
                        // Vertical versus sideways resolution is picked by comparing the vertical
                        // penetration with the distance to the nearer column edge, less half the
                        // radius.
                        if (penetrationY > max(leftGap, rightGap) - (radius >> 1)) {
                            nextY = upYPx - radius;
                            if (bodyVelocityY[idx] > 0) {
                                bodyVelocityY[idx] = 0;
                            }
                        } else if (abs(j - upY) > 1 || !(idx == 3 || idx == 2)) {
                            // push out sideways
                            if (i * 8192 - nextX > nextX - (i + 1) * 8192) {
                                nextX = i * 8192 - radius;
                                if (bodyVelocityX[idx] > 0) {
                                    bodyVelocityX[idx] = 0;
                                }
                            } else {
                                flagBytes[idx] |= 8;
                                nextX = (i + 1) * 8192 + radius;
                                if (bodyVelocityX[idx] < 0) {
                                    bodyVelocityX[idx] = 0;
                                }
                            }
                        }
                    } else if (nextY + radius > downYPx) {
                        int dist = max(i * 8192 - nextX, nextX - (i + 1) * 8192);
                        if (nextY - downYPx > dist - (radius >> 1)) {
                            nextY = downYPx + radius;
                            if (bodyVelocityY[idx] < 0) {
                                bodyVelocityY[idx] = 0;
                            }
                        } else if (i * 8192 - nextX > nextX - (i + 1) * 8192) {
                            nextX = i * 8192 - radius;
                            if (bodyVelocityX[idx] > 0) {
                                bodyVelocityX[idx] = 0;
                            }
                        } else {
                            nextX = (i + 1) * 8192 + radius;
                            if (bodyVelocityX[idx] < 0) {
                                bodyVelocityX[idx] = 0;
                            }
                        }
                    } else {
                        // If the sprite is embedded a second time in one step, it returns to the
                        // last free position instead of being pushed out again.
                        if (horizontal) {
                            nextX = lastFreeX[idx];
                            nextY = lastFreeY[idx];
                        } else if (bodyX[idx] <= nextX) {
                            nextX = i * 8192 - radius;
                        } else {
                            nextX = (i + 1) * 8192 + radius;
                        }
                        flagBytes[idx] |= 8;
                        bodyVelocityX[idx] = 0;
                        horizontal = true;
                    }

                    // While resting on a span top, horizontal speed moves 256 toward zero each
                    // step and never crosses zero.
                    if (nextY - radius < upYPx && nextY + radius >= upYPx) {
                        flagBytes[idx] |= 1;
                        if (bodyVelocityX[idx] < 0) {
                            bodyVelocityX[idx] = min(bodyVelocityX[idx] + 256, 0);
                        } else {
                            bodyVelocityX[idx] = max(bodyVelocityX[idx] - 256, 0);
                        }
                    }
                }
            }

            ++i;
        }

        // The last free position is saved only on steps with horizontal speed and no full
        // embedding.
        if (!horizontal && bodyVelocityX[idx] != 0) {
            lastFreeX[idx] = bodyX[idx];
            lastFreeY[idx] = bodyY[idx];
        }

        // A horizontal move that would leave (0, worldWidth) is dropped and horizontal speed is
        // zeroed. The vertical position is always applied.
        if (nextX - radius > 0 && nextX + radius < worldWidth) {
            bodyX[idx] = nextX;
        } else {
            bodyVelocityX[idx] = 0;
        }
        bodyY[idx] = nextY;
    }

    static final void applyJoint(int link) {
        int bodyIndexA = bodyA[link];
        int bodyIndexB = bodyB[link];
        int ax = entityCenterX(bodyIndexA, bodyAx[link], bodyAy[link]);
        int ay = entityCenterY(bodyIndexA, bodyAx[link], bodyAy[link]);
        int bx = entityCenterX(bodyIndexB, bodyBx[link], bodyBy[link]);
        int by = entityCenterY(bodyIndexB, bodyBx[link], bodyBy[link]);
        int dx = bx - ax;
        int dy = by - ay;
        // fixedSqrt of (dx² + dy²) >> 12 is the raw distance: dx = 6400 and dy = 0 give 6400,
        // on the same scale as the rest lengths in heightTable. The link only pulls when stretched
        // past heightTable; compression is ignored. heightTable must be non-negative so that dist
        // is above zero before the divisions below.
        int dist = fixedSqrt((int) ((long) dx * dx + (long) dy * dy >> 12));
        if (dist > heightTable[link]) {
            int force = (int) ((long) (dist - heightTable[link]) * stiffness[link]);
            int impulseX = (int) ((long) dx * force / dist);
            int impulseY = (int) ((long) dy * force / dist);
            // Java gives subtraction priority over the shift, so the edge difference is taken
            // first and then scaled by 256.
            impulseX += pointVelocityX(bodyIndexB, by) - pointVelocityX(bodyIndexA, ay) << 8;
            impulseY += pointVelocityY(bodyIndexB, bx) - pointVelocityY(bodyIndexA, ax) << 8;
            // Both bodies get equal and opposite impulses, so the pair's total momentum from the
            // link is zero.
            applyImpulse(bodyIndexA, impulseX, impulseY, ax, ay);
            applyImpulse(bodyIndexB, -impulseX, -impulseY, bx, by);
        }
    }

    static int[] requestedSlots;

    static int scoreAccum;

    static boolean flagB;

    static boolean keepSelectionVisible;

    private static int timerStart;

    private static int enteredCode;

    static volatile int frameSync;

    static int deadline;

    private static int depth;

    static int[] jointBodyB;

    static int[] jointBodyAx;

    static int[] jointBodyBx;

    static final byte[] animTypeLast;

    static final byte[] animDataZ;

    static final byte[] dugFramesB;

    static final byte[] dugFramesC;

    private static final boolean hasSlotData(int slot) {
        return spriteData[slot] != null;
    }

    private static boolean isRequestedSlot(int value) {
        // With no requestedSlots, no value counts as set.
        if (requestedSlots != null) {
            for (int i = requestedSlots.length - 1; i >= 0; i--) {
                if (requestedSlots[i] == value)
                    return true;
            }
        }
        return false;
    }

    static final int selectAnimationFrame(int index) {
        int side;
        // Entity 3 uses side 1 of the animation arrays; every other index uses side 0.
        if (index == 3) {
            side = 1;
        } else {
            side = 0;
        }
        // A change of facing while bit 0 of flagBytes is set starts state 3, timed from
        // currentTick.
        if (lastFacingRight[side] != facingRight && (flagBytes[index] & 1) != 0) {
            animStart[side] = currentTick;
            turnStarted[side] = true;
        }
        lastFacingRight[side] = facingRight;
        if (animTypeLast[side] == 5 && (flagBytes[index] & 1) != 0) {
            spawnLandingEffect(bodyX[index], bodyY[index] + baseRadius[index] * 5 / 8);
            landingStarted[side] = true;
        }
        // An impact cancels a pending state 3.
        if (impactPending && (flagBytes[index] & 1) != 0) {
            spawnLandingEffect(bodyX[index], bodyY[index] + baseRadius[index] * 5 / 8);
            impactStarted[side] = true;
            turnStarted[side] = false;
        }
        // Priority order: flag B gives state 4, flag C gives 6, flag A gives 3. After that, while
        // bit 0 is set, a speed below 5000 gives 1 and any other speed gives 2. Without bit 0 the
        // state is 5.
        if (impactStarted[side]) {
            animStates[side] = 4;
        } else if (landingStarted[side]) {
            animStates[side] = 6;
        } else if (turnStarted[side]) {
            animStates[side] = 3;
        } else if (abs(velocities[index]) < 5000 && (flagBytes[index] & 1) != 0) {
            animStates[side] = 1;
        } else if (abs(velocities[index]) >= 5000 && (flagBytes[index] & 1) != 0) {
            animStates[side] = 2;
        } else {
            animStates[side] = 5;
        }
        // Must run after animStates is set, so a changed state restarts its timing.
        resetFrameState(side);
        int frame;
        switch (animStates[side]) {
            case 1:
                if (index == 3) {
                    frame = nextStepByte(side, animFramesB, animFramesC, (byte) 80);
                    break;
                }
                frame = nextTimedByte(side, animFramesA, (byte) 3, (byte) 39);
                break;
            case 2:
                frame = nextTimedByte(side, animFramesD, (byte) 2, (byte) 10);
                break;
            case 3:
                if (index == 3) {
                    frame = nextTimedByte(side, animFramesE, (byte) 3, (byte) 12);
                } else {
                    frame = nextTimedByte(side, animFramesE, (byte) 1, (byte) 4);
                }
                // flagB ends this state: its flag is cleared, and the next call falls through to a
                // lower priority.
                if (flagB) {
                    turnStarted[side] = false;
                }
                break;
            case 4:
                frame = nextTimedByte(side, animDataW, (byte) 1, (byte) 2);
                if (flagB) {
                    impactStarted[side] = false;
                }
                break;
            case 5:
                frame = nextTimedByte(side, animDataX, (byte) 4, (byte) 8);
                break;
            case 6:
                frame = nextTimedByte(side, animDataY, (byte) 5, (byte) 5);
                // State 6 holds while bit 0 stays set and speed is at most 5000, until flagB. The
                // boundary value 5000 stays here, while the state 1 test requires less than 5000.
                if (!flagB && (flagBytes[index] & 1) != 0 && abs(velocities[index]) <= 5000) {
                    break;
                }
                landingStarted[side] = false;
                break;
            default:
                drawNothing(false, "Unknown animation type");
                frame = 0;
                break;
        }
        // Frames facing the other way follow 17 entries later.
        return !facingRight ? frame + 17 : frame;
    }

    static final int getCurrentStateParam() {
        return screenCursors[currentScreen];
    }

    static int worldWidth;

    static int[] lastFreeX;

    static int[] lastFreeY;

    static int[] bodyAngles;

    private static final boolean arraysDiffer(int[] a, int[] b) {
        if (b == null && a == null) {
            return false;
        }
        if (b == null || a == null || b.length != a.length) {
            return true;
        }

        for (int i = b.length - 1; i >= 0; --i) {
            if (b[i] != a[i]) {
                return true;
            }
        }

        return false;
    }

    static final int scaleByAngle(int v) {
        // With 32-bit products, v must stay within about ±166000 here, and within ±102943 in
        // scaleByFactor.
        return (v * 12868) >> 8;
    }

    static boolean facingRight;

    static boolean impactPending;

    static int[] velocities;

    static final boolean[] turnStarted;

    static final boolean[] impactStarted;

    static final boolean[] landingStarted;

    static final boolean[] lastFacingRight;

    static final byte[] animFramesD;

    static final byte[] animFramesE;

    static final byte[] animDataW;

    static final byte[] animDataX;

    static final byte[] animDataY;

    static boolean pendingSave;

    // Set once when the class loads.
    static {
        // Every string, image set and sound slot belongs to content set 1 (bit 1 of its row).
        for (int t = 5; t <= 7; t++) {
            tables[t] = new int[241][];
            java.util.Arrays.fill(tables[t], new int[] {2});
        }
        // The music of each screen, a sound slot (0 for none) that updateStateTick plays: 9 in the
        // menus, 10 in the game, 11 on the results; none on the pause screen, the splash, the
        // language list and the sound question.
        tables[0] = new int[68][];
        java.util.Arrays.fill(tables[0], new int[] {9});
        tables[0][2] = new int[] {10};
        tables[0][9] = tables[0][10] = new int[] {11};
        tables[0][4] = tables[0][5] = tables[0][7] = tables[0][8] = new int[] {0};
        langStrings = new String[STR_ID_COUNT + 1];
        progress = loadCounts = new int[2];
        resourceBuffer = new byte[679298];
        heldKeys = new byte[64];
        pressedKeys = new byte[64];
        releasedKeys = new byte[64];
        entries = new TextPager[3];
        bitmasks = new int[32];
        lineLengths = new short[20];
        keyDelays = new int[6];
        animStart = new int[9];
        animFrameIndex = new int[9];
        animCycleTicks = new byte[9];
        stateBits = new byte[68][7];
        levelTopColors = new int[] {0x204080, 0x206040, 0x602040, 0x404080, 0x206080, 0x605020, 0x402060, 0x206060, 0x603030, 0x303060, 0x506020, 0x204060};
        levelBottomColors = new int[] {0x80C0FF, 0x80FFA0, 0xFF80A0, 0xA0A0FF, 0x80E0FF, 0xFFD080, 0xC080FF, 0x80FFE0, 0xFFA0A0, 0xA0A0E0, 0xE0FF80, 0x80C0E0};
        animDataC = new byte[] {0, 1, 2, 3, 4};
        monitor = new Object();
        textBuffer = new StringBuffer();
        texts = new String[241];
        dogRunFrames = new byte[] {0, 1, 0, 1, 0, 1};
        dogSpeedFrames = new byte[] {0, 1, 2, 3};
        dogJumpFrames = new byte[] {0, 1};
        dogLandFrames = new byte[] {0, 1};
        sleepFrames = new byte[] {0};
        sleepExtraFrames = new byte[] {5};
        digitChars = new char[] {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '*', '/'};
        animStartTicks = new int[9];
        animStates = new byte[9];
        labels = new String[STR_ID_COUNT + 1];
        pointerLock = new Object();
        rowOffsets = new byte[132];
        animCounters = new int[4];
        idleFrames = new byte[] {0};
        shortAnimFrames = new byte[] {0, 1, 0, 1, 0, 1, 0, 1};
        mediumAnimFrames = new byte[] {0, 1};
        mediumAnimTimings = new byte[] {12, 24};
        longAnimFrames = new byte[] {0, 1};
        longAnimTimings = new byte[] {24, 48};
        backLinks = new int[68];
        scoreChars = "00000000".toCharArray();
        // The stage limit of each of the two modes (index mode).
        dbLimits = new byte[2];
        workItems = new WorkItem[4];
        gradeLimits = new int[] {50000, 100000, 150000, 200000};
        stageFlags = new byte[12];
        animTypeLast = new byte[9];
        animDataZ = new byte[] {0, 1};
        dugFramesB = new byte[] {0, 1};
        dugFramesC = new byte[] {0, 1, 2};
        turnStarted = new boolean[2];
        impactStarted = new boolean[2];
        landingStarted = new boolean[2];
        lastFacingRight = new boolean[2];
        animFramesD = new byte[] {0, 1, 0, 1, 0};
        animFramesE = new byte[] {0, 1, 0, 1};
        animDataW = new byte[] {0, 1};
        animDataX = new byte[] {0, 1};
        animDataY = new byte[] {0};
    }
}
