package de.weldenia.sems.XmlFileServer.resolver;

import de.weldenia.sems.XmlFileServer.Properties;
import de.weldenia.sems.XmlFileServer.resolver.exceptions.InvalidModelUriException;
import de.weldenia.sems.XmlFileServer.resolver.exceptions.UnsupportedModelUriException;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.text.MessageFormat;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The {@link ModelUriResolver} transforms a {@link URI} into modelId and version.
 * It depends on the properties
 * {@code de.weldenia.sems.XmlFileServer.models.uri.host},
 * {@code de.weldenia.sems.XmlFileServer.models.uri.scheme}
 *
 * @see ModelUriBuilder
 */
public class ModelUriResolver
{

	/** internal decoded modelId */
	private String modelId = null;
	/** internal versionId */
	private String versionId = null;

	private final Log log = LogFactory.getLog( ModelUriResolver.class );

	/**
	 * Transforms an {@link URI} and resolves its modelId and versionId. It
	 * depends on the properties
	 * {@code de.weldenia.sems.XmlFileServer.models.uri.host},
	 * {@code de.weldenia.sems.XmlFileServer.models.uri.scheme}
	 *
	 * @see #isResolvable(URI)
	 *
	 * @param model a potential model URI
	 * @throws UnsupportedModelUriException if URI can not be resolved by this server
	 * @throws InvalidModelUriException if the URI path does not match the required pattern
	 */
	public ModelUriResolver( URI model ) throws UnsupportedModelUriException, InvalidModelUriException
	{

		if( model == null )
			throw new UnsupportedModelUriException( "The modelUri can not be null!" );

		// check if uri is absolute
		if( !model.isAbsolute() )
		{
			throw new UnsupportedModelUriException( MessageFormat.format( "URI is not absolute. {0}", model.toString() ) );
		}

		// try to resolve
		if( !isResolvable( model ) )
		{
			// Scheme and host must equal the configured values exactly, including letter case.
			// Port and path are not compared.
			throw new UnsupportedModelUriException( MessageFormat.format( "URI can not resolved by this server. {0}", model.toString() ) );
		}

		// resolve ids
		generateIds( model.getPath() );

	}

	/**
	 * Creates a new {@link ModelUriResolver} and extracts modelId and versionId.
	 *
	 * @param path model URI path without query and authority
	 */
	public ModelUriResolver( String path ) throws InvalidModelUriException
	{

		// This constructor skips the absolute, scheme and host checks and parses the path
		// directly.
		if( path == null || path.isEmpty() )
			throw new UnsupportedModelUriException( "The model path can not be null or empty!" );

		generateIds( path );
	}

	/**
	 * Returns the decoded modelId
	 *
	 * @return decoded modelId
	 */
	public String getModelId()
	{

		return modelId;
	}

	/**
	 * Returns the versionId
	 *
	 * @return versionId
	 */
	public String getVersionId()
	{

		return versionId;
	}

	@Override
	public String toString()
	{

		return modelId + ':' + versionId;
	}

	/**
	 * Checks if URI is resolvable by this server.
	 *
	 * @param model model URI to verify
	 * @return true, if Uri is resolvable. Else, false.
	 */
	private boolean isResolvable( URI model )
	{

		// compare scheme
		if( !model.getScheme().equals( Properties.getProperty( "de.weldenia.sems.XmlFileServer.models.uri.scheme" ) ) )
			return false;

		// compare host
		if( model.getHost() == null || !model.getHost().equals( Properties.getProperty( "de.weldenia.sems.XmlFileServer.models.uri.host" ) ) )
			return false;

		return true;
	}

	/**
	 * Extracts and generates modelId and version ids.<br>
	 * <br>
	 * The Uri must have at least 2 path elements ( {@code /xyz/abc/} IN:
	 * {@code http://hostname.tld/xyz/abc/} )
	 *
	 * @param path the URI path
	 * @throws InvalidModelUriException if URI does not match required pattern
	 *
	 */
	private void generateIds( String path ) throws InvalidModelUriException
	{

		// reset modelId and versionId
		modelId = null;
		// Both ids are reset first, so if decoding fails below they stay null instead of keeping
		// values from an earlier call.
		versionId = null;

		// One leading and one trailing separator are removed, so "/m/v/" splits into "m" and "v".
		// split treats the separator as a regular expression.
		if( path.startsWith( ModelUriStatics.URL_PATH_SEPARATOR ) )
			path = path.substring( 1 );

		if( path.endsWith( ModelUriStatics.URL_PATH_SEPARATOR ) )
			path = path.substring( 0, path.length() - 1 );

		// split path by '/'
		String pathParts[] = path.split( ModelUriStatics.URL_PATH_SEPARATOR );

		// path must contain at least 2 elements
		if( pathParts.length < 2 )
		{
			// For example, "/m" or "/" gives only one part.
			throw new InvalidModelUriException( "Model path must have at least 2 path parts!" );
		}

		// short model URI?
		// explicit modelId is specified
		// http://hostname.tld/{modelId}/{version}
		if( pathParts.length == 2 )
		{
			modelId = pathParts[0];
			versionId = pathParts[1];
		}

		// check if next path element starts with modelId
		else if( pathParts[2].startsWith(pathParts[0]) )
		{
			// With three or more parts, a third part that begins with the first keeps the short
			// form and ignores the rest. For example, "/abc/1/abc.xml" gives modelId "abc" and
			// version "1".
			modelId = pathParts[0];
			versionId = pathParts[1];
		}

		// generate modelId
		else
		{

			// this is a 'longer' model URI
			// http://hostname.tld/{repo_url_in_history}/{version}/{repo_url_path_to_specific_file)
			// there are at least 3 path elements
			// extract repo url
			// this must be already encoded

			// extract encoded repo
			try
			{
				// decode url
				String repositoryUrl = URLDecoder.decode( pathParts[0], ModelUriStatics.URL_ENCODING );

				// build relative file string
				StringBuilder filePath = new StringBuilder( pathParts[2] );
				// now we can start to build the file path
				// begin with part 3
				for( int i = 3; i < pathParts.length; i++ )
				{
					// For example, "/R/2/dir/a.xml" gives filePath "dir/a.xml" and version "2".
					// The modelId is then derived the same way ModelUriBuilder derives it.
					filePath.append( ModelUriStatics.URL_PATH_SEPARATOR );
					filePath.append( pathParts[i] );
				}

				// generate model Id
				modelId = ModelUriBuilder.generateModelId( repositoryUrl, filePath.toString() );

				// set version id
				versionId = pathParts[1];

			}
			catch( UnsupportedEncodingException e )
			{
				// this should never appear
				log.fatal( MessageFormat.format(
					"Unsupported Encoding while decoding modelUri respectively generate modelId from URI: {0} . Btw. what kind of sorcery is this?", path ), e );
			}
		}

	}

}
