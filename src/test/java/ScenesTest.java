import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Demons, traps, the scripted scenes and the ending. Floor 1 is played by keys. Rooms behind
 * puzzle chains are reached with the private helper through(door): it pauses the game and makes
 * Anna pass the given door as if she had walked into it (the game's own enterRoom), the smallest
 * step that skips the puzzles in between.
 */
public class ScenesTest extends GameTestBase {

    /** Whether stepToward also holds UP or DOWN; a chasing demon comes to Anna's row by itself. */
    private boolean stepUpAndDown = true;

    /** A trap set with 0 shows its setup bar, fires and catches the demon of room 103, which holds the room's keys. */
    @Test
    public void trapStruggleAndTheKeysOfRoom103() {
        newGame();
        dismiss();
        pickUpRingTrap();
        // only one trap at a time: a second 0 sets it again, the first is gone
        key('0');
        int first = num("trapSetupEnd");
        key('0');
        assertTrue(num("trapSetupEnd") > first);
        assertEquals(num("trapSetupEnd") + 2, num("triggerFrame"));
        e.waitFor(() -> num("triggerFrame") == -1, 10000);

        throughRightDoor();
        assertEquals("save tip", 46, num("portraitImage"));
        dismiss();
        throughRightDoor();
        assertEquals(103, room());
        // the map marks the doors: blue where open, red on 103's way on while its demon lives
        select(19);
        key('0');
        waitPhase(5);
        e.sleep(300);
        int red = 0, blue = 0;
        for (int p : e.pixels()) {
            red += p == 0xFFFF0000 ? 1 : 0;
            blue += p == 0xFF0000FF ? 1 : 0;
        }
        assertTrue("red " + red + ", blue " + blue, red > 0 && blue > 0);
        key('0');
        waitPhase(1);
        select(23);
        // the demon grabs Anna; 5 struggles free before health runs out
        grabbedBy(0);
        struggleFree();
        int health = num("bombTimer");
        assertTrue(health < 100 && health > 0);
        assertEquals(0, num("frameCounter"));
        key('0');
        assertEquals("\u8bbe\u7f6e\u9677\u9631", gameField("hintText"));
        assertTrue(num("barWidth") > 0);
        e.waitFor(() -> enemyState(0) == 4, 5000);
        e.waitFor(() -> enemyState(0) == 5, 5000);
        e.sleep(300);
        assertTrue(item(4) < 0 && item(5) < 0);
        assertTrue(flag(5));
    }

    /** Scene 0 (the first demon of room 105), scene 9 (the ghost of room 108), scene 1 (the girl of 112), scene 2 (item 33). */
    @Test
    public void scenesOfTheFirstFloor() {
        newGame();
        dismiss();
        pickUpRingTrap();
        throughRightDoor();
        dismiss();
        through(6);
        assertEquals(105, room());
        e.waitFor(() -> phase() == 6 && num("lastChoice") == 0, 5000);
        sceneEnds(0, 13, 60000);
        // scene 0 gives the ring trap 25 for 23 and kills the demon with it
        assertTrue(item(25) < 0);
        assertEquals(5, enemyState(1));

        through(13);
        assertEquals(108, room());
        sceneEnds(9, 3, 30000);

        through(22);
        assertEquals(112, room());
        sceneEnds(1, 5, 30000);

        through(18);
        assertEquals(113, room());
        walkToX(100);
        key('5');
        sceneEnds(2, 5, 30000);
        assertTrue(flag(24));
    }

    /** Floor 2: scene 3 (201), scene 10 and the doors of 209, scene 4 and the door of 214, the doors of 204, scene 5 (item 45). */
    @Test
    public void scenesAndRewardsOfTheSecondFloor() {
        newGame();
        dismiss();
        pickUpRingTrap();
        throughRightDoor();
        dismiss();
        through(25);
        assertEquals(202, room());
        through(26);
        assertEquals(201, room());
        // Anna comes in on the right; the girl stands on the left
        walkToX(200);
        sceneEnds(3, 5, 30000);
        assertTrue(item(14) < 0);
        select(23);

        through(30);
        assertEquals(204, room());
        killDemon(0);
        assertTrue(flag(32) && flag(36));

        through(43);
        assertEquals(209, room());
        sceneEnds(10, 3, 30000);
        killDemon(1);
        if (enemyState(2) != 5) {
            killDemon(2);
        }
        assertTrue(flag(42) && flag(43));

        through(52);
        assertEquals(214, room());
        sceneEnds(4, 9, 30000);
        killDemon(3);
        assertTrue(flag(54));
        assertEquals("\u623f\u95f4215\u5df2\u6253\u5f00.", ((String[]) gameField("menuLabels"))[0]);

        through(37);
        assertEquals(205, room());
        walkToX(340);
        key('5');
        sceneEnds(5, 7, 30000);
        assertTrue(flag(56));
    }

    /**
     * Floor 3: the last-floor line, the weapon line at the first grab in 301, only the proximity
     * trap hurts, the door of 301, scene 6 (302), scene 7 (303), scene 11 and the doors of 304, the
     * puppets of 305 (scene 12, health drains until they are bound).
     */
    @Test
    public void scenesAndRulesOfTheThirdFloor() {
        newGame();
        dismiss();
        pickUpRingTrap();
        throughRightDoor();
        dismiss();
        through(25);
        fetchProximityTrap();
        through(57);
        assertEquals(301, room());
        assertTrue(dialogText().contains("\u6700\u540e\u4e00\u5c42"));
        dismiss();

        // 301's floor door (back to 215) lies between Anna and the demon, and DOWN held on it takes
        // her through: here she walks to the demon left and right only.
        stepUpAndDown = false;
        grabbedBy(0);
        assertEquals(13, phase());
        assertEquals(45, num("portraitImage"));
        dismiss();
        struggleFree();
        select(23);
        key('0');
        e.waitFor(() -> num("triggerFrame") == -1, 10000);
        assertTrue(enemyState(0) < 4);
        select(45);
        killDemon(0);
        assertTrue(flag(58));
        stepUpAndDown = true;

        through(54);
        assertEquals(302, room());
        sceneEnds(6, 13, 60000);
        assertTrue(item(46) < 0 && item(51) < 0 && flag(60));
        select(45);

        through(58);
        assertEquals(303, room());
        killDemon(1);
        sceneEnds(7, 7, 30000);
        assertTrue(item(47) < 0);
        select(45);

        through(65);
        assertEquals(304, room());
        sceneEnds(11, 3, 30000);
        killDemon(2);
        if (enemyState(3) != 5) {
            killDemon(3);
        }
        assertTrue(flag(62) && flag(63));

        through(66);
        assertEquals(305, room());
        dismiss();
        e.waitFor(() -> phase() == 6 && num("lastChoice") == 12, 30000);
        waitPhase(1);
        int health = num("bombTimer");
        e.sleep(2000);
        assertTrue(num("bombTimer") < health);
        // The rope (item 16) comes from a puzzle chain of floor 2: it is handed over directly.
        key(Emulator.SOFT_RIGHT);
        waitPhase(7);
        e.invoke(game(), "pickupItem", (byte) 16);
        key('5');
        waitPhase(1);
        walkToX(220);
        hold(Emulator.UP, 600);
        select(16);
        key('0');
        dismiss();
        assertTrue(((boolean[]) e.field(e.type("LevelData"), "puzzleSolved"))[13]);
        health = num("bombTimer");
        e.sleep(2000);
        assertEquals(health, num("bombTimer"));
    }

    /**
     * Room 306: scene 13, the demon revived by scene 8 once it falls first, three hits on little
     * Anna with the proximity trap, scene 14, the good ending, the credits and the main menu.
     */
    @Test
    public void finalRoomAndTheGoodEnding() {
        newGame();
        dismiss();
        throughRightDoor();
        dismiss();
        through(25);
        fetchProximityTrap();
        through(57);
        dismiss();
        // The five ship pieces lie behind puzzles on all floors: they are marked as taken directly.
        byte[] types = (byte[]) e.field(e.type("LevelData"), "itemTypes");
        for (int id = 56; id <= 60; id++) {
            types[id] = (byte) -types[id];
        }
        through(67);
        assertEquals(306, room());
        sceneEnds(13, 9, 60000);
        select(45);
        // Each time the demon falls, little Anna walks to the room's centre, where scene 8 revives
        // it; a trap waiting at the centre on her row hits her as she leaves.
        boolean revived = false;
        boolean set = false;
        long end = System.currentTimeMillis() + 180000;
        while (num("keyCount") > 0) {
            assertTrue("three hits", System.currentTimeMillis() < end);
            if (num("frameCounter") == 3) {
                // freed, Anna faces the demon: a trap now catches it
                struggleFree();
                key('0');
                set = false;
            } else if (phase() == 1 && enemyState(4) >= 4 && !set) {
                if (Math.abs(num("playerX") - 198) > 5) {
                    walkToX(193);
                    hold(Emulator.RIGHT, 60);
                }
                int dy = num("exitY") - num("cameraY2");
                if (Math.abs(dy) > 4) {
                    e.tap(dy > 0 ? Emulator.DOWN : Emulator.UP, 60);
                } else if (Math.abs(num("cursorSave") - 240) < 60) {
                    key('0');
                    set = true;
                }
            } else if (phase() == 1 && enemyState(4) < 4 && num("triggerFrame") == -1) {
                stepToward(4);
            } else if (phase() == 6 && num("lastChoice") == 8) {
                revived = true;
            }
            e.sleep(50);
        }
        assertTrue(revived);
        e.waitFor(() -> step(14) >= 0, 10000);
        e.waitFor(() -> phase() == 10, 30000);
        assertTrue(String.join("", (String[]) gameField("menuItems")).contains("\u5b89\u5168\u7684\u79bb\u5f00"));
        e.waitFor(() -> phase() == 11, 120000);
        e.sleep(500);
        key('5');
        waitState(3);
        assertEquals("\u65b0\u6e38\u620f", menuItems()[0]);
    }

    // ---- helpers ----

    private int num(String field) {
        return ((Number) gameField(field)).intValue();
    }

    private int room() {
        return (num("floorIndex") + 1) * 100 + num("levelIndex") + 1;
    }

    private int item(int id) {
        return ((byte[]) e.field(e.type("LevelData"), "itemTypes"))[id];
    }

    private boolean flag(int id) {
        return ((boolean[]) e.field(e.type("LevelData"), "flags"))[id];
    }

    /** State of enemy i of the current floor. */
    private int enemyState(int i) {
        return ((byte[]) e.field(e.type("LevelData"), "enemyStates"))[i];
    }

    private int step(int scene) {
        return ((byte[]) gameField("sceneSteps"))[scene];
    }

    /** Waits until scene reaches its last step and play (phase 1) resumes. */
    private void sceneEnds(int scene, int lastStep, long ms) {
        e.waitFor(() -> step(scene) >= 0, 10000);
        e.waitFor(() -> step(scene) >= lastStep && phase() == 1, ms);
    }

    /** Selects item id in the inventory with * and #. */
    private void select(int id) {
        byte[] ids = (byte[]) gameField("activeIds");
        int slot = 0;
        while (ids[slot] != id) {
            slot++;
        }
        while (num("activeIndex") != slot) {
            key(num("activeIndex") < slot ? '#' : '*');
        }
    }

    /** Takes the proximity trap (item 45) in room 205 (floor 2), which plays scene 5. */
    private void fetchProximityTrap() {
        through(37);
        assertEquals(205, room());
        walkToX(340);
        key('5');
        sceneEnds(5, 7, 30000);
    }

    private String dialogText() {
        return String.join("", (String[]) gameField("dialogLines"));
    }

    /** Walks into enemy i of the floor until it grabs Anna, struggles free with 5, and traps it with 0. */
    private void killDemon(int i) {
        grabbedBy(i);
        struggleFree();
        key('0');
        e.waitFor(() -> enemyState(i) == 5, 10000);
        e.sleep(300);
    }

    private void struggleFree() {
        while (num("frameCounter") == 3) {
            e.tap('5', 40);
            e.sleep(40);
        }
    }

    /** Walks toward enemy i of the floor until it grabs Anna. */
    private void grabbedBy(int i) {
        long end = System.currentTimeMillis() + 60000;
        while (num("frameCounter") != 3) {
            assertTrue("grabbed", System.currentTimeMillis() < end);
            stepToward(i);
        }
        e.sleep(200);
    }

    /**
     * Walks a step toward enemy i of the floor. The keys stay down until Anna has moved (at most a
     * second): a press and release that reach the game in the same frame move her not at all.
     */
    private void stepToward(int i) {
        short[] ex = (short[]) e.field(e.type("LevelData"), "enemyPosX");
        short[] ey = (short[]) e.field(e.type("LevelData"), "enemyPosY");
        int x = num("playerX");
        int y = num("cameraY2");
        int kx = ex[i] > x ? Emulator.RIGHT : Emulator.LEFT;
        int ky = ey[i] > y ? Emulator.DOWN : Emulator.UP;
        e.press(kx);
        if (stepUpAndDown && Math.abs(ey[i] - y) > 4) {
            e.press(ky);
        }
        e.sleep(100);
        long end = System.currentTimeMillis() + 1000;
        while (num("playerX") == x && num("cameraY2") == y && System.currentTimeMillis() < end) {
            e.sleep(10);
        }
        e.release(kx);
        e.release(ky);
    }

    /** Closes a message box (phase 13) with 5. */
    private void dismiss() {
        e.waitFor(() -> phase() == 13, 15000);
        e.sleep(800);
        key('5');
        waitPhase(1);
    }

    /** Takes the ring trap (item 23) from the cabinet of room 101; it is then the selected item. */
    private void pickUpRingTrap() {
        walkToX(140);
        key('5');
        assertTrue(item(23) < 0);
    }

    /** Holds left or right until Anna stands within 5 pixels of x. */
    private void walkToX(int x) {
        int k = num("playerX") < x ? Emulator.RIGHT : Emulator.LEFT;
        e.press(k);
        e.waitFor(() -> Math.abs(num("playerX") - x) <= 5 || phase() != 1, 30000);
        e.release(k);
        e.sleep(200);
    }

    /** Holds right until the room changes. */
    private void throughRightDoor() {
        int r = room();
        e.press(Emulator.RIGHT);
        e.waitFor(() -> room() != r, 30000);
        e.release(Emulator.RIGHT);
        e.sleep(200);
    }

    /**
     * Passes door (a LevelData door id) from wherever Anna is: pauses, runs the game's enterRoom
     * for the door's object, and resumes unless the door started a scene or a stair walk.
     */
    private void through(int door) {
        key(Emulator.SOFT_RIGHT);
        waitPhase(7);
        byte[] types = (byte[]) e.field(e.type("SpriteRenderer"), "actionTypes");
        byte[] args = (byte[]) e.field(e.type("SpriteRenderer"), "actionArgs");
        short[] start = (short[]) e.field(e.type("SpriteRenderer"), "actionStart");
        int obj = 0;
        while (!(start[obj] < start[obj + 1] && types[start[obj]] == 1 && args[start[obj] + 1] == door)) {
            obj++;
        }
        e.invoke(game(), "enterRoom", obj);
        if (phase() == 7) {
            key('5');
        }
        e.waitFor(() -> phase() != 3 && phase() != 7, 15000);
    }
}
