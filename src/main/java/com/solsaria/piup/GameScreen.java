/*
 * Holds the shared static state of a game canvas and the helpers that work on it: screen layout,
 * an off-screen buffer, per-frame update and render, timed sound cues, and five-language UI
 * labels. initLayout derives the play area and a cell grid of 48-pixel cells from the screen size,
 * then resizes the square canvas buffer through createCanvasBuffer if one already exists.
 * advanceTick, flushAndRedraw and updateViewSynced synchronize on the same lock, so a frame's
 * update and its render never interleave. updateStateTick fires cues and events each tick, using
 * private flags so that some cues sound only once.
 */
package com.solsaria.piup;

import app.graphics.Image;

public class GameScreen extends GameCanvas implements Runnable {
    static int[] spriteStates;
    static int[] spriteTargets;
    static int spriteCursor;
    static int levelCount;
    static int levelTimer;
    static boolean settingsDirty;
    static int tickCount;
    private static boolean flagV;
    static int[] effectTimer;
    static boolean[] activeFlags;


    /**
     * Bit 0 of the touch result picks the highlight colour for both the frame and the body fill,
     * and bit 1 is returned to the caller; popState comes after both draws so they run under the
     * state pushed for headerRect.
     */
    private static final boolean drawTouchButton(long headerRect, long bodyRect, int headerMode, boolean drawContent) {
        pushState(headerRect, 0, headerMode);
        int interaction = checkTouch(headerRect, headerRect, false, true, true, false);
        boolean focusA = (interaction & 0x1) != 0;
        drawFrame(focusA, false);
        fillBackgroundColor(bodyRect, drawContent, focusA ? 0xfefbdd : 0xf7e386);
        boolean focusB = (interaction & 0x2) != 0;
        popState();
        return focusB;
    }

    /**
     * Scans text from groupIndex for count characters and returns true at the first character that
     * glyphIndex, called with fallback -2, reports as -2 in the glyph table chosen by byte 13 of
     * the font entry; count 0 returns false, and the range must lie inside the string.
     */
    static final boolean hasBlockedChars(String text, int groupIndex, int count, int setIndex) {
        byte tableIndex = fontEntries[setIndex][13];
        byte[][] table = glyphFrames[tableIndex];

        for (int offset = groupIndex; offset < groupIndex + count; ++offset) {
            char c = text.charAt(offset);
            // Braces, the pipe, the soft hyphen and the zero-width space are skipped, so they
            // never count as missing even when the table lacks them.
            if (c != '{' && c != '}' && c != '|' && c != '\u00AD' && c != '\u200B') {
                if (glyphIndex(table, c, -2) == -2) {
                    return true;
                }
            }
        }

        return false;
    }


    /**
     * Passes its four arguments in order to showDialogFull, with needsRedraw always false.
     */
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

    /**
     * Any nonzero byte reads as true, so both 1 and -1 give true.
     */
    static final boolean readFlag(byte[] data, int cursor) {
        return data[cursor] != 0;
    }




    /**
     * Java's % keeps the sign of the dividend, so a negative nextRandom() gives a result in
     * -(max-1)..0, and max 0 throws ArithmeticException.
     */
    static final int nextRandom(int max) {
        return nextRandom() % max;
    }








    /**
     * Each label holds five comma-separated translations in a fixed order: English, German,
     * Spanish, French, Italian; no translation may contain its own comma, or the split would
     * shift.
     */
    static final void initStrings() {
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
        // Ordinal suffixes for numbers ending in 1, 2, 3 and all others, e.g. English st, nd, rd,
        // th; German uses a period for every case.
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








    /**
     * The same value is both the byteBuffer2 index and the row read from table 10, and the cast
     * keeps only the low 8 bits of the table value.
     */
    static final void setByteValue(int value) {
        byteBuffer2[value] = (byte) readTable(10, value, 0);
    }


    static final boolean isEntityInView(int value) {
        return isInView(value, 0, 0);
    }

    /**
     * Maps each of two 12-key ranges to its first code, e.g. 40 gives 32 and 95 gives 91, so value
     * minus the base is an offset of 0 to 11; anything else gives -1.
     */
    static final int keyGroupBase(int value) {
        if (value >= 32 && value <= 43) {
            return 32;
        }
        if (value >= 91 && value <= 102) {
            return 91;
        }
        return -1;
    }

    static final void showDefaultDialog() {
        showDialog(false, null, null, false);
    }
    static byte[][] dataBlocks;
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
    static int bufferWidth;
    private static int fontId;
    private static int timerNow;
    private static boolean firstCuePlayed;
    private static boolean secondCuePlayed;
    private static boolean cuesEnabled;
    private static int[] keyQueue2;
    static int posX;
    static int posY;
    static int posZ;
    private static boolean syncSuspended;
    private static int pagerIndex;
    private static int[] ranges;
    private static int[] indices;
    static int[] slotMovesA;
    static int[] slotMovesB;
    static boolean[] slotFlags;
    static short[] cellBlockB;
    static byte[] tileFlags;



    /**
     * Zeroes only the first 15 entries of bodyWeights and the first 9 of heightTable, so both
     * arrays must be at least that long.
     */
    static final void clearSlotUpdates() {
        for (int i = 0; i < 15; i++)
            bodyWeights[i] = 0;
        for (int i = 0; i < 9; i++)
            heightTable[i] = 0;
    }


    /**
     * The buffer is square, with its side set to the larger of the grid's pixel width and height;
     * an existing image is kept only if it already has exactly that size, and it is otherwise
     * replaced along with its graphics context.
     */
    static final void createCanvasBuffer() {
        int size = max(bufferWidth, bufferLength);
        if (canvasBuffer != null &&
                (canvasBuffer.getWidth() != size ||
                        canvasBuffer.getHeight() != size))
            canvasBuffer = null;
        if (canvasBuffer == null) {
            canvasBuffer = Image.createBlank(size, size);
            canvasSurface = canvasBuffer.getGraphics();
        }
        needsRefresh = true;
    }





    static final void requestFullRedraw() {
        needsRefresh = true;
        setRedrawFlag();
    }


    static final void resetMouseState() {
        // -1 in gridOriginX and fieldHeight marks that no position is held.
        gridOriginX = fieldHeight = -1;
        fieldWidth = defaultFieldWidth;
    }


    static final void setRedrawFlag() {
        redrawPending = true;
    }

    /**
     * Entry bytes are signed, so a stored value above 127 is subtracted from the result.
     */
    private static final int readEntryWidth(int index) {
        byte[] entry = fontEntries[index];
        int base = frameHeightOf(readHeaderWord(entry));
        // Same base as bitmapLineHeight, with byte 5 in place of byte 4.
        return entry[3] + base + fontEntries[index][5];
    }

    static void initLayout() {
        originX = 0;
        originY = 0;
        playWidth = ScreenSize.width - originX;
        playHeight = ScreenSize.height - originY - originY;

        // Packs the layout rectangle into one value.
        lastTime = ((long) originX << 48) |
                ((long) originY << 32) |
                playWidth << 16 |
                playHeight;

        randomSeed = toFixed(playHeight) >> 1;
        colCount = toFixed(playWidth) >> 1;

        layoutTop = 26;
        layoutBottom = playHeight - 52;
        // 144 pixels on large screens, otherwise 72.
        barHeight = ScreenLayout.largeScreen ? 3 * 48 : 48 * 3 / 2;

        bitmapIndex = (ScreenSize.width >> 1) + ((blinkTimer >> 1)) - 22;
        topOffset = (ScreenSize.width >> 1) + ((layoutStartY >> 1)) - 22;
        padding = 12;

        // A partial cell adds two columns and an exact fit adds one, so the grid is always wider
        // than the play area: width 240 gives 6 columns (288 px), width 250 gives 7.
        bufferCols = (playWidth / 48) + ((playWidth % 48) > 0 ? 2 : 1);
        gridRows = (playHeight / 48) + ((playHeight % 48) > 0 ? 2 : 1);
        cellDirty = new boolean[bufferCols * gridRows];
        bufferWidth = bufferCols * 48;
        bufferLength = gridRows * 48;
        // The cursor line sits two thirds down the play area and the camera line one third down,
        // e.g. 213 and 106 for height 320.
        cursorY = originY + playHeight * 2 / 3;
        cameraY = originY + playHeight / 3;

        updateMenuLabel();
        requestFullRedraw();

        // Only an existing buffer is resized here; before the first creation no image is made.
        if (canvasBuffer != null) createCanvasBuffer();
    }





    /**
     * Holds the lock shared with flushAndRedraw while keys are drained and state is updated, so a
     * render cannot see half an update.
     */
    static final void advanceTick() {
        synchronized (lock) {
            frameCount++;
            instance.drainKeys();
            updateAll();
        }
    }

    static final void flushAndRedraw() {
        synchronized (lock) {
            // When pendingSave is set, refreshView runs both before and after the render.
            if (pendingSave)
                refreshView();
            currentScene.renderFrame();
            refreshView();
        }
    }



    static final void updateViewSynced() {
        synchronized (lock) {
            updateView();
        }
    }





    static final void updateView() {
        tryResume(true);
    }








    static final Clock getGameClock() {
        return gameClock;
    }

    /**
     * List type 2 maps to layout59 and 3 to layout72; any other type gives 0.
     */
    static long getZoneEndForEditState(int listType) {
        long time = 0;
        switch (listType) {
            case 2:
                time = ScreenLayout.layout59;
                break;
            case 3:
                time = ScreenLayout.layout72;
                break;
        }
        return time;
    }








    static final int getSelectedSlot() {
        return fontId;
    }





    static final void pauseTimer() {
        gameClock.pause();
    }

    static final void resumeTimer() {
        gameClock.resume();
    }

    static final void stopTimer() {
        gameClock.stop();
    }

    /**
     * -1 means no event is pending and returns false; this method does not clear pendingEvent.
     */
    static final boolean processPendingEvent() {
        return pendingEvent != -1 ? handleEvent(pendingEvent) : false;
    }


    /**
     * Order matters: the deadline event fires first, then the low byte of column 0 is played as a
     * cue on every tick. When cues are enabled, the top byte of that word and bits 8-15 of column
     * 1 play once each, and after its flag is set a cue is not replayed here. Example: flags
     * 0x12000034 plays 0x34 each tick and 0x12 once, with >>> keeping the top byte unsigned.
     */
    static final void updateStateTick() {
        if (timerNow >= deadline) {
            handleEvent(54);
        }
        int flags = readTable(0, currentScreen, 0);
        playCue(flags & 0xff);
        if (cuesEnabled) {
            if (!firstCuePlayed) {
                firstCuePlayed = true;
                playCue(flags >>> 24);
            }
            if (!secondCuePlayed) {
                secondCuePlayed = true;
                playCue(readTable(0, currentScreen, 1) >> 8 & 0xff);
            }
        }
        if (activeMenu != null) {
            activeMenu.update();
            refreshPager();
        }
        if (isInGame() && stageStarted) tickStage();
    }

    static final void syncIfNeeded() {
        // Skipped while syncSuspended is set; prepareSync must precede commitSync, and onSynced
        // runs only after both.
        if (!syncSuspended && needsSync()) {
            prepareSync();
            commitSync();
            instance.onSynced();
        }
    }



    /**
     * Redraws only while the pointer is held or just released, painting background, list and then
     * soft-key labels, so the labels end up on top.
     */
    static final void clearSelectionFor(int value) {
        if (isPointerHeld() || isPointerReleased()) {
            drawScreenBackground(value, false);
            drawList(0, 0);
            drawSoftKeyLabels();
        }
    }




}
