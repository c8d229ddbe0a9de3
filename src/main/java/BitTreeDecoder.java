/*
 * Decodes fixed-width symbols bit by bit from a RangeDecoder, each bit using the probability found
 * by its path through a binary tree stored in probs. decode reads the most significant bit first,
 * while decodeReversed and decodeBitsAt read the least significant bit first. decodeBitsAt works
 * on a tree stored at an offset in a caller's array.
 */
import java.io.IOException;

/**
 * Arithmetic decoder for symbols coded with bit trees.
 * Decodes bits from a LZMA RangeDecoder using a bit tree.
 */
public final class BitTreeDecoder {
	public short[] probs;
	public int numBits;

	public BitTreeDecoder(int numBits) {
		this.numBits = numBits;
		probs = new short[1 << numBits];
	}

	public final void reset() {
		RangeDecoder.initProbs(probs);
	}

	public final int decode(RangeDecoder rc) throws IOException {
		int m = 1;
		
		for (int i = numBits; i != 0; i--)
			m = (m << 1) + rc.decodeBit(probs, m);
		
		// m starts at 1 and gains numBits bits, so subtracting 1 << numBits drops that leading 1;
		// e.g. numBits 3 with bits 1,0,1 gives m 13 and a result of 5.
		return m - (1 << numBits);
	}

	public final int decodeReversed(RangeDecoder rc) throws IOException {
		int m = 1;
		int symbol = 0;
		
		for (int i = 0; i < numBits; ++i) {
			int bit = rc.decodeBit(probs, m);
			m = (m << 1) + bit;
			symbol |= bit << i;
		}
		
		return symbol;
	}

	public static final int decodeBitsAt(short[] probs, int probsOffset, RangeDecoder rc, int numBits) throws IOException {
		int m = 1;
		int symbol = 0;
		for (int i = 0; i < numBits; ++i) {
			int bit = rc.decodeBit(probs, probsOffset + m);
			m = (m << 1) + bit;
			symbol |= bit << i;
		}
		return symbol;
	}
}
