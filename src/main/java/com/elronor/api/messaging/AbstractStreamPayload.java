package com.elronor.api.messaging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Abstract implementation of {@link StreamPayload} that adds some base
 * functionality.
 */
public abstract class AbstractStreamPayload extends SimplePayload implements
		StreamPayload {

	private static final int CONTENT_BUFFER_SIZE = 64 * 1024;
	
	/**
	 * Content cached from the stream; not serialized.
	 */
	private transient byte[] content;

	/** {@inheritDoc} */
	@Override
	public byte[] getContent() throws ApiPayloadAccessException,
			ApiPayloadContentException {
		// The stream is read at most once while content stays non-null. setContent(null) clears
		// the cache, so the next call reads the stream again.
		if (content == null) {
	
			InputStream istr = null;
			try {
				ByteArrayOutputStream ostr = new ByteArrayOutputStream(
						CONTENT_BUFFER_SIZE);
				istr = this.getInputStream();
				moveBytes(istr, ostr);
				content = ostr.toByteArray();
			} catch (IOException ioe) {
				throw new ApiPayloadAccessException(
						"Unable to read payload from InputStream", ioe);
			} finally {
				// Close failures are ignored so they cannot replace the result or the read
				// exception.
				if (istr != null) {
					try {
						istr.close();
					} catch (IOException ignore) {
					}
				}
			}
		}
		return content;
	}

	/** {@inheritDoc} */
	@Override
	public void setContent(byte[] content) throws ApiPayloadContentException {
		// This private field hides SimplePayload.content, so no contentBeingSet transform is
		// applied here.
		this.content = content;
	}

	/** {@inheritDoc} */
	@Override
	public int unloadTo(OutputStream ostr) throws ApiPayloadAccessException {

		InputStream istr = null;
		try {
			// Always reads a fresh stream rather than the cached content, so bytes given to
			// setContent are not written here.
			istr = this.getInputStream();
			return moveBytes(istr, ostr);
		} catch (IOException ioe) {
			throw new ApiPayloadAccessException(
					"Unable to read content or write OutputStream", ioe);
		} finally {
			if (istr != null) {
				try {
					istr.close();
				} catch (IOException ignore) {
				}
			}
		}
	}

	/**
	 * Return size in bytes of the payload. The implementation will return -1
	 * rather than attempt to load the stream.
	 */
	@Override
	public int size() {
		// Reports -1 until getContent or setContent fills the cache.
		return content == null ? -1 : content.length;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isStreamBased() {
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public abstract InputStream getInputStream() throws ApiPayloadAccessException;

}
