import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAOutputStream;

public class SpriteArchiveTest {
    static byte[] sample(int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) {
            b[i] = (byte) ((i % 7 == 0) ? (i * 31 >> 3) : "matches and repeats ".charAt(i % 20));
        }
        return b;
    }

    /** An archive as SpriteArchive.load reads it: one packed block (id 10), one stored (id 20). */
    static byte[] archive(byte[] packed, byte[] stored) throws Exception {
        ByteArrayOutputStream lz = new ByteArrayOutputStream();
        LZMAOutputStream enc = new LZMAOutputStream(lz, new LZMA2Options(), packed.length);
        enc.write(packed);
        enc.close();
        byte[] body = lz.toByteArray();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.write(new byte[5]);
        d.writeInt(2);
        int first = 5 + 4 + 2 * 6;
        d.writeShort(10);
        d.writeInt(first);
        d.writeShort(20);
        d.writeInt(first + 12 + body.length);
        d.writeInt(body.length);
        d.writeInt(packed.length);
        d.writeInt(1);
        d.write(body);
        d.writeInt(stored.length);
        d.writeInt(stored.length);
        d.writeInt(0);
        d.write(stored);
        return out.toByteArray();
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
    public void corruptPackedBlockGivesNull() throws Exception {
        byte[] bytes = archive(sample(5000), sample(10));
        bytes[5 + 4 + 12 + 12] = (byte) 0xFF; // the lc/lp/pb property byte
        SpriteArchive a = new SpriteArchive();
        a.load(bytes);
        assertNull(a.readRaw(10));
    }
}
