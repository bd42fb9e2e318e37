/*
 * Declares writing one byte, or a whole or partial int array as bytes, plus close.
 */
package ca.selmetor.cadc.streams.bulk;

import java.io.IOException;

public interface ByteOutputStream
{
	void writeByte(int b)
			throws IOException;

	void writeByte(int[] b)
			throws IOException;

	void writeByte(int[] b, int start, int len)
			throws IOException;

	public void close()
			throws IOException;

}
