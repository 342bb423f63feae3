package de.weldenia.sems.XmlFileServer.resolver.exceptions;

/**
 * This exception is thrown if a model uri is valid but the wanted operation is not supported.
 * 
 *
 */
public class UnsupportedModelUriException extends InvalidModelUriException
{
	
	private static final long	serialVersionUID	= -575403026719454365L;

	/**
	 * As a subclass of InvalidModelUriException, it shares its ID and is caught by handlers of the
	 * parent type.
	 */
	public UnsupportedModelUriException()
	{
		super();
	}

	public UnsupportedModelUriException(String message)
	{
		super(message);
	}

	public UnsupportedModelUriException(Throwable cause)
	{
		super(cause);
	}

	public UnsupportedModelUriException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public UnsupportedModelUriException(String message, Throwable cause,
	                  boolean enableSuppression, boolean writableStackTrace)
	{
		super(message, cause, enableSuppression, writableStackTrace);
	}
	
}
