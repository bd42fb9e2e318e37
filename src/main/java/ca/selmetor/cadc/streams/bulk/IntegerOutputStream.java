package ca.selmetor.cadc.streams.bulk;

import java.io.IOException;

public interface IntegerOutputStream
{
	/**
	 * Write an integer to the output stream.
	 */
	void writeInt(int n)
			throws IOException;

	/**
	 * Write an array of integers to the output stream.
	 */
	void writeInt(int[] n)
			throws IOException;

	/**
	 * Write some of an array of integers to the output stream.
	 */
	void writeInt(int[] n, int start, int len)
			throws IOException;

	public void close()
			throws IOException;
}
