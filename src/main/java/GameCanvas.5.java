import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements GameConstants, Runnable {
    public int[] frames;
    private GameHost host;
    public static BitmapFont smallFont;
    public static BitmapFont textFont;
    private static final int cycleLength;
    private boolean ready;
    private boolean upHeld;
    private boolean downHeld;
    private boolean rightHeld;
    private boolean leftHeld;
    private boolean actionPending2;
    private boolean inventoryFocus;
    public static boolean soundOn;
    private int eventTimer;
    private int frameCount;
    public static byte eventPhase;
    private int eventStartFrame;
    /**
     * The frame at which the current scripted step began, set by advanceScriptStep.
     */
    private int triggerFrame;
    private byte lastChoice;
    /**
     * Holds the current step number for each scene, indexed by lastChoice. Each step method
     * switches on it, and advanceScriptStep is what increments it.
     */
    private byte[] stepList;
    private String[] dialogLines;
    private int dialogLineCount;
    private int currentDialogLength;
    private int angle;
    private int currentDialogLineIndex;
    private int textScroll;
    private int portraitId;
    private boolean dialogOpen2;
    private int gunTimer;
    private static int viewWidth;
    private static int viewHeight;
    private int offsetX;
    private int offsetY;
    private int scriptDelay;
    private static int animationTick;
    private static int[] pointsX;
    private static int pointCount;
    private static int[] bulletX;
    private boolean facingLeft;
    private int monsterX;
    private int savedStep;
    private byte levelIndex;
    private int selectedSlot;
    private int screenAngle;
    /**
     * A screen-relative x for the girl actor. The scenes store -1 in it when they finish with her.
     */
    private static int girlX;
    private static boolean running;
    private byte[] mapId;
    private int goodsLen;
    private int bulletIndex;
    private int bulletCount;
    private int targetX;
    private int targetY;
    private int blinkTick;
    private boolean isTriggered;
    private int canActFrame;
    private boolean canAct;
    private boolean dialogOpen3;
    private static String[] stringTable;
    private static long checksumSeed;
    private static long keyL = 333655046l;
    private static long dialogKey = -126577053;

    private void stepIntroDialog() {
        updateAnimation();
        switch (stepList[lastChoice]) {
            case 0:
                // 向左走
                if (frameCount - eventStartFrame < 5) {
                    leftHeld = true;
                } else {
                    advanceScriptStep();
                }
                break;
            case 1: {
                // 缓慢的移动到玩家处
                int x2 = monsterX - 30;
                if (absValue(x2 - screenAngle) < 3) {
                    advanceScriptStep();
                }
                // girlX is a screen-space x (world x = girlX + screenAngle, as used below), so it
                // is shifted against the camera's step. Integer division makes the shift 0 once
                // the gap is under 3, which matches the stop test. Example: target 130 and
                // screenAngle 100 give girlX -= 10.
                girlX -= (x2 - screenAngle) / 3;
                smoothSway(x2);
                break;
            }
            case 2:
                eventTimer = 60;
                setEventPhase((byte) 12);
                showDialog("女孩, \"为什么你还活着?\"", 58);
                advanceScriptStep();
                break;
            case 3:
                eventTimer = 60;
                setEventPhase((byte) 12);
                showDialog("安娜, \"你是谁? \"", 29);
                advanceScriptStep();
                break;
            case 4:
                eventTimer = 60;
                setEventPhase((byte) 12);
                showDialog("女孩, \"他们都悲惨溺水身亡了, 他们的尸体带着巨大的悲痛缓缓下沉.", 58);
                advanceScriptStep();
                break;
            case 5:
                eventTimer = 60;
                setEventPhase((byte) 12);
                showDialog("为什么你仍然活着?", 58);
                advanceScriptStep();
                break;
            case 6:
                eventTimer = 60;
                setEventPhase((byte) 12);
                showDialog("这是不公平的! \"", 58);
                advanceScriptStep();
                break;
            case 7:
                advanceScriptStep();
                break;
            case 8: {
                dialogOpen2 = false;
                girlX += 6;

                if (eventPhase != 12) {
                    SpriteBank.animate(35, false);
                }
                if (frameCount - triggerFrame > 20) {
                    girlX = -1;
                    advanceScriptStep();
                    setBackground(0xffffff);
                }
                break;
            }
			case 9: {
				// 等待片刻
				if ((frameCount - triggerFrame) > 1) {
					girlX = -1;

					triggerFrame = frameCount;
					setEventPhase((byte) 1);
				}
				break;
			}
            default:
                setEventPhase((byte) 1);
        }
    }

    private void stepWeaponDialog() {
        updateAnimation();
        switch (stepList[lastChoice]) {
            case 0:
                if (frameCount - eventStartFrame > 10) {
                    eventTimer = 60;
                    setEventPhase((byte) 12);
                    showDialog("在物品栏中移动选择一个武器按 0号键使用来对付恶魔.", -1);
                    advanceScriptStep();
                }
                break;
            case 1:
                eventTimer = 60;
                setEventPhase((byte) 12);
                showDialog("死亡陷阱, 陷阱将会在敌人走在上面后触发.", -1);
                advanceScriptStep();
                break;
            case 2:
                dialogOpen2 = false;

                for (int i = 0; i < goodsLen; i++) {
                    if (mapId[i] == 45) {
                        bulletIndex = i;
                        // Only the first slot holding item 45 is used, and the value is 50 per
                        // slot index, e.g. slot 3 gives 150. If no slot holds 45, bulletIndex and
                        // bulletCount keep their old values.
                        bulletCount = bulletIndex * 50;
                        break;
                    }
                }

                triggerFrame = frameCount;
                inventoryFocus = true;

                advanceScriptStep();
                break;
            case 3:
                if (frameCount - triggerFrame > 20) {
                    advanceScriptStep();
                }
                break;
            case 4:
                if (frameCount - triggerFrame > 20) {
                    advanceScriptStep();

                    canActFrame = frameCount;
                    canAct = true;
                }
                break;
            case 5:
                // triggerFrame was reset when step 4 advanced, so the weapon prompt shows for the
                // first 20 frames of this step.
                if (frameCount - triggerFrame < 20) {
                    showWeaponPrompt();
                } else {
                    eventTimer = 60;
                    setEventPhase((byte) 12);
                    showDialog("你一次只能使用一种武器.", -1);
                    setFlag(56);

                    advanceScriptStep();
                }

                break;
            case 6:
                advanceScriptStep();
                break;
            case 7:
                dialogOpen2 = false;
                setEventPhase((byte) 1);
                break;
            default:
                setEventPhase((byte) 1);
        }
    }

    private void stepBoatFlashback() {
        updateAnimation();

        switch (stepList[lastChoice]) {
            case 0:
                if (frameCount - eventStartFrame < 10) {
                    leftHeld = true;
                } else {
                    advanceScriptStep();
                }
                break;
            case 1: {
                int x3 = clampMax(0, monsterX - 60);
                if (absValue(x3 - screenAngle) < 3) {
                    eventTimer = 10;
                    setEventPhase((byte) 12);
                    advanceScriptStep();
                }
                girlX -= (x3 - screenAngle) / 3;
                smoothSway(x3);
                break;
            }
            case 2:
                eventTimer = 60;
                setEventPhase((byte) 12);
                showDialog("安娜, \" 15年前, 我是船上的一名乘客, 那艘船叫做希望号.", 29);
                advanceScriptStep();
                break;
            case 3:
                eventTimer = 60;
                setEventPhase((byte) 12);
                showDialog("船难所有人都死了...除了我. 我是唯一的幸存者.", 29);
                advanceScriptStep();
                break;
            case 4:
                eventTimer = 60;
                setEventPhase((byte) 12);
                showDialog("对此我是有罪的.", 29);
                advanceScriptStep();
                break;
            case 5:
                eventTimer = 60;
                setEventPhase((byte) 12);
                showDialog("它让我变得消沉, 有时候我甚至不相信我还活在这世上.\"", 29);
                advanceScriptStep();
                break;
            case 6:
                eventTimer = 60;
                setEventPhase((byte) 12);
                showDialog("女孩, \" 我感到惊吓, 孤独和歇斯底里。我在结冰的海水里寻找希望.\"", 58);
                advanceScriptStep();
                break;
            case 7:
                eventTimer = 60;
                setEventPhase((byte) 12);
                showDialog("安娜, \" 是...我恢复了在冷水里的记忆.... 突然, 一阵微弱的声音在我附近耳语...\"", 29);
                advanceScriptStep();
                break;
            case 8:
                eventTimer = 60;
                setEventPhase((byte) 12);
                showDialog("安娜,\"你活下来了! 我的女孩! 不要失去希望,你仍然活着!\"", 29);
                advanceScriptStep();
                break;
            case 9:
                eventTimer = 60;
                setEventPhase((byte) 12);
                showDialog("女孩, \" 你最后记住我妈妈的话了吗? 乐观点, 珍惜你无价的生活. \"", 58);
                advanceScriptStep();
                break;
            case 10:
                advanceScriptStep();
                break;
            case 11: {
                SpriteBank.animate(35, false);

                // Alternating 6 and 3 pixels by animation frame averages 4.5 pixels per frame,
                // which keeps her stride in step with the sprite.
                if (SpriteBank.frameIndex[35] % 2 == 0) {
                    girlX += 6;
                } else {
                    girlX += 3;
                }

                if (frameCount - triggerFrame > 15) {
                    dialogOpen2 = false;
                    advanceScriptStep();
                }
                break;
            }
            case 12:
                // Steps 12 and 13 each wait more than 15 frames after the previous advance, so the
                // notices appear about 16 frames apart.
                if (frameCount - triggerFrame > 15) {
                    pickupItem((byte) 46);
                    pickupItem((byte) 51);
                    showNotice("你得到了2瓶中药试剂.");
                    advanceScriptStep();
                }
                break;
            case 13:
                if (frameCount - triggerFrame > 15) {
                    setFlag(60);
                    showNotice("房间303已打开.");
                    girlX = -1;

                    // The last step ends the scene without advancing the step number, so
                    // stepList[lastChoice] stays at 13.
                    setEventPhase((byte) 1);
                }
                break;
            default:
                setEventPhase((byte) 1);
        }
    }

    private void stepKeyDialog() {
        updateAnimation();
        switch (stepList[lastChoice]) {
            case 0: {
                int mapWidth = LevelData.mapWidths[levelIndex];
                // The quarter points are computed as mapWidth / 4 before multiplying, e.g. width
                // 1002 gives 250 and 750. When the monster is between them, no direction is
                // pressed, but the step still ends after 2 frames.
                if (monsterX < mapWidth / 4) {
                    leftHeld = true;
                    facingLeft = false;
                } else if (monsterX > (mapWidth / 4 * 3)) {
                    rightHeld = true;
                    facingLeft = true;
                }
                if (frameCount - eventStartFrame > 2) {
                    advanceScriptStep();
                }
                break;
            }
            case 1: {
                // 240 is the view width used throughout these scenes, so the girl starts one
                // sprite width outside the left or right edge.
                girlX = (facingLeft ? -SpriteBank.actorWidths[35] : 240 + SpriteBank.actorWidths[35]);
                advanceScriptStep();
                break;
            }
            case 2: {
                SpriteBank.animate(35, false);
                girlX += (facingLeft ? 6 : -6);
                // The distance is measured in world coordinates, so camera movement during the
                // walk does not affect when she stops.
                if (absValue(monsterX - (girlX + screenAngle)) < 100) {
                    advanceScriptStep();
                }
                break;
            }
            case 3: {
                int target = (facingLeft ? clampMax(monsterX - 240 + 60, 0)
                        : clampMin(monsterX - 60, LevelData.mapWidths[levelIndex] - 240));
                if (absValue(target - screenAngle) < 3) {
                    eventTimer = 30;
                    setEventPhase((byte) 12);

                    advanceScriptStep();
                }

                girlX -= (target - screenAngle) / 3;
                smoothSway(target);
                break;
            }
            case 4:
                eventTimer = 60;
                setEventPhase((byte) 12);
                showDialog("女孩, \"这是你通往将来的钥匙. 好运!\"", 58);
                advanceScriptStep();
                break;
            case 5:
                dialogOpen2 = false;

                if (frameCount - triggerFrame > 2) {
                    isTriggered = true;

                    blinkTick = frameCount;

                    advanceScriptStep();
                }
                break;
            case 6:
                if (facingLeft) {
                    rightHeld = true;
                } else {
                    leftHeld = true;
                }

                if (frameCount - triggerFrame > 4) {
                    setBackground(0xffffff);
                    advanceScriptStep();
                    blinkTick = frameCount;
                }
                break;
            case 7:
                // An exact match means this second blink starts only on the fourth frame of the
                // step. It is skipped if frameCount ever jumps past that value.
                if (frameCount - triggerFrame == 4) {
                    blinkTick = frameCount;
                    isTriggered = true;
                }

                if (frameCount - triggerFrame > 20) {
                    setBackground(0xffffff);
                    // Her world position is saved into targetX/targetY before girlX is cleared.
                    targetX = girlX + screenAngle;
                    targetY = 212;
                    girlX = -1;
                    pickupItem((byte) 47);
                    setEventPhase((byte) 1);

                    // triggerFrame is reset here by hand because the step number is not advanced
                    // when the scene ends.
                    triggerFrame = frameCount;
                }

                break;
            default:
                break;
        }
    }

    private void stepGhostScene() {
        switch (stepList[lastChoice]) {
            case 0: {
                int target = girlX - 120;
                if (absValue(target - screenAngle) < 3) {
                    advanceScriptStep();
                }
                smoothSway(target);
                break;
            }
            case 1:
                showDialog("安娜, \" 恶魔复活了!\"", 58);
                // Unlike the other scenes, this stores an absolute frame, not a count. The dialog
                // is also re-wrapped on every call for the 20 frames of this step.
                eventTimer = frameCount + 20;
                SpriteBank.animate(36, false);

                if (frameCount - triggerFrame > 20) {
                    dialogOpen2 = false;
                    advanceScriptStep();
                }
                break;
            case 2:
                // 重置本关所有实体的状态和位置
                for (byte b2 = 0; b2 < LevelData.entityStart[levelIndex + 1] - LevelData.entityStart[levelIndex]; b2++) {
                    LevelData.entityState[LevelData.entityStart[levelIndex] + b2] = 1;
                    LevelData.entityX[LevelData.entityStart[levelIndex] + b2] = LevelData.entitySpawnX[LevelData.entityStart[levelIndex] + b2];
                }
                for (int i2 = 0; i2 < bulletX.length; i2++) {
                    bulletX[i2] = 0;
                }
                setEventPhase((byte) 1);
                break;
            default:
                break;
        }
    }

    private void stepSpiritScene() {
        switch (stepList[lastChoice]) {
            case 0:
                showDialog("安娜, \"哦! 这里有鬼魂! 它不攻击我!\"", 29);
                eventTimer = 60;
                setEventPhase((byte) 12);
                advanceScriptStep();
                break;
            case 1: {
                dialogOpen2 = false;
                // The target is the first entity of the level minus 120, half the 240 view width.
                // Unlike the other scenes, this one stops within 3 pixels inclusive.
                int target = clampMax(0, LevelData.entityX[LevelData.entityStart[levelIndex]] - 120);
                smoothSway(target);
                if (absValue(target - screenAngle) <= 3) {
					advanceScriptStep();
				}
                break;
            }
            case 2:
                showDialog("鬼魂, \"嗨! 我的名字叫丹尼尔. 我在这里等着布朗小姐.\"", -1);
                eventTimer = 60;
                setEventPhase((byte) 12);
                advanceScriptStep();
                break;
            case 3:
                setEventPhase((byte) 1);
                break;
            default:
                break;
        }
    }

    private void stepLockedDoorScene() {
        switch (stepList[lastChoice]) {
            case 0:
                showDialog("安娜, \"似乎所有的门都关着了.\"", 29);
                eventTimer = 60;
                setEventPhase((byte) 12);
                advanceScriptStep();
                break;
            case 1: {
                dialogOpen2 = false;
                int target = clampMax(0, LevelData.entityX[LevelData.entityStart[levelIndex]] - 120);
                smoothSway(target);
                if (absValue(target - screenAngle) <= 3) {
					advanceScriptStep();
				}
                break;
            }
			case 2:
                showDialog("打败所有的恶魔来打开门.", -1);
                eventTimer = 60;
                setEventPhase((byte) 12);
                advanceScriptStep();
                break;
			case 3:
				setEventPhase((byte) 1);
				break;
            default:
                break;
        }
    }

    /**
     * 玩偶场景
     */
    private void stepPuppetScene() {
        switch (stepList[lastChoice]) {
            case 0:
                showDialog("所有的木偶向安娜这边移动! 躲避它们的攻击!", -1);
                eventTimer = 60;
                setEventPhase((byte) 12);
                advanceScriptStep();
                break;
            case 1:
                showDialog("一个木偶静静的坐在沙发上.", -1);
                eventTimer = 60;
                setEventPhase((byte) 12);
                advanceScriptStep();
                break;
            case 2:
                // Resetting the counter lets this scene replay from its first line next time. The
                // other scenes leave their counter at the last step.
                stepList[lastChoice] = 0;
                setEventPhase((byte) 1);
                break;
            default:
                break;
        }
    }

    /**
     * 安娜场景
     */
    private void stepAnnieScene() {
        switch (stepList[lastChoice]) {
            case 0:
                facingLeft = false;
                showDialog("安娜, \"你是谁? \"", 29);
                eventTimer = 60;
                setEventPhase((byte) 12);
                advanceScriptStep();
                break;
            case 1: {
                dialogOpen2 = false;
                int target = clampMax(0, girlX - 120);
                smoothSway(target);
                if (absValue(target - screenAngle) <= 3) {
					advanceScriptStep();
				}
                break;
            }
			case 2:
                showDialog("女孩, \" 我是小安娜. 我是你童年的缩影.\"", 58);
                eventTimer = 60;
                setEventPhase((byte) 12);
                advanceScriptStep();
                break;
			case 3: {
				dialogOpen2 = false;
				int target = clampMax(0, monsterX - 120);
				smoothSway(target);
				if (absValue(target - screenAngle) <= 3) {
					advanceScriptStep();
				}
				break;
			}
            case 4:
				showDialog("安娜, \"......\"", 29);
				eventTimer = 60;
				setEventPhase((byte) 12);
				advanceScriptStep();
				break;
            case 5: {
                int target = clampMax(0, girlX - 120);
                smoothSway(target);
                if (absValue(target - screenAngle) <= 3) {
                    advanceScriptStep();
                }
                break;
            }
            case 6:
                showDialog("女孩, \" 我居住在你给我的悲伤中. \"", 58);
                eventTimer = 60;
                setEventPhase((byte) 12);
                advanceScriptStep();
                break;
            case 7: {
                dialogOpen2 = false;
                int target = clampMax(0, monsterX - 120);
                smoothSway(target);
                if (absValue(target - screenAngle) <= 3) {
                    advanceScriptStep();
                }
                break;
            }
            case 8:
                showDialog("打败小安娜和恶魔.", -1);
                eventTimer = 60;
                setEventPhase((byte) 12);
                advanceScriptStep();
                break;
            case 9:
                setEventPhase((byte) 1);
                break;
            default:
                break;
        }
    }

    private void stepEndingDialog() {
        switch (stepList[lastChoice]) {
            case 0:
                if (frameCount - eventStartFrame > 12) {
                    advanceScriptStep();
                    // running is cleared before the final line is shown, once more than 12 frames
                    // have passed since the scene started.
                    running = false;
                }
                break;
            case 1:
                eventTimer = 60;
                setEventPhase((byte) 12);
                showDialog("女孩, \" 乐观点, 珍惜你无价的生活. \"", 58);
                advanceScriptStep();
                break;
            case 2:
                advanceScriptStep();
                setEventPhase((byte) 1);
                break;
            default:
                break;
        }

    }

    /**
     * Every step timer below ("frameCount - triggerFrame > N") counts from here, because
     * triggerFrame is reset as the step number goes up. When the check fails, both stay unchanged,
     * so the calling scene repeats its current step on each call.
     */
    private void advanceScriptStep() {
        // 字符串表校验不通过时不推进脚本
        if (dialogKey != checksum(stringTable[13]) - checksumSeed) {
            return;
        }

        triggerFrame = frameCount;
        stepList[lastChoice]++;
    }

    private void showDialog(String s, int portraitId) {
        dialogOpen2 = true;
        this.portraitId = portraitId;

        // 有头像时文字宽度要让出头像的宽度
        if (portraitId != -1) {
            // A portrait takes room from the 236-pixel text width, e.g. a 40-pixel image leaves
            // 196. Without one (-1), the width is a fixed 220.
            dialogLines = textFont.wrapText(s.toCharArray(), 236 - SpriteBank.imageWidths[this.portraitId]);
        } else {
            dialogLines = textFont.wrapText(s.toCharArray(), 220);
        }

        this.dialogLineCount = dialogLines.length;
        // angle goes back to 0 for each new dialog, so nothing carries over from the previous one.
        angle = 0;
    }

    private void updateCursor() {
        // 字符串表校验不通过时不更新
        if (keyL != checksum(stringTable[11]) - checksumSeed) {
            return;
        }

        // Holding up or down moves gunTimer 4 per frame, while idle moves it 1 per frame. A held
        // key therefore changes lines in a quarter of the idle time. Up is blocked at the first
        // line and down at the last, and idle scrolling stops on the last line.
        frameCount++;
        if (upHeld) {
            int v = 4;
            if (currentDialogLineIndex > 0) {
                gunTimer += v;
            }
            if (gunTimer >= cycleLength) {
                gunTimer = 0;
                currentDialogLineIndex--;
            }
        } else if (downHeld) {
            int v = 4;
            if (currentDialogLineIndex < currentDialogLength - 1) {
                gunTimer -= v;
            }
            if (gunTimer <= 0) {
                gunTimer = cycleLength;
                currentDialogLineIndex++;
            }
        } else {
            if (currentDialogLineIndex < currentDialogLength - 1) {
                gunTimer--;
                if (gunTimer <= 0) {
                    gunTimer = cycleLength;
                    currentDialogLineIndex++;
                }
            }
        }
        // This fires on every call while the last line is current, not only on the frame it is
        // reached. eventTimer and scriptDelay are absolute frame numbers here, 50 and 110 frames
        // ahead.
        if (actionPending2 || currentDialogLineIndex == currentDialogLength - 1) {
            showDialog("安娜, \"我在哪里?\n "
                    + "先寻找一些物品和线索吧.\"", 29);

            eventTimer = frameCount + 50;
            scriptDelay = eventTimer + 60;

            setEventPhase((byte) 13);

            dialogOpen3 = true;
        }
    }
}
