package com.dalrolia.transport.restarts;

import com.elronor.util.file.FileUtil;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * Encapsulates validation and creation of restart IDs, which are used to name
 * the restart files.
 *
 */
public class RestartId {

	private static final Logger logger = Logger.getLogger(RestartId.class.getName());

	private String restartId;

	/**
	 * <p>Constructor for RestartId.</p>
	 *
	 * @param file a {@link java.io.File} object.
	 */
	public RestartId(File file) {
		// File names are always encoded, so this constructor does not reject a name.
		this(file.getName(), true);
	}

	/**
	 * <p>Constructor for RestartId.</p>
	 *
	 * @param name a {@link java.lang.String} object.
	 * @param encode a boolean.
	 */
	public RestartId(String name, boolean encode) {

		// see if we should encode the name. if not, ensure it
		// is a valid restart ID
		if (encode) {
			restartId = FileUtil.encodeName(name);
		} else {
			// An unencoded name is accepted only if it needs no encoding. This keeps restart file
			// names unchanged.
			if (isValid(name)) {
				restartId = name;
			} else {
				throw new IllegalArgumentException("Invalid restart ID: " + name);
			}
		}
		logger.debug("Created restart ID: " + restartId);

	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return restartId;
	}

	/**
	 * <p>isValid.</p>
	 *
	 * @param restartId a {@link java.lang.String} object.
	 * @return a boolean.
	 */
	public static boolean isValid(String restartId) {
		return !FileUtil.needsEncoding(restartId);
	}

}
