package de.weldenia.sems.XmlFileServer.backend;

import de.weldenia.sems.XmlFileServer.Properties;
import de.weldenia.sems.XmlFileServer.backend.exceptions.ModelAlreadyExistsException;
import de.weldenia.sems.XmlFileServer.backend.exceptions.UnknownModelException;
import de.weldenia.sems.XmlFileServer.backend.exceptions.UnknownModelVersionException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.text.MessageFormat;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stores all the model on the file system
 */
public class FileSystemStorage implements StorageBackend {
	/** {@link Log} to log events */
	private final Log log = LogFactory.getLog(FileSystemStorage.class);
	/** Location {@link File} where all the models will be stored */
	private File location = null;

	/**
	 * Creates a new FileSystemStorate at the assigned location in properties
	 *
	 */
	public FileSystemStorage() {
		// If the location property is unset, a null path reaches the File constructor, which
		// throws NullPointerException.
		this.location = new File(Properties
				.getProperty("de.weldenia.sems.XmlFileServer.backend.filesystem.location"));
		if (!this.location.exists())
			this.location.mkdirs();

		if (this.log.isInfoEnabled())
			this.log.info(MessageFormat.format("Started FileSystemStorage at {0}", this.location));
	}

	/**
	 * Checks whether child lies strictly below the parent directory.
	 *
	 * @param parent parent directory
	 * @param child file to check
	 * @return true, if child is located inside parent
	 */
	private static boolean isChildOf(File parent, File child) {
		try {
			// Both paths are made absolute and normalized before they are compared, so ".."
			// segments are resolved first. For example, location /data with modelId "../x" gives
			// /x, which is outside /data. Path.startsWith compares whole name elements, so /data2
			// does not count as inside /data.
			Path parentPath = parent.toPath().toAbsolutePath().normalize();
			Path childPath = child.toPath().toAbsolutePath().normalize();
			// The parent itself is rejected, so an empty id or "." cannot resolve to the storage
			// root or to the model directory.
			return childPath.startsWith(parentPath) && !childPath.equals(parentPath);
		} catch (InvalidPathException e) {
			// An id that cannot be turned into a path for this file system is treated as lying
			// outside the parent.
			return false;
		}
	}

	/**
	 * @see StorageBackend#getModel(String, String)
	 */
	@Override
	public InputStream getModel(String modelId, String versionId)
			throws UnknownModelVersionException, UnknownModelException {

		// initialize inputstream
		InputStream stream = null;

		// try to open file
		File modelDir = new File(this.location, modelId);

		// check if base directory exists
		if (isChildOf(this.location, modelDir) && modelDir.exists() && modelDir.isDirectory()) {
			// try to resolve model version
			File modelPath = new File(modelDir, versionId);

			// if model exists
			if (isChildOf(modelDir, modelPath) && modelPath.exists() && modelPath.isFile()) {
				// open resource
				try {
					// The stream is returned open, and the caller is responsible for closing it.
					stream = new FileInputStream(modelPath);
				} catch (FileNotFoundException e) {
					// this should not appear
					String message = MessageFormat.format(
							"File {2} exists, but is not openable. ModelId: {0} VersionId: {1} What kind of sorcery is this?",
							modelId, versionId, modelPath);
					if (this.log.isWarnEnabled())
						this.log.warn(message, e);
					throw new UnknownModelVersionException(message, e);
				}
			} else {
				String message = MessageFormat.format(
						"File {2} not found. Model {0} is known, but not in Version {1}",
						modelId, versionId, modelPath);
				if (this.log.isWarnEnabled())
					this.log.warn(message);
				// The model directory exists here, so the more specific exception is thrown.
				// Callers that catch UnknownModelException also receive it.
				throw new UnknownModelVersionException(message);
			}

		} else {
			String message = MessageFormat.format(
					"Directory {1} does not exist. Model {0} is unknown!", modelId,
					modelDir);
			if (this.log.isWarnEnabled())
				this.log.warn(message);
			// Ids that lead outside the storage root also end up here and are reported as unknown
			// models.
			throw new UnknownModelException(message);
		}

		return stream;
	}

	/**
	 * @see StorageBackend#setModel(String, String, InputStream)
	 */
	@Override
	public void setModel(String modelId, String versionId, InputStream modelData)
			throws ModelAlreadyExistsException, IOException {

		if (this.log.isTraceEnabled())
			this.log.trace(MessageFormat.format("Got write order for {0}:{1}", modelId, versionId));

		// try to open file
		File modelDir = new File(this.location, modelId);

		// This check runs before mkdirs, so a modelId that leaves the storage root never creates a
		// directory.
		if (!isChildOf(this.location, modelDir))
			throw new IOException(MessageFormat.format("Illegal modelId {0}", modelId));

		// check if base directory exists
		if (!modelDir.exists() || !modelDir.isDirectory()) {
			// The result of mkdirs is not used. If the directory cannot be created, writing the
			// file below fails with an IOException.
			modelDir.mkdirs();
			if (this.log.isTraceEnabled())
				this.log.trace(MessageFormat.format("Directory {0} does not exist. Creates it!", modelDir));
		}

		// create new file, if the model does not exist
		// ok. this is a "race condition" but ignore it for now,
		// IOExceptions which appears due vanished files are thrown
		File modelPath = new File(modelDir, versionId);
		if (!isChildOf(modelDir, modelPath))
			throw new IOException(MessageFormat.format("Illegal versionId {0} for model {1}", versionId, modelId));
		// Any existing entry at this path counts as an existing version, whether it is a file or a
		// directory. Versions are never overwritten.
		if (!modelPath.exists() && !modelPath.isFile()) {

			if (this.log.isInfoEnabled())
				this.log.info(MessageFormat.format("Write {0}:{1} to {2}", modelId, versionId, modelPath));
			try {
				// create
				// this does not neet to check for creation status
				// if it fails, there will be an IOException
				modelPath.createNewFile();
				// write data
				try (OutputStream file = new FileOutputStream(modelPath)) {
					// modelData is left open, so the caller keeps ownership of it. commons-io returns
					// -1 here for more than Integer.MAX_VALUE bytes, and that -1 is what gets logged.
					int size = IOUtils.copy(modelData, file);
					if (this.log.isInfoEnabled())
						this.log.info(MessageFormat.format("Copied {3} bytes of model {0}:{1} to {2}", modelId, versionId, modelPath, size));
				}
			} catch (IOException e) {
				String message = MessageFormat.format("Can not write model {0}:{1} to file {2}", modelId, versionId, modelPath);
				if (this.log.isErrorEnabled())
					this.log.error(message, e);
				// A file created before the failure stays on disk. A retry with the same ids then
				// gets ModelAlreadyExistsException.
				throw new IOException(message, e);
			}
		} else {
			String message = MessageFormat.format("Model {0}:{1} already exists. Overriding is not allowed!", modelId, versionId);
			if (this.log.isErrorEnabled())
				this.log.error(message);
			throw new ModelAlreadyExistsException(message);
		}
	}

	/**
	 * @see StorageBackend#exists(String, String)
	 */
	@Override
	public boolean exists(String modelId, String versionId) {
		// try to open file
		File modelDir = new File(this.location, modelId);

		// check if base directory exists
		if (isChildOf(this.location, modelDir) && modelDir.exists() && modelDir.isDirectory()) {
			// try to resolve model version
			File modelPath = new File(modelDir, versionId);

			// if model exists
			if (isChildOf(modelDir, modelPath) && modelPath.exists() && modelPath.isFile()) {
				// The same containment and type checks as in getModel apply, so true means
				// getModel would find a regular file at that moment.
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

}
