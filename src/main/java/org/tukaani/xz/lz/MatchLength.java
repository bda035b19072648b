package org.tukaani.xz.lz;

final class MatchLength {
	static final int EXTRA_SIZE = 0;
	
	/**
	 * Get the length of a match starting at off.
	 *
	 * @buf		buffer
	 *
	 * @off		position to start counting the length
	 *
	 * @delta	distance back to the earlier bytes; buf[off]
	 *		is compared with buf[off - delta].
	 *
	 * @len		initial length (can be non-zero)
	 *
	 * @lenLimit	maximum allowed length
	 */
	static int getLen(byte[] buf, int off, int delta, int len,
				int lenLimit) {
		if (off < 0)
			throw new AssertionError();
		if (delta <= 0)
			throw new AssertionError();
		if (len < 0)
			throw new AssertionError();
		if (lenLimit < len)
			throw new AssertionError();

		// The first len bytes are already known to match, so comparing resumes after them.
		off += len;

		// There is no bounds check, so the caller must keep the starting off + lenLimit - 1 inside
		// buf.
		while (len < lenLimit && buf[off] == buf[off - delta]) {
			++off;
			++len;
		}

		return len;
	}
}
