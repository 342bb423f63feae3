package de.weldenia.sems.XmlFileServer.backend.exceptions;

/**
 * Exception which indicates that a specific modelId not exists.
 *
 */
public class UnknownModelException extends Exception {

	/**
	 * Exception serial id
	 */
	private static final long serialVersionUID = 6929871044129857669L;

	/** exception id */
	public static final String ID = "MODNFND";

	/**
	 * @see Exception
	 */
	public UnknownModelException()
	{

	}

	/**
	 * @see Exception
	 */
	public UnknownModelException( String message )
	{

		// FileSystemStorage throws this when the model directory is missing, is not a directory,
		// or lies outside the storage root.
		super( message );
	}

	/**
	 * @see Exception
	 */
	public UnknownModelException( Throwable cause )
	{

		super( cause );
	}

	/**
	 * @see Exception
	 */
	public UnknownModelException( String message, Throwable cause )
	{

		super( message, cause );
	}

	/**
	 * @see Exception
	 */
	public UnknownModelException( String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace )
	{

		super( message, cause, enableSuppression, writableStackTrace );
	}

}
