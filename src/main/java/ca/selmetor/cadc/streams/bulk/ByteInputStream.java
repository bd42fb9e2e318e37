package ca.selmetor.cadc.streams.bulk;

import java.io.EOFException;
import java.io.IOException;

/**
 * Interface for methods to read signed bytes.
 */
public interface ByteInputStream
{

	/**
	 * get a byte from the input stream.
	 */
	public byte readByte()
			throws IOException, EOFException;

	/**
	 * get an array of bytes from the input stream.
	 */
	public int readByte(int[] b)
			throws IOException;

	/**
	 * get an array of bytes from the input stream.
	 */
	public int readByte(int[] b, int start, int len)
			throws IOException;

	/**
	 * Declared so any implementing stream can be closed through this type.
	 */
	public void close()
			throws IOException;

}
