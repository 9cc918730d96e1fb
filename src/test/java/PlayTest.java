import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Playing: messages, searching, items, the inventory, saving, the pause menu and game over. */
public class PlayTest extends GameTestBase {
    @Test
    public void newGameAsksFirstWhileAGameIsInProgress() {
        play();
        hold(Emulator.RIGHT, 1200);
        key('5');
        assertEquals(Arrays.asList(18, 19, 23), inventory());
        key(Emulator.SOFT_LEFT);
        waitState(3);
        assertEquals("继续游戏", menuItems()[0]);
        choose(1);
        waitState(12);
        key(Emulator.SOFT_RIGHT);
        waitState(3);
        choose(1);
        waitState(12);
        key(Emulator.SOFT_LEFT);
        waitState(11);
        waitPhase(0);
        assertEquals(Arrays.asList(18, 19), inventory());
        assertEquals(60, gameField("playerX"));
    }

    @Test
    public void continueReturnsToTheGameLeftForTheMenu() {
        play();
        hold(Emulator.RIGHT, 500);
        int x = (Integer) gameField("playerX");
        assertTrue(x > 60);
        key(Emulator.SOFT_LEFT);
        waitState(3);
        key('5');
        waitState(11);
        assertEquals(1, phase());
        assertEquals(x, gameField("playerX"));
    }

    @Test
    public void searchPickUpAndCycleTheInventory() {
        newGame();
        e.sleep(800);
        key('5');
        waitPhase(1);
        key('5');
        assertEquals("没有什么特别的.", notice());
        hold(Emulator.RIGHT, 1200);
        key('5');
        assertEquals("你得到了一件武器, 吊环!", notice());
        assertEquals(Arrays.asList(18, 19, 23), inventory());
        assertEquals(2, gameField("activeIndex"));
        // the icon flies to the strip; the key '*' cuts the flight short
        assertEquals((byte) 23, gameField("dropItem"));
        key('*');
        assertEquals((byte) -1, gameField("dropItem"));
        assertEquals(1, gameField("activeIndex"));
        assertEquals("地图", notice());
        key('#');
        key('#');
        assertEquals(2, gameField("activeIndex"));
        assertEquals("吊环", notice());
        assertEquals(1, phase());
        // a second potion joins the first one's slot; an item taken while it still flies (the
        // statue of puzzle 15 gives a potion, then a coin) overwrites no slot
        e.invoke(game(), "pickupItem", (byte) 3);
        e.invoke(game(), "pickupItem", (byte) 14);
        e.sleep(1500);
        e.invoke(game(), "pickupItem", (byte) 34);
        e.invoke(game(), "pickupItem", (byte) 32);
        assertEquals(Arrays.asList(18, 19, 23, 3, 14, 32), inventory());
    }

    @Test
    public void keyOpensItsOwnDoorOnly() {
        play();
        // Keys 106/107 are room 103's reward for its demon; reaching them by play is too long,
        // so they are given and Anna is put in room 105 (visited, its demon gone) through door 9.
        e.invoke(game(), "pickupItem", (byte) 4);
        e.invoke(game(), "pickupItem", (byte) 5);
        ((int[]) e.field(e.type("LevelData"), "roomVisitFrame"))[4] = 1;
        ((byte[]) e.field(e.type("LevelData"), "enemyStates"))[1] = 5;
        e.invoke(game(), "enterRoom", doorObject(9));
        dismissSaveTip();
        assertEquals(4, ((Number) gameField("levelIndex")).intValue());
        hold(Emulator.RIGHT, 1000);
        assertEquals(4, ((Number) gameField("levelIndex")).intValue());
        key('*');
        key('0');
        assertEquals("锁住的.", notice());
        key('#');
        key('0');
        assertEquals("房间107已打开.", notice());
        assertEquals(Arrays.asList(18, 19, 4), inventory());
        hold(Emulator.RIGHT, 500);
        assertEquals(6, ((Number) gameField("levelIndex")).intValue());
    }

    @Test
    public void bookPagesThroughFamilyTreeDiaryAndShipPuzzle() {
        play();
        hold(Emulator.RIGHT, 6000);
        dismissSaveTip();
        assertEquals(1, ((Number) gameField("levelIndex")).intValue());
        hold(Emulator.RIGHT, 500);
        key('5');
        assertEquals("你得到了一本破碎的家谱!", notice());
        assertEquals(13, phase());
        e.sleep(800);
        key('5');
        waitPhase(1);
        key('0');
        assertEquals(4, phase());
        assertEquals("家谱", gameField("documentTitle"));
        e.sleep(500);
        key('5');
        assertEquals(1, phase());
        // The diary pages lie on the second floor; they are given. Taking one opens its page.
        e.invoke(game(), "pickupItem", (byte) 43);
        e.invoke(game(), "pickupItem", (byte) 48);
        waitPhase(4);
        assertEquals(3, gameField("documentPage"));
        assertTrue(String.join("", (String[]) gameField("menuItems")).startsWith("1895年12月24日"));
        hold(Emulator.LEFT, 100);
        assertEquals(2, gameField("documentPage"));
        assertTrue(String.join("", (String[]) gameField("menuItems")).startsWith("1895年12月23日"));
        hold(Emulator.LEFT, 100);
        assertEquals("家谱", gameField("documentTitle"));
        hold(Emulator.RIGHT, 100);
        hold(Emulator.RIGHT, 100);
        assertEquals(3, gameField("documentPage"));
        assertEquals("日志", gameField("documentTitle"));
        // the ship puzzle page once a piece is held
        e.invoke(game(), "pickupItem", (byte) 56);
        e.sleep(300);
        hold(Emulator.RIGHT, 100);
        assertEquals("船只谜题", gameField("documentTitle"));
        e.sleep(500);
        key('0');
        assertEquals(13, phase());
        assertEquals("搜集谜题的5部分来解开船的谜题. 查看日志来了解搜集的状态.", dialog());
    }

    @Test
    public void newspaperScrollsMedicineHealsMapPans() {
        play();
        // newspaper and medicine lie further on; they are given
        e.invoke(game(), "pickupItem", (byte) 41);
        key('0');
        assertEquals(4, phase());
        assertEquals("报纸", gameField("documentTitle"));
        // DOWN scrolls to the last page and no further; the text's line count depends on the
        // font's widths, so without a CJK font the page may fit and nothing scrolls.
        int last = Math.max(0, (Integer) gameField("textLineCount") - (Integer) gameField("VISIBLE_ROWS"));
        e.press(Emulator.DOWN);
        e.waitFor(() -> (Integer) gameField("textTopLine") == last, 10000);
        e.sleep(500);
        e.release(Emulator.DOWN);
        e.sleep(200);
        assertEquals(last, gameField("textTopLine"));
        // UP is held until the first line shows, however many frames that takes.
        e.press(Emulator.UP);
        e.waitFor(() -> (Integer) gameField("textTopLine") == 0, 10000);
        e.release(Emulator.UP);
        e.sleep(200);
        assertEquals(0, gameField("textTopLine"));
        key('5');
        assertEquals(1, phase());
        e.invoke(game(), "pickupItem", (byte) 3);
        key('0');
        assertEquals(Arrays.asList(18, 19, 41, 3), inventory());
        setGameField("bombTimer", (byte) 40);
        key('0');
        assertEquals("生命值已恢复.", notice());
        assertEquals(90, ((Number) gameField("bombTimer")).intValue());
        assertEquals(Arrays.asList(18, 19, 41), inventory());
        key('*');
        key('0');
        assertEquals(5, phase());
        hold(Emulator.RIGHT, 500);
        key('0');
        assertEquals(1, phase());
    }

    @Test
    public void puzzleItemsWorkOnTheirObjects() {
        play();
        // The scissors lie in room 106; they are given, and Anna is put in room 107 by door 12.
        e.invoke(game(), "pickupItem", (byte) 13);
        key('0');
        assertEquals(Arrays.asList(18, 19, 13), inventory());
        e.invoke(game(), "enterRoom", doorObject(12));
        dismissSaveTip();
        // the web hangs on the back wall at x 320..360
        hold(Emulator.LEFT, 800);
        hold(Emulator.UP, 800);
        key('0');
        assertEquals("你得到了密码纸条!", notice());
        assertEquals(Arrays.asList(18, 19, 9), inventory());
        key('0');
        assertEquals("408-562", notice());
        // The code note opens the code door in the right wall of the same room.
        hold(Emulator.RIGHT, 1500);
        assertEquals(6, ((Number) gameField("levelIndex")).intValue());
        key('0');
        assertEquals("房间109已打开.", notice());
        assertEquals(Arrays.asList(18, 19), inventory());
        hold(Emulator.RIGHT, 500);
        assertEquals(8, ((Number) gameField("levelIndex")).intValue());
    }

    @Test
    public void saveBookSavesAndTheMenuLoadsAfterARestart() {
        play();
        key('*');
        key('0');
        assertEquals("游戏已保存", notice());
        // a second save overwrites the one record
        hold(Emulator.RIGHT, 500);
        int x = (Integer) gameField("playerX");
        key('0');
        assertEquals(1, e.call("SaveData", "getRecordCount", "DT2_"));
        e.restart();
        e.waitFor(() -> e.showing("RandomSource"), 15000);
        toMenu(Emulator.SOFT_RIGHT);
        assertEquals("载入游戏", menuItems()[1]);
        choose(1);
        waitState(11);
        assertEquals(1, phase());
        assertEquals(x, gameField("playerX"));
        assertEquals(Arrays.asList(18, 19), inventory());
        // loading while a game is in progress asks first
        hold(Emulator.RIGHT, 500);
        key(Emulator.SOFT_LEFT);
        waitState(3);
        choose(2);
        waitState(12);
        key(Emulator.SOFT_LEFT);
        waitState(11);
        assertEquals(x, gameField("playerX"));
    }

    @Test
    public void saveBookRefusesWithADemonAndOnTheThirdFloor() {
        play();
        // Put in room 105 (visited) with its demon alive, then on the third floor by its stairs.
        ((int[]) e.field(e.type("LevelData"), "roomVisitFrame"))[4] = 1;
        e.invoke(game(), "enterRoom", doorObject(9));
        dismissSaveTip();
        key('*');
        key('0');
        assertEquals("在有恶魔的房间里是不能保存游戏的.", notice());
        e.invoke(game(), "enterRoom", 109);
        waitPhase(3);
        waitPhase(1);
        e.invoke(game(), "enterRoom", 141);
        waitPhase(3);
        waitPhase(13);
        e.sleep(800);
        key('5');
        waitPhase(1);
        key('0');
        assertEquals("在第3层不能保存游戏. 如果你想保存游戏请去第2层.", dialog());
        assertEquals(0, e.call("SaveData", "getRecordCount", "DT2_"));
    }

    @Test
    public void pauseMenuResumesOpensSettingsAndQuits() {
        // from room 101's first message box, and back to it
        newGame();
        assertEquals(13, phase());
        key(Emulator.SOFT_RIGHT);
        assertEquals(7, phase());
        key('5');
        assertEquals(13, phase());
        e.sleep(800);
        key('5');
        assertEquals(1, phase());
        key(Emulator.SOFT_RIGHT);
        assertEquals(7, phase());
        key('5');
        assertEquals(1, phase());
        key(Emulator.SOFT_RIGHT);
        key(Emulator.DOWN);
        key('5');
        waitState(5);
        key(Emulator.SOFT_RIGHT);
        waitState(11);
        assertEquals(7, phase());
        key(Emulator.UP);
        key('5');
        assertEquals(1, phase());
        key(Emulator.SOFT_RIGHT);
        key(Emulator.DOWN);
        key(Emulator.DOWN);
        key('5');
        waitState(3);
        assertEquals("继续游戏", menuItems()[0]);
    }

    @Test
    public void gameOverContinuesInTheRoomOrGoesToTheMenu() {
        play();
        hold(Emulator.RIGHT, 500);
        int x = (Integer) gameField("playerX");
        // Health is run out at once instead of by a demon's long grab.
        setGameField("bombTimer", (byte) 0);
        waitPhase(9);
        key('5');
        assertEquals(1, phase());
        assertEquals(100, ((Number) gameField("bombTimer")).intValue());
        assertEquals(x, gameField("playerX"));
        setGameField("bombTimer", (byte) 0);
        waitPhase(9);
        key(Emulator.DOWN);
        key('5');
        waitState(3);
        assertFalse("继续游戏".equals(menuItems()[0]));
    }

    /** From the start to phase 1 in room 101. */
    private void play() {
        newGame();
        e.sleep(800);
        key('5');
        waitPhase(1);
    }

    /** The save tip shown at the first door after a new game. */
    private void dismissSaveTip() {
        waitPhase(13);
        assertEquals("要保存游戏状态, 选择保存之书, 然后按0号键.", dialog());
        e.sleep(800);
        key('5');
        waitPhase(1);
    }

    private String notice() {
        return String.join("", (String[]) gameField("menuLabels"));
    }

    private String dialog() {
        return String.join("", (String[]) gameField("dialogLines"));
    }

    private List<Integer> inventory() {
        List<Integer> ids = new ArrayList<Integer>();
        for (byte id : (byte[]) gameField("activeIds")) {
            if (id != -1) {
                ids.add((int) id);
            }
        }
        return ids;
    }

    /** The map object of the door with the given door id. */
    private int doorObject(int door) {
        short[] start = (short[]) e.field(e.type("SpriteRenderer"), "actionStart");
        byte[] types = (byte[]) e.field(e.type("SpriteRenderer"), "actionTypes");
        byte[] args = (byte[]) e.field(e.type("SpriteRenderer"), "actionArgs");
        for (int o = 0; o < start.length - 1; o++) {
            if (start[o + 1] - start[o] == 2 && types[start[o]] == 1 && args[start[o] + 1] == door) {
                return o;
            }
        }
        throw new AssertionError("no door " + door);
    }

    private void setGameField(String name, Object value) {
        try {
            Field f = game().getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(game(), value);
        } catch (ReflectiveOperationException x) {
            throw new RuntimeException(x);
        }
    }
}
