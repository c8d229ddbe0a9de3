/*
 * Walks the whole episode path against the local content server. Fetching shows the spinner
 * overlay, then the download list with the server's message, info text and first entry.
 * Downloading that entry stores it, takes it off the list, and adds it to both the episodes screen
 * and the content list. A second fetch then ends on a screen saying there is no new content,
 * because the only offered entry is installed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EpisodesTest {
    @Test
    public void theListIsFetchedAndAnEpisodeDownloadedStoredAndListed() throws Exception {
        Emu.server();
        GameController g = Emu.mainMenu();
        Emu.choose(22);
        Emu.waitFor(() -> Emu.screen() == 20, 3000);
        Emu.choose(39);
        Emu.waitFor(() -> Emu.screen() == 9, 3000); // the overlay with its spinner while fetching
        assertEquals(4, g.currentScreen().mode);
        Emu.waitFor(() -> Emu.screen() == 24, 10000);
        assertEquals("New episodes every week.", g.motd);
        assertEquals("Demo Version - 2 episodes on the server", g.infoText);
        ChoiceList list = g.currentScreen();
        assertEquals("The Dance", list.getItemText(0));
        // The entry's label holds the full URL of the file to download.
        assertEquals("http://packs.example/packs/ep01.dat", list.getItemLabel(0));

        Emu.choose(list.getItemId(0)); // download it
        Emu.waitFor(() -> Emu.screen() == 10, 3000);
        Emu.waitFor(() -> Emu.screen() == 24, 10000);
        // Id -1 was the downloaded entry, so its index is now -1.
        assertEquals(-1, g.currentScreen().indexOfId(-1)); // gone from the download list
        assertEquals(1, g.packCount);
        assertEquals("ep01", g.packFiles[0]);
        assertNotNull(GameController.loadSaveData("ep01", false));

        Emu.key(Emu.SOFT_RIGHT);
        Emu.waitFor(() -> Emu.screen() == 20, 3000);
        assertEquals("The Dance", g.currentScreen().getItemText(1));
        Emu.key(Emu.SOFT_RIGHT);
        Emu.waitFor(() -> Emu.screen() == 15, 3000);
        Emu.choose(31);
        Emu.waitFor(() -> Emu.screen() == 17, 3000);
        assertEquals("The Dance", g.currentScreen().getItemText(1));

        Emu.key(Emu.SOFT_RIGHT); // fetched again, the installed episode is left out
        Emu.waitFor(() -> Emu.screen() == 15, 3000);
        Emu.choose(22);
        Emu.waitFor(() -> Emu.screen() == 20, 3000);
        Emu.choose(39);
        // Screen 7 rather than 24: with listCount 0 nothing is offered.
        Emu.waitFor(() -> Emu.screen() == 7, 10000);
        assertEquals(0, g.listCount);
        assertTrue(g.currentScreen().getItemText(0).startsWith("No new content"));
    }
}
