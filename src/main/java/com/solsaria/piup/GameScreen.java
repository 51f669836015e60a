package com.solsaria.piup;

import app.base.AppBase;
import app.graphics.Graphics;
import java.io.DataInputStream;

public class GameScreen extends AppBase implements Runnable {
    static int menuSelection;
    static int[] scratchInts;
    static boolean isSolid;
    static int scrollPos;
    static int cursorX;
    static int dbGameCount;
    static int cursorState21;
    static int cursorState29;
    static int cursorState32;
    static int cursorState41;
    static int[] spriteStates;
    static int[] spritePositions;
    static int[] spriteTargets;
    static int spriteCount;
    static int spriteCursor;
    static int levelIndex;
    static int levelCount;
    static int levelTimer;
    static int stageIndex;
    static int worldWidth;
    static int[][] cellMap;
    static int cellBlockA;
    static int bonusCount;
    static int cameraX;
    static int randomSeed;
    protected static Scene currentScene;
    static boolean settingsDirty;
    static boolean needsRedraw;
    static byte[] byteBuffer2;
    static int selectedSlot;
    static int slotCount;
    static int currentValue;
    static int[] keyCodes;
    static char[] charBuffer;
    static boolean muted;
    static GameScreen instance;
    static int tickCount;
    private static byte[][][] fontSlotsA;
    private static boolean loadedA;
    private static boolean loadedB;
    private static boolean isPaused;
    private static long lastTickTime;
    private static boolean dirtyFlag2;
    private static boolean flagV;
    protected static Graphics canvas;
    protected static int screenHeight;
    protected static int screenWidth;
    static int pointerX;
    static int pointerY;
    static int animFrame;
    static DataInputStream dataStream;
    static int currentIndex3;
    static int maxWaitMs = 60;
    public static final Object lock = new Object();
    protected static final Object[] cachedFonts = new Object[19];
    protected static final Sprite[] cellInfos = new Sprite[19];
    protected static final AnimSlot[] animEntries = new AnimSlot[19];
    static final String[] texts = new String[241];
    static int[] callCounts;
    private static boolean isPrimed;
    private static byte[][] entryBytesB;
    static final String[] labels;
    static byte[] byteTable;
    static int[] xPositions;
    static int[] yPositions;
    static int[] baseX;
    static int[] animTable;
    static int[] spriteOffsets;
    static int[] effectX;
    static int[] effectY;
    static int[] effectTimer;
    static final int[] levelColors;
    static final int[] levelSizes;
    static final int[] levelOffsets;
    static int[] baseRadius;
    static int[] gravityRows;
    static byte[] flagBytes;
    static int[] anchorsA;
    static int[] anchorsB;
    static int[] entityAuxA;
    static int[] entityAuxB;
    static int[] anchorX;
    static int[] anchorY;
    static int[] entityAuxE;
    static int[] slopeTable;
    static int[] heightTable;
    static int[] stiffness;
    static int[] bodyA;
    static int[] bodyB;
    static int[] bodyAx;
    static int[] bodyAy;
    static int[] bodyBx;
    static int[] animTable2;
    static boolean[] activeFlags;
    static int[] bitmasks;
    static byte[] slotValues;
    static final char[] digitChars;

    /**
     * Steps the loading of the given content. Returns true once everything is
     * loaded and at least a second has passed since loading began.
     */
    private static final boolean refreshFrame(int contentId, int[] newState,
                                              boolean force, boolean cleanup) {
        if (instance.loadingBlocked()) {
            callCounts[0] = 1;
            callCounts[1] = 0;
            return false;
        }

        long time = Clock.now();

        // The first call only records the start time and the pending count, then returns false.
        // Loading steps begin on the next call, and the one-second minimum is measured from here.
        if (!isPrimed) {
            lastTickTime = time;
            loadDbEntries(contentId);

            int percent = instance.pendingContent(contentId);
            // A pending count of 0 means nothing was pending. In that case, progress starts from 1
            // so it is never shown as zero.
            isPaused = (percent == 0);
            if (!isPaused) {
                callCounts[0] = percent;
                callCounts[1] = 0;
            } else {
                callCounts[0] = 1;
                callCounts[1] = 0;
            }
            isPrimed = true;
            return false;
        }

        // Reloading happens when flagged, when the content id changes, or when the state values
        // differ. The values are copied so that later changes to the caller's array are still
        // detected.
        if (dirtyFlag2 || contentId != currentIndex3 || arraysDiffer(newState, scratchInts)) {
            dirtyFlag2 = false;
            currentIndex3 = contentId;
            if (newState != null) {
                if (scratchInts == null || scratchInts.length != newState.length) {
                    scratchInts = new int[newState.length];
                }
                System.arraycopy(newState, 0, scratchInts, 0, newState.length);
            } else {
                scratchInts = null;
            }

            // Each step returns 0 once finished. The sum of what remains becomes the progress
            // count.
            int loaded = 0;
            if (!isPaused) {
                loaded += callCounts[0];
            }

            int stepA = loadMainResources();
            loadedA = (stepA == 0);
            loaded += stepA;

            int stepB = loadExtraResources();
            loadedB = (stepB == 0);
            loaded += stepB;

            int stepC = loadFinalResources();
            isSolid = (stepC == 0);
            loaded += stepC;

            callCounts[0] = loaded;
            if (cleanup) {
                System.gc();
            }
            return false;
        }

        // Completion requires all three steps to have returned 0 and nothing pending. It then
        // resets priming so that the next call starts over.
        if (isSolid && loadedA && loadedB && isPaused) {
            if (time - lastTickTime >= 1000L) {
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

    private static final boolean drawTimedPanel(long headerRect, long bodyRect, int headerMode, boolean drawContent) {
        drawPanelHeader(headerRect, 0, headerMode);
        int interaction = handlePanelInput(headerRect, headerRect, false, true, true, false);
        // Bit 0 of the input result marks header focus, and the body is drawn unfocused while it
        // holds. Bit 1 is the value returned.
        boolean focusA = (interaction & 0x1) != 0;
        drawFocus(focusA, false);
        drawPanelContent(bodyRect, !focusA, drawContent);
        boolean focusB = (interaction & 0x2) != 0;
        endPanel();
        return focusB;
    }

    static final boolean hasBlockedChars(String text, int groupIndex, int count, int setIndex) {
        byte tableIndex = entryBytesB[setIndex][13];
        byte[][] table = fontSlotsA[tableIndex];

        for (int offset = groupIndex; offset < groupIndex + count; ++offset) {
            char c = text.charAt(offset);
            // Braces, the bar, the soft hyphen and the zero-width space are never checked. Any
            // other character whose glyph lookup gives -2 counts as blocked.
            if (c != '{' && c != '}' && c != '|' && c != '\u00AD' && c != '\u200B') {
                if (glyphIndex(table, c) == -2) {
                    return true;
                }
            }
        }

        return false;
    }

    static boolean drawHud(boolean enableBackdrop, long frame, int dialogContext, String message) {
        int frameLeft = rectLeft(frame);
        int frameTop = rectTop(frame);
        int frameWidth = rectWidth(frame);
        int frameHeight = rectHeight(frame);
        // The pad is half the frame height. For example, a height of 20 grows the backdrop by 10
        // on every side.
        int pad = frameHeight * 2 >> 2;

        drawBackdrop(frameLeft - pad, frameTop - pad, frameWidth + (pad << 1), frameHeight + (pad << 1));
        int state = handlePanelInput(frame, frame, false, false, false, true);
        boolean hoverYes = (state & 1) != 0;
        int phase;
        if (enableBackdrop) {
            phase = selectPhase(!hoverYes, enableBackdrop);
        } else {
            phase = hoverYes ? 2 : 1;
        }

        drawFrame(frame);
        if (getState() == 62) {
            Graphics g = canvas;
            int btnY = screenHeight - 12;
            int cx = screenWidth >> 1;
            if (Config.altLayout) {
            }
            drawSoftKey(g, 41, btnY, cx, 0);
        } else {
            drawButtons(hoverYes, false, false, 0);
            drawMessage(phase, message, 3);
        }

        endPanel();
        boolean closeRequested = (state & 2) != 0;
        if (closeRequested) {
            // The close is recorded as the last key only while keys are not locked.
            if (!isKeyLocked()) {
                setLastKey(dialogContext);
            }
        }

        endPanel();
        return closeRequested;
    }

    static final boolean showDialog(boolean isExit, String title, String message, boolean isError) {
        return showDialogFull(isExit, title, message, isError, false);
    }

    static final boolean showDialogFull(boolean enableInput,
                                                        String title,
                                                        String message,
                                                        boolean isExitDialog,
                                                        boolean needsRedraw) {
        return false;
    }

    static final boolean readFlag(byte[] data, int cursor) {
        return data[cursor++] != 0;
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

    static final int nextRandom(int max) {
        // A max of 0 throws ArithmeticException. The sign of the result follows nextRandom().
        return nextRandom() % max;
    }

    static final int getEventDelay(int event) {
        // Codes that are not timed, and codes other than 32, 33, 35 and 36, give -1.
        if (isTimedEvent(byteTable[event])) {
            switch (byteTable[event]) {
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
        switch (getState()) {
            case 21:
                return cursorState21;
            case 29:
                return cursorState29;
            case 32:
                return cursorState32;
            case 41:
                return cursorState41;
            default:
                return getCurrentSlotValue();
        }
    }

    static final void updateSpriteTrack(int idx) {
        int baseXValue = baseX[idx];
        if (baseXValue - cameraX < -ScreenSize.width
                || baseXValue - cameraX > ScreenSize.width) {
            return;
        }

        setMapOffset((baseXValue << 1) + idx);
        // anim cycles over 0..1499. Only 1..1023 are drawn; outside that range frame is -1. Each
        // 300 units move 48: the first 200 move in proportion, and the last 100 stand at frame 2.
        // For example, anim 450 gives an offset of 48 + 36 = 84 and frame 3.
        int anim = (getTickCount() >> 5);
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

        xPositions[idx] = toPixels(baseXValue);
        spritePositions[idx] = baseXValue;
        animTable[idx] = frame;
    }

    public static final int getCursorLimit() {
        switch (getState()) {
            case 21:
                return instance.cursorLimit21();
            case 29:
                return instance.cursorLimit29();
            case 32:
                return instance.cursorLimit32();
            case 41:
                return instance.cursorLimit41();
            default:
                return getCurrentSlotLimit();
        }
    }

    static final void updateSpriteCurve(int idx) {
        int baseXValue = baseX[idx];
        int baseYValue = yPositions[idx];
        if (baseXValue - cameraX < (-ScreenSize.width << 1)
                || baseXValue - cameraX > (ScreenSize.width << 1)) {
            return;
        }

        setMapOffset((baseYValue << 1) + idx + (baseXValue << 1));
        int t = (getTickCount() >> 2);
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

        xPositions[idx] = toPixels(y);
        spritePositions[idx] = y;
        animTable[idx] = (lane << 12) | wave;
    }

    static final int scaleByAngle(int v) {
        // With 32-bit products, v must stay within about ±166000 here, and within ±102943 in
        // scaleByFactor.
        return (v * 12868) >> 8;
    }

    static final int scaleByFactor(int v) {
        return (v * 20861) >> 20;
    }

    static final void initStrings() {
        // Each entry keeps five comma-separated translations in one fixed language order, which
        // every entry must follow.
        labels[0] = "Game suspended,Spiel unterbrochen,Partida suspendida,Jeu interrompu,Gioco sospeso";
        labels[1] = "Enable Sounds?,Ton an?,¿Activar sonido?,Activer le son ?,Abilitare il suono?";
        labels[2] = "Loading,Laden,Cargando,Chargement,Caricamento";
        labels[3] = "Select,Wählen,Selec.,Sélect.,Selez.";
        labels[4] = "Exit,Been.,Salir,Quit.,Esci";
        labels[5] = "Continue,Weiter,Continúa,Contin.,Continua";
        labels[6] = "Yes,Ja,Sí,Oui,Sì";
        labels[7] = "No,Nein,No,Non,No";
        labels[8] = "More,Mehr,Más,Plus,Altro";
        labels[9] = "Back,Zurück,Atrás,Retour,Ind.";
        labels[10] = "Accept,Akzept,Aceptar,Accepter,Accetta";
        labels[11] = "Start,Start,Com.,Lancer,Avvia";
        labels[12] = "Yes,Ja,Sí,Oui,Sì";
        labels[13] = "No,Nein,No,Non,No";
        labels[14] = "The game is not playable in this mode. Please rotate your display.,In diesem Format ist das Spiel nicht spielbar. Bitte das Bildschirmformat wechseln.,No es posible jugar en este modo. Por favor cambia a vista normal.,Le jeu ne fonctionne pas dans ce mode. Basculer l'affichage S.V.P.,Non è possibile usare il gioco in questa modalità. Ruota lo schermo per continuare.";
        labels[15] = "st,.,º,er,º";
        labels[16] = "nd,.,º,e,º";
        labels[17] = "rd,.,º,e,º";
        labels[18] = "th,.,º,e,º";
        initTile(5, 27302);
        initTile(6, 16777215);
    }

    static final void paintCurrent() {
        showScene(currentScene);
    }

    static final void moveSprite(int idx) {
        // Positions are fixed point with 8192 units per map cell. Speed is applied at 1/16 per
        // step. Gravity is added after the next position is computed, so it only takes effect on
        // the following step.
        int nextX = anchorsA[idx] + (anchorX[idx] >> 4);
        int nextY = anchorsB[idx] + (anchorY[idx] >> 4);

        anchorY[idx] += gravityRows[idx] >> 4;
        // The speed caps differ between the two modes, and each axis is clamped separately to the
        // signed limit.
        if (muted) {
            if (abs(anchorY[idx]) > 81920) {
                anchorY[idx] = anchorY[idx] > 0 ? 81920 : -81920;
            }
            if (abs(anchorX[idx]) > 102400) {
                anchorX[idx] = anchorX[idx] > 0 ? 102400 : -102400;
            }
        } else {
            if (abs(anchorY[idx]) > 126976) {
                anchorY[idx] = anchorY[idx] > 0 ? 126976 : -126976;
            }
            if (abs(anchorX[idx]) > 69632) {
                anchorX[idx] = anchorX[idx] > 0 ? 69632 : -69632;
            }
        }

        entityAuxE[idx] += slopeTable[idx] >> 4;
        int radius = baseRadius[idx];

        if (idx == 0) {
            // scaleByAngle(80) = 80 * 12868 >> 8 = 4021, and scaleByFactor(4021) = 4021 * 20861 >>
            // 20 = 79. A clamped value therefore falls back under the 80 test on the next step.
            int scaled = scaleByFactor(entityAuxE[idx]);
            if (abs(scaled) > 80) {
                entityAuxE[idx] = scaleByAngle(entityAuxE[idx] > 0 ? 80 : -80);
            }
        }

        // Bits 1 and 8 are recomputed every step. Bit 4 is only ever set here, never cleared.
        flagBytes[idx] &= ~1;
        flagBytes[idx] &= ~8;

        // These are the covered column range i..overlap and row range minRow..j. For example,
        // nextX = 20000 with radius 3000 spans 17000..23000, which is column 2 only.
        int i = max(0, (nextX - radius) / 8192);
        int overlap = min(cellBlockA, (nextX + radius) / 8192);
        int minRow = max(0, (nextY - radius) / 8192);
        int j = min(bonusCount, (nextY + radius) / 8192);
        // When the sprite is above the map (j < 0), 16384 is added to its vertical speed and it
        // does not move this step.
        if (j < 0 || (muted && nextY < (randomSeed >> 1))) {
            anchorY[idx] += 16384;
            if (j < 0) {
                return;
            }
            if (minRow < 0) {
                minRow = 0;
            }
        }

        boolean horizontal = false;
        // Scanning stops at column 1020 whatever cellBlockA holds, so cellMap needs at least that
        // many columns, each with 8 entries.
        while (i < 1020 && i <= overlap) {
            for (int k = 0; k < 8; ++k) {
                // Each entry packs a span's top row in the high 16 bits and its bottom row in the
                // low 16 bits. A zero entry, or a span starting below row j, ends the column's
                // list, so the spans must be stored in rising order of top row.
                int cE = cellMap[i][k];
                int upY = cE >> 16;
                int downY = 0xFFFF & cE;

                if (upY - 1 == j) {
                    flagBytes[idx] |= 1;
                }
                if (cE == 0 || upY > j) {
                    break;
                }
                if (downY > minRow) {
                    flagBytes[idx] |= 4;
                    int upYPx = toPixels(upY * 8);
                    int downYPx = toPixels(downY * 8);
                    if (nextY - radius < upYPx) {
                        int hVDist = (upYPx - (nextY - (anchorY[idx] >> 4))) * 1;
                        int leftGap = i * 8192 - nextX;
                        int rightGap = nextX - (i + 1) * 8192;
                        // Vertical versus sideways resolution is picked by comparing the vertical
                        // penetration with the distance to the nearer column edge, less half the
                        // radius.
                        if (hVDist > max(leftGap, rightGap) - (radius >> 1)) {
                            nextY = upYPx - radius;
                            if (anchorY[idx] > 0) {
                                anchorY[idx] = 0;
                            }
                        } else if (abs(j - upY) > 1 || !(idx == 3 || idx == 2)) {
                            // push out sideways
                            if (i * 8192 - nextX > nextX - (i + 1) * 8192) {
                                nextX = i * 8192 - radius;
                                if (anchorX[idx] > 0) {
                                    anchorX[idx] = 0;
                                }
                            } else {
                                flagBytes[idx] |= 8;
                                nextX = (i + 1) * 8192 + radius;
                                if (anchorX[idx] < 0) {
                                    anchorX[idx] = 0;
                                }
                            }
                        }
                    } else if (nextY + radius > downYPx) {
                        int dist = max(i * 8192 - nextX, nextX - (i + 1) * 8192);
                        if (nextY - downYPx > dist - (radius >> 1)) {
                            nextY = downYPx + radius;
                            if (anchorY[idx] < 0) {
                                anchorY[idx] = 0;
                            }
                        } else if (i * 8192 - nextX > nextX - (i + 1) * 8192) {
                            nextX = i * 8192 - radius;
                            if (anchorX[idx] > 0) {
                                anchorX[idx] = 0;
                            }
                        } else {
                            nextX = (i + 1) * 8192 + radius;
                            if (anchorX[idx] < 0) {
                                anchorX[idx] = 0;
                            }
                        }
                    } else {
                        // If the sprite is embedded a second time in one step, it returns to the
                        // last free position instead of being pushed out again.
                        if (horizontal) {
                            nextX = entityAuxA[idx];
                            nextY = entityAuxB[idx];
                        } else if (anchorsA[idx] <= nextX) {
                            nextX = i * 8192 - radius;
                        } else {
                            nextX = (i + 1) * 8192 + radius;
                        }
                        flagBytes[idx] |= 8;
                        anchorX[idx] = 0;
                        horizontal = true;
                    }

                    // While resting on a span top, horizontal speed moves 256 toward zero each
                    // step and never crosses zero.
                    if (nextY - radius < upYPx && nextY + radius >= upYPx) {
                        flagBytes[idx] |= 1;
                        if (anchorX[idx] < 0) {
                            anchorX[idx] = min(anchorX[idx] + 256, 0);
                        } else {
                            anchorX[idx] = max(anchorX[idx] - 256, 0);
                        }
                    }
                }
            }

            ++i;
        }

        // The last free position is saved only on steps with horizontal speed and no full
        // embedding.
        if (!horizontal && anchorX[idx] != 0) {
            entityAuxA[idx] = anchorsA[idx];
            entityAuxB[idx] = anchorsB[idx];
        }

        // A horizontal move that would leave (0, worldWidth) is dropped and horizontal speed is
        // zeroed. The vertical position is always applied.
        if (nextX - radius > 0 && nextX + radius < worldWidth) {
            anchorsA[idx] = nextX;
        } else {
            anchorX[idx] = 0;
        }
        anchorsB[idx] = nextY;
    }

    static final void collideSprites(int link) {
        int bodyIndexA = bodyA[link];
        int bodyIndexB = bodyB[link];
        int ax = entityCenterX(bodyIndexA, bodyAx[link], bodyAy[link]);
        int ay = entityCenterY(bodyIndexA, bodyAx[link], bodyAy[link]);
        int bx = entityCenterX(bodyIndexB, bodyBx[link], animTable2[link]);
        int by = entityCenterY(bodyIndexB, bodyBx[link], animTable2[link]);
        int dx = bx - ax;
        int dy = by - ay;
        // dist is the integer square root of (dx² + dy²) >> 12, so it comes out at 1/64 of the raw
        // distance. For example, dx = 6400 and dy = 0 give 100. The link only pulls when stretched
        // past heightTable; compression is ignored. heightTable must be non-negative so that dist
        // is above zero before the divisions below.
        int dist = integerSqrt((int) ((long) dx * dx + (long) dy * dy >> 12));
        if (dist > heightTable[link]) {
            int force = (int) ((long) (dist - heightTable[link]) * stiffness[link]);
            int impulseX = (int) ((long) dx * force / dist);
            int impulseY = (int) ((long) dy * force / dist);
            // Java gives subtraction priority over the shift, so the edge difference is taken
            // first and then scaled by 256.
            impulseX += entityRightEdge(bodyIndexB, by) - entityRightEdge(bodyIndexA, ay) << 8;
            impulseY += entityLeftEdge(bodyIndexB, bx) - entityLeftEdge(bodyIndexA, ax) << 8;
            // Both bodies get equal and opposite impulses, so the pair's total momentum from the
            // link is zero.
            applyImpulse(bodyIndexA, impulseX, impulseY, ax, ay);
            applyImpulse(bodyIndexB, -impulseX, -impulseY, bx, by);
        }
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
        showText(lookupString(id));
    }

    static final void handleMenuKey(int scroll) {
        int key = getItemKey(getCurrentSlotValue());
        // Values wrap within 0..4, for example 4 + 1 gives 0 and 0 - 1 gives 4. A value of 0 also
        // turns the feature off.
        if (key == 22) {
            int val = getSecondCount() + scroll;
            if (val >= 5) {
                val = 0;
            }
            if (val < 0) {
                val = 4;
            }
            setSecondEnabled(val != 0);
            setSecondCount(val);
        } else if (key == 23) {
            int val = getThirdCount() + scroll;
            if (val >= 5) {
                val = 0;
            }
            if (val < 0) {
                val = 4;
            }
            setThirdEnabled(val != 0);
            setThirdActive(val != 0);
            setMode(val);
            setScreenState(val);
            applySettings();
        }
        needsRedraw = true;
        setLastKey(60);
        resetFrameTime();
        markDirty(true);
    }

    static final void addCounter(int delta) {
        // The check comes before the add, so selectedSlot can pass slotCount. The two digits only
        // cover 0..99.
        if (selectedSlot < slotCount) {
            selectedSlot += delta;
            charBuffer[1] = digitChars[(selectedSlot / 10)];
            charBuffer[2] = digitChars[(selectedSlot % 10)];
        }
    }

    static final void setByteValue(int value) {
        byteBuffer2[value] = (byte) readSetting(10, value, 0);
    }

    static final void markSelected(int value) {
        // Only the first slot with a matching key code is marked. Bits are 1 << i, so at most 32
        // slots can be marked.
        for (int i = 0; i < slotCount; ++i) {
            if (keyCodes[i] == value) {
                currentValue |= (1 << i);
                return;
            }
        }
    }

    static final boolean checkKey(int value) {
        return isInView(value, 0, 0);
    }

    static final int keyGroupBase(int value) {
        // Two 12-key groups are recognised; the group's first code is returned, or -1.
        if (value >= 32 && value <= 43) {
            return 32;
        }
        if (value >= 91 && value <= 102) {
            return 91;
        }
        return -1;
    }

    static final void showDefaultDialog() {
        String title = null;
        String message = null;
        showDialog(false, title, message, false);
    }
}
