/*
 * Checks episode rules directly on one live game instance. Crafted list streams are fed through
 * reloadData under the game's lock, and ChoiceList removal is checked on a standalone list. The
 * downloader is pointed at a local socket to see how it queues requests, and getFileName and
 * removePack are called directly. Tests that touch shared game fields restore them, so later tests
 * see no leftover packs or proxy port.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

import org.junit.BeforeClass;
import org.junit.Test;

/** The list stream, the demo's one-entry list, its entries, the downloader, file names and the pack table, on the live game. */
public class EpisodeRulesTest {
    /**
     * One game shared by every test in the class, started once before them.
     */
    static GameController g;

    @BeforeClass
    public static void start() throws Exception {
        g = Emu.start();
    }

    /**
     * Builds a list stream the way the game reads it: each String through writeUTF, each Integer
     * through i().
     */
    static byte[] stream(Object... parts) {
        DataWriter.Out o = new DataWriter.Out();
        for (Object p : parts) {
            try {
                if (p instanceof String) o.writeUTF((String) p);
                else o.i((Integer) p);
            } catch (java.io.IOException e) {
                throw new RuntimeException(e);
            }
        }
        return o.bytes();
    }

    /**
     * Puts the bytes where the game reads its list from and parses them again; callers hold the
     * lock.
     */
    static void reload(byte[] data) {
        g.listData = data;
        g.reloadData();
    }

    @Test
    public void theListStreamKeepsWhatItReadAndRejectsBadCountsErrorsAndShortData() {
        synchronized (GameController.lock) {
            // With no packs installed, the first entry is not left out as already installed (see
            // the next test).
            g.packCount = 0;
            reload(stream("motd", "hello", "info", "about", "list", 2, "A", "a.dat", "B", "b.dat", "end"));
            assertEquals("hello", g.motd);
            assertEquals("about", g.infoText);
            assertArrayEquals(new String[] {"A", "B"}, g.listNames);
            assertEquals(1, g.listCount); // the demo offers the first entry only

            // Although a list follows dl_err, it is dropped, while the motd before it is still
            // taken.
            reload(stream("motd", "later", "dl_err", "list", 1, "C", "c.dat", "end"));
            assertEquals("later", g.motd);
            assertNull(g.listNames);
            assertEquals(0, g.listCount); // no list: nothing to offer

            reload(stream("list", 0, "end"));
            assertEquals(0, g.listCount);

            // A count of 1000 is refused, so no list is kept.
            reload(stream("list", 1000, "D", "d.dat", "end"));
            assertNull(g.listNames);

            // Without "end", the first entry read is kept and the slot for the second stays null.
            reload(stream("list", 2, "E", "e.dat"));
            assertEquals("E", g.listNames[0]);
            assertNull(g.listNames[1]);
        }
    }

    @Test
    public void anInstalledFirstEntryEmptiesTheList() {
        synchronized (GameController.lock) {
            g.packCount = 1;
            g.packNames[0] = "A";
            reload(stream("list", 2, "A", "a.dat", "B", "b.dat", "end"));
            assertEquals(0, g.listCount);
            // Restores an empty pack table for the other tests.
            g.packCount = 0;
        }
    }

    @Test
    public void aRemovedEntryTakesItsLabelAndShortcutAlong() {
        ChoiceList list = new ChoiceList();
        list.insertItem(0, "A", "a.dat", (short) 46);
        list.insertItem(0, "B", "b.dat", (short) 47);
        // After A (id -1) is removed, entry -2 must still report B's label and shortcut 47, so the
        // per-item arrays shift together.
        list.removeId(-1);
        assertEquals("b.dat", list.getItemLabel(list.indexOfId(-2)));
        assertEquals(47, list.getKeyCode(-2));
    }

    @Test
    public void aRequestMadeDuringAFetchIsFetchedNext() throws Exception {
        // The proxy port is pointed at this test's socket and restored in finally, so other tests
        // keep their proxy.
        String port = System.getProperty("http.proxyPort");
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(5000);
            System.setProperty("http.proxyPort", String.valueOf(server.getLocalPort()));
            HttpDownloader d = new HttpDownloader();
            d.start();
            d.request("packs.example/first.dat");
            try (Socket first = server.accept()) {
                // A second request arrives while the first connection is open. The downloader may
                // close that socket, hence the ignored SocketException, and must then connect
                // again for the second file.
                d.request("packs.example/second.dat");
                answer(first, "A");
            } catch (SocketException closedByTheNewRequest) {
            }
            try (Socket second = server.accept()) {
                assertTrue(answer(second, "B").contains("second.dat"));
            }
            // Waits until the downloader reports state 6 with the second body as its data.
            Emu.waitFor(() -> d.getState() == 6 && "B".equals(new String(d.data)), 5000);
        } finally {
            System.setProperty("http.proxyPort", port);
        }
    }

    /** Reads a request and answers it with the body given; returns the request's first line. */
    static String answer(Socket s, String body) throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
        String line = in.readLine();
        // Skips headers up to the blank line that ends them, so the reply is written only after
        // the whole request was read; null ends the loop if the client closes early.
        for (String header = line; header != null && !header.isEmpty(); header = in.readLine()) ;
        // body.length() matches the byte count only because each character here is one ISO-8859-1
        // byte.
        s.getOutputStream().write(("HTTP/1.0 200 OK\r\nContent-Length: " + body.length()
                + "\r\nConnection: close\r\n\r\n" + body).getBytes("ISO-8859-1"));
        s.getOutputStream().flush();
        return line;
    }

    @Test
    public void fileNamesAreWhatFollowsTheLastSlash() {
        // Forward and backward slashes both count, and with no slash the whole string comes back.
        assertEquals("pk01.dat", g.getFileName("http://host/a/b/pk01.dat"));
        assertEquals("b.dat", g.getFileName("a\\b.dat"));
        assertEquals("plain", g.getFileName("plain"));
    }

    @Test
    public void removingAnEpisodeShiftsTheRestDownAndDeletesItsStore() {
        synchronized (GameController.lock) {
            String[] files = {"pa", "pb", "pc"};
            for (int i = 0; i < 3; i++) {
                g.packNames[i] = files[i].toUpperCase();
                g.packFiles[i] = files[i];
                GameController.writeSave(files[i], new byte[] {(byte) i}, true, false, true);
            }
            g.packCount = 3;
            // Removing the middle of three moves pc and PC from slot 2 to 1, deletes pb's store
            // and leaves pc's one-byte store untouched.
            g.removePack(1);
            assertEquals(2, g.packCount);
            assertEquals("pc", g.packFiles[1]);
            assertEquals("PC", g.packNames[1]);
            assertNull(GameController.loadSaveData("pb", false));
            assertEquals(1, GameController.loadSaveData("pc", false).length);
            g.removePack(0);
            g.removePack(0);
            assertEquals(0, g.packCount);
        }
    }
}
