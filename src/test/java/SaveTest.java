import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The saved game "y" across two starts of the MIDlet in one emulator (record stores kept). */
public class SaveTest {
    static void quit(GameController g) throws Exception {
        Emu.waitFor(() -> Emu.screen() == 15, 3000);
        Emu.choose(37);
        Emu.waitFor(() -> GameController.state == 108, 3000);
        Emu.press(Emu.SOFT_RIGHT);
        Emu.waitFor(() -> g.exitRequested, 10000);
    }

    @Test
    public void aGameLeftAndQuitContinuesAfterARestart() throws Exception {
        GameController g = Emu.mainMenu();
        assertTrue(g.uiManager.active); // no saved game: no "continue"
        Emu.newGame();
        DialogScene panel = Emu.widget(16, 10000);
        while (Emu.top() == panel) Emu.play(Emu.FIRE);
        DialogScene portrait = Emu.widget(16, 3000);
        while (Emu.top() == portrait) Emu.play(Emu.FIRE);
        Emu.widget(15, 5000);
        Emu.play(Emu.UP, Emu.FIRE, Emu.DOWN, Emu.DOWN, Emu.RIGHT, Emu.FIRE);
        while (Emu.top().mode != 1) Emu.play(Emu.FIRE); // through the talk to the first choice
        String name = g.uiManager.attributes.getString("$USR");
        Emu.key(Emu.SOFT_RIGHT); // leave for the game menu: the game is saved
        Emu.waitFor(() -> Emu.screen() == 26, 3000);
        Emu.choose(44);
        quit(g);

        GameController again = Emu.start();
        Emu.key(Emu.FIRE);
        Emu.waitFor(() -> Emu.screen() == 15, 3000);
        assertTrue(again.isRegistered());
        Emu.choose(20); // continue
        Emu.waitFor(() -> GameController.state == 14, 3000);
        DialogScene choice = Emu.widget(1, 10000); // the track goes on where the progress says
        assertEquals("The bell rings. Go to class?", choice.menu.title);
        SaveData a = again.uiManager.attributes;
        assertEquals(1, a.getValue(0, 900));
        assertEquals(1, a.getValue(1, 407));
        assertEquals("Alex", a.getName(1));
        assertEquals(name, a.getString("$USR"));
        assertEquals(25001, again.uiManager.front.currentId);
        assertEquals(1430, again.uiManager.regions[again.uiManager.findRegion(1431) + 2]);
        assertSame(again.dataReader, again.overrideReader);
    }

}
