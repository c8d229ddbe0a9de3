/*
 * Runs a mobile game's controller on one worker thread. run reads the application properties, then
 * loops: it drains the key-event ring buffer, calls tick and update to advance the current state,
 * and repaints the canvas. Event dispatch and updates both happen while holding lock. The byte
 * field state selects what update, paint and handleKeyEvent do, and setState resets gameTime and
 * screenStep so that the multi-step states (loading 3, pack opening 12, save loading 14) do one
 * step per frame. Menus are a stack of screen ids whose items and actions come from a byte script
 * that runScript interprets. Resources come from numbered class-path files, strings from a table
 * in resource 2, images are rebuilt as indexed PNGs, and persistent data is kept in record stores
 * split into "name~i" chunks.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

/**
 * The constructor stores the new instance in both current and game, and init stores it in
 * instance; the static helpers such as openResource, listSaves and loadSaveData reach the
 * controller only through those fields, so a controller must exist and have run init before they
 * are called.
 */
public final class GameController implements Runnable {
    /**
     * State value 1, in which update, paint and handleKeyEvent hand control to uiManager instead
     * of the menu screens.
     */
    private static final byte S_GAME = 1;

    /**
     * True only while repaintNow(boolean) is inside canvas.renderFrame, and cleared before the
     * canvas is asked to repaint.
     */
    public boolean repaintNow;
    public boolean paused;
    /**
     * When set, tick returns before reading the clock, so lastTickTime goes stale and the first
     * tick after unfreezing sees a large gap, which tick clamps to 1500 ms.
     */
    public boolean frozen;
    public int gameTime;
    public int leftSoftKey = -1;
    public int rightSoftKey = -1;
    /**
     * run holds this monitor around both dispatchEvents and tick, so any other code that
     * synchronizes on it never sees an event half handled or an update half applied.
     */
    public static final Object lock = new Object();
    public Thread thread = null;
    public Display display;
    public GameCanvas canvas;
    public long lastTickTime;
    public long lastDelta;
    /**
     * Current state: -1 before the first setState, -2 exit screen, 1 game view, 3 loading, 4 menu
     * screens, 12 opening a pack, 14 loading a save, 17 error screen, 107 and 108 the two
     * confirmation screens drawn by paint.
     */
    public static byte state = -1;
    public static int screenWidth = 176;
    public static int screenHeight = 220;
    public static boolean playing;
    public boolean exitRequested;
    public static GameController instance;
    /**
     * Class-path stream opened by the last openResource call; each call closes the previous one
     * first, so a stream returned earlier must not be used after a later call.
     */
    private static DataInputStream resourceStream = null;
    /**
     * menuLabels and menuIds are parallel vectors filled by addMenuItem, so element i of each
     * belongs to the same entry.
     */
    public Vector menuLabels = new Vector();
    public Vector menuIds = new Vector();
    public int maxLabelLength = 0;
    /**
     * suspendRequested and resumeReady form a handshake with the run loop: once suspendRequested
     * is set, run suspends canvas input and polls every 100 ms until resumeReady becomes true,
     * then clears both flags.
     */
    public static boolean suspendRequested = false;
    public static boolean resumeReady = false;
    /**
     * Value of the GMGUrl property, or null when it is missing or blank; when non-null, loadScreen
     * adds an extra item to screen 22, and key -6 in state 107 opens it.
     */
    private static String gmgUrl = null;
    private String purchaseUrl;
    /**
     * Demo length in milliseconds, taken from the Demo-Time property in seconds (default "300",
     * giving 300000); state 1 leaves play once demoStartTime plus this value has passed.
     */
    private long demoTimeMs;
    /**
     * Wall-clock start of the current play stretch, or -1 when no stretch is being timed; state 1
     * starts it on its first update.
     */
    private long demoStartTime;
    /**
     * Set when the demo time runs out or the exit screen hands over to state 108; it makes the
     * right soft key show 8070 there and makes key -7 quit instead of returning to screen 15.
     */
    private boolean buyOffered;
    public HttpDownloader downloader;
    /**
     * 0 idle, 1 waiting out downloadDelay, 2 polling the downloader; 3 and 4 are set only while
     * the success or failure handler runs, then reset to 0.
     */
    public static short downloadState;
    /**
     * Counts down by each frame's delta after startDownload copies downloadDelayMax into it (2000
     * ms once resetTextDelay has run).
     */
    public int downloadDelay;
    public int downloadDelayMax;
    /**
     * If this is non-null when the delay expires, updateDownload drops it instead of sending the
     * request, and still moves on to polling.
     */
    public byte[] pendingData;
    public String pendingUrl;
    /**
     * Body of the last successful download; parseMotd reads it as a list, and downloadNextPack
     * stores it as a pack.
     */
    public byte[] listData;
    /**
     * One-shot switch: the next poll in updateDownload treats the download as failed and clears
     * this flag.
     */
    public boolean forceFailure;
    public static int fetchState = 0;
    public boolean repaintRequested;
    public boolean forceFlush;
    public boolean toggle;
    public boolean sticky;
    public boolean inputHeld;
    public long lastKeyTime;
    /**
     * eventTypes and eventData form a 20-slot ring buffer in which a type of 0 marks a free slot;
     * postEvent and nextEvent both lock eventTypes, so the canvas can post while the worker thread
     * reads.
     */
    public int[] eventTypes;
    public Object[] eventData;
    public int eventReadIndex;
    public int eventWriteIndex;
    public static Random random;
    /**
     * An id that is not listed here is looked up as an item inside the archive file with the next
     * lower listed id; for example, id 3010 is read from file "/3006".
     */
    public static final short[] fileIds;
    private static final String[] midiNames;
    private final SoundManager soundManager;
    public static GameController current;
    public static boolean showingInfo;
    public static boolean skipPaint;
    public String statusText;
    public int statusWidth;
    public int animFrame;
    /**
     * Eight x,y offsets inside the 18 by 17 spinner box; drawProgress highlights offset animFrame
     * modulo 8, so the red square moves one position each time it is drawn.
     */
    public static final int[][] cursorOffsets;
    /**
     * Per-state step counter: setState resets it to 0 and update adds one per frame, so the
     * multi-step states do one unit of work per frame, and the loading screen draws it as progress
     * out of 7.
     */
    private int screenStep;
    public SpriteFrame popup;
    public SpriteData sprites;
    public BitmapFont font;
    public BitmapFont smallFont;
    public ChoiceList infoScreen;
    public ChoiceList tempScreen;
    public boolean gameLoaded;
    public boolean drawn;
    public boolean demoWarned;
    public SpriteArchive dataReader;
    public SpriteArchive overrideReader;
    public int totalTicks;
    public byte screenType;
    public SpriteData[] sheets;
    public SpriteFrame[] popups;
    public int[] constants;
    public byte constantCount;
    public short componentCount;
    public SpriteGroup[] components;
    /**
     * Set to this in load step 2; every component lookup goes through it, so getComponent calls
     * made before that step dereference null.
     */
    public GameController self;
    public String motd;
    public String infoText;
    public String demoText;
    /**
     * Milliseconds added by every update; the screen 15 banner scrolls left one pixel per 50 ms of
     * it, and paint resets it to 0 once the text has moved fully past the box.
     */
    public int demoTicks;
    /**
     * Cleared by enterScreen and set again when state 4 is painted, so key presses that arrive
     * before the first menu frame is drawn are ignored by handleKeyEvent.
     */
    public boolean keyHandled;
    /**
     * Pack chosen before entering state 12: 0 means the built-in content, and n above 0 means
     * packFiles[n - 1].
     */
    public int pendingScreen;
    public String screenTitle;
    public boolean painted;
    /**
     * Installed packs, at most 20; packNames holds display names and packFiles the record store
     * base names, kept in step by every insertion and removal.
     */
    public int packCount;
    public String[] packNames;
    public String[] packFiles;
    /**
     * Entries of the downloadable pack list parsed from listData; filterLists trims listCount but
     * leaves the arrays at their parsed length.
     */
    public int listCount;
    public String[] listNames;
    public String[] listUrls;
    /**
     * Scratch x, y, width, height array that computeBounds fills; several draw methods share it,
     * so its contents are only valid until the next computeBounds call.
     */
    public short[] rect;
    public short requestedSound;
    public short pendingSound;
    public MapScreen uiManager;
    public long startTimeMs;
    public boolean showHint;
    /**
     * Set by startGameplay; while it is set, key -7 on a menu screen returns to the game view
     * instead of going through handleKey.
     */
    public boolean postDemoFlag;
    /**
     * Switches buildUrl to the test path and makes paint draw a 6 by 6 red square in the top-left
     * corner.
     */
    public boolean testMode;
    /**
     * savedData, savedPack and savedStream carry the save being loaded between the separate frames
     * of runStateTask.
     */
    public byte[] savedData;
    public String savedPack;
    private static DataInputStream savedStream;
    public static GameController game;
    /**
     * When set, the next update writes the "x" save through saveData, which clears this flag
     * before writing.
     */
    public boolean dirty;
    /**
     * Set when the "y" save is found unreadable during loading; onContinue then opens modal 3 on
     * the menus instead of entering screen 14.
     */
    public boolean introDone;
    public String errorTitle;
    public String errorMessage;
    /**
     * String table read from resource 2 by loadPack; getString reads its offsets and text directly
     * from these bytes.
     */
    private byte[] resourceBytes;
    /**
     * Read from the header of the string table; hasPurchase is true when it is above 0, and
     * paintStatus then shows string 55.
     */
    private short purchaseCount;
    /**
     * playSound plays nothing unless this is set, and setDemoMode stops the sound whenever it
     * clears it.
     */
    public static boolean demoFlag;
    public static String aboutText;
    /**
     * screens is indexed by screen id, and screenStack holds up to 12 ids with stackTop as the
     * index of the top entry, -1 when empty.
     */
    public ChoiceList[] screens;
    public boolean[] screenLoaded;
    public short[] screenStack;
    public short stackTop;
    /**
     * Screen script: the word at offset 2 * id is the offset of screen id's record, and the word
     * at scriptBase + 2 * itemId is the offset of item itemId's record.
     */
    public byte[] scriptBytes;
    public int scriptPos;
    public int scriptBase;
    public byte screenCount;
    public int flagBits;
    /**
     * One ChoiceList shared by every popup that openDialog opens, so only one popup's contents
     * exist at a time.
     */
    public ChoiceList sharedScreen;
    /**
     * Static state for building PNGs: the CRC table is built once, pngBuffer and pngPos are the
     * image being written, and paletteBuffer carries the palette across the pages of
     * loadImageStrip, so only one image build may run at a time.
     */
    private static int[] crcTable;
    private static byte[] pngBuffer;
    private static int pngPos;
    private static byte[] paletteBuffer;
    /**
     * Starts at 16384 and is lowered by clearTestStore to the space a fresh record store reports
     * as available.
     */
    public static int maxRecordSize;
    /**
     * Sentinel that loadSaveData returns when a headered save has the wrong length; callers test
     * it with ==, so only this exact array has that meaning.
     */
    public static final byte[] emptyBytes;

    static {
        random = new Random(System.currentTimeMillis());
        // Must stay in ascending order for findFileId.
        fileIds = new short[] {
                1, 1000, 1253, 1286, 3000, 3006, 3012, 3018, 3024, 3030, 3036, 3042, 3048,
                8000, 8016, 8092, 8122, 25001, 25002
        };
        midiNames = new String[] {
                "main.mid", "bad.mid", "success.mid", "action.mid", "caught.mid", "event.mid",
                "gah.mid", "lose.mid", "nice.mid", "ominous.mid", "phone.mid",
                "romantic.mid", "select.mid", "tense.mid"
        };
        showingInfo = false;
        skipPaint = false;
        cursorOffsets = new int[][]{
                new int[]{13, 7}, new int[]{12, 11}, new int[]{8, 12}, new int[]{4, 11},
                new int[]{3, 7}, new int[]{4, 3}, new int[]{8, 2}, new int[]{12, 3}
        };
        savedStream = null;
        maxRecordSize = 16384;
        emptyBytes = new byte[1];
    }

    public GameController() {
        purchaseUrl = null;
        demoTimeMs = -1L;
        demoStartTime = -1L;
        buyOffered = false;
        downloader = new HttpDownloader();
        repaintRequested = true;
        eventTypes = new int[20];
        eventData = new Object[20];
        eventReadIndex = 0;
        // The write index starts one slot before the read index, because postEvent advances before
        // it writes; the first event therefore lands in slot 0, where nextEvent starts reading.
        eventWriteIndex = 19;
        soundManager = new SoundManager(midiNames);
        infoScreen = new ChoiceList();
        tempScreen = new ChoiceList();
        dataReader = new SpriteArchive();
        packNames = new String[20];
        packFiles = new String[20];
        rect = new short[4];
        requestedSound = -1;
        pendingSound = -1;
        uiManager = new MapScreen();
        postDemoFlag = false;
        testMode = false;
        screenStack = new short[12];
        stackTop = -1;
        // Both static fields point at this instance; the record store helpers call
        // current.forceRepaint, and refreshScreen calls game.populateScreen.
        current = this;
        demoWarned = false;
        statusText = "";
        state = -1;
        screenType = 0;
        motd = "";
        game = this;
    }

    public final void setSoftKeys(int leftKey, int rightKey) {
        leftSoftKey = leftKey;
        rightSoftKey = rightKey;
    }

    /**
     * Replaces only the first occurrence of "$VERSION", or of "$version" if the upper-case form is
     * absent, with the MIDlet-Version property, so "v$VERSION" becomes "v" followed by the
     * property value; text with neither form is returned unchanged.
     */
    public final String expandVersion(String text) {
        int idx = text.indexOf("$VERSION");
        if (idx == -1) {
            idx = text.indexOf("$VERSION".toLowerCase());
        }

        if (idx != -1) {
            String start = text.substring(0, idx);
            String v = Mid.instance.getAppProperty("MIDlet-Version");
            String end = text.substring(idx + "$VERSION".length());
            return start + v + end;
        }

        return text;
    }

    public static final int getScreenWidth() {
        return screenWidth;
    }

    public static final int getScreenHeight() {
        return screenHeight;
    }

    /**
     * Copies the whole resource into memory in 256-byte reads and closes the stream; any
     * exception, including the null pointer error that follows when openResource returns null,
     * makes it return null.
     */
    public static final byte[] readResource(int id) {
        try {
            DataInputStream din = openResource(id);
            // Read in whole file
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            byte[] buf = new byte[256];
            int r;
            while ((r = din.read(buf, 0, buf.length)) != -1) {
                bout.write(buf, 0, r);
            }
            din.close();
            return bout.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * This needs fileIds in ascending order and returns the largest entry not above id. For
     * example, 3010 gives 3006, 8100 gives 8092, and 0 gives -1.
     */
    public static final int findFileId(int id) {
        for (int i = fileIds.length - 1; i >= 0; --i) {
            if (id >= fileIds[i]) {
                return fileIds[i];
            }
        }
        return -1;
    }

    /**
     * Closes the previously opened stream, then resolves id with findFileId. A listed id returns
     * the class-path stream itself, kept in resourceStream so that the next call closes it. Any
     * other id reads one item out of the archive into memory and returns a separate in-memory
     * stream. An id of -1 only closes the old stream and returns null. Failures are printed, and
     * the method returns null.
     */
    public static final DataInputStream openResource(int id) {
        if (resourceStream != null) {
            try {
                resourceStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            resourceStream = null;
        }
        if (id == -1) {
            return null;
        }
        try {
            int fileId = findFileId(id);
            // Resources are files named by their file id, e.g. "/3006".
            resourceStream = new DataInputStream(instance.getClass().getResourceAsStream("/" + fileId));
            // An id that is not itself a fileIds entry lives inside the archive file below it.
            if (fileId != id) {
                // Archive: header, item ids, offset table, then item data
                resourceStream.readInt();
                byte count = resourceStream.readByte();
                int idx = -1;
                // Every id is read even after a match, so the stream ends up at the start of the
                // offset table; if an id appears more than once, the last match wins.
                for (int i = 0; i < count; ++i) {
                    if (id == resourceStream.readShort()) {
                        idx = i;
                    }
                }
                // Each item has one int offset, so skipping idx * 4 bytes lands on item idx's
                // start offset, and the int after it is read as its end.
                if (idx > 0) {
                    int skip = idx * 4;
                    while ((skip -= resourceStream.skip(skip)) > 0) ;
                }
                int start = resourceStream.readInt(); // Record offset
                int size = resourceStream.readInt() - start;
                // Offsets count from the start of the file, so this subtracts what has already
                // been read: 4 + 1 + 2 * count + 4 * idx + 8; for example, count 3 and idx 2
                // consume 27 bytes, so a start of 100 skips 73.
                int skip = start - idx * 4 - 1 - 4 - 4 - count * 2 - 4;
                while ((skip -= resourceStream.skip(skip)) > 0) ;
                byte[] res = new byte[size];
                resourceStream.readFully(res);
                return new DataInputStream(new ByteArrayInputStream(res));
            }
            return resourceStream;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * maxLabelLength only ever grows, so removing labels from the vectors elsewhere would leave it
     * at the old maximum.
     */
    public final void addMenuItem(int id, String label) {
        menuLabels.addElement(label);
        menuIds.addElement(new Integer(id));
        int l = label.length();
        if (l > maxLabelLength) {
            maxLabelLength = l;
        }
    }

    /**
     * The first call creates and starts the worker thread, which runs init; later calls only bring
     * the canvas to the front, and they skip that if init has not created the canvas yet.
     */
    public final void startOrResume() {
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        } else {
            if (canvas != null) {
                display.setCurrent(canvas);
            }
        }
    }

    /**
     * Runs on the worker thread at the start of run; instance is set before anything opens
     * resources, and initMenu enters loading state 3 so the first update begins loading.
     */
    private void init() {
        instance = this;

        canvas = new GameCanvas();
        display = Display.getDisplay(Mid.instance);
        display.setCurrent(canvas);
        playing = false;

        initMenu();
        setSoftKeys(-1, -1);
    }

    /**
     * Only a MIDletStateChangeException from stopPlaying prevents notifyDestroyed; other
     * exceptions are printed and the quit goes ahead, and setting exitRequested ends the run loop.
     * The return value is true in every case.
     */
    public final boolean quit() {
        boolean quit = true;
        try {
            stopPlaying(true);
        } catch (MIDletStateChangeException e) {
            quit = false;
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (quit) {
            exitRequested = true;
            Mid.instance.notifyDestroyed();
        }

        return true;
    }

    public final void stopPlaying(boolean g) throws MIDletStateChangeException {
        playing = false;
    }

    /**
     * Stops the sound and pauses 50 ms before handing url to the platform, then quits whether or
     * not the request succeeded.
     */
    private void openUrl(String url) {
        stopSound();
        try {
            Thread.sleep(50);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            Mid.instance.platformRequest(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
        quit();
    }

    /**
     * Entry point of the worker thread: properties are read once after init, then each loop pass
     * handles a pending suspend, dispatches events and ticks under lock, repaints, and sleeps 10
     * ms until exitRequested is set.
     */
    public final void run() {
        init();

        try {
            gmgUrl = Mid.instance.getAppProperty("GMGUrl");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A blank property is treated as absent, so no extra menu item is added for it.
        if ((gmgUrl == null) || gmgUrl.trim().equals("")) {
            gmgUrl = null;
        }

        try {
            purchaseUrl = Mid.instance.getAppProperty("Game-Purchase-URL");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Demo-Time is given in seconds: "120" becomes 120000 ms, and a missing property falls
        // back to 300 seconds.
        try {
            String t = null;
            try {
                t = Mid.instance.getAppProperty("Demo-Time");
            } catch (Exception e) {
            }
            if (t == null) {
                t = "300";
            }
            demoTimeMs = Integer.parseInt(t) * 1000;
        } catch (Exception e) {
        }

        // Seeding the tick clock here keeps the first tick's delta small instead of spanning the
        // whole start-up.
        lastTickTime = System.currentTimeMillis();
        while (!exitRequested) {
            try {
                try {
                    // While suspended, canvas input is off and this thread only sleeps, so no
                    // events or updates are processed until resumeReady is set.
                    if (suspendRequested) {
                        canvas.suspendInput();

                        // Block until resume is ready
                        while (!resumeReady) {
                            Thread.sleep(100);
                        }
                        suspendRequested = false;
                        resumeReady = false;

                        canvas.resumeInput();
                    }
                } catch (Exception e) {
                }

                try {
                    synchronized (lock) {
                        dispatchEvents();
                    }

                    // The exit screen gets an extra render before tick, so it is drawn even in a
                    // frame where tick changes the state.
                    if (isExitState()) {
                        repaintNow(true);
                    }

                    synchronized (lock) {
                        tick();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Every pass ends with a blocking repaint, then clears the per-frame flags that
                // drawProgress and the canvas set during that frame.
                repaintNow(true);
                GameCanvas.timedOut = false;
                GameController.skipPaint = false;
                Thread.sleep(10);
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The frame is rendered with the repaintNow flag set, then serviceRepaints blocks until the
     * canvas paint has finished, so the next loop step never overlaps a paint.
     */
    private void repaintNow(boolean wait) {
        repaintNow = true;
        try {
            canvas.renderFrame();
            Thread.sleep(10);
        } catch (Exception e) {
            e.printStackTrace();
        }
        repaintNow = false;
        canvas.repaint();
        canvas.serviceRepaints();
    }

    /**
     * Advances gameTime by the wall-clock time since the last tick and passes it to update. For
     * example, a 4000 ms stall becomes 1500, and a clock that jumps backwards reuses the last good
     * delta, or 1500 if there was none. update then clamps the value further to 200.
     */
    public final void tick() {
        if (frozen) {
            return;
        }

        // Clamp the elapsed time; fall back to the previous delta if the clock went backwards
        long t = System.currentTimeMillis(), delta = t - lastTickTime;
        if (delta < 0) {
            if (lastDelta > 0) {
                delta = lastDelta;
            } else {
                delta = 1500L;
            }
        } else {
            if (delta > 1500) {
                delta = 1500;
            }
            lastDelta = delta;
        }
        lastTickTime = t;
        gameTime += delta;
        update((int) delta);
    }

    public final void cancelDownload() {
        pendingUrl = null;
        downloadState = 0;
        downloader.abort();
        pendingData = null;
    }

    /**
     * Cancels any earlier download first, so only one request is ever pending; the URL is built
     * right away from the current screen's selection, not when the request is sent.
     */
    public final void startDownload(short url) {
        cancelDownload();
        downloadDelay = downloadDelayMax;
        downloadState = 1;
        pendingUrl = buildUrl(url, currentScreen());
    }

    public final void clearDownload() {
        cancelDownload();
        listData = null;
    }

    public final void updateDownload(int delta) {
        // State 1 waits out downloadDelay, then issues the request. State 2 polls the downloader: 5 is
        // failure and 6 is success. forceFailure forces the failure path.
        switch (downloadState) {
            case 1:
                // The request goes out on the first frame after the delay becomes negative: with
                // 2000 ms and 200 ms frames, the 11th frame takes it to -200 and sends it.
                if ((downloadDelay -= delta) < 0) {
                    if (pendingData == null) {
                        downloader.request(pendingUrl);
                    } else {
                        pendingData = null;
                    }
                    pendingUrl = null;
                    downloadState = 2;
                }
                break;
            case 2:
                // The downloader's states other than 5 and 6 leave downloadState at 2, so polling
                // continues on the next frame.
                fetchState = downloader.getState();
                if (forceFailure) {
                    fetchState = 5;
                    forceFailure = false;
                }
                switch (fetchState) {
                    case 5: {
                        // Error downloading file
                        try {
                            downloader.abort();
                        } catch (Exception e) {
                        }
                        downloadState = 4;
                        // If handleDownloadAction does not consume the result, the current
                        // screen's listed item 0 runs on failure, and item 1 on success.
                        if (!handleDownloadAction((short) currentScreenId(), false)) {
                            runScript(readScriptShort(currentScreenId(), 0));
                        }
                        downloadState = 0;
                        break;
                    }
                    case 6:
                        // Download ok
                        listData = null;
                        listData = downloader.takeData();
                        downloader.abort();
                        downloadState = 3;
                        if (!handleDownloadAction((short) currentScreenId(), true)) {
                            runScript(readScriptShort(currentScreenId(), 1));
                        }
                        downloadState = 0;
                        break;
                }
                break;
        }
    }

    /**
     * Key -6 runs the selected item's script, and key -7 runs the screen's pendingSelect script
     * when it is set (0 or more). Other keys go to the screen, and its result is returned so that
     * handleKeyEvent can mark keyHandled. A screen must be on the stack.
     */
    public final boolean handleKey(int key) {
        ChoiceList c = currentScreen();
        boolean result = true;
        switch (key) {
            case -6:
                runScript((short) c.getSelectedId());
                break;
            case -7:
                if (c.pendingSelect >= 0) {
                    runScript((short) c.pendingSelect);
                }
                break;
            default:
                result = c.handleKey(key);
                break;
        }
        return result;
    }

    public final void recordKeyTime() {
        lastKeyTime = System.currentTimeMillis();
    }

    public final void holdInputOn() {
        inputHeld = true;
    }

    public final void holdInputOff() {
        inputHeld = false;
    }

    public final void forceRepaint() {
        repaintRequested = true;
        repaintNow(true);
    }

    public final void postKeyPress(int key) {
        postEvent(1, new Integer(key));
    }

    public final void postKeyRelease(int key) {
        postEvent(2, new Integer(key));
    }

    // Ring buffer of 20 pending input events; a full slot drops the new event
    public final void postEvent(int type, Object data) {
        synchronized (this.eventTypes) {
            int idx;
            // Advances the write index with wrap-around, so 19 + 1 becomes slot 0.
            for (idx = eventWriteIndex + 1; idx >= 20; idx -= 20) {
            }
            // If the next slot has not been read yet, the event is dropped and the write index
            // stays put, so later posts try the same slot again.
            if (this.eventTypes[idx] == 0) {
                this.eventTypes[idx] = type;
                eventData[idx] = data;
                eventWriteIndex = idx;
            }
        }
    }

    /**
     * Returns a two-element array of the Integer type and the data, then frees the slot and
     * advances the read index with wrap-around; it returns null when the slot at the read index is
     * empty.
     */
    public final Object[] nextEvent() {
        synchronized (this.eventTypes) {
            int type = this.eventTypes[eventReadIndex];
            if (type != 0) {
                Object[] event = new Object[2];
                event[0] = new Integer(type);
                event[1] = eventData[eventReadIndex];
                this.eventTypes[eventReadIndex] = 0;
                eventData[eventReadIndex] = null;
                eventReadIndex++;
                while (eventReadIndex >= 20) {
                    eventReadIndex -= 20;
                }
                return event;
            }
            return null;
        }
    }

    /**
     * Drains every queued event in the order posted; type 1 goes to pressKey, type 2 to
     * releaseKey, and any other type is discarded.
     */
    public final void dispatchEvents() {
        Object[] event;
        while ((event = nextEvent()) != null) {
            switch (((Integer) event[0]).intValue()) {
                case 1:
                    pressKey(((Integer) event[1]).intValue());
                    break;
                case 2:
                    releaseKey(((Integer) event[1]).intValue());
                    break;
                default:
                    break;
            }
        }
    }

    public static final int randomInt() {
        return Math.abs(random.nextInt());
    }

    public final boolean isExitState() {
        return state == -2;
    }

    /**
     * Runs one frame of the current state. Delta is clamped to 0 to 200 ms, so a 1500 ms tick
     * counts as 200, and pending save data is written first. screenStep advances at the end. It
     * does not advance in two cases: while the loading screen has not yet been drawn, because that
     * case returns early, and in the exit state, which advances it itself.
     */
    public final void update(int delta) {
        if ((delta > 200) || (delta < 0)) {
            delta = 200;
        }

        if (dirty) {
            saveData(false);
        }

        totalTicks += delta;
        gameTime += delta;
        demoTicks += delta;

        switch (state) {
            // Example: with demoTimeMs 300000, a stretch that started at time T switches to state
            // 108 with buyOffered on the first update after T + 300000.
            case 1:
                if (demoStartTime < 0) {
                    demoStartTime = System.currentTimeMillis();
                }
                if (demoStartTime + demoTimeMs < System.currentTimeMillis()) {
                    buyOffered = true;
                    setState((byte) 108);
                }
                if (!playing) {
                    uiManager.handleInput(delta);
                    uiManager.updateLayers();
                }
                break;
            case 3: // Loading
                // Wait until the loading screen has been drawn once
                if (!drawn) {
                    return;
                }
                // Each frame in state 3 runs one loading step; step 8 and later set gameLoaded,
                // and the menus open once gameTime has also passed 2000.
                runLoadStep();

                // Goto menu
                if (gameTime > 2000 && gameLoaded) {
                    onContinue();
                }
                break;
            case 4:
                updateDownload(delta);
                if (stackTop != -1) {
                    if (currentScreenId() == 15) {
                        // Screen 15 throws away the running play stretch, so the next return to
                        // state 1 starts a fresh full timing; sound 0 plays once, after that
                        // screen has been painted and keyHandled is set.
                        demoStartTime = -1;
                        if (!demoWarned && keyHandled) {
                            playSound((short) 0);
                            demoWarned = true;
                        }
                    }
                    // Screen 26 pauses the clock by subtracting the elapsed time: if 300000 ms
                    // were allowed and 100000 have gone, 200000 remain, and state 1 starts timing
                    // again from the moment it next updates.
                    if (currentScreenId() == 26) {
                        if (demoStartTime > -1) {
                            demoTimeMs = demoStartTime + demoTimeMs - System.currentTimeMillis();
                            demoStartTime = -1;
                        }
                    }
                }
                break;
            case 12:
                runStateAction();
                System.gc();
                break;
            case 14:
                runStateTask();
                System.gc();
                break;
            // The exit state waits one frame, then on its second update switches to the buy screen
            // with buyOffered set.
            case -2:
                switch (screenStep) {
                    case 1:
                        buyOffered = true;
                        setState((byte) 108);
                        screenStep++;
                        return;
                    default:
                        screenStep++;
                        return;
                }
        }
        screenStep++;
    }

    /**
     * Performs the loading step that screenStep selects: step 0 sets up storage and the string
     * table, 1 loads the fonts, 2 the sprites and components, 3 the screens, 4 and 5 the saves, 6
     * shows the game menu, and 7 registers packs; any later step sets gameLoaded. Later steps
     * depend on earlier ones, for example the fonts from step 1 are needed by populateScreenType
     * in step 3.
     */
    public final void runLoadStep() {
        boolean needsInit;
        int idx;
        switch (screenStep) {
            // clearTestStore measures record store space, resetTextDelay sets the 2000 ms download
            // delay, and loadPack(2) loads the string table that every later getString call reads.
            case 0:
                clearTestStore();
                resetTextDelay();
                dataReader.open((String) null);
                downloader.start();
                try {
                    loadPack(2);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 1:
                try {
                    font = new BitmapFont();
                    font.load(dataReader.openStream(5));

                    smallFont = new BitmapFont();
                    smallFont.load(dataReader.openStream(6));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 2:
                // drawSoftKey indexes this sheet by key id minus 8018, which ties the soft key ids
                // to this resource.
                sprites = dataReader.loadSprite(8018, -1);
                DataInputStream componentStream = dataReader.openStream(3);
                self = this;
                // loadComponents builds the components that every later setBounds and setSheet call
                // uses, so it must precede step 3.
                self.loadComponents(componentStream);
                self.setSheet((short) 0, sprites);
                // Components 23, 10, 11, 19 and 4 are stretched to cover the whole screen.
                self.getComponent(23).setBounds(0, 0, getScreenWidth(), getScreenHeight());
                self.getComponent(10).setBounds(0, 0, getScreenWidth(), getScreenHeight());
                self.getComponent(11).setBounds(0, 0, getScreenWidth(), getScreenHeight());
                self.getComponent(19).setBounds(0, 0, getScreenWidth(), getScreenHeight());
                self.getComponent(4).setBounds(0, 0, getScreenWidth(), getScreenHeight());
                break;
            case 3:
                // infoScreen becomes a type 3 popup layout, using the font from step 1 and
                // component 11 from step 2.
                populateScreenType(infoScreen, (short) 3, true);

                DataInputStream screenStream = dataReader.openStream(4);
                loadScreens(screenStream);
                if (screenStream != null) {
                    try {
                        screenStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                addMenuItem(1, "84836316");
                addMenuItem(2, "4568342637");
                break;
            case 4:
                // Clears the sound flag and stops any sound; the false second argument keeps the
                // toggle sound from playing.
                setDemoMode(false, false);
                loadSave();
                break;
            case 5:
                // "y" holds the game save. emptyBytes means its header length did not match, so it
                // is wiped and introDone is set; uiManager.active ends up true whenever no usable
                // save exists, which makes isRegistered false.
                byte[] save = loadSaveData("y", false);
                if (save == emptyBytes) // Problem reading save - wipe it
                {
                    introDone = true;
                    deleteSave("y");
                }
                uiManager.active = save == null || save == emptyBytes;
                break;
            case 6:
                uiManager.showMenu();
                break;
            case 7:
                // Register packs found in the record stores
                String[] rsNames = listSaves();
                for (int rsIdx = 0; rsIdx < rsNames.length; rsIdx++) {
                    if ((rsNames[rsIdx].equals("x"))) // ignore save files
                    {
                        continue;
                    }
                    if ((rsNames[rsIdx].equals("y"))) // ignore save files
                    {
                        continue;
                    }
                    // Check if the pack is already known
                    needsInit = false;
                    // Names come from listSaves with chunk suffixes removed; "x" and "y" are
                    // skipped above, and names already in packFiles are left alone.
                    for (idx = 0; idx < packCount; idx++) {
                        if (rsNames[rsIdx].equals(packFiles[idx])) {
                            needsInit = true;
                            break;
                        }
                    }
                    if (!needsInit) {
                        // Read in pack info from file & add to store
                        needsInit = true; // init to true and make false if everything goes ok
                        try {
                            String rsIn = rsNames[rsIdx];
                            SpriteArchive pack = new SpriteArchive();
                            // A store that fails to open, or that turns up when 20 packs are
                            // already registered, leaves needsInit true and is deleted below.
                            if ((pack.open(rsIn)) && (packCount < 20)) {
                                DataInputStream rn = pack.openStream(1);
                                packNames[packCount] = readLine(rn);
                                if (rn != null) {
                                    try {
                                        rn.close();
                                    } catch (Exception e2) {
                                    }
                                }

                                packFiles[packCount++] = rsIn;
                                // Don't delete record if succeeded
                                needsInit = false;
                            }
                        } catch (Exception e) {
                        }
                        if (needsInit) {
                            deleteSave(rsNames[rsIdx]);
                        }
                    }
                }
                break;
            default:
                gameLoaded = true;
                break;
        }
    }

    /**
     * With initBounds set, the screen is first laid out full-screen. layout then picks the
     * component and slot ids; layout 1 instead uses a 10-pixel inset (176 by 220 becomes 156 by
     * 200 at 10,10) and only when initBounds is set. The page step is the font line height plus 2.
     */
    public final void layoutScreenItem(ChoiceList s, int titleId, int layout, boolean initBounds) {
        if (initBounds) {
            s.setup((byte) 1, font, getString(titleId), 3, 0, 0, getScreenWidth(), getScreenHeight(), 2);
        }
        s.padding = 10;
        switch (layout) {
            case 0:
                s.setSlots(self.getComponent(10), (short) 32, (short) 34, (short) 34, (short) 36, (short) 35);
                break;
            case 1:
                if (initBounds) {
                    s.setup((byte) 1, font, getString(titleId), 3, 10, 10, getScreenWidth() - 20, getScreenHeight() - 20, 2);
                    s.setSlots(self.getComponent(27), (short) 27, (short) 19, (short) 19, (short) 21, (short) 20);
                }
                break;
            case 2:
                s.setSlots(self.getComponent(17), (short) 12, (short) 16, (short) 16, (short) 18, (short) 17);
                break;
            case 3:
                s.setSlots(self.getComponent(11), (short) 12, (short) 23, (short) 23, (short) 25, (short) 24);
                break;
            case 4:
                s.setSlots(self.getComponent(11), (short) 12, (short) 30, (short) 30, (short) 25, (short) 24);
                break;
            default:
                break;
        }
        s.updateLayout();
        s.setPageStep(2 + font.getLineHeight());
        s.setMaxHeight(font.getLineHeight());
    }

    /**
     * Clearing keyHandled makes the new screen ignore keys until its first state-4 paint.
     */
    public final void enterScreen(int id) {
        keyHandled = false;
        setState((byte) 4);
        pushScreen((short) id, true);
    }

    /**
     * Does nothing when the state is unchanged, and never leaves state 17 once entered. It runs
     * leaveState for the old state, resets gameTime and screenStep, and does the entry work for
     * the new state. The state field is assigned last, so code called from the switch still sees
     * the old value.
     */
    public final void setState(byte newState) {
        if ((newState == state) || (state == 17)) {
            return; // No change needed if already here
        }

        leaveState(state);
        gameTime = 0;
        screenStep = 0;
        switch (newState) {
            case -2:
                setSoftKeys(-1, -1);
                screenTitle = getString(57);
                break;
            case 1:
                demoWarned = false;
                clearStackTop();
                setScreenType((byte) 4);
                uiManager.updateLayers();
                break;
            case 3: // Loading screen
                setSoftKeys(-1, -1);
                setScreenType((byte) 1);
                break;
            case 4:
                setScreenType((byte) 3);
                break;
            case 12:
            case 14:
                this.holdInputOn();
                setSoftKeys(-1, -1);
                screenTitle = getString(18);
                break;
            case 107:
                // 8074, 8069 and 8070 are soft key ids; drawSoftKey turns each into a sprite frame
                // by subtracting 8018.
                setSoftKeys(8074, 8069);
                break;
            case 108:
                setSoftKeys(8074, buyOffered ? 8070 : 8069);
                break;
        }
        state = newState;
    }

    /**
     * Undoes what entering a state set: leaving state 4 clears paused, and leaving 12 or 14
     * releases the input hold taken on entry.
     */
    public final void leaveState(byte fromState) {
        switch (fromState) {
            case 4:
                paused = false;
                break;
            case 12:
            case 14:
                holdInputOff();
                break;
        }
    }

    /**
     * Only type 1 has enter and leave work: entering loads image 8017, which the loading screen
     * draws centred, and leaving drops it.
     */
    public final void setScreenType(byte type) {
        if (screenType == type) {
            return; // No change needed if already here
        }

        leaveScreenType(screenType);
        screenType = type;
        switch (screenType) {
            case 1:
                popup = dataReader.getImage(8017);
                break;
        }
    }

    public final void leaveScreenType(byte fromType) {
        switch (fromType) {
            case 1:
                popup = null;
                break;
        }
    }

    /**
     * Sound 0 is suppressed on every menu screen except 15, and nothing plays at all unless the
     * sound flag from setDemoMode is set; sounds play once, not looped.
     */
    public final void playSound(short k) {
        if (state == 4 && currentScreenId() != 15 && k == 0)
            return;

        if (!isDemoMode()) {
            return;
        }
        soundManager.play(k, false);
    }

    public final void stopSound() {
        soundManager.stop();
    }

    public final boolean canPurchase() {
        return true;
    }

    public final void resetTextDelay() {
        downloadDelayMax = 2000;
    }

    /**
     * Links uiManager back to this controller, then enters loading state 3 so that the next update
     * starts the load steps.
     */
    public final void initMenu() {
        uiManager.game = this;
        setState((byte) 3);
    }

    /**
     * In the game view, uiManager is told to leave the game first; the exit state keeps its sound
     * and returns early.
     */
    public final void onPause() {
        switch (state) {
            case -2:
                return;
            case 1:
                uiManager.exitGame();
                break;
        }
        stopSound();
    }

    public final void requestQuit() {
        setState((byte) -2);
    }

    /**
     * The clip is widened to 1024 by 1024 so the cursor can draw outside the caller's clip. The
     * frame changes every 200 ms; for example, with 4 frames, 650 ms gives frame (650 / 200) % 4 =
     * 3. It is drawn 6 pixels left of the frame's own width before x, and 4 pixels up.
     */
    public final void drawCursor(Graphics g, ChoiceList m, int id, int x, int y, int w, int h) {
        int idx;
        g.setClip(0, 0, 1024, 1024);
        // Loop frames
        idx = (int) ((System.currentTimeMillis() / 200) % sprites.getPartCount((short) 1));
        x -= sprites.getPartWidth((short) 1, idx) + 6;

        y -= 4;

        sprites.drawPart(g, (short) 1, idx, x, y);
    }

    /**
     * Only mode 1 screens draw a caption, and only when the text is non-empty; slot 29 of the
     * given component gives the text box.
     */
    public final void drawCaption(Graphics g, ChoiceList m, String text, SpriteGroup c) {
        if (m.mode == 1 && text != null && text.length() != 0) {
            c.computeBounds(29, rect);
            font.drawText(g, text, rect[0], rect[1], rect[2],
                    (short) 3);
        }
    }

    /**
     * Wrapping screens get a line naming the current group out of the total, with arrows when
     * there is more than one group. Text taller than the cell grows the cell and adds 3: cell 20
     * with text 12 draws at y + 4, while text 30 makes the cell 30 and h 33, drawing at y - 1. A
     * null g only measures. The return value is h.
     */
    public final int drawText(Graphics g, ChoiceList m, String text, int x, int y, int w, int cellHeight) {
        BitmapFont f = m.painter;
        if ((text == null) || (f == null)) {
            return 0;
        }

        if (m.wrapping) {
            if (m.groupCount > 1)
                text += "\n< " + getString(66) + " " + m.currentGroup + "/" + m.groupCount + " >";
            else
                text += "\n" + getString(66) + " " + m.currentGroup + "/" + m.groupCount;
        }

        int h = f.measureHeight(text, w);
        if (h > cellHeight) {
            cellHeight = h;
            h += 3;
        }
        if (g != null) {
            f.drawText(g, text, x, y + (cellHeight - h) / 2, w,
                    (short) m.rawIndex);
        }
        return h;
    }

    public final boolean isReady(boolean fully) {
        return true;
    }

    /**
     * The "x" layout is a short pack count, a name and file UTF pair for each pack, the motd and
     * then the attribute strings. A missing, short or oversized save throws while being read (more
     * than 20 packs overflow the arrays), and that failure deletes both "x" and "y".
     */
    public final boolean loadSave() {
        // Load saved data
        boolean rv = false;
        DataInputStream din = null;
        try {
            byte[] data = loadSaveData("x", false);
            din = new DataInputStream(new ByteArrayInputStream(data));
            data = null;
            packCount = din.readShort();
            for (int i = 0; i < packCount; ++i) {
                packNames[i] = din.readUTF();
                packFiles[i] = din.readUTF();
            }
            motd = din.readUTF();
            uiManager.attributes.readStrings(din);
            try {
                din.close();
            } catch (Exception e) {
            }
            rv = true;
        } catch (Exception e) {
            // If anything fails during read delete everything - the saves are bad
            if (din != null) {
                try {
                    din.close();
                } catch (Exception e2) {
                }
                din = null;
            }
            // "y" goes as well, because a game save whose pack list cannot be read may refer to a
            // pack that is no longer known.
            deleteSave("x");
            deleteSave("y");
        }
        return rv;
    }

    /**
     * Writes the fields in the same order that loadSave reads them, pads the data to 1500 bytes
     * with zeros, which loadSave never reads, and stores it without a header, so loadSaveData
     * returns the raw bytes. wait is passed as clearFirst, so when it is true the old chunks are
     * deleted before writing.
     */
    public final boolean saveData(boolean wait) {
        ByteArrayOutputStream bout = null;
        DataOutputStream dout = null;
        // Cleared before writing, so a failing write is not retried on every frame through update.
        dirty = false;

        try {
            bout = new ByteArrayOutputStream();
            dout = new DataOutputStream(bout);
            dout.writeShort(packCount);
            for (int i = 0; i < packCount; ++i) {
                dout.writeUTF(packNames[i]);
                dout.writeUTF(packFiles[i]);
            }
            if (motd == null) {
                motd = "";
            }
            dout.writeUTF(motd);
            uiManager.attributes.writeStrings(dout);
            // Must write at least 1.5k
            while (bout.size() < 1500) {
                dout.writeByte(0);
            }
            // A failed write deletes "x" entirely rather than leaving it partly written.
            if (!writeSave("x", bout.toByteArray(), false, false, wait)) {
                deleteSave("x");
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (dout != null) {
                try {
                    dout.close();
                } catch (Exception e2) {
                }
            }
            dout = null;
            if (bout != null) {
                try {
                    bout.close();
                } catch (Exception e2) {
                }
            }
            bout = null;
            return false;
        }

        try {
            dout.close();
        } catch (Exception e) {
        }
        dout = null;
        try {
            bout.close();
        } catch (Exception e) {
        }
        bout = null;
        return true;
    }

    /**
     * Edges count as overlapping: (0,0,10,10) and (10,0,5,5) give 0 + 10 >= 10 on x, so the result
     * is true.
     */
    public static final boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 + w1 >= x2 && x2 + w2 >= x1 && y1 + h1 >= y2 && y2 + h2 >= y1;
    }

    /**
     * Draws the frame for the current state; the exit, pack-opening and save-loading states, and
     * the two confirmation screens, all rebuild infoScreen from scratch on every frame.
     */
    public final void paint(Graphics g) {
        painted = true;
        switch (state) {
            case -2:
            case 12:
            case 14:
                infoScreen.reset();
                infoScreen.clearItems();
                infoScreen.setTitle(screenTitle);
                infoScreen.setCaption("");
                infoScreen.paint(g);
                break;
            case 1:
                try {
                    uiManager.renderLayers(g);
                } catch (Exception e) {
                }
                break;
            case 3: // Loading
                setSoftKeys(-1, -1);
                g.setColor(0xffffff);
                g.fillRect(0, 0, getScreenWidth(), getScreenHeight());
                // The popup image is centred horizontally, and vertically in the space left above
                // the 18-pixel progress strip at the bottom.
                if (popup != null) {
                    popup.drawAnchored(g, getScreenWidth() / 2, (getScreenHeight() - (popup.getHeight() + 17)) / 2 + 1, Graphics.HCENTER);
                }
                drawProgress(g, getScreenHeight() - 17 - 1, screenStep, 7);
                drawn = true;
                break;

            case 4:
                try {
                    keyHandled = true;
                    // Screen 26 is drawn on top of the game layers instead of a cleared screen.
                    if (stackTop != -1 && currentScreenId() == 26) {
                        uiManager.renderLayers(g);
                    }
                    ChoiceList screen = currentScreen();
                    screen.paint(g);
                    if (stackTop != -1 && (currentScreenId() == 15)) {
                        SpriteGroup c = self.getComponent(10);
                        c.computeBounds(25, rect);
                        // Scrolling banner text
                        int demoTextX = rect[0] + rect[2] - demoTicks / 50;
                        if (demoText != null) {
                            demoText = "Demo Version                           Select 'Get Episodes' to check out new Surviving High School content!";
                            font.drawText(g, demoText, demoTextX, rect[1] + rect[3] - font.getLineHeight(), 5000);
                        }
                        // Once the banner has moved by the text width plus the box width,
                        // demoTicks restarts so the text enters again from the right; for example,
                        // text 300 wide in a 150 box restarts after 450 pixels, or 22500 ms.
                        if (demoTicks / 50 > font.getTextWidth(demoText) + rect[2]) {
                            demoTicks = 0;
                        }
                        g.setClip(0, 0, screenWidth, screenHeight);
                    }
                    // Mode 4 screens (the overlays that download actions open) also draw the
                    // status strip through paintStatus, and showingInfo records this for the rest
                    // of the frame.
                    if (screen != null && (screen.mode == 4)) {
                        showingInfo = true;
                        paintStatus(g);
                    } else {
                        showingInfo = false;
                    }
                } catch (Exception e) {
                }
                break;
            // The error screen uses the system font directly, because it may be shown before the
            // bitmap fonts exist.
            case 17: // Error
                setSoftKeys(-1, -1);
                g.setColor(0xffffff);
                g.fillRect(0, 0, getScreenWidth(), getScreenHeight());
                g.setColor(0x000000);
                g.drawString(errorTitle, 10, 10, Graphics.LEFT | Graphics.TOP);
                g.drawString(errorMessage, 10, 10 + g.getFont().getHeight(), Graphics.LEFT | Graphics.TOP);
                break;
            case 107:
                infoScreen.reset();
                infoScreen.clearItems();
                infoScreen.setTitle("get more games");
                infoScreen.setCaption("Do you want to quit the Game and connect to wap?");
                infoScreen.paint(g);
                break;
            case 108:
                infoScreen.reset();
                infoScreen.clearItems();
                infoScreen.setTitle("Buy The Game");
                infoScreen.setCaption("Thank you for playing demo. Want to buy game?");
                infoScreen.paint(g);
                break;
        }
        // Test-mode marker
        if (testMode) {
            g.setColor(0xff0000);
            g.fillRect(0, 0, 6, 6);
        }
    }

    /**
     * drawProgress sets skipPaint during the frame, so soft keys are left off any frame that shows
     * progress; the run loop clears it after each frame.
     */
    public final void paintSoftKeys(Graphics g) {
        if (GameController.skipPaint) {
            return;
        }
        if (leftSoftKey != -1) {
            drawSoftKey(g, true, leftSoftKey);
        }
        if (rightSoftKey != -1) {
            drawSoftKey(g, false, rightSoftKey);
        }
    }

    /**
     * The soft key icon is sprite frame keyId - 8018, so 8074 draws frame 56; a missing sprite
     * sheet or frame draws nothing.
     */
    public final void drawSoftKey(Graphics g, boolean left, int keyId) {
        if (sprites == null) {
            return;
        }

        SpriteFrame key = sprites.getFrame((short) (keyId - 8018));
        if (key == null) {
            return;
        }
        short keyWidth = sprites.getFrameWidth((short) 57);
        SpriteGroup button = self.getComponent(left ? 3 : 5);
        int x = 0;

        button.computeBounds(4, rect);
        // The button keeps its own width minus slot 4's width plus the width of frame 57, so every
        // key has the same width; the right button ends at the right screen edge, and both sit on
        // the bottom edge.
        int width = button.width - rect[2] + keyWidth;
        if (!left) {
            x = (getScreenWidth() - width);
        }
        button.setBounds(x, getScreenHeight() - button.height, width, button.height);
        button.paint(g);
        // Centre the key icon in the button
        button.computeBounds(4, rect);
        int keyW = key.getWidth();
        key.draw(g, ((keyWidth - keyW) >> 1) + rect[0], rect[1] + 1);
    }

    /**
     * Chooses the status text and whether a progress bar shows, then hands both to drawProgress; a
     * y of -1 there centres the strip vertically.
     */
    public final void paintStatus(Graphics g) {
        boolean visible = false;
        int progress = -1, progressMax = -1;

        if (!painted) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, getScreenWidth(), getScreenHeight());
            painted = true;
        }

        // The width of string 55 is measured once, after loading, and then fixes the status box
        // width in the fallback drawing.
        if (this.statusWidth == 0) {
            if (gameLoaded) {
                statusWidth = font.getTextWidth(getString(55));
            }
        }

        if (hasPurchase()) {
            statusText = getString(55);
        } else {
            statusText = "";
        }
        // In the game view the top layer is marked dirty so that it redraws under the status;
        // during loading the bar shows screenStep out of 7.
        switch (state) {
            case 1:
                DialogScene layer = uiManager.topLayer();
                if (layer != null) {
                    layer.dirty = true;
                }
                if (showHint) {
                    statusText = getString(59);
                }
                break;
            case 3:
                if (drawn) {
                    visible = true;
                    progress = screenStep;
                    progressMax = 7;
                }
                break;
            default:
                break;
        }

        int h;
        if (visible) {
            h = getScreenHeight() - 17 - 1;
        } else {
            h = -1;
        }

        drawProgress(g, h, progress, progressMax);
    }

    /**
     * Draws download progress
     *
     * @param g        graphics
     * @param y        draw y coordinate, or negative to centre vertically
     * @param progress current progress value, negative to show the status text instead of a bar
     * @param maximum  maximum progress value
     */
    public final void drawProgress(Graphics g, int y, int progress, int maximum) {
        // Marks the frame so paintSoftKeys skips it.
        skipPaint = true;

        if (progress > maximum) {
            progress = maximum;
        }
        if (y < 0) {
            y = getScreenHeight() / 2;
        }

        // After loading, component 33 is used with 10-pixel margins: on a 176-pixel screen, 156
        // wide at x 10. The two spinner images animate every 200 ms, and the box and spinners are
        // left out on the loading screen.
        if (gameLoaded) {
            SpriteGroup box = self.getComponent(33);

            int h = box.height;
            if (y < 0) {
                y = (getScreenHeight() - h) / 2;
            }
            int pad = 10;
            int width = getScreenWidth() - pad * 2;
            box.setBounds((getScreenWidth() - width) / 2, y, width, box.height);

            if (state != 3) {
                box.paint(g);
            }
            box.computeBounds(29, rect);

            long imgCount = sprites.getPartCount((short) 0);
            int imgIndex = (int) ((System.currentTimeMillis() / 200) % imgCount);
            if (state != 3) {
                sprites.drawPart(g, (short) 0, imgIndex, rect[0], rect[1]);
            }

            box.computeBounds(30, rect);
            if (state != 3) {
                sprites.drawPart(g, (short) 0, imgIndex, rect[0], rect[1]);
            }
            box.computeBounds(31, rect);
            font.drawText(g, statusText, rect[0], rect[1] + (rect[3] - font.getLineHeight()) / 2,
                    rect[2], (short) 3);
        } else {
            // Before loading finishes, everything is drawn with rectangles: an 18 by 17 spinner
            // box with a one-pixel shadow, and a text or bar box to its right.
            int x = 10;
            int top = y - 8;
            int width = getScreenWidth() - 20 - 18;
            int height = 10;
            int inset = 0;
            // Without a bar, the text box is sized to statusWidth plus 12 and centred together
            // with the spinner, and inset centres the current text within statusWidth.
            if (progress < 0) {
                if (font != null) {
                    width = 12 + statusWidth;
                    int w2 = font.getTextWidth(statusText);
                    inset = (statusWidth - w2) >> 1;
                    height = font.getLineHeight() + 4 + 2 - 1;
                    x = (getScreenWidth() - width - 18) / 2;
                } else {
                    x = (getScreenWidth() - 18) / 2;
                }
            }
            int textX = x + 18;
            int textY = top + (17 - height) / 2;
            // Spinner box with drop shadow
            g.setColor(0x000000);
            g.fillRect(x, top, 18, 17);
            g.fillRect(x + 1, top + 1, 18, 17);
            g.setColor(0xffffff);
            g.fillRect(x + 1, top + 1, 16, 15);
            if (progress >= 0 || font != null) {
                g.setColor(0x000000);
                g.fillRect(textX, textY, width, height);
                g.fillRect(textX + 1, textY + 1, width, height);
                g.setColor(0xffffff);
                g.fillRect(textX - 1, textY + 1, width, height - 2);
            }
            // Exactly one of the eight squares is a filled red 3 by 3 block, and the others are
            // grey outlines.
            for (int j = 0; j < 8; ++j) {
                if (animFrame % cursorOffsets.length == j) {
                    g.setColor(0xff0000);
                    g.fillRect(x + cursorOffsets[j][0], top + cursorOffsets[j][1], 3, 3);
                } else {
                    g.setColor(0x777777);
                    g.drawRect(x + cursorOffsets[j][0], top + cursorOffsets[j][1], 2, 2);
                }
            }
            if (progress > 0) {
                // Progress bar, filled red from the left
                g.setColor(0x000000);
                // Example: on a 176-pixel screen the box is 138 wide, so barW is 134, and progress
                // 3 of 7 fills 134 * 3 / 7 - 2 = 55 pixels. A progress of 0 shows the status text
                // instead.
                int barX = textX + 2;
                int barY = textY + 1 + 1;
                int barW = width - 4;
                g.drawRect(barX - 2, barY, barW, 5);
                g.setColor(0xff0000);
                g.fillRect(barX + 1 - 2, barY + 1, barW * progress / maximum - 2, 4);
            } else if (font != null) {
                font.drawText(g, statusText, textX + inset + 6, textY + 2);
            }
        }
        animFrame++;
    }

    public final void pressKey(int k) {
        handleKeyEvent(k, false);
    }

    public final void releaseKey(int k) {
        handleKeyEvent(k, true);
    }

    /**
     * The game view receives both presses and releases, while menus and confirmation screens act
     * on presses only. The error screen reacts to both, quitting when the key code equals the
     * character '0'.
     */
    public final void handleKeyEvent(int k, boolean release) {
        switch (state) {
            case 1:
                uiManager.onKeyEvent(k, release);
                break;
            case 4:
                // Presses are ignored until the menu has been painted once since enterScreen.
                if (!release) {
                    if (!keyHandled) {
                        return;
                    }
                    // After startGameplay, key -7 switches uiManager to dialogue mode and returns
                    // to the game view.
                    if (postDemoFlag && k == -7) {
                        uiManager.setMode(MapScreen.MODE_DIALOGUE);
                        setState(S_GAME);
                        postDemoFlag = false;
                    } else {
                        if (handleKey(k)) {
                            keyHandled = true;
                        }
                    }
                }
                break;
            // Key -7 goes back to screen 15; key -6 opens gmgUrl, and openUrl then quits.
            case 107:
                if (release) {
                    return;
                }
                if (k == -7) {
                    enterScreen(15);
                } else if (k == -6) {
                    openUrl(gmgUrl);
                }
                break;
            // Key -7 quits when the demo time has run out, or otherwise returns to screen 15; key
            // -6 opens the purchase URL and quits.
            case 108:
                if (release) {
                    return;
                }
                if (k == -7) {
                    if (buyOffered) {
                        quit();
                    } else {
                        enterScreen(15);
                    }
                } else if (k == -6) {
                    openUrl(purchaseUrl);
                }
                break;
            case 17:
                if (k == '0') {
                    quit();
                }
                break;
        }
    }

    /**
     * Ids of 26000 and above are read from the selected pack's archive, and all lower ids from the
     * built-in one.
     */
    public final SpriteArchive getReader(int id) {
        return (id >= 26000) ? overrideReader : dataReader;
    }

    public final void reloadData() {
        clearLists();
        parseMotd();
        filterLists();
    }

    /**
     * listData is a sequence of UTF keys, each followed by its value: "motd" and "info" take one
     * string, "list" takes an int count and that many name/URL pairs, "end" stops with true, and
     * "dl_err" stops with false. Other keys are skipped, and the next string is read as a key.
     * Running out of data stops with false, keeping whatever was read so far.
     */
    private final boolean parseMotd() {
        boolean rv = false;

        DataInputStream din = null;
        try {
            din = new DataInputStream(new ByteArrayInputStream(listData));
            for (; ; ) {
                String key = din.readUTF();
                if ("motd".equals(key)) {
                    motd = din.readUTF();
                } else if ("info".equals(key)) {
                    infoText = din.readUTF();
                } else if ("list".equals(key)) {
                    int count = din.readInt();
                    // Each entry holds two UTF strings of at least 2 bytes each
                    if (count < 0 || count > din.available() / 4) {
                        break;
                    }
                    listCount = count;
                    listNames = new String[listCount];
                    listUrls = new String[listCount];
                    for (int i = 0; i < listCount; ++i) {
                        listNames[i] = din.readUTF();
                        listUrls[i] = din.readUTF();
                    }
                } else if ("end".equals(key)) {
                    rv = true;
                    break;
                } else if ("dl_err".equals(key)) {
                    break;
                }
            }
        } catch (Exception e) {
        }
        return rv;
    }

    /**
     * Stores the downloaded body as a new pack named after the selected list entry of screen 24.
     * The file name comes from the URL minus its last four characters, so ".../pack3.dat" becomes
     * "pack3". It is written with a header, slowly and after clearing, and packCount only grows on
     * success. handleCommand stops commands 36 and 46 when 20 packs are installed.
     */
    public final boolean downloadNextPack() {
        boolean rv = false;

        ChoiceList l = findScreen(24);
        int cursor = l.cursor;
        packNames[packCount] = listNames[cursor];
        packFiles[packCount] = getFileName(listUrls[cursor]);
        // Strip the four-character file extension
        packFiles[packCount] = packFiles[packCount].substring(0, packFiles[packCount].length() - 4);

        if (!writeSave(packFiles[packCount], listData, true, true, true)) {
            deleteSave(packFiles[packCount]);
            return rv;
        }
        ++packCount;
        rv = true;
        return rv;
    }

    /**
     * Detaches the pack if it is the one in use, and deletes the game save if that save names this
     * pack; the save begins with a long, a boolean saying whether a pack follows, and the pack's
     * UTF name. The pack is then removed from the list, the list is saved and its store deleted.
     * Any exception, such as an index of -1, silently stops the remaining steps.
     */
    public final void removePack(int index) {
        String packName;

        try {
            try {
                if (overrideReader.sourceName.equals(packFiles[index])) {
                    overrideReader = null;
                    uiManager.active = true;
                }
            } catch (Exception e) {
            }
            // If the current save belongs to this pack, discard it
            packName = packFiles[index];
            byte[] data = loadSaveData("y", false);
            if (data != null) {
                DataInputStream din = new DataInputStream(new ByteArrayInputStream(data));
                din.readLong();
                boolean hasPack = din.readBoolean();
                if (hasPack) {
                    String pack = din.readUTF();
                    try {
                        din.close();
                    } catch (Exception e2) {
                    }
                    din = null;
                    if (pack.equals(packName)) {
                        deleteSave("y");
                        uiManager.active = true;
                    }
                }
                din = null;
            }
            data = null;

            // Entries after index shift down one place, so the order of packs is kept.
            for (int i = index; i < packCount - 1; ++i) {
                packNames[i] = packNames[i + 1];
                packFiles[i] = packFiles[i + 1];
            }
            --packCount;

            // true is passed as clearFirst, so the old pack list is deleted before the shorter one
            // is written.
            saveData(true);
            deleteSave(packName);
        } catch (Exception e) {
        }
    }

    public final void filterLists() {
        // The demo offers the first entry of the list at most.
        listCount = Math.min(listCount, 1);
        for (int i = 0; i < listCount; ++i) {
            // Hide listed packs that are already installed
            int l = -1;
            for (int j = 0; j < packCount; ++j) {
                if (packNames[j].equals(listNames[i])) {
                    // Example: list [A] with A installed leaves listCount 0, so handleAction 2
                    // opens modal 7.
                    l = i;
                    break;
                }
            }
            if (l >= 0) {
                --i; // entries shifted down
                for (int j = l; j < listCount - 1; ++j) {
                    listNames[j] = listNames[j + 1];
                    listUrls[j] = listUrls[j + 1];
                }
                --listCount;
            }
        }
    }

    public final void clearLists() {
        listNames = null;
        listUrls = null;
        listCount = 0;
    }

    /**
     * Bytes are turned into chars one by one, so multi-byte characters come out as separate chars.
     * The line ends at '\n', '\r' or end of stream, and a null stream or read error returns null.
     */
    public static final String readLine(DataInputStream rn) {
        try {
            StringBuffer b = new StringBuffer();
            int r;
            char c;
            while ((r = rn.read()) != -1 && (c = (char) r) != '\n' && c != '\r') {
                b.append(c);
            }
            return b.toString();
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Returns the text after the last '/' or '\\': "a/b\\c.dat" gives "c.dat", and a path with no
     * separator is returned whole.
     */
    public final String getFileName(String path) {
        int i = path.length();

        while (i > 0) {
            if ((path.charAt(i - 1) == '\\') || (path.charAt(i - 1) == '/')) {
                break;
            }
            --i;
        }
        return path.substring(i, path.length());
    }

    /**
     * Deleting the game save first means the menu no longer treats a save as present once the code
     * checks again.
     */
    public final void restartDemo() {
        deleteSave("y");
        enterScreen(15);
    }

    /**
     * uiManager.active is set true here when no usable save was found during loading, or when the
     * save's pack was removed, so this reports whether a game save is in effect.
     */
    public final boolean isRegistered() {
        return !uiManager.active;
    }

    /**
     * Runs extra work for some commands before their script actions. It returns true only to stop
     * runScript from running the item's own actions, which happens just for commands 36 and 46
     * when 20 packs are installed.
     */
    public final boolean handleCommand(short action) {
        boolean handled = false;

        switch (action) {
            case 20:
                setState((byte) 14);
                break;

            // Without a save, the pack selected on screen 17 is opened through state 12; with a
            // save, screen 25 is pushed.
            case 30:
                if (!isRegistered()) {
                    setPendingScreen(findScreen(17).cursor);
                } else {
                    pushScreen((short) 25, true);
                }
                break;

            // With 20 packs installed, modal 1 is shown and the install item's own actions are
            // suppressed.
            case 36:
            case 46:
                if (packCount >= 20) {
                    openModal((short) 1);
                    handled = true;
                }
                break;

            case 47:
                backScreen();
                setPendingScreen(findScreen(17).cursor);
                break;
            case 49: // Stay in demo
                playing = false;
                uiManager.setMode(MapScreen.MODE_DIALOGUE);
                setState(S_GAME);
                break;
            default:
                break;
        }

        return handled;
    }

    /**
     * Sets the soft keys from the screen record, then fills screen-specific content: the motd on
     * 6, the version in the first item's text on 11, the banner text on 15 (downloaded info, or
     * string 45 as a fallback), and the pack lists on 17 and 20.
     */
    public final void populateScreen(ChoiceList s, boolean newItem) {
        setSoftKeys(s.leftSoftKey, s.rightSoftKey);
        int id = currentScreenId();
        switch (id) {
            case 6:
                s.setCaption(motd);
                break;
            case 7:
                break;
            case 11:
                s.setCaption(expandVersion(s.getItemText(0)));
                break;
            case 15:
                demoTicks = 0;
                if (infoText == null) {
                    demoText = getString(45);
                } else {
                    demoText = infoText;
                }
                break;
            case 17:
                fillList(s, 0, (short) 30, true);
                break;
            case 20:
                fillList(s, 1, (short) 38, false);
                break;
        }
    }

    /**
     * Popup layout: types 2 and 3 use component 11 slots, type 4 uses component 16 with only slot
     * 24, and other types get no slots.
     */
    public final void populateScreenType(ChoiceList s, short type, boolean init) {
        s.clearItems();
        s.setup((byte) type, font, "", 3, 0, 0, getScreenWidth(), getScreenHeight(), font.getLineGap());
        switch (type) {
            case 2:
            case 3:
                s.setSlots(self.getComponent(11), (short) 12, (short) 23, (short) 23, (short) 25, (short) 24);
                break;
            case 4:
                s.setSlots(self.getComponent(16), (short) 24, (short) -1, (short) -1, (short) -1, (short) -1);
                break;
            default:
                break;
        }
        s.setPageStep(font.getLineGap() + font.getLineHeight());
        s.setMaxHeight(font.getLineHeight());
    }

    /**
     * State 12 then opens this pack over several frames through runStateAction.
     */
    public final void setPendingScreen(int screen) {
        pendingScreen = screen;
        setState((byte) 12);
    }

    /**
     * One step per frame in state 12: 0 stops downloads, sound and the current pack, 1 deletes the
     * old game save, 2 opens the chosen pack, 4 starts the scene and saves the pack list, 5 enters
     * the game view. Step 3 does nothing. Exceptions end the step silently.
     */
    public final void runStateAction() {
        try {
            switch (screenStep) {
                case 0:
                    if (downloader != null) {
                        downloader.abort();
                    }
                    if (popup != null) {
                        popup = null;
                    }
                    stopSound();
                    overrideReader = null;
                    break;
                case 1:
                    deleteSave("y");
                    break;
                case 2:
                    // Open the selected pack; 0 is the built-in content
                    if (pendingScreen == 0) {
                        overrideReader = dataReader;
                        break;
                    }
                    // If the pack's store cannot be opened, it is removed, and the menus show
                    // modal 4 instead of starting the game.
                    int packIdx = pendingScreen - 1;
                    overrideReader = new SpriteArchive();
                    if (!overrideReader.open(packFiles[packIdx])) {
                        removePack(packIdx);
                        overrideReader = null;
                        setState((byte) 4);
                        openModal((short) 4);
                    }
                    break;
                case 3:
                    break;
                case 4:
                    uiManager.startScene();
                    saveData(false);
                    break;
                case 5:
                    setState(S_GAME);
                    break;
            }
        } catch (Exception e) {
        }
    }

    /**
     * One step per frame in state 14, loading the "y" save. Step 2 reads it, 3 parses the header,
     * 4 opens the pack the save names, 5 to 7 pass three chunks to uiManager, 8 closes the stream,
     * and 9 enters the game view. While uiManager.dirty is set, most steps skip their loading
     * work.
     */
    public final void runStateTask() {
        switch (screenStep) {
            case 1:
                stopSound();
                break;
            case 2:
                if (!uiManager.dirty) {
                    savedData = loadSaveData("y", false);
                }
                break;
            case 3:
                if (uiManager.dirty) {
                    uiManager.setMode(MapScreen.MODE_DIALOGUE);
                } else {
                    if (savedData != null) {
                        try {
                            if (savedStream != null) {
                                try {
                                    savedStream.close();
                                } catch (Exception e) {
                                }
                                savedStream = null;
                            }
                            // The header is a long, then a boolean saying whether a pack name
                            // follows; the stream is left positioned after it for the chunk steps.
                            savedStream = new DataInputStream(new ByteArrayInputStream(savedData));
                            savedStream.readLong();
                            boolean hasPack = savedStream.readBoolean();
                            if (hasPack) {
                                savedPack = savedStream.readUTF();
                            } else {
                                savedPack = null;
                                overrideReader = dataReader;
                            }
                        } catch (Exception e) {
                        }
                    }
                }
                break;
            case 4:
                if ((savedPack != null) && !uiManager.dirty) {
                    overrideReader = new SpriteArchive();
                    // A save naming a pack that can no longer be opened loses both the pack and
                    // the save, and the menus show modal 3.
                    if (!overrideReader.open(savedPack)) {
                        int packIdx = -1;
                        // Saved game refers to a pack that can no longer be opened
                        for (int i = 0; i < packFiles.length; ++i) {
                            if (savedPack.equals(packFiles[i])) {
                                packIdx = i;
                            }
                        }
                        overrideReader = null;
                        uiManager.active = true;
                        removePack(packIdx);
                        deleteSave("y");
                        setState((byte) 4);
                        openModal((short) 3);
                    }
                }
                break;
            case 5:
            case 6:
            case 7:
                // Load saved data
                if (!uiManager.dirty) {
                    if (!uiManager.loadChunk(screenStep - 5, savedStream)) {
                        return;
                    }
                }
                break;
            case 8:
                // Close stream
                if (savedStream != null) {
                    try {
                        savedStream.close();
                    } catch (Exception e2) {
                    }
                    savedStream = null;
                }
                savedData = null;
                // A pack-based save already set overrideReader in step 4; otherwise the built-in
                // content is used.
                if (savedPack != null) {
                    return;
                }
                if (!uiManager.dirty) {
                    overrideReader = dataReader;
                }
                break;
            case 9:
                setState(S_GAME);
                break;
        }
    }

    /**
     * postDemoFlag makes the next key -7 on dialog 13 return to the game view.
     */
    public final void startGameplay() {
        uiManager.exitGame();
        postDemoFlag = true;
        setState((byte) 4);
        openDialog((short) 13);
    }

    /**
     * Mode 1 reserves 14 pixels for the bullet and cursor: w 150 wraps text at 136 and returns its
     * height plus 14.
     */
    public final int measureItem(ChoiceList m, int id, int w) {
        String text = m.getItemText(m.indexOfId(id));
        int pad = 0;
        if (m.mode == 1) {
            pad = 14;
        }
        return font.measureWrapped(text, w - pad) + pad;
    }

    /**
     * Measures the item height and, when g is non-null, draws it. In mode 1, the item is centred
     * by its itemWidth, with a cursor when selected, then a 4 by 4 bullet, then text 9 pixels to
     * the right. For example, w 156 and itemWidth 100 give an offset of 33.
     */
    public final int drawItem(Graphics g, ChoiceList m, int id, int itemWidth, int x, int y, int w, boolean selected) {
        String text = m.getItemText(m.indexOfId(id));
        int textW = w;
        switch (m.mode) {
            case 1:
                textW = w - 5 - 5 - 4;
                break;
            default:
                break;
        }
        int h = font.measureHeight(text, textW);
        if (g != null) {
            switch (m.mode) {
                case 1: {
                    int offset = (w - itemWidth) / 2 + 5;
                    if (selected) {
                        drawCursor(g, m, id, x + offset, y, w, y + h / 2);
                    }
                    int bulletX = x + offset;
                    // Bullet square before the item text
                    g.setColor(0xffebd4);
                    g.fillRect(bulletX, y + (font.getLineHeight() - 4) / 2, 4, 4);
                    int textX = bulletX + 4 + 5;
                    int textWidth = w + (x - textX);
                    font.drawText(g, text, textX, y, textWidth, (short) 1);
                    break;
                }
                default: {
                    font.drawText(g, text, x, y, w, (short) 3);
                    break;
                }
            }
        }
        return h;
    }

    /**
     * Called once loading has finished; an unreadable save routes to modal 3 on the menus,
     * otherwise action 0 opens the first menu.
     */
    public final void onContinue() {
        if (introDone) {
            setState((byte) 4);
            openModal((short) 3);
            return;
        }
        handleAction((short) 0);
    }

    /**
     * Script action codes: 0 enters screen 14 (canPurchase returns true here), 1 starts the game
     * view, 2 shows the download list or modal 7 when it is empty, 5 removes the pack at screen
     * 20's cursor minus one, and 8 returns to screen 15.
     */
    public final void handleAction(short action) {
        switch (action) {
            case 0:
                if (canPurchase()) {
                    enterScreen(14);
                    return;
                }
                enterScreen(15);
                return;
            case 1:
                setState(S_GAME);
                return;
            case 2:
                if (listCount == 0) {
                    openModal((short) 7);
                    return;
                }
                pushScreen((short) 24, true);
                handleScreenEvent((short) 24, (short) 4);
                break;
            case 5:
                removePack(findScreen(20).cursor - 1);
                return;
            case 8:
                popToScreen(15);
                return;
            default:
                break;
        }
    }

    /**
     * Event 4 refreshes a screen's contents, and event 3 removes its selected item; screen must
     * already be on the stack for findScreen to return it.
     */
    public final void handleScreenEvent(short id, short event) {
        ChoiceList s = findScreen(id);
        switch (id) {
            case 15:
                switch (event) {
                    case 4: // Refresh state
                        loadScreenItems(id, s);
                        break;
                }
                break;
            case 21: // Pack detail
                if (event == 4) {
                    ChoiceList l = findScreen(20);
                    s.setTitle(l.getItemText(l.cursor));
                }
                break;
            case 20: // Installed packs
                switch (event) {
                    case 4:
                        fillList(s, 1, (short) 38, false);
                        break;
                    case 3:
                        s.removeId(s.getSelectedId());
                        filterLists();
                        break;
                }
                break;

            // Refreshing rebuilds the list from the parsed download entries, each with command 46,
            // which handleCommand checks against the pack limit.
            case 24: // Installable packs
                switch (event) {
                    case 4:
                        s.pruneItems();
                        for (int i = 0; i < listCount; ++i) {
                            s.insertItem(0, listNames[i], listUrls[i], (short) 46);
                        }
                        s.refresh();
                        break;
                    case 3:
                        s.removeId(s.getSelectedId());
                        filterLists();
                        s.refresh();
                        break;
                }
                break;
        }
    }

    /**
     * Builds the request from the Phone-Id property plus fixed carrier and size parameters; id 6
     * asks for the pack list, id 7 downloads the item selected on screen l, and any other id gives
     * "".
     */
    public final String buildUrl(short id, ChoiceList l) {
        String url;
        String extra;
        extra = "ph=" + Mid.instance.getAppProperty("Phone-Id") + "&car=" + "generic" + "&sku=" + "large";

        if (testMode) {
            url = "packs.example/test/shs08/shs08_get.php";
        } else {
            url = "packs.example/shs08/shs08_get.php";
        }

        switch (id) {
            case 6: // pack list
                return url + "?do_action=list&" + extra;
            case 7: // pack download
                return url + "?do_action=dl&pack=" + l.getItemLabel(l.indexOfId(l.getSelectedId())) + "&" + extra;
            default:
                return "";
        }
    }

    /**
     * After a successful download, screen 9 parses the list and screen 10 stores the pack. A
     * failed store opens modal 1 and returns true, which skips the screen's own success item and
     * leaves the download data in place. Every other path clears the download and returns false.
     */
    public final boolean handleDownloadAction(short id, boolean success) {
        if (success) {
            switch (id) {
                case 9:
                    reloadData();
                    break;
                case 10:
                    if (!downloadNextPack()) {
                        openModal((short) 1);
                        return true;
                    }
                    saveData(false);
                    break;
            }
        }
        clearDownload();
        return false;
    }

    public final short getToggleSound() {
        return 2;
    }

    /**
     * Type 1 screens are full-screen menus: screen 22 uses layout 4, screen 15 layout 0, and the
     * rest layout 3, with wrapping turned on for screen 24. Types 2 to 4 are popups.
     */
    public final ChoiceList createScreen(short id, short type) {
        ChoiceList s = new ChoiceList();
        switch (type) {
            case 1:
                if (id == 22) {
                    layoutScreenItem(s, -1, 4, true);
                } else if (id == 15) {
                    layoutScreenItem(s, -1, 0, true);
                } else {
                    layoutScreenItem(s, -1, 3, true);

                    if (id == 24) {
                        s.setWrapping(true);
                    }
                }
                break;

            // Popup screens
            case 2:
            case 3:
            case 4:
                populateScreenType(s, type, true);
                break;
        }

        return s;
    }

    /**
     * With installed set, the list starts with a string 65 entry whose file name is empty,
     * followed by every installed pack with its file name as item data.
     */
    private void fillList(ChoiceList s, int group, short command, boolean installed) {
        s.pruneItems();
        if (installed) {
            s.insertItem(group, getString(65), "", command);
        }
        for (int i = 0; i < packCount; ++i) {
            s.insertItem(group, packNames[i], packFiles[i], command);
        }
    }

    /**
     * Reads a byte sheet count, a byte image count, a byte constant count followed by its ints,
     * then a short component count followed by its records. Visibility is reset in a second pass,
     * only after every component exists. Any exception leaves whatever arrays were built by then.
     */
    public final void loadComponents(DataInputStream din) {
        try {
            byte count = din.readByte();
            byte countImages = din.readByte();
            this.sheets = new SpriteData[count];
            this.popups = new SpriteFrame[countImages];

            // Read constant data
            constantCount = din.readByte();
            constants = new int[constantCount];
            for (int i = 0; i < constantCount; ++i) {
                constants[i] = din.readInt();
            }

            // Read component data
            componentCount = din.readShort();
            components = new SpriteGroup[componentCount];
            for (int i = 0; i < componentCount; ++i) {
                components[i] = new SpriteGroup();
                components[i].load(this, din);
            }

            for (int i = 0; i < componentCount; ++i) {
                components[i].resetVisibility(this);
            }
        } catch (Exception e) {
        }
    }

    public final void setSheet(short id, SpriteData sheet) {
        sheets[id] = sheet;
    }

    public final SpriteGroup getComponent(int id) {
        return components[id];
    }

    public final SpriteFrame getSprite(short id, short index) {
        return sheets[id].getFrame(index);
    }

    public final SpriteFrame getPopup(short id) {
        return popups[id];
    }

    public final int getConstant(int id) {
        return constants[id];
    }

    public final boolean hasPurchase() {
        return purchaseCount > 0;
    }

    /**
     * Resource 2 is the string table, and loading it replaces the bytes every getString call
     * reads.
     */
    public final void loadPack(int index) throws IOException {
        byte[] data = readResource(index);
        this.setResource(data);
    }

    /**
     * The stream is only used to reach the purchase count; the bytes themselves stay in
     * resourceBytes for getString.
     */
    public final void setResource(byte[] data) throws IOException {
        resourceBytes = data;
        // Header: int, boolean, short, then the purchase count; string offsets start at byte 9
        DataInputStream din = new DataInputStream(new ByteArrayInputStream(resourceBytes));
        din.readInt();
        din.readBoolean();
        din.readShort();
        purchaseCount = din.readShort();
    }

    /**
     * Entry index is a big-endian 16-bit offset at byte 9 + 2 * index, so index 3 reads bytes 15
     * and 16. The string runs from that offset to the next zero byte, with each byte mapped to
     * char 0 to 255. A negative index gives "", and an out-of-range read gives null.
     */
    public final String getString(int index) {
        if (index < 0) {
            return "";
        }

        try {
            int offset = 9 + 2 * index;
            int stringStart = (resourceBytes[offset] & 255) << 8 | (resourceBytes[offset + 1] & 255);
            int stringEnd = stringStart;
            while (resourceBytes[stringEnd++] != 0) {
            }
            StringBuffer sb = new StringBuffer();
            for (int i = stringStart; i < stringEnd - 1; ++i) {
                if (resourceBytes[i] < 0) {
                    sb.append((char) (resourceBytes[i] + 256));
                } else {
                    sb.append((char) resourceBytes[i]);
                }
            }
            return sb.toString();
        } catch (Exception e) {
        }

        return null;
    }

    public static final boolean isDemoMode() {
        return demoFlag;
    }

    /**
     * Clearing the flag stops sound; the toggle sound is then asked for, but playSound drops it
     * unless the flag is set.
     */
    public final void setDemoMode(boolean demo, boolean playSound) {
        demoFlag = demo;
        if (!isDemoMode()) {
            stopSound();
        }

        if (playSound) {
            playSound(getToggleSound());
        }
    }

    /**
     * Reads a byte screen count, one ignored byte, a short scriptBase and a short script length,
     * then the script bytes. Because read may return fewer bytes than asked, it loops; a truncated
     * stream returns with the rest zero.
     */
    public final void loadScreens(DataInputStream din) {
        try {
            screenCount = din.readByte();
            din.readByte();
            screens = new ChoiceList[screenCount];
            screenLoaded = new boolean[screenCount];
            scriptBase = din.readShort();
            short scriptLength = din.readShort();
            scriptBytes = new byte[scriptLength];
            int total = 0;
            while (total < scriptLength) {
                int r = din.read(scriptBytes, total, scriptLength - total);
                if (r < 0) {
                    return;
                }
                total += r;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Only screens currently on the stack are found, and null is returned otherwise.
     */
    public final ChoiceList findScreen(int id) {
        for (int i = 0; i <= stackTop; ++i) {
            if (this.screenStack[i] == id) {
                return screens[screenStack[i]];
            }
        }
        return null;
    }

    public final ChoiceList currentScreen() {
        if (stackTop == -1) {
            return null;
        }
        return screens[screenStack[stackTop]];
    }

    /**
     * Reads the screen header, then the item count and item ids. For each item it jumps to the
     * item's record for its caption and flags, then restores the list position. Synthetic items
     * are added before real ones: 9998 before the first item when that item is 20, and 9997 before
     * the third item when gmgUrl is set and that item is 22; runScript handles both ids itself.
     */
    public final void loadScreen(ChoiceList s, short id) {
        screens[id] = s;
        loadScreenText(s, id);
        byte count = readScriptByte();
        for (int i = 0; i < count; ++i) {
            short itemId = readScriptWord();
            int cur = scriptPos;
            // The word at scriptBase + 2 * itemId is the offset of the item's record.
            scriptPos = readScriptWordAt(scriptBase + itemId * 2);
            short caption = readScriptWord();
            byte flags = readScriptByte();
            if (itemId == 20 && i == 0) {
                s.appendItem(9998, "Buy The Game");
                s.previousId = 9998;
            }
            if (gmgUrl != null && itemId == 22 && i == 2) {
                s.appendItem(9997, "Get More Games!");
            }
            String itemText = getString(caption);
            if (shouldShow(itemText)) {
                s.appendItem(itemId, itemText);
                s.setItemSelected(itemId, checkFlag(flags));
            }

            scriptPos = readScriptByte() * 3 + scriptPos;
            scriptPos = cur;
        }
    }

    private boolean shouldShow(String itemText) {
        return true;
    }

    public final void refreshScreen(boolean populate) {
        ChoiceList s = currentScreen();
        game.populateScreen(s, populate);
        s.refresh();
    }

    public final void clearStackTop() {
        stackTop = -1;
    }

    /**
     * Negative values are special: -4 reports isRegistered, -3 is true while the sound flag is
     * clear, -2 while it is set, and -1 always. Any other value is a mask tested against flagBits,
     * so 4 is true when bit 2 is set.
     */
    public final boolean checkFlag(int flag) {
        switch (flag) {
            case -4:
                return isRegistered();
            case -3:
                return !isDemoMode() && canPurchase();
            case -2:
                return isDemoMode() && canPurchase();
            case -1:
                return true;
        }
        // Otherwise just check flag
        if ((flagBits & flag) == 0) {
            return false;
        }
        return true;
    }

    /**
     * Re-evaluates each listed item's flag and sets its selected state, without rebuilding text;
     * the 12 skipped bytes are the screen header. The id parameter is reused for item ids inside
     * the loop.
     */
    public final void loadScreenItems(int id, ChoiceList s) {
        int link;
        this.scriptPos = readScriptWordAt(2 * id);
        this.scriptPos += 12;

        int count = readScriptByte();
        for (int i = 0; i < count; ++i) {
            id = readScriptWord();
            link = this.scriptPos;
            this.scriptPos = readScriptWordAt(id * 2 + scriptBase);
            readScriptWord();
            s.setItemSelected(id, checkFlag(readScriptByte()));
            this.scriptPos = link;
        }
    }

    /**
     * A screen that is already on the stack is popped back to instead of being pushed twice. A
     * screen is created and loaded the first time it is used. The current top is replaced unless
     * it is a plain mode 1 menu: pushing 24 over [15, popup] gives [15, 24].
     */
    public final void pushScreen(short id, boolean populate) {
        if (isOnStack(id)) {
            popToScreen(id);
            return;
        }
        ChoiceList s = this.screens[id];
        if (s == null) {
            s = createScreen(id, (short) 1);
            this.screens[id] = s;
            this.screenLoaded[id] = true;
            loadScreen(s, id);
        }

        // Replace the top screen unless it is a plain menu
        if (stackTop > -1 && (this.screens[screenStack[stackTop]].mode != 1)) {
            --this.stackTop;
        }
        ++this.stackTop;
        this.screenStack[stackTop] = id;
        loadScreenItems(id, s);
        if (populate) {
            s.reselectCurrent();
        }
        refreshScreen(true);
    }

    /**
     * The stack must not be empty, since stackTop -1 would index screenStack[-1].
     */
    public final int currentScreenId() {
        return screenStack[stackTop];
    }

    /**
     * Skips the 12-byte header and the item count byte, then returns the item id at position
     * index; updateDownload runs item 0 after a failed download and item 1 after a successful one.
     */
    public final short readScriptShort(int id, int index) {
        this.scriptPos = readScriptWordAt(id * 2);
        this.scriptPos += 12;
        readScriptByte();
        this.scriptPos += index * 2;
        return readScriptWord();
    }

    public final boolean isOnStack(int id) {
        for (int i = 0; i <= this.stackTop; ++i) {
            if (this.screenStack[i] == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drops the top screen and refreshes whichever screen is now on top.
     */
    public final void popScreen() {
        --this.stackTop;
        refreshScreen(false);
    }

    /**
     * Pops until id is on top. If the stack empties without finding it, the stack is cleared and
     * the screen is pushed fresh. The stack must be non-empty when this is called.
     */
    public final void popToScreen(int id) {
        boolean found = true;
        while (this.screenStack[stackTop] != id) {
            --this.stackTop;
            if (this.stackTop == -1) {
                found = false;
                break;
            }
        }
        if (!found) {
            stackTop = -1;
            pushScreen((short) id, true);
            return;
        }
        loadScreenItems(id, currentScreen());
        refreshScreen(false);
    }

    /**
     * Every popup reuses sharedScreen, so opening one overwrites the previous popup's text; the
     * text is reloaded on each open, and mode 2 marks it as a popup for backScreen and pushScreen.
     */
    public final void openDialog(short id) {
        // Popups share one screen object
        if (screens[id] == null) {
            if (sharedScreen == null) {
                sharedScreen = createScreen(id, (short) 2);
            }
            screens[id] = sharedScreen;
        }
        setSoftKeys(556, -1);
        ChoiceList s = screens[id];
        loadScreenText(s, id);
        s.mode = 2;
        pushScreen(id, false);
    }

    /**
     * Mode 3 marks the popup as modal.
     */
    public final void openModal(short id) {
        openDialog(id);
        currentScreen().mode = 3;
    }

    /**
     * Mode 4 makes paint draw the status strip over the popup, as used while a download runs.
     */
    public final void openOverlay(short id) {
        openDialog(id);
        currentScreen().mode = 4;
    }

    /**
     * Runs the actions of item index on the current screen. The ids 9997 and 9998 go straight to
     * states 107 and 108, and negative ids are resolved through the screen's key codes. The item
     * record is a caption word, a skipped byte, an action count, then each action as a byte code
     * and a data word.
     */
    public final void runScript(short index) {
        if (index == 9997) {
            setState((byte) 107);
            return;
        }
        if (index == 9998) {
            setState((byte) 108);
            return;
        }
        if (index == 22) {
            stopSound();
        }
        // A negative id that still resolves to a negative value reaches handleCommand, then
        // returns without running a script.
        if (index < 0) {
            index = currentScreen().getKeyCode(index);
        }
        if (!handleCommand(index)) {
            int startPos;
            byte actionCount;
            byte action;
            short data;
            if (index < 0) {
                return;
            }
            scriptPos = readScriptWordAt(scriptBase + index * 2);
            readScriptWord(); // skip caption string
            readScriptByte();
            actionCount = readScriptByte();
            startPos = scriptPos;
            for (int i = 0; i < actionCount; ++i) {
                // Actions such as pushScreen read the script themselves and move scriptPos, so
                // each action's start is saved and restored before the next one is read.
                scriptPos = startPos;
                action = readScriptByte();
                data = readScriptWord();
                startPos = scriptPos;
                switch (action) {
                    case 1: // pop screen
                        popScreen();
                        break;
                    case 2: // pop to screen
                        popToScreen(data);
                        break;
                    case 3: // push screen
                        pushScreen(data, true);
                        break;
                    case 4: // change game state
                        setState((byte) data);
                        break;
                    case 5:
                        requestQuit();
                        break;
                    case 6:
                    case 7:
                        // Action 6 turns the sound flag on and 7 turns it off, and non-zero data
                        // plays the toggle sound; the item flags are then re-evaluated, since
                        // checkFlag -2 and -3 depend on it.
                        setDemoMode(action == 6, data != 0);
                        loadScreenItems(screenStack[stackTop], currentScreen());
                        currentScreen().scrollBackward();
                        break;
                    case 8:
                        openDialog(data);
                        break;
                    case 9:
                        clearStackTop();
                        break;
                    case 10:
                        cancelDownload();
                        break;
                    case 11:
                        // Actions 11 and 14 carry an extra byte, which is skipped, and an extra
                        // word: the URL id for startDownload, or the event for handleScreenEvent.
                        scriptPos++;
                        startDownload(readScriptWord());
                        openOverlay(data);
                        break;
                    case 12:
                        openModal(data);
                        break;
                    case 14:
                        scriptPos++;
                        handleScreenEvent(data, readScriptWord());
                        currentScreen().refresh();
                        break;
                    case 15:
                        handleAction(data);
                        break;
                }
            }
        }
    }

    /**
     * Reads one signed byte and advances the script position by one.
     */
    public final byte readScriptByte() {
        return scriptBytes[scriptPos++];
    }

    public final short readScriptWord() {
        return readScriptWordAt(this.scriptPos);
    }

    /**
     * Moves scriptPos to offset + 2 and returns the big-endian signed short there: bytes 0x01 0x2C
     * give 300.
     */
    public final short readScriptWordAt(int offset) {
        this.scriptPos = offset;
        return (short) (((this.scriptBytes[this.scriptPos++] & 255) << 8) | (this.scriptBytes[this.scriptPos++] & 255));
    }

    /**
     * The bottom screen is never popped; a popup being dropped is reset first.
     */
    public final void backScreen() {
        if (this.stackTop > 0) {
            ChoiceList s = screens[screenStack[stackTop]];
            if (s.mode == 2) {
                s.reset();
            }
            --this.stackTop;
        }
    }

    /**
     * Fills s from screen index's header: title, caption, previousId, pendingSelect and both soft
     * keys, and returns the script position just after the header. The captions of screens 11 and
     * 7 are replaced with fixed text, and the caption then goes through a set of phrase
     * replacements.
     */
    public final int loadScreenText(ChoiceList s, short index) {
        // The screen header is six words: title, text, previousId, pendingSelect, leftSoftKey and
        // rightSoftKey. This is the 12 bytes that loadScreenItems and readScriptShort skip.
        this.scriptPos = readScriptWordAt(index * 2);
        s.reset();
        s.setTitle(getString(readScriptWord()));

        if (index == 11) {
            readScriptWord();
            aboutText =
                    "surviving high school \u00a9 2007 example publisher developed by example studio\n\nversion $version\n\nfor more information and support, visit http://www.publisher.example and http://www.studio.example.\n\nsupport e-mail: help@publisher.example";
        } else {
            aboutText = getString(readScriptWord());
        }

        if (index == 7) {
            aboutText = "No new content available in the demo version. To view new content, please update to the full version.";
        }

        // Replacing a phrase with longer text that contains it would make replaceAll keep matching
        // its own output, so each such pair goes through a placeholder first.
        aboutText = replaceAll(aboutText, "surviving high school", "###");
        aboutText = replaceAll(aboutText, "###", "surviving high school demo");

        aboutText = replaceAll(aboutText, "/select", "@@@");
        aboutText = replaceAll(aboutText, "@@@", "");

        aboutText = replaceAll(aboutText, "back/right soft key", "@@@");
        aboutText = replaceAll(aboutText, "@@@", "c key/right soft key/back");

        aboutText = replaceAll(aboutText, "ok/left soft key", "@@@");
        aboutText = replaceAll(aboutText, "@@@", "fire/left soft key");

        s.setCaption(aboutText);
        s.previousId = readScriptWord();
        s.pendingSelect = readScriptWord();
        s.leftSoftKey = readScriptWord();
        s.rightSoftKey = readScriptWord();
        return this.scriptPos;
    }

    /**
     * Replaces every occurrence, rescanning from the start after each one: ("a-b-c", "-", "+")
     * gives "a+b+c". A replacement that contains the pattern, or an empty pattern, never stops
     * matching.
     */
    public final static String replaceAll(String source, String pattern, String replacement) {
        int idx;

        while ((idx = source.indexOf(pattern, 0)) != -1) {
            source = source.substring(0, idx) + replacement + source.substring(idx + pattern.length());
        }

        return source;
    }

    /**
     * Loads every image in a single pass, with no palette changes.
     */
    public static final Image[] loadImages(InputStream in) {
        return loadImageStrip(in, null, null, 0, 1);
    }

    /**
     * Page 0 reads the palette (a short count of RGB triples, optionally remapped by palStream)
     * and the image count. Later pages reuse images and the palette kept from earlier pages, so
     * pages must be loaded in order starting at 0. Page p covers images p * count / numPages up to
     * the next page's start; for example, 10 images over 3 pages gives 0-2, 3-5 and 6-9.
     */
    public static final Image[] loadImageStrip(InputStream in, InputStream palStream, Image[] images, int page, int numPages) {
        DataInputStream din = null;
        try {
            din = new DataInputStream(in);
            int start = 0, end = 0;
            int count;
            if (page == 0) {
                initCrcTable();
                count = din.readShort();
                paletteBuffer = new byte[count * 3];
                for (int i = 0; i < count; ++i) {
                    paletteBuffer[i * 3 + 0] = din.readByte();
                    paletteBuffer[i * 3 + 1] = din.readByte();
                    paletteBuffer[i * 3 + 2] = din.readByte();
                }
                if (palStream != null) {
                    applyPalette(paletteBuffer, palStream);
                }

                count = din.readShort();
                images = new Image[count];
            } else {
                count = images.length;
            }
            start = (page * count) / numPages;
            if (page == numPages - 1) {
                end = count;
            } else {
                end = ((page + 1) * count) / numPages;
            }
            for (int i = start; i < end; ++i) {
                // Width and height are stored as one byte each and read as unsigned, giving 0 to
                // 255.
                int rawW = din.readByte();
                int rawH = din.readByte();
                int w;
                int h;
                if (rawW < 0) {
                    w = 256 + rawW;
                } else {
                    w = rawW;
                }
                if (rawH < 0) {
                    h = 256 + rawH;
                } else {
                    h = rawH;
                }
                images[i] = buildPng(din, w, h, paletteBuffer, paletteBuffer.length / 3);
            }
            // The palette is released after the last page, so a further page call without page 0
            // has no palette.
            if (end == count) {
                paletteBuffer = null;
            }
            try {
                din.close();
            } catch (Exception e) {
            }
            din = null;
        } catch (Exception e) {
            if (din != null) {
                try {
                    din.close();
                } catch (Exception e2) {
                }
            }
            din = null;
            e.printStackTrace();
            return null;
        }
        return images;
    }

    // Builds an indexed-colour PNG with uncompressed image data
    public final static Image buildPng(DataInputStream din, int w, int h, byte[] palette, int paletteCount) {
        Image rv = null;
        try {
            initCrcTable();
            int paletteSize = 3 * paletteCount;
            // The stored zlib block length is 16 bits, so (w + 1) * h must stay under 65536: 255
            // by 255 gives 65280, which fits.
            pngBuffer = new byte[paletteSize + (w + 1) * h + 80 + 13];

            pngPos = 0;

            writeInt32(0x89504E47L);
            writeInt32(0x0D0A1A0A);

            // Write IHDR
            writeInt32(13);                // Length
            writeInt32(0x49484452);        // Chunk type
            writeInt32(w);
            writeInt32(h);
            writeInt32(0x08030000);        // BitDepth 8, ColorType 3 (indexed), Compression, Filter
            // The four header bytes end at 28, and byte 28 (interlace) is left at 0 from the new
            // array, so the CRC covers bytes 12 to 28: the chunk type and 13 data bytes.
            pngPos = 29;                   // Interlace byte stays 0
            writeInt32(crc32(pngBuffer, 12, 17)); // Including 'IHDR' chunk type
            // Write PLTE
            writeInt32(paletteSize);
            int start = pngPos;
            writeInt32(0x504c5445);
            System.arraycopy(palette, 0, pngBuffer, pngPos, paletteSize);
            pngPos += paletteSize;
            writeInt32(crc32(pngBuffer, start, pngPos - start));

            // Write tRNS - length 1, byte 0 (first palette entry transparent)
            writeInt32(1);
            start = pngPos;
            writeInt32(0x74524e53);
            ++pngPos;
            writeInt32(crc32(pngBuffer, start, pngPos - start));

            // IDAT: zlib header, one stored block, pixel rows, adler32
            int length = (w + 1) * h;
            writeInt32(length + 11);
            start = pngPos;
            writeInt32(0x49444154);
            // zlib header followed by a final stored block; the chunk length is the raw data plus
            // 2 header bytes, 5 block-header bytes and the 4-byte Adler-32.
            pngBuffer[pngPos++] = 0x78;
            pngBuffer[pngPos++] = (byte) 0xda;
            pngBuffer[pngPos++] = 0x01;

            // The stored block length is little-endian, followed by its ones' complement, byte for
            // byte.
            pngBuffer[pngPos++] = (byte) (length & 255);
            pngBuffer[pngPos++] = (byte) ((length >>> 8) & 255);
            pngBuffer[pngPos] = (byte) ~pngBuffer[pngPos - 2];
            ++pngPos;
            pngBuffer[pngPos] = (byte) ~pngBuffer[pngPos - 2];
            ++pngPos;

            // Write pixel data
            int dataStart = pngPos;
            // Each row is a zero filter byte and then w indices; read may return fewer bytes, so
            // it loops, and a stream that ends early leaves the rest of the row as zeros.
            for (int i = 0; i < h; ++i) {
                ++pngPos; // Flag for no-filter (0x00)

                int total = 0;
                int r = 0;
                while (((r = din.read(pngBuffer, pngPos + total, w - total)) != -1) && (total += r) < w) {
                }
                pngPos += w;
            }

            // Adler-32 over the filtered rows, starting from 1 and 0 and reduced modulo 65521
            // after every byte.
            int s1 = 1, s2 = 0;
            for (int j = 0; j < length; ++j) {
                s1 = s1 + (pngBuffer[dataStart + j] & 0xFF);
                s2 = s2 + s1;
                s1 = s1 % 65521;
                s2 = s2 % 65521;
            }
            writeInt32((s2 << 16) | s1);

            writeInt32(crc32(pngBuffer, start, pngPos - start)); // CRC for IDAT chunk (including chunk type)

            writeInt32(0);
            // Write 'IEND'
            writeInt32(0x49454E44);

            // IEND has no data, so its CRC is a constant.
            writeInt32(0xae426082);

            // The platform decodes the PNG; any failure returns null, and the buffer is released
            // either way.
            rv = Image.createImage(pngBuffer, 0, pngPos);

        } catch (Exception e) {
            e.printStackTrace();
            rv = null;
        } finally {
            pngBuffer = null;
        }

        return rv;
    }

    /**
     * Writes the low 32 bits of data at pngPos, big-endian, advancing pngPos by four.
     */
    private static final void writeInt32(long data) {
        pngBuffer[pngPos++] = (byte) ((data >>> 24) & 0xffL);
        pngBuffer[pngPos++] = (byte) ((data >>> 16) & 0xffL);
        pngBuffer[pngPos++] = (byte) ((data >>> 8) & 0xffL);
        pngBuffer[pngPos++] = (byte) (data & 0xffL);
    }

    // Table-driven CRC-32
    private static final long crc32(byte[] bytes, int offset, int length) {
        int crc = -1;
        while (--length >= 0) {
            crc = crcTable[(crc ^ bytes[offset++]) & 0xff] ^ (crc >>> 8);
        }

        return ~crc & 0xffffffffL;
    }

    /**
     * Builds the 256-entry table once, on first use, and later calls return at once.
     */
    private static final void initCrcTable() {
        if (crcTable != null) {
            return;
        }
        crcTable = new int[256];
        for (int i = 0; i < 256; i++) {
            int r = i;
            int k = 8;
            while (--k >= 0) {
                if ((r & 1) != 0) {
                    r = (r >>> 1) ^ 0xedb88320;
                } else {
                    r >>>= 1;
                }
            }
            crcTable[i] = r;
        }
    }

    // Replaces palette colours according to a from/to mapping list
    private static final void applyPalette(byte[] palette, InputStream paletteData) throws Exception {
        DataInputStream palStream = null;
        int numColors = palette.length / 3;
        palStream = new DataInputStream(paletteData);
        int numMappings = palStream.readByte();
        if (numMappings < 0) {
            numMappings += 256;
        }
        for (int i = 0; i < numMappings; ++i) {
            byte fromR = palStream.readByte();
            byte fromG = palStream.readByte();
            byte fromB = palStream.readByte();
            byte toR = palStream.readByte();
            byte toG = palStream.readByte();
            byte toB = palStream.readByte();

            for (int j = 0; j < 3 * numColors; j += 3) {
                if ((fromR == palette[j + 0]) && (fromG == palette[j + 1]) && (fromB == palette[j + 2])) {
                    palette[j + 0] = toR;
                    palette[j + 1] = toG;
                    palette[j + 2] = toB;
                    break;
                }
            }
        }
    }

    /**
     * Returns record store names with chunk suffixes removed, so "pack~0" and "pack~1" give one
     * "pack". Names without '~' are kept whole, in order of first appearance; a null listing gives
     * an empty array.
     */
    public static final String[] listSaves() {
        current.forceRepaint();
        String[] list = RecordStore.listRecordStores();
        if (list == null) {
            list = new String[0];
        } else {
            Vector realList = new Vector();
            for (int j = 0; j < list.length; ++j) {
                String listItem = list[j];
                // get base name - the part before the ~
                int tildeIdx = listItem.indexOf("~");
                if (tildeIdx == -1) {
                    realList.addElement(listItem);
                    continue;
                }

                listItem = listItem.substring(0, tildeIdx);
                // The remaining comparisons still run after a match, so the result is the same as
                // stopping at the first one.
                boolean found = false;
                for (int k = 0; k < realList.size(); ++k) {
                    if (listItem.equals(realList.elementAt(k))) {
                        found = true;
                    }
                }
                if (!found) {
                    realList.addElement(listItem);
                }
            }
            list = new String[realList.size()];
            for (int k = 0; k < list.length; ++k) {
                list[k] = (String) realList.elementAt(k);
            }
        }
        return list;
    }

    /**
     * Creates store "t1" only to ask how much space a store can have, caps maxRecordSize at that
     * figure, and then deletes the store.
     */
    public static final void clearTestStore() {
        try {
            RecordStore rs = RecordStore.openRecordStore("t1", true);
            int size = rs.getSizeAvailable();
            if (maxRecordSize > size) {
                maxRecordSize = size;
            }
            rs.closeRecordStore();
            rs = null;
            RecordStore.deleteRecordStore("t1");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Joins stores name~0, name~1 and onward until one is missing. With the 12-byte header, it
     * returns the payload, or emptyBytes on a length mismatch. Without the header, it returns the
     * joined raw bytes, and with no chunks at all, null. Example: a 70000-byte payload plus header
     * is 70012 bytes, stored as 65536 and 4476.
     */
    public static final byte[] loadSaveData(String name, boolean slow) {
        current.forceRepaint();
        byte[] data = null;
        byte[] bytes = null;
        DataInputStream din = null;

        ByteArrayOutputStream bout = new ByteArrayOutputStream();

        try {
            Thread.sleep(100);
        } catch (Exception e) {
        }

        // Concatenate the chunks name~0, name~1, ...
        int i = 0;
        boolean empty = false;
        while (!empty) {
            bytes = readRecord(name + "~" + i);
            if (slow) {
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                }
            }

            if (bytes != null) {
                try {
                    bout.write(bytes);
                } catch (Exception e) {
                }
            } else {
                empty = true;
                break;
            }
            ++i;
        }

        if (i > 0) {
            bytes = bout.toByteArray();
            try {
                bout.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                din = new DataInputStream(new ByteArrayInputStream(bytes));
                int magic = din.readInt();
                int magic2 = din.readInt();
                // The magic pair is the one writeSave adds when addHeader is true.
                if ((magic == 0x12345678) && (magic2 == 0x87654321)) {
                    int length = din.readInt();
                    if (length != bytes.length - 12) {
                        return emptyBytes;
                    }
                    data = new byte[length];
                    din.read(data);
                    try {
                        din.close();
                    } catch (Exception e2) {
                    }
                    din = null;
                    return data;
                }
            } catch (Exception e) {
            }
            // Return the raw data
            if (din != null) {
                try {
                    din.close();
                } catch (Exception e2) {
                }
            }
            return bytes;
        }

        return null;
    }

    /**
     * Each store holds at most record 1, which is returned; a missing store makes openRecordStore
     * throw, giving null, and an empty store also gives null.
     */
    public static final byte[] readRecord(String name) {
        current.forceRepaint();
        byte[] data = null;
        RecordStore rs = null;

        try {
            rs = RecordStore.openRecordStore(name, false);
            int num = rs.getNumRecords();
            if (num > 0) { // We only write 1 record per recordstore
                data = rs.getRecord(1);
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e2) {
                }
            }
        }
        return data;
    }

    /**
     * Finds the largest chunk index in the store list, then deletes the bare name and every name~i
     * from 0 up to it, ignoring ones that are missing. It lists the stores again and repeats while
     * any match remains, up to 40 passes. A suffix that is not a number still counts as a match
     * but never gets deleted.
     */
    public static final void deleteSave(String name) {
        int num = 0;
        int maxIndex = 0;
        current.forceRepaint();

        String[] list = RecordStore.listRecordStores();
        if ((list == null) || list.length < 1) {
            return;
        }
        // Find max index
        for (int i = 0; i < list.length; ++i) {
            // Example: stores "a~0" and "a~2" make maxIndex 2, so "a~0" to "a~2" are all tried.
            if (list[i].startsWith(name + "~")) {
                try {
                    int idx = Integer.parseInt(list[i].substring((name + "~").length()));
                    if (idx > maxIndex) {
                        maxIndex = idx;
                    }
                } catch (NumberFormatException e) {
                }
            }
        }
        // Retry until no matching store remains
        boolean nameMatch;
        // Deleting can fail silently, so the store list is checked after each pass instead of
        // assuming the deletes worked.
        do {
            ++num;
            try {
                RecordStore.deleteRecordStore(name);
            } catch (Exception e) {
            }
            for (int i = 0; i <= maxIndex; ++i) {
                try {
                    RecordStore.deleteRecordStore(name + "~" + i);
                } catch (Exception e) {
                }
            }
            // Check if still exists, and repeat if it does
            try {
                nameMatch = false;
                list = RecordStore.listRecordStores();
                if (list != null) {
                    for (int i = 0; i < list.length; ++i) {
                        if (list[i].startsWith(name + "~") || list[i].equals(name)) {
                            nameMatch = true;
                        }
                    }
                }
            } catch (Exception e) {
                nameMatch = true;
            }
        }
        while (nameMatch && num < 40);
    }

    /**
     * Optionally deletes the old chunks first, and optionally adds the 12-byte magic and length
     * header that loadSaveData checks. The data is then split into 65536-byte chunks, each stored
     * as record 1 of its own store. Without clearFirst, chunks from a longer earlier save beyond
     * the new count stay in place.
     */
    public static final boolean writeSave(String name, byte[] data, boolean addHeader,
                                          boolean slow, boolean clearFirst) {
        current.forceRepaint();

        try {
            if (slow) {
                Thread.sleep(100);
            }
            if (clearFirst) {
                deleteSave(name);
            }

            if (addHeader) {
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                DataOutputStream dout = new DataOutputStream(bout);

                dout.writeInt(0x12345678); // Validation magic
                dout.writeInt(0x87654321); // Validation magic
                dout.writeInt(data.length);
                dout.write(data);

                data = bout.toByteArray();
            }
        } catch (Exception e) {
            return false;
        }

        // Split into 64k chunks, one record store each
        int recordCount = (data.length / 65536) + 1;
        // The count is length / 65536 + 1, so exactly 65536 bytes make two chunks, the second
        // empty.
        for (int i = 0; i < recordCount; ++i) {
            RecordStore rs = null;
            try {
                rs = RecordStore.openRecordStore(name + "~" + i, true);
                int recordStart = i * 65536;
                int recordSize = data.length - recordStart;
                if (recordSize > 65536) {
                    recordSize = 65536;
                }

                if (slow) {
                    Thread.sleep(100);
                }
                // If a chunk does not fit, every chunk of this name is deleted and false is
                // returned; other exceptions return false and leave the chunks already written.
                if (rs.getSizeAvailable() < recordSize) {
                    rs.closeRecordStore();
                    rs = null;
                    if (slow) {
                        Thread.sleep(100);
                    }
                    deleteSave(name);
                    return false;
                }

                // An existing record 1 is overwritten, so the store keeps a single record.
                if (rs.getNumRecords() > 0) {
                    rs.setRecord(1, data, recordStart, recordSize);
                } else {
                    rs.addRecord(data, recordStart, recordSize);
                }

                if (slow) {
                    Thread.sleep(100);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            } finally {
                if (rs != null) {
                    try {
                        rs.closeRecordStore();
                    } catch (Exception e2) {
                    }
                }
            }
        }
        return true;
    }
}
