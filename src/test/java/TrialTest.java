import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The trial's clock, shortened through the JAD's own Demo-Time, runs only in play. */
public class TrialTest {
    @Test
    public void afterTheDemoTimeInPlayTheBuyScreenOpensThePurchasePageAndQuits() throws Exception {
        GameController g = Emu.mainMenu("Demo-Time: 2");
        Thread.sleep(2500); // menus do not spend the trial
        assertEquals(4, GameController.state);
        Emu.newGame();
        Emu.widget(16, 10000);
        long played = System.currentTimeMillis();
        Emu.waitFor(() -> GameController.state == 108, 5000);
        assertTrue(System.currentTimeMillis() - played > 1000);
        assertEquals(8070, g.rightSoftKey); // its right key would quit
        Emu.press(Emu.SOFT_LEFT);
        Emu.waitFor(() -> g.exitRequested, 20000);
        // the emulator prints the request on a thread of its own
        Emu.waitFor(() -> Emu.output().contains("http://purchase.example/buy"), 5000);
    }
}
