package com.solsaria.piup;

import app.base.AppBase;
import app.graphics.Graphics;
import app.graphics.Image;
import java.io.DataInputStream;

public class GameCanvas extends AppBase implements Runnable {
    static int stageIndex;
    static int menuIndex;
    static int scrollY;
    static int[] slotLastSeen;
    static int[] accumX;
    static int[] accumY;
    static int activeCount;
    static int maxActive;
    static int scanIndex;
    static int frameIndex2;
    static int activeCount2;
    static int mapOffset;
    static int animFrame;
    static int gridWidthPx;
    static int currentTick;
    static int[][] cellMap;
    static int cellRowsTotal;
    static int cellBlockA;
    static int bonusCount;
    static boolean flagLocked;
    static int cameraX;
    static int cameraY;
    static int boundX;
    static int boundY;
    static int viewLeft;
    static int viewTop;
    static int viewRight;
    static int viewBottom;
    static int targetX;
    static int targetY;
    static long lastTime;
    static int scrollX;
    static int frameCounter;
    static int pauseTimer;
    static int mapWidth;
    static int boardCols;
    static int colCount;
    static int heightCells;
    static int layerWidth;
    static Image backgroundImage;
    static int bufferLength;
    static int cursorIndex;
    static boolean muted;
    static boolean gameOver2;
    static int currentLevel;
    static boolean active;
    static int level;
    static int alertCount;
    static GameCanvas instance;
    static int counter;
    private static int eventCount;
    private static boolean flagF;
    static int selectedIndex;
    private static int clickCount;
    private static String settingsPath;
    protected static Graphics canvas;
    protected static int screenWidth;
    protected static int screenHeight;
    static int cursorCol;
    static int cursorRow;
    static int activeSprites;
    static DataInputStream dataStream;
    public static final Object lock = new Object();
    private static final int[] eventQueue = new int[16];
    protected static final Object[] slotResources = new Object[19];
    protected static final Sprite[] cellInfos = new Sprite[19];
    protected static final AnimSlot[] animEntries = new AnimSlot[19];
    private static boolean[] channelEnabled = {true, true, true};
    private static int[] cursors = {-1, -1, -1};
    private static Object monitor;
    static byte[] byteTable;
    static int[] entityMinX;
    static int[] xPositions;
    static int[] yPositions;
    static int[] baseX;
    static int[] animTable;
    static int[] entityAnim;
    static int[] entityFlags;
    static int[] activeIds;
    static final int[] maskTable;
    static int[] baseRadius;
    static int[] gravityRows;
    static int[] anchors;
    static int[] sourceRowIdx;
    static byte[] cellTypes;
    static StringBuffer textBuffer;
    static int currentIndex;
    static final byte[] animDataB;
    static final byte[] animDataC;
    static final byte[] animDataD;
    static final byte[] animDataE;
    static final byte[] animDataG;

    static final void drawCell(Graphics graphics, int px, int py, int cellType, int arg, int index) {
        // Only types 66 to 77 with arg 0 to 8 are filled with a level colour. A negative arg
        // passes this check but reaches default and draws nothing.
        if (cellType >= 66 && cellType <= 77 && arg < 9) {
            switch (arg) {
                case 0:
                    applyColor(graphics, Palette.baseColors[currentLevel]);
                    break;
                case 1:
                    applyColor(graphics, Palette.lightColors[currentLevel]);
                    break;
                case 2:
                    applyColor(graphics, Palette.darkColors[currentLevel]);
                    break;
                case 3:
                    applyColor(graphics, Palette.edgeColors[currentLevel]);
                    break;
                case 4:
                    applyColor(graphics, Palette.shadowColors[currentLevel]);
                    break;
                case 5:
                    applyColor(graphics, Palette.highlightColors[currentLevel]);
                    break;
                case 6:
                    applyColor(graphics, 2040612);
                    break;
                case 7:
                    applyColor(graphics, Palette.outlineColors[currentLevel]);
                    break;
                case 8:
                    applyColor(graphics, Palette.detailColors[currentLevel]);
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
            scroller.scrollBack();
            clearKeyBuffer();
            markDirty(true);
            return;
        }
        if (scroller.canScrollForward() && isNetworkMode(false)) {
            scroller.scrollForward();
            clearKeyBuffer();
            markDirty(true);
        }
    }

    static final void showNotice(String string, int side) {
        if (alwaysTrue() || hasScoreChanged()) {
            applyScreenState(side, false);
            showStatus(string);
            setCameraShift(0);
            showDefaultDialog2();
        }
    }

    static final void showProgress(String scrollerText, int scrollerIndex, int scrollerMax) {
        // The page counter appears only with more than one page. scrollerIndex is 0-based and is
        // shown as index + 1.
        if (scrollerMax > 1) {
            textBuffer.setLength(0);

            textBuffer.append(lookupString(180));
            replaceArgument(textBuffer, 0, "" + (scrollerIndex + 1));
            replaceArgument(textBuffer, 1, "" + scrollerMax);

            setTextStyle(ScreenLayout.pageCounterFont);
            drawText(7, textBuffer.toString(), 3);
            flushFrame();
        }

            setTextStyle(ScreenLayout.pageTextFont);
            drawWrappedText(canvas, 0, 0, screenWidth, screenHeight, scrollerText, 1, 1, 3, true);
        
        flushFrame();
        // The left arrow appears only after the first page and the right only before the last. Bit
        // 1 moves one page, and bit 0 goes to drawArrow.
        if (scrollerIndex > 0) {
            long startMillis = ScreenLayout.leftArrowArea;
            setEventTime(startMillis);
            int hand1Flags = computeSoftKeys(startMillis, startMillis, false, false, false, true);
            boolean isLeftLeft = (hand1Flags & 1) != 0;
            boolean direction = (hand1Flags & 2) != 0;

            if (direction) {
                addScrollOffset(-1);
            }
            drawArrow(isLeftLeft, 8);
            flushFrame();
        }
        if (scrollerIndex < scrollerMax - 1) {
            long startMillis = ScreenLayout.rightArrowArea;
            setEventTime(startMillis);
            int hand1Flags = computeSoftKeys(startMillis, startMillis, false, false, false, true);
            boolean isRightRight = (hand1Flags & 1) != 0;
            boolean direction = (hand1Flags & 2) != 0;

            if (direction) {
                addScrollOffset(1);
            }
            drawArrow(isRightRight, 2);
            flushFrame();
        }
    }

    static final void showPrompt(String string, int side, boolean primary) {
        if (alwaysTrue()) {
            applyScreenState(side, false);
            if (primary) {
                showTertiaryDialog();
            }
            else {
                showPrimaryDialog();
            }
            showMessage(string, side);
            showDefaultDialog2();
        }
    }

    static final void refreshBoard(boolean pushedIn) {
        setChannelOn(pushedIn, 2);
    }

    static final void drawPanel(boolean down, int alpha) {
        drawPanelBody(down, false, true, 0);
        applyBoolFlags(alpha, down, true);
    }

    private static final void drawFrame(boolean pushedInLeft, boolean pushedInRight) {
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
        int titleY = 1 + 1;
        // pushedInRight grows the band from 3 to 5 rows and pushes the rows below down by 2.
        if (pushedInRight) {
            fillIfPositive(paint, 6, titleY, screenWidth - 12, 5);
            titleY += 5;
        } else {
            fillIfPositive(paint, 6, titleY, screenWidth - 12, 3);
            titleY += 3;
        }
        fillIfPositive(paint, 7, titleY, screenWidth - 14, 2);
        titleY += 2;
        fillIfPositive(paint, 8, titleY, screenWidth - 16, 1);
        titleY++;
        fillIfPositive(paint, 10, titleY, screenWidth - 20, 1);
        fillIfPositive(paint, 14, titleY + 1, screenWidth - 28, 1);
    }

    static final boolean checkValue(int mode, String string) {
        return false;
    }

    static final boolean layoutLabels(boolean bottom, String primaryName, String secondaryName, boolean allowSmall) {
        int textStyle = 1;
        boolean keyBack = false;
        if (allowSmall) {
            textStyle = computeLabelWidth(true, allowSmall);
        }
        // bottom swaps the given names. Otherwise both names come from the current soft-key state
        // and the given ones are ignored.
        if (bottom) {
            String text = secondaryName;
            secondaryName = primaryName;
            primaryName = text;
        } else {
            secondaryName = getPrimaryName();
            // These are identity comparisons: only the instances lookupString returns match, not
            // equal text.
            if (secondaryName == lookupString(10) || secondaryName == lookupString(21)) {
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
            int drawWidth = measureLabel(textStyle, secondaryName) + (ScreenLayout.labelPadding - ScreenLayout.labelInset);
            keyBack |= drawLabel(allowSmall, packCoords(ScreenLayout.softKeyBarX, ScreenLayout.softKeyBarY, drawWidth, ScreenLayout.softKeyBarHeight), primaryId, secondaryName);
        }
        if (primaryName != null) {
            int drawWidth = measureLabel(textStyle, primaryName) + (ScreenLayout.labelPadding - ScreenLayout.labelInset);
            // The primary label is right-aligned to the bar's right edge, and the secondary one
            // starts at its left edge.
            keyBack |= drawLabel(allowSmall, packCoords(ScreenLayout.softKeyBarX + ScreenLayout.softKeyBarWidth - drawWidth, ScreenLayout.softKeyBarY, drawWidth, ScreenLayout.softKeyBarHeight), secondaryId, primaryName);
        }
        return keyBack;
    }

    static final boolean isActive() {
        return clickCount == 1 || clickCount == 2;
    }

    static final boolean isModeOne() {
        return clickCount == 1;
    }

    static final boolean isModeFour() {
        return clickCount == 4;
    }

    static final void updateState() {
        // monitor must be assigned before the first call, since synchronizing on null throws
        // NullPointerException. The mode is read before applyClickMode so that a change to or from
        // 0 still calls markDirty.
        synchronized (monitor) {
            int curMode = clickCount;
            applyClickMode(curMode);
            if (clickCount != 0 || curMode != 0) {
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
        animFrame = toPixels(boardCols * 48);
        gridWidthPx = toPixels(mapWidth * 48);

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
        cellRowsTotal = mapWidth * 6;
        cellBlockA = mapWidth * 48 * 6;
        bonusCount = boardCols * 48 * 6;
    }

    /**
     * At most 16 events are held; further values are dropped without notice.
     */
    private static final void pushEvent(int value) {
        if (eventCount < 16) {
            eventQueue[eventCount++] = value;
        }
    }

    /**
     * Builds the vertical runs of solid cells down the board for each of the mapWidth * 6
     * sub-columns. Each run is stored as begin << 16 | end in sixths of a cell, so boardCols * 6
     * must fit in 16 bits. A trailing 0 entry follows the last run of each column.
     */
    static final void computeRuns() {
        for (int col = 0; col < cellRowsTotal; col++) {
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
                        runCount = storeTableEntry(col, runCount, runBegin << 16 | row * 6);
                        runBegin = -1;
                    }
                } else if (runBegin == -1) {
                    int endCoord = (row + 1) * 6;
                    runBegin = adjustedStep(cellValue, endCoord, col % 6);
                    // A start equal to the cell's bottom edge means the cell covers nothing in
                    // this sub-column, so no run opens.
                    if (runBegin == endCoord) {
                        runBegin = -1;
                    }
                } else if (cellValue > 1) {
                    int endCoord = (row + 1) * 6;
                    int endOther = offsetX(cellValue, endCoord, col % 6);
                    if (endOther != endCoord) {
                        runCount = storeTableEntry(col, runCount, runBegin << 16 | endOther);
                        runBegin = -1;
                    }
                }
            }
            // A run still open after the last row ends at the board bottom, boardCols * 6.
            storeTableEntry(col, runBegin != -1 ? storeTableEntry(col, runCount, runBegin << 16 | boardCols * 6) : runCount, 0);
        }
    }

    private static final boolean isEnabled(int channel) {
        return channelEnabled[channel];
    }

    static final void resetSprites() {
        for(int i=0; i<65; i++) {
            // -1 marks a free entity slot, which updateSprites and drawVisible skip. byteTable
            // must already hold at least 65 entries.
            byteTable[i] = -1;
        }
        // Allocated on the first call only; later resets leave their contents.
        if(slotLastSeen == null) {
            slotLastSeen = new int[65];
            accumX = new int[65];
            accumY = new int[65];
        }
        activeCount = 0;
        maxActive = 0;
        activeCount2 = 0;
        scanIndex = 0;
    }

    private static final boolean placeSprite(int info) {
        // packed as: bits 28-31 command, 22-27 entry, 15-21 second value, 0-14 first value
        int kind = (0xFC00000 & info) >> 22;
        int px = (0x3F8000 & info) >> 15;
        int py = (0x7FFF & info) >> 0;
        // The arithmetic shift keeps the sign bit, so a command must stay below 8 to decode as
        // positive.
        int keyCode = (0xF0000000 & info) >> 28;
        // Commands 1 to 3 give slots 0 to 2, which index cursors. Command 1 takes the first
        // branch, so the other branches expect 2 or 3.
        int slot = keyCode - 1;
        // kind indexes the 19-entry arrays, so it must be below 19. A kind with no sprite returns
        // true without touching any slot.
        if (cellInfos[kind] == null) {
            return true;
        }

        if(keyCode == 1) {
            if(flagF)
                return true;
            // Command 1 first stops a bound slot of this entry, then falls through to load it
            // again.
            if(animEntries[kind] != null && animEntries[kind].isBound(true)) {
                animEntries[kind].setLevel(0);
                activeSprites--;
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
                if(animEntries[i] != null && animEntries[i].isBound(true) && animEntries[i].getSprite().getId() == kind) {
                    // Cannot be null: the loop has just found a bound slot with this id.
                    findSlotFor(kind).setPosition(py, px);
                    cursors[slot] = kind;
                    return true;
                }
            }
        }

        // With flagF set or the slot inactive, nothing loads, and the result tells whether the
        // entry is non-looping.
        if (flagF || !isSlotActive(slot)) {
            return !cellInfos[kind].isLooping();
        }

        // An entry ranked below the one its channel cursor plays returns true without loading.
        if(slot != 0 && cursors[slot] != -1 && findSlotFor(cursors[slot]).getSlotPriority() > cellInfos[kind].getPriority())
            return true;

        // At the cap of 4 one slot is evicted first. If none qualifies, the count stays at 4 and
        // nothing loads, yet true is returned.
        if(activeSprites >= 4)
            takeSlot(kind);

        if(activeSprites < 4) {
            if(animEntries[kind].tryLoad(py, px)) {
                activeSprites++;

                if(slot != 0)
                    cursors[slot] = kind;
            }
            else return false;
        }

        return true;
    }

    static final void updateSprites() {
        computeBounds();
        int countdown = 0;
        for(int i=0; i<65; i++) {
            byte mode = byteTable[i];
            if(mode != -1) {
                if(isPrintable(mode)) {
                    int el = getEventDelay(i);
                    // Progress is counted in 1/1024 steps: a delay of 40 with 30 ticks elapsed
                    // gives (30 << 10) / 40 = 768. A delay of -1 keeps it at 0, so such entities
                    // never expire here.
                    int ratio = el == -1 ? 0 : ((getElapsedTicks() - entityMinX[i])<<10)/el;
                    if (ratio > 1024)  {
                        ratio = 1024;
                    }
                    if (ratio == 1024) {
                        removeEntity(i);
                        continue;
                    }
                }

                countdown++;
                int oldX = xPositions[i];

                switch (byteTable[i]) {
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
                                    notifyItemPicked();
                                    removeEntity(i);
                                    // Returning ends the whole pass, so entities after i are not
                                    // updated this tick.
                                    return;
                                }
                            } else if (isNearObject(3, i) || isNearObject(2, i)) {
                                // gravityRows[1] is set only on the first pickup. The count is
                                // capped at 2 when active is set and at 3 otherwise.
                                if (alertCount <= 0) {
                                    gravityRows[1] = -634880;
                                }
                                alertCount++;
                                if (alertCount > (active ? 2 : 3)) {
                                    alertCount = active ? 2 : 3;
                                }
                                notifyItemPicked();
                                removeEntity(i);
                                return;
                            }
                        }
                        break;
                    case 4:
                        if (slotLastSeen[i] >= currentTick - 1 && !gameOver2 && (isNearObject(2, i) || isNearObject(3, i))) {
                            addCounter(1);
                            notifyCounterChanged();
                            removeEntity(i);
                            markSelected(i);
                            return;
                        }
                        break;
                    case 17:
                    case 18:
                        setMapOffset(948914 * i);
                        int animIndex = animTable[i];
                        int isLeftBand = (byteTable[i] == 17 ? 1 : 0) | 0;
                        int baseDropX = baseX[i];
                        int dropScreenX = accumX[i] - cameraX;

                        // Type 18 triggers within 48 of the screen centre, and type 17 anywhere
                        // between 96 and width - 48. baseX holds the trigger tick and stays 0
                        // until then.
                        if (baseDropX == 0 && (isLeftBand == 0 && dropScreenX > (ScreenSize.width >> 1) - 48 && dropScreenX < (ScreenSize.width >> 1) + 48 || (isLeftBand != 0 && dropScreenX < ScreenSize.width - 48 && dropScreenX > 96))) {
                            baseDropX = currentTick;
                            baseX[i] = baseDropX;
                        }
                        if (baseDropX == 0) {
                            // Untriggered entities flip animTable between 0 and 1 every 64 ticks,
                            // phase-shifted by a random 0 to 511.
                            int idx = (currentTick + (nextRandom() & 0x1ff)) >> 6 & 1;
                            animTable[i] = idx;
                        }
                        else {
                            setMapOffset(baseDropX + i);
                            int randomOffset = nextRandom() & 0x3f;
                            // Type 18 uses its last animTable value times 128 plus 16 to 79; type
                            // 17 uses 256 to 319.
                            int moveDirection = isLeftBand == 0 ? (animIndex << 7) + 16 + randomOffset : randomOffset + 256;
                            // Speed runs from 150 * 48 >> 10 = 7 to 213 * 48 >> 10 = 9.
                            int speedMultiplier = ((nextRandom() & 0x3f) + 150) * 48 >> 10;
                            int scaleToX = lookupShade(moveDirection, speedMultiplier);
                            int scaleToY = scaleByTable(moveDirection, speedMultiplier);
                            // xPositions and yPositions take the step in toPixels units, while
                            // accumX and accumY take it raw; both pairs move together.
                            xPositions[i] += toPixels(scaleToX);
                            yPositions[i] -= toPixels(scaleToY);
                            accumX[i] += scaleToX;
                            accumY[i] -= scaleToY;

                            // With entityMinX at 100, the entity is removed at tick 111.
                            if (currentTick - entityMinX[i] > 10) {
                                removeEntity(i);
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

                // updateVisible scans entityFlags assuming ascending x and stops at the first
                // entity out of range, so a moved entity has to be reordered.
                if (byteTable[i] != -1 && oldX != xPositions[i]) {
                    reorderEntity(i);
                }

                // The check follows the update, so at least one live entity is processed even when
                // maxActive is 0.
                if (countdown >= maxActive) {
                    break;
                }
            }
        }
    }

    /**
     * Command minus 4 gives the channel, so commands 4 to 6 address channels 0 to 2. The low field
     * is passed to setLevel, and bits 15 to 21 are not read.
     */
    private static final void releaseSlot(int info) {
        int entry = (0xFC00000 & info) >> 22;
        int index = (0x7FFF & info) >> 0;
        int actionCode = ((0xF0000000 & info) >> 28) - 4;
        for(int i=0; i<19; i++) {
            if (animEntries[i] != null && animEntries[i].isBound(true)) {
                if(animEntries[i].getSprite().getChannel() != actionCode) continue;
                // entry 63 releases every slot of the channel
                if(entry == 63 || animEntries[i].getSprite().getId() == entry) {
                    animEntries[i].setLevel(index);
                    // One decrement per released slot keeps activeSprites in step with the cap of
                    // 4 that placeSprite enforces.
                    activeSprites--;
                }
            }
        }

        if(actionCode != 0) {
            cursors[actionCode] = -1;
        }
    }

    /**
     * Picks a bound slot to evict for entryIndex and releases it, or returns null when none
     * qualifies. A channel 0 slot yields to equal or higher priority, and among ties the last
     * index wins. A slot on channel 1 or 2 yields to a channel 0 request only at strictly lower
     * priority, and to another nonzero channel at equal or lower priority; in both cases the first
     * index wins ties.
     */
    private static final AnimSlot takeSlot(int entryIndex) {
        Sprite info = cellInfos[entryIndex];
        int priority = info.getPriority();
        int actionCode = info.getChannel();
        int minPriority = Integer.MAX_VALUE;

        int minIndex = -1;
        for(int i=0; i<19; i++) {
            if(animEntries[i] == null || !animEntries[i].isBound(true)) continue;

            int otherPriority = animEntries[i].getSlotPriority();
            int otherActionCode = animEntries[i].getSprite().getChannel();
            if (
                    (otherActionCode == 0 && otherPriority <= priority && otherPriority <= minPriority) ||
                    (otherActionCode != 0 && actionCode == 0 && otherPriority < priority && otherPriority < minPriority) ||
                    (otherActionCode != 0 && actionCode != 0 && otherPriority <= priority && otherPriority < minPriority)) {
                minPriority = otherPriority;
                minIndex = i;
            }
        }

        if (minIndex != -1) {
            boolean animBound = animEntries[minIndex].getSprite().isLooping();
            int entryType = animEntries[minIndex].getSprite().getId();
            int otherActionCode = animEntries[minIndex].getSprite().getChannel();
            // Read before the release below, which calls setLevel on this slot, so the re-queued
            // event carries the value from before eviction.
            int levelValue = animEntries[minIndex].getPlayPosition();
            // Command channel + 4 with a zero low field releases every bound slot of this entry on
            // its channel. It decrements activeSprites once per slot and clears the channel cursor
            // unless the channel is 0.
            releaseSlot(packOp(otherActionCode + 4, entryType, 0, 0));

            // Non-looping entries and evictions within the same channel are simply dropped. Only a
            // looping entry pushed out by another channel is re-queued.
            if (!animBound || otherActionCode == actionCode) {
                return animEntries[minIndex];
            }

            // only re-queue the evicted entry when no pending event already refers to it
            boolean hasMatch = false;

            int i = 0;
            while (true) {
                if (i >= eventCount) break;
                int opTop = (0xF0000000 & eventQueue[i]) >> 28;
                // Command 7 matches regardless of channel. Release commands (channel + 4) and play
                // commands (channel + 1) match only for the same entry.
                if (opTop == 7 || (opTop == otherActionCode + 4 && (((0xFC00000 & eventQueue[i]) >> 22) == -1 || ((0xFC00000 & eventQueue[i]) >> 22) == entryType)) || (opTop == otherActionCode + 1 && ((0xFC00000 & eventQueue[i]) >> 22) == entryType)) {
                    hasMatch = true;
                    break;
                }

                i++;
            }

            if (!hasMatch) {
                drawHeaderBar(otherActionCode + 1, entryType, levelValue, 0);
            }

            return animEntries[minIndex];
        }

        return null;
    }


    static void updateVisible() {
        // Clamping to maxActive - 1 and then to 0 leaves scanIndex at 0 when maxActive is 0.
        if(scanIndex > maxActive) {
            scanIndex = maxActive - 1;
        }
        if(scanIndex < 0) {
            scanIndex = 0;
        }
        int ticker = scanIndex;
        int spriteSize1 = toPixels(screenWidth);
        int spriteSize2 = toPixels(screenHeight);
        int maxDistX = spriteSize1 + 98304;
        int maxDistY = spriteSize2 + 196608;
        int cameraLeft = boundX - 98304;
        // Steps the scan start back while earlier entities lie right of cameraLeft, or forward
        // past those left of it, so a small camera move costs only a few steps.
        while(ticker > 0 && xPositions[entityFlags[ticker - 1]] > cameraLeft) {
            ticker--;
        }

        if(ticker == scanIndex) {
            while(ticker < maxActive && xPositions[entityFlags[ticker]] < cameraLeft)
                ticker++;
        }
        scanIndex = ticker;

        int maxDistX2 = maxDistX + boundX;

        int count = 0;
        while(ticker < maxActive) {
            int idx = entityFlags[ticker];
            int distX = abs(xPositions[idx] - boundX);

            if (distX <= maxDistX2) {
                int distY = abs(yPositions[idx] - boundY);

                if(distY <= maxDistY) {

                    if (distX < (getSpriteHeight(byteTable[idx]) >> 1) + spriteSize1 && distY < getDepth(byteTable[idx]) + spriteSize2) {
                        activeIds[count] = idx;
                        count++;
                    }

                }
            } else
                break;
            ticker++;
        }

        // drawVisible reads only the first frameIndex2 entries of activeIds.
        frameIndex2 = count;
    }

    static void drawVisible() {
        int nowTicks = getElapsedTicks();

        int idx;
        byte mode;
        int px;
        int py;
        int el;
        int ratio;
        for(int i=0; i<frameIndex2; i++) {
            idx = activeIds[i];
            mode = byteTable[idx];
            if(mode != -1) {
                px = accumX[idx];
                py = accumY[idx];

                // updateSprites checks this stamp before allowing a pickup.
                slotLastSeen[idx] = currentTick;
                if(isPrintable(mode)) {
                    el = getEventDelay(idx);
                    ratio = el == -1 ? 0 : ((nowTicks - entityMinX[idx])<<10)/el;
                    if (ratio > 1024)  {
                        ratio = 1024;
                    }
                    drawSpriteState(idx, px, py, ratio);
                }
                else {
                    // Entities that are not printable get their start tick refreshed on every
                    // draw.
                    entityMinX[idx] = currentTick;
                    dispatchEffect(idx, px, py);
                }
            }
        }
    }

    private static final boolean hasLaterMatch(int r) {
        for (int i = r + 1; i < 19; i++) {
            if (isLinked(r, i))
                return true;
        }

        return false;
    }

    static final int nextRandom() {
        // Advances the same state as advanceSeed, then returns a non-negative 31-bit value. The
        // multiply wraps in 32 bits, and + binds before &.
        mapOffset += 138805;
        mapOffset ^= 0x36728ae2;
        return mapOffset * 612124363 + 11 & 0x7fffffff;
    }

    private static boolean hasSprite(int r) {
        return cellInfos[r] != null && isKeyDown(lookupEntry(7, r, 0));
    }

    private static final AnimSlot findSlotFor(int entryIndex) {
        for (int i = 0; i < 19; i++) {
            AnimSlot anim = animEntries[i];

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
        mapOffset += 138805;
        mapOffset ^= 0x36728ae2;
    }

}
