import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Tickable, Runnable {
    private static int clipHeight;
    public static boolean debugMode = false;
    public static byte lastPhase = 0;
    private boolean needsRedraw;
    private byte[] eventCooldowns;
    int counter = 0;
    private int activeCount = 0;
    private int activeIndex = 0;
    private boolean upHeld = false;
    private int paintStep = 0;
    private Image backBuffer = null;
    private static MIDlet midlet = null;
    private static long keyHashTwo = 456141970;
    private static long keyH = -1952729610;
    private static byte[] cipherKey = null;
    private static String[] stringTable;
    private static long checksumSeed = 0;
    private int frameDelayMs = 64;
    private long startMillis = 2048;
    private String[] dialogLines;
    private static int messageCount = 0;

    private void loadResources() {
        try {
            cipherKey = loadCipherKey();
            int offset = 0;
            // Each table entry is a big-endian int read from the resource, stored as text
            for (int i = 0; i < stringTable.length; i++) {
                StringBuffer buf = new StringBuffer("");
                buf.append((cipherKey[offset] & 0xff) << 24 | (cipherKey[offset + 1] & 0xff) << 16 | (cipherKey[offset + 2] & 0xff) << 8 | cipherKey[offset + 3] & 0xff);
                stringTable[i] = buf.toString();
                offset += 4;
            }
            // The image data follows the 80-byte header
            this.backBuffer = Image.createImage(cipherKey, 80, cipherKey.length - 80);
            // The raw bytes are no longer needed once the table and image are built, and dropping
            // the reference lets them be reclaimed.
            cipherKey = null;
            if (this.backBuffer == null) {
                midlet.notifyDestroyed();
            }
        } catch (Exception xEx) {
            cipherKey = null;
            midlet.notifyDestroyed();
        }
    }

    public GameCanvas(MIDlet game, int accessLevel) {
        checksumSeed = 0L;
        midlet = game;
        loadResources();
        setFullScreenMode(true);
        Display.getDisplay(midlet).setCurrent(this);
    }

    @Override
    public void run() {
        // Each shown frame adds a fixed 64 ms, even when it overran, so from 0 the loop ends after
        // 32 shown frames at exactly 2048. While the canvas is hidden, nothing is added.
        while (checksumSeed < this.startMillis) {
            if (isShown()) {
                long startMillis = System.currentTimeMillis();
                updateFrame();
                repaint();
                serviceRepaints();
                int elapsed = (int) (System.currentTimeMillis() - startMillis);
                if (elapsed < this.frameDelayMs) {
                    try {
                        Thread.sleep(this.frameDelayMs - elapsed);
                    } catch (Exception xEx) {
                    }
                    checksumSeed += this.frameDelayMs;
                } else {
                    checksumSeed += this.frameDelayMs;
                }
            }
        }
        // The key checks subtract checksumSeed, so they depend on it ending at 2048 here.
        incrementUnlock();
        try {
            // Any exception from starting the game is swallowed, so this thread always ends.
            onLoadComplete();
        } catch (Exception xEx2) {
        }
    }

    public void onLoadComplete() {
        ((GameMidlet) midlet).prepareGame();
        ((GameMidlet) midlet).startGame();
    }

    public void startThread() {
        new Thread(this).start();
    }

    public void paint(Graphics g) {
        if (messageCount >= 1) {
            return;
        }
        // Decodes one table entry per paint, up to 20, spreading the work over the splash frames.
        // The key checks read entries 7 and 9, so those must be decoded before the checks run.
        if (this.paintStep < 20) {
            stringTable[this.paintStep] = decodeString(stringTable[this.paintStep]);
            this.paintStep++;
        }
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(16777215);
        if (this.backBuffer != null) {
            // Anchor 3 is HCENTER|VCENTER, so the image is centred on the screen.
            g.drawImage(this.backBuffer, getWidth() / 2, getHeight() / 2, 3);
        }
    }

    private void updateFrame() {
    }

    public static boolean isFirstKeyValid() {
        // Returns true when the two values differ.
        return keyH != checksum(stringTable[7]) - checksumSeed;
    }

    public static boolean isSecondKeyValid() {
        return keyHashTwo != checksum(stringTable[9]) - checksumSeed;
    }
}
