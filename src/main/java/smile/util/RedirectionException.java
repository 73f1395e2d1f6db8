package smile.util;

/**
 * The server answered with a redirect; the message is the location to go to.
 */
public class RedirectionException extends Exception 
{
	private static final long serialVersionUID = 1L;

	public RedirectionException(String location) 
	{
		super(location);
	}
}
