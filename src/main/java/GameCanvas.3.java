import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Tickable, Runnable {

   public static byte lastPhase;

   public static boolean debugMode;

   public static byte phase;

   public static TextRenderer displayManager;

   public static TextRenderer textFont;

   private static final int bufferSize;

   private static boolean flipFlag;

   private int curveTable[];

   private GameHost context;

   private boolean needsRedraw;

   private boolean cancelHeld;

   private boolean upHeld;

   private boolean downHeld;

   private boolean leftHeld;

   private boolean rightHeld;

   private boolean actionPending2;

   private boolean blocked;

   private boolean backHeld;

   private boolean itemEquipped;

   public static boolean exitOpen;

   private int messageTimer;

   private int blinkCounter;

   private int frameCount;

   private int idleFrames;

   private String menuItems[];

   private int animStep;

   private byte lastChoice;

   private byte eventCooldowns[] = new byte[15];

   private int animStart;

   private int endFrame;

   private int cursorX;

   private int pendingAction;

   private boolean battleWon;

   private int choiceCount;

   private String diaryTitle;

   private int bonus;

   private int charIndex;

   private int hits;

   private int dialogTag;

   public int slots[] = new int[3];

   private boolean dialogOpen2;

   private int cannonTimer;

   int counter;

   private boolean drawHud;

   private int cargoTarget;

   private int cameraY;

   private int playerX;

   private int cameraY2;

   private int mapHeight;

   private static String messageText;

   private static int textWidth;

   private static byte levelData[];

   private static int mapWidths[];

   private static boolean collected[];

   private static byte enemyState[];

   private static boolean hasSave;

   private static boolean roomChanged;

   private static int itemCount;

   private static int bulletX[];

   private static int bulletCount;

   private int frameCounter;

   private boolean facingLeft;

   private byte bombTimer;

   private byte animFrame;

   private int camX;

   private int prevY;

   private byte levelIndex;

   private byte floorIndex;

   private int cameraX;

   private int endY;

   private static int scrollPos;

   private static int exitY;

   private static int bgOffset;

   private static byte keyCount;

   private byte activeIds[];

   private int activeCount;

   private int activeIndex;

   private int edgeCount;

   private int fontSize;

   private byte alignment;

   private byte dropItem;

   private int bonusValue;

   private int blinkTick;

   private boolean animating;

   private int triggerFrame;

   private boolean canAct;

   private int listIndex;

   private int drawOrder[] = new int[6];

   public static int barX[];

   public static int barY[];

   public static int shotSpeed[];

   public static int shotPhase[];

   public static boolean barsDone;

   public static boolean fullscreen;

   public static boolean keyboardLocked;

   private boolean dialogOpen;

   private boolean actionPending;

   private boolean autoSave;

   private static String stringTable[];

   private static long checksumSeed;

   private static long checkKeyB = -133191478;

   private static int keyB = 1610905478;

   private static long keyC = -136150828;

   /**
    * Constructor
    * 
    * @param context
    *           The game host
    */
   public GameCanvas(GameHost context) {
      lastChoice = -1;
      cursorX = -42;
      pendingAction = -1;
      dialogTag = -1;
      counter = 0;
      cameraY = -42;
      // activeIds holds up to 30 item ids; -1 marks an empty slot.
      activeIds = new byte[30];
      dropItem = -1;
      triggerFrame = -1;
      canAct = true;
      dialogOpen = false;
      actionPending = false;
      autoSave = false;
      // The table swings around zero with shrinking amplitude, from 100 down to single digits,
      // over 25 entries.
      curveTable = new int[]{
            100, 94, 77, 51, 22, -5, -26, -38, -40, -32, -18, -1, 15, 26, 30, 27, 17, 4,
            -9, -19, -25, -24, -17, -7, 5
      };
      this.context = context;
      LevelData.init();
      SpriteRenderer.prepare(-1, true);
      SpriteRenderer.loadCommon();
   }

   public static int clampMin(int a, int b) {
      // This returns the smaller of a and b, but returns 0 whenever keyC does not match
      // checksum(stringTable[15]) minus checksumSeed.
      if (keyC != checksum(stringTable[15])
            - checksumSeed)
         return 0;
      else if (a > b)
         return b;
      return a;
   }

   private static int maxValue(int a, int b) {
      if (a < b)
         return b;
      return a;
   }

   /**
    * magnitude function
    */
   private static int absValue(int value) {
      return value >= 0 ? value : -value;
   }

   public final void initRoom() {
      frameCount = 0;
      floorIndex = 0;
      levelIndex = 0;
      playerX = 60;
      cameraY2 = 212;
      exitY = 206;
      facingLeft = false;
      frameCounter = 0;
      camX = -1;
      bombTimer = 100;
      activeCount = 0;
      choiceCount = 1;
      diaryTitle = "家谱";
      SpriteRenderer.loadFloor(floorIndex);
      itemCount = LevelData.roomItemStarts[levelIndex + 1] - LevelData.roomItemStarts[levelIndex];
      for (int i = 0; i < 6; i++) {
         // Slots 0 to itemCount + 2 are used and the rest hold -1. For example, itemCount 2 fills
         // slots 0 to 4 and leaves slot 5 at -1.
         drawOrder[i] = i < itemCount + 2 + 1 ? i : -1;
      }

      updateCamera(true);
      updateHotspots();
      updateItemScreen();
      cameraX = 2;
      pendingAction = -1;
      triggerFrame = -1;
      cursorX = -42;
      cameraY = -42;
      activeIndex = 0;
      fontSize = 0;
      edgeCount = 0;
      bonusValue = -1;
      blinkTick = -1;
      animating = false;
      roomChanged = false;
      hasSave = true;
      alignment = (byte) 0;
      keyCount = 3;
      drawHud = true;
      keyboardLocked = true;
      for (int i = 0; i < eventCooldowns.length; i++) {
         eventCooldowns[i] = -1;
      }

      for (int i = 0; i < LevelData.eventTriggered.length; i++) {
         LevelData.eventTriggered[i] = false;
         LevelData.eventStates[i] = 0;
      }

      for (int i = 0; i < 30; i++) {
         activeIds[i] = -1;
      }

      int len = LevelData.itemCounts.length;
      for (int i = 0; i < len; i++) {
         // A negative count marks an item that is in the active list, so taking absolute values
         // clears every mark before items 18 and 19 are added again below.
         LevelData.itemCounts[i] = (byte) absValue(LevelData.itemCounts[i]);
      }

      // items 18 and 19 start in the active list, marked by a negative count
      for (byte i = 0; i < 2; i++) {
         int idx = i == 0 ? 18 : 19;
         activeIds[activeCount] = (byte) idx;
         ++activeCount;
         LevelData.itemCounts[idx] = (byte) -LevelData.itemCounts[idx];
      }

      for (int i = 0; i < LevelData.roomFlags.length; i++) {
         // Only flags 39 to 43 and 46 to 49 start as true; every other room flag starts false.
         if ((i < 39 || i > 43) && (i < 46 || i > 49)) {
            LevelData.roomFlags[i] = false;
         } else {
            LevelData.roomFlags[i] = true;
         }
      }

      for (int i = 0; i < LevelData.counters.length; ++i) {
         LevelData.counters[i] = 0;
      }

      // Only objects of the current floor are reset, using the per-floor count as the bound.
      for (int i = 0; i < LevelData.floorObjectCounts[floorIndex]; ++i) {
         LevelData.objectStates[i] = 0;
         LevelData.objectValues[i] = LevelData.defaultObjectValues[i];
         LevelData.objectParams[i] = LevelData.defaultObjectParams[i];
      }

      for (int i = 0; i < collected.length; ++i) {
         collected[i] = false;
      }

      for (int i = 0; i < enemyState.length; ++i) {
         enemyState[i] = 0;
      }

      for (int i = 0; i < LevelData.objectEnabled.length; ++i) {
         LevelData.objectEnabled[i] = true;
      }

      for (int i = 0; i < barX.length; ++i) {
         barX[i] = -1;
      }

      for (int i = 0; i < barY.length; ++i) {
         barY[i] = -1;
      }

      for (int i = 0; i < shotSpeed.length; ++i) {
         shotSpeed[i] = -1;
      }

      for (int i = 0; i < shotPhase.length; ++i) {
         shotPhase[i] = -1;
      }

      barsDone = false;
      fullscreen = false;
      phase = (byte) 0;
      cargoTarget = 1;

      // The room label is (floorIndex + 1) * 100 + levelIndex + 1, so floor 0, level 0 gives 101
      // and floor 1, level 2 gives 203.
      messageText = new StringBuffer().append("房间")
            .append((floorIndex + 1) * 100 + levelIndex + 1).toString();
      cameraY = frameCount + 60;
      int len1 = messageText.length();
      // The layout buffers are reallocated only when the label length changes, and are reused
      // otherwise.
      if (levelData == null || levelData.length != len1) {
         levelData = new byte[len1];
         mapWidths = new int[len1];
      }

      textWidth = SpriteRenderer.layoutText(SpriteRenderer.font, SpriteRenderer.fontMetrics,
            messageText, levelData, mapWidths);
      actionPending2 = false;
      // The leading blank lines are part of the wrapped text. The wrap width is 176 minus
      // layoutSizes[6].
      menuItems = textFont.wrapText(
            ((
                  "\n\n\n\n\n" +
                        "人的想象是无边无际的. " +
                        "但是唤醒遗失的记忆总是困难的, " +
                        "因为过去那一刻的记忆总是悲惨的, " +
                        "它总是会阻碍着你. " +
                        "所有从过去的记忆全部是今天你要做什么, " +
                        "但是你却很少注意到它. " +

                        "这是1910年, 英格兰" +
                        ".....恶梦在此时此刻发生. " +

                        "沮丧的安娜一天晚上醒来, " +
                        "却突然发现自己被困在一个豪宅里, " +

                        "周围都是饥渴的令人恐惧的鬼魂和恶魔. " +
                        "")).toCharArray(),
            176 - SpriteRenderer.layoutSizes[6]);
      // bonus holds the number of wrapped lines; charIndex counts up towards it in the scrolling
      // phases.
      bonus = menuItems.length;
      charIndex = 0;
      // cannonTimer counts frames down from bufferSize before each scroll step.
      cannonTimer = bufferSize;
      endY = -1;
      SpriteRenderer.frameStates[36] = 0;
      exitOpen = true;
      endFrame = frameCount - 2;
      dialogOpen = false;
      actionPending = false;
      idleFrames = 0;
      blinkCounter = 0;
      autoSave = false;
   }

   /**
    * Save rms
    */
   private void saveGame() {

      // Saving is skipped entirely, with nothing written, when checkKeyB does not match
      // checksum(stringTable[5]) minus checksumSeed.
      if (checkKeyB != checksum(stringTable[5])
            - checksumSeed)
         return;

      if (!SaveData.exists("DT2_"))
         SaveData.create("DT2_");

      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(buffer);
      try {
         // The write order here is the record format: loadGame reads the same fields in the same
         // order and types, so any change must be made in both methods, and any change to an array
         // length makes existing records unreadable.
         out.writeInt(playerX);
         out.writeInt(cameraY2);
         out.writeByte(bombTimer);
         out.writeByte(levelIndex);
         out.writeByte(floorIndex);
         out.writeBoolean(facingLeft);
         out.writeInt(frameCount);
         out.writeInt(endY);
         out.writeBoolean(hasSave);
         out.writeByte(alignment);
         out.writeBoolean(autoSave);
         for (int i = 0; i < LevelData.itemCounts.length; i++) {
            out.writeByte(LevelData.itemCounts[i]);
         }

         // All 30 slots are written, including empty ones holding -1, so loadGame can rebuild
         // activeCount by counting the non-empty slots.
         for (int i = 0; i < activeIds.length; i++) {
            out.writeByte(activeIds[i]);
         }

         for (int i = 0; i < LevelData.roomFlags.length; i++) {
            out.writeBoolean(LevelData.roomFlags[i]);
         }

         for (byte i = 0; i < eventCooldowns.length; ++i) {
            out.writeByte(eventCooldowns[i]);
         }

         for (int i = 0; i < LevelData.counters.length; ++i) {
            out.writeInt(LevelData.counters[i]);
         }

         for (int i = 0; i < LevelData.eventTriggered.length; ++i) {
            out.writeBoolean(LevelData.eventTriggered[i]);
         }

         for (int i = 0; i < LevelData.eventStates.length; ++i) {
            out.writeByte(LevelData.eventStates[i]);
         }

         for (int i = 0; i < LevelData.objectEnabled.length; ++i) {
            out.writeBoolean(LevelData.objectEnabled[i]);
         }

         for (int i = 0; i < barX.length; ++i) {
            out.writeInt(barX[i]);
         }

         for (int i = 0; i < barY.length; ++i) {
            out.writeInt(barY[i]);
         }

         for (int i = 0; i < shotSpeed.length; ++i) {
            out.writeInt(shotSpeed[i]);
         }

         for (int i = 0; i < shotPhase.length; ++i) {
            out.writeInt(shotPhase[i]);
         }

         out.writeBoolean(barsDone);

         out.writeBoolean(fullscreen);

         // The store keeps one record. The first save adds it; later saves overwrite record 1,
         // which loadGame reads.
         if (SaveData.getRecordCount("DT2_") == 0) {
            SaveData.addRecord("DT2_", buffer.toByteArray());
         } else {
            SaveData.setRecord("DT2_", 1, buffer.toByteArray());
         }
         return;
      } catch (IOException e) {
         e.printStackTrace();
         return;
      }

   }

   /**
    * Load rms
    */
   public final void loadGame() {
      // activeCount is rebuilt below from the saved slots, so it must start at zero.
      activeCount = 0;

      ByteArrayInputStream buffer =
            new ByteArrayInputStream(SaveData.getRecord("DT2_", 1));
      DataInputStream in = new DataInputStream(buffer);
      try {
         playerX = in.readInt();
         cameraY2 = in.readInt();
         bombTimer = in.readByte();
         levelIndex = in.readByte();
         floorIndex = in.readByte();
         facingLeft = in.readBoolean();
         frameCount = in.readInt();
         endY = in.readInt();
         hasSave = in.readBoolean();
         alignment = in.readByte();
         autoSave = in.readBoolean();
         // keyCount is not part of the record and is always reset to 3 on load.
         keyCount = (byte) 3;

         for (int i = 0; i < LevelData.itemCounts.length; i++) {
            LevelData.itemCounts[i] = in.readByte();
         }

         for (int i = 0; i < activeIds.length; i++) {
            activeIds[i] = in.readByte();
            if (activeIds[i] != -1)
               ++activeCount;
         }

         for (int i = 0; i < LevelData.roomFlags.length; i++) {
            LevelData.roomFlags[i] = in.readBoolean();
         }

         for (byte i = 0; i < eventCooldowns.length; ++i) {
            eventCooldowns[i] = in.readByte();
         }

         for (int i = 0; i < LevelData.counters.length; ++i) {
            LevelData.counters[i] = in.readInt();
         }

         for (int i = 0; i < LevelData.eventTriggered.length; ++i) {
            LevelData.eventTriggered[i] = in.readBoolean();
         }

         for (int i = 0; i < LevelData.eventStates.length; ++i) {
            LevelData.eventStates[i] = in.readByte();
         }

         for (int i = 0; i < LevelData.objectEnabled.length; ++i) {
            LevelData.objectEnabled[i] = in.readBoolean();
         }

         for (int i = 0; i < barX.length; ++i) {
            barX[i] = in.readInt();
         }

         for (int i = 0; i < barY.length; ++i) {
            barY[i] = in.readInt();
         }

         for (int i = 0; i < shotSpeed.length; ++i) {
            shotSpeed[i] = in.readInt();
         }

         for (int i = 0; i < shotPhase.length; ++i) {
            shotPhase[i] = in.readInt();
         }

         barsDone = in.readBoolean();

         fullscreen = in.readBoolean();

         keyboardLocked = true;
         // This only runs if every field was read; after an IOException the phase stays unchanged,
         // but the room setup below still runs on whatever was read.
         setPhase((byte) 1);
      } catch (IOException e) {
         System.err.println("Load Game Exception");
         e.printStackTrace();
      }

      SpriteRenderer.loadFloor(floorIndex);

      int j = 0;
      for (int i = LevelData.floorObjectStarts[floorIndex]; i < LevelData.floorObjectStarts[floorIndex + 1]; i++) {
         // j is relative to the floor's first object, so objectStates is indexed per floor while
         // objectEnabled is indexed across all floors. Disabled objects get state 5.
         if (LevelData.objectEnabled[LevelData.floorObjectStarts[floorIndex] + j]) {
            LevelData.objectStates[j] = 0;
         } else {
            LevelData.objectStates[j] = 5;
         }
         j++;
      }

      // Only the first three entries of collected and enemyState are cleared here, unlike
      // initRoom, which clears them all.
      for (int i = 0; i < 3; ++i) {
         collected[i] = false;
      }

      for (int i = 0; i < 3; ++i) {
         enemyState[i] = 0;
      }

      if (floorIndex == 1) {
         initEnemies();
      }

      if (LevelData.eventStates[4] == 1) {
         animStart = -(SpriteRenderer.spriteHeights[20] - 1);
      }

      itemCount = LevelData.roomItemStarts[levelIndex + 1] - LevelData.roomItemStarts[levelIndex];
      for (int i = 0; i < 5; i++) {
         drawOrder[i] = i < itemCount + 2 ? i : -1;
      }

      updateCamera(true);
      updateHotspots();
      updateItemScreen();

      messageText = new StringBuffer().append("房间")
            .append((floorIndex + 1) * 100 + levelIndex + 1).toString();
      cargoTarget = 2;
      cameraY = frameCount + 60;
      cursorX = frameCount - 1;

      dialogOpen2 = false;
      frameCounter = 0;
      camX = -1;
      animFrame = (byte) 100;
      pendingAction = -1;
      activeIndex = 0;
      fontSize = 0;
      edgeCount = 0;
      listIndex = -1;
      triggerFrame = -1;
      roomChanged = false;
      exitY = 206;
      drawHud = false;

      for (int i = 0; i < bulletX.length; ++i) {
         bulletX[i] = 0;
      }

      for (int i = 0; i < slots.length; i++) {
         slots[i] = -1;
      }

      choiceCount = 1;
      diaryTitle = "家谱";
      SpriteRenderer.frameStates[36] = 0;
      // The exit opens only when items 56 to 60 all have positive counts.
      if (LevelData.itemCounts[56] > 0 && LevelData.itemCounts[57] > 0 && LevelData.itemCounts[58] > 0 &&
            LevelData.itemCounts[59] > 0 && LevelData.itemCounts[60] > 0) {
         exitOpen = true;
      } else {
         exitOpen = false;
      }
      endFrame = frameCount - 2;
      dialogOpen = false;
      actionPending = false;
      blinkCounter = 0;
   }

   public final void checkStart() {
      // Mode 2 is turned into mode 0; any other mode is left unchanged.
      switch (context.getMode()) {
         case 2:
            context.setMode((byte) 0);
            break;
      }

   }

   public final void onPause() {
   }

   /**
    * Stop the sound and open the in-game menu
    */
   public final void openMenu() {
      SoundPlayer.stop();
      dialogOpen = true;
      setPhase((byte) 7);
   }

   /**
    * Update frame
    */
   public final void updateFrame2() {

      // In debug mode the input flags are cleared before the phase runs, so no phase sees a key
      // press.
      if (debugMode) {
         backHeld = false;
         blocked = false;
         itemEquipped = false;
         actionPending2 = false;
         cancelHeld = false;
         needsRedraw = false;
      }

      switch (phase) {
         case 0:
            idleFrames++;
            if (idleFrames == 10) {
               SoundPlayer.play(1, true);
            }
            updateCursor();
            break;
         case 1:
            frameCount++;
            updateCamera(false);
            updateGame();

            if (frameCount >= messageTimer) {
               dialogOpen2 = false;
            }
            break;
         case 3:
            frameCount++;
            updateTransition();
            break;
         case 4:
            animStep++;
            updateCamera(false);
            updateScrollAndHints();

            break;
         case 5:
            updateCamera(false);
            updateShipSway();

            break;
         case 6:
            frameCount++;
            dispatchStage();
            updateGame();

            break;
         case 7:
            handleMenuInput();

            break;
         case 9:
            updateSelection();

            break;
         case 10:
            updateCountdown();

            break;
         case 11:
            updateWait();

            break;
         case 12:
            // A message ends when its timer reaches zero, or earlier once fewer than 60 frames
            // remain and action is pressed. Returning to phase 7 is redirected to phase 6.
            messageTimer--;
            if (messageTimer == 0 || (messageTimer < 60 && actionPending2)) {
               messageTimer = 0;
               dialogOpen2 = false;
               if (lastPhase == 7)
                  lastPhase = 6;
               setPhase(lastPhase);
            }
            break;
         case 13:
            blinkCounter++;

            // Action is ignored for the first 10 frames of this phase, which keeps the press that
            // opened it from also closing it.
            if (actionPending2 && blinkCounter > 10) {
               blinkCounter = 0;
               setPhase((byte) 1);
               dialogOpen2 = false;

               if (actionPending) {
                  cameraY = frameCount + 60;
                  actionPending = false;
               }

            }

            if (needsRedraw) {
               SoundPlayer.stop();
               context.setMode((byte) 1);
               finishScene();

            }

            if (cancelHeld) {
               SoundPlayer.stop();
               setPhase((byte) 7);

            }
            break;
         }

      // The flags are cleared after every frame, so each press is seen for exactly one frame.
      backHeld = false;
      blocked = false;
      itemEquipped = false;
      actionPending2 = false;
      cancelHeld = false;
      needsRedraw = false;

   }

   /**
    * On menu selection update
    */
   private void updateSelection() {
      // hits is held between 0 and 1 here: 0 resumes play and 1 restarts.
      if (upHeld && hits > 0) {
         --hits;
      } else if (downHeld && hits < 1) {
         ++hits;
      }

      switch (hits) {
         case 0:
            if (needsRedraw || actionPending2) {
               frameCounter = 0;

               camX = frameCount + 30;

               bombTimer = (byte) 100;

               setPhase((byte) 1);
            }
            break;
         case 1:
            if (needsRedraw || actionPending2) {
               restartGame();
            }
            break;
      }

      if (cancelHeld) {
         finishScene();

      }

   }

   /**
    * Scroll the intro text line by line
    */
   private void updateCountdown() {

      // The music starts exactly 15 frames after animStep. Track 1 plays when items 56 to 60 are
      // all marked negative; otherwise track 4 plays.
      if (frameCount - animStep
            == 15) {
         if (LevelData.itemCounts[56] < 0 && LevelData.itemCounts[57] < 0 && LevelData.itemCounts[58] < 0 &&
               LevelData.itemCounts[59] < 0 && LevelData.itemCounts[60] < 0) {
            SoundPlayer.play(1, true);
         } else {
            SoundPlayer.play(4, true);
         }
      }

      frameCount++;

      if (charIndex < bonus - 1) {
         // This is true on even frames only, so cannonTimer falls every other frame and each line
         // takes 2 * bufferSize frames.
         if ((frameCount % 2) * 2 == 0) {
            --cannonTimer;
         }

         if (cannonTimer <= 0) {
            cannonTimer = bufferSize;
            ++charIndex;
         }

      }

      // Scrolling stops one line short of the end and hands over to phase 11.
      if (charIndex == bonus - 1) {
         setPhase((byte) 11);
      }

   }

   private void updateWait() {
      // The whole phase, including the action-key exit, is skipped when keyB does not match
      // checksum(stringTable[12]) minus checksumSeed.
      if (keyB != checksum(stringTable[12])
            - checksumSeed)
         return;

      frameCount++;

      // Here the timer falls every frame, twice the rate of updateCountdown.
      if (charIndex < bonus - 2) {
         --cannonTimer;

         if (cannonTimer <= 0) {
            cannonTimer = bufferSize;
            ++charIndex;
         }

      }

      if (actionPending2) {
         SoundPlayer.stop();
         context.setMode((byte) 0);
         context.showScreen((byte) 3);

      }

   }

   /**
    * On menu handle input update
    */
   private void handleMenuInput() {
      // The held flags are cleared on use, so holding a key moves the cursor one step only. hits
      // is kept between 0 and 2, and the cursor does not move while a dialog is open.
      if (!dialogOpen) {
         if (upHeld) {
            upHeld = false;
            if (hits > 0)
               --hits;
         } else if (downHeld) {
            downHeld = false;
            if (hits < 2)
               ++hits;
         }
      }

      if (actionPending2 || needsRedraw) {
         if (dialogOpen)
            dialogOpen = false;

         needsRedraw = false;
         actionPending2 = false;
         cancelHeld = false;

         switch (hits) {
            case 0:
               // Resuming from phase 7 would reopen this menu, so phase 1 is used instead.
               if (lastPhase == 7)
                  lastPhase = 1;
               // The music is restarted only if the countdown had already passed its start frame;
               // otherwise updateCountdown starts it.
               if (lastPhase == 10 && animStep > 15) {
                  if (LevelData.itemCounts[56] < 0 && LevelData.itemCounts[57] < 0 && LevelData.itemCounts[58] < 0 &&
                        LevelData.itemCounts[59] < 0 && LevelData.itemCounts[60] < 0) {
                     SoundPlayer.play(1, true);
                  } else {
                     SoundPlayer.play(4, true);
                  }
               }
               setPhase(lastPhase);
               return;
            case 1:
               battleWon = true;
               SoundPlayer.stop();
               context.setMode((byte) 1);
               context.showScreen((byte) 5);
               return;
            case 2:
               SoundPlayer.stop();
               if (SoundPlayer.isEnabled())
                  SoundPlayer.play(0, false);
               context.setMode((byte) 1);
               finishScene();
               break;
         }

      }
   }

}
