package com.solsaria.piup;

import app.base.AppBase;
import app.graphics.Graphics;
import app.graphics.Image;
import app.graphics.TextFont;
import java.util.Timer;

/**
 * This is the game's canvas. It keeps all game state in static fields, and its run method is the
 * body of the worker threads.
 */
public class GameCanvas extends AppBase implements Runnable {
    static int[] layoutTable;
    static boolean layoutReady;
    static int cursorX;
    static int cursorY;
    static short[][] noteTracks;
    static int optionIndex;
    static int helpPage;
    static int lastStage;
    static int gameMode;
    static int scrollOffset;
    static int[] arrowFrames;
    static int keyCode;
    static int soundId;
    static int frameCount;
    static int barCount;
    static int barLength;
    static int beatWindow;
    static int beatCount;
    static boolean[] keyPressed;
    static int keyHeld;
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
    static int stageIndex;
    static int modeIndex;
    static boolean missFlag;
    static boolean hardMode;
    static boolean soundEnabled;
    static int score;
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
    static GameCanvas instance;
    static boolean vibrationEnabled;
    static boolean lightsEnabled;
    static boolean tutorialDone;
    static int menuCursor;
    static int keyRepeat;
    static int menuScroll;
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
    static int gridState;
    static int timeOffset;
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
    private static int frameDelay;
    private static boolean soundPlaying;
    private static boolean soundPaused;
    private static boolean soundLoaded;
    private static long startTime;
    private static boolean repaintPending;
    private static short[][] stepCharts;
    private static byte[][] imageData;
    private static byte[][] paletteData;
    private static byte[][] mapData;
    private static Image[] images;
    private static byte[] imageFlags;
    private static int imageCount;
    private static int touchX;
    private static boolean touchActive;
    private static int touchY;
    private static boolean keyLocked;
    private static boolean inputEnabled;
    private static boolean pointerDown;
    private static int pointerX;
    private static int pointerY;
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
    protected static Graphics canvas;
    protected static int screenWidth;
    protected static int screenHeight;
    static int drawX;
    static int drawY;
    static int drawAnchor;
    public static final Object lock = new Object();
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
    private static byte[][] soundData;
    private static TextFont[] fonts;
    private static int fontCount;
    private static byte[] keyMap;
    private static byte[] gameKeyMap;
    private static byte[] softKeyMap;
    private static short[] stringOffsets;
    private static byte[] stringData;
    private static int stringTableSize;
    static int inputState;
    private static final char[] charMap;
    private static final int[] colorTable;
    private static boolean[] workerDone;
    private static int workerCount;
    private static final WorkItem[] workItems;
    private static short[] soundLengths;
    private static Thread[] workers;
    static final String[] stageNames;
    private static int menuCommands;
    private static byte[][] recordBuffers;
    private static int[] recordSizes;
    private static final Clock idleClock;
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
    static StringBuffer textBuffer;
    static int[] rankScores;
    static final char[] digitChars;
    static final int[] gradeLimits;
    static final byte[] gradeIcons;
    static final byte[] stageSpeeds;
    static final int[] stageLengths;
    static final byte[] stageLevels;
    static final boolean[] stageHasBonus;
    static final boolean[] stageHasLights;
    static final boolean[] stageHasHold;
    static final boolean[] stageIsHidden;
    static final byte[] stageMusic;
    static final byte[] stageBackground;
    static final byte[] stageDancer;
    static final byte[] stageTempo;
    static final byte[] stageOffsets;
    static final byte[] stagePalettes;
    static final byte[] stageArrowSets;
    static final byte[] stageColors;
    static final byte[] stageFlags;
    static final byte[] stageModes;
    static final byte[] stageTargets;
    static final byte[] stageRewards;
    static int pageIndex;
    static int pageCount;
    static boolean pageChanged;
    private Timer timer;
    private FrameTask frameTask;

    public final void finishStage() {
        resultPending = false;
        if (stageStarted) {
            int stage = currentStage();
            // Only a missCount() of zero counts as cleared. Any other count goes to failStage and
            // skips every bonus and flag below.
            if (missCount() == 0) {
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
                    char[] timeText = timeChars;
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
                    // addPoints gets only the flat 250000. The combo share is added afterwards and
                    // goes into score alone, at 75 per full 16. For example, a combo of 40 adds 2
                    // * 75 = 150, for a bonus of 2650.
                    addPoints(stageBonus * 100);
                    stageBonus += (comboCount >> 4) * 75;
                    score += stageBonus;
                }
            } else {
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
            loadTemplate(page);
            textBuffer.append(text(-1));
            result = textBuffer.toString();
        } else {
            result = text(page);
        }
        return result;
    }

    public final String optionText() {
        return optionLabel(optionIndex);
    }

    public final String aboutText() {
        String result;
        switch (optionIndex) {
            case 0:
                {
                    // A missing descriptor attribute yields null and is shown as "Not available".
                    String version = appProperty("MIDlet-Version");
                    String versionText = version == null ? "Not available" : version;
                    String name = appProperty("MIDlet-Name");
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
        return pageText();
    }

    public final String progressText() {
        int total = countFlags(10, unlockMask, 0);
        loadTemplate(194);
        replaceArg(textBuffer, 0, "" + unlockedCount);
        replaceArg(textBuffer, 1, "" + total);
        // Text 195 is appended only when unlockedCount equals the counted total.
        if (unlockedCount == total) {
            textBuffer.append(text(195));
        }
        if (progressShown) {}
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
        return pageText();
    }

    public final String stageTitleText() {
        loadTemplate(154);
        // Stage names sit in blocks of 12: bonus names from 129 and normal names from 141. The
        // second strings follow the same pattern from 156 and 168. A stageCount from 0 to 11 stays
        // inside its block.
        replaceArg(textBuffer, 0, new StringBuilder().append("").append(text((bonusMode ? 129 : 141) + stageCount)).toString());
        replaceArg(textBuffer, 1, new StringBuilder().append("").append(text((bonusMode ? 156 : 168) + stageCount)).toString());
        return textBuffer.toString();
    }

    public final String stageInfoText() {
        // stageTitleText fills textBuffer itself, so its result is taken as a String and loaded
        // back before more is appended.
        resetBuffer(stageTitleText());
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
        // Keys are ignored while there is only one option, or before stateTime() reaches 300.
        if (optionCount() > 1 && stateTime() >= 300) {
            int step = direction(keyState());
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
        updateClockDisplay();
    }

    public final void countFrame() {
        frameCount++;
    }

    public final void resetFrames() {
        frameCount = 0;
        resetAnimation();
    }

    public final void start() {
        GameCanvas.timeOffset = 0;
        GameCanvas.gridState = 1;
        // The clock is made once and kept, so later calls to start reuse the same one.
        if (GameCanvas.clock == null) {
            GameCanvas.clock = new Clock(clockBase());
        }
        GameCanvas.clock.start();
        resetStage();
        instance.onStart();
        startMusic();
        resetTimers();
    }

    /**
     * This uses the clock made in start, so start has to have run first.
     */
    public final void pause() {
        GameCanvas.clock.pause();
        GameCanvas.gridState = 2;
    }

    /**
     * Unlike start, resume keeps timeOffset and skips onStart. It resumes the music rather than
     * starting it, and it also restores input.
     */
    public final void resume() {
        GameCanvas.clock.start();
        GameCanvas.gridState = 1;
        resetStage();
        resumeMusic();
        resumeInput();
        resetTimers();
    }

    public final void stop() {
        // Once stopped, further calls do nothing, so onStop fires once per stop.
        if (GameCanvas.gridState != 0) {
            GameCanvas.clock.stop();
            GameCanvas.gridState = 0;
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
        showTicker(modeTitle());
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
        // The blink cycle is 50 steps of 64 stateTime units, 3200 in all. The score shows for
        // steps 26 to 49, which is 1536 units of each cycle.
        int showHighScore;
        // in normal mode the high score blinks in place of the title
        if (normalMode != 0 && highScore > 0 && (stateTime() >> 6) % 50 > 25) {
            showHighScore = 1;
        } else {
            showHighScore = 0;
        }
        if (tickerEnabled()) {
            showTicker(text(normalMode != 0 ? 52 : 53));
        }
        // In normal mode the panel text is blank while the grade is shown over it. The other mode
        // always shows menuText.
        drawPanel(normalMode != 0 ? showHighScore == 0 ? titleText() : "" : menuText(), 2, true);
        if (showHighScore != 0) {
            drawGrade(Layout.titleX + (Layout.titleWidth >> 1), Layout.titleY + 8 + 27, gradeFor(highScore));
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
            showTicker(modeTitle());
        }
        drawPanel(resultText(), 2, false);
    }

    public final void paintWarning() {
        drawMessage(text(40), 2);
    }

    public final void paintMainMenu() {
        int style = gridState == 0 ? 2 : 3;
        drawPlainMenu(text(37), style);
    }

    public final void paintBlankScreen() {
        drawMenu(null, 2, true);
    }

    public final void paintOptions() {
        drawSelector(text(73), optionText(), optionIndex, optionCount(), 2);
    }

    public final void paintInGameMenu() {
        int style = gridState == 0 ? 2 : 3;
        drawMenu(text(72), style, false);
    }

    public final void paintBlinkPrompt() {
        if (blinkVisible()) {
            drawMessage(text(34), 2);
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
        drawChoice(text(70), text(68), 2);
    }

    public final void openHelpScreen() {
        enterGame();
    }

    public final void paintEnding() {
        if (beginFullPaint()) {
            prepareLayer(3, false);
        }
        resultShown = true;
        // This is the same ten-minute limit that gives no time bonus in finishStage. Over it, no
        // result is saved.
        if (elapsedMillis > 600000) {
            // The message is drawn on one line only if it fits with 24 to spare. Otherwise it goes
            // into a full-screen text box.
            if (textWidth(0, (Object) text(193)) + 24 < screenWidth) {
                drawCenteredText(0, text(193), 3);
            } else {
                drawBackground(Layout.dialogBackground);
                drawTextBox(canvas, 0, 0, screenWidth, screenHeight, text(193), 0, 0, 3, false);
                commitFrame();
            }
        } else {
            saveResult();
            showResultDialog();
        }
        endPaint();
    }

    public final void paintAbout() {
        drawDialog(text(79), 3);
    }

    public final void paintQuitConfirm() {
        if (beginFullPaint()) {
            prepareLayer(3, false);
        }
        paintQuitDialog();
        endPaint();
    }

    public final void paintScore() {
        if (tickerEnabled()) {
            showTicker(formatText(recordState() == 0 ? 198 : 197, score));
        }
        drawPanel(resultText(), 2, true);
    }

    public final int visibleRows() {
        return 4;
    }

    public final int visibleColumns() {
        return 2;
    }

    public final void openMenuScreen() {
        enterMenu();
    }

    public final void paintSoundPrompt() {
        drawChoice(text(34), text(67), 2);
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
        fillBackgroundColor(Layout.menuBackground, true, 16245638);
    }

    public final void paintHelp() {
        drawPlainMenu(text(65), 3);
    }

    public final void paintHelpBlink() {
        if (blinkVisible()) {
            drawMessage(text(65), 3);
        }
    }

    public final void paintInfoDialog() {
        drawDialog(text(186), 3);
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
        loadImages();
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
        setKeyRepeat(1000);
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
    void onStart() {}

    void onStop() {}

    void onInit() {}

    public final void paintPause() {
        if (beginOverlayPaint()) {
            prepareLayer(5, false);
            paintPauseMenu();
            endPaint();
        }
    }

    public final void paintResultScreen() {
        if (beginOverlayPaint()) {
            int grade = resultGrade();
            prepareLayer(5, false);
            drawBackground(Layout.resultBackground);
            fillBackground(Layout.resultBackground, true);
            if (0 == 0) {
                drawGrade(Layout.resultWidth >> 1, Layout.resultHeight - 54, grade);
            }
            loadTemplate(0 != 0 ? -1 : 190);
            replaceArg(textBuffer, 0, "" + score);
            StringBuffer buffer = textBuffer;
            // Grade texts are numbered from 205, one per grade index. paintGradeScreen uses the
            // same offset.
            grade += 205;
            replaceArg(buffer, 1, text(grade));
            // Text 191 is added only when the score equals the high score.
            replaceArg(textBuffer, 2, score == highScore ? text(191) : "");
            // The box ends 54 above the bottom of the screen, leaving room for the grade drawn
            // near the bottom.
            drawTextBox(canvas, 0, 0, screenWidth, screenHeight - 54, textBuffer.toString(), 1, 7, 3, false);
            commitFrame();
            endPaint();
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
        drawDialog((String) null, 3);
    }

    public final void paintGameBackground() {
        fillBackgroundColor(Layout.gameBackground, true, 16710621);
    }

    public final void paintStageBackground() {
        // The pause background is used only in mode 1, once the stage has started.
        fillBackgroundColor(gameMode == 1 && stageStarted ? Layout.pauseBackground : Layout.gameBackground, true, 16710621);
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
            prepareLayer(3, false);
            endPaint();
            drawBackground(Layout.resultBackground);
            fillBackground(Layout.resultBackground, true);
            commitFrame();
            drawText(1, text(188), Layout.panelX + (Layout.panelWidth >> 1), Layout.panelY + 8, 17);
            int grade = gradeFor(score);
            drawGrade(Layout.panelX + (Layout.panelWidth >> 1), Layout.panelY + 27 + lineHeight(1) + 16, grade);
            // With a line height of 16, the text starts 102 below panelY. The box height subtracts
            // that same offset, so the box ends at the panel's bottom edge.
            int textTop = Layout.panelY + 54 + lineHeight(1) + 32;
            drawTextBox(canvas, Layout.panelX, textTop, Layout.panelWidth, Layout.panelHeight - (textTop - Layout.panelY), text(grade + 205), 1, 1, 17, false);
        }
    }

    public final void paintLoadingAbout() {
        drawTitleBar(text(66), 4);
    }

    public final void loadPublisherSplash() {
        splashImage = loadImage(resourcePath("/splash-publisher.png"));
    }

    public final void loadStudioSplash() {
        splashImage = loadImage(resourcePath("/splash-studio.png"));
    }

    public final void loadGameSplash() {
        splashLandscape = loadImage(resourcePath("/splash-game-landscape.png"));
        splashPortrait = loadImage(resourcePath("/splash-game-portrait.png"));
    }

    public final void loadPartnerSplash() {
        splashImage = loadImage(resourcePath("/splash-partner.png"));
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
            prepareLayer(0, false);
        }
    }

    public final void refresh() {
        repaintNow(true);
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
            releaseKeys();
            stopSounds();
            if (needsRepaint) {
                prepareRepaint();
                paintAll(true);
                flushScreen();
            }
            return;
        }
    }

    public final void finishPaint() {
        if (debugUntil > 0) {
            // The test screen stays up, redrawn each frame, until currentTime() is more than 2500
            // past debugUntil. debugUntil is then cleared.
            if (debugUntil >= currentTime() - 2500) {
                canvas.setColor(16777215);
                canvas.fillRect(0, 0, Screen.width, Screen.height);
                canvas.setColor(0);
                canvas.drawString(new StringBuilder().append("TST ").append(testHook != null).toString(), Screen.width / 2, Screen.height / 2, 17);
                repaintNow(true);
            } else {
                debugUntil = 0;
            }
        }
        // canvas only holds a Graphics during a paint pass and is null afterwards.
        canvas = null;
    }

    @Override
    public final void run() {
        // Each worker thread claims a slot index under the workers lock. A thread that gets -1 has
        // no slot and exits without running anything. If workers is null, the thread does nothing
        // at all.
        int currentThreadIndex = -1;
        if (workers != null) {
            synchronized (workers) {
                currentThreadIndex = nextWorkerIndex();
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
            if (workers != null) {
                synchronized (workers) {
                    if (!isWorkerReused(currentThreadIndex)) {
                        releaseWorker(currentThreadIndex);
                    }
                }
            }
        }
    }

    public final void requestExit() {
        exitApp();
    }
}
