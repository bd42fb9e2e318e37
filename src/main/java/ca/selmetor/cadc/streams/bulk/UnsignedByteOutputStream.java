/*
 * Declares writing unsigned byte values one at a time or from int arrays, whole or a
 * start-and-length range, plus close.
 */
package ca.selmetor.cadc.streams.bulk;

import java.io.IOException;

public interface UnsignedByteOutputStream
{
	void writeUnsignedByte(int b)
			throws IOException;

	void writeUnsignedByte(int[] b)
			throws IOException;

	void writeUnsignedByte(int[] b, int start, int len)
			throws IOException;

	public void close()
			throws IOException;
}
