package com.solsaria.piup;

import app.base.AppBase;
import app.graphics.Graphics;
import app.graphics.Image;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class GameCanvas extends AppBase implements Runnable {
    static short[][] entryHashes;
    static short[] shortData;
    static int pendingState;
    static int selectedValue;
    static int[] entityTypes;
    static int frameCounter;
    static int idCounter2;
    static int pointerX;
    static int pointerY;
    static int keyCode;
    static int currentTick;
    static int tileShift;
    static boolean activeFlag;
    static int cameraX;
    static int cameraOffsetY;
    static int inputMask;
    static int runStart;
    static int heightCells;
    static long lastTime;
    static int randomSeed;
    static int originX;
    static int gridRows;
    static int mapWidth;
    static int boardCols;
    static int cursorCol;
    static int cursorRow;
    static boolean needsRefresh;
    static Image canvasBuffer;
    static int mapCols;
    static int mapRows;
    static int queuedActions;
    static int pendingActions;
    static byte[] byteBuffer2;
    static byte[] missTable;
    static boolean gameOver2;
    static int introStep;
    static boolean hudVisible;
    static int levelSeed;
    static int levelTime;
    static int levelScore;
    static char[] hudBuffer;
    static int hudIndex;
    static boolean fireHeld;
    static boolean dialogOpen;
    static int alertCount;
    static int alertTimer;
    static GameCanvas instance;
    static boolean initFlagA;
    static boolean initFlagB;
    static String overrideText;
    static int boundsTop;
    static int boundsBottom;
    static int boundsLeft;
    static int boundsRight;
    private static byte[] decodeBuffer;
    private static int decodeWidth;
    private static int decodeHeight;
    private static boolean decodeReady;
    private static int eventCount;
    private static boolean audioLoaded;
    private static short[][] spriteInfo;
    private static byte[][] entryBytes;
    private static byte[][] itemData;
    private static byte[][] itemExtras;
    private static int bitfieldOps;
    private static int plateCount;
    static int flagMask;
    private static int selectionIndex;
    protected static Graphics canvas;
    protected static int screenWidth;
    protected static int screenHeight;
    static int timeOffset;
    static int modeValue;
    static int activeSprites;
    static String statusText;
    static DataInputStream dataStream;
    static int currentIndex3;
    static int cursorIndex;
    static int flashTimer;
    public static final Object lock = new Object();
    private static final int[] eventQueue = new int[16];
    protected static final Object[] cachedFonts = new Object[19];
    protected static final Sprite[] cellInfos = new Sprite[19];
    protected static final Menu[] animEntries = new Menu[19];
    private static int[] channelVolume = {3, 3, 3};
    private static boolean[] channelPending = new boolean[3];
    static final String[] labels2 = new String[241];
    protected static final int[] valueTable = new int[513];
    static int[] callCounts;
    protected static final byte[] dbData;
    private static Thread[] threads;
    static final String[] labelTexts;
    private static int opCount;
    private static Object monitor;
    static byte[] byteTable;
    static int[] entityTargets;
    static int[] xPositions;
    static int[] yPositions;
    static int[] entityWidths;
    static int[] entityHeights;
    static int[] entityCellX;
    static int[] entityCellY;
    static int[] entityOffsets;
    static int[] entityAngles;
    static int[] activeIds;
    static final int[] menuKeys;
    static int[] baseRadius;
    static int[] anchorsA;
    static int[] anchorsB;
    static int[] anchorX;
    static int[] anchorY;
    static int[] entityDirections;
    static int[] slopeTable;
    static int[] heightTable;
    static int[] bodyA;
    static int[] entityFrames;
    static int[] entityTimers;
    static StringBuffer textBuffer;
    static int[] cellFlags;
    static final char[] digitChars;
    static final byte[] iconFrames;
    static final byte[] sideIconData;
    static final byte[] animationFrames;
    static final byte[] foregroundFrames;

    static final void drawCursor(int unused, int x, int y) {
       Graphics g = canvas;
       int radius = quotient(Display.width, Display.height) >> 2;
       int eyeSize = max(12, 4);
       int gap = max(3, 1);
       int range = (eyeSize >> 1) - 1;
       int dx = toTiles(anchorsA[2]) - x;
       int dy = toTiles(anchorsB[2]) - y;
       drawOverlay(g, 16645931);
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
          drawOverlay(g, 4002065);
          fillIfPositive(g, x - (eyeSize >> 1) + pupilX - 1, y + pupilY - 1, 2, 2);
          fillIfPositive(g, (eyeSize >> 1) + (gap + x) + pupilX - 1, pupilY + y - 1, 2, 2);
       }

    }

    static final void showMessage(String message) {
       if(Config.textOnlyMode) {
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
       return (int)(((long)value << 12) / (long)divisor);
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
       resetIntro();
       addScore(levelScore * 100);
       return end;
    }

    static final String lookupString(int index) {
       // A negative index returns null.
       return index < 0?null:labels2[index];
    }

    static final void drawFrame(int x, int y, int frame) {
       Graphics g = canvas;
       // A frame of -1 draws nothing.
       if(frame != -1) {
          drawTile(g, 16, x, y, frame);
       }

    }

    static final void logMessage(String message) {
       getEntry(2).showText(message);
    }

    /**
     * Always false; the argument is not used.
     */
    static boolean isTrialMode(boolean flag) {
       return false;
    }

    static final int entityCenterX(int entity, int forward, int side) {
       int angle = scaleByFactor(entityDirections[entity]);
       return anchorsA[entity] + lookupShade(angle, forward) - scaleByTable(angle, side);
    }

    static final String labelForIndex(int index) {
       // Indexes from 43 up go to localized words starting at 3, so 43 gives 3. Lower ones are
       // shifted by 5 into labels2, so 10 reads labels2[15].
       return index >= 43?getLocalizedWord(index + 3 - 43):labels2[index + 5];
    }

    static final void reset2() {
       // Plates are reset before the game starts.
       resetPlates();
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
       showNotice(message, 2);
    }

    static boolean isHeadless(boolean flag) {
       return false;
    }

    static final int signum(int value) {
       return value == 0?0:(value < 0?-1:1);
    }

    static final int entityCenterY(int entity, int side, int forward) {
       int angle = scaleByFactor(entityDirections[entity]);
       int base = anchorsB[entity] + lookupShade(angle, forward);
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
       drawHeaderBar(7, 63, 0, 0);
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

    public static final int getSecondCount() {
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
       int lastCol = originX + firstCol - 1;
       int lastRow = gridRows + firstRow - 1;
       // Only mode 0 limits rows to the board; other modes draw every row in the range.
       if(mode == 0 && lastRow > boardCols) {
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
                if(clamp(heightCells - offsetY, 0, 48) == 0) {
                   break;
                }

                int col = firstCol;
                int offsetX = firstCol * 48 - x;

                for(; col <= lastCol; offsetX += 48) {
                   drawCell(g, quotient(col, cols - 1), quotient(row, rows - 1), offsetX + x, offsetY + y, offsetX, offsetY, mode);
                   ++col;
                }
             }

             ++row;
             offsetY += 48;
          }

          if(mode == 2) {
             drawTextRow(g, x, y);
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
       int reachX = baseRadius[entity] + getTileSize(byteTable[object]);
       int reachY = baseRadius[entity] + getSpriteWidth(byteTable[object]);
       // Box test on each axis. A distance exactly equal to the reach is not near.
       return abs(anchorsA[entity] - xPositions[object]) < reachX && abs(anchorsB[entity] - yPositions[object]) < reachY;
    }

    static boolean isNetworkMode(boolean flag) {
       return false;
    }

    public static final int getThirdCount() {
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
          if(getCellX(id) == cellX && getCellY(id) == cellY) {
             destroyEntity(id);
             return;
          }
       }

    }

    static final void renderFrame(boolean withForeground) {
       setTime(lastTime);
       int camX = cameraX;
       int camY = cameraOffsetY;
       scrollView(camX, camY);
       canvas.translate(-camX, -camY);
       // Within 4000 ms of an alert, and never while a dialog is open, the sprites and entities
       // below are skipped on odd ticks, which makes them blink. An alertTimer of 0 means no
       // alert.
       boolean flashing = alertTimer != 0 && alertTimer + 4000 > elapsedMillis() && (currentTick & 1) == 1 && !dialogOpen;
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

          drawSprites();
       }

       drawVisible();
       drawHud();
       // Undoes the camera translation above, so everything after this draws in screen
       // coordinates.
       canvas.translate(camX, camY);
       popState();
       if(withForeground) {
          drawForeground();
       }

    }

    static final boolean isInView(int entity, int halfWidth, int halfHeight) {
       // The bounds are strict, so an entity touching a view edge counts as out. runStart and
       // heightCells act as the view width and height, as in scrollView.
       return toTiles(anchorsA[entity] + halfWidth) < cameraX + runStart && toTiles(anchorsA[entity] - halfWidth) > cameraX && toTiles(anchorsB[entity] + halfHeight) < cameraOffsetY + heightCells && toTiles(anchorsB[entity] - halfHeight) > cameraOffsetY;
    }

    public static final int getFirstCount() {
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
       drawSegment((byte) 32, x, y, getTimerValue(), 0, 0, 0, 0);
    }

    static final void drawMenu(boolean selected) {
       int offset = Config.panelY + Config.panelHeight - Config.headerHeight - Config.footerHeight;
       updateSoftKeys(getEntry(2), Config.menuX, Config.menuY, Config.menuWidth, 0, offset, true, false, false, selected);
    }

    static final boolean isOutOfBounds(int x, int y, int margin) {
       // A positive margin shrinks the box, so points within margin of an edge count as out.
       return x < boundsLeft + margin || x > boundsRight - margin || y < boundsTop + margin || y > boundsBottom - margin;
    }

    /**
     * Bit value 2 gives +1 and 8 gives -1; both or neither give 0.
     */
    static final int dirFromFlags(int flags) {
       return ((flags & 2) >> 1) - ((flags & 8) >> 3);
    }

    private static Image loadNextSprite(boolean reuse) throws IOException {
       Image image = decodeSprite(reuse);
       ++callCounts[1];
       return image;
    }

    static final void drawIcon(int x, int y) {
       drawSegment((byte) 35, x, y, 0, 0, 0, 0, 0);
    }

    /**
     * Star k uses frame 0 when rating >= k - 1. Rating 2 shows frame 0 on the first three stars
     * and frame 1 on the last two.
     */
    static final void drawRatingStars(int x, int y, int rating) {
       Graphics g = canvas;
       drawTile(g, 64, x - 121, y, rating >= 0?0:1);
       drawTile(g, 64, x - 60, y, rating >= 1?0:1);
       drawTile(g, 64, x, y, rating >= 2?0:1);
       drawTile(g, 64, x + 60, y, rating >= 3?0:1);
       drawTile(g, 64, x + 121, y, rating >= 4?0:1);
    }

    static final boolean hasAnyInput() {
       return isLeftHeld() || isRightHeld() || isFireHeld2();
    }

    /**
     * Bit value 4 gives +1 and 1 gives -1; both or neither give 0.
     */
    static final int dirHorizontal(int flags) {
       return ((flags & 4) >> 2) - (flags & 1);
    }

    private static final Image decodeSprite(boolean reuse) throws IOException {
       byte[] entry = entryBytes[flashTimer];
       // The first two entry bytes form an unsigned big-endian item index and the third is the
       // shift. Bytes 1 and 44 give item 300.
       int item = (entry[0] & 255) << 8 | entry[1] & 255;
       int shift = entry[2] & 255;
       // With reuse, the pixels from the last decode are used again, so a call without reuse must
       // come first. A new decode overwrites the shared dbData buffer.
       if(!reuse) {
          decodeWidth = dataStream.readUnsignedShort();
          decodeHeight = dataStream.readUnsignedShort();
          decodeReady = true;
          decodeBuffer = dbData;
          readPixels(dataStream, decodeBuffer, 0, decodeWidth * decodeHeight);
       }

       byte[] data = itemData[item];
       byte[] extras = itemExtras[item];
       return buildImage(decodeBuffer, decodeWidth, decodeHeight, data, extras, shift);
    }

    static final void drawLabel(int x, int y) {
       drawSegment((byte) 36, x, y, 0, 0, 0, 0, 0);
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

    static final boolean isLeftHeld() {
       return isEnabled(1);
    }

    static final void drawSpinner(int x, int y) {
       Graphics g = canvas;
       setMapOffset((x << 1) + 5191 + (y << 1));
       int phase = (elapsedMillis() >> 3) + nextRandom() & 0x1ff;
       int spinX = scaleByTable(phase, 48) + x;
       // The 9-bit phase maps to steps 0 to 17, and steps past 8 count back down, so frames run 0
       // to 8 and back. Phase 300 gives step 10 and frame 7.
       int step = phase * 18 / 512;
       int frame = step > 8 ? 17 - step : step;
       drawTile(g, 18, spinX, scaleByTable((elapsedMillis() >> 3) + nextRandom(), 12) + y, frame);
    }

    static void drawBanner(int index, int x, int y) {
       // queueAction6 runs only on the first call.
       if(!initFlagA) {
          initFlagA = true;
          queueAction6();
       }

       int frame = pickAnimation();
       // Frames from 18 up are used when the midpoint of entities 2 and 3 lies left of the object.
       int shownFrame = (anchorsA[2] + anchorsA[3] >> 1) - xPositions[index] < 0 ? frame + 18 : frame;
       drawTile(canvas, 30, x, y, shownFrame);
    }

    static final boolean isRightHeld() {
       return isEnabled(2);
    }

    static final boolean isVisibleAt(int index) {
       return refreshFrame(index, (int[]) null, true, false);
    }

    static final int entityRightEdge(int entity, int y) {
       return anchorX[entity] - scale(y - anchorsB[entity], slopeTable[entity]);
    }

    static final void drawDialog(int state, int index, int row) {
       boolean focused = index == getCursorPos();
       String label = getLabel(index);
       // The top nibble of measure picks the row kind: 0x2 is the left/right chooser drawn below,
       // and 0x1 is the two-state row. The low 12 bits hold the chooser's tier.
       int measure = getMeasure(index);
       boolean multiLine = checkValue(state, label);
       long bounds = packValue(state, multiLine);
       // The row whose label is string 35 shows overrideText instead, when it is set.
       if (label.equals(lookupString(35)) && overrideText != null)
          label = overrideText;

       drawTimeRow(bounds, 0, row);

       // Focus counts in state 0 only while the pointer is on screen and active.
       focused = focused & (state != 0 || inScreen(pointerX, pointerY) && isActive());

       if (state <= 1) {
          drawIndicator(getAccentColor(state, multiLine));
          if ((measure & 0xf0000000) != 536870912)
             drawPanel(focused, true, false, 0);
          popState();
       } else if (focused)
          drawIndicator(13835292);

       // This block and the badge at the end use opposite conditions, so only one of them is
       // drawn.
       if (isFireHeld() && byteBuffer2[index] >= missTable[index])
          drawBlock(canvas, 65, 4, (screenHeight >> 1));

       if ((measure & 0xf0000000) == 536870912) {
          drawIndicator(getAccentColor(state, multiLine));
       } else {
          drawIndicator(getClipFor(state, multiLine));
       }

       int style;
       if (focused) {
          style = 2;
       } else {
          style = 1;
       }

       int width = measureObject(style, (Object) label);
       int textX = screenWidth / 2 - width / 2;

       if ((measure & 0xf0000000) == 536870912) {
          drawBarRegion(4, 0, screenHeight - 2, screenHeight);
          int event = measureOptions(currentTime(), currentTime(), false, false, false, true);
          // Event bit value 2 triggers the action, and bit value 1 sets the active look.
          if ((event & 2) != 0)
             handleMenuKey(-1);
          boolean active = (event & 1) != 0;
          drawPanel(active, true, true, 2);
          drawToggle(8, active, true);
          popState();
          drawBarRegion(screenWidth - screenHeight - 8, 0, screenHeight - 2, screenHeight);
          event = measureOptions(currentTime(), currentTime(), false, false, false, true);
          if ((event & 2) != 0)
             handleMenuKey(1);
          active = (event & 1) != 0;
          drawPanel(active, true, true, 8);
          drawToggle(2, active, true);
          popState();
          drawBarRegion(screenHeight + 5, 0, screenWidth - (screenHeight << 1) - 16, screenHeight);
          event = measureOptions(currentTime(), currentTime(), false, false, false, true);
          if ((event & 2) != 0)
             setLastKey(getPrimaryId());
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
             tierLabel = lookupString(212);
          } else {
             // Tier 0 uses string 212. Other tiers map by tier * 4 / 5 + 213, so tier 5 gives 217.
             tierLabel = lookupString(tier * 4 / 5 + 213);
          }
          StringBuffer buf = textBuffer;
          buf.setLength(0);
          buf.append(lookupString(210));
          replaceArgument(buf, 0, label);
          replaceArgument(buf, 1, tierLabel);

          if (multiLine) {
             drawWrappedText(canvas, 0, 0, screenWidth, screenHeight, buf.toString(), idx, idx, 3, true);
          } else {
             drawTextAt(idx, buf.toString(), screenWidth >> 1, screenHeight >> 1, 3);
          }
       } else if ((measure & 0xf0000000) == 268435456) {
          StringBuffer buf = textBuffer;
          buf.setLength(0);
          buf.append(lookupString(210));
          // Bit 0 of measure picks between strings 211 and 212.
          String stateLabel = (measure & 1) == 0 ? lookupString(212) : lookupString(211);
          replaceArgument(buf, 0, label);
          replaceArgument(buf, 1, stateLabel);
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
       if ((!isFireHeld() || byteBuffer2[index] < missTable[index]) && focused && state > 1) {
          long badge = packCoords(extractX(bounds) + signedHigh(bounds) - lowWord(bounds), highHalfWord(bounds) - 5, lowWord(bounds) + 10, lowWord(bounds) + 10);
          drawTimeRow(badge, 0, row);

          long now = currentTime();
          int event = measureOptions(now, now, false, false, false, true);
          if ((event & 2) != 0)
             setLastKey(getPrimaryId());
          drawButton((event & 1) != 0, 2);
          popState();
       }
    }

    static final boolean isFireHeld2() {
       return isEnabled(0);
    }

    public static final boolean isKeyDown(int key) {
       return hasFlag(key, currentIndex3);
    }

    static final int spriteWidth(int sprite) {
       // Read unsigned, as in spriteHeight.
       return spriteInfo[sprite][7] & '\uffff';
    }

    static final int entityLeftEdge(int entity, int x) {
       return anchorY[entity] + scale(x - anchorsA[entity], slopeTable[entity]);
    }

    public static final void updateAll() {
       if(eventCount != 0) {
          activeSprites = 0;

          // Counts the entries still playing before the queued ops run.
          for(int slot = 0; slot < 19; ++slot) {
             if(animEntries[slot] != null && animEntries[slot].isPlaying(true)) {
                ++activeSprites;
             }
          }

          applyBitfieldOps();
          processOps();
          int count = eventCount;
          eventCount = 0;

          // drop cleared events and keep the rest packed at the front
          for(int pos = 0; pos < count; ++pos) {
             if(eventQueue[pos] == 0) {
                for(int next = pos + 1; next < count; ++next) {
                   eventQueue[next - 1] = eventQueue[next];
                }

                // The vacated last slot is zeroed so it reads as cleared.
                eventQueue[count - 1] = 0;
                --count;
                // Step back so the entry just shifted into this slot is checked too. eventCount is
                // rebuilt from the surviving entries only.
                --pos;
             } else {
                ++eventCount;
             }
          }
       }

       for(int slot = 0; slot < 19; ++slot) {
          Menu entry = animEntries[slot];
          if(entry != null && entry.isPlaying(true)) {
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
          if((type == -1 || (eventQueue[pos] & 0xf0000000) >> 28 == type) && (group == -1 || (eventQueue[pos] & 0xfc00000) >> 22 == group)) {
             eventQueue[pos] = 0;
          }
       }

    }

    static final int spriteHeight(int sprite) {
       return spriteInfo[sprite][5] & '\uffff';
    }

    private static final int tileValue(int table, int unused, int index) {
       // Index 0 always yields 0. Other indexes are one-based into the table and read unsigned, so
       // a stored -1 gives 65535.
       return index == 0?0:entryHashes[table][index - 1] & '\uffff';
    }

    static final void scrollView(int x, int y) {
       int viewWidth = runStart;
       int viewHeight = heightCells;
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
       saveState(g);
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
       drawRect(g, 0, 0, clipWidth, clipHeight);
       drawRect2(g, 0, 0, viewWidth, viewHeight);
       g.drawImage(canvasBuffer, -offsetX, -offsetY, 20);
       if(restY < viewHeight) {
          drawRect(g, 0, restY, clipWidth, viewHeight - restY);
          drawRect2(g, 0, 0, viewWidth, viewHeight);
          g.drawImage(canvasBuffer, -offsetX, restY, 20);
       }

       if(restX < viewWidth) {
          drawRect(g, restX, 0, viewWidth - restX, clipHeight);
          drawRect2(g, 0, 0, viewWidth, viewHeight);
          g.drawImage(canvasBuffer, restX, -offsetY, 20);
       }

       if(restX < viewWidth && restY < viewHeight) {
          drawRect(g, restX, restY, viewWidth - restX, viewHeight - restY);
          drawRect2(g, 0, 0, viewWidth, viewHeight);
          g.drawImage(canvasBuffer, restX, restY, 20);
       }

       restoreState(g);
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
          try {
             InputStream input = instance.getClass().getResourceAsStream(stripLeadingSlash("/audio"));
             DataInputStream stream = new DataInputStream(input);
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

                   // A shared slot copies the offset of cellInfos[sourceIndex], so that slot must
                   // come earlier in the stream. Otherwise the lookup fails and the catch below
                   // ends loading for all later slots.
                   int dataOffset = sourceIndex != slot ? cellInfos[sourceIndex].getOffset() : offset;
                   cellInfos[slot] = instance.createSlot(slot, channel, volume, priority, looping, preload, sourceIndex, dataOffset);
                   if(sharedIndex == -1) {
                      stream.skipBytes(4);
                      offset += 4;
                   }
                }
             }

             stream.close();
          } catch (Exception e) {
             // loading errors are ignored
          }

          // Set even after a failure, so loading is tried only once.
          audioLoaded = true;
       }

    }
}
