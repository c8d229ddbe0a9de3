/*
 * Checks DialogScene and MapScreen rules by calling them directly, without emulated keys. The
 * areas covered are text paging, the status blink, region lookup, the sprite cache, the two track
 * interpreters, the catching mini-game, and the save format MapScreen writes. The game is started
 * once so fonts, art and the controller exist. Tests that use them hold GameController.lock, and
 * tests that swap overrideReader for an archive built with DataWriter restore it in finally.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules of the widgets and of MapScreen, on the running game's fonts, layout and art. */
public class StoryRulesTest {
    static GameController g;
    /**
     * An off-screen 176×220 image that widgets paint into, so layout runs without the emulator
     * window.
     */
    static Graphics screen;

    @BeforeClass
    public static void start() throws Exception {
        g = Emu.start();
        screen = Image.createImage(176, 220).getGraphics();
    }

    /**
     * A dialog set up by initEntityDialog over a caller-supplied SaveData, so each test controls
     * the status values it sees.
     */
    static DialogScene board(SaveData table) {
        DialogScene d = new DialogScene(g.font);
        d.initEntityDialog(table, g.font);
        return d;
    }

    @Test
    public void theBoardRevealsAPageThenPagesOnAndFinishes() {
        synchronized (GameController.lock) {
            DialogScene d = board(new SaveData());
            // Twenty-four words need more lines than one page holds, which is checked before
            // paging starts.
            d.setText("One two three four five six seven eight nine ten eleven twelve thirteen fourteen fifteen "
                    + "sixteen seventeen eighteen nineteen twenty twenty-one twenty-two twenty-three twenty-four.");
            assertTrue(d.totalLines > d.lineLimit);
            d.paint(screen);
            d.onSoftKey(-6); // the page in full at once
            // After the skip, the page waits for a key: waiting is set, active is cleared, and the
            // next paint shows exactly lineLimit lines.
            assertTrue(d.waiting);
            assertFalse(d.active);
            d.paint(screen);
            assertEquals(d.lineLimit, d.lineCount);
            d.onSoftKey(-6); // the next page
            // Paging on adds the shown page to accumulated, so after one page it equals lineLimit.
            assertEquals(d.lineLimit, d.accumulated);
            assertFalse(d.waiting);
            // Paints between presses as the running game would; the final check lets the last page
            // be shorter than lineLimit.
            while (!d.finished) {
                d.paint(screen);
                d.onSoftKey(-6);
            }
            assertTrue(d.accumulated + d.lineCount >= d.totalLines);
        }
    }

    @Test
    public void aStatusChangeBlinksBeforeTheLastPageFinishes() {
        synchronized (GameController.lock) {
            SaveData table = new SaveData();
            table.setValue(0, (short) 601, (short) 4);
            table.setValue(4, (short) 407, (short) 1);
            g.uiManager.attributes.setCellValue(4, 635, 1, (short) -1); // no figure to draw
            DialogScene d = board(table);
            d.bonusEntityId = 4;
            d.bonus = 1;
            d.updateStatusIcons(4);
            assertEquals(0, d.overlayId); // without the bonus: no icon yet
            d.setText("Hello.");
            // With a bonus pending, statusChanged() is already true before paging, and it is false
            // again once the board has finished.
            assertTrue(d.statusChanged());
            d.paint(screen);
            d.onSoftKey(-6); // one page only: the change shows first
            assertTrue(d.warning);
            assertFalse(d.finished);
            // Time is advanced by 100 before the next key, as the running loop would do between
            // frames.
            d.updateTimers(100);
            d.onSoftKey(-6);
            assertTrue(d.finished);
            assertFalse(d.statusChanged());
            assertEquals(803501, d.updateStatusIcons(4)); // liked by the player: icon 8035
            table.setValue(5, (short) 407, (short) -2);
            // The icon id is in the result's leading digits: 8035 in 803501, and 8067 for status
            // -2 on entity 5.
            assertEquals(806702, d.updateStatusIcons(5));
            table.setValue(5, (short) 407, (short) 4);
            try {
                d.updateStatusIcons(5);
                fail("a status beyond 3 is refused");
            } catch (RuntimeException expected) {
            }
            table.setValue(5, (short) 629, (short) 1); // no icons for this one
            assertEquals(0, d.updateStatusIcons(5));
        }
    }

    @Test
    public void regionsMatchFirstAndFoldNegativeIds() {
        // Each region takes three slots: its first id at the match index and its stored value two
        // slots later. It covers ids from that start for the given length, so (9100, 5) matches
        // 9104 but not 9105.
        MapScreen m = new MapScreen();
        m.initRegions();
        // findRegion gives the slot index of the first covering region, or -1; 8035 falls in the
        // region initRegions puts first.
        assertEquals(0, m.findRegion(8035));
        int at = m.findRegion(1086);
        assertEquals(1084, m.regions[at]);
        assertEquals(0, at % 3);
        // -1087 lands on the same region as 1086, so negative ids are folded into that range
        // before the search.
        assertEquals(at, m.findRegion(-1087));
        assertEquals(-1, m.findRegion(5000));
        m.addRegion(8030, 10, (short) 9000);
        assertEquals(0, m.findRegion(8031)); // the earlier region wins
        m.addRegion(9100, 5, (short) 9100);
        // regionCount * 3 - 3 is the last triple's index, so addRegion appends after existing
        // regions.
        assertEquals(m.regionCount * 3 - 3, m.findRegion(9104));
        assertEquals(-1, m.findRegion(9105));
    }

    @Test
    public void theSpriteCacheKeepsTheNewestAndEvictsTheOldest() {
        synchronized (GameController.lock) {
            MapScreen m = new MapScreen();
            m.game = g;
            m.initRegions();
            SpriteFrame first = m.getImage(MapScreen.itemRemap[0], -1);
            for (int i = 1; i < 30; i++) m.getImage(MapScreen.itemRemap[i], -1);
            // After 30 loads only 24 frames remain and the first is gone, so the oldest is
            // evicted; cacheSize is kept equal to the sum of area() over the entries held.
            assertEquals(24, m.cache.size());
            assertEquals(-1, m.findCached(MapScreen.itemRemap[0], -1));
            int sum = 0;
            for (int i = 0; i < m.cache.size(); i++) sum += ((CacheEntry) m.cache.elementAt(i)).area();
            assertEquals(sum, m.cacheSize);
            SpriteFrame icon = m.getImage(8035, -1); // a frame of the 8018 bank
            // 8035 is served from bank 8018, which findCached reports at index 0, the newest
            // position.
            assertEquals(0, m.findCached(8018, -1));
            m.getImage(MapScreen.itemRemap[29], -1);
            assertSame(icon, m.getImage(8035, -1)); // served from the cache, moved to the front
            assertEquals(0, m.findCached(8018, -1));
            // A frame evicted from the cache remains usable by whoever still holds it.
            assertTrue(first.getWidth() > 0);
        }
    }

    /** A pack-like archive with the given tracks, stored. */
    static SpriteArchive tracks(int[] ids, byte[][] blocks) {
        // Every block is stored unpacked: the flags are a fresh all-zero array and each unpacked
        // size is the block's own length.
        int[] sizes = new int[ids.length];
        for (int i = 0; i < ids.length; i++) sizes[i] = blocks[i].length;
        SpriteArchive a = new SpriteArchive();
        a.sourceName = "test";
        assertTrue(a.load(DataWriter.blocks(ids, blocks, sizes, new int[ids.length])));
        return a;
    }

    @Test
    public void aQueuedTrackRunsOnTheSecondInterpreterWhileTheFirstWaits() {
        // The front reserves a word at mark holding 0 and calls 76 with 30002. The assertions show
        // 30002 runs on the back interpreter and that mark turns to 7 only after the back
        // completes.
        DataWriter.Track front = new DataWriter.Track();
        int mark = front.words(0);
        front.call(76, 30002).op(26, mark).op(26, 7).op(62).op(21).op(51);
        DataWriter.Track back = new DataWriter.Track();
        back.call(74).op(51);
        synchronized (GameController.lock) {
            SpriteArchive reader = g.overrideReader;
            try {
                g.overrideReader = tracks(new int[] {30001, 30002}, new byte[][] {front.write(), back.write()});
                MapScreen m = new MapScreen();
                m.game = g;
                // beginTrack runs the front until it stops; the back is left blocked on 30002 and
                // mark is still 0.
                m.beginTrack(30001, m.front, true);
                assertTrue(m.front.finished);
                assertTrue(m.back.blocked);
                assertEquals(30002, m.back.currentId);
                assertEquals(0, m.front.readWord(mark));
                // A dialog layer is pushed before ticking; while the back stays blocked, a tick
                // leaves the front as it was.
                m.pushLayer(new DialogScene(g.font));
                m.handleInput(10); // still blocked: nothing moves
                assertTrue(m.front.finished);
                // completeStep(0) releases the back's pending step. The next tick runs the back to
                // its end (currentId -1), and the front then writes 7 into mark.
                m.back.completeStep(0);
                m.handleInput(10);
                assertEquals(-1, m.back.currentId);
                assertEquals(7, m.front.readWord(mark));
                assertTrue(m.active); // the front ran to its end: the session is over
            } finally {
                g.overrideReader = reader;
            }
        }
    }

    @Test
    public void miniGameItemsSpawnScoreWhenCaughtAndTheBoardFinishes() throws Exception {
        DataWriter.Track defs = new DataWriter.Track();
        // words returns the slot where these words are stored, and setSlide reads the item
        // definitions from that slot in the loaded vm.
        int slot = defs.words(1, 2, 5, 3);
        ScriptVm vm = new ScriptVm();
        vm.load(new ByteArrayInputStream(defs.op(51).write()));
        synchronized (GameController.lock) {
            DialogScene d = new DialogScene(g.font);
            d.setSlide(4, 100, 256, vm, (short) slot, 3, 100);
            d.resetAll();
            d.velocity = 0;
            // poolCount starts at the 3 given to setSlide; after 100 ms one item is out and two
            // remain in the pool.
            assertEquals(3, d.poolCount);
            d.updateMotion(100);
            assertEquals(1, d.instanceCount);
            assertEquals(2, d.poolCount);
            assertTrue(d.instanceState[2] > 0); // from the left, moving right
            d.instanceState[0] = d.fixedX; // onto the player
            d.instanceState[1] = d.fixedY;
            // The catch removes the item and adds 2 to the score, and the second catch brings it
            // to 4.
            d.updateMotion(11);
            assertEquals(0, d.instanceCount);
            assertEquals(2, d.score);
            d.updateMotion(100);
            d.instanceState[0] = d.fixedX;
            d.instanceState[1] = d.fixedY;
            d.updateMotion(11);
            assertEquals(4, d.score); // the most it counts: the board is done
            assertTrue(d.isFinished());
            // A finished board closes by itself: 600 ms is not enough, 1200 in total is, and the
            // score stays at 4.
            d.updateMotion(600);
            assertFalse(d.closed);
            d.updateMotion(600);
            assertTrue(d.closed);
            assertEquals(4, d.score);
        }
    }

    @Test
    public void eachItemDefinitionKeepsItsOwnSprite() throws Exception {
        DataWriter.Track defs = new DataWriter.Track();
        int slot = defs.words(2, 1, 5, 2, 2, 6, 2);
        ScriptVm vm = new ScriptVm();
        vm.load(new ByteArrayInputStream(defs.op(51).write()));
        synchronized (GameController.lock) {
            DialogScene d = new DialogScene(g.font);
            d.setSlide(4, 100, 256, vm, (short) slot, 3, 100);
            // sprites[i] must be the very frame getImage returns for definition i's own sprite id,
            // so two definitions do not share one frame.
            for (int i = 0; i < 2; i++) assertSame(d.resources.getImage(d.instanceData[i * 5 + 1], -1), d.sprites[i]);
        }
    }

    @Test
    public void whatTheWriterWritesTheReadersReadBack() throws Exception {
                DataWriter.Track end = new DataWriter.Track();
        end.op(51);
        synchronized (GameController.lock) {
            SpriteArchive reader = g.overrideReader;
            try {
                // A one-op track 30001 from source "ep7", giving saveGame a track id and a source
                // name to record.
                g.overrideReader = tracks(new int[] {30001}, new byte[][] {end.write()});
                g.overrideReader.sourceName = "ep7";
                MapScreen m = new MapScreen();
                m.game = g;
                m.initRegions();
                m.addRegion(1430, 3, (short) 1430);
                m.addRegion(2000, 10, (short) 2005);
                // Five calls advance the sequence counter, so the reloaded MapScreen's next call
                // returns 5.
                for (int i = 0; i < 5; i++) m.nextSeq();
                m.attributes.setValue(3, (short) 12, (short) -5);
                m.attributes.setName(3, "Kim");
                // Writing index 4 of cell 635 makes getCellCount report 5 after reload, so the
                // cell grows to cover the index written.
                m.attributes.setCellValue(3, 635, 4, (short) 1422);
                m.front.currentId = 30001;
                m.saveGame();

                // Save "y" as read here: a long, a boolean that is true, the source name, then
                // three chunks loadChunk reads in order, and nothing after them.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameController.loadSaveData("y", false)));
                in.readLong();
                assertTrue(in.readBoolean());
                assertEquals("ep7", in.readUTF());
                MapScreen back = new MapScreen();
                back.game = g;
                for (int chunk = 0; chunk < 3; chunk++) assertTrue(back.loadChunk(chunk, in));
                assertEquals(-1, in.read());
                assertEquals(m.regionCount, back.regionCount);
                assertEquals(2005, back.regions[back.findRegion(2009) + 2]);
                assertEquals(5, back.nextSeq());
                assertEquals(-5, back.attributes.getValue(3, 12));
                assertEquals("Kim", back.attributes.getName(3));
                assertEquals(1422, back.attributes.getCellValue(3, 635, 4));
                assertEquals(5, back.attributes.getCellCount(3, 635));
                assertEquals(30001, back.front.currentId);
            } finally {
                g.overrideReader = reader;
                GameController.deleteSave("y");
            }
        }
    }
}
