/*
 * Checks the rules the menus rest on, at the main menu of one running game that every test here
 * shares. The rules covered are string-table lookup, archive entry extraction and file-id lookup,
 * the screen stack, flag tests, version expansion, and save round trips including chunked and
 * damaged saves. Tests that swap the string resource, the screen stack, the sound switch or the
 * flag bits put them back in finally blocks. The version test reads no shared state and takes no
 * lock.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.InputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules the menus rest on, checked on the running game (under its lock) at the main menu. */
public class MenuRulesTest {
    /**
     * The one controller all tests share, brought to the main menu once by start().
     */
    static GameController g;

    /**
     * Runs once before any test, so every test begins with the game already sitting at the main
     * menu.
     */
    @BeforeClass
    public static void start() throws Exception {
        g = Emu.mainMenu();
    }

    @Test
    public void stringTableReadsZeroTerminatedLatin1ByOffset() throws Exception {
        // The lock keeps the game's own thread out while the string resource is replaced by a
        // synthetic table.
        synchronized (GameController.lock) {
            // The live table is kept so the finally block can restore it whatever the assertions
            // do.
            byte[] live = GameController.readResource(2);
            try {
                // Valid indexes are only 0, 1 and 2. The empty string checks a terminator right at
                // an entry's start, and "café" checks that é comes back as one Latin-1 char.
                g.setResource(DataWriter.strings(new String[] {"first", "", "caf\u00e9"}));
                assertEquals("first", g.getString(0));
                assertEquals("", g.getString(1));
                assertEquals("caf\u00e9", g.getString(2));
                // The two out-of-range cases differ: a negative index gives the empty string,
                // while an index far past the table gives null.
                assertEquals("", g.getString(-1));
                assertNull(g.getString(5000));
            } finally {
                g.setResource(live);
            }
        }
    }

    @Test
    public void archiveEntriesComeOutWholeFirstMiddleAndLast() throws Exception {
        // Resource "/1" is the archive itself, and the test parses its header by hand to know
        // where each entry must lie.
        InputStream in = getClass().getResourceAsStream("/1");
        byte[] file = new byte[in.available()];
        new DataInputStream(in).readFully(file);
        DataInputStream d = new DataInputStream(new java.io.ByteArrayInputStream(file));
        // Header as read here: a skipped int, a one-byte entry count n, n 16-bit ids, then n+1 int
        // offsets, so entry i spans file bytes at[i] up to at[i+1].
        d.readInt();
        int n = d.readByte();
        int[] ids = new int[n];
        for (int i = 0; i < n; i++) ids[i] = d.readShort();
        int[] at = new int[n + 1];
        for (int i = 0; i <= n; i++) at[i] = d.readInt();
        // Only the first, middle and last entries are compared; with n = 10 that is entries 0, 5
        // and 9.
        for (int i : new int[] {0, n / 2, n - 1}) {
            byte[] expected = java.util.Arrays.copyOfRange(file, at[i], at[i + 1]);
            synchronized (GameController.lock) {
                assertArrayEquals(expected, GameController.readResource(ids[i]));
            }
        }
        // 0 has no file and gives -1, while 8018 is expected to resolve to 8016, so the id
        // returned can differ from the one asked.
        assertEquals(-1, GameController.findFileId(0));
        assertEquals(8016, GameController.findFileId(8018));
    }

    @Test
    public void screenStackPushesPopsAndSharesTheDialogList() {
        synchronized (GameController.lock) {
            try {
                // The main menu sits at index 0, so after pushing 20 and 21 stackTop is 2, the
                // index of the top entry.
                g.pushScreen((short) 20, true);
                g.pushScreen((short) 21, true);
                assertEquals(2, g.stackTop);
                g.popScreen();
                assertEquals(20, g.currentScreenId());
                // Here 15 lies at index 0 under 20, so the push pops back to it and stackTop falls
                // from 1 to 0 with no second copy.
                g.pushScreen((short) 15, true); // already on the stack: unwound to
                assertEquals(0, g.stackTop);
                // Dialog 11 takes index 1. Opening 12 over it swaps the top entry, and
                // currentScreen() still returns the same ChoiceList object.
                g.openDialog((short) 11);
                ChoiceList about = g.currentScreen();
                g.openDialog((short) 12); // a dialog on top is replaced, not stacked
                assertEquals(1, g.stackTop);
                assertSame(about, g.currentScreen());
                g.popToScreen(25); // not on the stack: the stack starts again with it
                assertEquals(0, g.stackTop);
                assertEquals(25, g.currentScreenId());
            } finally {
                // A stack without 15 would restart with it, as the 25 case shows, so this returns
                // to the main menu alone whichever assertion failed.
                g.popToScreen(15);
            }
        }
    }

    @Test
    public void flagsFollowTheSoundSwitchTheSavedGameAndTheBits() {
        synchronized (GameController.lock) {
            // The sound switch is saved so the finally block can restore the player's setting.
            boolean sound = GameController.demoFlag;
            try {
                // Negative ids are special cases: -1 gives true, -2 follows demoFlag, -3 its
                // opposite, and -4 is the inverse of uiManager.active.
                assertTrue(g.checkFlag(-1));
                GameController.demoFlag = true;
                assertTrue(g.checkFlag(-2));
                assertFalse(g.checkFlag(-3));
                GameController.demoFlag = false;
                assertFalse(g.checkFlag(-2));
                assertTrue(g.checkFlag(-3));
                assertEquals(!g.uiManager.active, g.checkFlag(-4));
                // Non-negative ids are masks on flagBits, not bit indexes. With 5 (binary 101), 5
                // & 4 is non-zero, so id 4 is true, and 5 & 2 is zero, so id 2 is false.
                g.flagBits = 5;
                assertTrue(g.checkFlag(4));
                assertFalse(g.checkFlag(2));
            } finally {
                GameController.demoFlag = sound;
                g.flagBits = 0;
            }
        }
    }

    @Test
    public void versionReplacesTheFirstMarkerInEitherCase() {
        // Only the first marker is replaced, matched in either case. In "$version $version" the
        // second stays as written, and text without a marker comes back unchanged.
        assertEquals("v1.0.0!", g.expandVersion("v$VERSION!"));
        assertEquals("1.0.0 $version", g.expandVersion("$version $version"));
        assertEquals("none", g.expandVersion("none"));
    }

    @Test
    public void packListMotdAndNamesSurviveSaveAndLoad() {
        synchronized (GameController.lock) {
            // One value of each saved kind is set (pack list, message of the day, a named
            // attribute), then cleared, to see each come back from the save.
            g.packCount = 1;
            g.packNames[0] = "Episode";
            g.packFiles[0] = "ep1";
            g.motd = "news";
            g.uiManager.attributes.putString("$USR", "Ann");
            assertTrue(g.saveData(true));
            // Even with this little content, save "x" is expected to be at least 1500 bytes long.
            assertTrue(GameController.loadSaveData("x", false).length >= 1500);
            g.packCount = 0;
            g.motd = "";
            g.uiManager.attributes.clear();
            // loadSave refills the cleared fields from that save. packCount is zeroed afterwards
            // so the fake pack does not reach other tests.
            assertTrue(g.loadSave());
            assertEquals(1, g.packCount);
            assertEquals("ep1", g.packFiles[0]);
            assertEquals("news", g.motd);
            assertEquals("Ann", g.uiManager.attributes.getString("$USR"));
            g.packCount = 0;
        }
    }

    @Test
    public void savesSplitIntoChunksAndABadLengthGivesTheSentinel() throws Exception {
        // 70000 bytes of i * 7 cut to a byte is enough for writeSave to split the save: two record
        // stores with the "big~" prefix appear, yet listSaves reports "big" only once.
        byte[] big = new byte[70000];
        for (int i = 0; i < big.length; i++) big[i] = (byte) (i * 7);
        synchronized (GameController.lock) {
            assertTrue(GameController.writeSave("big", big, true, false, true));
            assertArrayEquals(big, GameController.loadSaveData("big", false));
            assertEquals(2, java.util.Arrays.stream(javax.microedition.rms.RecordStore.listRecordStores())
                    .filter(s -> s.startsWith("big~")).count());
            assertEquals(1, java.util.Arrays.stream(GameController.listSaves()).filter("big"::equals).count());
            GameController.deleteSave("big");
            assertNull(GameController.loadSaveData("big", false));

            // A hand-built header whose length field does not match the 4 bytes of body that
            // follow it.
            DataWriter.Out bad = new DataWriter.Out();
            bad.i(0x12345678);
            bad.i(0x87654321);
            bad.i(10);
            bad.raw(new byte[4]);
            assertTrue(GameController.writeSave("bad", bad.bytes(), false, false, true));
            // The check is by identity: a damaged save gives the shared emptyBytes array, while a
            // deleted one gives null, so callers can tell them apart.
            assertSame(GameController.emptyBytes, GameController.loadSaveData("bad", false));
            GameController.deleteSave("bad");
        }
    }
}
