package com.solsaria.piup;

import app.base.AppBase;
import app.graphics.Graphics;
import app.graphics.Image;

public class GameCanvas extends AppBase implements Runnable {
    static int currentLevel;
    static int textIndex;
    static volatile boolean showLoadingText;
    static int gameState;
    static int tick;
    static int subState;
    static int cameraX;
    static int cameraY;
    static int cameraX2;
    static int cameraY2;
    static int menuIndex;
    static int halfViewHeight;
    static int halfViewWidth;
    static int visibleColumns;
    static int visibleRows;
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
    static int itemTotal;
    static int menuCount;
    static int menuTop;
    static int menuSelection;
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
    static GameCanvas instance;
    static boolean animationEnded;
    static boolean levelWon;
    static int frameCount;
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
    protected static Graphics canvas;
    static int score;
    static int lives;
    static String statusText;
    static int frameDelay;
    public static final Object lock = new Object();
    protected static final Object[] soundData = new Object[19];
    protected static final Sound[] sounds = new Sound[19];
    private static boolean[] channelEnabled = {true, true, true};
    private static int[] channelVolume = {3, 3, 3};
    private static int[] savedChannelVolume = {3, 3, 3};
    private static boolean[] channelPlaying = new boolean[3];
    static final String[] texts = new String[241];
    static int keyPressed;
    static int keyHeld;
    static int[] keyCodes;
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
    static final int[] levelOffsets;
    static final int[] levelSizes;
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
    static StringBuffer textBuffer;
    static final int[] colorTable;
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
    static final int[] animFrameTick;
    static final byte[] menuLayout;
    static final byte[] dialogLayout;
    static final byte[] hudLayout;

    static final int lookupValue(int id, String name) {
        // name is not used, and the value comes from readValue alone.
        return readValue(id, false);
    }

    static final int getHighShort(long value) {
        // Bits 32-47, so 0x0001234500000000L gives 0x2345.
        return (int) (value >> 32) & 0xffff;
    }

    // Little-endian 16-bit value stored at offset 7.
    private static final int readHeaderWord(byte[] data) {
        return data[7] & 0xff | (data[8] & 0xff) << 8;
    }

    static long getTimestamp(int source, boolean flag) {
        long time;
        // Sources 0 and 1 share the frame time, and every other source gives 0. flag is not used.
        switch (source) {
            case 0:
            case 1:
                time = Device.frameTime;
                break;
            default:
                time = 0L;
                break;
        }
        return time;
    }

    public static final void playMusic(int track) {
        sendMusicCommand(6, 63, 0, track);
    }

    static final void drawGlyph(int glyph, int x, int y, boolean large) {
        Graphics graphics = canvas;
        int image = large ? 14 : 13;
        int info = glyphInfo[glyph];
        // The low 12 bits hold the width and bits 12-19 the frame. For example, 0x05008 is width
        // 8, frame 5, and a large glyph is raised by 16.
        int width = info & 0xfff;
        drawSprite(graphics, image, x, y - (large ? width << 1 : width), info >> 12 & 0xff);
    }

    static final void restoreClip(Graphics graphics) {
        setClip(graphics, savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    static final void drawVerticalLine(Graphics graphics, int x, int top, int bottom) {
        fillRect(graphics, x, top, 1, bottom - top + 1);
    }

    static final void drawRect(Graphics graphics, int x, int y, int width, int height) {
        graphics.drawRect(x, y, width, height);
    }

    // Fills the area in 16-pixel bands blended from topColor to bottomColor.
    static final void fillGradient(Graphics graphics, int x, int y, int width, int height, int topColor, int bottomColor) {
        int end = height + 16;
        for (int offset = 0; offset < end; offset += 16) {
            // Band colors mix the two ends with weights height - offset and offset, so the band at
            // offset 0 is pure topColor.
            setDrawColor(graphics, mixColors(topColor, height - offset, bottomColor, offset));
            fillRect(graphics, x, y + offset, width, 16);
        }
    }

    static final void showMessage(String text, int type) {
        if (isInGame() || isInMenu()) {
            prepareMessage(type, false);
            // On screen 29 the game switches to screen 0 instead of pausing before the message.
            if (currentScreen() == 29) {
                openScreen(0);
                setMessage(text, type);
            } else {
                pauseGame();
                setMessage(text, type);
                showMessageScreen();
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
            setColor(Device.textColor);
            drawCenteredText(getFont(true, false), text, 3);
            flushScreen();
        }
        setColor(Device.progressColor);
        // Drawn once with false, then with true inside the clip, so only the filled width shows
        // the second version.
        drawLoadingScreen(false, false);
        // The clip is narrowed to the bar width for the second drawing and then restored, so later
        // drawing is not cut off.
        saveClip(canvas);
        Graphics graphics = canvas;
        int minWidth = Device.progressWidth;
        // The bar starts at 1/8 of the width and grows to full width. With width 160 and 1 of 2
        // done: (1*1120/2 + 160)/8 = 90. At 2 of 2: (1120 + 160)/8 = 160.
        setClip(graphics, 0, 0, (progress * (Device.progressWidth * 7) / total + minWidth) / 8, Device.progressHeight);
        drawLoadingScreen(true, false);
        restoreClip(canvas);
        flushScreen();
    }

    static final void showMessageText(String text, int type, boolean raised) {
        boolean shown;
        if (!isInGame() && !isInMenu()) {
            shown = false;
        } else {
            shown = true;
        }
        if (shown) {
            prepareMessage(type, false);
            if (raised) {
                // Raised by the soft key height in landscape or half of it in portrait, plus the
                // margin. The value is negative, meaning upward.
                setMessagePosition(3, -(Device.screenWidth > Device.screenHeight ? Device.softKeyHeight : Device.softKeyHeight >> 1) - Device.messageMargin);
            } else {
                resetMessagePosition();
            }
            setMessageText(text);
            showMessageScreen();
        }
        // Recorded even when nothing was shown, so the flag is false then.
        setMessageShown(shown);
    }

    static final void setMusicEnabled(boolean enabled) {
        setChannelEnabled(enabled, 0);
    }

    // Channel 0 is music; the other channels pause and resume the sounds playing on them.
    private static final void setChannelEnabled(boolean enabled, int channel) {
        // Nothing happens if the channel is already in the requested state.
        if (enabled != isChannelEnabled(channel)) {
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
                        if (sounds[i] != null && sounds[i].getClip() != null && sounds[i].getClip().getChannel() == channel) {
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
                    sendMusicCommand(4, 63, 0, 0);
                } else {
                    for (int i = 0; i < 19; i++) {
                        if (sounds[i] != null && sounds[i].getClip() != null && sounds[i].getClip().getChannel() == channel) {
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
        initMysteriousArrays2a();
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
        timerDeadline = currentTime() + 0;
        timerIndex = 0;
        timerCount = 0;
    }

    static final boolean checkTimerExpired() {
        boolean expired;
        // The check is strictly later than the deadline. timerRunning stays true here, so event 62
        // fires on every call after the deadline.
        if (timerRunning && currentTime() > timerDeadline) {
            triggerEvent(62);
            expired = true;
        } else {
            expired = false;
        }
        return expired;
    }

    static final String getTimerValueText() {
        // timerIndex must be below 5, and resetTimer must have run so the arrays exist.
        return formatNumber(timerValues[timerIndex]);
    }

    static final int getTimerValueType() {
        return timerKinds[timerIndex];
    }

    static final void initMysteriousArrays2a() {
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
        // counterChars must already exist, so initMysteriousArrays2a has to run first.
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
                markItemCollected(levelItemIds[item]);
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
        loadText(155);
        replacePlaceholder(textBuffer, 1, "" + collected);
        replacePlaceholder(textBuffer, 2, "" + getTotalItemCount());
        // Placeholder 0 becomes "|" on portrait screens and a space on landscape ones.
        if (Device.screenWidth < Device.screenHeight) {
            replacePlaceholder(textBuffer, 0, "|");
        } else {
            replacePlaceholder(textBuffer, 0, " ");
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
            animFrameTick[dog + 4] = 0;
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
            boolean active = isSpriteActive(sprite);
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
                        && toPixels(abs(spriteX[2] - spriteX[sprite])) < 140 && toPixels(abs(spriteY[2] - spriteY[sprite])) < 152 && toPixels(abs(spriteY[2] - spriteY[sprite])) > 19
                        || spriteY[3] - spriteY[sprite] < 0 && toPixels(abs(spriteX[3] - spriteX[sprite])) < 140 && toPixels(abs(spriteY[3] - spriteY[sprite])) < 152
                        && toPixels(abs(spriteY[3] - spriteY[sprite])) > 19)) {
                    // Upward kick of 60 px in sprite units.
                    spriteSpeedY[sprite] -= 61440;
                    dogJumping[dog] = true;
                    // nextDogJumpTick is shared, so one jump holds back every dog for 40 ticks.
                    nextDogJumpTick = tick + 40;
                    playBarkSound();
                }
                checkSpriteCollision(2, sprite);
                checkSpriteCollision(3, sprite);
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
                int x = toPixels(spriteX[sprite]);
                int y = toPixels(spriteY[sprite] + spriteYOffsets[sprite]);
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
                advanceAnimation(slot);
                int frame;
                switch (animStates[slot]) {
                    case 1:
                        frame = animationFrame(slot, dogRunFrames, (byte) 2, (byte) 12);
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
                        frame = animationFrame(slot, dogJumpFrames, (byte) 2, (byte) 4);
                        // The jump state lasts until its animation runs out.
                        if (animationEnded) {
                            dogJumping[dog] = false;
                        }
                        break;
                    case 4:
                        frame = animationFrame(slot, dogLandFrames, (byte) 3, (byte) 6);
                        break;
                    case 5:
                        frame = animationFrameSequence(slot, sleepFrames, sleepExtraFrames, (byte) 5);
                        if (animationEnded) {
                            dogStopping[dog] = false;
                        }
                        break;
                    default:
                        debugAssert(false, "Unknown dog animation type");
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
                drawSprite(canvas, dogImageIds[dog] + 46, x, y, frame);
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
                if (isTileVisible(column, row)) {
                    byte tile = tileMap[tileIndex];
                    // Tiles 32-43 spawn an effect 1 time in 20 and tiles 91-102 1 time in 5. Each
                    // passes the first tile of its range as a base.
                    if (tile >= 32 && tile <= 43 && random(20) == 0) {
                        spawnTileEffect(x, y, tile, 32);
                    } else if (tile >= 91 && tile <= 102 && random(5) == 0) {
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
        // visible columns, maxTileX is 5 + 6 - 1 + 5 = 15.
        minTileX = cameraX / 48 - 5;
        minTileY = cameraY / 48 - 5;
        maxTileX = minTileX + visibleColumns - 1 + 5;
        maxTileY = minTileY + visibleRows - 1 + 5;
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
            setNextState(state);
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
                returnToPreviousNode();
            } else if (command == -4) {
                enterNode(returnNodes[currentNode], true);
            } else if (command >= 68) {
                runConditionalCommand(command);
            } else {
                enterNode(command, false);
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
}
