import org.junit.Before;

/** Test helper: starts the game in the emulator, presses keys and reads the host's state. */
public abstract class GameTestBase {
    protected Emulator e;

    @Before
    public void start() {
        e = new Emulator("GameMidlet");
        e.waitFor(() -> e.showing("RandomSource"), 15000);
    }

    protected Object host() {
        return e.current();
    }

    protected int state() {
        return ((Number) e.field(host(), "state")).intValue();
    }

    protected void waitState(int s) {
        e.waitFor(() -> state() == s, 15000);
    }

    /** Presses and releases a key, then lets the host run a few frames. */
    protected void key(int k) {
        e.tap(k, 100);
        e.sleep(200);
    }

    protected Object mainScreen() {
        return e.field(host(), "mainScreen");
    }

    protected String[] menuItems() {
        return (String[]) e.field(mainScreen(), "menuItems");
    }

    protected boolean soundEnabled() {
        return (Boolean) e.call("SoundPlayer", "isEnabled");
    }

    /** Answers the sound question with soundKey, sits through splash and loading, opens the menu. */
    protected void toMenu(int soundKey) {
        key(soundKey);
        waitState(2);
        key('5');
        waitState(3);
    }

    /** Moves the menu cursor down n entries and selects the entry. */
    protected void choose(int n) {
        for (int i = 0; i < n; i++) {
            key(Emulator.DOWN);
        }
        key('5');
    }
}
