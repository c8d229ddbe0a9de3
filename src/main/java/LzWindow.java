/*
 * Keeps decoded bytes in a ring buffer of dictSize bytes and writes them to an OutputStream in
 * order. putByte and copyMatch append at pos, and flush writes the bytes from flushPos up to pos.
 * When pos reaches the end of the buffer, flush wraps it to 0. init and setOutput must be called
 * before any bytes are written.
 */
import java.io.IOException;
import java.io.OutputStream;

/**
 * Manages the sliding window & output for the LZMA decoder.
 * Tracks position within the ring buffer and streams decompressed data to the OutputStream.
 */
public final class LzWindow {
	public byte[] window;
	public int windowSize = 0;
	public OutputStream output;
	public int pos;
	public int flushPos;

	public final void init(int dictSize) {
		if (window == null || this.windowSize != dictSize)
			window = new byte[dictSize];
		this.windowSize = dictSize;
		pos = 0;
		flushPos = 0;
	}

	public final void setOutput(OutputStream os) throws IOException {
		close();
		output = os;
	}

	public final void close() throws IOException {
		flush();
		output = null;
	}

	public final void resetPositions(boolean solid) {
		if (!solid) {
			pos = 0;
			flushPos = 0;
		}
	}

	public final void flush() throws IOException {
		int size = pos - flushPos;
		if (size == 0)
			return;
		output.write(window, flushPos, size);
		if (pos >= windowSize)
			pos = 0;
		flushPos = pos;
	}

	public final void copyMatch(int distance, int len) throws IOException {
		// Distance 0 means the previous byte; e.g. pos 2, distance 4, windowSize 8 gives source
		// 2-4-1 = -3, then 5. Copying one byte at a time lets the source overlap the bytes being
		// written, which repeats short runs.
		int pos = this.pos - distance - 1;
		if (pos < 0)
			pos += windowSize;
		for (; len != 0; len--) {
			if (pos >= windowSize)
				pos = 0;
			window[this.pos++] = window[pos++];
			if (this.pos >= windowSize)
				flush();
		}
	}

	public final void putByte(byte b) throws IOException {
		window[pos++] = b;
		if (pos >= windowSize)
			flush();
	}

	public final byte getByteAt(int distance) {
		int pos = this.pos - distance - 1;
		if (pos < 0)
			pos += windowSize;
		return window[pos];
	}
}
