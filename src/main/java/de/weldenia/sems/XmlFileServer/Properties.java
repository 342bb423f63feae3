package de.weldenia.sems.XmlFileServer;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;

import javax.servlet.ServletContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The {@link Properties} class keeps track of all properties to avoid a large
 * scale of custom configurations.
 *
 */
public class Properties
{

	/** internal properties */
	private static java.util.Properties prop = null;
	/** servlet context to obtain properties file from */
	private static ServletContext context = null;

	private static final Log log = LogFactory.getLog( Properties.class );

	/** default properties file */
	public static final String MAIN_PROPERTIES = "WEB-INF/xmlfileserver.properties";

	/** used Token to split List properties elements */
	public static final String ELEMENT_SPLITTER = ";";

	/**
	 * Loads default properties
	 *
	 * @param context
	 *            {@link ServletContext} to obtain properties file
	 */
	public static void init( ServletContext context )
	{
		init( context, MAIN_PROPERTIES );
	}

	/**
	 * Loads specific properties
	 *
	 * @param context
	 *            {@link ServletContext} to obtain properties file
	 * @param propertiesName
	 *            explicit properties file to load
	 */
	public static void init( ServletContext context, String propertiesName )
	{

		// The context is replaced on every call, even when the properties are already loaded, so
		// getContext returns the latest context while the file is never read again.
		Properties.context = context;

		// only load, if there is no value for
		// props
		if( prop != null )
			return;

		// create properties holder
		prop = new java.util.Properties();

		log.info( "Init Properties Handler" );

		// A missing resource or a read failure is only logged. prop stays an empty holder, so
		// later init calls return early and every lookup gets its default value or null.
		// open inputstream, closed again when the try ends
		try( InputStream ressource = Properties.context.getResourceAsStream( propertiesName ) )
		{
			// check resource
			if( ressource != null )
			{

				// load properties
				prop.load( ressource );

				log.info( MessageFormat.format( "Loaded Properties {0} from Resource", propertiesName ) );

			}
			else
			{
				log.fatal( MessageFormat.format( "Could not resolve {0} from Resource path", propertiesName ) );

			}

		}

		// catch IO Problems
		catch( IOException e )
		{
			log.fatal( "Can not read Properties file for config!", e );
		}

	}

	/**
	 * Receive a property
	 *
	 * @param key
	 *            unique property name
	 * @param defaultValue
	 *            return value of property does not exists
	 * @return requested property or default value
	 */
	public static String getProperty( String key, String defaultValue )
	{

		// Before init has run, this returns null even when a default value is given.
		if( prop != null )
			return prop.getProperty( key, defaultValue );
		return null;
	}

	/**
	 * Receive a property
	 *
	 * @param key
	 *            unique property name
	 * @return requested property, <strong>null</strong>if the property was not
	 * found
	 */
	public static String getProperty( String key )
	{

		if( prop != null )
			return prop.getProperty( key );
		return null;
	}

	/**
	 * Returns the initialized servlet context
	 *
	 * @return servlet context
	 */
	public static ServletContext getContext()
	{

		return context;
	}

}
