/*
 * Turns sound off and on from the main menu. It checks that exactly one of items 32 and 33 is
 * enabled at a time, that isDemoMode follows the switch, and that turning sound on plays a sound
 * right away.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoundTest {
    @Test
    public void soundOffAndOnSwapTheItemsAndStopAndStartTheMusic() throws Exception {
        GameController g = Emu.mainMenu();
        Emu.waitFor(() -> Emu.output().contains("soundBank[idx]:main.mid"), 3000);
        ChoiceList menu = g.currentScreen();
        assertFalse(menu.isEnabledAt(menu.indexOfId(32)));

        Emu.choose(33); // sound off
        Emu.waitFor(() -> !GameController.isDemoMode(), 3000);
        assertTrue(menu.isEnabledAt(menu.indexOfId(32)));
        assertFalse(menu.isEnabledAt(menu.indexOfId(33)));

        Emu.choose(32); // sound on plays a sound again
        Emu.waitFor(() -> GameController.isDemoMode(), 3000);
        assertTrue(Emu.output().contains("soundBank[idx]:success.mid"));
        assertTrue(menu.isEnabledAt(menu.indexOfId(33)));
        assertFalse(menu.isEnabledAt(menu.indexOfId(32)));
    }
}
