import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.Test;

/** The world of state 11: the first room, walking, doors, stairs and the map. */
public class WorldTest extends GameTestBase {
    /** The dark background of the HUD. */
    private static final int DARK = 0xFF071511;

    @Test
    public void newGameShowsTheIntroThenRoom101() {
        toMenu(Emulator.SOFT_RIGHT);
        key('5');
        waitState(11);
        waitPhase(0);
        e.sleep(1000);
        assertTrue(lightPixels(40, 60, 200, 170) > 0);
        key('5');
        e.waitFor(() -> phase() != 0, 15000);
        assertEquals(0, ((Number) gameField("floorIndex")).intValue());
        assertEquals(0, ((Number) gameField("levelIndex")).intValue());
        assertEquals(60, gameField("playerX"));
        assertEquals(100, ((Number) gameField("bombTimer")).intValue());
        // HUD: portrait, health bar, the map's icon next to the selected save book, and its name
        int[] p = e.pixels();
        assertNotEquals(DARK, p[270 * 240 + 20]);
        assertNotEquals(DARK, p[290 * 240 + 27]);
        assertNotEquals(DARK, p[280 * 240 + 190]);
        assertTrue(lightPixels(90, 292, 190, 312) > 0);
    }

    @Test
    public void walkingStopsAtTheCabinet() {
        play();
        hold(Emulator.UP, 1000);
        hold(Emulator.RIGHT, 1500);
        // the cabinet of room 101 stands at x 120..160 by the back wall
        int x = ((Number) gameField("playerX")).intValue();
        assertTrue("x " + x, x > 80 && x < 120);
        assertEquals(0, ((Number) gameField("levelIndex")).intValue());
    }

    @Test
    public void rightDoorLeadsToRoom102WithItsTitle() {
        play();
        hold(Emulator.RIGHT, 6500);
        assertEquals(1, ((Number) gameField("levelIndex")).intValue());
        assertEquals("房间102", gameField("roomTitle"));
        // the save tip comes first; the title is drawn once it is dismissed
        dismiss();
        e.sleep(500);
        assertTrue(lightPixels(80, 28, 160, 50) > 0);
    }

    @Test
    public void stairsLeadToTheSecondFloorAndBack() {
        play();
        // Skips the walk across floor 1 (its demons and scenes): the door of room 101 is
        // pointed at room 113 by reflection.
        Array.setByte(e.field(e.type("LevelData"), "doorTargetRoom"), 0, (byte) 12);
        hold(Emulator.RIGHT, 6500);
        dismiss();
        assertEquals(12, ((Number) gameField("levelIndex")).intValue());
        // the stairs open once the axe is taken from the chest at x 100 and its scene has played
        hold(Emulator.RIGHT, 300);
        key('5');
        boolean[] flags = (boolean[]) e.field(e.type("LevelData"), "flags");
        e.waitFor(() -> flags[24] && phase() == 1, 30000);
        // the stair door is in the back wall of room 113 at x 200..240: along the wall to it
        walkUntilPhase(Emulator.UP, Emulator.RIGHT, 3);
        assertEquals(1, ((Number) gameField("floorIndex")).intValue());
        waitPhase(1);
        assertEquals(1, ((Number) gameField("levelIndex")).intValue());
        // the stairs down are in the floor of room 202 at x 190..250; Anna arrives at 320
        walkUntilPhase(Emulator.DOWN, Emulator.LEFT, 3);
        waitPhase(1);
        assertEquals(0, ((Number) gameField("floorIndex")).intValue());
        assertEquals(12, ((Number) gameField("levelIndex")).intValue());
    }

    @Test
    public void mapShowsTheVisitedRoomsAndAnna() {
        play();
        hold(Emulator.RIGHT, 6500);
        dismiss();
        // the map is the second item of the inventory
        key('#');
        key('0');
        waitPhase(5);
        e.sleep(300);
        int[] p = e.pixels();
        int yellow = 0, white = 0;
        for (int y = 101; y < 176; y++) {
            for (int x = 59; x < 184; x++) {
                yellow += p[y * 240 + x] == 0xFFFFFF00 ? 1 : 0;
                white += p[y * 240 + x] == 0xFFFFFFFF ? 1 : 0;
            }
        }
        assertTrue(yellow > 0);
        // inside the frame: the outlines of the two visited rooms, 58 pixels each
        assertTrue("white " + white, white > 100);
        key('0');
        waitPhase(1);
    }

    /** Holds key a, then also key b, until the game is in phase p. */
    private void walkUntilPhase(int a, int b, int p) {
        e.press(a);
        e.sleep(500);
        e.press(b);
        waitPhase(p);
        e.release(b);
        e.release(a);
    }

    /** A new game, with the first message dismissed. */
    private void play() {
        newGame();
        dismiss();
    }

    /** Dismisses a message box (5 works after its first 10 frames) and waits for play. */
    private void dismiss() {
        e.sleep(1000);
        key('5');
        waitPhase(1);
    }

    /** Counts the pixels brighter than mid grey in the given box. */
    private int lightPixels(int x0, int y0, int x1, int y1) {
        int[] p = e.pixels();
        int n = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                int c = p[y * 240 + x];
                n += ((c >> 16) & 0xFF) + ((c >> 8) & 0xFF) + (c & 0xFF) > 600 ? 1 : 0;
            }
        }
        return n;
    }
}
