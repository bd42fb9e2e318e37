package ca.selmetor.cadc.streams.bulk;

import java.io.EOFException;
import java.io.IOException;

/**
 * Interface for methods to read signed/unsigned shorts.
 */
public interface ShortInputStream
{

	/**
	 * get a short int from the input stream.
	 */
	public short readShort()
			throws IOException, EOFException;

	/**
	 * get an array of short ints from the input stream.
	 */
	public int readShort(int[] s)
			throws IOException;

	/**
	 * Get some of an array of short ints from the input stream.
	 */
	public int readShort(int[] s, int start, int len)
			throws IOException;

	/**
	 * Declared so callers holding only this interface can close the stream.
	 */
	public void close()
			throws IOException;
}
