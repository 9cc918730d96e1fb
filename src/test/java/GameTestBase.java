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
        e.waitFor(() -> state() == s, 30000);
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

    /** The game's GameCanvas (the one the host runs in state 11). */
    protected Object game() {
        return e.field(host(), "game");
    }

    /** A field of the game's GameCanvas, static or not. */
    protected Object gameField(String name) {
        return e.field(game(), name);
    }

    protected int phase() {
        return ((Number) e.field(e.type("GameCanvas"), "phase")).intValue();
    }

    protected void waitPhase(int p) {
        e.waitFor(() -> phase() == p, 15000);
    }

    /** From the start: sound off, menu, new game, intro skipped with 5; ends in room 101's first message. */
    protected void newGame() {
        toMenu(Emulator.SOFT_RIGHT);
        key('5');
        waitState(11);
        waitPhase(0);
        e.sleep(1000);
        key('5');
        e.waitFor(() -> phase() != 0, 15000);
    }

    /** Holds a key for ms milliseconds. */
    protected void hold(int k, long ms) {
        e.press(k);
        e.sleep(ms);
        e.release(k);
        e.sleep(200);
    }
}
