/*
 * Sends real HTTP requests to the deployed servlet and checks how models are stored and read.
 * Models are stored by PUT, by a plain POST and by a multipart form POST, then read back by GET;
 * missing, malformed and repeated requests must return the expected status and error code. send
 * builds every request. postForm writes a multipart body by hand and posts it to the root path.
 * assertStored follows the Location of a 201 with a GET and compares the returned body. Version
 * ids contain RUN, so each run stores new versions.
 */
package de.weldenia.sems.XmlFileServer.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.weldenia.sems.XmlFileServer.DeployedWebApp;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;

import org.junit.Test;

/**
 * Sends real HTTP requests to {@link RepositoryServlet} as web.xml deploys it.
 */
public class RepositoryServletTest extends DeployedWebApp
{
	/**
	 * The body is assembled without escaping, so this boundary must not occur in any field value
	 * or file content.
	 */
	private static final String BOUNDARY = "----XmlFileServerTest";

	private final HttpClient client = HttpClient.newHttpClient();

	private HttpResponse<String> send( String method, String path, String contentType, String body ) throws Exception
	{
		HttpRequest.Builder request = HttpRequest.newBuilder( URI.create( baseUrl + path ) );
		// GET requests pass null here and so carry no Content-Type header.
		if( contentType != null )
			request.header( "Content-Type", contentType );
		request.method( method, body == null ? BodyPublishers.noBody() : BodyPublishers.ofString( body ) );
		return client.send( request.build(), BodyHandlers.ofString() );
	}

	/**
	 * Multipart POST of the given name/value fields, plus one file when file is not null.
	 */
	private HttpResponse<String> postForm( String file, String... fields ) throws Exception
	{
		StringBuilder body = new StringBuilder();
		// The fields alternate name and value: ("modelId", "form", "versionId", RUN) gives two
		// parts. An odd count reads past the array's end and throws.
		for( int i = 0; i < fields.length; i += 2 )
			body.append( "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n" + fields[i + 1] + "\r\n" );
		if( file != null )
			body.append( "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"model.xml\"\r\n"
				+ "Content-Type: application/xml\r\n\r\n" + file + "\r\n" );
		// The closing delimiter is the boundary with "--" appended, and it ends the multipart
		// body.
		body.append( "--" + BOUNDARY + "--\r\n" );
		return send( "POST", "/", "multipart/form-data; boundary=" + BOUNDARY, body.toString() );
	}

	/**
	 * Asserts that the response is a 201 and that a GET of its Location's path returns body.
	 */
	private void assertStored( HttpResponse<String> response, String body ) throws Exception
	{
		assertEquals( 201, response.statusCode() );
		String location = response.headers().firstValue( "Location" ).orElse( null );
		assertNotNull( location );
		// Only the raw path of Location is used, so the GET goes to baseUrl and any
		// percent-escapes in the path stay encoded.
		HttpResponse<String> read = send( "GET", URI.create( location ).getRawPath(), null, null );
		assertEquals( 200, read.statusCode() );
		assertEquals( "application/xml", read.headers().firstValue( "Content-Type" ).get() );
		assertEquals( body, read.body() );
	}

	@Test
	public void putStoresTheBodyAndGetReturnsIt() throws Exception
	{
		String body = "<model id=\"put\"/>";
		// The path has the form /modelId/versionId.
		assertStored( send( "PUT", "/put/" + RUN, "application/xml", body ), body );
		// the GET has closed the stored file again (this JVM's open files, as Linux lists them)
		File stored = new File( "storage/put/" + RUN ).getCanonicalFile();
		for( File fd : new File( "/proc/self/fd" ).listFiles() )
			assertNotEquals( stored, fd.getCanonicalFile() );
	}

	@Test
	public void plainPostIsStoredAsPut() throws Exception
	{
		String body = "<model id=\"post\"/>";
		assertStored( send( "POST", "/post/" + RUN, "application/xml", body ), body );
	}

	@Test
	public void multipartPostStoresTheFileUnderModelId() throws Exception
	{
		String file = "<model id=\"form\"/>";
		assertStored( postForm( file, "modelId", "form", "versionId", RUN ), file );
		// The same form without the file part must get 400. Its version id is new, so the refusal
		// cannot come from an existing version.
		assertEquals( 400, postForm( null, "modelId", "form", "versionId", RUN + "b" ).statusCode() );
	}

	@Test
	public void multipartPostStoresTheFileUnderRepositoryUrlAndFilePath() throws Exception
	{
		String file = "<model id=\"repo\"/>";
		assertStored( postForm( file, "repositoryUrl", "http://example.org/repo", "filePath", "dir/a.xml", "versionId", RUN ), file );
	}

	@Test
	public void readingAndOverwritingErrors() throws Exception
	{
		assertEquals( 201, send( "PUT", "/errors/" + RUN, "application/xml", "<a/>" ).statusCode() );
		// A missing model and a missing version of an existing model both give 404, told apart by
		// the error code in the body. A path with one segment gives 400.
		assertError( send( "GET", "/nothere" + RUN + "/1", null, null ), 404, "//MODNFND" );
		assertError( send( "GET", "/errors/" + RUN + "b", null, null ), 404, "//VERNFND" );
		assertError( send( "GET", "/errors", null, null ), 400, "//INVURI" );
		assertEquals( 400, send( "GET", "/", null, null ).statusCode() );
		// Storing again under existing ids is refused with 403.
		assertEquals( 403, send( "PUT", "/errors/" + RUN, "application/xml", "<b/>" ).statusCode() );
		// Jetty writes an error page with the message only for GET and POST
		assertError( send( "POST", "/errors/" + RUN, "application/xml", "<b/>" ), 403, "//MODEXS" );
		// The refused overwrites left the first content in place.
		assertEquals( "<a/>", send( "GET", "/errors/" + RUN, null, null ).body() );
	}

	private static void assertError( HttpResponse<String> response, int status, String code )
	{
		assertEquals( status, response.statusCode() );
		// The body is also the failure message, so a failed check shows the whole error page.
		assertTrue( response.body(), response.body().contains( code ) );
	}
}
