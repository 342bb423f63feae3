package de.weldenia.sems.XmlFileServer;

import java.net.InetSocketAddress;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Deploys src/main/webapp with its own web.xml and settings on a free localhost port for the
 * test classes that extend it. The web app loads its classes parent-first, so the tests see the
 * {@link Properties} that the deployed servlet loaded.
 */
public abstract class DeployedWebApp
{
	/** differs on every run, so stored versions of an earlier run are not hit again */
	protected static final String RUN = Long.toString( System.currentTimeMillis() );

	private static Server server = null;

	/** base URL of the deployed web app, without a trailing slash */
	protected static String baseUrl = null;

	@BeforeClass
	public static void deploy() throws Exception
	{
		server = new Server( new InetSocketAddress( "localhost", 0 ) );
		WebAppContext webapp = new WebAppContext( "src/main/webapp", "/" );
		webapp.setParentLoaderPriority( true );
		server.setHandler( webapp );
		server.start();
		baseUrl = "http://localhost:" + ( (ServerConnector) server.getConnectors()[0] ).getLocalPort();
	}

	@AfterClass
	public static void undeploy() throws Exception
	{
		server.stop();
	}
}
