/*
 * Checks that FileSystemStorage refuses model and version ids whose ".." segments would lead out
 * of its root directory. For each id pair, storing must throw IOException, reading must throw
 * UnknownModelException and exists must report false; the test then checks that nothing was
 * written beside the root.
 */
package de.weldenia.sems.XmlFileServer.backend;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import de.weldenia.sems.XmlFileServer.DeployedWebApp;
import de.weldenia.sems.XmlFileServer.Properties;
import de.weldenia.sems.XmlFileServer.backend.exceptions.UnknownModelException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import org.junit.Test;

/**
 * {@link FileSystemStorage} at the location the deployed web app's settings give.
 */
public class FileSystemStorageTest extends DeployedWebApp
{
	@Test
	public void idsThatLeaveTheStorageRootAreRefused() throws Exception
	{
		File root = new File( Properties.getProperty( "de.weldenia.sems.XmlFileServer.backend.filesystem.location" ) ).getAbsoluteFile();
		FileSystemStorage storage = new FileSystemStorage();
		// The first pair escapes through its model id and the second through its version id; both
		// resolve to "escaped" plus RUN in the root's parent, and RUN keeps an entry from an
		// earlier run from matching.
		String[][] ids = { { "../escaped" + RUN, "1" }, { "inside", "../../escaped" + RUN } };
		for( String[] id : ids )
		{
			try
			{
				storage.setModel( id[0], id[1], new ByteArrayInputStream( "<a/>".getBytes() ) );
				fail( "stored " + id[0] + ":" + id[1] );
			}
			catch( IOException e )
			{
				// expected
			}
			try
			{
				storage.getModel( id[0], id[1] );
				fail( "found " + id[0] + ":" + id[1] );
			}
			catch( UnknownModelException e )
			{
				// expected
			}
			assertFalse( storage.exists( id[0], id[1] ) );
		}
		// This is the place that a write from either pair would reach if it had left the root, so
		// its absence shows that nothing got out.
		assertFalse( new File( root.getParentFile(), "escaped" + RUN ).exists() );
	}
}
