import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** The front end: sound question, splash and loading, main menu, settings, controls, about, exit. */
public class FrontEndTest extends GameTestBase {
    @Test
    public void leftSoftKeyTurnsTheSoundOn() {
        assertEquals(0, state());
        key(Emulator.SOFT_LEFT);
        assertTrue(soundEnabled());
        assertEquals(1, state());
    }

    @Test
    public void splashAndLoadingEndInPressAnyKey() {
        key(Emulator.SOFT_RIGHT);
        waitState(13);
        waitState(2);
        key('1');
        waitState(3);
    }

    @Test
    public void menuOffersLoadOnlyWhileASaveExists() {
        toMenu(Emulator.SOFT_RIGHT);
        assertArrayEquals(new String[]{"新游戏", "设置", "操作", "关于"}, menuItems());
        e.call("SaveData", "addRecord", "DT2_", new byte[1]);
        choose(1);
        key(Emulator.SOFT_RIGHT);
        waitState(3);
        assertArrayEquals(new String[]{"新游戏", "载入游戏", "设置", "操作", "关于"}, menuItems());
    }

    @Test
    public void settingsApplyTheSoundOnLeaving() {
        toMenu(Emulator.SOFT_RIGHT);
        choose(1);
        waitState(4);
        assertTrue(menuItems()[0].endsWith(" 关"));
        key('5');
        assertTrue(menuItems()[0].endsWith(" 开"));
        assertFalse(soundEnabled());
        key(Emulator.SOFT_RIGHT);
        waitState(3);
        assertTrue(soundEnabled());
    }

    @Test
    public void controlsScrollWhileDownIsHeld() {
        toMenu(Emulator.SOFT_RIGHT);
        choose(2);
        waitState(8);
        e.press(Emulator.DOWN);
        e.sleep(1500);
        e.release(Emulator.DOWN);
        assertTrue((Integer) e.field(mainScreen(), "selectedIndex") >= 3);
        key(Emulator.SOFT_RIGHT);
        waitState(3);
    }

    @Test
    public void aboutShowsTheVersion() {
        toMenu(Emulator.SOFT_RIGHT);
        choose(3);
        waitState(9);
        assertTrue(Arrays.asList(menuItems()).contains("V.1.0.0"));
    }

    @Test
    public void rightSoftKeyInTheMenuExits() {
        toMenu(Emulator.SOFT_RIGHT);
        Object host = host();
        key(Emulator.SOFT_RIGHT);
        assertFalse((Boolean) e.field(host, "running"));
        assertFalse(e.showing("RandomSource"));
    }
}
