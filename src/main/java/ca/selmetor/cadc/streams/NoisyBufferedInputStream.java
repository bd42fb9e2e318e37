package ca.selmetor.cadc.streams;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Extension to the BufferedInputStream to support the NoisyStream
 * interface.
 */
public class NoisyBufferedInputStream extends BufferedInputStream
		implements NoisyStream
{

	/**
	 * The bytes are read in blocks of n bytes.
	 * There are <code>blocks</code> number of these (n byte) blocks
	 * and a partial block containing <code>bytes</code> bytes.
	 */
	private int blocks = 0, bytes = 0;

	private int reportSize = 4096;

	/**
	 * List of listeners for this stream.
	 */
	private Vector listeners = new Vector();

	public NoisyBufferedInputStream(InputStream in)
	{
		super(in);
	}

	public NoisyBufferedInputStream(InputStream in, int size)
	{
		super(in, size);
	}

	/**
	 * Get the number of bytes read through this stream.
	 */
	public int getNumBytes()
	{
		// Total is rebuilt from whole report blocks plus the partial block; e.g. 3 blocks of 4096
		// plus 100 bytes gives 12388.
		return (blocks * this.reportSize) + bytes;
	}

	/**
	 * Set the reporting block size for this stream.
	 */
	public void setReportSize(int size)
	{
		// Blocks counted at the old size are folded into the partial count before the size
		// changes, so the total is kept.
		bytes = getNumBytes();
		blocks = 0;
		reportSize = size;
		// Notifies listeners at once if the carried-over count already reaches the new size.
		notifyIfReportSizePassed();
	}

	/**
	 * Add a listener to this stream.
	 * When the listener is added, it's update() method is called to make
	 * sure all listeners are initialized with the current byte count.
	 */
	public void addListener(NoisyStreamListener l)
	{
		listeners.addElement(l);
		// The new listener is told the current count straight away rather than waiting for the
		// next threshold.
		l.update(this);
	}

	public void removeListener(NoisyStreamListener l)
	{
		listeners.removeElement(l);
	}

	public void removeListeners()
	{
		listeners.removeAllElements();
	}

	/**
	 * Notify all listeners of an update.
	 */
	protected void notifyListeners()
	{
		Enumeration e = listeners.elements();
		while (e.hasMoreElements())
		{
			((NoisyStreamListener) e.nextElement()).update(this);
		}
	}

	/**
	 * Override of the read method to notify listeners when
	 * the reportsize of bytes has been passed.
	 * @return read().
	 */
	public int read() throws IOException
	{
		int n = super.read();
		if (n != -1)
		{
			bytes += 1;
			// Counts only bytes actually delivered; end of stream adds nothing.
			notifyIfReportSizePassed();
		}
		return n;
	}

	/**
	 * Override of the read method to notify listeners when
	 * the reportsize of bytes has been passed.
	 * @return read(b, off, len).
	 */
	public int read(byte b[], int off, int len) throws IOException
	{
		int n = super.read(b, off, len);
		if (n != -1)
		{
			bytes += n;
			notifyIfReportSizePassed();
		}
		return n;
	}

	public void readFully(byte[] b)
			throws IOException
	{
		readFully(b, 0, b.length);
	}

	public void readFully(byte[] b, int start, int len)
			throws IOException
	{
		int count = 0;
		int n;
		while (count < len)
		{
			// A short read is retried from where it stopped until len bytes are in; any end of
			// stream before that throws EOFException.
			n = read(b, start + count, len - count);
			if (n < 0)
				throw new EOFException();
			count += n;
		}
	}

	/**
	 * Override of the close method to notify listeners.
	 */
	public void close() throws IOException
	{
		// Listeners get a last update so a partial block below the report size is still seen.
		notifyListeners();
		super.close();
	}

	/**
	 * Override of the reset method to update byte count.
	 */
	public void reset() throws IOException
	{
		// With no mark set the count is left alone and super.reset() raises the error.
		if (markpos >= 0)
		{
			// detect the case where bytes have been read
			// but some have not already been flushed
			if (pos > markpos)
			{
				// bytes that have not been flushed
				int remaining = pos - markpos;
				// total bytes in the stream
				int total = getNumBytes();
				// discount the unflushed bytes
				bytes = total - remaining;
				// assume this does not cause a threshold to be passed
				blocks = 0;
				// Recounting may still reach a threshold, so listeners can be notified here.
				notifyIfReportSizePassed();
			}
		}
		super.reset();
	}

	private void notifyIfReportSizePassed()
	{
		boolean passed = false;
		// One pass normally clears bytes below reportSize; e.g. 9000 bytes at 4096 gives 2 blocks
		// and 808 left.
		while (bytes >= reportSize)
		{
			int n = bytes / reportSize;
			blocks += n;
			bytes -= (n * reportSize);
			passed = true;
		}

		if (passed)
		{
			// Listeners hear once per call, however many blocks were crossed.
			notifyListeners();
		}
	}
}
