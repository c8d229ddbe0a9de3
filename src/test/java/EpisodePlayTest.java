/*
 * Downloads the first listed episode from the local content server and starts a new game on it
 * from the content list. It then checks that the episode's own panel, track, dialogue and image
 * are used. Leaving the game writes a saved game, and removing the episode afterwards must delete
 * both the episode's store and that saved game, leaving the pack table empty.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class EpisodePlayTest {
    @Test
    public void aDownloadedEpisodePlaysItsOwnTrackAndRemovingItWipesItsSavedGame() throws Exception {
        Emu.server();
        GameController g = Emu.mainMenu();
        Emu.fetchList();
        Emu.choose(g.currentScreen().getItemId(0));
        Emu.waitFor(() -> Emu.screen() == 10, 3000);
        // Screen 10 comes first; the download counts as done only once the list is back and the
        // pack table holds one entry.
        Emu.waitFor(() -> Emu.screen() == 24 && g.packCount == 1, 10000);
        Emu.key(Emu.SOFT_RIGHT);
        Emu.waitFor(() -> Emu.screen() == 20, 3000);
        Emu.key(Emu.SOFT_RIGHT);
        Emu.waitFor(() -> Emu.screen() == 15, 3000);

        Emu.choose(31); // new game on the episode's entry
        Emu.waitFor(() -> Emu.screen() == 17, 3000);
        Emu.choose(g.currentScreen().getItemId(1));
        Emu.waitFor(() -> GameController.state == 12, 3000);
        DialogScene panel = Emu.widget(16, 10000); // its own track, unpacked from LZMA
        assertEquals("Episode: The Dance", panel.title);
        assertEquals("ep01", g.overrideReader.sourceName);
        while (Emu.top() == panel) Emu.play(Emu.FIRE);
        DialogScene board = Emu.widget(3, 5000);
        assertEquals("Jo", board.title);
        assertFalse(board.text, board.text.contains("$USR")); // no name was asked for
        assertNotNull(g.uiManager.getImage(26001, -1)); // the episode's own figure

        Emu.key(Emu.SOFT_RIGHT); // leave: the saved game names the episode
        Emu.waitFor(() -> Emu.screen() == 26, 3000);
        // The saved game is kept under "y", which the removal below must also clear along with
        // ep01.
        assertNotNull(GameController.loadSaveData("y", false));
        Emu.choose(44);
        Emu.waitFor(() -> Emu.screen() == 15, 3000);
        Emu.choose(22);
        Emu.waitFor(() -> Emu.screen() == 20, 3000);
        Emu.choose(g.currentScreen().getItemId(1));
        Emu.waitFor(() -> Emu.screen() == 21, 3000);
        assertEquals("The Dance", g.currentScreen().title);
        Emu.choose(50); // remove
        Emu.waitFor(() -> Emu.screen() == 20, 3000);
        assertEquals(0, g.packCount);
        assertEquals(1, g.currentScreen().itemCount);
        assertNull(GameController.loadSaveData("ep01", false));
        assertNull(GameController.loadSaveData("y", false));
        assertEquals(true, g.uiManager.active);
    }
}
