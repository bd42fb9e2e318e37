package ca.selmetor.cadc.streams.bulk;

import java.io.IOException;

public interface ShortOutputStream
{
	/**
	 * Write a short value.
	 */
	void writeShort(int s)
			throws IOException;

	/**
	 * Write an array of short values.
	 */
	void writeShort(int[] s)
			throws IOException;

	/**
	 * Write some of an array of short values.
	 */
	void writeShort(int[] s, int start, int len)
			throws IOException;

	public void close()
			throws IOException;
}
