import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Tickable, Runnable {


	public int[] frames;
	private RandomSource context;
	public static TextRenderer displayManager;
	public static TextRenderer textFont;
	private final static int bufferSize;
	private static int frameCounter2;
	private static int shakeY;
	private static boolean flipFlag;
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
	public static boolean debugMode;
	private int frameCount;
	public static byte phase;
	public static byte lastPhase;
	private int jumpTicks;
	private byte lastChoice;
	private byte[] eventCooldowns;
	private int animStart;
	private int endFrame;
	private int pendingAction;
	private String[] menuItems;
	private int choiceCount;
	private String diaryTitle;
	private int coins;
	private int dialogTag;
	private static int[] mapWidths;
	private static boolean[] collected;
	private static int[] enemyCooldown;
	private static byte[] enemyState;
	private static int itemCount;
	private static boolean[] enemyAlive;
	private static int bulletCount;
	private static int lastWaveForce;
	private int frameCounter;
	private boolean facingLeft;
	private byte bombTimer;
	private byte animFrame;
	private int camX;
	private int playerX;
	private int cameraY2;
	private int mapHeight;
	private int prevY;
	private int floorIndexCache;
	private int cameraOffset;
	private byte levelIndex;
	private byte floorIndex;
	private int drawX;
	private int cursorY;
	private int cameraX;
	private int cameraOffset2;
	private int endY;
	private static int[] hotspots;
	private static int exitY;
	private byte[] activeIds;
	private int activeCount;
	private int activeIndex;
	private int edgeCount;
	private byte alignment;
	private int blinkTimer;
	private int dropY;
	private byte dropItem;
	private int dropSprite;
	private int hitX;
	private int hitY;
	private int listIndex;
	private int exitX;
	private int[] drawOrder;
	private boolean autoSave;

	private void updateGame() {
		clearFrameState();
		// Saves the start-of-frame position. updatePlayerMovement restores X from mapHeight and Y
		// from prevY when the moved box hits a solid object.
		mapHeight = playerX;
		prevY = cameraY2;
		switch (frameCounter) {
		case 0:
			if (!hasInput()) break;
			setPhase(1);
			break;
		case 1:
			if (hasInput()) {
				updatePlayerMovement();
				break;
			}
			setPhase(0);
			break;
		case 2:
			if (frameCount > listIndex) {
				setPhase(0);
				break;
			}
			if (!hasInput()) break;
			updateMenuCursor();
			pendingAction = 0;
			setPhase(1);
			break;
		case 3:
			updateEnergy();
			break;
		case 5:
			if (SpriteRenderer.currentFrame[6] == 0) {
				setMode(1);
			}
			if (SpriteRenderer.animationDone[6]) {
				setPhase(6);
				SpriteRenderer.animationDone[6] = false;
			}
			SpriteRenderer.animate(6, false);
			break;
		}
		// Runs after the per-phase switch, so once bombTimer reaches zero the switch to phase 5
		// wins over whatever the switch chose this frame.
		if (bombTimer <= 0) {
			setPhase(5);
			pendingAction = 0;
		}
		if (actionPending2 && (floorIndex != 2 || levelIndex != 5)) {
			actionPending2 = false;
			handleInteraction();
		}
		if (dropItem != -1) {
			// The +2 rounds the step up. Both values close a quarter of the remaining gap per
			// frame. dropY 200 moves to 221. The animation ends within 4 pixels of 284, or as soon
			// as blocked or back is held.
			int step = (150 - blinkTimer + 2) / 4;
			blinkTimer = blinkTimer + step;
			dropY = dropY + (284 - dropY) / 4;
			if (284 - dropY < 4 || blocked || backHeld) {
				dropItem = -1;
			}
		}
		if (needsRedraw) {
			SoundPlayer.stop();
			context.setScreen((byte)1);
			finishScene();
		}
		if (cancelHeld) {
			SoundPlayer.stop();
			triggerEvent((byte)7);
		}
		cameraX = cameraX + 1;
		updateScroll();
		handleInput();
		int span = SpriteRenderer.animationStart[1] - SpriteRenderer.animationStart[0];
		if (floorIndex == 1) {
			if (phase != 6 && phase != 12) {
				// Actors of a level are the range actorStart[levelIndex] up to
				// actorStart[levelIndex + 1]. actorStart therefore needs one more entry than there
				// are levels. Enemy arrays are indexed relative to that start.
				for (int i = 0; i < LevelData.actorStart[levelIndex + 1] - LevelData.actorStart[levelIndex]; ++i) {
					// The trigger box is ±20 in Y. In X it reaches 42 on one side and 65 on the
					// other, and enemyAlive mirrors which side is which. Once set, collected stays
					// true for the rest of this loop.
					if (LevelData.actorState[LevelData.actorStart[levelIndex] + i] != 5 && enemyState[i] == 2 && playerX < LevelData.actorX[LevelData.actorStart[levelIndex] + i] + (enemyAlive[i] ? 42 : 65) && playerX > LevelData.actorX[LevelData.actorStart[levelIndex] + i] - (enemyAlive[i] ? 65 : 42) && cameraY2 < LevelData.actorY[LevelData.actorStart[levelIndex] + i] + 20 && cameraY2 > LevelData.actorY[LevelData.actorStart[levelIndex] + i] - 20) {
						collected[i] = true;
					}
					if (!collected[i] || LevelData.actorState[LevelData.actorStart[levelIndex] + i] == 5) continue;
					// While counting up to span - 1, the actor is held in state 1 and
					// pendingAction is -1. Once the count reaches span - 1, resolveBattle runs on
					// every frame it stays there.
					if (enemyCooldown[i] < span - 1) {
						pendingAction = -1;
						enemyCooldown[i] = enemyCooldown[i] + 1;
						LevelData.actorState[LevelData.actorStart[levelIndex] + i] = 1;
					}
					if (enemyCooldown[i] != span - 1) continue;
					resolveBattle();
				}
			}
		} else {
			resolveBattle();
		}
		sortSprites();
		if (floorIndex == 0 && levelIndex == 2 && LevelData.flags[5] && LevelData.actorState[LevelData.actorStart[levelIndex]] != 5) {
			clearFlag(5);
			return;
		}
		if (floorIndex == 1 && levelIndex == 3 && LevelData.flags[30] && LevelData.actorState[LevelData.actorStart[levelIndex]] != 5) {
			clearFlag(30);
			return;
		}
		if (floorIndex == 1 && levelIndex == 8 && LevelData.flags[42] && LevelData.actorState[LevelData.actorStart[levelIndex]] != 5 && LevelData.actorState[LevelData.actorStart[levelIndex] + 1] != 5) {
			clearFlag(43);
			autoSave = LevelData.flags[44];
			clearFlag(44);
			return;
		}
		if (floorIndex == 2 && levelIndex == 3 && LevelData.flags[62] && LevelData.actorState[LevelData.actorStart[levelIndex]] != 5 && LevelData.actorState[LevelData.actorStart[levelIndex] + 1] != 5) {
			return;
		}
		if (floorIndex == 2 && levelIndex == 5 && phase != 6 && phase != 12) {
			checkExit();
		}
	}

	/**
	 * Only the four directions count. Cancel and back are not input here.
	 */
	private boolean hasInput() {
		if (leftHeld || rightHeld || upHeld || downHeld) {
			return true;
		}
		return false;
	}

	private void updateCamera(boolean snap) {
		int target = clampMin((LevelData.levelWidth[levelIndex] - 240), clampMax((playerX - 120), 0));
		if (snap) {
			cameraOffset2 = target;
		} else {
			// Eases a third of the gap per call. A target of 90 from 0 gives 30, 50, 63, and so
			// on. Integer division stops the motion once the gap is under 3.
			cameraOffset2 = cameraOffset2 + (target - cameraOffset2) / 3;
		}
		// Java % keeps the dividend's sign, so this lands between -2w + 1 and -w, where w is the
		// tile width. With offset 100 and w 64: -36 - 64 = -100. flipFlag toggles once per width
		// of image 14 scrolled.
		frameCounter2 = -cameraOffset2 % (floorIndex == 2 ? SpriteRenderer.imageWidth[17] : SpriteRenderer.imageWidth[16]) - (floorIndex == 2 ? SpriteRenderer.imageWidth[17] : SpriteRenderer.imageWidth[16]);
		shakeY = -cameraOffset2 % SpriteRenderer.imageWidth[14] - SpriteRenderer.imageWidth[14];
		flipFlag = cameraOffset2 / SpriteRenderer.imageWidth[14] % 2 == 0;
	}

	/**
	 * Makes one bubble pass per call, so a large reorder takes several frames to settle. Slots
	 * holding -1 are never swapped. The loop reads drawOrder[itemCount + 2], so the array needs at
	 * least itemCount + 3 entries.
	 */
	private void sortSprites() {
		for (int i = 0; i < (itemCount + 1 + 1); ++i) {
			if (drawOrder[i] == -1 || drawOrder[i + 1] == -1 || depthOf(drawOrder[i]) <= depthOf(drawOrder[i + 1])) continue;
			int tmp = drawOrder[i];
			drawOrder[i] = drawOrder[i + 1];
			drawOrder[i + 1] = tmp;
		}
	}

	/**
	 * Indices below itemCount are actors of the current level. itemCount is the player, using
	 * cameraY2. itemCount + 1 uses exitX, and any higher index uses exitY.
	 */
	private int depthOf(int index) {
		if (index < itemCount) {
			return LevelData.actorY[LevelData.actorStart[levelIndex] + index];
		}
		if (index == itemCount) {
			return cameraY2;
		}
		if (index == itemCount + 1) {
			return exitX;
		}
		return exitY;
	}

	private void updateEnergy() {
		// Energy falls by 2 each call, and each action adds 10. bombTimer drops only on even
		// frameCount values. Reaching 0 or below pins energy at 1 and sets pendingAction 1.
		// Exceeding 100 returns to phase 0.
		animFrame = (byte)(animFrame - 2);
		if (frameCount % 2 == 0) {
			bombTimer = (byte)(bombTimer - 1);
		}
		if (actionPending2) {
			actionPending2 = false;
			animFrame = (byte)(animFrame + 10);
			SpriteRenderer.animate(5, false);
		}
		setHint(animFrame, "", 255);
		if (animFrame <= 0) {
			animFrame = (byte)(1);
			pendingAction = 1;
			return;
		} else if (animFrame > 100) {
			setPhase(0);
			pendingAction = 0;
		}
	}

	private void updatePlayerMovement() {
		if (leftHeld) {
			playerX = playerX - lastWaveForce;
			if (!facingLeft) {
				facingLeft = true;
			}
		} else if (rightHeld) {
			playerX = playerX + lastWaveForce;
			if (facingLeft) {
				facingLeft = false;
			}
		}
		updateHotspots();
		endY = findHotspot((levelIndex), (floorIndex * 2), hotspots, false);
		if (endY != -1) {
			// X and Y are tested separately, so a blocked horizontal move still lets the vertical
			// move apply, and the other way round. This lets the player slide along an obstacle.
			playerX = mapHeight;
		}
		if (upHeld) {
			cameraY2 = cameraY2 - lastWaveForce;
			updateHotspots();
		} else if (downHeld) {
			cameraY2 = cameraY2 + lastWaveForce;
			updateHotspots();
		}
		endY = findHotspot((levelIndex), (floorIndex * 2), hotspots, false);
		if (endY != -1) {
			cameraY2 = prevY;
		}
		endY = findHotspot((levelIndex), (floorIndex * 2), hotspots, true);
		if (endY != -1) {
			short sprite = SpriteRenderer.cellObject[floorIndex * 2][endY];
			if (SpriteRenderer.actionStart[sprite] < SpriteRenderer.actionStart[sprite + 1]) {
				byte kind;
				switch (kind = SpriteRenderer.actionType[SpriteRenderer.actionStart[sprite]]) {
				case 1 :
					if (LevelData.flags[SpriteRenderer.actionArg[SpriteRenderer.actionStart[sprite]]]) {
						// A door entry needs the held direction to match the object's animation.
						// Merely touching the door does nothing.
						if ((upHeld && SpriteRenderer.objectAnimation[sprite] == 17) || (downHeld && SpriteRenderer.objectAnimation[sprite] == 37) || (rightHeld && SpriteRenderer.objectAnimation[sprite] == 16) || (leftHeld && SpriteRenderer.objectAnimation[sprite] == 15)) {
							enterRoom(sprite);
						}
					}
					break;
				}
			}
		}
		// Y is bounded to 188..236 first, because the X margin depends on it. half = (cameraY2 -
		// 188) >> 1, since shift binds looser than minus. At Y 236, half is 24, so X may come as
		// close as 11 to either level edge instead of 35.
		cameraY2 = clampMax(188, clampMin(cameraY2, 236));
		int half = cameraY2 - 188 >> 1;
		playerX = clampMax((35 - half), clampMin(playerX, (LevelData.levelWidth[levelIndex] - 35 + half)));
		updateHotspots();
		SpriteRenderer.animate(4, false);
		updateItemScreen();
	}

	// Returns the map cell whose object frame overlaps the given box, or -1.
	private final int findHotspot(int l, int t, int[] box, boolean aux) {
		int minX = clampMax((playerX / SpriteRenderer.tileWidth[floorIndex] - 2), 0);
		int maxX = clampMin((playerX / SpriteRenderer.tileWidth[floorIndex] + 2), LevelData.levelWidth[l] / SpriteRenderer.tileWidth[floorIndex]);
		for (int row = 0; row < SpriteRenderer.mapRows[floorIndex]; ++row) {
			for (int col = minX; col < maxX; ++col) {
				byte tile;
				if ((tile = SpriteRenderer.mapCells[t][col + LevelData.levelMapOffset[l] + row * SpriteRenderer.mapColumns[floorIndex]]) == -1) continue;
				byte tileType = SpriteRenderer.cellType[t][tile];
				short sprite = SpriteRenderer.cellObject[t][tile];
				if (tileType != 9 || SpriteRenderer.objectKind[sprite] != 3) continue;
				byte itemType = SpriteRenderer.objectAnimation[sprite];
				int y = row * SpriteRenderer.tileHeight[floorIndex] + SpriteRenderer.objectY[sprite] - SpriteRenderer.anchorY[itemType];
				int x = col * SpriteRenderer.tileWidth[floorIndex] + SpriteRenderer.objectX[sprite] - SpriteRenderer.anchorX[itemType];
				int idx = SpriteRenderer.frameRect[SpriteRenderer.animationStart[itemType]] + (aux ? 1 : 0);
				// Once flag 18 is set, type 20 always uses its third rect, whatever aux is.
				if (itemType == 20 && LevelData.flags[18]) {
					idx = SpriteRenderer.frameRect[SpriteRenderer.animationStart[itemType] + 2];
				}
				if (idx >= SpriteRenderer.frameRect[SpriteRenderer.animationStart[itemType + 1]]) continue;
				if (((x + SpriteRenderer.rectX[idx] + SpriteRenderer.rectWidth[idx]) < box[0]) || (box[0] + box[2]) < (x + SpriteRenderer.rectX[idx]) || (y + SpriteRenderer.rectY[idx] + SpriteRenderer.rectHeight[idx]) < box[1] || (box[1] + box[3]) < (y + SpriteRenderer.rectY[idx])) {
					continue;
				}
				int prev = idx - 1;
				hitX = x + SpriteRenderer.rectX[prev] + (SpriteRenderer.rectWidth[prev] >> 1);
				hitY = y + SpriteRenderer.rectY[prev];
				return tile;
			}
		}
		return -1;
	}

	private void handleInteraction() {
		boolean handled = false;
		if (endY != -1) {
			short sprite = SpriteRenderer.cellObject[(floorIndex * 2)][endY];
			// All actions of the object run in order. handled reflects the last action that
			// touched it, so a later default or case 0 can clear an earlier success.
			for (int k = SpriteRenderer.actionStart[sprite]; k < SpriteRenderer.actionStart[sprite + 1]; ++k) {
				byte kind;
				switch (kind = SpriteRenderer.actionType[k]) {
				case 6 :
					showDialog(LevelData.descriptions[SpriteRenderer.actionArg[k]]);
					if ((sprite == 8 && LevelData.solved[1]) || (sprite == 16 && LevelData.solved[2]) || (sprite == 18 && LevelData.solved[3])) {
						showDialog("\u5b89\u5a1c, \" \u73b0\u5728\u770b\u8d77\u6765\u6574\u9f50\u4e86. \"");
					}
					handled = true;
					continue;
				case 1 :
					byte roomNo = LevelData.roomNumber[SpriteRenderer.actionArg[SpriteRenderer.actionStart[sprite] + 1]];
					if (sprite == 105 && !LevelData.flags[20]) {
						showDialog(new StringBuffer().append("\u623F\u95F4\u7684\u95E8").append((floorIndex + 1) * 100 + roomNo + 1).append("\n").append("\u5BC6\u7801\u4E22\u5931\u4E86.").toString());
					} else if (sprite == 109) {
						showDialog("202\u53F7\u623F\u7684\u95E8");
					} else if (sprite == 110) {
						showDialog("113\u53F7\u623F\u7684\u95E8");
					} else if (sprite == 141) {
						showDialog("301\u53F7\u623F\u7684\u95E8");
					} else if (sprite == 142) {
						showDialog("215\u53F7\u623F\u7684\u95E8");
					} else {
						showDialog(new StringBuffer().append("\u623F\u95F4\u7684\u95E8").append((floorIndex + 1) * 100 + roomNo + 1).toString());
					}
					handled = true;
					continue;
				case 4 :
					// Runs only from the first action. It walks every action argument of the
					// object and stops at the first item actually picked up.
					if (k == SpriteRenderer.actionStart[sprite]) {
						int n = 0;
						do {
							byte itemNo;
							if ((itemNo = SpriteRenderer.actionArg[SpriteRenderer.actionStart[sprite] + n]) != -1 && LevelData.itemType[itemNo] == 9) {
								showSpeech("\u5B89\u5A1C, \" 408-562?\"",29);
								triggerEvent((byte)13);
								handled = true;
							}
							if (pickupItem(itemNo)) {
								handled = true;
								break;
							}
							++n;
						} while (SpriteRenderer.actionStart[sprite] + n < SpriteRenderer.actionStart[sprite + 1]);
					}
					continue;
				case 8 :
					handled = true;
					// Solved puzzles give no response of their own. Per-puzzle attempt counts
					// decide rewards: puzzle 12 gives item 22 on the third try and 28 on the
					// fourth, then is solved.
					if (LevelData.solved[SpriteRenderer.actionArg[k]]) {
						handled = false;
						continue;
					}
					switch (SpriteRenderer.actionArg[k]) {
					case 11 :
						pickupItem(((byte)40));
						++LevelData.attempts[11];
						LevelData.solved[11] = true;
						break;
					case 12 :
						++LevelData.attempts[SpriteRenderer.actionArg[k]];
						if (LevelData.attempts[SpriteRenderer.actionArg[k]] < 3) {
							showDialog("\u5B83\u662F\u9501\u7740\u7684! \u518D\u8BD5\u4E00\u904D!");
						} else if (LevelData.attempts[SpriteRenderer.actionArg[k]] == 3) {
							pickupItem(((byte)22));
						} else if (LevelData.attempts[SpriteRenderer.actionArg[k]] == 4) {
							pickupItem(((byte)28));
							LevelData.solved[12] = true;
						}
						break;
					case 15 :
						++LevelData.attempts[SpriteRenderer.actionArg[k]];
						if (LevelData.attempts[SpriteRenderer.actionArg[k]] == 1) {
							pickupItem(((byte)34));
						} else if (LevelData.attempts[SpriteRenderer.actionArg[k]] == 2) {
							pickupItem(((byte)32));
							LevelData.solved[15] = true;
						}
						break;
					case 14 :
						++LevelData.attempts[SpriteRenderer.actionArg[k]];
						if (LevelData.attempts[SpriteRenderer.actionArg[k]] < 3) {
							showDialog("\u8FD9\u91CC\u4E00\u5B9A\u6709\u4EC0\u4E48\u4E1C\u897F! \u518D\u8BD5\u4E00\u904D!");
						} else if (LevelData.attempts[SpriteRenderer.actionArg[k]] == 3) {
							pickupItem(((byte)15));
						} else {
							LevelData.solved[14] = true;
						}
						break;
					case 0 :
						handled = false;
						break;
					case 4 :
						animStart = frameCount;
						if (!LevelData.flags[18]) {
							showSpeech("\u5B89\u5A1C, \" \u54CE\u5440! \u8863\u6A71\u79FB\u52A8\u4E86!\"\n\u623F\u95F4112\u6253\u5F00\u4E86!",29);
						}
						++LevelData.attempts[SpriteRenderer.actionArg[k]];
						triggerEvent((byte)13);
						setFlag(18);
						LevelData.solved[4] = true;
						break;
					case 5 :
						showDialog("\u5B89\u5A1C, \" \u6709\u4EC0\u4E48\u4E1C\u897F\u7F20\u5728\u8718\u86DB\u7F51\u4E0A\u4E86...\u8BA9\u6211\u8BD5\u7740\u5207\u65AD\u5B83.\"");
						break;
					case 6 :
						showDialog("\u5b89\u5a1c, \" \u8fd9\u4e2a\u5f88\u96be\u6253\u5f00. \u6211\u9700\u8981\u627e\u5230\u5176\u4ed6\u7684\u4e1c\u897f\u6765\u64ac\u5f00\u5b83. \"");
						break;
					case 7 :
						showDialog("\"\u6C38\u6052\u7684\u65F6\u523B.\n \u7528\u65F6\u95F4\u6765\u6BD4\u62DF.\"");
						break;
					case 8 :
						showDialog("\u5B89\u5A1C, \" \u6CA1\u6709\u8FD9\u6761\u7EF3\u7684\u6728\u5076. \"");
						break;
					case 9 :
						showDialog("\u52C7\u58EB\u7684\u4FE1\u5FF5\u4E4B\u5251\u5728\u6CA1\u6709\u76FE\u4E4B\u540E\u5F00\u59CB\u751F\u9508.");
						break;
					case 10 :
						showDialog("\u5b89\u5a1c, \" \u8fd9\u4e2a\u5f88\u96be\u6253\u5f00. \u6211\u9700\u8981\u627e\u5230\u5176\u4ed6\u7684\u4e1c\u897f\u6765\u64ac\u5f00\u5b83. \"");
						break;
					}
					continue;
				default :
					handled = false;
					continue;
				}
			}
		}
		if (!handled) {
			showDialog("\u6CA1\u6709\u4EC0\u4E48\u7279\u522B\u7684.");
		}
	}

	/**
	 * A positive itemType means available; picking up negates it. A type of zero or below is
	 * refused, as is a full list of 30. Later checks read the negated value, hence the minus
	 * signs.
	 */
	private boolean pickupItem(byte itemIndex) {
		if (LevelData.itemType[itemIndex] <= 0 || activeCount >= 30) {
			return false;
		}
		// alignment rises before the branch. The first type-13 item therefore takes a new slot,
		// and later ones only re-point activeIndex at that slot.
		if (LevelData.itemType[itemIndex] == 13) {
			++alignment;
		}
		if (LevelData.itemType[itemIndex] == 4) {
			diaryTitle = "\u5BB6\u8C31";
			showSpeech("\u5B89\u5A1C, \"\u6709\u51E0\u9875\u7F3A\u5931\u4E86. \"",29);
			triggerEvent((byte)13);
		}
		// Types 24, 25 and 27 take no slot of their own. activeIndex moves to the held type-4
		// entry, and edgeCount = activeIndex * 50, so index 3 gives 150.
		if (LevelData.itemType[itemIndex] == 25 || LevelData.itemType[itemIndex] == 24) {
			choiceCount = LevelData.itemType[itemIndex] == 25 ? 3 : 2;
			dropItem = itemIndex;
			dropSprite = iconForTile(26);
			blinkTimer = hitX - cameraOffset2;
			dropY = hitY;
			LevelData.itemType[itemIndex] = (byte)-LevelData.itemType[itemIndex];
			for (int j = 0; j < activeCount; ++j) {
				if (-LevelData.itemType[activeIds[j]] == 4) {
					activeIndex = j;
				}
			}
			diaryTitle = "\u65E5\u5FD7";
			itemEquipped = true;
			edgeCount = activeIndex * 50;
		} else if (LevelData.itemType[itemIndex] == 27) {
			choiceCount = 4;
			dropItem = itemIndex;
			dropSprite = iconForTile(26);
			blinkTimer = hitX - cameraOffset2;
			dropY = hitY;
			LevelData.itemType[itemIndex] = (byte)-LevelData.itemType[itemIndex];
			for (int j = 0; j < activeCount; ++j) {
				if (-LevelData.itemType[activeIds[j]] == 4) {
					activeIndex = j;
				}
			}
			diaryTitle = "\u8239\u53EA\u8C1C\u9898";
			itemEquipped = true;
			edgeCount = activeIndex * 50;
		} else if (LevelData.itemType[itemIndex] == 13 && alignment > 1) {
			dropItem = itemIndex;
			dropSprite = iconForTile(LevelData.itemType[itemIndex]);
			blinkTimer = hitX - cameraOffset2;
			dropY = hitY;
			LevelData.itemType[itemIndex] = (byte)-LevelData.itemType[itemIndex];
			for (int j = 0; j < activeCount; ++j) {
				if (-LevelData.itemType[activeIds[j]] == 13) {
					activeIndex = j;
				}
			}
			edgeCount = activeIndex * 50;
		} else {
			if (dropItem != -1) {
				activeIds[activeCount - 1] = dropItem;
			}
			dropItem = itemIndex;
			dropSprite = iconForTile(LevelData.itemType[itemIndex]);
			blinkTimer = hitX - cameraOffset2;
			dropY = hitY;
			activeIds[activeCount] = itemIndex;
			activeIndex = activeCount;
			edgeCount = activeIndex * 50;
			++activeCount;
			LevelData.itemType[itemIndex] = (byte)-LevelData.itemType[itemIndex];
		}
		switch (-LevelData.itemType[itemIndex]) {
		case 1 :
		case 2 :
		case 3 :
			showDialog(new StringBuffer().append("\u4F60\u5F97\u5230\u4E86").append(LevelData.itemNames[itemIndex]).append("!").toString());
			break;
		case 5 :
		case 6 :
		case 7 :
		case 14 :
			showDialog(new StringBuffer().append("\u4F60\u5F97\u5230\u4E86\u4E00\u4EF6\u6B66\u5668, ").append(LevelData.weaponNames[itemIndex]).append("!").toString());
			break;
		case 4 :
			showDialog(new StringBuffer().append("\u4F60\u5F97\u5230\u4E86\u4E00\u672C\u7834\u788E\u7684").append(LevelData.itemNames[itemIndex]).append("!").toString());
			break;
		case 21 :
			showDialog("\u4F60\u5F97\u5230\u4E86\u62A5\u7EB8\u7684\u4E00\u90E8\u5206!");
			break;
		case 20 :
			showDialog("\u4F60\u5F97\u5230\u4E86\u91D1\u5C5E\u7EBF\u7684\u4E00\u90E8\u5206!");
			break;
		case 27 :
			switch (itemIndex) {
			case 56 :
				showDialog("\u4F60\u5F97\u5230\u4E86\u8239\u53EA\u8C1C\u9898\u7684\u7B2C1\u90E8\u5206");
				break;
			case 57 :
				showDialog("\u4F60\u5F97\u5230\u4E86\u8239\u53EA\u8C1C\u9898\u7684\u7B2C2\u90E8\u5206");
				break;
			case 58 :
				showDialog("\u4F60\u5F97\u5230\u4E86\u8239\u53EA\u8C1C\u9898\u7684\u7B2C3\u90E8\u5206");
				break;
			case 59 :
				showDialog("\u4F60\u5F97\u5230\u4E86\u8239\u53EA\u8C1C\u9898\u7684\u7B2C4\u90E8\u5206!");
				break;
			case 60 :
				showDialog("\u4F60\u5F97\u5230\u4E86\u8239\u53EA\u8C1C\u9898\u7684\u7B2C5\u90E8\u5206!");
				break;
			default :
				showDialog(new StringBuffer().append("\u4F60\u5F97\u5230\u4E86").append(LevelData.itemNames[itemIndex]).append(" \u8239\u53EA\u8C1C\u9898!").toString());
				break;
			}
			break;
		case 24 :
		case 25 :
			showDialog("\u4F60\u5F97\u5230\u4E86\u65E5\u5FD7\u7684\u4E00\u9875!");
			break;
		default :
			showDialog(new StringBuffer().append("\u4F60\u5F97\u5230\u4E86").append(LevelData.itemNames[itemIndex]).append("!").toString());
			break;
		}
		if (SoundPlayer.isEnabled()) {
			SoundPlayer.playEffect();
		}
		return true;
	}

	private void updateHotspots() {
		// The box is 35 by 18, starting 10 above Y. Facing left it spans playerX - 15 to + 20;
		// facing right it spans - 18 to + 17.
		hotspots[0] = playerX + (facingLeft ? -15 : -18);
		hotspots[1] = cameraY2 - 10;
		hotspots[2] = 35;
		hotspots[3] = 18;
	}

	private void updateItemScreen() {
		short sprite = SpriteRenderer.frameRect[SpriteRenderer.animationStart[4] + SpriteRenderer.currentFrame[4]];
		// When facing left, the frame offset is mirrored about the anchor.
		drawX = playerX + (facingLeft ? SpriteRenderer.anchorX[4] - SpriteRenderer.rectX[sprite] : SpriteRenderer.rectX[sprite] - SpriteRenderer.anchorX[4]);
		cursorY = cameraY2 + SpriteRenderer.rectY[sprite] - SpriteRenderer.anchorY[4];
	}

	/**
	 * Also sets the linked flag, so linkedFlag must hold a valid index for every flag used. A flag
	 * linked to itself is unaffected.
	 */
	private static void setFlag(int index) {
		SoundPlayer.play(2, false);
		LevelData.flags[index] = true;
		LevelData.flags[LevelData.linkedFlag[index]] = true;
	}

	private static void clearFlag(int index) {
		LevelData.flags[index] = false;
		LevelData.flags[LevelData.linkedFlag[index]] = false;
	}

	private void startEvent(byte choice) {
		resetState();
		lastChoice = choice;
		eventCooldowns[lastChoice] = 0;
		jumpTicks = frameCount;
		triggerEvent((byte)6);
	}

}
