package ca.selmetor.cadc.streams.bulk;

import java.io.EOFException;
import java.io.IOException;

/**
 * Interface for methods to read signed/unsigned integers.
 */
public interface IntegerInputStream
{

	/**
	 * get an integer from the input stream.
	 */
	public int readInt()
			throws IOException, EOFException;

	/**
	 * get an array of ints from the input stream.
	 */
	public int readInt(int[] n)
			throws IOException;

	/**
	 * Get some of an array of ints from the input stream.
	 */
	public int readInt(int[] n, int start, int len)
			throws IOException;

	/**
	 * Declared so callers holding only this interface can close the stream.
	 */
	public void close()
			throws IOException;
}
