package com.solsaria.piup;

import app.base.AppBase;
import app.graphics.Graphics;
import app.graphics.Image;
import app.graphics.TextFont;
import java.io.DataInputStream;

public class GameScreen extends AppBase implements Runnable {
    static int[] scratchInts;
    static byte[][] dataBlocks;
    static int scoreAccum;
    static int counter;
    static int auxCounter;
    static int frameCount;
    static int[] itemOffsets;
    static int itemTotal;
    static volatile boolean isRunning;
    static int keyState;
    static int currentTick;
    static int commandCount;
    static int mapOffset;
    static int nodeCount;
    static boolean redrawPending;
    static int defaultFieldWidth;
    static int gridOriginX;
    static int fieldHeight;
    static int fieldWidth;
    static int originX;
    static int originY;
    static int mapWidth;
    static int heightCells;
    static long lastTime;
    static int randomSeed;
    static int colCount;
    static int layoutTop;
    static int layoutBottom;
    static int barHeight;
    static int bitmapIndex;
    static int topOffset;
    static int padding;
    static int bitmapOffset;
    static int gridRows;
    static boolean[] cellDirty;
    static int cursorX;
    static int cursorRow;
    static int cursorCol;
    static int boardCols;
    static int runStart;
    static short[] shortsA;
    static short[] shortsB;
    static boolean needsRefresh;
    static boolean debugFlag;
    static Image canvasBuffer;
    static Graphics canvasSurface;
    protected static GameRenderer currentScene;
    static int cameraX2;
    static int bufferLength;
    static int cameraY;
    static int cursorY;
    static boolean facingRight;
    static boolean impactPending;
    static boolean dirtyFlag;
    static char[] charBuffer;
    static GameScreen instance;
    static boolean flagB;
    static int firstVisible;
    static int visibleCount;
    static boolean keepSelectionVisible;
    private static byte[][][] fontSlotsA;
    private static byte[][][] fontSlotsB;
    private static byte[][][] glyphKerning;
    private static short[][] spriteData;
    private static byte[][] entryBytes;
    private static boolean pendingSave;
    private static int fontId;
    private static int timerStart;
    private static int timerNow;
    private static boolean flagLocked;
    private static TextPager activeMenu;
    private static String languageList;
    static int currentIndex;
    private static boolean firstCuePlayed;
    private static boolean secondCuePlayed;
    private static boolean cuesEnabled;
    private static int clickCount;
    private static int[] keyQueue2;
    protected static Graphics canvas;
    protected static int screenWidth;
    protected static int screenHeight;
    static DataInputStream dataStream;
    static int posX;
    static int posY;
    static int posZ;
    public static final Object lock = new Object();
    protected static final Object[] cachedFonts = new Object[19];
    protected static final Sprite[] cellInfos = new Sprite[19];
    protected static final AnimSlot[] animEntries = new AnimSlot[19];
    private static boolean[] channelEnabled = {
            true, true, true
    };
    private static int[] channelVolume = {
            3, 3, 3
    };
    static final String[] labels = new String[241];
    protected static final int[] sinTable = new int[513];
    private static byte[][] entryBytesB;
    private static TextFont[] fontFaces;
    static int messageOffset;
    private static int keyBuffer2;
    static int[] bufferIndices;
    static final String[] labels2;
    static volatile int frameSync;
    private static int[] stateParams;
    private static final Clock scoreBoard;
    private static int currentLevel2;
    private static int pendingEvent;
    private static int[] keyQueue;
    private static int deadline;
    private static boolean syncSuspended;
    private static int pagerIndex;
    private static int depth;
    private static int[] ranges;
    private static int[] indices;
    static final byte[] keyBytes;
    static int[] xPositions;
    static int[] slotMovesA;
    static int[] slotMovesB;
    static int[] slotDirtyA;
    static int[] baseRadius;
    static byte[] flagBytes;
    static int[] anchorsA;
    static int[] anchorsB;
    static int[] velocities;
    static int[] stiffness;
    static int[] heightTable;
    static int[] activeIds;
    static int[] bodyA;
    static int[] arrayBe;
    static int[] arrayBf;
    static int[] bodyAy;
    static int[] arrayBh;
    static int[] animTable2;
    static boolean[] slotFlags;
    static int[] bitmasks;
    static byte[] cellStates;
    static short[] cellBlockA;
    static short[] cellBlockB;
    static byte[] tileFlags;
    static int blinkTimer;
    static int layoutStartY;
    static final int[] animTableEi;
    static final byte[] animTypeLast;
    static final byte[] animStates;
    static final int[] animFrameTick;
    static final byte[] dugTypeLast;
    static final boolean[] animFlagA;
    static final boolean[] animFlagB;
    static final boolean[] animFlagC;
    static final boolean[] animFlagD;
    static final byte[] animFramesA;
    static final byte[] animFramesB;
    static final byte[] animFramesC;
    static final byte[] animFramesD;
    static final byte[] animFramesE;
    static final byte[] animDataW;
    static final byte[] animDataX;
    static final byte[] animDataY;
    static final byte[] animDataZ;
    static final byte[] dugFramesB;
    static final byte[] dugFramesC;
    static final byte[] animDataC;
    static final byte[] animDataD;

    static final void applySlotUpdates() {
        // The bounds 15 and 9 must match clearSlotUpdates and the lengths of slotDirtyA and
        // heightTable.
        for (int i = 0; i < 15; i++) {
            if (slotDirtyA[i] != 0) {
                updateSlot(i);
            }
        }
        for (int i = 0; i < 9; i++) {
            if (heightTable[i] != 0) {
                updateRow(i);
            }
        }
    }

    private static final boolean isSlotActive(int slot) {
        // Valid only for slots 0 to 2. A channel counts as active only when it is enabled and its
        // volume is non-zero.
        return channelEnabled[slot] && channelVolume[slot] != 0;
    }

    static final void clearSlotUpdates() {
        for (int i = 0; i < 15; i++)
            slotDirtyA[i] = 0;
        for (int i = 0; i < 9; i++)
            heightTable[i] = 0;
    }

    private static final boolean hasSlotData(int slot) {
        return spriteData[slot] != null;
    }

    static final void createCanvasBuffer() {
        int cameraW = cameraX2;
        int cameraH = bufferLength;
        // The buffer is square, sized to the larger buffer dimension, so the old one is kept only
        // when that side is unchanged.
        int size = max(cameraX2, bufferLength);
        if (canvasBuffer != null &&
                (canvasBuffer.getWidth() != size ||
                        canvasBuffer.getHeight() != size))
            canvasBuffer = null;
        if (canvasBuffer == null) {
            canvasBuffer = Image.createImage(size, size);
            canvasSurface = canvasBuffer.getGraphics();
        }
        // Set whether the buffer was rebuilt or kept.
        needsRefresh = true;
    }

    private static boolean containsSetting(int value) {
        // With no scratchInts, no value counts as set.
        if (scratchInts != null) {
            for (int i = scratchInts.length - 1; i >= 0; i--) {
                if (scratchInts[i] == value)
                    return true;
            }
        }
        return false;
    }

    static final void releaseCanvasBuffer() {
        canvasBuffer = null;
    }

    /**
     * Visible only when the slot has sprite data and either its key from flag table 6 is down or
     * the slot is listed in scratchInts.
     */
    private static boolean isItemVisible(int slot) {
        return hasSlotData(slot) &&
                (isKeyDown(getSlotFlag(6, slot, 0)) ||
                        containsSetting(slot));
    }

    private static int readEntryHeight(int index) {
        byte[] entry = entryBytes[index];
        // Bytes 3 and 4 form a big-endian unsigned 16-bit value; 0x01, 0x2C gives 300.
        int high = (entry[3] & 0xFF) << 8;
        return high | (entry[4] & 0xFF);
    }

    static final void requestFullRedraw() {
        needsRefresh = true;
        setRedrawFlag();
    }

    private static int readEntryValue(int index) {
        return spriteData[index][spriteWidth(index) * 4 + 8];
    }

    static final void resetMouseState() {
        // Both coordinates become -1 together.
        gridOriginX = fieldHeight = -1;
        fieldWidth = defaultFieldWidth;
    }

    private static final int computeEntryEnd(int index) {
        byte[] entry = entryBytesB[index];
        // Bytes 3 and 4 are added as signed bytes, so a stored value of 0x80 or more lowers the
        // result.
        int offset = frameBaseOffset(readLittleEndianShort(entry)) + entry[3];
        return offset + entry[4];
    }

    static final void setRedrawFlag() {
        redrawPending = true;
    }

    private static final int readEntryWidth(int index) {
        byte[] entry = entryBytesB[index];
        int base = frameBaseOffset(readLittleEndianShort(entry));
        // Same base as computeEntryEnd, with byte 5 in place of byte 4.
        return entry[3] + base + entryBytesB[index][5];
    }

    static void initLayout() {
        originX = 0;
        originY = 0;
        mapWidth = Config.canvasWidth - originX;
        heightCells = Config.canvasHeight - originY - originY;

        // Packs the layout rectangle into one value.
        lastTime = ((long) originX << 48) |
                ((long) originY << 32) |
                mapWidth << 16 |
                heightCells;

        randomSeed = toPixels(heightCells) >> 1;
        colCount = toPixels(mapWidth) >> 1;

        layoutTop = 0 + 26;
        layoutBottom = heightCells - 52;
        barHeight = Config.largeScreen ? 3 * 48 : 48 * 3 / 2;

        bitmapIndex = (Config.canvasWidth >> 1) + ((blinkTimer >> 1)) - 22;
        topOffset = (Config.canvasWidth >> 1) + ((layoutStartY >> 1)) - 22;
        padding = 0 + 12;

        // One column per full 48-pixel cell plus one spare, or two spares when a partial cell
        // remains, so the buffer still covers the view when it is scrolled by part of a cell. A
        // width of 240 gives 5 + 1 = 6 columns, and 250 gives 5 + 2 = 7.
        bitmapOffset = (mapWidth / 48) + ((mapWidth % 48) > 0 ? 2 : 1);
        gridRows = (heightCells / 48) + ((heightCells % 48) > 0 ? 2 : 1);
        // One dirty flag per buffer cell, columns times rows.
        cellDirty = new boolean[bitmapOffset * gridRows];
        // Buffer size in pixels; 6 columns give 288.
        cameraX2 = bitmapOffset * 48;
        bufferLength = gridRows * 48;
        // With a height of 320 and origin 0, cursorY is 213 and cameraY is 106.
        cursorY = originY + heightCells * 2 / 3;
        cameraY = originY + heightCells / 3;

        updateMenuLabel();
        refreshDirty();

        // Only an existing buffer is rebuilt to the new size. A missing one waits for the first
        // createCanvasBuffer call.
        if (canvasBuffer != null) createCanvasBuffer();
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
                keyBuffer2 <<= 4;
                keyBuffer2 |= (k - '0');
                break;
            case '*':
                // A code must start with '*'. After '#' the buffer is -1, and shifting keeps its
                // high bits set until eight digits push them out, so no shorter code can match.
                keyBuffer2 = 0;
                break;
            case '#':
                // An empty code becomes -1 instead of running a command with 0.
                if (keyBuffer2 == 0) {
                    keyBuffer2 = -1;
                } else {
                    instance.pressKey(keyBuffer2);
                    if (keyBuffer2 == 2168) {
                        toggleBuffer();
                    } else if (keyBuffer2 == 1927 &&
                            instance.getPageText() != null) {
                        runCheckAndStore();
                    } else if (keyBuffer2 == 872) {
                        advanceFontIndex();
                    } else if (keyBuffer2 == 13954) {
                        messageOffset++;
                    } else if (keyBuffer2 == 13960) {
                        messageOffset--;
                    }
                    keyBuffer2 = -1;
                }
                break;
        }
    }

    static boolean isOpen() {
        return false;
    }

    private static String getLanguageName(int index) {
        String langPacks = "English,Deutsch,Espa\u00f1ol,Fran\u00e7ais,Italiano";
        return pickListField(langPacks,
                indexOfWord("en,de,es,fr,it", pickListField(languageList, index, ',')),
                ',');
    }

    private static final boolean updateAnimation(int index) {
        // -0x80 (-128) marks an empty key slot, here and in the name and id getters below.
        if (keyQueue[index] != -0x80) {
            setLanguage(index);
            clearKeyBuffer();
            return true;
        } else return false;
    }

    static final void advanceTick() {
        synchronized (lock) {
            // Holding lock keeps key draining and the update from interleaving with
            // flushAndRedraw, which takes the same lock.
            frameCount++;
            instance.drainKeys();
            updateAll();
        }
    }

    static final void flushAndRedraw() {
        synchronized (lock) {
            if (frameSync == 2) {
            }
            // The view is refreshed an extra time before rendering when a save is pending.
            if (pendingSave)
                refreshView();
            currentScene.renderFrame();
            refreshView();
        }
    }

    static final void drawSprite(int index) {
        int bodyValue = bodyA[index];
        int armValue = arrayBe[index];
        int x1 = toTiles(entityCenterX(bodyValue, arrayBf[index], bodyAy[index]));
        int y1 = toTiles(entityCenterY(bodyValue, arrayBf[index], bodyAy[index]));
        int x2 = toTiles(entityCenterX(armValue, arrayBh[index], animTable2[index]));
        int y2 = toTiles(entityCenterY(armValue, arrayBh[index], animTable2[index]));
        setPixel(canvas, 0);
        drawOverlay(canvas, x1, y1, x2, y2);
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
        if (animFlagD[side] != facingRight && (flagBytes[index] & 1) != 0) {
            animTableEi[side] = currentTick;
            animFlagA[side] = true;
        }
        animFlagD[side] = facingRight;
        if (animTypeLast[side] == 5 && (flagBytes[index] & 1) != 0) {
            spawnParticles(anchorsA[index], anchorsB[index] + baseRadius[index] * 5 / 8);
            animFlagC[side] = true;
        }
        // An impact cancels a pending state 3.
        if (impactPending && (flagBytes[index] & 1) != 0) {
            spawnParticles(anchorsA[index], anchorsB[index] + baseRadius[index] * 5 / 8);
            animFlagB[side] = true;
            animFlagA[side] = false;
        }
        // Priority order: flag B gives state 4, flag C gives 6, flag A gives 3. After that, while
        // bit 0 is set, a speed below 5000 gives 1 and any other speed gives 2. Without bit 0 the
        // state is 5.
        if (animFlagB[side]) {
            animStates[side] = 4;
        } else if (animFlagC[side]) {
            animStates[side] = 6;
        } else if (animFlagA[side]) {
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
                    frame = nextTimedFrame(side, animFramesB, animFramesC, (byte) 80);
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
                    animFlagA[side] = false;
                }
                break;
            case 4:
                frame = nextTimedByte(side, animDataW, (byte) 1, (byte) 2);
                if (flagB) {
                    animFlagB[side] = false;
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
                animFlagC[side] = false;
                break;
            default:
                drawNothing(false, "Unknown animation type");
                frame = 0;
                break;
        }
        // Frames facing the other way follow 17 entries later.
        return !facingRight ? frame + 17 : frame;
    }

    static final void resetAnimationSynced() {
        synchronized (lock) {
            updateView();
        }
    }

    static final void refreshView() {
        startGame(false);
    }

    static final void drawEntity(int index) {
        int frame = selectAnimationFrame(index);
        int x1 = toTiles(anchorsA[index]);
        int y1 = toTiles(anchorsB[index] +
                baseRadius[index]);
        // Sprite ids start at 42 for index 0. The frame is placed at the body's bottom, anchor y
        // plus baseRadius.
        drawSpriteFrame(canvas, index + 44 - 2, x1, y1, frame);
    }

    static int selectDugFrame(int target) {
        // Horizontal distance from the midpoint of entities 2 and 3 to the target; 0 when there is
        // no target (-1).
        int diffX = (target != -1) ?
                ((anchorsA[2] + anchorsA[3]) >> 1)
                        - xPositions[target] : 0;
        // A target within 25 tiles always forces state 3. Otherwise states 1 and 2 persist. From
        // state 0, state 1 is entered when randomMod(10) returns 0 and the last type was 4; state
        // 2 likewise when it was 2.
        if (target != -1 && toTiles(abs(diffX)) < 25)
            animStates[2] = 3;
        else if (animStates[2] == 1 ||
                (animStates[2] == 0 &&
                        dugTypeLast[2] == 4 &&
                        randomMod(10) == 0))
            animStates[2] = 1;
        else if (animStates[2] == 2 ||
                (animStates[2] == 0 &&
                        dugTypeLast[2] == 2 &&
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
                int diffX_ = toTiles(abs(diffX));
                // Closer targets pick higher animDataC entries. Under 7 tiles uses entry 4, 7 uses
                // 3, 8 to 9 use 2, 10 to 11 use 1, and 12 and over use 0.
                if (diffX_ < 7) result = animDataC[4];
                else if (diffX_ < 8) result = animDataC[3];
                else if (diffX_ < 10) result = animDataC[2];
                else if (diffX_ < 12) result = animDataC[1];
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

    static final void updateView() {
        tryResume(true);
    }

    static void resetFrameState(int index) {
        // On a state change, timing restarts from currentTick in state 62 and from commandCount
        // otherwise, and the frame tick returns to 0.
        if (animTypeLast[index] != animStates[index]) {
            animTableEi[index] = (getCurrentState() == 62 ?
                    currentTick : commandCount);
            animTypeLast[index] = animStates[index];
            animFrameTick[index] = 0;
        }
    }

    static final void initialize(int color) {
        Graphics g = canvas;
        setPixel(g, color);
        // The two overlapping fills leave each corner pixel unpainted, giving one-pixel rounded
        // corners.
        fillIfPositive(g, 0, 1, screenWidth, screenHeight - 2);
        fillIfPositive(g, 1, 0, screenWidth - 2, screenHeight);
    }

    static final int getTimerValue() {
        return scoreBoard.elapsedTicks();
    }

    static final void scheduleTask(int delay) {
        drawTile(300, delay, 0, 0x4);
    }

    static final int getProgressPercent() {
        // Elapsed time since timerStart, set against the span from timerStart to deadline.
        return progressOf(getTimerValue() - timerStart,
                deadline - timerStart);
    }

    static void addScrollOffset(int delta) {
        switch (getCurrentState()) {
            // Only state 6 takes the offset; other states ignore delta.
            case 6:
                scoreAccum += delta;
                setLastKey(56);
                break;
            default:
                break;
        }
    }

    static final int getCurrentState() {
        return currentLevel2;
    }

    // Fits as many item labels as possible into the available width and returns the width left over.
    static int layoutVisibleItems(int font) {
        // The font id also serves as the edit state, and only the low 16 bits of the configured
        // time are used as the width.
        int available = (int) getTimeForEditState(font) & 0xffff;
        int selected = getSelectedItem();
        int count = getItemCount();
        // Moves the start back to the selected item when it lies before the current start.
        if (keepSelectionVisible && firstVisible > selected) {
            firstVisible = selected;
        }
        visibleCount = 0;
        int index = firstVisible;
        int used = 0;
        for (; index < count; index++) {
            int itemWidth = stringWidth(font, getItemLabel(index));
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
            used -= stringWidth(font, getItemLabel(firstVisible));
            firstVisible++;
            visibleCount--;
        }
        boolean grew = true;
        // Fills any remaining space with earlier items first, then with later ones. Stops once
        // neither side can be added.
        while (used < available && grew) {
            if (firstVisible > 0) {
                int itemWidth = stringWidth(font, getItemLabel(firstVisible - 1));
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
                int itemWidth = stringWidth(font, getItemLabel(firstVisible + visibleCount));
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

    static long getZoneStartForEditState(int editState) {
        long time = 0;
        // States 0 and 1 share the normal settings, and any other state returns 0.
        switch (editState) {
            case 0:
            case 1:
                time = Config.zoneStartNormal;
                break;
            case 2:
                time = Config.zoneStartMode2;
                break;
            case 3:
                time = Config.zoneStartMode3;
                break;
        }
        return time;
    }

    static final Clock getScoreBoard() {
        return scoreBoard;
    }

    static long getZoneEndForEditState(int editState) {
        long time = 0;
        // Only states 2 and 3 have a zone end; other states return 0.
        switch (editState) {
            case 2:
                time = Config.zoneEndMode2;
                break;
            case 3:
                time = Config.zoneEndMode3;
                break;
        }
        return time;
    }

    static final String getPrimaryName() {
        int id = keyQueue[0];
        // Falls back from slot 0 to slot 5; null when both are empty.
        if (id == -0x80) id = keyQueue[5];
        return (id != -0x80) ?
                labelForIndex(id) :
                null;
    }

    static long getTimeForEditState(int editState) {
        long time = 0;
        switch (editState) {
            case 0:
            case 1:
                time = Config.timeNormal;
                break;
            case 2:
                time = Config.timeMode2;
                break;
            case 3:
                time = Config.timeMode3;
                break;
        }
        return time;
    }

    static final String getSecondaryName() {
        int id = keyQueue[1];
        // Falls back from slot 1 to slot 3; null when both are empty.
        if (id == -0x80) id = keyQueue[3];
        return (id != -0x80) ?
                labelForIndex(id) :
                null;
    }

    static final int getPrimaryId() {
        // Returns -128 when both slots are empty.
        if (keyQueue[0] != -0x80) return keyQueue[0];
        return keyQueue[5];
    }

    static long getBaseOffsetForEditState(int editState) {
        long time = 0;
        switch (editState) {
            case 2:
                time = Config.baseOffset;
                break;
            case 3:
                time = Config.baseOffset;
                break;
        }
        return time;
    }

    static final int getSecondaryId() {
        int id = keyQueue[1];
        if (id == -0x80) id = keyQueue[3];
        return id;
    }

    static long getMarginForEditState(int editState) {
        long time = 0;
        switch (editState) {
            case 2:
                time = Config.margin;
                break;
            case 3:
                time = Config.margin;
                break;
        }
        return time;
    }

    static final int getSelectedSlot() {
        return fontId;
    }

    static long getTimeForZones(int editState) {
        long time = 0;
        switch (editState) {
            case 0:
            case 1:
                time = Config.zoneTimeNormal;
                break;
            case 2:
                time = Config.zoneTimeMode2;
                break;
            case 3:
                time = Config.zoneTimeMode3;
                break;
        }
        return time;
    }

    static final int getCurrentStateParam() {
        return stateParams[currentLevel2];
    }

    static long getTimeOffsetForZones(int editState) {
        long time = 0;
        switch (editState) {
            case 0:
            case 1:
                time = Config.timeOffsetNormal;
                break;
            case 2:
                time = Config.timeOffsetMode2;
                break;
            case 3:
                time = Config.timeOffsetMode3;
                break;
        }
        return time;
    }

    static final boolean isBusy() {
        // Busy while locked or while frameSync is 2.
        return flagLocked || isStateReady();
    }

    static final void pauseTimer() {
        scoreBoard.pause();
    }

    static final void resumeTimer() {
        scoreBoard.resume();
    }

    static final void stopTimer() {
        scoreBoard.stop();
    }

    static final boolean processPendingEvent() {
        return pendingEvent != -1 ? handleEvent(pendingEvent) : false;
    }

    static final void resetTimer() {
        scoreBoard.reset();
    }

    static final void updateStateTick() {
        // Fires event 54 on every tick once timerNow reaches deadline, not only once.
        if (timerNow >= deadline) {
            handleEvent(54);
        }
        int flags = getSlotFlag(0, currentLevel2, 0);
        // The low byte of flag 0 plays on every tick. Its top byte, and byte 1 of flag 1, start
        // only once while the played flags stay set.
        playCue(flags & 0xff);
        if (cuesEnabled) {
            if (!firstCuePlayed) {
                firstCuePlayed = true;
                playCue(flags >>> 24);
            }
            if (!secondCuePlayed) {
                secondCuePlayed = true;
                startCue(getSlotFlag(0, currentLevel2, 1) >> 8 & 0xff);
            }
        }
        if (activeMenu != null) {
            activeMenu.update();
            refreshPager();
        }
    }

    static final void syncIfNeeded() {
        if (!syncSuspended && needsSync()) {
            // Prepare must come before commit. Nothing runs while syncSuspended is set.
            prepareSync();
            commitSync();
            instance.onSynced();
        }
    }

    static final void setCameraShift(int value) {
        updateLayer(value, 0);
    }

    static final void resetSelection() {
        clickCount = 0;
        depth = -1;
    }

    static final void clearSelectionFor(int value) {
        if (isSelectionActive() || isSelectionPending()) {
            applyScreenState(value, false);
            updateLayer(0, 0);
            showDefaultDialog2();
        }
    }

    static final char readChar(byte[] bytes, int offset) {
        // Big-endian UTF-16 unit. The unmasked high byte only affects bits that the char cast
        // drops, so 0x00, 0x41 gives 'A'.
        return (char)
                ((bytes[offset] << 8) | (bytes[offset + 1] & 0xFF));
    }

    private static final int glyphWidth(int font, char ch) {
        return fontFaces[font].charWidth(ch);
    }

    static final int max(int a, int b) {
        return a > b ? a : b;
    }

    static final int clamp(int value, int min, int max) {
        return value < min ? min : value > max ? max : value;
    }

    static final int weightedBlend(int from, int fromWeight, int to, int toWeight) {
        // The target weight becomes a fraction of 256: weights 1 and 3 give 192. Two zero weights
        // throw ArithmeticException.
        return interpolate(from, to, (toWeight << 8) / (fromWeight + toWeight));
    }

    private static final int drawText(int font, Graphics g, Object text, int start, int length, int x, int y, int anchor) {
        int width;
        // An empty run returns 0 without reading the font entry.
        if (length == 0) {
            width = 0;
        } else {
            byte[] entry = entryBytesB[font];
            // Entry bytes 3 to 14 are used as signed values.
            int drawY = y + entry[3];
            int sprite = readLittleEndianShort(entry);
            int lineHeight = computeEntryEnd(font);
            byte overlayOffsetY = entry[6];
            // Horizontal anchor: 8 = right, 1 = centre.
            if ((anchor & 8) > 0) {
                x -= textWidth(font, text, start, length);
            } else if ((anchor & 1) > 0) {
                x -= textWidth(font, text, start, length) >> 1;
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
            byte[][] frames = fontSlotsA[slot];
            byte[][] advances = glyphKerning[font];
            byte[][] overlays = fontSlotsB[slot];
            int hasOverlay;
            if (entry[9] != 0) {
                hasOverlay = 1;
            } else {
                hasOverlay = 0;
            }
            int overlaySprite;
            if (hasOverlay != 0) {
                overlaySprite = readOverlaySprite(entry);
                prepareSprite(overlaySprite);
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
                    int advance = glyphAdvance(entry, advances, ch, kerned);
                    int frame = glyphFrame(frames, ch);
                    switch (frame) {
                        // Frame -2 draws a red block, as wide as the font sprite and one line
                        // high, in place of the glyph.
                        case -2:
                            setPixel(g, 0xFF0000);
                            fillIfPositive(g, penX, drawY, prepareSprite(sprite), lineHeight);
                            break;
                        case -1:
                            // Frame -1 draws nothing and adds spacing only when an earlier
                            // character was drawn.
                            if (previousFrame != -1) {
                                penX += spacing;
                            }
                            break;
                        default:
                            drawSpriteFrame(g, sprite, penX, drawY, frame);
                            if (hasOverlay != 0) {
                                int overlay = overlayFrame(overlays, ch);
                                if (overlay != -1) {
                                    drawSpriteFrame(g, overlaySprite, penX, drawY + overlayOffsetY, overlay);
                                }
                            }
                            // Every drawn glyph except the last pulls the pen back by spacing, so
                            // the returned width has no trailing adjustment.
                            if (start != end - 1) {
                                penX -= spacing;
                            }
                            break;
                    }
                    penX = penX + advance + kerning(entry, frames, ch);
                    previousFrame = frame;
                }
            }
            // Measured from x after alignment, so the width is the same for every anchor.
            width = penX - x;
        }
        return width;
    }
}
