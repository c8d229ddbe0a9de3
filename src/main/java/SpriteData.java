import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 精灵帧数据
public final class SpriteData
{
	private SpriteFrame[] frames;	// 精灵帧数组
	private SpriteFrame[] compositions;	// 组合精灵
	private short[] partRanges;	// 各分组在partIndices中的起始位置与数量
	private short[] compositionRanges;	// 各组合精灵在partData中的起始位置与数量
	private short[] partIndices;	// 分组中的帧索引
	private short[] partData;	// 组合精灵的组件数据
	private short partIndexCount;	// 帧索引总数
	private short[] boundsCache;	// 组合精灵的边界
	private Image[] images;	// 精灵帧图片

	// 读取
	// 返回 1: 还需继续读取, 0: 读取完成, -1: 出错
	public final int load(DataInputStream dataInputStream,
		InputStream inputStream,
		int frameIndex,
		int frameCount)
	{
		try
		{
			int i;
			// On the first chunk only, the header, part groups and compositions are parsed; later
			// chunks only add images to the strip.
			if(frameIndex == 0)
			{
				images = null;
				byte flags = dataInputStream.readByte();
				// Flag bit 0 makes composition part indices shorts, bit 1 makes part offsets
				// shorts, and bit 2 makes group frame indices shorts; otherwise each is read as a
				// signed byte.
				boolean shortIndices = (flags & 1) != 0;
				boolean shortOffsets = (flags & 2) != 0;
				boolean shortLinks = (flags & 4) != 0;
				frames = new SpriteFrame[dataInputStream.readShort()];
				short count, groupCount;
				if((groupCount = (short) dataInputStream.readByte()) > 0)
				{
					short baseIndex = dataInputStream.readShort();
					partIndexCount = dataInputStream.readShort();
					partIndices = new short[partIndexCount];
					// partRanges holds a (start, count) pair per group; e.g. group sizes 3 and 2
					// give {0, 3, 3, 2}.
					partRanges = new short[groupCount * 2];
					short start = 0;
					for(int j = 0; j < groupCount; ++j)
					{
						short groupSize = (short) dataInputStream.readByte();
						partRanges[j * 2 + 1] = groupSize;
						partRanges[j * 2 + 0] = start;
						for(int partPos = 0; partPos < groupSize; ++partPos)
						{
							// Group entries are stored relative to baseIndex; e.g. baseIndex 10
							// and a stored 2 give frame 12.
							i = shortLinks ? baseIndex + dataInputStream.readShort() : baseIndex + dataInputStream.readByte();
							partIndices[start + partPos] = (short) i;
						}
						start += groupSize;
					}
				}
				count = dataInputStream.readShort();
				// totalParts is read even when count is zero, so the following image data stays
				// aligned.
				short totalParts = dataInputStream.readShort();
				if(count > 0)
				{
					compositions = new SpriteFrame[count];
					compositionRanges = new short[count * 2];
					// Each part takes three shorts: frame index, x offset and y offset.
					partData = new short[totalParts * 3];
					short start = 0;
					for(int comp = 0; comp < count; ++comp)
					{
						short partCount = (short) dataInputStream.readByte();
						compositions[comp] = new SpriteFrame();
						// Compositions are bound with negative indices, -1 for the first, which is
						// how getFrame and drawSprite tell them from plain frames.
						compositions[comp].bind(this, (short)-(comp + 1));
						compositionRanges[comp * 2 + 0] = start;
						compositionRanges[comp * 2 + 1] = partCount;
						for(i = 0; i < partCount; i++)
						{
							short part = shortIndices ? dataInputStream.readShort() : (short)dataInputStream.readByte();
							short offsetX = shortOffsets ? dataInputStream.readShort() : (short)dataInputStream.readByte();
							short offsetY = shortOffsets ? dataInputStream.readShort() : (short)dataInputStream.readByte();
							int base = (start + i) * 3;
							partData[base + 0] = part;
							partData[base + 1] = offsetX;
							partData[base + 2] = offsetY;
						}
						start += partCount;
					}
				}
			}
			
			images = GameController.loadImageStrip(dataInputStream, inputStream,
									   images, frameIndex, frameCount);
			// Frames are built only after the last chunk, when the strip is complete; images must
			// then hold at least frames.length entries.
			if(frameIndex != frameCount - 1)
				return 1;
			
			for(frameIndex = 0; frameIndex < frames.length; frameIndex++)
			{
				(frames[frameIndex] = new SpriteFrame()).image = images[frameIndex];
			}
			return 0;
		}
		catch(Exception exception)
		{
			// Any read error, including a short stream, returns -1 and leaves fields partly
			// filled.
			return -1;
		}
	}

	/**
	* Returns the frame at the given index.
	* Negative indices: composition frame at -index-1.
	* Non-negative indices: regular frame at index.
	*/
	public final SpriteFrame getFrame(short index)
	{
		return index < 0
			? compositions[-index - 1]
			: frames[index];
	}

	/**
	 * Draws a sprite frame at the given position.
	 * Non-negative index: regular frame — draws at (x, y).
	 * Negative index: composition — draws at (x - originX, y - originY)
	 * unless useOrigin is true.
	 */
	public final void drawSprite(Graphics graphics, short index, int x, int y, boolean useOrigin)
	{
		if(index >= 0)
		{
			getFrame(index).draw(graphics, x, y);
		}
		else
		{
			if(partData == null)
				return;
			
			// Index -1 maps to composition 0, -2 to composition 1.
			int compositionIndex = -index - 1;
			
			// When origin mode is off, offset by bounding box origin
			if(!useOrigin)
			{
				// getOffsetX is the negated minX of the bounds, so with minX -4 the origin moves
				// to x - 4.
				x -= getOffsetX(index);
				y -= getOffsetY(index);
			}

			// Draw each part recursively — useOrigin=true so child
			// compositions draw relative to their own origin
			short count = compositionRanges[compositionIndex * 2 + 1];
			short start  = compositionRanges[compositionIndex * 2 + 0];
			for(int i = 0; i < count; i++)
			{
				int j = (start + i) * 3;
				short partIndex = partData[j + 0];
				// Parts may themselves be compositions; the nesting must be acyclic or this
				// recursion never ends.
				drawSprite(graphics, partIndex,
						   x + partData[j + 1],
						   y + partData[j + 2],
						   partIndex < 0); // nested compositions use origin mode
			}
		}
	}

	// Get the origin X of the frame's bounding box.
	public final short getOffsetX(short index)
	{
		return index >= 0 ? (short)0 : (short)getBoundValue(index, 4);
	}

	// Get the origin Y of the frame's bounding box.
	public final short getOffsetY(short index)
	{
		return index >= 0 ? (short)0 : (short)getBoundValue(index, 5);
	}

	public final short getFrameWidth(short index)
	{
		return (short) (index >= 0
			? frames[index].getWidth()
			: getBoundValue(index, 2));
	}

	public final short getFrameHeight(short frameIndex)
	{
		return (short) (frameIndex >= 0
			? frames[frameIndex].getHeight()
			: getBoundValue(frameIndex, 3));
	}
	
	public final int getTotalArea()
	{
		int totalArea = 0;
		
		if(frames != null)
		{
			for(int i = 0; i < frames.length ; i++)
			{
				totalArea += frames[i].getWidth() * frames[i].getHeight();
			}
		}
		
		return totalArea;
	}

	public final short getPartWidth(short group, int partIndex)
	{
		short[] bounds = getBounds(getPartIndex(group, partIndex));
		return (short) (bounds[2] - bounds[0] + 1);
	}

	/**
	 * group selects a part group in partRanges, counted from 0.
	 */
	public final int getPartCount(short group)
	{
		return partRanges[group * 2 + 1];
	}

	public final short getPartIndex(short group, int partPosition)
	{
		return partIndices[partRanges[group * 2 + 0] + partPosition];
	}

	public final void drawPart(Graphics graphics, short group, int partIndex, int x, int y)
	{
		drawSprite(graphics, getPartIndex(group, partIndex), x, y, true);
	}

	/**
	* Returns a copy of the bounds for a composition frame.
	* Format: {minX, minY, maxX, maxY}
	*/
	public final short[] getBounds(short index)
	{
		// The cache is allocated on first use, four shorts per composition.
		if(boundsCache == null)
			boundsCache = new short[compositions.length * 4];

		int base = (-index - 1) * 4;

		// An unfilled cache entry is all zeros, so maxX == minX
		if(boundsCache[base + 0] == boundsCache[base + 2])
			computeBounds(index, boundsCache, base);

		// A copy is returned so callers cannot alter the cached bounds.
		short[] bounds = new short[4];
		for(int i = 0; i < 4; i++)
			bounds[i] = boundsCache[base + i];
		return bounds;
	}

	// Gets bound value at field offset: 2=width, 3=height, 4=offsetX, 5=offsetY.
	private int getBoundValue(short index, int offset)
	{
		short[] cachedBounds  = getBounds(index);
		
		switch(offset)
		{
			case 4:
				// Origin offsets are the negated minimums; e.g. minX -4 gives offset 4.
				offset = -cachedBounds [0];
				break;
				
			case 5:
				offset = -cachedBounds [1];
				break;
				
			case 2:
				// Bounds are inclusive, hence the +1; e.g. minX -4 and maxX 11 give width 16.
				offset = cachedBounds [2] - cachedBounds [0] + 1;
				break;
				
			case 3:
				offset = cachedBounds [3] - cachedBounds [1] + 1;
				break;
				
			default:
				offset = 0;
				break;
		}
		
		return offset;
	}

	// Computes bounds for compositions[-index-1] and stores at
	// cacheBounds[cacheBase..cacheBase+3].
	private void computeBounds(short index,
										short[] cacheBounds,
										int cacheBase)
	{
		int composition = -index - 1;
		int minX = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE;
		int minY = Integer.MAX_VALUE;
		int maxY = Integer.MIN_VALUE;

		int count = compositionRanges[composition * 2 + 1];
		int i = 0;
		// Iterate through component definitions
		for(int j = compositionRanges[composition * 2 + 0] * 3;
			i < count;
			 j += 3)
		{
			short partIndex = partData[j];

			int offsetX = partData[j+1];
			int offsetY = partData[j+2];
			// Nested compositions compute and cache their own bounds through getFrameWidth and
			// getFrameHeight.
			int right  = offsetX + getFrameWidth(partIndex) - 1;
			int bottom = offsetY + getFrameHeight(partIndex) - 1;

			if(offsetX < minX) minX = offsetX;
			if(offsetY < minY) minY = offsetY;
			if(right  > maxX) maxX = right;
			if(bottom > maxY) maxY = bottom;
			i++;
		}

		// Values are narrowed to short, so bounds must fit in 16 bits.
		cacheBounds[cacheBase + 0] = (short)minX;
		cacheBounds[cacheBase + 1] = (short)minY;
		cacheBounds[cacheBase + 2] = (short)maxX;
		cacheBounds[cacheBase + 3] = (short)maxY;
	}
}
