package de.weldenia.sems.XmlFileServer.resolver;

import de.weldenia.sems.XmlFileServer.Properties;
import de.weldenia.sems.XmlFileServer.resolver.exceptions.UnsupportedModelUriException;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * The {@link ModelUriBuilder} instances generates the URI for specific model.
 * The URI structure must to be compartible with the {@link ModelUriResolver}.
 *
 * @see ModelUriResolver
 */
public class ModelUriBuilder {

	/** decoded modelId */
	private String modelId = null;
	/** decoded repositoryUrl */
	private String repositoryUrl = null;
	/** filePath relativ root system */
	private String filePath = null;
	/** versionId */
	private String versionId = null;

	/**
	 * This is set only by generateUri at the end of construction. toString depends on it.
	 */
	private URI modelUri = null;

	/**
	 * Creates a new {@link ModelUriBuilder}. modelId, repositoryUrl and
	 * filePath must be unencoded! versionId must contain a valid HTTP
	 * compartibel value. surpresses every encoding elements<br>
	 * <br>
	 * It must be either modelId or repositoryUrl and filePath,
	 * <strong>not</strong> both!
	 *
	 * @param modelId unique modelId
	 * @param repositoryUrl required
	 * @param filePath required
	 * @param versionId required
	 *
	 * @throws IllegalArgumentException if input data are not valid
	 * @throws UnsupportedModelUriException if modelUri can not be build - with this exception the whole error chain ends.
	 * @throws UnsupportedEncodingException if encoding is not supported by java
	 */
	public ModelUriBuilder(String modelId, String repositoryUrl,
			String filePath, String versionId) throws IllegalArgumentException,
			UnsupportedModelUriException, UnsupportedEncodingException
	{

		// The fields are assigned before the checks because assertRepoAndFile may strip a leading
		// separator from filePath and fill in modelId.
		this.modelId = modelId;
		this.repositoryUrl = repositoryUrl;
		this.filePath = filePath;
		this.versionId = versionId;

		// check modelId and versionId
		assertRepoAndFile();
		// This must run after assertRepoAndFile. The repository constructors pass a null modelId,
		// and it only exists once it has been derived.
		assertModelIdAndVersionId();

		generateUri();
	}

	/**
	 * Creates a new {@link ModelUriBuilder}. modelId, repositoryUrl and
	 * filePath must be unencoded! versionId must contain a valid HTTP
	 * compartible value. surpresses every encoding elements<br>
	 * <br>
	 * It must be either modelId or repositoryUrl and filePath,
	 * <strong>not</strong> both!
	 *
	 * @param repositoryUrl required
	 * @param filePath required
	 * @param versionId required
	 *
	 * @throws IllegalArgumentException if input data are not valid
	 * @throws UnsupportedModelUriException if modelUri can not be build - with this exception the whole error chain ends.
	 * @throws UnsupportedEncodingException if encoding is not supported by java
	 */
	public ModelUriBuilder(String repositoryUrl, String filePath, String versionId)
			throws IllegalArgumentException, UnsupportedModelUriException,
			UnsupportedEncodingException
	{

		this(null, repositoryUrl, filePath, versionId);
	}

	/**
	 * Creates a new {@link ModelUriBuilder}. versionId must contain a valid HTTP
	 * compartible value. surpresses every encoding elements<br>
	 * <br>
	 * It must be either modelId or repositoryUrl and filePath,
	 * <strong>not</strong> both!
	 *
	 * @param modelId unique modelId
	 * @param versionId required
	 *
	 * @throws IllegalArgumentException if input data are not valid
	 * @throws UnsupportedModelUriException if modelUri can not be build - with this exception the whole error chain ends.
	 * @throws UnsupportedEncodingException if encoding is not supported by java
	 */
	public ModelUriBuilder(String modelId, String versionId)
			throws IllegalArgumentException, UnsupportedModelUriException,
			UnsupportedEncodingException
	{

		this(modelId, null, null, versionId);
	}

	/**
	 * Returns decoded modelId
	 *
	 * @return modelId
	 */
	public String getModelId() {
		return modelId;
	}

	/**
	 * Returns decoded versionId
	 *
	 * @return versionId
	 */
	public String getVersionId() {
		return versionId;
	}

	/**
	 * Returns model URI as {@link URI}.
	 *
	 * @return this model URI
	 */
	public URI getModelUri() {
		return modelUri;
	}

	@Override
	public String toString() {
		return modelUri.toString();
	}

	/**
	 * The {@link #generateModelId(String, String)} function generated an
	 * <strong>static</strong> modelId.<br>
	 * The string concatenation will result in {@code repositoryUrl}
	 * {@link ModelUriStatics#URL_PATH_SEPARATOR} {@code filePath}<br>
	 * <br>
	 * All values which are not URL compartible will be encoded:
	 * {@code URLEncoder.encode(repoUrl + "/" + filePath, URL_ENCODING)}<br>
	 * <br>
	 * Please consider, both parameters are supposed to be unencoded, meaning in
	 * URL format. The repositoryUrl param will decoded by
	 * {@code URLDecoder.decode(repositoryUrl, URL_ENCODING)}. The result of the
	 * concatination will be encoded with
	 * {@code URLEncoder.encode(repoUrl + "/" + filePath, URL_ENCODING)}
	 *
	 * @param repositoryUrl repository url as link
	 * @param filePath relativ path within this repository
	 * @return modelId value
	 *
	 * @throws UnsupportedEncodingException if encoding is not supported by java
	 */
	public static String generateModelId(String repositoryUrl, String filePath)
			throws UnsupportedEncodingException
	{

		// decode URL
		repositoryUrl = URLDecoder.decode(repositoryUrl,
				ModelUriStatics.URL_ENCODING);

		// repositoryUrl was decoded above, so a value that is already encoded is not encoded
		// twice. URLDecoder also turns '+' into a space.
		StringBuilder result = new StringBuilder(repositoryUrl);

		// append separator
		if(!repositoryUrl.endsWith(ModelUriStatics.URL_PATH_SEPARATOR)
				&& !filePath.startsWith(ModelUriStatics.URL_PATH_SEPARATOR))
			result.append(ModelUriStatics.URL_PATH_SEPARATOR);
		// only append one
		else if(repositoryUrl.endsWith(ModelUriStatics.URL_PATH_SEPARATOR)
				&& filePath.startsWith(ModelUriStatics.URL_PATH_SEPARATOR))
			filePath = filePath.substring(1);

		result.append(filePath);

		// encode again
		return URLEncoder.encode(
				result.toString(),
				ModelUriStatics.URL_ENCODING
		);
	}

	/**
	 * Generates Model URI
	 *
	 * @throws UnsupportedModelUriException
	 * @throws UnsupportedEncodingException
	 */
	private void generateUri() throws UnsupportedModelUriException,
			UnsupportedEncodingException
	{

		// build path string
		StringBuilder pathString = new StringBuilder(
				ModelUriStatics.URL_PATH_SEPARATOR);

		// add context path?
		if (
				Properties.getProperty("de.weldenia.sems.XmlFileServer.models.uri.addContextPath", "no")
						.toLowerCase().equals("yes")
				) {
			// add context path to uri
			String contextPath = Properties.getContext().getContextPath();

			// This branch runs only for the value yes, in any letter case. For example, context
			// path "/app" turns the leading "/" into "/app/", and the root context's empty path
			// adds nothing.
			if (contextPath.startsWith(ModelUriStatics.URL_PATH_SEPARATOR))
				pathString.append(contextPath.substring(ModelUriStatics.URL_PATH_SEPARATOR.length()));
			else
				pathString.append(contextPath);

			if (!contextPath.isEmpty() && !contextPath.endsWith(ModelUriStatics.URL_PATH_SEPARATOR))
				pathString.append(ModelUriStatics.URL_PATH_SEPARATOR);
		}

		// choose realurl or modelid?
		if (this.repositoryUrl != null) {
			// encode elements and add to path
			pathString.append(URLEncoder.encode(this.repositoryUrl, ModelUriStatics.URL_ENCODING));
		} else {
			// A modelId from generateModelId is already URL-encoded, so its slashes stay %2F and
			// it remains a single path segment.
			pathString.append(this.modelId);
		}

		// add path sep
		pathString.append(ModelUriStatics.URL_PATH_SEPARATOR);

		// add versionId
		pathString.append(this.versionId);

		// filePath is only set in the repository form. Its slashes add further segments, which
		// ModelUriResolver joins back together from the third segment on.
		if (this.filePath != null) {

			// add path sep
			pathString.append(ModelUriStatics.URL_PATH_SEPARATOR);

			// add file path as given without additional encoding
			// user is responsible to escape path elements properly if necessary
			pathString.append(this.filePath);
		}

		// start to build the URI
		try {
			// The scheme and host come from the same properties that ModelUriResolver compares
			// against. This URI constructor quotes '%' itself, so getPath returns pathString
			// unchanged. When a scheme is given, it also rejects a path that does not begin with
			// '/'.
			this.modelUri = new URI(
					Properties.getProperty("de.weldenia.sems.XmlFileServer.models.uri.scheme"),
					Properties.getProperty("de.weldenia.sems.XmlFileServer.models.uri.host"),
					pathString.toString(),
					null
			);

		} catch (URISyntaxException e) {
			throw new UnsupportedModelUriException(
					"repositoryUrl, filePath and versiondId does not fit into Uri format or configuration error of host and scheme",
					e
				);
		}

	}

	/**
	 * Checks combination of repositoryUrl and filePath. Generets modelId from repositoryUrl and filePath
	 *
	 * @throws UnsupportedEncodingException
	 * @throws IllegalArgumentException
	 */
	private void assertRepoAndFile() throws UnsupportedEncodingException,
			IllegalArgumentException
	{

		// check repo and file paths
		if ((repositoryUrl != null && filePath != null) || (repositoryUrl == null && filePath == null))
		{

			// check modelId
			if (repositoryUrl != null && filePath != null)
			{

				// "." and ".." are rejected because, as path segments, they mean the current or
				// the parent level.
				if (repositoryUrl.isEmpty() || repositoryUrl.equals("..") || repositoryUrl.equals("."))
				{
					throw new IllegalArgumentException("Illegal Value for repositoryUrl!");
				}

				if (filePath.isEmpty() || filePath.equals("..") || filePath.equals("."))
				{
					throw new IllegalArgumentException("Illegal Value for fileUrl!");
				}

				// save binding for subsequent checks
				if (filePath.startsWith(ModelUriStatics.URL_PATH_SEPARATOR))
				{
					// Only one leading separator is removed, so "/a.xml" becomes "a.xml" and a
					// single separator ends up between the repository and the file.
					filePath = filePath.substring(1);
				}

				// A modelId passed in explicitly takes precedence over the derived one.
				if (modelId == null)
				{
					modelId = ModelUriBuilder.generateModelId(repositoryUrl, filePath);
				}

			}

		}
		else
		{
			// repositoryUrl and filePath must be given together or left out together.
			throw new IllegalArgumentException("repositoryUrl and filePath are both suposed to be null or to be setted!");
		}

	}

	/**
	 * Checks modelId and versionId
	 *
	 * @throws IllegalArgumentException
	 */
	private void assertModelIdAndVersionId() throws IllegalArgumentException
	{

		// check modelId and versionId
		if (modelId == null || modelId.isEmpty())
		{
			// This applies to both forms, because in the repository form modelId has been derived
			// by this point.
			throw new IllegalArgumentException("modelId can not be empty!");
		}

		// check modelId
		if (modelId.equals("..") || modelId.equals("."))
		{
			throw new IllegalArgumentException("Illegal value for modelId!");
		}

		if (versionId == null || versionId.isEmpty())
		{
			throw new IllegalArgumentException("versionId can not be empty!");
		}

		// check versionId
		if (versionId.equals("..") || versionId.equals("."))
		{
			throw new IllegalArgumentException("Illegal value for versionId!");
		}

	}

}
