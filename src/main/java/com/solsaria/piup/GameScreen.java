package com.solsaria.piup;

import app.base.AppBase;
import app.graphics.Graphics;
import java.io.DataInputStream;
import app.graphics.Image;
import app.graphics.TextFont;

public class GameScreen extends GameCanvas implements Runnable {
    static int[] spriteStates;
    static int[] spritePositions;
    static int[] spriteTargets;
    static int spriteCursor;
    static int levelCount;
    static int levelTimer;
    static int worldWidth;
    static boolean settingsDirty;
    static boolean needsRedraw;
    static int selectedSlot;
    static int currentValue;
    static int tickCount;
    private static long lastTickTime;
    private static boolean dirtyFlag2;
    private static boolean flagV;
    static int maxWaitMs = 60;
    private static boolean isPrimed;
    static int[] effectTimer;
    static int[] entityAuxA;
    static int[] entityAuxB;
    static int[] entityAuxE;
    static int[] bodyB;
    static int[] bodyAx;
    static int[] bodyBx;
    static boolean[] activeFlags;

    /**
     * Steps the loading of the given content. Returns true once everything is
     * loaded and at least a second has passed since loading began.
     */
    static final boolean refreshFrame(int contentId, int[] newState,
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
            collectDbEntries(contentId);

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

            int stepA = countMissingImages();
            loadedA = (stepA == 0);
            loaded += stepA;

            int stepB = loadExtraResources();
            loadedB = (stepB == 0);
            loaded += stepB;

            int stepC = countUnloadedEntries();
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
        pushClip(headerRect, 0, headerMode);
        int interaction = encodeFlags(headerRect, headerRect, false, true, true, false);
        // Bit 0 of the input result marks header focus, and the body is drawn unfocused while it
        // holds. Bit 1 is the value returned.
        boolean focusA = (interaction & 0x1) != 0;
        drawFrame(focusA, false);
        fillBackgroundColor(bodyRect, drawContent, focusA ? 0xfefbdd : 0xf7e386);
        boolean focusB = (interaction & 0x2) != 0;
        popClip();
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
                if (glyphIndex(table, c, -2) == -2) {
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

        pushClip(packCoords(frameLeft - pad, frameTop - pad, frameWidth + (pad << 1), frameHeight + (pad << 1)), 0, 0);
        int state = encodeFlags(frame, frame, false, false, false, true);
        boolean hoverYes = (state & 1) != 0;
        int phase;
        if (enableBackdrop) {
            phase = getFont(!hoverYes, enableBackdrop);
        } else {
            phase = hoverYes ? 2 : 1;
        }

        pushClip(frame, 0, 0);
        if (getCurrentState() == 62) {
            Graphics g = canvas;
            int btnY = screenHeight - 12;
            int cx = screenWidth >> 1;
            if (ScreenLayout.landscape) {
            }
            drawTile(g, 41, cx, btnY, 0);
        } else {
            drawPanel(hoverYes, false, false, 0);
            drawText(phase, message, 3);
        }

        popClip();
        boolean closeRequested = (state & 2) != 0;
        if (closeRequested) {
            // The close is recorded as the last key only while keys are not locked.
            if (!flagLocked) {
                setLastKey(dialogContext);
            }
        }

        popClip();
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
    static final boolean decodeImage(int[] palette, byte[] indexedData,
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
        switch (getCurrentState()) {
            case 21:
                return scrollPos;
            case 29:
                return menuSelection;
            case 32:
                return cursorState32;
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

        setMapOffset((baseXValue << 1) + idx);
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

        xPositions[idx] = toPixels(baseXValue);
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
        currentScene.renderFrame();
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
        int key = getItemKey(getCurrentStateParam());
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
            setChannelEnabled(val != 0, 1);
            setChannelVolume(val, 1);
        } else if (key == 23) {
            int val = getThirdCount() + scroll;
            if (val >= 5) {
                val = 0;
            }
            if (val < 0) {
                val = 4;
            }
            setChannelEnabled(val != 0, 2);
            refreshBoard(val != 0);
            setMode(val);
            setScreenState(val);
            saveSettings();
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
        byteBuffer2[value] = (byte) readTable(10, value, 0);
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
    static int[] scratchInts;
    static byte[][] dataBlocks;
    static int scoreAccum;
    static int[] itemOffsets;
    static volatile boolean isRunning;
    static int keyState;
    static int nodeCount;
    static boolean redrawPending;
    static int defaultFieldWidth;
    static int gridOriginX;
    static int fieldHeight;
    static int fieldWidth;
    static int originY;
    static int layoutTop;
    static int bitmapIndex;
    static int topOffset;
    static boolean[] cellDirty;
    static short[] shortsA;
    static short[] shortsB;
    static Graphics canvasSurface;
    static int bufferWidth;
    static boolean facingRight;
    static boolean impactPending;
    static boolean flagB;
    static int firstVisible;
    static int visibleCount;
    static boolean keepSelectionVisible;
    private static boolean pendingSave;
    private static int fontId;
    private static int timerStart;
    private static int timerNow;
    private static boolean firstCuePlayed;
    private static boolean secondCuePlayed;
    private static boolean cuesEnabled;
    private static int[] keyQueue2;
    static int posX;
    static int posY;
    static int posZ;
    private static int keyBuffer2;
    static volatile int frameSync;
    private static int deadline;
    private static boolean syncSuspended;
    private static int pagerIndex;
    private static int depth;
    private static int[] ranges;
    private static int[] indices;
    static int[] slotMovesA;
    static int[] slotMovesB;
    static int[] slotDirtyA;
    static int[] velocities;
    static int[] stiffness;
    static int[] arrayBe;
    static int[] arrayBf;
    static int[] bodyAy;
    static int[] arrayBh;
    static boolean[] slotFlags;
    static short[] cellBlockB;
    static byte[] tileFlags;
    static final byte[] animTypeLast = new byte[9];
    static final boolean[] animFlagA = new boolean[2];
    static final boolean[] animFlagB = new boolean[2];
    static final boolean[] animFlagC = new boolean[2];
    static final boolean[] animFlagD = new boolean[2];
    static final byte[] animFramesD = {0, 1, 0, 1, 0};
    static final byte[] animFramesE = {0, 1, 0, 1};
    static final byte[] animDataW = {0, 1};
    static final byte[] animDataX = {0, 1};
    static final byte[] animDataY = {0};
    static final byte[] animDataZ = {0, 1};
    static final byte[] dugFramesB = {0, 1};
    static final byte[] dugFramesC = {0, 1, 2};

    static final void applySlotUpdates() {
        // The bounds 15 and 9 must match clearSlotUpdates and the lengths of slotDirtyA and
        // heightTable.
        for (int i = 0; i < 15; i++) {
            if (slotDirtyA[i] != 0) {
                moveSprite(i);
            }
        }
        for (int i = 0; i < 9; i++) {
            if (heightTable[i] != 0) {
                collideSprites(i);
            }
        }
    }

    static final boolean isSlotActive(int slot) {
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
        int cameraW = bufferWidth;
        int cameraH = bufferLength;
        // The buffer is square, sized to the larger buffer dimension, so the old one is kept only
        // when that side is unchanged.
        int size = max(bufferWidth, bufferLength);
        if (canvasBuffer != null &&
                (canvasBuffer.getWidth() != size ||
                        canvasBuffer.getHeight() != size))
            canvasBuffer = null;
        if (canvasBuffer == null) {
            canvasBuffer = Image.createBlank(size, size);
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
    static boolean isItemVisible(int slot) {
        return hasSlotData(slot) &&
                (isKeyDown(readTable(6, slot, 0)) ||
                        containsSetting(slot));
    }

    static int readEntryHeight(int index) {
        byte[] entry = entryBytes[index];
        // Bytes 3 and 4 form a big-endian unsigned 16-bit value; 0x01, 0x2C gives 300.
        int high = (entry[3] & 0xFF) << 8;
        return high | (entry[4] & 0xFF);
    }

    static final void requestFullRedraw() {
        needsRefresh = true;
        setRedrawFlag();
    }

    static int readEntryValue(int index) {
        return spriteData[index][spriteWidth(index) * 4 + 8];
    }

    static final void resetMouseState() {
        // Both coordinates become -1 together.
        gridOriginX = fieldHeight = -1;
        fieldWidth = defaultFieldWidth;
    }

    static final int computeEntryEnd(int index) {
        byte[] entry = entryBytesB[index];
        // Bytes 3 and 4 are added as signed bytes, so a stored value of 0x80 or more lowers the
        // result.
        int offset = frameBaseOffset(readHeaderWord(entry)) + entry[3];
        return offset + entry[4];
    }

    static final void setRedrawFlag() {
        redrawPending = true;
    }

    private static final int readEntryWidth(int index) {
        byte[] entry = entryBytesB[index];
        int base = frameBaseOffset(readHeaderWord(entry));
        // Same base as computeEntryEnd, with byte 5 in place of byte 4.
        return entry[3] + base + entryBytesB[index][5];
    }

    static void initLayout() {
        originX = 0;
        originY = 0;
        runStart = ScreenSize.width - originX;
        heightCells = ScreenSize.height - originY - originY;

        // Packs the layout rectangle into one value.
        lastTime = ((long) originX << 48) |
                ((long) originY << 32) |
                runStart << 16 |
                heightCells;

        randomSeed = toPixels(heightCells) >> 1;
        colCount = toPixels(runStart) >> 1;

        layoutTop = 0 + 26;
        layoutBottom = heightCells - 52;
        barHeight = ScreenLayout.largeScreen ? 3 * 48 : 48 * 3 / 2;

        bitmapIndex = (ScreenSize.width >> 1) + ((blinkTimer >> 1)) - 22;
        topOffset = (ScreenSize.width >> 1) + ((layoutStartY >> 1)) - 22;
        padding = 0 + 12;

        // One column per full 48-pixel cell plus one spare, or two spares when a partial cell
        // remains, so the buffer still covers the view when it is scrolled by part of a cell. A
        // width of 240 gives 5 + 1 = 6 columns, and 250 gives 5 + 2 = 7.
        bitmapOffset = (runStart / 48) + ((runStart % 48) > 0 ? 2 : 1);
        gridRows = (heightCells / 48) + ((heightCells % 48) > 0 ? 2 : 1);
        // One dirty flag per buffer cell, columns times rows.
        cellDirty = new boolean[bitmapOffset * gridRows];
        // Buffer size in pixels; 6 columns give 288.
        bufferWidth = bitmapOffset * 48;
        bufferLength = gridRows * 48;
        // With a height of 320 and origin 0, cursorY is 213 and cameraY is 106.
        cursorY = originY + heightCells * 2 / 3;
        cameraY = originY + heightCells / 3;

        updateMenuLabel();
        requestFullRedraw();

        // Only an existing buffer is rebuilt to the new size. A missing one waits for the first
        // createCanvasBuffer call.
        if (canvasBuffer != null) createCanvasBuffer();
    }

    // Collects digits between '*' and '#' and runs the command for the entered code.
    static final void handleKeyInput(int key) {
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
                        toggleCheck();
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

    static String getLanguageName(int index) {
        String langPacks = "English,Deutsch,Espa\u00f1ol,Fran\u00e7ais,Italiano";
        return extractField(langPacks,
                indexOfWord("en,de,es,fr,it", extractField(languageList, index, ',')),
                ',');
    }

    static final boolean updateAnimation(int index) {
        // -0x80 (-128) marks an empty key slot, here and in the name and id getters below.
        if (keyQueue[index] != -0x80) {
            setLastKey(keyQueue[index]);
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
        canvas.setRgb(0);
        canvas.drawLine(x1, y1, x2, y2);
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
            drawIcon(anchorsA[index], anchorsB[index] + baseRadius[index] * 5 / 8);
            animFlagC[side] = true;
        }
        // An impact cancels a pending state 3.
        if (impactPending && (flagBytes[index] & 1) != 0) {
            drawIcon(anchorsA[index], anchorsB[index] + baseRadius[index] * 5 / 8);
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
        drawTile(canvas, index + 44 - 2, x1, y1, frame);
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
        g.setRgb(color);
        // The two overlapping fills leave each corner pixel unpainted, giving one-pixel rounded
        // corners.
        fillIfPositive(g, 0, 1, screenWidth, screenHeight - 2);
        fillIfPositive(g, 1, 0, screenWidth - 2, screenHeight);
    }

    static final void scheduleTask(int delay) {
        drawFadeBar(300, delay, 0, 0x4);
    }

    static final int getProgressPercent() {
        // Elapsed time since timerStart, set against the span from timerStart to deadline.
        return min(getTimerValue() - timerStart,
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

    // Fits as many item labels as possible into the available width and returns the width left over.
    static int layoutVisibleItems(int font) {
        // The font id also serves as the edit state, and only the low 16 bits of the configured
        // time are used as the width.
        int available = (int) getTimeForEditState(font) & 0xffff;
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

    static long getZoneStartForEditState(int editState) {
        long time = 0;
        // States 0 and 1 share the normal settings, and any other state returns 0.
        switch (editState) {
            case 0:
            case 1:
                time = ScreenLayout.layout32;
                break;
            case 2:
                time = ScreenLayout.layout54;
                break;
            case 3:
                time = ScreenLayout.layout67;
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
                time = ScreenLayout.layout59;
                break;
            case 3:
                time = ScreenLayout.layout72;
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
                time = ScreenLayout.layout61;
                break;
            case 3:
                time = ScreenLayout.layout61;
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
                time = ScreenLayout.layout62;
                break;
            case 3:
                time = ScreenLayout.layout62;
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

    static final int getCurrentStateParam() {
        return stateParams[currentLevel2];
    }

    static long getTimeOffsetForZones(int editState) {
        long time = 0;
        switch (editState) {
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

    static final void resetScoreBoard() {
        scoreBoard.reset();
    }

    static final void updateStateTick() {
        // Fires event 54 on every tick once timerNow reaches deadline, not only once.
        if (timerNow >= deadline) {
            handleEvent(54);
        }
        int flags = readTable(0, currentLevel2, 0);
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
                playCue(readTable(0, currentLevel2, 1) >> 8 & 0xff);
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
        drawList(value, 0);
    }

    static final void resetSelection() {
        clickCount = 0;
        depth = -1;
    }

    static final void clearSelectionFor(int value) {
        if (isActive() || isPointerUp()) {
            applyScreenState(value, false);
            drawList(0, 0);
            showDefaultDialog2();
        }
    }

    static final char readChar(byte[] bytes, int offset) {
        // Big-endian UTF-16 unit. The unmasked high byte only affects bits that the char cast
        // drops, so 0x00, 0x41 gives 'A'.
        return (char)
                ((bytes[offset] << 8) | (bytes[offset + 1] & 0xFF));
    }

    static final int glyphWidth(int font, char ch) {
        return fontFaces[font].measure(ch);
    }

    static final int weightedBlend(int from, int fromWeight, int to, int toWeight) {
        // The target weight becomes a fraction of 256: weights 1 and 3 give 192. Two zero weights
        // throw ArithmeticException.
        return blendRgb(from, to, (toWeight << 8) / (fromWeight + toWeight));
    }

    static final int drawText(int font, Graphics g, Object text, int start, int length, int x, int y, int anchor) {
        int width;
        // An empty run returns 0 without reading the font entry.
        if (length == 0) {
            width = 0;
        } else {
            byte[] entry = entryBytesB[font];
            // Entry bytes 3 to 14 are used as signed values.
            int drawY = y + entry[3];
            int sprite = readHeaderWord(entry);
            int lineHeight = computeEntryEnd(font);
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
                overlaySprite = readEntryKey(entry);
                spriteHeight(overlaySprite);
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
                            fillIfPositive(g, penX, drawY, spriteHeight(sprite), lineHeight);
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
                    penX = penX + advance + measureChar2(font, ch);
                    previousFrame = frame;
                }
            }
            // Measured from x after alignment, so the width is the same for every anchor.
            width = penX - x;
        }
        return width;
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
}
