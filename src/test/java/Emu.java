import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** Starts the real MIDlet in MicroEmulator headless (record stores in memory) and drives its keys. */
public class Emu {
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, STAR = 42;

    private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    /** What the game has printed so far (SoundManager names each sound it plays). */
    public static String output() {
        synchronized (printed) {
            return printed.toString();
        }
    }

    /**
     * Starts Mid with the JAD's properties plus the given extra lines (or starts it again after it
     * quit); waits for screen 14. HTTP goes through a proxy on this machine: the port given, or a
     * closed one.
     */
    public static GameController start(String... jadLines) throws Exception {
        GameController before = GameController.current;
        if (System.getProperty("http.proxyHost") == null) {
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", "1");
        }
        final PrintStream console = System.out;
        if (before == null) System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                synchronized (printed) {
                    printed.write(b);
                }
                console.write(b);
            }
        }, true));
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        String text = new String(Files.readAllBytes(new File("src/main/jad/game.jad").toPath()), "UTF-8");
        try (FileWriter w = new FileWriter(jad)) {
            w.write(text);
            for (String l : jadLines) w.write(l + "\n");
        }
        if (before == null) {
            Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", jad.getPath(), "Mid"});
        } else { // started again in the same emulator, so its record stores are kept
            waitFor(() -> GameController.suspendRequested, 10000); // its canvas is hidden as it closes
            Thread.sleep(1500); // the emulator finishes closing the last one
            GameController.suspendRequested = false; // as in a new VM: no pause waits for a resume
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        waitFor(() -> GameController.current != before && GameController.state == 4, 20000);
        waitFor(() -> game().stackTop == 0 && game().keyHandled, 5000);
        return game();
    }

    public static GameController game() {
        return GameController.current;
    }

    /** Presses and releases a key on the game's canvas once it takes keys. */
    public static void press(int code) throws Exception {
        waitFor(() -> !GameCanvas.timedOut && !GameController.skipPaint && !GameController.showingInfo
                && !game().inputHeld && (GameController.state != 4 || game().keyHandled), 5000);
        game().canvas.keyPressed(code);
        game().canvas.keyReleased(code);
    }

    /** Presses and releases a key, then lets the game loop run it. */
    public static void key(int... codes) throws Exception {
        for (int code : codes) {
            press(code);
            waitFor(() -> {
                for (int t : game().eventTypes) if (t != 0) return false;
                return true;
            }, 5000);
            long drained = System.currentTimeMillis();
            waitFor(() -> game().lastTickTime > drained, 5000);
            synchronized (GameController.lock) {
                // a whole tick after the keys were dispatched has run them
            }
        }
    }

    public static void waitFor(Callable<Boolean> done, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            try {
                if (done.call()) return;
            } catch (RuntimeException e) {
                // not there yet
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    public static int screen() {
        return game().stackTop < 0 ? -1 : game().currentScreenId();
    }

    /** Selects the menu item with the given id on the current list and presses the left key. */
    public static void choose(int itemId) throws Exception {
        waitFor(() -> game().currentScreen().indexOfId(itemId) >= 0, 3000);
        synchronized (GameController.lock) {
            game().currentScreen().selectId(itemId);
        }
        key(SOFT_LEFT);
    }

    /** The widget on top in play. */
    public static DialogScene top() {
        return game().uiManager.topLayer();
    }

    /** Waits for a widget of the given mode on top, painted and so taking keys. */
    public static DialogScene widget(int mode, long ms) throws Exception {
        waitFor(() -> GameController.state == 1 && top() != null && top().mode == mode && top().active && !top().closed, ms);
        return top();
    }

    /** Presses a key once the widget on top has been painted. */
    public static void play(int... codes) throws Exception {
        for (int code : codes) {
            waitFor(() -> top() != null && top().active, 5000);
            key(code);
        }
    }

    /** From the main menu: new game on the first entry of the content list (the built-in story). */
    public static void newGame() throws Exception {
        choose(31);
        waitFor(() -> screen() == 17, 3000);
        synchronized (GameController.lock) {
            game().currentScreen().selectId(game().currentScreen().getItemId(0));
        }
        key(SOFT_LEFT);
    }

    /**
     * Runs the content server stand-in (stubs/ContentServer.java) on a free loopback port and makes
     * it the game's HTTP proxy; it ends with the JVM.
     */
    public static Process server() throws Exception {
        int port;
        try (java.net.ServerSocket probe = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            port = probe.getLocalPort();
        }
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ContentServer.java",
                String.valueOf(port), "stubs/episodes").inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        waitFor(() -> {
            try (java.net.Socket s = new java.net.Socket(java.net.InetAddress.getLoopbackAddress(), port)) {
                return true;
            } catch (java.io.IOException e) {
                return false;
            }
        }, 20000);
        return p;
    }

    /** From the main menu: Episodes, then fetch the list; waits for the download list (24). */
    public static void fetchList() throws Exception {
        choose(22);
        waitFor(() -> screen() == 20, 3000);
        choose(39);
        waitFor(() -> screen() == 24, 10000);
    }

    /** Starts the game and answers the sound question with yes: the main menu (15). */
    public static GameController mainMenu(String... jadLines) throws Exception {
        GameController g = start(jadLines);
        key(FIRE);
        waitFor(() -> screen() == 15, 3000);
        return g;
    }
}
