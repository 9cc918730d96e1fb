import javax.microedition.lcdui.Canvas;

/**
 * Game screen: drives input flags, the map and diary views, and the scripted stage sequences.
 * Several positions are static and shared by all instances.
 */
public final class GameCanvas extends Canvas implements Tickable, Runnable {
    public int[] frames;
    private RandomSource context;
    public static TextRenderer displayManager;
    public static TextRenderer textFont;
    private static int frameCounter2;
    private static int shakeY;
    private static boolean flipFlag;
    private boolean needsRedraw;
    private boolean upHeld;
    private boolean downHeld;
    private boolean leftHeld;
    private boolean rightHeld;
    private boolean actionPending2;
    private boolean blocked;
    private boolean backHeld;
    private boolean itemEquipped;
    public static boolean debugMode;
    private int messageTimer;
    private int frameCount;
    private int idleFrames;
    private int jumpTicks;
    private int animStep;
    private byte lastChoice;
    private byte[] eventCooldowns;
    private int cursorX;
    private static final int TARGET_FPS;
    private boolean battleWon;
    private String[] menuLabels;
    private String[] menuItems;
    private int choiceCount;
    private String diaryTitle;
    private int health;
    private int coins;
    private int bonus;
    private int fuel;
    private int angle;
    private int charIndex;
    private int hits;
    private int dialogTag;
    private boolean dialogOpen2;
    private int cannonTimer;
    int counter;
    private static int lampSwayX;
    private static int lampSwayY;
    private int bombCount;
    private int cargoTarget;
    private int cameraY;
    private static int frameDelay;
    private static int[] mapWidths;
    private static boolean[] enemyAlive;
    private static int lastWaveForce;
    private int frameCounter;
    private int playerX;
    private int cameraOffset;
    private byte levelIndex;
    private byte floorIndex;
    private int cameraOffset2;
    private static int cursorSave;
    private static int exitY;
    private byte[] activeIds;
    private int activeCount;
    private int activeIndex;
    private int edgeCount;
    private int hitX;
    private int hitY;
    private int blinkTick;
    private boolean animating;
    public static boolean fullscreen;
    public static boolean keyboardLocked;
    public static boolean exitOpen;
    private static String[] stringTable;
    private static long checksumSeed;
    private static int expectedHash = -1256792633;

    private void updateScrollAndHints() {
        if (upHeld) {
            if (charIndex > 0) charIndex--;
        } else if (downHeld && charIndex < bonus - TARGET_FPS) charIndex++;
        if ((actionPending2 || itemEquipped) && counter > 65) {
            cursorX = -1;
            // Takes the normal exit when exitOpen is clear or when none of flags 56 to 60 is
            // negative. Otherwise it shows the ship-puzzle dialog, clears exitOpen and enters
            // state 13.
            if (!exitOpen || LevelData.itemFlags[56] >= 0 && LevelData.itemFlags[57] >= 0 && LevelData.itemFlags[58] >= 0 && LevelData.itemFlags[59] >= 0 && LevelData.itemFlags[60] >= 0) {
                setState((byte) 1);
            } else {
                showDialog("搜集谜题的5部分来解开船的谜题. 查看日志来了解搜集的状态.", -1);
                exitOpen = false;
                setState((byte) 13);
            }
        }
        // Page through the collected documents
        if (activeIds[activeIndex] == 20) {
            // A negative itemFlags entry means that document is held. Pages run 1 to 4: family
            // tree (flag 20), first diary entry (43), second diary entry (48), then the puzzle
            // page (56 to 60). Paging right skips any page whose flag is not negative.
            if (rightHeld && choiceCount < 4) {
                ++choiceCount;
                switch (choiceCount) {
                    case 2:
                        if (LevelData.itemFlags[43] < 0) {
                            diaryTitle = "日志";
                            cursorX = -1;
                            menuItems = textFont.wrapText("1895年12月23日\n天气: 微风\n这片区域夜晚遭受着西南方的暴风. 有必要考虑一个停驻的地点了.".toCharArray(), 178 - SpriteBank.imageWidths[5]);
                            break;
                        }
                        if (LevelData.itemFlags[48] < 0) {
                            diaryTitle = "日志";
                            cursorX = -1;
                            menuItems = textFont.wrapText("1895年12月24日\n天气: 多云\n这是个苍白多云的圣诞节前夕. 船开始减速. 大海仍然在怒号着. 厨师已经为我们乘客准备了一道丰盛的圣诞节晚餐. ".toCharArray(), 178 - SpriteBank.imageWidths[5]);
                            ++choiceCount;
                            break;
                        }
                        // When none of the five puzzle pieces is held, choiceCount is stepped back
                        // and the current page stays. The puzzle page changes only the title, so
                        // menuItems keeps the earlier text.
                        if (LevelData.itemFlags[56] >= 0 && LevelData.itemFlags[57] >= 0 && LevelData.itemFlags[58] >= 0 && LevelData.itemFlags[59] >= 0 && LevelData.itemFlags[60] >= 0) {
                            --choiceCount;
                            break;
                        }
                        diaryTitle = "船只谜题";
                        showMessage("搜集谜题的5部分来解开船的谜题.");
                        // Jumps two pages at once, from 2 to 4, because the second diary entry was
                        // skipped.
                        choiceCount += 2;
                        break;
                    case 3:
                        if (LevelData.itemFlags[48] < 0) {
                            diaryTitle = "日志";
                            cursorX = -1;
                            menuItems = textFont.wrapText("1895年12月24日\n天气: 多云\n这是个苍白多云的圣诞节前夕. 船开始减速. 大海仍然在怒号着. 厨师已经为我们乘客准备了一道丰盛的圣诞节晚餐. ".toCharArray(), 178 - SpriteBank.imageWidths[5]);
                            break;
                        }
                        if (LevelData.itemFlags[56] >= 0 && LevelData.itemFlags[57] >= 0 && LevelData.itemFlags[58] >= 0 && LevelData.itemFlags[59] >= 0 && LevelData.itemFlags[60] >= 0) {
                            --choiceCount;
                            break;
                        }
                        diaryTitle = "船只谜题";
                        showMessage("搜集谜题的5部分来解开船的谜题.");
                        ++choiceCount;
                        break;
                    case 4:
                        if (LevelData.itemFlags[56] >= 0 && LevelData.itemFlags[57] >= 0 && LevelData.itemFlags[58] >= 0 && LevelData.itemFlags[59] >= 0 && LevelData.itemFlags[60] >= 0) {
                            --choiceCount;
                            break;
                        }
                        diaryTitle = "船只谜题";
                        showMessage("搜集谜题的5部分来解开船的谜题.");
                }
                // Runs after every page change, including a step back, so the scroll always
                // restarts at the top of whatever menuItems now holds.
                bonus = menuItems.length;
                charIndex = 0;
                return;
            }
            if (leftHeld && choiceCount > 1) {
                --choiceCount;
                switch (choiceCount) {
                    case 1:
                        if (LevelData.itemFlags[20] < 0) {
                            diaryTitle = "家谱";
                            cursorX = -1;
                            menuItems = textFont.wrapText("这栋豪宅从1850年开始属于布朗一家.\n布朗拥有一间工厂. 布朗家的女人都在这个工厂里工作.\n布朗一家喜欢在圣诞节期间出去旅行.".toCharArray(), 178 - SpriteBank.imageWidths[5]);
                            break;
                        }
                        ++choiceCount;
                        break;
                    case 2:
                        if (LevelData.itemFlags[43] < 0) {
                            diaryTitle = "日志";
                            cursorX = -1;
                            menuItems = textFont.wrapText("1895年12月23日\n天气: 微风\n这片区域夜晚遭受着西南方的暴风. 有必要考虑一个停驻的地点了.".toCharArray(), 178 - SpriteBank.imageWidths[5]);
                            break;
                        }
                        // The first diary entry is not held here, so this branch shows the
                        // family-tree text and moves choiceCount down to 1.
                        diaryTitle = "家谱";
                        cursorX = -1;
                        menuItems = textFont.wrapText("这栋豪宅从1850年开始属于布朗一家.\n布朗拥有一间工厂. 布朗家的女人都在这个工厂里工作.\n布朗一家喜欢在圣诞节期间出去旅行.".toCharArray(), 178 - SpriteBank.imageWidths[5]);
                        --choiceCount;
                        break;
                    case 3:
                        if (LevelData.itemFlags[48] < 0) {
                            diaryTitle = "日志";
                            cursorX = -1;
                            menuItems = textFont.wrapText("1895年12月24日\n天气: 多云\n这是个苍白多云的圣诞节前夕. 船开始减速. 大海仍然在怒号着. 厨师已经为我们乘客准备了一道丰盛的圣诞节晚餐. ".toCharArray(), 178 - SpriteBank.imageWidths[5]);
                            break;
                        }
                        if (LevelData.itemFlags[43] < 0) {
                            diaryTitle = "日志";
                            cursorX = -1;
                            menuItems = textFont.wrapText("1895年12月23日\n天气: 微风\n这片区域夜晚遭受着西南方的暴风. 有必要考虑一个停驻的地点了.".toCharArray(), 178 - SpriteBank.imageWidths[5]);
                            --choiceCount;
                            break;
                        }
                        if (LevelData.itemFlags[20] < 0) {
                            diaryTitle = "家谱";
                            cursorX = -1;
                            menuItems = textFont.wrapText("这栋豪宅从1850年开始属于布朗一家.\n布朗拥有一间工厂. 布朗家的女人都在这个工厂里工作.\n布朗一家喜欢在圣诞节期间出去旅行.".toCharArray(), 178 - SpriteBank.imageWidths[5]);
                            // Drops from 3 to 1 because both diary entries were skipped.
                            choiceCount -= 2;
                            break;
                        }
                        ++choiceCount;
                }
                bonus = menuItems.length;
                charIndex = 0;
            }
        }
    }

    private void updateShipSway() {
        if (rightHeld) {
            // Map positions are node coordinates divided by 20, so a nodeX of 1000 draws at 50.
            // Each tick moves 3 and stops while the left edge is at 3 or less.
            if (lampSwayX + LevelData.nodeX[LevelData.floorBase[floorIndex] + LevelData.leftNode] / 20 > 3) lampSwayX -= 3;
        } else if (leftHeld
                && lampSwayX
                        + (LevelData.nodeX[LevelData.floorBase[floorIndex] + LevelData.rightNode] + LevelData.nodeWidth[LevelData.rightNode])
                                / 20
                < 123) lampSwayX += 3;
        // Vertical panning is kept inside 3..73, with 5 extra counted below the bottom node.
        if (downHeld) {
            if (lampSwayY + LevelData.nodeY[LevelData.floorBase[floorIndex] + LevelData.topNode] > 3) lampSwayY -= 3;
        } else if (upHeld && lampSwayY + LevelData.nodeY[LevelData.floorBase[floorIndex] + LevelData.bottomNode] + 5 < 73) lampSwayY += 3;
        if (actionPending2) recalcShipPosition();
        if (itemEquipped) setState((byte) 1);
    }

    private void recalcShipPosition() {
        // Only recenters when the string table passes its integrity check
        if (expectedHash != checksum(stringTable[2]) - checksumSeed) return;
        // Centres the map on the player at (63, 38). With nodeX + playerX = 1200 the column is 60,
        // so lampSwayX becomes 3.
        lampSwayX = 63 - (LevelData.nodeX[LevelData.floorBase[floorIndex] + levelIndex] + playerX) / 20;
        lampSwayY = 38 - LevelData.nodeY[LevelData.floorBase[floorIndex] + levelIndex];
    }

    // Runs the scripted sequence of the current stage
    private void dispatchStage() {
        switch (lastChoice) {
            case 0:
                stepStage0();
                return;
            case 1:
                stepStage1();
                return;
            case 2:
                stepStage2();
                return;
            case 3:
                stepStage3();
                return;
            case 4:
                stepIntroDialog();
                return;
            case 5:
                stepWeaponDialog();
                return;
            case 6:
                stepBoatFlashback();
                return;
            case 7:
                stepKeyDialog();
                return;
            case 8:
                stepGhostScene();
                return;
            case 9:
                stepSpiritScene();
                return;
            case 10:
            case 11:
                stepLockedDoorScene();
                return;
            case 12:
                stepPuppetScene();
                return;
            case 13:
                stepAnnieScene();
                return;
            case 14:
                stepEndingDialog();
        }
    }

    private void smoothSway(int target) {
        // Each call closes a third of the gap, and integer division stops the motion once the gap
        // is under 3. For target 90 from 0 the offsets run 30, 50, 63, 72, ...
        cameraOffset2 += (target - cameraOffset2) / 3;
        // For a non-negative offset, Java's remainder lies in (-w, 0], so the tile start falls in
        // (-2w, -w]. With w = 64 and offset 100 it is -36 - 64 = -100. Floor 2 uses a different
        // background image.
        frameCounter2 =
                -cameraOffset2 % (floorIndex == 2 ? SpriteBank.imageWidths[17] : SpriteBank.imageWidths[16])
                        - (floorIndex == 2 ? SpriteBank.imageWidths[17] : SpriteBank.imageWidths[16]);
        shakeY = -cameraOffset2 % SpriteBank.imageWidths[14] - SpriteBank.imageWidths[14];
        // Flips every w pixels of scroll so alternate tiles can be drawn mirrored.
        flipFlag = cameraOffset2 / SpriteBank.imageWidths[14] % 2 == 0;
    }

    private void stepStage0() {
        handleInteraction();
        // eventCooldowns[lastChoice] is the current script step of this stage. Each step either
        // waits and returns, or calls advanceScriptStep to move on.
        switch (eventCooldowns[lastChoice]) {
            case 0:
                // Feeds scripted input in place of the player: up and left for the first 5 frames,
                // then left alone until frame 12.
                if (frameCount - jumpTicks < 5) {
                    upHeld = true;
                    leftHeld = true;
                    return;
                }
                if (frameCount - jumpTicks < 12) {
                    leftHeld = true;
                    return;
                }
                LevelData.actorStates[LevelData.levelActors[levelIndex]] = 1;
                advanceScriptStep();
                return;
            case 1:
                // The camera follows the actor from 50 to its left. The value is passed through
                // clampMax with 0.
                smoothSway(clampMax(LevelData.actorX[LevelData.levelActors[levelIndex]] - 50, 0));
                if (LevelData.actorStates[LevelData.levelActors[levelIndex]] == 2) {
                    advanceScriptStep();
                    return;
                }
                break;
            case 2:
                messageTimer = 60;
                setState((byte) 12);
                showDialog("安娜, \" 哎哟!\"", 29);
                advanceScriptStep();
                return;
            case 3:
                messageTimer = 60;
                setState((byte) 12);
                showDialog("从恶魔手中逃离, 现在使用武器, 否则你会死去!", 29);
                advanceScriptStep();
                return;
            case 4:
                messageTimer = 60;
                setState((byte) 12);
                showDialog("按5号键从恶魔手里逃脱.", 29);
                advanceScriptStep();
                return;
            case 5:
                // Sets actionPending2 only on even frames while frameCounter is 3. This gives
                // repeated presses rather than one held press.
                if (frameCounter == 3) {
                    if (frameCount % 2 == 0) {
                        actionPending2 = true;
                        return;
                    }
                    break;
                }
                advanceScriptStep();
                return;
            case 6:
                messageTimer = 60;
                setState((byte) 12);
                showDialog("按 *号键 和 #号键在物品栏中移动.", -1);
                advanceScriptStep();
                return;
            case 7:
                messageTimer = 60;
                setState((byte) 12);
                showDialog("按0号键选择一种武器来对付恶魔l.", -1);
                // The extra frameCount increment shifts the even/odd frame parity used by later
                // steps.
                ++frameCount;
                advanceScriptStep();
                return;
            case 8:
                for (int index = 0; index < activeCount; index++) {
                    if (activeIds[index] != 23) continue;
                    // Flips the sign of flag 25 as item 23 is replaced by 25 in the same slot.
                    // Slots are 50 apart, so slot 2 puts edgeCount at 100.
                    LevelData.itemFlags[25] = (byte) -LevelData.itemFlags[25];
                    activeIds[index] = 25;
                    activeIndex = index;
                    edgeCount = activeIndex * 50;
                    break;
                }
                advanceScriptStep();
                return;
            case 9:
                if (frameCount - animStep > 10) {
                    messageTimer = 60;
                    setState((byte) 12);
                    showDialog("武器, 吊环, 将会在一定的时间后从天花板上掉下.", -1);
                    advanceScriptStep();
                    return;
                }
                break;
            case 10:
                if (frameCount - animStep < 4) {
                    rightHeld = true;
                    return;
                }
                leftHeld = true;
                itemEquipped = true;
                advanceScriptStep();
                return;
            case 11:
                if (frameCount - animStep < 2) rightHeld = true;
                if (LevelData.actorStates[LevelData.levelActors[levelIndex]] == 5) {
                    advanceScriptStep();
                    return;
                }
                break;
            case 12:
                // Scene-specific camera update for the last tutorial step.
                updateCamera(false);
                if (frameCount - animStep > 6) {
                    messageTimer = 60;
                    setState((byte) 12);
                    showDialog("在一个地点只能使用一种武器.", -1);
                    advanceScriptStep();
                    return;
                }
                break;
            case 13:
                dialogOpen2 = false;
                setState((byte) 1);
        }
    }

    private void stepStage1() {
        handleInteraction();
        switch (eventCooldowns[lastChoice]) {
            case 0:
                if (frameCount - jumpTicks < 5) {
                    rightHeld = true;
                    return;
                }
                advanceScriptStep();
                return;
            case 1:
                int target;
                // The step advances once the camera is within 3 of playerX - 50, but this frame
                // still moves it.
                if (absValue((target = playerX - 50) - cameraOffset2) < 3) advanceScriptStep();
                // Moves cursorSave by the same amount the camera moves, but the other way, so the
                // sprite stays fixed in the world while the view scrolls.
                cursorSave -= (target - cameraOffset2) / 3;
                smoothSway(target);
                return;
            case 2:
                messageTimer = 60;
                setState((byte) 12);
                showDialog("安娜, \"嘿, 女孩! 你能告诉我怎么离开这里吗?\"", 29);
                advanceScriptStep();
                return;
            case 3:
                advanceScriptStep();
                return;
            case 4:
                SpriteBank.animate(35, false);
                // The sprite moves 6 on even animation frames and 3 on odd ones. The step ends
                // once it is more than 240 past spriteX[35].
                cursorSave += SpriteBank.frameIndices[35] % 2 == 0 ? 6 : 3;
                if (cursorSave - SpriteBank.spriteX[35] > 240) {
                    advanceScriptStep();
                    return;
                }
                break;
            case 5:
                dialogOpen2 = false;
                if (frameCount - animStep > 20) {
                    // -1 in cursorSave is the value every stage stores on exit. Stages 1 to 3 all
                    // set it before returning to state 1.
                    cursorSave = -1;
                    setState((byte) 1);
                    return;
                }
                break;
            default:
                setState((byte) 1);
        }
    }

    private void stepStage2() {
        handleInteraction();
        switch (eventCooldowns[lastChoice]) {
            case 0:
                if (frameCount - jumpTicks > 5) {
                    messageTimer = 60;
                    setState((byte) 12);
                    showDialog("按 *号键 和 #号键在物品栏中移动.", -1);
                    advanceScriptStep();
                    return;
                }
                break;
            case 1:
                if (frameCount - animStep > 20) {
                    messageTimer = 60;
                    setState((byte) 12);
                    showDialog("按0号键选择一种武器来对付恶魔l.", -1);
                    advanceScriptStep();
                    return;
                }
                break;
            case 2:
                if (frameCount - animStep > 20) {
                    messageTimer = 60;
                    setState((byte) 12);
                    showDialog("武器, 摇摆之斧, 将会在一定的时间后摆动.", -1);
                    advanceScriptStep();
                    return;
                }
                break;
            case 3:
                dialogOpen2 = false;
                for (int index = 0; index < activeCount; index++) {
                    if (activeIds[index] == 33) {
                        activeIndex = index;
                        edgeCount = activeIndex * 50;
                        break;
                    }
                }
                itemEquipped = true;
                advanceScriptStep();
                return;
            case 4:
                if (frameCount - animStep > 20) {
                    messageTimer = 60;
                    setState((byte) 12);
                    showDialog("在一个地点只能使用一种武器.", -1);
                    advanceScriptStep();
                    return;
                }
                break;
            case 5:
                // Setting flag 24 comes before the exit so it still holds when stage 2 ends.
                setFlag(24);
                dialogOpen2 = false;
                cursorSave = -1;
                setState((byte) 1);
                return;
            default:
                setState((byte) 1);
        }
    }

    private void stepStage3() {
        handleInteraction();
        switch (eventCooldowns[lastChoice]) {
            case 0:
                showDialog("安娜, \"哦, 上帝! 这里悬挂着这么多木偶! \"", 29);
                messageTimer = 60;
                setState((byte) 12);
                advanceScriptStep();
                return;
            case 1:
                dialogOpen2 = false;
                // Aims the camera so the player sits 30 in from the left of a 240-wide view.
                int target = playerX - 240 + 30;
                cursorSave -= (target - cameraOffset2) / 3;
                smoothSway(target);
                if (absValue(target - cameraOffset2) <= 3) {
                    advanceScriptStep();
                    return;
                }
                break;
            case 2:
                // Scrolls by lastWaveForce each frame and recomputes the tile offsets inline,
                // always with image 16, rather than through smoothSway.
                cameraOffset2 -= lastWaveForce;
                cameraOffset2 = clampMax(cameraOffset2, 0);
                frameCounter2 =
                        -cameraOffset2
                                        % SpriteBank.imageWidths[16]
                                - SpriteBank.imageWidths[16];
                shakeY = -cameraOffset2 % SpriteBank.imageWidths[14] - SpriteBank.imageWidths[14];
                flipFlag = cameraOffset2 / SpriteBank.imageWidths[14] % 2 == 0;
                SpriteBank.animate(35, false);
                // Moves 6 to the left in the world; adding lastWaveForce cancels the camera shift
                // on screen.
                cursorSave = cursorSave - 6 + lastWaveForce;
                leftHeld = true;
                if (frameCount - animStep > 20) {
                    advanceScriptStep();
                    animating = true;
                    return;
                }
                break;
            case 3:
                if (frameCount - animStep > 2) {
                    advanceScriptStep();
                    blinkTick = frameCount;
                    return;
                }
                break;
            case 4:
                // At exactly 4 frames into this step it restarts the blink from the current frame.
                if (frameCount - animStep == 4) {
                    blinkTick = frameCount;
                    animating = true;
                }
                if (frameCount - animStep > 10) {
                    advanceScriptStep();
                    return;
                }
                break;
            case 5:
                leftHeld = true;
                if (frameCount - animStep > 15) {
                    // Converts the sprite's screen position back to world coordinates, so the
                    // dropped item lands where the sprite was.
                    hitX = cursorSave + cameraOffset2;
                    hitY = exitY;
                    cursorSave = -1;
                    setState((byte) 1);
                    // Called after setState so the pickup happens in state 1.
                    pickupItem((byte) 14);
                    return;
                }
                break;
            default:
                setState((byte) 1);
        }
    }
}
