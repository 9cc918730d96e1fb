import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Tickable, Runnable {

    public int[] scratchInts;

    private RandomSource context;

    public static TextRenderer displayManager;

    public static TextRenderer textFont;

    private static final int bufferSize;

    private static boolean flipFlag;

    private boolean needsRedraw;

    private boolean upHeld;

    private boolean leftHeld;

    private boolean rightHeld;

    private boolean blocked;

    private boolean backHeld;

    private boolean itemEquipped;

    public static boolean debugMode;

    private int messageTimer;

    private int frameCount;

    public static byte phase;

    public static byte lastPhase;

    private int jumpTicks;

    private byte[] eventCooldowns;

    private int animStart;

    private int endFrame;

    private int cursorX;

    private int choiceCount;

    private String diaryTitle;

    private int coins;

    private int dialogTag;

    private boolean dialogOpen2;

    private boolean drawHud;

    private int cargoTarget;

    private int cameraY;

    private static String messageText;

    private static int frameDelay;

    private static byte[] levelData;

    private static int[] mapWidths;

    private static boolean[] collected;

    private static int[] enemyCooldown;

    private static byte[] enemyState;

    private static boolean roomChanged;

    private static int itemCount;

    private static int[] enemyX;

    private static int[] enemyY;

    private static int[] bulletX;

    private static int bulletCount;

    private int frameCounter;

    private byte bombTimer;

    private byte animFrame;

    private int camX;

    private int playerX;

    private int cameraY2;

    private int prevY;

    private int floorIndexCache;

    private byte levelIndex;

    private byte floorIndex;

    private byte levelIndex2;

    private int cameraX;

    private int endY;

    private static int cursorSave;

    private static int exitY;

    private static int bgOffset;

    private static int bossHealth;

    private byte[] activeIds;

    private int activeCount;

    private int activeIndex;

    private int edgeCount;

    private int fontSize;

    private byte alignment;

    private boolean animating;

    private int[] drawOrder;

    public static boolean keyboardLocked;

    private boolean actionPending;

    private static String[] stringTable;

    private static long checksumSeed;

    private static int checkKeyA = 408513641;

    private static long checkKeyB = -133191478;

    private void enterRoom(int index) {
        endY = -1;
        roomChanged = false;
        SoundPlayer.stop();

        dialogOpen2 = false;
        short spriteId = SpriteRenderer.paramStart[index];
        byte tileId = SpriteRenderer.params[spriteId + 1];
        // This stamps the room being left, so it must run before levelIndex and floorIndex are
        // changed below.
        LevelData.roomVisitFrame[levelIndex + LevelData.floorRoomBase[floorIndex]] = frameCount;

        if (floorIndex == 0 && tileId == 25) {
            levelIndex2 = 0;
            floorIndex = 1;
            levelIndex = 0 + 1;
            loadLevel(floorIndex);
        } else if (floorIndex == 1 && tileId == 24) {
            levelIndex2 = 1;
            floorIndex = 0;
            levelIndex = 12;
            loadLevel(floorIndex);
        } else if (floorIndex == 1 && tileId == 57) {
            levelIndex2 = 1;
            floorIndex = 2;
            levelIndex = 0;
            loadLevel(floorIndex);
        } else if (floorIndex == 2 && tileId == 56) {
            levelIndex = 14;
            levelIndex2 = 2;
            floorIndex = 1;
            loadLevel(floorIndex);
        }

        // Entering floor 2 flags every enemy of that floor for respawn. The loop runs once per
        // floor-2 enemy.
        if (floorIndex == 2) {
            int start = LevelData.floorEnemyBase[floorIndex];
            int k = 0;
            while (start < LevelData.floorEnemyBase[floorIndex + 1]) {
                LevelData.enemyRespawn[LevelData.floorEnemyBase[floorIndex] + k] = true;
                LevelData.enemyStates[k] = 0;
                start++;
                k++;
            }
        }

        // Event 9 fires only while the first enemy of room 7 is in some state other than 5.
        if (floorIndex == 0 && tileId == 13 && LevelData.enemyStates[LevelData.roomEnemyStart[7]] != 5) {
            startEvent((byte) (9));
            actionPending = true;
        } else if (floorIndex == 1 && tileId == 43 && eventCooldowns[10] == -1) {
            startEvent((byte) 10);
            actionPending = true;
        } else if (floorIndex == 2 && tileId == 65 && eventCooldowns[11] == -1) {
            clearFlag(65);
            startEvent((byte) (11));
            actionPending = true;
        } else if (floorIndex == 2 && tileId == 66 && keyboardLocked) {
            showText("安娜, \"哦, 上帝! 这里悬挂着这么多木偶! \"", 29);
            startScene((byte) 13);
            dialogOpen2 = true;
            keyboardLocked = false;
        } else if (floorIndex == 2 && tileId == 67 && eventCooldowns[13] == -1) {
            // -1 marks these as unset, so the starting values, half the room width and 206, are
            // applied only once.
            if (cursorSave == -1 || exitY == -1) {
                cursorSave = LevelData.roomWidth[levelIndex] / 2;
                bgOffset = cursorSave;
                bossHealth = exitY = 206;
            }
            startEvent((byte) 13);
            actionPending = true;
            clearFlag(67);
        } 
        
        // levelIndex is always reassigned from the door tile here, whichever stair branch ran
        // above.
        levelIndex = LevelData.doorTargetRoom[tileId];
        // Counts the enemies of the target room, from the gap between consecutive roomEnemyStart
        // entries.
        itemCount = LevelData.roomEnemyStart[levelIndex + 1] - LevelData.roomEnemyStart[levelIndex];
        
        int slot = 0;
        while (slot < 6) {
            // The first itemCount + 3 slots take their own index and the rest get -1. For example,
            // itemCount 2 gives 0,1,2,3,4,-1. drawOrder must hold at least 6 entries.
            drawOrder[slot] = slot < itemCount + 2 + 1 ? slot : -1;
            slot++;
        }

        // A stored visit frame of 0 means the room was never entered, so adjustScroll gets 0.
        // Otherwise it gets the frames elapsed since the last visit, e.g. a frameCount of 900 and
        // a stored frame of 600 give 300.
        adjustScroll(LevelData.roomVisitFrame[levelIndex + LevelData.floorRoomBase[floorIndex]] == 0 ? 0 : frameCount - LevelData.roomVisitFrame[levelIndex + LevelData.floorRoomBase[floorIndex]]);
        int first = LevelData.roomEnemyStart[levelIndex];
        int j = 0;
        while (first < LevelData.roomEnemyStart[levelIndex + 1]) {
            // Only states 0 to 3 are reset to spawn position with a cleared bullet. State 4, which
            // is set when the ghost is helped with item type 26, survives re-entry.
            if (LevelData.enemyStates[first] <= 3) {
                // j counts from 0 for each room, so enemyX, enemyY and bulletX hold one slot per
                // enemy of the current room only.
                bulletX[j] = LevelData.enemyStates[first] = 0;
                enemyX[j] = LevelData.enemyStartX[first];
                enemyY[j] = LevelData.enemyStartY[first];
            }
            first++;
            j++;
        }
        if (floorIndex == 1) {
            initEnemies();
        }

        playerX = LevelData.entryX[tileId];
        cameraY2 = LevelData.entryY[tileId];
        // The room number is (floor + 1) * 100 + room + 1. For example, floorIndex 1 and
        // levelIndex 4 give 205.
        messageText = new StringBuffer().append("\u623f\u95f4").append(((floorIndex + 1) * 100 + levelIndex + 1)).toString();
        if (LevelData.roomVisitFrame[levelIndex + LevelData.floorRoomBase[floorIndex]] == 0) {
            cargoTarget = 1;
            cameraY = frameCount + 60;
            int length = messageText.length();
            // The layout buffers are reallocated only when the text length changes, and are reused
            // otherwise.
            if (levelData == null || levelData.length != length) {
                levelData = new byte[length];
                mapWidths = new int[length];
            }
            frameDelay = SpriteRenderer.layoutText(SpriteRenderer.fontData, SpriteRenderer.fontMetrics, messageText, levelData, mapWidths);
            // 105 is floor 0, room index 4, so event 0 fires only on the first entry to that room.
            if ((floorIndex + 1) * 100 + levelIndex + 1 == 105) {
                startEvent((byte) 0);
                actionPending = true;
            }
        } else {
            cargoTarget = 2;
            cameraY = frameCount + 60;
        }
        LevelData.roomVisitFrame[levelIndex + LevelData.floorRoomBase[floorIndex]] = frameCount;
        refreshView();
        cursorX = frameCount - 1;
        camX = frameCount - 1;
        updateCamera(true);
        if (drawHud) {
            drawHud = false;
            showText("要保存游戏状态, 选择保存之书, 然后按0号键.", 46);
            startScene((byte) 13);
            actionPending = true;
        }
        // In phase 13, the cameraY timer set above is cancelled.
        if (phase == 13) {
            cameraY = -1;
        }
    }

    private void initEnemies() {
        int index = 0;
        while (index < LevelData.roomEnemyStart[levelIndex + 1] - LevelData.roomEnemyStart[levelIndex]) {
            // Rooms 3, 8 and 13 always start their enemies in state 2. Other rooms pick state 1 or
            // 2 with even odds.
            if ((levelIndex == 3) || (levelIndex == 8) || (levelIndex == 13)) {
                enemyState[index] = (byte) 2;
                collected[index] = false;
            } else if (RandomSource.nextInt(2) == 0) {
                enemyState[index] = (byte) 1;
                collected[index] = false;
            } else {
                enemyState[index] = (byte) 2;
                collected[index] = false;
            }
            enemyCooldown[index] = 0;
            index++;
        }
    }

    private void handleInput() {
    	// integrity check
    	if (checkKeyA != checksum(stringTable[4]) - checksumSeed) {
    		return;
    	}

        if (this.itemEquipped) {
            this.itemEquipped = false;
            if (this.activeIds[this.activeIndex] != -1) {
                // Snapping fontSize to edgeCount before using the item stops the scroll easing for
                // that frame.
                this.fontSize = this.edgeCount;
                useItem(this.activeIndex);
            }
            this.animating = false;
        }
        // blocked moves the selection left and backHeld moves it right, kept within 0 to
        // activeCount - 1. Each slot sits 50 units apart, so edgeCount is the scroll target.
        if (this.blocked) {
            this.blocked = false;
            if (this.activeIndex > 0) {
                this.activeIndex--;
                this.edgeCount = this.activeIndex * 50;
            }
            if (this.activeIds[this.activeIndex] != -1) {
                startEvent(LevelData.itemInfo[this.activeIds[this.activeIndex]]);
            }
        } else if (this.backHeld) {
            this.backHeld = false;
            if (this.activeIndex < this.activeCount - 1) {
                this.activeIndex++;
                this.edgeCount = this.activeIndex * 50;
            }
            if (this.activeIds[this.activeIndex] != -1) {
                startEvent(LevelData.itemInfo[this.activeIds[this.activeIndex]]);
            }
        }
        // fontSize eases toward edgeCount by a third of the gap, with a step of at least 1, so it
        // always arrives. For example, a gap of 100 gives steps of 33, 22, 15 and so on, down to
        // single steps.
        if (this.edgeCount > this.fontSize) {
            this.fontSize += clampMax((this.edgeCount - this.fontSize) / 3, 1);
        } else if (this.edgeCount < this.fontSize) {
            this.fontSize += clampMin((this.edgeCount - this.fontSize) / 3, -1);
        }
    }

    private void useItem(int index) {
    	// integrity check
    	if (checkKeyB != checksum(stringTable[5]) - checksumSeed) {
    		return;
    	}

        // Items cannot be used once frameCounter reaches 3.
        if (this.frameCounter >= 3) {
            return;
        }
        boolean consumed = false;
        // itemTypes holds negated type codes, so negating gives the case number.
        switch (-LevelData.itemTypes[this.activeIds[index]]) {
            case 1:
            case 2:
            case 3:
                // keys
                if (this.endY != -1) {
                    short spriteId = SpriteRenderer.floorObjects[this.floorIndex * 2][this.endY];
                    short tile = SpriteRenderer.paramStart[spriteId];
                    // An object whose parameter range is empty has nothing to unlock.
                    if (SpriteRenderer.paramStart[spriteId + 1] == SpriteRenderer.paramStart[spriteId]) {
                        return;
                    }
                    // Parameter kind 1 is a lockable door. The key's id must equal the door's
                    // parameter to open it.
                    if (SpriteRenderer.paramKinds[tile] == 1) {
                        if (LevelData.itemKeyIds[this.activeIds[index]] == SpriteRenderer.params[tile]) {
                            if (SpriteRenderer.objectTypes[spriteId] == 17) {
                                this.endFrame = this.frameCount;
                            }
                            setFlag(SpriteRenderer.params[tile]);
                            byte roomTile = LevelData.doorTargetRoom[SpriteRenderer.params[SpriteRenderer.paramStart[spriteId] + 1]];
                            showDialog(new StringBuffer().append("\u623f\u95f4").append(((this.floorIndex + 1) * 100 + roomTile + 1)).append("\u5df2\u6253\u5f00.").toString());
                            consumed = true;
                        } else if (LevelData.itemKeyIds[this.activeIds[index]] == 34 && SpriteRenderer.params[tile] == 31) {
                            showText("\u5b89\u5a1c, \"\u94a5\u5319\u4e0d\u5bf9! \u96be\u9053205\u53f7\u623f\u95f4\u6709\u53e6\u4e00\u6247\u95e8?\"", 29);
                            startScene((byte) 13);
                        } else if (!LevelData.doorOpen[SpriteRenderer.params[tile]]) {
                            showDialog("\u9501\u4f4f\u7684.");
                        }
                    }
                }
                break;
            case 4:
                this.cursorX = -1;
                this.cameraY = -1;
                switch (this.choiceCount) {
                    case 1:
                        this.diaryTitle = "\u5bb6\u8c31";
                        showDocument("这栋豪宅从1850年开始属于布朗一家.\n布朗拥有一间工厂. 布朗家的女人都在这个工厂里工作.\n布朗一家喜欢在圣诞节期间出去旅行.");
                        break;
                    case 2:
                        this.diaryTitle = "日志";
                        showDocument("1895年12月23日\n天气: 微风\n这片区域夜晚遭受着西南方的暴风. 有必要考虑一个停驻的地点了.");
                        break;
                    case 3:
                        this.diaryTitle = "日志";
                        showDocument("1895年12月24日\n天气: 多云\n这是个苍白多云的圣诞节前夕. 船开始减速. 大海仍然在怒号着. 厨师已经为我们乘客准备了一道丰盛的圣诞节晚餐. ");
                        break;
                    case 4:
                        this.diaryTitle = "船只谜题";
                        showDialog("搜集谜题的5部分来解开船的谜题.");
                        showDocument("谜题搜集");
                        break;
                }
                break;
            case 5:
            case 6:
            case 7:
                applyEffect(this.activeIds[index]);
                break;
            case 8:
                if (this.endY != -1) {
                    short spriteId = SpriteRenderer.floorObjects[this.floorIndex * 2][this.endY];
                    short tile = SpriteRenderer.paramStart[spriteId];
                    if (SpriteRenderer.paramKinds[tile] == 8) {
                        if (SpriteRenderer.params[tile] == 0) {
                            LevelData.puzzleCounts[SpriteRenderer.params[tile]]++;
                            consumed = true;
                            if (LevelData.puzzleCounts[SpriteRenderer.params[tile]] == 2) {
                                pickupItem((byte) 2);
                            }
                        }
                    }
                }
                break;
            case 9:
                startEvent(LevelData.itemInfo[31]);
                if (this.endY != -1) {
                    short spriteId = SpriteRenderer.floorObjects[this.floorIndex * 2][this.endY];
                    short tile = SpriteRenderer.paramStart[spriteId];
                    if (spriteId == 105) {
                        consumed = true;
                        setFlag(SpriteRenderer.params[tile]);
                        byte roomTile = LevelData.doorTargetRoom[SpriteRenderer.params[SpriteRenderer.paramStart[spriteId] + 1]];
                        showDialog(new StringBuffer().append("\u623f\u95f4").append(((this.floorIndex + 1) * 100 + roomTile + 1)).append("\u5df2\u6253\u5f00.").toString());
                    }
                }
                break;
            case 10:
                startScene((byte) (5));
                break;
            case 11:
                if (this.endY != -1) {
                    short spriteId = SpriteRenderer.floorObjects[this.floorIndex * 2][this.endY];
                    short tile = SpriteRenderer.paramStart[spriteId];
                    if (spriteId == 32) {
                        consumed = true;
                        LevelData.puzzleSolved[SpriteRenderer.params[tile]] = true;
                        pickupItem((byte) 9);
                    }
                }
                break;
            case 12: {
                // save book
                if (floorIndex == 2) {
                    showText("在第3层不能保存游戏. 如果你想保存游戏请去第2层.", 46);
                    this.messageTimer = this.frameCount + 40;
                    this.dialogOpen2 = true;
                    return;
                }
                showDialog("游戏已保存");
                int idx = LevelData.roomEnemyStart[levelIndex];
                int count = 0;
                while (idx < LevelData.roomEnemyStart[levelIndex + 1]) {
                    if (LevelData.enemyStates[idx] < 4) {
                        showDialog("在有恶魔的房间里是不能保存游戏的.");
                        return;
                    }
                    idx++;
                }
                saveGame();
                break;
            }
            case 13:
                // Works only below 100 health. It adds 50, capped at 100, e.g. 70 becomes 100.
                // alignment counts the remaining uses, and the item is removed when it reaches 0.
                if (this.bombTimer < 100) {
                    this.alignment--;
                    showDialog("生命值已恢复.");
                    this.bombTimer = (byte) clampMin(100, ((int) this.bombTimer) + 50);
                    if (this.alignment == 0) {
                        consumed = true;
                    }
                }
                break;
            case 15:
                if (this.endY != -1) {
                    short spriteId = SpriteRenderer.floorObjects[this.floorIndex * 2][this.endY];
                    short tile = SpriteRenderer.paramStart[spriteId];
                    if (spriteId == 37) {
                        LevelData.puzzleSolved[SpriteRenderer.params[tile]] = true;
                        LevelData.puzzleCounts[SpriteRenderer.params[tile]]++;
                        consumed = true;
                        if (!LevelData.doorOpen[27]) {
                            showText("安娜, \" 似乎附近有一扇门打开了的.\"", 29);
                            startScene((byte) 13);
                        }
                        setFlag(27);
                        showDialog("房间201已打开.");
                    }
                }
                break;
            case 16:
                if (this.endY != -1) {
                    short spriteId = SpriteRenderer.floorObjects[this.floorIndex * 2][this.endY];
                    short tile = SpriteRenderer.paramStart[spriteId];
                    if (spriteId == 29) {
                        LevelData.puzzleSolved[SpriteRenderer.params[tile]] = true;
                        LevelData.puzzleCounts[SpriteRenderer.params[tile]]++;
                        consumed = true;
                        pickupItem((byte) 41);
                        showText("恶魔木偶, \" 死亡! 罪孽的愚蠢的解脱. 今天去死吧! \"", 104);
                        startScene((byte) 13);
                    }
                }
                break;
            case 17:
            case 18:
            case 19:
                if (this.endY != -1) {
                    short spriteId = SpriteRenderer.floorObjects[this.floorIndex * 2][this.endY];
                    short tile = SpriteRenderer.paramStart[spriteId];
                    if (spriteId == 8 || spriteId == 16 || spriteId == 18) {
                        // Item types 17, 18 and 19 match object parameters 1, 2 and 3. For
                        // example, type 18 gives 18 - 17 + 1 = 2.
                        if (SpriteRenderer.params[tile] == -LevelData.itemTypes[this.activeIds[index]] - 17 + 1) {
                            LevelData.puzzleCounts[SpriteRenderer.params[tile]] = SpriteRenderer.params[tile];
                            consumed = true;
                            LevelData.puzzleSolved[SpriteRenderer.params[tile]] = true;
                            showDialog("安娜, \" 现在看起来整齐了. \"");
                        } else if (LevelData.puzzleSolved[SpriteRenderer.params[tile]]) {
                            showDialog("安娜, \" 现在看起来整齐了. \"");
                        } else {
                            showDialog("安娜,  \" 这本书不应该在这里. \"");
                        }
                    }
                    // The rewards are granted once puzzles 1, 2 and 3 are all solved.
                    if (LevelData.puzzleSolved[1] && LevelData.puzzleSolved[2] && LevelData.puzzleSolved[3]) {
                        pickupItem((byte) 6);
                        pickupItem((byte) 7);
                        pickupItem((byte) 30);
                        showDialog("所有的书架都已经整齐了.\n你得到了钥匙108, 钥匙113!\n+你得到了一把刀!");
                        this.cursorX = this.frameCount + 120;
                    }
                }
                break;
            case 20:
                if (this.endY != -1) {
                    short spriteId = SpriteRenderer.floorObjects[this.floorIndex * 2][this.endY];
                    short tile = SpriteRenderer.paramStart[spriteId];
                    if (spriteId == 20) {
                        LevelData.puzzleSolved[SpriteRenderer.params[tile]] = true;
                        pickupItem((byte) 11);
                        pickupItem((byte) 12);
                        showDialog("你得到了钥匙204, 钥匙205!");
                    } else if (spriteId == 44) {
                        LevelData.puzzleSolved[SpriteRenderer.params[tile]] = true;
                        pickupItem((byte) 16);
                    }
                }
                break;
            case 21:
                showDocument("1895年12月26日\n500人在圣诞节船难中死亡.\n\n这艘船, 叫做希望号, 遇难后快速的被水淹没, 货物被转移, 一些漂浮在海面上. ...船长和乘客在一艘小的划艇上避难... 但是它同样也沉没了... 500个人全部死了. 只有一个8岁大的女孩幸存下来. ");
                this.diaryTitle = "报纸";
                break;
            case 22:
                if (this.endY != -1) {
                    short spriteId = SpriteRenderer.floorObjects[this.floorIndex * 2][this.endY];
                    short tile = SpriteRenderer.paramStart[spriteId];
                    if (spriteId == 40) {
                        LevelData.puzzleSolved[SpriteRenderer.params[tile]] = true;
                        LevelData.puzzleCounts[SpriteRenderer.params[tile]]++;
                        consumed = true;
                        setFlag(44);
                        showDialog("房间210已打开.");
                        showText("安娜, \" 似乎附近有一扇门是开着的.\"", 29);
                        startScene((byte) 13);
                        setFlag(44);
                    }
                }
                break;
            case 23:
                if (this.endY != -1) {
                    short spriteId = SpriteRenderer.floorObjects[this.floorIndex * 2][this.endY];
                    short tile = SpriteRenderer.paramStart[spriteId];
                    if (spriteId == 53) {
                        setTint(16777215);
                        showText("木偶的最高处被束缚住了. 木偶危机成功解除.", -1);
                        startScene((byte) 13);
                        LevelData.puzzleSolved[SpriteRenderer.params[tile]] = true;
                        LevelData.puzzleCounts[SpriteRenderer.params[tile]]++;
                        consumed = true;
                        pickupItem((byte) 55);
                    }
                }
                break;
            case 24:
                showDocument("1895年12月24日\n天气: 多云\n这是个苍白多云的圣诞节前夕. 船开始减速. 大海仍然在怒号着. 厨师已经为我们乘客准备了一道丰盛的圣诞节晚餐. ");
                break;
            case 25:
                showDocument("1895年12月23日\n天气: 微风\n这片区域夜晚遭受着西南方的暴风. 有必要考虑一个停驻的地点了.");
                break;
            case 26:
                int idx = LevelData.roomEnemyStart[levelIndex];
                while (idx < LevelData.roomEnemyStart[levelIndex + 1]) {
                    // The hit box spans 70 units either side of the enemy's spawn x (player
                    // half-width 20 plus enemy half-width 50) and under 10 units in y.
                    if (this.playerX - 20 < LevelData.enemyStartX[idx] + 50 && this.playerX + 20 > LevelData.enemyStartX[idx] - 50 && this.cameraY2 < LevelData.enemyStartY[idx] + 10 && this.cameraY2 > LevelData.enemyStartY[idx] - 10) {
                        // State 4 keeps this enemy from being reset on re-entry and from blocking
                        // saves.
                        LevelData.enemyStates[idx] = 4;
                        bulletCount = this.frameCount + 10;
                        consumed = true;
                        pickupItem((byte) 8);
                        showText("鬼魂, \"谢谢! 我希望我能在另一个世界遇到布朗小姐.\"", -1);
                        startScene((byte) 13);
                        this.dialogOpen2 = true;
                    }
                    idx++;
                }
                break;
        }
        if (consumed) {
            // remove the used item from the inventory
            int pos = index;
            // Later items shift down one slot, the vacated last slot becomes -1 and the count
            // drops. The selection steps back one place so it stays within the shorter list.
            while (pos < this.activeCount - 1) {
                this.activeIds[pos] = this.activeIds[pos + 1];
                pos++;
            }
            this.activeIds[pos] = -1;
            this.activeCount--;
            if (this.activeIndex > 0) {
                this.activeIndex--;
                this.edgeCount = this.activeIndex * 50;
            }
        }
    }
}
