package de.weldenia.sems.XmlFileServer.backend;

import de.weldenia.sems.XmlFileServer.backend.exceptions.ModelAlreadyExistsException;
import de.weldenia.sems.XmlFileServer.backend.exceptions.UnknownModelException;
import de.weldenia.sems.XmlFileServer.backend.exceptions.UnknownModelVersionException;

import java.io.IOException;
import java.io.InputStream;

/**
 * An interface to implement storage strategies.
 *
 */
public interface StorageBackend {

	/**
	 * Returns a model as {@link InputStream}.
	 *
	 * @param modelId unique modelId
	 * @param versionId version of the specified model
	 * @return {@link InputStream} of model data
	 * @throws UnknownModelVersionException if modelId is known, but version does not exist.
	 * @throws UnknownModelException if no model with assigned modelId is known
	 */
	public InputStream getModel(String modelId, String versionId) throws UnknownModelVersionException, UnknownModelException;

	/**
	 * Writes model to the internal storage.
	 *
	 * @param modelId unique modelId
	 * @param versionId version of the specified model
	 * @param modelData {@link InputStream} to read model data from
	 * @throws ModelAlreadyExistsException if modelId and versionId already exists
	 * @throws IOException if order can not be processed because of unexpected or internal IO Exceptions.
	 */
	public void setModel(String modelId, String versionId, InputStream modelData) throws ModelAlreadyExistsException, IOException;

	/**
	 * Checks if combination of modelId and versionId exists in storage.
	 *
	 * @param modelId unique modelId
	 * @param versionId version of the specified model
	 * @return true, if modelId and versionId exists, else, false
	 */
	public boolean exists(String modelId, String versionId);

}
