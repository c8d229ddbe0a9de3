/*
 * Drives the running game through two episode limits. With twenty episodes in the pack table,
 * choosing a download shows the storage-full screen and returns to the list instead of fetching.
 * Starting a new game on an episode whose store holds unreadable bytes drops it from the table and
 * deletes its store. Pack fields are set under the game's lock so the game loop never reads a
 * half-filled table.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class EpisodeLimitsTest {
    @Test
    public void twentyEpisodesRefuseADownloadAndABrokenStoreIsRemoved() throws Exception {
        Emu.server();
        GameController g = Emu.mainMenu();
        Emu.fetchList();
        synchronized (GameController.lock) {
            for (int i = 0; i < 20; i++) {
                g.packNames[i] = "Episode " + i;
                g.packFiles[i] = "e" + i;
            }
            g.packCount = 20;
        }
        Emu.choose(g.currentScreen().getItemId(0));
        Emu.waitFor(() -> Emu.screen() == 1, 3000); // storage full
        assertEquals(3, g.currentScreen().mode);
        Emu.key(Emu.SOFT_LEFT);
        Emu.waitFor(() -> Emu.screen() == 24, 3000);

        synchronized (GameController.lock) { // one episode, whose store no longer opens
            g.packCount = 1;
            g.packNames[0] = "Broken";
            g.packFiles[0] = "e0";
            // Three bytes stored as e0 make the episode's store fail to open; popping to the main
            // menu (15) lets the test start a new game from there.
            GameController.writeSave("e0", new byte[] {1, 2, 3}, false, false, true);
            g.popToScreen(15);
        }
        Emu.choose(31);
        Emu.waitFor(() -> Emu.screen() == 17, 3000);
        Emu.choose(g.currentScreen().getItemId(1));
        Emu.waitFor(() -> GameController.state == 4 && Emu.screen() == 4, 5000);
        assertEquals(0, g.packCount);
        assertNull(GameController.loadSaveData("e0", false));
        Emu.key(Emu.SOFT_LEFT);
        Emu.waitFor(() -> Emu.screen() == 17, 3000);
        assertEquals(1, g.currentScreen().itemCount);
    }
}
