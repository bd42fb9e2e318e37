package ca.selmetor.cadc.streams;

/**
 * Interface to provide querying of the number of bytes read.
 */
public interface NoisyStream
{

	/**
	 * Get the number of bytes read through this stream.
	 */
	public int getNumBytes();

	/**
	 * Set the reporting block size.
	 */
	public void setReportSize(int size);

	/**
	 * Add a listener.
	 */
	public void addListener(NoisyStreamListener l);

	/**
	 * Remove a listener.
	 */
	public void removeListener(NoisyStreamListener l);

	/**
	 * Remove all listeners.
	 */
	public void removeListeners();
}
