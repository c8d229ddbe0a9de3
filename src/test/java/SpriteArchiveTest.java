/*
 * Builds small archives with DataWriter and reads them back through SpriteArchive. It covers a
 * packed LZMA block and a stored block read by id, named entries inside a packed block, and a
 * packed block whose header byte is damaged.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SpriteArchiveTest {
    /**
     * Mixes a repeating phrase, which compresses, with every seventh byte taken from i * 31 >> 3,
     * so the coder sees both matches and literals.
     */
    static byte[] sample(int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) {
            b[i] = (byte) ((i % 7 == 0) ? (i * 31 >> 3) : "matches and repeats ".charAt(i % 20));
        }
        return b;
    }

    /** One packed block (id 10) and one stored (id 20). */
    static byte[] archive(byte[] packed, byte[] stored) throws Exception {
        return DataWriter.blocks(new int[] {10, 20}, new byte[][] {DataWriter.lzma(packed), stored},
                new int[] {packed.length, stored.length}, new int[] {1, 0});
    }

    @Test
    public void packedAndStoredBlocksComeOutByteForByte() throws Exception {
        byte[] packed = sample(20000);
        byte[] stored = sample(300);
        SpriteArchive a = new SpriteArchive();
        a.load(archive(packed, stored));
        assertArrayEquals(packed, a.readRaw(10));
        assertArrayEquals(stored, a.readRaw(20));
    }

    @Test
    public void theLastEntryOfAPackedBlockRunsToItsUnpackedEnd() throws Exception {
        byte[] first = sample(40), last = sample(4000);
        // The table is an int 0, a count of 2, both ids, then start offsets 17 and 57. 17 is the
        // table's own size (4+1+2+2+4+4), and entry 12 has no end offset.
        DataWriter.Out table = new DataWriter.Out(); // entries 11 and 12 of block 10
        table.i(0);
        table.b(2);
        table.w(11);
        table.w(12);
        table.i(17);
        table.i(17 + first.length);
        table.raw(first);
        table.raw(last);
        byte[] body = table.bytes();
        SpriteArchive a = new SpriteArchive();
        a.sourceName = "test";
        a.load(DataWriter.blocks(new int[] {10}, new byte[][] {DataWriter.lzma(body)}, new int[] {body.length}, new int[] {1}));
        assertArrayEquals(first, a.readEntry(11));
        assertArrayEquals(last, a.readEntry(12));
    }

    @Test
    public void corruptPackedBlockGivesNull() throws Exception {
        byte[] bytes = archive(sample(5000), sample(10));
        bytes[5 + 4 + 12 + 12] = (byte) 0xFF; // the lc/lp/pb property byte
        SpriteArchive a = new SpriteArchive();
        a.load(bytes);
        assertNull(a.readRaw(10));
    }
}
