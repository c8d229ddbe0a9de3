/*
 * Checks the start-up path for a corrupt save. A running game saves normally, then slot y is
 * overwritten with a record whose count word of 99 is followed by only 20 bytes. After a restart,
 * the game must show screen 3 and must have removed that slot. Continue (item 20) must be disabled
 * in the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BadSaveTest {
    @Test
    public void aSavedGameWithABadLengthIsWipedAndReportedAtStart() throws Exception {
        GameController g = Emu.start();
        Emu.key(Emu.FIRE);
        DataWriter.Out bad = new DataWriter.Out();
        bad.i(0x12345678);
        bad.i(0x87654321);
        bad.i(99);
        bad.raw(new byte[20]);
        synchronized (GameController.lock) {
            assertTrue(g.saveData(true)); // as a new game does
            assertTrue(GameController.writeSave("y", bad.bytes(), false, false, true));
        }
        SaveTest.quit(g);
        GameController again = Emu.start();
        Emu.waitFor(() -> Emu.screen() == 3, 3000);
        assertEquals(3, again.currentScreen().mode);
        assertNull(GameController.loadSaveData("y", false));
        Emu.key(Emu.SOFT_LEFT);
        Emu.waitFor(() -> Emu.screen() == 15, 3000);
        ChoiceList menu = again.currentScreen();
        assertFalse(menu.isEnabledAt(menu.indexOfId(20))); // no "continue"
    }

}
