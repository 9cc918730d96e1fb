/**
 * Front-end screen that branches on host.getState(): 0 sound question, 1 splash, 2 press-any-key,
 * 3 main menu, 4 and 5 options, 8 controls, 9 about, 12 confirm, 13 loading. Starting play always
 * goes through state 11.
 */
public final class MainScreen implements Tickable {
    /**
     * Source of the state and mode that every switch here reads and writes; the class also takes
     * its graphics, exit and app properties from it.
     */
    private RandomSource host;
    private TextRenderer font;
    /**
     * Static and set by every constructor call, so the most recently built screen decides which
     * font the other draw methods use for titles.
     */
    public static TextRenderer titleFont;
    /**
     * In state 1 it counts up until the splash ends; in state 2 it cycles 0..9 and drives the
     * prompt blink, so the prompt is visible for 7 ticks out of every 10.
     */
    private int idleTicks = 0;
    /**
     * Holds different content in each state: menu labels in 3, a single staged option value in 4
     * and 5, and wrapped text lines in 8, 9 and 12. Paint and key handlers index it directly, so
     * it must already hold the current state's content.
     */
    private String[] menuItems;
    /**
     * Means the highlighted entry in state 3, the option row in states 4 and 5, and the first
     * visible text line, acting as a scroll offset, in states 8 and 9.
     */
    public int selectedIndex;
    /**
     * -9999 is the "no key held" marker set by clearPendingKey. While it is not that marker, tick
     * replays the key in the scrolling states.
     */
    private int pendingKey;
    /**
     * Reset to 5 on every press. tick counts it down in states 8 and 9 and refires the key at
     * zero, and that refire resets it to 5, so a held key repeats every 5 ticks.
     */
    private int keyRepeatTimer;
    /**
     * Advanced once per effective tick. It drives the swinging lines in drawFrame and the delayed
     * music restart.
     */
    private int tickCount = 0;
    /**
     * Number of font rows that fit in 95 pixels. The scroll views show one row fewer than this.
     */
    private final int visibleItems;
    /**
     * buildMenu sets this to 0 for state 13, and 0 selects the one-step-per-tick progress path in
     * updateLoading.
     */
    private int loadIndex;
    /**
     * Used as the loading bar's fill width in pixels and capped visually at 100. Loading ends only
     * after it exceeds 110, so the full bar and the finished label stay on screen for about ten
     * ticks.
     */
    private int loadProgress = 0;
    /**
     * Target tickCount for replaying track 0 after leaving options with the sound value switched
     * on. It is checked only on ticks spent in state 3.
     */
    private int musicRestartTick;
    private boolean musicRestartPending;
    /**
     * Records whether state 12 was reached from the load entry (true) or the new-game entry
     * (false), so handleConfirmKey can pick mode 3 or mode 0.
     */
    private boolean loadSavedGame;

    public MainScreen(RandomSource host) {
        this.host = host;
        // Both fonts are read from GameCanvas at construction, so GameCanvas must have created
        // them first.
        this.font = GameCanvas.textFont;
        titleFont = GameCanvas.largeFont;
        // Prepares SpriteRenderer, whose imageWidths and imageHeights arrays every draw method
        // reads for layout.
        SpriteRenderer.init();
        // Integer division, so with a 16-pixel font this is 95/16 = 5, and the scroll views then
        // show 4 lines.
        this.visibleItems = 95 / this.font.getHeight();
    }

    /**
     * Rebuilds menuItems for the current state. Some states also reset selectedIndex; state 3
     * keeps it, and state 2 and any unlisted state leave everything unchanged.
     */
    public final void buildMenu() {
        switch (this.host.getState()) {
            case 2:
                return;
            case 3:
                // The continue entry is listed first only when getMode() is 1. handleMenuKey
                // tests menuItems[0] for that label to decide whether starting over needs
                // confirmation.
                if (this.host.getMode() == 1) {
                    // The load entry is added only when exactly one record with this prefix
                    // exists; a count of 0 or 2 or more leaves it out.
                    if (SaveData.getRecordCount("DT2_") == 1) {
                        this.menuItems = new String[]{"\u7ee7\u7eed\u6e38\u620f", "\u65b0\u6e38\u620f", "\u8f7d\u5165\u6e38\u620f", "\u8bbe\u7f6e", "\u64cd\u4f5c", "\u5173\u4e8e"};
                        return;
                    }
                    this.menuItems = new String[]{"\u7ee7\u7eed\u6e38\u620f", "\u65b0\u6e38\u620f", "\u8bbe\u7f6e", "\u64cd\u4f5c", "\u5173\u4e8e"};
                    return;
                } else if (SaveData.getRecordCount("DT2_") == 1) {
                    this.menuItems = new String[]{"\u65b0\u6e38\u620f", "\u8f7d\u5165\u6e38\u620f", "\u8bbe\u7f6e", "\u64cd\u4f5c", "\u5173\u4e8e"};
                    return;
                } else {
                    this.menuItems = new String[]{"\u65b0\u6e38\u620f", "\u8bbe\u7f6e", "\u64cd\u4f5c", "\u5173\u4e8e"};
                    return;
                }
            case 4:
            case 5:
                // There is only one option row, so selection is forced to it and the down key in
                // handleOptionKey cannot move past index 0.
                this.selectedIndex = 0;
                this.menuItems = new String[1];
                this.menuItems[0] = "";
                if (SoundPlayer.isEnabled()) {
                    this.menuItems[0] += " \u5f00";
                } else {
                    this.menuItems[0] += " \u5173";
                }
                return;
            case 8:
                // Wrap width is 128 minus image 6's width plus 2; for example, a 10-pixel image 6
                // gives 120. Scrolling starts again at the first line.
                this.menuItems = this.font.wrapText("\u9003\u51fa\u516c\u5bd3,\u6253\u5012\u6076\u9b54. \u641c\u96c6\u7ebf\u7d22\u548c\u7269\u54c1\u6765\u5c55\u5f00\u5267\u60c5\u548c\u5524\u9192\u5b89\u5a1c\u9057\u5931\u7684\u8bb0\u5fc6.\n\n2/ \u65b9\u5411\u952e\u4e0a : \u5411\u4e0a\u79fb\u52a8\n8/ \u65b9\u5411\u952e\u4e0b: \u5411\u4e0b\u79fb\u52a8n\n4/ \u65b9\u5411\u952e\u5de6: \u5411\u5de6\u79fb\u52a8\n6/ \u65b9\u5411\u952e\u53f3: \u5411\u53f3\u79fb\u52a8\n5/ \u786e\u8ba4\u952e : \u594b\u529b\u6323\u8131\u653b\u51fb/ \u641c\u7d22\n\n*\u53f7\u952e: \u524d\u4e00\u7269\u54c1\n#\u53f7\u952e: \u540e\u4e00\u7269\u54c1\n0\u53f7\u952e: \u4f7f\u7528\u7269\u54c1/ \u8fd0\u7528\u9677\u9631\n\n\u5de6\u8f6f\u952e: \u56de\u5230\u83dc\u5355\n\u53f3\u8f6f\u952e: \u6682\u505c".toCharArray(), (128 - SpriteRenderer.imageWidths[6]) + 2);
                this.selectedIndex = 0;
                return;
            case 9:
                this.selectedIndex = 0;
                StringBuffer text = new StringBuffer();
                text.append("acme\u6c49\u5316\u7ec4\njdoe\u6c49\u5316\n\u66f4\u591a\u7cbe\u5f69\u6e38\u620f\u5c3d\u5728\nforum.acme.example\n\u6b7b\u4ea1\u9677\u9631 2:\n\u89e3\u9501\u5bc6\u7801\n");
                // The version string comes from getVersionText and may be empty, in which case the
                // line between the two newlines is blank.
                text.append("\n" + getVersionText() + "\n");
                text.append("examplesoft\u51fa\u54c1\u53d1\u884c.\n(c) examplesoft 2007.\n\u62e5\u6709\u6e38\u620f\u6240\u6709\u6743.\nhttp://corp.examplesoft.example");
                // Uses the same wrap width as the controls text, so both scroll views line up with
                // the same arrow positions.
                this.menuItems = this.font.wrapText(text.toString().toCharArray(), (128 - SpriteRenderer.imageWidths[6]) + 2);
                return;
            case 12:
                // Uses a fixed wrap width of 116. It does not reset selectedIndex, and
                // drawNewGameConfirm prints every line regardless of it.
                this.menuItems = this.font.wrapText("\u5f00\u59cb\u65b0\u7684\u6e38\u620f\u4e4b\u524d\u7684\u6e38\u620f\u8bb0\u5f55\u5c06\u4f1a\u4e22\u5931!\n\u4f60\u786e\u5b9a\u5417?".toCharArray(), 116);
                break;
            case 13:
                this.loadIndex = 0;
                return;
            default:
                break;
        }
    }

    public final void enter() {
        // Resets the host's graphics object when this screen is entered.
        this.host.getGraphics().reset();
    }

    public final void stopSound() {
        SoundPlayer.stop();
    }

    public final void tick() {
        // While GameCanvas.isFirstKeyValid() returns true, nothing advances: tickCount, the blink,
        // the key repeat and loading all stay frozen.
        if (GameCanvas.isFirstKeyValid()) {
            return;
        }
        this.tickCount++;
        switch (this.host.getState()) {
            case 1:
                this.idleTicks++;
                // The splash lasts until idleTicks passes 20, about 21 ticks, and then loading
                // (state 13) begins.
                if (this.idleTicks > 20) {
                    this.host.setState((byte) 13);
                    return;
                }
                return;
            case 2:
                this.idleTicks++;
                this.idleTicks %= 10;
                return;
            case 3:
                // Fires once, exactly 15 ticks after leaving options, and then clears the flag. If
                // that tick is not spent in state 3, tickCount moves past the target and the
                // replay is skipped.
                if (this.musicRestartPending && this.tickCount == this.musicRestartTick) {
                    this.musicRestartPending = false;
                    SoundPlayer.play(0, false);
                    return;
                }
                return;
            case 8:
            case 9:
                // Auto-repeat applies only to the scrolling text views; the other states never
                // consume keyRepeatTimer.
                if (this.pendingKey != -9999 && this.keyRepeatTimer > 0) {
                    this.keyRepeatTimer--;
                    if (this.keyRepeatTimer == 0) {
                        onKeyPressed(this.pendingKey);
                        return;
                    }
                    return;
                }
                return;
            case 13:
                updateLoading();
                return;
            default:
                return;
        }
    }

    public final void paint(Graphics2 graphics2) {
        graphics2.setColor(464145);
        // Clears the whole 240x320 screen every frame before the state's own drawing; all
        // coordinates in this class assume that fixed size.
        graphics2.fillRect(0, 0, 240, 320);
        switch (this.host.getState()) {
            case 0:
                drawSoundQuestion(graphics2);
                return;
            case 1:
                drawSplash(graphics2);
                return;
            case 2:
                drawAnyKeyPrompt(graphics2);
                return;
            case 3:
                drawMenuList(graphics2);
                return;
            case 4:
            case 5:
                drawOptions(graphics2);
                return;
            case 8:
                drawControls(graphics2);
                return;
            case 9:
                drawAbout(graphics2);
                return;
            case 12:
                drawNewGameConfirm(graphics2);
                return;
            case 13:
                drawLoading(graphics2);
                return;
            default:
                return;
        }
    }

    private void drawSoundQuestion(Graphics2 graphics2) {
        graphics2.setColor(464145);
        graphics2.fillRect(0, 0, 240, 320);
        // Vertically centred: with a 16-pixel font, y = (320-16)>>1 = 152. Mode 1 anchors the text
        // at x 120, the screen's horizontal middle.
        this.font.drawString(graphics2, 120, (320 - this.font.getHeight()) >> 1, "\u5f00\u542f\u58f0\u97f3?", (byte) 1);
        drawSoftKeys(graphics2, "\u662f", "\u5426");
    }

    private void drawLoading(Graphics2 graphics2) {
        // Draws a 100x10 outline at (70,160). Ten one-pixel rows fill it to loadProgress pixels,
        // and each row adds 394758 to the colour, shading the bar from top to bottom.
        drawFrame(graphics2, false);
        graphics2.setColor(4276006);
        graphics2.drawRect(70, 160, 100, 10);
        int y;
        int shade;
        if (this.loadProgress < 100) {
            y = 160;
            shade = 0;
            while (y < 170) {
                graphics2.setColor(4276006 + shade);
                graphics2.fillRect(70, y, this.loadProgress, 1);
                y++;
                shade += 394758;
            }
            this.font.drawString(graphics2, 120, (320 - this.font.getHeight()) >> 1, "\u88c5\u8f7d\u6e38\u620f...", (byte) 1);
            return;
        }
        // Once loadProgress is 100 or more, the bar is drawn at its full 100-pixel width so the
        // fill never overruns the outline while the counter runs on to 110.
        y = 160;
        shade = 0;
        while (y < 170) {
            graphics2.setColor(4276006 + shade);
            graphics2.fillRect(70, y, 100, 1);
            y++;
            shade += 394758;
        }
        this.font.drawString(graphics2, 120, (320 - this.font.getHeight()) >> 1, "\u88c5\u8f7d\u5b8c\u6210", (byte) 1);
    }

    private static void drawSplash(Graphics2 graphics2) {
        graphics2.setColor(255, 255, 255);
        graphics2.fillRect(0, 0, 240, 320);
        // Centres image 0. For example, a 200-pixel-wide image gets x = (240-200)>>1 = 20.
        graphics2.drawImage(0, (240 - graphics2.getImageWidth(0)) >> 1, (320 - graphics2.getImageHeight(0)) >> 1);
    }

    private void drawAnyKeyPrompt(Graphics2 graphics2) {
        graphics2.drawImage(1, 0, 0);
        // idleTicks cycles 0..9, so the prompt shows on values 0 to 6 and is hidden on 7 to 9.
        if (this.idleTicks <= 6) {
            this.font.drawString(graphics2, 120, 240, "\u6309\u4efb\u610f\u952e", (byte) 1);
        }
    }

    private void drawMenuList(Graphics2 graphics2) {
        graphics2.drawImage(1, 0, 0);
        // Only the selected label is drawn. An up arrow (image 4) appears above it when earlier
        // entries exist, and a down arrow (image 5) appears below it when later ones exist.
        this.font.drawString(graphics2, 120, 260, this.menuItems[this.selectedIndex], (byte) 1);
        if (this.selectedIndex != 0) {
            graphics2.drawImage(4, 120 - (SpriteRenderer.imageWidths[4] / 2), 254 - SpriteRenderer.imageHeights[4]);
        }
        if (this.selectedIndex != this.menuItems.length - 1) {
            graphics2.drawImage(5, 120 - (SpriteRenderer.imageWidths[5] / 2), (this.font.getHeight() + 260) + 6);
        }
        drawSoftKeys(graphics2, "\u9009\u62e9", "\u79bb\u5f00");
    }

    private void drawOptions(Graphics2 graphics2) {
        int i;
        drawFrame(graphics2, true);
        titleFont.drawString(graphics2, 120, 30, "\u8bbe\u7f6e", (byte) 1);
        this.font.drawString(graphics2, 58, 100, "\u58f0\u97f3");
        for (i = 0; i < this.menuItems.length; i++) {
            // Right-aligns each value so it ends 2 pixels left of image 7. Image 7 sits with its
            // right edge at x 182, and rows are 40 pixels apart starting at y 100.
            this.font.drawString(graphics2, ((182 - SpriteRenderer.imageWidths[7]) - 2) - this.font.stringWidth(this.menuItems[i]), (i * 40) + 100, this.menuItems[i]);
        }
        graphics2.drawImage(7, 182 - SpriteRenderer.imageWidths[7], (this.selectedIndex * 40) + 100);
        drawSoftKeys(graphics2, "\u9009\u62e9", "\u786e\u5b9a");
    }

    private void drawControls(Graphics2 graphics2) {
        drawFrame(graphics2, true);
        // Centres the title using the width of "IT", then draws the text in two parts: "I" first,
        // then the label shifted right by the width of 'I'.
        titleFont.drawString(graphics2, (240 - titleFont.stringWidth("IT")) >> 1, 30, "I", (byte) 0);
        titleFont.drawString(graphics2, ((240 - titleFont.stringWidth("IT")) >> 1) + titleFont.charWidth('I'), 30, "\u64cd\u4f5c", (byte) 0);
        graphics2.setColor(464145);
        int row = 0;
        int line = this.selectedIndex;
        // Draws lines starting at selectedIndex, at most visibleItems-1 of them, each one font
        // height below the previous, starting at y 100.
        while (line < this.menuItems.length && row < this.visibleItems - 1) {
            this.font.drawString(graphics2, 58, 100 + (row * this.font.getHeight()), this.menuItems[line]);
            line++;
            row++;
        }
        if (this.selectedIndex != 0) {
            graphics2.drawImage(4, 184 - SpriteRenderer.imageWidths[4], 100 - SpriteRenderer.imageHeights[4]);
        }
        if (this.selectedIndex != (this.menuItems.length - this.visibleItems) + 1) {
            graphics2.drawImage(5, 184 - SpriteRenderer.imageWidths[5], (195 - this.font.getHeight()) - 5);
        }
        drawSoftKeys(graphics2, null, "\u8fd4\u56de");
    }

    private void drawAbout(Graphics2 graphics2) {
        // When GameCanvas.isSecondKeyValid() returns true, nothing is drawn beyond the background
        // that paint has already filled.
        if (GameCanvas.isSecondKeyValid()) {
            return;
        }
        drawFrame(graphics2, true);
        titleFont.drawString(graphics2, 120, 30, "\u5173\u4e8e", (byte) 1);
        graphics2.setColor(464145);
        int row = 0;
        int line = this.selectedIndex;
        while (line < this.menuItems.length && row < this.visibleItems - 1) {
            this.font.drawString(graphics2, 58, 100 + (row * this.font.getHeight()), this.menuItems[line]);
            line++;
            row++;
        }
        if (this.selectedIndex != 0) {
            graphics2.drawImage(4, 184 - SpriteRenderer.imageWidths[4], 100 - SpriteRenderer.imageHeights[4]);
        }
        if (this.selectedIndex != (this.menuItems.length - this.visibleItems) + 1) {
            graphics2.drawImage(5, 184 - SpriteRenderer.imageWidths[5], (195 - this.font.getHeight()) - 5);
        }
        drawSoftKeys(graphics2, null, "\u8fd4\u56de");
    }

    private void drawFrame(Graphics2 graphics2, boolean withTitleOrnament) {
        int x;
        graphics2.setColor(464145);
        graphics2.fillRect(0, 0, 240, 320);
        boolean up = true;
        // Tiles image 14 from x 30 to just under 210, with a 1-pixel gap between tiles,
        // alternating y between 233 and 229 for a zigzag edge.
        for (x = 30; x < 210; x += 1 + SpriteRenderer.imageWidths[14]) {
            graphics2.drawImage(14, x, 231 + (up ? 2 : -2));
            up = !up;
        }
        graphics2.drawImage(12, 0, 226);
        graphics2.drawImage(13, 240 - SpriteRenderer.imageWidths[13], 226);
        SpriteRenderer.drawSprite(graphics2, 14, 120, 266, 0, false);
        if (withTitleOrnament) {
            SpriteRenderer.drawSprite(graphics2, 18, 120, 70, 0, false);
        }
        int[] anchorX = new int[]{25, 219, 40, 200};
        int[] lengths = new int[]{134, 185, 85, 96};
        int[] periods = new int[]{30, 50, 20, 10};
        byte[] flips = new byte[]{1, 1, 0, 0};
        graphics2.setColor(4276006);
        int i = 0;
        while (i < anchorX.length) {
            // Triangle wave of period p=periods[i] around anchorX[i], swinging from -(p>>2) to
            // about p/4. For p=20 the offset runs -5..+5 and back. anchorX, lengths, periods and
            // flips must have the same length.
            int swingX = anchorX[i] + ((this.tickCount % periods[i] < periods[i] >> 1 ? this.tickCount % periods[i] : periods[i] - (this.tickCount % periods[i])) - (periods[i] >> 2));
            // Each line hangs from a fixed top point to the swinging end, and sprite 31 is drawn
            // at that end using the flip value for that index.
            graphics2.drawLine(anchorX[i], 0, swingX, lengths[i]);
            SpriteRenderer.drawSprite(graphics2, 31, swingX, lengths[i], flips[i], false);
            i++;
        }
    }

    /**
     * Either label may be null to leave that side empty. The left label sits at x 2 with image 7
     * after it; the right label is right-aligned at x 238 with image 7, drawn transformed, placed
     * just to its left.
     */
    private void drawSoftKeys(Graphics2 graphics2, String leftLabel, String rightLabel) {
        if (leftLabel != null) {
            this.font.drawString(graphics2, 2, (320 - this.font.getHeight()) - 1, leftLabel);
            graphics2.drawImage(7, (2 + this.font.stringWidth(leftLabel)) + 2, 320 - this.font.getHeight());
        }
        if (rightLabel != null) {
            this.font.drawString(graphics2, 238, (320 - this.font.getHeight()) - 1, rightLabel, (byte) 2);
            graphics2.drawImageTransformed(7, ((238 - this.font.stringWidth(rightLabel)) - SpriteRenderer.imageWidths[7]) - 2, 320 - this.font.getHeight(), 1);
        }
    }

    private void drawNewGameConfirm(Graphics2 graphics2) {
        graphics2.drawImage(1, 0, 0);
        graphics2.setColor(464145);
        graphics2.fillRect(30, 80, 180, 150);
        graphics2.setColor(4276006);
        graphics2.drawRect(30, 80, 180, 150);
        for (int i = 0; i < this.menuItems.length; i++) {
            // Lines are stacked one pixel tighter than the font height and centred on x 120 inside
            // the 180x150 box.
            this.font.drawString(graphics2, 120, 90 + ((this.font.getHeight() - 1) * i), this.menuItems[i], (byte) 1);
        }
        this.font.drawString(graphics2, 32, 230 - this.font.getHeight(), "\u662f", (byte) 0);
        this.font.drawString(graphics2, 208, 230 - this.font.getHeight(), "\u5426", (byte) 2);
    }

    public final void clearPendingKey(int key) {
        // The argument is ignored. Setting the marker stops tick from repeating the last key in
        // the scrolling views.
        this.pendingKey = -9999;
    }

    public final void onKeyPressed(int key) {
        // Every press records the key and restarts the repeat timer, even in states that ignore
        // the key; only states 8 and 9 ever replay it.
        this.pendingKey = key;
        this.keyRepeatTimer = 5;
        switch (this.host.getState()) {
            case 0:
                handleSoundQuestionKey(key);
                return;
            case 1:
                return;
            case 2:
                // Any key in state 2 moves to the main menu.
                this.host.setState((byte) 3);
                return;
            case 3:
                handleMenuKey(key);
                return;
            case 4:
            case 5:
                handleOptionKey(key);
                return;
            case 8:
                handleScrollKey(key);
                return;
            case 9:
                handleScrollKey(key);
                return;
            case 12:
                handleConfirmKey(key);
                return;
            default:
                return;
        }
    }

    private void handleSoundQuestionKey(int key) {
        switch (key) {
            // -7 and -6 both stop playback and go to the splash state 1; -7 leaves sound disabled
            // and -6 enables it. Other keys do nothing.
            case -7:
                SoundPlayer.stop();
                SoundPlayer.setEnabled(false);
                this.host.setState((byte) 1);
                return;
            case -6:
                SoundPlayer.stop();
                SoundPlayer.setEnabled(true);
                this.host.setState((byte) 1);
                return;
            default:
                return;
        }
    }

    private void updateLoading() {
        int n;
        if (this.loadIndex != 0) {
            long startMillis = GameCanvas.getTimeMillis();
            Graphics2 graphics2 = this.host.getGraphics();
            while (true) {
                if (GameCanvas.getTimeMillis() - startMillis >= 100 || this.loadIndex >= 0) {
                    break;
                }
                n = this.loadIndex;
                while (n < this.loadIndex + 5 && n < 0) {
                    graphics2.loadImage(n);
                    n++;
                }
                this.loadIndex = n;
            }
            this.loadProgress = (this.loadIndex * 100) / 0;
            return;
        }
        // On this path progress rises by one per tick from its initial 0, so after 111 ticks it
        // passes 110. The screen then moves to state 2 and starts track 0.
        this.loadProgress++;
        if (this.loadProgress > 110) {
            this.host.setState((byte) 2);
            SoundPlayer.play(0, false);
        }
    }

    private void handleMenuKey(int key) {
        String str;
        switch (key) {
            // -7 stops sound and asks the host to exit.
            case -7:
                SoundPlayer.stop();
                this.host.exit();
                return;
            case -6:
            case -5:
            case 53:
                // The action is chosen by comparing label text, so these strings must stay
                // identical to the ones built in buildMenu.
                str = this.menuItems[this.selectedIndex];
                if (str.equals("\u7ee7\u7eed\u6e38\u620f")) {
                    // Continuing sets mode 2, stops sound and enters state 11, the only path into
                    // play.
                    this.host.setMode((byte) 2);
                    SoundPlayer.stop();
                    this.host.setState((byte) 11);
                    return;
                } else if (str.equals("\u65b0\u6e38\u620f")) {
                    this.loadSavedGame = false;
                    this.selectedIndex = 0;
                    // The first entry is the continue label only when getMode() was 1. Starting
                    // over then goes through confirmation state 12; otherwise it starts directly
                    // in mode 0.
                    if (this.menuItems[0].equals("\u7ee7\u7eed\u6e38\u620f")) {
                        this.host.setState((byte) 12);
                        return;
                    }
                    SoundPlayer.stop();
                    this.host.setMode((byte) 0);
                    this.host.setState((byte) 11);
                    return;
                } else if (str.equals("\u8f7d\u5165\u6e38\u620f")) {
                    this.loadSavedGame = true;
                    // Same confirmation rule as for a new game; without it, loading enters play in
                    // mode 3.
                    if (this.menuItems[0].equals("\u7ee7\u7eed\u6e38\u620f")) {
                        this.host.setState((byte) 12);
                        return;
                    }
                    SoundPlayer.stop();
                    this.host.setMode((byte) 3);
                    this.host.setState((byte) 11);
                    this.selectedIndex = 0;
                    return;
                } else if (str.equals("\u8bbe\u7f6e")) {
                    this.host.setState((byte) 4);
                    return;
                } else if (str.equals("\u64cd\u4f5c")) {
                    this.host.setState((byte) 8);
                    return;
                } else if (str.equals("\u5173\u4e8e")) {
                    this.host.setState((byte) 9);
                    return;
                } else {
                    return;
                }
            case -2:
            case 56:
                // Down (-2 or 56) and up (-1 or 50) are clamped to the list bounds and do not
                // wrap.
                if (this.selectedIndex < this.menuItems.length - 1) {
                    this.selectedIndex++;
                    return;
                }
                return;
            case -1:
            case 50:
                if (this.selectedIndex > 0) {
                    this.selectedIndex--;
                    return;
                }
                return;
            default:
                return;
        }
    }

    private void handleOptionKey(int key) {
        boolean soundOn;
        switch (key) {
            case -7:
                // The staged value is applied only on leaving the screen. Sound is switched only
                // when the suffix disagrees with the current setting, so an unchanged value leaves
                // sound alone.
                soundOn = SoundPlayer.isEnabled();
                if (!soundOn && this.menuItems[0].endsWith(" \u5f00")) {
                    SoundPlayer.setEnabled(true);
                } else if (soundOn && this.menuItems[0].endsWith(" \u5173")) {
                    SoundPlayer.setEnabled(false);
                }
                switch (this.host.getState()) {
                    case 4:
                        if (this.menuItems[0].endsWith(" \u5f00")) {
                            this.musicRestartPending = true;
                            this.musicRestartTick = this.tickCount + 15;
                            SoundPlayer.stop();
                        }
                        this.host.setState((byte) 3);
                        return;
                    case 5:
                        this.host.setState((byte) 11);
                        return;
                    default:
                        return;
                }
            case -6:
            case -5:
            case 53:
                // Toggles the staged row between its two suffix labels without touching
                // SoundPlayer; the change takes effect only through the -7 branch.
                if (this.selectedIndex == 0) {
                    if (this.menuItems[0].endsWith(" \u5173")) {
                        this.menuItems[0] = " \u5f00";
                        return;
                    } else {
                        this.menuItems[0] = " \u5173";
                        return;
                    }
                } else if (this.selectedIndex != 1) {
                    return;
                } else {
                    if (this.menuItems[1].endsWith(" \u5173")) {
                        this.menuItems[1] = " \u5f00";
                        SoundPlayer.playTest();
                        return;
                    } else {
                        this.menuItems[1] = " \u5173";
                        return;
                    }
                }
            case -2:
            case 56:
                if (this.selectedIndex < this.menuItems.length - 1) {
                    this.selectedIndex++;
                    return;
                }
                return;
            case -1:
            case 50:
                if (this.selectedIndex > 0) {
                    this.selectedIndex--;
                    return;
                }
                return;
            default:
                return;
        }
    }

    private void handleScrollKey(int key) {
        switch (key) {
            case -7:
                // Leaving a scroll view resets the offset, so the menu reopens on its first entry.
                this.selectedIndex = 0;
                this.host.setState((byte) 3);
                return;
            case -2:
            case 56:
                // The last offset shows the final visibleItems-1 lines. When the text is shorter
                // than that, the limit is 0 or below, so down does nothing.
                if (this.selectedIndex < (this.menuItems.length - this.visibleItems) + 1) {
                    this.selectedIndex++;
                    return;
                }
                return;
            case -1:
            case 50:
                if (this.selectedIndex > 0) {
                    this.selectedIndex--;
                    return;
                }
                return;
            default:
                return;
        }
    }

    private void handleConfirmKey(int key) {
        switch (key) {
            case -7:
                // Cancelling returns to the menu; menuItems and loadSavedGame are left unchanged.
                this.host.setState((byte) 3);
                return;
            case -6:
                SoundPlayer.stop();
                // The mode comes from whichever menu entry opened the confirmation: 3 for loading
                // and 0 for a new game.
                if (this.loadSavedGame) {
                    this.host.setMode((byte) 3);
                } else {
                    this.host.setMode((byte) 0);
                }
                this.host.setState((byte) 11);
                return;
            default:
                return;
        }
    }

    private String getVersionText() {
        // When GameCanvas.isSecondKeyValid() returns true, null is returned.
        if (GameCanvas.isSecondKeyValid()) {
            return null;
        }
        String version = this.host.getAppProperty("MIDlet-Version");
        // Only a value of at least two characters with '.' at index 1 is shown. For example,
        // "1.0.2" gives "V.1.0.2", while "10.1", a blank value or a missing property gives "".
        if (version == null || version.trim().equals("") || version.length() < 2 || version.charAt(1) != '.') {
            return "";
        }
        return "V." + version;
    }
}
