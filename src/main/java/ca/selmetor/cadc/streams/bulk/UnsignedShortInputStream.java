package ca.selmetor.cadc.streams.bulk;

import java.io.EOFException;
import java.io.IOException;

/**
 * Interface for methods to read unsigned shorts.
 */
public interface UnsignedShortInputStream
{
	/**
	 * get a short int from the input stream.
	 */
	public int readUnsignedShort()
			throws IOException, EOFException;

	/**
	 * get an array of short ints from the input stream.
	 */
	public int readUnsignedShort(int[] s)
			throws IOException;

	/**
	 * Get some of an array of short ints from the input stream.
	 */
	public int readUnsignedShort(int[] s, int start, int len)
			throws IOException;

	public void close()
			throws IOException;
}
