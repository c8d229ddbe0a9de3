/*
 * Plays a new game through the opening track with emulated keys, waiting for each widget through
 * Emu.widget and checking what it shows or stores. It covers the two opening panels, name entry, a
 * paged text board with a status change, and three kinds of choice. It then covers an action list,
 * three mini-game rounds, a report built from their scores, and the queued track on the second
 * interpreter. The run ends back at the main menu with attribute data still held.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A new game played through the opening track, every widget with its keys, to the end. */
public class StoryTest {
    @Test
    public void theOpeningTrackPlaysEveryWidgetAndEndsInTheMainMenu() throws Exception {
        GameController g = Emu.mainMenu();
        Emu.newGame();
        Emu.waitFor(() -> GameController.state == 12, 3000);

        DialogScene panel = Emu.widget(16, 10000); // text panel, then the portrait transition
        assertEquals("Chapter 1", panel.title);
        while (Emu.top() == panel) Emu.play(Emu.FIRE);
        DialogScene portrait = Emu.widget(16, 3000);
        assertEquals("The school yard", portrait.title);
        while (Emu.top() == portrait) Emu.play(Emu.FIRE);

        DialogScene entry = Emu.widget(15, 5000); // name entry: up into the letters, add two
        Emu.play(Emu.UP, Emu.FIRE, Emu.RIGHT, Emu.FIRE);
        String name = entry.text;
        assertEquals(2, name.length());
        assertTrue(Character.isUpperCase(name.charAt(0)));
        Emu.play(Emu.DOWN, Emu.DOWN, Emu.RIGHT, Emu.FIRE);

        DialogScene board = Emu.widget(3, 5000);
        // The board's text carries the entered name, and the same name is stored as attribute
        // $USR.
        Emu.waitFor(() -> board.text.startsWith("Hi " + name + "!"), 3000);
        assertEquals(name, g.uiManager.attributes.getString("$USR"));
        assertTrue(board.totalLines > board.lineLimit);
        Emu.play(Emu.FIRE); // the first page in full
        assertTrue(board.waiting);
        Emu.play(Emu.FIRE); // the next page
        Emu.waitFor(() -> board.accumulated > 0, 3000);
        while (!board.text.startsWith("You seem nice")) Emu.play(Emu.FIRE);
        assertEquals(1, board.bonus); // Alex's status went up: shown before the page ends
        Emu.waitFor(() -> board.finished || board.text.startsWith("You seem nice"), 3000);
        while (!board.warning) Emu.play(Emu.FIRE);
        Emu.waitFor(() -> board.overlayId == 8035, 3000); // blinks between the old and new status
        while (board.text.startsWith("You seem nice")) Emu.play(Emu.FIRE);
        while (Emu.top() == board) Emu.play(Emu.FIRE);

        DialogScene choice = Emu.widget(1, 5000); // the countdown runs by itself
        assertTrue(choice.hasTimer);
        // showTime is a static countdown; the wait shows it dropping by more than 200 with no key
        // pressed.
        int shown = DialogScene.showTime;
        Emu.waitFor(() -> DialogScene.showTime < shown - 200, 3000);
        Emu.play(Emu.FIRE); // "Yes", which the track tests
        DialogScene yes = Emu.widget(3, 5000);
        Emu.waitFor(() -> yes.text.startsWith("You made it"), 3000);
        while (Emu.top() == yes) Emu.play(Emu.FIRE);

        DialogScene timed = Emu.widget(1, 5000); // the highlight moves by itself
        assertTrue(timed.autoSelect);
        int cursor = timed.menu.cursor;
        Emu.waitFor(() -> timed.menu.cursor != cursor, 5000);
        Emu.play(Emu.FIRE);
        Emu.waitFor(() -> Emu.top() != timed, 5000);

        DialogScene faces = Emu.widget(1, 5000);
        assertEquals(3, faces.faceCount);
        Emu.play(Emu.DOWN, Emu.FIRE);
        Emu.waitFor(() -> Emu.top() != faces, 3000);
        // DOWN then FIRE picks the second of three faces, and its zero-based index, 1, lands in
        // the front interpreter's slot 0.
        assertEquals(1, g.uiManager.front.slots[0]);

        DialogScene actions = Emu.widget(2, 5000);
        assertEquals("After class", actions.title);
        Emu.play(Emu.FIRE);

        // Three rounds run with motions 2, 1 and 3. Each is left to close by itself with no keys,
        // and its score is kept for the report.
        int[] scores = new int[3];
        for (int i = 0; i < 3; i++) {
            DialogScene game = Emu.widget(11, 5000);
            assertEquals(new int[] {2, 1, 3}[i], game.motion);
            Emu.waitFor(() -> game.closed, 30000);
            scores[i] = game.score;
        }
        DialogScene report = Emu.widget(3, 5000);
        // The report text is built from the three scores, a bag count of 2 and the player's name;
        // the message argument prints the actual text on failure.
        assertTrue(report.text, report.text.startsWith("Scores " + scores[0] + ", " + scores[1] + ", " + scores[2]
                + ". Your bag holds 2 things, " + name + "."));
        while (Emu.top() == report) Emu.play(Emu.FIRE);

        DialogScene later = Emu.widget(3, 5000); // the queued track, on the second interpreter
        // The later text comes from track 25002 on the back interpreter, after the front has
        // finished.
        assertEquals(25002, g.uiManager.back.currentId);
        assertTrue(g.uiManager.front.finished);
        assertTrue(later.text.startsWith("Later that day"));
        while (Emu.top() == later) Emu.play(Emu.FIRE);

        Emu.waitFor(() -> GameController.state == 4 && Emu.screen() == 15, 5000);
        assertFalse(g.isRegistered());
        assertNotEquals(0, g.uiManager.attributes.count);
    }
}
