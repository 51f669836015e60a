package com.solsaria.piup;

import app.base.AppBase;
import app.graphics.Graphics;
import app.graphics.Image;
import java.io.DataInputStream;

public class GameCanvas extends AppBase implements Runnable
{
    static int cursorX;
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
    private static long frameStartMillis;
    private static long heldMask;
    private static long releasedKeysMask;
    private static int lastKey;
    private static int eventCountA;
    private static int eventCountB;
    private static boolean dirty2;
    private static short[][] outfitShapes;
    private static byte[][] spriteData;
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
    protected static final Sprite[] cellInfos = new Sprite[19];
    protected static final AnimSlot[] animEntries = new AnimSlot[19];
    static final String[] labels2 = new String[241];
    private static final int[] counts = new int[241];
    protected static final int[] sinTable = new int[513];
    static int[] callCounts;
    protected static final byte[] dbData;
    static int areaWidth;
    static int areaHeight;
    private static byte[] keyBuffer3;
    private static byte[] keyMaskB;
    private static byte[] keyMaskC;
    static int[] pathX;
    static int[] pathY;
    static int pathLength;
    static int[] queue;
    private static final TextPager[] entries;
    static final String[] labels;
    static int[] accelX;
    static int[] accelY;
    static int[] baseX;
    static int[] animTable;
    static final int[] bitmasks;
    static int[] baseRadius;
    static int[] anchorsA;
    static int[] anchorsB;
    static int[] anchorX;
    static int[] anchorY;
    static int[] bodyFrames;
    static int[] bodyTimers;
    static int[] bodyStates;
    static boolean[] animEnabled;
    static int[] bodyColors;
    static byte[] cellTypes;
    static byte[] cellStates;
    static int selectedItem;
    static final byte[] animDataY, animFramesB, animFramesC, animFramesA;
    static int lastPageId;

    /**
     * Boxes overlap when both axis gaps are within the summed radii. The anchor is then set to
     * ±65536 per axis, away from the other body, and a gap of 0 counts as negative.
     */
    static final void resolveCollision(int idx, int levels) {
        int dx = anchorsA[idx] - anchorsA[levels];
        int dy = anchorsB[idx] - anchorsB[levels];
        int dist = baseRadius[idx] + baseRadius[levels];
        if (abs(dx) <= dist && abs(dy) <= dist && canCollide()) {
            anchorX[idx] = dx > 0 ? 65536 : -65536;
            anchorY[idx] = dy > 0 ? 65536 : -65536;
        }
    }

    /**
     * The field is cleared even when close fails, so the next open starts fresh.
     */
    static void closeStream() {
        if (dataStream != null) {
            try {
                dataStream.close();
            } catch (Exception iOException) {
            }
            dataStream = null;
        }
    }

    static final void handleKeyPress(int keyCode) {
        synchronized (lock) {
            if (keyCode != 0) {
                lastKey = keyCode;
                eventCountA = getTimerValue();
                int barNum = 0;
                // Key bitmap slot: (keyCode & 0x1FF) >> 3 picks the byte and keyCode & 7 picks the
                // bit, so -255..255 map to distinct bits in 64 bytes. For example, -1 lands in
                // byte 63 bit 7 and 1 lands in byte 0 bit 1.
                barNum = (keyCode & 0x1FF) >> 3;
                int barShift = keyCode & 7;
                if (keyCode >= -255 && keyCode <= 255) {
                    keyMaskB[barNum] |= 1 << barShift;
                    keyBuffer3[barNum] |= 1 << barShift;
                    keyMaskC[barNum] = (byte) (keyMaskC[barNum] & (~(1 << barShift)));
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
                    heldMask |= 1L << action;
                    frameStartMillis |= 1L << action;
                    // The ^ applies after the <<, so this clears the action's bit, and a fresh
                    // press cancels a release still pending.
                    releasedKeysMask &= (1L << action ^ 0xFFFFFFFFFFFFFFFFL);
                }
                handleKeyInput(keyCode);

                // With nothing pending, adjustSelection gets the key first, then the soft-key
                // action. processKey(55) runs only if neither handled it.
                if (!isPendingActive() && (
                    !adjustSelection(keyCode) && (
                        action == 0 || !handleSoftKey(action))
                    )) {
                    processKey(55);
                }

            }
        }
    }

    static final void applyDirectionalSpeed(int idx, int dir) {
        int scale = 1000;
        if (dirFromFlags(dir) != 0 && dirHorizontal(dir) != 0)
            scale = 707;
        // Diagonals use 707 per axis, about 1000/√2, so unit components give roughly the straight
        // length. The squared accel over 70000 is subtracted toward accel's sign: accelX 5000 with
        // component 1 gives 1000 - 357 = 643. accel * accel overflows int above 46340.
        baseX[idx] = dirFromFlags(dir) * scale +
                (accelX[idx] > 0 ? -1 : 1) * accelX[idx] * accelX[idx] / 70000;
        animTable[idx] = dirHorizontal(dir) * scale +
                (accelY[idx] > 0 ? -1 : 1) * accelY[idx] * accelY[idx] / 70000;
    }

    static final void handleKeyRelease(int keyCode) {
        synchronized (lock) {
            if (keyCode != 0) {
                eventCountB = getTimerValue();
                int barNum = 0;
                barNum = (keyCode & 0x1FF) >> 3;
                int barShift = keyCode & 7;
                if (keyCode >= -255 && keyCode <= 255)
                    if ((keyMaskB[barNum] & 1 << barShift) != 0) {
                        keyMaskC[barNum] = (byte) (keyMaskC[barNum] | 1 << barShift);
                    } else {
                        keyBuffer3[barNum] &= (byte) ((1 << barShift) ^ 0xFFFFFFFF);
                    }
                int action = keyToAction(keyCode);
                if (action != 0) {
                    // The same deferral applies per action. A release after a recorded press goes
                    // to releasedKeysMask; otherwise the bit in frameStartMillis is cleared
                    // directly.
                    if ((heldMask & 1L << action) != 0L) {
                        releasedKeysMask |= 1L << action;
                    } else {
                        frameStartMillis &= 1L << action ^ 0xFFFFFFFFFFFFFFFFL;
                    }
                }
            }
        }
    }

    static final void setTargetSpeed(int idx, int dir) {
        accelX[idx] = dirFromFlags(dir) * 5000;
        accelY[idx] = dirHorizontal(dir) * 5000;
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

    static final void loadFontIndex() {
        try {
            DataInputStream dataInputStream = new DataInputStream(
                    instance.getClass().getResourceAsStream("piup" + instance.getResourceSuffix()));
            dataInputStream.readUnsignedByte();
            dataInputStream.readUnsignedByte();
            dataInputStream.readUnsignedByte();
            // The layout is three header bytes and a 2-byte count, then for each entry a 2-byte
            // id, a 2-byte length and the payload.
            int i2 = dataInputStream.readUnsignedShort();
            int i3 = 5;
            for (int i4 = 0; i4 < i2; i4++) {
                int i5 = dataInputStream.readUnsignedShort();
                // counts[id] holds the offset of the entry's length field, not of the id. The
                // first entry gives 7, and a 10-byte payload puts the next length field at 21.
                // Zero therefore means absent, and an id of 241 or more ends the scan through the
                // caught exception.
                counts[i5] = i3 += 2;
                int i6 = dataInputStream.readUnsignedShort();
                dataInputStream.skipBytes(i6);
                i3 += i6 + 2;
            }
            dataInputStream.close();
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
            if (isKeyDown(readSlotFlag(5, i, 0))) {
                if (labels2[i] == null &&
                        counts[i] != 0)
                    c++;
            } else {
                labels2[i] = null;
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
                    loadResourceSize(stripLeadingSlash(path));
                    for (int i = 0; i < m; i++)
                        pos += readUnsignedShort(dbData, pos) + 2;
                    isFirst = false;
                }
                int entrySize = readUnsignedShort(dbData, pos);
                byte[] entry = new byte[entrySize];
                System.arraycopy(dbData, pos + 2, entry, 0, entrySize);
                dbEntries[start + m] = entry;
            } else if (!keep) {
                // Entries that no longer pass the filter are freed. Kept entries that are already
                // loaded stay as they are.
                dbEntries[start + m] = null;
            }
            // pos advances only once the data is loaded; before that, the catch-up loop does it.
            if (!isFirst) {
                pos += readUnsignedShort(dbData, pos) + 2;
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
            cursorX = 0;
            currentIndex = -1;
            resetEntryState();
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
        while (currentIndex < 241 && !loaded) {
            try {
                // The stream only moves forward and cursorX is the byte position already consumed,
                // so entries must be reached in ascending offset order. A negative skip moves
                // nothing.
                dataStream.skipBytes(counts[currentIndex] - cursorX);
                int length = dataStream.readUnsignedShort();
                if (labels2[currentIndex] == null) {
                    labels2[currentIndex] = dataStream.readUTF();
                    callCounts[1]++;
                    loaded = true;
                } else {
                    dataStream.skipBytes(length);
                }
                // The stored length must cover the whole readUTF record, including its own 2-byte
                // prefix, or cursorX drifts from the real stream position.
                cursorX = length + (counts[currentIndex] + 2);
                resetEntryState();
            } catch (Exception e) {
            }
        }
        boolean done;
        // Closing and nulling the stream at the end lets the next openDataFile start a new pass
        // from offset 0.
        if (currentIndex == 241) {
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
            refreshScreen(true);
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
                        String text = lookupString(stringId);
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
        int frame = selectFrame(0, animDataY, (byte) 3, (byte) 39);
        drawSprite(canvas, 44, x, y, frame);
    }

    static final int getCurrentIndex() {
        return stringSetIndex;
    }

    static final void drawSecondAnimation(int x, int y) {
        int frame = selectFramePair(1, animFramesB, animFramesC, (byte) 80);
        drawSprite(canvas, 45, x, y, frame);
    }

    static String getLocalizedWord(int index) {
        // Fields in each labels entry follow the order en, de, es, fr, it. With no language code,
        // the first field is used.
        int i2 = languageCode == null ? 0 : indexOfWord("en,de,es,fr,it", languageCode);
        return extractField(labels[index], i2, ',');
    }

    static final void markDirty() {
        dirty2 = true;
    }

    static final void drawStatusIcon(int x, int y) {
        int frame = getStatusIndex(-1);
        drawSprite(canvas, 29, x, y, frame);
    }

    static final void drawBlinkIcon(int x, int y) {
        int frame = getBlinkFrame();
        drawSprite(canvas, 30, x, y, frame);
    }

    /**
     * For 0x336699: red 0x33, green 0x66, blue 0x99. Any alpha byte is masked off.
     */
    static final int getRed(int color) {
        return color >> 16 & 0xff;
    }

    static final void loadOutfits() {
        try {
            // There is room for 83 shapes; more ends loading through the caught exception, keeping
            // what was read.
            outfitShapes = new short[83][];
            DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream(stripLeadingSlash("/outfits")));
            stream.skipBytes(3);
            outfitCount = stream.readUnsignedShort();
            spriteData = new byte[outfitCount][];
            imageFlags = new byte[outfitCount];
            images = new Image[outfitCount];
            for (int i = 0; i < outfitCount; i++) {
                // The 3 file bytes go at offset 2. Bytes 0 and 1 come from the headers of shapes
                // using this part, and the last such shape wins.
                byte[] record = new byte[5];
                readFully(stream, record, 2, 3);
                spriteData[i] = record;
            }
            int shapeCount = stream.readUnsignedShort();
            stream.readByte();
            for (int i = 0; i < shapeCount; i++) {
                byte[] header = new byte[14];
                readFully(stream, header, 0, 14);
                int pointCount = stream.readUnsignedShort();
                byte[] points = new byte[pointCount * 4 << 1];
                readFully(stream, points, 0, pointCount * 4 << 1);
                int partCount = stream.readUnsignedShort();
                byte[] parts = new byte[partCount << 1];
                readFully(stream, parts, 0, partCount << 1);
                // Shape layout: shorts 0 to 6 from the header, [7] the point count, 4 shorts per
                // point, then the part count and indices. 2 points and 3 parts give 20 shorts,
                // with the part count at 16.
                short[] shape = new short[pointCount * 4 + 8 + 1 + partCount];
                outfitShapes[i] = shape;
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
                int usedParts = getPartCount(i);
                for (int j = 0; j < usedParts; j++) {
                    int part = getPartIndex(shape, j);
                    spriteData[part][0] = header[0];
                    spriteData[part][1] = header[1];
                }
            }
            int itemCount = stream.readUnsignedShort();
            itemData = new byte[itemCount][];
            itemExtras = new byte[itemCount][];
            for (int i = 0; i < itemCount; i++) {
                // Sizes count 3-byte records. Items with no extra bytes keep a null extras entry.
                int size = stream.readUnsignedShort() * 3;
                byte[] data = new byte[size];
                readFully(stream, data, 0, size);
                itemData[i] = data;
                int extraSize = stream.readUnsignedShort();
                if (extraSize > 0) {
                    byte[] extra = new byte[extraSize];
                    readFully(stream, extra, 0, extraSize);
                    itemExtras[i] = extra;
                }
            }
            stream.close();
        } catch (Exception e) {
        }
    }

    static final void drawList(int listType, int y) {
        if (lastPageId != getPageId()) {
            scrollOffset = 0;
            lastPageId = getPageId();
        }
        int selection = getSelection();
        if (selection != selectedRow) {
            selectionChanged = true;
        }
        selectedRow = selection;
        int span = getRowHeight(listType);
        int x;
        if (listType <= 1) {
            y += span / 2;
            x = Layout.hasMargin ? -Layout.margin : 0;
        } else {
            // The low 16 bits of the list rect modulo the column width are left over, and half of
            // that becomes the start offset: 250 and 80 give x = 5.
            span = ((int) getListRect(listType) & 0xffff) % Layout.columnWidth;
            x = span / 2;
        }
        placeRect(getHeaderRect(listType), 0, y);
        if (listType > 1) {
            drawHeader(getHeaderInfo(listType));
        }
        if (scrollOffset > 0) {
            long upRect = getUpArrowRect(listType);
            setClipRect(upRect);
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
            resetClip();
        }
        if (scrollOffset + visibleRows < getRowCount()) {
            long downRect = getDownArrowRect(listType);
            if (listType <= 1) {
                downRect = offsetRect(downRect, 0, -span);
            }
            setClipRect(downRect);
            int touch = checkTouch(downRect, downRect, false, false, true, true);
            boolean pressed = (touch & 1) != 0;
            if ((touch & 2) != 0) {
                scrollOffset++;
                int rowCount = getRowCount();
                if (scrollOffset >= rowCount) {
                    scrollOffset = rowCount - 1;
                }
                selectionChanged = false;
                getRowHeight(listType);
            }
            drawArrow(pressed, 4);
            resetClip();
        }
        int lastRow = scrollOffset + visibleRows - 1;
        long listRect = getListRect(listType);
        int rowX = x;
        // This pass only hit-tests rows; the next pass draws them.
        for (int row = scrollOffset; row <= lastRow; row++) {
            boolean selectable = isRowSelectable(listType, getRowItem(row));
            long rowRect = getRowRect(listType, selectable);
            placeRect(rowRect, 0, rowX);
            int touch = checkTouch(listRect, offsetRect(rowRect, 0, rowX), true, false, false, true);
            // Type-3 lists, and rows whose top nibble is 2, give no feedback.
            if (listType != 3 && (getRowFlags(row) & 0xf0000000) != 536870912 && (touch & 2) != 0) {
                triggerFeedback(getFeedbackId());
            }
            if ((touch & 1) != 0) {
                setSelection(row);
                selection = row;
            }
            resetClip();
            rowX = getRowSpacing(listType, selectable) + rowX;
        }
        for (int row = scrollOffset; row <= lastRow; row++) {
            drawRow(listType, row, x);
            if (row == selectedRow) {
                if (hasPrevValue()) {
                    long leftRect = getLeftArrowRect(listType);
                    placeRect(leftRect, 0, x);
                    if ((checkTouch(leftRect, leftRect, false, true, true, false) & 2) != 0) {
                        changeValue(-1);
                    }
                    drawArrow(false, 8);
                    resetClip();
                }
                if (hasNextValue()) {
                    long rightRect = getRightArrowRect(listType);
                    placeRect(rightRect, 0, x);
                    if ((checkTouch(rightRect, rightRect, false, true, true, false) & 2) != 0) {
                        changeValue(1);
                    }
                    drawArrow(false, 2);
                    resetClip();
                }
            }
            x = getRowAdvance(listType, getRowItem(row)) + x;
        }
        resetClip();
    }

    static final int countMissingImages() {
        // Marks images needed by any used outfit, frees the rest, and counts the needed ones not
        // yet loaded.
        for (int i = 0; i < outfitCount; i++) {
            imageFlags[i] = 0;
        }
        for (int i = 0; i < 83; i++) {
            if (isOutfitUsed(i)) {
                int parts = getPartCount(i);
                short[] shape = outfitShapes[i];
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
        // currentIndex and dataStream are shared with string loading, so an image pass and a
        // string pass must not run at the same time.
        currentIndex = 0;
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

    static final boolean advanceWhileCondition() {
        for (boolean cond = false; currentIndex < outfitCount && !cond; cond = loadNextImage()) {
        }
        boolean done;
        if (currentIndex == outfitCount) {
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
        return (cellInfos[sprite] == null) ? false :
                (j == 1 && isItemReady(sprite)) ||
                        (j == 2 && isSlotDone(sprite)) ||
                            (j == 0 && isSlotIdle(sprite));
    }

    static final TextPager getEntry(int index) {
        return entries[index];
    }
}
