/*
 * Adds bulk reads to DataInputStream: each array method loops over the inherited single-value read
 * and stores each value as an int in the caller's array, from start onward. An EOFException part
 * way through sets the shared eos flag and ends the loop, so the call returns how many values it
 * stored. Once eos is set, every later bulk read of any type returns -1 at once, while inherited
 * single-value reads ignore the flag.
 */
package ca.selmetor.cadc.streams.bulk;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class BulkDataInputStream
		extends DataInputStream
		implements ByteInputStream, UnsignedByteInputStream,
		ShortInputStream, UnsignedShortInputStream,
		IntegerInputStream
{

	/**
	 * Set by the first end of stream a bulk read meets, shared by all value types and never
	 * cleared.
	 */
	protected boolean eos = false;

	public BulkDataInputStream(InputStream in)
	{
		super(in);
	}

	public int readByte(int[] b)
			throws IOException
	{
		return readByte(b, 0, b.length);
	}

	/**
	 * Bounds are not checked up front, so a start plus len past the array end throws
	 * ArrayIndexOutOfBoundsException after the earlier values are already stored.
	 */
	public int readByte(int[] b, int start, int len)
			throws IOException
	{
		if (eos)
			return -1;

		int i = 0;
		while (!eos && i < len)
		{
			try
			{
				b[i + start] = this.readByte();
				i++;
			}
			catch (EOFException eof)
			{
				eos = true;
			}
		}
		return i;
	}

	public int readUnsignedByte(int[] b)
			throws IOException
	{
		return readUnsignedByte(b, 0, b.length);
	}

	public int readUnsignedByte(int[] b, int start, int len)
			throws IOException
	{
		if (eos)
			return -1;

		int i = 0;
		while (!eos && i < len)
		{
			try
			{
				b[i + start] = this.readUnsignedByte();
				i++;
			}
			catch (EOFException eof)
			{
				eos = true;
			}
		}
		return i;
	}

	public int readShort(int[] s)
			throws IOException
	{
		return readShort(s, 0, s.length);
	}

	public int readShort(int[] s, int start, int len)
			throws IOException
	{
		if (eos)
			return -1;

		int i = 0;
		while (i < len && !eos)
		{
			try
			{
				s[i + start] = this.readShort();
				i++;
			}
			catch (EOFException eof)
			{
				System.out.println("EOS at " + i);
				eos = true;
			}
		}
		System.out.println("BulkDataInputStream: read " + i + "/"
				+ len + " shorts");
		return i;
	}

	public int readUnsignedShort(int[] s)
			throws IOException
	{
		return readUnsignedShort(s, 0, s.length);
	}

	public int readUnsignedShort(int[] s, int start, int len)
			throws IOException
	{
		if (eos)
			return -1;

		int i = 0;
		while (!eos && i < len)
		{
			try
			{
				s[i + start] = this.readUnsignedShort();
				i++;
			}
			catch (EOFException eof)
			{
				eos = true;
			}
		}
		return i;
	}

	public int readInt(int[] n)
			throws IOException
	{
		return readInt(n, 0, n.length);
	}

	public int readInt(int[] n, int start, int len)
			throws IOException
	{
		if (eos)
			return -1;

		int i = 0;
		while (!eos && i < len)
		{
			try
			{
				// A value only partly present at end of stream is consumed but not counted: with
				// three bytes left, readInt reads all three, then throws, so i stays the same.
				n[i + start] = this.readInt();
				i++;
			}
			catch (EOFException eof)
			{
				eos = true;
			}
		}
		return i;
	}

}
