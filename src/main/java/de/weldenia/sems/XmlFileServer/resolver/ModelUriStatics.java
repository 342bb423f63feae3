package de.weldenia.sems.XmlFileServer.resolver;

import de.weldenia.sems.XmlFileServer.Properties;

/**
 * Delivers some statics
 *
 */
public class ModelUriStatics {

	/** Encoding of URLs, UTF-8 by default */
	public static final String URL_ENCODING = Properties.getProperty("de.weldenia.sems.XmlFileServer.backend.resolver.encoding", "UTF-8");

	/** Path separator to separate repoUrl and relativ file path within a URL */
	public static final String URL_PATH_SEPARATOR = Properties.getProperty("de.weldenia.sems.XmlFileServer.backend.resolver.pathSeparator", "/");
}
