/*
 * Decodes one raw LZMA stream into an output stream, one literal or match per loop step. It reads
 * adaptive bit probabilities through RangeDecoder and keeps history in an LzWindow, which also
 * writes the bytes out. setProperties must run first: it derives lc, lp, pb and the dictionary
 * size and sizes the literal table, and decode refuses to run until that has happened. Each decode
 * call resets every probability and the window, so one instance can decode several blocks in turn.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * LZMA decoder for the packed blocks of SpriteArchive. setProperties takes the 5 property bytes
 * (lc/lp/pb, then the dictionary size little-endian); decode writes exactly outSize bytes.
 */
public final class Decompressor {
	private final LzWindow window = new LzWindow();
	private final RangeDecoder rc = new RangeDecoder();
	/**
	 * Indexed by state << 4 plus posState, which leaves room for the 12 states and up to 16
	 * position states (pb can reach 4).
	 */
	private final short[] isMatch = new short[12 << 4];
	private final short[] isRep = new short[12];
	private final short[] isRepG0 = new short[12];
	private final short[] isRepG1 = new short[12];
	private final short[] isRepG2 = new short[12];
	private final short[] isRep0Long = new short[12 << 4];
	private final BitTreeDecoder[] posSlot = new BitTreeDecoder[4];
	/**
	 * Probabilities for distance slots 4 to 13, addressed from each slot's base distance.
	 */
	private final short[] posProbs = new short[114];
	private final BitTreeDecoder posAlign = new BitTreeDecoder(4);
	// choice bits and length trees of the match lengths [0] and the repeated lengths [1]
	private final short[][] lenChoice = new short[2][2];
	private final BitTreeDecoder[][] lenLow = new BitTreeDecoder[2][16];
	private final BitTreeDecoder[][] lenMid = new BitTreeDecoder[2][16];
	private final BitTreeDecoder[] lenHigh = new BitTreeDecoder[2];
	private short[] literals;
	private int lc, lp, pb, dictSize;

	public Decompressor() {
		for (int i = 0; i < 4; i++)
			posSlot[i] = new BitTreeDecoder(6);
		for (int k = 0; k < 2; k++) {
			for (int i = 0; i < 16; i++) {
				lenLow[k][i] = new BitTreeDecoder(3);
				lenMid[k][i] = new BitTreeDecoder(3);
			}
			lenHigh[k] = new BitTreeDecoder(8);
		}
	}

	public final boolean setProperties(byte[] props) {
		// Example: the common byte 0x5D (93) gives lc 3, lp 0 and pb 2, so the literal table holds
		// 0x300 << 3 entries. Values of 225 and up cannot be split this way and are refused.
		int d = props[0] & 0xFF;
		if (d >= 9 * 5 * 5)
			return false;
		lc = d % 9;
		lp = (d / 9) % 5;
		pb = d / 45;
		dictSize = 0;
		for (int i = 0; i < 4; i++)
			dictSize |= (props[1 + i] & 0xFF) << (i * 8);
		literals = new short[0x300 << (lc + lp)];
		return true;
	}

	/**
	 * Yields 0 to 271. Choice bit 0 takes the 3-bit low tree (0 to 7); choice bits 1 then 0 add 8
	 * to the 3-bit mid tree (8 to 15); otherwise the result is 16 plus the 8-bit tree (16 to 271).
	 * Callers add 2, so lengths run from 2 to 273.
	 */
	private int decodeLen(int k, int posState) throws IOException {
		if (rc.decodeBit(lenChoice[k], 0) == 0)
			return lenLow[k][posState].decode(rc);
		if (rc.decodeBit(lenChoice[k], 1) == 0)
			return 8 + lenMid[k][posState].decode(rc);
		return 16 + lenHigh[k].decode(rc);
	}

	public final boolean decode(InputStream in, OutputStream out, int outSize) throws IOException {
		if (literals == null || dictSize < 0)
			return false;
		// The window is at least 4096 bytes, even for tiny dictionaries.
		window.init(Math.max(dictSize, 4096));
		window.setOutput(out);
		rc.input = in;
		rc.init();
		RangeDecoder.initProbs(isMatch);
		RangeDecoder.initProbs(isRep);
		RangeDecoder.initProbs(isRepG0);
		RangeDecoder.initProbs(isRepG1);
		RangeDecoder.initProbs(isRepG2);
		RangeDecoder.initProbs(isRep0Long);
		RangeDecoder.initProbs(posProbs);
		RangeDecoder.initProbs(literals);
		posAlign.reset();
		for (int i = 0; i < 4; i++)
			posSlot[i].reset();
		for (int k = 0; k < 2; k++) {
			RangeDecoder.initProbs(lenChoice[k]);
			for (int i = 0; i < 16; i++) {
				lenLow[k][i].reset();
				lenMid[k][i].reset();
			}
			lenHigh[k].reset();
		}
		// state records the recent packet kinds: 0 to 6 after a literal, 7 to 11 after a match or
		// repeat. rep0 to rep3 are the four latest distances.
		int state = 0, rep0 = 0, rep1 = 0, rep2 = 0, rep3 = 0, pos = 0;
		int posMask = (1 << pb) - 1;
		byte prev = 0;
		while (pos < outSize) {
			int posState = pos & posMask;
			if (rc.decodeBit(isMatch, (state << 4) + posState) == 0) {
				// Each literal context owns 0x300 probabilities, chosen by the low lp bits of pos
				// and the top lc bits of the previous byte. With lc 3, lp 0 and prev 0xA5, the
				// base is 0x300 * 5.
				int base = 0x300 * (((pos & ((1 << lp) - 1)) << lc) + ((prev & 0xFF) >>> (8 - lc)));
				int symbol = 1;
				if (state >= 7) {
					// after a match the byte at rep0 steers the first bits
					int matchByte = window.getByteAt(rep0);
					do {
						int matchBit = (matchByte >> 7) & 1;
						matchByte <<= 1;
						// While the decoded bits agree with the match byte, probabilities come
						// from the second or third 0x100-entry region of this context. The first
						// mismatch hands the remaining bits to the plain loop below.
						int bit = rc.decodeBit(literals, base + ((1 + matchBit) << 8) + symbol);
						symbol = (symbol << 1) | bit;
						if (matchBit != bit)
							break;
					} while (symbol < 0x100);
				}
				while (symbol < 0x100)
					symbol = (symbol << 1) | rc.decodeBit(literals, base + symbol);
				prev = (byte) symbol;
				window.putByte(prev);
				// Example: state 8 becomes 5, state 2 becomes 0 and state 11 becomes 5.
				state = state < 4 ? 0 : state < 10 ? state - 3 : state - 6;
				pos++;
				continue;
			}
			int len;
			if (rc.decodeBit(isRep, state) == 1) {
				len = 0;
				if (rc.decodeBit(isRepG0, state) == 0) {
					// A 0 here means a one-byte repeat of rep0, so no length is decoded.
					if (rc.decodeBit(isRep0Long, (state << 4) + posState) == 0) {
						state = state < 7 ? 9 : 11;
						len = 1;
					}
				} else {
					// Picking rep1, rep2 or rep3 moves that distance to rep0 and shifts the
					// younger distances down one place.
					int distance;
					if (rc.decodeBit(isRepG1, state) == 0)
						distance = rep1;
					else {
						if (rc.decodeBit(isRepG2, state) == 0)
							distance = rep2;
						else {
							distance = rep3;
							rep3 = rep2;
						}
						rep2 = rep1;
					}
					rep1 = rep0;
					rep0 = distance;
				}
				if (len == 0) {
					len = 2 + decodeLen(1, posState);
					state = state < 7 ? 8 : 11;
				}
			} else {
				// A new match pushes the old distances down, and rep3 is dropped.
				rep3 = rep2;
				rep2 = rep1;
				rep1 = rep0;
				len = 2 + decodeLen(0, posState);
				state = state < 7 ? 7 : 10;
				// len already includes the 2. Lengths 2, 3 and 4 pick trees 0 to 2; lengths of 5
				// and more share tree 3.
				int slot = posSlot[len < 6 ? len - 2 : 3].decode(rc);
				if (slot < 4)
					rep0 = slot;
				else {
					// Slots 4 and up encode a base plus extra bits. Slot 6 gives directBits 2 and
					// base 8, so rep0 lands in 8 to 11. Slots 14 and up read all but the last 4
					// extra bits raw, and those last 4 through the reversed align tree.
					int directBits = (slot >> 1) - 1;
					rep0 = (2 | (slot & 1)) << directBits;
					if (slot < 14)
						rep0 += BitTreeDecoder.decodeBitsAt(posProbs, rep0 - slot - 1, rc, directBits);
					else {
						rep0 += rc.decodeDirectBits(directBits - 4) << 4;
						rep0 += posAlign.decodeReversed(rc);
						if (rep0 < 0)
							break; // end marker
					}
				}
			}
			// Refuses a distance that reaches back past the bytes decoded so far or beyond the
			// window, and a match that would run past outSize.
			if (rep0 >= pos || rep0 >= window.windowSize || pos + len > outSize)
				return false;
			window.copyMatch(rep0, len);
			pos += len;
			// Refreshes the previous byte from the window, so the next literal's context follows
			// the last byte the match copied.
			prev = window.getByteAt(0);
		}
		window.close();
		rc.release();
		// True only if exactly outSize bytes came out; an end marker reached earlier yields false.
		return pos == outSize;
	}
}
