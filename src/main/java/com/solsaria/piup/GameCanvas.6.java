package com.solsaria.piup;

import app.base.AppBase;
import app.graphics.Graphics;
import app.graphics.Image;

public class GameCanvas extends AppBase implements Runnable {
    static boolean globalFlag;
    static String statusText;
    static int stateCounter;
    static int auxCounter;
    static int tickValue;
    static int currentIndex;
    static int mode;
    static int regionIndex;
    static int[] cursorTable;
    static int messageId;
    static int pointerX;
    static int pointerY;
    static int keyCode;
    static int currentTick;
    static int[][] cellMap;
    static int groundColumns;
    static int tileUnit;
    static boolean touchActive;
    static int cameraX;
    static int cameraOffsetY;
    static int smoothCameraX;
    static int smoothCameraY;
    static int firstVisibleItem;
    static int lastVisibleItem;
    static int lastScrollX;
    static int viewWidth;
    static int viewHeight;
    static int viewOffsetY;
    static int viewOffsetX;
    static int spriteCounter;
    static int openState;
    static int mapWidth;
    static int mapHeight;
    static int decorCount;
    static Image bufferImage;
    static Graphics bufferGraphics;
    static boolean[] channelFlags;
    static int cursorX;
    static int cursorY;
    static boolean selectionReset;
    static boolean altMode;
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
    static char[] charBuffer;
    static int bodyStretch;
    static int jumpCooldown;
    static int framesSinceJump;
    static boolean timerEnabled;
    static boolean tilesSpawned;
    static int bufferLength;
    static int bufferStart;
    static int bufferEnd;
    static int timerValue;
    static int energy;
    static int bodyState;
    static GameCanvas instance;
    static int savedCursor;
    static int gridOrigin;
    static int gridCount;
    static GameContext context;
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
    protected static Graphics canvas;
    protected static int screenWidth;
    protected static int screenHeight;
    static int lineHeight;
    static int marginWidth;
    static int noteIndex;
    public static final Object lock = new Object();

    private static final int STR_ID_COUNT = 240;
    protected static final AnimSlot[] trackDescs = new AnimSlot[19];
    private static boolean[] channelEnabled = {true, true, true};

    static final String[] labels = new String[STR_ID_COUNT + 1];
    protected static final int[] sinTable = new int[513];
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
    static byte[] cellTypes;
    static StringBuffer textBuffer;
    static int[] seedTable;
    static final byte[] headerBytes;
    static final byte[] footerBytes;
    static final byte[] indexBytes;
    static final byte[] offsetBytes;
    static final byte[] lengthBytes;
    static final byte[] paletteBytes;
    static final byte[] frameBytes;
    static final byte[] layoutBytes;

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
            int hudX = toTiles(positionX[3] + (radius[3] >> (mirrored ? 0 : 1)));
            int hudY = toTiles(positionY[3] - (radius[3] >> 1));
            drawSymbolAt(canvas, 34, hudX, hudY);
        }
    }

    static final String getLevelName() {
        return lookupString(mode + 50);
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
                setFlag(mode);
                finishLoading();
                markDirty(true);
                return true;
            }
            case 32 -> {
                setDbLimit(mode, currentIndex);
                finishLoading();
                markDirty(true);
                return true;
            }
            default -> {}
        }

        return false;
    }

    static final void updateMenuLabel() {
        switch (getCurrentState()) {
            // State 43 uses message 198 at stream position 0 and 197 otherwise.
            case 43 -> showLabel(formatNumber(getStreamPosition() == 0 ? 198 : 197, displayValue));
            case 47 -> showLabel(lookupString(getCursorPos() + 55));
            case 32 -> showLabel(describeSelection());
            case 41 -> {
                int labelId = mode == 0 ? 52 : 53;
                showLabel(lookupString(labelId));
            }
            default -> {}
        }
    }

    public static final boolean isFireHeld() {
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
        if (ScreenLayout.cursorBlinkTimer < ScreenLayout.cursorBlinkThreshold) {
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
    static final int lookupShade(int base, int shade) {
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

    static final int lowWord(long n) {
        // The cast binds before the mask, so the result is the low 16 bits, 0..65535, whatever the
        // sign of n.
        return (int) n & 0xFFFF;
    }

    /** Looks up a value by key; a non-null result has its "\\u" escapes replaced. */
    static final String localize(String s) {
        String localized = instance.lookupLocalized(s);

        // A null result from lookupLocalized is returned as null.
        if (localized != null) localized = replaceEscapes(localized, "\\u");

        return localized;
    }

    /** Reads a big-endian short at offset. */
    static final short readShort(byte[] bData, int offset) {
        // The low byte is masked to stay unsigned while the high byte keeps its sign, so 0x01,0xFF
        // reads as 511 and 0xFF,0x00 as -256. Needs offset + 1 inside the array.
        return (short) (bData[offset] << 8 | bData[offset + 1] & 255);
    }

    public static final void setMode(int state) {
        setChannelState(state, 2);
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
            int color = interpolate(fromColor, steps - i, toColor, i);
            drawOverlay(g, color);
            fillIfPositive(g, 0, yPos, screenWidth, sliceHeight);
            // Slices taller than 4 pixels also get a span 2 pixels above their top.
            if (sliceHeight > 4) {
                fillSpan(g, 0, (yPos - 2), screenWidth - 1);
            }
        }
    }

    /** Draws the background for the given screen type. */
    static final void applyScreenState(int type, boolean isGameOver) {
        switch (type) {
            case 0:
            case 4: {
                // With screenHeight 320, the bands at top and bottom are 10 high and the fill
                // covers y 10..309. One 53-high gradient sits below the top band and another ends
                // at the bottom band, at y 257..309.
                int bandH = screenHeight >> 5;
                int midH = screenHeight / 6;
                setColor(15189362);
                drawOverlay(canvas, 16643025);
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
                if (isGameOver || isBusy()) {
                    setColor(0);
                    renderFrame(false);
                }
                if (isGameOver || isBusy()) {
                    scheduleTask(isGameOver ? getProgressPercent() : 301);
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
    private static final void swapCanvas(Graphics g) {
        Graphics savedCanvas = canvas;

        // Helpers draw through the static canvas, so it points at g for the whole call and is
        // restored at the end; a return placed before that would leave g installed.
        canvas = g;

        // Stage 0 is an isModeOne event in the top-left eighth of the screen. Stage 1 is an
        // isModeFour event there at least 3000 timer units later. Stages 2 and 3 each need an
        // event within 1000 units of the previous one. Stage 4 shows the keypad.
        if (((cheatStage == 0 && isModeOne())
                || (cheatStage == 1 && isModeFour() && getTimerValue() >= cheatTime + 3000)
                || (cheatStage == 2 && isModeOne() && getTimerValue() <= cheatTime + 1000)
                || (cheatStage == 3 && isModeFour() && getTimerValue() <= cheatTime + 1000))
                && pointerX < ScreenSize.width / 8 && pointerY < ScreenSize.height / 8
        ) {
            cheatStage++;
            cheatTime = getTimerValue();
        } else if (cheatStage == 4) {
            setBounds(ScreenSize.width / 8, ScreenSize.height / 8, ScreenSize.width * 3 / 4, ScreenSize.height * 3 / 4);
            setColor(0);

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

                    setBounds(screenWidth / 16 + screenWidth * 5 / 16 * col, screenHeight / 36 + screenHeight * 7 / 36 * row, screenWidth / 4, screenHeight / 6);
                    fillIfPositive(g, 0, 0, screenWidth, screenHeight);
                    String s = (n == 13) ? "ok" : ("" + button);
                    if (isModeOne() && inScreen(pointerX, pointerY)) {
                        setColor(0);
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
                        setColor(0xffffff);
                        drawText(getFont(true, true), s, 3);
                    }
                    cancelTask();
                }
            }

            cancelTask();
        } else if (isModeOne()) {
            cheatStage = 0;
            cheatTime = 0;
        }

        canvas = savedCanvas;
    }

    /**
     * Draws the decor items visible at the given scroll offset, starting from the range
     * remembered by the previous call and walking in the direction of the scroll.
     */
    static final void drawTextRow(Graphics g, int offX, int offY) {
        int itemCount = decorCount;
        int itemNum2 = 0;
        // The scroll direction decides which end of the remembered range the walk starts from and
        // which way it moves.
        boolean isLeft = offX < lastScrollX;
        int firstOnScreenId = -1;
        int end = 0 + itemCount;
        if (!isLeft) {
            if (firstVisibleItem != -1) {
                itemNum2 = firstVisibleItem;
            }
        } else {
            itemNum2 = lastVisibleItem != -1 ? lastVisibleItem : end - 1;
        }
        boolean firstFound = false;
        int lastIdx = -1;
        // At most decorCount items are visited. Stopping at the first item past the leading edge
        // relies on the items being ordered by x.
        while (--itemCount >= 0 && itemNum2 >= 0 && itemNum2 <= end) {
            byte typ = decorTypes[itemNum2];
            short xPos = decorX[itemNum2];
            short yPos = decorY[itemNum2];
            Image whichImage = lookupFrame(49, typ);
            int w = whichImage.getWidth();
            int h = whichImage.getHeight();
            if (!isLeft) {
                // The index moves before the visibility checks; the +1/-1 in firstOnScreenId and
                // the -1 in lastIdx undo that step.
                itemNum2++;
            } else {
                itemNum2--;
            }
            if (w + xPos < offX) {
                if (!isLeft) {
                    continue;
                }
            } else {
                // Items are drawn up to 48 pixels beyond the right and bottom edges.
                if (xPos <= screenWidth + offX + 48) {
                    if (h + yPos >= offY && yPos <= screenHeight + offY + 48) {
                        firstOnScreenId = firstOnScreenId == -1 ? (isLeft ? 1 : -1) + itemNum2 : firstOnScreenId;
                        lastIdx = itemNum2 - 1;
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
                itemNum2++;
                firstVisibleItem = itemNum2;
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
        drawText(null, root, y);
    }

    static final void noOp(boolean _b) {
    }

    static final boolean hasScoreChanged() {
        return getCursorPos() != savedCursor;
    }

    static final void showDefaultDialog2() {
        layoutLabels(false, null, null, false);
    }

    static final boolean alwaysTrue() {
        return true;
    }

    static final void showPrimaryDialog() {
        showDialogWithFlags(ScreenLayout.dialogTitle, ScreenLayout.primaryMessage, ScreenLayout.dialogButtons, false, false);
    }

    static final void showSecondaryDialog() {
        showDialogWithFlags(ScreenLayout.dialogTitle, ScreenLayout.secondaryMessage, ScreenLayout.dialogButtons, false, false);
    }

    static final void showTertiaryDialog() {
        showDialogWithFlags(ScreenLayout.tertiaryTitle, ScreenLayout.tertiaryMessage, ScreenLayout.tertiaryButtons, false, true);
    }

    /** Scrolls the landscape. */
    static final void updateCameraPosition() {
        if (!altMode) {
            int lookX = 1500;
            // The player position is clamped into the current view before its distance to the
            // edges is measured.
            int targetX = clamp(toTiles(positionX[0]), cameraX, cameraX + viewWidth);

            // Reduce the look-ahead when the player nears either edge of the view
            if (targetX > cameraX + viewWidth - 96) {
                // The look-ahead drops by 50 per pixel inside the 96-pixel margin. One pixel in
                // gives 1450; at the edge itself it gives -3300, which reverses the velocity term.
                lookX = 1500 - 50 * (96 + (targetX - cameraX - viewWidth));
            } else if (targetX < cameraX + 96) {
                lookX = 1500 - 50 * (96 + (cameraX - targetX));
            }

            int vertX = (!mirrored) ? -30000 : 30000;
            int anchor = positionX[2];

            // The target is point 2 plus its velocity scaled by lookX/1024, shifted 30000 units to
            // the side set by mirrored.
            offsetTargetX = clamp((lookX * velocityX[2] >> 10) + anchor + vertX, cameraMinX, cameraMaxX) - viewOffsetX;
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

        cameraX = toTiles(smoothCameraX);
        cameraOffsetY = toTiles(smoothCameraY) + 0;

        updateGridCells();
    }

    /** Processes touchscreen or cursor pad inputs and runs the body physics. */
    static final void updatePhysics() {
        updateSprites2();

        // Input bits: 1 up, 2 right, 4 down, 8 left
        int modesAllowed = getCurrentSlotValue(true);
        if (isActive()) {
            // This is the midpoint of points 2 and 3 in screen pixels; a pointer more than 96
            // pixels to either side of it steers.
            int xPoint3 = (toTiles(positionX[2]) + toTiles(positionX[3]) >> 1) - cameraX;
            int boxX = ScreenLayout.touchBoxX;

            if (pointerX < boxX || pointerY < ScreenLayout.touchBoxY || pointerY > ScreenLayout.touchBoxY + ScreenLayout.touchBoxHeight || pointerX > boxX + ScreenLayout.touchBoxWidth) {
                if (pointerX < xPoint3 - 96) {
                    modesAllowed |= 8;
                } else if (pointerX > xPoint3 + 96) {
                    modesAllowed |= 2;
                }

                // Every 5 ticks.
                if (pressStartTick == -1) {
                    // pressStartTick is -1 while no press is tracked; the first tick of a press
                    // records it, so the drag is sampled on that tick and every 5th tick after.
                    pressStartTick = currentTick;
                }
                if ((currentTick - pressStartTick) % 5 == 0) {
                    applyTiltBonus();
                    lastPointerY = pointerY;
                }
            }
        } else if (pressStartTick != -1) {
            // On release, the drag is sampled once more before tracking stops.
            applyTiltBonus();
            pressStartTick = -1;
            lastPointerY = -1;
        }

        // swipeCounter moves toward zero, giving one tick of up input per negative step and one of
        // down input per positive step.
        if (swipeCounter < 0) {
            modesAllowed |= 1;
            ++swipeCounter;
        } else if (swipeCounter > 0) {
            modesAllowed |= 4;
            --swipeCounter;
        }

        if (!altMode) {
            if ((modesAllowed & 2) != 0) {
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
            if ((modesAllowed & 8) != 0) {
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
            if (((modesAllowed & 4) != 0) && jumpCooldown > 40) {
                beginJump();
                jumpCooldown = 0;
                triggerEffect(6);
                drawLabel((positionX[2]), (positionY[2] - radius[2] / 16));
                drawLabel((positionX[3]), (positionY[3] - radius[3] / 16));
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
            if ((modesAllowed & 1) != 0) {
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
            int qX116 = bodyStretch / 6;
            jointAngles[6] = qX116;
            jointAngles[8] = qX116;
            jointAngles[2] = qX116 + 2048;
            jointAngles[4] = qX116 + 2048;
            jointAngles[5] = qX116 + 2048;
            jointAngles[7] = qX116;
            jointAngles[3] = qX116 + 2048;

            // Push points 2 and 3 apart when they come too close.
            int dx1 = positionX[3] - positionX[2], dy1 = positionY[3] - positionY[2];
            // Squares are taken as long because a difference above 46340 would overflow int.
            int dTheta1 = integerSqrt((int) ((long) dx1 * dx1 + (long) dy1 * dy1 >> 12));

            // The zero check avoids dividing when the points coincide. nx and ny are the direction
            // scaled to 4096, and each point gets half of it.
            if (dTheta1 < 24576 && dTheta1 > 0) {
                int nx = (int) (((long) dx1 << 12) / dTheta1);
                int ny = (int) (((long) dy1 << 12) / dTheta1);

                velocityX[3] += nx >> 1;
                velocityY[3] += ny >> 1;
                velocityX[2] -= nx >> 1;
                velocityY[2] -= ny >> 1;
            }

            advanceSeed();
        } else {
            if (energy > 0 && (isOpen() || isActive())) {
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
            markNeighbors(0);
        } else {
            markNeighbors(3);
            markNeighbors(2);

            // Scans the ground columns under point 0 for a crossing ground height.
            int collisionHeight = radius[0];
            int wheelObjXW4 = positionX[0] + velocityX[0];
            int wheelObjYW4 = positionY[0] + velocityY[0];

            // Ground columns are 8192 units wide. The scan covers the columns overlapping point
            // 0's next position, capped at column 1019 and at groundColumns.
            int itemNum2 = max(0, (wheelObjXW4 - collisionHeight) / 8192);
            int endX = min(groundColumns, (wheelObjXW4 + collisionHeight) / 8192);
            for (; itemNum2 < 1020 && itemNum2 <= endX; itemNum2++) {
                int cy = 0;

                while (cy < 8) {
                    // Each column has 8 entries whose upper 16 bits hold a height in steps of 8.
                    int sty = toPixels((cellMap[itemNum2][cy] >> 16) * 8);
                    if (wheelObjYW4 - collisionHeight < sty && wheelObjYW4 + collisionHeight >= sty) {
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
                // drawIcon runs only on the tick point 0 gains bit 1, not while the bit stays set.
                if (!landed) {
                    landed = true;
                    drawIcon(positionX[0], positionY[0] + radius[0]);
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
    public static final void applyTiltBonus() {
        int yDelta = 0;
        if (lastPointerY != -1) {
            yDelta = pointerY - lastPointerY;
        }

        // A down drag queues 20 ticks of down input and an up drag 10 ticks of up input; neither
        // is added while the opposite direction is still queued.
        if (yDelta > 8 * 12 && swipeCounter >= 0) {
            swipeCounter += 20;
        } else if (yDelta < -8 * 12 && swipeCounter <= 0) {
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
            int n5 = hashRandom(10, levelSeed, 2) + 92 - 3 - 9;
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

        setLastKey(61);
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
        int c46 = toTiles(positionX[0]);
        int c47 = toTiles(positionY[0]);
        // The frame is (scaled load + 80) / 16, clamped to 0..10. A scaled load of 0 gives frame
        // 5, 80 and above give frame 10, and below -64 gives frame 0.
        int i = min(10, max(0, ((scaleByFactor(pointLoad[0]) + 5 * 16) >> 4)));
        drawTile(canvas, 43, c46, c47, i);
    }

}
