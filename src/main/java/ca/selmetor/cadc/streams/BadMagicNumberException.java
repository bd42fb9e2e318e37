/*
 * Checked exception carrying an optional message and no other state.
 */
package ca.selmetor.cadc.streams;

public class BadMagicNumberException
	extends Exception
{

	public BadMagicNumberException()
	{
		super();
	}

	public BadMagicNumberException(String msg)
	{
		super(msg);
	}

}
