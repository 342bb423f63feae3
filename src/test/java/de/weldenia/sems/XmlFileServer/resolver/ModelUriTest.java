/*
 * Checks the round trip between ModelUriBuilder, which builds a model URI from a model id or from
 * a repository URL and file path, and ModelUriResolver, which reads the ids back from such a URI.
 * The tests run against the settings the deployed web app loaded. One test changes a loaded
 * setting in place through reflection and removes it in a finally block. Foreign hosts or schemes,
 * relative URIs and a repository URL without a file path must be refused.
 */
package de.weldenia.sems.XmlFileServer.resolver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import de.weldenia.sems.XmlFileServer.DeployedWebApp;
import de.weldenia.sems.XmlFileServer.Properties;
import de.weldenia.sems.XmlFileServer.resolver.exceptions.UnsupportedModelUriException;

import java.lang.reflect.Field;
import java.net.URI;

import org.junit.Test;

/**
 * The rules that turn ids into model URIs and back, with the deployed web app's settings.
 */
public class ModelUriTest extends DeployedWebApp
{
	private static void assertResolvesTo( URI uri, String modelId, String versionId ) throws Exception
	{
		ModelUriResolver resolver = new ModelUriResolver( uri );
		assertEquals( modelId, resolver.getModelId() );
		assertEquals( versionId, resolver.getVersionId() );
	}

	@Test
	public void builtUrisResolveBackToTheirIds() throws Exception
	{
		ModelUriBuilder byModelId = new ModelUriBuilder( "m", "1" );
		assertResolvesTo( byModelId.getModelUri(), "m", "1" );

		ModelUriBuilder byRepository = new ModelUriBuilder( "http://example.org/repo", "/dir/a b.xml", "2" );
		assertEquals( "http%3A%2F%2Fexample.org%2Frepo%2Fdir%2Fa+b.xml", byRepository.getModelId() );
		assertResolvesTo( byRepository.getModelUri(), byRepository.getModelId(), "2" );
	}

	@Test
	public void addingTheRootContextPathKeepsTheUriResolvable() throws Exception
	{
		String key = "de.weldenia.sems.XmlFileServer.models.uri.addContextPath";
		// The static "prop" field holds the java.util.Properties instance the settings were loaded
		// into, so a change made here is seen by the builder and resolver during this test.
		Field loaded = Properties.class.getDeclaredField( "prop" );
		loaded.setAccessible( true );
		java.util.Properties settings = (java.util.Properties) loaded.get( null );
		settings.setProperty( key, "yes" );
		try
		{
			assertResolvesTo( new ModelUriBuilder( "m", "1" ).getModelUri(), "m", "1" );
		}
		finally
		{
			// Removing the key restores the loaded settings, so tests that run later still build
			// URIs without the context path.
			settings.remove( key );
		}
	}

	@Test
	public void thirdPartStartingWithTheFirstKeepsTheShortForm() throws Exception
	{
		URI base = new ModelUriBuilder( "abc", "1" ).getModelUri();
		// The absolute path replaces the base's path but keeps its scheme and host. The third
		// segment "abc.xml" begins with the model id, and the URI must still resolve to model
		// "abc", version "1".
		assertResolvesTo( base.resolve( "/abc/1/abc.xml" ), "abc", "1" );
	}

	@Test
	public void foreignOrRelativeUrisAreRefused() throws Exception
	{
		URI own = new ModelUriBuilder( "m", "1" ).getModelUri();
		// Each entry changes one part of a valid URI: another host, the ftp scheme, or the path
		// alone with no scheme or host.
		URI[] foreign = {
			new URI( own.getScheme(), "elsewhere.example", own.getPath(), null ),
			new URI( "ftp", own.getHost(), own.getPath(), null ),
			URI.create( own.getPath() ) };
		for( URI uri : foreign )
		{
			try
			{
				new ModelUriResolver( uri );
				fail( "resolved " + uri );
			}
			catch( UnsupportedModelUriException e )
			{
				// expected
			}
		}
	}

	@Test( expected = IllegalArgumentException.class )
	public void repositoryUrlWithoutFilePathIsRefused() throws Exception
	{
		new ModelUriBuilder( "http://example.org/repo", null, "1" );
	}
}
