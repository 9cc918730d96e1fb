import javax.microedition.lcdui.Canvas;

/**
 * Game phases change through changeState; the player's sub-state is set through setPhase and kept
 * in frameCounter.
 */
public final class GameCanvas extends Canvas implements Tickable, Runnable {
    public int[] frames;
    private RandomSource context;

    public static TextRenderer displayManager;

    public static TextRenderer textFont;

    private static final int bufferSize;

    private boolean needsRedraw;

    private boolean downHeld;
    private boolean upHeld;
    private boolean backHeld;
    private boolean rightHeld;
    private boolean leftHeld;
    private boolean actionPending2;
    private boolean cancelHeld;
    private boolean softLeftHeld;
    private boolean softRightHeld;
    private int messageTimer;
    private int frameCount;

    public static byte phase;
    public static byte lastPhase;

    private int animStep;
    private byte lastChoice;
    private byte[] eventCooldowns;

    private int cursorX;
    private String hintText;
    private int barColor;
    private int pendingAction;

    private String[] menuLabels;
    private String[] menuItems;
    private int health;
    private int fuel;
    private int lineCount;
    private int dialogScroll;
    private int charIndex;
    private int hits;

    private boolean dialogOpen2;

    private int cannonTimer;
    int counter;

    private int bombCount;
    private boolean fadeIn;
    private int cameraY;

    private static boolean[] collected;
    private static boolean hasSave;
    private static boolean roomChanged;
    private static int[] enemyX;
    private static int[] enemyY;
    private static boolean[] enemyAlive;
    private static int[] bulletX;
    private static int bulletCount;
    private static int lastWaveForce;

    private int frameCounter;
    private boolean facingLeft;

    private byte bombTimer;
    private byte animFrame;

    private int camX;
    private int playerX;
    private int cameraY2;
    private int floorIndexCache;
    private int cameraOffset;
    private int cameraOffset2;
    private byte levelIndex;
    private byte floorIndex;
    private byte levelIndex2;

    private int cursorY;
    private int cameraX;
    private int panelX;
    private int panelY;

    private static int[] hotspots;

    private int edgeCount;
    private int fontSize;
    private int bonusValue;

    private boolean eventFlag;
    private int eventTicks;
    private int blinkTick;
    private boolean animating;
    private int lastScore;
    private int triggerFrame;
    private boolean canAct;
    private int packetSize;
    private int listIndex;
    private int trapX;
    private int exitX;
    private int recvCount;
    private int retries;
    private int exitMinX;
    private int exitMaxX;
    private boolean actionPending;
    private boolean autoSave;

    /**
     * Arms the trap for item index from LevelData type and timings, then moves the player to
     * sub-state 2.
     */
    private void setupTrap(int index) {
        clearTrap();
        // the trap type is stored negated in the item state
        lastScore = -LevelData.itemStates[index];
        // itemTimings packs two durations. The remainder by 1000 is the setup length in frames,
        // and the quotient is the delay after setup before the trap fires. For 2015, setup lasts
        // 15 frames, so packetSize = frameCount + 15 and triggerFrame = packetSize + 2.
        listIndex = LevelData.itemTimings[index] % 1000;
        packetSize = frameCount + listIndex;
        triggerFrame = packetSize + LevelData.itemTimings[index] / 1000;
        canAct = true;
        switch (lastScore) {
                case 5:
                        recvCount = SpriteRenderer.animWidths[7];
                        retries = 20;
                        break;
                case 6:
                        recvCount = SpriteRenderer.animWidths[8];
                        retries = 20;
                        break;
                case 7:
                        recvCount = SpriteRenderer.animWidths[9];
                        retries = 20;
                        // Type 7 starts disarmed. updateEnemies arms it, and moves triggerFrame to
                        // the next frame, once an enemy comes within recvCount/2 horizontally and
                        // retries/2 (10 pixels) vertically of the trap.
                        canAct = false;
                default:
        }
        // The trap sits half its animation width in front of the player. Facing left, it is
        // recvCount/2 left of hotspots[0]; facing right, recvCount/2 beyond hotspots[0] +
        // hotspots[2]. For a type other than 5, 6 or 7, recvCount keeps its last value.
        trapX = hotspots[0] + (facingLeft ? -recvCount / 2 : hotspots[2] + recvCount / 2);
        // exitX holds the trap's row, the player's y at setup. An enemy must be within retries/2
        // of it to be hit.
        exitX = cameraY2;
        setPhase(2);
    }

    private void showText(String message) {
        // Wrap width is 178 minus the width of image 5.
        menuItems = textFont.wrap(message.toCharArray(), 178 - SpriteRenderer.imageWidths[5]);
        lineCount = menuItems.length;
        charIndex = 0;
        changeState((byte) 4);
    }

    private void showDialog(String message) {
        menuLabels = textFont.wrap(message.toCharArray(), 230);
        health = menuLabels.length;
        dialogScroll = 0;
        // cursorX marks the frame 40 ticks after the dialog was set.
        cursorX = this.frameCount + 40;
    }

    private void setHint(int pendingAction, String hintText, int barColor) {
        this.pendingAction = pendingAction;
        this.hintText = hintText;
        this.barColor = barColor;
    }

    private void resetInputs() {
        // Every held key is cleared, so a press from the previous state does not carry into phase
        // 1.
        rightHeld = leftHeld = downHeld = upHeld = cancelHeld = backHeld = needsRedraw = false;
        actionPending2 = softLeftHeld = softRightHeld = false;
    }

    private void setBombCountAndFade(int count) {
        bombCount = count;
        fadeIn = true;
    }

    public final void changeState(byte newPhase) {

        lastPhase = phase;
        switch (lastPhase) {
                case 0:
                        LevelData.roomVisited[LevelData.floorRoomBase[floorIndex] + 0] = 1;
                        SoundPlayer.stop();
                        break;
                case 4:
                        // Going from 4 to 7 keeps the wrapped text, and returning to 4 then sets
                        // animStep to 20 without clearing counter. Any other exit from 4 drops it.
                        if (newPhase != 7) {
                                menuItems = null;
                        }
                        break;
                default:
        }
        switch (newPhase) {
                case 1:
                        if (actionPending) {
                                cameraY = frameCount + 60;
                                actionPending = false;
                        }
                        resetInputs();
                        break;
                case 3:
                        // Returning from 7 backdates animStep by 10 frames.
                        if (lastPhase == 7) {
                                animStep = frameCount - 10;
                        } else {
                                animStep = frameCount;
                        }
                        // Both offsets are picked by comparing levelIndex2 with floorIndex.
                        cameraOffset = levelIndex2 < floorIndex ? 0 : 240;
                        cameraOffset2 = levelIndex2 < floorIndex ? 212 : 135;
                        animating = false;
                        break;
                case 4:
                        if (lastPhase == 7) {
                                animStep = 20;
                        } else {
                                counter = 0;
                                animStep = 0;
                        }
                        animating = false;
                        fadeIn = false;
                        break;
                case 5:
                        animating = false;
                        fadeIn = false;
                        recalcShipPosition();
                        break;

                case 6:
                        // fontSize takes edgeCount except after choices 0, 3, 6 and 7.
                        if (lastChoice != 0 && lastChoice != 3 && lastChoice != 6 && lastChoice != 7) {
                                fontSize = edgeCount;
                        }
                        cameraY = -1;
                        lastWaveForce = 6;
                        break;
                case 7:
                        hits = 0;
                        break;
                case 8:
                        menuItems = textFont.wrap("\u9003\u51fa\u516c\u5bd3,\u6253\u5012\u6076\u9b54. \u641c\u96c6\u7ebf\u7d22\u548c\u7269\u54c1\u6765\u5c55\u5f00\u5267\u60c5\u548c\u5524\u9192\u5b89\u5a1c\u9057\u5931\u7684\u8bb0\u5fc6.\n\n2/ \u65b9\u5411\u952e\u4e0a : \u5411\u4e0a\u79fb\u52a8\n8/ \u65b9\u5411\u952e\u4e0b: \u5411\u4e0b\u79fb\u52a8n\n4/ \u65b9\u5411\u952e\u5de6: \u5411\u5de6\u79fb\u52a8\n6/ \u65b9\u5411\u952e\u53f3: \u5411\u53f3\u79fb\u52a8\n5/ \u786e\u8ba4\u952e : \u594b\u529b\u6323\u8131\u653b\u51fb/ \u641c\u7d22\n\n*\u53f7\u952e: \u524d\u4e00\u7269\u54c1\n#\u53f7\u952e: \u540e\u4e00\u7269\u54c1\n0\u53f7\u952e: \u4f7f\u7528\u7269\u54c1/ \u8fd0\u7528\u9677\u9631\n\n\u5de6\u8f6f\u952e: \u56de\u5230\u83dc\u5355\n\u53f3\u8f6f\u952e: \u6682\u505c".toCharArray(), 178);
                        lineCount = menuItems.length;
                        charIndex = 0;
                        break;

                case 9:
                        hits = 0;
                        break;
                case 10:
                        String endingString;
                        pendingAction = -1;

                        // Entered from 1 or 6, the text restarts at index 0. From elsewhere,
                        // animStep is backdated 30 frames and charIndex kept.
                        if (lastPhase == 1 || lastPhase == 6) {
                                animStep = frameCount;
                                charIndex = 0;
                        } else {
                                animStep = frameCount - 30;
                        }
                        endingString = null;
                        // The first text is used only when items 56 to 60 all have negative
                        // states.
                        if (LevelData.itemStates[56] < 0 && LevelData.itemStates[57] < 0 && LevelData.itemStates[58] < 0 && LevelData.itemStates[59] < 0 && LevelData.itemStates[60] < 0) {
                                endingString = "\n\n\n\u5b89\u5a1c\u5b89\u5168\u7684\u79bb\u5f00\u4e86\u8c6a\u5b85.\n\u5979\u8fc7\u53bb\u7684\u6709\u5173\u8239\u96be\u7684\u8bb0\u5fc6\u88ab\u5524\u9192.\n\u5979\u4e0d\u80fd\u76f8\u4fe1\u5979\u662f\u591a\u4e48\u7684\u5e78\u8fd0\u80fd\u6d3b\u5230\u4eca\u5929. \u5979\u53d8\u5f97\u5f00\u6717\u4eab\u53d7\u7740\u81ea\u5df1\u65e0\u4ef7\u7684\u751f\u547d.\n\u5979\u4ecd\u7136\u4e0d\u80fd\u76f8\u4fe1\u5979\u5728\u8c6a\u5b85\u91cc\u4e0d\u53ef\u601d\u8bae\u7684\u7ecf\u5386...\u8c6a\u5b85\u6d88\u5931\u4e86, \u518d\u4e5f\u627e\u4e0d\u5230\u4e86a!\n\n   \u611f\u8c22\u8d4f\u73a9!";

                        } else {
                                endingString = "\n\n\n\u5b89\u5a1c\u4e00\u76f4\u88ab\u8fc7\u53bb,\u73b0\u5728\u548c\u5c06\u6765\u7684\u60f3\u6cd5\u6240\u7ea0\u7f20.\n\u5979\u65e9\u4e0a\u5931\u53bb\u8bb0\u5fc6, \u665a\u4e0a\u53c8\u5f97\u5230\u8bb0\u5fc6.\n\u5979\u7684\u60b2\u60e8\u547d\u8fd0\u4e00\u5929\u5929\u7684\u6301\u7eed\u7740.\n\u5b89\u5a1c\u4e00\u76f4\u88ab\u56f0\u5728\u8c6a\u5b85\u91cc\u6c38\u8fdc\u4e0d\u80fd\u79bb\u5f00.....\n\n   \u611f\u8c22\u8d4f\u73a9!";

                        }

                        cannonTimer = bufferSize;
                        menuItems = textFont.wrap(endingString.toCharArray(), 178);
                        lineCount = menuItems.length;
                        break;

                case 11:
                        actionPending2 = false;
                        cannonTimer = bufferSize;
                        menuItems = textFont.wrap((
                                "\n\n\u6e38\u620f\u4fe1\u606f\n"
                                + "Bluepine\u6c49\u5316\u7ec4\n"
                                + "Kestrel\u6c49\u5316\n"
                                + "\u66f4\u591a\u7cbe\u5f69\u6e38\u620f\u5c3d\u5728\n"
                                + "forum.bluepine.example\n\n"
                                + "\u51fa\u54c1\u53d1\u884c:\n"
                                + "Brightleaf\n\n"
                                + "\u6e38\u620f\u8bbe\u8ba1:\n"
                                + "Alex Morgan\n\n"
                                + "\u6e38\u620f\u53d1\u5c55:\n"
                                + "Sam Taylor\n"
                                + "Jamie Reed\n"
                                + "Robin Hale\n\n"
                                + "\u56fe\u50cf\u8bbe\u8ba1:\n"
                                + "Alex Morgan\n"
                                + "Casey Brook\n\n"
                                + "\u58f0\u97f3:\n"
                                + "Jordan Price\n\n"
                                + "\u5267\u672c:\n"
                                + "Riley Stone\n\n\n"
                                + "\u611f\u8c22\u8d4f\u73a9.\n"
                                + "Brightleaf ( c ) 2007.").toCharArray(), 178);
                        lineCount = menuItems.length;
                        // charIndex restarts only when coming from 1, 6 or 10.
                        if (lastPhase == 1 || lastPhase == 6 || lastPhase == 10) {
                                charIndex = 0;
                        }
                        break;
                case 12:
                        animating = false;
                        break;
                case 13:
                        cameraY = -1;

                        break;
                default:
        }
        // phase is written last, so every check above sees the phase being left through lastPhase.
        phase = newPhase;
    }

    private void setPhase(int phaseId) {
        switch (phaseId) {
                case 0:
                        if (frameCounter == 3) {
                                pendingAction = 0;
                                // Leaving the held state (frameCounter still 3) opens a 30-frame
                                // grace window. Until frameCount passes camX, enemies aim 35
                                // pixels off the player and cannot grab.
                                camX = frameCount + 30;
                        }
                        SpriteRenderer.currentFrame[4] = 3;

                        updateItemScreen();
                        break;
                case 1:
                        SpriteRenderer.currentFrame[4] = 3;

                        updatePlayerMovement();
                        break;
                case 3:
                        animFrame = 50;

                        // A grab during trap setup cancels the trap; a trap past setup stays.
                        if (this.frameCount < packetSize) {
                                clearTrap();
                        }
                        break;
                case 5:
                        clearTrap();
                        break;
                case 6:
                        SpriteRenderer.currentFrame[6] = 0;

                        changeState((byte) 9);

                        break;
                default:

        }
        // Assigned only after the switch because case 0 tests frameCounter == 3 to see whether the
        // player was being held, so the old value must still be there. Values of 2 or below let
        // enemies chase and grab. A value of 3 or more sends them back to idle. A value of 5 makes
        // a holding enemy let go.
        frameCounter = phaseId;
    }

    private void updateBlinks() {
        SpriteRenderer.animate(37, false);
        eventTicks++;
        if (bonusValue == -1) {
                // While idle, both sprites alternate frames 3 and 4 every 6 ticks.
                SpriteRenderer.currentFrame[11] = 3 + eventTicks / 6 % 2;
                SpriteRenderer.currentFrame[12] = 3 + eventTicks / 6 % 2;
                // bonusValue -1 means idle. nextInt(100) < 1 starts the animation, and frameCount
                // parity picks eventFlag.
                if (RandomSource.nextInt(100) < 1) {
                        bonusValue = frameCount;
                        eventFlag = frameCount % 2 == 0;
                }
        } else {
                if (SpriteRenderer.animationDone[11]) {
                        bonusValue = -1;
                        SpriteRenderer.resetAnimation(11);
                        SpriteRenderer.currentFrame[11] = 3 + eventTicks / 6 % 2;
                }
                if (SpriteRenderer.animationDone[12]) {
                        bonusValue = -1;
                        SpriteRenderer.resetAnimation(12);
                        SpriteRenderer.currentFrame[12] = 3 + eventTicks / 6 % 2;
                }
                SpriteRenderer.animate(11, eventFlag);
                SpriteRenderer.animate(12, eventFlag);
        }
        // blinkTick -1 means no blink. A blink starts when nextInt(200) < 1 and ends once more
        // than 2 frames have passed. Meanwhile each tick, nextInt(100) < 30 restamps blinkTick and
        // clears animating.
        if (blinkTick == -1) {
                if (RandomSource.nextInt(200) < 1) {
                        blinkTick = frameCount;
                        animating = true;
                }
        } else if (frameCount - blinkTick > 2) {
                blinkTick = -1;
                animating = false;
        } else if (RandomSource.nextInt(100) < 30) {
                blinkTick = frameCount;
                animating = false;
        }
    }

    private void updateTrapState() {
        if (triggerFrame != -1) {
                if (frameCount <= packetSize) {
                        // progress bar while the trap is being set
                        setHint((packetSize - frameCount) * 100 / listIndex, "\u8bbe\u7f6e\u9677\u9631", 16776960);
                        return;
                }
                if (frameCount >= triggerFrame && canAct) {
                        int anim = -1;
                        switch (lastScore) {
                                case 5:
                                        anim = 7;
                                        break;
                                case 6:
                                        anim = 8;
                                        break;
                                case 7:
                                        anim = 9;
                                        break;
                                default:
                        }
                        // The first firing frame restarts the animation. When it finishes, the
                        // trap is cleared and canAct dropped, so it fires once.
                        if (frameCount == triggerFrame) {
                                SpriteRenderer.resetAnimation(anim);
                        } else if (SpriteRenderer.animationDone[anim]) {
                                clearTrap();
                                SpriteRenderer.currentFrame[anim] = 0;
                                canAct = false;
                        } else {
                                SpriteRenderer.animate(anim, false);
                        }
                        short module;
                        // Only a frame with at least one module (its start index below the next
                        // frame's) updates the hit range. The range spans that first module's x
                        // extent, placed from trapX and the animation anchor.
                        if ((module = SpriteRenderer.frameModuleStart[SpriteRenderer.animFrameStart[anim] + SpriteRenderer.currentFrame[anim]]) < SpriteRenderer.frameModuleStart[SpriteRenderer.animFrameStart[anim] + SpriteRenderer.currentFrame[anim] + 1]) {
                                exitMinX = trapX - SpriteRenderer.animAnchorX[anim] + SpriteRenderer.moduleX[module];
                                exitMaxX = exitMinX + SpriteRenderer.moduleWidth[module];
                        }
                        // Frame 8 of animation 7 has no hit range.
                        if (anim == 7 && SpriteRenderer.currentFrame[anim] == 8) {
                                exitMinX = exitMaxX = -1;
                        }
                }
        }
    }

    private void clearTrap() {
        // triggerFrame == -1 is the no-trap marker tested by updateTrapState and updateEnemies.
        exitMinX = exitMaxX = trapX = exitX = triggerFrame = -1;
    }

    private void updateEnemies() {
        // In these phase and choice combinations no enemy is updated.
        if (phase == 6 && lastChoice == 0 && (eventCooldowns[0] == 0 || eventCooldowns[0] == 9 || eventCooldowns[0] == 8)
                || (phase == 6 || phase == 12) && (lastChoice == 9 || lastChoice == 1 || lastChoice == 3
                || lastChoice == 10 || lastChoice == 4 || lastChoice == 6 || lastChoice == 7
                || lastChoice == 11 || lastChoice == 12 || lastChoice == 13)) {
                return;
        }
        int dy;

        int enemyIndex = LevelData.roomEnemyStart[levelIndex];
        int enemySlot = 0;
        // enemySlot counts from 0 within the room and indexes the static per-slot arrays, while
        // enemyIndex indexes LevelData. Both advance once per pass, enemyIndex at the end of the
        // body.
        for (; enemyIndex < LevelData.roomEnemyStart[levelIndex + 1]; ++enemySlot) {
                boolean shouldMove;

                int dx;
                // On floor 1 only slots marked in collected take part; other floors process every
                // enemy.
                if (floorIndex != 1 || collected[enemySlot]) {
                        // In room 7 of floor 0, enemies are forced back to idle each tick unless
                        // already hit (state 4 or 5). The chase, trap and grab tests also exclude
                        // that room, so enemies there only wander.
                        if (floorIndex == 0 && levelIndex == 7 && LevelData.enemyState[enemyIndex] != 4 && LevelData.enemyState[enemyIndex] != 5) {
                                LevelData.enemyState[enemyIndex] = 0;
                        }
                        int moveSpeed = 0;
                        switch (LevelData.enemyState[enemyIndex]) {
                                case 0:
                                        // start chasing when the player is within reach in front of the enemy
                                        if (frameCounter <= 2 && (floorIndex != 0 || levelIndex != 7)
                                                && (LevelData.enemyPosX[enemyIndex] > playerX && enemyAlive[enemySlot] && LevelData.enemyPosX[enemyIndex] < playerX + 120
                                                || LevelData.enemyPosX[enemyIndex] < playerX && !enemyAlive[enemySlot] && LevelData.enemyPosX[enemyIndex] > playerX - 120)) {
                                                LevelData.enemyState[enemyIndex] = 1;
                                                enemyX[enemySlot] = facingLeft ? clampMax(0, playerX) : clampMin(LevelData.roomWidth[levelIndex], playerX);

                                                enemyY[enemySlot] = cameraY2;
                                                moveSpeed = 3;
                                                break;
                                        }
                                        if (LevelData.enemyPosX[enemyIndex] == enemyX[enemySlot] && LevelData.enemyPosY[enemyIndex] == enemyY[enemySlot]) {
                                                // A new wander point is picked only once the last
                                                // one is reached. Its x lies within a 42-pixel span
                                                // around the current x, kept inside the room; its y
                                                // is 188 plus nextInt(48).
                                                int dx2 = RandomSource.nextInt(42);
                                                dx = clampMin(clampMax(LevelData.enemyPosX[enemyIndex] - 21, 0), LevelData.roomWidth[levelIndex] - 42);

                                                enemyX[enemySlot] = dx2 + dx;
                                                dx = RandomSource.nextInt(48);

                                                enemyY[enemySlot] = 188 + dx;
                                        }
                                        moveSpeed = 1;
                                        break;
                                case 1:
                                        if (frameCounter >= 3) {
                                                LevelData.enemyState[enemyIndex] = 0;
                                        }
                                        if (LevelData.enemyPosX[enemyIndex] == enemyX[enemySlot] && LevelData.enemyPosY[enemyIndex] == enemyY[enemySlot]) {
                                                enemyX[enemySlot] = facingLeft ? clampMax(0, playerX) : clampMin(LevelData.roomWidth[levelIndex] - 50, playerX);
                                                enemyY[enemySlot] = cameraY2;
                                        }
                                        moveSpeed = 3;
                                        break;
                                case 2:

                                        enemyX[enemySlot] = LevelData.enemyPosX[enemyIndex];
                                        enemyY[enemySlot] = LevelData.enemyPosY[enemyIndex];
                                        // A holding enemy lets go into state 3 when the player is
                                        // free again (frameCounter 2 or below) or after
                                        // setPhase(5).
                                        if (frameCounter <= 2) {
                                                LevelData.enemyState[enemyIndex] = 3;
                                                bulletX[enemySlot] = 0;
                                        }
                                        if (frameCounter == 5) {
                                                LevelData.enemyState[enemyIndex] = 3;
                                                bulletX[enemySlot] = 0;
                                        }
                                        break;
                                case 3:
                                        // Recoil moves the enemy 4 pixels per tick against the way
                                        // it faces, bounded by the room edges.
                                        LevelData.enemyPosX[enemyIndex] = (short) (enemyAlive[enemySlot] ? clampMax(0, LevelData.enemyPosX[enemyIndex] + 4) : clampMin(LevelData.roomWidth[levelIndex], LevelData.enemyPosX[enemyIndex] - 4));
                                        break;
                                case 4:
                                        // bulletCount is one static value for all enemies, so a
                                        // later hit also delays this switch for earlier ones. 10
                                        // frames after the last hit, the enemy goes to state 5 and
                                        // its floor-wide active flag is cleared.
                                        if (frameCount > bulletCount) {
                                                LevelData.enemyState[enemyIndex] = 5;
                                                LevelData.enemyActive[enemyIndex + LevelData.floorEnemyBase[floorIndex]] = false;

                                        }
                                default:
                        }
                        if (floorIndex == 2 && levelIndex == 2) {
                                moveSpeed *= 2;
                        }
                        // Trap hits apply only to enemies in states 0 to 3. dx shifts the enemy's
                        // reach according to trap type and facing.
                        if (triggerFrame != -1 && LevelData.enemyState[enemyIndex] <= 3 && (floorIndex != 0 || levelIndex != 7)) {
                                dx = 0;
                                switch (lastScore) {
                                        case 5:
                                                dx = enemyAlive[enemySlot] ? 2 : -2;
                                                break;
                                        case 6:
                                                dx = enemyAlive[enemySlot] ? -5 : 5;
                                                break;
                                        case 7:
                                                dx = enemyAlive[enemySlot] ? 12 : -12;
                                                break;
                                }
                                if (lastScore == 7 && frameCount > triggerFrame && !canAct) {
                                        if (absValue(LevelData.enemyPosX[enemyIndex] + dx - trapX) < recvCount / 2 && absValue(LevelData.enemyPosY[enemyIndex] - exitX) < retries / 2) {
                                                canAct = true;
                                                triggerFrame = frameCount + 1;
                                        }
                                } else if (frameCount >= triggerFrame && canAct && LevelData.enemyPosX[enemyIndex] + dx + (lastScore == 6 ? 0 : 25) >= exitMinX && LevelData.enemyPosX[enemyIndex] + dx - (lastScore == 6 ? 0 : 25) <= exitMaxX && absValue(LevelData.enemyPosY[enemyIndex] - exitX) < retries / 2 && (floorIndex != 2 || lastScore == 7)) {
                                        SoundPlayer.play(3, false);
                                        // An enemy hit while holding the player releases him
                                        // through setPhase(0), which also opens the grace window.
                                        if (LevelData.enemyState[enemyIndex] == 2) {
                                                setPhase(0);
                                        }
                                        LevelData.enemyState[enemyIndex] = 4;
                                        bulletCount = frameCount + 10;
                                }
                        }
                        switch (LevelData.enemyState[enemyIndex]) {
                                case 0:
                                case 1:
                                        shouldMove = absValue(LevelData.enemyPosX[enemyIndex] - playerX) < 80;
                                        if (shouldMove & !roomChanged) {
                                                roomChanged = true;
                                        }
                                        // During the grace window enemies target a point 35 pixels
                                        // ahead of the player instead of the player.
                                        if (frameCount <= camX) {
                                                enemyX[enemySlot] = facingLeft ? clampMax(0, playerX - 35) : clampMin(LevelData.roomWidth[levelIndex] - 50, playerX + 35);
                                                enemyY[enemySlot] = cameraY2;
                                        }
                                        dx = 0;

                                        if (enemyX[enemySlot] > LevelData.enemyPosX[enemyIndex]) {

                                                dx = clampMin(enemyX[enemySlot] - LevelData.enemyPosX[enemyIndex], moveSpeed);
                                        } else {

                                                dx = clampMax(enemyX[enemySlot] - LevelData.enemyPosX[enemyIndex], -moveSpeed);
                                        }
                                        dy = 0;
                                        if (enemyY[enemySlot] > LevelData.enemyPosY[enemyIndex]) {

                                                dy = clampMin(enemyY[enemySlot] - LevelData.enemyPosY[enemyIndex], moveSpeed);
                                        } else {

                                                dy = clampMax(enemyY[enemySlot] - LevelData.enemyPosY[enemyIndex], -moveSpeed);
                                        }
                                        LevelData.enemyPosX[enemyIndex] += dx;
                                        // Keeps y between 188 and 236, then adds a jitter of
                                        // nextInt(2) - 1.
                                        int newY = clampMin(dy + LevelData.enemyPosY[enemyIndex], 236);

                                        newY = clampMax(188, newY);
                                        LevelData.enemyPosY[enemyIndex] = (short) (newY + RandomSource.nextInt(2) - 1);
                                        if (dx != 0) {
                                                enemyAlive[enemySlot] = dx < 0;
                                        }

                                        // the enemy grabs the player when close enough
                                        if (frameCounter <= 2 && frameCount > camX && (floorIndex != 0 || levelIndex != 7) && playerX < LevelData.enemyPosX[enemyIndex] + 50 && playerX > LevelData.enemyPosX[enemyIndex] - 50 && cameraY2 < LevelData.enemyPosY[enemyIndex] + 10 && cameraY2 > LevelData.enemyPosY[enemyIndex] - 10) {
                                                LevelData.enemyState[enemyIndex] = 2;
                                                bulletX[enemySlot] = 0;
                                                cameraY2 = LevelData.enemyPosY[enemyIndex] + 1;
                                                // The enemy goes 50 pixels left of the player,
                                                // facing right, when it came from the left and there
                                                // are 25 pixels of room, or when it came from the
                                                // right and the player is near the right edge.
                                                // Otherwise it goes 50 pixels right. The player is
                                                // turned to face it.
                                                if (LevelData.enemyPosX[enemyIndex] < playerX && playerX - 25 >= 0 || LevelData.enemyPosX[enemyIndex] >= playerX && playerX + 25 > LevelData.roomWidth[levelIndex]) {
                                                        LevelData.enemyPosX[enemyIndex] = (short) (playerX - 50);
                                                        LevelData.enemyPosY[enemyIndex] = (short) (cameraY2 + 1);
                                                        enemyAlive[enemySlot] = false;
                                                } else {
                                                        LevelData.enemyPosX[enemyIndex] = (short) (50 + playerX);
                                                        LevelData.enemyPosY[enemyIndex] = (short) (cameraY2 + 1);
                                                        enemyAlive[enemySlot] = true;
                                                }

                                                facingLeft = !enemyAlive[enemySlot];

                                                updateHotspots();
                                                updateItemScreen();

                                                setPhase(3);
                                        }
                                        if (dx != 0 || dy != 0) {
                                                bulletX[enemySlot]++;
                                                // bulletX is the per-enemy animation frame counter.
                                                // It wraps at the walk animation's frame count, the
                                                // difference of consecutive animFrameStart entries.
                                                if (bulletX[enemySlot] == SpriteRenderer.animFrameStart[4] - SpriteRenderer.animFrameStart[3]) {
                                                        bulletX[enemySlot] = 0;
                                                }
                                        }
                                        break;
                                case 2:
                                        bulletX[enemySlot]++;
                                        if (bulletX[enemySlot] == SpriteRenderer.animFrameStart[2] - SpriteRenderer.animFrameStart[1]) {
                                                bulletX[enemySlot] = 0;
                                        }
                                        break;
                                case 3:
                                        bulletX[enemySlot]++;
                                        if (bulletX[enemySlot] == SpriteRenderer.animFrameStart[3] - SpriteRenderer.animFrameStart[2]) {
                                                bulletX[enemySlot] = 0;
                                                // When the recoil animation wraps, the enemy returns
                                                // to idle.
                                                LevelData.enemyState[enemyIndex] = 0;
                                        }
                                        break;
                                default:
                        }
                        // These room events are tested once per enemy pass. Each branch is guarded
                        // by an event flag, an item state, hasSave or an event cooldown, so that
                        // its effects do not repeat.
                        if (floorIndex == 0 && levelIndex == 2 && isRowClear() && LevelData.itemStates[4] > 0) {
                                pickupItem((byte) 4);
                                pickupItem((byte) 5);
                                setFlag(5);
                                showDialog("\u4f60\u5f97\u5230\u4e86\u94a5\u5319106, \u94a5\u5319107!");
                        } else if (floorIndex == 1 && levelIndex == 3 && isRowClear() && !LevelData.eventFlags[30]) {
                                setFlag(32);
                                setFlag(36);
                        } else if (floorIndex == 1 && levelIndex == 13 && isRowClear() && !LevelData.eventFlags[54]) {
                                setFlag(54);
                                showDialog("\u623f\u95f4215\u5df2\u6253\u5f00.");
                        } else if (floorIndex == 1 && levelIndex == 8 && isRowClear() && !LevelData.eventFlags[42]) {
                                setFlag(42);
                                if (autoSave) {
                                        setFlag(44);
                                }
                        } else if (floorIndex == 2 && levelIndex == 3 && isRowClear() && !LevelData.eventFlags[62]) {

                                setFlag(62);
                                setFlag(63);
                        } else if (floorIndex == 2 && levelIndex == 0) {
                                // Clearing hasSave makes this message and the switch to phase 13
                                // happen once.
                                if (LevelData.enemyState[enemyIndex] == 2 && hasSave) {
                                        showTimedMessage("\u4f7f\u7528\u6b66\u5668\u6765\u5bf9\u4ed8\u6076\u9b54!", 45);

                                        hasSave = false;
                                        changeState((byte) 13);
                                        dialogOpen2 = true;
                                        if (cameraY > frameCount) {
                                                cameraY = messageTimer + 60;
                                        }
                                } else if (!LevelData.eventFlags[58] && isRowClear()) {
                                        setFlag(58);
                                        showDialog("\u623f\u95f4302\u5df2\u6253\u5f00.");

                                }
                        } else if (floorIndex == 2 && levelIndex == 2 && isRowClear() && eventCooldowns[7] == -1) {
                                startEvent((byte) 7);
                        }
                }
                ++enemyIndex;
        }
    }

    /**
     * A nonzero argument puts the room's enemies back at their start positions; enemy states are
     * untouched.
     */
    private void restoreEnemies(int shouldRestore) {
        if (shouldRestore != 0) {
                for (int index = LevelData.roomEnemyStart[levelIndex]; index < LevelData.roomEnemyStart[levelIndex + 1]; ++index) {
                        LevelData.enemyPosX[index] = LevelData.enemyStartX[index];
                        LevelData.enemyPosY[index] = LevelData.enemyStartY[index];
                }
        }
    }
}
