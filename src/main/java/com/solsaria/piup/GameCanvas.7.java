package com.solsaria.piup;

import app.base.AppBase;
import app.graphics.Graphics;
import app.graphics.Image;
import java.io.DataInputStream;
import java.io.IOException;

public class GameCanvas extends AppBase implements Runnable {

   static GameCanvas instance;

   private static int[] screenState = new int[72];

   public static final Object lock = new Object();
   private static final int[] isd = new int[16];

   static int layoutLeft;
   static int layoutBottom;

   static int[] slotTable;
   static int pendingKey;
   static byte[][] frameData;
   static byte[][] frameMasks;
   static short[][] shortRows;
   static short[] shortValues;
   static byte[] byteValues;
   static int stepCount;
   static int targetState;
   static int viewLevel;
   static int cursorX2;
   static int[] intStack;
   static int depthValue;
   static int lastKeyValue;
   static int commandCount;
   static int[][] grid;
   static int scaleValue;
   static int eventHead;
   static int spriteCount;
   static int slotCount;
   static int randomSeed;
   static int randomSkip;
   static int primaryId;
   protected static Scene currentScene;
   static boolean gameOver2;
   static int savedScore;
   static int animClock;
   private static boolean pendingRedraw;
   private static boolean pendingReset;
   private static int menuX;
   private static int menuY;
   private static int menuStep;
   private static boolean stageOneDone;
   private static boolean stageTwoDone;
   private static boolean stageThreeDone;
   private static int pageStart;
   private static int pageEnd;
   private static int groupIndex;
   static int frameCounter;
   private static boolean localeChosen;
   private static int pointerAction;
   static int loopIndex;
   static int[] layerValues;
   static final String[] texts;
   private static int bufferSize;
   private static int opsSnapshot;
   private static Object pointerLock;
   private static int cursorDepth;
   private static int[] savedCursors;
   static final byte[] rowOffsets;
   static byte[] byteTable;
   static int[] itemIds;
   static int[] itemCounts;
   static int[] objectXs;
   static int[] objectYs;
   static int[] itemFlags;
   static int[] itemTimes;
   static int[] itemValues;
   static int entryIndex;
   static final int[] animCounters;
   static final byte[] animStates;
   static final int[] animFrameTick;
   static final byte[] altFrames;
   static final byte[] bonusFrames;
   static final byte[] backupFrames;
   static final byte[] reserveFrames;
   static final byte[] extraFrames;
   static final byte[] idleFrames;
   static final byte[] shortAnimFrames;
   static final byte[] mediumAnimFrames;
   static final byte[] mediumAnimTimings;
   static final byte[] longAnimFrames;
   static final byte[] longAnimTimings;

   /**
    * The mask wraps the index modulo 512, so index 515 reads entry 3. The product is widened to
    * long before the 16-bit shift to avoid int overflow; an entry of 32768 with value 10 gives 5.
    */
   static final int scaleByTable(int index, int value)     { return (int)(((long)sinTable[index & 0x1FF] * value) >> 16); }

   static int   lowWord(long value)           { return (int)value; }
   static int  highWord(long value)           { return (int)(value >> 32); }
   /**
    * The low word is masked so a negative lx cannot sign-extend over y. packLongs(1, -1) is
    * 0x00000001FFFFFFFF; highWord gives 1 and lowWord gives -1.
    */
   static long packLongs(int y, int lx)      { return ((long)y << 32) | (lx & 0xFFFFFFFFL); }

   static int pickAnimation() {
      int type;
      // randomMod is only drawn while the state is 0; any nonzero state is kept until changed
      // elsewhere.
      if (animStates[3] == 1 || (animStates[3] == 0 && randomMod(200) == 0))
         animStates[3] = 1;
      else if (animStates[3] == 2 || (animStates[3] == 0 && randomMod(200) == 0))
         animStates[3] = 2;
      else if (animStates[3] == 3 || (animStates[3] == 0 && randomMod(200) == 0))
         animStates[3] = 3;
      else
         animStates[3] = 0;
      resetFrameState(3);
      switch (animStates[3]) {
      case 1:
         type = nextTimedByte(3, shortAnimFrames, (byte)2, (byte)16);
         // In debug mode a special animation plays only once before reverting to idle.
         if (debugFlag)
            animStates[3] = 0;
         break;
      case 2:
         type = nextTimedByte(3, mediumAnimFrames, mediumAnimTimings, (byte)24);
         if (debugFlag)
            animStates[3] = 0;
         break;
      case 3:
         type = nextTimedByte(3, longAnimFrames, longAnimTimings, (byte)48);
         if (debugFlag)
            animStates[3] = 0;
         break;
      case 0:
         type = nextTimedByte(3, idleFrames, (byte)25, (byte)25);
         break;
      default:
         drawNothing(false,"Unknown kevin animation type");
         type = 0;
         break;
      }
      return type;
   }

   static final void resetAnimations()
   {
      animStates[1] = 1;
      // Entries 0 and 1 restart in state 1; entries 2 and 3 return to state 0.
      animStates     [0] = 1;
      animStates     [2] = 0;
      animStates     [3] = 0;
      animFrameTick[1] = 0;
      animFrameTick[0] = 0;
      animFrameTick[2] = 0;
      animFrameTick[3] = 0;
      animCounters[1] = 0;
      animCounters     [0] = 0;
      animCounters     [2] = 0;
      animCounters     [3] = 0;
   }

   static final void drawSideIcons() 
   {
      int xDraw = scaleCoord(objectXs[1]);
      int yDraw = scaleCoord(objectYs[1]);
      int x1 = scaleByTable( getAnimTime() >> 2, 10 );
      // The 128 offset is a quarter of the 512-step table, putting y a quarter turn out of phase
      // with x.
      int y1 = scaleByTable( (getAnimTime() >> 2) + 128, 10 );
      // Outside mode 0 or while inactive, alertCount 1-3 shows that many icons. Otherwise it shows
      // one more: 1 shows two and 2 shows three.
      if ( mode != 0 || !active ) {
         if ( alertCount == 3 )
            drawTile( g, 42, xDraw, yDraw + ( y1 >> 2 ), 0 );
         if ( alertCount >= 2 )
             drawTile( g, 42, xDraw + ( x1 >> 3 ), yDraw - ( ( 5 - x1 ) >> 3 ), 1 );
         if ( alertCount > 0 )
             drawTile( g, 42, xDraw + ( ( 5 - x1 ) >> 2 ), yDraw, 2 );
       } else {
          if ( alertCount == 2 )
             drawTile( g, 42, xDraw, yDraw + ( y1 >> 2 ), 0 );
          if ( alertCount >= 1 )
             drawTile( g, 42, xDraw + ( x1 >> 3 ), yDraw - ( ( 5 - x1 ) >> 3 ), 1 );
          if ( alertCount > 0 )
             drawTile( g, 42, xDraw + ( ( 5 - x1 ) >> 2 ), yDraw, 2 );
        }
   }

   static void tickNoop(){}

   static final void drawPanel()
   {
      Graphics gr = g;
      if ( gameOver2 ) {
         int timerVal = savedValue();
         int value = level >> 4;
         int ya = layoutBottom - 0;
         // Height runs from 108 at value 0 down to 27 at value 100, ending at ya - 108 + height;
         // value 50 gives 27+40=67.
         int fillHeight = 27 + ((100 - value) * 81) / 100;
         int width = screenWidth - (barHeight << 1);
         int textHeight = barHeight;
         // Frame 2 is used while value is under 25.
         drawTile( gr, 35, layoutLeft,  ya, value < 25 ? 2 : 1 );
         saveState( gr );
         drawRect( gr, 0, ya - 108, screenWidth, fillHeight );
         drawTile( gr, 35, layoutLeft,  ya, 0 );
         restoreState( gr );
         drawRow( timerVal, textHeight, ya, width );
      }
      else if (!dirtyFlag) {
         drawCharBuffer(padding,mode == 0 ? hudBuffer : charBuffer,mode == 0,!dialogOpen);
      }
   }

   static boolean dirtyFlag;
   static int alertCount;
   static int flashTimer;
   static boolean active;
   static int mode;
   
   static boolean smallBuffer;
   
   static char[] hudBuffer;
   static int padding;
   static int barHeight;
   
   
   static char[] charBuffer;
   
   static boolean dialogOpen;

   static int level;

   static final int loadResource(String name) {
      int size;
      if (0 == 0) {
         size = 0;
         try {
            DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream(name));
            // Reads at most 679298 bytes into dbData. Any exception is dropped, and the size read
            // so far is returned.
            size = readBlock(stream, dbData, 0, 679298);
            stream.close();
            onResourceLoaded(name, size);
         } catch (Exception e) {}
      } else {
         size = 0;
      }
      return size;
   }

   private static void onResourceLoaded(String name, int size) {}

   // Big-endian unsigned 16-bit value.
   static final int readShortBE(byte[] data, int offset) {
      // Masking keeps bytes of 0x80 and above unsigned; 0x12, 0x34 gives 4660.
      return (data[offset] & 0xff) << 8 | data[offset + 1] & 0xff;
   }

   public static final void showScreen(int screen) {
      switchScreen(screen, 0);
   }

   static final void selectItem(int item,boolean clear)
   {
      int oldIndex = currentLevel2;
      if (!clear) {
         if (backLinks[item] != 0) {
            // The item is already in the back chain, so unwind from the current item toward it and
            // zero each link. Index 0 ends the chain.
            for (int index = oldIndex; index != item && index != 0;) {
               int prevIndex = backLinks[index];
               backLinks[index] = 0;
               index = prevIndex;
            }
         }
         else {
            // First visit: remember where we came from so the chain can unwind back here.
            backLinks[item] = oldIndex;
         }
      }
      else {
         backLinks[oldIndex] = 0;
      }
      flagF2 = true;
      releaseState();
      currentLevel2 = item;
      initCursor();
      flagF2 = false;
      instance.resetCommands();
      // Only a real change of item counts as dirty.
      markDirty(oldIndex != item);
   }

   private static boolean flagF2;

   private static int[] backLinks;

   static final void drawMenuBackground() {
      Graphics gr = g;
      
      drawTiledStrip(gr, 0, 0, screenWidth, screenHeight, 0x7dcace, 0xffefbe);
      drawOverlay(gr, 0xfffffd);
      drawArc(gr, ScreenLayout.canvasWidth >> 1, ScreenLayout.canvasHeight >> 1, 144, 144);

      // The 720-wide strip scrolls left and wraps. Extra copies at 720 and 1440 fill the gap, e.g.
      // offset 700 on a 240-wide canvas draws a second copy at x=20. The bottom strip scrolls the
      // other way.
      int offset = (getTimerValue() >> 6) % 720;
      drawFrameAt(gr, 63, -offset, 102);
      if (720 - offset < ScreenLayout.canvasWidth) {
         drawFrameAt(gr, 63, 720 - offset, 102);
      }
      if (1440 - offset < ScreenLayout.canvasWidth) {
         drawFrameAt(gr, 63, 1440 - offset, 102);
      }
      drawTile(gr, 63, offset - 720, ScreenLayout.canvasHeight - 102, 1);
      if (offset - 720 < ScreenLayout.canvasWidth) {
         drawTile(gr, 63, offset, ScreenLayout.canvasHeight - 102, 1);
      }
      if (720 < ScreenLayout.canvasWidth) {
         drawTile(gr, 63, offset + 720, ScreenLayout.canvasHeight - 102, 1);
      }
      drawFrameAt(gr, 54, (screenWidth / 2) + 58, screenHeight);
      drawFrameAt(gr, 50, 0, 0);
      drawTile(gr, 53, screenWidth, 0, 0);
      drawTile(gr, 51, 0, screenHeight, 0);
      drawFrameAt(gr, 52, screenWidth, screenHeight);
   }

   
   protected static Graphics g;

   protected static int screenWidth;
   protected static int screenHeight;

   static final void openSettings() 
   {
      updateLayer(3, ScreenLayout.settingsOffset - ScreenLayout.headerHeight);
   }

   static final void openOption() 
   {
      updateLayer(2, 0);
   }

   static final void openMainMenu() 
   {
      applyScreenState(4, false);
   }

   static final void firm()
   {
   }

   static final void drawIconAt(Graphics gr, int code, int x, int y)   { drawFrameAt( gr, byteTable[ code ] + 29, x, y); }

   static final void fillRectIfVisible(Graphics gr, int x, int y, int width, int height) {
      if (width > 0 && height > 0) {
         gr.fillRect(x, y, width, height);
      }
   }

   static final void drawMenuBackgroundAlt() {
      Graphics gr = g;

      drawTiledStrip(gr, 0, 0, screenWidth, screenHeight, 0x7dcace, 0xffefbe);
      drawOverlay(gr, 0xfffffd);
      drawArc(gr, ScreenLayout.canvasWidth >> 1, ScreenLayout.canvasHeight >> 1, 144, 144);

      // Same strips as drawMenuBackground, but the shift of 5 scrolls them twice as fast.
      int offset = (getTimerValue() >> 5) % 720;
      drawFrameAt(gr, 63, -offset, 102);
		if (720 - offset < ScreenLayout.canvasWidth) {
			drawFrameAt(gr, 63, 720 - offset, 102);
		}
		if (1440 - offset < ScreenLayout.canvasWidth) {
			drawFrameAt(gr, 63, 1440 - offset, 102);
		}
		drawTile(gr, 63, offset - 720, ScreenLayout.canvasHeight - 102, 1);
		if (offset - 720 < ScreenLayout.canvasWidth) {
			drawTile(gr, 63, offset, ScreenLayout.canvasHeight - 102, 1);
		}
		if (720 < ScreenLayout.canvasWidth) {
			drawTile(gr, 63, offset + 720, ScreenLayout.canvasHeight - 102, 1);
		}

		gr = g;
		drawTiledStrip(gr, 0, ScreenLayout.buttonBarY - 11, ScreenLayout.buttonBarX + (ScreenLayout.buttonBarWidth * 4 / 9), ScreenLayout.canvasHeight - ScreenLayout.buttonBarY + 11, 0x8c5958, 0xf5eda2);
		
		int y = ScreenLayout.buttonBarY - 11;
		// Buttons are placed right to left from the right edge of the bar, with gaps of 42, 41 and
		// 48.
		int x = ScreenLayout.buttonBarX + ScreenLayout.buttonBarWidth * 4 / 9 - 10;
		queuePacket(x, y);
		x -= 42;
		queueAltPacket(x, y);
		x -= 41;
		queueExtraAction(x, y);
		x -= 48;
		queueBackAction(x, y);

		gr = g;
		
		drawFrameAt(gr, 54, (screenWidth / 2) + 58, screenHeight);
		drawFrameAt(gr, 50, 0, 0);
		drawTile(gr, 53, screenWidth, 0, 0);
		drawTile(gr, 51, 0, screenHeight, 0);
		drawFrameAt(gr, 52, screenWidth, screenHeight);
   }

   static final void resetToTitle() {
      setRoot(0);
      renderFrame(true);
      showDefaultDialog2();
   }

   static final int setGridValue(int row, int column, int value) {
      grid[row][column] = value;
      // Returns the next column so calls can be chained.
      return column + 1;
   }

   static int readGroupIndex(byte[] data, int offset) {
      groupIndex = data[offset];
      return offset + 1;
   }

   static int writeGroupIndex(byte[] data, int offset) {
      // The cast keeps only the low 8 bits of the group index.
      data[offset] = (byte) groupIndex;
      return offset + 1;
   }
   
   private static final void drawHeaderBar(int type, int param1, int param2, int param3) {
      pushEvent(packOp(type, param1, param2, param3));
   }
   
   // Type in bits 28-31, slot in bits 22-27, then the two parameters.
   private static final int packOp(int type, int param1, int param2, int param3) {
      // Fields are not masked, so an oversized parameter spills into its neighbour. Type 1 with
      // slot 63 and zero params gives 0x1FC00000.
      return (type << 28) | (param1 << 22) | (param2 << 15) | (param3 << 0);
   }

   static final void drawArc(Graphics gr, int x, int y, int width, int height) {
      gr.fillArc(x, y, width, height, 0, 360);
   }
   
   private static final void initScreenSize() {
      eventWriteIndex = 0;
      cameraX3 = 0;
      cameraY2 = 0;
      // Width and height fill screenState[0] and [1], leaving the write index at 2.
      screenWidth = screenState[eventWriteIndex++] = ScreenSize.width;
      screenHeight = screenState[eventWriteIndex++] = ScreenSize.height;
   }
   
   private static int eventWriteIndex;
   
   static int cameraX3;

   static int cameraY2;

   private static final void applyBitfieldOps() {
      // Walks the queue newest first. Types 4-6 also clear their matching 1-3 entries; 7 clears
      // every type and slot.
      for (int i = eventCount - 1; i >= 0; --i) {
         // Slot field 0x3f is the "no slot" value and becomes -1. The type uses a signed shift, so
         // types 8-15 (sign bit set) come out negative and fall to default.
         int data = (isd[i] & 0xfc00000) >> 22;
         // slot 63 stands for "no slot"
         if (data == 0x3f) {
            data = -1;
         }
         switch ((isd[i] & 0xf0000000) >> 28) {
            case 0: {
               break;
            }
            case 1: {
               clearSlots(i, 1, data);
               break;
            }
            case 2: {
               clearSlots(i, 2, data);
               break;
            }
            case 3: {
               clearSlots(i, 3, data);
               break;
            }
            case 4: {
               clearSlots(i, 1, data);
               clearSlots(i, 4, data);
               break;
            }
            case 5: {
               clearSlots(i, 2, -1);
               clearSlots(i, 5, data);
               break;
            }
            case 6: {
               clearSlots(i, 3, -1);
               clearSlots(i, 6, data);
               break;
            }
            case 7: {
               clearSlots(i, -1, -1);
               break;
            }
            default: {
               break;
            }
         }
      }
   }
   
   private static int eventCount;
   
   static final void drawFadeBar(int param1, int param2, int param3, int param4) {
      // Both limits are scaled by 4 first. Past param1 the fade holds at param4; otherwise it runs
      // from param3 to param4 in proportion param2/param1, so param1 must be nonzero in that
      // branch.
      param3 <<= 2;
      param4 <<= 2;
      int max;
      if (param2 > param1) {
         max = param4;
      } else {
         max = param4 - param3;
         max = max * param2 / param1 + param3;
      }
      if (max != 0) {
         // Opacity peaks at 170 in the alpha byte. With param1=10, param2=5, param3=0, param4=10:
         // max=40*5/10=20, alpha=20*170/40=85, colour 0x55FFFFFF.
         max = max * 170 / max(param4, param3);
         drawTileWithShadow(g, 0, 0, screenWidth, screenHeight, 0xffffff | (max << 24));
      }
   }
   
   private static final void processOps() {
      // Works on a snapshot of the count. Types 1 and 4-7 always leave the queue, but 2 and 3 stay
      // queued until placeSprite returns true.
      for (int eventCount = GameCanvas.eventCount, i = 0; i < eventCount; ++i) {
         switch ((GameCanvas.isd[i] & 0xf0000000) >> 28) {
            case 0: {
               break;
            }
            case 1: {
               placeSprite(GameCanvas.isd[i]);
               GameCanvas.isd[i] = 0;
               break;
            }
            case 2: {
               if (placeSprite(GameCanvas.isd[i])) {
                  GameCanvas.isd[i] = 0;
                  break;
               }
               break;
            }
            case 3: {
               if (placeSprite(GameCanvas.isd[i])) {
                  GameCanvas.isd[i] = 0;
                  break;
               }
               break;
            }
            case 4: {
               releaseSlot(isd[i]);
               isd[i] = 0;
               break;
            }
            case 5: {
               releaseSlot(isd[i]);
               isd[i] = 0;
               break;
            }
            case 6: {
               releaseSlot(isd[i]);
               isd[i] = 0;
               break;
            }
            case 7: {
               resetPlates();
               isd[i] = 0;
               break;
            }
         }
         if (isd[i] == 0) {
         }
      }
   }
   
   private static final void resetPlates() {
      for (int i = 0; i < 19; ++i) {
         // Only ready entries are reset; cursors[0] is kept.
         if (animEntries[i] != null && animEntries[i].isReady(true)) {
            animEntries[i].reset(0);
         }
      }
      activeSprites = 0;
      cursors[1] = -1;
      cursors[2] = -1;
   }
   
   protected static final Sprite[] cellInfos = new Sprite[19];
   
   static int activeSprites;
   protected static final AnimSlot[] animEntries = new AnimSlot[19];
   
   private static boolean[] channelEnabled = new boolean[] { true, true, true };
   private static int[] channelVolume = new int[] { 3, 3, 3 };
   private static int[] channelSavedVolume = new int[] { 3, 3, 3 };
   private static boolean[] channelPending = new boolean[3];
   private static int[] cursors = new int[] { -1, -1, -1 };
   
   static final boolean isItemReady(int n) {
      return cellInfos[n].getState() == 1;
   }
   
   static final String[] labels2 = new String[241];
   
   private static final int[] counts = new int[241];
   
   private static void advanceImageIndex() {
      flashTimer++;
      // Stops at the next index whose key is down and whose count is nonzero, or at 241.
      while (flashTimer < 241 && (!isKeyDown(resolveIndex(5, flashTimer, 0)) || counts[flashTimer] == 0)) {
         flashTimer++;
      }
   }
   
   static final int getBufferSize() {
      // The small 256 buffer applies only in mode 0.
      return (smallBuffer && mode == 0) ? 256 : 512;
   }
   
   // Runs one loading stage per call; returns false once every stage is done.
   private static boolean initNextStep() {
      // Stages run in order; a stage repeats each call until its flag is true, and only then does
      // the next begin.
      if (!loadedA) {
         loadedA = advanceUntilDone();
         return true;
      }
      if (!loadedB) {
         openAudio();
         loadedB = stepLoad();
         return true;
      }
      if (!isSolid) {
         openDataFile();
         isSolid = advanceDataEntries();
         return true;
      }
      if (!isPaused) {
         isPaused = instance.handleKeyPress();
         return true;
      }
      return false;
   }
   
   private static boolean loadedA;
   
   private static boolean loadedB;
   
   static boolean isSolid;
   
   private static boolean isPaused;
   
   private static Image[] images;
   private static byte[] imageFlags;
   
   private static TextPager activeMenu;
   
   private static int langTotal;
   
   private static String languageList;
   
   private static char markerChar;

   private static boolean loadNextImage() {
      boolean loaded = false;
      try {
         // Opened once and read sequentially; the first 5 bytes are a header.
         if (dataStream == null) {
            // Without a leading slash the resource resolves relative to this class's package.
            dataStream = new DataInputStream(instance.getClass().getResourceAsStream(stripLeadingSlash("/images")));
            dataStream.skipBytes(5);
         }
         int entryHeight = readEntryHeight(flashTimer);
         // A change of entry height starts a new group. If the previous group's pixels were not
         // consumed, skip them using the width*height of the header.
         if (flashTimer != 0 && entryHeight != readEntryHeight(flashTimer - 1)) {
            decodeReady = false;
            if (needSkip) {
               dataStream.skipBytes(readImageHeader());
            }
            needSkip = true;
         }
         boolean loadedOrSkipped = readFrameFlag(entryHeight, flashTimer);
         if (imageFlags[flashTimer] == 1 && images[flashTimer] == null) {
            needSkip = false;
            images[flashTimer] = loadNextSprite(loadedOrSkipped);
            loaded = true;
         } else {
            loaded = false;
         }
      }
      catch (Exception ex) {}
      // Advances even after a failure, so one bad entry cannot stall the loop.
      flashTimer++;
      return loaded;
   }
   
   static DataInputStream dataStream;
   private static boolean needSkip;
   
   private static int decodeWidth;
   private static int decodeHeight;
   private static boolean decodeReady;

   static String stripLeadingSlash(String input) {
      return input.startsWith("/") ? input.substring(1) : input;
   }
   
   private static int readImageHeader() throws IOException {
      decodeWidth = dataStream.readUnsignedShort();
      decodeHeight = dataStream.readUnsignedShort();
      // Pixel count, e.g. 16x8 gives 128 bytes to skip.
      return decodeWidth * decodeHeight;
   }
   
   private static boolean chooseLanguage() {
      boolean b = false;
      loadLanguageOptions();
      langTotal = countCommas(languageList);
      // -1 marks "nothing saved"; a saved index outside the list is ignored.
      groupIndex = -1;
      if (langTotal == 1) {
         instance.setPage(0);
      } else {
         loadSavedData("la");
         if (groupIndex >= 0 && groupIndex < langTotal) {
            instance.setPage(groupIndex);
         } else {
            b = true;
            selectLocale();
            if (groupIndex == -1) {
               instance.setPage(0);
            }
         }
      }
      // True only when the player was asked to choose.
      return b;
   }
   
   private static void loadLanguageOptions() {
      String property = instance.getProperty("Multi-Language-Options");
      if (property == null) {
         languageList = "en,de,es,fr,it";
      } else {
         property = property.trim();
         final int countCommas = countCommas(property);
         final StringBuffer sb = new StringBuffer();
         String csvField;
         for (int i = 0; i < countCommas; ++i) {
            csvField = getCsvField(property, i, ',');
            // Keeps only supported codes, in the order the property lists them; with no match the
            // list is empty.
            if (indexOfWord("en,de,es,fr,it", csvField) != -1) {
               if (sb.length() != 0) {
                  sb.append(",");
               }
               sb.append(csvField);
            }
         }
         languageList = sb.toString();
      }
   }
   
   // Looks back from position i for a "{l}", "{c}" or "{i}" marker, stopping at '|'.
   private static final void findLanguageMarker(final String s, int i) {
      // i must be within the string. A marker needs two characters before the '}', hence i > 1.
      while (i >= 0) {
         final char char1 = s.charAt(i);
         if (char1 == '|') {
            break;
         }
         if (char1 == '}' && i > 1 && s.charAt(i - 2) == '{') {
            final char code = s.charAt(i - 1);
            if (code == 'l' || code == 'c' || code == 'i') {
               markerChar = code;
               return;
            }
         }
         --i;
      }
      markerChar = '\0';
   }
   
   static final void handlePointer(int pointerX, int pointerY, int action) {
      synchronized (pointerLock) {
         if (isStateReady()) {
            // The frame is rendered with screen coordinates; afterwards the fields hold
            // camera-relative ones.
            GameCanvas.pointerX = pointerX;
            GameCanvas.pointerY = pointerY;
            GameCanvas.pointerAction = action;
            currentScene.renderFrame();
            GameCanvas.pointerX = pointerX - cameraX3;
            GameCanvas.pointerY = pointerY - cameraY2;
            GameCanvas.pointerAction = action;
         } else {
            // Input arriving before the state is ready is queued.
            queueDrag(action, pointerX, pointerY);
         }
      }
   }
   
   static int pointerX;
   static boolean debugFlag;
   static int pointerY;
   
   private static int currentLevel2;
   
   static final void layoutList(final boolean fixedRows) {
      final boolean isStateSeven = instance.isStateSeven();
      int itemCount = getCursorLimit();
      int cursorPos = getCursorPos();
      int listHeight = ScreenLayout.listHeight;
      int rowHeight = ScreenLayout.rowHeight;
      int listTop = fixedRows ? ScreenLayout.fixedListTop : ScreenLayout.listTop;
      if (isStateSeven) {
         itemCount = instance.getItemCount();
         cursorPos = instance.getSelectedItem();
         listHeight = ScreenSize.height - ScreenLayout.titleHeight - ScreenLayout.arrowHeight - ScreenLayout.bottomMargin - (ScreenLayout.frameHeight - (ScreenLayout.frameTop + ScreenLayout.listHeight)) * 2 - 2;
         if (ScreenLayout.hasSoftkeys) {
            listHeight -= ScreenLayout.softkeyHeight;
         }
      }
      // Rows that fit with spacing, e.g. 200/(30+5)=5; the pixel height drops the trailing gap:
      // 5*35-5=170.
      final int visibleRows = listHeight / (rowHeight + ScreenLayout.rowSpacing);
      int visibleRows2 = visibleRows(visibleRows, itemCount);
      final int listPixelHeight = visibleRows2 * (rowHeight + ScreenLayout.rowSpacing) - ScreenLayout.rowSpacing;
      if (isStateSeven) {
         // Centred vertically: screen height 320 with 170 pixels of rows gives top 160-85=75.
         listTop = (ScreenSize.height >> 1) - (listPixelHeight >> 1);
      }
      // Scrolls only when the cursor moved, just enough to keep it in view.
      if (lastSelected != cursorPos) {
         if (cursorPos < cursorX2) {
            cursorX2 = cursorPos;
         }
         if (cursorPos >= cursorX2 + visibleRows) {
            cursorX2 = cursorPos - visibleRows + 1;
         }
      }
      // Scroll never runs past the end; a short list scrolls to 0.
      if (cursorX2 + visibleRows > itemCount) {
         cursorX2 = max(0, itemCount - visibleRows);
      }
      visibleRows2 = visibleRows(visibleRows, itemCount);
      if (cursorX2 > 0) {
         int arrowY = listTop - (ScreenLayout.frameTop - (ScreenLayout.arrowGap + ScreenLayout.arrowHeight))
               - ScreenLayout.arrowHeight - ScreenLayout.arrowGap;
         if (hitScroll(ScreenLayout.upArrowX, ScreenLayout.upArrowWidth, arrowY, true)) {
            markDirty(true);
            if (--cursorX2 < 0) {
               cursorX2 = 0;
            }
         }
      }
      if (cursorX2 + visibleRows < itemCount) {
         final int arrowY = ScreenLayout.frameHeight - (ScreenLayout.frameTop + ScreenLayout.listHeight)
               + (listTop + listPixelHeight) - ScreenLayout.frameHeight;
         if (hitScroll(ScreenLayout.downArrowX, ScreenLayout.downArrowWidth, arrowY, false)) {
            markDirty(true);
            if (++cursorX2 >= itemCount) {
               cursorX2 = itemCount - 1;
            }
         }
      }
      int clicked = -1;
      for (int i = 0; i < visibleRows2; ++i) {
         long rowBounds;
         if (fixedRows) {
            if (i == 0) {
               rowBounds = packCoords(ScreenLayout.firstRowX, ScreenLayout.firstRowY,
                     ScreenLayout.firstRowWidth, ScreenLayout.firstRowHeight);
            } else {
               rowBounds = packCoords(ScreenLayout.secondRowX, ScreenLayout.secondRowY,
                     ScreenLayout.secondRowWidth, ScreenLayout.secondRowHeight);
            }
         } else {
            rowBounds = packCoords(ScreenLayout.rowX, listTop + i * (rowHeight + ScreenLayout.rowSpacing),
                  ScreenLayout.rowWidth, rowHeight);
         }
         setRowKey(rowBounds);
         final int flags = handleRowFlags(ScreenLayout.rowStyle, rowBounds, true,
               false, false, true);
         // Bit 0 picks the row; bit 1 also makes it the last key.
         if ((flags & 0x1) != 0x0) {
            clicked = cursorX2 + i;
            if (isStateSeven) {
               instance.setPage(clicked);
            } else {
               setViewportLevel(clicked);
            }
         }
         if ((flags & 0x2) != 0x0) {
            setViewportLevel(cursorX2 + i);
            setLastKey(getPrimaryId());
         }
         popState();
         final String s = isStateSeven ? getAllNames()[cursorX2 + i]
               : getLabel(cursorX2 + i);
         drawListEntry(rowBounds, i + cursorX2, s, clicked, false);
      }
      // Stays -1 when no row was clicked, so the next call re-checks the scroll.
      lastSelected = clicked;
   }
   
   private static int lastSelected;

   static final int applyRowOffset(int row, int value, int column) {
      // Rows 0 and 1 subtract a fixed 6; later rows read from six columns per row starting at row
      // 2.
      return row <= 1 ? value - 6 : row > 22 ? value - rowOffsets[(row - 2) * 6 + column] : value - rowOffsets[(row - 2) * 6 + column];
   }

   // Direction of a packed vector (x in the high word, y in the low word) on a 512-step circle.
   static final int vectorAngle(long vector) {
      int angle;
      if (vector == 0L) {
         // A zero vector has no direction and is reported as 0.
         angle = 0;
      } else {
         int x = highWord(vector);
         int y = lowWord(vector);
         int absY;
         if (y < 0) {
            absY = -y;
         } else {
            absY = y;
         }
         if (x >= 0) {
            angle = 64 - atanLookup(divideFixed(x - absY, x + absY));
         } else {
            angle = 192 - atanLookup(divideFixed(x + absY, absY - x));
         }
         // The ratios above use |y|, so the result lies in the upper half circle; negative y
         // mirrors it to the lower half.
         if (y < 0) {
            angle = 512 - angle;
         }
      }
      return angle;
   }

   static final void drawFireworks(Graphics gr, int x, int y, int time, int seed) {
      // Seeded from position so each frame redraws the same bursts; only time moves them.
      seedRandom((x << 1) + seed + (y << 1));
      // alertCount 2 gives radius 60 and 0 gives 48.
      int radius = 60 - ((2 - alertCount) * 48 >> 3);
      for (int burst = 5; burst > 0; burst--) {
         int colorIndex = (nextRandom() >> 3) % 3;
         int age = time - (nextRandom() & 0xff);
         int angle = nextRandom() & 0x1ff;
         int distance = radius - nextRandom() % 6;
         int centerX = cosScale(angle, distance) + x;
         int centerY = scaleByTable(angle, distance) + y;
         drawOverlay(gr, colorIndex == 0 ? 0xff0000 : colorIndex == 1 ? 0xffff00 : 0x0000ff);
         if (age >= 0) {
            // Each burst shows frame 0 or 1 for its first 128 ticks, then only sparks remain.
            int frame = age / 64;
            if (frame < 2) {
               colorIndex += 8;
               drawTile(gr, colorIndex, centerX, centerY, frame);
            }
         }
         for (int spark = 3; spark > 0; spark--) {
            int sparkAge = age - (nextRandom() & 0x3f);
            if (sparkAge > 0 && sparkAge < 256) {
               // Sparks live 255 ticks and spread up to 47 pixels (255*48/256).
               int spread = sparkAge * 48 / 256;
               int direction = nextRandom();
               fillRectIfVisible(gr, centerX + scaleByTable(direction, spread), cosScale(direction, spread) + centerY, 2, 2);
            } else {
               // Balances the direction draw of the visible branch, so later bursts keep the same
               // random values as sparks age.
               skipRandom();
            }
         }
      }
   }

   private static final void renderEmpty(final Graphics graphics) {
   }
   
   protected static final int[] sinTable = new int[513];
   
   protected static final byte[] dbData;
}
