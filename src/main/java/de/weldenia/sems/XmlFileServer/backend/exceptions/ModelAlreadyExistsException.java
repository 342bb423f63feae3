package de.weldenia.sems.XmlFileServer.backend.exceptions;

/**
 * Exception which indicates that a specific combination of modelId and versionId already exists.
 *
 */
public class ModelAlreadyExistsException extends Exception {

	/**
	 * Exception serial id
	 */
	private static final long serialVersionUID = 2305020776361676348L;

	/** exception id */
	public static final String ID = "MODEXS";

	/**
	 * @see Exception
	 */
	public ModelAlreadyExistsException()
	{

	}

	/**
	 * @see Exception
	 */
	public ModelAlreadyExistsException( String message )
	{

		// FileSystemStorage.setModel throws this when any entry already exists at the version
		// path. The message names the model and the version.
		super( message );
	}

	/**
	 * @see Exception
	 */
	public ModelAlreadyExistsException( Throwable cause )
	{

		super( cause );
	}

	/**
	 * @see Exception
	 */
	public ModelAlreadyExistsException( String message, Throwable cause )
	{

		super( message, cause );
	}

	/**
	 * @see Exception
	 */
	public ModelAlreadyExistsException( String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace )
	{

		// The two flags are passed to Exception unchanged. false disables recording of suppressed
		// exceptions or of the stack trace.
		super( message, cause, enableSuppression, writableStackTrace );
	}

}
