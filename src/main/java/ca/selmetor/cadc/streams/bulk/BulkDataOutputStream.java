package ca.selmetor.cadc.streams.bulk;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * methods a BulkDataOutputStream should always provide.
 */
public class BulkDataOutputStream
	extends DataOutputStream
	implements ByteOutputStream, UnsignedByteOutputStream, 
			ShortOutputStream, UnsignedShortOutputStream, IntegerOutputStream
{

	/**
	 * Set nowhere in this class.
	 */
	protected boolean eos = false;

	public BulkDataOutputStream(OutputStream out)
    {
		super(out);
    }

	public void writeByte(int[] b)
		throws IOException
	{
		writeByte(b, 0, b.length);
	}
	
	public void writeByte(int[] b, int start, int len)
		throws IOException
	{
		// Each int is cut to its low 8 bits by the single-value write.
		for (int i = 0; i<len; i++)
			writeByte(b[i+start]);
	}
	
	public void writeUnsignedByte(int b)
		throws IOException
	{
		// Written as the plain byte, e.g. 200 as 0xc8, which readUnsignedByte gives back.
		writeByte(b);
	}
	
	public void writeUnsignedByte(int[] b)
		throws IOException
	{
		writeUnsignedByte(b, 0, b.length);
	}
	
	public void writeUnsignedByte(int[] b, int start, int len)
		throws IOException
	{
		for (int i = 0; i<len; i++)
			writeUnsignedByte(b[i+start]);
	}
	
	/**
	 * Write an array of short values.
	 */
	public void writeShort(int[] s)
            throws IOException
	{
		writeShort(s, 0, s.length);
	}
	
	/**
	 * Write some of an array of short values.
	 */
	public void writeShort(int[] s, int start, int len)
            throws IOException
	{
		int i = 0;
		for (i = 0; i<len; i++)
			writeShort(s[i+start]);
		// Prints the count to standard out after every array write.
		System.out.println("BulkdataOutputStream: wrote " + i + "/" 
				+ len + " shorts");
	}
	
	/**
	 * Write an unsigned short value.
	 */
	public void writeUnsignedShort(int s)
            throws IOException
	{
		// Written as the plain big-endian short, e.g. 40000 as 0x9c40, which readUnsignedShort
		// gives back.
		writeShort(s);
	}
	
	/**
	 * Write an array of short values.
	 */
	public void writeUnsignedShort(int[] s)
            throws IOException
	{
		writeUnsignedShort(s, 0, s.length);
	}
	
	/**
	 * Write some of an array of short values.
	 */
	public void writeUnsignedShort(int[] s, int start, int len)
            throws IOException
	{
		for (int i = 0; i<len; i++)
			writeUnsignedShort(s[i+start]);
	}
	
	/**
	 * Write an array of int values.
	 */
	public void writeInt(int[] n)
		throws IOException
	{
		writeInt(n, 0, n.length);
	}
	
	/**
	 * Write some of an array of int values.
	 */
	public void writeInt(int[] n, int start, int len)
		throws IOException
	{
		for (int i = 0; i<len; i++)
			writeInt(n[i+start]);
	}
	

}
