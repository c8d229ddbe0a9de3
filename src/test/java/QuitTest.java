/*
 * Checks that the buy and more-games screens each return to the main menu by the right soft key.
 * Quitting then shows the buy screen again, this time with soft key 8070, whose press ends the
 * game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class QuitTest {
    @Test
    public void buyAndMoreGamesComeBackAndQuitPassesTheBuyScreen() throws Exception {
        GameController g = Emu.mainMenu();
        assertEquals(9998, g.currentScreen().getSelectedId());
        Emu.key(Emu.SOFT_LEFT); // "Buy The Game"
        Emu.waitFor(() -> GameController.state == 108, 3000);
        Emu.key(Emu.SOFT_RIGHT);
        Emu.waitFor(() -> GameController.state == 4 && Emu.screen() == 15, 3000);

        Emu.choose(9997); // "Get More Games!"
        Emu.waitFor(() -> GameController.state == 107, 3000);
        Emu.key(Emu.SOFT_RIGHT);
        Emu.waitFor(() -> GameController.state == 4 && Emu.screen() == 15, 3000);

        Emu.choose(37); // quit
        Emu.waitFor(() -> GameController.state == 108, 3000);
        assertEquals(8070, g.rightSoftKey);
        // playing is forced true so the final assertion proves the quit path turns it off.
        GameController.playing = true;
        Emu.press(Emu.SOFT_RIGHT);
        Emu.waitFor(() -> g.exitRequested, 10000);
        assertFalse(GameController.playing);
    }
}
