/** Any exceptions that we throw. */

final class LSException extends Exception 
{
	/**
	 * Carries only a message string.
	 */
	public LSException(String s){super(s);}
}
