import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Resource cache, resource-ID region table and dialogue layer stack.
 */
public final class MapScreen {

    // ── Display modes (mode) ─────────────────────────────────────────
    public static final byte MODE_DIALOGUE = 0;
    public static final byte MODE_MENU     = 1;

    // ── Fields ───────────────────────────────────────────────────────
    private short seq;
    public byte mode;
    /** Set while idle; makes the next queue pass end the session. */
    public boolean active;
    public boolean dirty;

    // two script interpreters
    public ScriptVm front = new ScriptVm();
    public ScriptVm back  = new ScriptVm();

	public boolean busy;

    /** The flag/variable system. */
    public SaveData attributes = new SaveData();

    public GameController game;

    // ── Dialogue layers ──────────────────────────────────────────────
    /** The ordered stack of active dialogue layers (bottom at index 0). */
    public Vector layers = new Vector();

	// buffer the player's keypresses while a script is blocked; replay these into
	// the live dialog on the next input pass
	private int[] pendingKeys = new int[8];
	private int pendingCount;

	/** Resource-ID registry, packed triples: [startID, endID, mappedID]. */
	public short[] regions = new short[300];
	public short regionCount;
	/** Regions that initRegions registers; a saved game holds only those added after them. */
	private short builtInRegions;

	/** Sprite cache, most recently used first. */
	public Vector cache = new Vector();
	/** Accumulated size of all cached entries. */
	public int cacheSize;

	public static final short[] tileRemap = { 3001, 3002, 3003, 3004, 3005, 3007, 3008, 3009, 3010, 3011, 3013, 3014, 3015, 3016, 3017, 3019, 3020, 3021, 3022, 3023, 3025, 3026, 3027, 3028, 3029, 3031, 3032, 3033, 3034, 3035, 3037, 3038, 3039, 3040, 3041, 3043, 3044, 3045, 3046, 3047 };
	public static final short[] soundRemap = { 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 5, 1, 13, 13, 4, 8, 3, 3, 7, 7, 3 };
	public static final short[] itemRemap = { 8093, 8094, 8095, 8096, 8097, 8098, 8099, 8100, 8101, 8102, 8103, 8104, 8105, 8106, 8107, 8108, 8109, 8110, 8111, 8112, 8113, 8114, 8115, 8116, 8117, 8118, 8119, 8120, 8121, 8123, 8124, 8125, 8126, 8127, 8128, 8129, 8130, 8131, 8132, 8133, 8134, 8135, 8136, 8137, 8138, 8139, 8140, 8141, 8142, 8143, 8144, 8145, 8146, 8147, 8148, 8149 };

    /**
     * Both interpreters share the same attribute store, so flags set by one script are seen by the
     * other.
     */
    public MapScreen() {
        new Bootstrap();
        active = true;
		front.reset();
		back.reset();
		back.bind(this,this.attributes);
		front.bind(this,this.attributes);
    }

    // ══════════════════════════════════════════════════════════════════
    //  Resource / tile system
    // ══════════════════════════════════════════════════════════════════

    /**
     * Seed the resource-ID registry.
     */
	public final void initRegions() {
		// findRegion returns the first matching triple, so registration order decides which region
		// wins when ranges overlap.
		regionCount = 0;
		addRegion(8018, 72, (short) 8018);
		registerRegions();
		builtInRegions = regionCount;
	}

	private final void registerRegions() {
		addRegion(1084, 3, (short) 1084);
		addRegion(1089, 3, (short) 1089);
		addRegion(1094, 3, (short) 1094);
		addRegion(1099, 3, (short) 1099);
		addRegion(1104, 3, (short) 1104);
		addRegion(1109, 3, (short) 1109);
		addRegion(1114, 3, (short) 1114);
		addRegion(1119, 3, (short) 1119);
		addRegion(1124, 3, (short) 1124);
		addRegion(1129, 3, (short) 1129);
		addRegion(1134, 3, (short) 1134);
		addRegion(1139, 3, (short) 1139);
		addRegion(1144, 3, (short) 1144);
		addRegion(1149, 3, (short) 1149);
		addRegion(1154, 3, (short) 1154);
		addRegion(1159, 3, (short) 1159);
		addRegion(1164, 3, (short) 1164);
		addRegion(1169, 3, (short) 1169);
		addRegion(1174, 3, (short) 1174);
		addRegion(1179, 3, (short) 1179);
		addRegion(1184, 3, (short) 1184);
		addRegion(1189, 3, (short) 1189);
		addRegion(1194, 3, (short) 1194);
		addRegion(1199, 3, (short) 1199);
		addRegion(1204, 3, (short) 1204);
		addRegion(1001, 9, (short) 1001);
		addRegion(1061, 7, (short) 1061);
		addRegion(1230, 1, (short) 1230);
		addRegion(1233, 2, (short) 1233);
		addRegion(1237, 1, (short) 1237);
		addRegion(1240, 2, (short) 1240);
		addRegion(1244, 1, (short) 1244);
		addRegion(1247, 1, (short) 1247);
		addRegion(1250, 1, (short) 1250);
		addRegion(1209, 1, (short) 1209);
		addRegion(1212, 1, (short) 1212);
		addRegion(1215, 1, (short) 1215);
		addRegion(1218, 1, (short) 1218);
		addRegion(1221, 1, (short) 1221);
		addRegion(1224, 1, (short) 1224);
		addRegion(1227, 1, (short) 1227);
		addRegion(1070, 5, (short) 1070);
		addRegion(1077, 5, (short) 1077);
		addRegion(1012, 47, (short) 1012);
		addRegion(1287, 4, (short) 1287);
		addRegion(1293, 25, (short) 1293);
		addRegion(1320, 1, (short) 1320);
		addRegion(1323, 1, (short) 1323);
		addRegion(1326, 1, (short) 1326);
		addRegion(1329, 1, (short) 1329);
		addRegion(1332, 1, (short) 1332);
		addRegion(1335, 1, (short) 1335);
		addRegion(1338, 5, (short) 1338);
		addRegion(1345, 3, (short) 1345);
		addRegion(1350, 1, (short) 1350);
		addRegion(1353, 1, (short) 1353);
		addRegion(1356, 1, (short) 1356);
		addRegion(1359, 1, (short) 1359);
		addRegion(1362, 1, (short) 1362);
		addRegion(1365, 1, (short) 1365);
		addRegion(1368, 1, (short) 1368);
		addRegion(1371, 1, (short) 1371);
		addRegion(1374, 1, (short) 1374);
		addRegion(1377, 6, (short) 1377);
		addRegion(1385, 1, (short) 1385);
		addRegion(1388, 1, (short) 1388);
		addRegion(1391, 1, (short) 1391);
		addRegion(1394, 1, (short) 1394);
		addRegion(1397, 1, (short) 1397);
		addRegion(1400, 1, (short) 1400);
		addRegion(1403, 1, (short) 1403);
		addRegion(1406, 2, (short) 1406);
		addRegion(1410, 1, (short) 1410);
		addRegion(1413, 1, (short) 1413);
		addRegion(1416, 1, (short) 1416);
	}

	/**
	 * Drop all cached sprite frames. */
    public final void clearCache() {
		cacheSize = 0;
		cache.removeAllElements();
		System.gc();
	}

    /**
     * Chunk 0 resets everything first, so the regions read here are appended after the built-in
     * ones. Returns false on any exception, including a short stream.
     */
    public final boolean loadChunk(int chunk, DataInputStream in) {
        try {
            switch (chunk) {
                case 0: {
                    resetAll();
                    mode = MODE_DIALOGUE;
                    short n = in.readShort();
                    for (int j = 0; j < n; j++) {
                        short s   = in.readShort();
                        short e   = in.readShort();
                        short dst = in.readShort();
                        // The file stores an inclusive end while addRegion takes a count: s=10,
                        // e=12 gives count 3.
                        addRegion(s, e - s + 1, dst);
                    }
                    seq = in.readShort();
                    break;
                }
                case 1: {
                    attributes.readRecords(in);
                    break;
                }
                case 2: {
					front.currentId = in.readShort();
					beginTrack(front.currentId, front, false);
					dirty = true;
                    break;
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // ══════════════════════════════════════════════════════════════════
    //  Session / start
    // ══════════════════════════════════════════════════════════════════

    /**
     * Start the opening track from a clean state.
     */
    public final void startScene() {
		GameController.playing = false;
		beginTrack(25001, front, true);
	}

	/**
     * Load a track into the given interpreter and run it.
     */
	public final void beginTrack(int track, ScriptVm vm, boolean reset) {
		active = false;
		dirty = true;
		if (reset) {
			resetAll();
		}
		loadTrack(track, vm);
		vm.runToEnd();
		setMode(MODE_DIALOGUE);
	}

	/**
	 * Called when the front script has finished. */
	public final void endSession() {
		resetAll();
		active = true;
		dirty = false;
		game.restartDemo();
	}

    /**
     * Returns the current value, then increments; the starting value comes from chunk 0.
     */
    public final short nextSeq() { return seq++; }

    /**
     * Remove the dialog layer(s) associated with a script id.
     */
    public final void removeLayers(int id) {
		// Walks backwards so removing an element does not skip the one after it. Layers are
		// matched by their script id.
		for (int i = layers.size() - 1; i >= 0; i--) {
            if (((DialogScene) layers.elementAt(i)).scriptId == id) {
                layers.removeElementAt(i);
            }
        }
    }

    public final void clearLayers() { layers.removeAllElements(); }

    /** Reset everything for a fresh session. */
    public final void resetAll() {
        pendingCount = 0;
        clearLayers();
        clearCache();
		initRegions();
        front.reset();
        back.reset();
		attributes.resetRecords();
        System.gc();
    }

    /** Push a layer on top of the stack. */
    public final void pushLayer(DialogScene layer) {
        layers.addElement(layer);
    }

    /** returns the active (top) layer, or null. */
    public final DialogScene topLayer() {
        if (layers.size() == 0) return null;
        return (DialogScene) layers.elementAt(layers.size() - 1);
    }

    /**
     * Find the topmost layer with the given mode; -1 matches any layer.
     */
    public final DialogScene findLayer(int mode) {
        for (int i = layers.size() - 1; i >= 0; i--) {
            DialogScene layer = (DialogScene) layers.elementAt(i);
            if (mode == -1 || layer.mode == mode) return layer;
        }
        return null;
    }

	/**
	 * Keys beyond the eight buffered slots are dropped.
	 */
	private final void recordKey(int key) {
		if (pendingCount < pendingKeys.length) {
			pendingKeys[pendingCount++] = key;
		}
	}

	public final void addRegion(int start, int count, short mapped) {
		// Each region takes three slots, so the 300-entry array holds 100 regions.
		int b = regionCount * 3;
		regions[b + 0] = (short) start;
		regions[b + 1] = (short) (start + count - 1);
		regions[b + 2] = mapped;
		regionCount++;
	}

	public final int findRegion(int id) {
		// Negative ids fold onto non-negative ones: -1 becomes 0, -5 becomes 4.
		if (id < 0) id = -(id + 1);
		int off = 0;
		for (int i = 0; i < regionCount; i++) {
			if (id >= regions[off + 0] && id <= regions[off + 1]) return off;
			off += 3;
		}
		// Returns the offset of the triple in regions (a multiple of 3), not its ordinal, or -1.
		return -1;
	}

    // ── Attribute walker ─────────────────────────────────────────────

    /**
     * Walk several well-known attribute fields and pre-load their sprite
     * frames into the cache, so later draws find them warm.
     */
    public final void loadAttributes(int idNum, int mark) {
		// Within 1..19, only flag 3 is skipped. Frames are loaded with variant -1.
		for (int flag = 1; flag <= 19; flag++) {
			switch (flag) {
				case 3: case 21: case 22: case 23: continue;   // never load
			}
			int v = attributes.getCellValue(idNum, 635, flag);
			if (v != -1) {
				getImage(v, -1);
			}
		}
	}

	public final void drawFrame(Graphics g, int type, int anim, int x, int y, int drawW, int drawH, boolean mirror) {
		SpriteFrame src = getImage(remapTile((short) type), -1);
		if (src == null) throw new RuntimeException("ASSERTION FAILURE: pImage != null");
		if (g == null) return;

		g.setColor(10667759);
		g.fillRect(x, y, drawW, drawH);

		SpriteFrame mask = null;
		switch (anim) {
			case 0: {
				mask = getImage(3049, -1);
				break;
			}
			case 1: {
				mask = getImage(3050, -1);
				break;
			}
			case 2: {
				mask = getImage(3051, -1);
				break;
			}
		}

		g.setClip(x, y, drawW, drawH);
		// Bottom-aligns the sprite in the box: y=10, drawH=40, height 32 gives ty=18.
		int ty = y + drawH - src.getHeight();

		if (mask != null) {
			mask.draw(g, x, ty);
		} else {
			g.setColor(10667759);
			g.fillRect(x, y, drawW, drawH);
		}

		src.draw(g, x, ty);
		// Widens the clip again so later draws are not confined to this box.
		g.setClip(0, 0, 4096, 4096);
	}

    /**
     * Return the frame for a sprite id, loading it through the
     * most-recently-used cache and evicting the oldest entries when full.
     */
	public final SpriteFrame getImage(int id, int variant) {
		// Ids inside a region are cached under the region's mapped id, so one bank entry serves
		// every id in the range.
		int idx = findRegion(id);
		boolean inRegion = false;
		int rsc = id;
		if (idx != -1) {
			inRegion = true;
			rsc = regions[idx + 2];
		}
		int c = findCached(rsc, variant);
		if (c != -1) {
			CacheEntry e = (CacheEntry) cache.elementAt(c);
			// Most recently used stays at index 0, so eviction always takes the last element.
			cache.removeElementAt(c);		// move-to-front
			cache.insertElementAt(e, 0);
			return e.imageFor(id);
		}
		// Limits are 24 entries or 50000 pixels of area, whichever is hit first.
		while (cache.size() >= 24 || cacheSize >= 50000) {
			evictCache(cache.size() - 1);
		}
		CacheEntry e;
		if (!inRegion) {
			SpriteFrame frame = game.getReader(rsc).getImage(rsc);
			// A failed load is retried after dropping the oldest entry. It returns null only once
			// the cache is empty.
			if (frame == null) {
				if (cache.size() == 0) return null;
				evictCache(cache.size() - 1);
				return getImage(id, variant);
			}
			e = new CacheEntry((short) rsc, (short) -1, frame);
		} else {
			SpriteData sd = game.getReader(rsc).loadSprite(rsc, variant);
			if (sd == null) {
				if (cache.size() == 0) return null;
				evictCache(cache.size() - 1);
				return getImage(id, variant);
			}
			// The region start is stored so imageFor can turn the requested id into a frame index
			// within the bank.
			e = new CacheEntry((short) rsc, (short) variant, sd, regions[idx + 0]);
		}
		cache.insertElementAt(e, 0);
		cacheSize += e.area();
		return e.imageFor(id);
	}

	/** Evict the cache entry at the given index. */
	public final void evictCache(int idx) {
		CacheEntry e = (CacheEntry) cache.elementAt(idx);
		cache.removeElementAt(idx);
		// Keeps cacheSize equal to the summed area of the entries still cached.
		cacheSize -= e.area();
	}

	/**
	 * @return index into cache, or -1.
	 */
	public final int findCached(int rscID, int variant) {
		if (rscID < 0)
			throw new RuntimeException("ASSERTION FAILURE: rscID >= 0");

		for (int i = 0; i < cache.size(); i++) {
			CacheEntry e = (CacheEntry) cache.elementAt(i);
			// The variant must match exactly; loose frames are stored with variant -1.
			if (e.resourceId == rscID && e.variant == variant)
				return i;
		}
		return -1;
	}

    /** Load a script resource into the interpreter, evicting cache entries while it fails. */
	public final void loadTrack(int track, ScriptVm vm) {
		// currentId is set even when loading gives up, because layer matching uses it.
		vm.currentId = (short) track;
		DataInputStream in;
		// A null stream is retried after each eviction. With nothing left to evict, it returns
		// with the track unloaded.
		for (in = game.overrideReader.openStream(track); in == null; in = game.overrideReader.openStream(track)) {
			if (cache.size() == 0) return;
			evictCache(cache.size() - 1);
		}

		boolean loaded = false;
		while (!loaded) {
			try {
				vm.load(in);
				loaded = true;
			} catch (Exception e) {
				if (cache.size() != 0) {
					evictCache(cache.size() - 1);
					in = game.overrideReader.openStream(track);
				} else {
					return;
				}
			}
		}
	}

	public final void handleInput(int key) {
		switch (mode) {
			case MODE_DIALOGUE: {
				final DialogScene live;
				if ((live = topLayer()) != null) {
					busy = false;
					// Keys buffered while a script was blocked are replayed before the current
					// key, keeping their order.
					for (int i = 0; i < pendingCount; i++) {
						live.handleKey(pendingKeys[i]);
					}
					pendingCount = 0;
					live.advance(key);
					if (live.finished) {
						live.resetFinished();
						// A finished layer writes its state back to whichever interpreter owns its
						// script id.
						if (front.currentId == live.scriptId) {
							live.saveState(front);
						} else if (back.currentId == live.scriptId) {
							live.saveState(back);
						}
					}
					if (live.closed) {
						int gone = layers.size() - 1;
						layers.removeElementAt(gone);
						// The layer now exposed is marked dirty so it repaints.
						if (gone > 0) {
							((DialogScene) layers.elementAt(gone - 1)).dirty = true;
						}
					}
				}
				pendingCount = 0;
				advanceQueues();
				busy = false;
				break;
			}
		}
	}

	private final void advanceQueues() {
		do {
			// The back queue only runs while the front script is parked as finished; once it
			// completes, the front resumes.
			if (front.finished) {
				if (back.runToEnd()) {
					front.finished = false;
					removeLayers(back.currentId);
					back.reset();
				}
				if (back.blocked) return;
			}
			if (!front.finished) {
				// While active is set, or when the front script runs to completion, the session
				// ends on this pass.
				if (active || front.runToEnd()) {
					removeLayers(front.currentId);
					endSession();
					return;
				}
				// Loops until one of the interpreters blocks or the session ends.
				if (front.blocked) return;
			}
		} while (true);
	}

	public final void queueTrack(short track) {
		loadTrack(track, back);
		// If the queued track completes at once, the front script resumes without waiting for
		// input.
		if (back.runToEnd()) {
			front.finished = false;
			back.reset();
		}
	}

    // ────────────────────────────────────────────────────────────────
    //  Core draw primitives
    // ────────────────────────────────────────────────────────────────

    /**
     * Draw a character composed of overlaid sprite layers at the given
     * screen coordinates; dir selects the direction-dependent layers.
     */
	public final void drawSprite(Graphics g, int rsc, int dir, int x, int y) {
		int base = attributes.getCellValue(rsc, 635, 1);
		// A base of -1 or -2 means there is nothing to draw.
		if (base < 0 && base >= -2) return;

		int d = attributes.getCellValue(rsc, 635, 23);

		// Only the base layer is centred; the rest are drawn at x,y. Layers drawn later cover
		// earlier ones.
		drawImage(g, base, d, x, y, true);
		drawImage(g, attributes.getCellValue(rsc, 635, 18), attributes.getCellValue(rsc, 635, 22), x, y, false);
		drawImage(g, attributes.getCellValue(rsc, 635, 2), d, x, y, false);
		drawImage(g, attributes.getCellValue(rsc, 635, 12), -1, x, y, false);

		int coatIdx = 4;
		int cloakIdx = 13;
		int gearIdx = 5;

		// Any dir other than 2, 3 or 4 keeps the defaults 4, 13 and 5.
		switch (dir) {
			case 2: {
				coatIdx = 10;
				cloakIdx = 15;
				gearIdx = 7;
				break;
			}
			case 3: {
				coatIdx = 11;
				cloakIdx = 16;
				gearIdx = 8;
				break;
			}
			case 4: {
				coatIdx = 9;
				cloakIdx = 14;
				gearIdx = 6;
				break;
			}
		}

		// layer order matters
		drawImage(g, attributes.getCellValue(rsc, 635, coatIdx), -1, x, y, false);
		drawImage(g, attributes.getCellValue(rsc, 635, gearIdx), -1, x, y, false);
		drawImage(g, attributes.getCellValue(rsc, 635, cloakIdx), -1, x, y, false);
		drawImage(g, attributes.getCellValue(rsc, 635, 17), attributes.getCellValue(rsc, 635, 21), x, y, false);
		drawImage(g, attributes.getCellValue(rsc, 635, 19), -1, x, y, false);
		drawImage(g, attributes.getCellValue(rsc, 635, 20), -1, x, y, false);
	}

	public final void drawImage(Graphics g, int id, int variant, int x, int y, boolean center) {
		// An id of -1 marks an empty slot and draws nothing.
		if (id == -1) return;
		SpriteFrame src = getImage(id, variant);
		if (src == null) throw new RuntimeException("ASSERTION FAILURE: pImage != null");
		if (g == null) return;
		// Frames with their own offset are placed by it; only offset-free frames are centred.
		if (!center || src.getOffsetX() != 0 || src.getOffsetY() != 0) {
			src.draw(g, x, y);
		} else {
			src.drawAnchored(g, x, y, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	/**
	 * Tick the top layer, or every layer when an overlay sits above another
	 * layer or the menu mode is active.
	 */
    public final void updateLayers() {
		switch (mode) {
			case MODE_DIALOGUE:
			case MODE_MENU: {
				DialogScene top = topLayer();
				DialogScene under = findLayer(DialogScene.WIDGET_ENTITY);
				boolean doubled = false;
				// Every layer ticks when a choice layer sits above an entity layer, or whenever
				// menu mode is on.
				if (top != null && under != null && top != under && top.mode == DialogScene.WIDGET_CHOICE) {
					doubled = true;
				}
				if (mode == MODE_MENU && top != null) {
					doubled = true;
				}
				int n = layers.size();
				if (n > 0) {
					DialogScene l = (DialogScene) layers.elementAt(n - 1);
					if (doubled) {
						for (int i = 0; i < n; i++) {
							((DialogScene) layers.elementAt(i)).tick();
						}
					} else {
						l.tick();
					}
				}
				break;
			}
		}
	}

	/**
	 * Paint the top layer, and the nearest non-overlay layer beneath it
	 * when the top layer is an overlay.
	 */
    public final void renderLayers(Graphics g) {
		switch (mode) {
			case MODE_DIALOGUE:
			case MODE_MENU: {
				DialogScene top = topLayer();
				DialogScene under = null;
				int n = layers.size();
				if (n > 1) {
					// The layer painted beneath is the nearest one below the top that is not a
					// choice layer.
					for (int i = n - 2; i >= 0; i--) {
						DialogScene c = (DialogScene) layers.elementAt(i);
						if (c.mode != DialogScene.WIDGET_CHOICE) {
							under = c;
							break;
						}
					}
				}
				if (top != null) top.setSoftKeys();
				if (top != null && under != null && top != under && top.mode == DialogScene.WIDGET_CHOICE) {
					under.dirty = true;
					top.dirty  = true;
				}
				if (top != null) {
					// When a choice top layer repaints, the layer beneath is painted first so the
					// overlay draws over it.
					if (top.dirty && top.mode == DialogScene.WIDGET_CHOICE && under != null) {
						under.dirty = true;
						under.paint(g);
					}
					top.paint(g);
				}
				break;
			}
		}
    }

	public final void onKeyEvent(int key, boolean release) {
		DialogScene top = topLayer();
		switch (mode) {
			case MODE_DIALOGUE: {
				// Keys act on press only: -7 exits unless the top layer is text entry, and KEY_STAR
				// starts gameplay.
				if (!release) {
					switch (key) {
						case -7: {
							if (top == null || top.mode != DialogScene.WIDGET_TEXT_ENTRY) {
								exitGame();
							}
							break;
						}
						case Canvas.KEY_STAR: {
							game.startGameplay();
							break;
						}
					}
				}
				// Pressed keys are buffered only while a script is blocked and the top layer is
				// still open.
				if (top != null && (front.blocked || (front.finished && back.blocked)) && !release && !top.closed) {
					recordKey(key);
				}
				break;
			}
			case MODE_MENU: {
				break;
			}
		}
	}

    public final void showMenu() {
        game = GameController.game;
        setMode(MODE_MENU);
    }

    /**
     * Writes the saved game "y" as runStateTask and loadChunk read it: a long, whether a pack is
     * played and its file name, then chunk 0 (regions added after the built-in ones, seq), chunk 1
     * (the 100 records) and chunk 2 (the front track).
     */
    public final void saveGame() {
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bout);
            out.writeLong(System.currentTimeMillis());
            String pack = game.overrideReader == null ? null : game.overrideReader.sourceName;
            out.writeBoolean(pack != null);
            if (pack != null) out.writeUTF(pack);
            out.writeShort(regionCount - builtInRegions);
            for (int i = builtInRegions * 3; i < regionCount * 3; i += 3) {
                out.writeShort(regions[i]);
                out.writeShort(regions[i + 1]);
                out.writeShort(regions[i + 2]);
            }
            out.writeShort(seq);
            attributes.writeRecords(out);
            out.writeShort(front.currentId);
            GameController.writeSave("y", bout.toByteArray(), true, false, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Save the game, stop sound, switch to menu mode and enter screen 26.
     */
    public final void exitGame() {
        saveGame();
        game.stopSound();
        GameController.current.toggle = false;
		GameController.current.sticky = false;
		setMode(MODE_MENU);
		game.enterScreen(26);
    }

    public final void setMode(byte m) {
        mode = m;
        // Marks the top layer dirty so it repaints in the new mode.
        if (topLayer() != null) topLayer().dirty = true;
    }

	/**
	 * Ids outside the table pass through unchanged.
	 */
	public static final short remapTile(short id) { return (id >= 0 && id < tileRemap.length) ? tileRemap[id] : id; }
	/**
	 * Looks up itemRemap; ids outside it pass through unchanged.
	 */
	public static final short remapItem(short id) { return (id >= 0 && id < itemRemap.length) ? itemRemap[id] : id; }
	/**
	 * Looks up soundRemap; ids outside it pass through unchanged.
	 */
	public static final short remapSound(short id) { return (id >= 0 && id < soundRemap.length) ? soundRemap[id] : id; }
}
