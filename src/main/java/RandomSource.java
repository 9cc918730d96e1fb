import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The host: a full-screen canvas that runs the frame loop. It owns the persistent 240x320 buffer
 * with its Graphics2, the one MainScreen and the one game GameCanvas. The current screen is the
 * game in state 11 and MainScreen in every other state.
 */
public final class RandomSource extends Canvas implements Runnable {
    /** The fixed frame step; the screens count ticks, so no tick is ever skipped. */
    private static final int FRAME_MS = 64;
    private static final Random random = new Random();
    /** Device codes of the left and right soft keys; -6/-7 is the common pair. */
    private static final int[] LEFT_SOFT_KEYS = {-6, -21, 21, -202};
    private static final int[] RIGHT_SOFT_KEYS = {-7, -22, 22, -203};
    private final GameMidlet midlet;
    private final Image buffer;
    private final Graphics2 graphics;
    private final MainScreen mainScreen;
    private final GameCanvas game;
    private Tickable current;
    private byte state = 0;
    /** 0 new game or none, 1 a game is suspended, 2 continue requested, 3 load requested. */
    private byte mode = 0;
    /** Key events from the event thread, each {code, 1 pressed or 0 released}. */
    private final Vector<int[]> keyQueue = new Vector<int[]>();
    private volatile boolean running;

    public RandomSource(GameMidlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        this.buffer = Image.createImage(240, 320);
        this.graphics = new Graphics2(this.buffer.getGraphics());
        this.mainScreen = new MainScreen(this);
        this.game = new GameCanvas(this);
        this.current = this.mainScreen;
    }

    /** Starts the frame loop thread. */
    public void start() {
        this.running = true;
        new Thread(this).start();
    }

    public void run() {
        while (this.running) {
            long start = System.currentTimeMillis();
            deliverKeys();
            this.current.tick();
            // Some screens leave a clip set; the buffer itself is never cleared.
            this.graphics.resetClip();
            this.current.paint(this.graphics);
            repaint();
            serviceRepaints();
            long elapsed = System.currentTimeMillis() - start;
            if (elapsed < FRAME_MS) {
                try {
                    Thread.sleep(FRAME_MS - elapsed);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /** Hands the queued key events to the current screen, on the loop thread, before the tick. */
    private void deliverKeys() {
        while (true) {
            int[] event;
            synchronized (this.keyQueue) {
                if (this.keyQueue.isEmpty()) {
                    return;
                }
                event = this.keyQueue.elementAt(0);
                this.keyQueue.removeElementAt(0);
            }
            if (event[1] == 1) {
                this.current.onKeyPressed(event[0]);
            } else {
                this.current.clearPendingKey(event[0]);
            }
        }
    }

    protected void paint(Graphics g) {
        g.drawImage(this.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected void keyPressed(int keyCode) {
        queueKey(translateKey(keyCode), 1);
    }

    protected void keyReleased(int keyCode) {
        queueKey(translateKey(keyCode), 0);
    }

    private void queueKey(int code, int pressed) {
        synchronized (this.keyQueue) {
            this.keyQueue.addElement(new int[]{code, pressed});
        }
    }

    /**
     * Turns a device key code into the codes the screens read: digits, '*' and '#' as they are,
     * soft keys -6/-7, game actions -1 up, -2 down, -3 left, -4 right, -5 fire, else the raw code.
     */
    private int translateKey(int keyCode) {
        if ((keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) || keyCode == KEY_STAR || keyCode == KEY_POUND) {
            return keyCode;
        }
        // Soft keys are tested first: on some devices their codes also map to a game action.
        for (int i = 0; i < LEFT_SOFT_KEYS.length; i++) {
            if (keyCode == LEFT_SOFT_KEYS[i]) {
                return -6;
            }
            if (keyCode == RIGHT_SOFT_KEYS[i]) {
                return -7;
            }
        }
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
        }
        switch (action) {
            case UP:
                return -1;
            case DOWN:
                return -2;
            case LEFT:
                return -3;
            case RIGHT:
                return -4;
            case FIRE:
                return -5;
            default:
                return keyCode;
        }
    }

    protected void hideNotify() {
        this.current.stopSound();
    }

    public byte getState() {
        return this.state;
    }

    /**
     * Makes the screen for state s current and calls its entry hooks at once, since MainScreen
     * reads its menu in the next paint. Entering 11 first starts a new game for mode 0 or loads
     * the save for mode 3; modes 1 and 2 resume the same game. The mode is read before buildMenu,
     * which turns mode 2 into 0.
     */
    public void setState(byte s) {
        this.state = s;
        if (s == 11) {
            this.current = this.game;
            if (this.mode == 0) {
                this.game.startNewGame();
            } else if (this.mode == 3) {
                this.game.loadGame();
            }
        } else {
            this.current = this.mainScreen;
        }
        this.current.buildMenu();
        this.current.enter();
    }

    public byte getMode() {
        return this.mode;
    }

    public void setMode(byte m) {
        this.mode = m;
    }

    /** Returns a uniform value in 0..n-1. */
    public static int nextInt(int n) {
        return random.nextInt(n);
    }

    /** The persistent drawing wrapper over the buffer, with the image bank. */
    public Graphics2 getGraphics() {
        return this.graphics;
    }

    /** Stops the loop and ends the MIDlet. */
    public void exit() {
        this.running = false;
        try {
            this.midlet.destroyApp(true);
        } catch (Exception e) {
        }
        this.midlet.notifyDestroyed();
    }

    public String getAppProperty(String key) {
        return this.midlet.getAppProperty(key);
    }
}
