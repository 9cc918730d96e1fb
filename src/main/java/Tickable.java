/**
 * The calls the host makes on its current screen. MainScreen and the game GameCanvas implement it.
 */
public interface Tickable {
    /** Advances the screen by one 64 ms frame. */
    void tick();

    /** Draws the frame into the host's persistent buffer, which is not cleared between frames. */
    void paint(Graphics2 g);

    /** A key went down; key is one of the codes -1..-7, '0'..'9', '*', '#' or a raw device code. */
    void onKeyPressed(int key);

    /** A key went up. */
    void clearPendingKey(int key);

    /** State-entry hook, called by setState as soon as the screen is made current. */
    void buildMenu();

    /** Called by setState after buildMenu. */
    void enter();

    /** Called when the canvas is hidden. */
    void stopSound();
}
