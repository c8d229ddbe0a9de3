/*
 * Drives the main menu by emulated keys. It checks that the cursor moves, that the about and help
 * dialogs open and close with the right soft key, and that with no server the episode list's fetch
 * falls back to a modal, after which the list is on top again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {
    @Test
    public void menusMoveSelectGoBackAndOpenDialogsAndModals() throws Exception {
        GameController g = Emu.mainMenu();
        int cursor = g.currentScreen().cursor;
        Emu.key(Emu.DOWN);
        assertNotEquals(cursor, g.currentScreen().cursor);

        Emu.choose(35); // about
        Emu.waitFor(() -> Emu.screen() == 11, 3000);
        assertTrue(g.currentScreen().getItemText(0).contains("version 1.0.0"));
        Emu.key(Emu.SOFT_RIGHT);
        Emu.waitFor(() -> Emu.screen() == 15, 3000);

        Emu.choose(34); // help
        Emu.waitFor(() -> Emu.screen() == 12, 3000);
        ChoiceList help = g.currentScreen();
        // Help scrolls by key: one DOWN lifts scrollOffset above 0, and one UP brings it back to
        // exactly 0.
        assertEquals(0, help.scrollOffset);
        Emu.key(Emu.DOWN);
        assertTrue(help.scrollOffset > 0);
        Emu.key(Emu.UP);
        assertEquals(0, help.scrollOffset);
        Emu.key(Emu.SOFT_RIGHT);
        Emu.waitFor(() -> Emu.screen() == 15, 3000);

        // episodes with no server: the fetch overlay gives way to modal 2, whose OK goes back
        Emu.choose(22);
        Emu.waitFor(() -> Emu.screen() == 20, 3000);
        Emu.choose(39);
        Emu.waitFor(() -> Emu.screen() == 9, 3000);
        Emu.waitFor(() -> Emu.screen() == 2, 10000);
        assertEquals(3, g.currentScreen().mode);
        Emu.key(Emu.SOFT_LEFT);
        Emu.waitFor(() -> Emu.screen() == 20, 3000);
        // stackTop is 1 with the list on top, so neither the overlay nor the modal is left on the
        // stack.
        assertEquals(1, g.stackTop);
    }
}
