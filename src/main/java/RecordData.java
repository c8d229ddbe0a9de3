import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
* Generic data record — stores two binary sub-sections:
* - pairs: array of (shortA, shortB) pairs
* - slots: shorts arranged in groups of 26
* And optionally:
* - label:   a UTF string
*/
public final class RecordData
{
	public byte pairCount;
	public short[] pairs;        // pairCount * 2 shorts
	public String label;
	public byte slotCount;
	public short[] slots;        // slotCount * 26 shorts

	public RecordData()
	{
		reset();
	}

	// Reset to empty state.
	public final void reset()
	{
		pairCount = 0;
		pairs = null;
		label = null;
		slotCount = 0;
		slots = null;
	}

	public final void read(DataInputStream dis)
	{
		try
		{
			// Counts are signed bytes; zero or negative leaves the array null.
			pairCount = dis.readByte();
			if(pairCount > 0)
			{
				pairs = new short[pairCount * 2];
				for(int i = 0; i < pairCount * 2; i++)
				{
					pairs[i] = dis.readShort();
				}
			}

			// Optional label
			if(dis.readBoolean())
			{
				label = dis.readUTF();
			}

			slotCount = dis.readByte();
			if(slotCount > 0)
			{
				// Each slot is 26 shorts, up to 127 slots.
				slots = new short[slotCount * 26];
				for(int i = 0; i < slotCount * 26; i++)
				{
					slots[i] = dis.readShort();
				}
			}
		}
		catch(Exception e)
		{
			// a failed read is passed on, so the caller takes the data as unreadable
			throw new RuntimeException(e.toString());
		}
	}

	// Writes what read reads back.
	public final void write(DataOutputStream dos) throws IOException
	{
		dos.writeByte(pairCount);
		for(int i = 0; i < pairCount * 2; i++)
		{
			dos.writeShort(pairs[i]);
		}
		dos.writeBoolean(label != null);
		if(label != null)
		{
			dos.writeUTF(label);
		}
		dos.writeByte(slotCount);
		for(int i = 0; i < slotCount * 26; i++)
		{
			dos.writeShort(slots[i]);
		}
	}
}
