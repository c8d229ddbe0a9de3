/**
 * Entry of the sprite cache.
 */
public final class CacheEntry {
    public short resourceId;
    public short variant;
    public short remapped;
    public boolean fromBank;
    public SpriteFrame image;
    public SpriteData bank;

    /** Simple loose frame. */
    public CacheEntry(short resourceId, short variant, SpriteFrame image) {
        this.resourceId = resourceId;
        this.variant = variant;
        this.image = image;
        this.bank = null;
    }
    /** Frame drawn out of a sprite bank. */
    public CacheEntry(short resourceId, short variant, SpriteData bank, short remapped) {
        this.resourceId = resourceId;
        this.variant = variant;
        this.remapped = remapped;
        this.bank = bank;
        this.image = null;
        this.fromBank = true;
    }
	/** Cache accounting size. */
	public final int area() {
		// A 16x32 frame counts as 512.
		if (fromBank) {
			return bank.getTotalArea();
		}
		return image.getWidth() * image.getHeight();
	}

	/** Resolve the frame actually requested out of this entry. */
	public final SpriteFrame imageFor(int frameQuery) {
		if (fromBank) {
			// For a bank starting at 1084, id 1086 selects frame 2. A negative id selects frame id
			// + 1084.
			return bank.getFrame((short) (frameQuery < 0 ? frameQuery + remapped : frameQuery - remapped));
		}
		return image;
	}
}
