/*
 * Declares reading unsigned bytes one at a time or into int arrays, whole or from a start index
 * for a length, plus close.
 */
package ca.selmetor.cadc.streams.bulk;

import java.io.EOFException;
import java.io.IOException;

/**
 * Interface for methods to read unsigned bytes.
 */
public interface UnsignedByteInputStream
{
	public int readUnsignedByte()
			throws IOException, EOFException;

	public int readUnsignedByte(int[] b)
			throws IOException;

	public int readUnsignedByte(int[] b, int start, int len)
			throws IOException;

	public void close()
			throws IOException;
}
