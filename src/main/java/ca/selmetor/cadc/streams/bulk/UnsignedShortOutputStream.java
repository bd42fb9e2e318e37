package ca.selmetor.cadc.streams.bulk;

import java.io.IOException;

public interface UnsignedShortOutputStream
{
	/**
	 * Write an unsigned short value to the output stream.
	 */
	void writeUnsignedShort(int s)
			throws IOException;

	/**
	 * Write an array of unsigned short values to the output stream.
	 */
	void writeUnsignedShort(int[] s)
			throws IOException;

	/**
	 * Write some of an array of unsigned short values to the output stream.
	 */
	void writeUnsignedShort(int[] s, int start, int len)
			throws IOException;

	/**
	 * Declared so callers holding only this interface can close the stream.
	 */
	public void close()
			throws IOException;
}
