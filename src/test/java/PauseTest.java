/*
 * Calls the canvas's hideNotify and showNotify directly. At the main menu, hiding suspends the
 * loop and stops play, and showing resumes it and starts the menu music again. During a game,
 * hiding opens the game menu instead, and its resume returns to the very widget that was on top.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** hideNotify and showNotify as MicroEmulator sends them when the window hides and shows. */
public class PauseTest {
    /**
     * Counts logged plays of a sound; split with limit -1 keeps trailing empty pieces, so a match
     * at the log's end still counts.
     */
    static int plays(String sound) {
        return Emu.output().split("soundBank\\[idx\\]:" + sound, -1).length - 1;
    }

    @Test
    public void hidingPausesTheMenusAndLeavesPlayForTheGameMenu() throws Exception {
        GameController g = Emu.start();
        Emu.key(Emu.FIRE);
        Emu.waitFor(() -> Emu.screen() == 15 && plays("main.mid") == 1, 3000);
        g.canvas.hideNotify();
        Emu.waitFor(() -> GameController.suspendRequested && GameController.playing == false, 3000);
        g.canvas.showNotify(); // the loop resumes and the menu music starts again
        Emu.waitFor(() -> !GameController.suspendRequested && plays("main.mid") == 2, 3000);
        Emu.key(Emu.DOWN);
        assertEquals(15, Emu.screen());

        Emu.newGame();
        DialogScene panel = Emu.widget(16, 10000);
        g.canvas.hideNotify();
        Emu.waitFor(() -> GameController.state == 4 && Emu.screen() == 26, 3000);
        g.canvas.showNotify();
        Emu.waitFor(() -> !GameController.suspendRequested, 3000);
        Emu.choose(49);
        Emu.waitFor(() -> GameController.state == 1, 3000);
        assertSame(panel, Emu.top());
    }
}
