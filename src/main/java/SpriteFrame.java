import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 精灵帧
 * 将图片转成精灵帧
 */
public final class SpriteFrame 
{
	public Image image;	// 精灵帧图片
	private SpriteData sprite;	// 精灵帧数据
	/**
	 * Bound frames render through SpriteData and ignore image; unbound frames need image set
	 * before drawing.
	 */
	private boolean usesSprite;	// 是否使用精灵帧数据
	private short spriteIndex;	// 精灵帧索引

	/**
	* Binds this frame to a SpriteData instance and index.
	* The frame delegates all rendering to the SpriteData.
	*/
	public final void bind(SpriteData sprite, int index)
	{
		this.sprite = sprite;
		this.spriteIndex = (short) index;
		this.usesSprite = true;
	}

	public final int getWidth()
	{
		return usesSprite ? sprite.getFrameWidth(spriteIndex)
			: image.getWidth();
	}

	public final int getHeight()
	{
		return usesSprite ? sprite.getFrameHeight(spriteIndex)
			: image.getHeight();
	}

	// Get the origin X of the sprite's bounding box.
	public final int getOffsetX()
	{
		return usesSprite ? sprite.getOffsetX(spriteIndex) : 0;
	}

	// Get the origin Y of the sprite's bounding box.
	public final int getOffsetY()
	{
		return usesSprite ? sprite.getOffsetY(spriteIndex) : 0;
	}

	public final void draw(Graphics g, int x, int y)
	{
		if(usesSprite)
			sprite.drawSprite(g, spriteIndex, x, y, true);
		else
			g.drawImage(image, x, y, Graphics.TOP|Graphics.LEFT);
	}

	// Draw anchored at (x, y) with the given alignment.
	public final void drawAnchored(Graphics g, int x, int y, int align)
	{
		// With HCENTER a width of 30 draws from x - 15. With neither HCENTER nor RIGHT, x is the
		// left edge.
		if((align & Graphics.HCENTER) != 0) x -= getWidth() / 2;
		else if((align & Graphics.RIGHT) != 0) x -= getWidth();
		if((align & Graphics.VCENTER) != 0) y -= getHeight() / 2;
		else if((align & Graphics.BOTTOM) != 0) y -= getHeight();
		draw(g, x, y);
	}

	// Draw with clipping region applied.
	public final void drawClipped(Graphics g, int x, int y,
		int clipX, int clipY, int clipW, int clipH)
	{
		int origX = g.getClipX();
		int origY = g.getClipY();
		int origW = g.getClipWidth();
		int origH = g.getClipHeight();

		// When the target starts left of or above the current clip, it is moved to the clip edge
		// and the window is shrunk by the overlap; e.g. clip x 10 and x 4 give x 10, clipX + 6 and
		// clipW - 6.
		if(x < origX) { clipW -= origX - x; clipX += origX - x; x = origX; }
		if(y < origY) { clipH -= origY - y; clipY += origY - y; y = origY; }

		g.clipRect(x, y, clipW, clipH);
		// Drawing at x - clipX puts the frame point (clipX, clipY) at (x, y).
		draw(g, x - clipX, y - clipY);
		// The caller's clip is restored afterwards, so this can be used inside any drawing code.
		g.setClip(origX, origY, origW, origH);
	}

	// Draw with clipping accounting for sprite bounding box offset.
	public final void drawClippedAt(Graphics g, int x, int y,
		int clipX, int clipY, int clipW, int clipH)
	{

		if(usesSprite)
		{
			drawClipped(g, x, y,
				clipX - sprite.getOffsetX(spriteIndex),
				clipY - sprite.getOffsetY(spriteIndex),
				clipW, clipH);
		}
		else
		{
			drawClipped(g, x, y, clipX, clipY, clipW, clipH);
		}
	}

	// Draw offset by the sprite's bounding box origin.
	public final void drawWithOffset(Graphics g, int x, int y)
	{
		if(usesSprite)
			draw(g, x + sprite.getOffsetX(spriteIndex),
				    y + sprite.getOffsetY(spriteIndex));
		else
			draw(g, x, y);
	}

	// Tile the image across a region
	public final void drawTiled(Graphics g, int x, int y, int regionW, int regionH)
	{
		int tileW, tileH, originX, originY;

		// Only compositions have cached bounds; bound plain frames use their width and height.
		if(usesSprite && spriteIndex < 0)
		{
			short[] bounds = sprite.getBounds(spriteIndex);
			// Expand bounds to include origin (0,0).
			int minX = Math.min(0, bounds[0]);
			int maxX = Math.max(0, bounds[0] + bounds[2]);
			int minY = Math.min(0, bounds[1]);
			int maxY = Math.max(0, bounds[1] + bounds[3]);
			tileW = maxX - minX + 1;
			tileH = maxY - minY + 1;
			originX = x - minX;
			originY = y - minY;
		}
		else
		{
			tileW = getWidth();
			tileH = getHeight();
			originX = x;
			originY = y;
		}

		int tx = originX;
		// Edge tiles are cut to the remaining region, not scaled. Tile width and height must be
		// positive or the loops never advance.
		for(int remainW = regionW; remainW > 0; )
		{
			int clW = Math.min(tileW, remainW);
			int ty = originY;
			for(int remainH = regionH; remainH > 0; )
			{
				int clH = Math.min(tileH, remainH);
				drawClipped(g, tx, ty, 0, 0, clW, clH);
				ty += clH; remainH -= clH;
			}
			tx += clW; remainW -= clW;
		}
	}

	// Tile the image, each tile offset by the sprite's bounding box origin.
	public final void drawTiledPlain(Graphics g, int x, int y, int regionW, int regionH)
	{
		int tx = x;
		for(int remainW = regionW; remainW > 0; )
		{
			int clW = Math.min(getWidth(), remainW);
			int ty = y;
			for(int remainH = regionH; remainH > 0; )
			{
				int clH = Math.min(getHeight(), remainH);
				drawClippedAt(g, tx, ty, 0, 0, clW, clH);
				ty += clH; remainH -= clH;
			}
			tx += clW; remainW -= clW;
		}
	}
}
