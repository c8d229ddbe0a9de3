import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InGameMenuTest {
    @Test
    public void playLeavesForTheGameMenuAndTheDialogAndComesBackToTheSameWidget() throws Exception {
        GameController g = Emu.mainMenu();
        Emu.newGame();
        DialogScene panel = Emu.widget(16, 10000);

        Emu.key(Emu.SOFT_RIGHT); // the game menu over the scene
        Emu.waitFor(() -> GameController.state == 4 && Emu.screen() == 26, 3000);
        assertEquals(MapScreen.MODE_MENU, g.uiManager.mode);
        Emu.choose(49); // resume
        Emu.waitFor(() -> GameController.state == 1, 3000);
        assertSame(panel, Emu.top());

        Emu.key(Emu.STAR); // the dialog over play; its right key plays on
        Emu.waitFor(() -> GameController.state == 4 && Emu.screen() == 13, 3000);
        Emu.key(Emu.SOFT_RIGHT);
        Emu.waitFor(() -> GameController.state == 1, 3000);
        assertSame(panel, Emu.top());

        // with a game in progress, a new game asks first; yes starts the track again
        Emu.key(Emu.SOFT_RIGHT);
        Emu.waitFor(() -> Emu.screen() == 26, 3000);
        Emu.choose(44);
        Emu.waitFor(() -> Emu.screen() == 15, 3000);
        assertTrue(g.currentScreen().isEnabledAt(g.currentScreen().indexOfId(20))); // continue
        Emu.newGame();
        Emu.waitFor(() -> Emu.screen() == 25, 3000);
        Emu.choose(47);
        Emu.waitFor(() -> GameController.state == 12, 3000);
        DialogScene again = Emu.widget(16, 10000);
        assertTrue(again != panel);
        assertEquals("Chapter 1", again.title);
    }
}
