/*
 * Reads a packed resource archive held in memory: a table of block ids and byte offsets, then
 * blocks that are stored raw or compressed and may each hold several entries with their own ids.
 * open loads the archive bytes through GameController.loadSaveData, and load parses the table.
 * readEntry uses findFloorId and readRaw to map an id to the block whose first id is the last
 * table id not above it, then cuts the entry out of that block. getImage and loadSprite turn
 * entries into a SpriteFrame or SpriteData, and an archive opened with a null name takes every
 * entry from GameController.readResource instead.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class SpriteArchive
{
    /**
     * Shared by all instances and used only while load parses; it is closed and cleared both
     * before and after each parse.
     */
    private static DataInputStream stream;
    public String sourceName;
    public short ids[];
    public int offsets[];
    public int sizes[];
    public byte data[];
    public int count;

    public final boolean load(byte bytes[])
    {
        try
        {
            data = bytes;
            if(data == null)
                return false;
            if(stream != null)
            {
                try
                {
                    stream.close();
                }
                catch(Exception ignored) { }
                stream = null;
            }
            stream = new DataInputStream(new ByteArrayInputStream(data));
            // the table of blocks follows a 5-byte header
            stream.skip(5L);
            // After the header comes an int count, then count pairs of a short id and an int
            // offset into the data.
            count = stream.readInt();
            ids = new short[count];
            offsets = new int[count];
            sizes = new int[count];
            for(int i = 0; i < count; i++)
            {
                ids[i] = stream.readShort();
                offsets[i] = stream.readInt();
            }

            // Each block begins with a 12-byte header that readRaw reads, so a size is the gap to
            // the next offset minus 12, and the last block runs to the end of the array. A count
            // of 0 makes sizes[count - 1] throw, so load returns false.
            for(int j = 0; j < count - 1; j++)
                sizes[j] = (offsets[j + 1] - offsets[j] - 12);

            sizes[count - 1] = (bytes.length - offsets[count - 1] - 12);
        }
        catch(Exception ignored)
        {
            // Any read failure reports false, and fields read before the failure keep their new
            // values.
            if(stream != null)
            {
                try
                {
                    stream.close();
                }
                catch(Exception ignoredOnClose) { }
                stream = null;
            }
            return false;
        }
        if(stream != null)
        {
            try
            {
                stream.close();
            }
            catch(Exception ignored) { }
            stream = null;
        }
        return true;
    }

    /**
     * A null name makes readEntry fetch entries through GameController.readResource and reports success. A
     * result that is the shared GameController.emptyBytes array counts as a failed read.
     */
    public final boolean open(String name)
    {
        try
        {
            sourceName = name;
            if(sourceName == null)
            {
                data = null;
                return true;
            }
            byte bytes[];
            if((bytes = GameController.loadSaveData(sourceName, false)) == GameController.emptyBytes)
                return false;
            return load(bytes);
        }
        catch(Throwable throwable)
        {
            throwable.printStackTrace();
            return false;
        }
    }

    public final SpriteFrame getImage(int id)
    {
        byte bytes[];
        if((bytes = readEntry(id)) == null)
            return null;
        // entries carrying a PNG signature are plain images
        if(bytes[1] == 80 && bytes[2] == 78 && bytes[3] == 71)
        {
            Image image = Image.createImage(bytes, 0, bytes.length);
            SpriteFrame frame = new SpriteFrame();
            frame.image = image;
            return frame;
        }
        // Anything else is parsed as sprite data without a secondary stream, which reads the entry
        // again; its frame 0 is returned.
        SpriteData spriteData;
        if((spriteData = loadSprite(id, -1)) != null)
            return spriteData.getFrame((short)0);
        return null;
    }

    public final DataInputStream openStream(int id)
    {
        byte bytes[] = readEntry(id);
        return new DataInputStream(new ByteArrayInputStream(bytes));
    }

    public final int findFloorId(int id)
    {
        // Scanning from the end returns the last table id not above id; with ids in ascending
        // order that is the block holding it. With ids 0, 100 and 200, id 150 gives 100, and an id
        // below every entry gives -1.
        for(int j = ids.length - 1; j >= 0; j--)
            if(id >= ids[j])
                return ids[j];

        return -1;
    }

    public final byte[] readEntry(int id)
    {
        if(sourceName == null)
            return GameController.readResource(id);
        DataInputStream input = null;
        try
        {
            byte block[] = readRaw(id);
            input = new DataInputStream(new ByteArrayInputStream(block));
            // the first id of a block stands for the whole block
            if(id == findFloorId(id))
            {
                try
                {
                    input.close();
                }
                catch(Exception exception)
                {
                    exception.printStackTrace();
                }
                input = null;
                return block;
            }
            // A multi-entry block starts with an int that is skipped, a byte entry count, the
            // entry ids as shorts, and then one int start offset per entry.
            input.readInt();
            int entryCount = input.readByte();
            int position = -1;
            // All ids are read even after a match, so the stream ends up at the first start
            // offset.
            for(int n = 0; n < entryCount; n++)
                if(id == input.readShort())
                    position = n;

            boolean isLast = position == entryCount - 1;
            // Skips the start offsets of earlier entries to reach this entry's own start.
            if(position > 0)
            {
                for(int toSkip = position * 4; toSkip > 0; toSkip = (int)(toSkip - input.skip(toSkip)));
            }
            int start = input.readInt();
            int length = 0;
            // The length is the distance to the next entry's start.
            if(!isLast)
                length = input.readInt() - start;
            else
            {
                // The last entry ends where the block ends, unpacked.
                length = block.length - start;
            }
            // Start offsets count from the beginning of the block, so this subtracts every byte
            // already consumed: the leading int, the count byte, the ids, the skipped offsets and
            // the one or two offsets just read. With 3 entries and position 1, that is 4 + 1 + 6 +
            // 4 + 4 + 4 = 23 bytes.
            int remaining = start - position * 4 - 1 - 4 - 4 - entryCount * 2 - (!isLast ? 4 : 0);
            // skip may move fewer bytes than asked, so it repeats until the remainder is consumed.
            for(; remaining > 0; remaining = (int)(remaining - input.skip(remaining)));
            byte entry[] = new byte[length];
            input.read(entry);
            try
            {
                input.close();
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
            input = null;
            return entry;
        }
        catch(Throwable throwable)
        {
            if(input != null)
                try
                {
                    input.close();
                }
                catch(Exception exception)
                {
                    exception.printStackTrace();
                }
        }
        return null;
    }

    public final byte[] readRaw(int id)
    {
        // Blocks are looked up by their first id, so every entry id inside a block finds the same
        // block.
        int index = indexOfId(findFloorId(id));
        if(index == -1)
            return null;
        DataInputStream input;
        try
        {
            input = new DataInputStream(new ByteArrayInputStream(data));
            // Loops because a single skip may stop short of the block offset.
            for(int skipped = 0; skipped != offsets[index]; skipped = (int)(skipped + input.skip(offsets[index] - skipped)));
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            return null;
        }
        try
        {
            // Block header: stored size, unpacked size and flags; flag bit 0 marks a compressed
            // block.
            int storedSize = input.readInt();
            int unpackedSize = input.readInt();
            int flags = input.readInt();
            if((flags & 1) == 0)
            {
                byte raw[] = new byte[storedSize];
                input.read(raw);
                return raw;
            }
            Decompressor decompressor = new Decompressor();
            // Compressed blocks carry 5 property bytes for the Decompressor and 8 further bytes
            // that are skipped; decoding uses unpackedSize as the output length, and a failed
            // decode returns null.
            byte properties[] = new byte[5];
            input.read(properties);
            decompressor.setProperties(properties);
            input.skip(8L);
            ByteArrayOutputStream output = new ByteArrayOutputStream(unpackedSize);
            if(!decompressor.decode(input, output, unpackedSize))
                return null;
            return output.toByteArray();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        return null;
    }

    public final int indexOfId(int id)
    {
        // The id is narrowed to short, the type the table ids were read as, before the comparison.
        for(int j = 0; j < count; j++)
            if(ids[j] == (short)id)
                return j;

        return -1;
    }

    /**
     * A negative secondaryId means there is no second stream. Otherwise the second entry comes
     * from the reader that GameController.game returns for that id. Both streams are closed after parsing.
     */
    public final SpriteData loadSprite(int id, int secondaryId)
    {
        DataInputStream input = new DataInputStream(new ByteArrayInputStream(readEntry(id)));
        DataInputStream secondaryInput = null;
        if(secondaryId >= 0)
            secondaryInput = new DataInputStream(new ByteArrayInputStream(GameController.game.getReader(secondaryId).readEntry(secondaryId)));
        SpriteData spriteData = new SpriteData();
        spriteData.load(input, secondaryInput, 0, 1);
        try
        {
            input.close();
        }
        catch(Exception ignored) { }
        if(secondaryInput != null)
            try
            {
                secondaryInput.close();
            }
            catch(Exception ignored) { }
        return spriteData;
    }
}
