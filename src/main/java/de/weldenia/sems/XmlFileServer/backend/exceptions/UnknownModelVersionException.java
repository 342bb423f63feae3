package de.weldenia.sems.XmlFileServer.backend.exceptions;

/**
 * Exception which indicates that a specific combination of modelId and versionId not exists.
 *
 */
public class UnknownModelVersionException extends UnknownModelException {

	/**
	 * Exception serial id
	 */
	private static final long serialVersionUID = -4334070759223575143L;

	/** exception id */
	public static final String ID = "VERNFND";

	/**
	 * @see Exception
	 */
	public UnknownModelVersionException()
	{

	}

	/**
	 * @see Exception
	 */
	public UnknownModelVersionException( String message )
	{

		// This class extends UnknownModelException, so a catch of the parent also receives it.
		// Catch this subclass first when the two cases need different handling.
		super( message );
	}

	/**
	 * @see Exception
	 */
	public UnknownModelVersionException( Throwable cause )
	{

		super( cause );
	}

	/**
	 * @see Exception
	 */
	public UnknownModelVersionException( String message, Throwable cause )
	{

		super( message, cause );
	}

	/**
	 * @see Exception
	 */
	public UnknownModelVersionException( String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace )
	{

		super( message, cause, enableSuppression, writableStackTrace );
	}

}
