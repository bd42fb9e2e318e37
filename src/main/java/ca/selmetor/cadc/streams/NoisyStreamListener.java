package ca.selmetor.cadc.streams;

/**
 * Interface describing a listener of a NoisyStream.
 */
public interface NoisyStreamListener
{

	/**
	 * Notification of an update for the given NoisyStream.
	 */
	public void update(NoisyStream ns);
}
