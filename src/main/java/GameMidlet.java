import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. startApp shows the loader, which after its 32 frames calls prepareGame and then
 * startGame on its own thread.
 */
public class GameMidlet extends MIDlet {
    private boolean loaderStarted = false;
    private RandomSource host;

    protected void startApp() {
        // Later startApp calls, after a pause, only resume: the host and its loop keep running.
        if (!this.loaderStarted) {
            this.loaderStarted = true;
            new GameCanvas(this, 0).startThread();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /**
     * Builds the host, which builds its buffer, Graphics2, MainScreen and game GameCanvas. The
     * loader swallows any exception thrown here, so it is printed first.
     */
    public void prepareGame() {
        try {
            this.host = new RandomSource(this);
        } catch (RuntimeException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /** Shows the host in state 0 and starts its frame loop. */
    public void startGame() {
        try {
            Display.getDisplay(this).setCurrent(this.host);
            this.host.setState((byte) 0);
            this.host.start();
        } catch (RuntimeException e) {
            e.printStackTrace();
            throw e;
        }
    }
}
