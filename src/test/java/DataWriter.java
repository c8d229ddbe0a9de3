/*
 * Builds every binary resource the game reads, plus two episode files, using big-endian writers
 * over in-memory buffers. Each builder returns a byte array in one loader's format: string table,
 * UI layout, menu screens and items, bitmap fonts, indexed sprite sheets, script tracks assembled
 * by Track, LZMA-packed block archives and MIDI notes. main gathers these into numbered archives
 * with archive and saves them with put; tests call the same builders for their own data. One list
 * is shared: menus appends every title and caption to the fixed strings, so it must run before
 * that list becomes the string table.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAOutputStream;

/**
 * Writes the game's data into src/main/resources, and the content server stand-in's two episodes
 * into stubs/episodes (run from the project root):
 * mvn -q test-compile exec:java -Dexec.mainClass=DataWriter -Dexec.classpathScope=test
 * Art is placeholder rectangles, glyphs are rendered from a font on this machine, sounds are a few
 * MIDI notes. Tests use the writers (strings, screens, archives) to build their own data.
 */
public class DataWriter {
    /**
     * Screen width and height; full-screen groups, backdrops and sky images all use them.
     */
    static final int W = 176, H = 220;

    // ---- little-endian-free byte helpers ----------------------------------------------------

    static class Out extends DataOutputStream {
        /**
         * Every writer below goes into this buffer, which is why bytes() can cast the inherited
         * stream back to it. DataOutputStream writes all values big-endian.
         */
        Out() {
            super(new ByteArrayOutputStream());
        }

        byte[] bytes() {
            return ((ByteArrayOutputStream) out).toByteArray();
        }

        /**
         * Each helper rethrows IOException unchecked; the in-memory buffer itself does not fail. w
         * keeps the low 16 bits and b the low 8, so -1 is written as 0xFFFF or 0xFF.
         */
        void w(int v) {
            try {
                writeShort(v);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        void b(int v) {
            try {
                writeByte(v);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        void i(int v) {
            try {
                writeInt(v);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        void raw(byte[] v) {
            try {
                write(v);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The archive openResource reads: int, byte count, count short ids, count + 1 int offsets. */
    static byte[] archive(Map<Integer, byte[]> entries) {
        Out o = new Out();
        int n = entries.size();
        o.i(0);
        // The count is a single byte, so an archive holds at most 255 entries.
        o.b(n);
        // Ids and bodies are both taken in the map's iteration order, so the two loops line up.
        for (int id : entries.keySet()) o.w(id);
        // Offsets count from the start of the archive, so the first entry sits right after the
        // header and offset table; with two entries that is 4 + 1 + 4 + 12 = 21. The extra last
        // offset is the total length, so a reader can size entry i as the next offset minus its
        // own.
        int pos = 4 + 1 + 2 * n + 4 * (n + 1);
        for (byte[] e : entries.values()) {
            o.i(pos);
            pos += e.length;
        }
        o.i(pos);
        for (byte[] e : entries.values()) o.raw(e);
        return o.bytes();
    }

    /** String table: int, boolean, short, short purchase count, 2-byte offsets from byte 9. */
    static byte[] strings(String[] s) {
        Out o = new Out();
        o.i(0);
        o.b(0);
        o.w(0);
        o.w(0);
        // The first string starts right after the offset table, and each string takes its length
        // plus a zero terminator. For the strings ab and c, the offsets are 13 and 16.
        int pos = 9 + 2 * s.length;
        for (String t : s) {
            o.w(pos);
            pos += (t == null ? 0 : t.length()) + 1;
        }
        for (String t : s) {
            // A null entry is written as an empty string, and each char keeps only its low byte.
            for (char c : (t == null ? "" : t).toCharArray()) o.b(c);
            o.b(0);
        }
        return o.bytes();
    }

    // ---- images --------------------------------------------------------------------------------

    /** Indexed images as loadImageStrip reads them; palette entry 0 is transparent. */
    static void imageStrip(Out o, int[] palette, List<byte[][]> images) {
        // Palette colours go out as three bytes each, red first. Each image then gives its width
        // (taken from the first row) and its height as single bytes, so both must stay under 256.
        // One palette index per pixel follows, row by row.
        o.w(palette.length);
        for (int c : palette) {
            o.b(c >> 16);
            o.b(c >> 8);
            o.b(c);
        }
        o.w(images.size());
        for (byte[][] img : images) {
            o.b(img[0].length);
            o.b(img.length);
            for (byte[] row : img) o.raw(row);
        }
    }

    static byte[][] box(int w, int h, int fill, int border) {
        // The outer one-pixel ring takes the border index and the inside takes the fill; a box
        // only 1 or 2 pixels across is all border.
        byte[][] p = new byte[h][w];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                p[y][x] = (byte) (x == 0 || y == 0 || x == w - 1 || y == h - 1 ? border : fill);
        return p;
    }

    /** Text drawn in palette index ink on a box, for soft keys and labels. */
    static byte[][] label(String text, int w, int h, int fill, int border, int ink) {
        byte[][] p = box(w, h, fill, border);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setFont(new Font("DejaVu Sans", Font.BOLD, 9));
        FontMetrics m = g.getFontMetrics();
        g.setColor(Color.WHITE);
        // The baseline at (h + ascent - descent) / 2 centres the text's visible height. Below,
        // pixels above half opacity take the ink index and the rest keep the box.
        g.drawString(text, (w - m.stringWidth(text)) / 2, (h + m.getAscent() - m.getDescent()) / 2);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                if ((img.getRGB(x, y) >>> 24) > 128) p[y][x] = (byte) ink;
        return p;
    }

    /** A font as BitmapFont.load reads it, glyphs for codes 33..126 and 160..255. */
    static byte[] font(int size, int color) {
        // This small image only supplies font metrics; each glyph is drawn on its own image below.
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        Font f = new Font("DejaVu Sans", Font.PLAIN, size);
        g.setFont(f);
        FontMetrics m = g.getFontMetrics();
        int height = m.getAscent() + m.getDescent();
        List<Integer> codes = new ArrayList<>();
        List<byte[][]> glyphs = new ArrayList<>();
        for (int c = 33; c < 256; c++) {
            // Skips codes 127 through 160 and any the font cannot show, so the written codes do
            // not form one continuous range.
            if (c >= 127 && c < 161 || !f.canDisplay((char) c)) continue;
            // Every glyph shares the font's ascent plus descent as its height; its width follows
            // the character, at least 1 pixel.
            int w = Math.max(1, m.charWidth((char) c));
            BufferedImage gi = new BufferedImage(w, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D gg = gi.createGraphics();
            gg.setFont(f);
            gg.setColor(Color.WHITE);
            gg.drawString(String.valueOf((char) c), 0, m.getAscent());
            byte[][] p = new byte[height][w];
            for (int y = 0; y < height; y++)
                for (int x = 0; x < w; x++)
                    if ((gi.getRGB(x, y) >>> 24) > 110) p[y][x] = 1;
            codes.add(c);
            glyphs.add(p);
        }
        Out o = new Out();
        // Header: space width (at least 3), two fixed bytes, glyph count and line height, then one
        // byte per code in glyph order.
        o.b(Math.max(3, m.charWidth(' ')));
        o.b(1);
        o.b(0);
        o.w(codes.size());
        o.b(height);
        for (int c : codes) o.b(c);
        // Index 0 is the transparent entry and index 1 the requested colour.
        imageStrip(o, new int[] {0xff00ff, color}, glyphs);
        return o.bytes();
    }

    /**
     * Produces an opaque PNG: a fill colour, a one-pixel white frame and centred text. An empty
     * text gives a plain panel, as the skies in main use.
     */
    static byte[] png(int w, int h, int fill, String text) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(fill));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.WHITE);
        g.drawRect(0, 0, w - 1, h - 1);
        g.setFont(new Font("DejaVu Sans", Font.BOLD, 12));
        FontMetrics m = g.getFontMetrics();
        g.drawString(text, (w - m.stringWidth(text)) / 2, (h + m.getAscent() - m.getDescent()) / 2);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ---- the UI sprite sheet 8018 ------------------------------------------------------------

    static final int[] SHEET_PALETTE = {0xff00ff, 0xffffff, 0x203050, 0x6080c0, 0xffd040, 0x40c060, 0xd04040, 0x000000};

    /**
     * 72 frames (ids 8018..8089): soft keys 8069 (back), 8070 (exit), 8074 (ok), 8075 (key width),
     * status icons 8035 (liked), 8067 (disliked), 8068 (other); part groups 0 spinner (4 frames),
     * 1 menu cursor (2 compositions), 2 countdown (9 frames).
     */
    static byte[] uiSheet() {
        List<byte[][]> frames = new ArrayList<>();
        // Every frame starts as a small filler box so that all 72 indices exist; the named frames
        // are then replaced at their id minus 8018.
        for (int i = 0; i < 72; i++) frames.add(box(8, 8, 3, 1));
        frames.set(8069 - 8018, label("Back", 34, 15, 2, 3, 1));
        frames.set(8070 - 8018, label("Exit", 34, 15, 2, 3, 1));
        frames.set(8074 - 8018, label("OK", 34, 15, 2, 3, 1));
        frames.set(8075 - 8018, box(34, 15, 2, 3));
        frames.set(8035 - 8018, box(9, 9, 5, 1));
        frames.set(8067 - 8018, box(9, 9, 6, 1));
        frames.set(8068 - 8018, box(9, 9, 4, 1));
        for (int i = 0; i < 4; i++) {
            byte[][] s = box(8, 8, 2, 3);
            // The bright dot moves clockwise around the corners: frame 0 top left, 1 top right, 2
            // bottom right, 3 bottom left.
            s[i < 2 ? 1 : 6][i % 3 == 0 ? 1 : 6] = 4;
            frames.set(i, s);
        }
        frames.set(4, box(5, 7, 4, 4)); // cursor arrow, bright
        frames.set(5, box(5, 7, 3, 4)); // cursor arrow, dim
        for (int i = 0; i < 9; i++) {
            byte[][] c = box(20, 6, 2, 1);
            // Frame 6 + i fills columns 1 to 18 - 2i, so the bar loses two columns per step: 18
            // columns at i = 0 and 2 at i = 8.
            for (int x = 1; x < 19 - 2 * i; x++)
                for (int y = 1; y < 5; y++) c[y][x] = 4;
            frames.set(6 + i, c);
        }
        Out o = new Out();
        o.b(7); // part indices, offsets and group entries are shorts
        o.w(frames.size());
        // Three part groups follow; their entries are counted in the 15 written next.
        o.b(3);
        o.w(0); // base index
        o.w(4 + 2 + 9);
        o.b(4);
        for (int i = 0; i < 4; i++) o.w(i);
        o.b(2);
        // The cursor group lists -1 and -2 instead of frame indices; the two compositions written
        // below hold the cursor frames.
        o.w(-1);
        o.w(-2);
        o.b(9);
        for (int i = 0; i < 9; i++) o.w(6 + i);
        o.w(2); // compositions: the two cursor frames
        o.w(2);
        // Each composition is one part: frame 4 or 5 at offset 0, 0.
        for (int i = 0; i < 2; i++) {
            o.b(1);
            o.w(4 + i);
            o.w(0);
            o.w(0);
        }
        imageStrip(o, SHEET_PALETTE, frames);
        return o.bytes();
    }

    // ---- UI layout (resource 3) ---------------------------------------------------------------

    static final int[] COLORS = {0x102040, 0xa0b0d0, 0x30508a, 0x24406c, 0xffd040, 0x000000, 0xffffff, 0x506080};
    /**
     * Marks an edge lying exactly on the group's right or bottom side; Group.write turns it into
     * the full width or height.
     */
    static final int END = Integer.MIN_VALUE;
    /**
     * Indices into COLORS, used as the colour byte of fill and border nodes.
     */
    static final int BG = 0, LINE = 1, BAR = 2, PANEL = 3, MARK = 4, BLACK = 5, WHITE = 6, GREY = 7;

    /**
     * One SpriteGroup: authored size ow x oh, then numbered plain nodes. An edge value e >= 0 is
     * e pixels from the left or top; e < 0 is -e pixels from the right or bottom (END: the edge
     * itself), following the size the group is given.
     */
    static class Group {
        final int ow, oh;
        final Map<Integer, int[]> nodes = new LinkedHashMap<>();
        /**
         * Highest node number given so far; write emits every number from 1 up to it.
         */
        int max;

        Group(int ow, int oh) {
            this.ow = ow;
            this.oh = oh;
        }

        /** type 2 fill, 5 border, 6 slot (draws nothing); visible nodes are shown at start. */
        Group node(int n, int type, int color, boolean visible, int l, int t, int r, int b) {
            // Row layout: type, colour, visibility, then the left, top, right and bottom edges.
            // Reusing a node number replaces the earlier node.
            nodes.put(n, new int[] {type, color, visible ? 1 : 0, l, t, r, b});
            max = Math.max(max, n);
            return this;
        }

        Group slot(int n, int l, int t, int r, int b) {
            return node(n, 6, 0, false, l, t, r, b);
        }

        void write(Out o) {
            o.w(ow);
            o.w(oh);
            o.w(max);
            for (int n = 1; n <= max; n++) {
                int[] d = nodes.get(n);
                // A number with no node becomes an invisible slot covering the whole group, so the
                // reader always gets a dense list from 1 to max.
                if (d == null) d = new int[] {6, 0, 0, 0, 0, END, END};
                int[] sizes = {ow, oh, ow, oh};
                // Each edge becomes a position within the authored size, in the order left, top,
                // right, bottom that matches the sizes array. A right edge of -3 on a 176-wide
                // group is written as 173, and END as 176.
                for (int k = 0; k < 4; k++) o.w(d[3 + k] >= 0 ? d[3 + k] : sizes[k] - (d[3 + k] == END ? 0 : -d[3 + k]));
                // A second word per edge is 0 for an edge measured from the left or top and 4096
                // for one measured from the right or bottom.
                for (int k = 0; k < 4; k++) o.w(d[3 + k] >= 0 ? 0 : 4096);
                // Bit 0x20 of the type byte marks a visible node; only types 2 to 5 carry a colour
                // byte.
                o.b(d[0] | (d[2] == 1 ? 0x20 : 0));
                if (d[0] >= 2 && d[0] <= 5) o.b(d[1]);
            }
        }
    }

    /** The frame every list and dialog uses: background, border, title bar. */
    static Group frame(int title, int content, int up, int down, int caption) {
        // Node 1 fills the screen. Node 2 is a border inset 2 pixels at the top and left and 3 at
        // the right, ending 19 rows above the bottom. Node 3 is the title bar on rows 3 to 22. The
        // caller numbers the remaining slots.
        Group g = new Group(W, H)
                .node(1, 2, BG, true, 0, 0, END, END)
                .node(2, 5, LINE, true, 2, 2, -3, -19)
                .node(3, 2, BAR, true, 3, 3, -4, 22);
        g.slot(title, 4, 5, -5, 21);
        g.slot(content, 6, 28, -7, -38);
        // The markers are 8 pixels wide and centred: left 84, and right -84, which is written as
        // 92. The up marker sits on rows 24 to 27 just under the title bar; the down marker runs
        // from 36 to 33 rows above the bottom.
        g.node(up, 2, MARK, false, W / 2 - 4, 24, -(W / 2 - 4), 27);
        g.node(down, 2, MARK, false, W / 2 - 4, -36, -(W / 2 - 4), -33);
        g.slot(caption, 6, -36, -7, -21);
        return g;
    }

    static Group[] layout() {
        Group[] c = new Group[34];
        // All 34 groups start as one invisible full-screen slot; only the indices set below get
        // real content.
        for (int i = 0; i < c.length; i++) c[i] = new Group(W, H).node(1, 6, 0, false, 0, 0, END, END);
        // soft keys: node 4 is the icon slot, its width follows the key's width
        for (int k : new int[] {3, 5})
            c[k] = new Group(40, 18).node(1, 2, BAR, true, 0, 0, END, END).node(2, 5, LINE, true, 0, 0, END, END)
                    .slot(4, 3, 1, -3, -1);
        // The frame calls pass the slot numbers each screen kind uses for title, content, the up
        // and down markers, and caption. Every frame here uses 29 for the caption, and two of them
        // use 12 for the title.
        c[10] = frame(32, 34, 36, 35, 29);
        c[10].slot(25, 6, -38, -7, -21);
        c[11] = frame(12, 23, 25, 24, 29);
        c[11].slot(30, 6, 28, -7, -21);
        // A frame without border or markers: only the background, the title bar and title slot 24.
        c[16] = new Group(W, H).node(1, 2, BG, true, 0, 0, END, END).node(2, 2, BAR, true, 3, 3, -4, 22).slot(24, 4, 5, -5, 21);
        c[17] = frame(12, 16, 18, 17, 29);
        c[27] = frame(27, 19, 21, 20, 29);
        c[27].slot(17, -30, 3, -6, 22); // the choice countdown
        // the speaking board: scene on top, speakers left (entity 0) and right, text box below
        c[23] = new Group(W, H)
                .node(1, 2, BG, true, 0, 122, END, END).node(2, 5, LINE, true, 2, 138, -3, -19)
                .slot(18, 0, 0, END, 122).slot(21, 4, 20, 74, 122).slot(29, -74, 20, -4, 122)
                .node(20, 2, BAR, false, 2, 122, 88, 137).node(61, 2, MARK, false, 2, 136, 88, 137)
                .node(28, 2, BAR, false, 88, 122, -2, 137).node(66, 2, MARK, false, 88, 136, -2, 137)
                .node(36, 2, BAR, false, 2, 122, -2, 137)
                .slot(27, 4, 123, 86, 136).slot(35, 90, 123, -4, 136).slot(42, 4, 123, -4, 136)
                .slot(65, 6, 22, 18, 120).slot(70, -18, 22, -6, 120)
                .slot(44, 6, 141, -7, -22).node(47, 2, MARK, false, -12, -27, -7, -22);
        // text panel: title 15, text 33; portrait transition: scene 19, caption strip 31
        c[4] = new Group(W, H).node(1, 2, BG, true, 0, 0, END, END).node(2, 2, BAR, true, 0, 40, END, 62)
                .slot(15, 6, 40, -6, 62).slot(33, 8, 70, -8, -24);
        // The scene slot ends 40 rows above the bottom, where a bar running to 18 rows above the
        // bottom carries caption slot 31.
        c[19] = new Group(W, H).slot(19, 0, 0, END, -40).node(2, 2, BAR, true, 0, -40, END, -18)
                .slot(31, 4, -40, -4, -20);
        // name entry: question 12, name 19, letters 29, buttons 31 (delete) and 30 (done)
        c[21] = new Group(W, H).node(1, 2, BG, true, 0, 0, END, END).node(2, 2, BAR, true, 0, 0, END, 24)
                .node(3, 2, PANEL, true, 20, 30, -20, 48).slot(12, 4, 2, -4, 22).slot(19, 22, 32, -22, 46)
                .slot(29, 8, 60, -8, 120).slot(31, 8, -44, 86, -26).slot(30, 90, -44, -8, -26);
        // mini-game: board 24, score 13, pool bar 14; 28 fills the pool bar
        c[29] = new Group(W, H).node(1, 2, BG, true, 0, 0, END, END).slot(24, 4, 4, -4, -42)
                .node(2, 2, GREY, true, 4, -40, -4, -24).slot(13, 6, -40, 88, -24).slot(14, 92, -36, -8, -28);
        // Only 8 rows high, unlike the screen-sized groups around it.
        c[28] = new Group(W, 8).node(1, 2, MARK, true, 0, 0, END, END);
        // busy box: spinner slots 29 and 30 at either end, text in 31
        c[33] = new Group(W, 24).node(1, 2, BLACK, true, 0, 0, END, END).node(2, 5, LINE, true, 0, 0, END, END)
                .slot(29, 4, 8, 12, 16).slot(30, -12, 8, -4, 16).slot(31, 16, 2, -16, -2);
        return c;
    }

    static byte[] layoutResource(Group[] groups) {
        Out o = new Out();
        o.b(1); // sheets
        o.b(0); // popups
        o.b(COLORS.length);
        // Each colour goes out as a full int, 0xRRGGBB with a zero top byte.
        for (int col : COLORS) o.i(col);
        o.w(groups.length);
        for (Group g : groups) g.write(o);
        return o.bytes();
    }

    // ---- menu screens and item scripts (resource 4) ------------------------------------------

    static final int OK = 8074, BACK = 8069, EXIT = 8070;

    /** Screens and items as loadScreens, loadScreenText, loadScreen and runScript read them. */
    static class Menus {
        /**
         * Keyed by screen or item id; ids need not be contiguous, because write fills the gaps.
         */
        final Map<Integer, int[]> screens = new LinkedHashMap<>();
        final Map<Integer, int[]> items = new LinkedHashMap<>();
        final List<String> strings;

        Menus(List<String> strings) {
            this.strings = strings;
        }

        /**
         * Appends without checking for duplicates and returns the new index; after fixedStrings,
         * the first index returned is 70.
         */
        int string(String text) {
            strings.add(text);
            return strings.size() - 1;
        }

        /** Header words: title, text, cursor or dialog item, right-key item, soft keys; then items. */
        Menus screen(int id, String title, String text, int selected, int back, int left, int right, int... itemIds) {
            int[] r = new int[7 + itemIds.length];
            r[0] = string(title);
            r[1] = string(text);
            r[2] = selected;
            r[3] = back;
            r[4] = left;
            r[5] = right;
            r[6] = itemIds.length;
            System.arraycopy(itemIds, 0, r, 7, itemIds.length);
            screens.put(id, r);
            return this;
        }

        /** An item: caption, flag (checkFlag), then action/data pairs. */
        Menus item(int id, String caption, int flag, int... actions) {
            int[] r = new int[2 + actions.length];
            r[0] = string(caption);
            r[1] = flag;
            System.arraycopy(actions, 0, r, 2, actions.length);
            items.put(id, r);
            return this;
        }

        byte[] write() {
            // The tables cover ids from 0 up to the largest used, so each count is the highest id
            // plus one.
            int screenCount = 0, itemCount = 0;
            for (int id : screens.keySet()) screenCount = Math.max(screenCount, id + 1);
            for (int id : items.keySet()) itemCount = Math.max(itemCount, id + 1);
            // Addresses in both tables are measured from the start of the first table: 2 bytes per
            // screen, then 2 per item, and the bodies begin at start. For the menus below, 27
            // screens and 54 items give scriptBase 54 and start 162.
            int scriptBase = 2 * screenCount;
            Out body = new Out();
            int start = scriptBase + 2 * itemCount;
            int[] screenAt = new int[screenCount], itemAt = new int[itemCount];
            int empty = start;
            // Six zero shorts and a zero item count make 13 bytes. In the example, every missing
            // screen id points at 162 and the first real screen sits at 175.
            body.raw(new byte[13]); // an empty screen for ids without one
            for (int id = 0; id < screenCount; id++) {
                int[] r = screens.get(id);
                if (r == null) {
                    screenAt[id] = empty;
                    continue;
                }
                // Real screens are appended in id order, and each address is taken before that
                // screen's bytes go in.
                screenAt[id] = start + body.size();
                for (int k = 0; k < 6; k++) body.w(r[k]);
                body.b(r[6]);
                for (int k = 7; k < r.length; k++) body.w(r[k]);
            }
            for (int id = 0; id < itemCount; id++) {
                int[] r = items.get(id);
                itemAt[id] = start + body.size();
                // A missing item gets caption 0, flag -1 and no actions.
                if (r == null) r = new int[] {0, -1};
                body.w(r[0]);
                body.b(r[1]);
                // The action and data pairs are counted, then each is written as an action byte
                // and a data short.
                body.b((r.length - 2) / 2);
                for (int k = 2; k < r.length; k += 2) {
                    body.b(r[k]);
                    body.w(r[k + 1]);
                }
            }
            Out o = new Out();
            // The screen count is a single byte. The word after scriptBase is the end of the body,
            // in the same address space as the tables.
            o.b(screenCount);
            o.b(0);
            o.w(scriptBase);
            o.w(start + body.size());
            for (int a : screenAt) o.w(a);
            for (int a : itemAt) o.w(a);
            o.raw(body.bytes());
            return o.bytes();
        }
    }

    /** Strings the code asks for by number, the rest follow from 70. */
    static List<String> fixedStrings() {
        List<String> s = new ArrayList<>();
        // Seventy slots, all empty except those set below, so the texts added by menus start at
        // index 70.
        for (int i = 0; i < 70; i++) s.add("");
        s.set(18, "Loading...");
        s.set(45, "Welcome! Choose New game to start the story.");
        s.set(46, "Look");
        s.set(53, "Well done!");
        s.set(54, "Choose a look");
        s.set(55, "Please wait");
        s.set(57, "Goodbye");
        s.set(59, "Press * for the pause menu");
        s.set(60, "Score");
        s.set(61, "Delete");
        s.set(62, "Done");
        s.set(63, "Your name");
        s.set(64, "A name needs at least one letter. OK goes back to typing.");
        s.set(65, "Main story");
        s.set(66, "Page");
        return s;
    }

    static Menus menus(List<String> strings) {
        String help = "Up and down move, fire or the left soft key selects, the right soft key goes back.\n\n"
                + "In play, the right soft key opens the game menu and * pauses. Pages of talk advance with fire. "
                + "Choices are picked with up and down; some choices have a countdown and pick by themselves.\n\n"
                + "Names are typed with the digit keys. Mini-games: catch what falls with left and right.\n\n"
                + "Episodes: Episodes > Get new episodes fetches the list from the content server. "
                + "A downloaded episode appears in the New game list.";
        // Screen 3 carries the message for a saved game that cannot be read, which BadSaveTest
        // waits for. The main menu, screen 15, lists item 20 first with flag -4, and that test
        // expects this Continue entry to be disabled once the save is gone. Soft keys use the
        // sprite ids OK and BACK, or -1 where a key is absent.
        return new Menus(strings)
                .screen(1, "Storage full", "There is no room to store this episode.", 41, 41, OK, -1)
                .screen(2, "Connection", "The content server could not be reached.", 41, 41, OK, -1)
                .screen(3, "Saved game", "The saved game could not be read and was removed.", 42, 42, OK, -1)
                .screen(4, "Episode", "This episode could not be opened and was removed.", 41, 41, OK, -1)
                .screen(5, "Please wait", "The game is not ready yet.", 42, 42, OK, -1)
                .screen(6, "News", "", 41, 41, OK, -1)
                .screen(7, "Episodes", "", 41, 41, OK, -1)
                .screen(9, "Episodes", "Fetching the episode list...", -1, -1, -1, -1, 52, 51)
                .screen(10, "Download", "Downloading the episode...", -1, -1, -1, -1, 52, 53)
                .screen(11, "About", "", 41, 41, OK, -1)
                .screen(12, "Help", help, 41, 41, OK, BACK)
                .screen(13, "Paused", "The game is paused. Press the right soft key to play on.", 41, -1, OK, BACK)
                .screen(14, "Sound", "", 45, -1, OK, -1, 45, 48)
                .screen(15, "Main menu", "", 31, -1, OK, -1, 20, 31, 22, 33, 32, 34, 35, 37)
                .screen(17, "New game", "", -1, 41, OK, BACK)
                .screen(20, "Episodes", "", 39, 41, OK, BACK, 39)
                .screen(21, "Episode", "", 50, 41, OK, BACK, 50, 41)
                .screen(24, "Get episodes", "", -1, 41, OK, BACK, 40)
                .screen(25, "New game", "", 43, 43, OK, BACK, 47, 43)
                .screen(26, "Game menu", "", 49, 49, OK, BACK, 49, 33, 32, 34, 44)
                .item(20, "Continue", -4)
                .item(22, "Episodes", -1, 3, 20)
                .item(30, "", -1)
                .item(31, "New game", -1, 3, 17)
                .item(32, "Sound on", -3, 6, 1)
                .item(33, "Sound off", -2, 7, 0)
                .item(34, "Help", -1, 8, 12)
                .item(35, "About", -1, 8, 11)
                .item(37, "Quit", -1, 5, 0)
                .item(38, "", -1, 3, 21, 14, 21, 0, 4)
                .item(39, "Get new episodes", -1, 11, 9, 0, 6)
                .item(40, "News", -1, 8, 6)
                .item(41, "Back", -1, 1, 0)
                .item(42, "OK", -1, 2, 15)
                .item(43, "No", -1, 1, 0)
                .item(44, "Main menu", -1, 15, 8)
                .item(45, "Yes", -1, 6, 0, 2, 15)
                .item(46, "", -1, 11, 10, 0, 7)
                .item(47, "Yes", -1)
                .item(48, "No", -1, 7, 0, 2, 15)
                .item(49, "Resume", -1)
                .item(50, "Remove", -1, 15, 5, 1, 0)
                .item(51, "", -1, 15, 2)
                .item(52, "", -1, 1, 0, 12, 2)
                .item(53, "", -1, 1, 0, 14, 24, 0, 3);
    }

    // ---- story tracks -------------------------------------------------------------------------

    /**
     * A tiny assembler for ScriptVm.load: static data words (strings pack two chars a word, high
     * byte first) and instructions with their operands; labels resolve relative branches.
     */
    static class Track {
        /**
         * Data words, instructions as opcode and operand pairs, and label positions counted in
         * instructions.
         */
        final List<Integer> data = new ArrayList<>();
        final List<int[]> code = new ArrayList<>();
        final Map<String, Integer> labels = new LinkedHashMap<>();

        int str(String text) {
            int at = data.size();
            // The loop runs to the length inclusive, so a zero always ends the string. The text Hi
            // takes two words, the second one zero; Abc also takes two, with the zero in the low
            // byte of the last. Only the low byte of each char is kept.
            for (int i = 0; i <= text.length(); i += 2) {
                int hi = i < text.length() ? text.charAt(i) & 0xff : 0;
                int lo = i + 1 < text.length() ? text.charAt(i + 1) & 0xff : 0;
                data.add(hi << 8 | lo);
            }
            // Returns the data word index, which calls push to refer to the string.
            return at;
        }

        int words(int... values) {
            int at = data.size();
            for (int v : values) data.add(v);
            return at;
        }

        Track op(int opcode, int operand) {
            code.add(new int[] {opcode, operand});
            return this;
        }

        Track op(int opcode) {
            return op(opcode, 0);
        }

        /** Pushes the arguments and yields host command cmd (opcode 31). */
        Track call(int cmd, int... args) {
            for (int a : args) op(26, a);
            // Example: call(50, 900, 1) pushes 900 and 1, then emits opcode 31 with operand 50 <<
            // 8 | 2 = 12802.
            return op(31, cmd << 8 | args.length);
        }

        /** Stores the last command's result (opcode 33) in data word at. */
        Track keep(int at) {
            return op(26, at).op(33).op(62).op(21);
        }

        Track label(String name) {
            labels.put(name, code.size());
            return this;
        }

        /** Opcode 43 (branch when the popped word is 0) or 40 (always), to a label. */
        Track branch(int opcode, String name) {
            // Remembers which instruction to patch, because the target label may be defined later.
            pending.put(code.size(), name);
            return op(opcode, 0);
        }

        /**
         * Maps an instruction index to the label name for branches still awaiting a target.
         */
        final Map<Integer, String> pending = new LinkedHashMap<>();

        byte[] write() {
            for (Map.Entry<Integer, String> e : pending.entrySet())
                code.get(e.getKey())[1] = labels.get(e.getValue()) - e.getKey();
            Out o = new Out();
            o.i(0);
            o.b(0);
            o.b(0);
            o.w(data.size());
            o.w(0);
            o.w(0);
            // Header: a zero int, two zero bytes, the data word count, two zero shorts and the
            // instruction count.
            o.w(code.size());
            for (int w : data) o.w(w);
            for (int[] c : code) {
                o.b(c[0]);
                // Each instruction is 1 byte, or 3 when ScriptVm says the opcode takes an operand;
                // any other operand is dropped.
                if (ScriptVm.hasOperand((short) c[0]) == 1) o.w(c[1]);
            }
            return o.bytes();
        }
    }

    /** Row 635 of an entity: column 1 is its figure, every other column empty (-1). */
    static void figure(Track t, int entity, int sprite) {
        // Sends command 64 once for each of the 23 columns, so every figure costs 23 host
        // commands.
        for (int col = 1; col <= 23; col++) t.call(64, entity, 635, col, col == 1 ? sprite : -1);
    }
    /**
     * The opening track: every widget of DialogScene and ScriptVm, the choice result tested, the
     * mini-game scores reported, a queued track and the end of the session. Progress (attribute
     * 900 of record 0) lets a continued game skip what was played.
     */
    static byte[] opening() {
        Track t = new Track();
        // Data words: a 10-word name buffer (20 characters), a 48-word line buffer for the
        // formatted summary, three mini-game scores, the bag count, three look sprite ids, and the
        // parameter lists the mini-games take.
        int name = t.words(new int[10]);
        int line = t.words(new int[48]);
        int scores = t.words(0, 0, 0);
        int bag = t.words(0);
        // Sprite ids 1425 to 1427 are among the figures 1420 to 1427 that main writes.
        int looks = t.words(1425, 1426, 1427);
        int slide = t.words(2, 1, 5, 4, 2, 6, 2);
        int bounce = t.words(2, 1, 7, 4, 2, 8, 2);
        int orbit = t.words(1, 1, 9, 5);
        t.call(55, 0, t.str("$USR"));
        t.call(55, 1, t.str("Alex"));
        t.call(71, 2, t.str("Sam"));
        figure(t, 0, 1422);
        figure(t, 1, 1420);
        figure(t, 2, 1431);
        t.call(50, 601, 1);
        // Command 51 reads attribute 900 and opcode 33 pushes its result. A 0 branches to intro;
        // anything else falls through to the unconditional branch to class. The intro sets the
        // attribute to 1 after its last page, so a continued game goes straight to class.
        t.call(51, 900).op(33).branch(43, "intro").branch(40, "class");

        t.label("intro");
        t.call(11, 1430, 3, 1430); // Sam's figures come from the sprite bank 1430 (kept by a saved game)
        t.call(9, 5);
        t.call(78, t.str("Chapter 1"), t.str("The first day at a new school."));
        t.call(77, t.str("The school yard"), 1, 0);
        t.call(29, t.str("What is your name?"), t.str(""));
        t.call(7, name);
        t.call(49, name);
        t.call(13, 1, 2);
        t.call(72, 1, t.str("Hi $USR! I'm Alex. Welcome to our school. The building is old, the teachers are "
                + "strict, and the food is worse than you have heard. But the people are great, and by the end "
                + "of the week you will know everyone. Ready?"), 1);
        t.call(56, 1, 407, 0, 1);
        t.call(72, 1, t.str("You seem nice, $USR. Let's be friends."), 2);
        t.call(72, 0, t.str("Nice to meet you, Alex."), 1);
        t.call(18);
        t.call(50, 900, 1);

        t.label("class");
        t.call(28, t.str("The bell rings. Go to class?"), t.str("Yes|No"));
        t.call(32, 4000);
        t.call(74);
        // Command 8's result is pushed with 0 and combined by opcode 10. Opcode 43 then goes to
        // skip when the word it pops is 0; otherwise the class lines run and jump over skip to
        // seat.
        t.call(8, 0).op(33).op(26, 0).op(10).branch(43, "skip");
        t.call(13, 0, 3);
        t.call(72, 2, t.str("You made it, $USR. Sit next to me!"), 1);
        t.call(18).branch(40, "seat");
        t.label("skip");
        t.call(13, 2, 4);
        t.call(72, 1, t.str("Skipping class on the first day? Bold."), 3);
        t.call(18);

        t.label("seat");
        t.call(30, t.str("Quick, pick a seat!"), t.str("Window|Door|Back row"), 700);
        t.call(74);
        t.call(27, 3, looks);
        t.call(74);
        t.call(12, t.str("After class"), t.str("Talk to Sam\nCheck your phone\nGo to the gym"));
        // keep stores each mini-game's result in its own score word.
        t.call(21, 4, 500, 256, slide, 3, 50).keep(scores);
        t.call(20, 4, 500, 256, bounce, 4, 50, 30).keep(scores + 1);
        t.call(19, 3, 600, 256, 64, orbit, 2).keep(scores + 2);
        t.call(58, 0, 700, 5);
        t.call(58, 0, 700, 9);
        t.call(65, 0, 700).keep(bag);
        // Seven words are pushed before opcode 31 calls command 1 with 7 arguments: the
        // destination line, the format, the four words handed to opcode 64, and the player token.
        // The format's five placeholders match the five values after it.
        t.op(26, line).op(26, t.str("Scores %d, %d, %d. Your bag holds %d things, %s.")).op(64, scores).op(64, scores + 1)
                .op(64, scores + 2).op(64, bag).op(26, t.str("$USR")).op(31, 1 << 8 | 7);
        t.call(13, 0, 5);
        t.call(72, 2, line, 1);
        t.call(18);
        // Queues track 25002, the one queued() builds and main writes under that name.
        t.call(76, 25002);
        t.call(70);
        t.op(51);
        return t.write();
    }

    /** The track the opening queues with command 76. */
    static byte[] queued() {
        Track t = new Track();
        t.call(13, 2, 6);
        t.call(72, 2, t.str("Later that day: see you tomorrow, $USR!"), 1);
        t.call(18);
        t.op(51);
        return t.write();
    }

    /** An episode's own short scene, drawn with its own figure 26001. */
    static byte[] episodeTrack(String title, String place, String line) {
        Track t = new Track();
        t.call(55, 0, t.str("$USR"));
        t.call(55, 3, t.str("Jo"));
        // Entity 3 gets figure 26001, the block that episode stores beside the packed track.
        figure(t, 3, 26001);
        t.call(78, t.str(title), t.str(place));
        t.call(13, 0, 7);
        t.call(72, 3, t.str(line), 1);
        t.call(18);
        t.call(70);
        t.op(51);
        return t.write();
    }

    /**
     * An archive as SpriteArchive.load reads it: 5 header bytes, the block count, (id, offset)
     * pairs, then blocks of stored size, unpacked size and flags (bit 0: an LZMA body, with the
     * .lzma header LZMAOutputStream writes), then the body.
     */
    static byte[] blocks(int[] ids, byte[][] bodies, int[] unpacked, int[] flags) {
        Out o = new Out();
        o.raw(new byte[5]);
        o.i(ids.length);
        // The first block follows the 9-byte header and the 6-byte entries, which with three
        // blocks is 27. Each block then takes a 12-byte header plus its body.
        int at = 5 + 4 + 6 * ids.length;
        for (int i = 0; i < ids.length; i++) {
            o.w(ids[i]);
            o.i(at);
            at += 12 + bodies[i].length;
        }
        for (int i = 0; i < ids.length; i++) {
            o.i(bodies[i].length);
            o.i(unpacked[i]);
            o.i(flags[i]);
            o.raw(bodies[i]);
        }
        return o.bytes();
    }

    static byte[] lzma(byte[] data) throws IOException {
        ByteArrayOutputStream lz = new ByteArrayOutputStream();
        // Because the length is passed in, the output is the .lzma format. It starts with the
        // property byte and dictionary size that Decompressor.setProperties takes, then the 8-byte
        // uncompressed size, then the packed data.
        try (LZMAOutputStream enc = new LZMAOutputStream(lz, new LZMA2Options(), data.length)) {
            enc.write(data);
        }
        return lz.toByteArray();
    }

    /** An episode: stream 1 starts with its name, its track 25001 is packed, its figure 26001. */
    static byte[] episode(String name, String about, byte[] track, byte[] figure) throws IOException {
        // ISO-8859-1 keeps one byte per character; a newline separates the name from the
        // description.
        byte[] text = (name + "\n" + about).getBytes("ISO-8859-1");
        // Only the track block is flagged as packed, and its unpacked size is the track's own
        // length.
        return blocks(new int[] {1, 25001, 26001}, new byte[][] {text, lzma(track), figure},
                new int[] {text.length, track.length, figure.length}, new int[] {0, 1, 0});
    }

    /** An ARGB PNG: a figure in the top half (a head and a body), the bottom half clear. */
    static byte[] person(int color, String text) throws IOException {
        // 56 by 180 on a transparent background; the figure covers rows 6 to 89 and leaves the
        // lower half empty.
        BufferedImage img = new BufferedImage(56, 180, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(color));
        g.fillOval(14, 6, 28, 28);
        g.fillRoundRect(6, 36, 44, 54, 12, 12);
        g.setColor(Color.WHITE);
        g.setFont(new Font("DejaVu Sans", Font.BOLD, 9));
        g.drawString(text, 28 - g.getFontMetrics().stringWidth(text) / 2, 66);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** A sprite bank (SpriteData) of figures in palette colours, no groups or compositions. */
    static byte[] bank(int... colors) throws IOException {
        List<byte[][]> frames = new ArrayList<>();
        for (int c : colors) {
            byte[][] p = new byte[180][56];
            // The same outline as person, in palette form: a head of radius 14 around (28, 20) cut
            // off at row 34, and a body filling columns 6 to 49 from row 36 to 89.
            for (int y = 6; y < 90; y++)
                for (int x = 6; x < 50; x++) {
                    boolean head = y < 34 && (x - 28) * (x - 28) + (y - 20) * (y - 20) < 196;
                    if (head || y >= 36) p[y][x] = (byte) c;
                }
            frames.add(p);
        }
        Out o = new Out();
        // Flag byte 0 and the frame count, then three zero fields: no groups or compositions.
        o.b(0);
        o.w(frames.size());
        o.b(0);
        o.w(0);
        o.w(0);
        imageStrip(o, SHEET_PALETTE, frames);
        return o.bytes();
    }

    /** A backdrop: ground and a house, the sky left clear so a mask (3049..3051) shows. */
    static byte[] place(int n) throws IOException {
        BufferedImage img = new BufferedImage(W, 122, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        // Colours and house position shift with n, so neighbouring backdrops differ. The rows
        // above 40 stay transparent apart from the house.
        g.setColor(new Color(0x308030 + n * 0x0a0305));
        g.fillRect(0, 80, W, 42);
        g.setColor(new Color(0x806050 + n * 0x030507));
        g.fillRect(30 + n % 5 * 10, 40, 90, 50);
        g.setColor(Color.WHITE);
        g.setFont(new Font("DejaVu Sans", Font.BOLD, 10));
        g.drawString("Place " + n, 36 + n % 5 * 10, 60);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** Every id of a table, as PNGs, in the archive files that hold them. */
    static void images(File dir, short[] ids, Map<Integer, byte[]> byId) throws IOException {
        Map<Integer, Map<Integer, byte[]>> files = new LinkedHashMap<>();
        for (short id : ids)
            files.computeIfAbsent(GameController.findFileId(id), k -> new LinkedHashMap<>()).put((int) id, byId.get((int) id));
        for (Map.Entry<Integer, Map<Integer, byte[]>> f : files.entrySet())
            put(dir, String.valueOf(f.getKey()), archive(f.getValue()));
    }

    // ---- sounds ------------------------------------------------------------------------------

    /** A format-0 MIDI file playing the given notes, an eighth each. */
    static byte[] midi(int... notes) {
        Out t = new Out();
        for (int n : notes) {
            // Each note is a note-on at velocity 0x60 with delta 0, then a note-off 48 ticks
            // later; at 96 ticks per quarter that is an eighth note.
            t.raw(new byte[] {0, (byte) 0x90, (byte) n, 0x60, 48, (byte) 0x80, (byte) n, 0x40});
        }
        // End-of-track meta event.
        t.raw(new byte[] {0, (byte) 0xff, 0x2f, 0});
        byte[] track = t.bytes();
        Out o = new Out();
        o.raw("MThd".getBytes());
        o.i(6);
        // Format 0, one track, 96 ticks per quarter note.
        o.w(0);
        o.w(1);
        o.w(96);
        o.raw("MTrk".getBytes());
        o.i(track.length);
        o.raw(track);
        return o.bytes();
    }

    /**
     * Each name becomes a .mid file in the resource folder.
     */
    static final String[] SOUNDS = {"main", "bad", "success", "action", "caught", "event", "gah", "lose", "nice",
            "ominous", "phone", "romantic", "select", "tense"};

    // ---- everything --------------------------------------------------------------------------

    static void put(File dir, String name, byte[] data) throws IOException {
        try (FileOutputStream f = new FileOutputStream(new File(dir, name))) {
            f.write(data);
        }
    }

    public static void main(String[] args) throws Exception {
        // The first argument overrides the resource folder, the second the episode folder.
        File dir = new File(args.length > 0 ? args[0] : "src/main/resources");
        dir.mkdirs();
        List<String> strings = fixedStrings();
        // This must run before the string table is built, since menus appends its texts to the
        // same list.
        byte[] screens = menus(strings).write();
        Map<Integer, byte[]> one = new LinkedHashMap<>();
        one.put(2, strings(strings.toArray(new String[0])));
        one.put(3, layoutResource(layout()));
        one.put(4, screens);
        one.put(5, font(11, 0xffffff));
        one.put(6, font(9, 0xffffff));
        // Archive 1 carries resources 2 to 6: strings, layout, screens, and two fonts of sizes 11
        // and 9.
        put(dir, "1", archive(one));
        Map<Integer, byte[]> ui = new LinkedHashMap<>();
        ui.put(8017, png(120, 60, 0x30508a, "GAME"));
        ui.put(8018, uiSheet());
        put(dir, "8016", archive(ui));
        // Sound i plays the major triad on C (60) raised by i semitones: main plays 60, 64, 67 and
        // bad plays 61, 65, 68.
        for (int i = 0; i < SOUNDS.length; i++) put(dir, SOUNDS[i] + ".mid", midi(60 + i, 64 + i, 67 + i));
        put(dir, "25001", opening());
        put(dir, "25002", queued());
        Map<Integer, byte[]> art = new LinkedHashMap<>();
        // Backdrops go under the ids MapScreen.tileRemap lists, one per index; the skies 3049 to
        // 3051 fill their clear upper part.
        for (int i = 0; i < MapScreen.tileRemap.length; i++) art.put((int) MapScreen.tileRemap[i], place(i));
        int[] skies = {0x80c0ff, 0xf0a060, 0x203060};
        // Plain 176 by 122 panels in three sky colours, with no text.
        for (int i = 0; i < 3; i++) art.put(3049 + i, png(W, 122, skies[i], ""));
        for (int i = 0; i < MapScreen.itemRemap.length; i++)
            art.put((int) MapScreen.itemRemap[i], png(14, 14, 0x402000 + i * 0x0b1309 & 0xffffff, String.valueOf(i)));
        String[] people = {"Alex", "Sam", "You", "A", "B", "C", "D", "E"};
        // Figures 1420 to 1427, each a person PNG with its label and a shifted colour.
        for (int i = 0; i < people.length; i++) art.put(1420 + i, person(0x4060a0 + i * 0x201008, people[i]));
        // Bank 1430 holds three figures in sheet colours 3, 5 and 6; the opening's intro loads
        // this bank.
        art.put(1430, bank(3, 5, 6));
        short[] ids = new short[art.size()];
        int k = 0;
        // Ids are cast to short, the type images takes them in.
        for (int id : art.keySet()) ids[k++] = (short) id;
        images(dir, ids, art);
        File episodes = new File(args.length > 1 ? args[1] : "stubs/episodes");
        episodes.mkdirs();
        // Each episode's figure is a person PNG, and its track reuses the description as the place
        // line.
        put(episodes, "ep01.dat", episode("The Dance", "Friday night at the gym.", episodeTrack("Episode: The Dance",
                "Friday night at the gym.", "Hey, I'm Jo. Want to dance?"), person(0xa04080, "Jo")));
        put(episodes, "ep02.dat", episode("The Trip", "A day out by the sea.", episodeTrack("Episode: The Trip",
                "A day out by the sea.", "Hi! The bus leaves in five minutes."), person(0x40a080, "Jo")));
    }
}
