import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Starting the game: the loader shows its logo, decodes its table and hands over to the host. */
public class LoaderTest {
    @Test
    public void loaderFinishesWithItsChecksHolding() {
        Emulator e = new Emulator("GameMidlet");
        e.waitFor(() -> e.showing("GameCanvas"), 5000);
        e.waitFor(() -> e.showing("RandomSource"), 10000);
        assertEquals(Boolean.FALSE, e.call("GameCanvas", "isFirstKeyValid"));
        assertEquals(Boolean.FALSE, e.call("GameCanvas", "isSecondKeyValid"));
    }
}
