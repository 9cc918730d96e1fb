import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Tickable, Runnable
{
    public int[] frames;
    
    private RandomSource context;
    
    public static TextRenderer displayManager;
    public static TextRenderer textFont;
    
    private static final int bufferSize;
    private static boolean flipFlag;
    
    private boolean needsRedraw;
    private boolean upHeld;
    private boolean leftHeld;
    private boolean rightHeld;
    private boolean actionPending2;
    private boolean blocked;
    private boolean backHeld;
    
    public static boolean debugMode;
    
    private int frameCount;
    private int idleFrames;
    
    public static byte phase;
    public static byte lastPhase;
    
    private int jumpTicks;
    private int animStep;
    
    private byte lastChoice;
    
    private byte[] eventCooldowns;
    
    private int endFrame;
    private int pendingAction;
    private static final int TARGET_FPS;
    private boolean battleWon;
    
    private String[] dialogLines;
    private String[] menuItems;
    private int choiceCount;
    private String diaryTitle;
    
    private int coins;
    private int bonus;
    private int angle;
    private int charIndex;
    private int hits;
    
    private int dialogTag;
    private boolean dialogOpen2;
    
    int counter;
    
    private static int lampSwayX;
    private static int lampSwayY;
    private int cameraY;
    
    private static int[] mapWidths;
    
    private static int bulletCount;
    
    private int frameCounter;
    
    private boolean facingLeft;
    private byte bombTimer;
    private int playerX;
    private int cameraY2;
    
    private byte levelIndex;
    
    private byte floorIndex;
    private int cameraOffset2;
    private int endY;
    
    private static int[] hotspots;
    
    private static int cursorSave;
    
    private static int exitY;
    
    private static int bgOffset;
    
    private static int bossHealth;
    
    private static boolean bossActive;
    
    private static byte keyCount;
    
    private static boolean gameEnded;
    
    private static int clipHeight;
    
    private byte[] activeIds;
    
    private int activeIndex;
    
    private int lastScore;
    
    private int triggerFrame;
    private boolean canAct;
    
    private int packetSize;
    private int exitX;
    
    private int recvCount;
    private int retries;
    
    private int exitMinX;
    private int exitMaxX;
    
    public static int[] barX;
    public static int[] barY;
    public static boolean barsDone;
    
    private boolean dialogOpen;
    private boolean actionPending;
    
    private static String[] stringTable;
    private static long checksumSeed;
    private static int expectedHash = -1256792633;
    
    // Moves the wandering target around the room and checks whether the player reaches it
    private void updateTarget()
    {
        // A value of -1 in either coordinate means "not placed yet". The target is then put at
        // mid-room x and y 206, with both waypoints equal to that spot.
        if (cursorSave == -1 || exitY == -1)
        {
            cursorSave = World.roomWidths[levelIndex] / 2;
            bgOffset = cursorSave;
            exitY = 206;
            bossHealth = exitY;
        }
        // bossActive means moving left. The 6 px step matches the 6 px arrival tolerance below, so
        // an exact landing is not required.
        cursorSave += bossActive ? -6 : 6;
        exitY += bossHealth > exitY ? 1 : -1;
        // Within 1 px of the vertical waypoint, a new one is chosen as 188 plus
        // RandomSource.random(48).
        if (absValue(bossHealth - exitY) <= 1)
            bossHealth = 188 + RandomSource.random(48);
        // On reaching the horizontal waypoint the direction flips. The next waypoint is up to
        // RandomSource.random(200) px away in the new direction, passed through clampMin/clampMax
        // with 0 and the room width.
        if (absValue(bgOffset - cursorSave) <= 6)
        {
            bossActive = !bossActive;
            bgOffset = clampMax(0, clampMin(cursorSave + RandomSource.random(200) * (bossActive ? -1 : 1), World.roomWidths[levelIndex]));
        }
        
        // Once every tile of the room is in state 5, the waypoint is pinned to the room centre.
        // Arriving there starts event 8.
        if (!isRowClear())
            Sprites.updateAnimation(35, false);
        else
        {
            bgOffset = World.roomWidths[levelIndex] / 2;
            bossActive = bgOffset < cursorSave;
            Sprites.updateAnimation(35, false);
            if (absValue(bgOffset - cursorSave) <= 6)
                startEvent((byte) 8);
        }
        
        // triggerFrame of -1 turns off the contact check entirely.
        if (triggerFrame != -1)
        {
            // First stage, only after triggerFrame and with lastScore 7: canAct is armed when the
            // target is within half of recvCount / retries of (packetSize, exitX). Once armed,
            // this check is not repeated.
            if (lastScore == 7 && frameCount > triggerFrame && (!canAct))
            {
                if ((absValue(cursorSave - packetSize) < recvCount / 2) && absValue(exitY - exitX) < retries / 2)
                {
                    canAct = true;
                    triggerFrame = frameCount + 1;
                }
            }
            else
            {
                // The else branch also runs when lastScore is not 7, so an armed canAct keeps
                // counting hits regardless.
                if (canAct)
                {
                    if (cursorSave >= exitMinX && cursorSave <= exitMaxX)
                    {
                        if (absValue(exitY - exitX) < retries / 2 && (floorIndex != 2 || lastScore == 7))
                        {
                            // gameEnded allows one hit per 10-frame window, so keyCount drops by
                            // at most 1 per window. drawMarker clears gameEnded after clipHeight.
                            if (!gameEnded)
                            {
                                Sound.play(3, false);
                                keyCount--;
                                gameEnded = true;
                                clipHeight = frameCount + 10;
                                bulletCount = frameCount + 10;
                            }
                        }
                    }
                }
            }
        }
        
        // Fires on every tick while keyCount is 0 or below. Tiles not already in state 5 are set
        // to 4 each time.
        if (keyCount <= 0)
        {
            // The room's tiles run from roomTileStarts[levelIndex] to roomTileStarts[levelIndex +
            // 1], so levelIndex + 1 must be a valid index. The byte cast wraps for rooms of more
            // than 127 tiles.
            byte tileCount = (byte) (World.roomTileStarts[levelIndex + 1] - World.roomTileStarts[levelIndex]);
            for (byte tile = 0; tile < tileCount; tile++)
                if (World.tileStates[(World.roomTileStarts[levelIndex]) + tile] != 5)
                    World.tileStates[(World.roomTileStarts[levelIndex]) + tile] = 4;
            frameCounter = 0;
            // An event slot of -1 is treated as not yet started, so event 14 is started only once.
            // Event 10 follows once its counter passes 2.
            if (eventCooldowns[14] == -1)
            {
                startEvent((byte) 14);
                pendingAction = -1;
            }
            else if (eventCooldowns[14] > 2)
                onEvent((byte) 10);
        }
    }
    
    /**
     * Returns true when every tile of the current room is in state 5, including a room with no
     * tiles.
     */
    private boolean isRowClear()
    {
        boolean clear = true;
        byte tileCount = (byte) (World.roomTileStarts[levelIndex + 1] - World.roomTileStarts[levelIndex]);
        for (byte tile = 0; tile < tileCount; tile++)
            if (World.tileStates[(World.roomTileStarts[levelIndex]) + tile] != 5)
                clear = false;
        return clear;
    }
    
    /**
     * A bar hangs on a line from the top edge until cameraY2 comes within 5 px of its end.
     */
    private void drawBars(Graphics2 graphics)
    {
        for (int index = 0; index < barX.length; index++)
        {
            if (cameraY2 - barY[index] >= 5 && !barsDone)
            {
                graphics.setColor(0x413f26);
                graphics.drawLine(barX[index], 0, barX[index], barY[index]);
                Sprites.drawAnimation(graphics, 31, barX[index], barY[index], 0, false);
            }
            else
            {
                // barsDone is static and shared by all bars. The first bar to arrive flashes the
                // screen white once, and from then on every bar, including those later in this
                // loop, takes the shaking path.
                if (!barsDone)
                    fillColor(0xffffff);
                barsDone = true;
            }
            if (barsDone)
            {
                if (eventCooldowns[12] == -1)
                {
                    startEvent((byte) 12);
                    actionPending = true;
                }
                // The shaking sprite faces the player by comparing the bar's x with the player's
                // screen x. It is offset vertically by RandomSource.random(4) - 2 each frame.
                if (barX[index] < playerX - cameraOffset2)
                    Sprites.drawAnimation(graphics, 33, barX[index], barY[index] + RandomSource.random(4) - 2, 0, false);
                else
                    Sprites.drawAnimation(graphics, 33, barX[index], barY[index] + RandomSource.random(4) - 2, 1, false);
            }
        }
    }
    
    private void drawMarker(Graphics2 graphics)
    {
        // A cleared room with the target at its centre shows a fixed frame. Otherwise, after a hit
        // the target blinks on even frames until clipHeight. With no keys left and no blink
        // pending, nothing is drawn.
        if (isRowClear() && absValue(bgOffset - cursorSave) <= 6)
            Sprites.drawFrame(graphics, 3, 36, cursorSave - cameraOffset2, exitY);
        else
        {
            if (gameEnded)
            {
                if (frameCount > clipHeight)
                    gameEnded = false;
                if (frameCount % 2 == 0)
                    Sprites.drawAnimation(graphics, 35, cursorSave - cameraOffset2, exitY, bossActive ? 1 : 0, false);
            }
            else
                if (keyCount > 0)
                    Sprites.drawAnimation(graphics, 35, cursorSave - cameraOffset2, exitY, bossActive ? 1 : 0, false);
        }
    }
    
    private void restartGame()
    {
        context.reset((byte) 0);
        initRoom();
        finishScene();
    }
    
    private void finishScene()
    {
        if (Sound.isPlaying())
            Sound.play(0, false);
        context.setState((byte) 3);
    }
    
    public final void paintScene(Graphics2 graphics)
    {
        switch (phase)
        {
            case 3:
                paintIntro(graphics);
            
            break;
            
            case 10:
                paintFrame(graphics);
                paintLevelTitle(graphics);
            
            break;
            
            case 5:
                paintFrame(graphics);
                drawMap(graphics);
            
            break;
            
            case 12:
            
            // Phase 12 falls through to phase 6. Both reset cameraY to -1 on every paint.
            case 6:
                cameraY = -1;
                paintFrame(graphics);
                drawStage(graphics);
                
                if (dialogOpen2)
                    drawProgressBar(graphics);
            
            break;
            
            case 7:
                drawMenu(graphics);
            
            break;
            
            case 1:
                paintFrame(graphics);
                
                if (dialogOpen2)
                    drawProgressBar(graphics);
            
            break;
            
            case 9:
                paintGameOver(graphics);
            
            break;
            
            case 0:
                paintOptionsBox(graphics);
            
            break;
            
            case 4:
                paintFrame(graphics);
                drawDialog(graphics);
            
            break;
            
            case 11:
                paintConfirmBox(graphics);
            
            break;
            
            case 13:
                paintFrame(graphics);
                drawProgressBar(graphics);
            
            break;
            
            default:
            break;
        }
    }
    
    private void drawProgressBar(Graphics2 graphics)
    {
        // Height is one line plus 2 px per text line. For example, a 12 px line height and 3 lines
        // give 42. With a portrait set, clampMax is applied against the portrait height plus 5.
        int height = dialogTag != -1 ? clampMax((bufferSize + 0x2) * coins, Sprites.imageHeights[dialogTag] + 0x5) : (bufferSize + 0x2) * coins;
        
        graphics.setColor(0x090909);
        graphics.fillRect(0, 0x32, 239, height);
        graphics.setColor(0xffffff);
        graphics.drawRect(0, 0x32, 239, height);
        
        if (dialogTag != -1)
            graphics.drawImage(dialogTag, 240 - Sprites.imageWidths[dialogTag] - 0x5, 0x34);
        
        int line = angle;
        int row = 0;
        
        // At most TARGET_FPS lines are shown, starting from line angle.
        for (; line < coins && row < TARGET_FPS; line++, row++)
            textFont.drawStringAligned(graphics, 0x5, 0x34 + row * bufferSize, dialogLines[line], (byte) 0);
    }
    
    private static void drawPanel(Graphics2 graphics, boolean withShadow)
    {
        graphics.setColor(0x071511);
        graphics.fillRect(0x1e, 0x5f, 0xb4, 0x82);
        graphics.setColor(0x413f26);
        // The extra strip is one line plus 2 px high and sits directly above the panel top at 95.
        // It holds the title that drawDialog draws at 95 - bufferSize - 1.
        if (withShadow)
        {
            graphics.fillRect(0x1e, 0x5f - bufferSize - 2, 0xb4, bufferSize + 2);
            graphics.drawRect(0x1e, 0x5f - bufferSize - 2, 0xb4, bufferSize + 2);
        }
        graphics.drawRect(0x1e, 0x5f, 0xb4, 0x82);
    }
    
    /**
     * Either label may be null to leave that corner empty. Both sit one pixel above the bottom of
     * a 320 px screen.
     */
    private static void drawLabels(Graphics2 graphics, String left, String right)
    {
        if (left != null)
            textFont.drawString(graphics, 0x2, 320 - textFont.getHeight() - 1, left);
        if (right != null)
            textFont.drawStringAligned(graphics, 0xee, 320 - textFont.getHeight() - 1, right, (byte) 2);
    }
    
    private static void drawGrid(Graphics2 graphics)
    {
        graphics.setColor(0x071511);
        graphics.fillRect(0, 0, 240, 320);
        int toggle = 1;
        // The loop variable is passed as the x argument. Copies of image 14 step across by its
        // width plus 1, alternating between y 233 and 229.
        for (int y = 30; y < 210; y += Sprites.imageWidths[14] + 1)
        {
            graphics.drawImage(14, y, 231 + (toggle != 0 ? 2 : -2));
            toggle = toggle == 0 ? 1 : 0;
        }
        graphics.drawImage(12, 0, 226);
        graphics.drawImage(13, 240 - Sprites.imageWidths[13], 226);
        Sprites.drawAnimation(graphics, 14, 120, 266, 0, false);
    }
    
    private void drawMenu(Graphics2 graphics)
    {
        // When dialogOpen is set, the other two entries stay empty but are still laid out.
        String[] labels = {"", "", ""};
        if (!dialogOpen)
        {
            labels[0] = "继续游戏";
            labels[1] = "设置";
            labels[2] = "回到主菜单";
        }
        else
            labels[0] = "继续游戏";
        int count = labels.length;
        // hits must be 0 to 2. This call throws ArrayIndexOutOfBoundsException otherwise.
        labels[hits].toCharArray();
        int top = 0x53 + (bufferSize + 0x5) * hits + 0x1;
        // battleWon repaints the scene under the menu once, then clears itself.
        if (battleWon)
        {
            battleWon = false;
            paintFrame(graphics);
        }
        graphics.setColor(0x071511);
        graphics.fillRect(0x33, 0x3f, 0x8c, 0x7a);
        graphics.setColor(0x413f26);
        graphics.drawRect(0x33, 0x3f, 0x8c, 0x7a);
        // Gradient highlight behind the selected entry
        int rowY = top - 1;
        int color = 0x413f26;
        // The highlight is one line high. Each row adds 0x060606, so after 10 rows the colour is
        // 0x7d7b62. The blue channel stays within its byte for up to 36 rows.
        while (rowY < top - 1 + bufferSize)
        {
            graphics.setColor(color);
            graphics.fillRect(0x34, rowY, 0x8b, 1);
            rowY++;
            color += 0x060606;
        }
        for (int index = 0; index < count; index++)
        {
            textFont.drawStringAligned(graphics, 0x78, 0x53 + (bufferSize + 5) * index, labels[index], (byte) 1);
        }
        textFont.drawStringAligned(graphics, 0x35, 0xb9 - bufferSize, "选择", (byte) 0);
        graphics.drawImage(7, 0x37 + textFont.charsWidth("选择".toCharArray()), 0xb9 - Sprites.imageHeights[7] - 2);
    }
    
    private void drawStage(Graphics2 graphics)
    {
        // Eight short lines form corner brackets at x 20 and 220 and at y 20 and 216.
        graphics.setColorRgb(0xff, 0xff, 0xff);
        graphics.drawLine(0x14, 0x14, 0x14, 0x1e);
        graphics.drawLine(0x14, 0x14, 0x1e, 0x14);
        graphics.drawLine(0xdc, 0x14, 0xd2, 0x14);
        graphics.drawLine(0xdc, 0x14, 0xdc, 0x1e);
        graphics.drawLine(0x14, 0xd8, 0x1e, 0xd8);
        graphics.drawLine(0x14, 0xd8, 0x14, 0xce);
        graphics.drawLine(0xdc, 0xd8, 0xdc, 0xce);
        graphics.drawLine(0xdc, 0xd8, 0xd2, 0xd8);
        switch (lastChoice)
        {
            case 1:
                if (eventCooldowns[lastChoice] < 4)
                    drawSelector(graphics, 36, 0);
                else
                    drawSelector(graphics, 35, 0);
            break;
            
            case 6:
                if (eventCooldowns[lastChoice] <= 10)
                    drawSelector(graphics, 36, 0);
                else
                    drawSelector(graphics, 35, 0);
                if (eventCooldowns[lastChoice] == 9)
                {
                    graphics.setColor(0);
                    // This sets coins and angle, which drawProgressBar also reads. It also indexes
                    // imageHeights with dialogTag, so dialogTag must not be -1 here.
                    String[] lines = textFont.wrapText("女孩,\"你活下来了! 我的女孩! 不要失去希望,你仍然活着!\"".toCharArray(), 0xb2);
                    coins = lines.length;
                    angle = 0;
                    int boxY = clampMax((bufferSize + 0x2) * coins, Sprites.imageHeights[dialogTag] + 0x5);
                    graphics.setColor(0x090909);
                    // boxY serves as both the vertical offset and the height of this box.
                    graphics.fillRect(0, 0x64 + boxY, 240, boxY + 0xf);
                    graphics.setColor(0xffffff);
                    graphics.drawRect(0, 0x64 + boxY, 0xef, boxY + 0xf);
                    graphics.drawImage(0x3a, 240 - Sprites.imageWidths[0x3a] - 0x5, 0x64 + boxY + 0x2 + 0x2);
                    int line = angle;
                    int row = 0;
                    for (; line < coins && row < TARGET_FPS; line++, row++)
                        textFont.drawStringAligned(graphics, 0x5, 0x64 + boxY + 0x2 + 0x2 + row * bufferSize, lines[line],
                          (byte) 0);
                }
            break;
            
            case 3:
                if (eventCooldowns[3] < 2)
                    drawSelector(graphics, 36, 1);
                else if (eventCooldowns[3] < 4)
                    drawSelector(graphics, 35, 1);
                else
                    graphics.drawImage(41, cursorSave, exitY - 10);
            break;
            
            case 4:
                if (eventCooldowns[4] <= 7)
                    drawSelector(graphics, 36, 0);
                else
                    if (eventCooldowns[4] <= 8)
                        drawSelector(graphics, 35, 0);
            break;
            
            case 5:
                // Blinks while the state is 5
                if (eventCooldowns[5] == 4 || (eventCooldowns[5] == 5 && frameCount % 2 == 0))
                    Sprites.drawAnimation(graphics, 3, facingLeft ? 55 : 185, cameraY2, facingLeft ? 1 : 0, false);
            break;
            
            case 7:
                if (eventCooldowns[7] >= 3 && eventCooldowns[7] <= 7)
                    drawSelector(graphics, 36, 0);
                else if (eventCooldowns[7] > 7)
                    drawSelector(graphics, 35, 0);
                if (eventCooldowns[7] == 5 || eventCooldowns[7] == 6)
                    graphics.drawImage(42, facingLeft ? cursorSave + 10 : cursorSave - 10, exitY - Sprites.spriteHeights[(36)] / 2);
            break;
            
            case 13:
                graphics.setColor(0);
                graphics.fillArc(cursorSave - cameraOffset2 - 15, exitY - 5, hotspots[2] - 5, hotspots[3], 0, 360);
                Sprites.drawAnimation(graphics, 36, cursorSave - cameraOffset2, exitY, 0, false);
            break;
            
            default:
            break;
        }
    }
    
    /**
     * The shadow ellipse is 3/4 of hotspot sizes 2 and 3, shifted left by 12 or 14 px depending on
     * variant. No camera offset is applied here, unlike phase 13 in drawStage.
     */
    private static void drawSelector(Graphics2 graphics, int spriteId, int variant)
    {
        graphics.setColor(0);
        graphics.fillArc(cursorSave + (variant == 0 ? -12 : -14), exitY - 5, hotspots[2] * 3 / 4, hotspots[3] * 3 / 4, 0, 360);
        Sprites.drawAnimation(graphics, spriteId, cursorSave, exitY, variant, false);
    }
    
    private void drawDialog(Graphics2 graphics)
    {
        // Integrity check on the string table
        if (expectedHash != checksum(stringTable[2]) - checksumSeed)
            return;
        // Opening animation: the box grows about y 160 by 20 px per animStep. Steps 0 to 3 give
        // half-heights 0, 20, 40 and 60; at step 4, 80 exceeds 65 and the full panel is drawn.
        counter = animStep * 20;
        if (counter <= 65)
        {
            graphics.setColor(0x071511);
            graphics.fillRect(30, 160 - counter, 180, counter * 2);
            graphics.setColor(0x413f26);
            graphics.drawRect(30, 160 - counter, 180, counter * 2);
        }
        else
        {
            drawPanel(graphics, true);
            textFont.drawStringAligned(graphics, 120, 95 - bufferSize - 1, diaryTitle, (byte) 1);
            
            // Page arrows depend on choiceCount and on which of the listed item states are
            // negative. The left arrow covers earlier pages and the mirrored one covers later
            // pages.
            if (-World.itemStates[activeIds[activeIndex]] == 4)
            {
                if ((choiceCount == 2 && World.itemStates[20] < 0) || (choiceCount == 3 && (World.itemStates[48] < 0 || World.itemStates[20] < 0)) || (choiceCount == 4 && (World.itemStates[43] < 0 || World.itemStates[48] < 0 || World.itemStates[20] < 0)))
                    graphics.drawImage(7, 32, 95 - bufferSize);
                if ((choiceCount == 1 && (World.itemStates[43] < 0 || World.itemStates[48] < 0 || World.itemStates[56] < 0 || World.itemStates[57] < 0 || World.itemStates[58] < 0 || World.itemStates[59] < 0 || World.itemStates[60] < 0)) || (choiceCount == 2 && (World.itemStates[48] < 0 || World.itemStates[56] < 0 || World.itemStates[57] < 0 || World.itemStates[58] < 0 || World.itemStates[59] < 0 || World.itemStates[60] < 0)) || (choiceCount == 3 && (World.itemStates[56] < 0 || World.itemStates[57] < 0 || World.itemStates[58] < 0 || World.itemStates[59] < 0 || World.itemStates[60] < 0)))
                    graphics.drawImageTransformed(7, 208 - Sprites.imageWidths[7], 95 - bufferSize, 1);
            }
            
            // On page 4, each part image is drawn only when the item state 56 + its slot is
            // negative.
            if (-World.itemStates[activeIds[activeIndex]] == 4 && choiceCount == 4)
            {
                int left = 120 - (Sprites.spriteWidths[0] >> 1);
                int spriteIndex = Sprites.spritePartStarts[0];
                int slot = 0;
                for (; spriteIndex < Sprites.spritePartStarts[1]; spriteIndex++, slot++)
                    if (World.itemStates[56 + slot] < 0)
                        graphics.drawImage(Sprites.partImages[0 + spriteIndex], left + Sprites.partOffsetsX[0 + spriteIndex], 103 + Sprites.partOffsetsY[0 + spriteIndex]);
            }
            else
            {
                // The clip set here is not reset in this method.
                graphics.setClip(30, 95, 180, 130);
                int item = charIndex;
                int row = 0;
                for (; item < bonus && row < TARGET_FPS; item++, row++)
                    textFont.drawString(graphics, 32, 96 + row * bufferSize, menuItems[item]);
            }
            if (choiceCount != 4 || -World.itemStates[activeIds[activeIndex]] == 21)
            {
                // Scroll arrows appear when lines are hidden above charIndex or beyond the
                // TARGET_FPS visible rows.
                if (charIndex != 0)
                    graphics.drawImage(6, 208 - Sprites.imageWidths[6], 97);
                if (charIndex < bonus - TARGET_FPS)
                    graphics.drawImageTransformed(6, 208 - Sprites.imageWidths[6], 223 - Sprites.imageHeights[6], 2);
            }
        }
    }
    
    private void drawMap(Graphics2 graphics)
    {
        graphics.setColor(0x071511);
        graphics.fillRect(0x33, 0x3f, 0x8c, 0x7a);
        graphics.setColor(0x413f26);
        graphics.drawRect(0x33, 0x3f, 0x8c, 0x7a);
        String label = "";
        switch (floorIndex)
        {
            case 0:
                label = "1楼";
            break;
            
            case 1:
                label = "2楼";
            break;
            
            case 2:
                label = "3楼";
            break;
            
            default:
            break;
        }
        // The room number is floor × 100 + room + 1, so floor 1, room 2 reads 203.
        String roomLabel = new StringBuffer().append("房间").append((floorIndex + 1) * 100 + levelIndex + 1).toString();
        displayManager.drawString(graphics, 56, 64, "地图");
        textFont.drawString(graphics, 186 - textFont.stringWidth(label), 0x44, label);
        textFont.drawString(graphics, 186 - textFont.stringWidth(roomLabel), 0x53, roomLabel);
        graphics.setColor(0xffffff);
        graphics.setClip(58, 100, 126, 76);
        for (int index = 0; index < World.floorRoomCounts[floorIndex]; index++)
        {
            // Unvisited rooms are not drawn.
            if (World.roomVisited[World.floorRoomStarts[floorIndex] + index] == 0)
                continue;
            // Map x and widths are scaled down by 20; y is used unscaled. lampSwayX/Y shift the
            // whole map.
            int dotX = (lampSwayX + 58 + World.roomMapX[World.floorRoomStarts[floorIndex] + index] / 20);
            int dotY = (lampSwayY + 100 + World.roomMapY[World.floorRoomStarts[floorIndex] + index]);
            graphics.setColor(0xffffff);
            graphics.drawRect(dotX, dotY, World.roomWidths[index] / 20, 5);
            // Door markers on the room's outline
            for (int pieceIndex = World.roomObjectStarts[index]; pieceIndex < World.roomObjectStarts[(index + 1)]; pieceIndex++)
            {
                byte kind = Sprites.doorIndices[Sprites.objectLinks[World.roomObjects[pieceIndex]]];
                short width = World.doorPositions[kind];
                // 0xff is blue, used for unlocked doors; locked doors are red. Types 15 and 16
                // mark the left and right walls, and 17 and 37 the top and bottom edges at the
                // door's scaled position.
                graphics.setColor(World.doorUnlocked[kind] ? 0xff : 0xff0000);
                switch (Sprites.objectTypes[World.roomObjects[pieceIndex]])
                {
                    case 15:
                        graphics.drawLine(dotX, dotY + 1, dotX, dotY + 4);
                    break;
                    
                    case 16:
                        graphics.drawLine(dotX + World.roomWidths[index] / 20, dotY + 1, dotX + World.roomWidths[index] / 20, dotY + 4);
                    break;
                    
                    case 17:
                        graphics.drawLine(dotX + width / 20 - 1, dotY, dotX + width / 20 + 1, dotY);
                    break;
                    
                    case 37:
                        graphics.drawLine(dotX + width / 20 - 1, dotY + 5, dotX + width / 20 + 1, dotY + 5);
                    break;
                    
                    default:
                    break;
                }
            }
        }
        graphics.resetClip();
        
        graphics.setColor(0xffffff);
        graphics.drawRect(58, 100, 126, 76);
        graphics.setColor(0xffff00);
        // The yellow 4 px dot marks the player at room map x plus playerX, both scaled by 20.
        graphics.fillArc(58 + (World.roomMapX[World.floorRoomStarts[floorIndex] + levelIndex] + playerX) / 20 + lampSwayX - 2,
          100 + World.roomMapY[World.floorRoomStarts[floorIndex] + levelIndex] + lampSwayY, 4, 4, 0, 360);
    }
}
