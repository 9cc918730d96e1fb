import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Tickable, Runnable {
	public int[] frames;

	private RandomSource context;

	public static TextRenderer displayManager;
	public static TextRenderer textFont;

	private static final int configValue;

	private static int frameCounter2;
	private static int shakeY;
	private static boolean flipFlag;

	private boolean needsRedraw;
	/** Key states. */
	private boolean upHeld;
	private boolean downHeld;
	private boolean leftHeld;
	private boolean rightHeld;

	public static boolean debugMode;
	private int frameCount;

	private int idleFrames;
	public static byte phase, lastPhase;
	private int jumpTicks;
	private int animStep;
	private byte[] eventCooldowns;
	private int animStart;
	private int endFrame;

	private String hintText;
	private String[] menuLabels;
	private String[] menuItems;

	private String diaryTitle;
	private int coins;
	private int dialogTag;
	private int cannonTimer;
	private int bombCount;
	private int cargoTarget;
	private int cameraY;
	private static int frameDelay;
	private static byte[] levelData;
	private static int[] mapWidths;
	private byte bombTimer;
	private int playerX;
	private int cameraY2;
	private int cameraOffset;
	private byte levelIndex;
	private byte floorIndex;
	private int cameraOffset2;
	private static int cursorSave;
	private static int exitY;
	private static int bossHealth;
	private static int clipHeight;
	private boolean animating;
	private int pathLength;
	/**
	 * A -1 in barX or barY marks a slot whose bar has not been placed yet.
	 */
	public static int[] barX;
	public static int[] barY;
	public static int[] shotSpeed;
	public static int[] shotPhase;
	public static boolean barsDone;
	public static boolean fullscreen;
	private boolean actionPending;

	/**
	 * Holds the encrypted input for decryptPayload, not a key.
	 */
	private static byte[] cipherKey;

	/**
	 * decryptPayload rejects any input whose first byte differs from this value.
	 */
	private byte headerTag = 2;

	/**
	 * The RC4 permutation; it is rewritten by every initCipher and rc4Crypt call.
	 */
	private final byte[] keyMap = new byte[256];

	private int rc4IndexI, rc4IndexJ;

	private int charCount;

	private int hashWord1, colCount;

	private int frameIndex, frameTotal;

	private long bitCount;

	/**
	 * The number of bytes waiting in hashBuffer, always below 64 between calls.
	 */
	private int bufferFill;

	private byte[] hashBuffer;

	/**
	 * Used as the 80-word SHA-1 message schedule.
	 */
	private int[] historyScores;

	private static int messageCount;
	
	/**
	 * The negative codes and the digit characters clear the same flag; any other code is ignored.
	 */
	public final void releaseKey(int keyCode) {
        switch (keyCode) { case -1: case '2': upHeld = false; break;
        case -2: case '8': downHeld = false; break;
        case -3: case '4': leftHeld = false; break;
        case -4: case '6': rightHeld = false; break;  }
    }
	
	/**
	 * Alternates the third argument between 189 and 187 on each step, then restores flipFlag so
	 * every call starts with the same pattern.
	 */
	private static void drawBackdrop(Graphics2 graphics, byte mode) {
        boolean saved = flipFlag;

        // The step is the image width plus 1, so a zero width would still advance the loop.
        for (int y = shakeY; y < 240; y += SpriteRenderer.imageWidths[14] + 1) {
            graphics.drawImage(14, y, (188 + (flipFlag ? 1 : -1)));
            flipFlag = !flipFlag;
        }

        flipFlag = saved;

        // Mode 2 tiles image 17 instead of 16, stepping by that image's width. The widths must be
        // positive, or the loop never ends.
        for (int x = frameCounter2; x < 240; x += (mode == 2 ? SpriteRenderer.imageWidths[17] : SpriteRenderer.imageWidths[16])) {
            graphics.drawImage((mode == 2 ? 17 : 16), x, (188 - SpriteRenderer.imageHeights[16]));
        }

    }

	/** Draws the visible tiles and objects of the current room. */
	private void drawTiles(Graphics2 graphics) {

        // Draws two extra tiles on each side of the 240-pixel view, clamped to the room. With
        // 16-pixel tiles and an offset of 100, columns 4 to 22 are drawn.
        int column = Math.max(cameraOffset2 / SpriteRenderer.tileWidths[floorIndex] - 2, 0);
        int stopColumn = Math.min((cameraOffset2 + 240) / SpriteRenderer.tileWidths[floorIndex] + 2, LevelData.roomWidths[levelIndex] / SpriteRenderer.tileWidths[floorIndex]);

        for (int i = 0; i < SpriteRenderer.rowCounts[floorIndex]; i++) {
            for (int j = column; j < stopColumn; j++) {

                byte tile;
                // The tile map is row-major and shared by all rooms; each room starts at its own
                // column offset. A tile value of -1 means nothing is drawn.
                if ((tile = SpriteRenderer.tileMaps[floorIndex * 2][j + LevelData.roomOffsets[levelIndex] + i * SpriteRenderer.columnCounts[floorIndex]]) != -1) {
                    byte type = SpriteRenderer.tileTypes[floorIndex * 2][tile];
                    short obj = SpriteRenderer.tileIds[floorIndex * 2][tile];

                    // The clip is cleared for every tile so the clip set by action 7 does not
                    // spill onto later tiles.
                    graphics.resetClip();
                    if (type == 9) {

                        if (animating && (animating && !SpriteRenderer.objectVisible[obj])) {
                            continue;
                        }

                        byte action = -1;
                        // An object's actions lie in actionStart[obj] up to actionStart[obj + 1].
                        // An empty range yields -1, which is handled like actions 0 and 4.
                        if (SpriteRenderer.actionStart[obj] < SpriteRenderer.actionStart[obj + 1]) {
                            action = SpriteRenderer.actionTypes[SpriteRenderer.actionStart[obj]];
                        }

                        switch (action) {

                            case -1:
                            case 0:
                            case 4: {
                                if (obj != 58 && obj != 59) {
                                    // Object 84 is never drawn; it only starts an event, and each
                                    // event starts only while its eventCooldowns slot is -1.
                                    if (obj == 84) {
                                        if (floorIndex == 0 && levelIndex == 11 && eventCooldowns[1] == -1) {
                                            cursorSave = j * SpriteRenderer.tileWidths[floorIndex] + SpriteRenderer.objectX[obj] - cameraOffset2;
                                            exitY = 206;
                                            startEvent((byte) 1);
                                            break;
                                        }
                                        if (floorIndex == 1 && levelIndex == 0 && eventCooldowns[3] == -1) {
                                            cursorSave = j * SpriteRenderer.tileWidths[floorIndex] + SpriteRenderer.objectX[obj] - cameraOffset2;
                                            exitY = 206;
                                            // Event 3 starts only while the object's centre is
                                            // more than 5 pixels left of the screen edge or
                                            // further right.
                                            if (j * SpriteRenderer.tileWidths[floorIndex] + SpriteRenderer.objectX[obj] - cameraOffset2 + SpriteRenderer.animWidths[SpriteRenderer.objectAnims[obj]] / 2 > -5) {
                                                startEvent((byte) 3);
                                            }
                                            break;
                                        }
                                        if (floorIndex == 2 && levelIndex == 1 && eventCooldowns[6] == -1) {
                                            cursorSave = j * SpriteRenderer.tileWidths[floorIndex] + SpriteRenderer.objectX[obj] - cameraOffset2;
                                            exitY = 206;
                                            startEvent((byte) 6);
                                            actionPending = true;
                                            break;
                                        }
                                        if (floorIndex == 1 && levelIndex == 13 && eventCooldowns[4] == -1) {
                                            cursorSave = j * SpriteRenderer.tileWidths[floorIndex] + SpriteRenderer.objectX[obj] - cameraOffset2;
                                            exitY = 206;
                                            SpriteRenderer.animFrames[35] = 0;
                                            startEvent((byte) 4);
                                        }
                                        break;
                                    }
                                    if (SpriteRenderer.objectAnims[obj] == 34) {
                                        SpriteRenderer.drawAnimation(graphics, SpriteRenderer.objectAnims[obj], SpriteRenderer.animFrames[34], j * SpriteRenderer.tileWidths[floorIndex] + SpriteRenderer.objectX[obj] - cameraOffset2, i * SpriteRenderer.tileHeights[floorIndex] + SpriteRenderer.objectY[obj], 0, false);
                                        SpriteRenderer.updateAnimation(34, false);
                                        break;
                                    }
                                    SpriteRenderer.drawObject(graphics, SpriteRenderer.objectKinds[obj], SpriteRenderer.objectAnims[obj], j * SpriteRenderer.tileWidths[floorIndex] + SpriteRenderer.objectX[obj] - cameraOffset2, i * SpriteRenderer.tileHeights[floorIndex] + SpriteRenderer.objectY[obj]);
                                    break;
                                }

                                graphics.setColor(4276006);
                                if (floorIndex != 2 || levelIndex != 4) {
                                    graphics.setColor(4276006);
                                    // frameCount % 20 forms a triangle wave from 0 up to 10 and
                                    // back, shifted by -5 to swing between -5 and 5. At frameCount
                                    // 13 it gives 20 - 13 - 5 = 2.
                                    graphics.drawLine(j * SpriteRenderer.tileWidths[floorIndex] + SpriteRenderer.objectX[obj] - cameraOffset2, 0, j * SpriteRenderer.tileWidths[floorIndex] + SpriteRenderer.objectX[obj] - cameraOffset2 + (frameCount % 20 < 10 ? frameCount % 20 : 20 - frameCount % 20) - 5, i * SpriteRenderer.tileHeights[floorIndex] + SpriteRenderer.objectY[obj]);
                                    SpriteRenderer.drawObject(graphics, SpriteRenderer.objectKinds[obj], SpriteRenderer.objectAnims[obj], j * SpriteRenderer.tileWidths[floorIndex] + SpriteRenderer.objectX[obj] - cameraOffset2 + (frameCount % 20 < 10 ? frameCount % 20 : 20 - frameCount % 20) - 5, i * SpriteRenderer.tileHeights[floorIndex] + SpriteRenderer.objectY[obj]);
                                    break;
                                } else if (LevelData.eventFlags[13]) {
                                    graphics.drawLine(j * SpriteRenderer.tileWidths[floorIndex] + SpriteRenderer.objectX[obj] - cameraOffset2, 0, j * SpriteRenderer.tileWidths[floorIndex] + SpriteRenderer.objectX[obj] - cameraOffset2, i * SpriteRenderer.tileHeights[floorIndex] + SpriteRenderer.objectY[obj]);
                                    SpriteRenderer.drawObject(graphics, SpriteRenderer.objectKinds[obj], SpriteRenderer.objectAnims[obj], j * SpriteRenderer.tileWidths[floorIndex] + SpriteRenderer.objectX[obj] - cameraOffset2, i * SpriteRenderer.tileHeights[floorIndex] + SpriteRenderer.objectY[obj]);
                                    break;
                                } else {
                                    // bombTimer drops once every 10 frames while phase is 1,
                                    // unless lastPhase is 13.
                                    if (phase == 1 && lastPhase != 13 && frameCount % 10 == 0) {
                                        bombTimer--;
                                    }

                                    // A -1 marks an unused slot. The first time a slot is drawn,
                                    // it records its screen x and a random drift.
                                    if (barX[pathLength] == -1) {
                                        barX[pathLength] = j * SpriteRenderer.tileWidths[floorIndex] + SpriteRenderer.objectX[obj] - cameraOffset2;
                                        shotSpeed[pathLength] = RandomSource.nextInt(8) - 4;
                                    } else if (cameraY2 - barY[pathLength] < 5) {
                                        // Moves a tenth of the way toward the player's screen x,
                                        // plus the drift. For a player at 120, a bar at 60 and a
                                        // drift of 2, the bar moves to 68.
                                        barX[pathLength] += (playerX - cameraOffset2 - barX[pathLength]) / 10 + shotSpeed[pathLength];
                                        barX[pathLength] = clampMax(0, barX[pathLength]);
                                    }

                                    if (barY[pathLength] == -1) {
                                        barY[pathLength] = i * SpriteRenderer.tileHeights[floorIndex] + SpriteRenderer.objectY[obj];
                                        shotPhase[pathLength] = 0;
                                        animStep = frameCount;

                                    }

                                    // Within 5 pixels of cameraY2, or once barsDone is set, the
                                    // bar closes a tenth of the gap to cameraY2 + 10 each frame.
                                    // Otherwise it falls 2 pixels further per frame since
                                    // animStep.
                                    if (cameraY2 - barY[pathLength] < 5 || barsDone) {
                                    	if (!barsDone) {
                                    		triggerEffect(0);
                                    	}
                                    	
                                        barY[pathLength] += (cameraY2 + 10 - barY[pathLength]) / 10 + shotPhase[pathLength];
                                    } else {
                                        barY[pathLength] += (frameCount - animStep) * 2;
                                        fullscreen = true;
                                    }

                                    if (barsDone) {
                                        fullscreen = true;
                                    }
                                    SpriteRenderer.updateAnimation(33, false);
                                    // One slot is used per drawn bar per frame, cycling
                                    // round-robin and wrapping to 0.
                                    pathLength++;
                                    if (pathLength > barX.length - 1) {
                                        pathLength = 0;
                                    }

                                    break;
                                }
                            }
                            case 1: {
                                byte arg = SpriteRenderer.actionArgs[SpriteRenderer.actionStart[obj]];

                                if (SpriteRenderer.objectAnims[obj] == 17) {
                                    SpriteRenderer.drawAnimation(graphics, SpriteRenderer.objectAnims[obj], LevelData.triggerFlags[arg] ? clampMin(2, frameCount - endFrame) : 0, j * SpriteRenderer.tileWidths[floorIndex] + SpriteRenderer.objectX[obj] - cameraOffset2, i * SpriteRenderer.tileHeights[floorIndex] + SpriteRenderer.objectY[obj], 0, false);
                                } else if (SpriteRenderer.objectAnims[obj] == 37) {
                                    SpriteRenderer.drawAnimation(graphics, SpriteRenderer.objectAnims[obj], LevelData.triggerFlags[arg] ? SpriteRenderer.animFrames[37] : 0, j * SpriteRenderer.tileWidths[floorIndex] + SpriteRenderer.objectX[obj] - cameraOffset2, i * SpriteRenderer.tileHeights[floorIndex] + SpriteRenderer.objectY[obj], 0, false);
                                } else {
                                    SpriteRenderer.drawAnimation(graphics, SpriteRenderer.objectAnims[obj], LevelData.triggerFlags[arg] ? 1 : 0, j * SpriteRenderer.tileWidths[floorIndex] + SpriteRenderer.objectX[obj] - cameraOffset2, i * SpriteRenderer.tileHeights[floorIndex] + SpriteRenderer.objectY[obj], 0, false);
                                }
                                break;
                            }
                            case 7: {

                                SpriteRenderer.drawObject(graphics, SpriteRenderer.objectKinds[obj], SpriteRenderer.objectAnims[obj], j * SpriteRenderer.tileWidths[floorIndex] + SpriteRenderer.objectX[obj] - cameraOffset2, i * SpriteRenderer.tileHeights[floorIndex] + SpriteRenderer.objectY[obj]);
                                // The clip is inset 6 pixels from the left and 4 from the top, and
                                // is 12 pixels narrower and 4 shorter than image 98, so
                                // paintPlayer draws only inside it.
                                SpriteRenderer.clipRect[0] = (j * SpriteRenderer.tileWidths[floorIndex] + SpriteRenderer.objectX[obj] + 6) - cameraOffset2;
                                SpriteRenderer.clipRect[1] = i * SpriteRenderer.tileHeights[floorIndex] + SpriteRenderer.objectY[obj] + 4;
                                SpriteRenderer.clipRect[2] = SpriteRenderer.imageWidths[98] - 12;
                                SpriteRenderer.clipRect[3] = SpriteRenderer.imageHeights[98] - 4;

                                paintPlayer(graphics, true);
                                graphics.resetClip();

                                break;
                            }
                            case 8: {
                                switch (SpriteRenderer.actionArgs[SpriteRenderer.actionStart[obj]]) {

                                    case 0: {
                                        SpriteRenderer.drawAnimation(graphics, SpriteRenderer.objectAnims[obj], SpriteRenderer.animFrames[34], j * SpriteRenderer.tileWidths[floorIndex] + SpriteRenderer.objectX[obj] - cameraOffset2, i * SpriteRenderer.tileHeights[floorIndex] + SpriteRenderer.objectY[obj], 0, false);
                                        SpriteRenderer.updateAnimation(34, false);

                                        // State 2 draws image 100 at both edges, and state 1 only
                                        // at the left edge. Any other state skips the rest of this
                                        // tile through continue.
                                        switch (LevelData.eventStates[SpriteRenderer.actionArgs[SpriteRenderer.actionStart[obj]]]) {

                                            case 1:
                                                break;
                                            case 2:
                                                graphics.drawImage(100, j * SpriteRenderer.tileWidths[floorIndex] + SpriteRenderer.objectX[obj] - cameraOffset2 + SpriteRenderer.animWidths[34] - 5 - SpriteRenderer.imageWidths[100], i * SpriteRenderer.tileHeights[floorIndex] + SpriteRenderer.objectY[obj] - SpriteRenderer.imageHeights[100] + 1);
                                                break;
                                            default:
                                                continue;
                                        }

                                        graphics.drawImage(100, j * SpriteRenderer.tileWidths[floorIndex] + SpriteRenderer.objectX[obj] - cameraOffset2 + 5, i * SpriteRenderer.tileHeights[floorIndex] + SpriteRenderer.objectY[obj] - SpriteRenderer.imageHeights[100] + 1);

                                        break;
                                    }
                                    case 1:
                                    case 2:
                                    case 3: {
                                        SpriteRenderer.drawAnimation(graphics, SpriteRenderer.objectAnims[obj], LevelData.eventStates[SpriteRenderer.actionArgs[SpriteRenderer.actionStart[obj]]], j * SpriteRenderer.tileWidths[floorIndex] + SpriteRenderer.objectX[obj] - cameraOffset2, i * SpriteRenderer.tileHeights[floorIndex] + SpriteRenderer.objectY[obj], 0, false);
                                        break;
                                    }
                                    case 4: {
                                        SpriteRenderer.drawAnimation(graphics, SpriteRenderer.objectAnims[obj], LevelData.eventStates[SpriteRenderer.actionArgs[SpriteRenderer.actionStart[obj]]] == 0 ? 0 : clampMin(SpriteRenderer.animFrameCounts[20] - 1, frameCount - animStart), j * SpriteRenderer.tileWidths[floorIndex] + SpriteRenderer.objectX[obj] - cameraOffset2, i * SpriteRenderer.tileHeights[floorIndex] + SpriteRenderer.objectY[obj], 0, false);
                                        break;
                                    }
                                    case 5: {

                                        if (!LevelData.eventFlags[5]) {
                                            SpriteRenderer.drawObject(graphics, SpriteRenderer.objectKinds[obj], SpriteRenderer.objectAnims[obj], j * SpriteRenderer.tileWidths[floorIndex] + SpriteRenderer.objectX[obj] - cameraOffset2, i * SpriteRenderer.tileHeights[floorIndex] + SpriteRenderer.objectY[obj]);
                                        }

                                        break;
                                    }
                                    case 7: {

                                        SpriteRenderer.drawAnimation(graphics, SpriteRenderer.objectAnims[obj], SpriteRenderer.animFrames[34], j * SpriteRenderer.tileWidths[floorIndex] + SpriteRenderer.objectX[obj] - cameraOffset2, i * SpriteRenderer.tileHeights[floorIndex] + SpriteRenderer.objectY[obj], 0, false);
                                        SpriteRenderer.updateAnimation(34, false);

                                        if (LevelData.eventStates[SpriteRenderer.actionArgs[SpriteRenderer.actionStart[obj]]] == 1) {
                                            graphics.drawImage(53, j * SpriteRenderer.tileWidths[floorIndex] + SpriteRenderer.objectX[obj] - cameraOffset2 + SpriteRenderer.animWidths[34] / 2 - SpriteRenderer.imageWidths[53] / 2, i * SpriteRenderer.tileHeights[floorIndex] + SpriteRenderer.objectY[obj] - SpriteRenderer.imageHeights[53]);
                                        }

                                        break;
                                    }
                                    case 8: {
                                        graphics.setColorRgb(65, 65, 53);
                                        graphics.drawLine(j * SpriteRenderer.tileWidths[floorIndex] + SpriteRenderer.objectX[obj] - cameraOffset2, 0, j * SpriteRenderer.tileWidths[floorIndex] + SpriteRenderer.objectX[obj] - cameraOffset2 + (frameCount % 20 < 10 ? frameCount % 20 : 20 - frameCount % 20), i * SpriteRenderer.tileHeights[floorIndex] + SpriteRenderer.objectY[obj]);
                                        SpriteRenderer.drawAnimation(graphics, SpriteRenderer.objectAnims[obj], LevelData.eventStates[SpriteRenderer.actionArgs[SpriteRenderer.actionStart[obj]]], j * SpriteRenderer.tileWidths[floorIndex] + SpriteRenderer.objectX[obj] - cameraOffset2 + (frameCount % 20 < 10 ? frameCount % 20 : 20 - frameCount % 20), i * SpriteRenderer.tileHeights[floorIndex] + SpriteRenderer.objectY[obj], 0, false);
                                        break;
                                    }
                                    case 9:
                                    case 11:
                                    case 15: {
                                        SpriteRenderer.drawAnimation(graphics, SpriteRenderer.objectAnims[obj], LevelData.eventFlags[SpriteRenderer.actionArgs[SpriteRenderer.actionStart[obj]]] ? 1 : 0, j * SpriteRenderer.tileWidths[floorIndex] + SpriteRenderer.objectX[obj] - cameraOffset2, i * SpriteRenderer.tileHeights[floorIndex] + SpriteRenderer.objectY[obj], 0, false);
                                        break;
                                    }
                                    case 13: {
                                        graphics.setColorRgb(65, 65, 53);
                                        if (LevelData.eventStates[13] == 1) {
                                            graphics.drawLine(j * SpriteRenderer.tileWidths[floorIndex] + SpriteRenderer.objectX[obj] - cameraOffset2, 0, j * SpriteRenderer.tileWidths[floorIndex] + SpriteRenderer.objectX[obj] - cameraOffset2, i * SpriteRenderer.tileHeights[floorIndex] + SpriteRenderer.objectY[obj]);
                                        }
                                        SpriteRenderer.drawAnimation(graphics, SpriteRenderer.objectAnims[obj], LevelData.eventStates[SpriteRenderer.actionArgs[SpriteRenderer.actionStart[obj]]], j * SpriteRenderer.tileWidths[floorIndex] + SpriteRenderer.objectX[obj] - cameraOffset2, i * SpriteRenderer.tileHeights[floorIndex] + SpriteRenderer.objectY[obj], 0, false);
                                        break;
                                    }
                                    default:
                                        SpriteRenderer.drawObject(graphics, SpriteRenderer.objectKinds[obj], SpriteRenderer.objectAnims[obj], j * SpriteRenderer.tileWidths[floorIndex] + SpriteRenderer.objectX[obj] - cameraOffset2, i * SpriteRenderer.tileHeights[floorIndex] + SpriteRenderer.objectY[obj]);

                                }

                                break;
                            }
                            
                            default: {

                                SpriteRenderer.drawObject(graphics, SpriteRenderer.objectKinds[obj], SpriteRenderer.objectAnims[obj], j * SpriteRenderer.tileWidths[floorIndex] + SpriteRenderer.objectX[obj] - cameraOffset2, i * SpriteRenderer.tileHeights[floorIndex] + SpriteRenderer.objectY[obj]);
                                break;
                            }
                        }

                    } else {
                        SpriteRenderer.drawObject(graphics, type, obj, j * SpriteRenderer.tileWidths[floorIndex] - cameraOffset2, i * SpriteRenderer.tileHeights[floorIndex]);
                    }

                }
            }
        }
    }

	/**
	 * The parameter shadows the field levelIndex, and only loadMap receives it. The item loop
	 * reads the field floorIndex.
	 */
	private void loadLevel(int levelIndex) {
		SpriteRenderer.loadMap(levelIndex);

		for (int src = LevelData.floorItemStart[floorIndex], i = 0; src < LevelData.floorItemStart[floorIndex + 1]; ++src, ++i) {
			// itemStates is indexed from 0 for the current floor: collected items get state 0, all
			// others state 5. This is set before resetRoom runs.
			if (LevelData.itemCollected[LevelData.floorItemStart[floorIndex] + i]) {
				LevelData.itemStates[i] = 0;
			} else
				LevelData.itemStates[i] = 5;
		}

		resetRoom();
		setScene((byte) 3);
	}

	/** RC4 key schedule. */
    private void initCipher(byte[] key) {
        for (int i = 0; i < 256; i++) {
            keyMap[i] = (byte) i;
        }
        int j = 0;
        for (int i = 0; i < 256; i++) {
            // The & applies to the whole sum, because + binds tighter, so keyMap's signed bytes
            // still give an index from 0 to 255. An empty key throws ArithmeticException from % 0.
            j = j + keyMap[i] + key[i % key.length] & 0xff;
            byte tmp = keyMap[i];
            keyMap[i] = keyMap[j];
            keyMap[j] = tmp;
        }
        rc4IndexI = 0;
        rc4IndexJ = 0;
    }

	/**
	 * Walks the bytes from last to first with key = key * 147 ^ byte; int overflow wraps silently.
	 * An empty string returns 147, and "A" returns 21609 ^ 65 = 21544.
	 */
	private static final int checksum(String s) {
		byte[] bytes = s.getBytes();
		int key = 147;
		try {
			for (int n = bytes.length; n > 0;) {
				--n;
				key = key * 147 ^ bytes[n];
			}
		} catch (Exception e) {

		}
		return key;
	}

	/**
	 * Returns 0 until incrementUnlock has been called at least once; only after that does it
	 * return the real clock.
	 */
	public static long getTimeMillis() {
		if (messageCount >= 1) {
			return System.currentTimeMillis();
		}
		return 0L;
	}
	
	/**
	 * Each char is reduced by 1 and then XORed with its index, because subtraction binds tighter
	 * than ^. For example, 'A' (65) at index 2 gives 64 ^ 2 = 66, which is 'B'.
	 */
	private String decodeString(String s) {
		char ac[] = new char[s.length()];
		s.getChars(0, s.length(), ac, 0);
		int i = (char) 0;
		for (int j = 0; j < ac.length; j++) {
			ac[j] = (char) (ac[j] - 1 ^ i++);
		}
		return new String(ac);
	}

	/** RC4 stream cipher. */
    private void rc4Crypt(byte[] input, int inOffset, byte[] output, int outOffset, int count) {
        // The indices are carried across calls through rc4IndexI and rc4IndexJ, so consecutive
        // calls continue one keystream. initCipher must run first to reset them.
        int i = rc4IndexI;
        int j = rc4IndexJ;
        for (int n = 0; n < count; n++) {
            i = i + 1 & 0xff;
            j = j + keyMap[i] & 0xff;
            byte tmp = keyMap[i];
            keyMap[i] = keyMap[j];
            keyMap[j] = tmp;
            // Each input byte is read before its output slot is written, so input and output may
            // be the same array at the same offset.
            output[outOffset + n] = (byte) (input[inOffset + n] ^ keyMap[keyMap[i] + keyMap[j] & 0xff]);
        }
        rc4IndexI = i;
        rc4IndexJ = j;
    }

	/** Sets the SHA-1 initial state. */
    private final void resetSha1() {
        // These five fields hold the SHA-1 chaining words h0 to h4, in this order, whatever their
        // names. They must be reset before each new digest.
        charCount = 1732584193;
        hashWord1 = -271733879;
        colCount = -1732584194;
        frameIndex = 271733878;
        frameTotal = -1009589776;
        bitCount = 0L;
        bufferFill = 0;
        // Fresh buffers are needed because finishSha1 sets both to null.
        hashBuffer = new byte[64];
        historyScores = new int[80];
    }

	private static void writeInt(byte[] out, int offset, int value) {
		out[offset] = (byte) (value >>> 24);
		out[offset + 1] = (byte) (value >>> 16);
		out[offset + 2] = (byte) (value >>> 8);
		out[offset + 3] = (byte) value;
	}

	/** Processes one 64-byte SHA-1 block. */
	private void processSha1Block(byte[] data, int offset) {
		int w[] = historyScores;
		for (int t = 0; t < 16; t++) {
			// The top byte needs no mask, because shifting by 24 drops its sign-extended bits.
			w[t] = data[offset] << 24 | (data[offset + 1] & 0xff) << 16
					| (data[offset + 2] & 0xff) << 8
					| data[offset + 3] & 0xff;
			offset += 4;
		}

		for (int t = 16; t < 80; t++) {
			int x = w[t - 3] ^ w[t - 8] ^ w[t - 14] ^ w[t - 16];
			// Rotate left by 1, the message-schedule expansion step.
			w[t] = x << 1 | x >>> 31;
		}

		int a = charCount;
		int b = hashWord1;
		int c = colCount;
		int d = frameIndex;
		int e = frameTotal;
		int t;

		for (t = 0; t < 20; t++) {
			int temp = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + w[t]
					+ 1518500249;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = temp;
		}

		for (; t < 40; t++) {
			int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[t]
					+ 1859775393;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = temp;
		}

		for (; t < 60; t++) {
			int temp = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e
					+ w[t] - 1894007588;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = temp;
		}

		for (; t < 80; t++) {
			int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[t]
					- 899497514;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = temp;
		}

		charCount += a;
		hashWord1 += b;
		colCount += c;
		frameIndex += d;
		frameTotal += e;
		// bitCount counts only whole blocks; finishSha1 adds the bytes still buffered.
		bitCount += 512;
	}

	/** Pads the last block, if not done yet, and writes the 20-byte digest. */
	private final void finishSha1(byte[] out, int offset) {
		byte[] q = hashBuffer;
		if (q != null) {
			int n = bufferFill;
			// The buffered byte count is converted to bits. For example, 2 blocks plus 10 bytes
			// gives 1024 + 80 = 1104 bits.
			long bits = bitCount + (n << 3);
			q[n++] = (byte) 128;

			// Past 56 bytes there is no room for the 8-byte length, so the padding spills into one
			// extra block. Exactly 56 still fits.
			if (n > 56) {
				while (n < 64) {
					q[n++] = 0;
				}

				processSha1Block(q, 0);
				n = 0;
			}

			while (n < 56) {
				q[n++] = 0;
			}

			// The message length goes big-endian into the last 8 bytes of the final block.
			writeInt(q, 56, (int) (bits >> 32));
			writeInt(q, 60, (int) bits);
			processSha1Block(q, 0);
			// Clearing these makes a second call skip padding and rewrite the same digest.
			// updateSha1 after this would fail until resetSha1 runs.
			hashBuffer = null;
			historyScores = null;
		}

		writeInt(out, offset, charCount);
		writeInt(out, offset + 4, hashWord1);
		writeInt(out, offset + 8, colCount);
		writeInt(out, offset + 12, frameIndex);
		writeInt(out, offset + 16, frameTotal);
	}

	private final byte[] digestSha1() {
		byte digest[] = new byte[20];
		finishSha1(digest, 0);
		return digest;
	}

	private final void updateSha1(byte data[], int off, int len) {
		// This tops up a partly filled buffer first. If len is too short to fill it, the bytes are
		// appended below instead.
		if (bufferFill > 0) {
			int need = 64 - bufferFill;
			if (len >= need) {
				System.arraycopy(data, off, hashBuffer, bufferFill, need);
				processSha1Block(hashBuffer, 0);
				bufferFill = 0;
				off += need;
				len -= need;
			}
		}

		// Whole blocks are hashed straight from the caller's array without copying.
		while (len >= 64) {
			processSha1Block(data, off);
			off += 64;
			len -= 64;
		}

		// Keeps bufferFill below 64; the remainder waits for the next update or for finishSha1.
		System.arraycopy(data, off, hashBuffer, bufferFill, len);
		bufferFill += len;
	}

	private void incrementUnlock() {
		++messageCount;
	}

	/**
	 * Reads a big-endian int; it is the inverse of writeInt.
	 */
	private static int readInt(byte[] data, int offset) {
		return (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16
				| (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff;
	}

	/**
	 * Decrypts data with RC4 keyed by the SHA-1 of its header and the given key,
	 * and checks the SHA-1 digest stored at its end.
	 */
	private byte[] decryptPayload(byte[] secondaryKey, byte[] data) {
		// Input layout: byte 0 must equal headerTag, bytes 1 to 7 are a plain header, and
		// everything from byte 8 is RC4 ciphertext. The minimum of 36 bytes is the 8-byte header,
		// an 8-byte length and flag, and a 20-byte digest.
		int dataLen = data.length;

		if (dataLen < 36 || data[0] != headerTag) {
			throw new IllegalArgumentException();
		}

		resetSha1();
		// The RC4 key is the SHA-1 of header bytes 1 to 7 followed by secondaryKey, so a different
		// header byte or key gives a different keystream.
		updateSha1(data, 1, 7);
		updateSha1(secondaryKey, 0, secondaryKey.length);
		initCipher(digestSha1());

		byte[] payload = new byte[dataLen - 8];
		// The trailing digest is decrypted too; it sits in the last 20 bytes of payload.
		rc4Crypt(data, 8, payload, 0, dataLen - 8);

		resetSha1();
		// The integrity digest covers the plain 8-byte header plus the decrypted payload without
		// its last 20 bytes. Since dataLen - 8 - 20 = dataLen - 28, a 100-byte input hashes 8 + 72
		// bytes.
		updateSha1(data, 0, 8);
		updateSha1(payload, 0, dataLen - 28);
		byte[] hash = digestSha1();

		// Any byte that differs from the stored digest throws, so a wrong key and corrupted data
		// fail the same way.
		for (int i = 0; i < 20; i++) {
			if (hash[i] != payload[(dataLen - 20 - 8) + i]) {
				throw new IllegalArgumentException();
			}
		}

		// The decrypted payload starts with a big-endian length, followed by a word that must be
		// -1 (all bits set).
		int payloadLen = readInt(payload, 0);
		int endFlag = readInt(payload, 4);

		// The result is sized from the stored length before the flag check, so a negative stored
		// length throws NegativeArraySizeException here.
		byte[] result = new byte[payloadLen];

		if (endFlag != -1) {
			throw new IllegalArgumentException();
		}

		// Copies the body between the 8-byte length/flag prefix and the 20-byte digest, for
		// example 64 bytes from a 100-byte input. The stored length must be at least dataLen - 36,
		// or arraycopy throws.
		System.arraycopy(payload, 8, result, 0, dataLen - 36);
		return result;
	}

	/**
	 * Builds a 16-byte key from two decoded 8-character strings. Any exception, including a failed
	 * digest or flag check, makes this return null.
	 */
	private byte[] loadCipherKey() {
		try {
			byte[] key = new byte[16];
			System.arraycopy(decodeString("37gg238e").getBytes(), 0, key, 0, 8);
			System.arraycopy(decodeString("21h<>h2b").getBytes(), 0, key, 8, 8);
			return decryptPayload(key, cipherKey);
		} catch (Exception e) {
			return null;
		}
	}
}
