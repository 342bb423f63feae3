/*
 * Serves and stores XML models over HTTP, each addressed by a model id and a version id. init sets
 * up log4j from a web-app resource, loads Properties, and creates the FileSystemStorage backend
 * and the DiskFileItemFactory used to parse uploads. doGet turns the request path into an id and
 * version with ModelUriResolver and streams the stored model back. doPost reads the id, version,
 * repository URL and file path from multipart form fields and stores the uploaded file part; a
 * non-multipart POST goes to doPut, which takes the id and version from the path and stores the
 * raw request body. Each failure becomes an HTTP status through sendError, with an error ID
 * appended after "//".
 */
package de.weldenia.sems.XmlFileServer.servlet;

import de.weldenia.sems.XmlFileServer.Properties;
import de.weldenia.sems.XmlFileServer.backend.FileSystemStorage;
import de.weldenia.sems.XmlFileServer.backend.StorageBackend;
import de.weldenia.sems.XmlFileServer.backend.exceptions.ModelAlreadyExistsException;
import de.weldenia.sems.XmlFileServer.backend.exceptions.UnknownModelException;
import de.weldenia.sems.XmlFileServer.backend.exceptions.UnknownModelVersionException;
import de.weldenia.sems.XmlFileServer.resolver.ModelUriBuilder;
import de.weldenia.sems.XmlFileServer.resolver.ModelUriResolver;
import de.weldenia.sems.XmlFileServer.resolver.ModelUriStatics;
import de.weldenia.sems.XmlFileServer.resolver.exceptions.InvalidModelUriException;
import de.weldenia.sems.XmlFileServer.resolver.exceptions.UnsupportedModelUriException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.logging.log4j.core.config.ConfigurationFactory;
import org.apache.logging.log4j.core.config.Configurator;

public class RepositoryServlet extends HttpServlet
{
	private static final long serialVersionUID = -6624270023949813162L;
	
	/**
	 * The log4j location is read from the context's init parameters, while main-config is read
	 * from this servlet's own init parameters, so the two must be declared in different places in
	 * the deployment descriptor.
	 */
	private static final String INIT_PARAM_LOG4J = "log4jConfiguration";
	private static final String INIT_PARAM_MAIN_CONFIG = "main-config";
	private static final int STATUS_NOT_FOUND = 404;
	/**
	 * 403 is reused to refuse storing an id/version pair that the backend already holds, because
	 * overwriting is not allowed.
	 */
	private static final int STATUS_MODEL_ALREADY_EXISTS = 403;
	private static final int STATUS_BAD_REQUEST = 400;
	private static final int STATUS_SERVER_ERROR = 500;
	private static final int STATUS_MODEL_WRITTEN = 201;
	private static final int STATUS_MODEL_DELIVERED = 200;
	
	private static final String PARAMETER_MODEL_ID = "modelId";
	private static final String PARAMETER_VERSION_ID = "versionId";
	private static final String PARAMETER_REPO_URL = "repositoryUrl";
	private static final String PARAMETER_FILE_PATH = "filePath";
	
	private static final String MODEL_CONTENT_TYPE = "application/xml";
	
	/**
	 * HTTP header names are case-insensitive, so the lower-case spelling still sets the standard
	 * Location header.
	 */
	private static final String HEADER_LOCATION = "location";
	
    /**
     * These three fields are assigned only in init and then only read by the request handlers, so
     * init must finish before any request is served.
     */
    private Log log = null;
    
    private StorageBackend storageBackend = null;
    
    private DiskFileItemFactory itemFactory = null;
    
    @Override
    public void init(ServletConfig config) throws ServletException
    {
    	super.init(config);
    	ServletContext context = config.getServletContext();
    	
    	
    	// load log4j configuration
    	String configLocation = context.getInitParameter(INIT_PARAM_LOG4J);
    	// The configured location is resolved as a resource inside the web application, not as a
    	// file-system path.
    	ConfigurationFactory.ConfigurationSource source = new ConfigurationFactory.ConfigurationSource(context.getResourceAsStream(configLocation));
    	// Logging is configured before LogFactory.getLog below, so the logger is obtained after
    	// the configuration is active.
    	Configurator.initialize(null, source);
    	
    	// get the logger
    	this.log = LogFactory.getLog(RepositoryServlet.class);
    	log.info("Servlet init");
    	
    	// load static config data
    	Properties.init(context, config.getInitParameter(INIT_PARAM_MAIN_CONFIG));
    	
		/*
		 * Implementation of StorageBackend. Could be vary by implementing concrete class.
		 */
		storageBackend = new FileSystemStorage();
    	
		/* 
		 * DiskFileItemFactory. This class is needed to parse multipart post requests.
		 */
		log.info("Creates a FileItemFactory");
		// The factory is shared by all requests and handed to a new ServletFileUpload on each
		// multipart POST.
		itemFactory = new DiskFileItemFactory();
		
    	/* 
    	 * Set factory constrains 
    	 */
    	File tempRepo = (File) context.getAttribute(ServletContext.TEMPDIR);
    	// Upload parts larger than the size threshold are spooled as temporary files in the
    	// container's temp directory; smaller ones stay in memory.
    	itemFactory.setRepository(tempRepo);
    	// The threshold is in bytes and defaults to 16384; a non-numeric property value throws
    	// NumberFormatException and aborts init.
    	itemFactory.setSizeThreshold(Integer.valueOf(Properties.getProperty("de.weldenia.sems.XmlFileServer.post.memThreshold", "16384")));
    	if (log.isInfoEnabled()) {
    		log.info(MessageFormat.format("Created FileItemFactory in {0} with SizeThreshold {1}", tempRepo, itemFactory.getSizeThreshold()));
    	}
    }
    
    @Override
    public void doGet(HttpServletRequest request,
                      HttpServletResponse response) throws IOException
    {
    	ModelUriResolver model = null;
    	
    	// get the model path from url
    	String modelPath = getModelPath(request);
    	// A null path means the request hit the context root itself, e.g. "/repo" or "/repo/"
    	// under context "/repo", which would be a directory listing.
    	if (modelPath == null)
    	{
    		sendError(response, STATUS_BAD_REQUEST, "No directory indexing allowed!");
    		if (log.isWarnEnabled())
        		log.warn("Rejected root directory indexing");
    		return;
    	}
    	
		// log
    	if (log.isInfoEnabled())
    		log.info(MessageFormat.format("Got GET request at {0}", modelPath));
		
		// resolve URI
		try
		{
			// The resolver splits the path into model id and version id and throws if the path
			// cannot be interpreted; any such failure is a client error, 400.
			model = new ModelUriResolver(modelPath);
		}
		catch (InvalidModelUriException e)
		{
			String message = MessageFormat.format("Invalid URI \"{0}\" was transmitted from the client while getting a model. //{1}", modelPath, InvalidModelUriException.ID);
    		sendError(response, STATUS_BAD_REQUEST, message);
    		log.warn(message);
    		return;
		}
		
		if (log.isInfoEnabled())
			log.info(MessageFormat.format("Resolved request {0} to {1}", modelPath, model.toString()));
		
		InputStream modelStream = null;
		
		try
		{
			// The backend separates a missing version from a missing model with two exception
			// types, and both end as 404.
			modelStream = storageBackend.getModel(model.getModelId(), model.getVersionId());
		}
		catch (UnknownModelVersionException e)
		{
			String message = MessageFormat.format("The requested version \"{1}\" of the model \"{0}\" could not found on this server. //{2}", model.getModelId(), model.getVersionId(), UnknownModelVersionException.ID);
    		sendError(response, STATUS_NOT_FOUND, message);
    		if (log.isWarnEnabled())
    			log.warn(message);
			return;
		}
		catch (UnknownModelException e)
		{
			// The pattern uses only {0} and {2}, so the version passed as {1} does not appear in
			// the message.
			String message = MessageFormat.format("The requested model \"{0}\" could not found on this server. //{2}", model.getModelId(), model.getVersionId(), UnknownModelException.ID);
    		sendError(response, STATUS_NOT_FOUND, message);
    		if (log.isWarnEnabled())
    			log.warn(message);
			return;
		}
		
		if (log.isTraceEnabled())
			log.trace("Found stream for request");
		
		// send the model back to the client
		response.setStatus(STATUS_MODEL_DELIVERED);
		
		// The content type is set before getOutputStream so it goes out with the response headers.
		response.setContentType(MODEL_CONTENT_TYPE);
		OutputStream outputStream = response.getOutputStream();
		
		// copy model stream to response stream
		int size;
		try
		{
			// copy returns the number of bytes it moved, which is then used both for the log line
			// and for the Content-Length.
			size = IOUtils.copy(modelStream, outputStream);
		}
		finally
		{
			// Closing in finally releases the backend stream even when writing to the client
			// fails; that IOException then propagates out of doGet.
			modelStream.close();
		}
		
		if (log.isInfoEnabled())
			log.info(MessageFormat.format("Send {1} bytes for {0}", model.toString(), size));
	    
		// set content length and flush data
		response.setContentLength(size);
		// Flushing and closing push any buffered model bytes to the client before the request
		// ends.
		outputStream.flush();
		outputStream.close();
		response.flushBuffer();
		
    }

    
    /**
     * The suppression covers the raw generic types used with the commons-fileupload API.
     */
    @SuppressWarnings("unchecked")
	@Override
    public void doPost(HttpServletRequest request, HttpServletResponse response)
    {
    	ModelUriBuilder model = null;
       
    	// in case of non multi-part request
    	if (!ServletFileUpload.isMultipartContent(request))
    	{
    		if(log.isInfoEnabled())
        		log.info("Got non-mulitpart POST request. Handle it as PUT request.");
    		// A plain body is treated as the model itself, with id and version taken from the URL
    		// path exactly as for PUT.
    		this.doPut(request, response);
    		return;
    	}
    	
    	// its multi part request -> handle it
    	if(log.isInfoEnabled())
    		log.info("Got POST request");
    	
    	/*
    	 * Parse the upload request.
    	 */
		ServletFileUpload upload = new ServletFileUpload(itemFactory);
		Map<String, List<FileItem>> items = null;
		
		try
		{
			// Each form field name maps to a list of items, because a name may appear more than
			// once; file parts and plain fields share this map.
			items = upload.parseParameterMap(request);
			
			if (log.isTraceEnabled())
				log.trace(MessageFormat.format("Building Model Descriptor based on following parameter {0}", items));
			
			// A field missing from the form is passed to the builder as null.
			model = new ModelUriBuilder(getMultiPartParameter(request, items, PARAMETER_MODEL_ID),
									 getMultiPartParameter(request, items, PARAMETER_REPO_URL),
									 getMultiPartParameter(request, items, PARAMETER_FILE_PATH),
									 getMultiPartParameter(request, items, PARAMETER_VERSION_ID));
			
			if (log.isInfoEnabled()) 
				log.info(MessageFormat.format("Generated URI for {0}:{1} : {2}", model.getModelId(), model.getVersionId(), model.toString()));
		}
		catch (FileUploadException e)
		{
			String message = "Error parsing upload parameter";
			sendError(response, STATUS_BAD_REQUEST, message);
			log.warn(message, e);
    		return;
		}
		catch (IllegalArgumentException e)
		{
			String message = "An illegal argument was passed for posting.";
			log.warn(message, e);
			sendError(response, STATUS_BAD_REQUEST, message);
			return;
		} catch (UnsupportedModelUriException e)
		{
			// UnsupportedModelUriException extends InvalidModelUriException, so the message
			// carries the general invalid-URI ID.
			String message = MessageFormat.format("Can not encoded parameters to uri: {0} //{1}", e.getMessage(), InvalidModelUriException.ID);
			log.warn(message, e);
			sendError(response, STATUS_BAD_REQUEST, message);
			return;
		} catch (UnsupportedEncodingException e)
		{
			// An unknown charset is a server-side problem, not a client one, so this case answers
			// 500 instead of 400.
			String message = MessageFormat.format("Can not encoded parameters using {0}", ModelUriStatics.URL_ENCODING);
			log.warn(message, e);
			sendError(response, STATUS_SERVER_ERROR, message);
			return;
		}
		
		if (log.isTraceEnabled())
			log.trace("Looking for the post file stream");
		
		/*
		 * Search for file stream
		 */
		InputStream modelStream = null;
		
		// write model into storage
		try
		{
			String fieldName = null;
			// Every field is scanned for a part that is not a plain form field, i.e. an uploaded
			// file.
			Iterator<String> keyIter = items.keySet().iterator();
			while (keyIter.hasNext())
			{
				fieldName = keyIter.next();
				Iterator<FileItem> fileIter = items.get(fieldName).iterator();
				while(fileIter.hasNext())
				{
					FileItem file = fileIter.next();
					if (!file.isFormField())
					{
						if (log.isInfoEnabled())
			    			log.info(MessageFormat.format("Found a file stream in {0}", fieldName));
						
						modelStream = file.getInputStream();
						// This break leaves only the inner loop, so a later field that also holds
						// a file part replaces the stream chosen earlier.
						break;
					}
				}
			}
			
			// This exception is raised on purpose and caught below, where it becomes a 400 naming
			// the model.
			if (modelStream == null)
				throw new IllegalArgumentException("No filedata were transmitted");
			
			// write to storage
			storageBackend.setModel(model.getModelId(), model.getVersionId(), modelStream);
		} 
		catch (IOException e)
		{
			String message = MessageFormat.format("Can not write model {0}:{1} into storage.", model.getModelId(), model.getVersionId());
			sendError(response, STATUS_SERVER_ERROR, message);
			log.error(message, e);
			return;
		}
		catch (ModelAlreadyExistsException e)
		{
			String message = MessageFormat.format("Model {0}:{1} already exists. Overwriting is not permitted! //{2}", model.getModelId(), model.getVersionId(), ModelAlreadyExistsException.ID);
			sendError(response, STATUS_MODEL_ALREADY_EXISTS, message);
			log.warn(message, e);
			return;
		} catch (IllegalArgumentException e)
		{
			String message = MessageFormat.format("No filedata were transmitted while posting model {0}:{1}", model.getModelId(), model.getVersionId());
			sendError(response, STATUS_BAD_REQUEST, message);
			log.warn(message, e);
			return;
		}
		finally
		{
			// release the upload's stream and its temporary files
			IOUtils.closeQuietly(modelStream);
			// items is never null here, because every parse failure returned earlier; delete
			// removes any temporary file written for a part.
			for (List<FileItem> fieldItems : items.values())
				for (FileItem item : fieldItems)
					item.delete();
		}
		
		/*
		 * Success. Send the model uri back to client.
		 */
		response.setStatus(STATUS_MODEL_WRITTEN);
		// The Location header gives the client the URI under which the model can now be fetched
		// with GET.
		response.setHeader(HEADER_LOCATION, model.getModelUri().toString());
    }


    public void doPut(HttpServletRequest request, HttpServletResponse response)
    {
    	ModelUriBuilder model = null;
    	
    	// PUT needs the id and version in the path, so the bare context root is refused.
    	String modelPath = getModelPath(request);
    	if (modelPath == null)
    	{
    		sendError(response, STATUS_BAD_REQUEST, "You can not put a model into the root directory! Try POST instead.");
    		if (log.isWarnEnabled())
        		log.warn("Rejected root directory putting");
    		return;
    	}
    	
		// log
    	if (log.isInfoEnabled())
    		log.info(MessageFormat.format("Got PUT request at {0}", modelPath));
    	
    	
    	// build the model uri from the request path
    	try
		{
			ModelUriResolver modelResolver = new ModelUriResolver(modelPath);
			// The resolved id and version are rebuilt into a ModelUriBuilder so the Location
			// header comes out in the same form as for POST.
			model = new ModelUriBuilder(modelResolver.getModelId(), modelResolver.getVersionId());
		}
		catch (InvalidModelUriException e)
		{
			String message = MessageFormat.format("Invalid URI \"{0}\" was transmitted from the client while putting a model to the server. //{1}", modelPath, InvalidModelUriException.ID);
    		log.warn(message, e);
    		sendError(response, STATUS_BAD_REQUEST, message);
    		return;
		} catch (UnsupportedEncodingException e)
		{
			String message = MessageFormat.format("Url \"{0}\" could not encoded using {1}", modelPath, ModelUriStatics.URL_ENCODING);
			log.warn(message, e);
    		sendError(response, STATUS_SERVER_ERROR, message);
    		return;
		} catch (IllegalArgumentException e)
		{
			String message = MessageFormat.format("An illegal argument was passed putting URI \"{0}\"", modelPath);
			log.warn(message, e);
    		sendError(response, STATUS_BAD_REQUEST, message);
    		return;
		}
    	
    	if (log.isInfoEnabled())
			log.info(MessageFormat.format("Resolved request {0} to {1}", modelPath, model.toString()));
    	
    	
    	try
		{
			// The request body is handed to the backend unbuffered as the model content.
			storageBackend.setModel(model.getModelId(), model.getVersionId(), request.getInputStream());
		}
		catch (IOException e)
		{
			String message = MessageFormat.format("Can not write model {0}:{1} into storage.", model.getModelId(), model.getVersionId());
			sendError(response, STATUS_SERVER_ERROR, message);
			log.error(message, e);
			return;
		}
		catch (ModelAlreadyExistsException e)
		{
			String message = MessageFormat.format("Model {0}:{1} already exists. Overwriting is not permitted! //{2}", model.getModelId(), model.getVersionId(), ModelAlreadyExistsException.ID);
			sendError(response, STATUS_MODEL_ALREADY_EXISTS, message);
			log.warn(message, e);
			return;
		}
    	
    	if (log.isInfoEnabled())
			log.info(MessageFormat.format("Model {0} successfully written to storage.", model.toString()));
		
		/*
		 * Success. Send the model uri back to client.
		 */
		response.setStatus(STATUS_MODEL_WRITTEN);
		response.setHeader(HEADER_LOCATION, model.getModelUri().toString());
    }
    
    
    /**
     * Fetch the model path from request url.
     * @param request
     * 			HttpRequest with request url
     * @return model path <b>null</b> if not possible to resolve string
     */
    private String getModelPath(HttpServletRequest request)
    {
    	// The request URI is not decoded, so any percent-escapes stay in the returned path for the
    	// resolver to handle.
    	String reqUrl = request.getRequestURI();
    	String contextPath = request.getContextPath();
    	
    	// if existing remove contextPath from path
    	if (reqUrl.startsWith(contextPath))
    	{
    		// With context "/repo" and URI "/repo/m/v", this leaves "/m/v"; the leading separator
    		// is then dropped.
    		String modelPath = reqUrl.substring(contextPath.length());
    		if (modelPath.startsWith(ModelUriStatics.URL_PATH_SEPARATOR))
    			modelPath = modelPath.substring(ModelUriStatics.URL_PATH_SEPARATOR.length());
    		if (modelPath.isEmpty())
    			return null;
    		return modelPath;
    	}
    	
    	// if not starting with contextPath --> just used the full url as path
    	return reqUrl.isEmpty() ? null : reqUrl;
    }
    
    
    /**
     * Sends an error with the given status code to the client.
     * 
     * @param response
     * 				HttpServletResponse to the client
     * @param code
     * 				Error code to send
     * @param message
     * 				Error message
     */
    private void sendError(HttpServletResponse response, int code, String message)
    {
    	// The status is set first so it is recorded even if sendError then fails with an
    	// IOException.
    	response.setStatus(code);
    	try
		{
    		response.sendError(code, message);
		}
		catch (IOException e)
		{
			// This text is logged for every error code, not only for not-found errors.
			log.error("IOException while sending model not found error", e);
		}
    }
    
    /**
     * Helper Method to get the parameter set from uploaded form
     * 
     * @param request request
     * @param items list of upload items
     * @param name parameter name
     * @return parameter as string
     * @throws UnsupportedEncodingException
     * 			Thrown if parameter could not decoded properly
     */
    private String getMultiPartParameter(HttpServletRequest request, Map<String, List<FileItem>> items, String name) throws UnsupportedEncodingException
    {
    	// Only the first value of a repeated field is used; a missing field gives null.
    	List<FileItem> paramItem = items.get(name);
    	
    	if (paramItem == null)
    		return null;
    	
    	// The request's declared encoding takes priority; the URL encoding is only the fallback.
    	String charset = request.getCharacterEncoding();
    	if (charset == null)
    		charset = ModelUriStatics.URL_ENCODING;
    	
    	// getString decodes the stored bytes with the charset and throws
    	// UnsupportedEncodingException for an unknown one, which doPost answers with 500.
    	return paramItem.get(0).getString(charset);
    }
    

}
