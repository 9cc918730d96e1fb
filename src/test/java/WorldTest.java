import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The world of state 11: the first room, walking, doors, stairs and the map. */
public class WorldTest extends GameTestBase {
    @Test
    public void newGameShowsTheIntroThenRoom101() {
        newGame();
        assertEquals(0, ((Number) gameField("floorIndex")).intValue());
        assertEquals(0, ((Number) gameField("levelIndex")).intValue());
        assertEquals(60, gameField("playerX"));
        assertEquals(100, ((Number) gameField("bombTimer")).intValue());
    }
}
