import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Tickable, Runnable
{
	public int[] positions;
	private RandomSource context;
	public static TextRenderer titleFont;
	public static TextRenderer textFont;
	private static final int LINE_HEIGHT;
	private boolean leftSoftKey;
	private boolean rightSoftKey;
	private boolean keyUp;
	private boolean keyDown;
	private boolean keyLeft;
	private boolean keyRight;
	private boolean keyFire;
	private boolean skipKey;
	private boolean pauseKey;
	private boolean keyZero;
	public static boolean active;
	private int elapsedFrames;
	public static byte gameState;
	private int stateStartFrame;
	private byte subState;
	private byte[] eventFlags;
	private int linesUntil;
	private String progressLabel;
	private int progressColor;
	private int progressValue;
	private static final int VISIBLE_LINES;
	private boolean waiting;
	private String[] textLines;
	private String[] pageLines;
	private int textLineCount;
	private int textScroll;
	private int pageLineCount;
	private int textLineStart;
	private int pageLineStart;
	private int menuSelection;
	private boolean transitionDone;
	private int pageScrollY;
	private int flashColor;
	private boolean flashPending;
	private int messageMode;
	private int messageUntil;
	private static String messageText;
	private static int glyphHeight;
	private static byte[] glyphData;
	private static int[] glyphOffsets;
	private static boolean[] enemyActive;
	private static int[] enemyFrames;
	private static int enemyCount;
	private static boolean[] enemyFacing;
	private static int[] actorFrames;
	private static int scrollSpeed;
	private int playerState;
	private boolean playerFacing;
	private byte health;
	private int invulnerableUntil;
	private int playerX;
	private int playerY;
	private int lastPlayerX;
	private int introX;
	private int introY;
	private byte roomIndex;
	private byte floor;
	private byte previousFloor;
	private int companionX;
	private int companionY;
	private int companionStep;
	private int cameraX;
	private static int[] shadowRect;
	private static int markerX;
	private static int markerY;
	private static int markerTimer;
	private static byte markerCount;
	private byte[] inventory;
	private int inventoryCount;
	private int selectedSlot;
	private int inventoryScroll;
	private byte itemCount;
	private int heldItemX;
	private int heldItemY;
	private byte heldItem;
	private int heldItemImage;
	private int companionTarget;
	private int flashFrame;
	private boolean flashMode;
	private int effectType;
	private int effectStart;
	private boolean effectVisible;
	private int effectShadowStart;
	private int effectX;
	private int effectY;
	private int effectWidth;
	private int effectHeight;
	private int[] drawOrder;
	public static boolean overlayPending;
	private boolean finalFloorReached;
	private int[] waveOffsets;
	private static String[] checkStrings;
	private static long checkOffset;
	private static int checkValue = -93731927;

	private void paintFrame(GameGraphics gfx)
	{
		// A pending flash covers the whole 240x320 screen for exactly one frame. flashColor 1
		// gives red and 0xFFFFFF gives white. Any other value reuses the current colour.
		if (this.flashPending)
		{
			this.flashPending = false;
			switch (this.flashColor)
			{
				case 1:
					gfx.setColor(255, 0, 0);
					break;
				case 16777215:
					gfx.setColor(255, 255, 255);
					break;
			}

			gfx.fillRect(0, 0, 240, 320);
		}
		else
		{

			if (this.flashMode)
			{
				// In flash mode the background is white only on the frame equal to flashFrame, and
				// pale blue otherwise.
				gfx.setColor(this.flashFrame == this.elapsedFrames ? 16777215 : 15066623);
			}
			else
			{
				gfx.setColor(464145);
			}

			gfx.fillRect(0, 0, 240, 320);
			if (this.flashMode)
			{
				this.drawTiles(gfx);
			}
			else
			{

				// The scenery comes from actor 2 of the current room on floor 2, and from actor 1
				// otherwise. It is drawn before the tiles so it stays behind them.
				if (this.floor == 2)
				{
					this.paintItem(gfx, (byte)2);
				}
				else
				{
					this.paintItem(gfx, (byte)1);
				}

				this.drawTiles(gfx);
				gfx.resetClip();
				gfx.setColor(0, 0, 0);
				// Player states 5 and 6 get a double-width shadow. It is moved left by one shadow
				// width when facing the other way, so it stays under the sprite.
				if (this.playerState == 6 || this.playerState == 5)
				{
					gfx.fillArc(shadowRect[0] - this.cameraX + (this.playerFacing ? -shadowRect[2] : 0), shadowRect[1], shadowRect[2] * 2, shadowRect[3], 0, 360);
				}
				else
				{

					gfx.fillArc(shadowRect[0] - this.cameraX, shadowRect[1], shadowRect[2], shadowRect[3], 0, 360);
				}

				for (int actor = 0; actor < LevelData.roomActorStart[this.roomIndex + 1] - LevelData.roomActorStart[this.roomIndex]; ++actor)
				{
					if (LevelData.actorTypes[LevelData.roomActorStart[this.roomIndex] + actor] != 5)
					{
						if (this.floor == 1 && !enemyActive[actor])
						{
							gfx.fillArc(LevelData.actorX[LevelData.roomActorStart[this.roomIndex] + actor] - Sprites.spriteWidths[3] / 2 - this.cameraX + (enemyFacing[actor] ? -26 : 0), LevelData.actorY[LevelData.roomActorStart[this.roomIndex] + actor] - 12, 110, shadowRect[3], 0, 360);
						}
						else
						{

							gfx.fillArc(LevelData.actorX[LevelData.roomActorStart[this.roomIndex] + actor] - Sprites.spriteWidths[3] / 2 - this.cameraX + (enemyFacing[actor] ? 18 : 2), LevelData.actorY[LevelData.roomActorStart[this.roomIndex] + actor] - 6, 70, shadowRect[3], 0, 360);
						}
					}
				}

				if (this.floor == 2 && this.roomIndex == 5 && markerCount > 0)
				{
					gfx.fillArc(markerX - 15 - this.cameraX, markerY - 7, shadowRect[2], shadowRect[3], 0, 360);
				}

				if (this.effectStart != -1 && this.elapsedFrames > this.effectShadowStart)
				{
					gfx.resetClip();
					gfx.setColor(16777215);
					gfx.fillArc(this.effectX - this.effectWidth / 2 - this.cameraX, this.effectY - this.effectHeight / 2, this.effectWidth, this.effectHeight, 0, 360);
				}
			}

			// draw enemies, the player and the effect in depth order
			for (int slot = 0; slot < enemyCount + 2 + 1; ++slot)
			{
				if (this.drawOrder[slot] < enemyCount)
				{
					if (this.drawOrder[slot] == -1)
					{
						break;
					}

					int enemy = this.drawOrder[slot];
					int frameCount = Sprites.frameStarts[1] - Sprites.frameStarts[0];
					if (this.floor == 1)
					{
						if (enemyActive[enemy])
						{
							// On floor 1, an active enemy on the last frame of sprite 0's
							// animation is drawn through paintItem instead. Actor types 4 and 5
							// are never drawn with sprite 0.
							if (enemyFrames[enemy] == frameCount - 1)
							{
								this.paintItem(gfx, this.drawOrder[slot]);
							}
							else if (LevelData.actorTypes[LevelData.roomActorStart[this.roomIndex] + enemy] != 5 && LevelData.actorTypes[LevelData.roomActorStart[this.roomIndex] + enemy] != 4)
							{
								Sprites.drawSpriteFrame(gfx, 0, enemyFrames[enemy], LevelData.actorX[LevelData.roomActorStart[this.roomIndex] + enemy] - this.cameraX, LevelData.actorY[LevelData.roomActorStart[this.roomIndex] + enemy], enemyFacing[enemy] ? 0 : 1, false);
							}
						}
						else if (LevelData.actorTypes[LevelData.roomActorStart[this.roomIndex] + enemy] != 5 && LevelData.actorTypes[LevelData.roomActorStart[this.roomIndex] + enemy] != 4)
						{
							Sprites.drawSpriteFrame(gfx, 0, enemyFrames[enemy], LevelData.actorX[LevelData.roomActorStart[this.roomIndex] + enemy] - this.cameraX, LevelData.actorY[LevelData.roomActorStart[this.roomIndex] + enemy], enemyFacing[enemy] ? 0 : 1, false);
						}
					}
					else
					{

						this.paintItem(gfx, this.drawOrder[slot]);
					}
				}
				else if (this.drawOrder[slot] == enemyCount)
				{

					this.paintPlayer(gfx, false);
					if (this.heldItem != -1)
					{

						gfx.drawImage(this.heldItemImage, this.heldItemX - Sprites.imageWidths[this.heldItemImage] / 2, this.heldItemY - Sprites.imageHeights[this.heldItemImage] / 2);
					}
				}
				else if (this.drawOrder[slot] == enemyCount + 1)
				{
					if (this.effectStart != -1 && this.elapsedFrames >= this.effectStart && this.effectVisible)
					{
						switch (this.effectType)
						{
							case 5:
								Sprites.drawSprite(gfx, 7, this.effectX - this.cameraX, this.effectY, 0, false);
								break;
							case 6:
								Sprites.drawSprite(gfx, 8, this.effectX - this.cameraX, this.effectY, 0, false);
								break;
							case 7:
								Sprites.clipRect[0] = this.effectX - this.cameraX - Sprites.anchorX[9];
								Sprites.clipRect[1] = this.effectY - Sprites.anchorY[9];
								Sprites.clipRect[2] = Sprites.spriteWidths[9];
								Sprites.clipRect[3] = Sprites.spriteHeights[9] / 5 + 2;
								Sprites.drawSprite(gfx, 9, this.effectX - this.cameraX, this.effectY, 0, true);
								gfx.resetClip();
								break;
						}
					}
				}
				else if (this.floor == 2 && this.roomIndex == 5 && (gameState != 6 || this.subState != 13) && gameState != 12)
				{

					this.drawMarker(gfx);
				}
			}

			if (this.progressValue <= 0 && this.linesUntil >= this.elapsedFrames)
			{
				this.paintTextLines(gfx);
			}

			if (this.messageUntil >= this.elapsedFrames)
			{
				this.paintMessage(gfx);
			}

			// The progress bar is 100 pixels wide, so progressValue is a pixel width with 100
			// meaning full. While it is positive, the text lines are not drawn.
			if (this.progressValue > 0)
			{
				gfx.resetClip();
				gfx.setColor(4276006);
				gfx.fillRect(70, 10, 100, 10);
				gfx.setColor(this.progressColor);
				gfx.fillRect(70, 10, this.progressValue, 10);
				textFont.drawString(gfx, 120, 10, this.progressLabel, (byte)1);
			}

			if (overlayPending)
			{

				this.paintOverlay(gfx);
				overlayPending = false;
			}

			// The flash-mode scene is drawn over the HUD strip, so the strip from y 236 down is
			// cleared again before the HUD is drawn.
			if (this.flashMode)
			{
				gfx.resetClip();
				gfx.setColor(464145);
				gfx.fillRect(0, 236, 240, 320);
			}

			gfx.resetClip();
			// Health above 65 and health above 30 choose the portrait images 29 and 30; 30 or
			// below uses 31.
			if (this.health > 65)
			{
				gfx.drawImage(29, 4, 250);
			}
			else if (this.health > 30)
			{
				gfx.drawImage(30, 4, 250);
			}
			else
			{

				gfx.drawImage(31, 4, 250);
			}

			gfx.drawImageTransformed(32, 23, 308 - Sprites.imageHeights[33], 0);
			// The bar's top moves down as health falls, scaled out of 100. For example, health 50
			// with an image height of 40 starts the bar 20 pixels above y 308.
			gfx.drawImageRegion(33, 23, 308 - Sprites.imageHeights[33] * this.health / 100, Sprites.imageWidths[11], Sprites.imageHeights[11], 0, -(Sprites.imageHeights[11] - Sprites.imageHeights[11] * this.health / 100), 0);
			textFont.drawString(gfx, 6, 295, "安娜");
			this.paintHud(gfx);
			for (int slot = 0; slot < this.inventory.length; ++slot)
			{
				// Events 2 and 5 start once the matching item is in the inventory and their flag
				// is still -1. This check runs on every painted frame.
				if (this.inventory[slot] == 33 && this.eventFlags[2] == -1)
				{
					this.startEvent((byte)2);
				}
				else if (this.inventory[slot] == 45 && this.eventFlags[5] == -1)
				{
					this.startEvent((byte)5);
				}
			}
		}
	}

	private void paintItem(GameGraphics gfx, int index)
	{
		int actor = index;
		int entry = LevelData.roomActorStart[this.roomIndex] + actor;
		switch (LevelData.actorTypes[entry])
		{
			case 0:
			case 1:
				Sprites.drawSpriteFrame(gfx, 3, actorFrames[actor], LevelData.actorX[entry] - this.cameraX, LevelData.actorY[entry], enemyFacing[actor] ? 0 : 1, false);
				return;
			case 2:
				Sprites.drawSpriteFrame(gfx, 1, actorFrames[actor], LevelData.actorX[entry] - this.cameraX, LevelData.actorY[entry], enemyFacing[actor] ? 0 : 1, false);
				return;
			case 3:
				Sprites.drawSpriteFrame(gfx, 2, actorFrames[actor], LevelData.actorX[entry] - this.cameraX, LevelData.actorY[entry], enemyFacing[actor] ? 0 : 1, false);
				return;
			case 4:
				// Type 4 actors are drawn only on odd frames, so they flicker. Type 5 and unknown
				// types draw nothing.
				if (this.elapsedFrames % 2 == 1)
				{
					Sprites.drawSpriteFrame(gfx, 3, 0, LevelData.actorX[entry] - this.cameraX, LevelData.actorY[entry], enemyFacing[actor] ? 0 : 1, false);
				}
				break;
			default:
		}
	}

	private void paintPlayer(GameGraphics gfx, boolean raised)
	{
		// Raised drawing shifts the sprite 5 pixels right and 5 pixels up. This applies to both
		// player and companion.
		int x = this.playerX - this.cameraX + (raised ? 5 : 0);
		int y = this.playerY - (raised ? 5 : 0);
		switch (this.playerState)
		{
			case 0:
			case 1:
			case 2:
				// blink while invulnerable
				if (this.invulnerableUntil >= this.elapsedFrames && (this.invulnerableUntil < this.elapsedFrames || this.elapsedFrames % 2 != 0))
				{
					break;
				}

				Sprites.drawSprite(gfx, 4, x, y, this.playerFacing ? 1 : 0, raised);
				if (this.companionTarget == -1)
				{

					// Frames 2 and 3 are used when the player did not move since the last update,
					// and frames 0 and 1 when walking. companionStep / 6 % 2 switches frame every
					// 6 steps. For example, step 13 gives 13 / 6 % 2 = 0.
					Sprites.drawSpriteFrame(gfx, 10, frameIndex((this.lastPlayerX == this.playerX ? 2 : 0) + this.companionStep / 6 % 2), this.companionX - this.cameraX + (raised ? 5 : 0), this.companionY + (raised ? -5 : 0), this.playerFacing ? 1 : 0, raised);
					return;
				}

				if (raised)
				{
					// When raised, the carried companion is drawn only if its shifted x lies
					// strictly inside the horizontal span of Sprites.clipRect.
					if (this.companionX - this.cameraX + 5 > Sprites.clipRect[0] && this.companionX - this.cameraX + 5 < Sprites.clipRect[0] + Sprites.clipRect[2])
					{
						Sprites.drawSpriteFrame(gfx, 11, frameIndex((this.playerFacing ? -7 : 0) + Sprites.spriteFrames[11]), this.companionX - this.cameraX + (raised ? 5 : 0), this.companionY - 5, this.playerFacing ? 1 : 0, raised);
						return;
					}
					break;
				}

				Sprites.drawSpriteFrame(gfx, 11, frameIndex((this.playerFacing ? -7 : 0) + Sprites.spriteFrames[11]), this.companionX - this.cameraX + (raised ? 5 : 0), this.companionY, this.playerFacing ? 1 : 0, raised);
				return;
			case 3:
			case 4:
				Sprites.drawSprite(gfx, 5, x, y, this.playerFacing ? 1 : 0, raised);
				return;
			case 5:
				Sprites.drawSprite(gfx, 6, x, y, this.playerFacing ? 1 : 0, raised);
				break;
			default:
		}
	}

	private void updateTransition()
	{
		int elapsed = this.elapsedFrames - this.stateStartFrame;
		this.messageUntil = -1;
		if (elapsed <= 10)
		{
			;
		}
		else if (elapsed <= 10 + 240 / scrollSpeed)
		{
			Sprites.advanceAnimation(4, false);
			// Going to a higher floor moves right and up; going lower moves left and down.
			this.introX += this.previousFloor < this.floor ? scrollSpeed : -scrollSpeed;
			if (this.introX > 70)
			{
				this.introY += this.previousFloor < this.floor ? -3 : 3;
			}
		}
		else if (elapsed > 10 + 240 / scrollSpeed + 10)
		{
			// Reaching room 0 of floor 2 shows the final-floor line instead of the usual floor
			// title.
			if (this.floor == 2 && this.roomIndex == 0)
			{
				this.showDialog("安娜, \" 这是最后一层. 我不能再浪费时间了!\"", 29);
				this.startCutscene((byte)13);
				this.finalFloorReached = true;
				this.transitionDone = true;
			}
			else
			{

				this.messageUntil = this.elapsedFrames + 60;
				this.startCutscene((byte)1);
			}
		}
	}

	private void paintIntro(GameGraphics gfx)
	{
		gfx.setColor(-16380657);
		int elapsed;
		// The phases match updateTransition. At first, 33 bands spaced 10 pixels apart grow by one
		// pixel per frame, so by frame 10 they cover all 320 rows.
		if ((elapsed = this.elapsedFrames - this.stateStartFrame) <= 10)
		{
			for (int row = 0; row < 33; ++row)
			{
				gfx.fillRect(0, row * 10, 240, elapsed);
			}
		}
		else if (elapsed <= 10 + 240 / scrollSpeed)
		{
			gfx.fillRect(0, 0, 240, 320);
			if (this.previousFloor == 0 && this.floor == 1 || this.previousFloor == 1 && this.floor == 0)
			{
				this.paintItem(gfx, (byte)1);
			}
			else
			{

				this.paintItem(gfx, (byte)2);
			}

			gfx.drawImage(101, 30, 60);
			gfx.drawImage(101, 210 - Sprites.imageWidths[101], 60);
			Sprites.drawSpriteFrame(gfx, 12, this.elapsedFrames % 5 == 0 ? 3 : 4, 10, Sprites.spriteHeights[12] + 5, 0, false);
			Sprites.drawSpriteFrame(gfx, 12, this.elapsedFrames % 5 == 0 ? 3 : 4, 120, Sprites.spriteHeights[12] + 5, 0, false);
			Sprites.drawSpriteFrame(gfx, 12, this.elapsedFrames % 5 == 0 ? 3 : 4, 230, Sprites.spriteHeights[12] + 5, 0, false);
			gfx.drawImage(102, 5, 70);
			Sprites.drawSprite(gfx, 4, this.introX, this.introY, this.previousFloor < this.floor ? 0 : 1, false);
			Sprites.drawSprite(gfx, 10, this.introX + (this.previousFloor < this.floor ? 20 : -20), this.introY - 68, this.previousFloor < this.floor ? 0 : 1, false);
			int stepX = 60 + Sprites.spriteWidths[32];
			int stepY = 220;

			// staircase steps
			for (; stepX < 240 + Sprites.spriteWidths[32]; stepX += Sprites.spriteWidths[32])
			{
				gfx.fillRect(stepX - Sprites.spriteWidths[32], stepY, Sprites.spriteWidths[32], 320 - stepY);
				Sprites.drawSprite(gfx, 32, stepX, stepY, 1, false);
				stepY -= 28;
			}
		}
		else
		{

			this.paintFrame(gfx);
			gfx.setColor(464145);

			for (int row = 0; row < 33; ++row)
			{
				// In the last phase the bands shrink from about 9 pixels to 0 over the 10 hold
				// frames, revealing the scene drawn underneath.
				gfx.fillRect(0, row * 10, 240, 20 + 240 / scrollSpeed - elapsed);
			}
		}
	}

	private void paintOptionsBox(GameGraphics gfx)
	{
		int arrowX = 210 - Sprites.imageWidths[6] - 2;
		drawGrid(gfx);
		gfx.setColor(464145);
		gfx.fillRect(30, 46, 180, 126);
		gfx.setColor(4276006);
		gfx.drawRect(30, 46, 180, 126);
		gfx.setClip(30, 46, 180, 126);
		int line = this.pageLineStart;
		int row = 0;

		// One row fewer than VISIBLE_LINES fits inside the clipped box. pageScrollY shifts the
		// text for smooth scrolling.
		for (; line < this.pageLineCount && row < VISIBLE_LINES - 1; ++line, ++row)
		{
			textFont.drawString(gfx, 32, 50 + row * LINE_HEIGHT + this.pageScrollY, this.pageLines[line]);
		}

		gfx.drawImage(6, arrowX, 48);
		gfx.drawImageTransformed(6, arrowX, 172 - Sprites.imageHeights[6] - 2, 2);
	}

	private void paintGameOver(GameGraphics gfx)
	{
		gfx.setColor(464145);
		gfx.fillRect(0, 0, 240, 320);
		titleFont.drawString(gfx, 120, 100, "游戏结束", (byte)1);
		Sprites.drawSprite(gfx, 18, 120, 135, 0, false);
		gfx.drawImage(102, 65, 120);
		gfx.drawImage(102, 178, 70);
		String[] options = new String[]
					{
						"继续", "回到主菜单"
					};

		for (int option = 0; option < options.length; ++option)
		{
			textFont.drawString(gfx, 120, 185 + (LINE_HEIGHT - 1) * option, options[option], (byte)1);
		}

		// menuSelection indexes options, so it must be 0 or 1. The two arrows sit 5 pixels outside
		// the selected label, and the left one is mirrored.
		gfx.drawImage(7, 120 + textFont.stringWidth(options[this.menuSelection]) / 2 + 5, 187 + this.menuSelection * (LINE_HEIGHT - 1));
		gfx.drawImageTransformed(7, 120 - textFont.stringWidth(options[this.menuSelection]) / 2 - 5 - Sprites.imageWidths[7], 187 + this.menuSelection * (LINE_HEIGHT - 1), 1);
		this.drawSoftKeys(gfx, "确定", "返回");
	}

	private void paintLevelTitle(GameGraphics gfx)
	{
		// For the first 20 frames the title screen draws nothing. Frames 21 to 30 close black
		// bands, and the title appears after frame 30.
		if (this.elapsedFrames - this.stateStartFrame <= 20)
		{
			;
		}
		else if (this.elapsedFrames - this.stateStartFrame > 20 && this.elapsedFrames - this.stateStartFrame <= 30)
		{
			gfx.setColor(0);

			for (int row = 0; row < 33; ++row)
			{
				gfx.fillRect(0, row * 10, 240, this.elapsedFrames - this.stateStartFrame - 20);
			}
		}
		else
		{

			gfx.setColor(464145);
			gfx.fillRect(0, 0, 240, 320);
			Sprites.drawSprite(gfx, 18, 120, 5 + Sprites.imageHeights[8] + 5 + Sprites.spriteHeights[18], 0, false);
			titleFont.drawString(gfx, 120, 5 + Sprites.imageHeights[8] + 15, "F", (byte)1);

			// Image 8 is used only while itemStates 56 to 60 are all negative; otherwise image 9
			// is used.
			if (LevelData.itemStates[56] < 0 && LevelData.itemStates[57] < 0 && LevelData.itemStates[58] < 0 && LevelData.itemStates[59] < 0 && LevelData.itemStates[60] < 0)
			{
				gfx.drawImage(8, 240 - Sprites.imageWidths[8] >> 1, 5);
			}
			else
			{

				gfx.drawImage(9, (240 - Sprites.imageWidths[9]) / 2, 5);
			}

			gfx.setClip(32, 96, 180, 65);
			int line = this.pageLineStart;
			int row = 0;

			for (; line < this.pageLineCount && row < 4; ++line, ++row)
			{
				textFont.drawString(gfx, 120, 255 - LINE_HEIGHT * 2 + 1 + row * LINE_HEIGHT + this.pageScrollY, this.pageLines[line], (byte)1);
			}
		}
	}

	private void paintConfirmBox(GameGraphics gfx)
	{
		drawGrid(gfx);
		gfx.setColor(464145);
		gfx.fillRect(30, 75, 180, 105);
		Sprites.drawSprite(gfx, 18, 120, 5 + Sprites.spriteHeights[18], 0, false);
		titleFont.drawString(gfx, 120, 15, "C", (byte)1);
		gfx.setColor(4276006);
		gfx.drawRect(30, 75, 180, 105);
		gfx.setClip(30, 75, 180, 105);
		int line = this.pageLineStart;
		int row = 0;

		for (; line < this.pageLineCount && row < VISIBLE_LINES - 2; ++line, ++row)
		{
			textFont.drawString(gfx, 32, 76 + row * LINE_HEIGHT + this.pageScrollY, this.pageLines[line]);
		}
	}

	private void paintMessage(GameGraphics gfx)
	{
		switch (this.messageMode)
		{
			case 1:
			{
				Sprites.clipRect[0] = 0;
				Sprites.clipRect[2] = 240;
				Sprites.clipRect[3] = 4;
				// revealed counts up from 0 as messageUntil approaches, because messageUntil is
				// set 60 frames ahead. Each row clips a 4-pixel strip stepped 2 pixels apart, so
				// neighbouring strips overlap.
				int revealed = 60 - this.messageUntil + this.elapsedFrames;
				int revealing = 1;

				// reveal the title two rows at a time with a wave offset
				for (int row = 0; row < revealed; ++row)
				{
					Sprites.clipRect[1] = row * 2 + 30;
					// Strips still inside waveOffsets are shifted by a fifth of the offset. Strips
					// past the wave plus one title height stop the masked drawing, and the plain
					// string is drawn instead.
					if (row + revealed < this.waveOffsets.length)
					{
						Sprites.drawMasked(gfx, 3, 120 + this.waveOffsets[row + revealed] / 5, 30, (byte)1, Sprites.clipRect, glyphHeight, glyphOffsets, glyphData);
					}
					else if (row + revealed < this.waveOffsets.length + titleFont.getHeight())
					{
						Sprites.drawMasked(gfx, 3, 120, 30, (byte)1, Sprites.clipRect, glyphHeight, glyphOffsets, glyphData);
					}
					else
					{

						revealing = 0;
					}
				}

				if (revealing == 0)
				{

					titleFont.drawString(gfx, 120, 30, messageText, (byte)1);
				}

				if (this.messageUntil - this.elapsedFrames < 60)
				{
					Sprites.drawSprite(gfx, 18, 120, 30 + titleFont.getHeight() + 5, 0, false);
					return;
				}
				break;
			}
			case 2:

				titleFont.drawString(gfx, 120, 30, messageText, (byte)1);
				Sprites.drawSprite(gfx, 18, 120, 30 + titleFont.getHeight() + 5, 0, false);
				break;
			default:
		}
	}

	private void paintTextLines(GameGraphics gfx)
	{
		gfx.setColor(100, 100, 100);
		// The grey backing covers textLineCount lines, including any before textLineStart, which
		// leave a blank row.
		gfx.fillRect(0, 5, 240, (LINE_HEIGHT + 2) * this.textLineCount);

		for (int line = this.textLineStart; line < this.textLineCount; ++line)
		{
			textFont.drawString(gfx, 120, 6 + line * LINE_HEIGHT, this.textLines[line], (byte)1);
		}
	}

	private void paintHud(GameGraphics gfx)
	{
		int boxY = 308 - Sprites.imageHeights[39];
		int rightArrowX = 168 + Sprites.imageWidths[39] - Sprites.imageWidths[7];
		int arrowY = boxY + 10;
		int centerX = 118 + (Sprites.imageWidths[39] >> 1);
		int labelY = boxY + Sprites.imageHeights[39] - textFont.getHeight();

		//ui边框
		for (int x = 0; x <= 240; x += Sprites.imageWidths[10])
		{
			gfx.drawImage(10, x, 246);
		}

		for (int x = 0; x <= 240; x += Sprites.imageWidths[10])
		{
			gfx.drawImage(10, x, 315 - Sprites.imageHeights[10]);
		}

		gfx.setClip(68 + Sprites.imageWidths[7], 236, rightArrowX - (68 + Sprites.imageWidths[7]), 84);
		int slot;
		// Icons are 50 pixels apart. Drawing starts one slot before the first fully scrolled-in
		// slot, so a partly visible icon on the left is still drawn. For example, scroll 120 gives
		// slot 2, and drawing starts at 1. At most 4 icons are drawn.
		if ((slot = this.inventoryScroll / 50) != 0)
		{
			slot--;
		}

		int shown = 0;
		// While an item is held, the last inventory entry is left out of the strip.
		for (; slot < (this.heldItem != -1 ? this.inventoryCount - 1 : this.inventoryCount) && shown <= 3; ++slot, ++shown)
		{
			if (this.inventory[slot] >= 0)
			{
				// Item states are stored negated, so negating them gives the tile code used for
				// the icon.
				int icon = iconForTile(-LevelData.itemStates[this.inventory[slot]]);
				gfx.drawImage(icon, centerX - Sprites.imageWidths[icon] / 2 + slot * 50 - this.inventoryScroll, 284 - Sprites.imageHeights[icon] / 2 - 3);
			}
		}

		gfx.resetClip();
		if (this.selectedSlot > 0)
		{
			gfx.drawImage(7, 68, arrowY);
		}

		//显示装备物品/////////////////////////////////////////////////////////////
		gfx.drawImage(39, 118, boxY);
		if (this.inventory[this.selectedSlot] >= 0)
		{
			// Code 13 items show a count suffix once more than one is carried. The label
			// background is cleared to the width of the full text first.
			if (-LevelData.itemStates[this.inventory[this.selectedSlot]] == 13 && this.itemCount > 1)
			{
				gfx.setColor(464145);
				gfx.fillRect(centerX - textFont.charsWidth((LevelData.itemNames[this.inventory[this.selectedSlot]] + " x " + this.itemCount).toCharArray()) / 2, labelY + 1, textFont.charsWidth((LevelData.itemNames[this.inventory[this.selectedSlot]] + " x " + this.itemCount).toCharArray()), LINE_HEIGHT);
				textFont.drawString(gfx, centerX, labelY, LevelData.itemNames[this.inventory[this.selectedSlot]] + " x " + this.itemCount, (byte)1);
			}
			else
			{

				gfx.setColor(464145);
				gfx.fillRect(centerX - textFont.charsWidth(LevelData.itemNames[this.inventory[this.selectedSlot]].toCharArray()) / 2, labelY + 1, textFont.charsWidth(LevelData.itemNames[this.inventory[this.selectedSlot]].toCharArray()), LINE_HEIGHT);
				textFont.drawString(gfx, centerX, labelY, LevelData.itemNames[this.inventory[this.selectedSlot]], (byte)1);
			}
		}

		////////////////////////////////////////////////////////////
		if (this.selectedSlot < this.inventoryCount - 1)
		{
			gfx.drawImageTransformed(7, rightArrowX, arrowY, 1);
		}
	}
	/**
	 * Maps a tile code to an image index. Codes with no case, including 0, return -1.
	 */
	private static int iconForTile(int item)
	{
		int icon = -1;
		switch (item)
		{
			case 1:
				icon = 40;
				break;
			case 2:
				icon = 41;
				break;
			case 3:
				icon = 42;
				break;
			case 4:
				icon = 38;
				break;
			case 5:
			case 14:
				icon = 43;
				break;
			case 6:
				icon = 44;
				break;
			case 7:
				icon = 45;
				break;
			case 8:
				icon = 100;
				break;
			case 9:
			case 26:
				icon = 47;
				break;
			case 10:
				icon = 48;
				break;
			case 11:
				icon = 51;
				break;
			case 12:
				icon = 46;
				break;
			case 13:
				icon = 52;
				break;
			case 15:
				icon = 53;
				break;
			case 16:
				icon = 34;
				break;
			case 17:
				icon = 36;
				break;
			case 18:
				icon = 37;
				break;
			case 19:
				icon = 35;
				break;
			case 20:
				icon = 50;
				break;
			case 21:
				icon = 47;
				break;
			case 22:
				icon = 54;
				break;
			case 23:
				icon = 49;
				break;
			case 24:
			case 25:
				icon = 46;
		}

		return icon;
	}

	public final void onKeyPressed(int keyCode)
	{
		// Key presses are recorded only while checkValue equals checksum(checkStrings[8]) minus
		// checkOffset. Otherwise every key is dropped here.
		if (checkValue != checksum(checkStrings[8]) - checkOffset)
			;
		else if (gameState == 6 && keyCode != -6 && keyCode != -7)
			;
		else
		{

			// Negative codes are device game and soft keys. The positive codes are the MIDP
			// number-key codes, which are the ASCII values of '0' to '9', '#' and '*'. This method
			// only sets flags and never clears them.
			switch (keyCode)
			{
				case -7:
					this.rightSoftKey = true;
					break;
				case -6:
					this.leftSoftKey = true;
					break;
				case -5:
				case 53:
					//5
					this.keyFire = true;
					break;
				case -4:
				case 54:
					//6
					this.keyRight = true;
					break;
				case -3:
				case 52:
					//4
					this.keyLeft = true;
					break;
				case -2:
				case 56:
					//8
					this.keyDown = true;
					break;
				case -1:
				case 50:
					//2
					this.keyUp = true;
					break;
				case 35:
					//#
					this.pauseKey = true;
					break;
				case 42:
					//*
					this.skipKey = true;
					break;
				case 48:
					//0
					this.keyZero = true;
					break;
			}
		}
	}
}
