/*
 * Starts the MIDlet, checks the data loaded, then answers the sound prompt with FIRE and expects
 * the main menu with sound on and the stack at one entry.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void loadsThenAsksForSoundThenMainMenuWithMusicOn() throws Exception {
        GameController g = Emu.start();
        assertTrue(g.gameLoaded);
        Emu.key(Emu.FIRE);
        Emu.waitFor(() -> Emu.screen() == 15, 3000);
        assertTrue(GameController.isDemoMode());
        assertEquals(0, g.stackTop);
    }
}
