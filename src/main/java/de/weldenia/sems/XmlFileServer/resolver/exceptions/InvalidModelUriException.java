package de.weldenia.sems.XmlFileServer.resolver.exceptions;

/**
 * This exception is thrown if a model uri is invalid and can not be interpreted.
 * 
 *
 */
public class InvalidModelUriException extends Exception
{
	/**
	 * ID indicating this error
	 */
	public static final String ID = "INVURI";
	
	private static final long	serialVersionUID	= -4084654560173002045L;

	/**
	 * Constructors only pass through to Exception. UnsupportedModelUriException extends this
	 * class, so catching this type also catches that one.
	 */
	public InvalidModelUriException()
	{
		super();
	}

	public InvalidModelUriException(String message)
	{
		super(message);
	}

	public InvalidModelUriException(Throwable cause)
	{
		super(cause);
	}

	public InvalidModelUriException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public InvalidModelUriException(String message, Throwable cause,
	                  boolean enableSuppression, boolean writableStackTrace)
	{
		super(message, cause, enableSuppression, writableStackTrace);
	}
	
}
